package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.GameServer;

public class AbortTest {
	@Test
	public void theServerCallsTheFightOff() throws Exception {
		GameServer server = BattleTest.startBattle();
		server.abortBattles();
		assertTrue(Emulator.waitFor(3000, () -> "GameScreen".equals(Emulator.screen())));
		assertEquals((byte) 0, Emulator.get(Emulator.hero(), "phase"));
		assertEquals(50, Emulator.get(Emulator.hero(), "gold"));
		// the wolf has left, so no new fight starts on the spot
		assertTrue(BattleTest.wolfGone());
		// A second on, the world screen must still show, so no fight has reopened.
		Thread.sleep(1000);
		assertEquals("GameScreen", Emulator.screen());
	}
}
