/**
 * Position of the phone's GSM cell from a web cell database; also starts background threads.
 */
public class CellGps {

	/** Starts t at the lowest priority. */
	static void starter(Thread t) {
		// The thread runs at the lowest priority, so it yields to the UI thread.
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/** {lat, lon} of the cell, or null when the service does not know it or cannot be reached. */
	static String[] locate(String mcc, String mnc, String lac, String cid) {
		String r = Location.get("http://www.opencellid.org/cell/get?mcc=" + Location.URLEncode(mcc)
				+ "&mnc=" + Location.URLEncode(mnc) + "&lac=" + Location.URLEncode(lac)
				+ "&cellid=" + Location.URLEncode(cid));
		// Only a reply reporting stat="ok" carries coordinates; any other reply means the cell is
		// unknown.
		if (r == null || r.indexOf("stat=\"ok\"") < 0) return null;
		String la = Location.attr(r, "cell", "lat"), lo = Location.attr(r, "cell", "lon");
		if (la == null || lo == null) return null;
		return new String[] {la, lo};
	}
}
