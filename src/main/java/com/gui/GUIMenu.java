/*
 * Keeps a list of labels with optional icons, the absolute index of the selected item and the
 * index of the first visible row. show paints a gradient box as wide as the widest label, placed
 * at x (or flush with a screen side for the two soft-key values) and y, with only as many rows as
 * fit on the screen. up and down move the selection with wrap-around, and scroll shifts the window
 * so the selection stays visible.
 */
package com.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Popup list of the commands of one soft key, drawn by DeviceScreen over its content.
 */
class GUIMenu {
	/**
	 * Indexes here are what getSelectedIndex returns; icons pairs with labels by index and may be
	 * shorter or null.
	 */
	private String[] labels;
	private Image[] icons;
	private int screenW, screenH;
	private int x, y;
	/**
	 * top is the label index shown in the first row; selected is an absolute label index, not a
	 * row number.
	 */
	private int top, selected;

	GUIMenu(String[] labels, Image[] icons, int w, int h) {
		screenW = w;
		screenH = h;
		append(labels, icons);
	}

	/** Replaces the items; the first one is selected. */
	void append(String[] labels, Image[] icons) {
		this.labels = labels;
		this.icons = icons;
		top = 0;
		selected = 0;
	}

	/** -2000: at the left soft key, -3000: at the right one, else a plain x. */
	void setX(int x) {
		this.x = x;
	}

	void setY(int y) {
		this.y = y;
	}

	// Rows that fit between the title and command bars
	private int rows() {
		int n = labels == null ? 0 : labels.length;
		Theme t = GUIManager.getTheme();
		// Example: screenH 320, bordHeight 20, itemHeight 20 gives (320-40-2)/20 = 13 rows; with 5
		// labels, rows() is 5.
		int max = (screenH - 2 * t.bordHeight - 2) / t.itemHeight;
		return n < max ? n : max;
	}

	int getHeightPole() {
		// The extra 2 pixels are the one-pixel margins above and below the rows (rows start at
		// y+1).
		return rows() * GUIManager.getTheme().itemHeight + 2;
	}

	private Image icon(int i) {
		if (icons == null || i >= icons.length || icons[i] == null) return null;
		// An icon taller than a row is not drawn, so every row keeps itemHeight.
		return icons[i].getHeight() <= GUIManager.getTheme().itemHeight ? icons[i] : null;
	}

	void show(Graphics g) {
		Theme t = GUIManager.getTheme();
		Font f = t.itemFont;
		int ih = t.itemHeight;
		int mw = 0;
		// Width is measured over every label, not just the visible rows, so the box keeps its
		// width while scrolling.
		for (int i = 0; i < labels.length; i++) {
			int iw = f.stringWidth(labels[i]);
			if (icon(i) != null) iw += icon(i).getWidth() + 2;
			if (iw > mw) mw = iw;
		}
		mw += 10;
		if (mw > screenW) mw = screenW;
		// Example: screenW 240, mw 100 and x -3000 give mx 140, so the box touches the right edge.
		int mx = x == -2000 ? 0 : (x == -3000 ? screenW - mw : x);
		int mh = getHeightPole();
		g.setColor(t.fonRGB1);
		t.gradientFill(g, mx, y, mw, mh, true, t.fonRGB1, t.fonRGB2);
		g.setFont(f);
		int n = rows();
		for (int i = 0; i < n; i++) {
			int k = top + i;
			int ry = y + 1 + i * ih;
			if (k == selected) {
				g.setColor(t.cursorFonRGB1);
				t.gradientFill(g, mx + 1, ry, mw - 2, ih, true, t.cursorFonRGB1, t.cursorFonRGB2);
				g.setColor(t.cursorFrameRGB);
				g.drawRect(mx + 1, ry, mw - 3, ih - 1);
				g.setColor(t.itemPasteRGB);
			} else {
				g.setColor(t.itemRGB);
			}
			int tx = mx + 4;
			Image img = icon(k);
			if (img != null) {
				GUIGraphics.drawImage(g, img, tx, ry + ih / 2, Graphics.VCENTER | Graphics.LEFT);
				tx += img.getWidth() + 2;
			}
			GUIGraphics.drawString(g, labels[k], tx, ry + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(t.bordFrameRGB);
		g.drawRect(mx, y, mw - 1, mh - 1);
	}

	// Both ends wrap round; the visible window follows the selection
	void up() {
		// Adding labels.length keeps the left operand non-negative, so 0 wraps to the last index:
		// with 5 labels, (0+5-1)%5 = 4.
		selected = (selected + labels.length - 1) % labels.length;
		scroll();
	}

	void down() {
		selected = (selected + 1) % labels.length;
		scroll();
	}

	private void scroll() {
		int r = rows();
		if (selected < top) top = selected;
		// Example: 5 rows, top 0, selection moves to 7: top becomes 3, showing 3..7; wrapping to 0
		// sets top back to 0.
		if (selected >= top + r) top = selected - r + 1;
	}

	int getSelectedIndex() {
		return selected;
	}

	String getString(int i) {
		return labels[i];
	}
}
