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
		out.writeByte(18);
		out.writeUTF(name);
		out.writeUTF("p");
		out.writeUTF("1.01");
		out.writeByte(1);
		out.writeUTF("test");
		out.flush();
	}

	void move(int x, int y) throws IOException {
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

	/** Whether an event of that type carrying the text has come, as a string written last in it. */
	boolean received(int type, String text) throws IOException {
		byte[] utf = text.getBytes("UTF-8");
		byte[] all;
		synchronized (received) {
			all = received.toByteArray();
		}
		search: for (int i = 0; i + utf.length <= all.length; i++) {
			for (int k = 0; k < utf.length; k++) if (all[i + k] != utf[k]) continue search;
			for (int j = i - 3; j >= 0 && j >= i - 64; j--) if (all[j] == type) return true;
		}
		return false;
	}

	void leave() throws IOException {
		socket.close();
	}
}
