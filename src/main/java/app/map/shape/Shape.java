/*
 * Defines a drawable outline: update resizes it from a Locatable, draw paints it centered at (x,
 * y) and grown by padding, and getSize reports its extent.
 */
package app.map.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.map.locator.Locatable;

public interface Shape {
    void update(Locatable locatable);

    void draw(Canvas canvas, Paint paint, int x, int y, int padding);

    int getSize();
}
