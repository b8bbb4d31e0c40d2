/*
 * A label component that word-wraps its string to the given width and draws it with the label
 * alignment. It returns the height it used, which is the line count times the font height, or 0
 * for an empty or null string.
 */
package com.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Readline extends Component {
	int color=GUIManager.getTheme().textRGB;
	Readline(String header) {
		super("");
		setString(header);
	}
	Readline(String header, int position) {
		super("");
		setString(header);
		setLabelAlignment(position);
	}
	void setColor(int color) {
		this.color=color;
	}
	int paintComponent(Graphics g, int xx, int yy, int w1, int hh, boolean lastKeyWasUpOrDown) {

		String s=getString();
		if ((s==null) || s.equals("")) {
			return 0;
		}
		Font font=getTextFont();
		g.setFont(font);
		g.setColor(color);
		int fh=font.getHeight();
		int y=yy;

		int x;
		int align=getLabelAlignment();
		int flag=align | Graphics.TOP;
		if (align==Graphics.RIGHT) {
			x=xx + w1;
		} else if (align==Graphics.HCENTER) {
			x=xx + w1 / 2;
		} else {
			x=xx;
			// Stores LEFT for later paints; flag for this paint keeps the earlier value.
			setLabelAlignment(Graphics.LEFT);
		}

		int start=0;
		int end=0;
		int last=0;
		int count=1;
		int W=font.charWidth('O');
		// Keeps one 'O' width of margin, so lines break before they touch the edge.
		w1=w1 - W;
		char[] str=s.toCharArray();
		int len=str.length;

		// Word wrap: break at newlines, or at the last separator/space once the line is too wide
		for (int i=0; i < len; i++) {
			boolean sep=((str[i] == '-') || (str[i] == '/'));
			boolean space=(str[i] == ' ');
			boolean brk=(str[i] == '\n');
			int sw=font.charsWidth(str, start, i - start);

			if ((brk) || (sw > w1)) {
				int lineEnd;
				if (brk) {
					lineEnd=i;
				} else if (end > start) {
					lineEnd=end;
				} else {
					lineEnd=i - 1;
				}

				GUIGraphics.drawString(g, s.substring(start, lineEnd).trim(), x, y, flag);
				y+=fh;
				count++;

				start=lineEnd;
				if (brk) {
					start++;
				}
			}

			if (sep) {
				end=i + 1;
			}
			// At a space, end moves to just after the last non-space character. For "ab cd" at
			// index 2, last is 1, so end is 2.
			if (space) {
				end=last + 1;
			} else {
				last=i;
			}
		}

		GUIGraphics.drawString(g, s.substring(start).trim(), x, y, flag);

		// count starts at 1 to include the final line drawn above.
		return count * fh;
	}
	void keyComponent(int key) {
	}
	String getTypeComponent() {
		return "Readline";
	}
}
