import static org.junit.Assert.*;

import com.gui.DeviceScreen;
import com.gui.GUIForm;
import com.gui.GUIGauge;
import com.gui.GUIManager;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start, the menus, and what the main screens show without a network. */
public class StartTest {
	@BeforeClass
	public static void startProgram() throws Exception {
		Emulator.start();
	}

	@Test
	public void startShowsMainFormWithBothMenus() throws Exception {
		main m = main.m;
		assertTrue(Emulator.text(m.error).contains("init OK"));
		assertTrue(Emulator.text(m.form).contains("Метод: "));
		// The form's two menus, each name followed by a comma.
		assertEquals("Увеличить,Уменьшить,Текст,Карта,Текст+Карта,", Emulator.commands(m.form, true));
		assertEquals("Мои места,Маршрут,Сообщение,Расстояние,Поиск,Погода,Геокодер,Банкоматы,"
				+ "Курс валют,Информация,Трафик,Настройки,Консоль,Свернуть,Выход,",
				Emulator.commands(m.form, false));
		// the left soft key opens the menu; FIRE chooses its first entry, Увеличить: 15 -> 16
		Emulator.onEvents(() -> {
			m.form.keyPressed(GUIManager.LEFT_SOFT);
			m.form.keyPressed(GUIManager.FIRE);
		});
		Emulator.waitFor(() -> m.zoom.getString().equals("16"));
	}

	@Test
	public void mainFormKeepsRepaintingAfterQuickReturnToIt() throws Exception {
		main m = main.m;
		// with the event thread busy, Увеличить shows the wait screen and the form again before
		// either switch is made
		GUIManager.display.callSerially(() -> {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
		});
		Emulator.command(m.zoomIn, m.form);
		// Long enough for the 2 s job and both queued switches to run.
		Thread.sleep(3000);
		// the thread that repaints the form with each new position still runs
		assertTrue(((Thread) Emulator.field(m.form, DeviceScreen.class, "check")).isAlive());
	}

	@Test
	public void gaugeWithMaximumZeroPaints() throws Exception {
		GUIForm form = new GUIForm("Консоль");
		// A maximum of 0 is the edge case; painting it must not throw.
		form.append(new GUIGauge("Запуск приложения...", false, 0, 0));
		Emulator.onEvents(() -> GUIManager.getScreen(form, false));
	}

	@Test
	public void waitScreenStartedAgainAtOnceRunsOneAnimation() throws Exception {
		main m = main.m;
		Emulator.onEvents(() -> GUIManager.waitStart());
		// one job ends and the next one shows the wait screen again at once, a few times, as the
		// picture of the form under it gets quicker to take than the animation's pause
		for (int i = 0; i < 4; i++) {
			Thread.sleep(200);
			Emulator.onEvents(() -> {
				GUIManager.waitEnd();
				GUIManager.show(m.form);
				GUIManager.waitStart();
			});
		}
		Thread.sleep(200);
		// Threads with PleaseWait.run on their stack are counted while the wait screen is still
		// up.
		long running = Thread.getAllStackTraces().values().stream().filter(st -> java.util.Arrays.stream(st)
				.anyMatch(e -> e.getClassName().equals("com.gui.PleaseWait") && e.getMethodName().equals("run"))).count();
		Emulator.onEvents(() -> {
			GUIManager.waitEnd();
			GUIManager.show(m.form);
		});
		// The restarts must leave exactly one animation thread.
		assertEquals(1, running);
	}
}
