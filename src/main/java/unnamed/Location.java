/*
 * Plain data holder for a named map point with its bounds, flags, kind, level and range.
 */
package unnamed;

public final class Location {

    public short x;
    public short y;
    public short minX;
    public short minY;
    public short maxX;
    public short maxY;
    public String name;
    public String label;
    public boolean active;
    public byte kind;
    public byte level;
    public short range;

    public Location() {
    }
}
