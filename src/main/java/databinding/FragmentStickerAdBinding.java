/*
 * Inflates fragment_sticker_ad without a parent and keeps its native ad container, ad label, ad
 * container and placeholder list in final fields. The root is cast to ConstraintLayout, so the
 * layout's top element has to be one.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import alpha.sticker.maker.R;

/**
 * Typed view binding for fragment_sticker_ad.
 */
public final class FragmentStickerAdBinding {

    private final ConstraintLayout rootView;
    public final FrameLayout nativeAdContainer;
    public final View adLabel;
    public final FrameLayout adContainer;
    public final RecyclerView placeholderList;

    private FragmentStickerAdBinding(@NonNull ConstraintLayout rootView) {
        this.rootView = rootView;
        nativeAdContainer = rootView.findViewById(R.id.nativeAdContainer);
        adLabel = rootView.findViewById(R.id.adLabel);
        adContainer = rootView.findViewById(R.id.adContainer);
        placeholderList = rootView.findViewById(R.id.placeholderList);
    }

    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentStickerAdBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the caller attaches getRoot, for example as a fragment's returned
        // view.
        return new FragmentStickerAdBinding(
                (ConstraintLayout) inflater.inflate(R.layout.fragment_sticker_ad, null, false));
    }
}
