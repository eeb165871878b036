package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RespawnTest {
	@Test
	public void aDefeatedHeroWakesAtTheStartWithHalfHisHitPoints() throws Exception {
		Emulator.enterWorld();
		Object hero = Emulator.hero();
		java.lang.reflect.Field hp = hero.getClass().getDeclaredField("hp");
		hp.setShort(hero, (short) 1);
		MonsterTest.approachTheWolf();
		assertTrue(Emulator.waitFor(15000, () -> "BattleScreen".equals(Emulator.screen())));
		// the battle's hint holds the fight until it is closed
		Emulator.waitFor(3000, () -> Emulator.get(Emulator.midlet(), "engine.gameScreen.hintBox") != null);
		Emulator.keys(Emulator.SOFT_LEFT);
		assertTrue(Emulator.waitFor(15000, () -> "GameScreen".equals(Emulator.screen()) && "5,8".equals(Emulator.tile(hero))));
		short max = ((short[]) Emulator.get(hero, "stats"))[0];
		assertEquals(max / 2 + 1, hp.getShort(hero));
	}
}
