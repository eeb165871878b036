/*
 * Part of the stand-in game server (see GameServer): the small fixed world it serves. Two maps
 * joined by an exit, an elder with a quest, a shopkeeper, a guard, a monster on each map, a few
 * items and skills.
 */
package standin;

import java.util.ArrayList;
import java.util.List;

final class World {
	static final class Item {
		final int id, type, level, price;
		final String name;
		final int[] stats = new int[10];
		int needSkill = -1, needLevel, teachSkill, teachLevel, rank;
		String label = "";

		Item(int id, String name, int type, int level, int price) {
			this.id = id;
			this.name = name;
			this.type = type;
			this.level = level;
			this.price = price;
		}

		Item stat(int index, int value) {
			stats[index] = value;
			return this;
		}
	}

	static final class Skill {
		final int id, level;
		final String name, description;
		int x, y, minX, minY, maxX, maxY, range;
		boolean active;

		Skill(int id, int level, String name, String description) {
			this.id = id;
			this.level = level;
			this.name = name;
			this.description = description;
		}
	}

	/** An actor of a map: an NPC (kind 0 or 2), an exit (flags 8, no sprite) or a monster (kind 1). */
	static final class Actor {
		final int id, map, kind, flags, sprite, level, x, y;
		final String name;
		/** For an exit: the map it leads to and the tile there. */
		int toMap = -1, toX, toY;
		/** What the actor says, the goods it sells, the stats it fights with. */
		String text;
		/** The type a quest's "+" points at (0: none). */
		int type;
		int[] goods;
		int[] stats;

		Actor(int id, int map, String name, int kind, int flags, int sprite, int level, int x, int y) {
			this.id = id;
			this.map = map;
			this.name = name;
			this.kind = kind;
			this.flags = flags;
			this.sprite = sprite;
			this.level = level;
			this.x = x;
			this.y = y;
		}
	}

	static final String[] MAP_NAMES = {"Деревня", "Лес"};
	/** Where a new hero starts and where a defeated one wakes, per map. */
	static final int[][] START = {{5, 8}, {3, 5}};
	/** Hero sprites of the classes 1 to 4; classes 3 and 4 are casters. */
	static final int[] CLASS_SPRITES = {11, 29, 21, 3};

	static final Item SWORD = new Item(1001, "Меч", 0, 1, 30).stat(2, 4);
	static final Item STAFF = new Item(1002, "Посох", 3, 1, 30).stat(2, 3).stat(6, 2);
	static final Item JACKET = new Item(1003, "Куртка", 6, 1, 20).stat(4, 1);
	static final Item CAP = new Item(1004, "Шапка", 14, 1, 15).stat(0, 10);
	static final Item POTION = new Item(1005, "Зелье", 8, 1, 10).stat(0, 30);
	static final Item BOOK = new Item(1006, "Книга силы", 4, 1, 60);
	static final Item PELT = new Item(1007, "Шкура", 8, 1, 9);
	static final Item[] ITEMS = {SWORD, STAFF, JACKET, CAP, POTION, BOOK, PELT};

	static final Skill MAGIC = new Skill(28, 1, "Магия", "Открывает заклинания.");
	static final Skill FIREBALL = new Skill(11, 1, "Огненный шар", "Урон ~1, мана ~m, подготовка ~c с, отдых ~s с.");
	static final Skill RUSH = new Skill(13, 1, "Натиск", "Урон ~1, отдых ~s с.");
	static final Skill STRENGTH = new Skill(22, 1, "Сила", "Здоровье +~1.");
	static final Skill RETREAT = new Skill(79, 1, "Отход", "Завершает бой.");
	static final Skill SPIRIT = new Skill(31, 1, "Дух", "Рядом в бою сражается дух.");
	static final Skill MEDITATION = new Skill(51, 1, "Медитация", "Мана +~1 каждые 2 с.");
	static final Skill[] SKILLS = {MAGIC, FIREBALL, RUSH, STRENGTH, RETREAT, SPIRIT, MEDITATION};

	static {
		BOOK.teachSkill = STRENGTH.id - 11;
		BOOK.teachLevel = 1;
		FIREBALL.x = 15;
		FIREBALL.minY = 5;
		FIREBALL.maxY = 10;
		FIREBALL.range = 20;
		FIREBALL.active = true;
		RUSH.x = 5;
		RUSH.range = 30;
		RUSH.active = true;
		STRENGTH.x = 20;
		RETREAT.active = true;
		// the spirit fights as unit type 51
		SPIRIT.x = 51;
		MEDITATION.x = 3;
	}

	/** The quest of the elder: beat three monsters; the nameless wolf's trail (type 7) shows "+" until the first. */
	static final int QUEST = 1, QUEST_NEED = 3, ELDER = 10, SHOP = 11, GUARD = 12, TRAIL = 17, TRAIL_TYPE = 7;

	static final List<Actor> ACTORS = new ArrayList<Actor>();

	static {
		Actor elder = add(new Actor(ELDER, 0, "Старейшина", 0, 2, 60, 5, 3, 2));
		elder.text = "Старейшина: победите трёх чудовищ в округе.";
		Actor shop = add(new Actor(SHOP, 0, "Торговец", 0, 1, 61, 5, 9, 2));
		shop.goods = new int[] {SWORD.id, STAFF.id, JACKET.id, CAP.id, POTION.id, BOOK.id};
		exit(13, 0, 19, 7, 1, 2, 5);
		exit(14, 0, 19, 8, 1, 2, 6);
		exit(15, 1, 0, 5, 0, 17, 7);
		exit(16, 1, 0, 6, 0, 17, 8);
		Actor guard = add(new Actor(GUARD, 1, "Стражник", 2, 2, 62, 10, 5, 2));
		guard.text = "Стражник: в лесу бродит кабан. Будьте осторожны.";
		// stepped on, it tells what it is (flags 8), so it is taken for no player
		Actor trail = add(new Actor(TRAIL, 0, "", 0, 8, 63, 0, 15, 10));
		trail.text = "Здесь прошёл волк.";
		trail.type = TRAIL_TYPE;
		add(new Actor(100, 0, "Волк", 1, 0, 50, 1, 14, 12)).stats = new int[] {30, 0, 4, 1200, 0, 0, 0, 0, 0, 0};
		add(new Actor(101, 1, "Кабан", 1, 0, 51, 1, 10, 8)).stats = new int[] {40, 0, 5, 1300, 0, 0, 0, 0, 0, 0};
	}

	private static Actor add(Actor actor) {
		ACTORS.add(actor);
		return actor;
	}

	private static void exit(int id, int map, int x, int y, int toMap, int toX, int toY) {
		Actor exit = add(new Actor(id, map, "", 0, 8, -1, 0, x, y));
		exit.toMap = toMap;
		exit.toX = toX;
		exit.toY = toY;
	}

	static Actor actor(int id) {
		for (Actor actor : ACTORS) if (actor.id == id) return actor;
		return null;
	}

	static Item item(int id) {
		for (Item item : ITEMS) if (item.id == id) return item;
		return null;
	}

	static Skill skill(int id) {
		for (Skill skill : SKILLS) if (skill.id == id) return skill;
		return null;
	}

	/** The level a total of experience reaches: level L + 1 takes 50 (L + 1)^3. */
	static int level(int experience) {
		int level = 1;
		while (experience >= 50 * (level + 1) * (level + 1) * (level + 1)) level++;
		return level;
	}

	/** The hero's base stats at a level (event 15). */
	static int[] heroStats(boolean caster, int level) {
		return caster ? new int[] {60 + 10 * level, 20 + 10 * level, 6, 700, 0, 0, 8, 1, 5, 0}
				: new int[] {80 + 20 * level, 0, 8 + 2 * level, 600, 1, 0, 5, 2, 5, 0};
	}
}
