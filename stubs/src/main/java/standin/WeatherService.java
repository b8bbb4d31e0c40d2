/*
 * Part of the web stand-in (see WebProxy): the weather informer
 * (informer.gismeteo.ru/xml/forecast.xml?lat=..&lon=..). The position's nearest town of the
 * gazetteer, and for it the weather of weather.tsv at the town's own date and hour: the current
 * quarter of the day and the three after it, in the informer's XML (MMWEATHER, one FORECAST each).
 */
package standin;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WeatherService implements Service {
	// columns of weather.tsv
	static final int PLACE = 0, ZONE = 1, MONTHS = 2, CLOUD = 3, PREC = 4, RPOWER = 5, SPOWER = 6, PRESSURE = 7,
			TEMP = 8, WIND = 9, DIR = 10, WET = 11;

	public void answer(Call call) throws Exception {
		double lat = call.number("lat", Double.NaN), lon = call.number("lon", Double.NaN);
		if (Double.isNaN(lat) || Double.isNaN(lon)) {
			call.reply(400, "text/plain", "lat and lon are wanted".getBytes("UTF-8"));
			return;
		}
		Gazetteer.Place town = town(Gazetteer.nearest(lat, lon));
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MMWEATHER><REPORT type=\"frc3\">");
		List<String[]> rows = rows(town);
		if (!rows.isEmpty()) {
			ZonedDateTime now = ZonedDateTime.now(zone(rows));
			sb.append("<TOWN index=\"").append(27000 + Gazetteer.PLACES.indexOf(town)).append("\" sname=\"")
					.append(Gazetteer.xml(town.city)).append("\" latitude=\"").append(town.lat).append("\" longitude=\"")
					.append(town.lon).append("\">");
			int first = now.getHour() / 6; // the quarter of the day it is now
			for (int i = 0; i < 4; i++) {
				LocalDate date = now.toLocalDate().plusDays((first + i) / 4);
				int tod = (first + i) % 4;
				String[] d = day(rows, date);
				int[] t = range(d, TEMP, tod), w = range(d, WIND, tod);
				// what the temperature feels like: colder by the wind below +10 °C
				int chill = t[1] < 10 ? w[1] : 0;
				sb.append("<FORECAST day=\"").append(date.getDayOfMonth()).append("\" month=\"").append(date.getMonthValue())
						.append("\" year=\"").append(date.getYear()).append("\" hour=\"").append(3 + 6 * tod)
						.append("\" tod=\"").append(tod).append("\" predict=\"").append(i * 6).append("\" weekday=\"")
						.append(weekday(date.getDayOfWeek())).append("\">")
						.append("<PHENOMENA cloudiness=\"").append(value(d, CLOUD, tod)).append("\" precipitation=\"")
						.append(value(d, PREC, tod)).append("\" rpower=\"").append(value(d, RPOWER, tod))
						.append("\" spower=\"").append(value(d, SPOWER, tod)).append("\"/>")
						.append(pair("PRESSURE", range(d, PRESSURE, tod))).append(pair("TEMPERATURE", t))
						.append("<WIND min=\"").append(w[0]).append("\" max=\"").append(w[1]).append("\" direction=\"")
						.append(value(d, DIR, tod)).append("\"/>").append(pair("RELWET", range(d, WET, tod)))
						.append("<HEAT min=\"").append(t[0] - chill).append("\" max=\"").append(t[1] - chill).append("\"/>")
						.append("</FORECAST>");
			}
			sb.append("</TOWN>");
		}
		call.text("text/xml", sb.append("</REPORT></MMWEATHER>").toString());
	}

	static String pair(String tag, int[] r) {
		return "<" + tag + " max=\"" + r[1] + "\" min=\"" + r[0] + "\"/>";
	}

	/** the informer's weekday: 1 Sunday .. 7 Saturday */
	static int weekday(DayOfWeek d) {
		return d.getValue() % 7 + 1;
	}

	/** The town a place lies in (the gazetteer's row of its city without a street). */
	static Gazetteer.Place town(Gazetteer.Place p) {
		for (Gazetteer.Place t : Gazetteer.PLACES)
			if (t.street.isEmpty() && t.city.equals(p.city) && t.country.equals(p.country)) return t;
		return p;
	}

	/** The rows of weather.tsv for a place: those naming its city, else its area, else its country. */
	static List<String[]> rows(Gazetteer.Place p) {
		List<String[]> all = Gazetteer.table("weather.tsv");
		for (String name : new String[] {p.city, p.area, p.country}) {
			List<String[]> rows = new ArrayList<>();
			for (String[] r : all)
				if (Arrays.asList(r[PLACE].split(",")).contains(name)) rows.add(r);
			if (!rows.isEmpty()) return rows;
		}
		return new ArrayList<>();
	}

	static ZoneId zone(List<String[]> rows) {
		return ZoneId.of(rows.get(0)[ZONE]);
	}

	/**
	 * The kind of day a date has: of the place's rows for the date's month, the one whose turn it is
	 * (they come one a day, in the order of the file).
	 */
	static String[] day(List<String[]> rows, LocalDate date) {
		List<String[]> month = new ArrayList<>();
		for (String[] r : rows)
			if (Arrays.asList(r[MONTHS].split(",")).contains("" + date.getMonthValue())) month.add(r);
		if (month.isEmpty()) month = rows;
		return month.get((int) Math.floorMod(date.toEpochDay(), (long) month.size()));
	}

	/** the value of a column for a quarter of the day (0 night, 1 morning, 2 day, 3 evening) */
	static String value(String[] row, int column, int tod) {
		return row[column].trim().split(" +")[tod];
	}

	static int number(String[] row, int column, int tod) {
		return Integer.parseInt(value(row, column, tod));
	}

	/** {min, max} of a column of ranges for a quarter of the day */
	static int[] range(String[] row, int column, int tod) {
		String[] r = value(row, column, tod).split("/");
		return new int[] {Integer.parseInt(r[0]), Integer.parseInt(r[1])};
	}
}
