package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A second player for the tests: registers with the stand-in over a socket, writes the records
 * the client writes for moving and chatting, and keeps the bytes it is sent.
 */
final class Player {
	private final Socket socket;
	private final DataOutputStream out;
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();

	Player(String name) throws IOException {
		socket = new Socket("127.0.0.1", 7401);
		out = new DataOutputStream(socket.getOutputStream());
		DataInputStream in = new DataInputStream(socket.getInputStream());
		Thread drain = new Thread(() -> {
			try {
				for (int b; (b = in.read()) >= 0;) {
					synchronized (received) {
						received.write(b);
					}
				}
			} catch (IOException e) {
			}
		});
		drain.setDaemon(true);
		drain.start();
		// Record 18 registers: the name, then fixed fields.
		out.writeByte(18);
		out.writeUTF(name);
		out.writeUTF("p");
		out.writeUTF("1.01");
		out.writeByte(1);
		out.writeUTF("test");
		out.flush();
	}

	void move(int x, int y) throws IOException {
		// Record 2 moves to a tile, x and y as shorts.
		out.writeByte(2);
		out.writeShort(x);
		out.writeShort(y);
		out.flush();
	}

	void say(String text) throws IOException {
		out.writeByte(7);
		out.writeUTF(text);
		out.flush();
	}

	void whisper(String to, String text) throws IOException {
		out.writeByte(8);
		out.writeUTF(to);
		out.writeUTF(text);
		out.flush();
	}

	/**
	 * Steps onto the monster (record 4) and brings a unit into its battle (record 6, kind 1): the
	 * unit's name, full health 60 and the warrior's unit type 11.
	 */
	void joinBattle(int monster, String unit) throws IOException {
		out.writeByte(4);
		out.writeByte(1);
		out.writeInt(monster);
		out.writeShort(0);
		out.writeShort(0);
		// The body is built apart so that its length can go first, as a short.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream spawn = new DataOutputStream(body);
		spawn.writeShort(1);
		spawn.writeInt(0);
		spawn.writeUTF(unit);
		spawn.writeShort(30);
		spawn.writeShort(1 | 4);
		spawn.writeShort(60);
		spawn.writeShort(5);
		spawn.writeShort(400);
		spawn.writeShort(0);
		spawn.writeShort(-40);
		spawn.writeInt(0);
		spawn.writeByte(1);
		spawn.writeInt(0);
		spawn.writeShort(60);
		spawn.writeShort(0);
		spawn.writeShort(11);
		spawn.write(new byte[5]);
		out.writeByte(6);
		out.writeShort(body.size());
		body.writeTo(out);
		out.flush();
	}

	/** Buys one of an item at a shop (record 10) and gives it to a player (record 12). */
	void buyAndGive(int shop, int item, String to) throws IOException {
		out.writeByte(10);
		out.writeInt(shop);
		out.writeInt(item);
		// Count 1, then record 12 gives the same item to the named player.
		out.writeByte(1);
		out.writeByte(12);
		out.writeInt(item);
		out.writeUTF(to);
		out.flush();
	}

	/** How many bytes the stand-in has sent so far. */
	int receivedBytes() {
		synchronized (received) {
			return received.size();
		}
	}

	/** Whether an event of that type carrying the text has come, as a string written last in it. */
	boolean received(int type, String text) throws IOException {
		// Finds the text's UTF-8 bytes, then looks for the type byte up to 64 bytes before them.
		// Any byte equal to type in that window counts.
		byte[] utf = text.getBytes("UTF-8");
		byte[] all;
		// Copied under the lock the drain thread writes with.
		synchronized (received) {
			all = received.toByteArray();
		}
		search: for (int i = 0; i + utf.length <= all.length; i++) {
			for (int k = 0; k < utf.length; k++) if (all[i + k] != utf[k]) continue search;
			// j starts at i - 3 to step over writeUTF's two length bytes.
			for (int j = i - 3; j >= 0 && j >= i - 64; j--) if (all[j] == type) return true;
		}
		return false;
	}

	void leave() throws IOException {
		// No record is sent on leaving; closing the socket also ends the drain thread.
		socket.close();
	}
}
