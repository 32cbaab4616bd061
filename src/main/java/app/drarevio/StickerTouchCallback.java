/*
 * Lets the user drag sticker cells in any direction, with swipes off. The adapter is asked whether
 * a position holds an image before a cell may be picked up or dropped onto. dragFrom keeps the
 * first source position of a drag and dragTo the latest target. A drag that crosses several cells
 * is therefore stored as one move, from start to end, when the cell is released.
 */
package app.drarevio;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag to reorder in the sticker grid: moves follow the finger through onItemMove, and on the drop
 * the adapter stores the new place through updateStickerOrder. Empty slots neither move nor take a
 * sticker's place.
 */
public class StickerTouchCallback extends ItemTouchHelper.Callback {
  public interface ItemTouchAdapter {
    void updateStickerOrder(int sourcePos, int targetPos);

    boolean hasImageUri(int pos);

    boolean onItemMove(int fromPosition, int toPosition);
  }

  private final ItemTouchAdapter adapter;
  private int dragFrom = RecyclerView.NO_POSITION;
  private int dragTo = RecyclerView.NO_POSITION;

  public StickerTouchCallback(ItemTouchAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
    int pos = viewHolder.getAbsoluteAdapterPosition();
    int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
    // A holder with no adapter position, or an empty slot, gets no drag flags; swipe flags are 0
    // for every holder.
    return makeMovementFlags(pos != RecyclerView.NO_POSITION && adapter.hasImageUri(pos) ? dragFlags : 0, 0);
  }

  @Override
  public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
    int from = source.getAbsoluteAdapterPosition();
    int to = target.getAbsoluteAdapterPosition();
    // Rejecting an empty target leaves dragTo at the last accepted cell, so the cell never takes
    // an empty slot's place.
    if (!adapter.hasImageUri(to)) {
      return false;
    }
    // Only the first onMove of a drag sets dragFrom. For example, dragging from 2 over 3 to 4
    // calls (2,3) then (3,4), ending with dragFrom 2 and dragTo 4.
    if (dragFrom == RecyclerView.NO_POSITION) {
      dragFrom = from;
    }
    dragTo = to;
    return adapter.onItemMove(from, to);
  }

  @Override
  public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
    super.clearView(recyclerView, viewHolder);
    // A drag that ends where it began, or never moved, stores nothing. The reset afterwards
    // readies the fields for the next drag.
    if (dragFrom != RecyclerView.NO_POSITION && dragFrom != dragTo) {
      adapter.updateStickerOrder(dragFrom, dragTo);
    }
    dragFrom = dragTo = RecyclerView.NO_POSITION;
  }

  @Override
  public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
  }
}
