package gps;

/**
 * Receives each line (an NMEA sentence) read from the GPS device.
 */
interface MessageListener {

    /**
     * Called on the reader thread, once per non-empty line of at most 256 characters.
     */
    void messageReceived(String sentence);
}
