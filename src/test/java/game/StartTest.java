/*
 * Starts the game and waits up to ten seconds for the main menu to be both the current screen and
 * the scene the display draws.
 */
package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void gameThreadShowsTheMainMenuScreen() throws Exception {
		Emulator.start();
		assertTrue(Emulator.waitFor(10000, () -> "MainMenuScreen".equals(Emulator.screen())
				&& Emulator.get(Emulator.midlet(), "engine.display.scene") == Emulator.get(Emulator.midlet(), "engine.currentScreen")));
	}
}
