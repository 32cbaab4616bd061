/*
 * Shows a RecyclerView list that mixes sticker images with ad banners. getItemViewType picks the
 * cell type from the position and the adsEnabled flag, and binding then casts the item at an ad
 * position to AdBanner and any other item to Uri, so the list contents must follow the same rule.
 * Sticker cells load through Fresco, which autoplays animations and wraps the backend of finite
 * ones. A tap copies the sticker into the cache and reports the file or the error through the
 * fragment's listener, between showProgress and hideProgress. Ad cells take over the banner's view
 * and switch their visibility and badge from banner callbacks, guarded by the bound position.
 */
package app.drarevio;

import app.ads.AdMediatorManager;

import alpha.sticker.maker.R;
import alpha.sticker.maker.StickerTools2;

import alpha.sticker.pixel.ZeroValueProvider;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.packlist.WhatsAppStickerListFragment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.animation.drawable.AnimatedDrawable2;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class StickerListAdapter extends RecyclerView.Adapter {
    /**
     * Supplies the activity context, the cell size, the progress display and the result listener.
     */
    private WhatsAppStickerListFragment fragment;
    /**
     * Read on every getItemViewType call, so changing it changes which positions are treated as
     * ads.
     */
    private boolean adsEnabled;
    /**
     * Raw list holding both Uri and AdBanner items; the constructor keeps the caller's list rather
     * than a copy.
     */
    private List items;

    public StickerListAdapter(WhatsAppStickerListFragment fragment, List items, boolean adsEnabled) {
        this.fragment = fragment;
        this.items = items;
        this.adsEnabled = adsEnabled;
        // Ids come from item hashCodes, so equal items share an id.
        setHasStableIds(true);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any nonzero view type gets the banner container layout.
        if(viewType != 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.banner_ad_container, parent, false);
            return new PlaceholderViewHolder(view);
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.whatsapp_sticker_list_item, parent, false);
        return new StickerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if(getItemViewType(position) != 0) {
            // With ads enabled, positions 0, 9, 18 and so on must hold an AdBanner, or this cast
            // throws.
            AdMediatorManager.AdBanner banner = (AdMediatorManager.AdBanner) items.get(position);
            PlaceholderViewHolder placeholderViewHolder = (PlaceholderViewHolder) holder;
            ViewGroup layout = (ViewGroup) placeholderViewHolder.itemView;

            final ViewGroup adLayout = layout.findViewById(R.id.ad_container);

            adLayout.setVisibility(View.VISIBLE);
            // The container is emptied so it holds only this banner.
            if (adLayout.getChildCount() > 0) {
                adLayout.removeAllViews();
            }

            // A view can have only one parent, so the banner view is detached from any earlier
            // container before it is added here.
            if (banner.getView().getParent() != null) {
                ((ViewGroup)banner.getView().getParent()).removeView(banner.getView());
            }

            adLayout.addView(banner.getView());

            // Captured at bind time; the callbacks compare it with the holder's current position
            // so that a recycled holder now showing another item is left alone.
            final int bindingAdapterPosition = placeholderViewHolder.getBindingAdapterPosition();
            banner.onLoadFailureListener(() -> {
                if(bindingAdapterPosition == placeholderViewHolder.getBindingAdapterPosition()) {
                    adLayout.setVisibility(View.GONE);
                }
            });

            final ViewGroup adBadgeContainer = layout.findViewById(R.id.badge_container);
            final boolean isBannerFormat = banner.getType() == AdMediatorManager.BannerSize.ADAPTIVE_BANNER
                    || banner.getType() == AdMediatorManager.BannerSize.FULL_BANNER
                    || banner.getType() == AdMediatorManager.BannerSize.BANNER;
            final boolean isAdMobNetwork = banner.getManager().getNetwork() == AdMediatorManager.AdNetwork.ADMOB;
            // The badge stays hidden until a source reports loading.
            adBadgeContainer.setVisibility(View.GONE);
            banner.addOnLoadedListener(new AdMediatorManager.AdBanner.AdBannerSourceListener() {
                @Override
                public void onSourceLoaded(String source) {
                    if(bindingAdapterPosition == placeholderViewHolder.getBindingAdapterPosition()) {
                        // For example, source "AdMob" lowercases to "admob" and counts as AdMob,
                        // so no badge; a null source counts as not AdMob.
                        final boolean isAdMobNow = source != null && source.toLowerCase(Locale.ROOT).contains("admob");
                        // Badge shows only for an AdMob banner filled by a source other than AdMob
                        final boolean showBadge = isBannerFormat && isAdMobNetwork && !isAdMobNow;
                        adBadgeContainer.setVisibility(showBadge ? View.VISIBLE : View.GONE);

                        // Shows the container again in case a failure callback hid it earlier.
                        adLayout.setVisibility(View.VISIBLE);
                    }
                }
            });

            return;
        }

        StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;
        final Uri uri = (Uri) items.get(position);
        // Passes the current position so loadImage can drop the call if the holder has been
        // rebound.
        loadImage(stickerViewHolder, uri, stickerViewHolder.getBindingAdapterPosition());
        stickerViewHolder.itemView.setClickable(true);
        // The copy runs on the click itself, on the UI thread.
        stickerViewHolder.itemView.setOnClickListener(v -> saveUriToCache(uri, v));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // Every ninth position holds an ad while ads are enabled
    @Override
    public int getItemViewType(int position) {
        return position % 9 == 0 && adsEnabled ? 1 : 0;
    }

    @Override
    public long getItemId(int position) {
        // The int hashCode is widened to the long id.
        return items.get(position).hashCode();
    }

    private void loadImage(RecyclerView.ViewHolder holder, Uri uri, int position) {
        // Skips holders rebound since the call, ad positions, and cells without an image view.
        if(holder.getBindingAdapterPosition() != position) return;
        if(getItemViewType(position) != 0) return;
        SimpleDraweeView imageView = ((StickerViewHolder) holder).imageView;
        if(imageView == null) return;

        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).setControllerListener(new ControllerListener<ImageInfo>() {
            public void onImageInfo(String id, ImageInfo imageInfo) {}

            public void startAnimation(String id, ImageInfo imageInfo, Animatable animatable) {
                if (animatable != null) {
                    // Expects every animatable from this controller to be an AnimatedDrawable2.
                    AnimatedDrawable2 drawable = (AnimatedDrawable2) animatable;
                    // Only finite animations get their backend wrapped in ZeroValueProvider;
                    // infinite ones keep the original backend.
                    if (!drawable.isInfiniteAnimation()) {
                        drawable.setAnimationBackend(new ZeroValueProvider(drawable.getAnimationBackend()));
                    }
                }
            }

            @Override
            public void onIntermediateImageFailed(String id, Throwable throwable) {}

            @Override
            public void onSubmit(String id, Object callerContext) {}

            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                // Only the final image goes to startAnimation; intermediate images reach only the
                // empty onImageInfo.
                startAnimation(id, imageInfo, animatable);
            }

            @Override
            public void onRelease(String id) {}

            @Override
            public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                onImageInfo(id, imageInfo);
            }

            @Override
            public void onFailure(String id, Throwable throwable) {}
        });

        // Progressive rendering lets partial data of the same uri be drawn while the image loads.
        controllerBuilder.setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri).setProgressiveRenderingEnabled(true).build());
        imageView.setController(controllerBuilder.build());
    }

    /**
     * Copies the sticker into the cache directory on the calling thread. hideProgress runs after
     * success and after an IOException alike.
     */
    private void saveUriToCache(Uri uri, View v) {
        // A detached fragment has no activity, so nothing is copied and no progress is shown.
        Context context = fragment.getActivity();
        if(context == null) return;
        fragment.showProgress();
        try {
            // Named from a 20-character random id with a .webp extension, so each tap makes a new
            // file.
            File file = new File(context.getCacheDir(), StickerTools2.randomId(20) + ".webp");
            // Both streams are closed before the listener receives the file.
            try (InputStream is = context.getContentResolver().openInputStream(uri);
                 FileOutputStream fos = new FileOutputStream(file)) {
                StickerTools2.copyStream(is, fos);
            }

            // With no listener the copied file is not reported.
            if(fragment.listener != null) fragment.listener.onFolderReady(file);
        } catch (IOException e) {
            e.printStackTrace();
            if(fragment.listener != null) fragment.listener.onError(e);
        } finally {
            // Runs after success or an IOException; other exceptions pass through but still hide
            // the progress.
            fragment.hideProgress();
        }
    }

    /**
     * Makes the image square, with each side equal to the fragment's banner width, read once when
     * the holder is created.
     */
    private class StickerViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView imageView;

        public StickerViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.sticker_list_item_image);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = fragment.getBannerWidth();
            layoutParams.height = fragment.getBannerWidth();
            imageView.setLayoutParams(layoutParams);
        }
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    /**
     * Does not notify the adapter, so cells already shown keep their type until they are rebound.
     */
    public void setAdsEnabled(boolean adsEnabled) {
        this.adsEnabled = adsEnabled;
    }
}
