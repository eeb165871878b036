package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Renders the tiles of the current tile-map to the screen. */
public final class TileMapRenderer extends Sprite {
	/** The shared render buffers; the spare one keeps the previous frame while scrolling. */
	private static Image spareBuffer = null, frameBuffer = null;

	/** The column and row at which the render buffer was last redrawn. */
	private int lastColumn, lastRow;

	/** The number of tiles per row of the packed image. */
	private int tilesPerRow;

	/** Indices of all the tiles in the entire tile-map. */
	private byte[] tileSet;

	/** The width of each individual tile in the tile-map. */
	private int tileWidth;

	/** The height of each individual tile in the tile-map. */
	private int tileHeight;

	/** The ID of the packed image that holds the tiles. */
	private int imageId = -1;

	/** The width of the current tile-map, in tile units. */
	private int mapWidth;

	/** Contains the unique tile-mappings. */
	private int[] uniqueTiles;

	/** Overlay tiles queued to be drawn by drawSprites. */
	private Vector sprites = new Vector();

	/** Whether the whole render buffer must be redrawn on the next paint. */
	public boolean fullRedraw;

	/** Loads the current map data and draws all its tiles once. */
	public TileMapRenderer() throws BattleException {
		//Register the packed record, as well as all the tile sets and indices.
		imageId = TileMapPathfinder.getImageId();
		tileSet = TileMapPathfinder.getTiles();
		mapWidth = TileMapPathfinder.getWidth();
		uniqueTiles = TileMapPathfinder.getLookupTable();
		tileWidth = TileMapPathfinder.getDefaultTileSize();
		tileHeight = TileMapPathfinder.getTileSize();
		// The packed image is laid out in rows of frames, so a frame number maps to column frame %
		// tilesPerRow and row frame / tilesPerRow.
		tilesPerRow = ResourceManager.getImageWidth(imageId) / tileWidth;
		fullRedraw = true; //We need to full redraw to begin with.
		//Update all the tiles on this level
		drawWholeMap();
	}

	/**
	 * Iterates over the whole map and draws each tile, and its overlay if it has one, using the tile-mappings to find the
	 * frame and orientation of each.
	 */
	private void drawWholeMap() {
		//Iterate over all the tiles on the map
		for (int i = 0; i < TileMapPathfinder.getHeight(); i++) {
			for (int j = 0; j < TileMapPathfinder.getWidth(); j++) {
				//Render the main tile
				short tile = TileMapPathfinder.toUnsigned(tileSet[i * mapWidth + j]);
				// Each lookup entry packs the frame in bits 16-23, the orientation in bits 8-15
				// and the overlay tile index in bits 0-7.
				short frame = TileMapPathfinder.toUnsigned((byte) (uniqueTiles[tile] >> 16 & 0xff));
				int x = (frame % tilesPerRow) * tileWidth, y = (frame / tilesPerRow) * tileHeight;
				ResourceManager.cachePackedImage(imageId, x, y, tileWidth, tileHeight, GraphicsUtil.mapOrientation((byte) (uniqueTiles[tile] >> 8 & 0xff)));

				//Render any overlays
				short overlay = TileMapPathfinder.toUnsigned((byte) (uniqueTiles[tile] & 0xff));
				// An overlay index of 255 means the tile has no overlay.
				if (overlay != 255) {
					frame = TileMapPathfinder.toUnsigned((byte) (uniqueTiles[overlay] >> 16 & 0xff));
					x = (frame % tilesPerRow) * tileWidth;
					y = (frame / tilesPerRow) * tileHeight;
					ResourceManager.cachePackedImage(imageId, x, y, tileWidth, tileHeight, GraphicsUtil.mapOrientation((byte) (uniqueTiles[overlay] >> 8 & 0xff)));
				}
			}
		}
	}

	/** Draws the tile layer with the translation reset, see {@link TileMapRenderer#redrawViewport(Graphics)}. */
	public final void paint(Graphics g) throws BattleException {
		if (!this.visible) return;
		//Reset the translation, restored at the end
		int oldXTranslation = g.getTranslateX(), oldYTranslation = g.getTranslateY();
		// Drawing is done in screen coordinates; the caller's translation is undone here and put
		// back afterwards.
		g.translate(-oldXTranslation, -oldYTranslation);
		redrawViewport(g);
		g.translate(oldXTranslation, oldYTranslation);
	}

	/**
     * Drops the queued overlays that have moved out of the visible area and draws the remaining ones.
     */
	public final void drawSprites(Graphics g) throws BattleException {
		if (!this.visible) return;

		//Reset the translation, restored at the end
		int oldXTranslation = g.getTranslateX(), oldYTranslation = g.getTranslateY();
		g.translate(-oldXTranslation, -oldYTranslation);

		//Only the visible part of the map needs to be drawn
        int layerLeft = x / tileWidth, cols = 176 / tileWidth;
        int layerRight = layerLeft + cols + 1;
        int layerTop = y / tileHeight, rows = BaseCanvas.barY / tileHeight;
        int layerBottom = layerTop + rows + 1;

        // Overlays more than one tile outside the visible band are dropped from the queue before
        // drawing.
        for (int i = sprites.size() - 1; i >= 0; i--) {
            PackedRecord record = (PackedRecord)sprites.elementAt(i);
            if ((record.column < (layerLeft - 1)) || (record.column > (layerRight + 1)) || (record.row < (layerTop - 1)) || (record.row > (layerBottom + 1))) {sprites.removeElementAt(i);}
        }
        
        Enumeration enu = sprites.elements();
        while (enu.hasMoreElements()) {
        	PackedRecord record = (PackedRecord)enu.nextElement();
            int frame = record.frame;
            int sx = (frame % tilesPerRow) * tileWidth;
            int sy = (frame / tilesPerRow) * tileHeight;
            //sx and sy are the position of this frame within the packed image
            ResourceManager.drawSprite(g, imageId, sx, sy, tileWidth, tileHeight, GraphicsUtil.mapOrientation(record.orientation), (record.column * tileWidth) - x, (record.row * tileHeight) - y, Graphics.TOP | Graphics.LEFT);
        }

        //Restore the translation
        g.translate(oldXTranslation, oldYTranslation);
    }

	/** Renders only those tiles that need repainting for a smooth and seamless screen update. */
	private void redrawViewport(Graphics g) {
        //Only those tiles visible in the viewport need to be drawn
        int layerLeft = x / tileWidth, cols = 176 / tileWidth;
        int layerTop = y / tileHeight, rows = BaseCanvas.barY / tileHeight;

        g.setColor(0);
        // The screen area, 176 by 208 pixels, is cleared to black before the buffer is drawn.
        g.fillRect(0, 0, 176, 208);

        // If there is no buffer yet, a full redraw is due, or the view has moved by a tile, the buffer needs to be updated.
        if (fullRedraw || (frameBuffer == null) || (Math.abs(layerLeft - lastColumn) > 0) || (Math.abs(layerTop - lastRow) > 0)) {
                if (fullRedraw) {
                    if (frameBuffer == null) {
                        // The buffer is three tiles wider and taller than the screen so partly
                        // visible edge tiles and a scroll margin fit.
                        frameBuffer = Image.createImage((cols + 3) * tileWidth, (rows + 3) * tileHeight);
                        spareBuffer = Image.createImage(frameBuffer.getWidth(), frameBuffer.getHeight());                        
                    }
                    Graphics cacheGraphics = frameBuffer.getGraphics();

                    cacheGraphics.setColor(0);
                    cacheGraphics.fillRect(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());
                } else {
                    //Swap the buffers and copy the previous frame at its new offset
                    Image temp = frameBuffer;
                    // Swapping keeps the previous frame in spareBuffer so it can be copied over at
                    // the new offset, e.g. scrolling one tile right draws it one tileWidth to the
                    // left.
                    frameBuffer = spareBuffer;
                    spareBuffer = temp;

                    Graphics cacheGraphics = frameBuffer.getGraphics();
                    cacheGraphics.setColor(0);
                    cacheGraphics.fillRect(0, 0, frameBuffer.getWidth(), frameBuffer.getHeight());
                    cacheGraphics.drawImage(spareBuffer, ((lastColumn - layerLeft) * tileWidth), ((lastRow - layerTop) * tileHeight), Graphics.TOP | Graphics.LEFT);
                }

            Graphics cacheGraphics = frameBuffer.getGraphics();

            // Calculate the visible portion of the map
            int minCol = Math.max(layerLeft, 0), maxCol = Math.min(layerLeft + cols + 3, TileMapPathfinder.getWidth());
            int minRow = Math.max(layerTop, 0), maxRow = Math.min(layerTop + rows + 3, TileMapPathfinder.getHeight());
            int cacheCol = frameBuffer.getWidth() / tileWidth, cacheRow = frameBuffer.getHeight() / tileHeight;
            // The previous buffer's coverage in tile units, used to find which tiles the copied
            // frame already holds.
            int cacheLeft = lastColumn, cacheRight = lastColumn + cacheCol, cacheTop = lastRow, cacheBottom = lastRow + cacheRow;

            // The buffer is either redrawn whole, or only the tiles the previous frame did not cover are drawn
            if (fullRedraw) {
                // Columns and rows are clamped to the map so tiles past its edges are never
                // indexed.
                for (int i = minCol; i < maxCol; i++)
                    for (int j = minRow; j < maxRow; j++)
                        drawTile(cacheGraphics, i, j, layerLeft, layerTop, mapWidth, tileSet, tileWidth, tileHeight, imageId, tilesPerRow, uniqueTiles);
                fullRedraw = false;
            } else {
                // Left and Right Rectangle Scroll
                int posL = Math.max(cacheLeft, minCol), posR = Math.min(cacheRight, maxCol);
                int posT = Math.max(cacheTop, minRow), posB = Math.min(cacheBottom, maxRow);
                // Strips left and right of the overlap are drawn over the full row range.
                for (int i = minCol; i < posL; i++)
                    for (int j = minRow; j < maxRow; j++)
                        drawTile(cacheGraphics, i, j, layerLeft, layerTop, mapWidth, tileSet, tileWidth, tileHeight, imageId, tilesPerRow, uniqueTiles);

                for (int i = posR; i < maxCol; i++)
                    for (int j = minRow; j < maxRow; j++)
                        drawTile(cacheGraphics, i, j, layerLeft, layerTop, mapWidth, tileSet, tileWidth, tileHeight, imageId, tilesPerRow, uniqueTiles);

                // Top and Bottom Rectangle Scroll, column by column
                for (int i = posL; i < posR; i++) {
                    for (int j = minRow; j < posT; j++)
                        drawTile(cacheGraphics, i, j, layerLeft, layerTop, mapWidth, tileSet, tileWidth, tileHeight, imageId, tilesPerRow, uniqueTiles);

                    for (int j = posB; j < maxRow; j++)
                        drawTile(cacheGraphics, i, j, layerLeft, layerTop, mapWidth, tileSet, tileWidth, tileHeight, imageId, tilesPerRow, uniqueTiles);
                }
            }

            //Remember where the buffer now starts
            lastColumn = layerLeft;
            lastRow = layerTop;
        }

        // Drawing the buffer at its tile origin minus the pixel scroll gives smooth sub-tile
        // movement.
        GraphicsUtil.drawImage(g, frameBuffer, (lastColumn * tileWidth) - x, (lastRow * tileHeight) - y, Graphics.TOP | Graphics.LEFT);
    }

	/** Draws the specified tile; an overlay that is not drawn directly is queued for drawSprites. */
	private void drawTile(Graphics graphics, int column, int row, int layerLeft, int layerTop, int mapWidth, byte[] tileSet, int tileWidth, int tileHeight, int imageId, int tilesPerRow, int[] uniqueTiles) {
		short tile = TileMapPathfinder.toUnsigned(tileSet[row * mapWidth + column]);
		short frame = TileMapPathfinder.toUnsigned((byte) (uniqueTiles[tile] >> 16 & 0xff));
		int sx = (frame % tilesPerRow) * tileWidth, sy = (frame / tilesPerRow) * tileHeight;
		
        //Ensure that this tile's source lies within the packed image
        int sourceWidth = ResourceManager.getImageWidth(imageId);
		int sourceHeight = ResourceManager.getImageHeight(imageId);
        // Frames whose source would start outside the packed image are skipped instead of drawn.
        if (sx < sourceWidth && sy < sourceHeight)
            ResourceManager.drawSprite(graphics, imageId, sx, sy, tileWidth, tileHeight, GraphicsUtil.mapOrientation((byte) (uniqueTiles[tile] >> 8 & 0xff)), (column - layerLeft) * tileWidth, (row - layerTop) * tileHeight, Graphics.TOP | Graphics.LEFT);

		//Draw any overlays on top of this tile
        short overlay = TileMapPathfinder.toUnsigned((byte) (uniqueTiles[tile] & 0xff));
        if (overlay != 255) {
            frame = TileMapPathfinder.toUnsigned((byte) (uniqueTiles[overlay] >> 16 & 0xff));
            sx = (frame % tilesPerRow) * tileWidth;
            sy = (frame / tilesPerRow) * tileHeight;
            
            //Overlays of tiles carrying the flag are drawn straight into the buffer
            if (GraphicsUtil.hasFlipFlag((byte) (uniqueTiles[tile] >> 8 & 0xff))) {
                ResourceManager.drawSprite(graphics, imageId, sx, sy, tileWidth, tileHeight, GraphicsUtil.mapOrientation((byte) (uniqueTiles[overlay] >> 8 & 0xff)), (column - layerLeft) * tileWidth, (row - layerTop) * tileHeight, Graphics.TOP | Graphics.LEFT);
            } else {
                //Other overlays are queued and drawn later by drawSprites
                // A tile drawn again while its overlay is still queued keeps the one queued record.
                for (int i = 0; i < sprites.size(); i++) {
                    PackedRecord queued = (PackedRecord) sprites.elementAt(i);
                    if (queued.column == column && queued.row == row) return;
                }
            	PackedRecord record = new PackedRecord();
                record.column = (short)column; record.row = (short)row;
                record.frame = frame;
                record.orientation = (byte) ((uniqueTiles[overlay] >> 8) & 0xff);
                sprites.addElement(record);
            }
        }
	}
}
