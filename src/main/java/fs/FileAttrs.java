package fs;

import java.util.Calendar;

/**
 * Attributes of a remote file read from a UNIX "ls -l" line.
 */
public class FileAttrs {

    private static final String MONTHS = "JanFebMarAprMayJunJulAugSepOctNovDec";

    boolean directory;
    boolean symLink;
    /** rwx bits of owner, group, others, as 0754 */
    int permissions;
    int inode;
    String uid;
    String gid;
    long size;
    /** modification time in ms since 1970 */
    long time;

    /**
     * Reads a mode string such as "-rw-------" or "drwxr-xr-x": the first char is the type
     * ('d' directory, 'l' symlink), then nine rwx chars; any char but '-' sets the bit.
     */
    void parseFlags(String flags) {
        // Any other first character leaves both flags false.
        directory = flags.startsWith("d");
        symLink = flags.startsWith("l");
        permissions = 0;
        // A shorter string leaves the remaining bits clear.
        for (int i = 1; i < 10 && i < flags.length(); i++) {
            if (flags.charAt(i) != '-')
                permissions |= 1 << (9 - i);
        }
    }

    boolean isSymLink() {
        return symLink;
    }

    void setInode(int inode) {
        this.inode = inode;
    }

    void setUId(String uid) {
        this.uid = uid;
    }

    void setGId(String gid) {
        this.gid = gid;
    }

    void setSize(long size) {
        this.size = size;
    }

    /**
     * Reads "Feb 5 2002" (an older file), "2008 Feb 5 14:10" (a recent one, the year added
     * by UnixRemoteFile) or "2008-08-10 14:10" (a numeric date). Throws
     * IllegalArgumentException for anything else.
     */
    void setTime(String date) {
        if (date.indexOf('-') == 4) {
            // Turns the two-digit month into its offset in MONTHS: "08" gives 21, which is "Aug".
            int m = (Integer.parseInt(date.substring(5, 7)) - 1) * 3;
            // "2008-08-10 14:10" becomes "2008 Aug 10 14:10", the four-token form.
            date = date.substring(0, 4) + " " + MONTHS.substring(m, m + 3) + " " + date.substring(8);
        }
        String[] t = new String[4];
        int n = 0;
        String[] tokens = Split.string(date.trim(), " ");
        for (int i = 0; i < tokens.length; i++) {
            // Empty tokens are skipped, so a run of spaces counts as one.
            if (tokens[i].length() == 0)
                continue;
            if (n == 4)
                throw new IllegalArgumentException(date);
            t[n++] = tokens[i];
        }
        if (n != 3 && n != 4)
            throw new IllegalArgumentException(date);
        int k = (n == 4) ? 1 : 0; // index of the month
        // A name that is not found gives -1, and a match across two names, such as "anF" at 1, is
        // not a multiple of 3. Both fail the test below.
        int month = MONTHS.indexOf(t[k]);
        if (t[k].length() != 3 || month % 3 != 0)
            throw new IllegalArgumentException(date);
        int day = Integer.parseInt(t[k + 1]);
        // Three tokens are month, day, year; four are year, month, day, time.
        int year = Integer.parseInt(n == 4 ? t[0] : t[2]);
        int hour = 0;
        int minute = 0;
        if (n == 4) {
            int colon = t[3].indexOf(':');
            if (colon < 0)
                throw new IllegalArgumentException(date);
            hour = Integer.parseInt(t[3].substring(0, colon));
            minute = Integer.parseInt(t[3].substring(colon + 1));
        }
        // The day is checked only against 1..31, not against the length of the month.
        if (day < 1 || day > 31 || hour > 23 || hour < 0 || minute > 59 || minute < 0)
            throw new IllegalArgumentException(date);
        // Calendar.getInstance uses the default time zone, so the time is read as local time.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        // month / 3 turns the MONTHS offset into 0..11.
        cal.set(Calendar.MONTH, Calendar.JANUARY + month / 3);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        time = cal.getTime().getTime();
    }
}
