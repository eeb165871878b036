package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OtherPlayerTest {
	@Test
	public void anotherPlayerAppearsMovesAndLeaves() throws Exception {
		Emulator.enterWorld();
		Player other = new Player("гость");
		assertTrue(Emulator.waitFor(5000, () -> Emulator.actor("гость") != null));
		Object guest = Emulator.actor("гость");
		assertEquals("5,8", Emulator.tile(guest));
		other.move(6, 8);
		assertTrue(Emulator.waitFor(5000, () -> "6,8".equals(Emulator.tile(guest))));
		other.leave();
		assertTrue(Emulator.waitFor(5000, () -> Emulator.actor("гость") == null));
	}
}
