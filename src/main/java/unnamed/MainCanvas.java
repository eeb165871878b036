package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas
{

	public MainCanvas()
	{
		super(false);
	}

	public final void keyPressed(int keyCode)
	{
		// Key events run under Audio.screenLock so scene handling does not overlap other work holding
		// the same lock.
		synchronized(Audio.screenLock)
		{
			scene.onKeyPressed(keyCode);
		}
	}

	public final void keyReleased(int keyCode)
	{
		synchronized(Audio.screenLock)
		{
			scene.onKeyReleased(keyCode);
		}
	}

	public final Graphics getGraphics()
	{
		return super.getGraphics();
	}

	public final void flushGraphics()
	{
		// Asks for a paint and does not wait for it. MicroEmulator's flushGraphics waits for its
		// event thread, which also runs the key handlers; a handler waits for Audio.screenLock, which
		// the game holds while it flushes, so the two would wait for each other for good when a key
		// came as a battle opened.
		repaint();
	}

	/**
	 * Must be set before key events arrive; the key handlers do not check it for null, unlike the
	 * notify methods.
	 */
	public BaseCanvas scene;

	public final void hideNotify()
	{
		super.hideNotify();
		if (scene != null)
		{
			// Pressed keys are released on hide and show, so a key held during an interruption
			// does not stay down.
			scene.clearKeys();
			scene.onHide();
		}
	}

	public final void showNotify()
	{
		super.showNotify();
		if (scene != null)
		{
			scene.clearKeys();
			scene.onShow();
		}
	}

}
