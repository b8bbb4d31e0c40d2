/*
 * Stand-in for JSR-179 (javax.microedition.location.LocationListener); runs in the emulator.
 */
package javax.microedition.location;

/** Receives new positions from a provider. */
public interface LocationListener {
	void locationUpdated(LocationProvider provider, Location location);

	void providerStateChanged(LocationProvider provider, int newState);
}
