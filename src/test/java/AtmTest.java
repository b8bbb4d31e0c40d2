import static org.junit.Assert.*;

import com.gui.DeviceScreen;
import com.gui.GUIList;
import com.gui.GUIManager;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Банкоматы: Найти рядом (the banks of the current town, the machines by distance, their map) and
 * Выбрать вручную (region, town, bank, machines; Назад; the record store cache; Мои места).
 * The directory is Ukrainian (the program asks for "Украина,<oblast>,<address>"), so the phone
 * stands in Kharkiv.
 */
public class AtmTest {
	@BeforeClass
	public static void startProgram() throws Exception {
		// Kharkiv coordinates, read as the phone's position.
		System.setProperty("location.position", "49.9935,36.2304");
		Emulator.start();
		// Waits until the position has been turned into a town, because every test expects one.
		Emulator.waitFor(() -> "Харьков".equals(Location.getCity()));
	}

	/** presses a key on the screen shown and waits until the next one is shown */
	static void press(DeviceScreen on, int key, DeviceScreen next) throws Exception {
		// Waiting for the screen first makes the key reach it, not the screen before.
		Emulator.waitShown(on);
		Emulator.onEvents(() -> on.keyPressed(key));
		Emulator.waitShown(next);
	}

	/** moves the cursor of the list shown to the item and presses the select key */
	static void choose(GUIList list, String item, DeviceScreen next) throws Exception {
		Emulator.waitShown(list);
		// The item must be in the list. If it is absent, indexOf gives -1.
		list.setSelectedIndex(java.util.Arrays.asList(list.getItems()).indexOf(item), true);
		press(list, GUIManager.FIRE, next);
	}

	static String items(GUIList list) {
		StringBuilder sb = new StringBuilder();
		// Every item, the last one too, is followed by '|', as the expected strings show.
		for (int i = 0; i < list.size(); i++) sb.append(list.getString(i)).append('|');
		return sb.toString();
	}

	/** Назад from the machines through the lists to the main screen */
	static void leave(Bankomats b, DeviceScreen before) throws Exception {
		press(b.form, GUIManager.RIGHT_SOFT, b.bank);
		press(b.bank, GUIManager.RIGHT_SOFT, before);
		// A walk chosen by hand has the town and region screens between the bank list and the mode
		// list.
		if (before == b.city) {
			press(b.city, GUIManager.RIGHT_SOFT, b.area);
			press(b.area, GUIManager.RIGHT_SOFT, b.mode);
		}
		press(b.mode, GUIManager.RIGHT_SOFT, main.m.form);
	}

	@Test
	public void nearbyMachinesByDistanceAndOnTheMap() throws Exception {
		main m = main.m;
		Emulator.command(m.bank, m.form);
		Bankomats b = m.bnk;
		choose(b.mode, "Найти рядом", b.bank);
		assertEquals("Ощадбанк|ПриватБанк|Укрсиббанк|", items(b.bank));
		choose(b.bank, "ПриватБанк", b.form);
		String t = Emulator.text(b.form);
		assertEquals(t, "1291 м\n г. Харьков, площадь Свободы, 7\n2086 м\n г. Харьков, ул. Пушкинская, 79\n"
				+ "2497 м\n г. Харьков, проспект Науки, 14\n\n", t);
		press(b.form, GUIManager.LEFT_SOFT, b.maps); // Карта
		// The map image is a private field, so it is read by reflection.
		Fon map = (Fon) Emulator.field(b.maps, DeviceScreen.class, "background");
		assertNotNull(map.img);
		press(b.maps, GUIManager.RIGHT_SOFT, b.form); // a key on the empty map form
		leave(b, b.mode);
		// the nearest first, by the number: 911 м before 1076 м
		t = nearby(m, "Ощадбанк");
		assertEquals(t, "911 м\n г. Харьков, ул. Сумская, 35\n1076 м\n г. Харьков, ул. Полтавский Шлях, 10\n\n", t);
		// in another town, the machines of that town where they stand
		System.setProperty("location.position", "49.8397,24.0297");
		Emulator.waitFor(() -> {
			m.update();
			Thread.sleep(500);
			return "Львов".equals(Location.getCity());
		});
		t = nearby(m, "ПриватБанк");
		assertTrue(t, t.matches("\\d{3} м\n г. Львов, площадь Рынок, 1\n\\d{3} м\n г. Львов, проспект Свободы, 20\n\n"));
		// Back to Kharkiv, because the tests share one running program.
		System.setProperty("location.position", "49.9935,36.2304");
	}

	/** Найти рядом, the bank: the machines it lists; back on the main screen */
	static String nearby(main m, String bank) throws Exception {
		Emulator.command(m.bank, m.form);
		Bankomats b = m.bnk;
		choose(b.mode, "Найти рядом", b.bank);
		choose(b.bank, bank, b.form);
		String t = Emulator.text(b.form);
		leave(b, b.mode);
		return t;
	}

	@Test
	public void chosenByHandCachedAndSavedAsPlaces() throws Exception {
		main m = main.m;
		// Counted first. The walk below must add exactly its two machines.
		int saved = oschadbankPlaces(m);
		long before = Location.traffic;
		String machines = walkToBrovaryOschadbank(m);
		assertEquals(" г. Бровары, бульвар Независимости, 4\n г. Бровары, ул. Гагарина, 16\n\n", machines);
		assertTrue(Location.traffic > before); // the addresses were geocoded
		leave(m.bnk, m.bnk.city);

		// the second walk, with the network gone, comes out of the record store
		long after = Location.traffic;
		int port = Emulator.web.getAddress().getPort();
		Emulator.web.stop(0);
		try {
			assertEquals(machines, walkToBrovaryOschadbank(m));
			assertEquals(after, Location.traffic);
		} finally {
			// Restarted on the same port, because http.proxyPort still points there.
			Emulator.web = standin.WebProxy.start(port);
		}
		leave(m.bnk, m.bnk.city);

		assertEquals(saved + 2, oschadbankPlaces(m));
	}

	/** the places Мои места lists for Ощадбанк's machines; back on the main screen */
	static int oschadbankPlaces(main m) throws Exception {
		Emulator.command(m.myPlaces, m.form);
		Emulator.waitShown(m.list);
		// With -1, split keeps the trailing piece, so pieces minus one is the number of matches:
		// two matches give 3 pieces, so 2.
		int n = items(m.list).split("Банкомат \"Ощадбанк\"", -1).length - 1;
		Emulator.command(m.back, m.list);
		Emulator.waitShown(m.form);
		return n;
	}

	static String walkToBrovaryOschadbank(main m) throws Exception {
		Emulator.command(m.bank, m.form);
		Bankomats b = m.bnk;
		choose(b.mode, "Выбрать вручную", b.area);
		choose(b.area, "Киевская", b.city);
		assertEquals("Белая Церковь|Бровары|", items(b.city));
		choose(b.city, "Бровары", b.bank);
		assertEquals("Ощадбанк|ПриватБанк|", items(b.bank));
		choose(b.bank, "Ощадбанк", b.form);
		return Emulator.text(b.form);
	}

	@Test
	public void sortEndsWithNamesEqualButForCase() throws Exception {
		String[] names = {"ПриватБанк", "Ощадбанк", "Приватбанк"};
		// A daemon thread, so a sort that never ends cannot keep the JVM alive. join waits up to 5
		// s.
		Thread sort = new Thread(() -> Bankomats.quickSort(names));
		sort.setDaemon(true);
		sort.start();
		sort.join(5000);
		assertFalse("the sort does not end", sort.isAlive());
		// 'О' sorts before 'П', so Ощадбанк comes first.
		assertEquals("Ощадбанк", names[0]);
	}

	@Test
	public void aSecondBankOrNearbyAfterChoosingByHandKeepsTheRegion() throws Exception {
		main m = main.m;
		// Another test may have left the phone in Lviv, and the test order is not fixed.
		Emulator.waitFor(() -> {
			m.update();
			Thread.sleep(500);
			return "Харьков".equals(Location.getCity());
		});
		Emulator.command(m.bank, m.form);
		Bankomats b = m.bnk;
		choose(b.mode, "Выбрать вручную", b.area);
		choose(b.area, "Киевская", b.city);
		choose(b.city, "Белая Церковь", b.bank);
		choose(b.bank, "ПриватБанк", b.form);
		press(b.form, GUIManager.RIGHT_SOFT, b.bank);
		choose(b.bank, "Укрсиббанк", b.form);
		// the machines are saved as places with the address they were found at
		String place = Location.getRecord("49.801,30.118");
		assertTrue(place, place.endsWith("\nУкраина,Киевская область, Белая Церковь, ул. Ярослава Мудрого, 40"));
		press(b.form, GUIManager.RIGHT_SOFT, b.bank);
		press(b.bank, GUIManager.RIGHT_SOFT, b.city);
		press(b.city, GUIManager.RIGHT_SOFT, b.area);
		press(b.area, GUIManager.RIGHT_SOFT, b.mode);
		// then nearby: the region of the position, whatever area was chosen by hand
		choose(b.mode, "Найти рядом", b.bank);
		choose(b.bank, "Укрсиббанк", b.form);
		place = Location.getRecord("49.9962,36.2334");
		assertTrue(place, place.endsWith("\nУкраина,Харьковская область, Харьков, ул. Сумская, 10"));
		leave(b, b.mode);
	}

	@Test
	public void coordinatesSavedWithoutNetworkAreGeocodedAgain() throws Exception {
		main m = main.m;
		Emulator.command(m.bank, m.form);
		Bankomats b = m.bnk;
		choose(b.mode, "Выбрать вручную", b.area);
		choose(b.area, "Киевская", b.city);
		choose(b.city, "Бровары", b.bank);
		// the first time without network: the failure is listed, one pair saved for it
		int port = Emulator.web.getAddress().getPort();
		Emulator.web.stop(0);
		try {
			choose(b.bank, "ПриватБанк", b.form);
		} finally {
			Emulator.web = standin.WebProxy.start(port);
		}
		press(b.form, GUIManager.RIGHT_SOFT, b.bank);
		press(b.bank, GUIManager.RIGHT_SOFT, b.city);
		// again with network: both machines, each where it stands
		choose(b.city, "Бровары", b.bank);
		choose(b.bank, "ПриватБанк", b.form);
		assertEquals(" г. Бровары, бульвар Независимости, 14\n г. Бровары, ул. Киевская, 160\n\n", Emulator.text(b.form));
		StringBuilder pairs = new StringBuilder();
		for (int i = 0; i < Bankomats.coordinates.size(); i++) {
			String[] lonlat = (String[]) Bankomats.coordinates.elementAt(i);
			// Pairs are held as lon, lat and printed here as lat,lon.
			pairs.append(lonlat[1]).append(',').append(lonlat[0]).append(';');
		}
		assertEquals("50.5123,30.7962;50.5032,30.7765;", pairs.toString()); // as the geocoder has them
		leave(b, b.city);
	}

	@Test
	public void aPageWithoutMachinesListsNone() throws Exception {
		// the directory's page when a bank has no machine in the town: its layout, no link
		Location.setRecord("Бровары-нетбанк", "<html><body><div class=\"content\"><p>Банкоматы не найдены</p></div></body></html>");
		assertEquals(0, GdeBankomat.bankomats("Киевская", "Бровары", "Нетбанк").size());
	}
}
