package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest {
	@Test
	public void theHeroMovesJumpsAndStrikesWithASkillFromTheMenuAndItsHotkey() throws Exception {
		BattleTest.startBattle();
		Object battle = BattleTest.battle(), hero = BattleTest.unit(0);
		// groundY is static on BattleScreen; a jump lifts tileY above it, and landing brings it
		// back to exactly this value.
		short ground = (Short) Emulator.get(Emulator.type("unnamed.BattleScreen"), "groundY");
		int x = BattleTest.x(0);
		Emulator.hold(Emulator.LEFT, 500);
		assertTrue(BattleTest.x(0) < x);
		Emulator.press(Emulator.UP);
		assertTrue(Emulator.waitFor(1000, () -> (Short) Emulator.get(hero, "position.tileY") > ground));
		assertTrue(Emulator.waitFor(2000, () -> (Short) Emulator.get(hero, "position.tileY") == ground));
		// back on the ground, to face the wolf; in the air the hero does not turn
		x = BattleTest.x(0);
		Emulator.hold(Emulator.RIGHT, 500);
		assertTrue(BattleTest.x(0) > x);
		// the wolf comes up to the hero and bites on its own: it bites only from less than 32 away,
		// and the two can part again after a bite, so the bite shows it where a look at the distance can miss it
		if (!Emulator.waitFor(30000, () -> BattleTest.health(0) < 100)) {
			// The two positions in the message tell a wolf that never came near from one that came
			// near without biting.
			throw new AssertionError("no bite: hero at " + BattleTest.x(0) + ", wolf at " + BattleTest.x(1));
		}
		// the skill menu lists the warrior's skills; a digit held over a row puts it on that key
		BattleTest.battleKey(Emulator.SOFT_LEFT, () -> Emulator.get(battle, "menu") != null);
		assertEquals(2, ((java.util.Vector<?>) Emulator.get(battle, "menuItems")).size());
		// Key '1' held over the first row writes that skill's id, 13, into hotkeys[1].
		BattleTest.battleKey('1', () -> ((short[]) Emulator.get(Emulator.hero(), "hotkeys"))[1] == 13);
		// a wolf hardy enough to outlast two rushes
		BattleRulesTest.set(BattleTest.unit(1), "health", (short) 300);
		// FIRE picks the highlighted skill and closes the menu; the skill then waits in
		// pendingSkill.
		BattleTest.battleKey(Emulator.FIRE, () -> Emulator.get(battle, "menu") == null);
		assertEquals((short) 13, Emulator.get(battle, "pendingSkill"));
		// the rush is made: its rest begins
		assertTrue(Emulator.waitFor(3000, () -> ((long[]) Emulator.get(hero, "cooldownUntil"))[2] > 0));
		// after its rest the hotkey strikes again: the rest starts anew
		long rest = ((long[]) Emulator.get(hero, "cooldownUntil"))[2];
		// The rest is measured against the game clock, BaseCanvas.currentTime, so the wait is on
		// that clock, not on the wall clock.
		assertTrue(Emulator.waitFor(5000, () -> (Long) Emulator.get(Emulator.type("unnamed.BaseCanvas"), "currentTime") > rest));
		BattleTest.battleKey('1', () -> ((long[]) Emulator.get(hero, "cooldownUntil"))[2] > rest);
	}
}
