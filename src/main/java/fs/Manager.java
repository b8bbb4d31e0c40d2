package fs;

/**
 * Picks the File implementation for the phone: the Siemens or Motorola file API when present,
 * else the standard JSR-75 one.
 */
public class Manager {

    public static File create() {
        // Checked in this order, so a phone that has more than one of these APIs gets the first
        // one found.
        if (available("com.siemens.mp.io.file.FileConnection"))
            return new SiemensX65();
        if (available("com.motorola.io.FileConnection"))
            return new Moto();
        return new Jsr75();
    }

    // true when the class can be loaded on this phone
    private static boolean available(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
