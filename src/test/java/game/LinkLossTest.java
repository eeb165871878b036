package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LinkLossTest {
	@Test
	public void aLostLinkBringsBackTheMenuWithItsNotice() throws Exception {
		Emulator.enterWorld().stop();
		assertTrue(Emulator.waitFor(5000, () -> "MainMenuScreen".equals(Emulator.screen()) && Emulator.menu("state").equals(8)));
		String[] lines = (String[]) Emulator.menu("messageLines");
		assertEquals(Emulator.call("unnamed.ResourceManager", "getText", 24), lines[1]);
		assertEquals(Emulator.call("unnamed.ResourceManager", "getText", 25), lines[2]);
	}
}
