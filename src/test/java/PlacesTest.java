import static org.junit.Assert.*;

import com.gui.Component;
import com.gui.GUIList;
import com.gui.GUIManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Place search (AlterGeo, Wikimapia), Panoramio photos and the saved places ("Мои места"). */
public class PlacesTest {
	@BeforeClass
	public static void startProgram() throws Exception {
		System.setProperty("location.position", "55.7558,37.6173");
		Emulator.start();
	}

	/** Поиск → Искать with a radius and a query; the labels of the result list. */
	static List<String> search(String radius, String query) throws Exception {
		main m = main.m;
		Emulator.command(m.places, m.form);
		Emulator.waitShown(m.place);
		m.radius.setString(radius);
		m.name.setString(query);
		Emulator.command(m.getPlaces, m.place);
		// The list only exists once the search has answered, so both its presence and its being
		// shown are awaited.
		Emulator.waitFor(() -> m.placeList != null && Emulator.current() == m.placeList);
		return Arrays.asList(m.placeList.getItems());
	}

	/** Поиск → Панорама with a radius; the photos shown: {title, picture} */
	static List<Object[]> panorama(String radius) throws Exception {
		main m = main.m;
		Emulator.command(m.places, m.form);
		Emulator.waitShown(m.place);
		m.radius.setString(radius);
		Emulator.command(m.panorama, m.place);
		Emulator.waitShown(m.alertF);
		return images(m.alertF);
	}

	/** Chooses the entry of a list whose label contains text. */
	static void choose(GUIList list, String text) throws Exception {
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).contains(text)) list.setSelectedIndex(i, true);
		assertTrue(list.getString(list.getSelectedIndex()).contains(text));
		// SELECT_COMMAND opens the chosen entry as pressing Select would.
		Emulator.command(GUIList.SELECT_COMMAND, list);
		Emulator.waitShown(main.m.alertF);
	}

	/** The picture behind the place form: the map of the chosen place. */
	static Image map() throws Exception {
		Object bg = Emulator.field(main.m.alertF, com.gui.DeviceScreen.class, "background");
		assertTrue(bg instanceof Fon);
		return ((Fon) bg).img;
	}

	/**
	 * The map shows a marker at its centre: against the same map without the marker (from the web
	 * stand-in), the pixels around the centre differ and a corner does not.
	 */
	static void assertMarkedAt(Image map, String latlon) throws Exception {
		int w = map.getWidth(), h = map.getHeight();
		assertEquals(main.m.form.getWidth(), w);
		// The URL must ask for the same map the program used: the form's size, zoom 15, hybrid,
		// jpg. Otherwise the unmarked corner would differ too.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://maps.google.com/staticmap?center="
				+ latlon + "&zoom=15&size=" + w + "x" + h + "&maptype=hybrid&format=jpg").openConnection(
						new java.net.Proxy(java.net.Proxy.Type.HTTP, Emulator.web.getAddress()));
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		java.io.InputStream in = c.getInputStream();
		// Reads byte by byte until read returns -1.
		for (int n; (n = in.read()) >= 0;) out.write(n);
		byte[] b = out.toByteArray();
		Image plain = Image.createImage(b, 0, b.length);
		// 16x24 px centred horizontally and ending at the centre row, where a marker stands on its
		// point. More than 100 of its 384 pixels must differ.
		assertTrue(differ(map, plain, w / 2 - 8, h / 2 - 24, 16, 24) > 100);
		// Away from the marker the two maps are pixel for pixel the same.
		assertEquals(0, differ(map, plain, 0, 0, 16, 16));
	}

	/** The images of a form, in order, with the text just before each. */
	static List<Object[]> images(com.gui.GUIForm form) throws Exception {
		Object[] items = (Object[]) Emulator.field(form, com.gui.GUIForm.class, "components_c");
		List<Object[]> l = new ArrayList<>();
		// The loop starts at 1 because each image takes its title from the component before it.
		for (int i = 1; i < items.length; i++)
			if (items[i].getClass().getSimpleName().equals("ImageComponent"))
				l.add(new Object[] {((Component) items[i - 1]).getString().trim(),
						Emulator.field(items[i], items[i].getClass(), "image")});
		return l;
	}

	/** pixels of a region of two images that differ */
	static int differ(Image a, Image b, int x, int y, int w, int h) {
		// With scanlength w, getRGB fills the arrays row by row, w * h values each.
		int[] pa = new int[w * h], pb = new int[w * h];
		a.getRGB(pa, 0, w, x, y, w, h);
		b.getRGB(pb, 0, w, x, y, w, h);
		int n = 0;
		for (int i = 0; i < pa.length; i++)
			if ((pa[i] & 0xffffff) != (pb[i] & 0xffffff)) n++;
		return n;
	}

	/** Мои места: the labels of the list of saved places */
	static List<String> myPlaces() throws Exception {
		main m = main.m;
		Emulator.command(m.myPlaces, m.form);
		Emulator.waitFor(() -> m.list != null && Emulator.current() == m.list);
		return Arrays.asList(m.list.getItems());
	}

	/** presses a key on a list of the cash-machine screens, on the item given (or as it stands) */
	static void press(GUIList list, String item, int key, com.gui.DeviceScreen next) throws Exception {
		Emulator.waitShown(list);
		// A null item keeps the current selection, which is how the steps back are pressed.
		if (item != null) list.setSelectedIndex(Arrays.asList(list.getItems()).indexOf(item), true);
		Emulator.onEvents(() -> list.keyPressed(key));
		Emulator.waitShown(next);
	}

	@Test
	public void searchListsBothServicesByDistanceAndLeadsToRoute() throws Exception {
		// Entries read "<metres> м <name>", nearest first.
		assertEquals(Arrays.asList("163 м Кафе «Манеж»", "268 м Кафе «Охотный ряд»", "289 м Кафе «ГУМ»",
				"323 м Кафе «Никольская»", "371 м Кафе «Театральная»"), search("500", "Кафе"));
		main m = main.m;
		choose(m.placeList, "Манеж");
		String text = Emulator.text(m.alertF);
		assertTrue(text, text.contains("55.7565,37.615 \nРоссия,Москва,Тверская улица, 1 \n"
				+ "Кофе и выпечка у Манежной площади \nКафе «Манеж» \n"));
		assertEquals(1, images(m.alertF).size()); // its photo
		assertMarkedAt(map(), "55.7565,37.615");
		Emulator.command(m.haveToWalk, m.alertF);
		Emulator.waitShown(m.distance);
		assertEquals("Маршрут", Emulator.field(m.distance, com.gui.DeviceScreen.class, "title"));
		assertEquals("Россия,Москва,Тверская улица, 1", m.destination.getString());
		assertTrue(Emulator.commands(m.distance, true).startsWith("Назад,")); // a way back
	}

	@Test
	public void placesAtTheSameDistanceAreEachListedOnce() throws Exception {
		// two museums 700 m west and east of the phone
		List<String> found = search("800", "музей");
		// The three are the museum 63 m away and the two at 700 m; the two equal distances must
		// not merge into one entry or produce a repeated one.
		assertEquals(3, found.size());
		assertTrue(found.toString(), found.containsAll(Arrays.asList("63 м Исторический музей", "700 м Музей архитектуры",
				"700 м Политехнический музей")));
		// the search saved them: both are among my places too
		List<String> mine = myPlaces();
		assertTrue(mine.toString(), mine.containsAll(Arrays.asList("700 м Музей архитектуры", "700 м Политехнический музей")));
		assertFalse(mine.contains(null));
		// Same size as a set means no label appears twice.
		assertEquals(mine.size(), new java.util.HashSet<>(mine).size());
	}

	@Test
	public void emptyQuerySearchesEverythingWithinRadius() throws Exception {
		assertEquals(Arrays.asList("63 м Исторический музей", "70 м Памятник Жукову", "163 м Кафе «Манеж»",
				"268 м Кафе «Охотный ряд»", "289 м Кафе «ГУМ»", "323 м Кафе «Никольская»", "371 м Кафе «Театральная»"),
				search("500", ""));
	}

	@Test
	public void savedPlacesInTheTileAreMarkedOnTheMapCanvas() throws Exception {
		search("500", "Кафе");
		main m = main.m;
		Emulator.command(m.back, m.placeList);
		Emulator.waitShown(m.form);
		Emulator.command(m.zoomOut, m.form); // the tile at the new zoom is loaded, with the saved places on it
		GoogleMapsCanvas.BoundingBox box = GoogleMapsCanvas.box;
		// The same tile is fetched again without pins, from the box's centre and the canvas's
		// zoom, type, format and size, to compare against what is shown.
		Image tile = GoogleMaps.map((box.north + box.south) / 2, (box.west + box.east) / 2, GoogleMapsCanvas.zoom,
				GoogleMapsCanvas.type, GoogleMapsCanvas.format, GoogleMapsCanvas.w, GoogleMapsCanvas.h);
		int w = tile.getWidth(), h = tile.getHeight(), in = 0;
		// each cafe found that stands in the tile has its pin (17x22 above the point) drawn over the map
		for (double[] p : new double[][] {{55.7565, 37.615}, {55.7581, 37.616}, {55.7547, 37.6215}, {55.7575, 37.6215},
				{55.759, 37.619}}) {
			// Cafés outside the tile's box are skipped.
			if (p[0] > box.north || p[0] < box.south || p[1] < box.west || p[1] > box.east) continue;
			// Linear in longitude: at box.east x is w, and at box.west x is w - w = 0. Likewise y
			// is h at box.south and 0 at box.north.
			int x = w - (int) ((w / (box.west - box.east)) * (p[1] - box.east));
			int y = h - (int) ((h / (box.north - box.south)) * (p[0] - box.south));
			// The pin covers x-8..x+8 and the 22 rows above y. It may be drawn after the tile
			// shows, hence the wait.
			Emulator.waitFor(() -> differ(GoogleMapsCanvas.image, tile, x - 8, y - 22, 17, 22) > 100);
			in++;
		}
		// At least one café must fall in the tile, or the loop above would prove nothing.
		assertTrue(in > 0);
		// where no place is saved, the map is left as it was
		assertEquals(0, differ(GoogleMapsCanvas.image, tile, 0, h - 30, 30, 30));
	}

	@Test
	public void myPlacesListsWhatSearchesPhotosAndCashMachinesSavedByDistance() throws Exception {
		search("500", "Кафе");
		panorama("500");
		main m = main.m;
		Emulator.command(m.bank, m.form); // Банкоматы → Выбрать вручную → Киевская → Бровары → Ощадбанк, and back
		Bankomats b = m.bnk;
		press(b.mode, "Выбрать вручную", GUIManager.FIRE, b.area);
		press(b.area, "Киевская", GUIManager.FIRE, b.city);
		press(b.city, "Бровары", GUIManager.FIRE, b.bank);
		press(b.bank, "Ощадбанк", GUIManager.FIRE, b.form);
		Emulator.onEvents(() -> b.form.keyPressed(GUIManager.RIGHT_SOFT));
		press(b.bank, null, GUIManager.RIGHT_SOFT, b.city);
		press(b.city, null, GUIManager.RIGHT_SOFT, b.area);
		press(b.area, null, GUIManager.RIGHT_SOFT, b.mode);
		press(b.mode, null, GUIManager.RIGHT_SOFT, m.form);

		List<String> l = myPlaces();
		assertTrue(l.toString(), l.containsAll(Arrays.asList("163 м Кафе «Манеж»", "283 м Красная площадь зимой",
				"289 м Кафе «ГУМ»")));
		// Split with -1 gives occurrences plus one, so exactly two entries are this cash machine.
		assertEquals(l.toString(), 2, l.toString().split("м Банкомат \"Ощадбанк\"", -1).length - 1);
		for (int i = 1; i < l.size(); i++) {
			String a = l.get(i - 1), c = l.get(i);
			// The number before the first space is the distance in metres, and the list must never
			// go down.
			assertTrue(l.toString(), Integer.parseInt(a.substring(0, a.indexOf(' '))) <= Integer.parseInt(c.substring(0, c.indexOf(' '))));
		}
		choose(m.list, "Красная площадь зимой");
		String text = Emulator.text(m.alertF);
		// Lines: coordinates, address, an empty description, title.
		assertTrue(text, text.startsWith("55.754,37.6205 \nРоссия, Москва, Красная площадь, 1 \n \nКрасная площадь зимой \n"));
		assertEquals(1, images(m.alertF).size()); // its photo
		assertMarkedAt(map(), "55.754,37.6205");
		Emulator.command(m.haveToWalk, m.alertF);
		Emulator.waitShown(m.distance);
		assertEquals("Россия, Москва, Красная площадь, 1", m.destination.getString());
	}

	@Test
	public void deletedPlaceIsGoneAlsoAfterRestart() throws Exception {
		search("500", "Кафе");
		main m = main.m;
		List<String> l = myPlaces();
		GUIList list = m.list;
		list.setSelectedIndex(l.indexOf("289 м Кафе «ГУМ»"), true);
		Emulator.command(m.delete, list);
		// Deleting builds a new list, so a different list object is awaited.
		Emulator.waitFor(() -> m.list != list && Emulator.current() == m.list);
		List<String> left = new ArrayList<>(l);
		left.remove("289 м Кафе «ГУМ»");
		assertEquals(left, Arrays.asList(m.list.getItems()));
		// The place's record, named by its coordinates, is gone as well.
		assertFalse(Location.availableRecord("55.7547,37.6215"));

		// Exiting and starting again makes the list come from what was stored.
		Emulator.command(m.exit, m.form);
		Emulator.start();
		assertEquals(left, myPlaces());
	}

	@Test
	public void panoramaShowsEachTitleWithItsPicture() throws Exception {
		main m = main.m;
		List<Object[]> photos = panorama("500");
		assertEquals(3, photos.size());
		String[] titles = {"Красная площадь зимой", "Манежная площадь", "Большой театр"};
		// the small pictures (the screen is at most 240 wide), fitted to the screen's width
		int[][] sizes = {{240, 180}, {180, 240}, {240, 160}};
		int w = m.form.getWidth();
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], photos.get(i)[0]);
			Image img = (Image) photos.get(i)[1];
			// A 240x180 picture on a 176 px wide screen becomes 176 x 176*180/240 = 176x132, with
			// integer division.
			int[] s = sizes[i][0] > w ? new int[] {w, w * sizes[i][1] / sizes[i][0]} : sizes[i];
			assertEquals(titles[i], s[0] + "x" + s[1], img.getWidth() + "x" + img.getHeight());
		}
	}
}
