/*
 * Wraps a Google map and forwards touches to a marker's info-window view, which the map itself
 * shows only as a drawn picture. setMapAndOffset and setMarkerInfoWindow must both have been
 * called before any forwarding starts.
 */
package com.fw.gps.util;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MapWrapperLayout extends RelativeLayout {

    private GoogleMap map;

    private int infoWindowOffset;

    private Marker marker;

    private View infoWindow;

    public void setMapAndOffset(GoogleMap map, int infoWindowOffset) {
        this.map = map;
        this.infoWindowOffset = infoWindowOffset;
    }

    public void setMarkerInfoWindow(Marker marker, View infoWindow) {
        this.marker = marker;
        this.infoWindow = infoWindow;
    }

    public MapWrapperLayout(Context context) {
        super(context);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapWrapperLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean ret = false;
        if (marker != null && marker.isInfoWindowShown() && map != null && infoWindow != null) {
            Point point = map.getProjection().toScreenLocation(marker.getPosition());
            MotionEvent copyEv = MotionEvent.obtain(event);
            // Converts the copy to the window's own coordinates; the window is centred over the
            // marker point with its bottom offset pixels above it. For example, with the marker at
            // (300, 500), a window of 200 by 100 and an offset of 40, a touch at (250, 400)
            // arrives at (50, 40).
            copyEv.offsetLocation(-point.x + (infoWindow.getWidth() / 2), -point.y + infoWindow.getHeight() + infoWindowOffset);
            ret = infoWindow.dispatchTouchEvent(copyEv);
            copyEv.recycle();
        }
        // A touch the window consumed stops here, so the map does not also react to it.
        return ret || super.dispatchTouchEvent(event);
    }
}
