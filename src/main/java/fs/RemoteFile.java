package fs;

/**
 * A file on an FTP server, as read from a line of its directory listing.
 */
public abstract class RemoteFile {

    /** name in the listing, null when the line could not be read */
    String fileName;

    /** type, owner, size, time... */
    FileAttrs attrs;
}
