/*
 * Stand-in for a Bluetooth GPS receiver (a GPS "mouse"): a second Bluetooth device on BlueCove's
 * emulated stack, in the same JVM as the emulator (-Dbluecove.stack=emulator
 * -Dbluecove.emu.rmiRegistry=true), with a serial port service (btspp, UUID 0x1101). When the
 * settings flag "Bluetooth GPS" is on, the program finds it with its device search and reads the
 * NMEA sentences it sends: once a second a $GPGGA (fix, satellites in use) and a $GPRMC (fix,
 * speed, course, date), each with its checksum, for the point of the track that is due.
 *
 * System properties:
 *   gps.track       "lat,lon;lat,lon;..." in decimal degrees (south and west negative). One point
 *                   is a receiver standing still. "0,0" is sent as zeros (as receivers without a
 *                   fix do); an empty entry sends sentences without a fix (GGA quality 0, RMC
 *                   status V). main() starts the receiver only when this is set.
 *   gps.step        seconds each point is held, default 30 (the program's update cycle). Each
 *                   new connection starts the track at its first point.
 *   gps.loop        "false": after the last point the receiver stays connected and falls silent;
 *                   otherwise (default) the track starts over.
 *   gps.satellites  satellites in use that GGA reports for a fix, default 8.
 *   gps.name        the friendly name the device search shows, default "GPS receiver".
 * Unless bluecove.emu.rmiRegistryPort is set, start() sets it to a free port, so that emulators
 * started side by side neither fight over BlueCove's port 8090 nor see each other's devices.
 *
 * java ... standin.GpsReceiver <org.microemu.app.Main's arguments> starts the receiver and then
 * the emulator in this JVM; start() starts it alone (the tests).
 */
package standin;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.MicroeditionConnector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public class GpsReceiver {
	/** the receiver's Bluetooth address on the emulated stack */
	static final String ADDRESS = "000A3A475053";
	/** Serial Port Profile, 0x1101 as a full 128-bit UUID */
	static final String SPP = "0000110100001000800000805F9B34FB";

	/** track points {lat, lon}; null: no fix */
	final double[][] track;
	final long step;
	final boolean loop;
	final int satellites;

	GpsReceiver(String track, long step, boolean loop, int satellites) {
		ArrayList<double[]> points = new ArrayList<double[]>();
		for (String p : (track + " ").split(";")) {
			p = p.trim();
			if (p.length() == 0) {
				points.add(null);
				continue;
			}
			String[] ll = p.split(",");
			if (ll.length != 2) throw new IllegalArgumentException("gps.track: not lat,lon: " + p);
			points.add(new double[] {Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim())});
		}
		this.track = points.toArray(new double[0][]);
		this.step = step;
		this.loop = loop;
		this.satellites = satellites;
	}

	/**
	 * Starts the receiver from the system properties (see the top of this file) and makes the
	 * calling thread's Bluetooth stack, the phone's, the default of every other thread. Returns
	 * once its serial port service is open; false when gps.track is not set.
	 */
	public static boolean start() throws Exception {
		String track = System.getProperty("gps.track");
		if (track == null) return false;
		final GpsReceiver gps = new GpsReceiver(track, (long) (Double.parseDouble(System.getProperty("gps.step", "30")) * 1000),
				!"false".equals(System.getProperty("gps.loop")), Integer.parseInt(System.getProperty("gps.satellites", "8")));
		final String name = System.getProperty("gps.name", "GPS receiver");
		// the emulated devices meet through an RMI registry in this JVM, on port 8090 unless told:
		// a free port keeps emulators started side by side apart
		if (System.getProperty("bluecove.emu.rmiRegistryPort") == null) {
			ServerSocket free = new ServerSocket(0);
			System.setProperty("bluecove.emu.rmiRegistryPort", "" + free.getLocalPort());
			free.close();
		}
		// the emulated stack takes device names from its configuration file, read once per JVM
		if (System.getProperty("bluecove.emulator.properties") == null) {
			File f = File.createTempFile("bluecove-emulator", ".properties");
			f.deleteOnExit();
			Properties p = new Properties();
			p.setProperty(ADDRESS + ".deviceName", name);
			OutputStream o = new FileOutputStream(f);
			p.store(o, "standin.GpsReceiver");
			o.close();
			System.setProperty("bluecove.emulator.properties", f.getAbsolutePath());
		}
		// this thread: the phone's device
		BlueCoveImpl.useThreadLocalBluetoothStack();
		LocalDevice.getLocalDevice();
		final Object[] opened = new Object[1];
		Thread server = new Thread("GPS receiver") {
			public void run() {
				Object result;
				StreamConnectionNotifier n = null;
				try {
					// this thread: the receiver's device
					BlueCoveImpl.useThreadLocalBluetoothStack();
					BlueCoveImpl.setConfigProperty("bluecove.deviceAddress", ADDRESS);
					LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
					n = (StreamConnectionNotifier) MicroeditionConnector.open("btspp://localhost:" + SPP + ";name=" + name);
					result = n;
				} catch (Throwable t) {
					result = t;
				}
				synchronized (opened) {
					opened[0] = result;
					opened.notifyAll();
				}
				while (n != null) {
					try {
						final StreamConnection c = n.acceptAndOpen();
						Thread link = new Thread("GPS receiver link") {
							public void run() {
								gps.serve(c);
							}
						};
						link.setDaemon(true);
						link.start();
					} catch (IOException e) {
						System.err.println("GPS receiver: " + e);
						return;
					}
				}
			}
		};
		server.setDaemon(true);
		synchronized (opened) {
			server.start();
			while (opened[0] == null) opened.wait();
		}
		if (opened[0] instanceof Throwable) throw new IOException("GPS receiver: " + opened[0], (Throwable) opened[0]);
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		System.out.println("GPS receiver \"" + name + "\" " + ADDRESS + ": " + gps.track.length + " points, "
				+ gps.step + " ms each");
		return true;
	}

	/** Sends the track on one connection until it is closed; what the phone sends is read and dropped. */
	void serve(StreamConnection c) {
		try {
			final InputStream in = c.openInputStream();
			OutputStream out = c.openOutputStream();
			Thread drain = new Thread("GPS receiver input") {
				public void run() {
					try {
						while (in.read() != -1) {
						}
					} catch (IOException e) {
						// closed
					}
				}
			};
			drain.setDaemon(true);
			drain.start();
			long begin = System.currentTimeMillis();
			while (true) {
				long now = System.currentTimeMillis();
				int i = (int) ((now - begin) / step);
				if (i >= track.length && !loop) break;
				out.write(sentences(i % track.length, new Date(now)).getBytes("US-ASCII"));
				out.flush();
				Thread.sleep(1000 - (System.currentTimeMillis() - begin) % 1000);
			}
			// fallen silent: the link stays until the phone closes it
			while (true) Thread.sleep(60000);
		} catch (IOException e) {
			// the phone closed the link
		} catch (InterruptedException e) {
			// stop
		} finally {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	/** GGA and RMC for track point i at time t, each ending with CR LF. */
	String sentences(int i, Date t) {
		SimpleDateFormat time = new SimpleDateFormat("HHmmss.00", Locale.ROOT);
		SimpleDateFormat date = new SimpleDateFormat("ddMMyy", Locale.ROOT);
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		date.setTimeZone(TimeZone.getTimeZone("UTC"));
		double[] p = track[i];
		String hms = time.format(t);
		if (p == null) {
			return nmea("GPGGA," + hms + ",,,,,0,00,,,M,,M,,") + nmea("GPRMC," + hms + ",V,,,,,,," + date.format(t) + ",,,N");
		}
		String pos = angle(p[0], 2, "N", "S") + "," + angle(p[1], 3, "E", "W");
		// speed and course towards the next point
		double[] next = i + 1 < track.length ? track[i + 1] : loop ? track[0] : null;
		double knots = 0, course = 0;
		if (next != null && next != p) {
			knots = distance(p, next) / (step / 1000.0) * 3600 / 1852;
			course = bearing(p, next);
		}
		// HDOP is always 0.9 and the altitude is left empty, whereas a receiver with a fix fills
		// both from it.
		return nmea("GPGGA," + hms + "," + pos + ",1," + String.format(Locale.ROOT, "%02d", satellites) + ",0.9,,M,,M,,")
				+ nmea("GPRMC," + hms + ",A," + pos + "," + String.format(Locale.ROOT, "%.1f,%.1f", knots, course)
						+ "," + date.format(t) + ",,,A");
	}

	/** "$body*hh\r\n": hh is the XOR of the body's characters */
	static String nmea(String body) {
		int sum = 0;
		for (int i = 0; i < body.length(); i++) sum ^= body.charAt(i);
		return "$" + body + "*" + String.format("%02X", sum) + "\r\n";
	}

	/** degrees as "ddmm.mmmm,N" (digits: 2 for latitude, 3 for longitude) */
	static String angle(double deg, int digits, String plus, String minus) {
		long m = Math.round(Math.abs(deg) * 600000); // ten-thousandths of a minute
		return String.format(Locale.ROOT, "%0" + digits + "d%07.4f", m / 600000, (m % 600000) / 10000.0) + ","
				+ (deg < 0 ? minus : plus);
	}

	/** metres on a sphere */
	static double distance(double[] a, double[] b) {
		double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]), dla = la2 - la1,
				dlo = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** initial course from a to b, degrees from north */
	static double bearing(double[] a, double[] b) {
		double la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]), dlo = Math.toRadians(b[1] - a[1]);
		double y = Math.sin(dlo) * Math.cos(la2), x = Math.cos(la1) * Math.sin(la2) - Math.sin(la1) * Math.cos(la2) * Math.cos(dlo);
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	/** Starts the receiver when gps.track is set, then MicroEmulator (org.microemu.app.Main) with args. */
	public static void main(String[] args) throws Exception {
		try {
			start();
		} catch (Throwable t) {
			System.err.println("GPS receiver not started: " + t);
		}
		Class.forName("org.microemu.app.Main").getMethod("main", String[].class).invoke(null, (Object) args);
	}
}
