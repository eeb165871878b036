/*
 * Loses a battle on purpose and checks the respawn. The hero must be back on the game screen at
 * the start tile 5,8 with half his maximum hit points plus one.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RespawnTest {
	@Test
	public void aDefeatedHeroWakesAtTheStartWithHalfHisHitPoints() throws Exception {
		BattleTest.startBattle();
		Object hero = Emulator.hero();
		// one bite of the wolf's ends the hero
		BattleRulesTest.set(BattleTest.unit(0), "health", (short) 1);
		if (!Emulator.waitFor(30000, () -> "GameScreen".equals(Emulator.screen()) && "5,8".equals(Emulator.tile(hero)))) {
			throw new AssertionError("not back at the start: " + Emulator.screen() + ", hero at " + Emulator.tile(hero)
					+ " with " + Emulator.get(hero, "hp") + " hit points");
		}
		short max = ((short[]) Emulator.get(hero, "stats"))[0];
		// stats[0] is the maximum; with 100 the expected hp is 100 / 2 + 1 = 51, and integer
		// division gives 50 for 101 as well.
		assertEquals((short) (max / 2 + 1), Emulator.get(hero, "hp"));
	}
}
