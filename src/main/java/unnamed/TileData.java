package unnamed;

/** A record with the data for a single tile. */
public final class TileData {
	/** The tile index, column and row position. */
	public int column, row;
	public byte tileIndex;

	/** The time at which this tile was last updated. */
	public long timestamp;

	/** The tile data for the background of this tile. */
	public BattleUnit background;

	/** The tile data for the foreground of this tile. */
	public BattleUnit foreground;

	/** The tile data for the decor on this tile. */
    public BattleUnit decor;

	/** The z-order of this tile. */
	public int depth;

	/**
	 * Per-tile state flags, kept apart from the packed flags byte.
	 */
	public boolean solid, visible, animated;

	/** The current animation state for this tile. */
	public byte state;

	/** Miscellaneous flags about this tile. */
	public byte flags;
}
