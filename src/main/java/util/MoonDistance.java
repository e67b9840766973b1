package util;

/**
 * Earth–Moon distance (centre to centre) for the current time, from the lunar distance series of
 * the ELP-2000/82 theory as truncated in J. Meeus, "Astronomical Algorithms", chapter 47.
 */
public class MoonDistance {
    public static long distanceKm;
    public static long distanceMiles;

    private static final double MILE_KM = 1.609344;

    // Multiples of D, M, M', F and the cosine coefficient in 0.001 km.
    private static final int[][] TERMS = {
            {0, 0, 1, 0, -20905355}, {2, 0, -1, 0, -3699111}, {2, 0, 0, 0, -2955968}, {0, 0, 2, 0, -569925},
            {0, 1, 0, 0, 48888}, {0, 0, 0, 2, -3149}, {2, 0, -2, 0, 246158}, {2, -1, -1, 0, -152138},
            {2, 0, 1, 0, -170733}, {2, -1, 0, 0, -204586}, {0, 1, -1, 0, -129620}, {1, 0, 0, 0, 108743},
            {0, 1, 1, 0, 104755}, {2, 0, 0, -2, 10321}, {0, 0, 1, -2, 79661}, {4, 0, -1, 0, -34782},
            {0, 0, 3, 0, -23210}, {4, 0, -2, 0, -21636}, {2, 1, -1, 0, 24208}, {2, 1, 0, 0, 30824},
            {1, 0, -1, 0, -8379}, {1, 1, 0, 0, -16675}, {2, -1, 1, 0, -12831}, {2, 0, 2, 0, -10445},
            {4, 0, 0, 0, -11650}, {2, 0, -3, 0, 14403}, {0, 1, -2, 0, -7003}, {2, -1, -2, 0, 10056},
            {1, 0, 1, 0, 6322}, {2, -2, 0, 0, -9884}, {0, 1, 2, 0, 5751}, {2, -2, -1, 0, -4950},
            {2, 0, 1, -2, 4130}, {4, -1, -1, 0, -3958}, {3, 0, -1, 0, 3258}, {2, 1, 1, 0, 2616},
            {4, -1, -2, 0, -1897}, {0, 2, -1, 0, -2117}, {2, 2, -1, 0, 2354}, {4, 0, 1, 0, -1423},
            {0, 0, 4, 0, -1117}, {4, -1, 0, 0, -1571}, {1, 0, -2, 0, -1739}, {0, 0, 2, -2, -4421},
            {0, 2, 1, 0, 1165}, {2, 0, -1, -2, 8752}};

    public static void update() {
        // Julian centuries since J2000.0
        double t = (System.currentTimeMillis() / 86400000.0 + 2440587.5 - 2451545.0) / 36525.0;
        double d = 297.8501921 + 445267.1114034 * t - 0.0018819 * t * t + t * t * t / 545868 - t * t * t * t / 113065000;
        double m = 357.5291092 + 35999.0502909 * t - 0.0001536 * t * t + t * t * t / 24490000;
        double mp = 134.9633964 + 477198.8675055 * t + 0.0087414 * t * t + t * t * t / 69699 - t * t * t * t / 14712000;
        double f = 93.2720950 + 483202.0175233 * t - 0.0036539 * t * t - t * t * t / 3526000 + t * t * t * t / 863310000;
        // eccentricity of Earth's orbit, applied once per multiple of M
        double e = 1 - 0.002516 * t - 0.0000074 * t * t;
        double sum = 0;
        for (int[] term : TERMS) {
            double arg = Math.toRadians(term[0] * d + term[1] * m + term[2] * mp + term[3] * f);
            sum += term[4] * Math.pow(e, Math.abs(term[1])) * Math.cos(arg);
        }
        double km = 385000.56 + sum / 1000;
        distanceKm = Math.round(km);
        distanceMiles = Math.round(km / MILE_KM);
    }
}
