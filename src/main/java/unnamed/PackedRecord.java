package unnamed;

public final class PackedRecord
{
  /**
   * A queued overlay tile: its frame in the packed image, its tile column and row, and its
   * orientation byte.
   */
  public short frame, column, row;
  public byte orientation;
}
