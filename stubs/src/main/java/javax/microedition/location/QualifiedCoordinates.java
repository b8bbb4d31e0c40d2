/*
 * Stand-in for JSR-179 (javax.microedition.location.QualifiedCoordinates); runs in the emulator.
 */
package javax.microedition.location;

/** The coordinates of a fix. */
public class QualifiedCoordinates extends Coordinates {
	/**
	 * JSR-179's constructor also takes altitude and the horizontal and vertical accuracy.
	 */
	public QualifiedCoordinates(double latitude, double longitude) {
		super(latitude, longitude);
	}
}
