package fs;

/**
 * Parse the answer for PASV command
 */
public class PasvInfo {
    /** port to connect */
    public int port;

    /** ip address to connect (x.x.x.x) */
    public String ip;

    /**
     * Constructor initializes the structure
     * @param data the data received from server as an anwer to PASV command
     * @throws FtpProtocolException if the data do not contain PASV answer
     */
    public PasvInfo(String data) throws FtpProtocolException {
        StringBuffer sb = new StringBuffer();
        int j = 0;
        int i = 0;
        for (; j < 4 && i < data.length(); i++) {
            char ch = data.charAt(i);
            if (ch != ',') {
                sb.append(ch);
            } else {
                // Only the first three commas become dots; the fourth ends the address.
                if (j < 3) {
                    sb.append('.');
                }
                j++;
            }
        }
        // Characters must remain after the fourth comma, otherwise there is no port part.
        if (i < data.length()) {
            ip = sb.toString();
        } else {
            throw new FtpProtocolException(
                    "FtpMe received badly formatted answer to PASV command");
        }

        j = 0;
        int portHigh = 0;
        int portLow = 0;
        for (; j < 2 && i < data.length(); i++) {
            char ch = data.charAt(i);
            if (ch != ',') {
                if (j == 0) {
                    portHigh = portHigh * 10 + (ch - '0');
                } else {
                    portLow = portLow * 10 + (ch - '0');
                }
            } else {
                j++;
            }
        }

        // Exactly one comma must separate the two port bytes.
        if (j == 1) {
            port = portHigh * 256 + portLow;
        } else {
            throw new FtpProtocolException(
                    "FtpMe received badly formatted answer to PASV command");
        }
    }
}
