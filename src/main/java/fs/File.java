package fs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file or directory of the phone's file system, opened by path (without "file:///").
 * Manager.create() gives the implementation the phone supports.
 */
public interface File {

    /** Opens loc with the Connector mode (READ, READ_WRITE...); false on failure. */
    boolean open(String loc, int mode);

    /** Opens loc with the Connector default mode; false on failure. */
    boolean open(String loc);

    /** Closes the connection; false on failure. */
    boolean close();

    /** Names in the opened directory that match pattern (folders end in "/"); never null. */
    String[] list(String pattern, boolean hidden);

    /** The file system roots; never null. */
    String[] listRoots();

    boolean isDirectory();

    /** The streams are null when not opened or on failure. */
    InputStream openInputStream();

    /**
     * The caller closes each stream it gets.
     */
    OutputStream openOutputStream();

    DataInputStream openDataInputStream();

    DataOutputStream openDataOutputStream();

    /** True only when a new file was made. */
    boolean create() throws Exception;

    /** True only when a new directory was made. */
    boolean mkdir() throws Exception;

    /**
     * Jsr75 gives false when nothing exists at the path and throws on other failures.
     */
    boolean delete() throws Exception;

    boolean exists() throws Exception;

    /** Sizes and times are -1 when not opened. */
    long fileSize() throws Exception;

    long usedSize() throws Exception;

    long availableSize() throws Exception;

    long totalSize() throws Exception;

    /**
     * includeSubDirs also counts the contents of nested directories.
     */
    long directorySize(boolean includeSubDirs) throws Exception;

    long lastModified() throws Exception;

    boolean canRead() throws Exception;

    boolean canWrite() throws Exception;

    boolean isHidden() throws Exception;

    /** The setters and rename give false on failure. */
    boolean setReadable(boolean b);

    /**
     * Each setter changes an attribute through the open connection.
     */
    boolean setWritable(boolean b);

    boolean setHidden(boolean b);

    boolean rename(String name);
}
