package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import standin.GameServer;

public class NoticeTest {
	@Test
	public void updateRequiredOpensTheLinkAndQuits() throws Exception {
		GameServer server = Emulator.startServer();
		server.notice = 35;
		Emulator.startToMenu();
		Class<?> audio = Emulator.type("unnamed.Audio");
		Emulator.register("5", '2');
		assertTrue(Emulator.waitFor(5000, () -> Emulator.menu("state").equals(8)));
		assertEquals(Emulator.call("unnamed.ResourceManager", "getText", 82), ((String[]) Emulator.menu("messageLines"))[2]);
		assertEquals("http://127.0.0.1:7401/update", Emulator.menu("updateUrl"));
		Emulator.keys(Emulator.SOFT_RIGHT);
		assertTrue(Emulator.waitFor(3000, () -> (Boolean) Emulator.get(audio, "finished")));
	}
}
