package gps;

/**
 * A position from the GPS in decimal degrees (south and west negative).
 */
public class Coordinates {

    private final double latitude;
    private final double longitude;

    /**
     * Package-private: only the gps package makes positions. 0.0/0.0 stands for no fix.
     */
    Coordinates(double latitude, double longitude) {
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
