/*
 * Shows one map tile on a full-screen canvas with a movable pointer and scrolls to the
 * neighbouring tile when the pointer pushes past the tile's edge. All state lives in static fields
 * shared by every instance. The constructor turns the stored location into tile indices and calls
 * download, which fetches the tile and then draws location markers onto a copy in a background
 * thread. Each move calls update, which composes tile and pointer into im and recomputes the
 * coordinate under the pointer, and paint draws im, or a textured Plane when m3g is set, plus a
 * compass. The series-based log, exp and pow helpers feed the tile bounds arithmetic.
 */
import com.gui.GUIGraphics;
import com.gui.GUIManager;
import com.gui.PleaseWait;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

//////// GoogleMaps Canvas ////////
public class GoogleMapsCanvas extends Canvas implements Runnable
{
	public static int[] rgb = new int[0];
	/**
	 * The constructor replaces both from resources; markers is read as 17x22 cells at x offsets 0,
	 * 17, 34, 51 and 68.
	 */
	public static Image pointer = Image.createImage(1,1), markers = pointer;
	public static Thread t;
	/**
	 * x and y are the pointer's screen position; shiftx and shifty are where im is drawn, reaching
	 * zero or a negative limit when the view scrolls.
	 */
	public static int x=0, y=0, shiftx=0, shifty=0;
	public static Calendar calendar = Calendar.getInstance();
	public static int step = 5;
	public static Image image = null;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	/**
	 * lat and lon are the last centred location; newlat and newlon hold the point under the
	 * pointer, set by update and used when the zoom changes.
	 */
	public static double lat=0, lon=0, newlat=0, newlon=0;
	public static int zoom=0; 
	public static String format = "";
	public static int w=0,h=0,type=0;
	/**
	 * xpos and ypos are the current tile indices; iw and ih are the tile size, used as the scroll
	 * limits.
	 */
	public static int xpos=0, ypos=0, iw=0, ih=0;
	/**
	 * im is the composed frame that update draws into through gr; the constructor re-creates both
	 * at tile size.
	 */
	public static Image im = pointer;
	public static Graphics gr = pointer.getGraphics();
    public static Plane pl;
    /**
     * In 3D mode, pointer moves shift tx, ty and tz by step3d, so the plane view follows the
     * pointer.
     */
    public static float z = 2, rootx = 45, rooty = 0, rootz = 0, tx = 0, ty = 0.2f, tz = 1.2f;
	public static boolean m3g = false;
	public static float step3d = 0;
	/**
	 * The tile indices from the last full setup, compared with new ones to detect a change of
	 * tile.
	 */
	public static int xtile=0, ytile=0;
    /**
     * Volatile because the replay thread reads it while the key handler clears it.
     */
    volatile boolean repeating = false;
    public static boolean loading = false;
    /**
     * Last repeated key code; run() keeps feeding it to keyPressed, and a key release resets it to
     * 0.
     */
    int kp=0;
	public static BoundingBox box;
	/**
	 * Negative natural log of 2, added once per halving in _log.
	 */
	public static final double LOGdiv2 = -0.6931471805599453;

	/**
	 * Starts the thread that keeps replaying the held key until cancel() or an exit key clears
	 * repeating.
	 */
	public void show()
	{
            GUIManager.show(main.m.gmaps.canvas);
            repeating = true;
            t = new Thread(this);
            t.start();
	}
/**
 * The replay thread ends after its current pass.
 */
public void cancel()
{
    repeating = false;
}
	public void paint(Graphics gr)
	{
		gr.setColor(0);
		gr.fillRect(0, 0, getWidth(), getHeight());
		if (!m3g)
			gr.drawImage(im, shiftx, shifty, Graphics.TOP|Graphics.LEFT);
		else
		{
			// update() makes the plane with its view and texture (a bare one would stay black)
			if (pl == null) update();
			pl.paint(gr);
		}
		// When main.m.md is 1, pointer, scroll and 3D values are shown in red.
		if (main.m.md == 1)
		{
			gr.setColor(255,0,0);
			GUIGraphics.drawString(gr,"x: "+String.valueOf(x)+"/"+String.valueOf(shiftx)+"/"+String.valueOf(xpos),2,2,Graphics.TOP|Graphics.LEFT);
			GUIGraphics.drawString(gr,"y: "+String.valueOf(y)+"/"+String.valueOf(shifty)+"/"+String.valueOf(ypos),2,22,Graphics.TOP|Graphics.LEFT);
			GUIGraphics.drawString(gr,"3d: "+String.valueOf(tx)+"/"+String.valueOf(ty)+"/"+String.valueOf(tz)+"/"+String.valueOf(step3d),2,42,Graphics.TOP|Graphics.LEFT);
		}
		// Blue upward triangle labelled N above mid-height on the right edge, red one labelled S
		// below it.
		gr.setColor(0,0,255);
		gr.fillTriangle(getWidth()-font.charWidth('N')/2-3,getHeight()/4,getWidth()-font.charWidth('N')-3,getHeight()/2,getWidth()-2,getHeight()/2);
		gr.drawChar('N',getWidth()-font.charWidth('N')-2,getHeight()/4-font.getHeight()-3,Graphics.TOP|Graphics.LEFT);
		gr.setColor(255,0,0);
		gr.fillTriangle(getWidth()-font.charWidth('S')/2-3,getHeight()*3/4,getWidth()-font.charWidth('S')-3,getHeight()/2,getWidth()-2,getHeight()/2);
		gr.drawChar('S',getWidth()-font.charWidth('S')-3,getHeight()*3/4+2,Graphics.TOP|Graphics.LEFT);
	}
public void update()
{
	if (image != null)
	{
		gr.drawImage(image, 0, 0, Graphics.TOP|Graphics.LEFT);
		// Drawn at x+|shiftx| inside im so that on screen it lands at x: for shiftx=-40 and x=100
		// it sits at 140 in im, and im drawn at -40 puts it at 100.
		gr.drawImage(pointer,x+Math.abs(shiftx),y+Math.abs(shifty),Graphics.TOP|Graphics.LEFT);
	}
	if (m3g)
	{
	    if (pl == null)
			pl = new Plane(this.getWidth(), this.getHeight());
		pl.update(rootx, rooty, rootz, tx, ty, tz);
		pl.setTexture(im);
	}
	repaint();
	try
	{
		// Converts the pixel offset from the tile centre to the pointer centre into a coordinate;
		// any exception, such as one from a null box before the first tile, is ignored and
		// newlat/newlon keep their old values.
		double[] pp = MapUtil.adjust((box.north+box.south)/2, (box.west+box.east)/2, image.getWidth()/2-(x+pointer.getWidth()/2+Math.abs(shiftx)), image.getHeight()/2-(y+pointer.getHeight()/2+Math.abs(shifty)), zoom);
		newlat = pp[0];
		newlon = pp[1];
	}
	catch(Exception e) { }
}
/**
 * Moves the pointer down; at the bottom edge the tile scrolls up instead, and at the scroll limit
 * the tile below is fetched and the pointer restarts at the top. With height 200, ih 256 and a
 * 20-pixel pointer, y stops at 178 and shifty at -86.
 */
public void down()
{
   		// loading is set while a tile loads, so key repeats cannot start a second download.
   		if (loading) return;
	try
	{
		y+=step;
		if (m3g)
		{
			ty-=step3d;
			tz+=step3d;
		}
		if (y >= getHeight()-pointer.getHeight()-2)
		{
			y = getHeight()-pointer.getHeight()-2;
			shifty-=step;
			if (shifty <= getHeight()-ih-pointer.getHeight()*3/2)
			{
				shifty = getHeight()-ih-pointer.getHeight()*3/2;
				loading = true;
				// download clears loading itself, before the offsets below are reset.
				download(xpos, ++ypos);
				shifty = 0;		
				y = -pointer.getHeight()/2;
				if (m3g)
				{
					ty = 0.7f;
					tz = 0.7f;
				}
			}
		}
	}
	catch(Exception e)
	{
		main.m.error.append("MapCanvas down(): "+String.valueOf(e.toString())+" "+String.valueOf(e.getMessage())+"\n");
	}
	update();
}
/**
 * Mirror of down(): at the top edge the tile scrolls, and at shifty 0 the tile above loads and the
 * view is set to its bottom limit.
 */
public void up()
{
   		if (loading) return;
	try
	{
		y-=step;
		if (m3g)
		{
			ty+=step3d;
			tz-=step3d;
		}
		if (y <= -pointer.getHeight()/2)
		{
			y = -pointer.getHeight()/2;
			shifty+=step;
			if (shifty >= 0)
			{
				shifty = 0;
				y = -pointer.getHeight()/2;	
				loading = true;
				download(xpos, --ypos);
				shifty = getHeight()-ih-pointer.getHeight()*3/2;
				ty = -0.3f;
				tz = 1.7f;
			}
		}
	}
	catch(Exception e)
	{
		main.m.error.append("MapCanvas up(): "+String.valueOf(e.toString())+" "+String.valueOf(e.getMessage())+"\n");
	}
	update();
}
/**
 * Same scheme horizontally: at the right scroll limit the next column loads and the pointer
 * returns to the left edge.
 */
public void right()
{
   		if (loading) return;
	try
	{
		x+=step;
		if (m3g)
			tx+=step3d;
		if (x+pointer.getWidth()/2+2 >= getWidth())
		{
			x = getWidth()-pointer.getWidth()/2-2;
			shiftx-=step;
			if (shiftx <= getWidth()-iw+pointer.getWidth())
			{
				shiftx = getWidth()-iw+pointer.getWidth();
				x = getWidth()-pointer.getWidth()/2+2;
				loading = true;
				download(++xpos, ypos);
				x = -pointer.getWidth()/2;
				shiftx = 0;
				if (m3g)
					tx = -0.7f;
			}
		}
	}
	catch(Exception e)
	{
		main.m.error.append("MapCanvas right(): "+String.valueOf(e.toString())+" "+String.valueOf(e.getMessage())+"\n");
	}
	update();
}
/**
 * At shiftx 0 the previous column loads and the view jumps to its right limit.
 */
public void left()
{
   		if (loading) return;
	try
	{
		x-=step;
		if (m3g)
			tx-=step3d;
		if (x <= -pointer.getWidth()/2)
		{
			x = -pointer.getWidth()/2;
			shiftx+=step;
			if (shiftx >= 0)
			{
				x = -pointer.getWidth()/2;
				shiftx = 0;
				loading = true;
				download(--xpos, ypos);
				shiftx = getWidth()-iw+pointer.getWidth();
				x = getWidth()-pointer.getWidth()/2+2;
				if (m3g)
					tx = 0.6f;
				
			}
		}
	}
	catch(Exception e)
	{
		main.m.error.append("MapCanvas left(): "+String.valueOf(e.toString())+" "+String.valueOf(e.getMessage())+"\n");
	}
	update();
}
	public void keyPressed(int keyCode) 
	{
	    try
	    {
			// Exit keys return to the form, refresh map and position on a low-priority thread, and
			// stop the replay loop; other keys map to moves.
			if (keyCode == KEY_NUM0 || keyCode == GUIManager.LEFT_SOFT || keyCode == GUIManager.RIGHT_SOFT)
			{
				main.m.form.setFullScreen(false);
				main.m.md = 0;
				GUIManager.show(main.m.form);
				starter(new Thread() { public void run() { main.m.updateMap(); main.m.updatePosition(); } }); 
				repeating = false;
			}
			else
			if (keyCode == KEY_NUM2 || keyCode == GUIManager.UP)
				up();
			else
			if (keyCode == KEY_NUM8 || keyCode == GUIManager.DOWN)
				down();
			else
			if (keyCode == KEY_NUM4 || keyCode == GUIManager.LEFT)
				left();
			else
			if (keyCode == KEY_NUM6 || keyCode == GUIManager.RIGHT)
				right();
	    }
	    catch(Exception e)
		{
			main.m.error.append("MapCanvas keypressed: "+String.valueOf(e.toString())+" "+String.valueOf(e.getMessage())+"\n");
		}
	}
	public void keyReleased(int keyCode) 
	{
		kp = 0;
	}
public void keyRepeated(int keyCode) 
{
	kp = keyCode;
}
/**
 * Busy loop: while repeating holds, the last repeated key is applied again and again.
 */
public void run()
{
	while (repeating)
		keyPressed(kp);
}
/**
 * Every background job here runs at minimum priority.
 */
public void starter(Thread t)
{
	t.setPriority(Thread.MIN_PRIORITY);
	t.start();
}
	/**
	 * Resets loading on both success and failure, so navigation is re-enabled either way.
	 */
	public boolean download(int x, int y)
	{
	try
	{
		// box is replaced before the fetch, and the map is requested at the tile centre.
		box = tile2boundingBox(x, y, zoom);
		image = GoogleMaps.map((box.north+box.south)/2, (box.west+box.east)/2, zoom, type, format, w, h);
		// Captured so the marker thread can tell whether a later download has replaced box.
		final BoundingBox b = box;
// draw the stored location markers onto a copy of the downloaded tile
starter(new Thread() { public void run() {
Image img = Image.createImage(image.getWidth(),image.getHeight()); 
Graphics gr = img.getGraphics();
gr.drawImage(image, 0, 0, Graphics.TOP|Graphics.LEFT);
gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
gr.setColor(255,255,255);
String[] mark = Location.list();
if (mark.length > 0)
	for (int j=0;j<mark.length;j++)
	{
		String[] pp = Location.fullInfo(j);
		try
		{
			boolean f=false;
			double lat,lon;
			// A comma in the first field means the pair lat,lon is stored there; otherwise lat and
			// lon are the first two fields.
			if (pp[0].indexOf(",") != -1)
			{
   				f = true;
  				lat = Double.parseDouble((Location.splitString(pp[0],",")[0]).trim());
				lon = Double.parseDouble((Location.splitString(pp[0],",")[1]).trim());
			}
			else
			{
				lat = Double.parseDouble(pp[0].trim());
				lon = Double.parseDouble(pp[1].trim());
			}
			if (lon <= box.east && lon >= box.west && lat <= box.north && lat >= box.south)
			{
				// Linear map from bounds to pixels: W=256, west 0, east 10, lon 5 gives
				// 256-(256/-10)*(-5)=128; lon=west gives 0 and lat=north gives 0.
				int ix = img.getWidth()-(int)((img.getWidth()/(box.west-box.east))*(lon-box.east));
				int iy = img.getHeight()-(int)((img.getHeight()/(box.north-box.south))*(lat-box.south));
				String s = "";
				// Each marker is a base cell plus a symbol cell, offset by (-8,-22) so the cell's
				// bottom centre sits on the point; the label comes from the second-last field.
				if (f)
				{
				if (pp[pp.length-2].startsWith("Банкомат"))
				{
					s = pp[pp.length-2];
	gr.drawImage(Image.createImage(markers,51,0,17,22,Sprite.TRANS_NONE),ix-8,iy-22,Graphics.TOP|Graphics.LEFT);
	gr.drawImage(Image.createImage(markers,0,0,17,22,Sprite.TRANS_NONE),ix-8,iy-22,Graphics.TOP|Graphics.LEFT);
				}
				else
				{
					s = pp[pp.length-2];
	gr.drawImage(Image.createImage(markers,51,0,17,22,Sprite.TRANS_NONE),ix-8,iy-22,Graphics.TOP|Graphics.LEFT);
	gr.drawImage(Image.createImage(markers,17,0,17,22,Sprite.TRANS_NONE),ix-8,iy-22,Graphics.TOP|Graphics.LEFT);
				}
				}
				else
				{
					s = pp[pp.length-2];
	gr.drawImage(Image.createImage(markers,68,0,17,22,Sprite.TRANS_NONE),ix-8,iy-22,Graphics.TOP|Graphics.LEFT);
	gr.drawImage(Image.createImage(markers,34,0,17,22,Sprite.TRANS_NONE),ix-8,iy-22,Graphics.TOP|Graphics.LEFT);
				}
	PleaseWait.drawString(gr,s,ix,iy,Graphics.TOP|Graphics.LEFT);
			}
		}
		catch(Exception e)
		{
			main.m.error.append("MapCanvas addmarker(): "+String.valueOf(e.toString())+"\n");
		}		
	}
// shown only while its tile is still the one loaded last
if (box == b)
{
	image = img;
	update();
}
}
});
		// Cleared as soon as the tile is fetched, even while markers are still being drawn.
		loading = false;		
		return true;
	}
	catch(Exception e)
	{
		main.m.error.append("MapCanvas download(): "+String.valueOf(e.toString())+" "+String.valueOf(e.getMessage())+"\n");
	}
	loading = false;
	return false;
	}
    /**
     * Natural log; for k>1 it uses log(k) = -log(1/k), so _log only sees values in (0,1].
     */
    public static double log(double k)
    {
        if (k <= 0) return Double.NaN;
        if (k == 1) return 0;
        if (k <= 1) return _log(k);
        return -_log(1/k);
    }
    /**
     * Doubles k past 1 while counting i, takes ln of l=k/2 with the series 2*sum a^j/j over odd j,
     * then subtracts (i-1)*ln2. For k=0.25: i=3, l=1, the series gives 0, and the result is -2ln2.
     */
    public static double _log(double k)
    {
        if (k <= 0) return Double.NaN;
        double n=0;
        int i=0;
        while (!(k<=0) && k<=1)
        {
        	k=k*2;
        	i++;
        }
        double l=(k/2);
        double ln=i-1;
    	double a=(l-1)/(l+1);
    	double b=a*a;
        for (long j=1;j<50;j=j+2)
        {
        	n+=a/j;
        	a=a*b;
        }
        n*=2;
    	for (int j=0;j<ln;j++)
    	{
        	n+=LOGdiv2;
    	}
    	return n;
    }
class BoundingBox
{
   double north;
   double south;
   double east;
   double west;
public BoundingBox()
{
}
}
/**
 * North comes from row y and south from row y+1, because rows grow southward.
 */
BoundingBox tile2boundingBox(final int x, final int y, int zoom)
{
    BoundingBox bb = new BoundingBox();
    bb.north = tile2lat(y, zoom);
    bb.south = tile2lat(y + 1, zoom);
    bb.west = tile2lon(x, zoom);
    bb.east = tile2lon(x + 1, zoom);
    return bb;
}
/**
 * x=1 at z=1 gives 1/2*360-180 = 0 degrees.
 */
public static double tile2lon(int x, int z) {
  return (x / pow(2.0, z) * 360.0 - 180);
}

/**
 * Inverse Web Mercator: row 0 gives about 85.05 degrees and row 2^(z-1) gives 0.
 */
public static double tile2lat(int y, int z) {
	  double n = Math.PI - 2.0 * Math.PI * y / pow(2.0, z);
	  return Math.toDegrees(org.j4me.util.MathFunc.atan(sinh(n)));
}
/**
 * Taylor series 1 + k + ... + k^48/48!; a negative k uses the reciprocal of exp(|k|).
 */
public static double exp(double k)
    {
        if (k == 0) return 1;
        double n = 1, i = 1;
        boolean minus = false;
        if (k < 0)
        {
        	minus = true;
        	k = -k;
        }
        double l=k /  i;
        for (long j=2;j<50;j++)
        {
                n+= l;
                l=l*k/j;
        }
        if (minus)
        	return 1/n;
	return n;
    }
public static double sinh(double x) {
	return (exp(x) - exp(-x)) / 2.0;
}
public static double pow(double k, int a)
{
	return pow(k, (double) a);
}
/**
 * Integer exponents use repeated multiplication, so pow(2,3)=8 and pow(2,-2)=1/4; any other
 * exponent goes through exp(a*log(k)), which is NaN for k<=0.
 */
public static double pow(double k, double a)
{
	if (a == 0) return 1;
	if (a == 1) return k;
	if (k == 0) return 0;
	if (k == 1) return 1;
	boolean f = false;
	long t  = (long)Math.floor(a);
	if (a == t)
		f = true;
	if (f)
	{
		boolean minus = false;
		if (a < 0)
			minus = true;
		double n = k;
		for (long j=1;j<(minus?-t:t);j++)
			n*=k;
		if (minus)
			return 1/n;
		return n;
	}
	if (k <= 0) return Double.NaN;
	return exp(a*log(k));
}
/**
 * Returns early when the stored location, zoom and map type are unchanged, keeping the current
 * view; a new map type loads its tile afresh.
 */
public GoogleMapsCanvas(int z, int t, String f, int w, int h)
{
	setFullScreenMode(true);
	try 
	{
	if (main.m.md == 1)
	{
		main.m.form.setFullScreen(true);
	}
	else
	{
		main.m.form.setFullScreen(false);
	}	
	if (lat == Double.parseDouble(Location.lat) && lon == Double.parseDouble(Location.lon) && zoom == z && type == t)
		return;
	if (type != t)
		image = null;
	// On the first call or at the same zoom, centres on the stored location; on a zoom change,
	// centres on the point under the pointer.
	if (zoom == z || zoom == 0)
	{
		lat = Double.parseDouble(Location.lat);
		lon = Double.parseDouble(Location.lon);
	}
	else
	{
		lat = newlat;
		lon = newlon;
	}
	zoom = z;
	type = t;
	format = f;
	this.w = w;
	this.h = h;
	// Standard tile index: at lon 0 and zoom 1, floor(0.5*2)=1; row 526 likewise gives 2^(z-1) at
	// latitude 0.
	xpos = (int)Math.floor((lon + 180) / 360 * (1<<zoom));
	ypos = (int)Math.floor((1 - log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat)))/Math.PI)/2 *(1<<zoom));
	// image is null until the first full setup (and after a new map type), so this shortcut only
	// applies on later calls; the new tile is shown centred, as on the first call.
	if (image != null && (xpos != xtile || ypos != ytile))
	{
		download(xpos, ypos);
		xtile = xpos;
		ytile = ypos;
		shiftx = getWidth()/2-iw/2;
		shifty = getHeight()/2-ih/2;
		x = getWidth()/2-pointer.getWidth()/2;
		y = getHeight()/2-pointer.getHeight()/2;
		update();
		return;
	}

	try
	{
		// If loading fails, the previous images stay.
		pointer = Image.createImage("/pointer.png");
		markers = Image.createImage("/markers.png");
	}
	catch(Exception e1) { }
	if (m3g)
		pl = new Plane(this.getWidth(), this.getHeight());
	if (image == null)
		download(xpos, ypos);
	xtile = xpos;
	ytile = ypos;

// step 5 gives 0.025 per move.
step3d = step/200.0f;
	if (image != null)
	{
		iw = image.getWidth();
		ih = image.getHeight();
		im = Image.createImage(iw,ih);
		gr = im.getGraphics();
	}
// Centres the tile and the pointer on screen.
shiftx = getWidth()/2-iw/2;
shifty = getHeight()/2-ih/2;
x = getWidth()/2-pointer.getWidth()/2;
y = getHeight()/2-pointer.getHeight()/2;
	update();
	}
	catch(Exception e)
	{
		main.m.error.append("MapCanvas constructor: "+String.valueOf(e.toString())+"\n");
	}
}
}
