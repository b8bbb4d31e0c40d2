/*
 * Runs one GUI command on its own thread: the constructor copies the last command and screen from
 * main.m, and run() compares that command with owner's GUICommand fields in a chain of separate if
 * blocks, so every block whose condition matches runs, in order. Slow blocks wrap their work in
 * GUIManager.waitStart() and waitEnd() and then show a form built from Location, Search, Bankomats
 * or Currensy results. Blocks share state through owner's public fields: screen2 is the screen
 * back2 returns to, table maps list labels to String[] records, tlist is the list haveToWalk
 * reads, and directionVector holds route steps followed by one summary entry. Some commands need
 * an earlier one to have filled these fields: showStep and map read what direct stored, and
 * haveToWalk reads what getPlaces or showw stored.
 */
import com.gui.DeviceScreen;
import com.gui.GUIAlert;
import com.gui.GUIChoiceGroup;
import com.gui.GUICommand;
import com.gui.GUIForm;
import com.gui.GUIGraphics;
import com.gui.GUIList;
import com.gui.GUIManager;
import com.gui.GUITextField;
import com.gui.Theme;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

class CommandThread extends Thread {
	/**
	 * Compared by reference with owner's command fields, so only those exact GUICommand instances
	 * select a block.
	 */
	public GUICommand command;
	private final main owner;
	/**
	 * The screen the command came from; blocks use it to pick a branch and as the screen to return
	 * to.
	 */
	public DeviceScreen screen;
	/**
	 * Both values are copied when the thread is created, so a later command on main.m does not
	 * change what this run acts on.
	 */
	CommandThread(main main) {
		owner = main;
		command = main.m.lastCommand;
		screen = main.m.lastScreen;
	}
	/**
	 * Any Throwable from a block is appended to the error form instead of propagating, and later
	 * blocks in the same run are skipped; a wait screen it leaves is ended.
	 */
	public void run() {
		try {
			// The record is saved before the alarm step, so the data is stored even if that step
			// fails; notifyDestroyed then asks the platform to end the application.
			if (command == owner.exit) {
				owner.service.saveRecord();
				try {
					boolean[] sel = owner.options.getSelectedFlags();
					// Options flag 3 decides whether a push alarm is registered; any Throwable
					// from it, such as a security or connection error from PushRegistry, is
					// swallowed so the exit still goes ahead.
					boolean update = sel[3];
					if (update) {
						// The alarm fires 30 s from now (registerAlarm takes an absolute time).
						PushRegistry.registerAlarm("main",
								System.currentTimeMillis() + 30 * 1000);
					}
				} catch (Throwable e) {
				}
				owner.notifyDestroyed();
			}
			if (command == owner.minimize) {
				// model stays -1 unless a class probe succeeds. The second probe runs after the
				// first and overwrites it, so a device that has both sets of classes ends up with
				// 1.
				int model = -1;
				try {
					Class
							.forName("com.siemens.mp.io.file.FileConnection");
					model = 0;
				} catch (Throwable e) {
				}
				try {
					Class.forName("com.siemens.mp.game.Light");
					Class
							.forName("javax.microedition.io.file.FileConnection");
					model = 1;
				} catch (Throwable e) {
				}
				// Each platformRequest passes its string unchanged and ignores errors. When
				// neither probe succeeded, the fallback is GUIManager.show(null).
				if (model == 0) {
					try {
						owner.platformRequest("native:ELSE_STR_MYMENU");
					} catch (Exception e) {
					}
				} else if (model == 1) {
					try {
						owner.platformRequest("native:NAT_MAIN_MENU");
					} catch (Exception e) {
					}
				} else {
					GUIManager.show(null);
				}
			}
			// The console reuses the error form by appending the in-memory log to it; leaving it
			// through back clears the form, so the next visit does not show the log twice.
			if (command == owner.console) {
				GUIManager.waitStart();
				owner.error.setTitle(
						"Консоль", owner.iconsole);
				owner.error.append(owner.memoryLog);
				GUIManager.waitEnd();
				GUIManager.show(owner.error, GUIManager.NEXT);
			}
			if (command == owner.send) {
				GUIManager.waitStart();
				SendSms sender = new SendSms();
				sender.send();
				GUIManager.waitEnd();
			}
			// Dropping these references lets the forms, images and helpers of the screen being
			// left be collected by the System.gc() at the end of run(); the blocks that need them
			// create new ones.
			if (command == owner.back) {
				GUIManager.waitStart();
				owner.getPlaces = null;
				owner.panorama = null;
				owner.radius = null;
				owner.name = null;
				owner.geoIn = null;
				owner.alert = null;
				owner.geo = null;
				owner.weather = null;
				owner.currensy = null;
				owner.distance = null;
				owner.step = null;
				owner.inf = null;
				owner.start = null;
				owner.destination = null;
				owner.screen2 = null;
				owner.gmaps = null;
				owner.gv = null;
				owner.f = null;
				owner.gauge = null;
				owner.directionVector = null;
				owner.weather = null;
				owner.google = null;
				owner.alter = null;
				owner.bnk = null;
				owner.fileman = null;
				// ifw is reset here and the thread reference is dropped; the weather block sets
				// both when it starts a WeatherThread.
				owner.ifw = false;
				owner.thread = null;
				// Leaving settings applies the options: saveRecord stores them, flag 2 sets
				// full-screen mode, flag 6 the border, flag 5 Location.bluegps, and the cache path
				// text goes to Location.setFileConnection.
				if (screen == owner.settings) {
					owner.service.saveRecord();
					Location.update = true;
					boolean[] gui = owner.options
							.getSelectedFlags();
					boolean fullscreen = gui[2];
					GUIGraphics.setFullMode(fullscreen);
					GUIGraphics.border = gui[6];
					Location.bluegps = gui[5];
					Location
							.setFileConnection(owner.cachePath.getString());
					// Zoom is capped only from above here, so "25" is stored as "19". Text that is
					// not a number throws NumberFormatException; the outer catch logs it and
					// returns to the settings screen.
					int zoomInt = Integer.parseInt(owner.zoom.getString());
					if (zoomInt > 19) {
						zoomInt = 19;
					}
					String zoom = String.valueOf(zoomInt);
					owner.zoom.setString(zoom);
				}
				// The console appends the whole memory log on each visit, so clearing the form
				// here keeps the next visit from showing it twice.
				if (screen == owner.error) {
					owner.error.deleteAll();
				}
				GUIManager.waitEnd();
				GUIManager.show(owner.form,
						GUIManager.PREVIEWS);
			}
			if (command == owner.file) {
				GUIManager.waitStart();
				owner.fileman = new fm(owner.form);
				owner.fileman.fm.setTitle(
						"FileManager", owner.ifm);
				fm.returnScreen = screen;
				GUIManager.waitEnd();
				GUIManager.show(owner.fileman.fm,
						GUIManager.NEXT);
			}
			// Arrow commands move gmaps.canvas only when owner.md is 1, the issuing screen is
			// owner.form and gmaps is not null; otherwise they do nothing.
			if (owner.md == 1) {
				if (command == owner.up && screen == owner.form
						&& owner.gmaps != null)
					owner.gmaps.canvas.up();
				if (command == owner.down && screen == owner.form
						&& owner.gmaps != null)
					owner.gmaps.canvas.down();
				if (command == owner.left && screen == owner.form
						&& owner.gmaps != null)
					owner.gmaps.canvas.left();
				if (command == owner.right && screen == owner.form
						&& owner.gmaps != null)
					owner.gmaps.canvas.right();
			}
			if (command == owner.traffic) {
				String kb = " kB";
				// Kilobytes with one decimal: 2600 bytes shows as "2.5 kB".
				owner.alert = new GUIAlert("Traffic", (Location
						.getTraffic() / 1024) + "."
						+ (Location.getTraffic() % 1024 * 10 / 1024) + kb, 4000);
				GUIManager.show(owner.alert,
						(DeviceScreen) GUIManager
								.getCurrentScreen());
			}
			if (command == owner.myPlaces) {
				owner.showList();
			}
			// The selected label is the key into owner.table for the stored String[] record.
			// Element 0 may hold "lat,lon" on its own; if reading two numbers from it throws, lat
			// and lon are read from elements 0 and 1 instead. If both attempts fail, the map is
			// centred on 0,0.
			if (command == GUIList.SELECT_COMMAND
					&& screen == owner.list) { // list
				// open
				GUIManager.waitStart();
				int index = owner.list
						.getSelectedIndex();
				String[] place = (String[]) owner.table
						.get(owner.list.getString(index));
				owner.f = null;
				double locallat = 0;
				double locallon = 0;
				try {
					String[] ll = Location.splitString(
							place[0], ",");
					locallat = Double
							.parseDouble(ll[0]);
					locallon = Double
							.parseDouble(ll[1]);
				} catch (Exception e) {
					try {
						locallat = Double
								.parseDouble(place[0]);
						locallon = Double
								.parseDouble(place[1]);
					} catch (Exception e2) {
					}
				}
				// The static map is requested at the form's pixel size with a marker on the point,
				// so the image fills the alert background.
				String gurl = ("http://maps.google.com/staticmap?center=")
						+ locallat
						+ ","
						+ locallon
						+ ("&zoom=15&size=")
						+ owner.form.getWidth()
						+ "x"
						+ owner.form.getHeight()
						+ ("&maptype=hybrid&markers=")
						+ locallat
						+ ","
						+ locallon
						+ ("")
						+ ("&format=jpg&key=")
						+ GoogleMaps.gkey;
				// Bankomats is created only to fetch the image and is dropped right after; the Fon
				// made from that image becomes alertF's background.
				owner.bnk = new Bankomats(owner.form);
				owner.f = new Fon(owner.bnk
						.getImage(gurl));
				owner.bnk = null;
				owner.alertF
						.setBackground(owner.f);
				// Saved so that back2 returns to this list.
				owner.screen2 = screen;
				// Every block that shows alertF repeats these remove-then-add pairs, so its
				// commands are reset each time instead of depending on what an earlier block left.
				// They are added in the order back2, then haveToWalk.
				owner.alertF
						.remmoveCommand(owner.haveToWalk);
				owner.alertF
						.remmoveCommand(owner.back2);
				owner.alertF.addCommand(owner.back2);
				owner.alertF
						.addCommand(owner.haveToWalk);
				owner.showAlert(place);
				GUIManager.waitEnd();
			}
			// navigate to places
			if (command == GUIList.SELECT_COMMAND
					&& screen == owner.placeList) {
				owner.screen2 = screen;
				GUIManager.waitStart();
				int index = owner.placeList
						.getSelectedIndex();
				String[] place = (String[]) owner.table
						.get(owner.placeList.getString(index));
				owner.f = null;
				double locallat = 0;
				double locallon = 0;
				try {
					String[] ll = Location.splitString(
							place[0], ",");
					locallat = Double
							.parseDouble(ll[0]);
					locallon = Double
							.parseDouble(ll[1]);
				} catch (Exception e) {
					try {
						locallat = Double
								.parseDouble(place[0]);
						locallon = Double
								.parseDouble(place[1]);
					} catch (Exception e2) {
					}
				}
				String gurl = ("http://maps.google.com/staticmap?center=")
						+ locallat
						+ ","
						+ locallon
						+ ("&zoom=15&size=")
						+ owner.form.getWidth()
						+ "x"
						+ owner.form.getHeight()
						+ ("&maptype=hybrid&markers=")
						+ locallat
						+ ","
						+ locallon
						+ ("")
						+ ("&format=jpg&key=")
						+ GoogleMaps.gkey;
				owner.bnk = new Bankomats(owner.form);
				owner.f = new Fon(owner.bnk
						.getImage(gurl));
				owner.bnk = null;
				owner.alertF
						.setBackground(owner.f);
				// Writes a progress line to the error form, where the console shows it later.
				main.m.error.append(("fon setted \n"));
				owner.alertF
						.remmoveCommand(owner.haveToWalk);
				owner.alertF
						.remmoveCommand(owner.back2);
				owner.alertF.addCommand(owner.back2);
				owner.alertF
						.addCommand(owner.haveToWalk);
				owner.showAlert(place);
				GUIManager.waitEnd();
			}
			// back2 removes haveToWalk, clears the background and the full-screen mode that map
			// sets, leaves back2 as the only command re-added to alertF, and returns to screen2.
			if (command == owner.back2) {
				owner.alertF
						.remmoveCommand(owner.haveToWalk);
				owner.alertF
						.remmoveCommand(owner.back2);
				owner.alertF.addCommand(owner.back2);
				owner.alertF.setBackground(null);
				owner.alertF.setFullScreen(false);
				GUIManager.show(owner.screen2,
						GUIManager.PREVIEWS);
			}
			// Indexes 0 to 4 select a built-in theme and 5 loads a skin from the /theme.skn
			// resource. Any other index changes no theme, but themeId still stores it.
			if (command == GUIList.SELECT_COMMAND
					&& screen == owner.uiltheme) {
				GUIManager.waitStart();
				owner.themeId = owner.uiltheme
						.getSelectedIndex();
				switch (owner.themeId) {
				case 0:
					GUIManager.setTheme(Theme.NATIVE_THEME);
					break;
				case 1:
					GUIManager.setTheme(Theme.BLUE_THEME);
					break;
				case 2:
					GUIManager.setTheme(Theme.GRAY_THEME);
					break;
				case 3:
					GUIManager.setTheme(Theme.NIGHT_THEME);
					break;
				case 4:
					GUIManager.setTheme(Theme.BLACK_THEME);
					break;
				case 5:
					owner.setTheme("/theme.skn");
					break;
				}
				GUIManager.waitEnd();
				GUIManager.show(owner.settings,
						GUIManager.PREVIEWS);
			}
			if (command == owner.theme) {
				GUIManager.show(owner.uiltheme,
						GUIManager.NEXT);
			}
			// The deletion key is rebuilt from the selected record. If element 0 yields two
			// numbers it is the key as it is; otherwise elements 0 and 1 are joined with a comma,
			// so {"55.7","37.6"} gives "55.7,37.6".
			if (command == owner.delete) {
				int index = owner.list
						.getSelectedIndex();
				String[] old = (String[]) owner.table
						.get(owner.list.getString(index));
				String toDelete = "";
				// lat and lon only test whether element 0 parses; if either parse throws, the key
				// is built by the catch instead.
				try {
					String[] ll = Location.splitString(
							old[0], ",");
					double lat = Double
							.parseDouble(ll[0]);
					double lon = Double
							.parseDouble(ll[1]);
					toDelete = old[0];
				} catch (Throwable e) {
					toDelete = old[0] + "," + old[1];
				}
				owner.error.append(toDelete);
				Location.deleteRecord(toDelete);
				Location.setRecord("rl", Location.rl);
				owner.showList();
			}
			// The input counts as coordinates when its first two comma-separated parts both parse
			// as doubles, as in "55.75,37.62". An address, or input with fewer than two parts,
			// throws here and goes to forward geocoding instead.
			if (command == owner.geocode) {
				GUIManager.waitStart();
				String s = owner.geoIn.getString();
				String[] sp = Location.splitString(s, ",");
				boolean coord = false;
				try {
					double d = Double.parseDouble(sp[0]);
					d = Double.parseDouble(sp[1]);
					coord = true;
				} catch (Throwable e) {
					coord = false;
				}
				// The form is rebuilt on each run with the same text field on top, so the input
				// stays editable above the results.
				owner.geo.deleteAll();
				owner.geo.append(owner.geoIn);
				owner.geo.append(" \n");
				if (coord) {
					owner.geo.append(s + " \n");
					owner.geo.append(Location.reverseGeocodingY(sp[0],
							sp[1])
							+ " \n");
				} else {
					String[] loc = Location.geocode(s);
					// Location.geocode gives longitude at index 0 and latitude at index 1
					// (calculate reads it the same way), so the two are swapped here to print
					// lat,lon.
					owner.geo.append(loc[1] + "," + loc[0] + " \n");
					owner.geo.append(s + " \n");
				}
				GUIManager.waitEnd();
				GUIManager.show(owner.geo, GUIManager.NEXT);
			}
			if (command == owner.showInfo) {
				GUIManager.waitStart();
				owner.inf = new GUIForm(
						"Информация");
				owner.inf.setTitle(
						owner.version, owner.iinfo);
				// A logo that fails to load leaves its field as it was; only a non-null image is
				// appended, and the text is appended either way.
				try {
					owner.alter = Image
							.createImage("/logo_altergeo.png");
				} catch (Throwable e) {
				}
				try {
					owner.google = Image
							.createImage("/powered-by-google.png");
				} catch (Throwable e) {
				}
				owner.inf
						.append(("Картографические сервисы реализованы с помощью GoogleMaps API,")
								+ ("YandexMaps API & OSM.")
								+ (" \n"));
				if (owner.google != null)
					owner.inf.append(owner.google, Graphics.HCENTER);
				owner.inf
						.append(("Поисковый сервис реализован с помощью AlterGeo OpenAPI, Wikimapia,")
								+ ("Panoramio")
								+ (" \n"));
				if (owner.alter != null)
					owner.inf.append(owner.alter, Graphics.HCENTER);
				// Back on this form is handled by the back block, which nulls inf and returns to
				// owner.form.
				owner.inf.addCommand(owner.back);
				owner.inf
						.setGUICommandListener(main.m);
				GUIManager.waitEnd();
				GUIManager.show(owner.inf, GUIManager.NEXT);
			}
			// The currency form has no items; the rates are shown only as its background, a Fon
			// made from what Currensy.currensy() returns.
			if (command == owner.curr) {
				GUIManager.waitStart();
				owner.currensy = new GUIForm(
						"Курс валют");
				owner.currensy
						.setTitle(
								"Курс валют",
								owner.icurrensy);
				owner.currensy.addCommand(owner.back);
				owner.currensy
						.setGUICommandListener(main.m);
				owner.f = new Fon(Currensy.currensy());
				owner.currensy.setBackground(owner.f);
				GUIManager.waitEnd();
				GUIManager.show(owner.currensy,
						GUIManager.NEXT);
			}
			if (command == owner.bank) {
				GUIManager.waitStart();
				// Only the Bankomats constructor runs behind the wait screen; showAreas is called
				// after waitEnd.
				owner.bnk = new Bankomats(owner.form);
				GUIManager.waitEnd();
				owner.bnk.showAreas();
			}
			if (command == owner.sett) {
				GUIManager.show(owner.settings, GUIManager.NEXT);
			}
			if (command == owner.addres) {
				GUIManager.waitStart();
				owner.geo = new GUIForm(
						"Геокодирование");
				owner.geo.setTitle(
						"Геокодирование", owner.icoder);
				owner.geoIn = new GUITextField("",
						"Страна,Область,Город,Улица,1",
						500, TextField.ANY);
				owner.geo.append(owner.geoIn);
				// A new geocode command is made each time this form opens, and the geocode block
				// compares by reference, so only the command on the current form matches.
				owner.geocode = new GUICommand("Геокодировать",
						owner.icoder, GUICommand.LEFT_SOFT);
				owner.geo.addCommand(owner.geocode);
				owner.geo.addCommand(owner.back);
				owner.geo.setGUICommandListener(main.m);
				GUIManager.waitEnd();
				GUIManager.show(owner.geo, GUIManager.NEXT);
			}
			// The zoom and mode commands act only when issued from the map form.
			if (screen == owner.form) {
				if (command == owner.zoomIn) {
					GUIManager.waitStart();
					// Zoom is stored as text in owner.zoom and kept in the range 1 to 19: "19"
					// plus one stays 19, and in zoomOut "1" minus one stays 1. updateMap then
					// redraws with the new value.
					int zoomInt = Integer
							.parseInt(owner.zoom.getString()) + 1;
					if (zoomInt > 19) {
						zoomInt = 19;
					}
					String zoom = String.valueOf(zoomInt);
					owner.zoom.setString(zoom);
					owner.updateMap();
					GUIManager.waitEnd();
					GUIManager.show(owner.form);
				}
				if (command == owner.zoomOut) {
					GUIManager.waitStart();
					int zoomInt = Integer
							.parseInt(owner.zoom.getString()) - 1;
					if (zoomInt < 1) {
						zoomInt = 1;
					}
					String zoom = String.valueOf(zoomInt);
					owner.zoom.setString(zoom);
					owner.updateMap();
					GUIManager.waitEnd();
					GUIManager.show(owner.form);
				}
				// star, zero and pound set owner.md to 2, 0 and 1 and refresh the position and the
				// map; only pound then shows gmaps.canvas instead of the form, and the arrow
				// commands above act only when md is 1.
				if (command == owner.star) {
					GUIManager.waitStart();
					owner.md = 2;
					owner.updatePosition();
					owner.updateMap();
					GUIManager.waitEnd();
					GUIManager.show(owner.form);
				}
				if (command == owner.zero) {
					GUIManager.waitStart();
					owner.md = 0;
					owner.updatePosition();
					owner.updateMap();
					GUIManager.waitEnd();
					GUIManager.show(owner.form);
				}
				if (command == owner.pound) {
					GUIManager.waitStart();
					owner.md = 1;
					owner.updatePosition();
					owner.updateMap();
					GUIManager.waitEnd();
					owner.gmaps.canvas.show();
				}
			}
			// Builds the route form with direct as its action; the start field is filled with the
			// current address, joined as country,area,city,street.
			if (command == owner.dir) {
				GUIManager.waitStart();
				owner.start = new GUITextField(
						"Точка старта:\"",
						"Страна,Область,Город,Улица,1",
						500, TextField.ANY);
				owner.destination = new GUITextField(
						"Точка назначения:\"",
						"Страна,Область,Город,Улица,1",
						500, TextField.ANY);
				owner.distance = new GUIForm(
						"Расстояние и время");
				owner.distance.setTitle(
						"Маршрут", owner.idestinetion);
				owner.distance.addCommand(owner.back);
				owner.distance.addCommand(owner.direct);
				owner.distance.setGUICommandListener(main.m);
				// deleteAll runs on a form that has no items yet, and the two fields are appended
				// after it, so each appears once.
				owner.distance.deleteAll();
				owner.start.setString(Location.getCountry()
						.concat(",").concat(Location.getArea()).concat(",")
						.concat(Location.getCity()).concat(",")
						.concat(String.valueOf(Location.getStreet())));
				owner.distance.append(owner.start);
				owner.distance.append(owner.destination);
				GUIManager.waitEnd();
				GUIManager.show(owner.distance, GUIManager.NEXT);
			}
			// Same layout as dir, but with calculate as the action.
			if (command == owner.dist) {
				GUIManager.waitStart();
				owner.distance = new GUIForm(
						"Расстояние и время");
				owner.distance
						.setTitle(
								"Расстояние и время",
								owner.idistance);
				owner.start = new GUITextField(
						"Точка старта:\"",
						"Страна,Область,Город,Улица,1",
						500, TextField.ANY);
				owner.destination = new GUITextField(
						"Точка назначения:\"",
						"Страна,Область,Город,Улица,1",
						500, TextField.ANY);
				owner.distance.append(owner.start);
				owner.distance
						.append(owner.destination);
				owner.distance.addCommand(owner.back);
				owner.distance
						.addCommand(owner.calculate);
				owner.distance
						.setGUICommandListener(main.m);
				// The fields appended above are removed here and appended again after the start
				// text is set, so each appears once.
				owner.distance.deleteAll();
				owner.start.setString(Location.getCountry()
						.concat(",").concat(Location.getArea()).concat(",")
						.concat(Location.getCity()).concat(",")
						.concat(String.valueOf(Location.getStreet())));
				owner.distance.append(owner.start);
				owner.distance.append(owner.destination);
				GUIManager.waitEnd();
				GUIManager.show(owner.distance,
						GUIManager.NEXT);

			}
			// Builds a route form whose destination comes from the record selected in tlist, with
			// direct as the action.
			if (command == owner.haveToWalk) {
				int index;
				// tlist is set only by getPlaces and showw. Without it the run returns at once,
				// before any wait screen starts and before the final System.gc().
				if (owner.tlist == null) {
					return;
				}
				GUIManager.waitStart();
				owner.distance = new GUIForm(
						"Расстояние и время");
				owner.start = new GUITextField(
						"Точка старта:\"",
						"Страна,Область,Город,Улица,1",
						500, TextField.ANY);
				owner.destination = new GUITextField(
						"Точка назначения:\"",
						"Страна,Область,Город,Улица,1",
						500, TextField.ANY);
				owner.distance
						.setTitle(
								"Маршрут",
								owner.idestinetion);
				owner.distance
						.remmoveCommand(owner.showStep);
				owner.distance
						.remmoveCommand(owner.direct);
				owner.distance
						.remmoveCommand(owner.calculate);
				owner.distance.addCommand(owner.back);
				owner.distance.addCommand(owner.direct);
				owner.distance
						.setGUICommandListener(main.m);
				owner.distance.deleteAll();
				owner.start.setString(Location.getCountry()
						.concat(",").concat(Location.getArea()).concat(",")
						.concat(Location.getCity()).concat(",")
						.concat(String.valueOf(Location.getStreet())));

				// The destination text depends on the shape of the record. If elements 0 and 1
				// parse as numbers, elements 2 to 5 are joined with commas; otherwise the fallback
				// below applies.
				String[] loc;
				index = owner.tlist.getSelectedIndex();
				loc = (String[]) owner.table.get(owner.tlist
						.getString(index));
				String str = "";
				try {
					double d = Double
							.parseDouble(loc[0].trim());
					d = Double.parseDouble(loc[1].trim());
					str = new StringBuffer()
							.append(loc[2])
							.append(",")
							.append(loc[3])
							.append(",")
							.append(loc[4])
							.append(",")
							.append(loc[5])
							.toString();
				} catch (Throwable e) {// for banc name,location
					// A record whose second-to-last element starts with "Банкомат" uses its last
					// element as the address. Any other record splits element 1 on commas and
					// keeps parts 0, 1 and 2 plus the last part, so "A,B,C,D,E" becomes "A,B,C,E".
					if (loc[loc.length - 2].startsWith("Банкомат")) {
						str = loc[loc.length - 1];
					}// for places str = all
					else {
						str = loc[1];
						loc = Location.splitString(str, ",");
						str = new StringBuffer().append(
								loc[0]).append(",")
								.append(loc[1]).append(
										",").append(loc[2])
								.append(",").append(
										loc[loc.length - 1])
								.toString();
					}
				}
				owner.destination.setString(str);
				owner.distance.append(owner.start);
				owner.distance
						.append(owner.destination);
				GUIManager.waitEnd();
				GUIManager.show(owner.distance,
						GUIManager.NEXT);
			}
			// Location.path runs first, and its results are read back from Location.time and
			// Location.dist at the end of this block; the straight-line figures come from
			// geocoding both fields again.
			if (command == owner.calculate) {
				GUIManager.waitStart();
				int mode = 0;
				Location.path(owner.start.getString(), owner.destination
						.getString(), mode);
				owner.distance
						.remmoveCommand(owner.showStep);
				owner.distance
						.remmoveCommand(owner.direct);
				owner.distance
						.remmoveCommand(owner.calculate);
				owner.distance
						.setGUICommandListener(main.m);
				String[] sloc = Location.geocode(owner.start.getString());
				String[] dloc = Location
						.geocode(owner.destination.getString());
				String slat = sloc[1];
				String slon = sloc[0];
				String dlat = dloc[1];
				String dlon = dloc[0];
				// Geocode results are [lon, lat], so index 1 is used as latitude. A failed geocode
				// makes the array access or parseDouble throw, and the outer catch logs it.
				Coordinates c1 = new Coordinates(Double
						.parseDouble(slat.trim()), Double
						.parseDouble(slon.trim()));
				Coordinates c2 = new Coordinates(Double
						.parseDouble(dlat.trim()), Double
						.parseDouble(dlon.trim()));
				// The int cast truncates the distance to whole metres, so 1234.9 is shown as
				// "1234".
				String d1 = ("")
						.concat(String
								.valueOf((int) (Coordinates
										.distance(c1, c2))));
				owner.distance.deleteAll();
				owner.distance
						.append(new StringBuffer()
								.append("Расстояние (по прямой): ").append(
										String.valueOf(d1)).append(" м")
								.append(" \n").toString());
				// The bearing from Coordinates.curse is cast to int, shown in degrees and passed
				// to owner.azimut for the text shown in brackets after it.
				String az = owner
						.azimut((int) (Coordinates
								.curse(c1, c2)));
				owner.distance.append(new StringBuffer()
						.append(("Азимут: ")).append(
								String.valueOf(String.valueOf((int) Coordinates
										.curse(c1, c2))))
						.append(("°")).append(" (")
						.append(String.valueOf(az)).append(")").append(" \n")
						.toString());

				owner.distance.append(new StringBuffer()
						.append("Время (по шоссе): ").append(
								String.valueOf(Location.time))
						.append(" \n").toString());
				owner.distance
						.append("Расстояние (по шоссе): "
								.concat(String.valueOf(Location.dist)));
				GUIManager.waitEnd();
				GUIManager.show(owner.distance,
						GUIManager.NEXT);
			}
			// Builds the polyline from every entry of directionVector except the last, which is
			// the route summary. Element 2 of each step holds "a,b" and is appended swapped as
			// b,a. For steps "55.7,37.6" and "55.8,37.7" this gives "&pl=37.6,55.7,37.7,55.8,"
			// before the trailing comma is cut.
			if (command == owner.map) {
				GUIManager.waitStart();
				owner.screen2 = screen;
				owner.bnk = new Bankomats(owner.form);
				String url = "http://static-maps.yandex.ru/1.x/?key="
						.concat(String.valueOf(GoogleMaps.ykey))
						.concat("&l=map&size=")
						.concat(String.valueOf(owner.form.getWidth()))
						.concat(",")
						.concat(
								String.valueOf(owner.form
										.getHeight())).concat(
								("&pl="));
				for (int i = 0; i < owner.directionVector.size() - 1; i++) {
					String[] xy = (String[]) owner.directionVector
							.elementAt(i);
					xy = Location.splitString(xy[2], ",");
					url = url.concat(xy[1]).concat(",")
							.concat(xy[0]).concat(",");
				}
				// Removes the comma left after the last coordinate pair.
				url = url.substring(0, url.length() - 1);
				owner.error.append(url + " \n");
				owner.f = new Fon(owner.bnk
						.getImage(url));
				// alertF is switched to full-screen mode and its items are removed, so only the
				// route image shows; back2 switches full-screen mode off again.
				owner.alertF.setFullScreen(true);
				owner.alertF.setBackground(owner.f);
				owner.alertF.deleteAll();
				owner.alertF
						.remmoveCommand(owner.haveToWalk);
				owner.alertF
						.remmoveCommand(owner.back2);
				owner.alertF.addCommand(owner.back2);
				owner.alertF.setGUICommandListener(main.m);
				GUIManager.waitEnd();
				GUIManager.show(owner.alertF,
						GUIManager.NEXT);
				owner.bnk = null;
			}
			// direct filled destList with one entry per step in directionVector order, so the
			// selected index i reads element i.
			if (command == owner.showStep) {
				GUIManager.waitStart();
				owner.screen2 = screen;
				Image img = null;
				owner.step = new GUIForm(
						"Маршрут");
				owner.step.setTitle(
						"Маршрут", owner.idestinetion);
				owner.step.addCommand(owner.back2);
				owner.step
						.setGUICommandListener(main.m);
				try {
					int index = owner.destList
							.getSelectedIndex();
					String[] routeStep = (String[]) owner.directionVector
							.elementAt(index);
					// Options flag 1 vibrates with the pattern string. Flag 0 speaks the step's
					// element 6 and element 5 through a GoogleVoice that is created on first use
					// and reused afterwards.
					boolean[] gui = owner.options
							.getSelectedFlags();
					if (gui[1]) {
						GUIManager
								.vibrate("100v500p100v200p100v");
					}
					if (gui[0]) {
						if (owner.gv == null) {
							owner.gv = new GoogleVoice();
						}
						owner.gv.add(("Двигайтесь в течении ")
								.concat(String.valueOf(routeStep[6])));
						owner.gv.add(routeStep[5]);
						owner.gv.play();
					}
					owner.step.deleteAll();
					owner.step.append(("Шаг: ")
							.concat(String.valueOf(index + 1)).concat(" \n"));
					// coordinates of the step point
					String[] ll = (String[]) owner.directionVector
							.elementAt(index);
					ll = Location.splitString(ll[2], ",");
					String url = "";
					// A turn picture is requested only when the instruction contains "лево" or
					// "право". If both appear, the second URL replaces the first. Element 2 of the
					// step supplies the point, in the same order it is stored.
					if (routeStep[5].indexOf(("лево")) != -1) {
						url = ("http://m.ovi.me/junction?").concat("r=")
								.concat(ll[0]).concat(",").concat(ll[1])
								.concat(("&turn=l&w=")).concat(
										String.valueOf(owner.form.getWidth()));
					}
					if (routeStep[5].indexOf(("право")) != -1) {
						url = ("http://m.ovi.me/junction?").concat("r=")
								.concat(ll[0]).concat(",").concat(ll[1])
								.concat(("&turn=r&w=")).concat(
										String.valueOf(owner.form.getWidth()));
					}
					// The picture is appended only if it loaded and is exactly as wide as the
					// form.
					if (!url.equals("")) {
						owner.bnk = new Bankomats(owner.form);
						img = owner.bnk.getImage(url);
						if (img != null
								&& img.getWidth() == owner.form
										.getWidth()) {
							owner.step.append(img);
						}
						owner.bnk = null;
					}
					// Elements 4 and 6 are shown as "a/b", followed by the instruction text from
					// element 5.
					owner.step.append(new StringBuffer()
							.append(String.valueOf(routeStep[4])).append("/").append(
									String.valueOf(routeStep[6])).append(" \n")
							.toString());
					owner.step.append(String.valueOf(routeStep[5])
							.concat(" \n"));
					GUIManager.waitEnd();
					GUIManager.show(owner.step, GUIManager.NEXT);
				} catch (Throwable e) {
					owner.error.append(" \n".concat(e.toString()));
					// no step to show: back to the route
					GUIManager.waitEnd();
					GUIManager.show(screen);
				}
			}
			// Builds the search form with a radius of 500 and the query "Кафе" as defaults.
			// getPlaces and panorama are new commands each time, matched by reference below.
			if (command == owner.places) {
				GUIManager.waitStart();
				owner.place = new GUIForm(
						"Поиск");
				owner.place.setTitle(
						"Поиск", owner.isearch);
				owner.radius = new GUITextField(
						"Радиус (м):\"", "500", 10,
						TextField.NUMERIC);
				owner.name = new GUITextField(
						"Что ищем?", "Кафе", 500,
						TextField.ANY);
				// Both commands are created with LEFT_SOFT.
				owner.getPlaces = new GUICommand("Искать",
						owner.isearch, GUICommand.LEFT_SOFT);
				owner.panorama = new GUICommand("Панорама",
						owner.iimage, GUICommand.LEFT_SOFT);
				owner.place.append(owner.radius);
				owner.place.append(owner.name);
				owner.place.addCommand(owner.back);
				owner.place
						.addCommand(owner.getPlaces);
				owner.place.addCommand(owner.panorama);
				owner.place
						.setGUICommandListener(main.m);
				GUIManager.waitEnd();
				GUIManager.show(owner.place, GUIManager.NEXT);
			}
			// Element 0 of each result is parsed as "lat,lon" and measured from the current fix,
			// or from 0,0 when Location has no fix. The list label is the whole-metre distance
			// plus the record's second-to-last element, as in "350 м Кафе".
			if (command == owner.getPlaces) {
				GUIManager.waitStart();
				owner.vp = Search.places(
						owner.radius.getString(),
						owner.name.getString());
				String[] tbl = new String[owner.vp.size()];
				for (int i = 0; i < owner.vp.size(); i++) {
					tbl[i] = ((String[]) owner.vp
							.elementAt(i))[0];
				}
				if (owner.placeList != null)
					owner.placeList.deleteAll();
				// table is replaced, so labels from earlier lists no longer resolve; the
				// list-select blocks look labels up here.
				owner.table.clear();
				owner.table = new Hashtable();
				Coordinates c1 = new Coordinates(0, 0);
				// Location.lat and lon are read only when reallyNull says both are set; otherwise
				// c1 stays at 0,0.
				if (!Location.reallyNull(Location.lat)
						&& !Location.reallyNull(Location.lon)) {
					c1 = new Coordinates(Double
							.parseDouble(Location.lat.trim()),
							Double
									.parseDouble(Location.lon
											.trim()));
				}
				Hashtable t = new Hashtable();
				int[] adist = new int[tbl.length];
				// A result whose coordinates fail to parse throws inside this try, gets no label,
				// no table entry and no distance bucket, and keeps a 0 in adist.
				for (int i = 0; i < tbl.length; i++) {
					try {
						String[] ll = Location.splitString(
								tbl[i], ",");
						double la = Double.parseDouble(ll[0]);
						double lo = Double.parseDouble(ll[1]);
						Coordinates c2 = new Coordinates(la, lo);
						String d = ("").concat(String.valueOf((int) (Coordinates
								.distance(c1, c2))));
						adist[i] = ((int) (Coordinates.distance(c1, c2)));
						c2 = null;
						String[] place = (String[]) owner.vp
								.elementAt(i);
						tbl[i] = ("").concat(String.valueOf(d))
								.concat(" м ").concat(
										String.valueOf(
												place[place.length - 2]).concat(""));
						try {
							double f = Double
									.parseDouble(place[0]
											.trim());
							f = Double.parseDouble(place[1]
									.trim());
							tbl[i] = ("").concat(String.valueOf(d))
									.concat(" м БС: ").concat(
											String.valueOf(
													place[place.length - 2])
													.concat(""));
						} catch (Throwable e) {
						}
						// Labels are kept by distance string, those at the same whole-metre distance
						// together.
						if (t.get(d) == null) t.put(d, new Vector());
						((Vector) t.get(d)).addElement(tbl[i]);
						owner.table.put(tbl[i], place);
					} catch (Throwable e) {
					}
				}
				// The sorted distances are mapped back to labels, each taken once; a result whose
				// parse failed has none and is left out.
				adist = owner.service.shellSort(adist);
				tbl = owner.service.inOrder(t, adist);
				t.clear();
				t = null;
				owner.placeList = new GUIList(
						"Найдено: ".concat(String.valueOf(tbl.length)),
						Choice.IMPLICIT, tbl, null);
				owner.placeList
						.setTitle(
								"Найдено: ".concat(String.valueOf(tbl.length)),
								owner.isearch);
				owner.placeList.addCommand(owner.back);
				owner.placeList
						.setGUICommandListener(main.m);
				GUIManager.waitEnd();
				owner.alertF
						.remmoveCommand(owner.haveToWalk);
				owner.alertF
						.addCommand(owner.haveToWalk);
				owner.alertF
						.remmoveCommand(owner.back2);
				owner.alertF.addCommand(owner.back2);
				GUIManager.waitEnd();
				GUIManager.show(owner.placeList,
						GUIManager.NEXT);
				// tlist now points at this list, so haveToWalk reads its selection from here.
				owner.tlist = owner.placeList;
			}
			// Search.panorama's results are copied into a String[] and passed to showAlert;
			// screen2 is saved so that back2 returns to the search form.
			if (command == owner.panorama) {
				GUIManager.waitStart();
				owner.screen2 = screen;
				Vector vb = Search.panorama(owner.radius
						.getString());
				String[] xy = new String[vb.size()];
				vb.copyInto(xy);
				vb = null;
				GUIManager.waitEnd();
				owner.alertF
						.remmoveCommand(owner.haveToWalk);
				owner.alertF
						.remmoveCommand(owner.back2);
				owner.alertF.addCommand(owner.back2);
				owner.showAlert(xy);
			}
			// updateWeather fills the form, and a WeatherThread is started with ifw and flag2 set
			// to true.
			if (command == owner.weath) {
				GUIManager.waitStart();
				owner.weather = new GUIForm(
						"Погода");
				owner.weather.setTitle(
						"Погода", owner.iweather);
				owner.updateWeather();
				owner.weather
						.addCommand(owner.showw);
				owner.weather.addCommand(owner.back);
				owner.weather
						.setGUICommandListener(main.m);
				// back clears ifw and drops owner.thread.
				owner.ifw = true;
				owner.thread = owner.new WeatherThread();
				owner.flag2 = true;
				owner.thread.start();
				GUIManager.waitEnd();
				GUIManager.show(owner.weather, GUIManager.NEXT);
			}
			// Loads the forecast list; each label is element 0 of its entry.
			if (command == owner.showw) {
				GUIManager.waitStart();
				owner.placeList = null;
				owner.vp = Search.WorldWeather();
				owner.error.append(owner.vp.size() + " \n");
				owner.table.clear();
				owner.table = new Hashtable();
				String[] tbl = new String[owner.vp.size()];
				for (int i = 0; i < owner.vp.size(); i++) {
					tbl[i] = ((String[]) owner.vp
							.elementAt(i))[0];
					// Entries are keyed by their label, so a later entry with the same label
					// replaces the earlier one's record, while the list still shows both labels.
					owner.table.put(tbl[i],
							owner.vp.elementAt(i));
				}
				owner.placeList = new GUIList("Прогноз",
						Choice.IMPLICIT, tbl, null);
				owner.placeList.setTitle(
						"Прогноз", owner.iweather);
				owner.placeList.addCommand(owner.back);
				owner.placeList
						.setGUICommandListener(main.m);
				GUIManager.waitEnd();
				GUIManager.show(owner.placeList, GUIManager.NEXT);
				owner.alertF
						.remmoveCommand(owner.haveToWalk);
				owner.alertF
						.remmoveCommand(owner.back2);
				owner.alertF.addCommand(owner.back2);
				owner.tlist = owner.placeList;
			}
			// Location.direction returns the steps followed by one summary entry. direct and dist
			// are replaced by showStep and map, so those two commands appear only once a route
			// exists.
			if (command == owner.direct) {
				GUIManager.waitStart();
				owner.directionVector = Location.direction(
						owner.start.getString(), owner.destination
								.getString(), 0);
				owner.distance
						.remmoveCommand(owner.direct);
				owner.distance.remmoveCommand(owner.dist);
				owner.distance
						.addCommand(owner.showStep);
				owner.distance.addCommand(owner.map);
				owner.distance.deleteAll();
				// Summary elements 0 to 6 fill the header lines in a fixed order: 0 with 2 in
				// brackets, 1 with 3 in brackets, then time, distance and 6.
				String[] summary = (String[]) owner.directionVector
						.elementAt(owner.directionVector.size() - 1);
				owner.distance.append(String.valueOf(summary[0]).concat(
						" (").concat(String.valueOf(summary[2])).concat(") \n"));
				owner.distance.append(String.valueOf(summary[1]).concat(
						" (").concat(String.valueOf(summary[3])).concat(") \n"));
				owner.distance.append("Время: "
						.concat(String.valueOf(summary[4])).concat(" \n"));
				owner.distance.append("Расстояние: "
						.concat(String.valueOf(summary[5])).concat(" \n"));
				owner.distance.append(String.valueOf(summary[6]).concat(
						" \n"));
				// The step count excludes the summary entry, so a vector of 5 entries gives 4
				// steps labelled "Шаг: 1" to "Шаг: 4".
				owner.distance.append("Шагов: "
						.concat(String.valueOf(owner.directionVector.size() - 1))
						.concat(
								" \n"));
				String[] tbl = new String[owner.directionVector.size() - 1];
				for (int i = 0; i < tbl.length; i++) {
					tbl[i] = "Шаг: ".concat(String.valueOf(i + 1));
				}
				owner.destList = new GUIChoiceGroup("", Choice.EXCLUSIVE,
						tbl, null);
				owner.distance.append(owner.destList);
				GUIManager.waitEnd();
				GUIManager.show(owner.distance, GUIManager.NEXT);
			}
		} catch (Throwable e) {
			owner.error.append(((" \ncommListener:").concat(e
					.toString())));
			// A block that fails behind the wait screen goes back to the screen it was chosen on.
			if (GUIManager.getCurrentScreen() == GUIManager.wait) {
				GUIManager.waitEnd();
				GUIManager.show(screen);
			}
		}
		// Runs after every run that reaches the end, including one whose error was caught, but not
		// after the early return in haveToWalk.
		System.gc();
	}
}
