/*
 * Computes the great-circle distance in metres between two latitude/longitude points given in
 * degrees, using the haversine form on a sphere of radius 6378.137 km. For example, points one
 * degree of latitude apart come out at about 111,319 m.
 */
package com.fw.gps.util;

public class DistanceCalculator {
    private static double EARTH_RADIUS_KM = 6378.137;

    private static double toRadians(double degrees) {
        return (degrees * Math.PI) / 180.0;
    }

    public static double getDistance(double lat1, double lng1, double lat2,
                                   double lng2) {
        double radLat1 = toRadians(lat1);
        double radLat2 = toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = toRadians(lng1) - toRadians(lng2);
        return 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2)
                * Math.pow(Math.sin(b / 2), 2))) * EARTH_RADIUS_KM * 1000;
    }
}
