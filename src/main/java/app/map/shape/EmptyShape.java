/*
 * A Shape that draws nothing, ignores updates and reports size 0, for callers that need a shape
 * but no visible outline.
 */
package app.map.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.map.locator.Locatable;

public class EmptyShape implements Shape{

    @Override
    public void update(Locatable locatable) {

    }

    @Override
    public void draw(Canvas canvas, Paint paint, int x, int y, int padding) {

    }

    @Override
    public int getSize() {
        return 0;
    }
}
