/*
 * A MapActor that walks along a Vector of tile points, whose first entry is the tile it starts on.
 * addPoint extends or trims the route, and updateNextPoint aims targetTile at the second point.
 * onStep, which moveTowardTarget calls on each tile change, drops the first point. follow decodes
 * a packed value into direction and frame.
 */
package unnamed;

import java.util.Vector;

public final class Route extends MapActor
{
    public Vector points;
    public byte mpPercent;
    public byte hpPercent;
    public MapActor target;
    
    public Route(final int x, final int y, final EventCommand command) throws BattleException {
        super(command.baseIndex, command.highlight, command.level);
        this.placeAt(x, y);
        (this.points = new Vector()).addElement(this.tilePos);
        this.hpPercent = command.hpPercent;
        this.mpPercent = command.mpPercent;
        this.typeId = command.typeId;
    }
    
    /**
     * Only works in phase 0. The first existing point that equals or neighbours the new one cuts
     * the route after it. Example: with [A, B, C], a neighbour N of B gives [A, B, N], and B
     * itself gives [A, B].
     */
    public final void addPoint(final short x, final short y) {
        if (this.phase != 0) {
            return;
        }
        final TilePoint tilePoint = new TilePoint(x, y);
        boolean same = false;
        boolean neighbor = false;
        final int size = this.points.size();
        int i;
        for (i = 0; i < size; ++i) {
            final TilePoint existing = (TilePoint)this.points.elementAt(i);
            if (TilePoint.isSameTile(existing, tilePoint)) {
                same = true;
                break;
            }
            if (TilePoint.isNeighbor(existing, tilePoint)) {
                neighbor = true;
                break;
            }
        }
        // cut the route back to the first point that is hit or touched again
        if (same || neighbor) {
            this.points.setSize(i + 1);
        }
        if (!same) {
            this.points.addElement(tilePoint);
        }
        this.updateNextPoint();
    }
    
    private void updateNextPoint() {
        if (this.points.size() > 1) {
            super.targetTile = (TilePoint)this.points.elementAt(1);
        }
        else {
            super.targetTile = (TilePoint)this.points.firstElement();
        }
    }
    
    @Override
    public final void onStep() {
        if (this.points.size() > 1) {
            this.points.removeElementAt(0);
        }
        this.updateNextPoint();
    }
    
    @Override
    public final void follow(final MapActor target, final long packed) throws BattleException {
        // Direction comes from bits 16-23 and frame from bits 32-55 of the layout built by
        // readPackedValue. Sharing a tile with the target calls pushApart, which moves both actors
        // to phase 2.
        if (this.phase != 0 && this.phase != 1) {
            return;
        }
        this.phase = 1;
        this.direction = (byte)(packed >> 16 & 0xFFL);
        this.frame = (int)(packed >> 32 & 0xFFFFFFL);
        this.target = target;
        if (super.tilePos.tileX == this.target.tilePos.tileX && super.tilePos.tileY == this.target.tilePos.tileY) {
            MapActor.pushApart(this, this.target);
        }
    }
}
