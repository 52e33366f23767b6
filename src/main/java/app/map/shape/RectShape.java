/*
 * A rectangle centered on the origin that takes its size from a target's bounds. It is drawn
 * translated to a given point, with the padding added on every side. With infinite width it spans
 * the full horizontal range, forming a band as tall as the target.
 */
package app.map.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.map.locator.Locatable;

public class RectShape implements Shape {

    private Rect bounds;
    private boolean infiniteWidth = false;
    private int width = 0, height = 0;
    private boolean updatable = true;

    public RectShape(Rect bounds, boolean useInfiniteWidth) {

        this.infiniteWidth = useInfiniteWidth;
        this.height = bounds.height();
        if (useInfiniteWidth) {
            // Halving Integer.MAX_VALUE keeps both edges in int range: left becomes -1073741823
            // and right becomes 1073741823.
            this.width = Integer.MAX_VALUE;
        } else {
            this.width = bounds.width();
        }

        updateBounds();
    }

    private void updateBounds() {
        // Integer halving drops an odd pixel: width 101 gives left -50 and right 50, so the rect
        // is 100 wide.
        bounds = new Rect(-width / 2, -height / 2, width / 2, height / 2);
    }

    @Override
    public void update(Locatable locatable) {

        if (updatable) {
            Rect bounds = locatable.getBounds();
            this.height = bounds.height();
            if (infiniteWidth) {
                this.width = Integer.MAX_VALUE;
            } else {
                this.width = bounds.width();
            }
            updateBounds();
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y, int padding) {

        // An empty rect, such as one with zero height, is skipped entirely even when padding would
        // give it area.
        if (!bounds.isEmpty()) {
            // Offsets the origin-centered rect to (x, y). For example, a 100 by 40 rect drawn at
            // (300, 200) with padding 8 gives left 242, top 172, right 358 and bottom 228.
            canvas.drawRect(bounds.left + x - padding,
                    bounds.top + y - padding,
                    bounds.right + x + padding,
                    bounds.bottom + y + padding, paint);
        }
    }

    @Override
    public int getSize() {
        // The size is the height, not the width, so an infinite-width band still reports a finite
        // size.
        return height;
    }
}
