/*
 * Handles the MIDlet lifecycle: startApp shows the game screen and creates it only on the first
 * start, and destroyApp stops the game loop before reporting the MIDlet destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it makes the one GameScreen, whose constructor starts the game
 * thread, and shows it. GameScreen ends the app through instance once running turns false.
 */
public class nv2 extends MIDlet {
	public static nv2 instance;
	GameScreen screen;

	public nv2() {
		instance = this;
	}

	public void startApp() {
		// After a pause the same screen is shown again.
		if (screen == null)
			screen = new GameScreen();
		Display.getDisplay(this).setCurrent(screen);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		GameScreen.running = false;
		notifyDestroyed();
	}

	/**
	 * Unlike destroyApp, this only stops the loop and does not call notifyDestroyed.
	 */
	static void exitGame() {
		GameScreen.running = false;
	}
}
