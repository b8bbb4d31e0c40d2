/*
 * Part of the web stand-in (see WebProxy): the forecast feed of World Weather Online
 * (free.worldweatheronline.com/feed/weather.ashx?q=lat,lon&num_of_days=N&format=xml&key=..) and
 * its weather icons (www.worldweatheronline.com/images/wsymbols01_png_64/<name>.png). The feed
 * gives, for the position's nearest town of the gazetteer, the current condition and one <weather>
 * block a day for N days (at most 5, as the free feed did) from the town's own today, made from the
 * kinds of day weather.tsv has for the town (see WeatherService). An icon is drawn from the words
 * of its name (sunny, cloud, black, light, heavy, rain, snow, thunder).
 */
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

public class ForecastService implements Service {
	static final String ICONS = "http://www.worldweatheronline.com/images/wsymbols01_png_64/";
	/** the feed's weather codes: by cloudiness 0-3, then light and heavy rain, light and heavy snow, storm */
	static final String[][] CODES = {
		{"113", "Sunny", "wsymbol_0001_sunny"},
		{"116", "Partly Cloudy", "wsymbol_0002_sunny_intervals"},
		{"119", "Cloudy", "wsymbol_0003_white_cloud"},
		{"122", "Overcast", "wsymbol_0004_black_low_cloud"},
		{"296", "Light rain", "wsymbol_0017_cloudy_with_light_rain"},
		{"308", "Heavy rain", "wsymbol_0018_cloudy_with_heavy_rain"},
		{"326", "Light snow", "wsymbol_0019_cloudy_with_light_snow"},
		{"338", "Heavy snow", "wsymbol_0020_cloudy_with_heavy_snow"},
		{"389", "Moderate or heavy rain in area with thunder", "wsymbol_0024_thunderstorms"},
	};
	/**
	 * The real feed's winddir16Point can name any of 16 points, such as "NNE". Here it only ever
	 * holds one of these 8 points, 45 degrees apart.
	 */
	static final String[] POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

	public void answer(Call call) throws Exception {
		if (call.path.startsWith("/images/")) icon(call);
		else if (call.path.startsWith("/feed/weather.ashx")) feed(call);
		else call.reply(404, "text/plain", ("no such page: " + call.path).getBytes("UTF-8"));
	}

	void feed(Call call) throws Exception {
		String[] q = String.valueOf(call.param("q")).split(",");
		List<String[]> rows = null;
		double lat = 0, lon = 0;
		try {
			lat = Double.parseDouble(q[0].trim());
			lon = Double.parseDouble(q[1].trim());
			rows = WeatherService.rows(WeatherService.town(Gazetteer.nearest(lat, lon)));
		} catch (RuntimeException e) {
		}
		// Any non-empty key is accepted here. The real World Weather Online feed checks the key
		// against its registered keys.
		if (call.param("key") == null || call.param("key").isEmpty()) {
			error(call, "Invalid key");
			return;
		}
		if (rows == null || rows.isEmpty()) {
			error(call, "Unable to find any matching weather location to the query submitted!");
			return;
		}
		int days = (int) Math.max(1, Math.min(5, call.number("num_of_days", 1)));
		ZonedDateTime now = ZonedDateTime.now(WeatherService.zone(rows));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data><request><type>LatLon</type><query>Lat ")
				.append(fmt(lat, 2)).append(" and Lon ").append(fmt(lon, 2)).append("</query></request>");
		// the current condition: the quarter of the day it is now
		String[] d = WeatherService.day(rows, now.toLocalDate());
		int tod = now.getHour() / 6;
		int[] t = WeatherService.range(d, WeatherService.TEMP, tod), w = WeatherService.range(d, WeatherService.WIND, tod);
		int temp = Math.round((t[0] + t[1]) / 2f), wind = Math.round(w[1] * 3.6f), dir = WeatherService.number(d, WeatherService.DIR, tod);
		String[] code = CODES[kind(d, tod, tod, tod)];
		int[] p = WeatherService.range(d, WeatherService.PRESSURE, tod), h = WeatherService.range(d, WeatherService.WET, tod);
		sb.append("<current_condition><observation_time>")
				.append(now.withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("hh:mm a", Locale.US)))
				.append("</observation_time><temp_C>").append(temp).append("</temp_C><temp_F>").append(f(temp))
				.append("</temp_F>").append(condition(code)).append("<windspeedMiles>").append(Math.round(wind / 1.609f))
				.append("</windspeedMiles><windspeedKmph>").append(wind).append("</windspeedKmph><winddirDegree>")
				.append(dir * 45).append("</winddirDegree><winddir16Point>").append(POINTS[dir])
				.append("</winddir16Point><precipMM>").append(fmt(precip(d, tod, tod), 1)).append("</precipMM><humidity>")
				.append((h[0] + h[1]) / 2).append("</humidity><visibility>")
				.append(WeatherService.number(d, WeatherService.PREC, tod) < 9 ? 4 : 10).append("</visibility><pressure>")
				.append(Math.round((p[0] + p[1]) / 2f * 1.33322f)).append("</pressure><cloudcover>")
				.append(WeatherService.number(d, WeatherService.CLOUD, tod) * 100 / 3).append("</cloudcover></current_condition>");
		// a day of the forecast: its lowest and highest temperature, the day's wind, the weather from morning to evening
		for (int i = 0; i < days; i++) {
			LocalDate date = now.toLocalDate().plusDays(i);
			d = WeatherService.day(rows, date);
			int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
			for (int k = 0; k < 4; k++) {
				min = Math.min(min, WeatherService.range(d, WeatherService.TEMP, k)[0]);
				max = Math.max(max, WeatherService.range(d, WeatherService.TEMP, k)[1]);
			}
			wind = Math.round(WeatherService.range(d, WeatherService.WIND, 2)[1] * 3.6f);
			dir = WeatherService.number(d, WeatherService.DIR, 2);
			sb.append("<weather><date>").append(date).append("</date><tempMaxC>").append(max).append("</tempMaxC><tempMaxF>")
					.append(f(max)).append("</tempMaxF><tempMinC>").append(min).append("</tempMinC><tempMinF>").append(f(min))
					.append("</tempMinF><windspeedMiles>").append(Math.round(wind / 1.609f)).append("</windspeedMiles><windspeedKmph>")
					.append(wind).append("</windspeedKmph><winddirection>").append(POINTS[dir]).append("</winddirection><winddir16Point>")
					.append(POINTS[dir]).append("</winddir16Point><winddirDegree>").append(dir * 45).append("</winddirDegree>")
					.append(condition(CODES[kind(d, 1, 3, 2)])).append("<precipMM>").append(fmt(precip(d, 0, 3), 1))
					.append("</precipMM></weather>");
		}
		call.text("text/xml", sb.append("</data>").toString());
	}

	static void error(Call call, String msg) throws Exception {
		call.text("text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data><error><msg>" + Gazetteer.xml(msg) + "</msg></error></data>");
	}

	static String condition(String[] code) {
		return "<weatherCode>" + code[0] + "</weatherCode><weatherIconUrl><![CDATA[" + ICONS + code[2]
				+ ".png]]></weatherIconUrl><weatherDesc><![CDATA[" + code[1] + "]]></weatherDesc>";
	}

	/** the row of CODES for the quarters from..to of a day: the worst precipitation, else the cloudiness of quarter sky */
	static int kind(String[] d, int from, int to, int sky) {
		int kind = -1;
		boolean heavy = false;
		for (int k = from; k <= to; k++) {
			int prec = WeatherService.number(d, WeatherService.PREC, k);
			int kk = prec == 8 || WeatherService.number(d, WeatherService.SPOWER, k) == 1 ? 8
					: prec == 6 || prec == 7 ? 6 : prec == 4 || prec == 5 ? 4 : -1;
			if (kk > kind) kind = kk;
			if (kk >= 0 && (prec == 5 || prec == 7 || WeatherService.number(d, WeatherService.RPOWER, k) == 1)) heavy = true;
		}
		if (kind == 8) return 8;
		if (kind >= 0) return kind + (heavy ? 1 : 0);
		return WeatherService.number(d, WeatherService.CLOUD, sky);
	}

	/** millimetres of precipitation in the quarters from..to */
	static double precip(String[] d, int from, int to) {
		double mm = 0;
		for (int k = from; k <= to; k++) {
			int prec = WeatherService.number(d, WeatherService.PREC, k);
			double q = prec == 4 ? 0.6 : prec == 5 ? 2.4 : prec == 6 ? 0.4 : prec == 7 ? 1.6 : prec == 8 ? 3.0 : 0;
			mm += q * (1 + WeatherService.number(d, WeatherService.RPOWER, k));
		}
		return mm;
	}

	static int f(int c) {
		return Math.round(c * 9 / 5f + 32);
	}

	static String fmt(double v, int digits) {
		return String.format(Locale.ROOT, "%." + digits + "f", v);
	}

	/** a 64x64 weather icon drawn after the words of its file name */
	void icon(Call call) throws Exception {
		String name = call.path.substring(call.path.lastIndexOf('/') + 1).toLowerCase();
		boolean sun = name.contains("sunny"), rain = name.contains("rain"), snow = name.contains("snow"),
				thunder = name.contains("thunder"), heavy = name.contains("heavy"),
				cloud = name.contains("cloud") || rain || snow || thunder || name.contains("intervals");
		if (!name.endsWith(".png") || !(sun || cloud)) {
			call.reply(404, "text/plain", ("no such icon: " + name).getBytes("UTF-8"));
			return;
		}
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (sun) {
			int cx = cloud ? 22 : 32, cy = cloud ? 22 : 32;
			g.setColor(new Color(0xFFC400));
			g.setStroke(new BasicStroke(3));
			for (int a = 0; a < 360; a += 45) {
				double r = Math.toRadians(a);
				g.drawLine(cx + (int) (15 * Math.cos(r)), cy + (int) (15 * Math.sin(r)), cx + (int) (21 * Math.cos(r)),
						cy + (int) (21 * Math.sin(r)));
			}
			g.fillOval(cx - 11, cy - 11, 22, 22);
		}
		if (cloud) {
			boolean dark = name.contains("black") || heavy || thunder;
			g.setColor(dark ? new Color(0x707880) : new Color(0xF4F6F8));
			g.fillOval(10, 22, 24, 20);
			g.fillOval(22, 14, 28, 26);
			g.fillOval(36, 24, 20, 18);
			g.fillRect(18, 30, 30, 12);
			g.setColor(dark ? new Color(0x4A5058) : new Color(0xA0A8B0));
			g.setStroke(new BasicStroke(1.5f));
			g.drawLine(16, 42, 50, 42);
		}
		int n = heavy ? 5 : 3;
		for (int i = 0; i < n && (rain || snow || thunder); i++) {
			int x = 16 + i * (32 / Math.max(1, n - 1)), y = 47 + (i % 2) * 6;
			if (snow) {
				g.setColor(new Color(0xFFFFFF));
				g.setStroke(new BasicStroke(1.5f));
				g.drawLine(x - 3, y, x + 3, y);
				g.drawLine(x, y - 3, x, y + 3);
				g.drawLine(x - 2, y - 2, x + 2, y + 2);
				g.drawLine(x - 2, y + 2, x + 2, y - 2);
			} else {
				g.setColor(new Color(0x2E7BD6));
				g.setStroke(new BasicStroke(2.5f));
				g.drawLine(x + 2, y - 3, x - 1, y + 4);
			}
		}
		if (thunder) {
			g.setColor(new Color(0xFFD000));
			g.fillPolygon(new int[] {34, 26, 32, 28, 40, 33}, new int[] {38, 50, 50, 62, 47, 47}, 6);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		call.reply(200, "image/png", out.toByteArray());
	}
}
