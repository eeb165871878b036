/*
 * Holds a tile coordinate pair with helpers for same-tile tests, four-way adjacency and the pixel
 * centre of a 16-pixel tile.
 */
package unnamed;

public final class TilePoint {
    public short tileX;
    public short tileY;

    public static final boolean isSameTile(TilePoint first, TilePoint second) {
        return first.tileX == second.tileX && first.tileY == second.tileY;
    }

    /**
     * Only the four orthogonal neighbours count; diagonal tiles and the same tile return false.
     */
    public static final boolean isNeighbor(TilePoint first, TilePoint second) {
        if(first.tileX == second.tileX) {
            if(first.tileY == second.tileY + 1) {
                return true;
            }

            if(first.tileY == second.tileY - 1) {
                return true;
            }
        } else if(first.tileY == second.tileY) {
            if(first.tileX == second.tileX + 1) {
                return true;
            }

            if(first.tileX == second.tileX - 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Centre of the tile in pixels, e.g. tile 2 gives 40.
     */
    public final int getPixelX() {
        return this.tileX * 16 + 8;
    }

    public final int getPixelY() {
        return this.tileY * 16 + 8;
    }

    public TilePoint() {
    }

    public TilePoint(short tileX, short tileY) {
        this.tileX = tileX;
        this.tileY = tileY;
    }
}
