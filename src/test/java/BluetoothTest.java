import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Bluetooth GPS: the device search, choosing the receiver, and the fixes it sends. */
public class BluetoothTest {
	// each point held 4 s by the receiver, which then falls silent; the zeros in between are
	// sentences with no fix, which the program must not take for a position
	static final double[][] TRACK = {{55.7558, 37.6173}, {0, 0}, {55.7575, 37.6201}};

	@BeforeClass
	public static void startReceiverAndProgram() throws Exception {
		System.setProperty("bluecove.stack", "emulator");
		System.setProperty("bluecove.emu.rmiRegistry", "true");
		StringBuilder track = new StringBuilder();
		// This gives "55.7558,37.6173;0.0,0.0;55.7575,37.6201".
		for (double[] p : TRACK) track.append(track.length() > 0 ? ";" : "").append(p[0]).append(',').append(p[1]);
		System.setProperty("gps.track", track.toString());
		// Seconds each point is held.
		System.setProperty("gps.step", "4");
		System.setProperty("gps.satellites", "7");
		// After the last point the receiver falls silent instead of starting over.
		System.setProperty("gps.loop", "false");
		assertTrue(standin.GpsReceiver.start());
		Emulator.start();
	}

	/** The value of the form's line "label: value" as a number. */
	static double number(String label) throws Exception {
		String t = Emulator.text(main.m.form);
		int i = t.indexOf(label + ": ");
		assertTrue(t, i >= 0);
		// From just after "label: " to the end of that line.
		return Double.parseDouble(t.substring(i + label.length() + 2, t.indexOf('\n', i)).trim());
	}

	/** The index of the track point the form shows, -1 for none. */
	static int shownPoint() throws Exception {
		String t = Emulator.text(main.m.form);
		if (!t.contains("Метод: Bluetooth GPS")) return -1;
		for (int i = 0; i < TRACK.length; i++) {
			// A match within 1e-6 degree, to allow for rounding in the shown text.
			if (Math.abs(number("Широта") - TRACK[i][0]) < 1e-6 && Math.abs(number("Долгота") - TRACK[i][1]) < 1e-6) return i;
		}
		return -1;
	}

	/** Runs update cycles, as the 30 s timer does, until the form shows a track point other than not. */
	static int cyclesUntilPointOtherThan(int not) throws Exception {
		int[] shown = {-1};
		Emulator.waitFor(() -> {
			main.m.update();
			// Gives the receiver time to send before the form is read.
			Thread.sleep(700);
			shown[0] = shownPoint();
			return shown[0] >= 0 && shown[0] != not;
		});
		return shown[0];
	}

	@Test
	public void chosenReceiverGivesPositionAndSatellitesAlongTrack() throws Exception {
		main m = main.m;
		Emulator.command(m.sett, m.form);
		Emulator.waitShown(m.settings);
		m.options.setSelectedFlag(5, true); // Bluetooth GPS
		Emulator.command(m.back, m.settings);
		Emulator.waitShown(m.form);

		m.update(); // the next cycle starts the device search and shows what it finds
		Emulator.waitFor(() -> Location.gps != null && Emulator.current() == Location.gps.listServers
				&& Location.gps.listServers.size() > 0);
		List devices = Location.gps.listServers;
		assertEquals("GPS receiver", devices.getString(0));
		devices.setSelectedIndex(0, true);
		// Called directly, as the Выбрать soft key does.
		Location.gps.commandAction(Location.gps.deviceSelection, devices); // Выбрать
		Emulator.waitShown(m.form);

		assertEquals(0, cyclesUntilPointOtherThan(-1));
		String t = Emulator.text(m.form);
		assertTrue(t, t.contains("Метод: Bluetooth GPS"));
		assertTrue(t, t.contains("Спутники: 7\n"));
		// Point 1 (the zeros) is never shown, so the next point shown must be 2.
		assertEquals(2, cyclesUntilPointOtherThan(0)); // not the zeros
		// a receiver that stopped sending gives no fix, which GPSConnection counts as a failed poll
		Emulator.waitFor(() -> Location.gps.gps.getCoordinates().getLatitude() == 0.0);
		// after about a minute of failed polls the polling ends; the next cycle offers the devices
		// again, and the receiver chosen again gives fixes again
		GPSConnection first = Location.gps;
		// Waits up to 2 min for the first polling thread to end.
		first.thread.join(120000);
		m.update();
		Emulator.waitFor(() -> Location.gps != first && Emulator.current() == Location.gps.listServers
				&& Location.gps.listServers.size() > 0);
		Location.gps.listServers.setSelectedIndex(0, true);
		Location.gps.commandAction(Location.gps.deviceSelection, Location.gps.listServers);
		assertEquals(0, cyclesUntilPointOtherThan(2));
	}

	/** "$body*hh" with the NMEA checksum of body */
	static String sentence(String body) {
		int sum = 0;
		for (char c : body.toCharArray()) sum ^= c;
		// %02X gives two uppercase hex digits, as checksumOk expects.
		return String.format("$%s*%02X", body, sum);
	}

	@Test
	public void nmeaSentencesAreCheckedAndRead() {
		gps.GPS g = new gps.GPS(new gps.BluetoothConnection());
		g.messageReceived(sentence("GPGGA,123519,4807.038,S,01131.000,W,1,08,0.9,545.4,M,46.9,M,,"));
		// 4807.038 S gives -(48 + 7.038/60) = -48.1173.
		assertEquals(-48.1173, g.getCoordinates().getLatitude(), 1e-4);
		assertEquals(-11.5167, g.getCoordinates().getLongitude(), 1e-4);
		assertEquals(8, g.getSatellitesNumber());
		// a wrong checksum, a GGA without fix and an RMC marked void are not taken
		g.messageReceived(sentence("GPGGA,123520,5545.348,N,03737.038,E,1,09,0.9,545.4,M,46.9,M,,").replace("5545.348", "5545.349"));
		g.messageReceived(sentence("GPGGA,123521,5545.348,N,03737.038,E,0,00,,,M,,M,,"));
		g.messageReceived(sentence("GPRMC,123522,V,5545.348,N,03737.038,E,0.0,0.0,121226,,"));
		assertEquals(-48.1173, g.getCoordinates().getLatitude(), 1e-4);
		g.messageReceived(sentence("GPRMC,123523,A,5545.348,N,03737.038,E,0.0,0.0,121226,,"));
		assertEquals(55.7558, g.getCoordinates().getLatitude(), 1e-4);
	}
}
