package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuestTest {
	@Test
	public void theElderGivesHisQuestAndTellsWhatIsLeft() throws Exception {
		Emulator.enterWorld();
		Emulator.noHints();
		// to (4,2), beside the elder at (3,2)
		Emulator.walk(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT,
				Emulator.UP, Emulator.UP, Emulator.LEFT, Emulator.LEFT, Emulator.LEFT, Emulator.LEFT);
		assertEquals("4,2", Emulator.tile(Emulator.hero()));
		Thread.sleep(400);
		Emulator.keys(Emulator.FIRE);
		assertTrue(Emulator.waitFor(3000, () -> ((java.util.Vector<?>) Emulator.get(Emulator.midlet(), "engine.mainScreen.inventoryIds")) != null
				&& ((java.util.Vector<?>) Emulator.get(Emulator.midlet(), "engine.mainScreen.inventoryIds")).contains(1)));
		// the quest's text opens by itself
		assertTrue(Emulator.waitFor(2000, () -> WorldMenuTest.topType() == 14 || WorldMenuTest.topType() == 15));
		Emulator.closeMessages();
		Thread.sleep(400);
		Emulator.keys(Emulator.FIRE);
		assertTrue(Emulator.waitFor(3000, () -> WorldMenuTest.topType() == 13));
	}
}
