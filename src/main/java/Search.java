/*
 * Queries web services around the position in Location.lat and Location.lon and turns their text
 * replies into Vectors: a five-day forecast, nearby photos, and places found by two search threads
 * run together. Every request reads the whole reply into memory, adds its byte count to
 * Location.traffic and cuts fields out by searching for tag or key strings rather than by parsing.
 * The static results Vector is replaced at the start of each public search and then filled, in
 * places by both threads at once. Photo images and found points are cached through Location's file
 * and record helpers.
 */
import com.gui.ResizeImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Search {
 
 /**
  * Shared output of the last search: WorldWeather fills it with String[7] rows, panorama with
  * plain strings, and the place threads with String[5] rows. A new search assigns a new Vector, so
  * a caller holding the old reference keeps the old contents.
  */
 static Vector results=null;
   //размер буфера для readLine
    public static final int BUFFER_SIZE=300;        
    /**
     * Scratch buffer shared by every readLine call; its length bounds how many characters are
     * decoded before a refill.
     */
    static public char[] lineBuf=new char[BUFFER_SIZE];
    
    //прогноз погоды
    static public Vector WorldWeather(){
        // A fresh vector is made first, so a failed request or a reply without weather blocks
        // returns an empty vector, since the outer catch swallows every error.
        results=new Vector();
        String url="http://free.worldweatheronline.com/feed/weather.ashx";
        url=url+"?q="+Location.lat+","+Location.lon+"&num_of_days=5&format=xml&key="+"YOUR_WORLDWEATHERONLINE_KEY";
        try{
 	    HttpConnection hc = (HttpConnection)Connector.open(url);
	    hc.setRequestMethod(HttpConnection.GET);
        // Only an OK reply is read; any other code closes the connection and yields the empty
        // vector.
        if (hc.getResponseCode()==HttpConnection.HTTP_OK){
            InputStream in = hc.openInputStream();
            ByteArrayOutputStream outbytearray=new ByteArrayOutputStream();
            int chunk=1024,read=0;
            byte[] data=new byte[chunk];
            // Reads chunks of up to 1024 bytes until read returns -1, so the whole body is in
            // memory before UTF-8 decoding and a multibyte character split across chunks still
            // decodes.
            do{
                read=in.read(data,0,chunk);
                if (read!=-1) outbytearray.write(data,0,read);
            }while (read!=-1);
            data=outbytearray.toByteArray();//all data
            Location.traffic=Location.traffic+data.length;
            in.close();
            hc.close();
            String str=new String(data,"UTF-8"); 
            // CDATA markers are removed so a tag's text sits directly between its open and close
            // tags, which the substring cuts below rely on.
            str=Location.replace(str,"<![CDATA[","");
            str=Location.replace(str,"]]>","");
            str=Location.replace(str,"  "," ");
            if (str.indexOf("<weather>")!=-1){
                // Each pass cuts the first weather block off the front of str, so the loop ends
                // once no opening tag remains; one String[7] is added per block, in reply order.
                while(str.indexOf("<weather>")!=-1){
                    String[] buf=new String[7];//сделуем элементы где
                    //0-Date, 1-Tmax, 2-Tmin, 3-windspeedKmph, 4-winddirection 5-weatherDesc, 6-weatherIconUrl
                    int first=str.indexOf("<weather>")+"<weather>".length();
                    // last points past the closing tag, so str keeps only the text after this
                    // block.
                    int last=str.indexOf("</weather>")+"</weather>".length();
                    String xentrys=str.substring(first,last);
                    str=str.substring(last,str.length());
                    // A field whose tag is absent stays null in buf; a field whose cut fails holds
                    // the exception text instead, except wind speed and direction, which stay
                    // null.
                    if (xentrys.indexOf("<date>")!=-1) {//дата
                        try{
                            buf[0]=xentrys.substring(xentrys.indexOf("<date>")+"<date>".length(),xentrys.indexOf("</date>"));
                        }catch (Exception e){buf[0]=e.toString();}
                    }//date
                    if (xentrys.indexOf("<tempMaxC>")!=-1) {
                        try{
                            buf[1]="Темп.макс.: "+xentrys.substring(xentrys.indexOf("<tempMaxC>")+"<tempMaxC>".length(),xentrys.indexOf("</tempMaxC>"))+" °С";
                        }catch (Exception e){buf[1]=e.toString();}
                    }
                    if (xentrys.indexOf("<tempMinC>")!=-1) {
                        try{
                            buf[2]="Темп.мин.: "+xentrys.substring(xentrys.indexOf("<tempMinC>")+"<tempMinC>".length(),xentrys.indexOf("</tempMinC>"))+" °С";
                        }catch (Exception e){buf[2]=e.toString();}
                    }
                    if (xentrys.indexOf("<windspeedKmph>")!=-1) {
                        try{
                            // The speed is converted with integer arithmetic and truncated: 36
                            // gives 36*1000/3600 = 10, and 10 gives 2. A non-numeric value leaves
                            // buf[3] null.
                            buf[3]="Скорость ветра: "+String.valueOf(Integer.parseInt(xentrys.substring(xentrys.indexOf("<windspeedKmph>")+"<windspeedKmph>".length(),xentrys.indexOf("</windspeedKmph>")))*1000/3600)+" м/с";
                        }catch (Exception e){}
                    }
                    if (xentrys.indexOf("<winddirection>")!=-1) {
                        try{
                            buf[4]="Направление ветра: "+xentrys.substring(xentrys.indexOf("<winddirection>")+"<winddirection>".length(),xentrys.indexOf("</winddirection>"));
                        }catch (Exception e){}
                    }
                    if (xentrys.indexOf("<weatherDesc>")!=-1) {
                        try{
                            buf[5]="Условия: "+xentrys.substring(xentrys.indexOf("<weatherDesc>")+"<weatherDesc>".length(),xentrys.indexOf("</weatherDesc>"))+"";
                        }catch (Exception e){buf[5]=e.toString();}
                    }
                    if (xentrys.indexOf("<weatherIconUrl>")!=-1) {
                        try{
                            // The icon address is stored bare, without the label the other fields
                            // get.
                            buf[6]=""+xentrys.substring(xentrys.indexOf("<weatherIconUrl>")+"<weatherIconUrl>".length(),xentrys.indexOf("</weatherIconUrl>"))+"";
                        }catch (Exception e){buf[6]=e.toString();}
                    }
                    results.addElement(buf);
                }
            }
        } else hc.close();
        }catch (Exception e) {} 
        return results;
    }
    
    /**
     * Returns a flat Vector with two strings per photo, its decoded title and then its image
     * address; each photo at a point not yet stored is reverse-geocoded and saved. An error before
     * parsing ends the method with the exception text as the last element.
     */
    static public Vector panorama(String dist){
    results=new Vector();
        try{
        double lonmin,latmin,lonmax,latmax;
       latmin=Double.parseDouble(Location.lat.trim());
       lonmin=Double.parseDouble(Location.lon.trim());
       // The half-side is dist divided by 111300 on both axes: dist "1113" shifts each bound by
       // 0.01, so latitude 55.75 gives a box from 55.74 to 55.76.
       lonmin=lonmin-Double.parseDouble(dist)/111300;
       latmin=latmin-Double.parseDouble(dist)/111300;
       lonmax=Double.parseDouble(Location.lon.trim())+Double.parseDouble(dist)/111300;
       latmax=Double.parseDouble(Location.lat.trim())+Double.parseDouble(dist)/111300;       
       String u="";
       // Screens 240 pixels wide or less request small images, wider ones medium; the rest of the
       // request is the same.
       if (main.m.form.getWidth()<=240){
           u="http://www.panoramio.com/map/get_panoramas.php?set=full&from=0&to=25&";
           u=u+"minx="+lonmin+"&miny="+latmin+"&maxx="+lonmax+"&maxy="+latmax+"&size=small&mapfilter=true";           
       }else{
           u="http://www.panoramio.com/map/get_panoramas.php?set=full&from=0&to=25&";
           u=u+"minx="+lonmin+"&miny="+latmin+"&maxx="+lonmax+"&maxy="+latmax+"&size=medium&mapfilter=true";               
       }       
           HttpConnection hc=(HttpConnection)Connector.open(u);
           hc.setRequestMethod(HttpConnection.GET);
           // The User-Agent is the platform property, a slash and a number from Location.random,
           // new for each request.
           hc.setRequestProperty("User-Agent", System.getProperty("microedition.platform")+"/"+Math.abs(Location.random.nextInt()));
           hc.setRequestProperty("Accept-Language", "ru-ru,ru;");
           ByteArrayOutputStream outbytearray=new ByteArrayOutputStream();
           InputStream in =hc.openInputStream();
           int chunk=1024,read=0;
           byte[] data=new byte[chunk];
           do{
                   read=in.read(data,0,chunk);
                   if (read!=-1) outbytearray.write(data,0,read);
           }while (read!=-1);
           in.close();
           hc.close();
           data=outbytearray.toByteArray();
           Location.traffic=Location.traffic+data.length;
           String response=new String(data,"UTF-8");
           // All double quotes are removed so keys and values read as bare text such as
           // photo_title:Name, which the key searches below expect.
           response=Location.replace(response,"\"","");
           if (response.indexOf("photo_title:")!=-1) {
               while (response.indexOf("photo_title:")!=-1){
                   String[] xentry={"","","","",""};//сделуем элементы где 0- id элемента 1-адрес по координатам 2 0расстояние до точки 3-название 4-адрес картинки(полученной от api) 
                    int first=response.indexOf("photo_title:")+"photo_title:".length();  
                    // An entry runs from one photo_title key to the next, and the remainder keeps
                    // that next key at its front for the following pass; the last entry runs to the
                    // end of the text.
                    int last=response.indexOf("photo_title:",first+1);
                    if (last==-1) last=response.length();
                    String xentrys=response.substring(first,last);  
                    response=response.substring(last,response.length());
                    // The title runs to the first comma, so a title containing a comma is cut
                    // there; newlines become spaces so they stay inside the single line readLine
                    // returns.
                    String str=xentrys.substring(0,xentrys.indexOf(",")).replace('\n',' ');
                    str=readLine(new InputStreamReader(new ByteArrayInputStream(str.getBytes())));
                    if (str==null) str="";
                    xentry[3]=str;
                    // Only the title and then the image address go into results; xentry itself is
                    // only written to the record store.
                    results.addElement(str);              
                    first=xentrys.indexOf("photo_file_url:")+"photo_file_url:".length();
                    last=xentrys.indexOf(',',first);
                    str=xentrys.substring(first,last).trim();
                    xentry[4]=str;                    
                    results.addElement(str);                                                           
                    first=xentrys.indexOf("latitude:")+"latitude:".length();
                    last=xentrys.indexOf(',',first);
                    String strlat=xentrys.substring(first,last).trim();
                    first=xentrys.indexOf("longitude:")+"longitude:".length();
                    last=xentrys.indexOf(',',first);
                    String strlon=xentrys.substring(first,last).trim();                    
                    // The "lat,lon" text is the record key, so a photo at an already stored point
                    // is neither geocoded nor stored again.
                    xentry[0]=strlat+","+strlon;
                    try{
                    if (!Location.availableRecord(xentry[0])){
                    // Parsing both halves makes a non-numeric coordinate throw before the
                    // geocoding request; the error goes to main.m.error while this photo's two
                    // strings stay in results.
                    double latid=Double.parseDouble(Location.splitString(String.valueOf(xentry[0]),",")[0].trim())
                            , lonid=Double.parseDouble(Location.splitString(String.valueOf(xentry[0]),",")[1].trim());                
                    xentry[1]=Location.reverseGeocodingY(Location.splitString(String.valueOf(xentry[0]),",")[0],Location.splitString(String.valueOf(xentry[0]),",")[1]);                   
                           // The record holds five lines in index order: coordinates, geocoded
                           // address, an empty distance field, title and image address.
                           Location.setRecord(String.valueOf(xentry[0]),xentry[0]+"\n"+xentry[1]+"\n"+xentry[2]+"\n"+xentry[3]+"\n"+xentry[4]);  
                        }
                    }catch (Exception e) {main.m.error.append(e.toString()+"\n");}             
                    }
                }//if
        }catch (Exception e) {results.addElement(e.toString());}
        return results;
    }//panoramio
        //чтение строки с раскодированием юникод-последовательностей
    public static String readLine(InputStreamReader p) throws IOException {
            int    usedChars=0;      //номер с котрого используются данные
            StringBuffer    res=new StringBuffer();  //возвращаемое всем нам значение
            int i=-1;
            while (usedChars<lineBuf.length && (i=p.read())>0 && i!=0x0D)lineBuf[usedChars++]=(char)i;//заполняем пока есть данные и не 0x0D или окончание
             while(usedChars>0){     //проверяем на UNICODE
                        int con=-1;    //позиция, с которой не хватило места для преобразования
                        for (int j=0;j<usedChars;){
                                if (lineBuf[j]=='\\'){      //последоваьельность для конвертирования в UNICODE
                                    // An escape needs six characters, so a backslash at index 294
                                    // or later is not decoded in this batch; con marks it and
                                    // decoding stops there.
                                    if (j<BUFFER_SIZE-6){               //можно конвертировать
                                         if (lineBuf[j+1]=='u'){
                                            try{
                                                int char2=Integer.parseInt(new String(lineBuf,j+2,4), 16);
                                                j=j+6;
                                                res.append(new String(new char[]{(char)char2}));
                                                continue;
                                            }catch (NumberFormatException numberFormatException){
                                            }
                                         }
                                         //просто где то вызвали
                                         res.append(new String(lineBuf,j,1));
                                         j++;
                                         }else {con=j;break;}//конвертировать нельзя в буфере не достаточно места 
                                }else {//просто символ
                                        res.append(new String(lineBuf,j,1));
                                        j++;
                                        }
                        }//for
                        // Otherwise the batch ended because the buffer filled or a zero character
                        // was read, and reading continues with a refill.
                        if (i==0x0D) break;   //очередная строка
                        if (i<0)break;              //конец потока
                       // The unconverted tail is moved to the front of lineBuf and the rest of the
                       // buffer is refilled from the stream, so an escape split across a refill
                       // still decodes.
                       if (con!=-1) {
                                    int usedChars_otl=usedChars;
                                    usedChars=0;
                                    // Example: with 300 characters read and con at 296, the four
                                    // characters from 296 to 299 move to indexes 0 to 3 and up to
                                    // 296 new characters follow them.
                                    for (int j=con;j<BUFFER_SIZE && j<usedChars_otl;j++){
                                      lineBuf[usedChars++]=lineBuf[j];          //переносим неиспользованные данные
                                    }//from/
                               }else {
                                   usedChars=0;                     //все уже изпользовали, надо читать
                                }
                     //дочитываем данные в буфер
                     while (usedChars<lineBuf.length && (i=p.read())>0 && i!=0x0D){//записываем пока есть данные и не 0x0D или окончание
                                lineBuf[usedChars++]=(char)i;                          
                                }
                    }//while(usedChars>0)
          // An empty line returns "" rather than null, because i is 13, not -1; trim also drops
          // leading and trailing spaces of the decoded text.
          if ((i==-1)&& res.length()==0)return null; else return res.toString().trim();
         }//readLine
    
    /**
     * Returns the image at url from the local cache when present, else downloads and caches it,
     * scaling it down to the form's width when wider; any failure not caught inside returns null.
     */
    public static Image getImage(String url){//скачиваем изображение, либо предпочтительный вариант из СК
        try{
        //введем еще запись каждого фото так как карта одна и из адреса точки можно сформировать имя файла который и будет ключем записи
        String namerec=url.substring(url.lastIndexOf('/')+1,url.length());
        boolean exists=false;
        try{
        if (Location.isfs){
         Location.fc.open(Location.folder+namerec, Connector.READ_WRITE);//проверяем наличие в записи
         exists=Location.fc.exists(); 
         Location.fc.close(); 
        }
        }catch (Exception fe) {}          
                // When isfs is set the cached bytes are read from the file even if only a record
                // of that name was found; a failed read falls through to downloading.
                if (exists||Location.availableRecord(namerec)){
                    try{
                        byte[] b=null;
                        if (Location.isfs){
                          Location.fc.open(Location.folder+namerec, Connector.READ_WRITE);//проверяем наличие в записи
                          // The whole file is read into one array sized by fileSize; in the
                          // record-store case the image is record 1 of a store named after the
                          // file.
                          b=new byte[(int)Location.fc.fileSize()];  
                          InputStream in2=Location.fc.openInputStream();
                          new DataInputStream(in2).readFully(b);
                          in2.close();
                          Location.fc.close(); 
                           }else{
                          Location.recordstore=RecordStore.openRecordStore(namerec,false);
                          b=Location.recordstore.getRecord(1);
                          Location.recordstore.closeRecordStore();                           
                        }
                        Image buf=Image.createImage(b,0,b.length);
                        // Scaling keeps the aspect ratio: a 480x360 image on a 240-pixel form
                        // becomes 240x180; narrower images are left unchanged.
                        if (main.m.form.getWidth()<buf.getWidth()){
                                buf=ResizeImage.resize(buf,main.m.form.getWidth(),(main.m.form.getWidth()*buf.getHeight())/buf.getWidth());
                        }
                        return buf;
                    }catch (Exception e) {}
                }
            // Download path; cached reads never reach here and add nothing to Location.traffic.
            ByteArrayOutputStream outbytearray=new ByteArrayOutputStream();
            HttpConnection hc=(HttpConnection)Connector.open(url);
            hc.setRequestMethod(HttpConnection.GET);
            InputStream in =hc.openInputStream();
            int chunk=1024,read=0;
            byte[] data=new byte[chunk];
            do{
                    read=in.read(data,0,chunk);
                    if (read!=-1) outbytearray.write(data,0,read);
            }while (read!=-1);
            in.close();
            hc.close();
            data=outbytearray.toByteArray();//картинка
            try{
                if (Location.isfs){
                    // The old record of that name is deleted first in both branches; storage
                    // errors are ignored and the downloaded image is still returned.
                    Location.deleteRecord(namerec); 
                    Location.fc.open(Location.folder+namerec, Connector.READ_WRITE);
                    Location.fc.create();
                    OutputStream os=Location.fc.openOutputStream();
                    os.write(data);
                    os.close();
                    Location.fc.close(); 
                  }else {
                    Location.deleteRecord(namerec); 
                    Location.recordstore=RecordStore.openRecordStore(namerec,true);
                    Location.recordstore.addRecord(data,0,data.length);
                    Location.recordstore.closeRecordStore();
                }
            }catch (Exception  e){
            }            
            Location.traffic=Location.traffic+data.length;
            // createImage throws on bytes that are not an image, and the outer catch then returns
            // null.
            Image buf=Image.createImage(data,0,data.length);
            if (main.m.form.getWidth()<buf.getWidth()){
                        buf=ResizeImage.resize(buf,main.m.form.getWidth(),(main.m.form.getWidth()*buf.getHeight())/buf.getWidth());
                }
           return buf;
           }catch (Exception e) {return null;}
    }//getImage
    
    /**
     * Runs both place searches at once and blocks the caller until both finish; their String[5]
     * rows land in results in whatever order the threads add them, and Vector's synchronized
     * methods let both add at once.
     */
    public static Vector places(String dist,String request){//метод поиска в двух потоках в altergeo & wikimapia
        // A blank request becomes an empty query: the first thread then omits the query field and
        // the second lists objects in a box instead of searching by text.
        String query=request.trim();
        results=new Vector();        
        //параллельно поиск местости по запросу
        Thread t1=new PlacesSearchThread(dist,query);
        // isAlive is false for a thread that has not started, so the wait below ends at once
        // unless starter has started both.
        CellGps.starter(t1);
        Thread t2=new WikimapiaSearchThread(dist,query);
        CellGps.starter(t2);
        while (true){
            // The wait ends when both threads are done, checking once per second, so the returned
            // vector holds the results of both services.
            if (!(t1.isAlive()||t2.isAlive())){
                break;
            }else{
                try{ Thread.sleep(1000);}catch (Exception e){}
            }
        }         
        return results;
    }
}//class
/**
 * Posts the position, distance and optional query as a form and adds one String[5] per place block
 * to Search.results: 0 "lat,lng", 1 "country,city,street", 2 description, 3 title, 4 image
 * address.
 */
final class PlacesSearchThread extends Thread{
    String dist,query;
    public void run(){
        try{
        String buf="lat="+Location.lat+"&lng="+Location.lon+"&distance="+dist;
        if(!(query.equals("")||(query==null))){
           buf=buf+"&query="+Location.URLEncode(query);
        }
        String post=buf+"&order=distance&limit=250&offset=0";
        HttpConnection con=(HttpConnection)Connector.open("http://altergeo.ru/openapi/v1/places/search/");
        con.setRequestMethod(HttpConnection.POST);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        byte[] content=post.getBytes("UTF-8");
        // Content-Length is taken from the encoded body bytes before the body is written.
        con.setRequestProperty("Content-Length",Integer.toString(content.length));
        OutputStream os=con.openOutputStream();
        os.write(content);
        os.close(); 
        ByteArrayOutputStream outbytearray=new ByteArrayOutputStream();
        InputStream in =con.openInputStream();
        int chunk=1024,read=0;
        byte[] data=new byte[chunk];
        do{
            read=in.read(data,0,chunk);
            if (read!=-1) outbytearray.write(data,0,read);
        }while (read!=-1);
        in.close();
        con.close();
        data=outbytearray.toByteArray();
        Location.traffic=Location.traffic+data.length;
        String str=new String(data,"UTF-8");
        str=Location.replace(str,"<![CDATA[","");
        str=Location.replace(str,"]]>","");
        str=Location.replace(str,"  "," ");
        // <br> becomes a newline so descriptions keep their line breaks.
        str=Location.replace(str,"<br>","\n");
        if (str.indexOf("<place>")!=-1){
        while(str.indexOf("<place>")!=-1){
          // Fields default to empty strings, so a missing tag leaves "" and the record text never
          // contains the word null.
          String[] xentry={"","","","",""};//сделуем элементы где 0- id элемента 1-адрес по координатам 2 0расстояние до точки 3-название 4-адрес картинки(полученной от api) 
          int first=str.indexOf("<place>")+"<place>".length();
          int last=str.indexOf("</place>")+"</place>".length();
          String xentrys=str.substring(first,last);
          str=str.substring(last,str.length());
          if (xentrys.indexOf("<title>")!=-1) {//имя
              try{
                xentry[3]=xentrys.substring(xentrys.indexOf("<title>")+"<title>".length(),xentrys.indexOf("</title>"));
              }catch (Exception e){}
          }//title
          if (xentrys.indexOf("<country>")!=-1) {
              try{//адрес
                // The address is cut from after <country> to </street> and rebuilt:
                // <country>A</country><city>B</city><street>C</street> gives A,B,C. A missing city
                // or street throws and leaves the address empty.
                String address=xentrys.substring(xentrys.indexOf("<country>")+"<country>".length(),xentrys.indexOf("</street>"));
                String buf1=address.substring(0,address.indexOf("</country>"));          
                buf1=buf1+","+address.substring(address.indexOf("<city>")+"<city>".length(),address.indexOf("</city>"));
                buf1=buf1+","+address.substring(address.indexOf("<street>")+"<street>".length(),address.length());
                xentry[1]=buf1;
              }catch (Exception e){}
              }
          if (xentrys.indexOf("<about>")!=-1) {
              try{//описание
                    xentry[2]=xentrys.substring(xentrys.indexOf("<about>")+"<about>".length(),xentrys.indexOf("</about>")); 
              }catch (Exception e){}
          }
          if (xentrys.indexOf("<lat>")!=-1) {
              try{
                String latitude=xentrys.substring(xentrys.indexOf("<lat>")+"<lat>".length(),xentrys.indexOf("</lat>"));
                // The key is lat and lng joined by a comma, e.g. 55.7,37.6, the same form used as
                // the record key.
                xentry[0]=latitude+","+xentrys.substring(xentrys.indexOf("<lng>")+"<lng>".length(),xentrys.indexOf("</lng>"));
              }catch (Exception e){}
          }
          if (xentrys.indexOf("<image>")!=-1) {
              try{//картинка
                 xentry[4]=xentrys.substring(xentrys.indexOf("<image>")+"<image>".length(),xentrys.indexOf("</image>"));            
              }catch (Exception e){}            
          }
          //сделать обработчик осоких ошибок когда сервис урл возвращает html
          try{ 
          // Places whose key is already stored are not written again, but every place is still
          // added to results, including one with an empty key.
          if (!Location.availableRecord(String.valueOf(xentry[0]))){
            Location.setRecord(String.valueOf(xentry[0]),xentry[0]+"\n"+xentry[1]+"\n"+xentry[2]+"\n"+xentry[3]+"\n"+xentry[4]);        
          }
        }catch (Exception e){main.m.error.append(e.toString()+"\n");}                
          Search.results.addElement(xentry);              
          }//while valid
        }
      }catch (Exception e){main.m.error.append(e.toString()+"\n");}
    }//run
    
    PlacesSearchThread(String dist,String query){
        this.dist=dist;
        this.query=query;
    }
}
/**
 * Searches the map service: an empty query lists objects in a square around the position,
 * otherwise a text search runs near it. Each listed id is fetched, and objects strictly inside the
 * square are geocoded, stored if new and added to Search.results as String[5].
 */
final class WikimapiaSearchThread extends Thread{
    String dist,query;
    public void run(){
        try{
        double lonmin,latmin,lonmax,latmax;
        latmin=Double.parseDouble(Location.lat.trim());
        lonmin=Double.parseDouble(Location.lon.trim());
        // Same half-side as panorama; a non-numeric dist throws and the error goes to main.m.error
        // with no results.
        lonmin=lonmin-Double.parseDouble(dist)/111300;
        latmin=latmin-Double.parseDouble(dist)/111300;
        lonmax=Double.parseDouble(Location.lon.trim())+Double.parseDouble(dist)/111300;
        latmax=Double.parseDouble(Location.lat.trim())+Double.parseDouble(dist)/111300;        
        String url="";
        if (query.equals("")){
          url="http://api.wikimapia.org/?function=box&";
          url=url+"lon_min="+lonmin+"&lat_min="+latmin+"&lon_max="+lonmax+"&lat_max="+latmax+"&language=ru&key="+"YOUR_WIKIMAPIA_KEY";
          // The box width is 2*dist/111300 degrees; when it times 10000000 is 12100 or less, which
          // holds for dist up to 67, the thread ends without a request.
          if (((lonmax-lonmin)*10000000)<=11*11*100) return;
           // The area is cut to a whole number before scaling, so this ends the thread only when
           // the box covers at least 1465 square degrees.
           if (((long) Math.abs((lonmax-lonmin)*(latmax-latmin))*10000000)>=14641000000L) return;
          }else{
          url="http://api.wikimapia.org/?function=search&";
          url=url+"q="+Location.URLEncode(query)+"&lat="+Double.parseDouble(Location.lat.trim())+"&lon="+Double.parseDouble(Location.lon.trim())+"&count=50&language=ru&key="+"YOUR_WIKIMAPIA_KEY";
        }//q - фраза для поиска
           HttpConnection hc=(HttpConnection)Connector.open(url);
           hc.setRequestMethod(HttpConnection.GET);
           hc.setRequestProperty("User-Agent", System.getProperty("microedition.platform")+"/"+Math.abs(Location.random.nextInt()));
           hc.setRequestProperty("Accept-Language", "ru-ru,ru;");
           ByteArrayOutputStream outbytearray=new ByteArrayOutputStream();
           InputStream in =hc.openInputStream();
           int chunk=1024,read=0;
           byte[] data=new byte[chunk];
           do{
                   read=in.read(data,0,chunk);
                   if (read!=-1) outbytearray.write(data,0,read);
           }while (read!=-1);
           in.close();
           hc.close();
           data=outbytearray.toByteArray();
           Location.traffic=Location.traffic+data.length;
           String str=new String(data,"UTF-8");
          // The added space keeps the last attribute apart after quotes are removed: <place
          // id="5"> becomes <place id=5 >, so splitting on spaces yields id=5 rather than id=5>.
          str=Location.replace(str,"\">","\" >");//подготовка
          str=Location.replace(str,"\"","");
          String[] buf=null;
          
          if (str.indexOf("<place ")!=-1) {
               while (str.indexOf("<place ")!=-1){
                //обрабатываем xml
                int first=str.indexOf("<place ")+"<place ".length();
                int last=str.indexOf("</place>")+"</place>".length();
                String xentry=str.substring(first,last);
                str=str.substring(last,str.length());
                String rest=str;
                // Only parts starting with id= trigger a lookup; the id is the part after the
                // equals sign.
                buf=Location.splitString(xentry," ");
                for (int i=0;i<buf.length;i++) {
                  if (buf[i].startsWith("id=")) {
                   String id=Location.splitString(buf[i],"=")[1];
                   //receive info about place
                   //http://api.wikimapia.org/?function=object&id=xxxxxx
                    try{
                        // One object request per id, each counted in Location.traffic; a failure
                        // for one id is reported to main.m.error and the loop goes on with the
                        // next part.
                        url="http://api.wikimapia.org/?function=object&id="+id+"&language=ru&key="+"YOUR_WIKIMAPIA_KEY";
                        hc=(HttpConnection)Connector.open(url);   
                        hc.setRequestMethod(HttpConnection.GET);
                        hc.setRequestProperty("User-Agent", System.getProperty("microedition.platform")+"/"+Math.abs(Location.random.nextInt()));
                        hc.setRequestProperty("Accept-Language", "ru-ru,ru;");
                        outbytearray=new ByteArrayOutputStream();
                        in =hc.openInputStream();
                        chunk=1024;
                        read=0;
                        data=new byte[chunk];
                        do{
                           read=in.read(data,0,chunk);
                           if (read!=-1) outbytearray.write(data,0,read);
                        }while (read!=-1);
                        in.close();
                        hc.close();
                        data=outbytearray.toByteArray();
                        Location.traffic=Location.traffic+data.length;
                        str=new String(data,"UTF-8");
                            String[] xentry1={"","","","",""};
                            // Each object response replaces str. The outer place loop goes on
                            // with the rest of the list, which is put back after the ids.
                            if (str.indexOf("<title>")!=-1) {//имя
                              try{
                               xentry1[3]=str.substring(str.indexOf("<title>")+"<title>".length(),str.indexOf("</title>"));
                              }catch (Exception e){}
                              }
                            if (str.indexOf("<country>")!=-1) {//адрес
                              try{
                               // The address spans from <country> to the first </place>, so its
                               // last field is whatever follows the first <place> tag up to there.
                               String address=str.substring(str.indexOf("<country>"),str.indexOf("</place>"));
                               String string=address.substring(address.indexOf("<country>")+"<country>".length(),address.indexOf("</country>"));
                               string=string+","+address.substring(address.indexOf("<state>")+"<state>".length(),address.indexOf("</state>"));
                               string=string+","+address.substring(address.indexOf("<place>")+"<place>".length(),address.length());
                               //<place> as first tag
                               xentry1[1]=string;
                              }catch (Exception e){}
                              }
                            if (str.indexOf("<place_local_name>")!=-1) {//название
                              try{
                               xentry1[2]=str.substring(str.indexOf("<place_local_name>")+"<place_local_name>".length(),str.indexOf("</place_local_name>"));                
                              }catch (Exception e){}
                              }
                            if (str.indexOf("<lat>")!=-1) {//координаты
                                  try{
                                      String latitude=str.substring(str.indexOf("<lat>")+"<lat>".length(),str.indexOf("</lat>"));
                                      xentry1[0]=latitude+","+str.substring(str.indexOf("<lon>")+"<lon>".length(),str.indexOf("</lon>"));
                                  }catch (Exception e){}
                              }
                               // An object without lat and lon leaves xentry1[0] empty, so this
                               // parse throws and the object is skipped under the Get id info
                               // message.
                               double latt = Double.parseDouble(Location.splitString(String.valueOf(xentry1[0]),",")[0].trim())
                                        ,lont = Double.parseDouble(Location.splitString(String.valueOf(xentry1[0]),",")[1].trim());
                               try{
                                // The bounds are strict, so an object exactly on an edge is
                                // dropped; a text search is limited to the same square.
                                if (latt>latmin && latt<latmax && lont>lonmin && lont<lonmax){
                                    //если входит в границы
                                    //переопределим адрес по обратному геокодированию как адрес понятнее
                                    xentry1[1]=Location.reverseGeocodingY(Location.splitString(String.valueOf(xentry1[0]),",")[0],Location.splitString(String.valueOf(xentry1[0]),",")[1]);                   
                                    if (!Location.availableRecord(String.valueOf(xentry1[0]))){
                                        // This record has four lines: coordinates, geocoded
                                        // address, title, then local name, an order unlike the
                                        // five-line records of the other searches.
                                        Location.setRecord(String.valueOf(xentry1[0]),xentry1[0]+"\n"+xentry1[1]+"\n"+xentry1[3]+"\n"+xentry1[2]);
                                    }//неповторяемся в базу      
                                    Search.results.addElement(xentry1);//додобавили во временную базу
                                }
                               }catch (Exception e) {main.m.error.append("Error while adding "+e.toString()+"\n");}
                        }catch (Exception e){main.m.error.append("Get id info "+e.toString()+"\n");}
                   }//only for id
                }//get id if
                str=rest;
               }//while (str.indexOf("<place ")!=-1)
            }//str.indexOf<place>)
          }catch (Exception e){main.m.error.append(e.toString()+"\n");}
    }//run
    
    WikimapiaSearchThread(String dist,String query){
        this.dist=dist;
        this.query=query;
    }
    
}//for places search
