/*
 * Paints a full-screen background as a black fill with the given image centered on it; the screen
 * size is read once, in the constructor, from a blank GUIForm.
 */
import com.gui.Background;
import com.gui.GUIForm;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Fon extends Background {
	Image img=null;
	int width;
	int height;
	
	public void paint(Graphics g) {
		g.setColor(0); // черный
		g.fillRect(0, 0, width, height);
		// Centering example: with width 240 and an image 100 wide, x = 120 - 50 = 70.
		g.drawImage(img, 
				width/2 - img.getWidth()/2, 
				height/2 - img.getHeight()/2,
				Graphics.TOP | Graphics.LEFT
			);
	}

	public Fon(Image img) {
		GUIForm parent = new GUIForm("");
		width = parent.getWidth();
		height = parent.getHeight();
		this.img=img;
	}

}
