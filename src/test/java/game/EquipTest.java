/*
 * Checks that equipping the sword from the world menu leaves the hero's own attack stat as it was,
 * and that the sword is still equipped after logging out and back in. The menu walk is a fixed
 * sequence of keys, each followed by a wait for the menu step it names. Logging back in leaves the
 * world, closes the returning notice, picks the second main-menu row and confirms the name it
 * offers.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EquipTest {
	/**
	 * Slot 3 of the hero's equipped array is the hand, and it is null while nothing is held.
	 */
	static Object weapon() throws Exception {
		return ((Object[]) Emulator.get(Emulator.hero(), "equipped"))[3];
	}

	@Test
	public void anEquippedWeaponAddsItsDamageAndComesBackAtTheNextLogin() throws Exception {
		Emulator.enterWorld();
		Emulator.noHints();
		assertNull(weapon());
		// Index 2 of the hero's stats is attack, kept so it can be compared after equipping.
		short damage = ((short[]) Emulator.get(Emulator.hero(), "stats"))[2];
		Thread.sleep(400);
		// menu, equipment, the weapon cell below the backpack, the sword
		Emulator.menuKey(Emulator.SOFT_LEFT, 0);
		Emulator.menuKey(Emulator.FIRE, 3);
		Emulator.keys(Emulator.DOWN);
		Emulator.menuKey(Emulator.FIRE, 4);
		Emulator.menuKey(Emulator.FIRE, 3);
		assertTrue(Emulator.waitFor(2000, () -> weapon() != null && "Меч".equals(Emulator.get(weapon(), "name"))));
		// the sword's damage is added to the hero's own in battle, not to the hero's stats
		assertEquals(damage, ((short[]) Emulator.get(Emulator.hero(), "stats"))[2]);
		assertEquals(4, ((short[]) Emulator.get(weapon(), "stats"))[2]);

		Emulator.closeMenus();
		Emulator.leaveWorld();
		assertTrue(Emulator.waitFor(5000, () -> "MainMenuScreen".equals(Emulator.screen())));
		Emulator.keys(Emulator.SOFT_RIGHT);
		assertTrue(Emulator.waitFor(3000, Emulator::inMainMenu));
		Thread.sleep(400);
		Emulator.keys(Emulator.DOWN, Emulator.FIRE);
		Emulator.waitForTextEntry();
		Emulator.keys(Emulator.FIRE);
		// The weapon is part of the wait because a GameScreen can show before the restored
		// equipment does.
		assertTrue(Emulator.waitFor(10000, () -> "GameScreen".equals(Emulator.screen()) && weapon() != null));
		assertEquals("Меч", Emulator.get(weapon(), "name"));
	}
}
