package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Transaction {
    public byte kind;
    public byte level;
    public byte count;
    public byte index;
    public byte slot;
    public String label;

    /**
     * Reads five signed bytes, then a modified-UTF label with its own length prefix. The order
     * must match the sender.
     */
    public static Transaction read(DataInputStream in) throws IOException {
        Transaction t = new Transaction();
        t.kind = in.readByte();
        t.level = in.readByte();
        t.count = in.readByte();
        t.index = in.readByte();
        t.slot = in.readByte();
        t.label = in.readUTF();
        return t;
    }
}
