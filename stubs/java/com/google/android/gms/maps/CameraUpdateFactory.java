// Stand-in for Google Maps' CameraUpdateFactory: builds the camera moves the app asks for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /** Centres on the point, keeping the zoom. */
    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, GoogleMap map) {
                return new CameraPosition(latLng, current.zoom);
            }
        };
    }

    /** Centres on the point at the given zoom. */
    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, GoogleMap map) {
                return new CameraPosition(latLng, GoogleMap.clampZoom(zoom));
            }
        };
    }

    /**
     * Centres on the middle of the bounds, at the largest zoom at which the bounds fit inside the
     * map view less the padding on each side (Web-Mercator, 256 dp world at zoom 0). While the map
     * view has no size yet, only the centre changes.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, GoogleMap map) {
                LatLng centre = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                        (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
                int w = map.getViewWidth() - 2 * padding;
                int h = map.getViewHeight() - 2 * padding;
                if (w <= 0 || h <= 0) {
                    return new CameraPosition(centre, current.zoom);
                }
                // Span of the bounds as a fraction of the world at zoom 0.
                double spanX = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
                double spanY = Projection.mercatorY(bounds.northeast.latitude) - Projection.mercatorY(bounds.southwest.latitude);
                double tile = 256 * map.getDensity();
                double zoomX = spanX > 0 ? log2(w / (tile * spanX)) : GoogleMap.MAX_ZOOM;
                double zoomY = spanY > 0 ? log2(h / (tile * spanY)) : GoogleMap.MAX_ZOOM;
                return new CameraPosition(centre, GoogleMap.clampZoom((float) Math.min(zoomX, zoomY)));
            }
        };
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }
}
