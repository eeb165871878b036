/*
 * Loads a tile map resource into static fields that every instance shares, then answers
 * walkability queries and runs grid path searches over them. loadMap reads the header, the tile
 * bytes, a block bitmask and a lookup table of three-byte entries. isWalkable checks the bounds,
 * then checkTile maps the tile through the lookup table, and isFree tests the resulting block ids
 * against the bitmask. findPath and addNeighbor run a best-first search over four neighbours,
 * using per-instance open and closed lists. Both lists are emptied before findPath returns.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class TileMapPathfinder
{
  public static int               loadedMapId;
  public boolean             alertPending = false;
  public String              mapName;
  public TileMapRenderer renderer;
  public boolean             mapChanged;
  public static int          imageId = -1;
  public static byte         tileSize = 16;
  /**
   * Width and height stay at 32 until a map has loaded, and they bound every isWalkable check.
   */
  public static short        width = 32;
  public static short        height = 32;
  public static byte[]       tiles = null;
  public static byte[]       blockBits = null;
  public static int[]        lookupTable = null;
  public static short        battleScenery = 0;
  /**
   * The map id has to be compared before loadedMapId is overwritten, so mapChanged is set only on
   * a change; the map is reloaded even when the id is the same.
   */
  public TileMapPathfinder(int mapId, String mapName) throws BattleException
  {
    this.mapName = mapName;

    if (loadedMapId != mapId)
    {
      mapChanged = true;
    }

    loadedMapId = mapId;
    loadMap(mapId);
    renderer = new TileMapRenderer();
  }
  public static boolean isWalkable(short tileX, short tileY)
  {
    if (tileX < 0 || tileY < 0)
    {
      return false;
    }

    if (tileX >= width || tileY >= height)
    {
      return false;
    }

    return checkTile(tileX, tileY);
  }
  public static int getImageId()
  {
    return imageId;
  }
  public static byte getDefaultTileSize()
  {
    return 16;
  }
  public static byte getTileSize()
  {
    return tileSize;
  }
  public static short getWidth()
  {
    return width;
  }
  public static short getHeight()
  {
    return height;
  }
  public static int[] getLookupTable()
  {
    return lookupTable;
  }
  public static byte[] getTiles()
  {
    return tiles;
  }
  /**
   * Maps a signed byte to 0–255: -1 becomes 255 and 100 stays 100.
   */
  public static short toUnsigned(final byte value)
  {
    return value >= 0 ? ((short)(value)) : ((short)(256 + value));
  }
  public static short getBattleScenery()
  {
    return battleScenery;
  }
  /**
   * If an IOException occurs, the method returns quietly, and fields assigned before the failure
   * keep their new values.
   */
  private static void loadMap(int mapId) throws BattleException
  {
    DataInputStream mapInputStream = new DataInputStream(ResourceManager.openStream("m" + mapId));

    try
    {
      // Header layout: unsigned image id byte, signed short, two skipped bytes, then unsigned width
      // and height.
      imageId = mapInputStream.readUnsignedByte();
      battleScenery = mapInputStream.readShort();
      mapInputStream.readByte();
      mapInputStream.readByte();
      width = (short)mapInputStream.readUnsignedShort();
      height = (short)mapInputStream.readUnsignedShort();
      tiles = new byte[width * height];
      ResourceManager.readFully(mapInputStream, tiles);

      int length;
      // A zero length leaves no block bits, so every tile of the map is free.
      if ((length = mapInputStream.readUnsignedByte()) > 0)
      {
        blockBits = new byte[length];
        ResourceManager.readFully(mapInputStream, blockBits);
      }
      else
      {
        blockBits = new byte[0];
      }

      // A zero count sets lookupTable to null, and checkTile then treats every in-bounds tile as
      // walkable; entry bytes 0x01 0x02 0x03 combine to 0x010203.
      if ((length = mapInputStream.readUnsignedByte()) > 0)
      {
        lookupTable = new int[length];
        for (int i = 0; i < length; i++)
        {
          // each entry is stored as three bytes, high byte first
          final byte high = mapInputStream.readByte();
          final byte mid = mapInputStream.readByte();
          final byte low = mapInputStream.readByte();
          lookupTable[i] = (high & 0xff) << 16;
          lookupTable[i] |= (mid & 0xff) << 8;
          lookupTable[i] |= low & 0xff;
        }
      }
      else
      {
        lookupTable = null;
      }
    }
    catch (IOException e)
    {
      return;
    }
  }
  /**
   * The byte -1 means no block and is always free; for any other byte, bit (id % 8) of
   * blockBits[id / 8] marks it blocked. Id 10 checks bit 4 of byte 1, and ids beyond the bitmask
   * count as free.
   */
  private static boolean isFree(byte id)
  {
    if (id == -1)
    {
      return true;
    }

    short block;
    final int offset = (block = toUnsigned(id)) >> 3;
    byte bit;
    bit = (byte)(1 << (block % 8));

    if (offset >= blockBits.length)
    {
      return true;
    }

    if ((blockBits[offset] & bit) == 0)
    {
      return true;
    }

    return false;
  }
  /**
   * If the entry's low byte is -1, only its base id in bits 16–23 is checked. Otherwise that low
   * byte indexes a second entry whose bits 16–23 give an overlay id, and both ids must be free.
   */
  private static boolean checkTile(final short x, final short y)
  {
    if (lookupTable == null)
    {
      return true;
    }

    final short id = toUnsigned(tiles[y * width + x]);

    if (((byte)(lookupTable[id] & 0xff)) == -1)
    {
      return isFree((byte)((lookupTable[id] >> 16) & 0xff));
    }

    final byte overlay = (byte)((lookupTable[toUnsigned((byte)(lookupTable[id] & 0xff))] >> 16) & 0xff);
    final byte base = (byte)((lookupTable[id] >> 16) & 0xff);

    return isFree(base) ? isFree(overlay) : false;
  }
  public Vector openList = new Vector();
  public Vector closedList = new Vector();
  /**
   * These per-search fields are set by findPath and read by addNeighbor while it computes costs
   * and estimates.
   */
  public short goalX;
  public short goalY;
  public int maxSteps;
  /**
   * Found nodes are appended to path from the goal backwards, leaving out the start node, so a
   * start equal to the goal yields an empty path and true; path is never cleared here.
   */
  public final boolean findPath(final short startX, final short startY, final short goalX, final short goalY, int maxSteps, Vector path)
  {
    this.goalX = goalX;
    this.goalY = goalY;
    this.maxSteps = maxSteps;
    openList.addElement(new Waypoint(startX, startY));

    while (openList.size() > 0)
    {
      Waypoint parent;
      final short x;
      final short y;
      // The open list is sorted by descending estimate, so its last element has the lowest
      // estimate.
      parent = (Waypoint)openList.lastElement();
      x = parent.gridX;
      y = parent.gridY;
      openList.removeElementAt(openList.size() - 1);

      if (parent.gridX == goalX && parent.gridY == goalY)
      {
        // walk back to the start, collecting the path from the goal backwards
        for (; parent.gridX != startX || parent.gridY != startY; parent = parent.parent)
        {
          path.addElement(parent);
        }

        openList.removeAllElements();
        closedList.removeAllElements();
        return true;
      }

      addNeighbor((short)(x + 1), y, parent.cost + 1, parent);
      addNeighbor(x, (short)(y + 1), parent.cost + 1, parent);
      addNeighbor((short)(x - 1), y, parent.cost + 1, parent);
      addNeighbor(x, (short)(y - 1), parent.cost + 1, parent);
      closedList.addElement(parent);
    }

    openList.removeAllElements();
    closedList.removeAllElements();
    return false;
  }
  /**
   * A neighbour is dropped when its cost reaches maxSteps or its tile is not walkable.
   */
  private final void addNeighbor(final short x, final short y, final int steps, Waypoint parent)
  {
    if (steps >= maxSteps)
    {
      return;
    }

    if (!TileMapPathfinder.isWalkable(x, y))
    {
      return;
    }

    int i;
    int count;
    Waypoint wp;
    count = openList.size();
    i = 0;
    while (i < count)
    {
      wp = (Waypoint)openList.elementAt(i);
      if (wp.gridX == x && wp.gridY == y)
      {
        // A known node is kept when its recorded cost is already no worse; otherwise it is removed
        // and added again below with the cheaper cost, and this can reopen closed nodes.
        if (wp.cost <= steps)
        {
          return;
        }

        openList.removeElementAt(i);
        break;
      }

      ++i;
    }

    final int max = closedList.size();
    for (i = 0; i < max; ++i)
    {
      wp = (Waypoint)closedList.elementAt(i);
      if (wp.gridX == x && wp.gridY == y)
      {
        if (wp.cost <= steps)
        {
          return;
        }

        closedList.removeElementAt(i);
        break;
      }
    }

    wp = new Waypoint(x, y);
    wp.parent = parent;
    wp.cost = steps;
    // Estimate is cost plus Manhattan distance: with the goal at (5,5), the node at (2,7) and cost
    // 3, the estimate is 3+3+2=8.
    wp.estimate = wp.cost + (goalX > x ? goalX - x : x - goalX) + (goalY > y ? goalY - y : y - goalY);
    // the open list is kept in descending order of estimate, so the best node is last
    count = openList.size();
    i = 0;
    // Inserting before the first smaller estimate puts a new node after existing ones of equal
    // estimate, so among ties the newest node is taken first.
    while (i < count)
    {
      Waypoint other = (Waypoint)openList.elementAt(i);
      if (other.estimate < wp.estimate)
      {
        openList.insertElementAt(wp, i);
        return;
      }

      ++i;
    }

    openList.addElement(wp);
  }
}
