package ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

/**
 * Typed view binding for a layout whose root is a LinearLayout without bound children.
 */
public final class RootLayoutBinding {

    private final LinearLayout rootLayout;

    private RootLayoutBinding(@NonNull LinearLayout rootLayout) {
        this.rootLayout = rootLayout;
    }

    @NonNull
    public static RootLayoutBinding bind(@NonNull View rootView) {
        // @NonNull is not enforced at run time, so a null root fails here by name.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A root that is not a LinearLayout throws ClassCastException.
        return new RootLayoutBinding(
                (LinearLayout) rootView
        );
    }

}
