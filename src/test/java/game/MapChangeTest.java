package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapChangeTest {
	@Test
	public void walkingIntoTheExitLoadsTheForestWithItsActors() throws Exception {
		Emulator.enterWorld();
		int[] east = new int[14];
		java.util.Arrays.fill(east, Emulator.RIGHT);
		Emulator.walk(east);
		assertTrue(Emulator.tile(Emulator.hero()) + " " + Emulator.screen(), Emulator.waitFor(5000, () -> Integer.valueOf(1).equals(Emulator.get(Emulator.type("unnamed.TileMapPathfinder"), "loadedMapId"))));
		assertTrue(Emulator.waitFor(3000, () -> Emulator.actor("Стражник") != null));
		assertNull(Emulator.actor("Старейшина"));
		assertNotNull(Emulator.actor("Кабан"));
		assertEquals("2,6", Emulator.tile(Emulator.hero()));
	}
}
