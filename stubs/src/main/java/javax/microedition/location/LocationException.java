/*
 * Stand-in for JSR-179 (javax.microedition.location.LocationException); runs in the emulator.
 */
package javax.microedition.location;

/** No position can be given (no GPS device, or no fix). */
public class LocationException extends Exception {
	public LocationException(String message) {
		super(message);
	}
}
