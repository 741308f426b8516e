package app.gallery.callbacks;

import android.view.View;

/**
 * Recibe las pulsaciones sobre los elementos de un RecyclerView, detectadas por ItemTouchListener.
 */
public interface ItemClickListener {
    /**
     * A tap on an item. position is its adapter position, or -1 when it has none.
     */
    void onClick(View view, int position);

    /**
     * A long press on an item. position is its adapter position, or -1 when it has none.
     */
    void onLongClick(View view, int position);
}
