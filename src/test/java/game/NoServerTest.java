package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NoServerTest {
	@Test
	public void withTheServerDownLoginShowsTheNoConnectionDialog() throws Exception {
		Emulator.startToMenu();
		Emulator.register("53", '2');
		assertTrue(Emulator.waitFor(5000, () -> Emulator.menu("state").equals(8)));
		assertEquals("Нет связи с сервером", ((String[]) Emulator.menu("messageLines"))[1]);
		// an image neither in the jar nor to be had from the server measures 0, no crash
		assertEquals(0, Emulator.call("unnamed.ResourceManager", "getImageWidth", 3));
	}
}
