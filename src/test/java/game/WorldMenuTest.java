package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldMenuTest {
	static int topType() throws Exception {
		int top = (Integer) Emulator.get(Emulator.midlet(), "engine.mainScreen.stackTop");
		// stackTop counts the open menus, and the top one is at index top - 1. With none open, the
		// result is -1.
		return top == 0 ? -1 : ((int[]) Emulator.get(Emulator.midlet(), "engine.mainScreen.stackTypes"))[top - 1];
	}

	/** The menu on top, or null. */
	static Object top() throws Exception {
		int top = (Integer) Emulator.get(Emulator.midlet(), "engine.mainScreen.stackTop");
		return top == 0 ? null : ((Object[]) Emulator.get(Emulator.midlet(), "engine.mainScreen.stack"))[top - 1];
	}

	/** The text of row i of the menu on top. */
	static String row(int i) throws Exception {
		return (String) Emulator.get(((java.util.Vector<?>) Emulator.get(top(), "items")).elementAt(i), "text");
	}

	@Test
	public void theMenuKeyOpensTheWorldMenuAndItsRowsOpen() throws Exception {
		Emulator.enterWorld();
		Emulator.closeMessages();
		Thread.sleep(400);
		Emulator.keys(Emulator.SOFT_LEFT);
		assertTrue(Emulator.waitFor(2000, () -> topType() == 0));
		Object menu = ((Object[]) Emulator.get(Emulator.midlet(), "engine.mainScreen.stack"))[0];
		// The world menu has seven rows.
		assertEquals(7, ((java.util.Vector<?>) Emulator.get(menu, "items")).size());
		// the second row shows the hero's status; the game takes no key for 600 ms after a confirm
		Thread.sleep(300);
		Emulator.step(Emulator.DOWN, Emulator.FIRE);
		assertTrue(Emulator.waitFor(2000, () -> topType() == 5));

		// with no menu open, a gold update and an item text that opened on its own and is closed
		// throw nothing
		Emulator.closeMenus();
		Emulator.noHints();
		Object screen = Emulator.get(Emulator.midlet(), "engine.mainScreen");
		// Gold event 21 carries the hero's current gold, so only the handling with no menu open is
		// tested.
		Object gold = Emulator.type("unnamed.EventCommand").getConstructor(byte.class).newInstance((byte) 21);
		BattleRulesTest.set(gold, "counter", Emulator.get(Emulator.hero(), "gold"));
		BattleRulesTest.set(gold, "enabled", true);
		BattleRulesTest.invoke(screen, "handleEvent", gold);
		Object text = Emulator.type("unnamed.SelectList").getConstructor(int.class, int.class, int.class, boolean.class)
				.newInstance(176, 208, 6, false);
		// Type 14 is pushed and then popped, so the stack must be empty again.
		BattleRulesTest.invoke(screen, "pushMenu", text, 14);
		BattleRulesTest.invoke(screen, "popMenu");
		assertEquals(-1, topType());
	}
}
