/*
 * Inflates activity_blocked_shared_links without a parent and looks up its toolbar, app bar,
 * content container, unblock-all button, list and progress view once. These are kept in final
 * fields so screens need no further findViewById calls. The root is cast to CoordinatorLayout, so
 * the layout's top element has to be one.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import alpha.sticker.maker.R;

/**
 * Typed view binding for activity_blocked_shared_links.
 */
public final class ActivityBlockedSharedLinksBinding {

    private final CoordinatorLayout rootView;
    public final Toolbar toolbar;
    public final AppBarLayout appBar;
    public final ViewGroup contentContainer;
    public final View unblockAllButton;
    public final RecyclerView recyclerView;
    public final View progressView;

    private ActivityBlockedSharedLinksBinding(@NonNull CoordinatorLayout rootView) {
        this.rootView = rootView;
        // Each lookup searches the whole inflated tree; an id absent from the layout leaves its
        // field null.
        toolbar = rootView.findViewById(R.id.toolbar);
        appBar = rootView.findViewById(R.id.appBar);
        contentContainer = rootView.findViewById(R.id.contentContainer);
        unblockAllButton = rootView.findViewById(R.id.unblockAllButton);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        progressView = rootView.findViewById(R.id.progressView);
    }

    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityBlockedSharedLinksBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflater generates no LayoutParams for the root; the caller attaches
        // getRoot itself, for example through setContentView.
        return new ActivityBlockedSharedLinksBinding(
                (CoordinatorLayout) inflater.inflate(R.layout.activity_blocked_shared_links, null, false));
    }
}
