import static org.junit.Assert.*;

import com.gui.DeviceScreen;
import com.gui.GUIChoice;
import com.gui.GUIChoiceGroup;
import com.gui.GUIForm;
import com.gui.GUIList;
import com.gui.GUIListSub;
import com.gui.GUIListTree;
import com.gui.GUIManager;

import org.junit.Test;

/**
 * Settings kept across a restart, the themes, the folder chooser, and the choice groups and lists
 * these screens are made of.
 */
public class SettingsTest {
	static int background() throws Exception {
		// Each theme gives a different fonRGB1, which is how the themes are told apart.
		return (Integer) Emulator.field(GUIManager.getTheme(), com.gui.Theme.class, "fonRGB1");
	}

	@Test
	public void settingsComeBackAfterExitAndStart() throws Exception {
		// A start of its own rather than @BeforeClass, since this test exits and starts again.
		Emulator.start();
		main m = main.m;
		Emulator.command(m.sett, m.form);
		Emulator.waitShown(m.settings);
		m.zoom.setString("12");
		m.options.setSelectedFlag(1, true);
		m.mapMode.setSelectedFlag(20, true);
		Emulator.command(m.back, m.settings);
		Emulator.waitShown(m.form);
		Emulator.command(m.exit, m.form);

		Emulator.start();
		// A new instance, so the values below can only have come from the stored settings.
		assertNotSame(m, main.m);
		assertEquals("12", main.m.zoom.getString());
		assertTrue(main.m.options.getSelectedFlags()[1]);
		assertTrue(main.m.mapMode.getSelectedFlags()[20]);
	}

	@Test
	public void settingsOfAnOlderVersionGiveWayToNewOnes() throws Exception {
		if (main.m == null) Emulator.start();
		// the phone holds the settings an older version saved, and the new version starts
		if (Location.availableRecord("settings")) javax.microedition.rms.RecordStore.deleteRecordStore("settings");
		javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("settings", true);
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		// The record holds just a version string in DataOutputStream's format: a two-byte length,
		// then the text.
		new java.io.DataOutputStream(b).writeUTF("WhereAmI 0.9");
		rs.addRecord(b.toByteArray(), 0, b.size());
		rs.closeRecordStore();
		// Stopped without Выход, so nothing is written over the old record before the next start
		// reads it.
		main.m.notifyDestroyed();
		Emulator.start();
		main m = main.m;
		Emulator.command(m.zoomIn, m.form); // Масштаб 15 -> 16, saved on Выход
		Emulator.command(m.exit, m.form);

		Emulator.start();
		// 16 shows the old record gave way to the defaults, 15, and the saved zoom.
		assertEquals("16", main.m.zoom.getString());
	}

	@Test
	public void eachThemeRepaintsAndUserThemeLoadsSkin() throws Exception {
		if (main.m == null) Emulator.start();
		main m = main.m;
		long t = System.currentTimeMillis();
		m.commandAction(m.theme, m.settings);
		Emulator.waitShown(m.uiltheme);
		// the list slides in 5 px a frame, with a pause after each frame
		assertTrue(System.currentTimeMillis() - t >= m.uiltheme.getWidth() / 5 * 10);
		java.util.Set<Integer> seen = new java.util.HashSet<>();
		// Six themes, 0 to 5; the set must end up with six different backgrounds.
		for (int i = 0; i <= 5; i++) { // 0: PHONE_THEME, from the emulator's black and white only
			m.uiltheme.setSelectedIndex(i, true);
			Emulator.command(GUIList.SELECT_COMMAND, m.uiltheme);
			Emulator.waitShown(m.settings);
			assertEquals(i, m.themeId);
			seen.add(background());
		}
		assertEquals(6, seen.size());
		// After the loop theme 5 is the current one.
		assertEquals(0xE8F4E8, background());
		assertEquals(0x102010, Emulator.field(GUIManager.getTheme(), com.gui.Theme.class, "textRGB")); // not BorderTextRGB's
		// the colour helpers: olive inverted; a flat fill and a one-line gradient
		com.gui.Theme theme = GUIManager.getTheme();
		// Each channel becomes 255 minus itself: 0x80 -> 0x7F, 0x80 -> 0x7F, 0x00 -> 0xFF.
		assertEquals(0x7F7FFF, theme.invert(0x808000));
		assertEquals(0x7F7FFF, com.gui.PleaseWait.invert(0x808000));
		assertEquals("ff0000 ff", Emulator.onEvents(() -> {
			javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(4, 2);
			javax.microedition.lcdui.Graphics g = img.getGraphics();
			g.setColor(0x0000FF);
			// The flat red fill covers the blue set before it; the second fill repaints row 1
			// only.
			theme.gradientFill(g, 0, 0, 4, 2, true, 0xFF0000, 0xFF0000);
			theme.gradientFill(g, 0, 1, 4, 1, true, 0x00FF00, 0x0000FF);
			int[] p = new int[8];
			img.getRGB(p, 0, 4, 0, 0, 4, 2);
			// The mask drops the alpha byte; toHexString drops leading zeros, so blue reads "ff".
			return Integer.toHexString(p[0] & 0xFFFFFF) + " " + Integer.toHexString(p[4] & 0xFFFFFF);
		}));
	}

	@Test
	public void folderChooserPutsFolderIntoCachePath() throws Exception {
		if (main.m == null) Emulator.start();
		main m = main.m;
		Emulator.command(m.file, m.settings);
		com.gui.GUIListTree tree = m.fileman.fm;
		Emulator.waitShown(tree);
		// keys, paints and reads one after another with the emulator's own paints, as in the program
		assertEquals("c/", Emulator.onEvents(() -> {
			GUIManager.getScreen(tree, false); // a paint lays out the list
			return tree.getFullPath();
		}));
		assertEquals("c/photos/", Emulator.onEvents(() -> {
			tree.keyPressed(GUIManager.FIRE); // opens c/
			GUIManager.getScreen(tree, false);
			tree.keyPressed(GUIManager.DOWN);
			GUIManager.getScreen(tree, false);
			return tree.getFullPath();
		}));
		Emulator.onEvents(() -> m.fileman.commandAction(m.fileman.chooseFolder, tree)); // В эту папку
		Emulator.waitShown(m.settings);
		assertEquals("c/photos/", m.cachePath.getString());
		// a second time in the same run it lists the roots again
		Emulator.command(m.file, m.settings);
		Emulator.waitShown(m.fileman.fm);
		assertEquals("c/", Emulator.onEvents(() -> {
			GUIManager.getScreen(m.fileman.fm, false);
			return m.fileman.fm.getFullPath();
		}));
	}

	@Test
	public void choiceGroupsKeepTheirChoiceWhenItemsChange() throws Exception {
		if (main.m == null) Emulator.start();
		GUIChoiceGroup flags = new GUIChoiceGroup("", GUIChoice.MULTIPLE, new String[] {"Звук", "Вибро"}, null);
		flags.setSelectedFlag(1, true);
		flags.append("Автозапуск", null);
		// Appending keeps the earlier flag; the new item starts unchosen.
		assertEquals("[false, true, false]", java.util.Arrays.toString(flags.getSelectedFlags()));
		// a pop-up whose last item is chosen, after an item before it is deleted, and emptied; fire
		// on an empty group of flags
		GUIChoiceGroup type = new GUIChoiceGroup("Тип карт", GUIChoice.POPUP, new String[] {"a", "b", "c"}, null);
		GUIForm form = new GUIForm("");
		form.append(new GUIChoiceGroup("", GUIChoice.MULTIPLE, null, null));
		form.append(type);
		type.setSelectedFlag(2, true);
		// Two items remain, and the choice made at index 2 must not point past the end.
		type.delete(0);
		Emulator.onEvents(() -> {
			GUIManager.getScreen(form, false);
			type.deleteAll();
			GUIManager.getScreen(form, false);
			form.keyPressed(GUIManager.FIRE);
		});
	}

	@Test
	public void listsKeepTheChoiceAndShowTheChosenRow() throws Exception {
		if (main.m == null) Emulator.start();
		String[] rows = new String[30];
		for (int i = 0; i < rows.length; i++) rows[i] = "" + i;
		GUIList radio = new GUIList("", GUIChoice.EXCLUSIVE, rows, null);
		GUIList plain = new GUIList("", GUIChoice.IMPLICIT, new String[] {"a", "b"}, null);
		Emulator.onEvents(() -> {
			radio.keyPressed(GUIManager.DOWN);
			// DOWN then FIRE chooses row 1 of the exclusive list; the append must keep that
			// choice.
			radio.keyPressed(GUIManager.FIRE);
			radio.append("30", null);
			assertTrue(radio.isSelected(1));
			radio.setSelectedIndex(20, true); // below the rows shown: the cursor bar is on its row
			int row = (Integer) Emulator.field(radio, DeviceScreen.class, "itemHeight");
			// The first row shown plus the bar's offset in rows gives the cursor's row, e.g. 15 +
			// 5 = 20.
			assertEquals(20, (Integer) Emulator.field(radio, GUIList.class, "startIndex")
					+ (Integer) Emulator.field(radio, GUIList.class, "cursorY") / row);
			// every row hidden: the keys move nothing
			plain.setHideFlag(0, false);
			plain.setHideFlag(1, false);
			plain.keyPressed(GUIManager.DOWN);
		});
	}

	@Test
	public void folderListsRemoveWhatIsAskedAndFollowTheirEntries() throws Exception {
		if (main.m == null) Emulator.start();
		// a folder whose file was listed before it; the chosen last row removed
		GUIListTree tree = new GUIListTree("");
		// The file under d/ is listed before d/ itself exists at the top.
		tree.append("a.txt", "d/", null);
		tree.append(new String[] {"d/", "e", "f"}, "", null);
		assertEquals("e", Emulator.onEvents(() -> {
			GUIManager.getScreen(tree, false);
			tree.keyPressed(GUIManager.DOWN);
			tree.keyPressed(GUIManager.DOWN);
			// Two DOWNs put the cursor on f; once d/ and f are gone, e is the only row and is
			// chosen.
			tree.removeElement("d/", "");
			tree.removeElement("f", "");
			GUIManager.getScreen(tree, false);
			return tree.getFullPath();
		}));
		GUIListSub sub = new GUIListSub("");
		String[] chosen = new String[1];
		sub.setGUICommandListener((c, d) -> chosen[0] = sub.getFullPath());
		sub.append("d/", "a.txt", null);
		sub.append("", new String[] {"d/", "e/"}, null);
		sub.append("e/", "x", null);
		assertEquals("e/,2,e/,0", Emulator.onEvents(() -> {
			sub.keyPressed(GUIManager.FIRE); // before a paint lists anything
			GUIManager.getScreen(sub, false);
			sub.keyPressed(GUIManager.DOWN);
			sub.keyPressed(GUIManager.FIRE); // into e/
			GUIManager.getScreen(sub, false);
			sub.append("e/", "y", null);
			GUIManager.getScreen(sub, false);
			int inE = sub.size();
			sub.removeElement("d/", "");
			sub.keyPressed(GUIManager.LEFT);
			GUIManager.getScreen(sub, false);
			String top = sub.getFullPath();
			sub.deleteAll();
			GUIManager.getScreen(sub, false);
			// Two paints of the emptied list must not throw.
			GUIManager.getScreen(sub, false);
			// "e/,2,e/,0": the listener saw e/, e/ holds x and y, LEFT returns to the top with e/
			// chosen, and the emptied list has no rows.
			return chosen[0] + "," + inE + "," + top + "," + sub.size();
		}));
	}

	@Test
	public void editingAFieldOpensTextBoxWithItsLimitsAndOkWritesBack() throws Exception {
		if (main.m == null) Emulator.start();
		main m = main.m;
		Emulator.command(m.sett, m.form);
		Emulator.waitShown(m.settings);
		Emulator.onEvents(() -> {
			m.settings.keyPressed(GUIManager.UP); // Масштаб, the first field
			m.settings.keyPressed(GUIManager.FIRE);
		});
		javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) Emulator.current();
		assertEquals("Масштаб", box.getTitle());
		// Масштаб takes at most two digits.
		assertEquals(2, box.getMaxSize());
		assertEquals(javax.microedition.lcdui.TextField.NUMERIC, box.getConstraints());
		box.setString("7");
		// OK is a static field of GUITextField, so it is read with no object.
		javax.microedition.lcdui.Command ok = (javax.microedition.lcdui.Command) Emulator.field(null, com.gui.GUITextField.class, "OK");
		Emulator.onEvents(() -> m.zoom.commandAction(ok, box));
		assertEquals("7", m.zoom.getString());
		// OK writes the text back and returns to the settings form.
		assertSame(m.settings, Emulator.current());
	}
}
