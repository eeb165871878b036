/*
 * Part of the stand-in game server (see GameServer): the events it writes, laid out as the
 * client's EventCommand.readCommand, Item.read and Transaction.read read them.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class Wire {
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	final DataOutputStream out = new DataOutputStream(bytes);

	Wire(int type) {
		b(type);
	}

	Wire b(int v) {
		try {
			out.writeByte(v);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return this;
	}

	Wire s(int v) {
		try {
			out.writeShort(v);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return this;
	}

	Wire i(int v) {
		try {
			out.writeInt(v);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return this;
	}

	Wire utf(String v) {
		try {
			out.writeUTF(v);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return this;
	}

	Wire raw(byte[] v) {
		bytes.write(v, 0, v.length);
		return this;
	}

	/** Ten shorts behind a mask of the ones that are not zero. */
	Wire shorts(int[] v) {
		int mask = 0;
		for (int k = 0; k < 10; k++) if (v[k] != 0) mask |= 1 << k;
		s(mask);
		for (int k = 0; k < 10; k++) if (v[k] != 0) s(v[k]);
		return this;
	}

	/** The actor header of events 3 and 6: id, name, kind, flags, sprite, level, position. */
	Wire actor(int id, String name, int kind, int flags, int speed, int rate, int sprite, int level, int[] params, int x, int y, int type) {
		i(id).utf(name).b(kind).b(flags).b(speed).b(rate).s(sprite).b(level);
		if (kind == 1) b(params[0]).b(params[1]).b(params[2]);
		b(0); // no battle link
		return s(x).s(y).i(type);
	}

	Wire item(World.Item item, int count) {
		i(item.id).utf(item.name).shorts(item.stats);
		b(item.needSkill).b(item.needLevel).b(item.teachSkill).b(item.teachLevel).b(item.rank).utf(item.label);
		return b(item.type).b(item.level).i(item.price).b(count);
	}

	byte[] bytes() {
		return bytes.toByteArray();
	}
}
