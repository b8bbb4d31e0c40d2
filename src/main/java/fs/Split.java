package fs;

import java.util.Vector;

/**
 * split the given line by a given parameter
 *
 */
public class Split {
	/**
	 * Returns null if either argument is null. Adjacent separators give empty fields, so "a  b"
	 * split on " " gives {"a", "", "b"}.
	 */
	public final static String[] string(String line, String parameter) {

		if ( ((line == null) || (parameter == null)) ) 
			return null;
		
		Vector v = new Vector();
        int lpos = 0;
        int npos = 0;
        
        // A separator longer than the line cannot occur in it, so the whole line is the single
        // element.
        if ( parameter.length() > line.length() ) {
            v.addElement(line);
    		String[] s1 = new String [v.size()];
    		v.copyInto(s1);
    		v.removeAllElements();
    		v = null;
            return s1;
        }
        
		while (true) {
		    
		    npos = line.indexOf(parameter, lpos);
		    
			if (npos == -1) {
				// remainder
				v.addElement(line.substring(lpos));
				break;
			}
			v.addElement(line.substring(lpos, npos));
			// skip the whole separator (at least one character)
			lpos = npos + Math.max(parameter.length(), 1);
		}

		String[] s1 = new String [v.size()];
		v.copyInto(s1);
		v.removeAllElements();
		v = null;
		return s1;
	}
}
