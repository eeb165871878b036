package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.GameServer;

public class HeroTest {
	@Test
	public void hintsShowOnceSkillsTakeHotkeysTheStatusAddsUpAndManaComesBack() throws Exception {
		GameServer server = Emulator.startServer();
		Emulator.startToMenu();
		// the fourth class, a caster
		Emulator.register("53", '2', Emulator.DOWN, Emulator.RIGHT);
		assertTrue(Emulator.waitFor(10000, () -> "GameScreen".equals(Emulator.screen())));
		// the welcome hint, once: closed, it is marked shown and does not come back
		assertTrue(Emulator.waitFor(3000, () -> WorldMenuTest.topType() == 13));
		Emulator.closeMessages();
		// unlockedFlags is static on Hero; entry 0 is set once the welcome hint is closed.
		assertEquals(true, ((boolean[]) Emulator.get(Emulator.type("unnamed.Hero"), "unlockedFlags"))[0]);
		Thread.sleep(1000);
		// stackTop 0: no message is left open on the main screen.
		assertEquals(0, Emulator.get(Emulator.midlet(), "engine.mainScreen.stackTop"));
		Emulator.noHints();

		// the skill list: the fire ball, second, goes on key 1, and the stand-in has it saved
		Thread.sleep(700);
		Emulator.menuKey(Emulator.SOFT_LEFT, 0);
		Emulator.step(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
		assertTrue(Emulator.waitFor(2000, () -> WorldMenuTest.topType() == 7));
		assertEquals("Огненный шар", WorldMenuTest.row(1).trim());
		Thread.sleep(300);
		Emulator.step(Emulator.DOWN);
		Emulator.keys('1');
		assertEquals(11, ((short[]) Emulator.get(Emulator.hero(), "hotkeys"))[1]);
		Object account = QuestTest.account(server, null);
		assertTrue(Emulator.waitFor(2000, () -> {
			byte[] save = (byte[]) Emulator.get(account, "save");
			// The 8 * 4 + 1 = 33 bytes before the hotkeys are eight int slots and a boolean, as
			// the blob in ItemRulesTest lays them out. Key 1's short is at bytes 35 and 36, high
			// byte first: 0, then 11.
			return save != null && save[8 * 4 + 1 + 2] == 0 && save[8 * 4 + 1 + 3] == 11;
		}));

		// the status: health, mana and the experience the next level takes, 50 (1 + 1)^3
		Emulator.step(Emulator.SOFT_RIGHT, Emulator.UP, Emulator.FIRE);
		assertTrue(Emulator.waitFor(2000, () -> WorldMenuTest.topType() == 5));
		assertTrue(WorldMenuTest.row(0), WorldMenuTest.row(0).endsWith(": 70/70"));
		assertTrue(WorldMenuTest.row(1), WorldMenuTest.row(1).endsWith(": 30/30"));
		// 50 * (1 + 1)^3 = 50 * 8 = 400 for a hero of level 1.
		assertTrue(WorldMenuTest.row(2), WorldMenuTest.row(2).endsWith(": 400"));

		// meditation (skill 51) brings mana back, 3 every 2 s
		java.lang.reflect.Field mp = Emulator.hero().getClass().getDeclaredField("mp");
		mp.setShort(Emulator.hero(), (short) 5);
		// From 5, one gain of 3 reaches 8; 5 s leaves room for two ticks of 2 s.
		assertTrue(Emulator.waitFor(5000, () -> mp.getShort(Emulator.hero()) >= 8));
	}
}
