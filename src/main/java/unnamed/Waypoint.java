package unnamed;

/**
 * Grid node linked to the next one.
 */
public final class Waypoint {
    public short gridX;
    public short gridY;
    public Waypoint next;
    public int cost;
    public int estimate;

    /**
     * cost, estimate and next keep the Java defaults 0, 0 and null.
     */
    public Waypoint(short x, short y) {
        this.gridX = x;
        this.gridY = y;
    }
}
