/*
 * Base for labelled GUI items. It holds a label, a text string, a title font, a text font and a
 * label alignment, and subclasses supply their type string, painting and key handling. Null labels
 * and text are stored as empty strings, and null fonts are ignored.
 */
package com.gui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Component 
{
	
	private String label;
	/**
	 * Stays null until setString is first called, so getString returns null before that.
	 */
	private String text;
	private Font titleFont;
	private Font textFont;
	private int alignment = Graphics.LEFT;
	private GUICommand cmd;
	
	/**
	 * The label alignment defaults to LEFT, and the fonts default to bold medium and plain small
	 * system fonts.
	 */
	public Component(String label) 
	{
		setLabel(label, this.alignment);
		titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}
	
	public void setTitleFont(Font f) 
	{
		if (f != null) titleFont = f;
	}
	
	public void setTextFont(Font f) 
	{
		if (f != null) textFont = f;
	}
	
	public Font getTextFont() 
	{
		return this.textFont;
	}
	
	public Font getLabelFont() 
	{
		return this.titleFont;
	}
	
	public String getLabel() 
	{
		return this.label;
	}
	
	public void setLabel(String s) 
	{
		if (s != null)
			this.label = s;
		else
			this.label = "";
	}
	
	/**
	 * Sets the alignment before the label, and stores the alignment value without any check.
	 */
	public void setLabel(String s, int alignment) 
	{
		setLabelAlignment(alignment);
		setLabel(s);
	}
	
	public void setLabelAlignment(int alignment) 
	{
		this.alignment = alignment;
	}
	
	public int getLabelAlignment() 
	{
		return this.alignment;
	}
	
	public void setString(String s) 
	{
		if (s != null)
			this.text = s;
		else
			this.text = "";
	}
	
	public String getString() 
	{
		return this.text;
	}
	
	abstract String getTypeComponent();
	abstract int paintComponent(Graphics g, int x, int y, int w, int h, boolean select);
	abstract void keyComponent(int key);
}
