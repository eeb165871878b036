/*
 * Reads one fixed-layout record from a data stream: five single bytes in field order, then a UTF
 * label. There is no length prefix.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Transaction {
    public byte needSkill;
    public byte needLevel;
    public byte teachSkill;
    public byte teachLevel;
    public byte needRank;
    public String label;

    public static Transaction read(DataInputStream in) throws IOException {
        Transaction t = new Transaction();
        t.needSkill = in.readByte();
        t.needLevel = in.readByte();
        t.teachSkill = in.readByte();
        t.teachLevel = in.readByte();
        t.needRank = in.readByte();
        t.label = in.readUTF();
        return t;
    }
}
