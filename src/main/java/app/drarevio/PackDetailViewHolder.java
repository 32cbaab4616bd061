/*
 * Holds the views of a detailed sticker pack row, found once by id when the holder is built. These
 * are the title, publisher, sticker count, preview image row, download count, title label, share
 * link text and the button that removes the share link. An id absent from the layout leaves its
 * field null.
 */
package app.drarevio;

import alpha.sticker.maker.R;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class PackDetailViewHolder extends RecyclerView.ViewHolder {
    public TextView titleView;
    public TextView publisherView;
    public TextView stickerCountView;
    public LinearLayout imageListLayout;
    public ImageButton removeLinkButton;

    public TextView downloadsView;
    public TextView titleLabelView;
    public TextView linkView;

    public PackDetailViewHolder(View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.sticker_pack_title);
        publisherView = itemView.findViewById(R.id.sticker_pack_publisher);
        imageListLayout = itemView.findViewById(R.id.sticker_packs_list_item_image_list);
        removeLinkButton = itemView.findViewById(R.id.ib_remove_share_link);
        downloadsView = itemView.findViewById(R.id.tv_downloads);
        titleLabelView = itemView.findViewById(R.id.tv_title_label);
        linkView = itemView.findViewById(R.id.tv_link);
        stickerCountView = itemView.findViewById(R.id.tv_stickers_qty_label);
    }
}
