package com.gui;

import javax.microedition.lcdui.Image;

/**
 * Scales an image to a given size (nearest neighbour, keeps transparency).
 */
public class ResizeImage {
	public static Image resize(Image src, int w, int h) {
		int sw = src.getWidth();
		int sh = src.getHeight();
		int[] row = new int[sw];
		int[] out = new int[w * h];
		for (int y = 0; y < h; y++) {
			// Reads source row y * sh / h; scaling 4 rows to 2 reads rows 0 and 2.
			src.getRGB(row, 0, sw, 0, y * sh / h, sw, 1);
			// Columns use the same rule. w and h must be positive.
			for (int x = 0; x < w; x++) out[y * w + x] = row[x * sw / w];
		}
		return Image.createRGBImage(out, w, h, true);
	}
}
