/**
 * The periodic task of the 30 s timer: refreshes the position.
 */
public class MyTask extends java.util.TimerTask {
	public void run() {
		// This runs on the timer's thread, not the UI thread.
		main.m.update();
	}
}
