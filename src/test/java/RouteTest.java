import static org.junit.Assert.*;

import com.gui.Background;
import com.gui.DeviceScreen;
import com.gui.GUIForm;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Геокодер, Расстояние and Маршрут (with its steps, junction pictures and the route map). */
public class RouteTest {
	static final String TVERSKAYA = "Россия,Москва,Москва,Тверская улица,1";
	static final String MYASNITSKAYA = "Россия,Москва,Москва,улица Мясницкая,24";

	@BeforeClass
	public static void startProgram() throws Exception {
		Emulator.start();
	}

	/** the widths of the pictures on a form */
	static String pictures(GUIForm form) throws Exception {
		// Only the components whose class is ImageComponent count, each width followed by a comma,
		// so a single picture 240 wide gives "240,".
		Object[] items = (Object[]) Emulator.field(form, GUIForm.class, "components_c");
		StringBuilder sb = new StringBuilder();
		for (Object c : items)
			if (c.getClass().getSimpleName().equals("ImageComponent"))
				sb.append(((Image) Emulator.field(c, c.getClass(), "image")).getWidth()).append(',');
		return sb.toString();
	}

	/** Маршрут from Тверская to the destination, not yet laid */
	static GUIForm openRoute(main m, String destination) throws Exception {
		// Маршрут opens the m.distance form, so a route shares its start and destination fields
		// with Расстояние.
		Emulator.command(m.dir, m.form);
		Emulator.waitShown(m.distance);
		m.start.setString(TVERSKAYA);
		m.destination.setString(destination);
		return m.distance;
	}

	static String geocode(main m, String s) throws Exception {
		m.geoIn.setString(s);
		Emulator.command(m.geocode, m.geo);
		Emulator.waitShown(m.geo);
		return Emulator.text(m.geo);
	}

	@Test
	public void geocoderBothWaysAndUnknownAddress() throws Exception {
		main m = main.m;
		Emulator.command(m.addres, m.form);
		Emulator.waitShown(m.geo);
		// The geocoder answers the coordinates, a space and a line break, then the address as it
		// was typed.
		assertTrue(geocode(m, MYASNITSKAYA).contains("55.7614,37.625 \n" + MYASNITSKAYA));
		assertTrue(geocode(m, "55.7614,37.625").contains("Россия, Москва, улица Мясницкая, 24"));
		// an address nobody knows: the form shows "0,0" (not found) and the address
		assertTrue(geocode(m, "Россия,Москва,Москва,Несуществующая улица").contains(
				"0,0 \nРоссия,Москва,Москва,Несуществующая улица"));
		assertFalse(Emulator.text(m.error).contains("commListener"));
		Emulator.command(m.back, m.geo);
	}

	@Test
	public void unknownTypedAddressGivesNoPosition() throws Exception {
		main m = main.m; // (no GPS and no cell in the tests: the typed address is the source)
		m.addr.setString(MYASNITSKAYA);
		m.update();
		Emulator.waitFor(() -> Emulator.text(m.form).contains("Широта: 55.7614"));
		m.addr.setString("Россия,Москва,Москва,Несуществующая улица");
		m.update();
		Emulator.waitFor(() -> Location.method().equals("нет данных"));
		// A failed lookup keeps the last known position and only the method changes to "нет
		// данных".
		assertEquals("55.7614", Location.lat); // not the "0,0" that geocode answers
	}

	@Test
	public void distanceGivesStraightAndRoadDistance() throws Exception {
		main m = main.m;
		Emulator.command(m.dist, m.form);
		Emulator.waitShown(m.distance);
		m.start.setString(TVERSKAYA);
		m.destination.setString(MYASNITSKAYA);
		Emulator.command(m.calculate, m.distance);
		String t = Emulator.text(m.distance);
		// Kilometres are written with a decimal comma, as in 1,2 км.
		assertTrue(t, t.contains("Расстояние (по прямой): 864 м \nАзимут: 55° (NE) \n"
				+ "Время (по шоссе): 2 мин. \nРасстояние (по шоссе): 1,2 км"));
		Emulator.command(m.back, m.distance);
	}

	@Test
	public void stepOfARouteNotFoundLeadsBackToTheRoute() throws Exception {
		main m = main.m;
		GUIForm route = openRoute(m, "Россия,Москва,Москва,Несуществующая улица");
		try {
			// no route: the wait screen ends and the route form comes back
			Emulator.command(m.direct, route);
			// A route that is not found leaves a commListener line in the console, which the
			// finally block clears.
			assertTrue(Emulator.text(m.error).contains("commListener"));
			assertSame(route, Emulator.current());
			// Шаг has no step to show: the route form comes back
			Emulator.command(m.showStep, route);
			assertSame(route, Emulator.current());
		} finally {
			m.error.deleteAll(); // (the other tests find no error in the console)
		}
		Emulator.command(m.back, route);
	}

	@Test
	public void routeWithStepsJunctionAndMap() throws Exception {
		main m = main.m;
		GUIForm route = openRoute(m, MYASNITSKAYA);
		Emulator.command(m.direct, route);
		String t = Emulator.text(route);
		assertTrue(t, t.startsWith("Россия, Москва, Тверская улица, 1 (55.757000,37.613600) \n"
				+ "Россия, Москва, улица Мясницкая, 24 (55.761400,37.625000) \n"
				+ "Время: 2 мин. \nРасстояние: 1,2 км \nТверская улица \nШагов: 2 \n"));
		// One list entry per step, matching "Шагов: 2" in the text above.
		assertEquals(2, m.destList.size());

		// step 2 turns left: its text, time and the junction picture as wide as the screen; spoken
		m.options.setSelectedFlag(0, true); // Звук
		// At most 10 presses, so a cursor that never reaches row 1 ends the loop instead of
		// hanging it; each paint lays out the list before the key acts on it.
		for (int i = 0; i < 10 && m.destList.getSelectedIndex() != 1; i++) { // the down key to step 2
			Emulator.onEvents(() -> {
				com.gui.GUIManager.getScreen(route, false);
				route.keyPressed(com.gui.GUIManager.DOWN);
			});
		}
		Emulator.command(m.showStep, route);
		Emulator.waitShown(m.step);
		t = Emulator.text(m.step);
		assertTrue(t, t.startsWith("Шаг: 2 \n") && t.contains("0,5 км/1 мин. \nПоверните налево на улица Мясницкая"));
		// The junction picture is the only picture on the step form, and its width equals the
		// screen's.
		assertEquals(m.form.getWidth() + ",", pictures(m.step));
		assertNotNull(m.gv);
		Emulator.command(m.back2, m.step);
		Emulator.waitShown(route);

		// the route drawn on a map is the background of the full-screen form
		Emulator.command(m.map, route);
		Emulator.waitShown(m.alertF);
		// The background field is declared on DeviceScreen, so it is read through that class.
		Background fon = (Background) Emulator.field(m.alertF, DeviceScreen.class, "background");
		assertNotNull(Emulator.field(fon, Fon.class, "img"));
		assertFalse(Emulator.text(m.error).contains("commListener"));
	}
}
