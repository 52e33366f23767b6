/*
 * Sits in the RecyclerView's touch stream, feeds every event to a GestureDetector and turns a
 * completed single tap into onItemClick and a long press into onItemLongClick, both with the row
 * under the finger. Rows whose adapter position is unknown, such as ones being removed, are
 * ignored.
 */
package app.indoor.nav.core.components.adapters;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports taps and long presses on the rows of a RecyclerView with the row's adapter position
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface ItemClickCallback {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private final ItemClickCallback callback;
    private final GestureDetector gestureDetector;

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, final ItemClickCallback callback) {
        this.callback = callback;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector report the up event of a single tap, which
                // onInterceptTouchEvent takes as a click.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Long presses come from the detector itself, not through the intercept's return
                // value, so the row is looked up here.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && recyclerView.getChildAdapterPosition(child) != RecyclerView.NO_POSITION) {
                    callback.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
        boolean tap = gestureDetector.onTouchEvent(e);
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (tap && child != null && recyclerView.getChildAdapterPosition(child) != RecyclerView.NO_POSITION) {
            callback.onItemClick(child, recyclerView.getChildAdapterPosition(child));
            // Returning true intercepts the event, so the row's own views do not also receive it.
            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
