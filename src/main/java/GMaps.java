import com.gui.Background;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GMaps extends Background {
	Image img=null;
	GoogleMapsCanvas canvas;
	
	/**
	 * All drawing is passed to the wrapped canvas; img is never used here.
	 */
	public void paint(Graphics g) {
		canvas.paint(g);
	}

	public GMaps(int x, int y, String cityNumber, int cols, int rows) {
		canvas=new GoogleMapsCanvas(x, y, cityNumber, cols, rows);
	}

}
