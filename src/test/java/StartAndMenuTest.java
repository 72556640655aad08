/*
 * start waits through the splash to the main menu, so a can check that every image has loaded.
 * Fire chooses a main-menu entry: 4 is settings, 2 and 3 are the text pages at stateStep 3 and 4,
 * and 5 is the exit.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The splash, the main menu's pages and the exit, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndMenuTest extends GameDriver {
	@Test
	public void a_splashEndsInMainMenuWithEveryImage() {
		start();
		Image[] images = { screen.mapImage, screen.heroImage, screen.frameImage,
				screen.battleBackgrounds[0], screen.battleBackgrounds[1], screen.fightSwordImage,
				screen.norFightImage, screen.standImage, screen.swordImage, screen.shadowImage,
				screen.pointerImage, screen.nameImage, screen.npcImage, screen.mainImage };
		for (int i = 0; i < images.length; ++i)
			assertNotNull("image " + i, images[i]);
		for (int i = 0; i < 8; ++i)
			assertNotNull("enemy image " + i, screen.enemyImages[i]);
		assertEquals(10, screen.tilesPerRow);
	}

	@Test
	public void b_settingsPageTogglesSound() {
		start();
		mainMenuEntry(4);
		waitFor("the settings page", () -> screen.stateStep == 5);
		boolean before = screen.soundEnabled;
		press(-6);
		assertEquals(!before, screen.soundEnabled);
		press(-6);
		// The second press toggles sound back, leaving it as it was for later tests.
		assertEquals(before, screen.soundEnabled);
		press(-7);
		waitFor("the menu", () -> screen.stateStep == 0);
	}

	@Test
	public void c_helpAndAboutPagesScrollAndReturn() {
		start();
		for (int entry = 2; entry <= 3; ++entry) {
			mainMenuEntry(entry);
			final int page = entry + 1;
			waitFor("the text page", () -> screen.stateStep == page);
			// Down and up turn the text page forward and back.
			press(-2);
			assertEquals(1, screen.dialogPage);
			press(-1);
			assertEquals(0, screen.dialogPage);
			press(-7);
			waitFor("the menu", () -> screen.stateStep == 0);
		}
	}

	@Test
	public void z_exitEndsTheMidlet() {
		start();
		mainMenuEntry(5);
		waitFor("the game loop to stop", () -> !GameScreen.running);
		// MIDletBridge no longer reports this MIDlet once it has been destroyed.
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != nv2.instance);
	}
}
