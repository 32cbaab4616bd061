package app.drarevio;

import app.ads.AdMediatorManager;
import app.packlist.CommunityPackListFragment;

import alpha.sticker.firestore.FirestoreSharedLink;
import alpha.sticker.firestore.FirestoreSharedSticker;
import alpha.sticker.maker.CommunityPackPopup;
import alpha.sticker.maker.MyApplication;
import alpha.sticker.maker.R;
import alpha.sticker.maker.StickerPackImportActivity;
import alpha.sticker.maker.InterstitialActivity;
import alpha.sticker.maker.StickerTools;
import alpha.sticker.maker.StickerTools2;

import alpha.sticker.pixel.Dismissable;
import alpha.sticker.pixel.ZeroValueProvider;

import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import fb.d_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import pc.m_2;

/**
 * Adapter over a mixed list of shared links, sticker pairs and ad banners. View types: 0 is a
 * visible link, 1 is a hidden or unrecognised row bound to nothing, 2 is an ad slot, 3 is a
 * sticker pair.
 */
public class SharedListAdapter extends RecyclerView.Adapter {
    /**
     * One row of up to two stickers. Either may be null, and the cell for a null sticker is made
     * invisible.
     */
    public static class StickerPair {
        private FirestoreSharedSticker firstSticker;
        private FirestoreSharedSticker secondSticker;

        static FirestoreSharedSticker pickFirst(StickerPair pair) {
            return pair.firstSticker;
        }

        static FirestoreSharedSticker pickSecond(StickerPair pair) {
            return pair.secondSticker;
        }

        public FirestoreSharedSticker getFirstSticker() {
            return firstSticker;
        }

        public FirestoreSharedSticker getSecondSticker() {
            return secondSticker;
        }

        public void setFirstSticker(FirestoreSharedSticker value) {
            firstSticker = value;
        }

        public void setSecondSticker(FirestoreSharedSticker value) {
            secondSticker = value;
        }
    }

    private RecyclerView recyclerView;
    private CommunityPackListFragment host;
    /**
     * Every add and the dismiss-all synchronize on this list itself, so a popup opened during
     * dismissal is not lost or half-cleared.
     */
    private final ArrayList<Dismissable> dialogs = new ArrayList<>();
    private List items;
    private HashMap thumbnailUris;
    private HashSet hiddenLinkIds;
    private InterstitialActivity adConfig;
    private StickerPackImportActivity accessGate;
    private boolean adsEnabled;
    /**
     * When true, a sticker's thumbnail2 URL is used if it has one. Otherwise its file URL is used.
     */
    private boolean preferThumbnail = true;

    public void setAdsEnabled(boolean value) {
        adsEnabled = value;
    }

    public boolean getAdsEnabled() {
        return adsEnabled;
    }

    public SharedListAdapter(CommunityPackListFragment communityPackListFragment, List list, HashMap hashMap, HashSet hashSet, InterstitialActivity adConfig, StickerPackImportActivity stickerPackImportActivity, boolean areAdsEnabled) {
        host = communityPackListFragment;
        items = list;
        thumbnailUris = hashMap;
        hiddenLinkIds = hashSet;
        this.adConfig = adConfig;
        accessGate = stickerPackImportActivity;
        adsEnabled = areAdsEnabled;

        // Hands dismissDialogs to the host so every popup opened from this adapter can be closed
        // through the host.
        host.addPendingTask(this::dismissDialogs);
    }

    /**
     * The popup opens only through the runnable handed to accessGate, never directly from the
     * click.
     */
    private void onSecondStickerClick(StickerPair stickerPair, View view) {
        Runnable runner = () -> this.addSecondStickerDialog(stickerPair);

        accessGate.runCheckingInterstitial(runner, MyApplication.PromptType.COMMUNITY);
    }

    /**
     * Loads both cells of a pair row, each as a square of the host's preview width. A failure on
     * the first image goes to ThumbnailListener and on the second to FileListener, whichever URL
     * was chosen. A null sticker or a sticker with no usable URL leaves its view untouched.
     */
    private void loadStickerImages(StickerPreviewViewHolder stickerPreviewViewHolder, StickerPair stickerPair, int i) {
        Uri parse;
        Uri uri;

        // Skips when the holder has been rebound to another position or the row is no longer a
        // pair, for example after ads were toggled.
        if ((stickerPreviewViewHolder.getBindingAdapterPosition() == i) && (getItemViewType(i) == 3)) {
            FirestoreSharedSticker pickFirst = StickerPair.pickFirst(stickerPair);
            String parsed;

            if (pickFirst != null) {
                if (!preferThumbnail || (StickerPair.pickFirst(stickerPair).getThumbnail2Url() == null)) {
                    if (StickerPair.pickFirst(stickerPair).getFileUrl() == null) {
                        parse = null;
                    } else {
                        parsed = StickerPair.pickFirst(stickerPair).getFileUrl();
                        parse = Uri.parse(parsed);
                    }
                } else {
                    parsed = StickerPair.pickFirst(stickerPair).getThumbnail2Url();
                    parse = Uri.parse(parsed);
                }
            } else {
                parse = null;
            }

            if (StickerPair.pickSecond(stickerPair) != null) {
                if (!preferThumbnail || (StickerPair.pickSecond(stickerPair).getThumbnail2Url() == null)) {
                    if (StickerPair.pickSecond(stickerPair).getFileUrl() != null) {
                        parsed = StickerPair.pickSecond(stickerPair).getFileUrl();
                        uri = Uri.parse(parsed);
                    } else {
                        uri = null;
                    }
                } else {
                    parsed = StickerPair.pickSecond(stickerPair).getThumbnail2Url();
                    uri = Uri.parse(parsed);
                }
            } else {
                uri = null;
            }

            if ((parse != null) && (stickerPreviewViewHolder.firstImage != null)) {
                SimpleDraweeView simpleDraweeView = stickerPreviewViewHolder.firstImage;
                ViewGroup.LayoutParams layoutParams = simpleDraweeView.getLayoutParams();

                // A view with no layout params gets new ones. Otherwise the existing ones are
                // edited in place, and requestLayout makes the new size take effect.
                if (layoutParams == null) {
                    simpleDraweeView.setLayoutParams(new ViewGroup.LayoutParams(host.getPreviewImageWidth(), host.getPreviewImageWidth()));
                } else {
                    layoutParams.height = host.getPreviewImageWidth();
                    layoutParams.width = host.getPreviewImageWidth();
                }

                simpleDraweeView.requestLayout();
                StickerTools.INSTANCE.setImage(simpleDraweeView, parse, new ThumbnailListener(this, stickerPreviewViewHolder, stickerPair, simpleDraweeView));
            }

            if ((uri != null) && (stickerPreviewViewHolder.secondImage != null)) {
                SimpleDraweeView simpleDraweeView = stickerPreviewViewHolder.secondImage;
                ViewGroup.LayoutParams layoutParams = simpleDraweeView.getLayoutParams();

                if (layoutParams == null) {
                    simpleDraweeView.setLayoutParams(new ViewGroup.LayoutParams(host.getPreviewImageWidth(), host.getPreviewImageWidth()));
                } else {
                    layoutParams.height = host.getPreviewImageWidth();
                    layoutParams.width = host.getPreviewImageWidth();
                }

                simpleDraweeView.requestLayout();
                StickerTools.INSTANCE.setImage(simpleDraweeView, uri, new FileListener(this, stickerPreviewViewHolder, stickerPair, simpleDraweeView));
            }
        }
    }

    /**
     * i is the position captured at bind time; i2 is the index of the image slot inside
     * imageListLayout. Images are squares of the host's preview height, not width. An index past
     * the last child yields null, and then nothing is loaded.
     */
    private void loadLinkThumbnail(RecyclerView.ViewHolder holder, Uri uri, int i, int i2) {
        if ((holder.getBindingAdapterPosition() != i) || (getItemViewType(i) != 0)) {
            return;
        }

        d_2 controllerListener;
        PackCompactViewHolder packCompactViewHolder = (PackCompactViewHolder) holder;
        SimpleDraweeView imageView = (SimpleDraweeView) packCompactViewHolder.imageListLayout.getChildAt(i2);

        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();

            if (layoutParams == null) {
                imageView.setLayoutParams(new ViewGroup.LayoutParams(host.getPreviewImageHeight(), host.getPreviewImageHeight()));
            } else {
                layoutParams.height = host.getPreviewImageHeight();
                layoutParams.width = host.getPreviewImageHeight();
            }

            imageView.requestLayout();
            // On failure the slot goes invisible but keeps its space, so the other thumbnails do
            // not shift.
            controllerListener = new d_2() {
                @Override
                public void a(String str, Throwable th) {
                    imageView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void b(String str, Object obj) {
                    ignoreIntermediateImage(str, (m_2) obj);
                }

                @Override
                public void c(String str) {
                }

                @Override
                public void d(String str, Object obj, Animatable animatable) {
                    loopAnimation(str, (m_2) obj, animatable);
                }

                @Override
                public void e(String str, Object obj) {
                }

                @Override
                public void f(String str, Throwable th) {
                }

                public void loopAnimation(String str, m_2 imageInfo, Animatable animatable) {
                    if (animatable != null) {
                        ub.b_2 animatedDrawable = (ub.b_2) animatable;

                        if (!animatedDrawable.e()) {
                            animatedDrawable.i(new ZeroValueProvider(animatedDrawable.b()));
                        }
                    }
                }

                public void ignoreIntermediateImage(String str, m_2 imageInfo) {
                }
            };

            fb.b_2 controllerBuilder = (bb.e_2) ((bb.e_2) bb.c_2.h()
                    .b(uri)
                    .z(true))
                    .B(controllerListener);

            controllerBuilder.D(uc.b_2.x(uri)
                    .J(true)
                    .a());

            imageView.setController(controllerBuilder.build());
        }
    }

    /**
     * Dismisses every popup this adapter opened, then forgets them all.
     */
    private void dismissDialogs() {
        synchronized (dialogs) {
            Iterator it = dialogs.iterator();

            while (it.hasNext()) {
                ((Dismissable) it.next()).dismiss();
            }

            dialogs.clear();
        }
    }

    /**
     * All three popups get the same arguments and differ only in what they scroll to. The shown
     * popup is kept so dismissDialogs can close it later.
     */
    private void addLinkDialog(FirestoreSharedLink firestoreSharedLink) {
        synchronized (dialogs) {
            dialogs.add(new CommunityPackPopup(
                    host.getListTitle(),
                    accessGate,
                    host,
                    this,
                    items,
                    hiddenLinkIds
            )
                    .scrollToLink(firestoreSharedLink)
                    .show());
        }
    }

    private void onLinkClick(FirestoreSharedLink firestoreSharedLink, View view) {
        // Opening a link requires sign-in, while sticker cells go through runCheckingInterstitial instead.
        accessGate.runAfterSignIn(() -> addLinkDialog(firestoreSharedLink));
    }

    private void addFirstStickerDialog(StickerPair stickerPair) {
        synchronized (dialogs) {
            dialogs.add(new CommunityPackPopup(
                    host.getListTitle(),
                    accessGate,
                    host,
                    this,
                    items,
                    hiddenLinkIds
            )
                    .scrollToSticker(StickerPair.pickFirst(stickerPair))
                    .show());
        }
    }

    private void onFirstStickerClick(StickerPair stickerPair, View view) {
        Runnable runner = () -> this.addFirstStickerDialog(stickerPair);

        accessGate.runCheckingInterstitial(runner, MyApplication.PromptType.COMMUNITY);
    }

    private void addSecondStickerDialog(StickerPair stickerPair) {
        synchronized (dialogs) {
            dialogs.add(new CommunityPackPopup(
                    host.getListTitle(),
                    accessGate,
                    host,
                    this,
                    items,
                    hiddenLinkIds
            )
                    .scrollToSticker(StickerPair.pickSecond(stickerPair))
                    .show());
        }
    }

    /**
     * Does nothing until the adapter is attached to a RecyclerView. z selects a smooth scroll over
     * a jump.
     */
    public void scrollTo(int i, boolean z) {
        if (recyclerView != null) {
            if (z) {
                recyclerView.smoothScrollToPosition(i);
            } else {
                recyclerView.scrollToPosition(i);
            }
        }
    }

    public void setPreferThumbnail(boolean value) {
        preferThumbnail = value;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * While ads are on, positions 0, 12, 24 and so on are type 2 whatever they hold, and
     * onBindViewHolder casts those items to AdBanner. The list must therefore hold banners exactly
     * there.
     */
    @Override
    public int getItemViewType(int i) {
        // Every 12th position is an ad slot while ads are enabled
        if ((i % 12 == 0) && adsEnabled) {
            return 2;
        }

        // With ads off, a banner at such a position falls through to type 1 and shows as an empty
        // row.
        Object item = items.get(i);

        if (item instanceof FirestoreSharedLink) {
            if (hiddenLinkIds.contains(((FirestoreSharedLink) item).getFirebaseId())) {
                return 1;
            }

            return 0;
        }

        if (item instanceof StickerPair) {
            FirestoreSharedSticker pickFirst = StickerPair.pickFirst(((StickerPair) item));
            FirestoreSharedSticker pickSecond = StickerPair.pickSecond(((StickerPair) item));

            // A pair is hidden if either of its stickers belongs to a hidden link.
            if (pickFirst != null && hiddenLinkIds.contains(pickFirst.getSharedLinkId())) {
                return 1;
            }

            if (pickSecond != null && hiddenLinkIds.contains(pickSecond.getSharedLinkId())) {
                return 1;
            }

            return 3;
        }

        return 1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView2) {
        super.onAttachedToRecyclerView(recyclerView2);
        // Kept so scrollTo has a view to scroll.
        recyclerView = recyclerView2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        int itemViewType = getItemViewType(i);

        if (itemViewType == 0) {
            PackCompactViewHolder viewHolder = (PackCompactViewHolder) holder;
            FirestoreSharedLink firestoreSharedLink = (FirestoreSharedLink) items.get(i);
            // Maps a slot index to the thumbnail Uri for that slot. It is null when the link has
            // no thumbnails yet.
            HashMap hashMap = (HashMap) thumbnailUris.get(firestoreSharedLink.getFirebaseId());
            int bindingAdapterPosition = viewHolder.getBindingAdapterPosition();
            // Approved name and publisher take precedence over the submitted ones.
            String str = firestoreSharedLink.getApprovedName() != null ? firestoreSharedLink.getApprovedName():firestoreSharedLink.getName();

            viewHolder.titleView.setText(str);
            str = firestoreSharedLink.getApprovedPublisher() != null ? firestoreSharedLink.getApprovedPublisher():firestoreSharedLink.getPublisher();
            viewHolder.publisherView.setText(str);

            TextView textView = viewHolder.downloadsView;
            String formatCount = StickerTools2.formatCount(textView.getContext(), firestoreSharedLink.getDownloads());
            textView.setText(formatCount);
            TextView textView2 = viewHolder.titleLabelView;
            // Reuses the "downloads" label text without its colon, lower-cased in the default
            // locale.
            String replace = textView2.getContext().getString(R.string.downloads).replace(":", "");
            textView2.setText(replace.toLowerCase());

            if (firestoreSharedLink.getStickersQty() != null) {
                TextView textView3 = viewHolder.stickerCountView;
                textView3.setText(textView3.getContext().getString(
                        R.string.stickers_qty,
                        new Object[]{firestoreSharedLink.getStickersQty()}
                ));
                viewHolder.stickerCountView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.stickerCountView.setVisibility(View.GONE);
            }

            viewHolder.itemView.setClickable(true);
            viewHolder.itemView.setOnClickListener(v -> onLinkClick(firestoreSharedLink, v));

            // Hides all five slots first so a recycled holder never shows the previous link's
            // thumbnails. Only slots with a Uri become visible again. The layout must have at
            // least five children.
            for (int i2 = 0; i2 < 5; i2++) {
                viewHolder.imageListLayout.getChildAt(i2).setVisibility(View.INVISIBLE);
            }

            if (hashMap != null) {
                Set entrySet;

                synchronized (hashMap) {
                    entrySet = hashMap.entrySet();
                }

                for (Object o : entrySet) {
                    Map.Entry entry = (Map.Entry) o;
                    loadLinkThumbnail(viewHolder, (Uri) entry.getValue(), bindingAdapterPosition, (Integer) entry.getKey());
                }
            }
        } else if (itemViewType != 1) {
            // Any type other than 0, 1 and 3 is an ad slot. Type 1 binds nothing.
            if (itemViewType != 3) {
                PlaceholderViewHolder placeholderViewHolder = (PlaceholderViewHolder) holder;
                AdMediatorManager.AdBanner adBanner = (AdMediatorManager.AdBanner) items.get(i);
                ViewGroup linearLayout = (ViewGroup) placeholderViewHolder.itemView;
                ViewGroup banner2Container = (ViewGroup) linearLayout.findViewById(R.id.ad_container);

                banner2Container.setVisibility(View.VISIBLE);

                // A view can have only one parent, and addView throws if the banner is still
                // attached elsewhere, so it is detached from its old container first.
                if (banner2Container.getChildCount() > 0) {
                    banner2Container.removeAllViews();
                }

                View viewParent = adBanner.getView();

                if (viewParent.getParent() != null) {
                    ((ViewGroup) adBanner.getView().getParent()).removeView(adBanner.getView());
                }

                banner2Container.addView(adBanner.getView());
                // Banner callbacks can arrive after the holder is rebound. Comparing against this
                // captured position makes stale callbacks do nothing.
                int bindingAdapterPosition = placeholderViewHolder.getBindingAdapterPosition();

                adBanner.onLoadFailureListener(() -> {
                    if (bindingAdapterPosition == placeholderViewHolder.getBindingAdapterPosition()) {
                        banner2Container.setVisibility(View.GONE);
                    }
                });

                ViewGroup adBadgeContainer = (ViewGroup) linearLayout.findViewById(R.id.badge_container);

                // The badge shows only for these three sizes on an ADMOB manager when the reported
                // source does not contain "admob" in any case. It stays hidden until a source is
                // reported.
                boolean gam = (adBanner.getType() == AdMediatorManager.BannerSize.ADAPTIVE_BANNER) ||
                        (adBanner.getType() == AdMediatorManager.BannerSize.FULL_BANNER) ||
                        (adBanner.getType() == AdMediatorManager.BannerSize.BANNER);

                boolean admob = adBanner.getManager().getNetwork() == AdMediatorManager.AdNetwork.ADMOB;

                adBadgeContainer.setVisibility(View.GONE);

                adBanner.addOnLoadedListener(
                        new AdMediatorManager.AdBanner.AdBannerSourceListener() {
                            @Override
                            public void onSourceLoaded(String source) {
                                if (bindingAdapterPosition == placeholderViewHolder.getBindingAdapterPosition()) {
                                    boolean admobResponse;

                                    admobResponse = (source != null) &&
                                            source.toLowerCase(Locale.ROOT).contains("admob");

                                    boolean showAdBadge = (gam && admob) && !admobResponse;

                                    adBadgeContainer.setVisibility(showAdBadge ? View.VISIBLE:View.GONE);
                                    banner2Container.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                );

                return;
            }

            StickerPreviewViewHolder stickerPreviewViewHolder = (StickerPreviewViewHolder) holder;
            StickerPair stickerPair = (StickerPair) items.get(i);
            int adapterPosition = stickerPreviewViewHolder.getBindingAdapterPosition();

            // Resets the loader and error state of a recycled holder. A click listener is attached
            // only for a present sticker, and an absent sticker's cell is invisible so it takes no
            // clicks.
            if (StickerPair.pickFirst(stickerPair) != null) {
                stickerPreviewViewHolder.firstLoader.setVisibility(View.VISIBLE);
                stickerPreviewViewHolder.firstError.setVisibility(View.INVISIBLE);
                stickerPreviewViewHolder.firstContainer.setOnClickListener(v -> onFirstStickerClick(stickerPair, v));
            }

            stickerPreviewViewHolder.firstContainer.setVisibility(StickerPair.pickFirst(stickerPair) != null ? View.VISIBLE:View.INVISIBLE);

            if (StickerPair.pickSecond(stickerPair) != null) {
                stickerPreviewViewHolder.secondLoader.setVisibility(View.VISIBLE);
                stickerPreviewViewHolder.secondError.setVisibility(View.INVISIBLE);
                stickerPreviewViewHolder.secondContainer.setOnClickListener(v -> onSecondStickerClick(stickerPair, v));
            }

            stickerPreviewViewHolder.secondContainer.setVisibility(StickerPair.pickSecond(stickerPair) != null ? View.VISIBLE:View.INVISIBLE);
            loadStickerImages(stickerPreviewViewHolder, stickerPair, adapterPosition);
        }
    }

    /**
     * Type 0 is a link row, 1 a hidden row, 3 a pair row. Any other type gets the banner
     * placeholder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View inflate;

        if (i != 0) {
            if (i != 1) {
                if (i != 3) {
                    return new PlaceholderViewHolder(
                            LayoutInflater.from(viewGroup.getContext()).inflate(
                                    R.layout.banner_ad_container,
                                    viewGroup,
                                    false
                            )
                    );
                } else {
                    return new StickerPreviewViewHolder(
                            LayoutInflater.from(viewGroup.getContext()).inflate(
                                    R.layout.shared_sticker_list_item,
                                    viewGroup,
                                    false
                            )
                    );
                }
            } else {
                return new EmptyViewHolder(
                        LayoutInflater.from(viewGroup.getContext()).inflate(
                                R.layout.shared_link_hidden_list_item,
                                viewGroup,
                                false
                        )
                );
            }
        } else {
            inflate = LayoutInflater.from(viewGroup.getContext()).inflate(
                    R.layout.shared_link_list_item,
                    viewGroup,
                    false
            );
        }

        return new PackCompactViewHolder(inflate);
    }
}
