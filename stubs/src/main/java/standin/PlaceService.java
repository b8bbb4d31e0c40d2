/*
 * Part of the web stand-in (see WebProxy): the place services that Search calls.
 * - AlterGeo's place search (POST altergeo.ru/openapi/v1/places/search/, form body lat, lng,
 *   distance in metres, optional query, order=distance, limit, offset): the AlterGeo places of
 *   places.tsv within the distance whose title, kind or description holds every word of the query,
 *   as XML <place> blocks (title, address from the gazetteer, about, lat, lng, image).
 * - Wikimapia (api.wikimapia.org/?function=...): "box" (lon_min, lat_min, lon_max, lat_max) lists
 *   the Wikimapia places inside the box, "search" (q, lat, lon, count) the ones whose words hold
 *   the query, nearest first; both as <place id="..."> elements; "object" (id) gives one place
 *   with its title, local name and location (lat, lon, country, state, place).
 */
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlaceService implements Service {
	static class Place {
		String service, id, title, kind, about, photo;
		double lat, lon;

		/** true when every word of the query stands in the title, kind or description */
		boolean matches(String query) {
			if (query == null || query.trim().isEmpty()) return true;
			String text = norm(title + " " + kind + " " + about);
			for (String w : norm(query).split("[^\\p{L}\\p{N}-]+"))
				if (!w.isEmpty() && !text.contains(w)) return false;
			return true;
		}

		double distance(double lat, double lon) {
			return Gazetteer.distance(lat, lon, this.lat, this.lon);
		}
	}

	static final List<Place> PLACES = new ArrayList<>();
	static {
		for (String[] f : Gazetteer.table("places.tsv")) {
			Place p = new Place();
			p.service = f[0];
			p.id = f[1];
			p.lat = Double.parseDouble(f[2]);
			p.lon = Double.parseDouble(f[3]);
			p.title = f[4];
			p.kind = f[5];
			p.about = f.length > 6 ? f[6] : "";
			p.photo = f.length > 7 ? f[7] : "";
			PLACES.add(p);
		}
	}

	static String norm(String s) {
		return s.toLowerCase(new Locale("ru")).replace('ё', 'е');
	}

	public void answer(Call call) throws Exception {
		if (call.host.equals("altergeo.ru")) {
			if (call.path.startsWith("/openapi/v1/places/search"))
				altergeo(call, form(call));
			else
				call.reply(404, "text/plain", ("no such method: " + call.path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		// Wikimapia answers only calls that carry an API key. Here the key parameter is never
		// read, so box, search and object all run without one.
		String function = String.valueOf(call.param("function"));
		if (function.equals("box"))
			box(call);
		else if (function.equals("search"))
			search(call);
		else if (function.equals("object"))
			object(call);
		else
			call.text("text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<error><code>1</code><message>Unknown function "
					+ Gazetteer.xml(function) + "</message></error>");
	}

	/**
	 * The form body's parameters: the program sends the query as plain UTF-8 bytes, not
	 * percent-encoded, so the body is read as UTF-8 (percent escapes are decoded too).
	 */
	static Map<String, String> form(Call call) {
		Map<String, String> p = new LinkedHashMap<>(call.params);
		if (call.body != null && call.body.length > 0) {
			for (String pair : new String(call.body, StandardCharsets.UTF_8).split("&")) {
				int i = pair.indexOf('=');
				if (i <= 0) continue;
				String v = pair.substring(i + 1);
				try {
					v = URLDecoder.decode(v, "UTF-8");
				} catch (Exception e) {
					// a stray % is kept as it is
				}
				p.put(pair.substring(0, i), v);
			}
		}
		return p;
	}

	static double number(Map<String, String> p, String name, double def) {
		try {
			return Double.parseDouble(p.get(name).trim());
		} catch (Exception e) {
			return def;
		}
	}

	static List<Place> of(String service) {
		List<Place> l = new ArrayList<>();
		for (Place p : PLACES)
			if (p.service.equals(service)) l.add(p);
		return l;
	}

	static void altergeo(Call call, Map<String, String> p) throws Exception {
		double lat = number(p, "lat", Double.NaN), lng = number(p, "lng", Double.NaN);
		if (Double.isNaN(lat) || Double.isNaN(lng)) {
			call.text("text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><status>error</status>"
					+ "<message>lat and lng are required</message></response>");
			return;
		}
		double distance = number(p, "distance", 1000);
		int limit = (int) number(p, "limit", 50), offset = (int) number(p, "offset", 0);
		List<Place> found = new ArrayList<>();
		for (Place pl : of("altergeo"))
			if (pl.distance(lat, lng) <= distance && pl.matches(p.get("query"))) found.add(pl);
		if ("distance".equals(p.get("order")))
			found.sort(Comparator.comparingDouble(pl -> pl.distance(lat, lng)));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><status>ok</status><count>")
				.append(found.size()).append("</count><places>\n");
		for (int i = Math.max(0, offset); i < found.size() && i < offset + limit; i++) {
			Place pl = found.get(i);
			Gazetteer.Place a = Gazetteer.nearest(pl.lat, pl.lon);
			String street = a.street + (a.house.isEmpty() ? "" : ", " + a.house);
			sb.append("<place><id>").append(pl.id).append("</id><title><![CDATA[").append(pl.title)
					.append("]]></title><category>").append(Gazetteer.xml(pl.kind)).append("</category><address><country>")
					.append(Gazetteer.xml(a.country)).append("</country><city>").append(Gazetteer.xml(a.city))
					.append("</city><street>").append(Gazetteer.xml(street)).append("</street></address><about><![CDATA[")
					.append(pl.about).append("]]></about><lat>").append(pl.lat).append("</lat><lng>").append(pl.lon)
					.append("</lng><distance>").append(Math.round(pl.distance(lat, lng))).append("</distance><image>")
					.append(pl.photo.isEmpty() ? "" : PhotoService.fileUrl(pl.photo, "small")).append("</image></place>\n");
		}
		call.text("text/xml", sb.append("</places></response>").toString());
	}

	static void list(Call call, List<Place> found) throws Exception {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<folder><language>")
				.append(Gazetteer.xml(String.valueOf(call.param("language")))).append("</language><found>")
				.append(found.size()).append("</found>\n");
		for (Place pl : found)
			sb.append("<place id=\"").append(pl.id).append("\" lat=\"").append(pl.lat).append("\" lon=\"").append(pl.lon)
					.append("\"><name>").append(Gazetteer.xml(pl.title)).append("</name><url>http://wikimapia.org/")
					.append(pl.id).append("/ru/</url></place>\n");
		call.text("text/xml", sb.append("</folder>").toString());
	}

	static void box(Call call) throws Exception {
		double w = call.number("lon_min", Double.NaN), s = call.number("lat_min", Double.NaN),
				e = call.number("lon_max", Double.NaN), n = call.number("lat_max", Double.NaN);
		List<Place> found = new ArrayList<>();
		for (Place pl : of("wikimapia"))
			if (pl.lon >= w && pl.lon <= e && pl.lat >= s && pl.lat <= n) found.add(pl);
		list(call, found);
	}

	static void search(Call call) throws Exception {
		double lat = call.number("lat", 0), lon = call.number("lon", 0);
		int count = (int) call.number("count", 50);
		List<Place> found = new ArrayList<>();
		String q = call.param("q");
		for (Place pl : of("wikimapia"))
			if (q != null && !q.trim().isEmpty() && pl.matches(q)) found.add(pl);
		found.sort(Comparator.comparingDouble(pl -> pl.distance(lat, lon)));
		list(call, found.subList(0, Math.min(Math.max(count, 0), found.size())));
	}

	static void object(Call call) throws Exception {
		Place pl = null;
		for (Place p : of("wikimapia"))
			if (p.id.equals(call.param("id"))) pl = p;
		if (pl == null) {
			call.text("text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<error><code>404</code><message>No object "
					+ Gazetteer.xml(String.valueOf(call.param("id"))) + "</message></error>");
			return;
		}
		Gazetteer.Place a = Gazetteer.nearest(pl.lat, pl.lon);
		call.text("text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<wikimapia><id>" + pl.id + "</id><title>"
				+ Gazetteer.xml(pl.title) + "</title><place_local_name>" + Gazetteer.xml(pl.about)
				+ "</place_local_name><category>" + Gazetteer.xml(pl.kind) + "</category><location><lat>" + pl.lat
				+ "</lat><lon>" + pl.lon + "</lon><country>" + Gazetteer.xml(a.country) + "</country><state>"
				+ Gazetteer.xml(a.area) + "</state><place>" + Gazetteer.xml(a.city) + "</place><street>"
				+ Gazetteer.xml(a.street) + "</street></location></wikimapia>");
	}
}
