package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Length-prefixed record whose fields depend on its kind.
 */
public final class ItemState {
    public short kind;
    public int id;
    public short value;
    public String name;
    public short width;
    public short height;
    public short speed;
    public short damage;
    public short range;
    public int cost;
    public byte level;
    public int experience;
    public short hp;
    public short mp;
    public byte strength;
    public byte agility;
    public byte vitality;
    public byte intellect;
    public byte luck;
    public short[] items;

    /**
     * The body is built in a buffer first so its size can go before it as a short. Bodies of 32768
     * bytes or more do not fit that prefix.
     */
    public static void write(DataOutputStream out, ItemState t) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeShort(t.kind);
        // Kinds 7 and 9 carry no id. Kind 1 carries the full record, kind 6 nothing more, and any
        // other kind a single short value.
        if (t.kind != 7 && t.kind != 9) {
            dos.writeInt(t.id);
        }
        if (t.kind == 1) {
            dos.writeUTF(t.name);
            dos.writeShort(t.height);
            EventCommand.writeOptionalShorts(dos, t.items);
            dos.writeShort(t.speed);
            dos.writeShort(t.damage);
            dos.writeShort(t.range);
            dos.writeInt(t.cost);
            dos.writeByte(t.level);
            dos.writeInt(t.experience);
            dos.writeShort(t.hp);
            dos.writeShort(t.mp);
            // width goes last, after mp, not beside height. read must use the same order.
            dos.writeShort(t.width);
            dos.writeByte(t.strength);
            dos.writeByte(t.agility);
            dos.writeByte(t.vitality);
            dos.writeByte(t.intellect);
            dos.writeByte(t.luck);
        } else if (t.kind != 6) {
            dos.writeShort(t.value);
        }
        short len = (short) baos.size();
        out.writeShort(len);
        out.write(baos.toByteArray(), 0, len);
    }

    public static ItemState read(DataInputStream in) throws IOException {
        // The length prefix is skipped, so every field for the kind must be read here in write
        // order.
        in.readShort();
        ItemState t = new ItemState();
        t.kind = in.readShort();
        if (t.kind != 7 && t.kind != 9) {
            t.id = in.readInt();
        }
        if (t.kind == 1) {
            t.name = in.readUTF();
            t.height = in.readShort();
            t.items = EventCommand.readOptionalShorts(in);
            t.speed = in.readShort();
            t.damage = in.readShort();
            t.range = in.readShort();
            t.cost = in.readInt();
            t.level = in.readByte();
            t.experience = in.readInt();
            t.hp = in.readShort();
            t.mp = in.readShort();
            t.width = in.readShort();
            t.strength = in.readByte();
            t.agility = in.readByte();
            t.vitality = in.readByte();
            t.intellect = in.readByte();
            t.luck = in.readByte();
        } else if (t.kind != 6) {
            t.value = in.readShort();
        }
        return t;
    }
}
