package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ShardTest {
	@Test
	public void loginAsksTheShardLookupForTheGameServer() throws Exception {
		Emulator.startServer();
		// The shard port's answer names the game port, so login reaches the game only through the
		// lookup.
		Emulator.start(Emulator.jadWith("shardUrl", "socket://127.0.0.1:7403"));
		Emulator.startToMenu();
		Emulator.register("53", '2');
		assertTrue(Emulator.waitFor(10000, () -> "GameScreen".equals(Emulator.screen())));
	}

}
