/*
 * Shows a tree-style file browser that starts at the device roots and opens a folder's contents
 * each time an entry ending in "/" is selected. Listings and their icons are cached per path in
 * static tables, so a revisited folder is shown without reading the file system again. Icons are
 * sized to the theme's text font and picked by drive root, folder or file extension. Choosing "В
 * эту папку" stores the folder part of the selected path into main.m.cachePath and returns to the
 * screen given to the constructor.
 */
import com.gui.DeviceScreen;
import com.gui.GUICommand;
import com.gui.GUICommandListener;
import com.gui.GUIListTree;
import com.gui.GUIManager;
import com.gui.ResizeImage;
import com.gui.TextUtils;

import fs.File;
import fs.Manager;

import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class fm implements GUICommandListener{
	public static DeviceScreen returnScreen;
    GUICommand back,chooseFolder;
    public static GUIListTree fm;
    private File fc;	
    
    public static Hashtable extensionIcons = null;
    public static Hashtable driveRoots = new Hashtable();
    public static Hashtable listings = new Hashtable();
    public static Hashtable listingIcons = new Hashtable();
	public static int height = 16;
    public static Image fileImage=null,folderImage=null,disk=null,disk1=null;;  

    /**
     * Icon order matters: known drive roots come first, then any other "x:/" root, then folders,
     * then per-extension icons cached in extensionIcons, and finally the generic file icon.
     */
    public static Image get(String url){
        Image image = null;
        if (url==null) return null;
        // Matching is case-insensitive against the lowercase keys the constructor registers.
        if (driveRoots.containsKey(url.toLowerCase())) return disk;
        if (url.endsWith(":/")) return disk1;
        if (url.endsWith("/")) return folderImage;

        if (extensionIcons==null) extensionIcons = new Hashtable();
        url = url.toLowerCase();
        String extension = "";
        try{
            // Without a dot, lastIndexOf gives -1 and the whole name becomes the extension, e.g.
            // "readme" looks for readme.png, while "Song.MP3" looks for mp3.png.
            extension = url.substring(url.lastIndexOf('.')+1,url.length());
        }catch(Exception e){}
        if (extensionIcons.containsKey(extension)){
            return (Image)extensionIcons.get(extension);
        }
        // A failed load is not cached, so every later lookup of that extension tries the resource
        // again before falling back to the file icon.
        if (image==null){
            try{
                image = ResizeImage.resize(Image.createImage("/fs/img/"+extension+".png"),height,height);
                extensionIcons.put(extension,image);
            }catch(Exception e){
            }
        }
        if (image==null){ image = fileImage; 
        }
        return image;
        
    }
    public void loadimage(){
    	Font f = GUIManager.getTheme().getTextFont();
    	// The static height is shared with get, so icons are resized to font height plus 4, e.g.
    	// 20 pixels for a 16-pixel font; this must run before any get call.
    	height = f.getHeight()+4;
            try{
                    folderImage=ResizeImage.resize(Image.createImage("/fs/img/folder.png"), height, height);
                    fileImage=ResizeImage.resize(Image.createImage("/fs/img/file.png"), height, height);
                    disk=ResizeImage.resize(Image.createImage("/fs/img/disk.png"), height, height);
                    disk1=ResizeImage.resize(Image.createImage("/fs/img/disk1.png"), height, height);
            }catch(Exception e){}
    }
	public fm(DeviceScreen ds){
		returnScreen=ds;
        fc=Manager.create();
        loadimage();
        driveRoots.put("0:/","0:/");
        driveRoots.put("a:/","a:/");
        driveRoots.put("b:/","b:/");
        driveRoots.put("c:/","c:/");
        driveRoots.put("1:/","1:/");
        driveRoots.put("2:/","2:/");
        driveRoots.put("3:/","3:/");
        chooseFolder = new GUICommand("В эту папку",GUICommand.LEFT_SOFT);
        back = new GUICommand("Назад",GUICommand.RIGHT_SOFT);
        fm = new GUIListTree("FileManager");
        addFiles();      
        fm.addCommand(chooseFolder);
        fm.addCommand(back);
        fm.setGUICommandListener(this);
    }
    boolean first = true;
    private void addFiles(){
        String path = fm.getFullPath();
        String [] names = null;
        if (path==null) path = "";
        // The first call always lists the roots, whatever the path, and caches them; later calls
        // reuse a cached listing after update.
        if (listings.containsKey(path) && !first){
            fm.update();
            fm.append((String[])listings.get(path), path, (Image[])listingIcons.get(path));
        }else{
            if (first){
                names = fc.listRoots();
                first = false;
            }else{
            	// Selecting a path that does not end in "/" leaves names null, so nothing is
            	// appended or cached.
            	if(path.endsWith("/")){
            		fc.open(path, Connector.READ);
            		names = fc.list("*", true);
            		fc.close();
            	}
            }
            if (names!=null){
                names = TextUtils.quickSort(names, false, true, true);
                Image []im = new Image[names.length];
                for(int iw=0;iw<names.length;iw++) {
                    im[iw] = get(names[iw]);
                }
                listings.put(path,names);
                listingIcons.put(path,im);
                fm.append(names, path, im);
                    
            }
        }
    }
	public void commandAction(GUICommand command, DeviceScreen ds) {
			if (command==back) GUIManager.show(returnScreen,GUIManager.PREVIEWS);
			if (command==chooseFolder) {
				String s = fm.getFullPath();
				// Keeps everything up to the last slash, e.g. "c:/music/a.mp3" becomes
				// "c:/music/", and a path without a slash becomes empty.
				main.m.cachePath.setString(s.substring(0,1+s.lastIndexOf('/')));
				GUIManager.show(returnScreen,GUIManager.PREVIEWS);
			}
			if (command == GUIListTree.SELECT_COMMAND && ds==fm){
				addFiles();
			}
	}
	
}
