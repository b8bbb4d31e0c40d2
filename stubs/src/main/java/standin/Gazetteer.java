/* Part of the web stand-in (see WebProxy): the places it knows, from gazetteer.tsv. */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Gazetteer {
	public static class Place {
		public double lat, lon;
		public int elevation;
		public String country, area, city, street, house;

		/** "Россия, Москва, Тверская улица, 1" (the area is left out where it is the city) */
		public String address() {
			StringBuilder sb = new StringBuilder(country);
			if (!area.equals(city)) sb.append(", ").append(area);
			sb.append(", ").append(city);
			if (!street.isEmpty()) sb.append(", ").append(street);
			if (!house.isEmpty()) sb.append(", ").append(house);
			return sb.toString();
		}
	}

	static final List<Place> PLACES = new ArrayList<>();
	static {
		for (String[] f : table("gazetteer.tsv")) {
			Place p = new Place();
			p.lat = Double.parseDouble(f[0]);
			p.lon = Double.parseDouble(f[1]);
			p.elevation = Integer.parseInt(f[2]);
			p.country = f[3];
			p.area = f[4];
			p.city = f[5];
			p.street = f.length > 6 ? f[6] : "";
			p.house = f.length > 7 ? f[7] : "";
			PLACES.add(p);
		}
	}

	/** The rows of a tab-separated data file beside this class, comments left out. */
	public static List<String[]> table(String name) {
		List<String[]> rows = new ArrayList<>();
		try (InputStream in = Gazetteer.class.getResourceAsStream(name)) {
			BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			for (String l; (l = r.readLine()) != null;)
				if (!l.startsWith("#") && !l.trim().isEmpty()) rows.add(l.split("\t", -1));
		} catch (IOException e) {
			throw new IllegalStateException(name, e);
		}
		return rows;
	}

	/** words that say what kind of place a name is, and so need not match */
	static final Set<String> KINDS = new HashSet<>(Arrays.asList("ул", "улица", "г", "город", "д", "дом",
			"пр", "проспект", "пл", "площадь", "россия"));

	static Set<String> words(String s) {
		Set<String> w = new HashSet<>();
		for (String t : s.toLowerCase().replace('ё', 'е').split("[^\\p{L}\\p{N}-]+"))
			if (!t.isEmpty()) w.add(t);
		return w;
	}

	/**
	 * The place an address names: every word of the query must stand in the place's address (words
	 * such as "улица" aside); of those, the least specific one. Null when none fits.
	 */
	public static Place find(String query) {
		Set<String> q = words(query);
		q.removeAll(KINDS);
		if (q.isEmpty()) return null;
		Place best = null;
		int bestSize = Integer.MAX_VALUE;
		for (Place p : PLACES) {
			Set<String> w = words(p.address());
			if (w.containsAll(q) && w.size() < bestSize) {
				best = p;
				bestSize = w.size();
			}
		}
		return best;
	}

	/** The place nearest to a point (the most specific one where several stand equally near). */
	public static Place nearest(double lat, double lon) {
		Place best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Place p : PLACES) {
			double d = distance(lat, lon, p.lat, p.lon) - (p.street.isEmpty() ? 0 : 1e-3);
			if (d < bestDistance) {
				best = p;
				bestDistance = d;
			}
		}
		return best;
	}

	/** metres between two points (haversine) */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** initial bearing in degrees 0..360 from the first point to the second */
	public static double bearing(double lat1, double lon1, double lat2, double lon2) {
		double f1 = Math.toRadians(lat1), f2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
		double y = Math.sin(dl) * Math.cos(f2);
		double x = Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl);
		return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
