/*
 * Splits a line at each occurrence of a separator and keeps the empty pieces; a null line or
 * separator returns null.
 */
package fs;

import java.util.Vector;

/**
 * split the given line by a given parameter
 *
 */
public class Split {
	public final static String[] string(String line, String separator) {

		if ( ((line == null) || (separator == null)) ) 
			return null;
		
		Vector v = new Vector();
        int lpos = 0;
        int npos = 0;
        
        // A separator longer than the line cannot occur in it, so the whole line is the only part.
        if ( separator.length() > line.length() ) {
            v.addElement(line);
    		String[] parts = new String [v.size()];
    		v.copyInto(parts);
    		v.removeAllElements();
    		v = null;
            return parts;
        }
        
		while (true) {
		    
		    npos = line.indexOf(separator, lpos);
		    
			if (npos == -1) {
				// remainder
				v.addElement(line.substring(lpos));
				break;
			}
			// For "a,,b" split on ",", the parts are "a", "", "b"; a trailing separator adds a
			// final empty part.
			v.addElement(line.substring(lpos, npos));
			// skip the whole separator (at least one character)
			lpos = npos + Math.max(separator.length(), 1);
		}

		String[] parts = new String [v.size()];
		v.copyInto(parts);
		v.removeAllElements();
		v = null;
		return parts;
	}
}
