// Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no package registry
// serves. It only turns on full-screen mode, so the game draws the whole screen and the soft
// keys reach keyPressed as -6 and -7, as on a Nokia phone.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's class, this defines none of its KEY_ constants.
 */
public abstract class FullCanvas extends Canvas {
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
