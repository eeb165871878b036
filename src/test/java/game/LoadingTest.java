package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class LoadingTest {
	@Test
	public void introLoadsEveryFileFromTheJarAndReachesTheMainMenu() throws Exception {
		Emulator.start();
		Class<?> resources = Emulator.type("unnamed.ResourceManager");
		// The first run shows its one-line notice; the right soft key closes it.
		assertTrue(Emulator.waitFor(15000, () -> Integer.valueOf(8).equals(Emulator.get(Emulator.midlet(), "engine.loadingScreen.state"))));
		Emulator.press(Emulator.SOFT_RIGHT);
		assertTrue(Emulator.waitFor(5000, () -> Integer.valueOf(2).equals(Emulator.get(Emulator.midlet(), "engine.loadingScreen.state"))));
		assertTrue((Boolean) resources.getMethod("isDone").invoke(null));
		assertFalse((Boolean) Emulator.get(resources, "reconnecting"));
		assertEquals(6, ((Vector<?>) Emulator.get(Emulator.midlet(), "engine.loadingScreen.menuPanel.items")).size());
		assertEquals("Новый герой", resources.getMethod("getText", int.class).invoke(null, 85));
	}
}
