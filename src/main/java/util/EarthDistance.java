package util;

// SKELETON: to be written (issue 4)
public class EarthDistance {
    public static double distance;
    public static long distanceKm;
    public static long distanceMiles;

    public static void update() {
    }
}
