package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.GameServer;

public class UseItemTest {
	/** Opens the menu, the equipment, the backpack cell and the first item in it. */
	static void openItem() throws Exception {
		Emulator.menuKey(Emulator.SOFT_LEFT, 0);
		Emulator.menuKey(Emulator.FIRE, 3);
		Emulator.menuKey(Emulator.FIRE, 2);
		Emulator.menuKey(Emulator.FIRE, 8);
	}

	@Test
	public void aPotionHealsAndIsUsedUpAnotherGoesToAFriendAndABookTeachesItsSkill() throws Exception {
		GameServer server = Emulator.enterWorld();
		Emulator.noHints();
		Object hero = Emulator.hero();
		java.lang.reflect.Field hp = hero.getClass().getDeclaredField("hp");
		// Below the maximum, so the heal shows: 50 goes to 80.
		hp.setShort(hero, (short) 50);
		Thread.sleep(400);
		openItem();
		// "use"
		Emulator.step(Emulator.FIRE);
		assertTrue(Emulator.waitFor(2000, () -> hp.getShort(hero) == 80));
		// Two potions minus the one drunk.
		assertTrue(Emulator.waitFor(3000, () -> ShopTest.potions() == 1));
		Emulator.closeMenus();

		// a friend beside the hero is offered the other potion first
		Player friend = new Player("друг");
		// Beside the hero, who stands at the start (5,8).
		friend.move(6, 8);
		assertTrue(Emulator.waitFor(5000, () -> "6,8".equals(Emulator.tile(Emulator.actor("друг")))));
		Thread.sleep(400);
		openItem();
		Emulator.step(Emulator.FIRE);
		assertTrue(Emulator.waitFor(3000, () -> ShopTest.potions() == 0));
		assertTrue(Emulator.waitFor(3000, () -> friend.received(13, "Зелье")));
		Emulator.closeMenus();

		// the friend buys the book of strength and hands it over; its card, then it is learnt
		QuestTest.setAccount(server, "друг", "gold", 100);
		friend.buyAndGive(11, 1006, (String) Emulator.get(hero, "nameText"));
		assertTrue(Emulator.waitFor(3000, () -> ShopTest.has("Книга силы")));
		// The value before learning. Learning the book must add 20.
		short health = ((short[]) Emulator.get(hero, "stats"))[0];
		Emulator.closeMessages();
		Thread.sleep(700);
		openItem();
		// past the friend, "about"
		Emulator.step(Emulator.DOWN, Emulator.FIRE);
		assertTrue(Emulator.waitFor(3000, () -> WorldMenuTest.topType() == 13));
		assertEquals("Сила", WorldMenuTest.row(0));
		// back to the backpack, the book again, "learn"
		Thread.sleep(600);
		Emulator.menuKey(Emulator.SOFT_RIGHT, 2);
		Emulator.step(Emulator.FIRE, Emulator.DOWN, Emulator.DOWN);
		Emulator.keys(Emulator.FIRE);
		assertTrue(Emulator.waitFor(3000, () -> !ShopTest.has("Книга силы")));
		assertTrue(Emulator.waitFor(3000, () -> ((short[]) Emulator.get(hero, "stats"))[0] == health + 20));
	}
}
