package gps;

/**
 * Debug log of the gps package on System.out.
 */
class Debug {

    /** messages of this level or below are printed (1 errors, 2 sent messages, 3 every sentence) */
    static int level = 1;

    /**
     * At the default level 1 only errors print.
     */
    static void setDebug(String message, int messageLevel) {
        if (messageLevel <= level)
            System.out.println(message);
    }
}
