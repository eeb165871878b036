package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Chat between the hero "мд" and a second player "гость", both on the start tile. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
	/**
	 * Shared by every test: the tests run in the order of their letter prefixes, so e runs after d
	 * even though it is declared earlier, and each test relies on the world the previous ones
	 * left.
	 */
	static Player guest;

	@BeforeClass
	public static void twoPlayers() throws Exception {
		Emulator.enterWorld();
		guest = new Player("гость");
		// The guest must show up in the hero's world before anything is sent to it.
		assertTrue(Emulator.waitFor(5000, () -> Emulator.actor("гость") != null));
		Emulator.noHints();
	}

	static boolean textMode() throws Exception {
		// Unboxing throws NullPointerException if the field is null, and waitFor reads that as not
		// yet.
		return (Boolean) Emulator.get(Emulator.midlet(), "engine.mainScreen.textMode");
	}

	/** Opens the text input with key 0, types one letter a key and sends it with the left soft key (fire completes a word). */
	static void send(int... letterKeys) throws Exception {
		// The 400 ms pause is longer than the 300 ms repeat window, so key 0 is not taken for a
		// repeat.
		Emulator.closeMessages();
		Thread.sleep(400);
		Emulator.keys('0');
		assertTrue(Emulator.waitFor(2000, ChatTest::textMode));
		Emulator.keys(letterKeys);
		// the key 5 counts as a confirm, which holds off the next key for 600 ms
		Thread.sleep(300);
		Emulator.keys(Emulator.SOFT_LEFT);
	}

	@Test
	public void a_publicChatIsABubbleForOthersAndForTheSender() throws Exception {
		send('6', '9');
		// One press each of keys 6 and 9 gives their first letters, "р" and "ь".
		assertTrue(Emulator.waitFor(3000, () -> guest.received(11, "рь")));
		assertEquals("рь", Emulator.get(Emulator.hero(), "label"));
		guest.say("здравствуй");
		assertTrue(Emulator.waitFor(3000, () -> "здравствуй".equals(Emulator.get(Emulator.actor("гость"), "label"))));
	}

	@Test
	public void b_privateMessagesReachOnlyTheirPlayer() throws Exception {
		guest.whisper("мд", "тайна");
		assertTrue(Emulator.waitFor(3000, () -> "гость: тайна".equals(Emulator.get(Emulator.midlet(), "engine.mainScreen.message"))));
		// fire beside another player opens a message to that player
		Emulator.closeMessages();
		Thread.sleep(400);
		Emulator.keys(Emulator.FIRE);
		assertTrue(Emulator.waitFor(2000, ChatTest::textMode));
		assertEquals("гость", Emulator.get(Emulator.midlet(), "engine.mainScreen.speaker"));
		Emulator.keys('3', '5');
		Thread.sleep(300);
		Emulator.keys(Emulator.SOFT_LEFT);
		// Keys 3 and 5 give "д" and "м", the letters of the hero's name in reverse order.
		assertTrue(Emulator.waitFor(3000, () -> guest.received(12, "дм")));
		guest.whisper("никто", "эй");
	}

	@Test
	public void c_emotesAreSentAndShownAsIcons() throws Exception {
		Emulator.closeMessages();
		Thread.sleep(400);
		// key 1 opens the emote grid, and key 3 sends its third emote once the grid is up
		assertTrue("the emote grid", Emulator.keyUntil('1', () -> Integer.valueOf(1).equals(Emulator.get(Emulator.midlet(), "engine.mainScreen.emoteMode"))));
		Emulator.keys('3');
		// The third emote of the grid shows as the label ":)2".
		assertTrue(Emulator.waitFor(2000, () -> ":)2".equals(Emulator.get(Emulator.hero(), "label"))));
		assertTrue(Emulator.waitFor(3000, () -> guest.received(11, ":)2")));
	}

	@Test
	public void e_chatModeKeepsALogOfWhatIsSaid() throws Exception {
		Emulator.closeMessages();
		Thread.sleep(400);
		// the world menu's sixth row turns chat mode on
		Emulator.menuKey(Emulator.SOFT_LEFT, 0);
		Emulator.step(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
		assertTrue(Emulator.waitFor(2000, () -> (Boolean) Emulator.get(Emulator.midlet(), "engine.mainScreen.chatMode")));
		guest.say("кто тут");
		assertTrue(Emulator.waitFor(3000, () -> logHas("кто тут")));
	}

	@Test
	public void d_inputCompletesSplitsARecipientAndIsCapped() throws Exception {
		Emulator.closeMessages();
		Thread.sleep(400);
		Emulator.keys('0');
		assertTrue(Emulator.waitFor(2000, ChatTest::textMode));
		// "п" is the fourth letter of key 5, "р" the first of key 6: a phrase starts so
		Emulator.keys('5', '5', '5', '5', '6');
		// Four presses of key 5 cycle to its fourth letter. Key 6 then starts a new letter.
		assertEquals("пр", Emulator.get(Emulator.midlet(), "engine.mainScreen.typedText"));
		// The preview completes the typed "пр" to a stored phrase.
		assertEquals("привет всем!", Emulator.get(Emulator.midlet(), "engine.mainScreen.preview"));
		// "д", then ":" (the sixth sign of key 1), then "а": a message to "д"
		Emulator.keys(-8, -8);
		Thread.sleep(1100);
		// Key 3 gives "д", six presses of key 1 give ":", and key 2 gives "а". The text before ":"
		// becomes the speaker.
		Emulator.keys('3', '1', '1', '1', '1', '1', '1', '2');
		assertEquals("д", Emulator.get(Emulator.midlet(), "engine.mainScreen.speaker"));
		assertEquals("а", Emulator.get(Emulator.midlet(), "engine.mainScreen.typedText"));
		// the input takes no letter past 61
		StringBuilder long61 = new StringBuilder();
		while (long61.length() < 61) long61.append('а');
		Object screen = Emulator.get(Emulator.midlet(), "engine.mainScreen");
		// typedText is declared in the superclass, and getDeclaredField does not search
		// superclasses.
		java.lang.reflect.Field typed = screen.getClass().getSuperclass().getDeclaredField("typedText");
		// The 61 letters are set directly instead of typing them.
		typed.set(screen, long61.toString());
		Thread.sleep(1100);
		Emulator.keys('3');
		// The extra key leaves the length at 61.
		assertEquals(61, ((String) typed.get(screen)).length());
		Emulator.keys(Emulator.SOFT_RIGHT);
		assertTrue(Emulator.waitFor(2000, () -> !textMode()));
	}

	static boolean logHas(String text) throws Exception {
		Object box = Emulator.get(Emulator.midlet(), "engine.mainScreen.textBox");
		if (box == null) return false;
		// The loop runs over a copy of the items, as actor() does.
		for (Object item : ((java.util.Vector<?>) Emulator.get(box, "items")).toArray()) if (text.equals(Emulator.get(item, "text"))) return true;
		return false;
	}
}
