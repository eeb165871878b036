package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RefusedLoginTest {
	@Test
	public void serversRefusalIsShownAndNameEntryComesBack() throws Exception {
		Emulator.startServer();
		Emulator.startToMenu();
		// "play" with a name the server does not know
		Emulator.keys(Emulator.DOWN, Emulator.FIRE);
		Emulator.waitForTextEntry();
		// Keys 5 and 3 spell the name, DOWN moves to the password and 2 types its letter; the
		// refusal then echoes the name as мд.
		Emulator.keys('5', '3', Emulator.DOWN, '2', Emulator.FIRE);
		assertTrue(Emulator.waitFor(5000, () -> Emulator.menu("state").equals(8)));
		assertArrayEquals(new String[] {"Внимание", "Вход", "Героя мд нет."}, (String[]) Emulator.menu("messageLines"));
		Emulator.keys(Emulator.SOFT_RIGHT);
		assertTrue(Emulator.waitFor(2000, () -> Emulator.menu("state").equals(4)));
		assertEquals("MainMenuScreen", Emulator.screen());
	}
}
