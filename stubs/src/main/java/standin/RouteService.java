/*
 * Part of the web stand-in (see WebProxy): stands in for the Google directions service
 * (maps.google.com/maps/api/directions/xml?origin=..&destination=..&mode=driving|walking).
 * Both points are geocoded with the gazetteer (an address, or "lat,lon"); the route between them
 * is a staircase of straight steps, first along the longer axis, then the other, up to three
 * times. Each step has its length, its time at the speed of the mode, and an instruction whose
 * turn ("налево"/"направо") follows from the change of heading since the previous step; it names
 * the gazetteer street the step passes nearest; the summary is the street of the longest step, or
 * the two towns. NOT_FOUND when a point is unknown.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RouteService implements Service {
	/** metres per second: walking, driving in a town (short steps), driving between towns */
	static final double WALK = 5 / 3.6, TOWN = 40 / 3.6, ROAD = 80 / 3.6;
	/** a step shorter than this counts as driven in a town */
	static final double TOWN_STEP = 10000;
	/** how near a street must come to a step to name it */
	static final double STREET_NEAR = 700;
	static final String[] SIDES = {"север", "северо-восток", "восток", "юго-восток", "юг", "юго-запад", "запад",
			"северо-запад"};

	public void answer(Call call) throws Exception {
		String mode = call.param("mode") == null || call.param("mode").isEmpty() ? "driving" : call.param("mode");
		String origin = call.param("origin"), destination = call.param("destination");
		// Only driving and walking are accepted. The Google service also takes bicycling and
		// transit, which get INVALID_REQUEST here. Its other parameters, such as waypoints, are
		// not read at all.
		if (!mode.equals("driving") && !mode.equals("walking") || origin == null || origin.trim().isEmpty()
				|| destination == null || destination.trim().isEmpty()) {
			status(call, "INVALID_REQUEST");
			return;
		}
		Gazetteer.Place from = place(origin), to = place(destination);
		if (from == null || to == null) {
			status(call, "NOT_FOUND");
			return;
		}
		List<double[]> pts = corners(from, to);
		boolean walking = mode.equals("walking");
		StringBuilder steps = new StringBuilder();
		double total = 0, longest = -1, heading = 0;
		long seconds = 0;
		String summary = "";
		for (int i = 0; i + 1 < pts.size() || i == 0; i++) {
			double[] a = pts.get(Math.min(i, pts.size() - 1)), b = pts.get(Math.min(i + 1, pts.size() - 1));
			double m = Gazetteer.distance(a[0], a[1], b[0], b[1]);
			double h = Gazetteer.bearing(a[0], a[1], b[0], b[1]);
			long s = Math.round(m / (walking ? WALK : m < TOWN_STEP ? TOWN : ROAD));
			String street = street(a, b);
			if (m > longest && !street.isEmpty()) {
				longest = m;
				summary = street;
			}
			String html;
			if (i == 0) {
				html = "Направляйтесь на <b>" + SIDES[(int) Math.round(h / 45) % 8] + "</b>"
						+ (street.isEmpty() ? "" : " по <b>" + street + "</b>");
			} else {
				double turn = ((h - heading + 540) % 360) - 180; // < 0: to the left
				html = (Math.abs(turn) < 20 ? "Продолжайте движение прямо"
						: Math.abs(turn) > 160 ? "Развернитесь"
						: "Поверните <b>" + (turn < 0 ? "налево" : "направо") + "</b>")
						+ (street.isEmpty() ? "" : " на <b>" + street + "</b>");
			}
			if (i + 2 >= pts.size()) html += " <div>Пункт назначения: " + to.address() + "</div>";
			heading = h;
			total += m;
			seconds += s;
			steps.append("<step><travel_mode>").append(walking ? "WALKING" : "DRIVING").append("</travel_mode>")
					.append(location("start_location", a)).append(location("end_location", b))
					.append(value("duration", s, time(s))).append("<html_instructions>")
					.append(Gazetteer.xml(html)).append("</html_instructions>")
					.append(value("distance", Math.round(m), distance(m))).append("</step>\n");
		}
		if (summary.isEmpty() || !from.city.equals(to.city))
			summary = from.city.equals(to.city) ? from.city : from.city + " — " + to.city;
		call.text("text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse><status>OK</status>"
				+ "<route><summary>" + Gazetteer.xml(summary) + "</summary><leg>\n" + steps
				+ value("duration", seconds, time(seconds)) + value("distance", Math.round(total), distance(total))
				+ location("start_location", pts.get(0)) + location("end_location", pts.get(pts.size() - 1))
				+ "<start_address>" + Gazetteer.xml(from.address()) + "</start_address><end_address>"
				+ Gazetteer.xml(to.address()) + "</end_address></leg></route></DirectionsResponse>");
	}

	static void status(Call call, String status) throws Exception {
		call.text("text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse><status>" + status
				+ "</status></DirectionsResponse>");
	}

	/** the place an address names, or for "lat,lon" that point with the nearest place's address */
	static Gazetteer.Place place(String q) {
		String[] ll = q.trim().split("\\s*,\\s*");
		if (ll.length == 2 && ll[0].matches("-?[0-9.]+") && ll[1].matches("-?[0-9.]+")) {
			double lat = Double.parseDouble(ll[0]), lon = Double.parseDouble(ll[1]);
			Gazetteer.Place near = Gazetteer.nearest(lat, lon), p = new Gazetteer.Place();
			p.country = near.country;
			p.area = near.area;
			p.city = near.city;
			p.street = near.street;
			p.house = near.house;
			p.lat = lat;
			p.lon = lon;
			return p;
		}
		return Gazetteer.find(q);
	}

	/** the turning points from one place to the other, first and last included, none twice */
	static List<double[]> corners(Gazetteer.Place from, Gazetteer.Place to) {
		double north = Gazetteer.distance(from.lat, from.lon, to.lat, from.lon);
		double east = Gazetteer.distance(to.lat, from.lon, to.lat, to.lon);
		int n = (int) Math.min(3, 1 + Math.max(north, east) / 2000);
		List<double[]> pts = new ArrayList<>();
		pts.add(new double[] {from.lat, from.lon});
		for (int i = 1; i <= n; i++) {
			double[] last = pts.get(pts.size() - 1);
			double lat = from.lat + (to.lat - from.lat) * i / n, lon = from.lon + (to.lon - from.lon) * i / n;
			add(pts, east >= north ? new double[] {last[0], lon} : new double[] {lat, last[1]});
			add(pts, new double[] {lat, lon});
		}
		return pts;
	}

	/** adds a point unless it is where the last one is; a point on the line of the last step replaces its end */
	static void add(List<double[]> pts, double[] p) {
		double[] last = pts.get(pts.size() - 1);
		if (Gazetteer.distance(last[0], last[1], p[0], p[1]) < 1) return;
		if (pts.size() > 1) {
			double[] before = pts.get(pts.size() - 2);
			double d = Gazetteer.bearing(before[0], before[1], last[0], last[1])
					- Gazetteer.bearing(last[0], last[1], p[0], p[1]);
			if (Math.abs((d + 540) % 360 - 180) < 1) pts.remove(pts.size() - 1);
		}
		pts.add(p);
	}

	/** the street of the gazetteer that comes nearest to the step from a to b, "" when none is near */
	static String street(double[] a, double[] b) {
		String best = "";
		double bestDistance = STREET_NEAR;
		for (Gazetteer.Place p : Gazetteer.PLACES) {
			if (p.street.isEmpty()) continue;
			for (int k = 0; k <= 10; k++) {
				double d = Gazetteer.distance(a[0] + (b[0] - a[0]) * k / 10, a[1] + (b[1] - a[1]) * k / 10, p.lat, p.lon);
				if (d < bestDistance) {
					bestDistance = d;
					best = p.street;
				}
			}
		}
		return best;
	}

	static String location(String tag, double[] p) {
		return String.format(Locale.ROOT, "<%s><lat>%.6f</lat><lng>%.6f</lng></%s>", tag, p[0], p[1], tag);
	}

	static String value(String tag, long value, String text) {
		return "<" + tag + "><value>" + value + "</value><text>" + text + "</text></" + tag + ">";
	}

	/** "45 м", "0,5 км", "12 км" */
	static String distance(double m) {
		if (m < 100) return Math.round(m) + " м";
		if (m < 10000) return String.format(Locale.ROOT, "%.1f км", m / 1000).replace('.', ',');
		return Math.round(m / 1000) + " км";
	}

	/** "1 мин.", "1 ч. 5 мин.", "2 дн. 3 ч." */
	static String time(long seconds) {
		long min = Math.max(1, Math.round(seconds / 60.0)), h = min / 60, d = h / 24;
		if (h == 0) return min + " мин.";
		if (d == 0) return h + " ч." + (min % 60 == 0 ? "" : " " + min % 60 + " мин.");
		return d + " дн." + (h % 24 == 0 ? "" : " " + h % 24 + " ч.");
	}
}
