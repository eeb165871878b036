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
		Emulator.walk(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT,
				Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
	}

	@Test
	public void theWolfChasesTheHeroOnlyInSight() throws Exception {
		Emulator.enterWorld();
		// three tiles above the wolf's home (14,12): out of its sight
		Emulator.walk(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT,
				Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.DOWN);
		assertEquals("14,9", Emulator.tile(Emulator.hero()));
		Thread.sleep(4000);
		assertEquals("GameScreen", Emulator.screen());
		Emulator.walk(Emulator.DOWN, Emulator.DOWN);
		assertTrue(Emulator.waitFor(15000, () -> "BattleScreen".equals(Emulator.screen())));
		assertEquals("Волк", Emulator.get(Emulator.hero(), "owner.nameText"));
	}
}
