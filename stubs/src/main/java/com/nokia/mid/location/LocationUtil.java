/*
 * Stand-in for the Nokia location API (com.nokia.mid.location.LocationUtil), compile-only: lets
 * LocationApi compile; it is never on the emulator's class path.
 */
package com.nokia.mid.location;

import javax.microedition.location.LocationProvider;

/** Nokia's choice of positioning methods (e.g. cell id). */
public class LocationUtil {
	public static LocationProvider getLocationProvider(int[] methods, String parameters) {
		throw new UnsupportedOperationException("compile-only stand-in for the Nokia location API");
	}
}
