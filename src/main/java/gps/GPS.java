package gps;

import fs.Split;

/**
 * Reads the NMEA sentences of a Bluetooth GPS ($--GGA and $--RMC) and keeps the last fix and
 * the number of satellites.
 */
public class GPS implements MessageListener {

    // a fix older than this is no fix: the receiver has stopped sending
    static final long STALE = 5000;

    private volatile Coordinates coordinates = new Coordinates(0.0, 0.0);
    private volatile long fixTime;
    private volatile int satellites;

    public GPS(BluetoothConnection bt) {
        bt.setMessageListener(this);
    }

    /** The last fix, 0.0/0.0 while there has been none or it is older than STALE. */
    public Coordinates getCoordinates() {
        // fixTime starts at 0, so until the first fix the difference is far above STALE and
        // 0.0/0.0 is returned.
        return System.currentTimeMillis() - fixTime < STALE ? coordinates : new Coordinates(0.0, 0.0);
    }

    /** Satellites in use, from the last GGA sentence. */
    public int getSatellitesNumber() {
        return satellites;
    }

    public void messageReceived(String sentence) {
        Debug.setDebug(sentence, 3);
        if (!checksumOk(sentence)) {
            Debug.setDebug("Bad NMEA sentence: " + sentence, 1);
            return;
        }
        int star = sentence.indexOf('*');
        // fields keep their places: empty ones stay as ""
        String[] f = Split.string(star < 0 ? sentence : sentence.substring(0, star), ",");
        // f[0] must be like "$GPGGA". Seven fields are needed because RMC reads f[6].
        if (f.length < 7 || f[0].length() != 6)
            return;
        // "$GPGGA".substring(3) is "GGA".
        String type = f[0].substring(3); // any talker: GP, GN...
        try {
            // GGA needs f[7], the satellite count.
            if (type.equals("GGA") && f.length > 7) {
                satellites = f[7].length() > 0 ? Integer.parseInt(f[7]) : 0;
                // fix quality 0 = no fix
                if (f[6].length() > 0 && !f[6].equals("0"))
                    setFix(f[2], f[3], f[4], f[5]);
            } else if (type.equals("RMC") && f[2].equals("A")) {
                setFix(f[3], f[4], f[5], f[6]);
            }
        } catch (NumberFormatException e) {
            Debug.setDebug("Unreadable NMEA sentence: " + sentence, 1);
        }
    }

    // the sentence begins with '$'; its "*hh" (when present) is the XOR of the chars between '$' and '*'
    static boolean checksumOk(String sentence) {
        if (!sentence.startsWith("$"))
            return false;
        int star = sentence.indexOf('*');
        // A sentence without "*hh" is taken unchecked.
        if (star < 0)
            return true;
        int sum = 0;
        for (int i = 1; i < star; i++)
            sum ^= sentence.charAt(i);
        try {
            // trim drops a trailing space after the hex digits.
            return Integer.parseInt(sentence.substring(star + 1).trim(), 16) == sum;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void setFix(String lat, String ns, String lon, String ew) {
        if (lat.length() == 0 || lon.length() == 0)
            return;
        double latitude = degrees(lat);
        double longitude = degrees(lon);
        coordinates = new Coordinates(ns.equals("S") ? -latitude : latitude,
                ew.equals("W") ? -longitude : longitude);
        fixTime = System.currentTimeMillis();
    }

    // "ddmm.mmmm" or "dddmm.mmmm" to decimal degrees
    private static double degrees(String value) {
        double v = Double.parseDouble(value);
        int deg = (int) (v / 100);
        // "4807.038" gives deg 48 and 7.038 minutes: 48 + 7.038/60 = 48.1173.
        return deg + (v - deg * 100) / 60;
    }
}
