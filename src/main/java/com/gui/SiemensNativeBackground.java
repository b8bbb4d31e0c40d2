/*
 * Paints a background by drawing one character at the top-left corner.
 */
package com.gui;

import javax.microedition.lcdui.Graphics;

public class SiemensNativeBackground extends Background {
	public void paint(Graphics graphics) {
		graphics.drawChar((char)0xe25d,0,0,0);
	}
}
