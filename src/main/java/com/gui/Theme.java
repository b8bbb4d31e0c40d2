package com.gui;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Цвета элементов пользовательского интерфейса.
 */
public final class Theme {

	/**
	 * Цвет градиентного закраса экрана.
	 */
	int fonRGB1;

	/**
	 * Цвет градиентного закраса экрана.
	 */
	int fonRGB2;

	/**
	 * Цвет рамки включенного окна.
	 */
	int fonFrameRGB;

	/**
	 * Цвет для разделительной линии.
	 */
	int lineRGB;

	/**
	 * Цвет градиентного закраса рамки.
	 */
	int bordFonRGB1;

	/**
	 * Цвет градиентного закраса рамки.
	 */
	int bordFonRGB2;

	/**
	 * Цвет границы рамки.
	 */
	int bordFrameRGB;

	/**
	 * Цвет текста рамки.
	 */
	int bordTextRGB;

	/**
	 * Текст простых элементов.
	 */
	int itemRGB;

	/**
	 * Текст простых включенных элементов.
	 */
	int itemPasteRGB;

	/**
	 * Скрытые элементы.
	 */
	int itemHideRGB;

	/**
	 * Цвет закраса курсора.
	 */
	int cursorFonRGB1;

	/**
	 * Цвет закраса курсора.
	 */
	int cursorFonRGB2;

	/**
	 * Цвет границы курсора.
	 */
	int cursorFrameRGB;

	/**
	 * Цвет закраса полосы скрола.
	 */
	int scrollRGB1;

	/**
	 * Цвет закраса полосы скрола.
	 */
	int scrollRGB2;

	/**
	 * Цвет границы полосы скрола.
	 */
	int scrollFrameRGB;

	/**
	 * Цвет закраса поля полосы скрола.
	 */
	int scrollFieldFonRGB1;

	/**
	 * Цвет закраса поля полосы скрола.
	 */
	int scrollFieldFonRGB2;

	/**
	 * Цвет текста.
	 */
	int textRGB;

	/**
	 * Цвет надписи.
	 */
	int labelRGB;

	/**
	 * Цвет поля ввода.
	 */
	int entryFieldRGB;

	/**
	 * Цвет границы поля ввода.
	 */
	int entryFieldFrameRGB;

	/**
	 * Текст поля ввода.
	 */
	int entryFieldTextRGB;

	/**
	 * Цвет поля строки выбора.
	 */
	int gaugeFieldRGB;

	/**
	 * Цвет границы поля строки выбора.
	 */
	int gaugeFieldFrameRGB;

	/**
	 * Цвета закраса полосы строки выбора.
	 */
	int gaugeProcessRGB1;

	/**
	 * Цвета закраса полосы строки выбора.
	 */
	int gaugeProcessRGB2;

	/**
	 * Цвет текста строки выбора.
	 */
	int gaugeTextRGB;

	/**
	 * Цвет закраса формы сообщения.
	 */
	int alertFonRGB1;

	/**
	 * Цвет закраса формы сообщения.
	 */
	int alertFonRGB2;

	/**
	 * Цвет границы формы сообщения.
	 */
	int alertFrameRGB;

	/**
	 * Цвет границы объектов формы сообщения.
	 */
	int alertBordRGB;

	/**
	 * Цвет текста формы сообщения.
	 */
	int alertTextRGB;

	/**
	 * Цвет надписи в строке выбора на форме сообщения.
	 */
	int alertLabelRGB;

	/**
	 * Цвет ползунка полосы скрола на форме сообщения.
	 */
	int alertScrollRGB1;

	/**
	 * Цвет ползунка полосы скрола на форме сообщения.
	 */
	int alertScrollRGB2;

	/**
	 * Цвет границы полосы скрола на форме сообщения.
	 */
	int alertScrollFrameRGB;

	/**
	 * Цвет закраса поля полосы скрола на форме сообщения.
	 */
	int alertScrollFieldFonRGB1;

	/**
	 * Цвет закраса поля полосы скрола на форме сообщения.
	 */
	int alertScrollFieldFonRGB2;

	public final static int NATIVE_THEME = 0;

	public final static int BLUE_THEME = 1;

	public final static int GRAY_THEME = 2;

	public final static int NIGHT_THEME = 3;

	public final static int BLACK_THEME = 4;

	public final static int BLUE = 0x7F0000ff;

	public final static int NEON_BLUE = 0x7F4Dffff;

	public final static int LIGHT_BLUE = 0x7F00bfff;

	public final static int MEDIUM_BLUE = 0x7F0000aa;

	public final static int DARK_BLUE = 0x7F000066;

	public final static int GRAY = 0x7F666666;

	public final static int MEDIUM_GRAY = 0x7F808080;

	public final static int LIGHT_GRAY = 0x7FEAEAEA;

	public final static int DARK_GRAY = 0x7F333333;

	public final static int WHITE = 0x7FFFFFFF;

	public final static int SILVER = 0x7FC0C0C0;

	public final static int BLACK = 0x7F000000;

	/**
	 * Шрифт меню.
	 */
	Font itemFont;

	/**
	 * Шрифт рамок.
	 */
	Font bordFont;

	/**
	 * Шрифт текста.
	 */
	Font textFont;

	/**
	 * Высота элемента меню.
	 */
	int itemHeight;

	/**
	 * Высота рамки.
	 */
	int bordHeight;

	/**
	 * Высота текста.
	 */
	int textHeight;

	/**
	 * Конструктор.
	 */
	public Theme() {
		// -1 matches no theme constant, so the default branch (the blue palette) is applied. The
		// fonts are set after it so that the heights are computed before any drawing.
		setTheme(-1);
		setBorderFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM));
		setItemFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL));
		setTextFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL));
	}

	/**
	 * Устанавливает тему.
	 * 
	 * @param source
	 *            тема.
	 */
	public void setTheme(String source) {
		// A null or empty source falls back to the default palette rather than parsing. Keys
		// missing from a non-empty source become 0 through getValue.
		if (source == null || source.equals("")) {
			setTheme(-1);
		} else {
			// Устанавливаем тему
			parser(source);
			// Устанавливаем фон
			try {
				// The background is reset after parsing so that a background left by a native
				// theme does not show under the loaded colors. Any failure here is ignored.
				GUIManager.setBackground(null);
			} catch (Throwable th) {
			}
			// Устанавливаем шрифты
			setBorderFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM));
			// The text font is not reset here, so a text font set earlier survives loading a theme
			// from a string.
			setItemFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_SMALL));
		}
	}

	/**
	 * Устанавливает тему.
	 * 
	 * @param identificator
	 *            ключ.
	 */
	public void setTheme(int identificator) {
		switch (identificator) {
		case NATIVE_THEME:
			// Each palette constant in cc is mapped to its slot index in cc2. The table maps a
			// constant to the index of the device color that takes its place.
			int[] cc2 = { 0, 1, 2, 3, 4 };
			int[] cc = { BLACK, SILVER, LIGHT_GRAY, DARK_GRAY, 0 };
			Hashtable table = new Hashtable();
			table.put(new Integer(cc[0]), new Integer(cc2[0]));
			table.put(new Integer(cc[1]), new Integer(cc2[1]));
			table.put(new Integer(cc[2]), new Integer(cc2[2]));
			table.put(new Integer(cc[3]), new Integer(cc2[3]));
			table.put(new Integer(cc[4]), new Integer(cc2[4]));
			// shellSort sorts in place, so ccsort and cc are the same array, and cc is now in
			// ascending order. All constants carry a 0x7F top byte, so the order is 0, BLACK,
			// DARK_GRAY, SILVER, LIGHT_GRAY.
			int[] ccsort = shellSort(cc); // сортируем массив цветов
			int[] color1 = new int[color.length];
			for (int i = 0; i < color.length; i++) {
				// color holds the six MIDP color specifiers 0 to 5, from COLOR_BACKGROUND to
				// COLOR_HIGHLIGHTED_BORDER, so this reads the device's own UI colors.
				color1[i] = GUIManager.display.getColor(color[i]);
			}
			// This gives the distinct device colors in ascending order. Five constants take their
			// colors from it by rank.
			int[] color2 = colorFilter(color1);
			for (int i = 0; i < cc.length; i++) {
				// Each constant receives the device color whose index is the constant's slot in
				// cc2. With the order above, cc becomes {color2[4], color2[0], color2[3],
				// color2[1], color2[2]}. Fewer than five distinct device colors take the ranks
				// scaled down: with two, rank 4 gets the brighter one and the others the darker.
				cc[i] = color2[((Integer) table.get(new Integer(ccsort[i])))
						.intValue() * Math.min(color2.length - 1, 4) / 4];
			}
			table.clear();
			table = null;
			cc2 = null;
			ccsort = null;
			fonRGB1 = cc[0];
			fonRGB2 = cc[0];
			fonFrameRGB = cc[1];
			lineRGB = invert(cc[0]);
			bordFonRGB1 = cc[3];
			bordFonRGB2 = cc[2];
			bordFrameRGB = cc[1];
			// The average of two packed ints is taken on the whole value, not per channel. It is
			// used only as input to invert.
			bordTextRGB = invert((cc[2] + cc[3]) / 2);
			itemRGB = cc[1];
			itemPasteRGB = cc[0];
			itemHideRGB = cc[3];
			// The cursor colors are shifted versions of palette colors, so the cursor stands apart
			// from the background drawn with cc[0].
			cursorFonRGB1 = shade(cc[0]);
			cursorFonRGB2 = shade(cc[2]);
			cursorFrameRGB = cc[2];
			scrollRGB1 = cc[0];
			scrollRGB2 = cc[2];
			scrollFrameRGB = cc[0];
			scrollFieldFonRGB1 = cc[0];
			scrollFieldFonRGB2 = cc[3];
			labelRGB = textRGB = invert(cc[0]);
			entryFieldRGB = cc[1];
			entryFieldFrameRGB = cc[3];
			entryFieldTextRGB = invert(cc[3]);
			gaugeFieldRGB = cc[1];
			gaugeFieldFrameRGB = cc[3];
			gaugeProcessRGB1 = cc[0];
			gaugeProcessRGB2 = cc[1];
			gaugeTextRGB = invert((cc[1] + cc[0]) / 2);
			alertFonRGB1 = cc[4];
			alertFonRGB2 = cc[4];
			alertFrameRGB = cc[1];
			alertBordRGB = cc[3];
			alertTextRGB = invert(cc[4]);
			alertLabelRGB = invert(cc[4]);
			alertScrollRGB1 = cc[0];
			alertScrollRGB2 = cc[2];
			alertScrollFrameRGB = cc[0];
			alertScrollFieldFonRGB1 = cc[0];
			alertScrollFieldFonRGB2 = cc[3];
			// Включаем конкретный фон.
			try {
				// The Siemens background is installed only when this class is present. On any
				// other platform the throw is swallowed and the previous background remains.
				Class.forName("com.siemens.mp.io.file.FileConnection");
				GUIManager.setBackground(new SiemensNativeBackground());
			} catch (Throwable cnfe) {
			}
			break;
		case GRAY_THEME:
			fonRGB1 = LIGHT_GRAY;
			fonRGB2 = WHITE;
			fonFrameRGB = WHITE;
			lineRGB = DARK_GRAY;
			bordFonRGB1 = DARK_GRAY;
			bordFonRGB2 = LIGHT_GRAY;
			bordFrameRGB = LIGHT_GRAY;
			bordTextRGB = LIGHT_GRAY;
			itemRGB = GRAY;
			itemPasteRGB = LIGHT_GRAY;
			itemHideRGB = WHITE;
			cursorFonRGB1 = LIGHT_GRAY;
			cursorFonRGB2 = MEDIUM_GRAY;
			cursorFrameRGB = DARK_GRAY;
			scrollRGB1 = DARK_GRAY;
			scrollRGB2 = LIGHT_GRAY;
			scrollFrameRGB = DARK_GRAY;
			scrollFieldFonRGB1 = MEDIUM_GRAY;
			scrollFieldFonRGB2 = LIGHT_GRAY;
			textRGB = GRAY;
			labelRGB = DARK_GRAY;
			entryFieldRGB = WHITE;
			entryFieldFrameRGB = DARK_GRAY;
			entryFieldTextRGB = DARK_GRAY;
			gaugeFieldRGB = WHITE;
			gaugeFieldFrameRGB = DARK_GRAY;
			gaugeProcessRGB1 = DARK_GRAY;
			gaugeProcessRGB2 = LIGHT_GRAY;
			gaugeTextRGB = DARK_GRAY;
			alertFonRGB1 = LIGHT_GRAY;
			alertFonRGB2 = LIGHT_GRAY;
			alertFrameRGB = DARK_GRAY;
			// This literal has a zero top byte, unlike the named constants.
			alertBordRGB = 0x00c0c0c0;
			alertTextRGB = textRGB;
			alertLabelRGB = DARK_GRAY;
			alertScrollRGB1 = DARK_GRAY;
			alertScrollRGB2 = LIGHT_GRAY;
			alertScrollFrameRGB = DARK_GRAY;
			alertScrollFieldFonRGB1 = MEDIUM_GRAY;
			alertScrollFieldFonRGB2 = LIGHT_GRAY;
			// Сбрасываем фон
			try {
				GUIManager.setBackground(null);
			} catch (Throwable t) {
			}
			break;
		case NIGHT_THEME:
			fonRGB1 = 0x7f000050;
			fonRGB2 = 0x7f00004A;
			fonFrameRGB = WHITE;
			lineRGB = WHITE;
			bordFonRGB1 = 0x7f555588;
			bordFonRGB2 = 0x7f777799;
			// Many night colors reuse bordFonRGB1, so it must be assigned before them.
			bordFrameRGB = bordFonRGB1;
			bordTextRGB = 0x00000040;
			itemRGB = LIGHT_GRAY;
			itemPasteRGB = 0x00000040;
			itemHideRGB = 0x7f00006F;
			cursorFonRGB1 = bordFonRGB1;
			cursorFonRGB2 = LIGHT_GRAY;
			cursorFrameRGB = bordFonRGB1;
			scrollRGB1 = bordFonRGB1;
			scrollRGB2 = LIGHT_GRAY;
			scrollFrameRGB = bordFonRGB1;
			scrollFieldFonRGB1 = 0x7f000040;
			scrollFieldFonRGB2 = 0x7f000040;
			textRGB = LIGHT_GRAY;
			labelRGB = LIGHT_GRAY;
			entryFieldRGB = WHITE;
			entryFieldFrameRGB = bordFonRGB1;
			entryFieldTextRGB = bordFonRGB1;
			gaugeFieldRGB = WHITE;
			gaugeFieldFrameRGB = bordFonRGB1;
			gaugeProcessRGB1 = bordFonRGB1;
			gaugeProcessRGB2 = LIGHT_GRAY;
			gaugeTextRGB = bordFonRGB1;
			alertFonRGB1 = 0x7f000050;
			alertFonRGB2 = 0x7f000050;
			alertFrameRGB = 0x7f000050;
			alertBordRGB = bordFonRGB1;
			// alertTextRGB copies textRGB, so textRGB must be set first. The same applies to
			// alertLabelRGB and bordTextRGB.
			alertTextRGB = textRGB;
			alertLabelRGB = bordTextRGB;
			alertScrollRGB1 = bordFonRGB1;
			alertScrollRGB2 = LIGHT_GRAY;
			alertScrollFrameRGB = bordFonRGB1;
			alertScrollFieldFonRGB1 = 0x7f000040;
			alertScrollFieldFonRGB2 = 0x7f000040;
			// Сбрасываем фон
			try {
				GUIManager.setBackground(null);
			} catch (Throwable t) {
			}
			break;
		case BLACK_THEME:
			fonRGB1 = BLACK;
			fonRGB2 = BLACK;
			fonFrameRGB = SILVER;
			lineRGB = LIGHT_GRAY;
			bordFonRGB1 = DARK_GRAY;
			bordFonRGB2 = LIGHT_GRAY;
			bordFrameRGB = SILVER;
			bordTextRGB = DARK_GRAY;
			itemRGB = SILVER;
			itemPasteRGB = BLACK;
			itemHideRGB = DARK_GRAY;
			cursorFonRGB1 = BLACK;
			cursorFonRGB2 = LIGHT_GRAY;
			cursorFrameRGB = LIGHT_GRAY;
			scrollRGB1 = BLACK;
			scrollRGB2 = LIGHT_GRAY;
			scrollFrameRGB = BLACK;
			scrollFieldFonRGB1 = BLACK;
			scrollFieldFonRGB2 = DARK_GRAY;
			textRGB = SILVER;
			labelRGB = LIGHT_GRAY;
			entryFieldRGB = SILVER;
			entryFieldFrameRGB = DARK_GRAY;
			entryFieldTextRGB = DARK_GRAY;
			gaugeFieldRGB = SILVER;
			gaugeFieldFrameRGB = DARK_GRAY;
			gaugeProcessRGB1 = BLACK;
			gaugeProcessRGB2 = SILVER;
			gaugeTextRGB = DARK_GRAY;
			alertFonRGB1 = 0;
			alertFonRGB2 = 0;
			alertFrameRGB = SILVER;
			alertBordRGB = DARK_GRAY;
			alertTextRGB = SILVER;
			alertLabelRGB = 0;
			alertScrollRGB1 = BLACK;
			alertScrollRGB2 = LIGHT_GRAY;
			alertScrollFrameRGB = BLACK;
			alertScrollFieldFonRGB1 = BLACK;
			alertScrollFieldFonRGB2 = DARK_GRAY;
			// Сбрасываем фон
			try {
				GUIManager.setBackground(null);
			} catch (Throwable t) {
			}
			break;
		default:
			fonRGB1 = LIGHT_BLUE;
			fonRGB2 = WHITE;
			fonFrameRGB = DARK_BLUE;
			lineRGB = DARK_BLUE;
			bordFonRGB1 = DARK_BLUE;
			bordFonRGB2 = MEDIUM_BLUE;
			bordFrameRGB = DARK_BLUE;
			bordTextRGB = LIGHT_GRAY;
			itemRGB = GRAY;
			itemPasteRGB = LIGHT_GRAY;
			itemHideRGB = LIGHT_GRAY;
			cursorFonRGB1 = BLUE;
			cursorFonRGB2 = LIGHT_BLUE;
			cursorFrameRGB = WHITE;
			scrollRGB1 = DARK_BLUE;
			scrollRGB2 = LIGHT_BLUE;
			scrollFrameRGB = DARK_BLUE;
			scrollFieldFonRGB1 = WHITE;
			scrollFieldFonRGB2 = LIGHT_BLUE;
			textRGB = GRAY;
			labelRGB = DARK_GRAY;
			entryFieldRGB = WHITE;
			entryFieldFrameRGB = LIGHT_BLUE;
			entryFieldTextRGB = GRAY;
			gaugeFieldRGB = WHITE;
			gaugeFieldFrameRGB = LIGHT_BLUE;
			gaugeProcessRGB1 = BLUE;
			gaugeProcessRGB2 = LIGHT_BLUE;
			gaugeTextRGB = GRAY;
			alertFonRGB1 = WHITE;
			alertFonRGB2 = WHITE;
			alertFrameRGB = WHITE;
			alertBordRGB = BLUE;
			alertTextRGB = GRAY;
			alertLabelRGB = LIGHT_GRAY;
			alertScrollRGB1 = DARK_BLUE;
			alertScrollRGB2 = LIGHT_BLUE;
			alertScrollFrameRGB = DARK_BLUE;
			alertScrollFieldFonRGB1 = WHITE;
			alertScrollFieldFonRGB2 = LIGHT_BLUE;
			// Сбрасываем фон
			try {
				GUIManager.setBackground(null);
			} catch (Throwable t) {
			}
			break;
		}
	}

	/**
	 * Устанавливает шрифт рамок.
	 * 
	 * @param font
	 *            шрифт.
	 */
	public void setBorderFont(Font font) {
		bordFont = font;
		// The 2 pixels are added on top of the font height for every row height computed here.
		bordHeight = bordFont.getHeight() + 2;
	}

	/**
	 * Устанавливает шрифт меню.
	 * 
	 * @param font
	 *            шрифт.
	 */
	public void setItemFont(Font font) {
		itemFont = font;
		itemHeight = itemFont.getHeight() + 2;
	}

	/**
	 * Устанавливает шрифт текста.
	 * 
	 * @param font
	 *            шрифт.
	 */
	public void setTextFont(Font font) {
		textFont = font;
		textHeight = textFont.getHeight() + 2;
	}

	/**
	 * Возвращает шрифт рамок.
	 * 
	 * @return шрифт.
	 */
	public Font getBorderFont() {
		return bordFont;
	}

	/**
	 * Возвращает шрифт меню.
	 * 
	 * @return шрифт.
	 */
	public Font getItemFont() {
		return itemFont;
	}

	/**
	 * Возвращает шрифт текста.
	 * 
	 * @return шрифт.
	 */
	public Font getTextFont() {
		return textFont;
	}

	/**
	 * Закрашивает область градиентом.
	 * 
	 * @param g
	 *            контекст.
	 * @param x
	 *            начальная координата x.
	 * @param y
	 *            начальная координата y.
	 * @param width
	 *            ширина.
	 * @param height
	 *            высота.
	 * @param fillVertically
	 *            направление закраса (true - вертикальный, false -
	 *            горизонтальный).
	 * @param color1
	 *            цвет 1.
	 * @param color2
	 *            цвет 2.
	 */
	public void gradientFill(Graphics g, int x, int y, int width, int height,
			boolean fillVertically, int color1, int color2) {
		int color;
		int max;
		// In full mode a flat fill is replaced by a gradient toward the inverted color.
		if (GUIGraphics.getFullMode() && color1 == color2)
			color2 = invert(color1);
		if (color1 == color2) {
			// With equal colors one rectangle is drawn in color1 instead of a line per pixel.
			g.setColor(color1);
			GUIGraphics.fillRect(g, x, y, width, height);
			return;
		}
		if (fillVertically)
			max = height;
		else
			max = width;
		for (int i = 0; i < max; i++) {
			// prop falls from max to 0, so the first line gets color1 and the last gets color2.
			// For max=5 the props are 5, 3, 2, 1, 0; a one-line area gets color2.
			color = midColor(color1, color2, max * (max - 1 - i) / Math.max(max - 1, 1),
					max);
			g.setColor(color);
			if (fillVertically) {
				g.drawLine(x, y + i, x + width, y + i);
			} else {
				g.drawLine(x + i, y, x + i, y + height);
			}
		}
	}

	/**
	 * Смешивает два цвета.
	 * 
	 * @param c1
	 *            цвет 1.
	 * @param c2
	 *            цвет 2.
	 * @param alpha
	 *            доля второго цвета (0-255).
	 * @return смешанный цвет.
	 */
	public int alphaBlend(int c1, int c2, int alpha) {
		// alpha is the weight of c2 and 255 - alpha is the weight of c1. The channels are
		// pre-shifted by 8 bits to keep precision through the division. For example, r1=0, r2=255
		// and alpha=128 give 65280*128/255 = 32768, and 32768>>8 = 128. The largest product,
		// 65280*255, still fits in an int.
		int alpha2 = 0xff - alpha;
		int r1, g1, b1, r2, g2, b2;
		r1 = ((c1 >> 16) & 0xff) << 8;
		g1 = ((c1 >> 8) & 0xff) << 8;
		b1 = (c1 & 0xff) << 8;
		r2 = ((c2 >> 16) & 0xff) << 8;
		g2 = ((c2 >> 8) & 0xff) << 8;
		b2 = (c2 & 0xff) << 8;
		r2 *= alpha;
		g2 *= alpha;
		b2 *= alpha;
		r1 *= alpha2;
		g1 *= alpha2;
		b1 *= alpha2;
		r1 = (((r2 + r1) / 255) >> 8);
		g1 = (((g2 + g1) / 255) >> 8);
		b1 = (((b2 + b1) / 255) >> 8);
		// The result has no alpha byte.
		return (r1 << 16) | (g1 << 8) | b1;
	}

	/**
	 * Яркость заданного массива цветов.
	 * 
	 * @param rgb
	 *            набор цветов.
	 * @param light
	 *            яркость.
	 */
	@SuppressWarnings("unused")
	private void light(int rgb[], int light) {
		int color;
		int cr, cg, cb;
		int fp = 8;
		for (int i = rgb.length - 1; i >= 0; i--) {
			color = rgb[i];
			cr = (color >> 16) & 0xff;
			cg = (color >> 8) & 0xff;
			cb = color & 0xff;
			// light is in 8-bit fixed point, so 256 leaves a channel unchanged and 128 halves it.
			// Values above 256 can carry a channel into the next one.
			cr = (cr * light) >> fp;
			cg = (cg * light) >> fp;
			cb = (cb * light) >> fp;
			rgb[i] = (cr << 16) | (cg << 8) | cb;
		}
	}

	public static int mixColor(int color1, int color2, int alpha) {
		// The ratio is truncated to whole percent. For alpha 128, 12800/255 = 50, so the ratio is
		// 0.5. alpha is also stored as the top byte of the result.
		double ratio = (((alpha * 100) / 255)) * 0.01;
		double d = 1.0 - ratio;
		return (((alpha) << 24)
				| ((int) (((color1 >> 16) & 0xFF) * d + ((color2 >> 16) & 0xFF)
						* ratio) << 16)
				| ((int) (((color1 >> 8) & 0xFF) * d + ((color2 >> 8) & 0xFF)
						* ratio) << 8)
				| (int) ((color1 & 0xFF) * d + (color2 & 0xFF) * ratio));
	}

	/**
	 * Основные цвета.
	 */
	public int[] color = { Display.COLOR_BACKGROUND, Display.COLOR_FOREGROUND, Display.COLOR_HIGHLIGHTED_BACKGROUND, Display.COLOR_HIGHLIGHTED_FOREGROUND, Display.COLOR_BORDER, Display.COLOR_HIGHLIGHTED_BORDER };

	/**
	 * Цвет слегка осветленный, если данный цвет не слишком яркий, или
	 * затемненный, если яркий.
	 * 
	 * @param color
	 *            цвет.
	 * @return цвет,
	 */
	public int shade(int color) {
		int cs1, cs2;
		cs1 = 0;
		cs2 = 0x00202020;
		// The comparison is on the signed whole value, so every named constant with a 0x7F top
		// byte takes this branch. Each channel is lowered by 0xA0 (5*0x202020 = 0xA0A0A0), down
		// to 0 at most: 0x00FFFFFF gives 0x005F5F5F and 0x00FF0000 gives 0x005F0000.
		if (color > 0x00c0c0c0) {
			cs1 = 5 * cs2;
			cs2 = 0;
			for (int s = 0; s < 24; s += 8)
				cs1 -= Math.max(0xa0 - ((color >> s) & 0xff), 0) << s;
			return (color - cs1);
		}
		return invert(color / 2);
	}

	/**
	 * Удаляет из массива дубликаты.
	 * 
	 * @param array
	 *            массив цветов.
	 * @return массив цветов.
	 */
	public int[] colorFilter(int[] array) {
		// The Hashtable keeps one entry per distinct value. Its key order is not defined, which is
		// why the result is sorted afterwards.
		Hashtable table = new Hashtable();
		for (int i = 0; i < array.length; i++) {
			table.put(new Integer(array[i]), new Integer(array[i]));
		}
		int[] arr = new int[table.size()];
		Enumeration keys = table.keys();
		int i = 0;
		while (keys.hasMoreElements()) {
			arr[i] = ((Integer) table.get(keys.nextElement()))
					.intValue();
			i++;
		}
		keys = null;
		table.clear();
		table = null;
		// The result may be shorter than the input when it had duplicates.
		return shellSort(arr);
	}

	/**
	 * Сортировка массива целых чисел.
	 * 
	 * @param arr
	 *            массив.
	 * @return отсортированный массив.
	 */
	public int[] shellSort(int[] arr) {
		// Sorts in place and returns the same array. The gap starts at n/2 and is divided by 2.2,
		// with 2 forced to 1 so that the final pass is an insertion sort. For n=10 the gaps are 5,
		// 2 and 1. Empty or one-element arrays skip the loop.
		int increment = arr.length / 2;
		while (increment > 0) {
			for (int i = increment; i < arr.length; i++) {
				int j = i;
				int temp = arr[i];
				while ((j >= increment) && (arr[j - increment] > temp)) {
					arr[j] = arr[j - increment];
					arr[j - increment] = temp;
					j = j - increment;
				}
			}
			if (increment == 2) {
				increment = 1;
			} else {
				increment = (int) Math.floor(increment / 2.2);
			}
		}
		return arr;
	}

	/**
	 * Возвращает HSB компоненты цвета в RGB-формате.
	 * 
	 * @param c
	 *            цвет.
	 * @return HSB.
	 */
	public int[] hsb(int c) {
		int r, g, b;
		r = (c >> 16) & 0xff;
		g = (c >> 8) & 0xff;
		b = c & 0xff;
		return rgb2hsb(r, g, b);
	}

	/**
	 * Вычисляет инверсный цвет.
	 * 
	 * @param c
	 *            цвет.
	 * @return цвет.
	 */
	public int invert(int c) {
		int r, g, b, a;
		a = (c >> 24) & 0xff;
		r = (c >> 16) & 0xff;
		g = (c >> 8) & 0xff;
		b = c & 0xff;
		int[] hsb;
		// Luma weights 0.3, 0.59 and 0.11. Dark colors (below 102) get white and light ones (above
		// 191.25) get black.
		float m = 0.3f * r + 0.59f * g + 0.11f * b;
		if (m < 102)
			return 0xffffff;
		if (m > 191.25)
			return 0;
		// When all channels are mid-range (101 to 155) the color is nearly gray. Contrast is then
		// chosen by luma against 153.
		if (isMidRange(r) && isMidRange(g) && isMidRange(b)) {
			if (m > 153)
				return 0;
			else
				return 0xffffff;
		}
		hsb = rgb2hsb(r, g, b);
		// Hue is in degrees from 0 to 359, as produced by rgb2hsb.
		if (hsb[0] > 340 || (hsb[0] >= 0 && hsb[0] < 20))
			return 0x00ffff00; // ЖЕЛТЫЙ
		if (hsb[0] > 100 && hsb[0] < 140)
			return 0x00008b8b;
		if (hsb[0] > 220 && hsb[0] < 260)
			return 0x00ffff00;
		else
			return (a << 24) | ((255 - r) << 16)
					| ((255 - g) << 8)
					| (255 - b);
	}

	/**
	 * Преобразует из RGB-формата в HSB.
	 * 
	 * @param vRedIn
	 *            красный цвет.
	 * @param vGreenIn
	 *            зеленый цвет.
	 * @param vBlueIn
	 *            синий цвет.
	 * @return HSB цвета.
	 */
	public int[] rgb2hsb(int vRedIn, int vGreenIn, int vBlueIn) {
		float vRed = vRedIn;
		float vGreen = vGreenIn;
		float vBlue = vBlueIn;
		float cmax = (vRed > vGreen) ? vRed : vGreen;
		if (vBlue > cmax) {
			cmax = vBlue;
		}
		float cmin = (vRed < vGreen) ? vRed : vGreen;
		if (vBlue < cmin) {
			cmin = vBlue;
		}
		// Brightness and saturation are fractions here and are scaled to 0 to 100 on return. Black
		// gives saturation 0, which avoids dividing by cmax.
		float vBrightness = cmax / 255.0f;
		float vSaturation;
		if (cmax != 0) {
			vSaturation = (cmax - cmin) / cmax;
		} else {
			vSaturation = 0;
		}
		float vHue;
		// Gray has no hue, so 0 is used, which also avoids dividing by cmax - cmin = 0.
		if (vSaturation == 0) {
			vHue = 0;
		} else {
			float redc = (cmax - vRed) / (cmax - cmin);
			float greenc = (cmax - vGreen) / (cmax - cmin);
			float bluec = (cmax - vBlue) / (cmax - cmin);
			if (vRed == cmax) {
				vHue = bluec - greenc;
			} else if (vGreen == cmax) {
				vHue = 2.0f + redc - bluec;
			} else {
				vHue = 4.0f + greenc - redc;
			}
			// The hue sector is scaled from 0..6 to 0..1 and wrapped into positive range before
			// the conversion to degrees.
			vHue = vHue / 6.0f;
			if (vHue < 0) {
				vHue = vHue + 1.0f;
			}
		}
		int[] hsb = new int[3];
		hsb[0] = (int) (vHue * 360.0f);
		hsb[1] = (int) (vSaturation * 100.0f);
		hsb[2] = (int) (vBrightness * 100.0f);
		return hsb;
	}

	/**
	 * Возводит число в степень.
	 * 
	 * @param B
	 *            число.
	 * @param C
	 *            степень.
	 * @return результат.
	 */
	public double pow(double B, int C) {
		double result = 1;
		// Repeated multiplication, so C of 0 or less returns 1.
		for (int i = 0; i < C; i++) {
			result = result * B;
		}
		return result;
	}

	/**
	 * Проверяет, лежит ли компонента цвета в среднем диапазоне (101-155).
	 * 
	 * @param c
	 *            число.
	 * @return лежит ли число в диапазоне.
	 */
	public boolean isMidRange(int c) {
		return c > 100 && c < 156;
	}

	/**
	 * Расчитывает градиентный цвет между двумя цветами.
	 * 
	 * @param color1
	 *            цвет 1.
	 * @param color2
	 *            цвет 2.
	 * @param prop
	 *            коэффициент.
	 * @param max
	 *            максимальное значение коэффициента.
	 * @return градиентный цвет.
	 */
	int midColor(int color1, int color2, int prop, int max) {
		// prop = max gives color1 and prop = 0 gives color2. max must not be 0. The alpha byte is
		// dropped.
		int red = ((((color1 >> 16) & 0xff) * prop) + (((color2 >> 16) & 0xff) * (max - prop))) / max;
		int green = ((((color1 >> 8) & 0xff) * prop) + (((color2 >> 8) & 0xff) * (max - prop))) / max;
		int blue = ((((color1 >> 0) & 0xff) * prop) + (((color2 >> 0) & 0xff) * (max - prop))) / max;
		return (red << 16) | (green << 8) | (blue);
	}

	/**
	 * Парсер.
	 * 
	 * @param source
	 *            тема.
	 */
	void parser(String source) {
		// Keys are matched with indexOf on the whole source, only where a key starts (at the start,
		// after a ';' or white space); the first such occurrence wins.
		fonRGB1 = getValue(source, "FonRGB1");
		fonRGB2 = getValue(source, "FonRGB2");
		fonFrameRGB = getValue(source, "FonFrameRGB");
		lineRGB = getValue(source, "LineRGB");
		bordFonRGB1 = getValue(source, "BorderFonRGB1");
		bordFonRGB2 = getValue(source, "BorderFonRGB2");
		bordFrameRGB = getValue(source, "BorderFrameRGB");
		bordTextRGB = getValue(source, "BorderTextRGB");
		itemRGB = getValue(source, "ItemRGB");
		itemPasteRGB = getValue(source, "ItemPasteRGB");
		itemHideRGB = getValue(source, "ItemHideRGB");
		cursorFonRGB1 = getValue(source, "CursorFonRGB1");
		cursorFonRGB2 = getValue(source, "CursorFonRGB2");
		cursorFrameRGB = getValue(source, "CursorFrameRGB");
		scrollRGB1 = getValue(source, "ScrollRGB1");
		scrollRGB2 = getValue(source, "ScrollRGB2");
		scrollFrameRGB = getValue(source, "ScrollFrameRGB");
		scrollFieldFonRGB1 = getValue(source, "ScrollFieldFonRGB1");
		scrollFieldFonRGB2 = getValue(source, "ScrollFieldFonRGB2");
		textRGB = getValue(source, "TextRGB");
		labelRGB = getValue(source, "LabelRGB");
		entryFieldRGB = getValue(source, "EntryFieldRGB");
		entryFieldFrameRGB = getValue(source, "EntryFieldFrameRGB");
		entryFieldTextRGB = getValue(source, "EntryFieldTextRGB");
		gaugeFieldRGB = getValue(source, "GaugeFieldRGB");
		gaugeFieldFrameRGB = getValue(source, "GaugeFieldFrameRGB");
		gaugeProcessRGB1 = getValue(source, "GaugeProcessRGB1");
		gaugeProcessRGB2 = getValue(source, "GaugeProcessRGB2");
		gaugeTextRGB = getValue(source, "GaugeTextRGB");
		alertFonRGB1 = getValue(source, "AlertFonRGB1");
		alertFonRGB2 = getValue(source, "AlertFonRGB2");
		alertFrameRGB = getValue(source, "AlertFrameRGB");
		alertBordRGB = getValue(source, "AlertBordRGB");
		alertTextRGB = getValue(source, "AlertTextRGB");
		alertLabelRGB = getValue(source, "AlertLabelRGB");
		alertScrollRGB1 = getValue(source, "AlertScrollRGB1");
		alertScrollRGB2 = getValue(source, "AlertScrollRGB2");
		alertScrollFrameRGB = getValue(source, "AlertScrollFrameRGB");
		alertScrollFieldFonRGB1 = getValue(source, "AlertScrollFieldFonRGB1");
		alertScrollFieldFonRGB2 = getValue(source, "AlertScrollFieldFonRGB2");
	}

	/**
	 * Возвращает значение в ключе.
	 * 
	 * @param source
	 *            тема.
	 * @param search
	 *            ключ.
	 * @return цвет.
	 */
	int getValue(String source, String search) {
		int ind = source.indexOf(search);
		// A match inside a longer key (TextRGB in BorderTextRGB) is skipped.
		while (ind > 0 && source.charAt(ind - 1) > ' ' && source.charAt(ind - 1) != ';')
			ind = source.indexOf(search, ind + 1);
		if (ind != -1) {
			try {
				// The value runs from the first '=' after the key up to the next ';', and is
				// parsed as hex without a 0x prefix. For "TextRGB=7F666666;" this gives
				// 0x7F666666.
				int ind2 = source.indexOf('=', ind);
				if (ind2 == -1)
					return 0;
				return Integer.parseInt(source.substring(ind2 + 1, source
						.indexOf(';', ind2)).trim(), 16);
			} catch (Exception e) {
				// A missing ';', a malformed number or a value above 0x7FFFFFFF throws and yields
				// 0 instead of stopping the parse.
				return 0;
			}
		} else {
			return 0;
		}
	}
}
