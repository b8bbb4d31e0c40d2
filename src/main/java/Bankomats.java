/*
 * Drives an ATM finder: a chain of lists leads from search mode through region, town and bank to a
 * form listing that bank's ATMs, and a map screen shows them on a static map image. Every soft-key
 * or select press is stored in pendingCommand and pendingScreen and handled on a new thread by
 * run, which matches the pair, fills lists from GdeBankomat and switches screens. download turns
 * the chosen bank's addresses into coordinate pairs, from a stored record or by geocoding, and
 * keeps them in the shared coordinates vector that the map URL is later built from. Lists are
 * ordered by a static quicksort working on shared static fields, and getImage gets the map through
 * a file, record or network cache.
 */
import com.gui.DeviceScreen;
import com.gui.GUIChoice;
import com.gui.GUICommand;
import com.gui.GUICommandListener;
import com.gui.GUIForm;
import com.gui.GUIList;
import com.gui.GUIManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Bankomats implements GUICommandListener, Runnable{
    Fon background;
    Thread worker;
    /**
     * True only after the nearby search mode is picked; it decides whether download measures
     * distances and whether the map gets a marker for the device position.
     */
    boolean nearby = false;
    GUICommand back, map;
    String[] array;
    GUIList area, city, bank, beforeBank, mode;
    GUIForm maps, form;
    DeviceScreen devicescreen;
    /**
     * oblast, town and bnk hold the last region, town and bank whose data was loaded; choosing an
     * equal entry again reuses the filled screen instead of fetching. Starting them empty makes
     * the first selection always load.
     */
    String oblast, town, bnk, distance;
    String[] cached = null;
    /**
     * Pairs of strings for the current bank's ATMs, element 0 used as longitude and element 1 as
     * latitude (matching origin built from Location.lat, Location.lon); download refills it and
     * the map branch of run reads it.
     */
    public static Vector coordinates = new Vector();
    /**
     * Set by commandAction just before the worker thread starts; run takes its branch from this
     * pair rather than from arguments.
     */
    public GUICommand pendingCommand;
    public DeviceScreen pendingScreen;

    /**
     * Builds every screen once; only area starts with items, while city and bank are filled on
     * selection. screen is where Back from the mode list returns.
     */
    public Bankomats(DeviceScreen screen) {
        back = new GUICommand("Назад", GUICommand.RIGHT_SOFT);
        map = new GUICommand("Карта", GUICommand.LEFT_SOFT);
        array = GdeBankomat.area;
        area = new GUIList("Область", GUIChoice.IMPLICIT, array, null);
        mode = new GUIList("Режим поиска", GUIChoice.IMPLICIT, new String[]{ "Найти рядом", "Выбрать вручную" }, null);
        city = new GUIList("Город", GUIChoice.IMPLICIT, null, null);
        bank = new GUIList("Банк", GUIChoice.IMPLICIT, null, null);
        oblast = "";
        town = "";
        bnk = "";
        maps = new GUIForm("Банкоматы");
        maps.setFullScreen(true);
        form = new GUIForm("Банкоматы");
        devicescreen = screen;
        mode.addCommand(back);
        mode.setGUICommandListener(this);
        area.addCommand(back);
        area.setGUICommandListener(this);
        form.addCommand(back);
        form.addCommand(map);
        form.setGUICommandListener(this);
        maps.addCommand(back);
        maps.setGUICommandListener(this);
        bank.addCommand(back);
        bank.setGUICommandListener(this);
        city.addCommand(back);
        city.setGUICommandListener(this);
    }
    
    /**
     * The flow always starts at the mode list, not the region list.
     */
    public void showAreas(){
        GUIManager.show(mode, GUIManager.NEXT);
    }
        
    /**
     * Each press gets its own thread so lookups and network work run outside the UI callback.
     */
    public void commandAction(GUICommand command, DeviceScreen screen) {
        pendingCommand = command;
        pendingScreen = screen;
        new Thread(this).start();
    }
    
    /**
     * Tests every command and screen pair in turn; the pairs differ, so one branch acts per call.
     * Back shows the previous screen with PREVIEWS, forward moves use NEXT.
     */
    public void run() {
        if(pendingCommand == back && pendingScreen == mode) {
            GUIManager.show(devicescreen, GUIManager.PREVIEWS);
        }
        if(pendingCommand == back && pendingScreen == city) {
            GUIManager.show(area, GUIManager.PREVIEWS);
        }
        if(pendingCommand == back && pendingScreen == area) {
            GUIManager.show(mode, GUIManager.PREVIEWS);
        }
        if(pendingCommand == back && pendingScreen == bank) {
            // Clearing bnk makes the next bank selection download again, even if the same bank is
            // picked.
            bnk = "";
            // beforeBank holds the list shown before the bank list: mode when searching nearby, city
            // when choosing by hand, so Back returns to whichever led here.
            GUIManager.show(beforeBank, GUIManager.PREVIEWS);
        }
        if(pendingCommand == back && pendingScreen == maps) {
            GUIManager.show(form, GUIManager.PREVIEWS);
        }
        if(pendingCommand == map && pendingScreen == form) {
            GUIManager.waitStart();
            // The image is requested at the map form's own size so it fills the full-screen form.
            String url = "http://maps.google.com/staticmap?&size=" +maps.getWidth()+ "x" +maps.getHeight()+ "&format=jpg&markers=";
            // nearby is true only in nearby mode, where the device position gets its own red marker
            // in front of the green ATM markers.
            if(nearby){
                url += Location.lat + "," + Location.lon + ",reda%7C";
            }
            // One green marker per ATM, written element 1 first, then element 0.
            for (int i = 0; i < coordinates.size(); i++) {
                String[] latlon = (String[])coordinates.elementAt(i);
                url += latlon[1] + "," + latlon[0] + ",greenb%7C";
            }
            url += "&key=" + GoogleMaps.gkey;
            background = new Fon(getImage(url));
            maps.setBackground(background);
            GUIManager.waitEnd();
            GUIManager.show(maps, GUIManager.NEXT);
        }
        if(pendingCommand == back && pendingScreen == form) {
            GUIManager.show(bank, GUIManager.PREVIEWS);
        }
        // Index 1 is manual choice; any other index starts the nearby search with the region and
        // town held in Location.
        if(pendingCommand == GUIList.SELECT_COMMAND && pendingScreen == mode) {
            int selected = mode.getSelectedIndex();
            if(selected == 1) {
                nearby = false;
                GUIManager.show(area, GUIManager.NEXT);
            } else {
                GUIManager.waitStart();
                oblast = Location.area;
                town = Location.city;
                nearby = true;
                beforeBank = mode;
                // Nearby mode skips the region and town lists and loads banks for the device's
                // region and town directly, sorted case-insensitively.
                Vector banks = GdeBankomat.banks(oblast, town);
                bank.setTitle("Банк: (".concat(String.valueOf(banks.size())).concat(")"));
                bank.deleteAll();
                String[] sorted = new String[banks.size()];
                banks.copyInto(sorted);
                sorted = quickSort(sorted);
                for (int k = 0; k < banks.size(); k++) {
                    bank.append(sorted[k], null);
                }
                banks = null;
                GUIManager.waitEnd();
                GUIManager.show(bank, GUIManager.NEXT); 
            }
        }
        if(pendingCommand == GUIList.SELECT_COMMAND && pendingScreen == area) {
            int selected = area.getSelectedIndex();
            // Choosing the same region again reuses the filled town list; otherwise towns are
            // reloaded, sorted and counted in the title, for example "Город: (12)" for twelve
            // towns.
            if(oblast.equals(area.getString(selected))) {
                GUIManager.show(city, GUIManager.NEXT);
            } else {
                GUIManager.waitStart();
                oblast = area.getString(selected);
                Vector towns = GdeBankomat.towns(oblast);
                city.deleteAll();
                city.setTitle("Город: (".concat(String.valueOf(towns.size())).concat(")"));
                String[] sorted = new String[towns.size()];
                towns.copyInto(sorted);
                sorted = quickSort(sorted);
                for (int k = 0; k < towns.size(); k++) {
                    city.append(sorted[k], null);
                }
                towns = null;
                GUIManager.waitEnd();
                GUIManager.show(city, GUIManager.NEXT);
            }
        }
        if(pendingCommand == GUIList.SELECT_COMMAND && pendingScreen == city) {
            beforeBank = city;
            int selected = city.getSelectedIndex();
            // beforeBank is set before the check so Back from the bank list returns to the city list in
            // both branches.
            if(town.equals(city.getString(selected))) {
                GUIManager.show(bank, GUIManager.NEXT);
            } else {
                GUIManager.waitStart();
                town = city.getString(selected);
                // Banks for a town chosen by hand are appended in the order GdeBankomat returns
                // them, with no sort.
                Vector banks = GdeBankomat.banks(oblast, town);
                bank.setTitle("Банк: (".concat(String.valueOf(banks.size())).concat(")"));
                bank.deleteAll();
                String[] names = new String[banks.size()];
                banks.copyInto(names);
                for (int k = 0; k < banks.size(); k++) {
                    bank.append(names[k], null);
                }
                banks = null;
                GUIManager.waitEnd();
                GUIManager.show(bank, GUIManager.NEXT);
            }
        }
        if(pendingCommand == GUIList.SELECT_COMMAND && pendingScreen == bank) {
            // Picking the same bank as last time reuses the form and coordinates already built;
            // another bank runs download first.
            if(bnk.equals(bank.getString(bank.getSelectedIndex()))) {
                GUIManager.show(form, GUIManager.NEXT);
            } else {
                download();
                GUIManager.show(form, GUIManager.NEXT);
            }
        }
    }
    
    /**
     * Runs on the worker thread and needs oblast, town and a bank selection in place. It takes the
     * addresses, gets one coordinate pair per ATM from the record or by geocoding, optionally
     * prefixes each address with its distance, sorts and lists them in form.
     */
    public void download() {
        GUIManager.waitStart();
        bnk = bank.getString(bank.getSelectedIndex());
        Vector bankomats = GdeBankomat.bankomats(oblast,town,bnk);
        String[] results = new String[bankomats.size()];
        bankomats.copyInto(results);
        int index = 0;
        // Parsed in every mode, not only nearby, so Location.lat and Location.lon must hold
        // numbers here or parseDouble throws before anything is listed.
        Coordinates origin = new Coordinates(Double.parseDouble(Location.lat.trim()), Double.parseDouble(Location.lon.trim()));
        String[] savedLines = new String[bankomats.size()];
        boolean hasSaved = false;
        // The cache key is built from the town and the selected bank names. A record without
        // two lines for every ATM, saved when fewer were listed, is geocoded again.
        String key = "latlon-"+town+"-"+bnk;
        if(Location.availableRecord(key)) {
            savedLines = Location.splitString(Location.getRecord(key), "\n");
            hasSaved = savedLines.length >= 2 * bankomats.size();
        }        
        // Index 0 of the area list gets no suffix; every other area name chosen by hand is sent
        // to the geocoder with " область" appended (nearby, the position's region is sent as it
        // is). oblast itself stays as chosen.
        String region = oblast;
        if(!nearby && area.getSelectedIndex() > 0) {
            region += " область";
        }
        // Emptied before refilling so the map shows only this bank's ATMs.
        coordinates.removeAllElements();
        String out = "";
        int i = 0;
        for(; index < bankomats.size(); index++) {
            String[] latlon;
            if(hasSaved) {
                try {
                    // The cached record holds two lines per ATM, so i advances by two each time;
                    // for example, ATM 2 reads lines 4 and 5.
                    latlon = new String[]{savedLines[i].trim(), savedLines[++i].trim()};
                    ++i;
                    coordinates.addElement(latlon);
                } catch (Exception e) {
                    form.append(e.toString() + "\n");
                }
            }
            if(!hasSaved) {
                // The query is "Украина,<region>,<address>" with "г." and "с." removed, double
                // spaces collapsed and then "пгт" removed; the pair returned is stored unchanged.
                latlon = Location.geocode("Украина,"+region+","+Location.replace(Location.replace(Location.replace(Location.replace(
                    String.valueOf("".concat(String.valueOf((String) bankomats.elementAt(index)))), "г.", ""), "с.", ""),
                    "  ", " "), "пгт", ""));
                // A separate record keyed "element1,element0" describes the point as its
                // coordinates, the bank name and the query sent; an existing record for the same
                // point is left as it is.
                if(!Location.availableRecord(latlon[1].trim() + "," + latlon[0].trim())) {
                    Location.setRecord(latlon[1].trim() + "," + latlon[0].trim(),
                        latlon[1].trim() + "," + latlon[0].trim() + "\nБанкомат \"" + bnk + "\"\n" + "Украина,"+region+","+Location.replace(Location.replace(Location.replace(Location.replace(
                        String.valueOf("".concat(String.valueOf((String) bankomats.elementAt(index)))), "г.", ""), "с.", ""),
                        "  ", " "), "пгт", ""));
                }
                // Lines are written element 0 then element 1, the same order the cached branch
                // reads them back.
                out += latlon[0].trim() + "\n" + latlon[1].trim() + "\n";
                coordinates.addElement(latlon);
            }
            if(nearby) {
                // The index-th entry of coordinates is this ATM's pair, as one is added per pass;
                // the distance from origin is cut to whole metres, for example 950.7 becomes "950
                // м".
                Coordinates destin1 = new Coordinates(Double.parseDouble(((String[])coordinates.elementAt(index))[1]), Double.parseDouble(((String[])coordinates.elementAt(index))[0]));
                String dist1 = "" + (int)Coordinates.distance(origin, destin1);
                destin1 = null;
                // With a leading distance in metres, the later sort orders results by distance.
                results[index] = dist1.concat(" м\n").concat(String.valueOf((String) bankomats.elementAt(index)).concat(""));
            }
        }
        origin = null;
        // Written when the record was not used. After a cache hit out is empty, and the record is
        // not overwritten.
        if(!hasSaved) {
            Location.setRecord(key, out);
        }
        // In manual mode results hold bare addresses and sort alphabetically; nearby, the distance
        // prefix makes compare sort them by distance.
        results = quickSort(results);
        form.setTitle("Банкоматы: (".concat(String.valueOf(bankomats.size())).concat(")"));
        form.deleteAll();
        for(index = 0; index < bankomats.size(); index++) {
            form.append(String.valueOf(results[index]).concat("\n"));
        }
        bankomats = null;
        GUIManager.waitEnd();
        GUIManager.show(form);
    }
    /**
     * Shared by every quickSort call; the array passed in is sorted in place and returned as the
     * same object.
     */
    static String[] sortArray;
    static int ARRAY_LENGTH;

    /**
     * Sorts ignoring case; an empty array returns at once because the end index is -1.
     */
    public static String[] quickSort(String[] array) {
        sortArray = array;
        ARRAY_LENGTH = sortArray.length;
        quickSort(true);

        return sortArray;
    }

    public static void quickSort(boolean ignoreCase) {
        int startIndex = 0;
        int endIndex = ARRAY_LENGTH - 1;
        doSortS(startIndex, endIndex, ignoreCase);
    }

    /**
     * Recursive sort of the range start..end around the element at cur, first the midpoint: start
     * 0 and end 5 give cur = 0 - (0 - 5) / 2 = 0 - (-2) = 2.
     */
    private static void doSortS(int start, int end, boolean ignoreCase) {
        if (start >= end) {
            return;
        }
        int i = start;
        int j = end;
        int cur = i - (i - j) / 2;

        // i and j walk toward cur and stop at elements on the wrong side; when a swap moves the
        // pivot, cur follows it. At the end nothing left of cur is greater and nothing right of it
        // is less, so the two halves are sorted separately.
        while (i < j) {
            while (i < cur && !compare(sortArray[i], sortArray[cur], ignoreCase)) {
                i++; // сдвигаем, если ключ сортируемой позиции <= ключа текущей позиции
            }
            while (j > cur && !compare(sortArray[cur], sortArray[j], ignoreCase)) {
                j--; // сдвигаем, если ключ сортируемой позиции >= ключа текущей позиции
            }
            if (i < j) {
                String temp = sortArray[i];
                sortArray[i] = sortArray[j];
                sortArray[j] = temp;         // меняем элементы местами

                if (i == cur) {
                    cur = j;
                } else if (j == cur) {
                    cur = i;
                }
            }
        }
        doSortS(start, cur, ignoreCase);
        doSortS(cur + 1, end, ignoreCase);
    }

    /**
     * Returns true when x sorts after y.
     */
    public static boolean compare(String x, String y, boolean ignoreCase) {
        // results that begin with a distance ("950 м\n...") are ordered by it: the longer number
        // is the greater
        int mx = x.indexOf(" м\n"), my = y.indexOf(" м\n");
        // For example "950 м\n..." has the marker at 3 and "1200 м\n..." at 4, so 950 comes first;
        // equal lengths fall through to compareTo, which orders same-length digit runs
        // numerically.
        if (mx > 0 && my > 0 && mx != my) {
            return mx > my;
        }
        if (ignoreCase) {
            x = x.toLowerCase();
            y = y.toLowerCase();
        }
        if (x.compareTo(y) > 0) {
            return true;
        } /* Возвращаем true если x условно больше y*/
        return false;
    }
    
    /**
     * Returns the image for url from a local cache or the network, or null when the request fails
     * or is not answered with status 200. The cache name is url.hashCode(); with file storage a
     * failed read falls through to the network, and with record storage a store is tried only when
     * a record with that name exists.
     */
    public Image getImage(String url)
    {
        url = Location.replace( url, "|", "%7C" );
        String name = url.hashCode() + "";
        String format = "png";
        // The file extension follows the URL's format parameter, so jpg maps and png images are
        // stored under different names.
        if( url.indexOf( "=jpg&" ) != -1 )
            format = "jpg";
        byte[] buff;
        Image im;
        if( Location.isfs )
        {
            try // get from fs
            {
                Location.fc.open( Location.folder + "" + name + "." + format, Connector.READ );
                buff = new byte[ (int)Location.fc.fileSize() ];
                InputStream is = Location.fc.openInputStream();
                // The whole file is read, however many reads it takes.
                new DataInputStream( is ).readFully( buff );
                is.close();
                Location.fc.close();
                im = Image.createImage( buff, 0, buff.length );
                return im;
            }
            catch( Exception e )
            {
            }
        }
        
        else if( Location.availableRecord( name ) )
        {
            try // get from records
            {
                // Each image is stored in its own record store named by the URL's hash (a store
                // name has at most 32 characters), as record 1.
                Location.recordstore = RecordStore.openRecordStore( name, false );
                buff = Location.recordstore.getRecord( 1 );
                Location.recordstore.closeRecordStore();
                im = Image.createImage( buff, 0, buff.length );
                return im;
            }
            catch( Exception e )
            {
            }
        }
        
        try // get from net
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            HttpConnection conn = (HttpConnection) Connector.open(url);
            conn.setRequestMethod(HttpConnection.GET);
            // Each request sends the platform property plus a random number as its User-Agent.
            conn.setRequestProperty("User-Agent", System.getProperty("microedition.platform") + "/" + Math.abs(Location.random.nextInt()));
            conn.setRequestProperty("Accept-Language", "ru-ru,ru;");
            // A non-OK status returns null before anything is read or cached.
            if(conn.getResponseCode() != HttpConnection.HTTP_OK)
                return null;
            InputStream is = conn.openInputStream();
            int chunkSize = 1024;
            int n = 0;
            buff = new byte[chunkSize];
            // Reads 1024-byte chunks until read returns -1, so the response length need not be
            // known.
            do
            {
                n = is.read(buff, 0, chunkSize);
                if (n != -1)
                    buffer.write(buff, 0, n);
            } while (n != -1);
            is.close();
            conn.close();
            buff = buffer.toByteArray();
            // The copy is saved under the same name and extension the lookup above uses; a failed
            // save is ignored and the image is still returned.
            if( Location.isfs )
            {
                try
                {
                    Location.fc.open( Location.folder + "" + name + "." + format, Connector.READ_WRITE );
                    Location.fc.create();
                    OutputStream os = Location.fc.openOutputStream();
                    os.write( buff );
                    os.close();
                    Location.fc.close();
                }
                catch( Exception e )
                {
                }
            }
            else {
                try
                {
                    // Removing any old store first makes the new image land as record 1 of a fresh
                    // store, the record read back above.
                    Location.deleteRecord( name );
                    Location.recordstore = RecordStore.openRecordStore( name, true );
                    Location.recordstore.addRecord( buff, 0, buff.length );
                    Location.recordstore.closeRecordStore();
                }
                catch( Exception e )
                {
                }
            }
            // Counts only bytes fetched from the network; cache hits return before this point.
            Location.traffic += buff.length;
            im = Image.createImage( buff, 0, buff.length );
            return im;
        }
        catch( Exception e )
        {
            return null;
        }
    }
}
