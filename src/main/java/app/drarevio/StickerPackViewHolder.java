/*
 * Caches the views StickerPackAdapter fills for each pack row. The fields are package-private for
 * that adapter, and imageListLayout holds the preview slots, which the adapter reads by child
 * index as SimpleDraweeView.
 */
package app.drarevio;

import alpha.sticker.maker.R;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class StickerPackViewHolder extends RecyclerView.ViewHolder {
	View itemView;
	TextView titleView;
	ImageView linkIcon;
	TextView publisherView;
	TextView stickerCountView;
	public LinearLayout imageListLayout;

	ImageView addedIcon;

	StickerPackViewHolder(View itemView) {
		super(itemView);
		// Assigned the same view that is passed to the superclass constructor.
		this.itemView= itemView;
		titleView= itemView.findViewById(R.id.sticker_pack_title);
		linkIcon= itemView.findViewById(R.id.iv_link);
		publisherView= itemView.findViewById(R.id.sticker_pack_publisher);
		stickerCountView=
				itemView.findViewById(R.id.tv_stickers_qty_label);
		addedIcon= itemView.findViewById(R.id.iv_pack_added);
		imageListLayout=
				itemView.findViewById(R.id.sticker_packs_list_item_image_list);
	}
}
