// Stand-in for Google Maps' CameraUpdate: a camera change that GoogleMap.moveCamera applies at once.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /** The camera after this update, given the current camera and the map (for its view size). */
    abstract CameraPosition apply(CameraPosition current, GoogleMap map);
}
