package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

import standin.GameServer;

public class NoticeTest {
	@Test
	public void updateRequiredOpensTheLinkAndQuits() throws Exception {
		GameServer server = Emulator.startServer();
		Emulator.startToMenu();
		Class<?> audio = Emulator.type("unnamed.Audio");
		// a platform that cannot open the link: the link is shown, and closing it returns to the menu
		MicroEmulator host = MIDletBridge.getMicroEmulator();
		MIDletBridge.setMicroEmulator(noLinks(host));
		// The server's login resets notice to 0 once it answers with it, so it is set again before
		// each registration.
		server.notice = 35;
		Emulator.register("5", '2');
		assertTrue(Emulator.waitFor(5000, () -> Emulator.menu("state").equals(8)));
		Emulator.keys(Emulator.SOFT_RIGHT);
		assertTrue(Emulator.waitFor(3000, () -> Emulator.menu("state").equals(8)
				&& "http://127.0.0.1:7401/update".equals(((String[]) Emulator.menu("messageLines"))[2])));
		Emulator.keys(Emulator.SOFT_RIGHT);
		assertTrue(Emulator.waitFor(3000, () -> Emulator.inMainMenu()));
		// Gives the main menu time to settle before the host is put back and the next registration
		// starts.
		Thread.sleep(400);
		MIDletBridge.setMicroEmulator(host);
		server.notice = 35;
		Emulator.register("5", '2');
		assertTrue(Emulator.waitFor(5000, () -> Emulator.menu("state").equals(8)));
		assertEquals(Emulator.call("unnamed.ResourceManager", "getText", 82), ((String[]) Emulator.menu("messageLines"))[2]);
		assertEquals("http://127.0.0.1:7401/update", Emulator.menu("updateUrl"));
		Emulator.keys(Emulator.SOFT_RIGHT);
		assertTrue(Emulator.waitFor(3000, () -> (Boolean) Emulator.get(audio, "finished")));
	}

	/** The host, but its platformRequest throws ConnectionNotFoundException, as a device that has no browser. */
	private static MicroEmulator noLinks(MicroEmulator host) {
		// Every method except platformRequest forwards to the real host, so storage, resources,
		// properties and the lifecycle still behave as before.
		return new MicroEmulator() {
			public RecordStoreManager getRecordStoreManager() { return host.getRecordStoreManager(); }
			public Launcher getLauncher() { return host.getLauncher(); }
			public String getAppProperty(String key) { return host.getAppProperty(key); }
			public InputStream getResourceAsStream(String name) { return host.getResourceAsStream(name); }
			public void notifyDestroyed(MIDletContext context) { host.notifyDestroyed(context); }
			public void destroyMIDletContext(MIDletContext context) { host.destroyMIDletContext(context); }
			public int checkPermission(String permission) { return host.checkPermission(permission); }
			// Binding T to RuntimeException lets the checked ConnectionNotFoundException leave a
			// method whose signature does not declare it.
			public boolean platformRequest(String url) { return NoticeTest.<RuntimeException>sneaky(new ConnectionNotFoundException(url)); }
		};
	}

	/**
	 * The cast to T is erased at runtime, so the original exception reaches the caller unchanged.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> boolean sneaky(Throwable t) throws T {
		throw (T) t;
	}
}
