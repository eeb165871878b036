package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShopTest {
	static int topType() throws Exception {
		return WorldMenuTest.topType();
	}

	/** The hero's item of that name, or null; read from a copy, since the game thread changes the items meanwhile. */
	static Object item(String name) throws Exception {
		for (Object item : ((java.util.Vector<?>) Emulator.get(Emulator.hero(), "items")).toArray()) {
			if (name.equals(Emulator.get(item, "name"))) return item;
		}
		return null;
	}

	static int potions() throws Exception {
		Object potion = item("Зелье");
		// 0 when the hero has no potion item at all.
		return potion == null ? 0 : (Integer) Emulator.get(potion, "count");
	}

	static boolean has(String name) throws Exception {
		return item(name) != null;
	}

	@Test
	public void buyingTakesTheGoldAndAddsTheItemSellingPays() throws Exception {
		Emulator.enterWorld();
		Emulator.noHints();
		// to (8,2), beside the shopkeeper at (9,2)
		Emulator.walk(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT,
				Emulator.UP, Emulator.UP);
		assertEquals("8,2", Emulator.tile(Emulator.hero()));
		assertEquals(50, Emulator.get(Emulator.hero(), "gold"));
		assertEquals(2, potions());
		Thread.sleep(400);
		// Waits for menu type 12, the shop.
		Emulator.menuKey(Emulator.FIRE, 12);
		// "buy", then the fifth of the goods, the potion, then "yes"
		Emulator.step(Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
		// One potion costs 10: 50 - 10 = 40.
		assertTrue(Emulator.waitFor(3000, () -> Integer.valueOf(40).equals(Emulator.get(Emulator.hero(), "gold"))));
		assertTrue(Emulator.waitFor(3000, () -> potions() == 3));
		// past the note of what came, the book: it costs 60, more than is left, so the shop says so
		assertTrue(Emulator.waitFor(2000, () -> topType() == 6));
		Emulator.step(Emulator.FIRE, Emulator.DOWN);
		Emulator.menuKey(Emulator.FIRE, 13);
		// A refused purchase leaves the gold unchanged.
		assertEquals(40, Emulator.get(Emulator.hero(), "gold"));
		// back past the goods to the shop's first menu, "sell" (its list keeps the row, the second),
		// up to the first of the wares at a third of its price, "yes"
		Emulator.step(Emulator.SOFT_RIGHT, Emulator.SOFT_RIGHT, Emulator.DOWN, Emulator.FIRE, Emulator.UP, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
		// The potion sells at 10 / 3 = 3 under integer division, so 40 + 3 = 43.
		assertTrue(Emulator.waitFor(3000, () -> Integer.valueOf(43).equals(Emulator.get(Emulator.hero(), "gold"))));
		// The potion sold leaves 2 of the 3.
		assertEquals(2, potions());
	}
}
