/*
 * Part of the web stand-in (see WebProxy): the cell-id service (www.opencellid.org/cell/get):
 * the position of a cell from cells.tsv, by mcc, mnc, lac and cellid; stat="fail" for a cell
 * it does not know.
 */
package standin;

public class CellService implements Service {
	public void answer(Call call) throws Exception {
		for (String[] c : Gazetteer.table("cells.tsv")) {
			if (same(c[0], call.param("mcc")) && same(c[1], call.param("mnc")) && same(c[2], call.param("lac"))
					&& same(c[3], call.param("cellid"))) {
				call.text("text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rsp stat=\"ok\"><cell lat=\"" + c[4]
						+ "\" lon=\"" + c[5] + "\" mcc=\"" + c[0] + "\" mnc=\"" + c[1] + "\" lac=\"" + c[2]
						+ "\" cellid=\"" + c[3] + "\" range=\"" + c[6] + "\"/></rsp>");
				return;
			}
		}
		call.text("text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rsp stat=\"fail\"><err info=\"cell not found\" code=\"1\"/></rsp>");
	}

	// numbers compare as numbers ("01" is 1)
	static boolean same(String a, String b) {
		try {
			return Long.parseLong(a.trim()) == Long.parseLong(b.trim());
		} catch (Exception e) {
			return a.equals(b);
		}
	}
}
