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

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * File browser screen. It caches listings and icons per path in static tables so a revisited
 * folder is not listed again.
 */
public class fm implements GUICommandListener{
	public static DeviceScreen d;
    GUICommand back2,back;
    public static GUIListTree fm;
    private File fc;	
    
    public static Hashtable h = null;
    public static Hashtable hd = new Hashtable();
    public static Hashtable hf = new Hashtable();
    public static Hashtable hi = new Hashtable();
	public static int height = 16;
    public static Image fileImage=null,folderImage=null,disk=null,disk1=null;;  

    /**
     * Icon order matters: known drive roots come first, then any other "x:/" root, then folders,
     * then per-extension icons cached in h, and finally the generic file icon.
     */
    public static Image get(String url){
        Image image = null;
        if (url==null) return null;
        if (hd.containsKey(url.toLowerCase())) return disk;
        if (url.endsWith(":/")) return disk1;
        if (url.endsWith("/")) return folderImage;

        if (h==null) h = new Hashtable();
        url = url.toLowerCase();
        String url1 = "";
        try{
            // For a name with no dot, lastIndexOf gives -1, so the whole name becomes the
            // extension key.
            url1 = url.substring(url.lastIndexOf('.')+1,url.length());
        }catch(Exception e){}
        if (h.containsKey(url1)){
            return (Image)h.get(url1);
        }
        if (image==null){
            try{
                image = ResizeImage.resize(Image.createImage("/fs/img/"+url1+".png"),height,height);
                h.put(url1,image);
            }catch(Exception e){
            }
        }
        if (image==null){ image = fileImage; 
        }
        return image;
        
    }
    public void loadimage(){
    	Font f = GUIManager.getTheme().getTextFont();
    	// Icons are sized to the text font height plus 4 so each row fits its label.
    	height = f.getHeight()+4;
            try{
                    folderImage=ResizeImage.resize(Image.createImage("/fs/img/folder.png"), height, height);
                    fileImage=ResizeImage.resize(Image.createImage("/fs/img/file.png"), height, height);
                    disk=ResizeImage.resize(Image.createImage("/fs/img/disk.png"), height, height);
                    disk1=ResizeImage.resize(Image.createImage("/fs/img/disk1.png"), height, height);
            }catch(Exception e){}
    }
	public fm(DeviceScreen ds){
		d=ds;
        fc=Manager.create();
        loadimage();
        hd.put("0:/","0:/");
        hd.put("a:/","a:/");
        hd.put("b:/","b:/");
        hd.put("c:/","c:/");
        hd.put("1:/","1:/");
        hd.put("2:/","2:/");
        hd.put("3:/","3:/");
        back = new GUICommand("В эту папку",1);
        back2 = new GUICommand("Назад",2);
        fm = new GUIListTree("FileManager");
        addFiles2();      
        fm.addCommand(back);
        fm.addCommand(back2);
        fm.setGUICommandListener(this);
    }
    boolean first = true;
    private void addFiles2(){
        String path = fm.getFullPath();
        String [] f_ = null;
        if (path==null) path = "";
        if (hf.containsKey(path) && !first){
            fm.update();
            fm.append((String[])hf.get(path), path, (Image[])hi.get(path));
        }else{
            // The first call lists the roots no matter which path is given. Later calls list only
            // paths ending in "/", so selecting a file adds nothing.
            if (first){
                f_ = fc.listRoots();
                first = false;
            }else{
            	if(path.endsWith("/")){
            		fc.open(path, 1);
            		f_ = fc.list("*", true);
            		fc.close();
            	}
            }
            if (f_!=null){
                f_ = TextUtils.quickSort(f_, false, true, true);
                Image []im =null; 
                im = new Image[f_.length];
                for(int iw=0;iw<f_.length;iw++) {
                    im[iw] = get(f_[iw]);
                }
                // Listings are cached without any expiry, so files created later will not show in
                // a folder that was already opened.
                hf.put(path,f_);
                hi.put(path,im);
                fm.append(f_, path, im);
                    
            }
        }
    }
	public void commandAction(GUICommand command, DeviceScreen ds) {
			if (command==back2) GUIManager.show(d,GUIManager.PREVIEWS);
			if (command==back) {
				String s = fm.getFullPath();
				// This keeps the folder part of the selected path, trailing slash included.
				main.m.cachePath.setString(s.substring(0,1+s.lastIndexOf('/')));
				GUIManager.show(d,GUIManager.PREVIEWS);
			}
			if (command == GUIListTree.SELECT_COMMAND && ds==fm){
				addFiles2();
			}
	}
	
}
