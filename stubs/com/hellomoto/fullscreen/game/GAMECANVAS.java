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
}
