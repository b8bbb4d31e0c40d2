/*
 * Fetches a map image for a latitude, longitude, zoom level and map type, and keeps the last
 * decoded image in static fields. map builds a name from the type, the zoom and the Web Mercator
 * tile that holds the point. If that name matches the last load it returns the held image;
 * otherwise it tries the memory card or the record store. Failing that, it downloads from a URL
 * built for one of several map services and saves the bytes locally. When the HTTP response is not
 * OK it moves to the next key and calls itself again, and when nothing works it returns a drawn
 * "No data" image.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GoogleMaps {

  /**
   * Google keys tried in order; gcount indexes the one currently held in gkey.
   */
  public static String[] gkeys = {"YOUR_GOOGLE_MAPS_KEY_1",
                                  "YOUR_GOOGLE_MAPS_KEY_2",
                                  "YOUR_GOOGLE_MAPS_KEY_3",
                                  ""
                                };
  /**
   * Advanced only after a non-OK HTTP response for types up to 4, and set back to 0 once every key
   * has been tried.
   */
  public static int gcount = 0;
  public static String gkey = gkeys[gcount];
  /**
   * Yandex keys; ycount advances after a non-OK response for any type above 4, not only the Yandex
   * types 5 to 19.
   */
  public static String[] ykeys = {"YOUR_YANDEX_MAPS_KEY_1",
                                  "YOUR_YANDEX_MAPS_KEY_2",
                                  "YOUR_YANDEX_MAPS_KEY_3"
                                };
  public static int ycount = 0; 
  public static String ykey = ykeys[gcount];
  /**
   * Minus the natural log of 2, added once per halving that _log undid when it scaled its
   * argument.
   */
  public static final double LOGdiv2=-0.6931471805599453;          
  /**
   * Last image returned by map, whether loaded, downloaded or the drawn placeholder.
   */
  public static Image im;                                             
  /**
   * Name of the tile that im holds; it is updated only after a successful load, so a placeholder
   * image is never matched and the next call tries again.
   */
  public static String descript = "";
  public static String url = "";
  public static byte[] buff;
  /**
   * Extension for the cached file and the Google format parameter; types 5 to 26 overwrite the
   * caller's value with png, jpg or mnx.
   */
  public static String format = "";
  
  
  /**
   * Natural logarithm for positive v; values above 1 use ln(v) = -ln(1/v), so _log only ever
   * series-expands arguments at or below 1.
   */
  public static double log(double v){

      if(v<=0.0) {//NaN if not positive
          return Double.NaN;
      }

      if(v==1) {
          return 0.0;
      }

        return (v <= 1 ? _log(v) : -_log(1/v));
  }
  /**
   * Doubles v until it exceeds 1, then halves it once, leaving v in (0.5, 1] with powerOf2
   * halvings to add back. Example: 0.25 becomes 0.5, 1 and 2, then 1 with powerOf2 = 2; the series
   * gives 0 and the result is 2 × -0.693 = -1.386.
   */
  public static double _log(double v){
      if(v<=0.0) {//NaN if not positive
          return Double.NaN;
      }

      double addToResult = 0;

      int powerOf2=0;

      // The loop needs v > 0, which the check above already ensures.
      while(!(v<=0.0) && v<=1.0){
          v*=2;
          powerOf2++;
      }//while

      v/=2;
      powerOf2--;

      //ln(v) = 2*atanh((v-1)/(v+1)); the scaling by 2^powerOf2 is undone below
      double x=(v-1)/(v+1);
      double t=x;
      double x2=x*x;
      // Adds the odd terms x^i/i for i = 1 to 49; since x lies in (-1/3, 0] here, 25 terms
      // converge well within double precision.
      for(long i=1;i<50; i+=2){
          addToResult += t/i;
          t *= x2;
      }//for

      addToResult *= 2;

      for(int i = 0; i < powerOf2; i++) addToResult += LOGdiv2;
      return addToResult;
  }
  
  public static String getYahooTile(double lat, double lon, int zoom) {
      int	x, y; //Tile x,y coordinates
      // Tile column in the 2^zoom by 2^zoom Web Mercator grid. Example: at lon 0 and zoom 1, x =
      // 0.5 × 2 = 1.
      x = (int) Math.floor(((lon + 180) / 360) * (1 << zoom));
      // Tile row from ln(tan φ + sec φ). At lat 0 this is ln(1) = 0, so y = (1 - 0)/2 × 2 = 1 at
      // zoom 1, and rows grow southward.
      y = (int) Math.floor((1 - (log(Math.tan(Math.toRadians(lat)) + 1/Math.cos(Math.toRadians(lat))) / Math.PI))/2 * (1 << zoom));
      return "http://us.maps2.yimg.com/us.png.maps.yimg.com/png?v=3.1.0&t=m&x=" + String.valueOf(x) + "&y=" + String.valueOf(y) + "&z=" + String.valueOf(zoom);
  }

  /**
   * Unlike the tile functions, this passes the exact centre, size and zoom, and the service
   * renders the image; nums picks the Ovi variant (0 to 3 for types 21 to 24).
   */
  public static String getOviTile(double lat, double lon, int zoom, int width, int height, int nums) {
      return "http://m.ovi.me/?i&c=" + String.valueOf(lat) + "," + String.valueOf(lon) + "&w=" + String.valueOf(width) + "&h=" + String.valueOf(height) + "&z=" + String.valueOf(zoom) + "&t=" + String.valueOf(nums) + "&nord";
  }

  public static String getOSMTile(double lat, double lon, int zoom) {
      int	x, y; //Tile x,y coordinates
      x = (int) Math.floor(((lon + 180) / 360) * (1 << zoom));
      y = (int) Math.floor((1 - (log(Math.tan(Math.toRadians(lat)) + 1/Math.cos(Math.toRadians(lat))) / Math.PI))/2 * (1 << zoom));
      return "http://tile.openstreetmap.org/"+ String.valueOf(zoom) +"/"+ String.valueOf(x) +"/"+ String.valueOf(y) +".png";
  }
                
  public static Image map(double lat, double lon, int zoom, int type, String iformat, int w, int h){
    String maptype;
    int width, height, x, y;
    // Requests 256×256 only when both sides of the screen are under 256, otherwise 512×512. For
    // example, 240×320 gets 512.
    if(h < 256 && w < 256) { width=256; height=256; } 
    else                   { width=512; height=512; }
    format = iformat;

    switch (type) {
      case 1:  maptype = "roadmap";     break;
      case 2:  maptype = "satellite";   break;
      case 3:  maptype = "mobile";      break;
      case 4:  maptype = "terrain";     break;
      case 5:  maptype = "ya.map";      format="png"; break;
      case 6:  maptype = "ya.map.skl";  format="png"; break;
      case 7:  maptype = "ya.map.pskl"; format="png"; break;
      case 8:  maptype = "ya.map.skl.trf";  format="png"; break;
      case 9:  maptype = "ya.map.pskl.trf"; format="png"; break;
      case 10: maptype = "ya.pmap"; format="png"; break;
      case 11: maptype = "ya.pmap.skl"; format="png"; break;
      case 12: maptype = "ya.pmap.pskl"; format="png"; break;
      case 13: maptype = "ya.pmap.skl.trf"; format="png"; break;
      case 14: maptype = "ya.pmap.pskl.trf"; format="png"; break;
      case 15: maptype = "ya.sat"; format="jpg"; break;
      case 16: maptype = "ya.sat.skl"; format="jpg"; break;
      case 17: maptype = "ya.sat.pskl"; format="jpg"; break;
      case 18: maptype = "ya.sat.skl.trf"; format="jpg"; break;
      case 19: maptype = "ya.sat.pskl.trf"; format="jpg"; break;
      case 20: maptype = "osm"; format="png"; break;
      case 21: maptype = "ovi"; format="jpg"; break;
      case 22: maptype = "ovi.sat"; format="jpg"; break;
      case 23: maptype = "ovi.map"; format="jpg"; break;
      case 24: maptype = "ovi.hyb"; format="jpg"; break;
      case 25: maptype = "yahoo"; format="png"; break;
      case 26: maptype = "mapnav"; format="mnx"; break;
      default: maptype = "hybrid";      
    }
    // Same tile formula as getOSMTile; it is used only to name the cache entry, so any two points
    // in one tile at this zoom share a name and an image.
    x = (int) Math.floor(((lon + 180) / 360) * (1 << zoom));
    y = (int) Math.floor((1 - (log(Math.tan(Math.toRadians(lat)) 
                + 1/Math.cos(Math.toRadians(lat))) / Math.PI))/2 * (1 << zoom));
    
    // Example: type 20 at lat 0, lon 0, zoom 1 gives "osm_1_1x1"; the row comes before the column.
    String descript = maptype +"_"+ String.valueOf(zoom) +"_"+ String.valueOf(y) +"x"+ String.valueOf(x);
    // Returns the previously loaded image when the map type, zoom and tile row/column match the
    // last successful load, so no disk, record store or network access happens.
    if(descript.equals(GoogleMaps.descript)) return im;
    
    // Types 0 and below fall to "hybrid" and also take the Google static map URL; type 26 does
    // too.
    if(type < 5 || type == 26) {
        url = "http://maps.google.com/staticmap?center="+String.valueOf(lat)+","+String.valueOf(lon)+
              "&zoom="+String.valueOf(zoom)+
              "&size="+String.valueOf(width)+"x"+String.valueOf(height)+
              "&maptype="+String.valueOf(maptype)+             
              "&format="+String.valueOf(format)+
              "&key="+String.valueOf(gkey);
    }
    // Yandex wants the layers comma separated, while the dotted name is kept in descript for the
    // file and record store names.
    if(type > 4 && type < 20) {
        if(type == 5) maptype = "map";
        if(type == 6) maptype = "map,skl";
        if(type == 7) maptype = "map,pskl";
        if(type == 8) maptype = "map,skl,trf";
        if(type == 9) maptype = "map,pskl,trf";
        if(type == 10) maptype = "pmap";
        if(type == 11) maptype = "pmap,skl";
        if(type == 12) maptype = "pmap,pskl";
        if(type == 13) maptype = "pmap,skl,trf";
        if(type == 14) maptype = "pmap,pskl,trf";
        if(type == 15) maptype = "sat";
        if(type == 16) maptype = "sat,skl";
        if(type == 17) maptype = "sat,pskl";
        if(type == 18) maptype = "sat,skl,trf";
        if(type == 19) maptype = "sat,pskl,trf";
        // Yandex takes longitude first in ll, the reverse of Google's center.
        url = "http://static-maps.yandex.ru/1.x/?ll="+String.valueOf(lon)+","+String.valueOf(lat)+
              "&size="+String.valueOf(width)+","+String.valueOf(height)+
              "&z="+String.valueOf(zoom)+
              "&l="+String.valueOf(maptype);
              url += "&key="+ykey;
    } else {
        if(type == 20) { url = getOSMTile(lat, lon, zoom); } else
        if(type == 21) { url = getOviTile(lat, lon, zoom, width, height, 0); } else
        if(type == 22) { url = getOviTile(lat, lon, zoom, width, height, 1); } else
        if(type == 23) { url = getOviTile(lat, lon, zoom, width, height, 2); } else
        if(type == 24) { url = getOviTile(lat, lon, zoom, width, height, 3); } else
        if(type == 25) { url = getYahooTile(lat, lon, zoom); }
    } 

    //load from filestore
    if(Location.isfs) {
        try {
            // A non-null tile from MNM wins over the img/ file and skips the network.
            im = MNM.getMNMTile(lat, lon, zoom);
            if(im != null) { GoogleMaps.descript = descript; return im; }
            Location.fc.open(Location.folder+"img/"+descript+"."+format, Connector.READ);
            // Reads the whole file in one read call into a buffer sized from fileSize.
            buff = new byte[(int)Location.fc.fileSize()];
            InputStream ins = Location.fc.openInputStream();
            ins.read(buff);
            ins.close();
            Location.fc.close();
            GoogleMaps.descript = descript;
            im = Image.createImage(buff,0,buff.length);
            return im;
        } catch (Exception e) { main.m.error.append("gmaps load from fs: "+e.toString()+"\n"); }
    } else if(Location.availableRecord(descript)) {
        try {
            // The tile is kept as record 1 of a store named after descript; any failure is logged
            // and the code falls through to the download.
            Location.recordstore = RecordStore.openRecordStore(descript, false);
            buff = Location.recordstore.getRecord(1);
            Location.recordstore.closeRecordStore();
            GoogleMaps.descript = descript;
            im = Image.createImage(buff, 0, buff.length);
            return im;
        } catch (Exception e) { main.m.error.append("gmaps load from rms: "+e.toString()+"\n"); }
    }

    try {
    //load from url
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        HttpConnection conn = (HttpConnection) Connector.open(url);
        conn.setRequestMethod(HttpConnection.GET);
        // The User-Agent adds a random non-negative number after the platform name, so it varies
        // between requests.
        conn.setRequestProperty("User-Agent", System.getProperty("microedition.platform") + "/" + String.valueOf(Math.abs(Location.random.nextInt())));
        conn.setRequestProperty("Accept-Language", "ru-ru,ru;");
        if(conn.getResponseCode()==HttpConnection.HTTP_OK) {
            InputStream ins = conn.openInputStream();
            int count, buflen = 1024;
            buff = new byte[buflen];
            // Reads 1024-byte chunks into baos until read returns -1; buff is only the chunk
            // buffer until it is replaced by the full bytes below.
            do {
              count = ins.read(buff, 0, buflen);
              if (count != -1)
                baos.write(buff, 0, count);
            } while (count != -1);
            ins.close();
            conn.close();
            buff = baos.toByteArray();

            if(Location.isfs) {
                try {
                    // Saves to folder/img/descript.format, the same path read above, so the next
                    // call with this name loads from the card.
                    Location.fc.open(Location.folder+"img/"+descript+"."+format, Connector.READ_WRITE);
                    Location.fc.create();
                    OutputStream ous = Location.fc.openOutputStream();
                    ous.write(buff);
                    ous.close();
                    Location.fc.close();
                } catch (Exception e) {
                    // The first write failed, so this creates img/ and snd/ under the folder, if it
                    // exists (there the tiles and the speech are written and read), and retries the
                    // write once. Any failure here is ignored, and the tile is still shown from
                    // memory.
                    try {
                        String path=Location.folder;
                        Location.fc.open(Location.folder, Connector.READ_WRITE);
                        if(!Location.fc.exists()) path = "";
                        Location.fc.close();

                        if(!path.equals("")) {
                            Location.fc.open(path, Connector.READ_WRITE);
                            if(!Location.fc.exists()) Location.fc.mkdir();
                            Location.fc.close();
                        }
                        if(!path.equals("")) {
                            Location.fc.open(path+"img/", Connector.READ_WRITE);
                            if(!Location.fc.exists()) Location.fc.mkdir();
                            Location.fc.close();
                            Location.fc.open(path+"snd/", Connector.READ_WRITE);
                            if(!Location.fc.exists()) Location.fc.mkdir();
                            Location.fc.close();
                        }
                        Location.fc.open(Location.folder+"img/"+descript+"."+format, Connector.READ_WRITE);
                        Location.fc.create();
                        OutputStream ous = Location.fc.openOutputStream();
                        ous.write(buff);
                        ous.close();
                        Location.fc.close();
                    } catch (Throwable t) { }
                }
            } else {
                try {
                    // The old store is deleted first so the new one has only this tile, added as
                    // the first record.
                    Location.deleteRecord(descript);
                    Location.recordstore = RecordStore.openRecordStore(descript, true);
                    Location.recordstore.addRecord(buff, 0, buff.length);
                    Location.recordstore.closeRecordStore();
                } catch (Exception e) {
                    main.m.error.append("gmaps save to rms: "+e.toString()+"\n");
                    try { Location.recordstore.closeRecordStore(); } catch (Exception e1) { }
                }
            }
            // Counts only the bytes of successful downloads.
            Location.traffic += buff.length;
            GoogleMaps.descript = descript;
            im = Image.createImage(buff,0,buff.length);
            return im;
          } conn.close();

        // request failed: retry with the next key of the service
        if(type > 4) {
            ycount++;
            if (ycount < ykeys.length) { ykey=ykeys[ycount]; return map(lat,lon,zoom,type, format, w, h);} 
        } else {
            gcount++;
            if (gcount < gkeys.length) { gkey=gkeys[gcount]; return map(lat,lon,zoom,type, format, w, h);} 
        }
        // Once the keys are used up, both services start again from their first key on the next
        // failure; an exception skips this reset.
        gcount = 0; gkey = gkeys[0];
        ycount = 0; ykey = ykeys[0];
        } catch (Exception e) { main.m.error.append("gmaps load from url: "+e.toString()+"\n"); }
        // Drawn at the requested tile size, red, bold and large, with the text's top edge at the
        // centre.
        im = Image.createImage(width, height);
    	Graphics g = im.getGraphics();
        g.setColor(0xff0000);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        g.drawString("No data",width/2,height/2, Graphics.TOP|Graphics.HCENTER);
    return im;
  }
}
