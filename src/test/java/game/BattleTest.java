package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.GameServer;

public class BattleTest {
	static Object battle() throws Exception {
		// The game's battle screen, or null while no battle is open; ready() checks for null
		// before reading it.
		return Emulator.get(Emulator.midlet(), "engine.battleScreen");
	}

	/** Unit i of the battle: 0 the hero, 1 the enemy, then companions and other players. */
	static Object unit(int i) throws Exception {
		return ((java.util.Vector<?>) Emulator.get(battle(), "units")).elementAt(i);
	}

	static int health(int unit) throws Exception {
		// The game keeps health as a Short; any other field type throws ClassCastException here.
		return (Short) Emulator.get(unit(unit), "health");
	}

	static int x(int unit) throws Exception {
		return (Short) Emulator.get(unit(unit), "position.tileX");
	}

	/** Into the world with no hints, to the wolf, and on until its stats from the stand-in start the fight. */
	static GameServer startBattle() throws Exception {
		GameServer server = Emulator.enterWorld();
		Emulator.noHints();
		MonsterTest.approachTheWolf();
		// On a timeout the error reports the screen, the hero's tile and the wolf's tile and
		// phase, so a failed start shows how far it got.
		if (!Emulator.waitFor(15000, BattleTest::ready)) {
			Object wolf = Emulator.actor("Волк");
			throw new AssertionError("no battle: " + Emulator.screen() + ", hero at " + Emulator.tile(Emulator.hero()) + ", wolf "
					+ (wolf == null ? "gone" : "at " + Emulator.tile(wolf) + " in phase " + Emulator.get(wolf, "phase")));
		}
		return server;
	}

	/** Holds a key in the battle until the condition holds, twice at most: the soft key bar also takes keys. */
	static void battleKey(int key, Emulator.Condition until) throws Exception {
		// Two tries of 1.5 s each; the test fails after the second.
		for (int tries = 0; tries < 2; tries++) {
			Emulator.hold(key, 200);
			if (Emulator.waitFor(1500, until)) return;
		}
		throw new AssertionError("key " + key);
	}

	/** A battle is open and its enemy's stats from the stand-in have started it. */
	static boolean ready() throws Exception {
		// The Boolean.TRUE check also treats a null "ready" as not ready.
		return battle() != null && Boolean.TRUE.equals(Emulator.get(battle(), "ready"));
	}

	static boolean wolfGone() throws Exception {
		Object wolf = Emulator.actor("Волк");
		// A wolf in phase 3 counts as gone, just like a wolf with no actor.
		return wolf == null || (Byte) Emulator.get(wolf, "phase") == 3;
	}

	@Test
	public void theWolfComesAtTheHeroAndFallsToHisBlows() throws Exception {
		startBattle();
		assertEquals("Волк", Emulator.get(unit(1), "name"));
		assertEquals(30, health(1));
		// the hero stands at a fifth of the arena, the wolf further on (it may be on its way), and it
		// comes to him
		int width = (Integer) Emulator.get(Emulator.type("unnamed.BattleScreen"), "mapWidth");
		// Integer division: a mapWidth of 240 puts the hero on column 48.
		assertEquals(width / 5, x(0));
		assertTrue(x(1) > x(0));
		assertTrue(Emulator.waitFor(10000, () -> x(1) - x(0) < 40));
		// At most 60 blows; the loop stops as soon as health reaches 0 or less.
		for (int blows = 0; blows < 60 && health(1) > 0; blows++) Emulator.keys(Emulator.FIRE);
		assertTrue(health(1) <= 0);
		// the result box: the stand-in's experience, gold and the pelt
		assertTrue(Emulator.waitFor(5000, () -> Emulator.get(battle(), "messageBox") != null
				&& ((java.util.Vector<?>) Emulator.get(battle(), "messageBox.items")).size() == 4));
		Thread.sleep(3000);
		Emulator.keys(Emulator.FIRE);
		assertTrue(Emulator.waitFor(3000, () -> "GameScreen".equals(Emulator.screen())));
		assertEquals(60, Emulator.get(Emulator.hero(), "gold"));
		assertTrue(wolfGone());
		// the stand-in brings the wolf back
		assertTrue(Emulator.waitFor(18000, () -> !wolfGone()));
	}
}
