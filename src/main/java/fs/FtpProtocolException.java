package fs;

/**
 * An FTP server answer that does not have the expected form.
 */
public class FtpProtocolException extends Exception {

    /**
     * This is a checked exception, so callers must catch it or declare it.
     */
    public FtpProtocolException(String message) {
        super(message);
    }
}
