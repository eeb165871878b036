/*
 * Enters the world and checks that map 0 is loaded, the screen is ready, the hero stands at 5,8
 * and the elder and trader are present. It then walks him up to 5,4 and checks that a further step
 * up leaves him there.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest {
	@Test
	public void heroEntersMapZeroAndWalksUntilAWallStopsHim() throws Exception {
		Emulator.enterWorld();
		Object hero = Emulator.hero();
		// loadedMapId is a static field of TileMapPathfinder, so it is read from the type rather
		// than an instance.
		assertEquals(0, Emulator.get(Emulator.type("unnamed.TileMapPathfinder"), "loadedMapId"));
		assertTrue((Boolean) Emulator.get(Emulator.midlet(), "engine.mainScreen.ready"));
		assertEquals("5,8", Emulator.tile(hero));
		assertNotNull(Emulator.actor("Старейшина"));
		assertNotNull(Emulator.actor("Торговец"));
		Emulator.walk(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP);
		assertEquals("5,4", Emulator.tile(hero));
		// the tile above is a wall
		Emulator.walk(Emulator.UP);
		// The pause gives a step that was taken time to finish, so an unchanged tile shows the
		// wall stopped him.
		Thread.sleep(500);
		assertEquals("5,4", Emulator.tile(hero));
	}
}
