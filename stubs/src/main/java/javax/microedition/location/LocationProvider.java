/*
 * Stand-in for JSR-179 (javax.microedition.location.LocationProvider), which MicroEmulator does
 * not provide; runs in the emulator. The GPS device it stands for answers the position given by
 * the system property "location.position" ("lat,lon"), read afresh on every request, and refuses
 * (LocationException) when the property is not set. A test moves the device with
 * System.setProperty while the program runs; "@<file>" takes the position from that file, which
 * the user can edit while the program runs.
 */
package javax.microedition.location;

/** A source of positions: the one GPS device of the phone. */
public abstract class LocationProvider {
	/** The system property holding the device's position, "lat,lon" in degrees. */
	static final String PROPERTY = "location.position";

	private static Device device;

	protected LocationProvider() {
	}

	/** The GPS device, or LocationException when it has no position (no GPS). */
	public static synchronized LocationProvider getInstance(Criteria criteria) throws LocationException {
		// Criteria are ignored; JSR-179 gives null when no provider meets them.
		read();
		if (device == null)
			device = new Device();
		return device;
	}

	/** The current position; timeout in seconds (-1 default) is not waited: the answer is at once. */
	public abstract Location getLocation(int timeout) throws LocationException, InterruptedException;

	/**
	 * Calls listener.locationUpdated each time the position changes, checking it every interval
	 * seconds (-1: every second); a null listener stops the updates. Replaces any earlier listener.
	 */
	public abstract void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge);

	static Location read() throws LocationException {
		String p = System.getProperty(PROPERTY);
		if (p != null && p.startsWith("@")) {
			try {
				p = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(p.substring(1))), "UTF-8");
			} catch (java.io.IOException e) {
				p = null;
			}
		}
		if (p == null || p.trim().length() == 0)
			throw new LocationException("GPS: no position (system property " + PROPERTY + " is not set)");
		try {
			int i = p.indexOf(',');
			return new Location(new QualifiedCoordinates(Double.parseDouble(p.substring(0, i).trim()),
					Double.parseDouble(p.substring(i + 1).trim())));
		} catch (RuntimeException e) {
			throw new LocationException("GPS: bad " + PROPERTY + " \"" + p + "\", expected lat,lon");
		}
	}

	static class Device extends LocationProvider implements Runnable {
		private volatile Thread thread;
		private volatile LocationListener listener;
		private volatile long period;

		public Location getLocation(int timeout) throws LocationException {
			if (timeout == 0 || timeout < -1)
				throw new IllegalArgumentException("timeout " + timeout);
			return read();
		}

		public synchronized void setLocationListener(LocationListener l, int interval, int timeout, int maxAge) {
			// the old thread stops before the listener changes
			thread = null;
			listener = l;
			// Any interval below 1 means every second, and timeout and maxAge are ignored; JSR-179
			// sends only state changes for 0 and rejects values below -1.
			period = (interval > 0 ? interval : 1) * 1000L;
			if (l != null) {
				thread = new Thread(this, "GPS device");
				thread.setDaemon(true);
				thread.start();
			}
		}

		public void run() {
			String last = position();
			while (thread == Thread.currentThread()) {
				try {
					Thread.sleep(period);
				} catch (InterruptedException e) {
					return;
				}
				String now = position();
				LocationListener l = listener;
				if (thread != Thread.currentThread() || now == null || now.equals(last))
					continue;
				last = now;
				try {
					l.locationUpdated(this, read());
				} catch (LocationException e) {
					// a malformed value gives no update
				}
			}
		}

		// the position as "lat,lon", null when there is none
		static String position() {
			try {
				QualifiedCoordinates c = read().getQualifiedCoordinates();
				return c.getLatitude() + "," + c.getLongitude();
			} catch (LocationException e) {
				return null;
			}
		}
	}
}
