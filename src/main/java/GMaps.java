/*
 * A Background that hands every paint call to a GoogleMapsCanvas, which the constructor builds
 * from zoom, type, format and size.
 */
import com.gui.Background;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GMaps extends Background {
	Image img=null;
	GoogleMapsCanvas canvas;
	
	public void paint(Graphics g) {
		canvas.paint(g);
	}

	public GMaps(int zoom, int type, String format, int width, int height) {
		canvas=new GoogleMapsCanvas(zoom, type, format, width, height);
	}

}
