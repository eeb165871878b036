/*
 * Stand-in for the handset's full-screen game canvas class, which only the device's own firmware
 * provides: the game canvas of MIDP 2.0 with the device's key hooks of FullCn.
 */
package com.hellomoto.fullscreen.game;

import com.hellomoto.fullscreen.FullCn;

public abstract class GAMECANVAS extends FullCn {
	protected GAMECANVAS(boolean suppressKeyEvents) {
		super(suppressKeyEvents);
	}

	/*
	 * Sends the buffer to the screen without waiting for it to be painted. MicroEmulator's own
	 * flushGraphics waits for its event thread, which also runs the key hooks; a hook waits for the
	 * game's screen lock, which the game holds while it flushes, so the two would wait for each
	 * other for good when a key came as a battle opened.
	 */
	public void flushGraphics() {
		repaint();
	}
}
