/*
 * Holds two sticker cells per row, each with its own container, image view, loading indicator and
 * error icon. They are looked up by id at construction so the binder can set each cell's parts
 * separately.
 */
package app.drarevio;

import alpha.sticker.maker.R;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

public class StickerPreviewViewHolder extends RecyclerView.ViewHolder {
	public ProgressBar firstLoader;
	public ImageView firstError;
	public SimpleDraweeView firstImage;
	public ConstraintLayout firstContainer;
	public ProgressBar secondLoader;
	public ImageView secondError;
	public SimpleDraweeView secondImage;
	public ConstraintLayout secondContainer;

	public StickerPreviewViewHolder(View itemView) {
		super(itemView);
		firstLoader= itemView.findViewById(R.id.pg_loader1);
		firstError= itemView.findViewById(R.id.iv_error1);
		firstImage= itemView.findViewById(R.id.sticker_list_item_image1);
		firstContainer= itemView.findViewById(R.id.cl_first);
		secondLoader= itemView.findViewById(R.id.pg_loader2);
		secondError= itemView.findViewById(R.id.iv_error2);
		secondImage= itemView.findViewById(R.id.sticker_list_item_image2);
		secondContainer= itemView.findViewById(R.id.cl_second);
	}
}
