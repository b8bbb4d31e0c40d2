/*
 * Part of the web stand-in (see WebProxy): the currency informer of time-clock.biz
 * (/informers/kurs-<country>-<style>.gif, country ru, ua, by or kz, style such as blue1): a
 * picture (PNG, whatever the name says) of the official rates of the country's bank from rates.tsv,
 * of the latest date not after today, each with its change since the date before, in the colours
 * the style names.
 */
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class CurrencyService implements Service {
	static final Pattern PATH = Pattern.compile("/informers/kurs-([a-z]+)-([a-z]+)[0-9]*\\.(gif|png)");
	// columns of rates.tsv
	static final int COUNTRY = 0, BANK = 1, OWN = 2, DATE = 3, CODE = 4, UNITS = 5, RATE = 6;
	/** the styles' colours: name, background, frame, text */
	static final Object[][] STYLES = {
		{"blue", 0x1E4E8C, 0x9CC3F0, 0xFFFFFF},
		{"green", 0x1F6B3A, 0x9BD8AE, 0xFFFFFF},
		{"red", 0x8C1E2A, 0xF0A0A8, 0xFFFFFF},
		{"gray", 0x505458, 0xC0C4C8, 0xFFFFFF},
		{"white", 0xFFFFFF, 0x808080, 0x000000},
	};

	public void answer(Call call) throws Exception {
		Matcher m = PATH.matcher(call.path);
		List<String[]> rows = new ArrayList<>();
		if (m.matches())
			for (String[] r : Gazetteer.table("rates.tsv"))
				if (r[COUNTRY].equals(m.group(1))) rows.add(r);
		if (rows.isEmpty()) {
			call.reply(404, "text/plain", ("no such informer: " + call.path).getBytes("UTF-8"));
			return;
		}
		// the rates' date: the latest not after today (the earliest when all are later); and the one before it
		TreeSet<String> dates = new TreeSet<>();
		for (String[] r : rows) dates.add(r[DATE]);
		String today = LocalDate.now().toString();
		String date = dates.floor(today) != null ? dates.floor(today) : dates.first(), before = dates.lower(date);
		List<String[]> now = new ArrayList<>();
		for (String[] r : rows) if (r[DATE].equals(date)) now.add(r);

		Object[] style = STYLES[0];
		for (Object[] s : STYLES) if (s[0].equals(m.group(2))) style = s;
		// the three columns of each line: units and code, rate, change since the date before
		String[][] lines = new String[now.size()][];
		for (int i = 0; i < lines.length; i++) {
			String[] r = now.get(i);
			BigDecimal rate = new BigDecimal(r[RATE]);
			String change = "";
			for (String[] p : rows) {
				if (p[DATE].equals(before) && p[CODE].equals(r[CODE])) {
					BigDecimal c = rate.subtract(new BigDecimal(p[RATE]));
					change = (c.signum() > 0 ? "▲" : c.signum() < 0 ? "▼" : "=") + c.abs().toPlainString().replace('.', ',');
				}
			}
			lines[i] = new String[] {r[UNITS] + " " + r[CODE], rate.toPlainString().replace('.', ','), change};
		}
		Font bold = new Font(Font.SANS_SERIF, Font.BOLD, 11), plain = new Font(Font.SANS_SERIF, Font.PLAIN, 11);
		String title = "Курс " + now.get(0)[BANK] + ", " + now.get(0)[OWN];
		String on = "на " + LocalDate.parse(date).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
		Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		FontMetrics fb = probe.getFontMetrics(bold), fp = probe.getFontMetrics(plain);
		int[] col = new int[3];
		for (String[] l : lines)
			for (int i = 0; i < 3; i++) col[i] = Math.max(col[i], fp.stringWidth(l[i]));
		int w = Math.max(Math.max(fb.stringWidth(title), fp.stringWidth(on)), col[0] + col[1] + col[2] + 16) + 12;
		int h = 40 + 16 * lines.length;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setColor(new Color((Integer) style[2]));
		g.fillRect(0, 0, w, h);
		g.setColor(new Color((Integer) style[1]));
		g.fillRect(2, 2, w - 4, h - 4);
		g.setColor(new Color((Integer) style[3]));
		g.setFont(bold);
		g.drawString(title, 6, 15);
		g.setFont(plain);
		g.drawString(on, 6, 29);
		for (int i = 0; i < lines.length; i++) {
			int y = 46 + 16 * i;
			g.drawString(lines[i][0], 6, y);
			g.drawString(lines[i][1], 6 + col[0] + 8 + col[1] - fp.stringWidth(lines[i][1]), y); // right-aligned
			g.drawString(lines[i][2], 6 + col[0] + col[1] + 16, y);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		call.reply(200, "image/png", out.toByteArray());
	}
}
