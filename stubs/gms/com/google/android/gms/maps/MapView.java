// Stand-in for Google Maps (needs the Play services host app; Maps is a renderer): a plain View that keeps
// a GoogleMap and draws its ground overlays, polylines and markers flat (north up, turned by the bearing,
// no tilt); a tap near a marker reaches the marker click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private final GoogleMap map = new GoogleMap(this::invalidate);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** Screen position of a point under the map's camera, before the bearing turn. */
    private PointF project(LatLng point) {
        CameraPosition camera = map.getCameraPosition();
        double pixelsPerDegree = 256 * Math.pow(2, camera.zoom) / 360 * getResources().getDisplayMetrics().density;
        double x = (point.longitude - camera.target.longitude) * pixelsPerDegree;
        // Every point is scaled by 1/cos of the target's latitude, whereas Google Maps uses Web
        // Mercator, so points far from the target land elsewhere.
        double y = (camera.target.latitude - point.latitude) * pixelsPerDegree / Math.cos(Math.toRadians(camera.target.latitude));
        return new PointF(getWidth() / 2f + (float) x, getHeight() / 2f + (float) y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(235, 235, 228));
        canvas.save();
        canvas.rotate(-map.getCameraPosition().bearing, getWidth() / 2f, getHeight() / 2f);
        for (GroundOverlay overlay : new ArrayList<>(map.groundOverlays)) {
            Bitmap image = overlay.getImage().getBitmap();
            if (image != null && overlay.getBounds() != null) {
                PointF sw = project(overlay.getBounds().southwest);
                PointF ne = project(overlay.getBounds().northeast);
                canvas.drawBitmap(image, null, new RectF(sw.x, ne.y, ne.x, sw.y), paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline line : new ArrayList<>(map.polylines)) {
            List<LatLng> points = line.getPoints();
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            for (int i = 1; line.isVisible() && i < points.size(); i++) {
                PointF a = project(points.get(i - 1));
                PointF b = project(points.get(i));
                canvas.drawLine(a.x, a.y, b.x, b.y, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : new ArrayList<>(map.markers)) {
            if (!marker.isVisible() || marker.getPosition() == null) {
                continue;
            }
            PointF at = project(marker.getPosition());
            Bitmap icon = marker.getIcon().getBitmap();
            if (icon != null) {
                canvas.drawBitmap(icon, at.x - icon.getWidth() / 2f, at.y - icon.getHeight(), paint);
            } else {
                // The default marker is a red circle centred on the point, where Google Maps draws
                // a pin whose tip marks it.
                paint.setColor(Color.RED);
                canvas.drawCircle(at.x, at.y, 12 * getResources().getDisplayMetrics().density, paint);
            }
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && map.markerClickListener != null) {
            float[] tap = {event.getX(), event.getY()};
            android.graphics.Matrix turn = new android.graphics.Matrix();
            turn.setRotate(map.getCameraPosition().bearing, getWidth() / 2f, getHeight() / 2f);
            turn.mapPoints(tap);
            float reach = 24 * getResources().getDisplayMetrics().density;
            for (Marker marker : new ArrayList<>(map.markers)) {
                PointF at = marker.isVisible() && marker.getPosition() != null ? project(marker.getPosition()) : null;
                if (at != null && Math.hypot(at.x - tap[0], at.y - tap[1]) < reach) {
                    // The listener's result is ignored, whereas in Google Maps returning false
                    // also centres the camera and opens the info window.
                    map.markerClickListener.onMarkerClick(marker);
                    break;
                }
            }
        }
        return true;
    }
}
