/*
 * Holds a row view for RecyclerView without looking up any child views.
 */
package app.drarevio;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmptyViewHolder extends RecyclerView.ViewHolder {

	public EmptyViewHolder(View itemView) {
		super(itemView);
	}
}
