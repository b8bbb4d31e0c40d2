/*
 * Part of the web stand-in (see WebProxy): the cash-machine directory gdebankomat.com, from
 * atms.tsv (one machine a row). Three pages, in UTF-8:
 * /search/towns/?id=REGION - the towns of a region, as the options of a select;
 * /search/banks/?town=TOWN&region=REGION - the banks with machines in a town, likewise;
 * /search/?region=REGION&town=TOWN&bank=BANK - the addresses of a bank's machines in a town, one
 * link each ("bank &mdash; address") in a div; a page without that div when there are none.
 * The first option of a select only asks to choose. Towns and banks come sorted by name.
 */
package standin;

import java.text.Collator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class AtmService implements Service {
	static final int REGION = 0, TOWN_ID = 1, TOWN = 2, BANK_ID = 3, BANK = 4, ADDRESS = 5;

	public void answer(Call call) throws Exception {
		String path = call.path.endsWith("/") ? call.path : call.path + "/";
		List<String[]> rows = Gazetteer.table("atms.tsv");
		if (path.equals("/search/towns/")) {
			call.text("text/html", select("town", "город", rows, TOWN_ID, TOWN, call.param("id"), null, null));
		} else if (path.equals("/search/banks/")) {
			call.text("text/html", select("bank", "банк", rows, BANK_ID, BANK, call.param("region"), call.param("town"), null));
		} else if (path.equals("/search/")) {
			String region = call.param("region"), town = call.param("town"), bank = call.param("bank");
			List<String[]> found = new ArrayList<>();
			for (String[] r : rows)
				if (fits(r, region, town, bank)) found.add(r);
			StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Где банкомат</title></head><body>\n");
			if (found.isEmpty()) {
				sb.append("<p>Банкоматы не найдены</p>\n");
			} else {
				String[] f = found.get(0);
				sb.append("<h1>").append(Gazetteer.xml(f[BANK])).append(", ").append(Gazetteer.xml(f[TOWN]))
						.append(": ").append(found.size()).append("</h1>\n<div class=\"atms\">\n");
				for (String[] r : found)
					sb.append("<a href=\"http://gdebankomat.com/atm/?id=").append(rows.indexOf(r) + 1)
							.append("\" target=\"_blank\">").append(Gazetteer.xml(r[BANK])).append(" &mdash; ")
							.append(Gazetteer.xml(r[ADDRESS])).append("</a><br>\n");
				sb.append("</div>\n");
			}
			call.text("text/html", sb.append("</body></html>\n").toString());
		} else {
			call.reply(404, "text/plain", ("no such page: " + call.path).getBytes("UTF-8"));
		}
	}

	/** a select of the distinct (id, name) pairs of the rows that fit, sorted by name */
	static String select(String name, String what, List<String[]> rows, int id, int label, String region, String town,
			String bank) {
		TreeMap<String, String> options = new TreeMap<>(Collator.getInstance(new Locale("ru")));
		for (String[] r : rows)
			if (fits(r, region, town, bank)) options.put(r[label], r[id]);
		StringBuilder sb = new StringBuilder("<select name=\"" + name + "\" id=\"" + name + "\"><option value=\"0\">Выберите "
				+ what + "</option>\n");
		for (String n : options.keySet())
			sb.append("<option value=\"").append(options.get(n)).append("\">").append(Gazetteer.xml(n)).append("</option>\n");
		return sb.append("</select>\n").toString();
	}

	/** whether the row stands in the region, the town and the bank that are given (null: any) */
	static boolean fits(String[] r, String region, String town, String bank) {
		return same(r[REGION], region) && same(r[TOWN_ID], town) && same(r[BANK_ID], bank);
	}

	static boolean same(String a, String b) {
		return b == null || CellService.same(a, b);
	}
}
