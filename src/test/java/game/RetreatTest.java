package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RetreatTest {
	@Test
	public void theRetreatSkillEndsTheFightEarly() throws Exception {
		BattleTest.startBattle();
		Object battle = BattleTest.battle(), wolf = BattleTest.unit(1);
		// the skill menu, its second row, the warrior's retreat
		BattleTest.battleKey(Emulator.SOFT_LEFT, () -> Emulator.get(battle, "menu") != null);
		Emulator.keys(Emulator.DOWN);
		Emulator.hold(Emulator.FIRE, 200);
		// Phase 3 or an already-restored game screen both pass, since the battle may close before
		// the poll sees phase 3.
		assertTrue(Emulator.waitFor(3000, () -> (Integer) Emulator.get(battle, "phase") == 3
				|| "GameScreen".equals(Emulator.screen())));
		assertTrue(Emulator.waitFor(5000, () -> "GameScreen".equals(Emulator.screen())));
		// Health left on the wolf shows the skill ended the fight, not a kill.
		assertTrue((Short) Emulator.get(wolf, "health") > 0);
		assertEquals((byte) 0, Emulator.get(Emulator.hero(), "phase"));
		// reported as won: the stand-in pays for it
		assertTrue(Emulator.waitFor(3000, () -> Integer.valueOf(60).equals(Emulator.get(Emulator.hero(), "gold"))));
	}
}
