/*
 * Stand-in for the handset's full-screen canvas class, which only the device's own firmware
 * provides. A small working replacement over MIDP 2.0's GameCanvas: it passes the canvas key
 * events on to the KEYPRESSED/KEYRELEASED hooks that the game overrides.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class FullCn extends GameCanvas {
	protected FullCn(boolean suppressKeyEvents) {
		super(suppressKeyEvents);
	}

	protected void keyPressed(int keyCode) {
		KEYPRESSED(keyCode);
	}

	protected void keyReleased(int keyCode) {
		KEYRELEASED(keyCode);
	}

	public abstract void KEYPRESSED(int keyCode);

	public abstract void KEYRELEASED(int keyCode);
}
