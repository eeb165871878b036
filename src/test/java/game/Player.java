package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A second player for the tests: registers with the stand-in over a socket, writes the records
 * the client writes for moving and chatting, and reads and drops what it is sent.
 */
final class Player {
	private final Socket socket;
	private final DataOutputStream out;

	Player(String name) throws IOException {
		socket = new Socket("127.0.0.1", 7401);
		out = new DataOutputStream(socket.getOutputStream());
		DataInputStream in = new DataInputStream(socket.getInputStream());
		Thread drain = new Thread(() -> {
			try {
				while (in.read() >= 0) {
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

	void leave() throws IOException {
		socket.close();
	}
}
