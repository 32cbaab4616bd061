/*
 * Fills a RecyclerView with sticker packs. Each row gets the pack's name, publisher, sticker
 * count, link icon, status icon and a row of preview images loaded through Fresco, and a click
 * opens DrareVioActivity for that pack. The adapter is built with either a StickerPackListFragment
 * host or a StickerPackListActivity, with the other left null. previewColumnWidth and openEditor
 * choose their path by whether host is set. onBindViewHolder hands each row to bindPack, which
 * picks loadImage or loadProgressiveImage for each sticker.
 */
package app.drarevio;

import alpha.sticker.maker.DrareVioActivity;
import alpha.sticker.maker.R;
import alpha.sticker.maker.InterstitialActivity;
import alpha.sticker.maker.StickerPackListActivity;
import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.packlist.StickerPackListFragment;

import alpha.draw.store.StickerPackLoader;
import alpha.sticker.pixel.ZeroValueProvider;

import com.facebook.drawee.backends.pipeline.Fresco;

import com.facebook.drawee.view.SimpleDraweeView;

import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.ControllerListener;

import java.util.List;

import com.facebook.imagepipeline.image.ImageInfo;

import androidx.core.content.res.ResourcesCompat;

import com.facebook.fresco.animation.drawable.AnimatedDrawable2;

import com.facebook.imagepipeline.request.ImageRequestBuilder;

/**
 * Shows each pack with up to five preview stickers (the old pack list screen sets how many). Reads
 * of packs lock on the list.
 */
public class StickerPackAdapter extends RecyclerView.Adapter {
	private final StickerPackListFragment host;
	private final StickerPackListActivity packListActivity;
	/**
	 * Sets how many preview slots bindPack fills per row; bindPack hides the first five slots on
	 * every bind before filling any.
	 */
	private int previewImageCount= 5;
	private List<StickerPack> packs;
	/**
	 * When true, every preview goes through loadImage, animated stickers included.
	 */
	private boolean progressiveLoadingDisabled= false;

	public StickerPackAdapter(StickerPackListFragment host, List<StickerPack> packs) {
		this.packs= packs;
		this.host= host;
		this.packListActivity= null;
	}

	public StickerPackAdapter(List<StickerPack> packs, StickerPackListActivity packListActivity) {
		this.packs= packs;
		this.host= null;
		this.packListActivity= packListActivity;
	}

	/**
	 * The fragment's column width, or the preview image size on the old pack list screen.
	 */
	private int previewColumnWidth(View view) {
		return host != null ? host.getPreviewColumnWidth()
				: view.getResources().getDimensionPixelSize(R.dimen.sticker_pack_list_item_preview_image_size);
	}

	/**
	 * Rebinds the rows only when the count changes, since the old screen calls this on every layout.
	 */
	public void setPreviewImageCount(int previewImageCount) {
		if (this.previewImageCount != previewImageCount) {
			this.previewImageCount= previewImageCount;
			notifyDataSetChanged();
		}
	}

	/**
	 * Load an image with progressive rendering and start its animation once it is set.
	 */
	private void loadProgressiveImage(
			final RecyclerView.ViewHolder viewHolder,
			Uri uri,
			final int stickerPackPosition,
			final int imageIndex) {
		if (viewHolder.getBindingAdapterPosition() != stickerPackPosition) {
			// holder was rebound to another position
			return;
		}
		// The slot is the child at imageIndex inside the preview row, so the layout must hold a
		// SimpleDraweeView there. A missing child ends the load.
		final SimpleDraweeView stickerImageView= (SimpleDraweeView) ((StickerPackViewHolder) viewHolder).imageListLayout.getChildAt(imageIndex);
		if (stickerImageView == null) {
			return;
		}

		stickerImageView.setVisibility(View.VISIBLE);
		{
			// Both sides take the column width, which gives a square slot. Existing params are
			// changed in place, new ones are created only when the view has none, and
			// requestLayout applies either case.
			ViewGroup.LayoutParams layoutParams= stickerImageView.getLayoutParams();
			if (layoutParams == null) {
				layoutParams= new ViewGroup.LayoutParams(
						previewColumnWidth(stickerImageView),
						previewColumnWidth(stickerImageView));
				stickerImageView.setLayoutParams(layoutParams);
			} else {
				layoutParams.height= previewColumnWidth(stickerImageView);
				layoutParams.width= previewColumnWidth(stickerImageView);
			}
			stickerImageView.requestLayout();
		}

		ControllerListener controllerListener=
				new ControllerListener<ImageInfo>() {

					public void applyIntermediateImage(String id, ImageInfo imageInfo) {
					}

					public void applyFinalImage(String id, ImageInfo imageInfo, Animatable anim) {
						if (anim != null) {
							// start the animation if it isn't running yet
							AnimatedDrawable2 animatedDrawable= (AnimatedDrawable2) anim;
							if (!animatedDrawable.isRunning()) {
								// The backend is wrapped in a ZeroValueProvider and started only
								// when the animation is not yet running, so a later callback for a
								// running animation leaves it as it is.
								animatedDrawable.setAnimationBackend(new ZeroValueProvider(animatedDrawable.getAnimationBackend()));
								animatedDrawable.start();
							}
						}
					}

					public void onSubmit(String id, Object callerContext) {
					}

					public void onIntermediateImageSet(
							String id,
							ImageInfo imageInfo) {
						applyIntermediateImage(id, imageInfo);
					}

					public void onIntermediateImageFailed(String id, Throwable throwable) {
					}

					public void onFailure(String id,
										  Throwable throwable) {
						// A failed load hides the slot but keeps its space, matching the INVISIBLE
						// state that bindPack starts from.
						stickerImageView.setVisibility(View.INVISIBLE);
					}

					public void onFinalImageSet(
							String id,
							ImageInfo imageInfo,
							Animatable anim) {
						applyFinalImage(id, imageInfo, anim);
					}

					public void onRelease(String id) {
					}
				};

		PipelineDraweeControllerBuilder controllerBuilder=
				Fresco.newDraweeControllerBuilder()
						.setUri(uri)
						.setAutoPlayAnimations(true)
						.setControllerListener(controllerListener);
		// The explicit image request turns on progressive rendering for the same URI. Autoplay and
		// the listener still come from the builder.
		controllerBuilder.setImageRequest(
				ImageRequestBuilder.newBuilderWithSource(uri)
						.setProgressiveRenderingEnabled(true)
						.build());
		stickerImageView.setController(controllerBuilder.build());
	}

	/**
	 * Load an image using Fresco.
	 */
	private void loadImage(
			final RecyclerView.ViewHolder viewHolder,
			Uri uri,
			final int position,
			final int imageIndex) {
		if (viewHolder.getBindingAdapterPosition() != position) {
			// holder was rebound to another position
			return;
		}
		StickerPackViewHolder spvh= (StickerPackViewHolder) viewHolder;
		final SimpleDraweeView stickerImageView= (SimpleDraweeView) spvh.imageListLayout.getChildAt(imageIndex);

		if (stickerImageView == null) {
			return;
		}

		// No controller listener is attached on this path, so nothing here reacts to a failed load
		// or starts an animation by hand.
		stickerImageView.setImageURI(
				uri,
				spvh.imageListLayout.getContext());

		stickerImageView.setVisibility(View.VISIBLE);
		{
			ViewGroup.LayoutParams layoutParams= stickerImageView.getLayoutParams();
			if (layoutParams == null) {
				stickerImageView.setLayoutParams(
						new ViewGroup.LayoutParams(
								previewColumnWidth(stickerImageView),
								previewColumnWidth(stickerImageView)));
			} else {
				layoutParams.height= previewColumnWidth(stickerImageView);
				layoutParams.width= previewColumnWidth(stickerImageView);
			}

			stickerImageView.requestLayout();
		}
	}

	private void openEditor(StickerPack stickerPack, boolean locked, View view) {
		// The activity is null while the fragment is detached, and then a click does nothing. The
		// cast requires the host fragment to live in an InterstitialActivity.
		Activity activity= host != null ? host.getActivity() : packListActivity;

		if (activity != null) {
			Intent intent= new Intent(
					activity,
					DrareVioActivity.class);
			intent.putExtra(
					"sticker_pack_identifier",
					stickerPack.identifier);
			// is_editable is the inverse of locked, so a pack without metadata opens as editable.
			intent.putExtra(
					"is_editable",
					!locked);
			// Both paths start the editor with request code 100. The fragment host goes through
			// the interstitial check and the activity through its own start method.
			if (host != null) {
				((InterstitialActivity) activity).startActivityCheckingInterstitial(
						intent,
						100);
			} else {
				packListActivity.startActivityWithAd(intent, 100, null);
			}
		}
	}

	private void updateStatusIcon(ImageView imageView, StickerPack stickerPack) {
		// Handles three states. A loaded pack shows an accent-tinted check, an enabled but not
		// loaded pack hides the icon while keeping its space, and any other pack shows a
		// black-tinted warning. Loaded is checked first, so a pack that is both loaded and enabled
		// shows the check.
		if (stickerPack.getLoaded()) {
			imageView.setImageTintList(
					ColorStateList.valueOf(
							ResourcesCompat.getColor(
									imageView.getResources(),
									R.color.colorAccent,
									null)));
			imageView.setImageResource(R.drawable.ic_baseline_done_24);
			imageView.setVisibility(View.VISIBLE);
		} else if (stickerPack.getEnabled()) {
			imageView.setVisibility(View.INVISIBLE);
		} else {
			imageView.setImageTintList(
					ColorStateList.valueOf(
							ResourcesCompat.getColor(
									imageView.getResources(),
									R.color.color_black,
									null)));
			imageView.setImageResource(R.drawable.ic_warning_black_24dp);
			imageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public int getItemCount() {
		return packs.size();
	}

	public void bindPack(final StickerPackViewHolder holder, int position) {
		StickerPack pack;

		synchronized (packs) {
			pack= packs.get(position);
		}

		// The load helpers compare against this position and skip a slot when the holder's current
		// binding position no longer equals it.
		int packPosition= holder.getBindingAdapterPosition();

		Context context= holder.publisherView.getContext();
		holder.publisherView.setText(pack.publisher);
		holder.stickerCountView.setText(
				context.getString(
						R.string.stickers_qty,
						pack.getStickers().size()));
		holder.titleView.setText(pack.name);

		// A pack is locked only when it has metadata whose editable flag is false.
		boolean locked=
				(pack.getMetadata() != null && !pack.getMetadata().editable);

		// The link icon shows only when the metadata holds a non-empty shared link reference. Null
		// metadata, or a null or empty reference, removes the icon with GONE.
		boolean hasLinks=
				!(pack.getMetadata() == null || pack.getMetadata().firestoreSharedLinkReference == null ||
						pack.getMetadata().firestoreSharedLinkReference.isEmpty());

		holder.linkIcon.setVisibility(hasLinks ? View.VISIBLE : View.GONE);

		// set up the touch listener
		holder.itemView.setOnClickListener((View view) -> {
					openEditor(pack, locked, view);
				}
		);

		/*
		  Hide previous images, in case any recycled sticker "remains" visible.
		  */
		for (int imageIndex= 0; imageIndex < 5; imageIndex++) {
			// Slots 0 to 4 are hidden first because a recycled holder can still show images from
			// the pack it was bound to before.
			holder.imageListLayout.getChildAt(imageIndex).setVisibility(View.INVISIBLE);
		}

		// Stickers are sorted before any are taken, so the previews are the leading stickers in
		// sorted order.
		pack.sortStickers();

		/*
			A pack may have fewer stickers than there are preview slots.
		 */
		int numberOfStickersInPackToShow=
				Math.min(
						previewImageCount,
						pack.getStickers().size());

		// With five slots and a pack of three stickers, slots 0 to 2 load and slots 3 and 4 stay
		// invisible.
		for (int stickerIndex= 0; stickerIndex < numberOfStickersInPackToShow; stickerIndex++) {
			Sticker sticker= pack.getStickers().get(stickerIndex);

			Uri uri=
					StickerPackLoader.buildStickerUri(pack.identifier, sticker.imageFileName);

			// Progressive loading is used only for animated, unflagged stickers while it is
			// enabled. For example, an animated but flagged sticker goes through loadImage.
			if (progressiveLoadingDisabled) {
				loadImage(holder, uri, packPosition, stickerIndex);
			} else if (!sticker.animated || sticker.flagged) {
				loadImage(holder, uri, packPosition, stickerIndex);
			} else {
				loadProgressiveImage(holder, uri, packPosition, stickerIndex);
			}
		}

		// Update status view
		updateStatusIcon(holder.addedIcon, pack);
	}

	/**
	 * Every row uses the same layout and holder type, which lets onBindViewHolder cast without
	 * checking. attachToRoot is false because RecyclerView attaches the view itself.
	 */
	@Override
	public StickerPackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new StickerPackViewHolder(
				LayoutInflater.from(parent.getContext())
						.inflate(
								R.layout.sticker_packs_list_item,
								parent,
								false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindPack(((StickerPackViewHolder) holder), position);
	}

	/**
	 * The flag is read at bind time only, so the change reaches rows as they are next bound;
	 * nothing is rebound here.
	 */
	public void setProgressiveLoadingDisabled(boolean progressiveLoadingDisabled) {
		this.progressiveLoadingDisabled= progressiveLoadingDisabled;
	}
}
