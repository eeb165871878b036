package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CompanionTest {
	@Test
	public void theCastersSpiritFightsBesideHim() throws Exception {
		Emulator.startServer();
		Emulator.startToMenu();
		// the fourth class, a caster
		Emulator.register("53", '2', Emulator.DOWN, Emulator.RIGHT);
		assertTrue(Emulator.waitFor(10000, () -> "GameScreen".equals(Emulator.screen())));
		Emulator.noHints();
		MonsterTest.approachTheWolf();
		assertTrue(Emulator.waitFor(15000, BattleTest::ready));
		// the spirit stands beside the hero; the stand-in's event 39 gives it the stats of its level 5
		assertEquals(3, ((java.util.Vector<?>) Emulator.get(BattleTest.battle(), "units")).size());
		assertEquals(true, Emulator.get(BattleTest.unit(2), "isMinion"));
		// The spirit's stats arrive after the battle has started, so the test waits for them.
		assertTrue(Emulator.waitFor(3000, () -> ((short[]) Emulator.get(BattleTest.unit(2), "baseStats"))[0] == 90));
		// with no key pressed, the spirit wears the wolf down
		assertTrue(Emulator.waitFor(15000, () -> BattleTest.health(1) < 30));
	}
}
