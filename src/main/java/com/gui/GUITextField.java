/*
 * Paints a label followed by a framed box holding the text, masked with stars for password fields
 * and cut to the box width, and returns the height used so the form can place the next component.
 * Fire, or 5 when the digit keys duplicate navigation, opens a TextBox holding the text, with the
 * constraints reduced to what TextBox accepts. Because GUIManager.show records the form as the
 * previous screen, commandAction can return to it; only OK writes the edited text back, and both
 * commands go back.
 */
package com.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text field of a GUIForm: a label over a one-line entry box. Fire opens a TextBox to edit the
 * text; OK writes it back and returns to the form.
 */
public class GUITextField extends Component implements CommandListener {
	/**
	 * commandAction tells the commands apart by identity with OK, so BACK and anything else return
	 * without saving.
	 */
	private static final Command OK = new Command("OK", Command.OK, 1);
	private static final Command BACK = new Command("Назад", Command.BACK, 2);
	/**
	 * Capacity of the TextBox; longer text is cut before editing.
	 */
	private int maxSize;
	private int constraints;
	/**
	 * Reused on every paint to draw the label; the height it returns places the box below it.
	 */
	private Readline title = new Readline("");

	public GUITextField(String label, String text, int maxSize, int constraints) {
		super(label);
		setString(text);
		this.maxSize = maxSize;
		this.constraints = constraints;
	}

	String getTypeComponent() {
		return "GUITextField";
	}

	int paintComponent(Graphics g, int x, int y, int w, int h, boolean select) {
		Theme t = GUIManager.getTheme();
		title.setString(getLabel());
		title.setColor(t.labelRGB);
		int ly = title.paintComponent(g, x + 1, y + 2, w, h, select);
		Font f = getTextFont();
		int fy = y + ly + 3;
		// Font height plus 4 leaves 2 pixels above and below the text, which is drawn at fy+2.
		int fh = f.getHeight() + 4;
		g.setColor(t.entryFieldRGB);
		g.fillRect(x + 3, fy, w - 7, fh);
		g.setColor(t.entryFieldFrameRGB);
		g.drawRect(x + 3, fy, w - 7, fh);
		String s = getString();
		// Only the drawn copy is masked; the stored string keeps the real text.
		if ((constraints & TextField.PASSWORD) != 0) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < s.length(); i++) sb.append('*');
			s = sb.toString();
		}
		// Cut what does not fit in the box
		int len = s.length();
		while (len > 0 && f.substringWidth(s, 0, len) > w - 12) len--;
		g.setFont(f);
		g.setColor(t.entryFieldTextRGB);
		// Example: w 120 leaves 108 pixels; characters are dropped from the end until the width
		// fits.
		GUIGraphics.drawString(g, s.substring(0, len), x + 6, fy + 2, Graphics.TOP | Graphics.LEFT);
		// Label height, box height and a 5-pixel margin; the form uses this to stack components.
		int height = ly + fh + 5;
		if (select) {
			g.setColor(t.fonFrameRGB);
			// Two nested rectangles form the selection frame.
			g.drawRect(x, y, w - 1, height);
			g.drawRect(x + 1, y + 1, w - 3, height - 2);
		}
		return height;
	}

	void keyComponent(int key) {
		if (key == GUIManager.FIRE || (GUIManager.isDuplicationOfKeysOfNavigation() && key == Canvas.KEY_NUM5)) {
			String s = getString();
			// TextBox rejects text longer than its maximum size, so it is cut first.
			if (s.length() > maxSize) s = s.substring(0, maxSize);
			// TextBox takes one of ANY..DECIMAL plus the modifier flags
			int c = constraints & TextField.CONSTRAINT_MASK;
			// Values above DECIMAL fall back to ANY.
			if (c > TextField.DECIMAL) c = TextField.ANY;
			// Of the modifier flags, only these six are carried over to the TextBox.
			c |= constraints & (TextField.PASSWORD | TextField.UNEDITABLE | TextField.SENSITIVE
					| TextField.NON_PREDICTIVE | TextField.INITIAL_CAPS_WORD | TextField.INITIAL_CAPS_SENTENCE);
			TextBox tb;
			try {
				tb = new TextBox(getLabel(), s, maxSize, c);
			} catch (IllegalArgumentException e) {
				// the text does not suit the constraints
				tb = new TextBox(getLabel(), "", maxSize, c);
			}
			tb.addCommand(OK);
			tb.addCommand(BACK);
			tb.setCommandListener(this);
			// The form is current here, so show records it as the previous screen that
			// commandAction returns to.
			GUIManager.show(tb);
		}
	}

	public void commandAction(Command c, Displayable d) {
		// BACK leaves the stored text as it was.
		if (c == OK) setString(((TextBox) d).getString());
		GUIManager.show(GUIManager.getPrevScreen());
	}
}
