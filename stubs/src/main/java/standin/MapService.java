/*
 * Part of the web stand-in (see WebProxy): stands in for the map images the program loads:
 * - Google static maps: maps.google.com/staticmap?center=lat,lon&zoom=&size=WxH&maptype=&format=
 *   &markers=lat,lon[,style]|...&path=...; without center or zoom the view fits the markers/path;
 * - Yandex static maps: static-maps.yandex.ru/1.x/?ll=lon,lat&z=&size=W,H&l=map|pmap|sat[,skl|pskl]
 *   [,trf]&pt=lon,lat[,style]~...&pl=[c:RRGGBBAA,w:N,]lon,lat,lon,lat...~...; without ll or z the view
 *   fits the points and polylines;
 * - OpenStreetMap tiles tile.openstreetmap.org/z/x/y.png and Yahoo tiles us.maps2.yimg.com/...?x=&y=&z=
 *   &t=m|a|h (256x256, the program numbers both as slippy-map tiles);
 * - Nokia Ovi map images m.ovi.me/?c=lat,lon&w=&h=&z=&t=0..3.
 * Each answer is a picture drawn in Web-Mercator (256 pixels a tile) of the requested size, centre,
 * zoom and type: a background whose colour is the type's (maptypes.tsv), a grid at round
 * coordinates with their labels, the gazetteer's places with their names (types with place names),
 * the markers and polylines the request names at their positions, and the centre's coordinates. PNG,
 * or JPEG where the request asks for it (Google format=jpg/jpeg, Yandex sat, Ovi).
 */
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

public class MapService implements Service {
	/** One picture to draw. */
	static class View {
		int w, h, zoom;
		/** the centre in world pixels at this zoom */
		double cx, cy;
		String service, type, caption;
		int background;
		boolean photo, names, traffic, jpeg;
		/** colour of the place names (Yandex's people's layer has its own) */
		Color nameColor;
		List<Mark> marks = new ArrayList<>();
		List<Line> lines = new ArrayList<>();
	}

	static class Mark {
		double lat, lon;
		Color color = new Color(0xD02020);
		String label = "";
	}

	static class Line {
		List<double[]> points = new ArrayList<>(); // {lat, lon}
		Color color = new Color(0x0000FF);
		float width = 5;
	}

	static class BadRequest extends Exception {
		BadRequest(String s) {
			super(s);
		}
	}

	public void answer(Call call) throws Exception {
		View v;
		try {
			if (call.host.equals("maps.google.com")) v = google(call);
			else if (call.host.equals("static-maps.yandex.ru")) v = yandex(call);
			else if (call.host.equals("tile.openstreetmap.org")) v = osm(call);
			else if (call.host.equals("us.maps2.yimg.com")) v = yahoo(call);
			else v = ovi(call);
		} catch (BadRequest e) {
			call.reply(400, "text/plain; charset=utf-8", e.getMessage().getBytes("UTF-8"));
			return;
		}
		// Unlike the real services, which return map imagery, draw paints a flat or shaded
		// background, a coordinate grid, gazetteer names, the request's markers and lines, and a
		// caption with the centre's coordinates, zoom and type.
		byte[] picture = encode(draw(v), v.jpeg);
		call.reply(200, v.jpeg ? "image/jpeg" : "image/png", picture);
	}

	// ---- the requests ----

	static View google(Call call) throws BadRequest {
		View v = new View();
		size(v, call.param("size"), "x", -1, -1);
		String type = call.param("maptype") == null ? "roadmap" : call.param("maptype");
		type(v, "google", type, type);
		String f = String.valueOf(call.param("format")).toLowerCase(Locale.ROOT);
		v.jpeg = f.startsWith("jpg") || f.startsWith("jpeg");
		Mark style = new Mark();
		for (String item : items(call.param("markers"), "\\|")) {
			if (item.indexOf(':') >= 0) { // the newer form: color:red|label:A|lat,lon|...
				String[] kv = item.split(":", 2);
				if (kv[0].equals("color")) style.color = color(kv[1], style.color);
				if (kv[0].equals("label")) style.label = kv[1];
				continue;
			}
			String[] p = item.split(",");
			Mark m = new Mark();
			m.lat = number(p[0], "markers");
			m.lon = number(p.length > 1 ? p[1] : "", "markers");
			m.color = style.color;
			m.label = style.label;
			if (p.length > 2) googleStyle(m, p[2]); // the older form: lat,lon,{size}{color}{letter}
			v.marks.add(m);
		}
		if (call.param("path") != null) {
			Line l = new Line();
			for (String item : items(call.param("path"), "\\|")) {
				if (item.indexOf(':') >= 0) {
					for (String s : item.split(",")) {
						String[] kv = s.split(":", 2);
						if (kv[0].equals("weight")) l.width = (float) number(kv[1], "path");
						if (kv[0].equals("color") || kv[0].equals("rgb") || kv[0].equals("rgba")) l.color = color(kv[1], l.color);
					}
				} else {
					String[] p = item.split(",");
					l.points.add(new double[] {number(p[0], "path"), number(p.length > 1 ? p[1] : "", "path")});
				}
			}
			v.lines.add(l);
		}
		double[] centre = null;
		String c = call.param("center");
		if (c != null && !c.trim().isEmpty()) {
			String[] p = c.split(",");
			if (p.length == 2 && p[0].trim().matches("-?[0-9.]+") && p[1].trim().matches("-?[0-9.]+"))
				centre = new double[] {number(p[0], "center"), number(p[1], "center")};
			else { // an address
				// Unlike Google, which geocodes any address, an address centre here is looked up
				// only in the gazetteer, and one it does not hold gives a 400.
				Gazetteer.Place place = Gazetteer.find(c);
				if (place == null) throw new BadRequest("center not found: " + c);
				centre = new double[] {place.lat, place.lon};
			}
		}
		view(v, centre, call.param("zoom"), 21);
		return v;
	}

	static View yandex(Call call) throws BadRequest {
		View v = new View();
		size(v, call.param("size"), ",", 600, 450);
		String l = call.param("l");
		if (l == null || l.trim().isEmpty()) throw new BadRequest("l is missing");
		String base = null;
		for (String layer : l.split(",")) {
			if (layer.equals("map") || layer.equals("pmap") || layer.equals("sat")) base = base == null ? layer : base;
			else if (!layer.equals("skl") && !layer.equals("pskl") && !layer.equals("trf"))
				throw new BadRequest("unknown layer: " + layer);
		}
		type(v, "yandex", base == null ? "map" : base, l);
		if (base == null) v.background = 0xC8C8C8; // overlays without a base layer
		for (String layer : l.split(",")) {
			if (layer.equals("skl")) v.names = true;
			if (layer.equals("pskl")) {
				v.names = true;
				v.nameColor = new Color(0x7A2E9A);
			}
			if (layer.equals("trf")) v.traffic = true;
		}
		v.jpeg = "sat".equals(base);
		for (String item : items(call.param("pt"), "~")) {
			String[] p = item.split(",");
			Mark m = new Mark();
			m.lon = number(p[0], "pt");
			m.lat = number(p.length > 1 ? p[1] : "", "pt");
			m.color = new Color(0x2060D0);
			if (p.length > 2) yandexStyle(m, p[2]);
			v.marks.add(m);
		}
		for (String item : items(call.param("pl"), "~")) {
			Line line = new Line();
			line.color = new Color(0x00, 0x00, 0xFF, 0xA0);
			String[] p = item.split(",");
			List<String> numbers = new ArrayList<>();
			for (String s : p) {
				if (s.startsWith("c:")) line.color = color(s.substring(2), line.color);
				else if (s.startsWith("w:")) line.width = (float) number(s.substring(2), "pl");
				else if (s.indexOf(':') < 0) numbers.add(s);
			}
			if (numbers.size() % 2 != 0) throw new BadRequest("pl needs lon,lat pairs");
			for (int i = 0; i < numbers.size(); i += 2)
				line.points.add(new double[] {number(numbers.get(i + 1), "pl"), number(numbers.get(i), "pl")});
			v.lines.add(line);
		}
		double[] centre = null;
		if (call.param("ll") != null) {
			String[] p = call.param("ll").split(",");
			if (p.length != 2) throw new BadRequest("ll needs lon,lat");
			centre = new double[] {number(p[1], "ll"), number(p[0], "ll")};
		}
		view(v, centre, call.param("z"), 17);
		return v;
	}

	static View osm(Call call) throws BadRequest {
		String[] p = call.path.replaceAll("\\.png$", "").split("/"); // "", z, x, y
		if (p.length != 4 || !call.path.endsWith(".png")) throw new BadRequest("not a tile: " + call.path);
		return tile("osm", "*", "OSM", (int) number(p[1], "z"), (int) number(p[2], "x"), (int) number(p[3], "y"));
	}

	static View yahoo(Call call) throws BadRequest {
		String t = call.param("t") == null ? "m" : call.param("t");
		return tile("yahoo", t, "Yahoo " + t, (int) call.number("z", -1), (int) call.number("x", -1), (int) call.number("y", -1));
	}

	static View tile(String service, String type, String caption, int z, int x, int y) throws BadRequest {
		if (z < 0 || z > 21 || x < 0 || y < 0 || x >= 1 << z || y >= 1 << z)
			throw new BadRequest("no such tile: " + z + "/" + x + "/" + y);
		View v = new View();
		v.w = v.h = 256;
		v.zoom = z;
		v.cx = x * 256 + 128;
		v.cy = y * 256 + 128;
		type(v, service, type, caption);
		return v;
	}

	static View ovi(Call call) throws BadRequest {
		View v = new View();
		size(v, (int) call.number("w", 240) + "x" + (int) call.number("h", 240), "x", -1, -1);
		String t = call.param("t") == null ? "0" : call.param("t");
		type(v, "ovi", t, "Ovi t=" + t);
		v.jpeg = !"0".equals(call.param("f"));
		String c = call.param("c");
		if (c == null) throw new BadRequest("c is missing");
		String[] p = c.split(",");
		view(v, new double[] {number(p[0], "c"), number(p.length > 1 ? p[1] : "", "c")}, call.param("z"), 20);
		return v;
	}

	// ---- parts of a request ----

	static void size(View v, String size, String sep, int w, int h) throws BadRequest {
		if (size != null) {
			String[] p = size.split(sep);
			if (p.length != 2) throw new BadRequest("bad size: " + size);
			w = (int) number(p[0], "size");
			h = (int) number(p[1], "size");
		}
		// Google and Yandex cap their static images well below the 2048 pixels a side allowed here
		// (640 by 640 and 650 by 450), so some sizes they would refuse are drawn here.
		if (w < 1 || h < 1 || w > 2048 || h > 2048) throw new BadRequest("bad size: " + size);
		v.w = w;
		v.h = h;
	}

	/** the type's colours from maptypes.tsv (its own row, or the service's row "*") */
	static void type(View v, String service, String type, String caption) throws BadRequest {
		String[] row = null;
		for (String[] r : Gazetteer.table("maptypes.tsv"))
			if (r[0].equals(service) && (r[1].equals(type) || r[1].equals("*") && row == null)) row = r;
		if (row == null) throw new BadRequest("unknown map type: " + type);
		v.service = service;
		v.type = type;
		v.caption = caption;
		v.background = Integer.parseInt(row[2], 16);
		v.photo = row[3].equals("photo");
		v.names = row[4].equals("1");
		v.nameColor = v.photo ? Color.WHITE : new Color(0x202020);
	}

	static List<String> items(String value, String sep) {
		List<String> r = new ArrayList<>();
		if (value != null)
			for (String s : value.split(sep))
				if (!s.trim().isEmpty()) r.add(s.trim());
		return r;
	}

	static double number(String s, String what) throws BadRequest {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			throw new BadRequest("bad " + what + ": " + s);
		}
	}

	static final String[][] COLORS = {{"black", "000000"}, {"brown", "8B4513"}, {"green", "20A020"},
			{"purple", "8020C0"}, {"yellow", "F0D000"}, {"blue", "2050E0"}, {"gray", "808080"},
			{"orange", "F08000"}, {"red", "D02020"}, {"white", "FFFFFF"}};

	/** a colour name of the list, or 0xRRGGBB / 0xRRGGBBAA / RRGGBBAA */
	static Color color(String s, Color def) {
		for (String[] c : COLORS)
			if (s.equals(c[0])) return new Color(Integer.parseInt(c[1], 16));
		try {
			String hex = s.startsWith("0x") ? s.substring(2) : s;
			if (hex.length() == 6) return new Color(Integer.parseInt(hex, 16));
			if (hex.length() == 8) {
				long x = Long.parseLong(hex, 16);
				return new Color((int) (x >> 24) & 255, (int) (x >> 16) & 255, (int) (x >> 8) & 255, (int) x & 255);
			}
		} catch (NumberFormatException e) {
		}
		return def;
	}

	/** Google's older marker style: {tiny|mid|small}{color}{letter or digit} */
	static void googleStyle(Mark m, String s) {
		s = s.replaceFirst("^(tiny|mid|small)", "");
		for (String[] c : COLORS)
			if (s.startsWith(c[0])) {
				m.color = new Color(Integer.parseInt(c[1], 16));
				s = s.substring(c[0].length());
			}
		if (s.length() == 1) m.label = s.toUpperCase(Locale.ROOT);
	}

	static final String[][] YANDEX_COLORS = {{"wt", "FFFFFF"}, {"do", "E07000"}, {"or", "F08000"},
			{"dg", "505050"}, {"gr", "808080"}, {"bl", "2050E0"}, {"db", "102080"}, {"gn", "20A020"},
			{"dgn", "106010"}, {"lb", "60A0F0"}, {"nt", "202860"}, {"pn", "F060A0"}, {"rd", "D02020"},
			{"vv", "8020C0"}, {"yw", "F0D000"}, {"org", "F08000"}};

	/** Yandex's point style: pm{color}{size}{number}, pm2{color}{size}{number}, or a colour alone */
	static void yandexStyle(Mark m, String s) {
		s = s.replaceFirst("^pm2?", "");
		String best = "";
		for (String[] c : YANDEX_COLORS)
			if (s.startsWith(c[0]) && c[0].length() > best.length()) {
				best = c[0];
				m.color = new Color(Integer.parseInt(c[1], 16));
			}
		s = s.substring(best.length()).replaceFirst("^(s|m|l)", "");
		if (s.matches("[0-9]{1,3}")) m.label = s;
	}

	// ---- Web-Mercator ----

	static double scale(int zoom) {
		return 256.0 * Math.pow(2, zoom);
	}

	static double worldX(double lon, int zoom) {
		return (lon + 180) / 360 * scale(zoom);
	}

	static double worldY(double lat, int zoom) {
		lat = Math.max(-85.0511, Math.min(85.0511, lat));
		double r = Math.toRadians(lat);
		return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * scale(zoom);
	}

	static double lon(double worldX, int zoom) {
		return worldX / scale(zoom) * 360 - 180;
	}

	static double lat(double worldY, int zoom) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / scale(zoom)))));
	}

	/**
	 * Sets the centre and zoom: those of the request, and where either is missing, the view that fits
	 * the markers and polylines (the largest zoom up to max at which they all lie inside, 24 pixels
	 * from the edges).
	 */
	static void view(View v, double[] centre, String zoom, int max) throws BadRequest {
		List<double[]> points = new ArrayList<>();
		for (Mark m : v.marks) points.add(new double[] {m.lat, m.lon});
		for (Line l : v.lines) points.addAll(l.points);
		if (zoom != null) {
			v.zoom = (int) number(zoom, "zoom");
			if (v.zoom < 0 || v.zoom > max) throw new BadRequest("bad zoom: " + zoom);
		}
		if (centre == null && points.isEmpty()) throw new BadRequest("no centre and nothing to show");
		if (zoom != null && centre != null) {
			v.cx = worldX(centre[1], v.zoom);
			v.cy = worldY(centre[0], v.zoom);
			return;
		}
		int from = zoom != null ? v.zoom : points.size() > 1 ? Math.min(max, 17) : Math.min(max, 15);
		int to = zoom != null ? v.zoom : 0;
		for (int z = from; z >= to; z--) {
			double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
			for (double[] p : points) {
				minX = Math.min(minX, worldX(p[1], z));
				maxX = Math.max(maxX, worldX(p[1], z));
				minY = Math.min(minY, worldY(p[0], z));
				maxY = Math.max(maxY, worldY(p[0], z));
			}
			v.zoom = z;
			v.cx = centre != null ? worldX(centre[1], z) : (minX + maxX) / 2;
			v.cy = centre != null ? worldY(centre[0], z) : (minY + maxY) / 2;
			int margin = 24;
			if (points.isEmpty() || minX >= v.cx - v.w / 2.0 + margin && maxX <= v.cx + v.w / 2.0 - margin
					&& minY >= v.cy - v.h / 2.0 + margin && maxY <= v.cy + v.h / 2.0 - margin)
				return;
		}
	}

	// ---- the picture ----

	static BufferedImage draw(View v) {
		BufferedImage img = new BufferedImage(v.w, v.h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		double left = v.cx - v.w / 2.0, top = v.cy - v.h / 2.0, world = scale(v.zoom);
		g.setColor(new Color(v.background));
		g.fillRect(0, 0, v.w, v.h);
		if (v.photo) { // fields: shades fixed to 16-pixel world cells, so that neighbouring tiles join
			for (long cy = (long) Math.floor(top / 16); cy * 16 < top + v.h; cy++)
				for (long cx = (long) Math.floor(left / 16); cx * 16 < left + v.w; cx++) {
					long hash = (cx * 73856093L) ^ (cy * 19349663L) ^ (v.zoom * 83492791L);
					int d = (int) ((hash >>> 3) % 25) - 12;
					g.setColor(shade(v.background, d));
					g.fillRect((int) Math.round(cx * 16 - left), (int) Math.round(cy * 16 - top), 16, 16);
				}
		}
		g.setColor(new Color(0x606060)); // beyond the world's north and south edges
		if (top < 0) g.fillRect(0, 0, v.w, (int) Math.ceil(-top));
		if (top + v.h > world) g.fillRect(0, (int) Math.floor(world - top), v.w, v.h);
		grid(g, v, left, top);
		// Place names come only from the gazetteer's rows, so any area it lacks shows no names,
		// unlike the real map layers.
		if (v.names) places(g, v, left, top);
		// For trf only a legend is drawn; the real Yandex traffic layer colours the roads
		// themselves.
		if (v.traffic) traffic(g, v);
		for (Line l : v.lines) {
			Path2D.Double path = new Path2D.Double();
			for (int i = 0; i < l.points.size(); i++) {
				double x = worldX(l.points.get(i)[1], v.zoom) - left, y = worldY(l.points.get(i)[0], v.zoom) - top;
				if (i == 0) path.moveTo(x, y);
				else path.lineTo(x, y);
			}
			g.setColor(l.color);
			g.setStroke(new BasicStroke(l.width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
			g.draw(path);
		}
		g.setStroke(new BasicStroke(1));
		for (Mark m : v.marks) marker(g, m, (int) Math.round(worldX(m.lon, v.zoom) - left), (int) Math.round(worldY(m.lat, v.zoom) - top));
		// the centre: a cross, and its coordinates, the zoom and the type along the bottom
		int mx = v.w / 2, my = v.h / 2;
		g.setColor(v.photo ? Color.WHITE : Color.BLACK);
		g.drawLine(mx - 6, my, mx + 6, my);
		g.drawLine(mx, my - 6, mx, my + 6);
		String text = String.format(Locale.ROOT, "%.5f, %.5f  z%d  %s", lat(v.cy, v.zoom), normal(lon(v.cx, v.zoom)), v.zoom, v.caption);
		g.setColor(new Color(255, 255, 255, 190));
		g.fillRect(0, v.h - 14, v.w, 14);
		text(g, text, 3, v.h - 3, Color.BLACK, 10, Font.PLAIN);
		g.dispose();
		return img;
	}

	static Color shade(int rgb, int d) {
		int r = clamp((rgb >> 16 & 255) + d), gr = clamp((rgb >> 8 & 255) + d * 3 / 2), b = clamp((rgb & 255) + d / 2);
		return new Color(r, gr, b);
	}

	static int clamp(int c) {
		return Math.max(0, Math.min(255, c));
	}

	static double normal(double lon) {
		return ((lon + 180) % 360 + 360) % 360 - 180;
	}

	static final double[] STEPS = {30, 20, 10, 5, 2, 1, 0.5, 0.2, 0.1, 0.05, 0.02, 0.01, 0.005, 0.002, 0.001,
			0.0005, 0.0002, 0.0001, 0.00005, 0.00002, 0.00001, 0.000005, 0.000002, 0.000001};

	/** lines at round latitudes and longitudes, at least 60 pixels apart, labelled */
	static void grid(Graphics2D g, View v, double left, double top) {
		double step = STEPS[0];
		for (double s : STEPS)
			if (s / 360 * scale(v.zoom) >= 60) step = s;
		int decimals = Math.max(0, BigDecimal.valueOf(step).stripTrailingZeros().scale());
		Color line = v.photo ? new Color(255, 255, 255, 110) : new Color(0, 0, 0, 60);
		Color label = v.photo ? new Color(0xF0F0F0) : new Color(0x505050);
		g.setStroke(new BasicStroke(1));
		double west = lon(left, v.zoom), east = lon(left + v.w, v.zoom);
		for (long i = (long) Math.ceil(west / step); i * step <= east; i++) {
			int x = (int) Math.round(worldX(i * step, v.zoom) - left);
			g.setColor(line);
			g.drawLine(x, 0, x, v.h);
			text(g, String.format(Locale.ROOT, "%." + decimals + "f°", normal(i * step)), x + 2, 10, label, 9, Font.PLAIN);
		}
		double north = lat(Math.max(0, top), v.zoom), south = lat(Math.min(scale(v.zoom), top + v.h), v.zoom);
		for (long i = (long) Math.ceil(south / step); i * step <= north; i++) {
			int y = (int) Math.round(worldY(i * step, v.zoom) - top);
			g.setColor(line);
			g.drawLine(0, y, v.w, y);
			if (y > 24) // below the longitudes' labels
				text(g, String.format(Locale.ROOT, "%." + decimals + "f°", i * step), 2, y - 2, label, 9, Font.PLAIN);
		}
	}

	/** the gazetteer's towns, and at larger zooms its streets and houses, with their names */
	static void places(Graphics2D g, View v, double left, double top) {
		for (Gazetteer.Place p : Gazetteer.PLACES) {
			boolean town = p.street.isEmpty(), street = !town && p.house.isEmpty();
			if (!town && !(street && v.zoom >= 13) && !(!street && v.zoom >= 16)) continue;
			int x = (int) Math.round(worldX(p.lon, v.zoom) - left), y = (int) Math.round(worldY(p.lat, v.zoom) - top);
			if (x < 0 || y < 0 || x >= v.w || y >= v.h) continue;
			g.setColor(v.nameColor);
			int r = town ? 4 : 2;
			g.fillOval(x - r, y - r, 2 * r, 2 * r);
			String name = town ? p.city : street ? p.street : p.street + ", " + p.house;
			text(g, name, x + r + 2, y + 4, v.nameColor, town ? 12 : 10, town ? Font.BOLD : Font.PLAIN);
		}
	}

	/** the traffic layer's legend: green, yellow and red in the top right corner */
	static void traffic(Graphics2D g, View v) {
		int[] colors = {0x30B030, 0xF0C000, 0xE02020};
		for (int i = 0; i < 3; i++) {
			g.setColor(new Color(colors[i]));
			g.fillOval(v.w - 16 - i * 14, 16, 11, 11);
		}
		text(g, "Пробки", v.w - 90, 26, v.photo ? Color.WHITE : Color.BLACK, 10, Font.BOLD);
	}

	/** a pin whose point is at x, y, with its label */
	static void marker(Graphics2D g, Mark m, int x, int y) {
		Polygon p = new Polygon(new int[] {x, x - 6, x + 6}, new int[] {y, y - 14, y - 14}, 3);
		g.setColor(m.color);
		g.fillPolygon(p);
		g.fillOval(x - 8, y - 26, 16, 16);
		g.setColor(Color.BLACK);
		g.drawOval(x - 8, y - 26, 16, 16);
		if (!m.label.isEmpty()) {
			Color c = (m.color.getRed() + m.color.getGreen() + m.color.getBlue()) > 500 ? Color.BLACK : Color.WHITE;
			text(g, m.label, x - 3 * m.label.length(), y - 14, c, 10, Font.BOLD);
		}
	}

	/** Draws a text; without fonts on the machine the picture comes without it. */
	static void text(Graphics2D g, String s, int x, int y, Color c, int size, int style) {
		try {
			g.setFont(new Font(Font.SANS_SERIF, style, size));
			g.setColor(c);
			g.drawString(s, x, y);
		} catch (Throwable t) {
		}
	}

	static byte[] encode(BufferedImage img, boolean jpeg) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, jpeg ? "jpeg" : "png", out);
		return out.toByteArray();
	}
}
