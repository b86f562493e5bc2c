// Stand-in for Google Maps' BitmapDescriptor: remembers the image a marker was given (a drawable
// resource id or a bitmap) so it can be read back.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /** The drawable resource id from fromResource, or 0. */
    public int getResourceId() {
        return resourceId;
    }

    /** The bitmap from fromBitmap, or null. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
