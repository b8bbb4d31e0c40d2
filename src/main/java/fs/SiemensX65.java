package fs;

import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * File operation for Siemens X65
 */
class SiemensX65 implements File {

    /**
     * Current connection; null before open, after a failed open and after a successful close.
     */
    FileConnection connection;
    String location;

    /**
     * @see fs.File#close()
     */
    public boolean close() {
        boolean status = true;
        try {
            // With nothing open, the null dereference is caught and false is returned; if close
            // throws, connection keeps its old reference.
            connection.close();
            // Once the field is null, every guarded method takes its no-connection path.
            connection = null;
        } catch (Exception x) {
            System.err.println("Close connection failed: " + x.getMessage());
            status = false;
        }
        return status;
    }

    /**
     * @see fs.File#open(java.lang.String, int)
     */
    public boolean open(String loc, int mode) {
        boolean status = true;
        try {
            connection = (FileConnection) Connector.open(
                    "file:///" + loc, mode);
            location = loc;
        } catch (Exception x) {
            // After a failed open the field is null, and location still holds the value from any
            // earlier successful open.
            connection = null;
            System.err.println("Open connection '" + loc + "' failed: " + x.getMessage());
            status = false;
        }
        return status;
    }

    /**
     * @see fs.File#open(java.lang.String)
     */
    public boolean open(String loc) {
        boolean status = true;
        try {
            // Like the two-argument open, but Connector.open uses its default access mode.
            connection = (FileConnection) Connector.open(
                    "file:///" + loc);
            location = loc;
        } catch (Exception x) {
            connection = null;
            System.err.println("Open connection '" + loc + "' failed: " + x.getMessage());
            status = false;
        }
        return status;
    }

    /**
     * @see fs.File#list(java.lang.String, boolean)
     */
    public String [] list(String pattern, boolean hidden) {
        // An empty array is the result when nothing is open, or when both listing paths fail.
        String [] list = new String [0];
        if (connection != null) {
            Vector v = new Vector();
            try {
                for (Enumeration e = connection.list(pattern, hidden); e.hasMoreElements();) {
                    v.addElement(e.nextElement());
                }
                // On success the method returns here directly, so the fallback below runs only if
                // the connection listing throws.
                list = new String [v.size()];
                v.copyInto(list);
                v.removeAllElements();
                return list;
            } catch (Exception x) {
                // fall back to the older Siemens API for listing
                try {
                    // Entries gathered before the failure are discarded. The older call lists the
                    // stored location with a fixed true argument, so pattern and hidden have no
                    // effect on this path, and its array is returned as given. If it also throws,
                    // list stays the empty array from the start.
                    list = com.siemens.mp.io.File.list(location, true);
                } catch (Exception xx) {
                    // do nothing
                }
                // The first exception is printed even when the fallback succeeded.
                System.err.println("Can't list the directory: " + x.getMessage());
            }
        } else {
            System.err.println("List failed: connection is null ");
        }
        return list;
    }

    /**
     * @see fs.File#listRoots()
     */
    public String[] listRoots() {
        Vector v = new Vector();
        try {
            // Reads from the registry rather than from connection, so this needs no open; an error
            // is swallowed and yields the roots gathered so far.
            for (Enumeration e = FileSystemRegistry.listRoots(); e.hasMoreElements();) {
                v.addElement((String)e.nextElement());
            }
        } catch (Exception x) {
            // intionaly empty
        }
        String [] roots = new String[v.size()];
        v.copyInto(roots);
        v.removeAllElements();
        return roots;
    }

    /**
     * @see fs.File#isDirectory()
     */
    public boolean isDirectory() {
        boolean result = false;
        if (connection != null) {
            result = connection.isDirectory();
        }
        return result;
    }

    /**
     * @see fs.File#openInputStream()
     */
    public InputStream openInputStream() {
        InputStream result = null;
        if (connection != null) {
            try {
                // Returns null for both a missing connection and a failed open, logging only the
                // latter to standard output; the other stream openers work the same way.
                result = connection.openInputStream();
            } catch (Exception x) {
                result = null;
                System.out.println("openInputStream from '" + location + "' failed: " + x.getMessage());
            }
        }
        return result;
    }

    /**
     * @see fs.File#openOutputStream()
     */
    public OutputStream openOutputStream() {
        OutputStream result = null;
        if (connection != null) {
            try {
                result = connection.openOutputStream();
            } catch (Exception x) {
                result = null;
                System.out.println("openOutputStream from '" + location + "' failed: " + x.getMessage());
            }
        }
        return result;
    }

    /**
     * @see fs.File#openDataInputStream()
     */
    public DataInputStream openDataInputStream() {
        DataInputStream result = null;
        if (connection != null) {
            try {
                result = connection.openDataInputStream();
            } catch (Exception x) {
                result = null;
                System.out.println("openInputStream from '" + location + "' failed: " + x.getMessage());
            }
        }
        return result;

    }

    /**
     * @see fs.File#openDataOutputStream()
     */
    public DataOutputStream openDataOutputStream() {
        DataOutputStream result = null;
        if (connection != null) {
            try {
                result = connection.openDataOutputStream();
            } catch (Exception x) {
                result = null;
                System.out.println("openOutputStream from '" + location + "' failed: " + x.getMessage());
            }
        }
        return result;
    }

    /**
     * @see fs.File#create()
     */
    public boolean create() throws Exception {
        boolean result = false;
        // Returns false if the entry exists or nothing is open; true means create returned
        // normally, and its exceptions reach the caller.
        if ((connection != null) && connection.exists() == false ) {
            connection.create();
            result = true;
        }
        return result;
    }

    /**
     * @see fs.File#mkdir()
     */
    public boolean mkdir() throws Exception {
        boolean result = false;
        // Same guard as create, so an existing directory gives false rather than an exception from
        // mkdir.
        if ((connection != null) && connection.exists() == false ) {
            connection.mkdir();
            result = true;
        }
        return result;
    }

    /**
     * @see fs.File#delete()
     */
    public boolean delete() throws Exception {
        boolean result = false;
        // Only an existing entry is deleted; a missing one returns false.
        if ((connection != null) && connection.exists() == true ) {
            connection.delete();
            result = true;
        }
        return result;
    }

    /**
     * @see fs.File#exists()
     */
    public boolean exists() throws Exception {
        boolean result = false;
        if (connection != null)
            result = connection.exists();
        return result;
    }

    /**
     * @see fs.File#fileSize()
     */
    public long fileSize() throws Exception {
        // -1 stands for "no connection" and is kept apart from a genuine size of 0; the other size
        // and date queries reuse it.
        long result = -1;
        if (connection != null)
            result = connection.fileSize();
        return result;
    }

    /**
     * @see fs.File#usedSize()
     */
    public long usedSize() throws Exception {
        long result = -1;
        if (connection != null)
            result = connection.usedSize();
        return result;
    }

    /**
     * @see fs.File#availableSize()
     */
    public long availableSize() throws Exception {
        long result = -1;
        if (connection != null)
            result = connection.availableSize();
        return result;
    }

    /**
     * @see fs.File#totalSize()
     */
    public long totalSize() throws Exception {
        long result = -1;
        if (connection != null)
            result = connection.totalSize();
        return result;
    }

    /**
     * @see fs.File#directorySize(boolean)
     */
    public long directorySize(boolean b) throws Exception {
        long result = -1;
        if (connection != null)
            result = connection.directorySize(b);
        return result;
    }

    /**
     * @see fs.File#lastModified()
     */
    public long lastModified() throws Exception {
        long result = -1;
        if (connection != null)
            result = connection.lastModified();
        return result;
    }

    /**
     * @see fs.File#canRead()
     */
    public boolean canRead() throws Exception {
        boolean result = false;
        if (connection != null)
            result = connection.canRead();
        return result;
    }

    /**
     * @see fs.File#canWrite()
     */
    public boolean canWrite() throws Exception {
        boolean result = false;
        if (connection != null)
            result = connection.canWrite();
        return result;
    }

    /**
     * @see fs.File#isHidden()
     */
    public boolean isHidden() throws Exception {
        boolean result = false;
        if (connection != null)
            result = connection.isHidden();
        return result;
    }

    /**
     * @see fs.File#setReadable(boolean)
     */
    public boolean setReadable(boolean b) {
        boolean result = true;
        try {
            // Without a null check, a missing connection throws inside the try and is reported as
            // false; setWritable, setHidden and rename do the same.
            connection.setReadable(b);
        } catch (Exception x) {
            result = false;
        }
        return result;
    }

    /**
     * @see fs.File#setWritable(boolean)
     */
    public boolean setWritable(boolean b) {
        boolean result = true;
        try {
            connection.setWritable(b);
        } catch (Exception x) {
            result = false;
        }
        return result;
    }

    /**
     * @see fs.File#setHidden(boolean)
     */
    public boolean setHidden(boolean b) {
        boolean result = true;
        try {
            connection.setHidden(b);
        } catch (Exception x) {
            result = false;
        }
        return result;
    }

    /**
     * @see fs.File#rename(java.lang.String)
     */
    public boolean rename(String name) {
        boolean result = true;
        try {
            connection.rename(name);
        } catch (Exception x) {
            result = false;
        }
        return result;
    }

    /**
     * No setup is done; open must succeed first for connection-based methods to return real data.
     */
    public SiemensX65() {}

}
