package unnamed;

import com.hellomoto.fullscreen.game.GAMECANVAS;

import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends GAMECANVAS
{

	public MainCanvas()
	{
		super(false);
	}

	public final void KEYPRESSED(int keyCode)
	{
		// Key events run under Audio.screenLock so scene handling does not overlap other work holding
		// the same lock.
		synchronized(Audio.screenLock)
		{
			scene.onKeyPressed(keyCode);
		}
	}

	public final void KEYRELEASED(int keyCode)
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
