package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a fight rests on, tried on the units of one battle held still. */
public class BattleRulesTest {
	/**
	 * Shared by every test. Each test restores what it changes, so the order of the tests does not
	 * matter.
	 */
	static Object battle, hero, wolf;

	@BeforeClass
	public static void holdABattle() throws Exception {
		BattleTest.startBattle();
		battle = BattleTest.battle();
		hero = BattleTest.unit(0);
		wolf = BattleTest.unit(1);
		// without the enemy's stats the battle logic waits; the tests move the units themselves
		set(battle, "ready", false);
		// a paused game draws no frame, so the tests draw with the game's images alone
		set(Emulator.get(Emulator.midlet(), "engine"), "paused", true);
		// Gives the game loop time to take in the changes.
		Thread.sleep(200);
	}

	/**
	 * Takes the first declared method with that name and argument count; a Class argument means a
	 * static call. Inherited methods are not searched.
	 */
	static Object invoke(Object on, String name, Object... args) throws Exception {
		Class<?> type = on instanceof Class ? (Class<?>) on : on.getClass();
		for (Method m : type.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(on instanceof Class ? null : on, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Walks up the superclasses. An unknown name fails with a NullPointerException once the walk
	 * passes Object.
	 */
	static void set(Object on, String name, Object value) throws Exception {
		Class<?> type = on.getClass();
		Field field = null;
		for (Class<?> c = type; field == null; c = c.getSuperclass()) {
			try {
				field = c.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
			}
		}
		field.setAccessible(true);
		field.set(on, value);
	}

	/**
	 * Replaces the static skill table for the rest of the run.
	 */
	static void table(short[]... rows) throws Exception {
		Field field = Emulator.type("unnamed.EventCommand").getDeclaredField("skillTable");
		field.set(null, rows);
	}

	@Test
	public void levelTableRowsGiveBasePlusStepTimesLevel() throws Exception {
		// the row of skill 15 (key 4): x 10+3/level, y 0, charge 5+1/level, cost 2, rest 30
		table(new short[] {4, 10, 3, 0, 0, 5, 1, 2, 0, 30, 0});
		// At level 2: x = 10 + 3 * 2 = 16 and charge = 5 + 1 * 2 = 7.
		Object row = Emulator.call("unnamed.EventCommand", "lookupSkill", (short) 15, (byte) 2);
		assertEquals((short) 16, Emulator.get(row, "x"));
		assertEquals((short) 7, Emulator.get(row, "minY"));
		assertEquals((short) 30, Emulator.get(row, "range"));
		// Skill 16 has no row, so the lookup gives null.
		assertNull(Emulator.call("unnamed.EventCommand", "lookupSkill", (short) 16, (byte) 2));
		// the wolf charges skill 15 for its level's time; a flying role only 150 ms
		set(wolf, "level", (byte) 1);
		Object battleHero = Emulator.get(battle, "hero");
		assertEquals(600, invoke(wolf, "getChargeTime", (short) 15, battleHero));
		set(wolf, "role", (byte) 9);
		assertEquals(150, invoke(wolf, "getChargeTime", (short) 15, battleHero));
		set(wolf, "role", (byte) 0);
	}

	@Test
	public void aShieldAbsorbsHitsAndABlockFacingTheAttackerLessensThem() throws Exception {
		Class<?> unit = Emulator.type("unnamed.BattleUnit");
		// two levels below the attacker the defender never dodges
		set(hero, "level", (byte) 3);
		set(wolf, "level", (byte) 5);
		set(hero, "absorbShield", (byte) 10);
		// A 6-point hit is fully absorbed, leaving 10 - 6 = 4; a 25-point hit then loses those 4
		// and deals 21.
		assertEquals(0, invoke(unit, "computeHitDamage", battle, wolf, hero, 6));
		assertEquals((byte) 4, Emulator.get(hero, "absorbShield"));
		assertEquals(21, invoke(unit, "computeHitDamage", battle, wolf, hero, 25));
		assertEquals((byte) 0, Emulator.get(hero, "absorbShield"));
		// blocking (action 1) toward the wolf takes off the block percentage, stat 5
		short[] stats = ((short[]) Emulator.get(hero, "baseStats")).clone();
		stats[5] = 25;
		set(hero, "baseStats", stats);
		set(hero, "currentAction", (short) 1);
		set(hero, "facingLeft", Emulator.get(wolf, "position.tileX").equals(Emulator.get(hero, "position.tileX")) ? true
				: (Short) Emulator.get(wolf, "position.tileX") < (Short) Emulator.get(hero, "position.tileX"));
		// 20 less 25 percent is 15; facing away, the full 20 goes through.
		assertEquals((short) 15, invoke(hero, "applyHitEffects", (short) 20, wolf));
		set(hero, "facingLeft", !(Boolean) Emulator.get(hero, "facingLeft"));
		assertEquals((short) 20, invoke(hero, "applyHitEffects", (short) 20, wolf));
		set(hero, "currentAction", (short) 0);
	}

	@Test
	public void restsComeFromTheWeaponAndTheSkill() throws Exception {
		short[] stats = ((short[]) Emulator.get(hero, "baseStats")).clone();
		// a bare-handed swing rests for the hero's own attack period, never under half a second
		set(hero, "handItem", null);
		stats[3] = 800;
		set(hero, "baseStats", stats);
		set(hero, "currentAction", (short) 2);
		// A period of 100 is raised to the 500 ms floor.
		assertEquals(800, invoke(hero, "getActionDuration"));
		stats[3] = 100;
		assertEquals(500, invoke(hero, "getActionDuration"));
		// the rush rests for its range in tenths of a second
		set(hero, "currentAction", (short) 13);
		assertEquals(3000, invoke(hero, "getActionDuration"));
		set(hero, "currentAction", (short) 0);
	}

	@Test
	public void theResultReportsTheHelpersShareUnlessEndedEarly() throws Exception {
		Class<?> link = Emulator.type("unnamed.ConnectionOpener");
		Field output = link.getDeclaredField("output");
		output.setAccessible(true);
		// Keeps the live stream so the finally block can put it back; the records are captured in
		// memory meanwhile.
		Object server = output.get(null);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		try {
			output.set(null, new DataOutputStream(sent));
			set(hero, "damageDealt", 30);
			set(battle, "phase", 2);
			invoke(battle, "advancePhase");
			// the hero alone did all the damage: 100 percent, 85 of the share
			assertEquals("1 100 85", report(sent.toByteArray()));
			sent.reset();
			set(battle, "resultSent", false);
			set(battle, "phase", 5);
			invoke(battle, "advancePhase");
			assertEquals("1 0 0", report(sent.toByteArray()));
		} finally {
			output.set(null, server);
		}
	}

	@Test
	public void aHumanUnitThatDroppedItsTargetNudgesTheUnitItHits() throws Exception {
		// the wolf has hit before, so it has no target of its own; both face the same way
		Object target = Emulator.get(wolf, "target"), facing = Emulator.get(wolf, "facingLeft");
		short heroX = (Short) Emulator.get(hero, "position.tileX"), health = (Short) Emulator.get(hero, "health");
		short wolfX = (Short) Emulator.get(wolf, "position.tileX");
		try {
			set(wolf, "target", null);
			set(wolf, "role", 0);
			set(wolf, "facingLeft", Emulator.get(hero, "facingLeft"));
			invoke(wolf, "performAction", hero, 1, (short) 3);
			// The nudge is 4 tiles in the wolf's facing direction.
			int step = (Boolean) Emulator.get(wolf, "facingLeft") ? -4 : 4;
			assertEquals((short) (heroX + step), Emulator.get(hero, "position.tileX"));
		} finally {
			set(wolf, "target", target);
			set(wolf, "facingLeft", facing);
			set(Emulator.get(wolf, "position"), "tileX", wolfX);
			set(Emulator.get(hero, "position"), "tileX", heroX);
			set(hero, "health", health);
		}
	}

	@Test
	public void aStrongerDamageOverTimeReplacesAWeakerOneAndNotTheOtherWay() throws Exception {
		Object effects = Emulator.get(battle, "effects");
		// strengths 10, 30 and 5 over three ticks each, held negated as damage
		Object dot = invoke(effects, "addStackedEffect", (byte) 19, 0, 20, 3 << 8 | 10, hero, wolf, wolf, true);
		try {
			invoke(effects, "addStackedEffect", (byte) 19, 0, 20, 3 << 8 | 30, hero, wolf, wolf, true);
			assertEquals(-30, Emulator.get(dot, "strength"));
			invoke(effects, "addStackedEffect", (byte) 19, 0, 20, 3 << 8 | 5, hero, wolf, wolf, true);
			// The weaker 5 leaves the stronger -30 in place.
			assertEquals(-30, Emulator.get(dot, "strength"));
		} finally {
			((Vector<?>) Emulator.get(effects, "effects")).removeElement(dot);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void reflectGoesToTheEnemyAndChoosingTheOwnFormDropsTheTaunt() throws Exception {
		// skill 64 reflects 7; skill 74 is the hero's own form with taunt 9; the wolf stands as the hero's enemy
		Vector<Object> skills = (Vector<Object>) Emulator.get(battle, "hero.skills");
		Object reflect = skill(64, 7, 0), form = skill(74, (Short) Emulator.get(hero, "unitType"), 9);
		skills.addElement(reflect);
		skills.addElement(form);
		Object slot = Emulator.get(wolf, "slotIndex"), spawned = Emulator.get(battle, "spawned");
		Field output = Emulator.type("unnamed.ConnectionOpener").getDeclaredField("output");
		output.setAccessible(true);
		Object server = output.get(null);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		try {
			output.set(null, new DataOutputStream(sent));
			set(battle, "spawned", true);
			set(wolf, "slotIndex", -5 - (Integer) Emulator.get(hero, "slotIndex"));
			set(hero, "reflectDamage", (byte) 3);
			set(wolf, "reflectDamage", (byte) 0);
			set(hero, "currentAction", (short) 64);
			set(hero, "stateTimer", 1L);
			invoke(hero, "processPendingAction");
			assertEquals((byte) 7, Emulator.get(wolf, "reflectDamage"));
			// the record sent for it carries the enemy's reflect, last in its body
			DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(sent.toByteArray()));
			byte[] body;
			// Each record is a type byte, a short length and a body. Records are skipped until the
			// body names skill 64, and every one must be of type 6.
			do {
				assertEquals(6, in.readByte());
				body = new byte[in.readShort()];
				in.readFully(body);
			} while (body[1] != 64);
			assertEquals(7, body[body.length - 1]);
			set(hero, "currentAction", (short) 74);
			set(hero, "stateTimer", 1L);
			invoke(hero, "processPendingAction");
			assertEquals((byte) 0, Emulator.get(hero, "tauntLevel"));
		} finally {
			output.set(null, server);
			set(battle, "spawned", spawned);
			skills.removeElement(reflect);
			skills.removeElement(form);
			set(wolf, "slotIndex", slot);
			set(hero, "reflectDamage", (byte) 0);
			set(wolf, "reflectDamage", (byte) 0);
			set(hero, "tauntLevel", (byte) 0);
			set(wolf, "tauntLevel", (byte) 0);
			set(hero, "currentAction", (short) 0);
		}
	}

	/** A skill of the hero's list: id, x and y. */
	private static Object skill(int id, int x, int y) throws Exception {
		// kind holds id - 11; for example, skill 64 is stored as 53.
		Object skill = Emulator.type("unnamed.Location").newInstance();
		set(skill, "kind", (byte) (id - 11));
		set(skill, "x", (short) x);
		set(skill, "y", (short) y);
		return skill;
	}

	@Test
	public void regenerationTicksAgainTwoSecondsAfterTheLastTick() throws Exception {
		short[] stats = (short[]) Emulator.get(hero, "baseStats");
		set(hero, "healthRegen", (byte) 1);
		set(hero, "health", (short) (stats[0] - 5));
		set(hero, "regenTimer", 0L);
		invoke(hero, "updateTimers");
		short health = (Short) Emulator.get(hero, "health");
		// 2.1 seconds on
		set(hero, "regenTimer", (Long) Emulator.get(hero, "regenTimer") - 2100L);
		invoke(hero, "updateTimers");
		assertTrue((Short) Emulator.get(hero, "health") > health);
		set(hero, "health", stats[0]);
	}

	@Test
	public void textWithoutItsFontUsesTheDefaultOneAndATurnedRegionIsTallerThanWide() throws Exception {
		Class<?> font = Emulator.type("unnamed.BitmapFont");
		Object[] fonts = (Object[]) Emulator.get(font, "fonts");
		Object third = fonts[2];
		try {
			fonts[2] = null;
			assertEquals(Font.getDefaultFont().stringWidth("ab"), invoke(font, "measureWidthInFont", "ab", 2));
			invoke(font, "drawTextAt", Image.createImage(176, 20).getGraphics(), "ab", 2, 0, 0, 0);
		} finally {
			fonts[2] = third;
		}
		// red then blue, turned a quarter (code 5): red on top of blue
		Image turned = Image.createImage(4, 4);
		invoke(Emulator.type("unnamed.GraphicsUtil"), "drawTransformed", turned.getGraphics(),
				Image.createRGBImage(new int[] {0xFFFF0000, 0xFF0000FF}, 2, 1, false), 0, 0, 2, 1, 5, 0, 0);
		int[] rgb = new int[2];
		// Reads column 0, rows 0 and 1.
		turned.getRGB(rgb, 0, 1, 0, 0, 1, 2);
		assertEquals("ff0000 ff", Integer.toHexString(rgb[0] & 0xFFFFFF) + " " + Integer.toHexString(rgb[1] & 0xFFFFFF));
	}

	@Test
	public void paintedSoftKeysLeaveThePressAndASpriteMovesToTheEnd() throws Exception {
		// the world screen waits under the battle: a quick press outlives the painting of its soft keys
		Object world = Emulator.get(Emulator.midlet(), "engine.mainScreen");
		Class<?> canvas = Emulator.type("unnamed.BaseCanvas");
		set(world, "pressedKeys", 0x40);
		set(world, "releasedActionKeys", 0x40);
		canvas.getField("rightSoftKeyIcon").set(null, 0);
		canvas.getMethod("paintSoftkeys", Graphics.class).invoke(world, Image.createImage(176, 208).getGraphics());
		// The bit must survive the painting of the soft keys.
		assertEquals(0x40, canvas.getMethod("takePressedKeys").invoke(world));
		// a sprite of the group inserted at the group's size goes to its end
		Object group = Emulator.type("unnamed.WidgetGroup").getDeclaredConstructor().newInstance();
		invoke(group, "add", hero);
		invoke(group, "add", wolf);
		// Index 2 equals the group's size after the two adds.
		invoke(group, "insert", hero, 2);
		assertEquals(wolf, invoke(group, "get", 0));
		assertEquals(hero, invoke(group, "get", 1));
	}

	/** Variant, share and flags of the type 5 record after the type 6 one (kind 2). */
	private static String report(byte[] bytes) throws Exception {
		DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(bytes));
		assertEquals(6, in.readByte());
		// Skips the body of the type 6 record to reach the type 5 one.
		in.skipBytes(in.readShort());
		assertEquals(5, in.readByte());
		return in.readByte() + " " + in.readByte() + " " + in.readByte();
	}
}
