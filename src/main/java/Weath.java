/*
 * Draws an animated weather backdrop from the values Location reports. The constructor parses
 * cloud count, precipitation power and kind, storm flag and wind direction, loads the matching
 * /weather/ images and scatters cloud and drop positions over the form's area. paint stacks the
 * layers: form screen, sun or moon, clouds with their overlays, falling drops, the wind image,
 * then a dark layer chosen by hour. Clouds move only when repaint(int) is called from outside,
 * while drops move on this instance's own thread in run.
 */
import com.gui.Background;
import com.gui.GUIForm;
import com.gui.GUIManager;

import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Weath extends Background implements Runnable{
	int d_int =0;
	int c_int =0;
	int r_int =0;
	int w_int =0;
	int s_int =0;
	int x_int =0;
	int y_int =0;
	int x1_int =0;
	int y1_int =0;
	Image image = null;
	Image sun = null;
	Image moon = null;
	Image clouds = null;
	Image rain = null; //дождь снег
	Image wind = null;
	Image dr_Image = null;
	int [] xpos = new int[4];
	int [] ypos = new int[4];
	/**
	 * Drop positions are allocated only when rain or snow is above level 1; otherwise they stay
	 * null, and the same test guards both paint's drop layer and the start of run.
	 */
	int [] xpos1;
	int [] ypos1;
	Random random = new Random();
	GUIForm form = new GUIForm("");
	int x2_int=0;
	int x3_int=0;
	int x4_int=0;
    /**
     * Captured once at construction and not refreshed in this class, so every day/night choice in
     * paint uses the hour at which this instance was made.
     */
    Calendar cal1 = Calendar.getInstance();
    
    int []pixel;

	public void paint(Graphics g){
		g.drawImage(GUIManager.getScreen(form, false),0,0,Graphics.TOP|Graphics.LEFT);
		// Hours 6 through 18 inclusive pick the moon image and all other hours the sun; the
		// negated range decides the darkening below.
		if (
				((cal1.get(Calendar.HOUR_OF_DAY)>=6)&&(cal1.get(Calendar.HOUR_OF_DAY)<=18))
				){
			g.drawImage(moon,x1_int/2-moon.getWidth()/2,y1_int/2-moon.getHeight()/2,Graphics.TOP|Graphics.LEFT);
		} else{
			g.drawImage(sun,x1_int/2-sun.getWidth()/2,y1_int/2-sun.getHeight()/2,Graphics.TOP|Graphics.LEFT);
		}
		// Each layer has its own try block, so an exception in one is drawn as white text at
		// mid-height and the later layers still paint.
		try{
			if (
				(c_int>0)
				||(s_int>0)
				||(r_int>0)
				){
					for(int iw=0;iw<c_int;iw++){
						if (clouds!=null) g.drawImage(clouds,xpos[iw],ypos[iw],Graphics.TOP|Graphics.LEFT);			
	                    if(strm != 0) g.drawImage(st_Image,xpos[iw],ypos[iw],Graphics.TOP|Graphics.LEFT);
						if (rain!=null) g.drawImage(rain,xpos[iw],ypos[iw],Graphics.TOP|Graphics.LEFT);
					}
			}
		}catch(Exception e){
			g.setColor(0xffffff);
			g.drawString("clouds: "+e.toString(),0,y1_int/2,Graphics.TOP|Graphics.LEFT);
		}
		try{
			if (
					(s_int>1)
					||(r_int>1)
					){
					for(int iw=0;iw<xpos1.length;iw++){
						if (dr_Image!=null) g.drawImage(dr_Image,xpos1[iw]-dr_Image.getWidth(),ypos1[iw],Graphics.TOP|Graphics.LEFT);
					}
			}
		}catch(Exception e){
			g.setColor(0xffffff);
			g.drawString("drop: "+e.toString(),0,y1_int/2,Graphics.TOP|Graphics.LEFT);
		}
		try{
			if (wind!=null) g.drawImage(wind,x1_int/2-wind.getWidth()/2,y1_int/2-wind.getHeight()/2,Graphics.TOP|Graphics.LEFT);
		}catch(Exception e){
			g.setColor(0xffffff);
			g.drawString("wind: "+e.toString(),0,y1_int/2,Graphics.TOP|Graphics.LEFT);
		}
		// darken the screen outside 6..18 hours
		if (!((cal1.get(Calendar.HOUR_OF_DAY)>=6)&&(cal1.get(Calendar.HOUR_OF_DAY)<=18))){
                    // pixel holds 0x7F000000 per pixel, about half-opaque black, drawn as an image
                    // with alpha, so the scene beneath stays visible but darker (drawRGB of
                    // MicroEmulator copies the pixels without blending, which turns the screen black).
                    g.drawImage(Image.createRGBImage(pixel,form.getWidth(),form.getHeight(),true),0,0,Graphics.TOP|Graphics.LEFT);
		}
		
	}
	/**
	 * Cloud iw moves right by 1+iw pixels per call, so cloud 0 is slowest. Past the right edge it
	 * re-enters left of the screen at a random height, e.g. with a 40-pixel cloud x becomes
	 * somewhere from -40 to -79.
	 */
	public void repaint(int windSpread){
        for(int iw=0;iw<c_int;iw++){
            xpos[iw] = xpos[iw] + 1 +iw;
            if (xpos[iw]>x1_int){
                xpos[iw] = 0-clouds.getWidth() - Math.abs(random.nextInt(clouds.getWidth()));
                ypos[iw] = Math.abs(random.nextInt(y1_int));
            }
        }
	}
	
	int tod =0;
    public boolean flag = true;
    Image st_Image;
    int strm =0;
	/**
	 * The loop ends only when this instance's flag is cleared, which main does before it replaces
	 * the backdrop with a new Weath.
	 */
	public void run(){
		// Snow wins when both kinds exceed 1, and the level sets the tick: level 2 sleeps 1000/20
		// = 50 ms and level 4 sleeps 25 ms.
		int level = 1;
		if (r_int >1) level = r_int;
		if (s_int >1) level = s_int;
		while (flag) {
			for(int iw=0;iw<xpos1.length;iw++){
				// Drop iw falls 1+iw pixels per tick; below the bottom it takes a random column
				// and restarts between one and two image heights above the top.
				ypos1[iw] = ypos1[iw] + 1 + iw;
				if (ypos1[iw]>y1_int){
					xpos1[iw] = Math.abs(random.nextInt(x1_int));
					ypos1[iw] = 0-dr_Image.getHeight() - Math.abs(random.nextInt(dr_Image.getHeight()));
				}
			}
			try{
					Thread.sleep(1000/(level*10));
			}catch(Exception e){
			}
		}
	}
	public Weath() {
            // The flag stays clear unless this instance starts a drop thread of its own.
            flag = false;
            pixel = new int[form.getWidth()*form.getHeight()];
            for(int i=0;i<pixel.length;i++){
              pixel[i] = 0x7F000000;
            }
            x_int = form.getWidth();
            y_int = form.getHeight();
            y1_int = y_int;
            x1_int = x_int;
            for(int iw=0;iw<xpos.length;iw++){
                    xpos[iw] = Math.abs(random.nextInt(x_int));
            }
            for(int iw=0;iw<ypos.length;iw++){
                    ypos[iw] = Math.abs(random.nextInt(y_int));
            }
            // Each source is parsed in its own try block, so a missing or non-numeric value leaves
            // only that part at zero or without an image.
            try{
                    tod =Integer.parseInt(Location.getTod());
                    sun = Image.createImage("/weather/sun.png");
                    moon = Image.createImage("/weather/moon.png");				
            }catch(Exception e){}
            try{
                    c_int = Integer.parseInt(Location.getClovid());
                    if (c_int>0) clouds = Image.createImage("/weather/c"+c_int+".png");
            }catch(Exception e){}
            try{
                    r_int = Integer.parseInt(Location.getRpwr());
                    // Kind 4 adds 1 to rain power, 5 adds 3, 6 and 7 set snow to power+1 or
                    // power+3, and 8 turns on the storm overlay. Example: power 1 with kind 6
                    // gives s_int 2, loading s2.png and snow_2.png.
                    switch(Integer.parseInt(Location.getPrec())){
                            case 4:
                                    r_int++;
                                    break;
                            case 5:
                                    r_int+=3;
                                    break;
                            case 6:
                                    s_int = r_int+1;
                                    break;
                            case 7:
                                    s_int = r_int+3;
                                    break;
                            case 8:
                                    strm =1;
                                    st_Image = Image.createImage("/weather/st.png");
                                    break;
                    }
                    // Values above 4 become 0, switching that precipitation off rather than
                    // capping it; power 2 with kind 5 gives 5 and so no rain.
                    if (r_int>4) r_int = 0;
                    if (s_int>4) s_int = 0;
                    if (Integer.parseInt(Location.getSpwr())==1){
                        strm =1;
                        st_Image = Image.createImage("/weather/st.png");
                    }
                    if (r_int > 0){
                            rain= Image.createImage("/weather/r"+r_int+".png");
                            if (r_int>1) dr_Image = Image.createImage("/weather/drop_"+r_int+".png");
                    }
                    // Snow is checked after rain, so its overlay replaces rain's when both are
                    // set, and its drop image replaces rain's when s_int exceeds 1.
                    if (s_int > 0){
                            rain = Image.createImage("/weather/s"+s_int+".png");
                            if (s_int>1) dr_Image = Image.createImage("/weather/snow_"+s_int+".png");
                    }
            }catch(Exception e){
            }
            try{
                    // The direction is shifted by one for the file name, e.g. direction 3 loads
                    // /weather/4w.png.
                    wind = Image.createImage("/weather/"+(Integer.parseInt(Location.getWinddir().trim())+1)+"w.png");
            }catch(Exception e){
            }
            if (
                            (s_int>1)
                            ||(r_int>1)
                            ){
                            int level = 1;
                            if (r_int >1) level = r_int;
                            if (s_int >1) level = s_int;
                            // Drop count scales with width and level, e.g. 240 pixels at level 2
                            // gives 240*2/8 = 60 drops.
                            xpos1 = new int[x_int*level/8];
                            ypos1 = new int[xpos1.length];
                    for(int iw=0;iw<xpos1.length;iw++){
                            xpos1[iw] = Math.abs(random.nextInt(x_int));
                    }
                    for(int iw=0;iw<ypos1.length;iw++){
                            ypos1[iw] = Math.abs(random.nextInt(y_int));
                    }
                            flag = true;
                new Thread(this).start();
            }
	}
}
