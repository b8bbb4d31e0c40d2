import static org.junit.Assert.*;

import com.gui.GUIManager;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map on the main form, its types, zoom, modes and cache, and the full-screen map (Карта). */
public class MapTest {
	@BeforeClass
	public static void startProgram() throws Exception {
		System.setProperty("location.position", "55.7558,37.6173");
		Emulator.start();
		// Every test starts only after the first map image has arrived.
		Emulator.waitFor(() -> GoogleMapsCanvas.image != null);
	}

	static int pixel(Image i, int x, int y) {
		int[] a = new int[1];
		i.getRGB(a, 0, 1, x, y, 1, 1);
		// The alpha byte is masked off so that only the colour is compared; 0xffffff is white.
		return a[0] & 0xffffff;
	}

	/** The map the main form shows is the picture the stand-in drew for the request. */
	static void assertShowsLoadedMap() {
		assertEquals(256, GoogleMapsCanvas.image.getWidth());
		assertEquals(pixel(GoogleMapsCanvas.image, 5, 5), pixel(GoogleMapsCanvas.im, 5, 5));
		assertNotEquals(0xffffff, pixel(GoogleMapsCanvas.im, 5, 5)); // not the blank "No data"
	}

	/** What the request of each "Тип карт" entry names. */
	static final String[] REQUEST = {"staticmap?", "maptype=roadmap&", "maptype=satellite&", "maptype=mobile&",
			"maptype=terrain&", "&l=map&", "&l=map,skl&", "&l=map,pskl&", "&l=map,skl,trf&", "&l=map,pskl,trf&",
			"&l=pmap&", "&l=pmap,skl&", "&l=pmap,pskl&", "&l=pmap,skl,trf&", "&l=pmap,pskl,trf&", "&l=sat&",
			"&l=sat,skl&", "&l=sat,pskl&", "&l=sat,skl,trf&", "&l=sat,pskl,trf&", "tile.openstreetmap.org/14/",
			"&t=0&", "&t=1&", "&t=2&", "&t=3&", "us.maps2.yimg.com", "maptype=mapnav&"};

	@Test
	public void mainFormShowsMapOfEachType() throws Exception {
		main m = main.m;
		m.zoom.setString("14"); // a zoom that no other test loads
		for (int n = 1; n <= REQUEST.length; n++) {
			// With 27 types, i runs 1, 2, …, 26 and ends at 0.
			int i = n % REQUEST.length; // the first type last: it is the one selected at start
			m.mapMode.setSelectedFlag(i, true);
			// Traffic is read before each load, so each type must download something. A tile
			// already in the cache would leave it unchanged, which is why zoom 14 is used.
			long traffic = Location.traffic;
			Emulator.command(m.zero, m.form);
			// The title is the type's label and the zoom, read from DeviceScreen's "title" field.
			assertEquals(m.mapMode.getString(i) + " / 14", Emulator.field(m.form, com.gui.DeviceScreen.class, "title"));
			assertTrue(i + ": " + GoogleMaps.url, GoogleMaps.url.contains(REQUEST[i]));
			assertTrue(i + ": nothing downloaded", Location.traffic > traffic);
			assertShowsLoadedMap();
		}
		// Zoom 15 is restored because the other tests expect it.
		m.zoom.setString("15");
	}

	@Test
	public void zoomStaysWithin1And19AndReloads() throws Exception {
		main m = main.m;
		m.mapMode.setSelectedFlag(1, true);
		m.zoom.setString("18");
		Emulator.command(m.zoomIn, m.form);
		assertEquals("19", m.zoom.getString());
		// The & on both sides makes the check match zoom 19 exactly, not a value such as 190.
		assertTrue(GoogleMaps.url, GoogleMaps.url.contains("&zoom=19&"));
		assertShowsLoadedMap();
		// At 19 zooming in again leaves the zoom at 19.
		Emulator.command(m.zoomIn, m.form);
		assertEquals("19", m.zoom.getString());
		m.zoom.setString("2");
		Emulator.command(m.zoomOut, m.form);
		assertTrue(GoogleMaps.url, GoogleMaps.url.contains("&zoom=1&"));
		assertShowsLoadedMap();
		// At 1 zooming out again leaves the zoom at 1.
		Emulator.command(m.zoomOut, m.form);
		assertEquals("1", m.zoom.getString());
		m.zoom.setString("15");
	}

	@Test
	public void textHidesMapAndTextWithMapShowsBoth() throws Exception {
		main m = main.m;
		Emulator.command(m.star, m.form);
		assertFalse(Emulator.field(m.form, com.gui.DeviceScreen.class, "background") instanceof GMaps);
		assertTrue(Emulator.text(m.form).contains("Метод: "));
		Emulator.command(m.zero, m.form);
		assertSame(m.gmaps, Emulator.field(m.form, com.gui.DeviceScreen.class, "background"));
		assertTrue(Emulator.text(m.form).contains("Метод: "));
	}

	/** Traffic that going one zoom step in and back out again adds on the way back. */
	static long trafficOfZoomingBack() throws Exception {
		// The way back returns to a zoom whose tile was already loaded, so a cache hit adds 0
		// bytes.
		Emulator.command(main.m.zoomIn, main.m.form);
		long traffic = Location.traffic;
		Emulator.command(main.m.zoomOut, main.m.form);
		return Location.traffic - traffic;
	}

	@Test
	public void tilesAreCachedInFolderOrRecordStoreAndNotDownloadedAgain() throws Exception {
		main m = main.m;
		// Zoom 12 with type 2 is loaded by no other test, so the first load has to download.
		m.zoom.setString("12");
		m.mapMode.setSelectedFlag(2, true);
		long traffic = Location.traffic;
		Emulator.command(m.zero, m.form);
		assertTrue(Location.traffic > traffic);
		String tile = GoogleMaps.descript;
		// The cache file is <cachePath>img/<descript>.jpg under the emulator's file system root.
		assertTrue(new File(Emulator.HOME, ".microemulator/filesystem/" + m.cachePath.getString() + "img/" + tile + ".jpg").isFile());
		assertEquals(0, trafficOfZoomingBack());
		assertEquals(tile, GoogleMaps.descript);

		// without a cache folder the tiles go to the record store
		String folder = m.cachePath.getString();
		Emulator.command(m.sett, m.form);
		// An empty cache path sends the tiles to the record store.
		m.cachePath.setString("");
		Emulator.command(m.back, m.settings);
		m.mapMode.setSelectedFlag(3, true);
		traffic = Location.traffic;
		Emulator.command(m.zero, m.form);
		assertTrue(Location.traffic > traffic);
		tile = GoogleMaps.descript;
		// The record is named after the tile's descript.
		assertTrue(Location.availableRecord(tile));
		assertEquals(0, trafficOfZoomingBack());
		assertEquals(tile, GoogleMaps.descript);

		// a folder chosen for the cache gets img/ and snd/ where the tiles and speech are kept
		File other = new File(Emulator.HOME, ".microemulator/filesystem/c/other");
		// The folder is made first so that it exists when it is chosen as the cache.
		other.mkdirs();
		Emulator.command(m.sett, m.form);
		m.cachePath.setString("c/other/");
		Emulator.command(m.back, m.settings);
		m.mapMode.setSelectedFlag(5, true);
		Emulator.command(m.zero, m.form);
		// The extension here comes from GoogleMaps.format rather than being fixed to jpg.
		assertTrue(new File(other, "img/" + GoogleMaps.descript + "." + GoogleMaps.format).isFile());
		assertTrue(new File(other, "snd").isDirectory());
		Emulator.command(m.sett, m.form);
		// The first folder and zoom 15 are restored so that later tests cache where they expect.
		m.cachePath.setString(folder);
		m.zoom.setString("15");
		Emulator.command(m.back, m.settings);
	}

	@Test
	public void tilesOfTwoZoomsInTheSameRowAndColumnAreEachLoaded() throws Exception {
		// row 0, column 0 (the north-west corner tile) at zoom 1 and at zoom 2, each at its centre
		GoogleMaps.map(66.513, -90, 1, 1, "jpg", 240, 320);
		assertTrue(GoogleMaps.url, GoogleMaps.url.contains("&zoom=1&"));
		long traffic = Location.traffic;
		GoogleMaps.map(79.171, -135, 2, 1, "jpg", 240, 320);
		assertTrue(GoogleMaps.url, GoogleMaps.url.contains("&zoom=2&"));
		// Only the zoom differs between the two tiles, so the second must be downloaded and not
		// taken for the first.
		assertTrue(Location.traffic > traffic);
	}

	/** One run of the 30 s timer (MyTask: main.update()), waited for. */
	static void cycle() throws Exception {
		main.m.update();
		// The pause lets update() start its UpdateThread; otherwise the wait could pass before any
		// thread was alive.
		Thread.sleep(200);
		Emulator.waitFor(() -> {
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t instanceof main.UpdateThread && t.isAlive()) return false;
			return true;
		});
	}

	@Test
	public void moveIntoTheNextTileShowsItCentred() throws Exception {
		main m = main.m;
		m.mapMode.setSelectedFlag(1, true);
		m.zoom.setString("15");
		Emulator.command(m.zero, m.form);
		// (37.6173 + 180) / 360 * 32768 = 19808.01, giving tile 19808. At 37.6293 the value is
		// 19809.1, the tile to the east.
		int xpos = (int) ((37.6173 + 180) / 360 * (1 << 15)); // the tile of the phone
		Emulator.waitFor(() -> GoogleMapsCanvas.xpos == xpos && GoogleMapsCanvas.lon == 37.6173);
		GoogleMapsCanvas c = m.gmaps.canvas;
		// the pointer moved on the map away from its centre
		for (int i = 0; i < 3; i++)
			Emulator.onEvents(() -> {
				c.keyPressed(Canvas.KEY_NUM6);
				c.keyPressed(Canvas.KEY_NUM8);
			});
		try {
			System.setProperty("location.position", "55.7558,37.6293"); // the tile east of it
			// At most 50 rounds of 100 ms plus one timer run each.
			for (int i = 0; i < 50 && GoogleMapsCanvas.xpos != xpos + 1; i++) {
				Thread.sleep(100);
				cycle();
			}
			assertEquals(xpos + 1, GoogleMapsCanvas.xpos);
			GoogleMapsCanvas n = m.gmaps.canvas;
			Image p = GoogleMapsCanvas.pointer;
			// Both map and pointer are centred again: half the canvas less half of iw/ih, and of
			// the pointer image.
			assertEquals(n.getWidth() / 2 - GoogleMapsCanvas.iw / 2, GoogleMapsCanvas.shiftx);
			assertEquals(n.getHeight() / 2 - GoogleMapsCanvas.ih / 2, GoogleMapsCanvas.shifty);
			assertEquals(n.getWidth() / 2 - p.getWidth() / 2, GoogleMapsCanvas.x);
			assertEquals(n.getHeight() / 2 - p.getHeight() / 2, GoogleMapsCanvas.y);
		} finally {
			// The phone's tile is restored and awaited so that the following tests start from it.
			System.setProperty("location.position", "55.7558,37.6173");
			for (int i = 0; i < 50 && GoogleMapsCanvas.xpos != xpos; i++) {
				Thread.sleep(100);
				cycle();
			}
		}
	}

	/** Presses the key until the condition holds (at most 200 times). */
	static void pressUntil(int key, Emulator.Condition c) throws Exception {
		// The loop is capped at 200 presses, and the assertion after it turns a condition that is
		// never reached into a failure.
		for (int i = 0; i < 200 && !c.ok(); i++) {
			Emulator.onEvents(() -> {
				// Each press is followed by its release, so the key is never left held between
				// presses.
				main.m.gmaps.canvas.keyPressed(key);
				main.m.gmaps.canvas.keyReleased(key);
			});
		}
		assertTrue(c.ok());
	}

	static int refreshes() throws Exception {
		// Split with -1 keeps trailing empty strings, so the length is the number of "md!=1.Text"
		// entries plus one. Only its growth is used.
		return Emulator.text(main.m.error).split("md!=1.Text", -1).length;
	}

	/** Leaves the map canvas by the key; returns once the main form is refreshed. */
	static void leaveMap(int key) throws Exception {
		int n = refreshes();
		Emulator.onEvents(() -> main.m.gmaps.canvas.keyPressed(key));
		Emulator.waitShown(main.m.form);
		Emulator.waitFor(() -> refreshes() > n);
		// Leaving must also stop the canvas's thread t before the next test presses keys.
		Emulator.waitFor(() -> !GoogleMapsCanvas.t.isAlive()); // its key repeat loop has ended
	}

	@Test
	public void mapCanvasMovesPointerScrollsAndLoadsNeighbourTiles() throws Exception {
		main m = main.m;
		m.mapMode.setSelectedFlag(4, true); // a type no other test loads
		m.zoom.setString("15");
		Emulator.command(m.pound, m.form);
		GoogleMapsCanvas c = m.gmaps.canvas;
		Emulator.waitShown(c);
		int x = GoogleMapsCanvas.x, y = GoogleMapsCanvas.y, shiftx = GoogleMapsCanvas.shiftx;
		int xpos = GoogleMapsCanvas.xpos, ypos = GoogleMapsCanvas.ypos;
		Emulator.onEvents(() -> c.keyPressed(Canvas.KEY_NUM6));
		// NUM6 moves the pointer 5 px right, NUM4 back, NUM8 5 px down, and NUM2 back up.
		assertEquals(x + 5, GoogleMapsCanvas.x);
		Emulator.onEvents(() -> {
			c.keyPressed(Canvas.KEY_NUM4);
			c.keyPressed(Canvas.KEY_NUM8);
		});
		assertEquals(y + 5, GoogleMapsCanvas.y);
		Emulator.onEvents(() -> c.keyPressed(Canvas.KEY_NUM2));
		assertEquals(x, GoogleMapsCanvas.x);
		assertEquals(y, GoogleMapsCanvas.y);
		// at the right edge the map scrolls, past the tile the tile east of it loads
		pressUntil(Canvas.KEY_NUM6, () -> GoogleMapsCanvas.shiftx < shiftx);
		long traffic = Location.traffic;
		pressUntil(Canvas.KEY_NUM6, () -> GoogleMapsCanvas.xpos == xpos + 1);
		assertTrue(Location.traffic > traffic);
		// descript ends with _<row>x<column>, for example _ypos x (xpos + 1) after moving east.
		assertTrue(GoogleMaps.descript, GoogleMaps.descript.endsWith("_" + ypos + "x" + (xpos + 1)));
		pressUntil(Canvas.KEY_NUM8, () -> GoogleMapsCanvas.ypos == ypos + 1);
		assertTrue(GoogleMaps.descript, GoogleMaps.descript.endsWith("_" + (ypos + 1) + "x" + (xpos + 1)));
		pressUntil(Canvas.KEY_NUM4, () -> GoogleMapsCanvas.xpos == xpos);
		pressUntil(Canvas.KEY_NUM2, () -> GoogleMapsCanvas.ypos == ypos);
		assertTrue(GoogleMaps.descript, GoogleMaps.descript.endsWith("_" + ypos + "x" + xpos));
		leaveMap(Canvas.KEY_NUM0);
		// Both NUM0 and the right soft key leave with md back at 0.
		assertEquals(0, m.md);
		Emulator.command(m.pound, m.form);
		Emulator.waitShown(m.gmaps.canvas);
		leaveMap(GUIManager.RIGHT_SOFT);
		assertEquals(0, m.md);
	}

	@Test
	public void map3dViewDrawsInPerspective() throws Exception {
		main m = main.m;
		m.mapMode.setSelectedFlag(1, true);
		m.zoom.setString("15");
		Emulator.command(m.zero, m.form);
		Emulator.command(m.zero, m.form); // the same place, zoom and type: the view is kept
		m.options.setSelectedFlag(4, true);
		Emulator.command(m.pound, m.form);
		GoogleMapsCanvas c = m.gmaps.canvas;
		Emulator.waitShown(c);
		Image screen = Image.createImage(c.getWidth(), c.getHeight());
		// the plane lies tilted away: the map below the horizon, black sky above it
		Emulator.waitFor(() -> {
			Emulator.onEvents(() -> c.paint(screen.getGraphics()));
			// The canvas is repainted until the lower-left corner is no longer black, that is,
			// until the map is drawn.
			return pixel(screen, 2, c.getHeight() - 2) != 0;
		});
		// The upper-left corner stays black: the sky above the horizon.
		assertEquals(0, pixel(screen, 2, 2));
		leaveMap(Canvas.KEY_NUM0);
		// The option is switched off so that other tests see the flat map.
		m.options.setSelectedFlag(4, false);
	}
}
