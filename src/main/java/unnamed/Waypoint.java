package unnamed;

/**
 * Grid node of a path search, linked to the node it was reached from.
 */
public final class Waypoint {
    public short gridX;
    public short gridY;
    public Waypoint parent;
    public int cost;
    public int estimate;

    /**
     * cost, estimate and parent keep the Java defaults 0, 0 and null.
     */
    public Waypoint(short x, short y) {
        this.gridX = x;
        this.gridY = y;
    }
}
