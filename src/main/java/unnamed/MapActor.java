/*
 * A map actor drawn as an animated sprite, with a pixel position, the 16-pixel tile it stands on
 * (tilePos) and a tile it walks toward (targetTile). Each moveTowardTarget call moves it a few
 * pixels toward targetTile, picks a facing through setAnimState, and calls onStep whenever the
 * tile changes. addPoint, onStep and follow are empty here; subclasses such as Route override them
 * to steer the target. Labels and names are drawn above the actor from text images in a static
 * 16-slot cache shared by all actors. loadLabelImage and releaseLabelImage keep a reference count
 * for each slot.
 */
package unnamed;

import game.EntisAge;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapActor extends AnimatedSprite
{
    public byte animState;
    private boolean waiting;
    public int frame;
    // label images shared between actors, with reference counts
    private static Image[] imageCache;
    private static int[] imageRefCounts;
    private static int[] imageColors;
    private static String[] imageTexts;
    /**
     * The level difference the current labelImage was coloured for; draw reloads the image when
     * this changes.
     */
    private int levelGap;
    /**
     * The text the current labelImage was built from; draw compares it to the label it is about to
     * show.
     */
    private String imageText;
    private Image labelImage;
    public int highlight;
    public byte iconFlags;
    /**
     * Route accepts addPoint only in phase 0 and follow only in phase 0 or 1. moveTowardTarget
     * only animates in phase 2 and does nothing in phase 3.
     */
    public byte phase;
    public TilePoint tilePos;
    public int pixelX;
    public int pixelY;
    public TilePoint targetTile;
    /**
     * While true, moveTowardTarget only advances frames, and setAnimState resets the sequence
     * before choosing an animation.
     */
    public boolean frozen;
    public int typeId;
    public byte level;
    public String label;
    public long labelTime;
    /**
     * Pixels moved per call along the main axis of movement.
     */
    public byte stepSize;
    public short spriteId;
    public byte direction;
    public String nameText;
    /**
     * Holds a single entry, so the first constructor accepts only index 0.
     */
    private static short[] spriteIdTable;
    
    public MapActor(final int pixelX, final int pixelY, final short index) throws BattleException {
        super(MapActor.spriteIdTable[index]);
        this.levelGap = 100;
        this.imageText = null;
        this.labelImage = null;
        this.stepSize = 2;
        this.nameText = "";
        this.label = "";
        this.frozen = true;
        this.spriteId = MapActor.spriteIdTable[index];
        super.looping = true;
        super.visible = true;
        this.placeAt(pixelX, pixelY);
    }
    
    /**
     * Builds the base sprite with -1 and sets spriteId directly. frozen stays false, and frame is
     * -1 until Route.follow writes it. setAnimState(1) runs here, so EntisAge.instance and its
     * engine must already exist.
     */
    public MapActor(final short spriteId, final int highlight, final byte level) throws BattleException {
        super(-1);
        this.levelGap = 100;
        this.imageText = null;
        this.labelImage = null;
        this.stepSize = 2;
        this.nameText = "";
        this.label = "";
        this.spriteId = spriteId;
        this.highlight = highlight;
        this.level = level;
        this.phase = 0;
        this.frame = -1;
        this.setAnimState((byte)1);
    }
    
    /**
     * Tile coordinates are pixels / 16; for example, pixel (40, 33) gives tile (2, 2). targetTile
     * is a separate TilePoint because moveTowardTarget rewrites tilePos's fields in place, and
     * sharing the object would drag the target along.
     */
    public final void placeAt(final int pixelX, final int pixelY) {
        this.pixelX = pixelX;
        this.pixelY = pixelY;
        this.tilePos = new TilePoint((short)(this.pixelX / 16), (short)(this.pixelY / 16));
        this.targetTile = new TilePoint(this.tilePos.tileX, this.tilePos.tileY);
        super.setPosition(this.pixelX, this.pixelY);
    }
    
    public boolean isSolid() {
        return false;
    }
    
    public final void refreshState() {
        // Waiting requires more than one frame and a negative
        // ResourceManager.getTableValue(spriteId, 7). While waiting, moveTowardTarget only
        // advances frames and looping is forced on; clearing waiting later does not turn looping
        // back off.
        this.waiting = (super.getFrameCount() > 1 && ResourceManager.getTableValue(this.spriteId, 7) < 0);
        if (this.waiting) {
            super.looping = true;
        }
    }
    
    /**
     * Non-walkable tiles are dropped without effect. Otherwise addPoint decides what happens: it
     * is empty in this class and extends the route in Route.
     */
    public final void tryMoveTo(final short tileX, final short tileY, final TileMapPathfinder pathfinder) {
        if (!TileMapPathfinder.isWalkable(tileX, tileY)) {
            return;
        }
        this.addPoint(tileX, tileY);
    }
    
    public final void setLabel(final String label) {
        this.label = label;
        // This timestamp starts the expiry window that expireLabel checks.
        this.labelTime = BaseCanvas.currentTime;
    }
    
    /**
     * Returns true only when this call moved the actor onto a different tile. The label expiry
     * check runs before any phase test, so labels still time out on stopped actors. A negative
     * spriteId skips everything.
     */
    public final boolean moveTowardTarget() throws BattleException {
        if (this.spriteId < 0) {
            return false;
        }
        this.expireLabel();
        if (this.phase == 3) {
            return false;
        }
        if (this.phase == 2 || this.waiting || this.frozen) {
            this.nextFrame();
            return false;
        }
        // At the target, the frame resets to 0 and the actor does not move.
        if (this.pixelX == this.targetTile.getPixelX() && this.pixelY == this.targetTile.getPixelY()) {
            super.frameIndex = 0;
            return false;
        }
        this.nextFrame();
        final int dx = this.targetTile.getPixelX() - this.pixelX;
        final int dy = this.targetTile.getPixelY() - this.pixelY;
        // Horizontal facing wins whenever dx is non-zero: 4 for right and 3 for left. With dx
        // zero, the facing is 2 for up (dy < 0) and 1 otherwise.
        byte animState;
        if (dx > 0) {
            animState = 4;
        }
        else if (dx == 0) {
            animState = 1;
            if (dy < 0) {
                animState = 2;
            }
        }
        else {
            animState = 3;
        }
        if (animState != this.animState) {
            this.setAnimState(animState);
        }
        // move along the main axis by stepSize and one pixel along the other
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx > 0) {
                if (dx < this.stepSize) {
                    this.pixelX += dx;
                }
                else {
                    this.pixelX += this.stepSize;
                }
            }
            else if (dx != 0) {
                if (-dx < this.stepSize) {
                    this.pixelX += dx;
                }
                else {
                    this.pixelX -= this.stepSize;
                }
            }
            if (dy > 0) {
                ++this.pixelY;
            }
            else if (dy != 0) {
                --this.pixelY;
            }
        }
        else {
            if (dy > 0) {
                if (dy < this.stepSize) {
                    this.pixelY += dy;
                }
                else {
                    this.pixelY += this.stepSize;
                }
            }
            else if (dy != 0) {
                if (-dy < this.stepSize) {
                    this.pixelY += dy;
                }
                else {
                    this.pixelY -= this.stepSize;
                }
            }
            if (dx > 0) {
                ++this.pixelX;
            }
            else if (dx != 0) {
                --this.pixelX;
            }
        }
        boolean moved = false;
        // tilePos is updated in place before onStep runs, so onStep always sees the new tile.
        if (this.tilePos.tileX != this.pixelX / 16 || this.tilePos.tileY != this.pixelY / 16) {
            this.tilePos.tileX = (short)(this.pixelX / 16);
            this.tilePos.tileY = (short)(this.pixelY / 16);
            this.onStep();
            moved = true;
        }
        super.setPosition(this.pixelX, this.pixelY);
        return moved;
    }
    
    public final void expireLabel() {
        final int length;
        // A label lasts 2000 plus 500 per character, in BaseCanvas.currentTime units, after
        // setLabel; a 4-character label expires 4000 after labelTime. Its cached image reference
        // is released before the text is cleared.
        if ((length = this.label.length()) > 0 && this.labelTime + 500 * length + 2000L < BaseCanvas.currentTime) {
            this.releaseLabelImage();
            this.label = "";
        }
    }
    
    public void addPoint(final short x, final short y) {
    }
    
    public void onStep() {
    }
    
    public final void setAnimState(final byte animState) throws BattleException {
        this.animState = animState;
        // No sprite (negative id), or a battle on screen, keeps the new animState but skips the
        // animation change.
        if (this.spriteId < 0 || EntisAge.instance.engine.currentScreen == EntisAge.instance.engine.battleScreen) {
            return;
        }
        // Frozen actors have their sequence reset to spriteId before the animation is chosen.
        if (this.frozen) {
            this.setSequence(this.spriteId);
        }
        // These are reset first, so only state 4 ends mirrored and only state 6 ends hidden.
        super.mirrored = false;
        super.visible = true;
        // State 1 uses animation 2, state 2 uses 1, states 3 and 4 use 0 (4 mirrored), and state 5
        // uses 3. Any other state changes no animation.
        switch (animState) {
            case 1: {
                this.setAnimation(this.spriteId, 2);
                break;
            }
            case 2: {
                this.setAnimation(this.spriteId, 1);
                break;
            }
            case 3: {
                this.setAnimation(this.spriteId, 0);
                break;
            }
            case 4: {
                this.setAnimation(this.spriteId, 0);
                super.mirrored = true;
                break;
            }
            case 5: {
                this.setAnimation(this.spriteId, 3);
                break;
            }
            case 6: {
                super.visible = false;
                break;
            }
        }
    }
    
    public void follow(final MapActor target, final long packed) throws BattleException {
    }
    
    public static final void pushApart(final MapActor first, final MapActor second) throws BattleException {
        first.phase = 2;
        second.phase = 2;
        first.setAnimState((byte)5);
        second.setAnimState((byte)5);
        // Each actor moves 4 pixels away from the other, and the one pushed left ends mirrored.
        // When both share a tile column, second goes left. tilePos is not changed. mirrored is set
        // after setAnimState(5) because that call clears it.
        if (first.tilePos.tileX < second.tilePos.tileX) {
            first.pixelX -= 4;
            second.pixelX += 4;
            first.mirrored = true;
        }
        else {
            first.pixelX += 4;
            second.pixelX -= 4;
            second.mirrored = true;
        }
        first.setPosition(first.pixelX, first.pixelY);
        second.setPosition(second.pixelX, second.pixelY);
    }
    
    /**
     * Recolours by levelGap: 4 and up uses one colour, 2-3 another, -1 to 1 another, -4 to -2
     * another, and below -4 the last; "+" and highlighted labels override this.
     */
    private void loadLabelImage(final String imageText, final int levelGap) {
        this.levelGap = levelGap;
        this.releaseLabelImage();
        this.imageText = imageText;
        // With null text, only levelGap and imageText are updated and labelImage stays null.
        if (imageText != null) {
            final boolean highlighted = this.highlight != 0;
            int color;
            if (imageText.equals("+")) {
                color = 16776960;
            }
            else if (highlighted) {
                color = 16777215;
            }
            else if (levelGap >= 4) {
                color = 16711680;
            }
            else if (levelGap >= 2) {
                color = 16744224;
            }
            else if (levelGap >= -1) {
                color = 16777072;
            }
            else if (levelGap >= -4) {
                color = 65280;
            }
            else {
                color = 10526880;
            }
            // A slot with the same text and colour is reused, and its reference count goes up by
            // one.
            for (int i = MapActor.imageCache.length; i > 0; --i) {
                if (MapActor.imageColors[i - 1] == color && imageText.equals(MapActor.imageTexts[i - 1])) {
                    ++MapActor.imageRefCounts[i - 1];
                    this.labelImage = MapActor.imageCache[i - 1];
                    return;
                }
            }
            // take a free slot, else one that is no longer referenced
            int slot = -1;
            int i = MapActor.imageCache.length;
            while (i > 0) {
                --i;
                if (MapActor.imageCache[i] == null) {
                    slot = i;
                    break;
                }
            }
            if (slot < 0) {
                i = MapActor.imageCache.length;
                while (i > 0) {
                    if (MapActor.imageRefCounts[--i] == 0) {
                        slot = i;
                        break;
                    }
                }
            }
            // When no slot is free or unreferenced, labelImage stays null and nothing is drawn.
            // draw retries on its next call because labelImage is still null.
            if (slot < 0) {
                return;
            }
            // An unreferenced slot's old image is replaced, and its count restarts at 1.
            this.labelImage = BitmapFont.fonts[0].createTextImage(imageText, color);
            MapActor.imageCache[slot] = this.labelImage;
            MapActor.imageColors[slot] = color;
            MapActor.imageTexts[slot] = imageText;
            MapActor.imageRefCounts[slot] = 1;
        }
    }
    
    /**
     * Decrements the count of every slot holding this exact image object, then drops this actor's
     * reference. The slot keeps the image, so it can be reused or overwritten later.
     */
    public final void releaseLabelImage() {
        if (this.labelImage != null) {
            int i = MapActor.imageCache.length;
            while (i > 0) {
                --i;
                if (MapActor.imageCache[i] == this.labelImage) {
                    --MapActor.imageRefCounts[i];
                }
            }
            this.labelImage = null;
        }
    }
    
    /**
     * Draws the label image centred on x just above y, then an optional icon that bobs by one
     * pixel every 400 time units. heroLevel sets the level gap that chooses the label colour.
     */
    public final void draw(final Graphics graphics, final int x, final int y, final int heroLevel) throws BattleException {
        boolean hasIcon = false;
        int icon = -1;
        // Flag 0x2 selects icon 50 and takes precedence over flag 0x1, which selects icon 49.
        if ((this.iconFlags & 0x2) != 0x0) {
            hasIcon = true;
            icon = 50;
        }
        else if ((this.iconFlags & 0x1) != 0x0) {
            hasIcon = true;
            icon = 49;
        }
        String label = this.label;
        if (label.length() == 0) {
            // A Hero shows only an explicit label and never its name.
            if (this instanceof Hero) {
                return;
            }
            label = this.nameText;
        }
        if (label.length() == 0 && icon == -1) {
            return;
        }
        // ":)n" and "->n" are shown as icons instead of text
        if (label.length() == 3) {
            // The third character is used as a digit offset: ":)3" gives icon 47 and "->2" gives
            // icon 55. Such labels draw no text.
            if (label.charAt(0) == ':' && label.charAt(1) == ')') {
                icon = 44 + (label.charAt(2) - '0');
                label = null;
            }
            else if (label.charAt(0) == '-' && label.charAt(1) == '>') {
                icon = 53 + (label.charAt(2) - '0');
                label = null;
            }
        }
        if (label != null && label.length() == 0) {
            label = null;
        }
        // The image is reloaded when none exists, the label is not the same String object as
        // imageText, or the level gap has changed.
        if (this.labelImage == null || this.imageText != label || this.levelGap != this.level - heroLevel) {
            this.loadLabelImage(label, this.level - heroLevel);
        }
        if (this.labelImage != null) {
            // A "+" label is drawn 15 pixels lower than other labels.
            if (label != null && label.equals("+")) {
                GraphicsUtil.drawImage(graphics, this.labelImage, x - this.labelImage.getWidth() / 2, y - this.labelImage.getHeight() + 15, Graphics.TOP | Graphics.LEFT);
            }
            else {
                GraphicsUtil.drawImage(graphics, this.labelImage, x - this.labelImage.getWidth() / 2, y - this.labelImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
        if (icon != -1) {
            int height = 0;
            if (this.labelImage != null) {
                height = this.labelImage.getHeight();
            }
            // With a flag icon and a name, the icon sits 12 pixels right of and 12 pixels below
            // the last case. With no name, icon 49 is always drawn, 8 pixels lower than the last
            // case. Otherwise it goes at x - 5, y - 10. Each case adds a 0 or 1 pixel bob from
            // currentTime / 400.
            if (hasIcon && !this.nameText.equals("")) {
                ResourceManager.drawFrame(graphics, icon, false, x - 5 + 12, y - (-12 - (int)(BaseCanvas.currentTime / 400L & 0x1L)) - 10);
            }
            else if (this.nameText.equals("")) {
                ResourceManager.drawFrame(graphics, 49, false, x - 5, y - (-8 - (int)(BaseCanvas.currentTime / 400L & 0x1L)) - 10);
            }
            else {
                ResourceManager.drawFrame(graphics, icon, false, x - 5, y - -(int)(BaseCanvas.currentTime / 400L & 0x1L) - 10);
            }
        }
    }
    
    static {
        // Four parallel arrays indexed by slot; a null imageCache entry marks a free slot.
        MapActor.imageCache = new Image[16];
        MapActor.imageRefCounts = new int[16];
        MapActor.imageColors = new int[16];
        MapActor.imageTexts = new String[16];
        MapActor.spriteIdTable = new short[] { 402 };
    }
}
