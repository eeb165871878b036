package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MonsterTest {
	/** From the start, to two tiles beside the wolf's home (14,11): inside its sight. */
	static void approachTheWolf() throws Exception {
		Emulator.walk(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT,
				Emulator.RIGHT, Emulator.RIGHT, Emulator.DOWN, Emulator.DOWN);
	}


	@Test
	public void theWolfChasesTheHeroOnlyInSight() throws Exception {
		Emulator.enterWorld();
		// three tiles above the wolf's home: out of its sight (2 tiles)
		Emulator.walk(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT,
				Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT);
		assertEquals("14,8", Emulator.tile(Emulator.hero()));
		Thread.sleep(4000);
		assertEquals("GameScreen", Emulator.screen());
		Emulator.walk(Emulator.DOWN);
		assertTrue(Emulator.waitFor(15000, () -> "BattleScreen".equals(Emulator.screen())));
		assertEquals("Волк", Emulator.get(Emulator.hero(), "owner.nameText"));
	}
}
