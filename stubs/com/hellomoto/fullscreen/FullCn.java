/*
 * Stand-in for the handset's full-screen canvas class, which only the device's own firmware
 * provides. A small working replacement over MIDP 2.0's GameCanvas: it passes the canvas key
 * events on to the KEYPRESSED/KEYRELEASED hooks that the game overrides.
 */
package com.hellomoto.fullscreen;

import java.util.Vector;

import javax.microedition.lcdui.game.GameCanvas;

public abstract class FullCn extends GameCanvas {
	/** Key events not yet passed on, each {key code, 1 pressed or 0 released}, oldest first. */
	private final Vector keys = new Vector();
	private boolean passing;

	protected FullCn(boolean suppressKeyEvents) {
		super(suppressKeyEvents);
	}

	protected void keyPressed(int keyCode) {
		pass(keyCode, 1);
	}

	protected void keyReleased(int keyCode) {
		pass(keyCode, 0);
	}

	/*
	 * The hooks are called in order on a thread of their own, not on MicroEmulator's event thread:
	 * a hook waits for the game's screen lock, and the game may hold that lock in flushGraphics,
	 * which waits for the event thread to paint, so the two would wait for each other for good.
	 */
	private void pass(int keyCode, int pressed) {
		synchronized (keys) {
			keys.addElement(new int[] {keyCode, pressed});
			if (passing) return;
			passing = true;
		}
		new Thread() {
			public void run() {
				while (true) {
					int[] key;
					synchronized (keys) {
						if (keys.isEmpty()) {
							passing = false;
							return;
						}
						key = (int[]) keys.elementAt(0);
						keys.removeElementAt(0);
					}
					try {
						if (key[1] == 1) KEYPRESSED(key[0]);
						else KEYRELEASED(key[0]);
					} catch (RuntimeException e) {
						// as on the event thread, a failing hook costs its own key only
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	public abstract void KEYPRESSED(int keyCode);

	public abstract void KEYRELEASED(int keyCode);
}
