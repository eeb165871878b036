/*
 * Checks the walkability and pathfinding rules of map 0 through reflection, once the hero has
 * entered the world. The class setup runs once and stores the live map object, and the path helper
 * calls findPath on that object. The walkable helper instead goes to TileMapPathfinder's static
 * isWalkable.
 */
package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of map 0 that walking and chasing rest on. */
public class PathTest {
	/**
	 * Set by enterTheWorld before any test runs; path calls findPath on it.
	 */
	static Object map;

	@BeforeClass
	public static void enterTheWorld() throws Exception {
		Emulator.enterWorld();
		map = Emulator.get(Emulator.midlet(), "engine.mainScreen.map");
	}

	static boolean walkable(int x, int y) throws Exception {
		return (Boolean) Emulator.type("unnamed.TileMapPathfinder").getMethod("isWalkable", short.class, short.class)
				.invoke(null, (short) x, (short) y);
	}

	static Vector<?> path(int fromX, int fromY, int toX, int toY) throws Exception {
		Vector<Object> path = new Vector<Object>();
		// Passes 50 as findPath's int argument and lets it fill the vector; a false result is
		// returned as null.
		boolean found = (Boolean) map.getClass().getMethod("findPath", short.class, short.class, short.class, short.class, int.class, Vector.class)
				.invoke(map, (short) fromX, (short) fromY, (short) toX, (short) toY, 50, path);
		return found ? path : null;
	}

	@Test
	public void wallsBlockAndFloorAndPathDoNot() throws Exception {
		assertFalse(walkable(4, 4));
		assertFalse(walkable(0, 0));
		assertTrue(walkable(5, 5));
		assertTrue(walkable(11, 5));
		// Coordinates off the map, -1 here and 20 below, are reported as not walkable instead of
		// failing.
		assertFalse(walkable(-1, 5));
		assertFalse(walkable(20, 5));
	}

	@Test
	public void aPathGoesAroundTheWall() throws Exception {
		// (6,3) is a wall between (6,2) and (6,4)
		Vector<?> path = path(6, 2, 6, 4);
		// At least 6 steps are needed because the straight way past the wall at (6,3) is blocked;
		// every step must also be walkable.
		assertTrue(path != null && path.size() >= 6);
		for (Object step : path) {
			assertTrue(walkable((Short) Emulator.get(step, "gridX"), (Short) Emulator.get(step, "gridY")));
		}
	}

	@Test
	public void noPathLeadsIntoAWall() throws Exception {
		// A wall as the goal yields no path at all.
		assertTrue(path(6, 2, 6, 3) == null);
	}
}
