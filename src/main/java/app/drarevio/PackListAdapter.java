/*
 * Binds a list of StickerPack objects to rows inflated from select_pack_list_item, filling each
 * row's title and publisher views and sending a row's click to the listener with its pack. Every
 * read of the list synchronizes on the list object itself, so a writer locking that same object
 * cannot change it midway through a size or get.
 */
package app.drarevio;

import alpha.sticker.maker.R;
import alpha.sticker.model.StickerPack;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The packs of the pack selection dialog, one row a pack (name and publisher); a click hands the
 * pack to the listener.
 */
public class PackListAdapter extends RecyclerView.Adapter<PackListAdapter.PackViewHolder> {
  public interface OnPackClickListener {
    void onPackClick(StickerPack pack);
  }

  private final FragmentActivity activity;
  private final ArrayList<StickerPack> packs;
  private final OnPackClickListener listener;

  public PackListAdapter(FragmentActivity activity, ArrayList<StickerPack> packs, OnPackClickListener listener) {
    this.activity = activity;
    this.packs = packs;
    this.listener = listener;
  }

  @NonNull
  @Override
  public PackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // Passing the parent with attachToRoot false gives the row the parent's layout params while
    // leaving attachment to RecyclerView.
    return new PackViewHolder(LayoutInflater.from(activity).inflate(R.layout.select_pack_list_item, parent, false));
  }

  @Override
  public void onBindViewHolder(@NonNull PackViewHolder holder, int position) {
    StickerPack pack;
    // The lock covers just the get. The click lambda captures the pack found here at bind time, so
    // a later change to the list leaves this row reporting the same pack until it is bound again.
    synchronized (packs) {
      pack = packs.get(position);
    }
    holder.name.setText(pack.name);
    holder.publisher.setText(pack.publisher);
    holder.itemView.setOnClickListener(v -> listener.onPackClick(pack));
  }

  @Override
  public int getItemCount() {
    synchronized (packs) {
      return packs.size();
    }
  }

  static class PackViewHolder extends RecyclerView.ViewHolder {
    final TextView name;
    final TextView publisher;

    PackViewHolder(View itemView) {
      super(itemView);
      name = itemView.findViewById(R.id.sticker_pack_title);
      publisher = itemView.findViewById(R.id.sticker_pack_publisher);
    }
  }
}
