/*
 * Stand-in game server, shard lookup and resource service for the game client. The real servers
 * cannot be had; this plain Java SE program lets each of the client's jobs run. It listens on
 * 127.0.0.1 only, reads the client's records as DataRecord.write and ItemState.write lay them out,
 * writes events as EventCommand.readCommand reads them, keeps what the players do in memory and
 * works out every reply from the request and that state. Its world is the fixed one in World.
 *
 * Start: java -cp target/classes standin.GameServer [gamePort resourcePort shardPort [dataDir]]
 * (defaults 7401 7402 7403 src/main/resources, the ports the JAD names).
 *
 * Logging in with one of these names tries the server's notices: "update" (update required,
 * event 35), "wipe" (forget the saved name and password, 50), "error41" and "error42" (41, 42).
 * Setting notice to one of these event types answers the next login with it, whatever the name.
 */
package standin;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public final class GameServer {
	/** A registered player, kept while the server runs. */
	static final class Account {
		final String name, password;
		final int heroClass, id;
		int map = 0, x, y, experience, gold = 50, questHave = -1;
		boolean questDone;
		byte[] save;
		final Map<Integer, Integer> items = new LinkedHashMap<Integer, Integer>();
		final List<World.Skill> skills = new ArrayList<World.Skill>();

		Account(String name, String password, int heroClass, int id) {
			this.name = name;
			this.password = password;
			this.heroClass = heroClass;
			this.id = id;
			x = World.START[0][0];
			y = World.START[0][1];
		}

		boolean caster() {
			return heroClass >= 3;
		}

		int level() {
			return World.level(experience);
		}

		int sprite() {
			return World.CLASS_SPRITES[heroClass - 1];
		}

		void add(int item, int count) {
			Integer had = items.get(item);
			items.put(item, (had == null ? 0 : had) + count);
		}

		/** Takes count of the item; false when the player has fewer. */
		boolean take(int item, int count) {
			Integer had = items.get(item);
			if (had == null || had < count) return false;
			if (had == count) items.remove(item);
			else items.put(item, had - count);
			return true;
		}
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final List<Session> sessions = new ArrayList<Session>();
	private final Timer timer = new Timer(true);
	private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	private final File dataDir;
	private final int gamePort;
	private int nextId = 1000;
	/** 35, 50, 41 or 42: the notice the next login gets instead of its answer; 0 for none. */
	public volatile int notice;

	public GameServer(int gamePort, int resourcePort, int shardPort, File dataDir) throws IOException {
		this.gamePort = gamePort;
		this.dataDir = dataDir;
		listen(gamePort, 0);
		listen(resourcePort, 1);
		listen(shardPort, 2);
	}

	public static void main(String[] args) throws IOException {
		int game = args.length > 0 ? Integer.parseInt(args[0]) : 7401;
		int resources = args.length > 1 ? Integer.parseInt(args[1]) : 7402;
		int shard = args.length > 2 ? Integer.parseInt(args[2]) : 7403;
		GameServer server = new GameServer(game, resources, shard, new File(args.length > 3 ? args[3] : "src/main/resources"));
		System.out.println("stand-in server on 127.0.0.1: game " + game + ", resources " + resources + ", shard " + shard);
		// typed commands: "abort" calls the fights off, a number is the notice for the next login
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null;) {
			String command = line.trim();
			if (command.equals("abort")) server.abortBattles();
			else if (command.matches("\\d+")) server.notice = Integer.parseInt(command);
		}
	}

	/** Ends every battle that is on, as the server does when it calls a fight off (event 36). */
	public synchronized void abortBattles() {
		for (Session session : sessions) {
			if (session.online() && session.opponent != null) {
				// the monster leaves the player's map and comes back later; it is removed, since a
				// hidden one is shown again as the game closes the battle
				session.send(new Wire(36));
				session.send(new Wire(5).i(session.opponent.id));
				session.comeBack(session.opponent);
				session.opponent = null;
			}
		}
	}

	public void stop() throws IOException {
		for (ServerSocket listener : listeners) listener.close();
		synchronized (this) {
			for (Session session : new ArrayList<Session>(sessions)) session.close();
		}
		timer.cancel();
	}

	private void listen(int port, final int service) throws IOException {
		final ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		listeners.add(listener);
		Thread accepter = new Thread(() -> {
			while (!listener.isClosed()) {
				try {
					Socket socket = listener.accept();
					if (service == 0) new Session(socket).start();
					else new Thread(() -> lookup(socket, service == 1)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		accepter.start();
	}

	/** One request of the resource service (a file of the game's data) or of the shard lookup. */
	private void lookup(Socket socket, boolean resource) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			if (resource) {
				in.readUTF(); // "?_ADVANCED_REQUEST"
				String path = new File(in.readUTF()).getName();
				in.readUTF();
				in.readUTF();
				byte[] data = Files.readAllBytes(new File(dataDir, path).toPath());
				out.writeShort(data.length);
				out.write(data);
			} else {
				in.readUTF(); // the player's name
				out.writeUTF("127.0.0.1:" + gamePort);
			}
			out.flush();
		} catch (IOException e) {
		}
	}

	/** One connected client: reads its records and answers them. */
	final class Session extends Thread {
		private final Socket socket;
		private final DataInputStream in;
		private final DataOutputStream out;
		Account account;
		boolean chatMode;
		/** The monster of the battle the player is in, and whether its stats went out. */
		World.Actor opponent;
		boolean opponentReady;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			setDaemon(true);
		}

		public void run() {
			try {
				while (true) {
					int type = in.readByte();
					synchronized (GameServer.this) {
						handle(type);
					}
				}
			} catch (IOException e) {
				synchronized (GameServer.this) {
					leave();
				}
			}
		}

		void send(Wire event) {
			try {
				synchronized (out) {
					out.write(event.bytes());
					out.flush();
				}
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		boolean online() {
			return account != null && sessions.contains(this);
		}

		private void handle(int type) throws IOException {
			switch (type) {
				case 0: {
					String name = in.readUTF(), password = in.readUTF();
					skip(3);
					login(name, password, 0);
					break;
				}
				case 18: {
					String name = in.readUTF(), password = in.readUTF();
					in.readUTF();
					int heroClass = in.readByte();
					in.readUTF();
					login(name, password, heroClass);
					break;
				}
				case 2:
					account.x = in.readShort();
					account.y = in.readShort();
					others(new Wire(4).i(account.id).s(account.x).s(account.y));
					break;
				case 3:
					send(new Wire(2));
					leave();
					close();
					break;
				case 4:
					in.readByte();
					opponent = World.actor(in.readInt());
					opponentReady = false;
					in.readShort();
					in.readShort();
					if (opponent != null) {
						// The others see the player and the monster linked in a battle named by the monster.
						others(new Wire(8).i(account.id).b(1).i(opponent.id).b(0).s(0).s(0));
						others(new Wire(8).i(opponent.id).b(1).i(opponent.id).b(0).s(0).s(0));
					}
					break;
				case 5: {
					boolean won = in.readByte() != 0;
					in.readByte();
					in.readByte();
					result(won);
					break;
				}
				case 6:
					battlePacket();
					break;
				case 7:
					chat(in.readUTF());
					break;
				case 8:
					whisper(in.readUTF(), in.readUTF());
					break;
				case 9:
					interact(in.readInt());
					break;
				case 10:
					buy(in.readInt(), in.readInt(), in.readByte());
					break;
				case 11:
					sell(in.readInt(), in.readInt(), in.readByte());
					break;
				case 12:
					give(in.readInt(), in.readUTF());
					break;
				case 13: {
					int item = in.readInt();
					if (account.take(item, 1)) send(new Wire(14).i(item).s(1).b(0));
					break;
				}
				case 14:
					learn(in.readInt());
					break;
				case 15:
					in.readByte();
					in.readByte();
					break;
				case 16: {
					in.readInt();
					World.Item item = World.item(in.readInt());
					if (item != null) {
						account.add(item.id, 1);
						send(new Wire(13).item(item, 1).s(1).b(1));
					}
					break;
				}
				case 17: {
					byte[] save = new byte[in.readShort()];
					in.readFully(save);
					account.save = save;
					break;
				}
				case 20: {
					int level = in.readByte();
					in.readInt();
					send(new Wire(39).shorts(new int[] {40 + 10 * level, 0, 4 + level, 900, 0, 0, 0, 0, 0, 0}));
					break;
				}
				case 21:
				case 22:
					chatMode = type == 21;
					inChat(new Wire(40).i(0).utf(account.name).utf(chatMode ? "|" : "^"));
					break;
				case 23:
					card(in.readByte(), in.readByte());
					break;
				default:
					break;
			}
		}

		private void skip(int strings) throws IOException {
			for (int k = 0; k < strings; k++) in.readUTF();
		}

		// ---- login and the world ----

		/** A login (heroClass 0) or a registration of a hero of that class. */
		private void login(String name, String password, int heroClass) {
			int answer = notice;
			if (heroClass == 0 && answer == 0) {
				answer = "update".equals(name) ? 35 : "wipe".equals(name) ? 50 : "error41".equals(name) ? 41 : "error42".equals(name) ? 42 : 0;
			}
			if (answer != 0) {
				notice = 0;
				send(answer == 35 ? new Wire(35).utf("http://127.0.0.1:" + gamePort + "/update") : new Wire(answer));
				return;
			}
			Account account = accounts.get(name);
			if (heroClass != 0) {
				if (account != null || name.length() == 0) {
					send(new Wire(37).utf("Регистрация").utf("Имя " + name + " уже занято."));
					return;
				}
				account = new Account(name, password, heroClass, nextId++);
				account.add(account.caster() ? World.STAFF.id : World.SWORD.id, 1);
				account.add(World.POTION.id, 2);
				if (account.caster()) {
					account.skills.add(World.MAGIC);
					account.skills.add(World.FIREBALL);
					account.skills.add(World.SPIRIT);
					account.skills.add(World.MEDITATION);
				} else {
					account.skills.add(World.RUSH);
					account.skills.add(World.RETREAT);
				}
				accounts.put(name, account);
			} else if (account == null) {
				send(new Wire(1).utf("Вход").utf("Героя " + name + " нет."));
				return;
			} else if (!account.password.equals(password)) {
				send(new Wire(0).utf("Вход").utf("Неверный пароль."));
				return;
			}
			for (Session other : sessions) {
				if (other.account == account) {
					send(new Wire(37).utf("Вход").utf("Герой " + name + " уже в игре."));
					return;
				}
			}
			this.account = account;
			send(new Wire(6).actor(account.id, account.name, 0, 0, 100, 100, account.sprite(), account.level(), null, account.x, account.y, 0)
					.b(account.map).utf(World.MAP_NAMES[account.map]));
			send(new Wire(38).s(0));
			for (Map.Entry<Integer, Integer> item : account.items.entrySet()) {
				send(new Wire(13).item(World.item(item.getKey()), item.getValue()).s(item.getValue()).b(0));
			}
			for (World.Skill skill : account.skills) send(skill(skill, false));
			if (account.save != null) send(new Wire(31).s(account.save.length).raw(account.save));
			send(new Wire(34));
			send(new Wire(15).i(account.id).shorts(World.heroStats(account.caster(), account.level())));
			send(new Wire(17).i(account.experience).b(0).b(account.level()).b(0));
			send(new Wire(21).i(account.gold).b(0));
			if (account.questHave >= 0 && !account.questDone) send(quest(false));
			sessions.add(this);
			enterMap();
		}

		/** Shows the player's map to the player and the player to the others on it. */
		private void enterMap() {
			for (World.Actor actor : World.ACTORS) {
				if (actor.map == account.map) send(actorEvent(actor));
			}
			for (Session other : sessions) {
				if (other != this && other.online() && other.account.map == account.map) {
					send(other.playerEvent());
					other.send(playerEvent());
				}
			}
			World.Actor elder = World.actor(World.ELDER);
			if (elder.map == account.map) send(new Wire(23).i(elder.id).b(account.questDone ? 0 : 1));
		}

		private void leave() {
			if (sessions.remove(this)) others(new Wire(5).i(account.id));
		}

		Wire playerEvent() {
			return new Wire(3).actor(account.id, account.name, 0, 0, 100, 100, account.sprite(), account.level(), null, account.x, account.y, 0);
		}

		private Wire actorEvent(World.Actor actor) {
			// a monster chases within 2 tiles of its home, goes on within 4 and wanders within 2
			int[] params = {2, 4, 0};
			return new Wire(3).actor(actor.id, actor.name, actor.kind, actor.flags, 100, 100, actor.sprite, actor.level, params, actor.x, actor.y, actor.type);
		}

		/** Sends the event to the other players on this player's map. */
		private void others(Wire event) {
			for (Session other : sessions) {
				if (other != this && other.online() && other.account.map == account.map) other.send(event);
			}
		}

		private void inChat(Wire event) {
			for (Session other : sessions) if (other.online() && other.chatMode) other.send(event);
		}

		private void moveTo(int map, int x, int y, boolean defeated) {
			leave();
			account.map = map;
			account.x = x;
			account.y = y;
			send(new Wire(defeated ? 30 : 32).b(map).s(x).s(y).utf(World.MAP_NAMES[map]));
			sessions.add(this);
			enterMap();
		}

		private void interact(int id) {
			World.Actor actor = World.actor(id);
			if (actor == null || actor.map != account.map) {
				send(new Wire(19));
			} else if (actor.toMap >= 0) {
				moveTo(actor.toMap, actor.toX, actor.toY, false);
			} else if (actor.goods != null) {
				for (int good : actor.goods) send(new Wire(18).item(World.item(good), 1));
			} else if (actor.id == World.ELDER) {
				talkToElder(actor);
			} else {
				send(new Wire(20).utf(actor.text));
			}
		}

		// ---- the quest ----

		private Wire quest(boolean open) {
			return new Wire(24).i(World.QUEST).utf("Охота").utf("Старейшина: победите трёх чудовищ.").utf("Побеждено")
					.s(account.questHave).s(World.QUEST_NEED).b(open ? 1 : 0).i(World.TRAIL_TYPE);
		}

		private void talkToElder(World.Actor elder) {
			if (account.questDone) {
				send(new Wire(20).utf("Старейшина: спасибо за помощь!"));
			} else if (account.questHave < 0) {
				account.questHave = 0;
				send(quest(true));
			} else if (account.questHave < World.QUEST_NEED) {
				send(new Wire(20).utf("Старейшина: ещё не все чудовища побеждены."));
			} else {
				account.questDone = true;
				send(new Wire(28).i(World.QUEST).utf("Старейшина: вы спасли деревню! Выберите награду.").b(0));
				send(new Wire(26).i(World.QUEST));
				send(new Wire(23).i(elder.id).b(0));
				reward(100, 20);
				send(new Wire(29).item(World.JACKET, 1));
				send(new Wire(29).item(World.CAP, 1));
			}
		}

		private void reward(int experience, int gold) {
			int level = account.level();
			account.experience += experience;
			account.gold += gold;
			send(new Wire(17).i(account.experience).b(0).b(account.level()).b(1));
			send(new Wire(21).i(account.gold).b(1));
			if (account.level() > level) {
				others(new Wire(16).i(account.id).b(account.level()));
			}
		}

		// ---- battles ----

		private void battlePacket() throws IOException {
			byte[] body = new byte[in.readShort()];
			in.readFully(body);
			int kind = (body[0] << 8) | (body[1] & 0xFF);
			if (kind == 1 && opponent != null && !opponentReady) {
				opponentReady = true;
				send(new Wire(15).i(opponent.id).shorts(opponent.stats));
			}
			// The others in the same battle get the packet as event 10, with the sender's unit id.
			for (Session other : sessions) {
				if (other != this && other.online() && other.opponent != null && other.opponent == opponent) {
					other.send(new Wire(10).i(account.id).s(body.length).raw(body));
				}
			}
		}

		private void result(boolean won) {
			World.Actor monster = opponent;
			opponent = null;
			others(new Wire(9).i(account.id));
			if (!won) {
				moveTo(account.map, World.START[account.map][0], World.START[account.map][1], true);
				return;
			}
			reward(monster == null ? 20 : 20 * monster.level, 10);
			account.add(World.PELT.id, 1);
			send(new Wire(13).item(World.PELT, 1).s(1).b(1));
			if (account.questHave >= 0 && account.questHave < World.QUEST_NEED) {
				account.questHave++;
				send(new Wire(25).i(World.QUEST).s(account.questHave).i(World.TRAIL_TYPE));
			}
			if (monster != null) comeBack(monster);
		}

		/**
		 * The monster comes back later, to the players on its map; not while the player may still
		 * look at the result box, since the game does not bring back its opponent during the battle.
		 */
		void comeBack(final World.Actor back) {
			timer.schedule(new TimerTask() {
				public void run() {
					synchronized (GameServer.this) {
						for (Session session : sessions) {
							if (session.online() && session.account.map == back.map && session.opponent != back) {
								session.send(actorEvent(back));
							}
						}
					}
				}
			}, 15000);
		}

		// ---- chat ----

		private void chat(String text) {
			Wire bubble = new Wire(11).i(account.id).utf(text);
			for (Session other : sessions) {
				if (other != this && other.online() && !other.chatMode && other.account.map == account.map) other.send(bubble);
			}
			inChat(new Wire(40).i(0).utf(account.name).utf(text));
		}

		private void whisper(String name, String text) {
			for (Session other : sessions) {
				if (other.online() && other.account.name.equals(name)) {
					other.send(new Wire(12).i(0).utf(account.name).utf(text));
					return;
				}
			}
			send(new Wire(20).utf("Игрока " + name + " нет в игре."));
		}

		// ---- shop and items ----

		private void buy(int shop, int id, int count) {
			World.Item item = World.item(id);
			World.Actor seller = World.actor(shop);
			if (item == null || seller == null || seller.goods == null) return;
			if (item.price * count > account.gold) {
				send(new Wire(20).utf("Не хватает денег."));
				return;
			}
			account.gold -= item.price * count;
			account.add(id, count);
			send(new Wire(21).i(account.gold).b(0));
			send(new Wire(13).item(item, count).s(count).b(1));
		}

		private void sell(int shop, int id, int count) {
			World.Item item = World.item(id);
			if (item == null || !account.take(id, count)) return;
			account.gold += item.price / 3 * count;
			send(new Wire(14).i(id).s(count).b(0));
			send(new Wire(21).i(account.gold).b(1));
		}

		private void give(int id, String name) {
			World.Item item = World.item(id);
			for (Session other : sessions) {
				if (other != this && other.online() && other.account.name.equals(name) && item != null && account.take(id, 1)) {
					send(new Wire(14).i(id).s(1).b(0));
					other.account.add(id, 1);
					other.send(new Wire(13).item(item, 1).s(1).b(1));
					return;
				}
			}
			send(new Wire(20).utf("Игрока " + name + " нет рядом."));
		}

		private void learn(int id) {
			World.Item book = World.item(id);
			World.Skill skill = book == null ? null : World.skill(book.teachSkill + 11);
			if (skill == null || !account.take(id, 1)) return;
			send(new Wire(14).i(id).s(1).b(0));
			if (!account.skills.contains(skill)) account.skills.add(skill);
			send(skill(skill, true));
		}

		private Wire skill(World.Skill skill, boolean tell) {
			return new Wire(22).b(skill.id - 11).b(skill.level).s(skill.x).s(skill.y).s(skill.minX).s(skill.minY)
					.s(skill.maxX).s(skill.maxY).s(skill.range).b(skill.active ? 1 : 0).utf(skill.name).utf(skill.description)
					.b(tell ? 1 : 0);
		}

		private void card(int skillKey, int level) {
			World.Skill skill = World.skill(skillKey + 11);
			if (skill == null) {
				send(new Wire(19));
				return;
			}
			send(new Wire(45).b(skillKey).b(level).utf(skill.name).utf(skill.description)
					.s(skill.x).s(skill.y).s(skill.minY).s(skill.maxY).s(skill.range));
		}
	}
}
