/**
 * A point on the Earth in degrees, with the distance and the initial bearing between two points.
 */
public class Coordinates {

	static final double R = 6371000; // mean Earth radius, m
	double lat, lon;

	public Coordinates(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	/** Great-circle distance in metres (haversine). */
	public static double distance(Coordinates a, Coordinates b) {
		double s1 = Math.sin(Math.toRadians(b.lat - a.lat) / 2);
		double s2 = Math.sin(Math.toRadians(b.lon - a.lon) / 2);
		double h = s1 * s1 + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * s2 * s2;
		// Math.max(0, 1 - h) keeps rounding from taking the root of a negative number when h comes
		// out just above 1 for near-antipodal points.
		return 2 * R * atan2(Math.sqrt(h), Math.sqrt(Math.max(0, 1 - h)));
	}

	/** Initial bearing from a to b in degrees, 0..360 clockwise from north. */
	public static double curse(Coordinates a, Coordinates b) {
		double f1 = Math.toRadians(a.lat), f2 = Math.toRadians(b.lat), dl = Math.toRadians(b.lon - a.lon);
		double t = atan2(Math.sin(dl) * Math.cos(f2),
				Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl));
		// atan2 gives -180..180 degrees, so adding 360 and taking the remainder maps it to 0..360;
		// for example, -90 becomes 270.
		return (Math.toDegrees(t) + 360) % 360;
	}

	// CLDC has no Math.atan2
	static double atan2(double y, double x) {
		if (x > 0) return org.j4me.util.MathFunc.atan(y / x);
		// When x is negative, atan alone gives the mirrored angle, so ±π moves it into the left
		// half-plane; y = 0 gives π.
		if (x < 0) return org.j4me.util.MathFunc.atan(y / x) + (y >= 0 ? Math.PI : -Math.PI);
		// When x is 0, the point lies straight up or down, and the origin itself gives 0.
		return y > 0 ? Math.PI / 2 : (y < 0 ? -Math.PI / 2 : 0);
	}
}
