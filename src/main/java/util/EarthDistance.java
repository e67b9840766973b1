package util;

/**
 * Earth–Mars distance for the current time, from the mean Keplerian elements of the JPL
 * "Approximate Positions of the Planets" table (E. M. Standish, valid 1800–2050): each
 * heliocentric position comes from Kepler's equation, the distance is their difference.
 */
public class EarthDistance {
    /** Distance in AU. */
    public static double distance;
    public static long distanceKm;
    public static long distanceMiles;

    private static final double AU_KM = 149597870.7;
    private static final double MILE_KM = 1.609344;

    // a (AU), e, I, L, long. of perihelion, long. of node (deg), then their rates per century.
    private static final double[] EARTH = {1.00000261, 0.01671123, -0.00001531, 100.46457166, 102.93768193, 0.0,
            0.00000562, -0.00004392, -0.01294668, 35999.37244981, 0.32327364, 0.0};
    private static final double[] MARS = {1.52371034, 0.09339410, 1.84969142, -4.55343205, -23.94362959, 49.55953891,
            0.00001847, 0.00007882, -0.00813131, 19140.30268499, 0.44441088, -0.29257343};

    // Hold the current distances before the first update() call, so that no reader sees 0.
    static {
        update();
    }

    public static void update() {
        // Julian centuries since J2000.0
        double t = (System.currentTimeMillis() / 86400000.0 + 2440587.5 - 2451545.0) / 36525.0;
        double[] earth = position(EARTH, t);
        double[] mars = position(MARS, t);
        double dx = mars[0] - earth[0], dy = mars[1] - earth[1], dz = mars[2] - earth[2];
        distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        distanceKm = Math.round(distance * AU_KM);
        distanceMiles = Math.round(distance * AU_KM / MILE_KM);
    }

    /** Heliocentric ecliptic x, y, z (AU) of a planet at t. */
    private static double[] position(double[] el, double t) {
        double a = el[0] + el[6] * t;
        double e = el[1] + el[7] * t;
        double i = Math.toRadians(el[2] + el[8] * t);
        double l = el[3] + el[9] * t;
        double peri = el[4] + el[10] * t;
        double node = el[5] + el[11] * t;
        double w = Math.toRadians(peri - node);
        double m = Math.toRadians(((l - peri) % 360 + 540) % 360 - 180);
        double n = Math.toRadians(node);
        // Kepler's equation E - e sin E = M by Newton's method
        double ea = m + e * Math.sin(m);
        for (int k = 0; k < 10; k++) {
            ea -= (ea - e * Math.sin(ea) - m) / (1 - e * Math.cos(ea));
        }
        double x = a * (Math.cos(ea) - e);
        double y = a * Math.sqrt(1 - e * e) * Math.sin(ea);
        double cw = Math.cos(w), sw = Math.sin(w), cn = Math.cos(n), sn = Math.sin(n), ci = Math.cos(i);
        return new double[] {
                (cw * cn - sw * sn * ci) * x + (-sw * cn - cw * sn * ci) * y,
                (cw * sn + sw * cn * ci) * x + (-sw * sn + cw * cn * ci) * y,
                sw * Math.sin(i) * x + cw * Math.sin(i) * y};
    }
}
