/*
 * A circle whose radius is 200 by default, is given directly, or is half the larger side of a
 * bounding rect. update resizes it from the target's bounds each time it is called. draw centers
 * it at the given point.
 */
package app.map.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.map.locator.Locatable;

public class CircleShape implements Shape {

    private int radius = 200;
    private boolean autoRadius = true;

    public CircleShape() {

    }

    public CircleShape(int radius) {

        this.radius = radius;
    }

    public CircleShape(Rect bounds) {

        this(radiusOf(bounds));
    }

    public CircleShape(Locatable locatable) {

        this(locatable.getBounds());
    }

    public static int radiusOf(Rect bounds) {

        // A 120 by 80 rect gives radius 60, so the circle spans the longer side. Integer division
        // also makes a 121-wide rect give 60.
        return Math.max(bounds.width(), bounds.height()) / 2;
    }

    @Override
    public void update(Locatable locatable) {

        if (autoRadius) {
            radius = radiusOf(locatable.getBounds());
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y, int padding) {

        // Padding is only added to a positive radius, so a radius-0 circle draws nothing even with
        // padding.
        if (radius > 0)
            canvas.drawCircle(x, y, radius + padding, paint);
    }

    @Override
    public int getSize() {
        // Reports the diameter.
        return radius * 2;
    }
}
