/*
 * Lets every test class share one running game: start boots the emulator once per JVM, and each
 * helper sets GameScreen's live fields, then polls them from the test thread until the game thread
 * shows the effect. Keys are the phone's codes: -1 to -4 up, down, left and right, -5 fire, and -6
 * and -7 the soft keys.
 */
import static org.junit.Assert.fail;

import org.microemu.app.Headless;

/**
 * Starts the game once per JVM as the phone would, headless, and plays it through its keys. The
 * game reads keys in paint, about every 80 ms, so a key is held until a frame has acted on it.
 */
class GameDriver {
	static GameScreen screen;

	interface Condition {
		boolean holds();
	}

	static GameScreen start() {
		if (screen == null) {
			// A memory record store makes each JVM begin with no saved game, and the system class
			// loader lets the tests read the same GameScreen the MIDlet runs.
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "nv2" });
			screen = nv2.instance.screen;
		}
		waitFor("the main menu", () -> screen.screenState == GameScreen.MODE_MENU && screen.stateStep == 0);
		return screen;
	}

	static void waitFor(String what, Condition condition) {
		// Every wait fails the test after 30 seconds instead of hanging, polling every 2 ms.
		long end = System.currentTimeMillis() + 30000L;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until n more frames have been drawn. */
	static void frames(int n) {
		for (int i = 0; i < n; ++i) {
			// A change from the captured lastFrameTime marks one new frame.
			final long last = screen.lastFrameTime;
			waitFor("a frame", () -> screen.lastFrameTime != last);
		}
	}

	/** A key that the screen's handler consumes: held until the handler has taken it. */
	static void press(int key) {
		screen.keyPressed(key);
		// pendingKey keeps the key until the game takes it.
		waitFor("key " + key + " to be taken", () -> screen.pendingKey != key);
		screen.keyReleased(key);
	}

	/** A key that acts on every frame while held: released once the condition shows. */
	static void hold(int key, Condition until) {
		screen.keyPressed(key);
		waitFor("key " + key + " to act", until);
		screen.keyReleased(key);
	}

	static boolean dialogOpen() {
		return screen.dialogText != null && screen.dialogText.length() > 0;
	}

	static boolean dialogQueued() {
		for (int i = 0; i < screen.commands.length; ++i)
			if (screen.commands[i].active == 1 && screen.commands[i].type == 0)
				return true;
		return false;
	}

	/** Pages through the open and queued dialogs with fire and returns their texts, one a line. */
	static String readDialogs() {
		waitFor("a dialog", GameDriver::dialogOpen);
		StringBuffer seen = new StringBuffer();
		String last = null;
		while (dialogOpen() || dialogQueued()) {
			String text = screen.dialogText;
			// Between pages the next dialog may still sit in its slot, so a frame passes for it to
			// open.
			if (!dialogOpen()) {
				frames(1);
				continue;
			}
			// A page still showing after fire is not recorded twice.
			if (!text.equals(last))
				seen.append(text).append('\n');
			last = text;
			press(-5);
			// The frame after the one that took the key closes the page.
			frames(2);
		}
		return seen.toString();
	}

	static void onMap(int map) {
		// pendingCommand -1 means no command is mid-run, so the load has fully finished.
		waitFor("map " + map, () -> screen.screenState == GameScreen.MODE_MAP && screen.stateStep == 0
				&& screen.currentMap == map && screen.pendingCommand == -1);
	}

	/** Loads a map through a map-load command, as a door or a saved game does. */
	static void loadMap(int map, int x, int y) {
		screen.queueCommand(1, "" + map, "" + x, "" + y, "");
		// Two frames let the game take the command first, so onMap cannot pass on the map already
		// shown.
		frames(2);
		onMap(map);
	}

	/** One tile's walk: the key is held until the step has started, then the step ends. */
	static void step(int key, int x, int y) {
		// moveState 2 is a step under way and 1 is standing still.
		hold(key, () -> screen.moveState == 2);
		waitFor("the step to (" + x + "," + y + ")", () -> screen.moveState == 1
				&& screen.playerTileX == x && screen.playerTileY == y);
	}

	/** Moves the main menu's cursor to the entry and chooses it. */
	static void mainMenuEntry(int entry) {
		// Left (-3) advances the main menu's cursor.
		while (screen.menuCursor != entry)
			press(-3);
		press(-5);
	}

	static void newGame() {
		start();
		mainMenuEntry(0);
		onMap(0);
	}
}
