/*
 * Stand-in for JSR-179 (javax.microedition.location.Coordinates); runs in the emulator.
 */
package javax.microedition.location;

/** A point in degrees (WGS84). */
public class Coordinates {
	private final double latitude, longitude;

	/**
	 * Unlike JSR-179, which throws IllegalArgumentException for a latitude outside -90..90 or a
	 * longitude outside -180..180 (180 excluded), no range is checked.
	 */
	public Coordinates(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
