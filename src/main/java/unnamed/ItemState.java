/*
 * Writes and reads one record through data streams. write serializes the body into a memory buffer
 * first, so its byte length can go out as a short prefix before it; read skips that prefix. kind
 * decides the fields: kinds 7 and 9 carry no id, kind 1 carries the full unit block, kind 6
 * carries only the id, and every other kind carries id and value. read must take the fields in
 * exactly the order write emits them.
 */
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
    public String unitName;
    public short unitType;
    public short maxHealth;
    public short speed;
    public short behavior;
    public short offset;
    public int damage;
    public byte level;
    public int score;
    public short health;
    public short energy;
    public byte reflect;
    public byte regen;
    public byte bonus;
    public byte counter;
    public byte extra;
    public short[] stats;

    public static void write(DataOutputStream out, ItemState t) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeShort(t.kind);
        if (t.kind != 7 && t.kind != 9) {
            dos.writeInt(t.id);
        }
        if (t.kind == 1) {
            dos.writeUTF(t.unitName);
            dos.writeShort(t.maxHealth);
            EventCommand.writeOptionalShorts(dos, t.stats);
            dos.writeShort(t.speed);
            dos.writeShort(t.behavior);
            dos.writeShort(t.offset);
            dos.writeInt(t.damage);
            dos.writeByte(t.level);
            dos.writeInt(t.score);
            dos.writeShort(t.health);
            dos.writeShort(t.energy);
            // unitType goes last, after energy, not beside maxHealth. read must use the same order.
            dos.writeShort(t.unitType);
            dos.writeByte(t.reflect);
            dos.writeByte(t.regen);
            dos.writeByte(t.bonus);
            dos.writeByte(t.counter);
            dos.writeByte(t.extra);
        } else if (t.kind != 6) {
            dos.writeShort(t.value);
        }
        // The body must stay under 32768 bytes to fit the short prefix. Kind 3, for example, gives
        // 2 + 4 + 2 = 8 body bytes, or 10 on the stream.
        short len = (short) baos.size();
        out.writeShort(len);
        out.write(baos.toByteArray(), 0, len);
    }

    public static ItemState read(DataInputStream in) throws IOException {
        // The length is discarded. The field layout chosen by kind alone decides how many bytes
        // are consumed.
        in.readShort();
        ItemState t = new ItemState();
        t.kind = in.readShort();
        if (t.kind != 7 && t.kind != 9) {
            t.id = in.readInt();
        }
        if (t.kind == 1) {
            t.unitName = in.readUTF();
            t.maxHealth = in.readShort();
            // stats uses the optional-short encoding from EventCommand, matching
            // writeOptionalShorts in write.
            t.stats = EventCommand.readOptionalShorts(in);
            t.speed = in.readShort();
            t.behavior = in.readShort();
            t.offset = in.readShort();
            t.damage = in.readInt();
            t.level = in.readByte();
            t.score = in.readInt();
            t.health = in.readShort();
            t.energy = in.readShort();
            t.unitType = in.readShort();
            t.reflect = in.readByte();
            t.regen = in.readByte();
            t.bonus = in.readByte();
            t.counter = in.readByte();
            t.extra = in.readByte();
        } else if (t.kind != 6) {
            t.value = in.readShort();
        }
        return t;
    }
}
