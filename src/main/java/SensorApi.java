/**
 * Sensor readings. Without JSR-256 they are read from the phone properties
 * (sensor 3, today's steps: "microedition.sensor.steps").
 */
public class SensorApi {
	static final int STEPS = 3;

	/** The value of sensor n, or null when the phone gives none. */
	static String getSensor(int n) {
		// Only sensor 3 is read; every other number gives null.
		if (n == STEPS)
			return System.getProperty("microedition.sensor.steps");
		return null;
	}
}
