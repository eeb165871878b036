package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegisterTest {
	@Test
	public void newCharacterEntersTheWorldAndIsSaved() throws Exception {
		Emulator.startServer();
		Emulator.startToMenu();
		Emulator.register("53", '2');
		assertTrue(Emulator.waitFor(10000, () -> "GameScreen".equals(Emulator.screen())));
		// The client keeps what was typed: keys 5 and 3 gave "мд", key 2 gave "а".
		assertEquals("мд", Emulator.call("unnamed.Hero", "loadName"));
		assertEquals("а", Emulator.call("unnamed.Hero", "loadPassword"));
		assertEquals("мд", Emulator.get(Emulator.midlet(), "engine.mainScreen.hero.nameText"));
	}
}
