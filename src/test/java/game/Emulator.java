package game;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import standin.GameServer;

/**
 * Starts the game from its JAD in MicroEmulator inside this JVM, presses keys on the device and
 * reads the game's state. The emulator loads the game classes with its own class loader, so the
 * state is read by field name rather than through the classes themselves.
 */
public final class Emulator {
	/** Key codes of the emulated device. */
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/** Starts the game; its record stores are files in a folder of this JVM's own, kept across starts. */
	public static void start() throws Exception {
		start("target/Program.jad");
	}

	public static void start(String jad) throws Exception {
		// Only the first start in this JVM picks a folder. Later starts reuse it, so the record
		// stores persist. user.home is pointed at the same folder.
		if (System.getProperty("game.home") == null) {
			System.setProperty("game.home", Files.createTempDirectory("game").toString());
			System.setProperty("user.home", System.getProperty("game.home"));
		}
		// "--rms file" keeps the record stores as files.
		Headless.main(new String[] {"--rms", "file", jad});
	}

	/** A copy of the JAD beside the jar with one setting changed; returns its path. */
	public static String jadWith(String key, String value) throws Exception {
		File jad = new File("target/Program.jad"), copy = new File("target/" + key + ".jad");
		StringBuilder text = new StringBuilder();
		for (String line : Files.readAllLines(jad.toPath())) {
			// Only lines beginning with exactly key + ":" are replaced. With no such line the copy
			// is unchanged. The copy is named after the key, so a second call with the same key
			// overwrites it.
			text.append(line.startsWith(key + ":") ? key + ": " + value : line).append('\n');
		}
		Files.write(copy.toPath(), text.toString().getBytes("UTF-8"));
		return copy.getPath();
	}

	/** The text of a row of the main menu's panel, by its key. */
	public static String row(int key) throws Exception {
		for (Object item : (java.util.Vector<?>) menu("menuPanel.items")) {
			// The first row with that key wins; returns null when no row has it.
			if ((Integer) get(item, "key") == key) return (String) get(item, "text");
		}
		return null;
	}

	/** The stand-in server on the JAD's ports, serving the game's data folder. */
	public static GameServer startServer() throws Exception {
		// These ports must match the ones in the JAD.
		return new GameServer(7401, 7402, 7403, new File("src/main/resources"));
	}

	/** Presses the keys one after another, slowly enough that none is taken for a repeat. */
	public static void keys(int... keyCodes) throws InterruptedException {
		for (int keyCode : keyCodes) {
			press(keyCode);
			// 400 ms is more than the 300 ms in which a key counts as a repeat.
			Thread.sleep(400);
		}
	}

	/** Starts the game and waits for the main menu, closing the first run's notice. */
	public static void startToMenu() throws Exception {
		// The game is started only when no MIDlet is running or the launcher is still showing.
		if (midlet() == null || "Launcher".equals(midlet().getClass().getSimpleName())) start();
		// The result is ignored; the check below decides. State 8 is the first run's notice, which
		// soft right closes.
		waitFor(15000, () -> menu("state").equals(8) || inMainMenu());
		if (menu("state").equals(8)) press(SOFT_RIGHT);
		if (!waitFor(5000, () -> inMainMenu())) {
			throw new AssertionError("no main menu: state " + menu("state") + ", splash " + get(type("unnamed.MainMenuScreen"), "splashStartTime"));
		}
		// a key within 300 ms of the last one is taken for its repeat
		Thread.sleep(400);
	}

	/** The main menu is up with its six rows, for a whole frame (past the first run's check). */
	public static boolean inMainMenu() throws Exception {
		// previousState must also be 2, so the menu has already lasted a full frame.
		return menu("state").equals(2) && menu("previousState").equals(2)
				&& ((java.util.Vector<?>) menu("menuPanel.items")).size() == 6;
	}

	/** A field of the main menu screen. */
	public static Object menu(String field) throws Exception {
		return get(midlet(), "engine.loadingScreen." + field);
	}

	/**
	 * From the main menu: a new character of the first class, named by typing one key per letter
	 * ("53" types the first letters of keys 5 and 3), with a one-key password.
	 */
	public static void register(String nameKeys, char passwordKey) throws Exception {
		register(nameKeys, passwordKey, new int[0]);
	}

	/** The same, with the class the arrow keys pick in the grid of four. */
	public static void register(String nameKeys, char passwordKey, int... classKeys) throws Exception {
		keys(FIRE);
		// With no class keys, fire takes the first class.
		keys(classKeys);
		keys(FIRE);
		waitForTextEntry();
		for (char c : nameKeys.toCharArray()) keys(c);
		// DOWN moves from the name to the password.
		keys(DOWN, passwordKey, FIRE);
	}

	/** In the world: closes the messages that are open, asks to leave with the back key and says yes. */
	public static void leaveWorld() throws Exception {
		if (!waitFor(10000, () -> Integer.valueOf(0).equals(get(midlet(), "engine.mainScreen.stackTop"))
				|| Integer.valueOf(1).equals(get(midlet(), "engine.mainScreen.stackTop")))) {
			throw new AssertionError("no world to leave: " + screen() + ", menus " + get(midlet(), "engine.mainScreen.stackTop"));
		}
		// each key is given time to open the question before the next one is chosen
		for (int tries = 0; tries < 8 && !waitFor(1000, Emulator::isConfirm); tries++) {
			// With a menu open, soft left; with none, soft right.
			keys((Integer) get(midlet(), "engine.mainScreen.stackTop") > 0 ? SOFT_LEFT : SOFT_RIGHT);
		}
		if (!isConfirm()) throw new AssertionError("no question to leave: menu " + WorldMenuTest.topType());
		// Moves off the first answer before fire.
		step(DOWN);
		keys(FIRE);
	}

	private static boolean isConfirm() throws Exception {
		int top = (Integer) get(midlet(), "engine.mainScreen.stackTop");
		// stackTypes[top - 1] is the type of the topmost open menu; type 1 is the question.
		return top > 0 && ((int[]) get(midlet(), "engine.mainScreen.stackTypes"))[top - 1] == 1;
	}

	/** Name entry takes keys once its text mode is on. */
	public static void waitForTextEntry() throws Exception {
		if (!waitFor(5000, () -> Boolean.TRUE.equals(menu("textMode")))) throw new AssertionError("no text entry: state " + menu("state") + " " + java.util.Arrays.toString((String[]) menu("messageLines")));
	}

	/** Starts the stand-in and the game, registers a hero and waits until the world is up. */
	public static GameServer enterWorld() throws Exception {
		GameServer server = startServer();
		startToMenu();
		register("53", '2');
		if (!waitFor(10000, () -> "GameScreen".equals(screen()) && (Integer) get(midlet(), "engine.mainScreen.stackTop") >= 0)) {
			throw new AssertionError("no world");
		}
		return server;
	}

	/** Marks every hint as shown, so none opens in the way of a test that is not about hints. */
	public static void noHints() throws Exception {
		// The flags are a static array of the game's Hero class, so the change lasts for the whole
		// run.
		java.util.Arrays.fill((boolean[]) get(type("unnamed.Hero"), "unlockedFlags"), true);
		closeMessages();
	}

	/** The hero, GameScreen.hero. */
	public static Object hero() throws Exception {
		return get(midlet(), "engine.mainScreen.hero");
	}

	/** The tile an actor stands on, as "x,y". */
	public static String tile(Object actor) throws Exception {
		return get(actor, "tilePos.tileX") + "," + get(actor, "tilePos.tileY");
	}

	/** The column and the row of an actor's tile. */
	public static int x(Object actor) throws Exception {
		return (Short) get(actor, "tilePos.tileX");
	}

	public static int y(Object actor) throws Exception {
		return (Short) get(actor, "tilePos.tileY");
	}

	/** The actor of the world with that name, or null; read from a copy, since the game thread adds and drops actors meanwhile. */
	public static Object actor(String name) throws Exception {
		java.util.Hashtable<?, ?> actors = (java.util.Hashtable<?, ?>) get(midlet(), "engine.mainScreen.actors");
		// Returns the first match when several actors share the name.
		for (Object actor : actors.values().toArray()) if (name.equals(get(actor, "nameText"))) return actor;
		return null;
	}

	/** In the world: one step with each key, closing what opens in the way (a hint, a notice). */
	public static void walk(int... keyCodes) throws Exception {
		Object hero = hero();
		for (int keyCode : keyCodes) {
			// Up to 5 tries per key.
			for (int tries = 0; tries < 5; tries++) {
				// Waits until the previous step has ended (the tile equals the target) before
				// pressing again.
				waitFor(2000, () -> tile(hero).equals(target(hero)));
				closeMessages();
				String before = target(hero);
				keys(keyCode);
				// a step not taken because a message opened in its way, or a monster stood there, is taken again
				if (!before.equals(target(hero)) || (Byte) get(hero, "phase") != 0) break;
			}
		}
		waitFor(2000, () -> tile(hero).equals(target(hero)));
	}

	private static String target(Object actor) throws Exception {
		return get(actor, "targetTile.tileX") + "," + get(actor, "targetTile.tileY");
	}

	/** Backs out of the menus open in the world. */
	public static void closeMenus() throws Exception {
		while ((Integer) get(midlet(), "engine.mainScreen.stackTop") > 0) keys(SOFT_RIGHT);
	}

	/** Closes the messages open in the world; the game takes no key for 600 ms after one. */
	public static void closeMessages() throws Exception {
		// Returns early when nothing is open, so the 300 ms pause is skipped.
		if ((Integer) get(midlet(), "engine.mainScreen.stackTop") == 0) return;
		while ((Integer) get(midlet(), "engine.mainScreen.stackTop") > 0) keys(SOFT_LEFT);
		// Together with the 400 ms inside keys(), this gives 700 ms, which is past the 600 ms
		// block.
		Thread.sleep(300);
	}

	/** Calls a static method of a game class with int or String arguments. */
	public static Object call(String className, String method, Object... args) throws Exception {
		for (java.lang.reflect.Method m : type(className).getDeclaredMethods()) {
			// Methods are matched by name and argument count only. The first method that matches
			// is called.
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(className + "." + method);
	}

	/** The running MIDlet, an instance of game.EntisAge. */
	public static Object midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	public static void press(int keyCode) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		// Press and release with no pause between them.
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
	}

	/** Presses a key that opens or closes a world menu, once more if the game took it for a repeat. */
	public static void menuKey(int keyCode, int type) throws Exception {
		if (!keyUntil(keyCode, () -> WorldMenuTest.topType() == type)) {
			throw new AssertionError("menu " + type + ", not " + WorldMenuTest.topType());
		}
	}

	/** Presses a key, once more if the condition does not follow (the game took it for a repeat); true once it holds. */
	public static boolean keyUntil(int keyCode, Condition until) throws Exception {
		for (int tries = 0; tries < 2; tries++) {
			keys(keyCode);
			if (waitFor(1500, until)) {
				// the game takes no key for 600 ms after a confirm
				Thread.sleep(300);
				return true;
			}
		}
		return false;
	}

	/** The menu on top: its type, its row and its first row's text. */
	private static String menuState() throws Exception {
		Object menu = WorldMenuTest.top();
		if (menu == null) return "none";
		boolean rows = ((java.util.Vector<?>) get(menu, "items")).size() > 0;
		// Any change to the type, the selected row or the first row's text counts as the menu
		// changing.
		return WorldMenuTest.topType() + " " + get(menu, "selected") + " " + (rows ? WorldMenuTest.row(0) : "");
	}

	/** Presses each key, once more if the menu on top did not change (the game took it for a repeat). */
	public static void step(int... keys) throws Exception {
		for (int key : keys) {
			String before = menuState();
			// The result is ignored: if the menu never changes, step moves on to the next key.
			keyUntil(key, () -> !menuState().equals(before));
		}
	}

	/** Keeps the key down for a while, as a player walking in a battle does. */
	public static void hold(int keyCode, long millis) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		Thread.sleep(millis);
		display.keyReleased(keyCode);
		Thread.sleep(400);
	}

	/** Follows a dotted path of fields from an object; a first name in capitals is a class of the game. */
	public static Object get(Object from, String path) throws Exception {
		for (String name : path.split("\\.")) {
			// A null anywhere along the path returns null instead of throwing.
			if (from == null) return null;
			Class<?> type = from instanceof Class ? (Class<?>) from : from.getClass();
			Field field = null;
			// The search goes up the superclasses, and the first class that declares the name
			// wins.
			for (Class<?> c = type; field == null && c != null; c = c.getSuperclass()) {
				try {
					field = c.getDeclaredField(name);
				} catch (NoSuchFieldException e) {
				}
			}
			if (field == null) throw new NoSuchFieldException(type.getName() + "." + name);
			field.setAccessible(true);
			// When from is a Class, the field read is static.
			from = field.get(from instanceof Class ? null : from);
		}
		return from;
	}

	/** A class of the game, as the emulator loaded it. */
	public static Class<?> type(String name) throws ClassNotFoundException {
		// The MIDlet's own class loader; the game's classes cannot be reached through this test's
		// loader.
		return Class.forName(name, true, midlet().getClass().getClassLoader());
	}

	/** The simple class name of the screen the game thread shows. */
	public static String screen() throws Exception {
		Object current = get(midlet(), "engine.currentScreen");
		return current == null ? null : current.getClass().getSimpleName();
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Waits up to the given time for the condition; true once it holds. */
	public static boolean waitFor(long millis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// do-while: the condition is checked at least once, even when millis is 0.
		do {
			try {
				// No MIDlet counts as not holding.
				if (midlet() != null && condition.holds()) return true;
			} catch (NullPointerException e) {
				// not there yet
			}
			// Polls every 50 ms.
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return false;
	}
}
