package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextEntryTest {
	@Test
	public void multiTapBackspaceAndTheMaskedPassword() throws Exception {
		Emulator.startToMenu();
		Emulator.keys(Emulator.DOWN, Emulator.FIRE);
		Emulator.waitForTextEntry();
		// key 2 three times within a second cycles а, б, в; after a pause it starts a new letter
		Emulator.keys('2', '2', '2');
		// Longer than the one-second tap window, so the next key 2 starts a new letter.
		Thread.sleep(1100);
		Emulator.keys('2');
		assertEquals("ва", Emulator.menu("nameInput"));
		// Key code -8 deletes the last letter.
		Emulator.keys(-8);
		assertEquals("в", Emulator.menu("nameInput"));
		// Row 1 shows the name in capitals.
		assertEquals("В", Emulator.row(1));
		// the password shows its last letter for a second, then only stars
		Emulator.keys(Emulator.DOWN, '3');
		Thread.sleep(1100);
		Emulator.keys('4');
		assertEquals("*И", Emulator.row(3));
		Thread.sleep(1100);
		assertEquals("**", Emulator.row(3));
		assertEquals("ди", Emulator.menu("passwordInput"));
		// a key whose letters do not end with its first one wraps to it after the last
		String[] texts = (String[]) Emulator.get(Emulator.type("unnamed.ResourceManager"), "texts");
		String letters = texts[16];
		// texts is static and shared, so the letters are put back even if the assertion fails.
		try {
			texts[16] = "абв";
			// Four taps on "абв" go а, б, в, then wrap to а.
			Emulator.keys('2', '2', '2', '2');
			assertEquals("диа", Emulator.menu("passwordInput"));
		} finally {
			texts[16] = letters;
		}
	}
}
