package com.gui;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Entry point of the toolkit: holds the display, the theme, the key codes and the screen history,
 * and shows screens (plain, sliding, alerts, the wait screen).
 */
public class GUIManager {
	// Raw key codes as the emulator's default device sends them
	public static int LEFT_SOFT = -6;
	public static int RIGHT_SOFT = -7;
	public static int UP = -1;
	public static int DOWN = -2;
	public static int LEFT = -3;
	public static int RIGHT = -4;
	public static int FIRE = -5;
	// Slide directions: NEXT slides the new screen in, PREVIEWS slides the current one off
	public static int NEXT = 1;
	public static int PREVIEWS = 0;

	public static Display display;
	/**
	 * Assigned by the caller; waitStart and waitEnd need it set.
	 */
	public static PleaseWait wait;
	/**
	 * While this is non-null, show(d, direction) shows screens at once instead of sliding.
	 */
	public static Slide slide;

	private static Theme theme;
	private static Background background;
	private static Image[] images;
	private static boolean duplication;
	private static Displayable current, prev;

	public static void init(MIDlet midlet) {
		// Must run before any show or theme call, because display and theme stay null until then.
		display = Display.getDisplay(midlet);
		theme = new Theme();
	}

	public static Theme getTheme() {
		return theme;
	}

	public static void setTheme(int id) {
		theme.setTheme(id);
		// Drops the cached marks so that getImages redraws them in the new theme colours.
		images = null;
	}

	/** Theme from the text of a skin file (Key=hex; pairs). */
	public static void setTheme(String skin) {
		theme.setTheme(skin);
		images = null;
	}

	public static Background getBackground() {
		return background;
	}

	public static void setBackground(Background bg) {
		background = bg;
	}

	public static void setDuplicationOfKeysOfNavigation(boolean b) {
		duplication = b;
	}

	/** True when the digits 2/4/6/8/5 also act as the arrows and fire. */
	public static boolean isDuplicationOfKeysOfNavigation() {
		return duplication;
	}

	public static Displayable getCurrentScreen() {
		return current;
	}

	public static Displayable getPrevScreen() {
		return prev;
	}

	/**
	 * Shows d and remembers the screen it replaces; the wait screen is never remembered as the
	 * previous one. null sends the application to the background.
	 */
	public static void show(Displayable d) {
		if (d == null) {
			display.setCurrent(null);
			return;
		}
		// Showing the current screen again leaves prev unchanged.
		if (d != current) {
			// Keeps prev on the last real screen, so going back from the wait screen skips it.
			if (current != wait) prev = current;
			current = d;
		}
		display.setCurrent(d);
	}

	/**
	 * Slides from the current screen (or the one under the wait screen) to d; the Slide shows d
	 * itself at the end. Without a screen to slide from, or while a slide runs, d is shown at once.
	 */
	public static void show(DeviceScreen d, int direction) {
		// The wait screen is never the source of a slide; the screen under it is used instead.
		if (current == wait) current = prev;
		if (slide == null && current instanceof DeviceScreen && current != d) {
			slide = new Slide(d, direction);
			display.setCurrent(slide);
		} else {
			show(d);
		}
	}

	/** Shows the alert over a picture of prev; a timed alert goes back to prev. */
	public static void show(GUIAlert alert, DeviceScreen prev) {
		alert.init(getScreen(prev, false), prev);
		show(alert);
	}

	/**
	 * A picture of the screen as it paints now. dim darkens it by half, for the wait screen's
	 * backdrop.
	 */
	public static Image getScreen(DeviceScreen ds, boolean dim) {
		int w = ds.getWidth();
		int h = ds.getHeight();
		Image img = Image.createImage(w, h);
		Graphics g = img.getGraphics();
		ds.paint(g);
		if (dim) {
			int[] p = new int[w * h];
			img.getRGB(p, 0, w, 0, 0, w, h);
			// Halves each channel. The shift lets each channel's low bit spill into the one below,
			// and the mask clears those bits and alpha: 0xFF8040 becomes 0x7F4020.
			for (int i = 0; i < p.length; i++) p[i] = (p[i] >> 1) & 0x7f7f7f;
			// Alpha is ignored here, so the cleared alpha bits still give an opaque picture.
			img = Image.createRGBImage(p, w, h, false);
		}
		return img;
	}

	/** Shows the wait screen over the current one (once, if already shown). */
	public static void waitStart() {
		if (current == wait) return;
		// wait.start() is called only over a DeviceScreen; over other screens the wait screen is
		// shown without it.
		if (current instanceof DeviceScreen) wait.start();
		show(wait);
	}

	/** Stops the wait animation; the caller shows the next screen. */
	public static void waitEnd() {
		wait.end();
	}

	/** Plays a pattern such as "100v500p100v": milliseconds, then v (vibrate) or p (pause). */
	public static void vibrate(final String pattern) {
		// Runs on its own thread so the sleeps do not block the caller. Digits after the last
		// letter are ignored.
		new Thread() {
			public void run() {
				int n = 0;
				for (int i = 0; i < pattern.length(); i++) {
					char c = pattern.charAt(i);
					if (c >= '0' && c <= '9') {
						// Digits build up the duration: "100v" reads 1, 10, then 100 before the v.
						n = n * 10 + (c - '0');
						continue;
					}
					// display.vibrate returns at once, so the sleep lets the vibration run before
					// the next step. Any other letter only pauses, and a letter with no digits
					// before it waits 0 ms.
					if (c == 'v') display.vibrate(n);
					try {
						Thread.sleep(n);
					} catch (InterruptedException e) {
					}
					n = 0;
				}
			}
		}.start();
	}

	/**
	 * Marks drawn in the theme colours: 0/1 check box off/on, 2/3 radio off/on, 4/5 tree node
	 * closed/open.
	 */
	public static Image[] getImages() {
		// Built once per theme; setTheme clears this cache.
		if (images == null) {
			Image[] im = new Image[6];
			for (int i = 0; i < 6; i++) im[i] = mark(i);
			images = im;
		}
		return images;
	}

	private static Image mark(int kind) {
		// Check boxes and radios are 10 px, tree nodes 9 px.
		int s = kind < 4 ? 10 : 9;
		int key = 0xff00ff; // becomes transparent
		Image m = Image.createImage(s, s);
		Graphics g = m.getGraphics();
		g.setColor(key);
		g.fillRect(0, 0, s, s);
		boolean round = kind == 2 || kind == 3;
		g.setColor(theme.entryFieldRGB);
		// Size s - 1 keeps the outline inside the s by s image.
		if (round) g.fillArc(0, 0, s - 1, s - 1, 0, 360);
		else g.fillRect(0, 0, s - 1, s - 1);
		g.setColor(theme.entryFieldFrameRGB);
		if (round) g.drawArc(0, 0, s - 1, s - 1, 0, 360);
		else g.drawRect(0, 0, s - 1, s - 1);
		g.setColor(theme.entryFieldTextRGB);
		if (kind == 1) {
			// A check mark two pixels thick: each stroke is drawn twice, one row apart.
			g.drawLine(2, 4, 4, 6);
			g.drawLine(2, 5, 4, 7);
			g.drawLine(4, 6, 7, 2);
			g.drawLine(4, 7, 7, 3);
		} else if (kind == 3) {
			g.fillArc(2, 2, s - 5, s - 5, 0, 360);
		} else if (kind >= 4) {
			// A minus for an open node; the vertical stroke turns it into a plus for a closed one.
			g.drawLine(2, 4, 6, 4);
			if (kind == 4) g.drawLine(4, 2, 4, 6);
		}
		int[] p = new int[s * s];
		m.getRGB(p, 0, s, 0, 0, s, s);
		for (int i = 0; i < p.length; i++) {
			// Key-coloured pixels become fully transparent and all others fully opaque, so the
			// image can be created with alpha.
			p[i] = (p[i] & 0xffffff) == key ? 0 : p[i] | 0xff000000;
		}
		return Image.createRGBImage(p, s, s, true);
	}
}
