/*
 * Part of the web stand-in (see WebProxy): stands in for the Ovi maps junction pictures
 * (m.ovi.me/junction?r=lat,lon&turn=l|r&w=WIDTH): a PNG w pixels wide (and w/2 high) of a
 * crossing, with an arrow that comes from below and turns left (l) or right (r), or goes straight
 * on for any other turn; the street of the gazetteer nearest to r is written on the crossing road.
 */
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

public class JunctionService implements Service {
	public void answer(Call call) throws Exception {
		int w = (int) call.number("w", 240), h = w / 2;
		if (w < 16 || w > 2048) {
			call.reply(400, "text/plain", ("bad width: " + call.param("w")).getBytes("UTF-8"));
			return;
		}
		String turn = String.valueOf(call.param("turn"));
		int dir = turn.equals("l") ? -1 : turn.equals("r") ? 1 : 0;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0xDDE8CC)); // ground
		g.fillRect(0, 0, w, h);
		int road = Math.max(6, w / 8), cx = w / 2, cy = h / 2;
		g.setColor(new Color(0x888888)); // the two roads
		g.fillRect(0, cy - road / 2, w, road);
		g.fillRect(cx - road / 2, 0, road, h);
		g.setColor(Color.WHITE); // their middle lines, dashed
		g.setStroke(new BasicStroke(Math.max(1, w / 120f), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
				new float[] {w / 30f, w / 30f}, 0));
		g.drawLine(0, cy, cx - road / 2, cy);
		g.drawLine(cx + road / 2, cy, w, cy);
		g.drawLine(cx, 0, cx, cy - road / 2);
		g.drawLine(cx, cy + road / 2, cx, h);
		// the arrow: up from the bottom to the crossing, then the way it turns, ending in a head
		int head = Math.max(4, road * 3 / 4), endX = cx + dir * (w / 2 - head - 2), endY = dir == 0 ? head + 2 : cy;
		g.setColor(new Color(0x1060D0));
		g.setStroke(new BasicStroke(Math.max(2, road / 3f), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND));
		g.drawPolyline(new int[] {cx, cx, endX}, new int[] {h, cy, endY}, 3);
		Polygon p = new Polygon();
		if (dir == 0) {
			p.addPoint(cx, endY - head);
			p.addPoint(cx - head, endY);
			p.addPoint(cx + head, endY);
		} else {
			p.addPoint(endX + dir * head, cy);
			p.addPoint(endX, cy - head);
			p.addPoint(endX, cy + head);
		}
		g.fillPolygon(p);
		String street = street(call.param("r"));
		if (!street.isEmpty()) {
			try { // without fonts on the machine the picture comes without its caption
				g.setColor(Color.BLACK);
				int size = Math.max(8, w / 20), room = w / 2 - road / 2 - 4; // the half the arrow leaves
				do g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, size--));
				while (size > 6 && g.getFontMetrics().stringWidth(street) > room);
				g.drawString(street, dir < 0 ? cx + road / 2 + 2 : 2, cy - road / 2 - 3);
			} catch (Throwable t) {
			}
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		call.reply(200, "image/png", out.toByteArray());
	}

	/** the street of the gazetteer place nearest to "lat,lon", "" when r is not a point */
	static String street(String r) {
		try {
			String[] ll = r.split(",");
			double lat = Double.parseDouble(ll[0].trim()), lon = Double.parseDouble(ll[1].trim());
			Gazetteer.Place best = null;
			for (Gazetteer.Place p : Gazetteer.PLACES)
				if (!p.street.isEmpty() && (best == null || Gazetteer.distance(lat, lon, p.lat, p.lon) < Gazetteer
						.distance(lat, lon, best.lat, best.lon)))
					best = p;
			return best == null || Gazetteer.distance(lat, lon, best.lat, best.lon) > RouteService.STREET_NEAR ? ""
					: best.street;
		} catch (RuntimeException e) {
			return "";
		}
	}
}
