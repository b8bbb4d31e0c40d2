package com.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing used by all screens: text outlined when border is set, and fills that become gradients
 * in full mode.
 */
public class GUIGraphics {
	/** Draw text with a contrasting outline. */
	public static boolean border = false;
	private static boolean fullMode = false;

	public static void setFullMode(boolean b) {
		fullMode = b;
	}

	public static boolean getFullMode() {
		return fullMode;
	}

	/** In the current colour; outlined like PleaseWait.drawString when border is set. */
	public static void drawString(Graphics g, String s, int x, int y, int anchor) {
		if (border) PleaseWait.drawString(g, s, x, y, anchor);
		else g.drawString(s, x, y, anchor);
	}

	public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
		// A null image draws nothing instead of throwing.
		if (img != null) g.drawImage(img, x, y, anchor);
	}

	/** Fills with the current colour; in full mode with a gradient toward its inverted colour. */
	public static void fillRect(Graphics g, int x, int y, int w, int h) {
		int c = g.getColor();
		Theme t = GUIManager.getTheme();
		// A gradient needs at least two rows and a colour that differs from its inverse; otherwise
		// this is a plain fill.
		if (fullMode && h > 1 && t.invert(c) != c) {
			t.gradientFill(g, x, y, w, h, true, c, t.invert(c));
			// Puts back the colour the fill started with, so later drawing uses the caller's
			// colour.
			g.setColor(c);
		} else {
			g.fillRect(x, y, w, h);
		}
	}
}
