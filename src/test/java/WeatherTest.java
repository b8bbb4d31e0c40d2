/*
 * Tests the weather, forecast and currency screens of the program running in the emulator, with
 * the position and the operator's country fixed by system properties. Most tests open Погода from
 * the main form through openWeather, then check the shown text, the background object and the
 * static fields of Location against each other. Tests that change shared state, such as the
 * position property or the default time zone, restore it in a finally block, because later tests
 * use the same main.m and Location. The helpers count the threads that animate drops and turn
 * images into pixel arrays for comparison.
 */
import static org.junit.Assert.*;

import com.gui.DeviceScreen;
import com.gui.GUIForm;
import com.gui.GUIList;

import java.net.Proxy;
import java.net.URL;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Погода, Прогноз and Курс валют, for a phone in Moscow on a Russian network (MCC 250). */
public class WeatherTest {
	@BeforeClass
	public static void startProgram() throws Exception {
		// Set before the program starts, so its first position and the network's country code come
		// from them.
		System.setProperty("location.position", "55.7558,37.6173");
		System.setProperty("com.sonyericsson.net.mcc", "250");
		Emulator.start();
	}

	static void openWeather() throws Exception {
		main m = main.m;
		Emulator.command(m.weath, m.form);
		Emulator.waitShown(m.weather);
	}

	@Test
	public void weatherShowsConditionsOverAnimatedBackground() throws Exception {
		openWeather();
		main m = main.m;
		String[] lines = Emulator.text(m.weather).split("\n");
		assertTrue(lines[0], lines[0].matches("7\\d\\d-7\\d\\d мм.рт.ст.\\s*"));
		Matcher t = Pattern.compile("(-?\\d+) °С \\((-?\\d+) °F\\)\\s*").matcher(lines[1]);
		assertTrue(lines[1], t.matches());
		// °С is the integer average of the informer's max and min, °F converts the unrounded one
		int temp = Integer.parseInt(Location.tempmax) + Integer.parseInt(Location.tempmin);
		assertEquals(temp / 2, Integer.parseInt(t.group(1)));
		assertEquals((int) (temp / 2.0 * 9 / 5 + 32), Integer.parseInt(t.group(2)));
		Matcher w = Pattern.compile("(\\d+) м/с \\((\\d+) км/ч\\)\\s*").matcher(lines[2]);
		assertTrue(lines[2], w.matches());
		// the average of the wind's max and min, as the temperature's
		int wind = Integer.parseInt(Location.getWindmax()) + Integer.parseInt(Location.getWindmin());
		assertEquals(wind / 2, Integer.parseInt(w.group(1)));
		assertEquals(wind * 18 / 10, Integer.parseInt(w.group(2)));
		assertTrue(lines[3], lines[3].matches("\\d+-\\d+ %\\s*"));
		// the background: the pictures of this weather, the clouds drifting
		Weath b = m.weathe;
		assertSame(b, Emulator.field(m.weather, DeviceScreen.class, "background"));
		assertNotNull(b.wind);
		assertEquals(Integer.parseInt(Location.cloud), b.c_int);
		// A changed x position of the first cloud shows that the animation thread is moving it.
		if (b.c_int > 0) {
			assertNotNull(b.clouds);
			int x = b.xpos[0];
			Emulator.waitFor(() -> b.xpos[0] != x);
		}
		if (b.r_int > 0 || b.s_int > 0) assertNotNull(b.rain);
	}

	/** the threads that move the drops of a backdrop */
	static int dropThreads() {
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getClassName().equals("Weath") && e.getMethodName().equals("run")) {
					n++;
					break;
				}
		return n;
	}

	@Test
	public void showersWithASteadyWindAnimateCalmly() throws Exception {
		main m = main.m;
		try {
			// Мытищи: showers all day, the wind 3-3 m/s
			System.setProperty("location.position", "55.9100,37.7362");
			// updatePosition is called on every poll until Location.lat shows the new latitude.
			Emulator.waitFor(() -> {
				m.updatePosition();
				return Location.lat.startsWith("55.91");
			});
			// After four open and close cycles, the check that exactly one drop thread runs shows
			// that earlier backdrops stopped theirs.
			for (int i = 0; i < 4; i++) { // Погода, opened again and again
				openWeather();
				Emulator.command(m.back, m.weather);
				Emulator.waitShown(m.form);
			}
			openWeather();
			assertEquals(4, m.weathe.r_int);
			assertEquals(Location.getWindmax(), Location.getWindmin());
			Thread.sleep(500);
			// one backdrop moves its drops
			assertEquals(1, dropThreads());
			// and the clouds drift between pauses
			int sleeping = 0;
			// Twenty samples 50 ms apart; more than 15 in TIMED_WAITING means the sampled thread
			// spends most of its time sleeping.
			for (int i = 0; i < 20; i++, Thread.sleep(50))
				if (m.thread.getState() == Thread.State.TIMED_WAITING) sleeping++;
			assertTrue(sleeping + " of 20", sleeping > 15);
		} finally {
			System.setProperty("location.position", "55.7558,37.6173");
			Emulator.waitFor(() -> {
				m.updatePosition();
				return Location.lat.startsWith("55.75");
			});
		}
	}

	@Test
	public void forecastListsDaysAndShowsTheChosenOne() throws Exception {
		openWeather();
		main m = main.m;
		Emulator.command(m.showw, m.weather);
		GUIList days = m.placeList;
		Emulator.waitShown(days);
		assertEquals(5, days.size());
		// LocalDate.parse needs ISO dates, and each row must fall one day after the row above it.
		for (int i = 1; i < 5; i++)
			assertEquals(LocalDate.parse(days.getString(i - 1)).plusDays(1), LocalDate.parse(days.getString(i)));
		days.setSelectedIndex(2, true);
		Emulator.command(GUIList.SELECT_COMMAND, days);
		Emulator.waitShown(m.alertF);
		String shown = Emulator.text(m.alertF);
		assertTrue(shown, shown.startsWith(days.getString(2)));
		assertTrue(shown, Pattern.compile("Темп.макс.: -?\\d+ °С \nТемп.мин.: -?\\d+ °С \nСкорость ветра: \\d+ м/с \n"
				+ "Направление ветра: [NESW]+ \nУсловия: \\S.*\n").matcher(shown).find());
		// The form's components are read by reflection; the last one must be the weather icon.
		Object[] items = (Object[]) Emulator.field(m.alertF, GUIForm.class, "components_c");
		assertEquals("ImageComponent", items[items.length - 1].getClass().getSimpleName()); // the icon
	}

	@Test
	public void ratesOfTheOperatorsCountryAreDownloadedOnceADay() throws Exception {
		main m = main.m;
		Emulator.command(m.curr, m.form);
		Emulator.waitShown(m.currensy);
		Image first = m.f.img;
		long traffic = Location.traffic;
		// the picture of the Russian rates (MCC 250)
		int[] expected = pixels(javax.imageio.ImageIO.read(new URL("http://time-clock.biz/informers/kurs-ru-blue1.gif")
				.openConnection(new Proxy(Proxy.Type.HTTP, Emulator.web.getAddress())).getInputStream()));
		assertArrayEquals(expected, pixels(first));
		// Calendar.MONTH is zero-based, so the record name uses that zero-based month number.
		Calendar c = Calendar.getInstance();
		assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores())
				.contains("currency" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH)));

		Emulator.command(m.back, m.currensy);
		Emulator.waitShown(m.form);
		Emulator.command(m.curr, m.form);
		Emulator.waitShown(m.currensy);
		// Unchanged traffic on the second opening shows that the picture came from the saved
		// record, not the network.
		assertEquals(traffic, Location.traffic);
		assertArrayEquals(expected, pixels(m.f.img));
	}

	static int[] pixels(java.awt.image.BufferedImage i) {
		return i.getRGB(0, 0, i.getWidth(), i.getHeight(), null, 0, i.getWidth());
	}

	/**
	 * Fills a row-major array with scan length equal to the width, the same layout that
	 * BufferedImage.getRGB returns, so the two can be compared directly.
	 */
	static int[] pixels(Image i) {
		int[] p = new int[i.getWidth() * i.getHeight()];
		i.getRGB(p, 0, i.getWidth(), 0, 0, i.getWidth(), i.getHeight());
		return p;
	}

	@Test
	public void weatherIsFetchedAgainAtMidnight() throws Exception {
		openWeather();
		main m = main.m;
		Weath before = m.weathe;
		TimeZone zone = TimeZone.getDefault();
		try {
			// the phone's clock at noon, then at midnight, as the 30 s timer finds it
			long day = System.currentTimeMillis() % 86400000L;
			TimeZone.setDefault(new SimpleTimeZone((int) (43200000L - day), "noon"));
			// One timer tick, run directly on the test thread.
			m.new UpdateThread().run();
			assertSame(before, m.weathe);
			TimeZone.setDefault(new SimpleTimeZone((int) -day, "midnight"));
			m.new UpdateThread().run();
			assertNotSame(before, m.weathe);
			assertTrue(Emulator.text(m.weather).contains(" мм.рт.ст."));
			// and at night its background is the screen at half the light
			Weath b = m.weathe;
			// The backdrop is painted off screen and one pixel near the bottom is compared with
			// the same pixel of the form's screen picture.
			Image night = Image.createImage(b.x1_int, b.y1_int);
			int[] lit = new int[1], dark = new int[1];
			Emulator.onEvents(() -> {
				b.paint(night.getGraphics());
				com.gui.GUIManager.getScreen(b.form, false).getRGB(lit, 0, 1, 1, b.y1_int - 2, 1, 1);
			});
			night.getRGB(dark, 0, 1, 1, b.y1_int - 2, 1, 1);
			// Shifts 0, 8 and 16 check blue, green and red; each night channel must be half the
			// lit one, within 2.
			for (int shift = 0; shift <= 16; shift += 8)
				assertEquals((lit[0] >> shift & 255) / 2.0, dark[0] >> shift & 255, 2.0);
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
