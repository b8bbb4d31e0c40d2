import static org.junit.Assert.*;

import com.gui.GUIAlert;
import com.gui.GUIManager;

import org.junit.BeforeClass;
import org.junit.Test;

/** Консоль, Трафик, Информация, Свернуть and Выход. */
public class ToolsTest {
	@BeforeClass
	public static void startProgram() throws Exception {
		Emulator.start();
	}

	@Test
	public void consoleTrafficInfoMinimizeAndExit() throws Exception {
		main m = main.m;
		m.update(); // what the 30 s timer runs: logs the memory line
		Emulator.waitFor(() -> m.memoryLog.contains(" -T: "));
		Emulator.command(m.console, m.form);
		Emulator.waitShown(m.error);
		assertTrue(Emulator.text(m.error).contains(" -F: "));
		Emulator.command(m.back, m.error);
		Emulator.waitShown(m.form);

		Location.traffic = 7883;
		Emulator.command(m.traffic, m.form);
		// 7883 / 1024 = 7.698, shown as 7.6: cut to one decimal, not rounded.
		assertEquals("7.6 kB", Emulator.field(Emulator.current(), GUIAlert.class, "TEXT")); // kilobytes with a decimal
		Emulator.command(m.showInfo, m.form);
		Emulator.waitShown(m.inf);

		// Свернуть asks the phone to hide the program (MicroEmulator has no other screen to show)
		Emulator.command(m.minimize, m.inf);
		assertFalse(Emulator.text(m.error).contains("commListener"));

		Emulator.command(m.exit, m.form);
		// Opening with create set to false throws if the store is absent, so this checks that
		// Выход wrote the settings.
		javax.microedition.rms.RecordStore.openRecordStore("settings", false).closeRecordStore();
	}
}
