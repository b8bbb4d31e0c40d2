/*
 * Part of the web stand-in (see WebProxy): Panoramio's photos.
 * - The photo list (www.panoramio.com/map/get_panoramas.php?set=..&from=..&to=..&minx=..&miny=..
 *   &maxx=..&maxy=..&size=..): the photos of photos.tsv inside the box, entries from..to, as
 *   Panoramio's JSON (count, photos with photo_id, photo_title, photo_url, photo_file_url,
 *   longitude, latitude, width, height, upload_date, owner_id, owner_name, owner_url; text outside
 *   ASCII as \\uXXXX escapes).
 * - The photo pictures that photo_file_url names (mw2.google.com/mw-panoramio/photos/SIZE/ID.jpg):
 *   a picture drawn for the photo at the size asked for (its aspect from photos.tsv), with a sky,
 *   a skyline and the photo's title, place and owner written on it; JPEG, or PNG for .png.
 */
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class PhotoService implements Service {
	static final String FILE_HOST = "mw2.google.com", FILE_PATH = "/mw-panoramio/photos/";

	static class Photo {
		String id, title, owner, date;
		double lat, lon;
		int width, height;

		/** {width, height} of the picture at a Panoramio size name */
		int[] size(String name) {
			int max;
			switch (name) {
			case "mini_square": return new int[] {32, 32};
			case "square": return new int[] {60, 60};
			case "thumbnail": max = 100; break;
			case "small": max = 240; break;
			case "medium": max = 500; break;
			default: return new int[] {width, height};
			}
			double k = Math.min(1.0, (double) max / Math.max(width, height));
			return new int[] {Math.max(1, (int) Math.round(width * k)), Math.max(1, (int) Math.round(height * k))};
		}
	}

	static final List<Photo> PHOTOS = new ArrayList<>();
	static {
		for (String[] f : Gazetteer.table("photos.tsv")) {
			Photo p = new Photo();
			p.id = f[0];
			p.lat = Double.parseDouble(f[1]);
			p.lon = Double.parseDouble(f[2]);
			p.title = f[3];
			p.width = Integer.parseInt(f[4]);
			p.height = Integer.parseInt(f[5]);
			p.owner = f.length > 6 ? f[6] : "";
			p.date = f.length > 7 ? f[7] : "";
			PHOTOS.add(p);
		}
	}

	static Photo photo(String id) {
		for (Photo p : PHOTOS)
			if (p.id.equals(id)) return p;
		return null;
	}

	/** the address of a photo's picture at a size ("small", "medium", ...) */
	static String fileUrl(String id, String size) {
		return "http://" + FILE_HOST + FILE_PATH + size + "/" + id + ".jpg";
	}

	public void answer(Call call) throws Exception {
		if (call.host.equals(FILE_HOST))
			picture(call);
		else if (call.path.startsWith("/map/get_panoramas"))
			list(call);
		else
			call.reply(404, "text/plain", ("no such page: " + call.path).getBytes(StandardCharsets.UTF_8));
	}

	static void list(Call call) throws Exception {
		double w = call.number("minx", -180), s = call.number("miny", -90), e = call.number("maxx", 180),
				n = call.number("maxy", 90);
		int from = (int) call.number("from", 0), to = (int) call.number("to", 20);
		String size = call.param("size") == null ? "medium" : call.param("size");
		List<Photo> found = new ArrayList<>();
		for (Photo p : PHOTOS)
			if (p.lon >= w && p.lon <= e && p.lat >= s && p.lat <= n) found.add(p);
		StringBuilder sb = new StringBuilder("{\"count\": ").append(found.size()).append(", \"has_more\": ")
				.append(to < found.size()).append(", \"photos\": [");
		for (int i = Math.max(0, from), k = 0; i < found.size() && i < to; i++, k++) {
			Photo p = found.get(i);
			int[] wh = p.size(size);
			sb.append(k > 0 ? ",\n" : "\n").append("{\"photo_id\": ").append(p.id).append(", \"photo_title\": \"")
					.append(json(p.title)).append("\", \"photo_url\": \"http://www.panoramio.com/photo/").append(p.id)
					.append("\", \"photo_file_url\": \"").append(fileUrl(p.id, size)).append("\", \"longitude\": ")
					.append(p.lon).append(", \"latitude\": ").append(p.lat).append(", \"width\": ").append(wh[0])
					.append(", \"height\": ").append(wh[1]).append(", \"upload_date\": \"").append(json(p.date))
					.append("\", \"owner_id\": ").append(Math.abs(p.owner.hashCode() % 100000))
					.append(", \"owner_name\": \"").append(json(p.owner))
					.append("\", \"owner_url\": \"http://www.panoramio.com/user/").append(Math.abs(p.owner.hashCode() % 100000))
					.append("\"}");
		}
		call.text("application/json", sb.append("\n]}").toString());
	}

	/** a JSON string's content, with everything outside printable ASCII as \\uXXXX */
	static String json(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '"' || c == '\\') b.append('\\').append(c);
			else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
			else b.append(c);
		}
		return b.toString();
	}

	static final Pattern FILE = Pattern.compile(".*/([a-z_]+)/([0-9]+)\\.(jpg|jpeg|png)");

	static void picture(Call call) throws Exception {
		Matcher m = FILE.matcher(call.path);
		Photo p = m.matches() && call.path.startsWith(FILE_PATH) ? photo(m.group(2)) : null;
		if (p == null) {
			call.reply(404, "text/plain", ("no such photo: " + call.path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		int[] wh = p.size(m.group(1));
		BufferedImage img = draw(p, wh[0], wh[1]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean png = m.group(3).equals("png");
		ImageIO.write(img, png ? "png" : "jpg", out);
		call.reply(200, png ? "image/png" : "image/jpeg", out.toByteArray());
	}

	/** a picture for the photo: sky, a skyline seeded by the photo's id, the texts at the bottom */
	static BufferedImage draw(Photo p, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		Random r = new Random(p.id.hashCode());
		boolean winter = p.title.toLowerCase().contains("зим");
		Color sky = Color.getHSBColor(0.55f + r.nextFloat() * 0.1f, 0.5f, 0.95f);
		g.setPaint(new GradientPaint(0, 0, sky.darker(), 0, h * 0.7f, sky));
		g.fillRect(0, 0, w, h);
		int horizon = h * 7 / 10;
		g.setColor(winter ? new Color(235, 240, 245) : new Color(90, 130, 70));
		g.fillRect(0, horizon, w, h - horizon);
		// the skyline: houses, towers with roofs and domes
		for (int x = 0; x < w;) {
			int bw = Math.max(4, w / 12 + r.nextInt(Math.max(1, w / 8)));
			int bh = Math.max(4, h / 6 + r.nextInt(Math.max(1, h / 3)));
			Color c = Color.getHSBColor(r.nextFloat() * 0.1f, 0.5f + r.nextFloat() * 0.3f, 0.5f + r.nextFloat() * 0.3f);
			g.setColor(c);
			g.fillRect(x, horizon - bh, bw, bh);
			g.setColor(c.darker());
			if (r.nextInt(3) == 0)
				g.fillOval(x, horizon - bh - bw / 2, bw, bw);
			else
				g.fillPolygon(new int[] {x, x + bw / 2, x + bw}, new int[] {horizon - bh, horizon - bh - bw / 2, horizon - bh}, 3);
			g.setColor(new Color(255, 240, 170));
			for (int wy = horizon - bh + 4; wy + 3 < horizon - 2; wy += 7)
				for (int wx = x + 3; wx + 3 < x + bw - 2; wx += 6)
					g.fillRect(wx, wy, 3, 3);
			x += bw + r.nextInt(Math.max(1, w / 20));
		}
		// the texts on a dark band (without fonts on the machine the picture comes without them)
		try {
			texts(g, p, w, h);
		} catch (Throwable t) {
		}
		g.setColor(Color.WHITE);
		g.setStroke(new BasicStroke(1));
		g.drawRect(0, 0, w - 1, h - 1);
		g.dispose();
		return img;
	}

	static void texts(Graphics2D g, Photo p, int w, int h) {
		int size = Math.max(8, Math.min(w, h) / 14);
		Font big = new Font(Font.SANS_SERIF, Font.BOLD, size), small = new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(7, size * 3 / 4));
		FontMetrics fb = g.getFontMetrics(big), fs = g.getFontMetrics(small);
		int band = fb.getHeight() + 2 * fs.getHeight() + 6;
		g.setColor(new Color(0, 0, 0, 150));
		g.fillRect(0, h - band, w, band);
		g.setColor(Color.WHITE);
		g.setFont(big);
		int y = h - band + 2 + fb.getAscent();
		g.drawString(p.title, 4, y);
		g.setFont(small);
		y += fb.getDescent() + fs.getAscent();
		g.drawString(String.format(java.util.Locale.ROOT, "%.4f, %.4f", p.lat, p.lon), 4, y);
		y += fs.getHeight();
		g.drawString("© " + p.owner + ", " + p.date, 4, y);
	}
}
