/*
 * Stand-in for JSR-179 (javax.microedition.location.Location); runs in the emulator.
 */
package javax.microedition.location;

/** A fix given by a provider. */
public class Location {
	private final QualifiedCoordinates coordinates;

	Location(QualifiedCoordinates coordinates) {
		this.coordinates = coordinates;
	}

	public QualifiedCoordinates getQualifiedCoordinates() {
		return coordinates;
	}
}
