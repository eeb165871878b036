/*
 * Uses a socket Player as a second client and checks that the hero's screen shows the guest at the
 * start tile 5,8, follows his move to 6,8 and drops him once his socket closes. It then feeds a
 * hand-made event 8 straight to readCommand and checks how packedValue is assembled.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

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
		// event 8 links an actor into battle 70000, facing 200: no byte part spills into the battle id
		byte[] event8 = {8, 0, 0, 0, 5, 1, 0, 1, 0x11, 0x70, (byte) 200, 0, (byte) 0x90, 0, (byte) 0xA0};
		Object event = Emulator.call("unnamed.EventCommand", "readCommand", new DataInputStream(new ByteArrayInputStream(event8)));
		// The expected value puts 70000 in the upper 32 bits and 0xC890A0 in the lower ones, so
		// any low byte that leaked upward would alter the battle-id half.
		assertEquals(70000L << 32 | 0xC890A0L, Emulator.get(event, "packedValue"));
	}
}
