/*
 * Looks up the views of a compact sticker pack row once, when the holder is built, so binding code
 * can read the public fields directly. An id missing from the inflated layout leaves its field
 * null.
 */
package app.drarevio;

import alpha.sticker.maker.R;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class PackCompactViewHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public TextView publisherView;
    public TextView stickerCountView;
    public LinearLayout imageListLayout;

    public TextView downloadsView;
    public TextView titleLabelView;

    public PackCompactViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.sticker_pack_title);
        publisherView = itemView.findViewById(R.id.sticker_pack_publisher);
        imageListLayout = itemView.findViewById(R.id.sticker_packs_list_item_image_list);
        downloadsView = itemView.findViewById(R.id.tv_downloads);
        titleLabelView = itemView.findViewById(R.id.tv_title_label);
        stickerCountView = itemView.findViewById(R.id.tv_stickers_qty_label);
    }
}
