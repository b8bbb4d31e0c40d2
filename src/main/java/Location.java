import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * The phone's position and what comes with it: the position sources (Bluetooth GPS, JSR-179 GPS,
 * cell id, typed address), address, weather, routes, saved records and string helpers.
 */
public class Location {

	// position sources, in order of preference; method() names them
	static final int NONE = 0, BT = 1, JSR = 2, CELL = 3, ADDR = 4;
	/**
	 * This is indexed by the source constants, so its order must match NONE..ADDR.
	 */
	static final String[] METHODS = {"нет данных", "Bluetooth GPS", "GPS (JSR-179)", "Cell ID", "Адрес"};

	static String lat, lon;
	static String lac, cid, mnc, mcc;
	static String street = "", city = "", area = "", country = "";
	static String tempmax, tempmin;
	// pressure, wind, humidity (max/min), wind direction, time of day, cloudiness, precipitation, rain, storm
	static String pmax, pmin, wmax, wmin, wdir, hmax, hmin, tod, cloud, prec, rpwr, spwr;
	static String time, dist; // road time and distance of path()
	static String folder = "", rl = "";
	static boolean isfs, update, go, bluegps;
	static fs.File fc;
	static RecordStore recordstore;
	static Random random = new Random();
	static long traffic;
	static GPSConnection gps;

	static LocationApi api; // working JSR-179 GPS
	static int src = NONE;
	static String used = ""; // the cell or typed address the current position came from
	static Coordinates prev, cur; // previous and current fix
	static long ptime, ctime;
	static String addrAt, elev; // the fix the address fields and the elevation belong to
	static String[] names; // place records of the last list()

	/** Reads the cell data of the phone. */
	static void getData() {
		lac = prop(new String[] {"com.sonyericsson.net.lac", "LocAreaCode", "phone.lac"});
		cid = prop(new String[] {"com.sonyericsson.net.cellid", "Cell-ID", "phone.cid"});
		mnc = prop(new String[] {"com.sonyericsson.net.mnc", "phone.mnc"});
		mcc = prop(new String[] {"com.sonyericsson.net.mcc", "phone.mcc"});
	}

	// the first property that is set
	static String prop(String[] p) {
		for (int i = 0; i < p.length; i++) {
			String s = System.getProperty(p[i]);
			// Unset, blank and literal "null" properties are skipped in favour of the next name.
			if (!reallyNull(s)) return s.trim();
		}
		return null;
	}

	static String typed() {
		try {
			// This returns "" when the form or its address field is not there.
			return main.m.addr.getString().trim();
		} catch (Throwable t) {
			return "";
		}
	}

	/** Takes the position from the best source that gives one. */
	static void getCoordinates() {
		if (bluegps) {
			// first, and after the polling has ended (go cleared, thread done)
			if (gps == null || !go && !gps.thread.isAlive()) {
				go = true;
				gps = new GPSConnection(); // shows the device list; its thread writes lat/lon
			}
			gps.Coordinates c = gps.coordinates;
			// A 0,0 reading counts as no fix and falls through to the other sources.
			if (c != null && (c.getLatitude() != 0 || c.getLongitude() != 0)) {
				fix("" + c.getLatitude(), "" + c.getLongitude(), BT, "");
				return;
			}
		}
		if (api == null) {
			try {
				LocationApi a = new LocationApi();
				// api is set only after a fix succeeds, so a provider without a fix is tried again
				// on every call.
				a.getCoordinates(); // throws without provider or fix
				api = a;
				// The jsr179 record is written once, the first time JSR-179 gives a fix.
				if (!availableRecord("jsr179")) setRecord("jsr179", "1");
			} catch (Throwable t) {
			}
		}
		if (api != null) {
			fix(api.getLatitude(), api.getLongitude(), JSR, "");
			return;
		}
		if (!reallyNull(lac) && !reallyNull(cid)) {
			String key = mcc + "/" + mnc + "/" + lac + "/" + cid;
			// Same cell as the current position: the web lookup is not repeated.
			if (src == CELL && key.equals(used)) return;
			String[] p = CellGps.locate(mcc, mnc, lac, cid);
			if (p != null) {
				fix(p[0], p[1], CELL, key);
				return;
			}
		}
		String a = typed();
		if (a.length() > 0) {
			if (src == ADDR && a.equals(used)) return;
			String[] p = geocode(a);
			// geocode returns {lon, lat}, hence p[1], p[0] here.
			if (!p[0].equals("0") || !p[1].equals("0")) { // {"0", "0"}: not found
				fix(p[1], p[0], ADDR, a);
				return;
			}
		}
		// No source gave a position: lat and lon keep their last values, but the source becomes
		// NONE.
		src = NONE;
		used = "";
	}

	// takes a new position; on a move keeps the previous fix and looks up the address
	static void fix(String la, String lo, int s, String u) {
		lat = la.trim();
		lon = lo.trim();
		src = s;
		used = u;
		try {
			Coordinates c = new Coordinates(Double.parseDouble(lat), Double.parseDouble(lon));
			// Only a changed position shifts cur to prev, so distance and speed measure the last
			// move, not the gap between identical fixes.
			if (cur == null || c.lat != cur.lat || c.lon != cur.lon) {
				prev = cur;
				ptime = ctime;
				cur = c;
				ctime = System.currentTimeMillis();
				// The stored elevation belonged to the old fix; null makes getElevation fetch it
				// again.
				elev = null;
			}
		} catch (Throwable t) {
		}
		String key = lat + "," + lon;
		if (!key.equals(addrAt)) {
			// The geocoder takes "lon,lat" in this order.
			String[] a = yandex(lon + "," + lat);
			country = a == null ? "" : a[1];
			area = a == null ? "" : a[2];
			city = a == null ? "" : a[3];
			street = a == null ? "" : a[4];
			// addrAt is set only on success, so a failed address lookup is retried on the next
			// fix.
			if (a != null) addrAt = key;
		}
	}

	/** True when a new position is available since the last done(). */
	static boolean update() {
		// Nothing here sets update for BT and JSR sources; the cell and the typed address are
		// polled only for the others.
		if (!update && src != BT && src != JSR) {
			String c = lac + "/" + cid;
			getData();
			// A changed cell always counts; a changed typed address counts unless the cell is the
			// source.
			update = !c.equals(lac + "/" + cid) || (src != CELL && !typed().equals(used));
		}
		// refresh lat/lon now, main compares them with the shown position
		if (update) getCoordinates();
		return update;
	}

	/** Called after every update cycle. */
	static void done() {
		update = false;
	}

	static String method() {
		// src must stay within 0..4 to index METHODS.
		return METHODS[src];
	}

	/** Cache folder; the file system is used when it exists. */
	static void setFileConnection(String path) {
		folder = path == null ? "" : path.trim();
		isfs = false;
		if (folder.length() == 0) return;
		try {
			if (fc == null) fc = fs.Manager.create();
			fc.open(folder, Connector.READ_WRITE);
			// isfs is true only when the folder exists; otherwise the cache is not used.
			isfs = fc.exists();
			fc.close();
		} catch (Throwable t) {
			isfs = false;
		}
	}

	static String getStreet() {
		return street;
	}

	static String getCity() {
		return city;
	}

	static String getArea() {
		return area;
	}

	static String getCountry() {
		return country;
	}

	static String getLatitude() {
		return lat;
	}

	static String getLongitude() {
		return lon;
	}

	static String getMcc() {
		return mcc == null ? "" : mcc;
	}

	static long getTraffic() {
		return traffic;
	}

	/** Height above sea level of the current fix in metres, "?" when unknown. */
	static String getElevation() {
		if (elev == null && !reallyNull(lat) && !reallyNull(lon)) {
			String r = get("http://maps.google.com/maps/api/elevation/xml?locations=" + lat + "," + lon
					+ "&sensor=false");
			try {
				// A null reply throws here and leaves elev null, so the next call asks again.
				if (r.indexOf("<status>OK</status>") >= 0)
					elev = "" + (int) Math.floor(Double.parseDouble(tag(r, "elevation").trim()) + 0.5);
			} catch (Throwable t) {
			}
		}
		return elev == null ? "?" : elev;
	}

	/** Metres between the previous and the current fix. */
	static double distance() {
		return prev == null ? 0 : Coordinates.distance(prev, cur);
	}

	/** Bearing from the previous to the current fix, degrees. */
	static double azimut() {
		return prev == null ? 0 : Coordinates.curse(prev, cur);
	}

	/** Speed between the previous and the current fix, km/h. */
	static double speed() {
		// Metres * 3600 / milliseconds gives km/h: 1000 m in 60000 ms is 60 km/h. Equal times give
		// 0 instead of a division by zero.
		return prev == null || ctime <= ptime ? 0 : distance() * 3600.0 / (ctime - ptime);
	}

	// ---- weather ----

	/** Current forecast for the position (first FORECAST of the informer). */
	static void getWeather() {
		if (reallyNull(lat) || reallyNull(lon)) return;
		String r = get("http://informer.gismeteo.ru/xml/forecast.xml?lat=" + URLEncode(lat) + "&lon="
				+ URLEncode(lon));
		if (r == null || r.indexOf("<FORECAST") < 0) return;
		// Attributes are read only from the first FORECAST, since the cut ends at its closing tag.
		r = r.substring(r.indexOf("<FORECAST"));
		if (r.indexOf("</FORECAST>") > 0) r = r.substring(0, r.indexOf("</FORECAST>"));
		tod = attr(r, "FORECAST", "tod");
		cloud = attr(r, "PHENOMENA", "cloudiness");
		prec = attr(r, "PHENOMENA", "precipitation");
		rpwr = attr(r, "PHENOMENA", "rpower");
		spwr = attr(r, "PHENOMENA", "spower");
		pmax = attr(r, "PRESSURE", "max");
		pmin = attr(r, "PRESSURE", "min");
		tempmax = attr(r, "TEMPERATURE", "max");
		tempmin = attr(r, "TEMPERATURE", "min");
		wmax = attr(r, "WIND", "max");
		wmin = attr(r, "WIND", "min");
		wdir = attr(r, "WIND", "direction");
		hmax = attr(r, "RELWET", "max");
		hmin = attr(r, "RELWET", "min");
	}

	static String getPressmax() {
		return pmax;
	}

	static String getPressmin() {
		return pmin;
	}

	static String getWetmax() {
		return hmax;
	}

	static String getWetmin() {
		return hmin;
	}

	static String getWindmax() {
		return wmax;
	}

	static String getWindmin() {
		return wmin;
	}

	static String getWinddir() {
		return wdir;
	}

	static String getTod() {
		return tod;
	}

	static String getClovid() {
		return cloud;
	}

	static String getRpwr() {
		return rpwr;
	}

	static String getPrec() {
		return prec;
	}

	static String getSpwr() {
		return spwr;
	}

	static double CtoF(double c) {
		// For example, 100 °C gives 212 °F.
		return c * 9 / 5 + 32;
	}

	// ---- geocoder and routes ----

	// first object found for text: {full address, country, area, city, street, "lon lat"}, or null
	static String[] yandex(String text) {
		String r = get("http://geocode-maps.yandex.ru/1.x/?geocode=" + URLEncode(text) + "&results=1");
		if (r == null || r.indexOf("<featureMember") < 0) return null;
		// Searching from the first featureMember keeps earlier metadata tags from being read.
		r = r.substring(r.indexOf("<featureMember"));
		return new String[] {text(tag(r, "text")), text(tag(r, "CountryName")),
				text(tag(r, "AdministrativeAreaName")), text(tag(r, "LocalityName")),
				text(tag(r, "ThoroughfareName")), text(tag(r, "pos"))};
	}

	/** {lon, lat} of an address; {"0", "0"} when it is not found, so callers still show their text. */
	static String[] geocode(String address) {
		String[] a = yandex(address);
		// pos holds "lon lat" separated by a space.
		String[] p = a == null ? new String[0] : splitString(a[5], " ");
		return p.length < 2 ? new String[] {"0", "0"} : new String[] {p[0], p[1]};
	}

	/** Address at lat, lon ("" when not found). */
	static String reverseGeocodingY(String lat, String lon) {
		String[] a = yandex(lon.trim() + "," + lat.trim());
		return a == null ? "" : a[0];
	}

	/** Road time and distance from one address to another into time and dist. */
	static void path(String from, String to, int mode) {
		Vector v = direction(from, to, mode);
		if (v.size() == 0) {
			time = dist = "нет данных";
			return;
		}
		// The last element is the summary: index 4 is the duration and 5 the distance.
		String[] s = (String[]) v.lastElement();
		time = s[4];
		dist = s[5];
	}

	/**
	 * Route steps: {mode, end "lat,lon", start "lat,lon", metres, distance, instruction, duration};
	 * the last element is the summary: {start address, end address, start "lat,lon", end "lat,lon",
	 * duration, distance, summary}. Empty when there is no route.
	 */
	static Vector direction(String from, String to, int mode) {
		Vector v = new Vector();
		String r = get("http://maps.google.com/maps/api/directions/xml?origin=" + URLEncode(from)
				+ "&destination=" + URLEncode(to) + "&mode=" + (mode == 1 ? "walking" : "driving")
				+ "&language=ru&sensor=false");
		if (r == null || r.indexOf("<status>OK</status>") < 0 || r.indexOf("<leg>") < 0) return v;
		String summary = text(tag(r, "summary")), first = "", last = "";
		r = r.substring(r.indexOf("<leg>"));
		int i;
		while ((i = r.indexOf("<step>")) >= 0) {
			int e = r.indexOf("</step>", i);
			String s = r.substring(i, e);
			// 7 is the length of "</step>", so the next search starts after this step.
			r = r.substring(e + 7);
			String[] st = {text(tag(s, "travel_mode")), point(tag(s, "end_location")),
					point(tag(s, "start_location")), text(tag(tag(s, "distance"), "value")),
					text(tag(tag(s, "distance"), "text")), text(tag(s, "html_instructions")),
					text(tag(tag(s, "duration"), "text"))};
			// The first step's start and the last step's end go into the summary.
			if (v.size() == 0) first = st[2];
			last = st[1];
			v.addElement(st);
		}
		// what is left is the leg's own part
		v.addElement(new String[] {text(tag(r, "start_address")), text(tag(r, "end_address")), first, last,
				text(tag(tag(r, "duration"), "text")), text(tag(tag(r, "distance"), "text")), summary});
		return v;
	}

	static String point(String x) {
		return text(tag(x, "lat")) + "," + text(tag(x, "lng"));
	}

	// ---- web and XML ----

	/** Body of a GET answer as UTF-8 text, or null. */
	static String get(String url) {
		HttpConnection c = null;
		try {
			c = (HttpConnection) Connector.open(url);
			c.setRequestMethod(HttpConnection.GET);
			c.setRequestProperty("User-Agent", System.getProperty("microedition.platform") + "/"
					+ Math.abs(random.nextInt()));
			// A non-200 answer gives null and is not added to traffic.
			if (c.getResponseCode() != HttpConnection.HTTP_OK) return null;
			InputStream in = c.openInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int n;
			while ((n = in.read(b)) != -1) out.write(b, 0, n);
			in.close();
			traffic += out.size();
			return new String(out.toByteArray(), "UTF-8");
		} catch (Throwable t) {
			return null;
		} finally {
			try {
				// c is null when open failed; the resulting exception is swallowed.
				c.close();
			} catch (Throwable t) {
			}
		}
	}

	// raw content of the first <name>...</name> in x, or null
	static String tag(String x, String name) {
		if (x == null) return null;
		int i = x.indexOf("<" + name + ">");
		if (i < 0) return null;
		// This skips "<name>": for "lat" that is 3 + 2 = 5 characters.
		i += name.length() + 2;
		int e = x.indexOf("</" + name + ">", i);
		return e < 0 ? null : x.substring(i, e);
	}

	// value of attribute name of the first <tag ...> in x, or null
	static String attr(String x, String tag, String name) {
		int i = x.indexOf("<" + tag);
		if (i < 0) return null;
		// The attribute is searched only inside the opening tag, up to its '>'.
		String t = x.substring(i, x.indexOf('>', i));
		// The leading space keeps "max" from matching inside another name such as "tmax".
		i = t.indexOf(" " + name + "=\"");
		if (i < 0) return null;
		// This skips ` name="`: for "max" that is 3 + 3 = 6 characters.
		i += name.length() + 3;
		return t.substring(i, t.indexOf('"', i));
	}

	// plain text: entities decoded, tags dropped
	static String text(String s) {
		if (s == null) return "";
		// &lt; and &gt; are decoded first, so escaped markup such as html_instructions is then
		// dropped as tags.
		s = replace(replace(s, "&lt;", "<"), "&gt;", ">");
		StringBuffer b = new StringBuffer();
		boolean inTag = false;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '<') inTag = true;
			else if (ch == '>') inTag = false;
			else if (!inTag) b.append(ch);
		}
		// &amp; is decoded last, so "&amp;quot;" becomes "&quot;" and not '"'.
		return replace(replace(replace(replace(b.toString(), "&quot;", "\""), "&#39;", "'"), "&nbsp;", " "),
				"&amp;", "&").trim();
	}

	// ---- records: one store per name, the value as UTF-8 in record 1 ----

	static boolean availableRecord(String name) {
		try {
			RecordStore.openRecordStore(name, false).closeRecordStore();
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/** The saved value, or null when there is none. */
	static String getRecord(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, false);
			byte[] b = rs.getRecord(1);
			rs.closeRecordStore();
			// An empty record gives "", so null still means there is no store.
			return b == null ? "" : new String(b, "UTF-8");
		} catch (Throwable t) {
			return null;
		}
	}

	static void setRecord(String name, String value) {
		try {
			try {
				// The store is deleted first, so the value always lands in record 1.
				RecordStore.deleteRecordStore(name);
			} catch (Throwable t) {
			}
			byte[] b = (value == null ? "" : value).getBytes("UTF-8");
			RecordStore rs = RecordStore.openRecordStore(name, true);
			rs.addRecord(b, 0, b.length);
			rs.closeRecordStore();
		} catch (Throwable t) {
		}
	}

	/** Drops the store and its name from rl. */
	static void deleteRecord(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Throwable t) {
		}
		if (rl != null) {
			// Wrapping in newlines matches whole lines only: "1,2" is not removed from "11,2".
			String s = replace("\n" + rl + "\n", "\n" + name + "\n", "\n");
			// A length under 2 means rl held only this name.
			rl = s.length() < 2 ? "" : s.substring(1, s.length() - 1);
		}
	}

	/** Names ("lat,lon") of the saved places; rl becomes them, one a line. */
	static String[] list() {
		Vector v = new Vector();
		StringBuffer b = new StringBuffer();
		String[] all = null;
		try {
			all = RecordStore.listRecordStores();
		} catch (Throwable t) {
		}
		for (int i = 0; all != null && i < all.length; i++) {
			try {
				String[] p = splitString(all[i], ",");
				// Only names made of two numbers are places; stores such as "jsr179" are skipped.
				if (p.length != 2) continue;
				Double.parseDouble(p[0]);
				Double.parseDouble(p[1]);
				v.addElement(all[i]);
				b.append(b.length() > 0 ? "\n" : "").append(all[i]);
			} catch (Throwable t) {
			}
		}
		names = new String[v.size()];
		v.copyInto(names);
		rl = b.toString();
		return names;
	}

	/** Lines of the i-th place of the last list(). */
	static String[] fullInfo(int i) {
		// i indexes the order of the last list(), which is made here if none was made yet.
		if (names == null) list();
		return splitString(getRecord(names[i]), "\n");
	}

	// ---- strings ----

	static String[] splitString(String s, String sep) {
		return fs.Split.string(s, sep);
	}

	/** s with every from replaced by to. */
	static String replace(String s, String from, String to) {
		// An empty from would never advance, so s is returned unchanged.
		if (s == null || from.length() == 0) return s;
		StringBuffer b = new StringBuffer();
		int i = 0, j;
		while ((j = s.indexOf(from, i)) >= 0) {
			b.append(s.substring(i, j)).append(to);
			i = j + from.length();
		}
		return b.append(s.substring(i)).toString();
	}

	/** UTF-8 percent-encoding of a query value. */
	static String URLEncode(String s) {
		if (s == null) return "";
		StringBuffer b = new StringBuffer();
		try {
			byte[] u = s.getBytes("UTF-8");
			for (int i = 0; i < u.length; i++) {
				// Java bytes are signed; & 0xff gives 0..255 for the table lookups below.
				int c = u[i] & 0xff;
				if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
						|| c == '-' || c == '_' || c == '.' || c == '~') {
					b.append((char) c);
				} else {
					// For example, a space gives "%20" and '&' gives "%26".
					b.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
				}
			}
		} catch (Throwable t) {
		}
		return b.toString();
	}

	/** True when s holds no value (null, "" or "null"). */
	static boolean reallyNull(String s) {
		// The literal text "null" counts as missing, as string concatenation produces it from
		// null.
		return s == null || s.trim().length() == 0 || s.trim().equals("null");
	}
}
