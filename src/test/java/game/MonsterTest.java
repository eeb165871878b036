package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MonsterTest {
	/**
	 * From the start to (14,11), just above the wolf's home (14,12): inside its sight, and within
	 * the 4 steps its path search allows from anywhere it wanders.
	 */
	static void approachTheWolf() throws Exception {
		// Nine steps right and three down from the start at 5,8 reach 14,11.
		Emulator.walk(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT,
				Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
		// a wolf that wandered off is followed a step at a time until the two touch
		Object hero = Emulator.hero();
		// phase turns nonzero once hero and wolf touch; at most 8 steps, waiting up to a second
		// before each.
		for (int steps = 0; steps < 8 && !Emulator.waitFor(1000, () -> (Byte) Emulator.get(hero, "phase") != 0); steps++) {
			Object wolf = Emulator.actor("Волк");
			if (wolf == null) return;
			int dx = Emulator.x(wolf) - Emulator.x(hero);
			int dy = Emulator.y(wolf) - Emulator.y(hero);
			// One step along the longer axis; on a tie the step is vertical.
			Emulator.walk(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Emulator.RIGHT : Emulator.LEFT) : (dy > 0 ? Emulator.DOWN : Emulator.UP));
		}
	}

	@Test
	public void theWolfChasesTheHeroOnlyInSight() throws Exception {
		Emulator.enterWorld();
		// sight is counted in tiles, as the wander circle is: a wolf at home two tiles below the
		// hero sees it and gives chase (the game is paused so that it searches no path meanwhile)
		assertTrue(Emulator.waitFor(5000, () -> Emulator.actor("Волк") != null));
		Object engine = Emulator.get(Emulator.midlet(), "engine");
		BattleRulesTest.set(engine, "paused", true);
		Thread.sleep(200);
		Object entry = Emulator.type("unnamed.EventCommand").getConstructor(byte.class).newInstance((byte) 3);
		BattleRulesTest.set(entry, "baseIndex", (short) 50);
		BattleRulesTest.set(entry, "level", (byte) 1);
		BattleRulesTest.set(entry, "sightRange", (byte) 2);
		BattleRulesTest.set(entry, "chaseRange", (byte) 4);
		assertEquals("5,8", Emulator.tile(Emulator.hero()));
		// Pixel centre of tile 5,10: 5 * 16 + 8 = 88 and 10 * 16 + 8 = 168, two tiles below the
		// hero at 5,8.
		Object seer = Emulator.type("unnamed.Pursuer").getConstructors()[0].newInstance(0, 5 * 16 + 8, 10 * 16 + 8, entry,
				Emulator.get(Emulator.midlet(), "engine.mainScreen.map"), Emulator.hero(), new short[10]);
		BattleRulesTest.set(engine, "paused", false);
		assertTrue((Boolean) Emulator.get(seer, "chasing"));

		// three tiles above the wolf's home (14,12): out of its sight
		Emulator.walk(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT,
				Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.DOWN);
		// 5 + 9 = 14 and 8 + 1 = 9: three rows above the wolf's home at row 12.
		assertEquals("14,9", Emulator.tile(Emulator.hero()));
		// Four seconds out of sight leave the game screen up, with no battle.
		Thread.sleep(4000);
		assertEquals("GameScreen", Emulator.screen());
		// Two more steps reach 14,11, one tile above home and inside its sight.
		Emulator.walk(Emulator.DOWN, Emulator.DOWN);
		assertTrue(Emulator.waitFor(15000, () -> "BattleScreen".equals(Emulator.screen())));
		assertEquals("Волк", Emulator.get(Emulator.hero(), "opponent.nameText"));
	}
}
