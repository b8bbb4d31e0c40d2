package fs;

import com.motorola.io.FileConnection;
import com.motorola.io.FileSystemRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;

/**
 * File operation for Moto phone
 *
 */
class Moto implements File {

    /**
     * Current connection; null until a successful open, and null again after a failed open or a
     * successful close.
     */
    FileConnection connection;
    String location;

    /**
     * @see fs.File#close()
     */
    public boolean close() {
        boolean status = true;
        try {
            // With no open connection, the null dereference is caught here and false is returned;
            // if close itself throws, the field is not cleared.
            connection.close();
            // Clearing the field sends every guarded method below onto its no-connection path.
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
            // A failed open leaves the field null, while location keeps whatever an earlier open
            // stored.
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
            // Same as the two-argument open, except that Connector.open chooses its default access
            // mode.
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
        // Starts as an empty array, so a missing connection yields length zero rather than null.
        String [] list = new String [0];
        if (connection != null) {
            Vector v = new Vector();
            try {
                // pattern and hidden are passed unchanged to the connection's own listing; each
                // entry is copied from the enumeration into the vector.
                for (Enumeration e = connection.list(pattern, hidden); e.hasMoreElements();) {
                    v.addElement(e.nextElement());
                }
            } catch (Exception x) {
                // If enumeration fails partway, the entries collected before the failure are still
                // copied out and returned.
                System.err.println("Can't list the directory: " + x.getMessage());
            }
            list = new String [v.size()];
            v.copyInto(list);
            v.removeAllElements();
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
            // Roots come from the registry rather than from connection, so this works without
            // open; a failure is swallowed and returns the roots gathered so far, possibly none.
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
                // Returns null both when nothing is open and when opening fails, and only the
                // failure is logged to standard output; the other three stream openers behave the
                // same way, so callers must check for null.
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
        // Returns false without creating anything if the entry already exists or nothing is open;
        // true means create ran without throwing.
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
        // Same guard as create: false means the entry is already present or no connection is open.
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
        // Opposite guard: only an existing entry is deleted, so deleting a missing one returns
        // false instead of reaching connection.delete.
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
        // -1 marks "no connection" and stays distinct from a real size of 0; usedSize,
        // availableSize, totalSize, directorySize and lastModified use the same sentinel.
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
            // There is no null check here: with no connection, the NullPointerException is caught
            // like any other failure and reported as false. setWritable, setHidden and rename
            // follow the same pattern.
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
     * Does no setup; open must succeed before any connection-based method returns real data.
     */
    public Moto() {}

}
