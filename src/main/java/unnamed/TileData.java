package unnamed;

/**
 * One battle effect held in BattleEffects: a projectile, a damage-over-time entry or a status
 * effect.
 */
public final class TileData {
	/** The strength of the effect, and its position (x, with y below). */
	public int strength, x;
	public byte tileIndex;

	/** The time of the last damage tick, or for proc 66 the time the effect ends. */
	public long timestamp;

	/** The unit that launched the effect. */
	public BattleUnit attacker;

	/** The unit the effect follows: when set, x and y are offsets from its position. */
	public BattleUnit anchor;

	/** The unit the effect is aimed at. */
    public BattleUnit target;

	/** The height of the effect. */
	public int y;

	/**
	 * projectile: the effect travels and hits on arrival; reversed: it travels away from the
	 * target; animated: it is drawn with a jitter.
	 */
	public boolean projectile, reversed, animated;

	/** The damage ticks still to come. */
	public byte ticksLeft;

	/** The proc (effect kind) that made the effect. */
	public byte proc;
}
