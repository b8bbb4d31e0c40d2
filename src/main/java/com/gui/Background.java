/*
 * Abstract painter a DeviceScreen calls first to draw its backdrop.
 */
package com.gui;

import javax.microedition.lcdui.Graphics;

public abstract class Background 
{
	public abstract void paint(Graphics g);
}
