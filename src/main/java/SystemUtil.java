/**
 * Phone information not covered by MIDP, read from the phone's system properties.
 */
public class SystemUtil {
	/**
	 * The network signal level, from the property "com.nokia.mid.networksignal";
	 * null when the phone does not give it.
	 */
	static String signal() {
		// Phones without this vendor property return null, so callers must check for it.
		return System.getProperty("com.nokia.mid.networksignal");
	}
}
