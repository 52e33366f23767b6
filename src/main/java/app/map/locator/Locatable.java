/*
 * Lets shapes query a target's center point and bounding rectangle without knowing what the target
 * is.
 */
package app.map.locator;

import android.graphics.Point;
import android.graphics.Rect;

public interface Locatable {

    Point getCenter();

    Rect getBounds();
}
