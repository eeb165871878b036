package game;

import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game from its JAD in MicroEmulator inside this JVM, presses keys on the device and
 * reads the game's state. The emulator loads the game classes with its own class loader, so the
 * state is read by field name rather than through the classes themselves.
 */
public final class Emulator {
	/** Key codes of the emulated device. */
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	public static void start() {
		Headless.main(new String[] {"target/Program.jad"});
	}

	/** The running MIDlet, an instance of game.EntisAge. */
	public static Object midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	public static void press(int keyCode) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(keyCode);
		display.keyReleased(keyCode);
	}

	/** Follows a dotted path of fields from an object; a first name in capitals is a class of the game. */
	public static Object get(Object from, String path) throws Exception {
		for (String name : path.split("\\.")) {
			if (from == null) return null;
			Class<?> type = from instanceof Class ? (Class<?>) from : from.getClass();
			Field field = null;
			for (Class<?> c = type; field == null && c != null; c = c.getSuperclass()) {
				try {
					field = c.getDeclaredField(name);
				} catch (NoSuchFieldException e) {
				}
			}
			if (field == null) throw new NoSuchFieldException(type.getName() + "." + name);
			field.setAccessible(true);
			from = field.get(from instanceof Class ? null : from);
		}
		return from;
	}

	/** A class of the game, as the emulator loaded it. */
	public static Class<?> type(String name) throws ClassNotFoundException {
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
		while (System.currentTimeMillis() < end) {
			if (midlet() != null && condition.holds()) return true;
			Thread.sleep(50);
		}
		return condition.holds();
	}
}
