/*
 * Draws one image on a form row with a 2-pixel margin, placed by its horizontal anchor, framed
 * when selected; it reports the image height plus 4.
 */
package com.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image on a GUIForm, aligned left, centre or right (Graphics.LEFT/HCENTER/RIGHT).
 */
class ImageComponent extends Component {
	private Image image;
	private int align;

	ImageComponent(Image image) {
		this(image, Graphics.LEFT);
	}

	ImageComponent(Image image, int hAlign) {
		super("");
		this.image = image;
		align = hAlign;
	}

	String getTypeComponent() {
		return "ImageComponent";
	}

	int paintComponent(Graphics g, int x, int y, int w, int h, boolean select) {
		int ix = x + 2;
		// Example: w 100, image width 40 gives ix = x+30. Any other value keeps the left position
		// x+2.
		if (align == Graphics.HCENTER) ix = x + (w - image.getWidth()) / 2;
		else if (align == Graphics.RIGHT) ix = x + w - image.getWidth() - 2;
		GUIGraphics.drawImage(g, image, ix, y + 2, Graphics.TOP | Graphics.LEFT);
		if (select) {
			g.setColor(GUIManager.getTheme().fonFrameRGB);
			// The frame sits one pixel outside the image on every side.
			g.drawRect(ix - 1, y + 1, image.getWidth() + 1, image.getHeight() + 1);
		}
		return image.getHeight() + 4;
	}

	void keyComponent(int key) {
		// an image takes no keys
	}
}
