package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.GameServer;

public class QuestTest {
	/**
	 * The ids in the main screen's inventoryIds, where the quest's id 1 is looked for. The vector
	 * can still be null right after the elder is spoken to.
	 */
	static java.util.Vector<?> questLog() throws Exception {
		return (java.util.Vector<?>) Emulator.get(Emulator.midlet(), "engine.mainScreen.inventoryIds");
	}

	static void toTheElder() throws Exception {
		// to (4,2), beside the elder at (3,2)
		Emulator.walk(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT,
				Emulator.UP, Emulator.UP, Emulator.LEFT, Emulator.LEFT, Emulator.LEFT, Emulator.LEFT);
		assertEquals("4,2", Emulator.tile(Emulator.hero()));
		Thread.sleep(400);
	}

	/**
	 * From wherever the fight with the wolf began back to the start (5,8), on a way the wolf's trail
	 * at (15,10) does not stand in (a step into it opens its text and is not taken): off the trail's
	 * row where the trail lies ahead, along to column 13, up to row 8 and left; on row 8 the wolf,
	 * back at its home (14,12), no longer sees the hero.
	 */
	static void backFromTheWolf() throws Exception {
		Object hero = Emulator.hero();
		// On row 10 east of the trail, walking left would run into the trail at (15,10), so the
		// hero steps one row down first.
		if (Emulator.y(hero) == 10 && Emulator.x(hero) > 15) Emulator.walk(Emulator.DOWN);
		// Each leg has a step limit, so a blocked step ends the walk instead of looping, and the
		// position check at the call site reports it.
		for (int steps = 0; steps < 6 && Emulator.x(hero) != 13; steps++) Emulator.walk(Emulator.x(hero) > 13 ? Emulator.LEFT : Emulator.RIGHT);
		for (int steps = 0; steps < 6 && Emulator.y(hero) > 8; steps++) Emulator.walk(Emulator.UP);
		for (int steps = 0; steps < 9 && Emulator.x(hero) > 5; steps++) Emulator.walk(Emulator.LEFT);
	}

	/** The stand-in's account of the player with that name (null: the only one). */
	static Object account(GameServer server, String name) throws Exception {
		java.util.Map<?, ?> accounts = (java.util.Map<?, ?>) Emulator.get(server, "accounts");
		// values() of a HashMap has no set order, so a null name is only reliable while the server
		// holds a single account.
		return name == null ? accounts.values().iterator().next() : accounts.get(name);
	}

	static void setAccount(GameServer server, String name, String field, int value) throws Exception {
		BattleRulesTest.set(account(server, name), field, value);
	}

	@Test
	public void theElderGivesHisQuestCountsTheWolvesAndRewardsTheLast() throws Exception {
		GameServer server = Emulator.enterWorld();
		Emulator.noHints();
		toTheElder();
		Emulator.keys(Emulator.FIRE);
		assertTrue(Emulator.waitFor(3000, () -> questLog() != null && questLog().contains(1)));
		// the quest's text opens by itself, the log lists it, and "+" marks the wolf's trail
		assertTrue(Emulator.waitFor(2000, () -> WorldMenuTest.topType() == 14 || WorldMenuTest.topType() == 15));
		assertNotNull(Emulator.actor("+"));
		Emulator.closeMessages();
		Thread.sleep(400);
		Emulator.keys(Emulator.FIRE);
		assertTrue(Emulator.waitFor(3000, () -> WorldMenuTest.topType() == 13));
		Emulator.closeMessages();

		// two wolves already beaten and 380 experience: the third win finishes the hunt
		setAccount(server, null, "questHave", 2);
		// The hero's level is checked only after the elder's reward, not after this win.
		setAccount(server, null, "experience", 380);
		Emulator.walk(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.DOWN, Emulator.DOWN,
				Emulator.LEFT, Emulator.LEFT, Emulator.LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
		MonsterTest.approachTheWolf();
		assertTrue(Emulator.waitFor(15000, BattleTest::ready));
		Emulator.Condition toldThree = () -> String.valueOf(Emulator.get(BattleTest.battle(), "message")).endsWith(" 3/3");
		// An array, so the lambdas can set it. The " 3/3" message may show only between blows, so
		// it is sampled after every key and again afterwards.
		boolean[] told = {false};
		// At most 60 blows. The loop stops as soon as unit 1, the wolf, is at 0 health.
		for (int blows = 0; blows < 60 && BattleTest.health(1) > 0; blows++) {
			Emulator.keys(Emulator.FIRE);
			told[0] |= toldThree.holds();
		}
		assertTrue(Emulator.waitFor(3000, () -> told[0] |= toldThree.holds()));
		// The trail marker goes once the count reaches 3/3.
		assertEquals(null, Emulator.actor("+"));
		assertTrue(Emulator.waitFor(5000, () -> Emulator.get(BattleTest.battle(), "messageBox") != null));
		Thread.sleep(3000);
		Emulator.keys(Emulator.FIRE);
		assertTrue(Emulator.waitFor(3000, () -> "GameScreen".equals(Emulator.screen())));
		Emulator.closeMessages();

		// back to the elder: the quest is done, its reward lifts the hero to level 2, and of the two
		// things offered the first is taken
		backFromTheWolf();
		assertEquals("5,8", Emulator.tile(Emulator.hero()));
		toTheElder();
		Emulator.keys(Emulator.FIRE);
		// A finished quest leaves the log.
		assertTrue(Emulator.waitFor(3000, () -> !questLog().contains(1)));
		assertTrue(Emulator.waitFor(3000, () -> (Byte) Emulator.get(Emulator.hero(), "level") == 2));
		assertTrue(Emulator.waitFor(3000, () -> WorldMenuTest.topType() == 9));
		assertFalse(ShopTest.has("Куртка"));
		Thread.sleep(400);
		Emulator.keys(Emulator.FIRE);
		// The server offers the jacket before the cap, so FIRE on the first row takes the jacket.
		assertTrue(Emulator.waitFor(3000, () -> ShopTest.has("Куртка")));
	}
}
