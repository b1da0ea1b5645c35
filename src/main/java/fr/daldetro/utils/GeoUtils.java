package fr.daldetro.utils;

import android.location.Location;

import java.text.DecimalFormat;

public class GeoUtils {

    /**
     * @param lat1
     * @param lng1
     * @param lat2
     * @param lng2
     * @return distance between (lat,lng)s in meters
     */
    public static double calculateDistance(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        // distanceBetween writes the distance in meters to results[0]; one slot is enough when no
        // bearings are wanted.
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }

    /**
     *
     * @param distance in meters
     * @return a pretty formatted distance in kilometers or meters
     */
    public static String prettyDistance(double distance) {
        // Casts truncate: 999.9 gives "999 m", 2340 gives "2.3 km", 12700 gives "12 km".
        // DecimalFormat uses the default locale's decimal separator.
        if (distance < 1000) {
            return ((int) distance) + " m";
        } else if (distance < 10000) {
            return new DecimalFormat("0.0").format((distance / 1000)) + " km";
        } else {
            return ((int) (distance / 1000)) + " km";
        }
    }

}
