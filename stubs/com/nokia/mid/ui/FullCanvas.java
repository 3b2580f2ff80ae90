// Stand-in for the handset's Nokia UI API (com.nokia.mid.ui.FullCanvas), which no registry serves:
// a plain Canvas that takes the whole screen, with the soft-key codes the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
