/*
 * Tries the hero's item rules directly: equipping, use checks, the save blob and the sell list.
 * The methods are called by reflection on one hero shared by every test. A single @BeforeClass
 * entry fills the static server and hero fields. Items are built in memory by item() instead of
 * coming from the game. Each test that changes the hero puts back what it changed, such as the
 * held weapon, the hint flags or an added item, so the other tests start from the same state.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.GameServer;

/** The rules items, equipment and saving rest on, tried on the hero of a warrior in the world. */
public class ItemRulesTest {
	static GameServer server;
	static Object hero;

	@BeforeClass
	public static void enter() throws Exception {
		server = Emulator.enterWorld();
		Emulator.noHints();
		hero = Emulator.hero();
	}

	/**
	 * Builds an Item with its no-argument constructor and sets fields by name. Only one of the ten
	 * stats is non-zero: item(2001, "Шапка", 14, 1, 15, 0, 10) gives stats[0] = 10 and count 1.
	 */
	static Object item(int id, String name, int type, int level, int price, int stat, int value) throws Exception {
		Object item = Emulator.type("unnamed.Item").getDeclaredConstructor().newInstance();
		short[] stats = new short[10];
		stats[stat] = (short) value;
		Object[][] fields = {{"itemId", id}, {"name", name}, {"type", (short) type}, {"level", (byte) level}, {"price", price},
				{"count", 1}, {"stats", stats}};
		for (Object[] f : fields) BattleRulesTest.set(item, (String) f[0], f[1]);
		return item;
	}

	/**
	 * These are the hero's current stats with equipment included, unlike baseStats.
	 */
	static short stat(int i) throws Exception {
		return ((short[]) Emulator.get(hero, "stats"))[i];
	}

	static String text(int id) throws Exception {
		return (String) Emulator.call("unnamed.ResourceManager", "getText", id);
	}

	@Test
	public void equipmentAddsItsStatsAndHealthKeepsItsShareOfTheMaximum() throws Exception {
		short max = stat(0);
		// Health is set to half so that the share can be traced: with max 100 and hp 50, the cap
		// makes 110 and 55, and taking it off gives back 100 and 50.
		BattleRulesTest.set(hero, "hp", (short) (max / 2));
		Object cap = item(2001, "Шапка", 14, 1, 15, 0, 10);
		// a cap goes on the head (slot 1), not in the hands (slot 3)
		assertEquals((byte) 0, BattleRulesTest.invoke(hero, "equipItem", 3, cap));
		assertEquals((byte) 1, BattleRulesTest.invoke(hero, "equipItem", 1, cap));
		assertEquals(max + 10, stat(0));
		assertEquals((max + 10) / 2, (short) Emulator.get(hero, "hp"));
		assertEquals((byte) -1, BattleRulesTest.invoke(hero, "equipItem", 1, null));
		assertEquals(max, stat(0));
		assertEquals(max / 2, (short) Emulator.get(hero, "hp"));
		// attack and its period (stats 2 and 3) are the weapon's own, added in battle, not the hero's
		Object held = ((Object[]) Emulator.get(hero, "equipped"))[3];
		Object blade = item(2007, "Клинок", 0, 1, 30, 2, 4);
		((short[]) Emulator.get(blade, "stats"))[3] = 200;
		assertEquals((byte) 1, BattleRulesTest.invoke(hero, "equipItem", 3, blade));
		short[] base = (short[]) Emulator.get(hero, "baseStats");
		assertEquals(base[2], stat(2));
		assertEquals(base[3], stat(3));
		BattleRulesTest.invoke(hero, "equipItem", 3, held);
	}

	@Test
	public void itemsAskForTheirLevelAndClass() throws Exception {
		Object sword = item(2002, "Клинок", 0, 1, 30, 2, 4);
		assertTrue((Boolean) BattleRulesTest.invoke(hero, "canUseItem", sword));
		// An item the hero can use still has a reason text, which is text 121.
		assertEquals(text(121), BattleRulesTest.invoke(hero, "getUseBlockReason", sword));
		Object heavy = item(2003, "Секира", 0, 3, 90, 2, 9);
		assertFalse((Boolean) BattleRulesTest.invoke(hero, "canUseItem", heavy));
		// A level block appends the required level to text 119, so the result is that text
		// followed by "3".
		assertEquals(text(119) + 3, BattleRulesTest.invoke(hero, "getUseBlockReason", heavy));
		// a staff (type 3) is for casters, whom magic (skill 28) has promoted
		Object staff = item(2004, "Жезл", 3, 1, 30, 2, 3);
		assertFalse((Boolean) BattleRulesTest.invoke(hero, "canUseItem", staff));
		assertEquals(text(122), BattleRulesTest.invoke(hero, "getUseBlockReason", staff));
		// a drink that restores nothing is of no use
		Object water = item(2005, "Вода", 8, 1, 1, 5, 1);
		assertFalse((Boolean) BattleRulesTest.invoke(hero, "canUseItem", water));
		assertEquals(text(125), BattleRulesTest.invoke(hero, "getUseBlockReason", water));
	}

	@Test
	public void theSaveBlobBringsBackEquipmentHotkeysAndHintsAndGoesToTheServer() throws Exception {
		// The blob has 8 ints of equipped item ids, one boolean, 10 shorts of hotkeys and an int
		// of hint-flag bits, 57 bytes in all.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream blob = new DataOutputStream(bytes);
		for (int slot = 0; slot < 8; slot++) blob.writeInt(slot == 3 ? 1001 : 0);
		blob.writeBoolean(true);
		for (int key = 0; key < 10; key++) blob.writeShort(key == 7 ? 13 : 0);
		blob.writeInt(1 | 4);
		BattleRulesTest.invoke(hero, "applySaveBlob", (Object) bytes.toByteArray());
		assertEquals("Меч", Emulator.get(((Object[]) Emulator.get(hero, "equipped"))[3], "name"));
		assertEquals(13, ((short[]) Emulator.get(hero, "hotkeys"))[7]);
		boolean[] flags = (boolean[]) Emulator.get(Emulator.type("unnamed.Hero"), "unlockedFlags");
		assertTrue(flags[0] && !flags[1] && flags[2] && !flags[3]);
		// restore (event 34) reads record 6 back and sends it on: the stand-in keeps the same bytes
		BattleRulesTest.invoke(hero, "restore");
		Object account = QuestTest.account(server, null);
		// The account must hold exactly the bytes written, and the wait covers the trip to the
		// server.
		assertTrue(Emulator.waitFor(2000, () -> java.util.Arrays.equals(bytes.toByteArray(), (byte[]) Emulator.get(account, "save"))));
		// Turns flags 1 and 3 back on, which the blob cleared, so later tests on this hero see no
		// hints.
		java.util.Arrays.fill(flags, true);
	}

	@Test
	public void sellingOffersAThirdOfThePriceAndLeavesOutWhatFetchesNothing() throws Exception {
		java.util.Vector<Object> items = (java.util.Vector<Object>) Emulator.get(hero, "items");
		Object pebble = item(2006, "Камешек", 8, 1, 2, 0, 1);
		items.addElement(pebble);
		// The hand is emptied so that the sword can appear among the rows for sale.
		BattleRulesTest.invoke(hero, "equipItem", 3, null);
		java.util.List<String> rows = sellRows();
		assertTrue(rows.toString(), rows.contains("Зелье (2): $3"));
		assertTrue(rows.toString(), rows.contains("Меч: $10"));
		// A third of the pebble's price of 2 is 0 in integer division, so its row is left out.
		assertFalse(rows.toString(), rows.toString().contains("Камешек"));
		// An index one past the last row has no item behind it.
		assertNull(BattleRulesTest.invoke(hero, "getListItem", rows.size()));
		// the one sword (the first thing the hero got), in the hand, is not for sale
		BattleRulesTest.invoke(hero, "equipItem", 3, ((java.util.Vector<?>) Emulator.get(hero, "items")).elementAt(0));
		assertFalse(sellRows().contains("Меч: $10"));
		items.removeElement(pebble);
		// with the price column (mode 3) a row whose '$' comes first is kept whole
		Object list = Emulator.type("unnamed.SelectList").getConstructor(int.class, int.class, int.class, boolean.class)
				.newInstance(176, 208, 6, true);
		list.getClass().getMethod("setMode", byte.class).invoke(list, (byte) 3);
		BattleRulesTest.invoke(list, "addText", "$5");
		assertEquals("$5", Emulator.get(((java.util.Vector<?>) Emulator.get(list, "items")).elementAt(0), "text"));
	}

	/**
	 * Fills a new SelectList with the hero's sellable items, the true argument, and returns the
	 * text of each row in list order.
	 */
	static java.util.List<String> sellRows() throws Exception {
		Object list = Emulator.type("unnamed.SelectList").getConstructor(int.class, int.class, int.class, boolean.class)
				.newInstance(176, 208, 6, true);
		BattleRulesTest.invoke(hero, "collectUsableItems", list, true);
		java.util.List<String> rows = new java.util.ArrayList<String>();
		for (Object row : (java.util.Vector<?>) Emulator.get(list, "items")) rows.add((String) Emulator.get(row, "text"));
		return rows;
	}
}
