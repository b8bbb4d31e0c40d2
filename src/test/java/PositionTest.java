import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import standin.Gazetteer;

/**
 * The position lines of the main form from each source (cell id, typed address, JSR-179 GPS),
 * moving, day and night, and what a new position triggers (Звук, Вибро). The tests run in name
 * order: the phone starts without GPS, and once the GPS has answered it stays the source.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PositionTest {
	/**
	 * Each test sets these four properties to give the phone a cell; clearing them leaves it
	 * without one.
	 */
	static final String[] CELL = {"com.sonyericsson.net.mcc", "com.sonyericsson.net.mnc",
			"com.sonyericsson.net.lac", "com.sonyericsson.net.cellid"};
	static long started0, started1; // the first fix is made between these times

	@BeforeClass
	public static void startWithCellAndNoGps() throws Exception {
		// Without location.position the GPS gives no answer at start, so the cell id is the
		// source.
		System.clearProperty("location.position");
		cell("250", "01", "7700", "10021");
		started0 = System.currentTimeMillis();
		Emulator.start();
		started1 = System.currentTimeMillis();
	}

	static void cell(String... v) {
		for (int i = 0; i < CELL.length; i++) {
			// With no values all four properties are cleared.
			if (v.length == 0) System.clearProperty(CELL[i]);
			else System.setProperty(CELL[i], v[i]);
		}
	}

	static String form() throws Exception {
		return Emulator.text(main.m.form);
	}

	/** The value of the form's line that begins with label ("" when there is none). */
	static String line(String label) throws Exception {
		for (String l : form().split("\n"))
			if (l.startsWith(label + ": ")) return l.substring(label.length() + 2).trim();
		return "";
	}

	static double number(String label) throws Exception {
		// Takes the first word and drops the degree sign, so "0° (N)" gives 0.
		return Double.parseDouble(line(label).split(" ")[0].replace("\u00b0", ""));
	}

	static boolean cycleRunning() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof main.UpdateThread && t.isAlive()) return true;
		return false;
	}

	/** One run of the 30 s timer (MyTask: main.update()), waited for. */
	static void cycle() throws Exception {
		// A run already going is waited out first so that two runs never overlap.
		Emulator.waitFor(() -> !cycleRunning());
		main.m.update();
		Emulator.waitFor(() -> !cycleRunning());
	}

	/** Timer runs until the form holds text (the GPS reports a move within a second). */
	static void cycleUntil(String text) throws Exception {
		// The loop gives up after 10 s, and the assertion below reports the form.
		long end = System.currentTimeMillis() + 10000;
		while (!form().contains(text) && System.currentTimeMillis() < end) {
			cycle();
			Thread.sleep(200);
		}
		Emulator.waitFor(() -> !cycleRunning());
		assertTrue(form(), form().contains(text));
	}

	/** Types the address into settings "Ваше местоположение" and leaves settings. */
	static void typeAddress(String a) throws Exception {
		main m = main.m;
		Emulator.command(m.sett, m.form);
		Emulator.waitShown(m.settings);
		m.addr.setString(a);
		Emulator.command(m.back, m.settings);
		Emulator.waitShown(m.form);
	}

	static void setFlag(int flag, boolean on) throws Exception {
		main m = main.m;
		Emulator.command(m.sett, m.form);
		Emulator.waitShown(m.settings);
		m.options.setSelectedFlag(flag, on);
		Emulator.command(m.back, m.settings);
		Emulator.waitShown(m.form);
	}

	static void assertPlace(Gazetteer.Place p) throws Exception {
		assertEquals(p.street, line("Улица"));
		assertEquals(p.city, line("Город"));
		assertEquals(p.area, line("Область"));
		assertEquals(p.country, line("Страна"));
		assertEquals(p.elevation + " м", line("Высота над у.м."));
	}

	@Test
	public void a_cellIdFillsThePositionLines() throws Exception {
		assertEquals("Cell ID", line("Метод"));
		assertEquals("250/01/7700/10021", line("Нетмонитор"));
		assertEquals("55.7565", line("Широта"));
		assertEquals("37.6150", line("Долгота"));
		assertPlace(Gazetteer.nearest(55.7565, 37.6150));
		assertEquals("0 м", line("Расстояние"));
		assertEquals("0\u00b0 (N)", line("Азимут"));
		assertEquals("0.0 км/ч (0.0 м/c)", line("Скорость"));
	}

	@Test
	public void b_newCellMovesWithDistanceAzimuthAndSpeed() throws Exception {
		long t0 = System.currentTimeMillis();
		cell("250", "01", "7700", "10022");
		cycleUntil("Широта: 55.7645");
		long t1 = System.currentTimeMillis();
		assertEquals("250/01/7700/10022", line("Нетмонитор"));
		assertPlace(Gazetteer.nearest(55.7645, 37.6060));
		double d = Gazetteer.distance(55.7565, 37.6150, 55.7645, 37.6060);
		assertEquals(d, number("Расстояние"), 2);
		double az = Gazetteer.bearing(55.7565, 37.6150, 55.7645, 37.6060);
		assertEquals(az, number("Азимут"), 1.5);
		assertTrue(line("Азимут"), line("Азимут").endsWith("(NW)"));
		// km/h over the time between the two fixes
		double kmh = number("Скорость");
		// The first fix fell between started0 and started1 and the second between t0 and t1,
		// giving the widest and narrowest intervals. Metres * 3600 / ms is km/h, for example 1000
		// m in 60000 ms is 60 km/h. The 0.1 allows for the one shown decimal.
		assertTrue(line("Скорость"), kmh >= d * 3600 / (t1 - started0) - 0.1 && kmh <= d * 3600 / (t0 - started1));
		String ms = line("Скорость").replaceAll(".*\\((.*) м/c\\)", "$1");
		// m/s = km/h / 3.6, for example 36 km/h is 10.0 m/s.
		assertEquals(kmh / 3.6, Double.parseDouble(ms), 0.1);
	}

	@Test
	public void c_typedAddressWhenNoOtherSourceAnswers() throws Exception {
		// With the cell cleared only the typed address can answer.
		cell();
		typeAddress("Невский проспект 28");
		cycleUntil("Метод: Адрес");
		assertEquals("", line("Нетмонитор"));
		assertEquals("59.9357", line("Широта"));
		assertEquals("30.325", line("Долгота"));
		assertPlace(Gazetteer.nearest(59.9357, 30.325));
	}

	@Test
	public void d_moveBelowThresholdIsSkippedWithoutJsr179() throws Exception {
		String before = form();
		// The record "jsr179" is absent while the GPS has never answered.
		assertFalse(Location.availableRecord("jsr179"));
		typeAddress("Невский проспект 28 литера А"); // 4 m north, 4 m east
		cycle();
		cycle();
		// Location.lat holds the new value while the form still shows the old one.
		assertEquals("59.93574", Location.lat); // the position was taken ...
		assertEquals(before, form()); // ... but not shown
		typeAddress("Дворцовая площадь 2");
		cycleUntil("Широта: 59.9398");
		assertEquals("Дворцовая площадь", line("Улица"));
	}

	@Test
	public void da_moveDueNorthIsShownWithoutJsr179() throws Exception {
		assertFalse(Location.availableRecord("jsr179"));
		typeAddress("Дворцовая набережная 38"); // 156 m north, the same longitude
		cycleUntil("Широта: 59.9412");
		assertEquals("Дворцовая набережная", line("Улица"));
	}

	@Test
	public void e_gpsAnswersFromStart() throws Exception {
		System.setProperty("location.position", "55.7539,37.6208");
		// Restarting with location.position set makes the GPS answer from the start.
		Emulator.command(main.m.exit, main.m.form);
		Emulator.start();
		assertEquals("GPS (JSR-179)", line("Метод"));
		assertEquals("55.7539", line("Широта"));
		assertEquals("37.6208", line("Долгота"));
		assertPlace(Gazetteer.nearest(55.7539, 37.6208));
	}

	@Test
	public void f_gpsMoveBelowThresholdIsShownOnceJsr179Answered() throws Exception {
		// The record "jsr179" now exists, so even a move of a few metres is shown.
		assertTrue(Location.availableRecord("jsr179"));
		System.setProperty("location.position", "55.75393,37.62083"); // 3 m north, 2 m east
		cycleUntil("Широта: 55.75393");
		assertEquals("37.62083", line("Долгота"));
		assertEquals(Gazetteer.distance(55.7539, 37.6208, 55.75393, 37.62083), number("Расстояние"), 1);
	}

	@Test
	public void g_dayAndNightFollowTheClock() throws Exception {
		main m = main.m;
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		Assume.assumeTrue(hour != 6 && hour != 18); // neither day nor night in the code
		// Day runs from 7:00 to 17:59 by the hour alone.
		boolean isDay = hour > 6 && hour < 18;
		// the program was started twelve hours ago, at the other half of the day
		Calendar then = Calendar.getInstance();
		then.setTime(new java.util.Date(System.currentTimeMillis() - 12 * 3600 * 1000L));
		// The clock is put twelve hours back with the flags set for that half, so one run must
		// switch both.
		m.calendar = then;
		m.day = !isDay;
		m.night = isDay;
		cycle();
		assertEquals(isDay, m.day);
		assertEquals(!isDay, m.night);
	}

	@Test
	public void h_soundFetchesEachPhraseOnceAndKeepsItInSnd() throws Exception {
		setFlag(0, true);
		long t0 = Location.traffic;
		System.setProperty("location.position", "55.7614,37.6250");
		cycleUntil("Широта: 55.7614");
		main m = main.m;
		Emulator.waitFor(() -> m.gv != null && m.gv.thread == null && m.gv.queue.isEmpty());
		Gazetteer.Place p = Gazetteer.nearest(55.7614, 37.6250);
		File snd = new File(Emulator.HOME, ".microemulator/filesystem/" + Location.folder + "snd");
		for (String phrase : Arrays.asList("Ваше местоположение", p.area, p.city, p.street)) {
			// The name is the hex of String.hashCode; a hash of -1 gives ffffffff.wav.
			File f = new File(snd, Integer.toHexString(phrase.hashCode()) + ".wav");
			// A WAV header is 44 bytes, so anything longer carries sound data.
			assertTrue(f + " for " + phrase, f.length() > 44);
			assertEquals("RIFF", new String(Files.readAllBytes(f.toPath()), 0, 4, "ISO-8859-1"));
		}
		assertTrue(Location.traffic > t0);
		// the same phrases again (the trigger of a new position) come from snd/
		long t1 = Location.traffic;
		m.event();
		Emulator.waitFor(() -> m.gv.thread == null && m.gv.queue.isEmpty());
		// No new traffic means every phrase was read from snd/.
		assertEquals(t1, Location.traffic);
		assertFalse(Emulator.text(m.error).contains("voice:"));
		setFlag(0, false);
	}

	@Test
	public void i_vibroOnNewPosition() throws Exception {
		setFlag(1, true);
		cycle(); // leaving settings counts as an update: its vibration ends first
		// The 1.5 s pause lets that vibration finish before recording starts.
		Thread.sleep(1500);
		Device device = DeviceFactory.getDevice();
		List<Integer> vibrations = Collections.synchronizedList(new ArrayList<Integer>());
		// Each vibrate duration is recorded while the call still reaches the real device.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
				new Class<?>[] {Device.class}, (proxy, method, args) -> {
					if (method.getName().equals("vibrate")) vibrations.add((Integer) args[0]);
					return method.invoke(device, args);
				}));
		try {
			System.setProperty("location.position", "55.7425,37.6290");
			cycleUntil("Широта: 55.7425");
			Emulator.waitFor(() -> vibrations.size() == 3);
			Thread.sleep(1500);
		} finally {
			// The real device is restored even when the test fails.
			DeviceFactory.setDevice(device);
		}
		assertEquals(Arrays.asList(100, 100, 100), vibrations); // "100v500p100v200p100v"
	}
}
