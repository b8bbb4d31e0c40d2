package fs;

import java.util.Calendar;

/**
 * A standart UNIX ls output line parser
 */
public class UnixRemoteFile extends RemoteFile {

     UnixRemoteFile() {
        ;
    }     

    /**
     * a typical UNIX ls line has the following format;
     * d 1 user group 40960 Feb  5  2002 dirname
     * -rw------- 1 user user  1652  2008-08-10 14:10 b.back
     * 
     */
    public UnixRemoteFile(String line) {

        // Splitting on single spaces leaves empty tokens for column padding; the loop below skips
        // them.
        System.out.println(line);
        String [] tokens = Split.string(line, " ");

        Calendar cal = Calendar.getInstance();

        String dt = "";

        // usually tokens length is 9, if there is a symlink
        // there might be an extra token.
        if ( tokens.length < 8) {
            fileName = null;
            return;
        }

        // k counts only the non-empty tokens
        int k = 0;
        for (int i = 0; i < tokens.length; i++) {

            if (tokens[i].trim().equals(""))
                continue;

            switch (k) {
                case 0:
                    attrs = new FileAttrs();
                    attrs.parseFlags(tokens[i]);
                    break;

                case 1:
                    try {
                        attrs.setInode(Integer.parseInt(tokens[i]));
                    } catch (Exception x) {
                        attrs.setInode(0);
                    }
                    break;
                    
                case 2:
                    //owner 
                    try {
                        attrs.setUId(tokens[i]);
                    } catch (Exception x) {
                        attrs.setUId("");
                    }
                    break;
                    
                case 3:
                    //group 
                    try {
                        attrs.setGId(tokens[i]);
                    } catch (Exception x) {
                        attrs.setGId("");
                    }
                    break;
                    
                case 4:
                    //size 
                    attrs.setSize(Long.parseLong(tokens[i]));
                    break;

                // No break after this case: it falls through so the month is appended to the date
                // like the day.
                case 5:
                    //month; the year is added later when the last date token is a time
                    if (tokens[i + 2].indexOf(":") != -1) {
                    }
                    //a numeric date (2008-08-10) holds the day too, so the time comes next
                    if (tokens[i].indexOf("-") != -1) {
                        k++;
                    }
                case 6:
                    //month or day, collected into the date
                    dt = dt + tokens[i] + " ";
                    break;

                case 7:
                    //could be time or year, completes the date
                    dt = dt + tokens[i];
                    try {

                        if (!(tokens[i].indexOf(":") != -1) || dt.indexOf("-") != -1) {
                            //no time here, the token is the year, or the numeric date holds it
                            attrs.setTime(dt);
                        } else {
                            // ls omits the year for recent files, so the current calendar year is
                            // prefixed before parsing, or the one before when that date lies ahead
                            // (a December file listed in January).
                            attrs.setTime(cal.get(Calendar.YEAR) + " " + dt);
                            if (attrs.time > cal.getTime().getTime() + 24 * 3600 * 1000L) {
                                attrs.setTime((cal.get(Calendar.YEAR) - 1) + " " + dt);
                            }
                        }

                    } catch (Exception ex) {
                        System.err.println("unparsable data for " + line);
                    }
                    break;

                case 8:
                    //filename in the old unix
                    fileName = ( tokens[i] == null ) ? "" : tokens[i];
                    break;

                // The name occupies the 9th non-empty token. This case only extends it with
                // further tokens, so names containing spaces are kept.
                case 9:

                    //anything that still remained in the
                    //sentence is considered to be the filename
                    if (i > 8) {
                        
                        while (i < tokens.length) {

                            /* this is for symlinks only. symlink lines in remote folders look like this:
                            drwxrwxrwx 11 root    ftp             176 May  2 19:34 X11R6 -> /usr/X11R6
                            */
                            if (this.attrs.isSymLink() && tokens[i].trim().equals("->")) {
                                /**
                                 * for symlinks, the last part defines where the
                                 * link is pointing to: /usr/X11R6
                                 * we don't want to cache that into the filename
                                 */
                                i++;
                                break;
                            }

                            this.fileName += " " + tokens[i++];
                        }
                    }
                    break;

                default:
                    break;

            }

            k++;
        }

        // Removes the leading space added when a name token was empty or names were joined.
        fileName = fileName.trim();
    }

   
}
