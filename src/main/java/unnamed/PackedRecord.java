package unnamed;

public final class PackedRecord
{
  /**
   * Three 16-bit coordinates plus one byte of kind.
   */
  public short x,y,z;
  public byte kind;
}
