package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoginTest {
	@Test
	public void savedNameAndPasswordLogBackIn() throws Exception {
		Emulator.startServer();
		Emulator.startToMenu();
		Emulator.register("53", '2');
		assertTrue(Emulator.waitFor(10000, () -> "GameScreen".equals(Emulator.screen())));
		Emulator.leaveWorld();
		assertTrue(Emulator.waitFor(5000, () -> "MainMenuScreen".equals(Emulator.screen())));
		// The menu comes back with the server's goodbye; close it, then "play" offers the saved name.
		Emulator.keys(Emulator.SOFT_RIGHT);
		assertTrue(Emulator.waitFor(3000, () -> Integer.valueOf(2).equals(Emulator.get(Emulator.midlet(), "engine.loadingScreen.state"))));
		Emulator.keys(Emulator.DOWN, Emulator.FIRE);
		// The name entered while registering is pre-filled, so FIRE alone confirms it.
		assertEquals("мд", Emulator.get(Emulator.midlet(), "engine.loadingScreen.nameInput"));
		Emulator.keys(Emulator.FIRE);
		assertTrue(Emulator.waitFor(10000, () -> "GameScreen".equals(Emulator.screen())));
		assertEquals("мд", Emulator.get(Emulator.midlet(), "engine.mainScreen.hero.nameText"));
	}
}
