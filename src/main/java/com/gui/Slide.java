package com.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Slide extends Canvas implements Runnable {
	int width, height;
	int x=0;
	Displayable displayable;
	Image slideImage;
	Image backgroundImage=null;
	public boolean isDS=false;
	public int direction=0;
	public long sleep;
	// Sets the static background and returns the image that slides
	public Image slide(Displayable d) {
		Image currentImage=GUIManager.getScreen((DeviceScreen)GUIManager.getCurrentScreen(), false);
		Image targetImage=GUIManager.getScreen((DeviceScreen)d, false);
		// Direction 0 slides the current screen off, leaving the target behind it; direction 1
		// slides the target in over the current one.
		if (direction==GUIManager.PREVIEWS) {
			backgroundImage=targetImage;
			return currentImage;
		} else {
			backgroundImage=currentImage;
			return targetImage;
		}
	}
	public void paint(Graphics graphics) {
		if (backgroundImage!=null) {
			graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		}
		if (slideImage!=null) {
			graphics.drawImage(slideImage, x, 0, Graphics.TOP|Graphics.LEFT);
		}
	}
	public void run() {
		if (direction==GUIManager.NEXT) {
			x=0-width;
			// Moves 5 px per frame until the image reaches x=0; a 240 px screen takes 49 frames.
			while (x<=0) {
				repaint();
				try {
					Thread.sleep(sleep);
				} catch (Exception ex) {
				}
				x=x+5;
			}
		} else if (direction==GUIManager.PREVIEWS) {
			x=0;
			while (x>=0-width) {
				repaint();
				try {
					Thread.sleep(sleep);
				} catch (Exception ex) {
				}
				x=x-5;
			}
		}
		// Shows the target and clears the manager's slide reference, in that order, once the
		// animation ends.
		GUIManager.show(displayable);
		GUIManager.slide=null;
	}
	static long lastTime;
	static long allTime=0;
	static int iFps, fps;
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
	public Slide(Displayable slideDisplayable, int direction) {
		this.direction=direction;
		if ((slideDisplayable instanceof DeviceScreen) && (GUIManager.getCurrentScreen() instanceof DeviceScreen)) {
			isDS=true;
		}
		setFullScreenMode(true);
		width=getWidth();
		height=getHeight();
		// Runs only when both screens are DeviceScreen; otherwise no thread starts and nothing is
		// shown from here.
		if (isDS) {
			slideImage=slide(slideDisplayable);

			// Warm up the frame counter to derive the animation delay
			for (int i=0; i<4; i++) {
				fps();
				repaint();
			}
			// Half the measured rate serves as the per-frame ms delay, 10 ms at least: the warm-up
			// counts its own calls, not painted frames, so the floor sets the pace.
			sleep=Math.max(fps()/2, 10);

			displayable=slideDisplayable;
			new Thread(this).start();
		}
	}
}
