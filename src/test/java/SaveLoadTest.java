/*
 * a runs on the fresh record store, so continue finds no save. b then saves and loads on map 0,
 * and c opens the settings and help pages from the in-game menu. The left soft key opens the
 * in-game menu and chooses its entries, down moves its cursor, and the right soft key backs out.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving and loading in the record store, and the in-game menu's pages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest extends GameDriver {
	static void gameMenuEntry(int entry) {
		while (screen.gameMenuCursor != entry)
			press(-2);
		press(-6);
	}

	@Test
	public void a_continueWithoutSaveStaysInMainMenu() {
		start();
		press(-3);
		assertEquals(1, screen.menuCursor);
		// With no save to load, continue leaves the menu as it was.
		press(-5);
		frames(5);
		assertEquals(GameScreen.MODE_MENU, screen.screenState);
		assertEquals(0, screen.stateStep);
	}

	@Test
	public void b_saveThenLoadBringsBackTheGame() {
		newGame();
		step(-3, 7, 8);
		screen.addFlag(11);
		screen.heroStats[0][2] = 123;
		screen.itemCounts[2][1] = 7;
		press(-6);
		assertEquals(1, screen.stateStep);
		gameMenuEntry(2);
		assertEquals("保存成功\n", readDialogs());

		screen.heroStats[0][2] = 1;
		screen.itemCounts[2][1] = 0;
		// The changed values and the cleared flags must all come back from the save.
		screen.clearFlags();
		gameMenuEntry(3);
		onMap(0);
		assertEquals(7, screen.playerTileX);
		assertEquals(8, screen.playerTileY);
		assertEquals(123, screen.heroStats[0][2]);
		assertEquals(7, screen.itemCounts[2][1]);
		assertTrue(screen.hasFlag(11));
		// The saved flag replays its script's tile changes.
		waitFor("the master's tiles", () -> screen.blockLayer[8][3] == 0);

		// 返回选单, then 继续游戏 from the main menu.
		screen.heroStats[0][2] = 1;
		press(-6);
		gameMenuEntry(5);
		waitFor("the main menu", () -> screen.screenState == GameScreen.MODE_MENU);
		// Continue from the main menu loads the same save, so HP is 123 again.
		mainMenuEntry(1);
		onMap(0);
		assertEquals(7, screen.playerTileX);
		assertEquals(123, screen.heroStats[0][2]);
	}

	@Test
	public void c_inGameSettingsAndHelpPages() {
		press(-6);
		gameMenuEntry(4);
		assertEquals(3, screen.stateStep);
		boolean before = screen.soundEnabled;
		press(-6);
		assertEquals(!before, screen.soundEnabled);
		press(-7);
		assertEquals(1, screen.stateStep);
		gameMenuEntry(1);
		assertEquals(5, screen.stateStep);
		press(-2);
		// Down turns the help text to its second page.
		assertEquals(1, screen.dialogPage);
		press(-7);
		assertEquals(1, screen.stateStep);
		press(-7);
		onMap(0);
	}
}
