/*
 * Checks that the music setting chosen in the main menu survives a restart. Two downs and fire set
 * soundSetting to 1 and drop bgmPlayer, and the relaunched game must come up the same way.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MusicTest {
	@Test
	public void musicToggleIsKeptForTheNextStart() throws Exception {
		Emulator.startToMenu();
		assertNotNull(Emulator.menu("bgmPlayer"));
		Emulator.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
		assertTrue(Emulator.waitFor(2000, () -> Emulator.menu("bgmPlayer") == null && Emulator.menu("soundSetting").equals(1)));
		Object first = Emulator.midlet();
		Emulator.call("game.EntisAge", "quit");
		Emulator.start();
		// The identity check makes sure the values read next come from the restarted MIDlet, not
		// the one that quit.
		assertTrue(Emulator.waitFor(10000, () -> Emulator.midlet() != first && Emulator.inMainMenu()));
		assertEquals(1, Emulator.menu("soundSetting"));
		assertNull(Emulator.menu("bgmPlayer"));
	}
}
