/*
 * Base for drawable objects: holds a position and a visibility flag; subclasses implement paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

	public int x;
	public int y;
	public boolean visible = true;

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public abstract void paint(Graphics g) throws BattleException;
}
