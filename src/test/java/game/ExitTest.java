/*
 * Opens the exit confirmation with the right soft key, chooses yes, and waits for the static
 * finished flag of the Audio class to turn true.
 */
package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
	@Test
	public void yesOnTheExitConfirmationQuits() throws Exception {
		Emulator.startToMenu();
		Class<?> audio = Emulator.type("unnamed.Audio");
		Emulator.keys(Emulator.SOFT_RIGHT);
		assertTrue(Emulator.waitFor(2000, () -> Emulator.menu("state").equals(10)));
		// "no" is offered first; up moves to "yes"
		Emulator.keys(Emulator.UP, Emulator.FIRE);
		assertTrue(Emulator.waitFor(3000, () -> (Boolean) Emulator.get(audio, "finished")));
	}
}
