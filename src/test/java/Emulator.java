import com.gui.Component;
import com.gui.DeviceScreen;
import com.gui.GUICommand;
import com.gui.GUIForm;
import com.gui.GUIManager;
import com.gui.PleaseWait;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;

/**
 * Runs the MIDlet in MicroEmulator in this JVM (headless, system class loader, so that the tests
 * see the same main.m), with the web stand-in as its proxy, and reads and drives its screens as a
 * user does.
 */
public class Emulator {
	static final File HOME = new File("target/emulator-home");

	interface Condition { boolean ok() throws Exception; }

	interface Action { void run() throws Exception; }

	static boolean started;
	static com.sun.net.httpserver.HttpServer web;

	/**
	 * Starts the program (again, after Выход); record stores are kept in files under HOME, which
	 * each test class (a JVM of its own) begins empty.
	 */
	static void start() throws Exception {
		if (!started) {
			// Only on the first start, so a start after Выход keeps the record stores.
			delete(HOME);
			// Port 0 takes any free port; its number then goes to http.proxyPort.
			web = standin.WebProxy.start(0);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + web.getAddress().getPort());
		}
		started = true;
		new File(HOME, ".microemulator/filesystem/c/photos").mkdirs();
		System.setProperty("user.home", HOME.getAbsolutePath());
		System.setProperty("fileconn.dir.photos", "file:///c/photos/");
		// Cleared so the wait below sees the new MIDlet, not the one before Выход.
		main.m = null;
		org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
				"--impl", "org.microemu.cldc.file.FileSystem",
				"main", "--propertiesjad", "target/WhereAmI.jad"});
		waitFor(() -> main.m != null && main.m.finished);
		waitShown(main.m.form);
	}

	static void delete(File f) {
		File[] in = f.listFiles();
		// Contents are deleted first, because a directory must be empty to delete. A file has no
		// list, which ends the recursion.
		for (int i = 0; in != null && i < in.length; i++) delete(in[i]);
		f.delete();
	}

	static void waitFor(Condition c) throws Exception {
		// Every wait gives up after 60 s.
		long end = System.currentTimeMillis() + 60000;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(100);
		}
	}

	/**
	 * Runs the call on the emulator's event thread, after the paints and keys queued before it, as
	 * the program's own key presses and paints run; returns its result once it has run.
	 */
	static <T> T onEvents(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		GUIManager.display.callSerially(task);
		try {
			return task.get(60, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			// The cause is rethrown, so an assertion failure inside the call reports as itself.
			if (e.getCause() instanceof Error) throw (Error) e.getCause();
			throw (Exception) e.getCause();
		}
	}

	static void onEvents(Action a) throws Exception {
		onEvents(() -> {
			a.run();
			return null;
		});
	}

	static Displayable current() { return GUIManager.getCurrentScreen(); }

	/** Waits until the screen is shown and no slide is running. */
	static void waitShown(Displayable d) throws Exception {
		waitFor(() -> current() == d && GUIManager.slide == null);
	}

	/** Chooses a command as the soft-key menu does; returns once its thread is done. */
	static void command(GUICommand c, DeviceScreen on) throws Exception {
		main.m.commandAction(c, on);
		// The command's thread may not have shown PleaseWait yet, so waiting at once could pass
		// too early.
		Thread.sleep(500);
		waitFor(() -> !(current() instanceof PleaseWait) && GUIManager.slide == null);
	}

	static Object field(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The labels and texts of a form's components, one a line. */
	static String text(GUIForm form) throws Exception {
		// The components are private, so they are read by reflection.
		Object[] items = (Object[]) field(form, GUIForm.class, "components_c");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; items != null && i < items.length; i++) {
			Component c = (Component) items[i];
			sb.append(c.getLabel()).append(c.getString()).append('\n');
		}
		return sb.toString();
	}

	/** The labels of the commands on the left or the right soft key. */
	static String commands(DeviceScreen d, boolean left) throws Exception {
		Object[] cmds = (Object[]) field(d, DeviceScreen.class, left ? "commandLeft" : "commandRight");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; cmds != null && i < cmds.length; i++) {
			sb.append(((GUICommand) cmds[i]).getLabel()).append(',');
		}
		return sb.toString();
	}
}
