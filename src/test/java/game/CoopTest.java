package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoopTest {
	@Test
	public void aSecondPlayerJoinsTheBattleAndEachSeesTheOther() throws Exception {
		BattleTest.startBattle();
		Player friend = new Player("друг");
		Thread.sleep(500);
		friend.joinBattle(100, "Друг");
		// the friend's unit stands in the hero's battle, and the hero's unit is sent back to him
		assertTrue(Emulator.waitFor(3000, () -> ((java.util.Vector<?>) Emulator.get(BattleTest.battle(), "units")).size() == 3));
		assertEquals("Друг", Emulator.get(BattleTest.unit(2), "name"));
		assertEquals(60, BattleTest.health(2));
		assertTrue(Emulator.waitFor(3000, () -> friend.received(10, "мд")));
		// from now on the friend sees the hero's actions
		int before = friend.receivedBytes();
		Emulator.hold(Emulator.FIRE, 200);
		assertTrue(Emulator.waitFor(3000, () -> friend.receivedBytes() > before));
		friend.leave();
	}
}
