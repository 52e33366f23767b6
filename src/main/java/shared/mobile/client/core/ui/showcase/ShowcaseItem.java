/*
 * Builds a full-window overlay that dims the activity and clears a circle over one target view,
 * with the text and a button on the opposite half of the screen. The Builder fills the fields, and
 * then show() attaches the overlay to the decor view. onDraw paints the dim and erases the shape
 * inside an offscreen layer. dismiss() runs from the button, or from any touch when that is
 * enabled. It detaches the overlay and runs the stored callback once. setTarget must be called
 * before show, because show and onDraw both read the locatable.
 */
package shared.mobile.client.core.ui.showcase;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.map.locator.Locatable;
import app.map.locator.ViewLocatable;
import app.map.shape.CircleShape;
import app.map.shape.Shape;

/**
 * One hint of a showcase: an overlay over the whole activity that dims the screen, cuts a circle
 * around the target and shows a text with a dismiss button on the other half of the screen.
 */
public class ShowcaseItem extends FrameLayout {

    /**
     * ARGB colour painted over the whole overlay before the hole is erased from it.
     */
    private static final int DIM_COLOR = 0xCC000000;

    /**
     * The CLEAR mode set in the constructor makes this paint erase pixels to transparent rather
     * than paint over them, and that is what opens the hole.
     */
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Shape shape = new CircleShape();
    private final LinearLayout content;
    private final TextView contentText;
    private final Button button;
    private final int padding;
    private View target;
    private Locatable locatable;
    private boolean dismissOnTouch;
    private Runnable onDismiss;

    private ShowcaseItem(Context context) {
        super(context);
        // A FrameLayout skips onDraw by default, so without this call neither the dim nor the hole
        // would ever be drawn.
        setWillNotDraw(false);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        float density = context.getResources().getDisplayMetrics().density;
        // Gap handed to shape.draw, in pixels: 8dp, which is 16 px at density 2.0.
        padding = (int) (8 * density);

        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding((int) (24 * density), (int) (24 * density), (int) (24 * density), (int) (24 * density));
        contentText = new TextView(context);
        contentText.setTextColor(Color.WHITE);
        contentText.setTextSize(18);
        button = new Button(context);
        content.addView(contentText);
        content.addView(button, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    View getTarget() {
        return target;
    }

    /**
     * Puts the overlay on the activity's window; onDismiss runs once when it is closed.
     */
    void show(Activity activity, Runnable onDismiss) {
        this.onDismiss = onDismiss;
        // The decor height decides the text half. With a height of 2000 and a target centre at y
        // 600, 600 < 1000 puts the text at the bottom.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        shape.update(locatable);
        // The text goes to the half of the screen that the target leaves free.
        ((LayoutParams) content.getLayoutParams()).gravity =
                locatable.getCenter().y < decor.getHeight() / 2 ? Gravity.BOTTOM : Gravity.TOP;
        // MATCH_PARENT in both directions makes the overlay cover the window and receive every
        // touch.
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Removes the overlay only if it is still attached. It then clears onDismiss before running
     * it, so a second dismiss (button and touch together) never runs the callback twice.
     */
    private void dismiss() {
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
        Runnable callback = onDismiss;
        onDismiss = null;
        if (callback != null)
            callback.run();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The overlay takes every touch, so the screen below stays untouched while it shows.
        if (dismissOnTouch && event.getAction() == MotionEvent.ACTION_UP)
            dismiss();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The dim and the erase happen in an offscreen layer. CLEAR therefore removes only the dim
        // there, and the activity beneath shows through the hole instead of a black cut.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(DIM_COLOR);
        Point center = locatable.getCenter();
        int[] origin = new int[2];
        // The overlay's own window offset is subtracted from the centre. A centre at (300, 900)
        // with the overlay at (0, 60) draws at (300, 840).
        getLocationInWindow(origin);
        shape.draw(canvas, clearPaint, center.x - origin[0], center.y - origin[1], padding);
        canvas.restoreToCount(layer);
    }

    /**
     * Fills one item in place, and build returns that same instance, so one Builder makes exactly
     * one item.
     */
    public static class Builder {

        private final ShowcaseItem item;

        public Builder(Activity activity) {
            item = new ShowcaseItem(activity);
        }

        public Builder setTarget(View target) {
            item.target = target;
            // Keeps the view itself for the attach check in ShowcaseSequence, and wraps it for the
            // centre lookups in show and onDraw.
            item.locatable = new ViewLocatable(target);
            return this;
        }

        public Builder setButtonText(String text) {
            item.button.setText(text);
            return this;
        }

        public Builder setButtonColor(int color) {
            item.button.setTextColor(color);
            return this;
        }

        public Builder setContentText(String text) {
            item.contentText.setText(text);
            return this;
        }

        /**
         * A touch anywhere on the overlay closes it, not only the button.
         */
        public Builder setDismissOnTouch() {
            item.dismissOnTouch = true;
            return this;
        }

        public ShowcaseItem build() {
            return item;
        }
    }
}
