package util;

// SKELETON: to be written (issue 4)
public class MoonDistance {
    public static long distanceKm;
    public static long distanceMiles;

    public static void update() {
    }
}
