/*
 * Watches a RecyclerView's touch stream without consuming it, passing every event to a
 * GestureDetector that recognises taps and long presses. Taps are reported from
 * onInterceptTouchEvent whenever the detector returns true for the current event, which here comes
 * from onSingleTapUp. Long presses arrive later through the detector's own onLongPress callback,
 * which looks up the child itself using the RecyclerView captured at construction.
 */
package app.gallery.touch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.gallery.callbacks.ItemClickListener;

/**
 * Detecta las pulsaciones cortas y largas sobre los elementos de un RecyclerView y las notifica
 * al ItemClickListener con la vista pulsada y su posición en el adaptador.
 */
public class ItemTouchListener implements RecyclerView.OnItemTouchListener {
    public final GestureDetector gestureDetector;
    public final ItemClickListener clickListener;

    public ItemTouchListener(Context context, final RecyclerView recyclerView, final ItemClickListener clickListener) {
        this.clickListener = clickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The tap itself is reported from onInterceptTouchEvent, which knows the child.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // onLongPress receives the down event after the long-press delay, so the child is
                // looked up from its coordinates at that moment rather than stored earlier.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && clickListener != null) {
                    // getChildAdapterPosition gives -1 (NO_POSITION) when the child no longer maps
                    // to an adapter item, and the listener receives that value unchanged.
                    clickListener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // Every event goes to the detector, so it sees the whole gesture; only a tap on a child is
        // reported.
        if (gestureDetector.onTouchEvent(e) && child != null && clickListener != null) {
            clickListener.onClick(child, recyclerView.getChildAdapterPosition(child));
        }
        // The events are not taken, so scrolling keeps working.
        return false;
    }

    /**
     * Left empty because onInterceptTouchEvent never returns true, so RecyclerView never routes a
     * gesture's remaining events here.
     */
    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    /**
     * Ignored: this listener never intercepts, so a child's request not to be intercepted changes
     * nothing.
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
