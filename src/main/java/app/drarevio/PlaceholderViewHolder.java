/*
 * Wraps a row view for RecyclerView; its constructor is package-private, so only this package can
 * create it.
 */
package app.drarevio;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class PlaceholderViewHolder extends RecyclerView.ViewHolder {

	PlaceholderViewHolder(View itemView) {
		super(itemView);
	}
}
