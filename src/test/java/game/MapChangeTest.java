package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapChangeTest {
	@Test
	public void walkingIntoTheExitLoadsTheForestWithItsActors() throws Exception {
		Emulator.enterWorld();
		// Fourteen steps east from the start reach the exit to map 1.
		int[] east = new int[14];
		java.util.Arrays.fill(east, Emulator.RIGHT);
		Emulator.walk(east);
		// On failure the message gives the hero's tile and the screen.
		assertTrue(Emulator.tile(Emulator.hero()) + " " + Emulator.screen(), Emulator.waitFor(5000, () -> Integer.valueOf(1).equals(Emulator.get(Emulator.type("unnamed.TileMapPathfinder"), "loadedMapId"))));
		assertTrue(Emulator.waitFor(3000, () -> Emulator.actor("Стражник") != null));
		assertNull(Emulator.actor("Старейшина"));
		assertNotNull(Emulator.actor("Кабан"));
		assertEquals("2,6", Emulator.tile(Emulator.hero()));

		// a renderer of the forest with its view at the map's corner draws the forest, though the
		// buffer holds the village; given overlays, a tile's scroll right and back queues each once
		// (the game is paused so that it does not draw into the same buffer meanwhile)
		Object engine = Emulator.get(Emulator.midlet(), "engine");
		BattleRulesTest.set(engine, "paused", true);
		// 200 ms lets a paint already running finish before the buffer is used here.
		Thread.sleep(200);
		Object renderer = Emulator.type("unnamed.TileMapRenderer").getConstructor().newInstance();
		Graphics g = Image.createImage(176, 208).getGraphics();
		try {
			BattleRulesTest.invoke(renderer, "paint", g);
			assertEquals(false, Emulator.get(renderer, "fullRedraw"));
			int[] tiles = ((int[]) Emulator.get(renderer, "uniqueTiles")).clone();
			for (int i = 0; i < tiles.length; i++) tiles[i] &= 0xffff00;
			BattleRulesTest.set(renderer, "uniqueTiles", tiles);
			BattleRulesTest.set(renderer, "fullRedraw", true);
			BattleRulesTest.invoke(renderer, "paint", g);
			BattleRulesTest.invoke(renderer, "drawSprites", g);
			// The queue after one full draw is the count every later draw must keep.
			int queued = ((java.util.Vector<?>) Emulator.get(renderer, "sprites")).size();
			// Three scrolls one tile (16 px) right and back; a sprite queued again on each pass
			// would grow the vector.
			for (int turn = 0; turn < 3; turn++) {
				for (int x : new int[] {16, 0}) {
					BattleRulesTest.set(renderer, "x", x);
					BattleRulesTest.invoke(renderer, "paint", g);
					BattleRulesTest.invoke(renderer, "drawSprites", g);
				}
			}
			assertEquals(queued, ((java.util.Vector<?>) Emulator.get(renderer, "sprites")).size());
		} finally {
			// In finally, so a failed assert does not leave the game paused for later tests.
			BattleRulesTest.set(engine, "paused", false);
		}
	}
}
