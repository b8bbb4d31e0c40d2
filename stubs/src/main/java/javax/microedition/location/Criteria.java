/*
 * Stand-in for JSR-179 (javax.microedition.location.Criteria), which MicroEmulator does not
 * provide; runs in the emulator. Only the members the app uses.
 */
package javax.microedition.location;

/** What the application asks of a location provider. The stand-in GPS device meets any criteria. */
public class Criteria {
	public static final int NO_REQUIREMENT = 0;

	int powerConsumption = NO_REQUIREMENT;
	boolean speedAndCourseRequired;

	public Criteria() {
	}

	public void setPreferredPowerConsumption(int level) {
		powerConsumption = level;
	}

	public void setSpeedAndCourseRequired(boolean required) {
		speedAndCourseRequired = required;
	}
}
