/*
 * A full-screen waiting canvas that shows a snapshot of the current screen under a rotating ring
 * of color-graded arcs, a message line and a skip hint. start() stops any earlier animation loop,
 * takes a fresh snapshot through GUIManager and starts a thread that repaints every sleep ms while
 * running is true. end() and the 0 key clear that flag so the loop exits. The delay comes from the
 * static fps() call counter in the constructor, and the static helpers draw text with an outline
 * in a color picked by invert() for contrast.
 */
package com.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PleaseWait extends Canvas implements Runnable {
	Thread thread;
	String text="Please wait...";
	Image image;
	boolean running=true;
	int startColor=0x000000, endColor=0xffffff;
	/**
	 * Delay in ms between repaints; the constructor sets it to fps()*10.
	 */
	long sleep;
	int width, height;
	boolean mode=false;
	public void setString(String s) {
		if (s!=null && !s.equals("")) {
			text=s;
		}
	}
	/**
	 * The loop in run() sees the cleared flag only after its current sleep, so one more repaint
	 * can still happen.
	 */
	public void end() {
		running=false;
		thread=null;
	}
	public void start() {
		running=false;
		try {
			// Yields to the running thread so it can see running=false and leave its loop before
			// the new image is grabbed: two of its sleeps are long enough for it to wake once.
			synchronized (this) {
				wait(sleep*2);
			}
		} catch (Exception e) {

		}
		thread=null;
		image=GUIManager.getScreen((DeviceScreen)GUIManager.getCurrentScreen(),true);
		running=true;
		thread=new Thread(this);
		thread.start();
	}
	static long lastTime;
	static long allTime=0;
	static int iFps, fps;
	int arc=0;
	// Counts calls per second; returns the count of the last full second
	public static int fps() {
		long l=System.currentTimeMillis();
		long dif=l-lastTime;
		lastTime=l;
		allTime=allTime+dif;
		iFps++;
		if (allTime>=1000) {
			allTime=0;
			fps=iFps;
			iFps=0;
		}
		return fps;
	}
	public void run() {
		while(running) {
			if (running) {
				repaint();
			}
			try {
				Thread.sleep(sleep);
			} catch (Exception ex) {

			}
		}
	}
	public void paint(Graphics graphics) {
		graphics.setFont(GUIManager.getTheme().getTextFont());
		graphics.setColor(0x000000);
		// Clears the whole canvas to black before the snapshot is drawn over it.
		graphics.fillRect(0, 0, width, height);
		if (image!=null) {
			graphics.drawImage(image, 0, 0, Graphics.TOP|Graphics.LEFT);
		}
		try {
			int degrees=360;
			for (int i=0; i<360; i=i+10) {
				// For i=0, l=360*359/359=360, which gives pure startColor. For i=350,
				// l=360*9/359=9, which is almost all endColor.
				graphics.setColor(midColor(startColor,endColor,degrees*(degrees-1-i)/(degrees-1),degrees));
				// Draws 36 arcs of 15 degrees at 10-degree steps, so neighbors overlap by 5. The
				// circle's box is width/2 square, at a quarter of width and height.
				graphics.fillArc(width/4, height/4, width/2, width/2, arc+i, 15);
				// arc rises once per arc, 36 per frame, so the ring turns on every paint and wraps
				// past 360.
				arc++;
				if (arc>360) {
					arc=0;
				}
			}
		} catch (Exception ex) {

		}
		int width1=GUIManager.getTheme().getTextFont().stringWidth(text)+2;
		// Left inset is width/width1/2. For width 240 and a text 80 pixels wide, width1 is 82,
		// giving 240/82/2 = 1.
		GUIManager.getTheme().gradientFill(graphics, width/width1/2, height*3/4,width-width/width1/2, GUIManager.getTheme().getTextFont().getHeight()+2, true, startColor, endColor);
		drawString(graphics, text, width/2, height*3/4, Graphics.TOP|Graphics.HCENTER);

		String skip="Press '0' for skip";
		// The skip line sits two font heights below the message line.
		GUIManager.getTheme().gradientFill(graphics, width/width1/2, height*3/4+GUIManager.getTheme().getTextFont().getHeight()*2,width-width/width1/2, GUIManager.getTheme().getTextFont().getHeight()+2, true, startColor, endColor);
		drawString(graphics, skip, width/2, height*3/4+GUIManager.getTheme().getTextFont().getHeight()*2, Graphics.TOP|Graphics.HCENTER);

	}
	// Blends two colors; l/l1 is the share of startColor1
	int midColor(int startColor1, int endColor1, int l, int l1) {
		int rc=(((startColor1>>16)&0xff)*l+((endColor1>>16)&0xff)*(l1-l))/l1;
		int gc=(((startColor1>>8)&0xff)*l+((endColor1>>8)&0xff)*(l1-l))/l1;
		int bc=(((startColor1>>0)&0xff)*l+((endColor1>>0)&0xff)*(l1-l))/l1;
		return 0<<24|rc<<16|gc<<8|bc<<0;
	}

	public void keyPressed(int key) {
		if (key==KEY_NUM0) {
			running=false;
			thread=null;
			GUIManager.show(GUIManager.getPrevScreen());
		}
	}
	public PleaseWait() {
		// Full-screen mode is set first so getWidth and getHeight report the full-screen size.
		setFullScreenMode(true);
		width=getWidth();
		height=getHeight();
		// Warm up the frame counter to derive the repaint delay
		for (int i=0; i<4; i++) {
			fps();
			repaint();
		}
		sleep=fps()*10;
	}
	/**
	 * Repeated multiplication, so any b of 0 or below returns 1.
	 */
	public static double pow(double a, int b) {
		double r=1;
		for (int i=0; i<b; i++) {
			r=r*a;
		}
		return r;
	}
	// Returns {hue 0-360, saturation 0-100, brightness 0-100}
	public static int[] rgb2hsb(int r, int g, int b) {
		float R, G, B, H, S, V;
		float maxcolorcomponent, mincolorcomponent, colordelta;
		R=r;
		G=g;
		B=b;

		maxcolorcomponent=(R>G) ? R : G;
		maxcolorcomponent=(maxcolorcomponent>B) ? maxcolorcomponent : B;

		mincolorcomponent=R < G ? R : G;
		mincolorcomponent=mincolorcomponent < B ? mincolorcomponent : B;

		V=maxcolorcomponent/255;
		S=(maxcolorcomponent != 0) ? (maxcolorcomponent-mincolorcomponent)/maxcolorcomponent : 0;

		if (S==0) {
			H=0;
		} else {
			colordelta=maxcolorcomponent-mincolorcomponent;
			if (R==maxcolorcomponent) {
				H=(G-B)/colordelta;
			} else if (G==maxcolorcomponent) {
				H=2+(B-R)/colordelta;
			} else {
				H=4+(R-G)/colordelta;
			}
			H=H/6;
			// Wraps negative sectors. For (255,0,128), H=-128/255/6, about -0.084, which becomes
			// 0.916, or hue 329.
			if (H<0) {
				H=H+1;
			}
		}
		return new int[]{(int) (H*360), (int) (S*100), (int) (V*100)};
	}

	/**
	 * Accepts 101 to 155 inclusive.
	 */
	public static boolean isMidRange(int value) {
		return ((value>100) && (value<156));
	}

	// Picks a color that contrasts with the given one, used for text outlines
	public static int invert(int color) {
		int alpha=(0xff)&(color>>24);
		int red=(0xff)&(color>>16);
		int green=(0xff)&(color>>8);
		int blue=(0xff)&(color>>0);

		// Weighted luminance. Yellow (255,255,0) scores about 227, which is above 191.25, so the
		// result is black.
		float fbright=0.3f*red+0.59f*green+0.11f*blue;

		if (fbright<0x66) {
			return 0xffffff;
		} else if ((fbright>191.25f)) {
			return 0x000000;
		} else {
			// Gray 128 in each channel scores 128, which is at most 0x99, so the result is white.
			if (isMidRange(red) && isMidRange(green) && isMidRange(blue)) {
				if (fbright<=(0x99)) {
					return 0xffffff;
				} else if ((fbright>(0x99))) {
					return 0x000000;
				}
			} else {
				// For (0,200,100) the hue is 150, which matches no band, so each channel is
				// flipped and the result is 0xff379b.
				int hue=rgb2hsb(red, green, blue)[0];
				if ((hue>340) || ((hue>=0) && (hue<20))) {
					return 255<<16|255<<8;
				} else if ((hue>100) && (hue<140)) {
					return 0x008b8b;
				} else if ((hue>220) && (hue<260)) {
					return 255<<16|255<<8;
				} else {
					return (alpha<<24|((0xff-red)<<16)|((0xff-green)<<8)|(0xff-blue));
				}
			}
		}
		return 0;
	}
	// Draws text with a contrasting outline
	public static void drawString(Graphics graphics, String text, int x, int y, int flag) {
		// The caller's color is saved so it can be restored for the final middle copy.
		int color=graphics.getColor();
		graphics.setColor(invert(color));
		graphics.drawString(text, x, y-1, flag);
		graphics.drawString(text, x-1, y-1, flag);
		graphics.drawString(text, x-1, y, flag);
		graphics.drawString(text, x, y+1, flag);
		graphics.drawString(text, x+1, y+1, flag);
		graphics.drawString(text, x+1, y, flag);
		graphics.setColor(color);
		graphics.drawString(text, x, y, flag);

	}
}
