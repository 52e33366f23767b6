/*
 * Adapts an Android View to Locatable, reporting both bounds and center in window coordinates
 * taken from getLocationInWindow.
 */
package app.map.locator;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class ViewLocatable implements Locatable {

    private final View view;

    public ViewLocatable(View view) {
        this.view = view;
    }

    @Override
    public Rect getBounds() {
        int[] pos = new int[2];
        view.getLocationInWindow(pos);
        // Uses the measured size, so the bounds are available once the view has been measured. An
        // unmeasured view gives a zero-size rect at its position.
        return new Rect(
            pos[0],
            pos[1],
            pos[0] + view.getMeasuredWidth(),
            pos[1] + view.getMeasuredHeight()
        );
    }

    @Override
    public Point getCenter() {

        int[] pos = new int[2];
        view.getLocationInWindow(pos);
        // Uses the laid-out width and height instead. For example, a view at (100, 40) that is 60
        // wide and 20 tall has its center at (130, 50).
        int x = pos[0] + view.getWidth() / 2, y = pos[1] + view.getHeight() / 2;
        return new Point(x, y);
    }
}
