/*
 * Logs in against a listener that accepts connections but never answers. The test checks that the
 * right soft key cancels the wait back to the main menu. It also checks that a later wait ends in
 * state 8 with texts 83 and 84, once the request time has been pushed past 30 s.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class LoginWaitTest {
	@Test
	public void waitingForAnAnswerCanBeCancelledAndTimesOut() throws Exception {
		// a game server that takes the login and never answers
		ServerSocket silent = new ServerSocket(7401, 5, InetAddress.getLoopbackAddress());
		// Accepts connections forever and reads nothing. Any exception simply ends the thread.
		new Thread(() -> {
			try {
				while (true) silent.accept();
			} catch (Exception e) {
			}
		}).start();
		Emulator.startToMenu();
		Emulator.register("53", '2');
		assertTrue(Emulator.waitFor(3000, () -> Emulator.menu("state").equals(6)));
		Emulator.keys(Emulator.SOFT_RIGHT);
		assertTrue(Emulator.waitFor(2000, () -> Emulator.inMainMenu()));

		Emulator.register("5", '2');
		assertTrue(Emulator.waitFor(3000, () -> Emulator.menu("state").equals(6)));
		// 30 s pass
		Object menu = Emulator.get(Emulator.midlet(), "engine.loadingScreen");
		// The field is not public, so setAccessible is needed before it can be read or written.
		java.lang.reflect.Field sent = menu.getClass().getDeclaredField("lastRequestTime");
		sent.setAccessible(true);
		// Moving the request time back by 30001 ms puts it one millisecond past 30 s, so the
		// timeout fires without a real wait.
		sent.setLong(menu, sent.getLong(menu) - 30001);
		assertTrue(Emulator.waitFor(2000, () -> Emulator.menu("state").equals(8)));
		String[] lines = (String[]) Emulator.menu("messageLines");
		assertEquals(Emulator.call("unnamed.ResourceManager", "getText", 83), lines[1]);
		assertEquals(Emulator.call("unnamed.ResourceManager", "getText", 84), lines[2]);
	}
}
