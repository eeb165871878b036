package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UseItemTest {
	@Test
	public void aPotionFromTheBackpackHealsAndIsUsedUp() throws Exception {
		Emulator.enterWorld();
		Emulator.noHints();
		Object hero = Emulator.hero();
		java.lang.reflect.Field hp = hero.getClass().getDeclaredField("hp");
		hp.setShort(hero, (short) 50);
		Thread.sleep(400);
		// menu, equipment, the backpack cell, the potion, "use"
		int[] path = {Emulator.SOFT_LEFT, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE, Emulator.FIRE};
		int[] types = {0, 3, 2, 8, -1};
		for (int k = 0; k < path.length; k++) {
			Emulator.keys(path[k]);
			Thread.sleep(300);
			int type = types[k];
			if (type >= 0) assertTrue("menu " + type, Emulator.waitFor(2000, () -> WorldMenuTest.topType() == type));
		}
		assertEquals(80, hp.getShort(hero));
		assertTrue(Emulator.waitFor(3000, () -> ShopTest.potions() == 1));
	}
}
