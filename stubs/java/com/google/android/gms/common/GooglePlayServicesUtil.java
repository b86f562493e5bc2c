// Stand-in for Play services' GooglePlayServicesUtil: the map stand-ins in this tree are the
// "Play services" here, so they are always reported available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
