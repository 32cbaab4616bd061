/*
 * Feeds a RecyclerView with a mixed list of shared links, sticker pairs and ad banners, using four
 * view types: 0 for a visible link, 1 for a hidden or unknown item, 2 for an ad slot and 3 for a
 * visible sticker pair. onCreateViewHolder inflates the layout for the type and onBindViewHolder
 * fills it, loading link thumbnails itself and sticker images through this package's per-slot
 * listeners. Taps open a CommunityPackPopup, which is recorded in a dialog list that the host can
 * clear through the pending task registered in the constructor.
 */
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

import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.fresco.animation.drawable.AnimatedDrawable2;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.facebook.imagepipeline.image.ImageInfo;

public class SharedListAdapter extends RecyclerView.Adapter {
    /**
     * Holds up to two stickers shown side by side in one row; either may be null, and a null
     * sticker leaves its half of the row invisible. pickFirst and pickSecond return the same
     * fields as the getters and are the accessors this package uses.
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
     * Popups opened from this adapter; the add*Dialog methods fill it and dismissDialogs empties
     * it, each while holding the list's lock.
     */
    private final ArrayList<Dismissable> dialogs = new ArrayList<>();
    /**
     * Raw list indexed by adapter position; entries are cast by view type, so with ads enabled
     * every index divisible by 12 must hold an AdMediatorManager.AdBanner.
     */
    private List items;
    /**
     * Maps a link's Firebase id to a map from image slot index to thumbnail Uri, read when a link
     * row is bound.
     */
    private HashMap thumbnailUris;
    /**
     * Firebase ids of hidden links; a link with one of these ids, or a pair holding a sticker from
     * one, renders as type 1.
     */
    private HashSet hiddenLinkIds;
    private InterstitialActivity adConfig;
    private StickerPackImportActivity accessGate;
    private boolean adsEnabled;
    /**
     * When true, sticker images load from the thumbnail2 URL and fall back to the file URL; when
     * false, only the file URL is used.
     */
    private boolean preferThumbnail = true;

    public void setAdsEnabled(boolean value) {
        adsEnabled = value;
    }

    public boolean getAdsEnabled() {
        return adsEnabled;
    }

    /**
     * Registers dismissDialogs with the host as a pending task so the host can close open popups.
     * adsEnabled must match how the items list was laid out, because ad slots are derived from
     * positions alone.
     */
    public SharedListAdapter(CommunityPackListFragment host, List items, HashMap thumbnailUris, HashSet hiddenLinkIds, InterstitialActivity adConfig, StickerPackImportActivity accessGate, boolean adsEnabled) {
        this.host = host;
        this.items = items;
        this.thumbnailUris = thumbnailUris;
        this.hiddenLinkIds = hiddenLinkIds;
        this.adConfig = adConfig;
        this.accessGate = accessGate;
        this.adsEnabled = adsEnabled;

        host.addPendingTask(this::dismissDialogs);
    }

    /**
     * Sticker taps go through the access gate's interstitial check with the COMMUNITY prompt type;
     * the popup opens when the gate runs the runner.
     */
    private void onSecondStickerClick(StickerPair stickerPair, View view) {
        Runnable runner = () -> this.addSecondStickerDialog(stickerPair);

        accessGate.runCheckingInterstitial(runner, MyApplication.PromptType.COMMUNITY);
    }

    /**
     * Picks a Uri for each half of the pair and starts loading it. The opening check skips all
     * work if the holder now shows another position or the item is no longer a visible pair, for
     * example after its link id was added to hiddenLinkIds. A null Uri leaves that slot unloaded,
     * with the loader that onBindViewHolder just made visible still showing.
     */
    private void loadStickerImages(StickerPreviewViewHolder stickerPreviewViewHolder, StickerPair stickerPair, int position) {
        Uri firstUri;
        Uri secondUri;

        if ((stickerPreviewViewHolder.getBindingAdapterPosition() == position) && (getItemViewType(position) == 3)) {
            FirestoreSharedSticker firstSticker = StickerPair.pickFirst(stickerPair);

            if (firstSticker != null) {
                if (!preferThumbnail || (StickerPair.pickFirst(stickerPair).getThumbnail2Url() == null)) {
                    if (StickerPair.pickFirst(stickerPair).getFileUrl() == null) {
                        firstUri = null;
                    } else {
                        firstUri = Uri.parse(StickerPair.pickFirst(stickerPair).getFileUrl());
                    }
                } else {
                    firstUri = Uri.parse(StickerPair.pickFirst(stickerPair).getThumbnail2Url());
                }
            } else {
                firstUri = null;
            }

            if (StickerPair.pickSecond(stickerPair) != null) {
                if (!preferThumbnail || (StickerPair.pickSecond(stickerPair).getThumbnail2Url() == null)) {
                    if (StickerPair.pickSecond(stickerPair).getFileUrl() != null) {
                        secondUri = Uri.parse(StickerPair.pickSecond(stickerPair).getFileUrl());
                    } else {
                        secondUri = null;
                    }
                } else {
                    secondUri = Uri.parse(StickerPair.pickSecond(stickerPair).getThumbnail2Url());
                }
            } else {
                secondUri = null;
            }

            // Each image view is forced to a square whose sides equal the host's preview width
            // before loading; a view without layout params gets new ones.
            if ((firstUri != null) && (stickerPreviewViewHolder.firstImage != null)) {
                SimpleDraweeView simpleDraweeView = stickerPreviewViewHolder.firstImage;
                ViewGroup.LayoutParams layoutParams = simpleDraweeView.getLayoutParams();

                if (layoutParams == null) {
                    simpleDraweeView.setLayoutParams(new ViewGroup.LayoutParams(host.getPreviewImageWidth(), host.getPreviewImageWidth()));
                } else {
                    layoutParams.height = host.getPreviewImageWidth();
                    layoutParams.width = host.getPreviewImageWidth();
                }

                simpleDraweeView.requestLayout();
                // The first half reports to ThumbnailListener and the second half to FileListener;
                // each hides its own slot's loader, shows its error view or retries after a 403.
                StickerTools.INSTANCE.setImage(simpleDraweeView, firstUri, new ThumbnailListener(this, stickerPreviewViewHolder, stickerPair, simpleDraweeView));
            }

            if ((secondUri != null) && (stickerPreviewViewHolder.secondImage != null)) {
                SimpleDraweeView simpleDraweeView = stickerPreviewViewHolder.secondImage;
                ViewGroup.LayoutParams layoutParams = simpleDraweeView.getLayoutParams();

                if (layoutParams == null) {
                    simpleDraweeView.setLayoutParams(new ViewGroup.LayoutParams(host.getPreviewImageWidth(), host.getPreviewImageWidth()));
                } else {
                    layoutParams.height = host.getPreviewImageWidth();
                    layoutParams.width = host.getPreviewImageWidth();
                }

                simpleDraweeView.requestLayout();
                StickerTools.INSTANCE.setImage(simpleDraweeView, secondUri, new FileListener(this, stickerPreviewViewHolder, stickerPair, simpleDraweeView));
            }
        }
    }

    /**
     * position is the position captured at bind time; slot is the index of the image slot inside
     * imageListLayout. Images are squares of the host's preview height, not width. An index past
     * the last child yields null, and then nothing is loaded.
     */
    private void loadLinkThumbnail(RecyclerView.ViewHolder holder, Uri uri, int position, int slot) {
        // Gives up when the holder has been rebound to another position or the item is no longer a
        // visible link.
        if ((holder.getBindingAdapterPosition() != position) || (getItemViewType(position) != 0)) {
            return;
        }

        ControllerListener<ImageInfo> controllerListener;
        PackCompactViewHolder packCompactViewHolder = (PackCompactViewHolder) holder;
        SimpleDraweeView imageView = (SimpleDraweeView) packCompactViewHolder.imageListLayout.getChildAt(slot);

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
            // A failed load hides the slot again. On the final image, a finite animation gets its
            // backend wrapped in ZeroValueProvider, while an infinite one is left as it is.
            // Intermediate, submit and release events are ignored.
            controllerListener = new ControllerListener<ImageInfo>() {
                @Override
                public void onFailure(String id, Throwable throwable) {
                    imageView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                    ignoreIntermediateImage(id, imageInfo);
                }

                @Override
                public void onRelease(String id) {
                }

                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                    loopAnimation(id, imageInfo, animatable);
                }

                @Override
                public void onSubmit(String id, Object callerContext) {
                }

                @Override
                public void onIntermediateImageFailed(String id, Throwable throwable) {
                }

                public void loopAnimation(String id, ImageInfo imageInfo, Animatable animatable) {
                    if (animatable != null) {
                        // Expects any animatable delivered for these stickers to be an
                        // AnimatedDrawable2.
                        AnimatedDrawable2 animatedDrawable = (AnimatedDrawable2) animatable;

                        if (!animatedDrawable.isInfiniteAnimation()) {
                            animatedDrawable.setAnimationBackend(new ZeroValueProvider(animatedDrawable.getAnimationBackend()));
                        }
                    }
                }

                public void ignoreIntermediateImage(String id, ImageInfo imageInfo) {
                }
            };

            // Auto-play starts animated stickers as soon as they are set; the request built next
            // enables progressive rendering for the same uri.
            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                    .setUri(uri)
                    .setAutoPlayAnimations(true)
                    .setControllerListener(controllerListener);

            controllerBuilder.setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri)
                    .setProgressiveRenderingEnabled(true)
                    .build());

            imageView.setController(controllerBuilder.build());
        }
    }

    /**
     * Dismisses every recorded popup and empties the list under the same lock the add*Dialog
     * methods take, so a popup can't be added while the list is being cleared.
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
     * Opens a popup over the current items and hidden ids, scrolled to the tapped link, and
     * records it so dismissDialogs can close it.
     */
    private void addLinkDialog(FirestoreSharedLink firestoreSharedLink) {
        synchronized (dialogs) {
            dialogs.add(new CommunityPackPopup(
                    host.getCategoryTitle(),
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

    /**
     * Like addLinkDialog, but scrolls the popup to the pair's first sticker.
     */
    private void addFirstStickerDialog(StickerPair stickerPair) {
        synchronized (dialogs) {
            dialogs.add(new CommunityPackPopup(
                    host.getCategoryTitle(),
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

    /**
     * Like addFirstStickerDialog, but scrolls to the pair's second sticker.
     */
    private void addSecondStickerDialog(StickerPair stickerPair) {
        synchronized (dialogs) {
            dialogs.add(new CommunityPackPopup(
                    host.getCategoryTitle(),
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
     * Does nothing until the adapter is attached to a RecyclerView. smooth selects a smooth scroll over
     * a jump.
     */
    public void scrollTo(int position, boolean smooth) {
        if (recyclerView != null) {
            if (smooth) {
                recyclerView.smoothScrollToPosition(position);
            } else {
                recyclerView.scrollToPosition(position);
            }
        }
    }

    /**
     * Only affects images loaded after the call; rows already bound keep their images until they
     * are bound again.
     */
    public void setPreferThumbnail(boolean value) {
        preferThumbnail = value;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The ad check runs before the item is read, so with ads on, positions 0, 12, 24 and so on are
     * type 2 whatever they hold. A link is type 1 when its Firebase id is hidden, otherwise 0. A
     * pair is type 1 when either non-null sticker belongs to a hidden link, otherwise 3. Anything
     * else, including a null entry, is type 1.
     */
    @Override
    public int getItemViewType(int position) {
        // Every 12th position is an ad slot while ads are enabled
        if ((position % 12 == 0) && adsEnabled) {
            return 2;
        }

        Object item = items.get(position);

        if (item instanceof FirestoreSharedLink) {
            if (hiddenLinkIds.contains(((FirestoreSharedLink) item).getFirebaseId())) {
                return 1;
            }

            return 0;
        }

        if (item instanceof StickerPair) {
            FirestoreSharedSticker firstSticker = StickerPair.pickFirst(((StickerPair) item));
            FirestoreSharedSticker secondSticker = StickerPair.pickSecond(((StickerPair) item));

            if (firstSticker != null && hiddenLinkIds.contains(firstSticker.getSharedLinkId())) {
                return 1;
            }

            if (secondSticker != null && hiddenLinkIds.contains(secondSticker.getSharedLinkId())) {
                return 1;
            }

            return 3;
        }

        return 1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * Dispatches on the view type: 0 binds a link row, 1 binds nothing, 3 binds a sticker pair and
     * every other type is bound as an ad banner. Positions captured at bind time are compared in
     * later callbacks so that a recycled holder is left alone.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemViewType = getItemViewType(position);

        if (itemViewType == 0) {
            PackCompactViewHolder viewHolder = (PackCompactViewHolder) holder;
            FirestoreSharedLink firestoreSharedLink = (FirestoreSharedLink) items.get(position);
            HashMap slotUris = (HashMap) thumbnailUris.get(firestoreSharedLink.getFirebaseId());
            int bindingAdapterPosition = viewHolder.getBindingAdapterPosition();
            // The approved name, and below the approved publisher, are used whenever they are
            // non-null; otherwise the submitted values are used.
            String str = firestoreSharedLink.getApprovedName() != null ? firestoreSharedLink.getApprovedName():firestoreSharedLink.getName();

            viewHolder.titleView.setText(str);
            str = firestoreSharedLink.getApprovedPublisher() != null ? firestoreSharedLink.getApprovedPublisher():firestoreSharedLink.getPublisher();
            viewHolder.publisherView.setText(str);

            TextView downloadsView = viewHolder.downloadsView;
            downloadsView.setText(StickerTools2.formatCount(downloadsView.getContext(), firestoreSharedLink.getDownloads()));
            TextView titleLabelView = viewHolder.titleLabelView;
            // The label reuses the downloads string with every colon removed, lower-cased in the
            // default locale.
            String replace = titleLabelView.getContext().getString(R.string.downloads).replace(":", "");
            titleLabelView.setText(replace.toLowerCase());

            if (firestoreSharedLink.getStickersQty() != null) {
                TextView stickerCountView = viewHolder.stickerCountView;
                stickerCountView.setText(stickerCountView.getContext().getString(
                        R.string.stickers_qty,
                        new Object[]{firestoreSharedLink.getStickersQty()}
                ));
                viewHolder.stickerCountView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.stickerCountView.setVisibility(View.GONE);
            }

            viewHolder.itemView.setClickable(true);
            viewHolder.itemView.setOnClickListener(v -> onLinkClick(firestoreSharedLink, v));

            // All five slots are hidden first so a recycled row doesn't show the previous link's
            // images; a slot becomes visible again only when it gets a Uri. imageListLayout must
            // have at least five children.
            for (int slot = 0; slot < 5; slot++) {
                viewHolder.imageListLayout.getChildAt(slot).setVisibility(View.INVISIBLE);
            }

            if (slotUris != null) {
                Set entrySet;

                // The entry set is fetched while holding the map's own monitor.
                synchronized (slotUris) {
                    entrySet = slotUris.entrySet();
                }

                for (Object o : entrySet) {
                    Map.Entry entry = (Map.Entry) o;
                    // Keys are slot indexes and values are Uris; for example, an entry 2 → uri
                    // loads into the third child of imageListLayout.
                    loadLinkThumbnail(viewHolder, (Uri) entry.getValue(), bindingAdapterPosition, (Integer) entry.getKey());
                }
            }
        } else if (itemViewType != 1) {
            // Any type other than 0, 1 and 3 is an ad slot whose item must be an
            // AdMediatorManager.AdBanner.
            if (itemViewType != 3) {
                PlaceholderViewHolder placeholderViewHolder = (PlaceholderViewHolder) holder;
                AdMediatorManager.AdBanner adBanner = (AdMediatorManager.AdBanner) items.get(position);
                ViewGroup linearLayout = (ViewGroup) placeholderViewHolder.itemView;
                ViewGroup adContainer = linearLayout.findViewById(R.id.ad_container);

                adContainer.setVisibility(View.VISIBLE);

                // The container is emptied and the banner view is detached from any earlier parent
                // before it is added, because a View can have only one parent and the same banner
                // may have been shown in another recycled row.
                if (adContainer.getChildCount() > 0) {
                    adContainer.removeAllViews();
                }

                View bannerView = adBanner.getView();

                if (bannerView.getParent() != null) {
                    ((ViewGroup) adBanner.getView().getParent()).removeView(adBanner.getView());
                }

                adContainer.addView(adBanner.getView());
                int bindingAdapterPosition = placeholderViewHolder.getBindingAdapterPosition();

                // A load failure collapses the container only if this holder still shows the same
                // position.
                adBanner.onLoadFailureListener(() -> {
                    if (bindingAdapterPosition == placeholderViewHolder.getBindingAdapterPosition()) {
                        adContainer.setVisibility(View.GONE);
                    }
                });

                ViewGroup adBadgeContainer = linearLayout.findViewById(R.id.badge_container);

                // The badge shows only for the adaptive, full or standard banner sizes on the
                // ADMOB network, and only when the loaded source does not contain "admob" in any
                // letter case. For example, source "AdMob" hides it, and a null source shows it.
                boolean isBannerFormat = (adBanner.getType() == AdMediatorManager.BannerSize.ADAPTIVE_BANNER) ||
                        (adBanner.getType() == AdMediatorManager.BannerSize.FULL_BANNER) ||
                        (adBanner.getType() == AdMediatorManager.BannerSize.BANNER);

                boolean isAdMobNetwork = adBanner.getManager().getNetwork() == AdMediatorManager.AdNetwork.ADMOB;

                // The badge stays hidden until a source-loaded callback decides otherwise.
                adBadgeContainer.setVisibility(View.GONE);

                adBanner.addOnLoadedListener(
                        new AdMediatorManager.AdBanner.AdBannerSourceListener() {
                            @Override
                            public void onSourceLoaded(String source) {
                                if (bindingAdapterPosition == placeholderViewHolder.getBindingAdapterPosition()) {
                                    boolean admobResponse;

                                    admobResponse = (source != null) &&
                                            source.toLowerCase(Locale.ROOT).contains("admob");

                                    boolean showAdBadge = (isBannerFormat && isAdMobNetwork) && !admobResponse;

                                    adBadgeContainer.setVisibility(showAdBadge ? View.VISIBLE:View.GONE);
                                    adContainer.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                );

                // Returning here keeps the ad path from running the sticker-pair code below.
                return;
            }

            StickerPreviewViewHolder stickerPreviewViewHolder = (StickerPreviewViewHolder) holder;
            StickerPair stickerPair = (StickerPair) items.get(position);
            int adapterPosition = stickerPreviewViewHolder.getBindingAdapterPosition();

            // The loader is shown, the error is hidden and the click listener is set only for a
            // present sticker; a null half is made invisible instead.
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
            // Passes the position captured at bind time, which loadStickerImages re-checks before
            // loading.
            loadStickerImages(stickerPreviewViewHolder, stickerPair, adapterPosition);
        }
    }

    /**
     * Layouts by type: 0 is the link row, 1 the hidden-link row, 3 the sticker-pair row, and every
     * other type gets the banner ad container. The link row is the only holder built after the
     * branches.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View inflate;

        if (viewType != 0) {
            if (viewType != 1) {
                if (viewType != 3) {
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
