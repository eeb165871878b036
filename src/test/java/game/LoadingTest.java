package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;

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
		// Loading must be complete and not in the middle of a reconnect.
		assertTrue((Boolean) resources.getMethod("isDone").invoke(null));
		assertFalse((Boolean) Emulator.get(resources, "reconnecting"));
		// The main menu panel holds six rows.
		assertEquals(6, ((Vector<?>) Emulator.get(Emulator.midlet(), "engine.loadingScreen.menuPanel.items")).size());
		assertEquals("Новый герой", resources.getMethod("getText", int.class).invoke(null, 85));
		// a table or frame number equal to the count is past the end: -1 and 0, no crash
		assertEquals(-1, Emulator.call("unnamed.ResourceManager", "getTableValue", ((short[][]) Emulator.get(resources, "frameTables")).length, 0));
		assertEquals(0, Emulator.call("unnamed.ResourceManager", "getFrameWidth", ((long[]) Emulator.get(resources, "frameData")).length));
		// a glyph page with no palette (truecolor) loads as it is
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// ImageIO writes TYPE_INT_RGB as an RGB truecolor PNG, which has no palette chunk.
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		// One colour pair is given to recolor, yet with no palette there is nothing to swap, and
		// an image must still come back.
		assertNotNull(Emulator.call("unnamed.PngRecolor", "loadRecolored", new ByteArrayInputStream(png.toByteArray()), new int[] {0xFFFFFF}, new int[] {0xFF0000}));
	}
}
