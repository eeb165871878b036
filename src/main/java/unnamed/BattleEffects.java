/*
 * Builds every procedural texture once, at a detail level chosen from a memory budget, and then
 * keeps a list of battle effects as TileData entries. addHitEffect and addStatusEffect append
 * entries, mainly through createEffect or addStackedEffect. updateEffects advances them: it
 * spreads damage over ticks, moves projectiles toward their target, settles their arrival and
 * expires armor bonuses. render draws a pending full-screen flash, the short animations, every
 * listed effect and the ground shadows under units. The effects vector, flashColor and the three
 * animation slots are shared between the update and render paths, and a flash set in one place
 * replaces the next render call entirely.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleEffects {

    /**
     * Holds 28 entries, matching sinTable. Case 8 of render indexes both tables with a value
     * folded into 0..27.
     */
    public static final int[] cosTable = {
        5, 5, 4, 4, 3, 2, 1, 0,
        -1, -2, -3, -4, -4, -5, -5, -5,
        -4, -4, -3, -2, -1, 0, 1, 2,
        3, 4, 4, 5
    };
    /**
     * Holds 28 entries, read with the same index as cosTable so the two offsets move together.
     */
    public static final int[] sinTable = {
        0, 1, 2, 3, 4, 4, 5, 5,
        5, 4, 4, 3, 2, 1, 0, -1,
        -2, -3, -4, -4, -5, -5, -5, -4,
        -4, -3, -2, -1
    };
    /**
     * Counts the shadow layers in glowTexture that render may pick from; it stays 0 when the
     * chosen detail level has no lighting.
     */
    public int stepCount;
    /**
     * Stacks stepCount + 1 layers of 64x8 alpha-only pixels. It stays null at detail levels
     * without lighting, which also turns off the shadow pass in render.
     */
    public int[] glowTexture;
    /**
     * Gives the side of images[0]; every other disc in images is baseSize / 2 on a side.
     */
    public int baseSize;
    /**
     * Holds five square ARGB discs in a fixed order: red at full size, then half-size red, lilac,
     * star and green. render maps tiles 2 to 6 onto indexes 0 to 4, so the order must not change.
     */
    public Vector images = new Vector();
    public int tileWidth;
    public int tileHeight;
    /**
     * Holds the tileWidth x tileHeight scratch stroke that render repeats along a beam.
     */
    public int[] tileImage;
    public int dotSize;
    /**
     * Each of the two dot strips is dotSize wide and 15 rows high, white for tile 9 and cyan for
     * tile 10.
     */
    public int[] dotsLight;
    public int[] dotsDark;
    /**
     * Stores the live TileData entries, kept in insertion order and walked by index in both
     * updateEffects and render.
     */
    public Vector effects = new Vector();
    /**
     * Provides three slots for one-shot sprites; render clears a slot once its sprite reaches the
     * last frame.
     */
    public AnimatedSprite[] animations = new AnimatedSprite[3];
    /**
     * Holds an RGB value for the next render call to fill the clip with; 0 means no flash.
     */
    public int flashColor;
    /**
     * Looping sprites are created lazily and shared by every effect that draws with them, so each
     * draw advances the same frame counter.
     */
    private AnimatedSprite sparkAnim;
    private AnimatedSprite fireAnim;
    private AnimatedSprite smokeAnim;
    private AnimatedSprite burstAnim;

    public BattleEffects(int memoryBudget) {
        configure(memoryBudget);
    }

    /**
     * Detail levels run from 0, the richest, to 6, the plainest. Each array below gives one
     * setting per level, and the loop keeps the first level whose estimated cost fits a quarter of
     * the budget.
     */
    private final void configure(int memoryBudget) {
        int[] LIGHT = {1, 1, 1, 1, 0, 0, 0};
        int[] SIZES = {50, 50, 40, 30, 20, 20, 20};
        int[] TILE_W = {100, 100, 70, 40, 40, 20, 10};
        int[] TILE_H = {11, 11, 9, 9, 9, 7, 5};
        int[] DOTS = {48, 48, 40, 32, 28, 24, 16, 10};
        int[] GLOW = {16, 12, 10, 6, 6, 0, 0};
        // A smaller budget lands on a lower detail level.
        int memorycap = memoryBudget / 4;
        int level;
        // pick the first detail level whose buffers fit into the budget
        for (level = 0; level < 6; level++) {
            // Level 0 costs 1024 + 1*8*16*8*8 + 100*11 + 2*50*50 = 15316, so it needs a budget of
            // at least 61264. Level 3 costs 6256. Levels 4 and 5 have LIGHT 0 and cost only 2184
            // and 1964.
            int overhead = 1024;
            overhead += LIGHT[level] * 8 * GLOW[level] * 8 * 8;
            overhead += TILE_W[level] * TILE_H[level];
            overhead += 2 * SIZES[level] * SIZES[level];
            if (memorycap >= overhead) {
                break;
            }
        }
        // If no level fits, the loop ends with level 6, which has no lighting. In that case
        // glowTexture stays null and stepCount stays 0.
        if (LIGHT[level] > 0) {
            stepCount = GLOW[level];
            glowTexture = makeShadedBall(GLOW[level], 8, 8 * 8);
        }
        baseSize = SIZES[level];
        // The order of these five addElement calls sets the images indexes that render relies on.
        images.addElement(makeRadialDisc(baseSize, 255 << 16));
        images.addElement(makeRadialDisc(baseSize / 2, 255 << 16));
        images.addElement(makeRadialDisc(baseSize / 2, 128 << 16 | 128 << 8 | 255));
        {
            // sw / 2 * sw + sw / 2 is the centre pixel of the sw x sw star disc. For baseSize 50,
            // sw is 25 and idx is 312, and the pixels two to its left and right become opaque
            // black.
            int[] starTex = makeRadialDisc(baseSize / 2, 255 << 16 | 255 << 8);
            int sw = baseSize / 2;
            int idx = sw / 2 * sw + sw / 2;
            starTex[idx - 2] = 255 << 24;
            starTex[idx + 2] = 255 << 24;
            images.addElement(starTex);
        }
        images.addElement(makeRadialDisc(baseSize / 2, 128 << 16 | 255 << 8 | 128));
        tileWidth = TILE_W[level];
        tileHeight = TILE_H[level];
        tileImage = makeScratchTexture(TILE_W[level], TILE_H[level], 128 << 16 | 128 << 8 | 255);
        int whiteRGB = 255 << 16 | 255 << 8 | 255;
        int cyanRGB = 255 << 8 | 255;
        dotSize = DOTS[level];
        // Both strips use rows of dotSize pixels, so pixel (x, y) sits at x + y * dotSize.
        dotsLight = new int[dotSize * 15];
        dotsDark = new int[dotSize * 15];
        int half = dotSize / 2;
        // Alpha climbs over the left half and falls over the right half. For dotSize 48, x = 0
        // gives 0, x = 23 gives 122, x = 24 gives 128 and x = 47 gives 6.
        for (int x = 0; x < half; x++) {
            int a = x * 255 / dotSize;
            for (int y = 0; y < 15; y++) {
                dotsLight[x + y * dotSize] = a << 24 | whiteRGB;
            }
            for (int y = 0; y < 15; y++) {
                dotsDark[x + y * dotSize] = a << 24 | cyanRGB;
            }
        }
        for (int x = dotSize / 2; x < dotSize; x++) {
            int a = 255 - x * 255 / dotSize;
            for (int y = 0; y < 15; y++) {
                dotsLight[x + y * dotSize] = a << 24 | whiteRGB;
            }
            for (int y = 0; y < 15; y++) {
                dotsDark[x + y * dotSize] = a << 24 | cyanRGB;
            }
        }
    }

    /**
     * Draws a jagged line from the left-middle to the right-middle of a w x h texture, joining
     * random points with straight segments. Each column gets a five-pixel-tall stroke that is
     * brightest in the middle, and every pixel not on the stroke stays 0.
     */
    private static final int[] makeScratchTexture(int w, int h, int color) {
        int[] tex = new int[w * h];
        // The first segment starts at (0, h/2), and the last one is forced to end at (w, h/2), so
        // tiles repeated side by side join at mid-height.
        int prevX = 0, prevY = h / 2;
        int endX = 0;
        // endX is the x where the current segment ends; segments are 1 to 9 pixels long until the
        // width is reached.
        while (endX < w) {
            int segLen = 1 + GraphicsUtil.nextBounded(9);
            endX += segLen;
            int ny = 1 + GraphicsUtil.nextBounded(h - 2);
            if (endX >= w) {
                endX = w;
                ny = h / 2;
            }
            // With prevX 0, prevY 5, endX 4 and ny 1, the columns 0 to 3 get y values 5, 4, 3 and
            // 2. Column 4 is drawn as the start of the next segment.
            for (int x = prevX; x < endX; x++) {
                // Straight-line interpolation from (prevX, prevY) to (endX, ny); endX-prevX is at
                // least 1, so there is no division by zero.
                int y = prevY + (x - prevX) * (ny - prevY) / (endX - prevX);
                tex[x + y * w] = 255 << 24 | color;
                // Rows y - 1 and y + 1 are written without a check, so every y must lie from 1 to
                // h - 2. Only rows y - 2 and y + 2 are guarded.
                tex[x + (y - 1) * w] = 170 << 24 | color;
                tex[x + (y + 1) * w] = 170 << 24 | color;
                if (y > 1) {
                    tex[x + (y - 2) * w] = 128 << 24 | color;
                }
                if (y < h - 2) {
                    tex[x + (y + 2) * w] = 128 << 24 | color;
                }
            }
            prevX = endX;
            prevY = ny;
        }
        return tex;
    }

    /**
     * Fills a size x size disc of one colour whose alpha falls off with the squared distance from
     * the centre. Pixels outside radius size/2 are fully transparent 0.
     */
    private static final int[] makeRadialDisc(int size, int color) {
        int half = size / 2;
        int[] tex = new int[size * size];
        int idx = 0;
        for (int dy = size; dy-- > 0;) {
            for (int dx = size; dx-- > 0;) {
                int distSq = (dy - half) * (dy - half) + (dx - half) * (dx - half);
                if (distSq > size * size / 4) {
                    tex[idx] = 0;
                } else {
                    // At the centre distSq is 0 and alpha is 255. At the rim distSq is
                    // size*size/4, so alpha is 255/16, which is 15. For size 50 that is 637500 /
                    // 40000.
                    int a = 255 * size * size / (60 * distSq + size * size);
                    tex[idx] = a << 24 | color;
                }
                idx++;
            }
        }
        return tex;
    }

    /**
     * Builds count layers of w x h black pixels, where only alpha varies, plus one extra flat
     * layer of alpha 100. Each layer is an ellipse, 2*spread pixels wide across the h axis and w
     * pixels tall. count must be at least 2 because of the division by count - 1; configure passes
     * 6, 10, 12 or 16.
     */
    private static final int[] makeShadedBall(int count, int w, int h) {
        int[] tex = new int[(count + 1) * w * h];
        int idx = 0;
        for (int layer = 0; layer < count; layer++) {
            // spread grows from 12 at layer 0 to 32 at the last layer, widening the shadow layer
            // by layer.
            int spread = 12 + 5 * 4 * layer / (count - 1);
            int boundsq = spread * spread * (w / 2) * (w / 2);
            for (int y = w; y-- > 0;) {
                int dy = spread * (y - w / 2);
                for (int z = h; z-- > 0;) {
                    int dz = (z - h / 2) * (w / 2);
                    int distSq = dz * dz + dy * dy;
                    if (distSq > boundsq) {
                        tex[idx] = 0;
                    } else {
                        int a = 255 - 255 * distSq / boundsq;
                        // The cap 300 - 230*layer/count does not bite at layer 0, because alpha
                        // never exceeds 255. For count 16 it limits layer 15 to 85, so wider
                        // layers are also fainter.
                        if (a > 300 - 23 * 10 * layer / count) {
                            a = 300 - 23 * 10 * layer / count;
                        }
                        tex[idx] = a << 24;
                    }
                    idx++;
                }
            }
        }
        // This trailing layer begins right after the count shaded layers, at index count*w*h.
        for (int y = w; y-- > 0;) {
            for (int z = h; z-- > 0;) {
                tex[idx] = 100 << 24;
                idx++;
            }
        }
        return tex;
    }

    /**
     * Removes the entries that owner made with no target, which are exactly the ones
     * addStatusEffect creates. The index advances only when nothing was removed, because removal
     * shifts later entries down by one.
     */
    public final void removeEffectsFrom(BattleUnit owner) {
        int i = 0;
        while (i < effects.size()) {
            TileData e = (TileData) effects.elementAt(i);
            if (e.attacker == owner && e.target == null) {
                effects.removeElementAt(i);
            } else {
                i++;
            }
        }
    }

    /**
     * Drops every entry aimed at target, including stacked damage-over-time entries and
     * projectiles in flight.
     */
    public final void removeEffectsTargeting(BattleUnit target) {
        int i = 0;
        while (i < effects.size()) {
            TileData e = (TileData) effects.elementAt(i);
            if (e.target == target) {
                effects.removeElementAt(i);
            } else {
                i++;
            }
        }
    }

    /**
     * Maps an attack code to an effect. It picks the proc stored on the entry, the tile used to
     * draw it and a start point, usually at the attacker's attack x. Most cases mark the entry as
     * a projectile, which updateEffects then moves. Case 94 only queues a red flash, and cases 55
     * and 18 go through addStackedEffect, which reads a tick count from the high byte of value.
     */
    public final void addHitEffect(int proc, boolean reversed,
            int value, BattleUnit attacker, BattleUnit defender) {
        byte tile;
        switch (proc) {
            case 11: {
                TileData e = createEffect((byte) 2, (byte) 15, reversed,
                        attacker.getAttackX(), attacker.position.tileY + 32,
                        value, attacker, defender, null);
                e.projectile = true;
                break;
            }
            case 19:
            case 111: {
                tile = 11;
                if (attacker.isEnemy) {
                    if (attacker.role == 9 || attacker.role == 13) {
                        TileData e = createEffect((byte) proc, (byte) 14, reversed,
                                attacker.position.tileX, attacker.position.tileY,
                                value, attacker, defender, null);
                        e.projectile = true;
                        // This break leaves the whole switch, so enemies with role 9 or 13 never
                        // reach the shared createEffect below.
                        break;
                    } else if (attacker.role == 11) {
                        tile = 15;
                    } else if (attacker.unitType == 10) {
                        tile = 22;
                    } else if (attacker.role == 8) {
                        if (attacker.unitType == 90) {
                            tile = 24;
                        } else {
                            tile = 23;
                        }
                    }
                }
                TileData e = createEffect((byte) proc, tile, reversed,
                        attacker.getAttackX(), attacker.position.tileY + 17,
                        value, attacker, defender, null);
                e.projectile = true;
                break;
            }
            case 44: {
                TileData e = createEffect((byte) 44, (byte) 20, reversed,
                        attacker.getAttackX(), attacker.position.tileY + 17,
                        value, attacker, defender, null);
                e.projectile = true;
                break;
            }
            case 66: {
                // value packs a duration in the bits above 8 and an armor amount in the low 8. For
                // example 0x0305 gives 3 and 5. The bonus applies at once, and updateEffects
                // clears it after the timestamp passes.
                int duration = value >> 8;
                value &= 255;
                TileData e = createEffect((byte) 66, (byte) 9, false, 0, 56,
                        value, attacker, defender, null);
                defender.armorBonus = (byte) value;
                e.timestamp = BaseCanvas.currentTime + duration * 1000;
                break;
            }
            case 92: {
                // The effect starts 60 pixels to the side of the defender that faces the attacker
                // and 90 above it. updateEffects then slides it diagonally down onto the defender.
                int offset = attacker.position.tileX > defender.position.tileX ? 60 : -60;
                TileData e = createEffect((byte) 92, (byte) 21, false,
                        defender.position.tileX + offset, defender.position.tileY + 90,
                        value, attacker, defender, null);
                e.projectile = true;
                break;
            }
            case 94:
                flashColor = 255 << 16;
                break;
            case 95: {
                TileData e = createEffect((byte) 2, (byte) 16, false,
                        defender.position.tileX + 60, defender.position.tileY + 90,
                        value, attacker, defender, null);
                e.projectile = true;
                break;
            }
            case 12: {
                TileData e = createEffect((byte) 12, (byte) 7, reversed,
                        attacker.getAttackX(), attacker.position.tileY + 24,
                        value, attacker, defender, null);
                e.projectile = true;
                break;
            }
            case 55:
                // Passing the defender as anchor makes the stacked effect draw relative to the
                // defender. invert true negates the strength.
                addStackedEffect((byte) 19, 0, 20, value, attacker, defender, defender, true);
                break;
            case 65: {
                TileData e = createEffect((byte) 65, (byte) 12, reversed,
                        attacker.position.tileX, attacker.position.tileY + 48,
                        value, attacker, defender, null);
                e.projectile = true;
                break;
            }
            case 91:
            case 93: {
                TileData e = createEffect((byte) proc, (byte) 6, reversed,
                        attacker.getAttackX(), attacker.position.tileY + 17,
                        value, attacker, defender, null);
                e.projectile = true;
                break;
            }
            case 18:
                addStackedEffect((byte) 10, 0, 56, value, attacker, defender, null, false);
                break;
            case 20: {
                TileData e = createEffect((byte) 2, (byte) 8, reversed,
                        attacker.position.tileX, attacker.position.tileY + 48,
                        -value, attacker, defender, null);
                e.projectile = true;
                break;
            }
        }
    }

    /**
     * Attaches a visual to unit with no target and with unit as anchor, so x and y act as offsets
     * that follow the unit. These entries are not projectiles, so updateEffects keeps them until
     * removeEffectsFrom(unit) drops them.
     */
    public final void addStatusEffect(short status, BattleUnit unit) {
        switch (status) {
            case 11: {
                TileData e = createEffect((byte) 0, (byte) 17, false,
                        unit.getAttackX() - unit.position.tileX, 32,
                        2, unit, null, unit);
                // Tile 17 in render draws through fireAnim without a null check, and this case is
                // the one place here that creates a tile-17 entry. That makes it the place that
                // first builds the sprite; later calls restart it at sequence 155.
                if (fireAnim == null) {
                    fireAnim = new AnimatedSprite(155);
                    fireAnim.looping = true;
                } else {
                    fireAnim.setSequence(155);
                }
                e.animated = true;
                break;
            }
            case 20: {
                TileData e = createEffect((byte) 0, (byte) 6, false,
                        8, 48,
                        1, unit, null, unit);
                e.animated = true;
                e = createEffect((byte) 0, (byte) 4, false,
                        -8, 48,
                        1, unit, null, unit);
                e.animated = true;
                break;
            }
            case 12: {
                TileData e = createEffect((byte) 0, (byte) 4, false,
                        unit.getAttackX() - unit.position.tileX, 32,
                        1, unit, null, unit);
                e.animated = true;
                break;
            }
        }
    }

    /**
     * Negates y to convert the upward-positive world y into screen y. When all three slots are
     * full, the oldest sprite in slot 0 is dropped and the rest shift down.
     */
    public final void addAnimation(int seq, int x, int y, boolean mirrored)
            throws BattleException {
        AnimatedSprite s = new AnimatedSprite(seq);
        s.setPosition(x, -y);
        if (mirrored) {
            s.mirrored = true;
        }
        for (int i = 0; i < 3; i++) {
            if (animations[i] == null) {
                animations[i] = s;
                return;
            }
        }
        for (int i = 0; i < 3 - 1; i++) {
            animations[i] = animations[i + 1];
        }
        animations[3 - 1] = s;
    }

    /**
     * packed holds the strength in its low 8 bits and the tick count in its high byte; with no
     * ticks, nothing is added.
     */
    private final TileData addStackedEffect(byte tile, int x, int y,
            int packed, BattleUnit attacker, BattleUnit target,
            BattleUnit anchor, boolean invert) {
        // For example packed 0x0314 gives strength 20, or -20 with invert, and 3 ticks. Only bits
        // 8 to 15 are read as ticks, and a high byte of 128 or more becomes negative as a byte and
        // is also treated as no ticks.
        int strength = packed & 255;
        if (invert) {
            strength = -strength;
        }
        byte ticks = (byte) (packed >> 8);
        if (ticks <= 0) {
            return null;
        }
        // Only one damage-over-time entry exists per tile and target. A new one replaces the
        // strength and ticks only if its absolute strength is larger, and the existing entry is
        // returned either way.
        for (int i = 0; i < effects.size(); i++) {
            TileData e = (TileData) effects.elementAt(i);
            if (e.proc == 1 && e.tileIndex == tile && e.target == target) {
                if (Math.abs(e.strength) < Math.abs(strength)) {
                    e.strength = strength;
                    e.ticksLeft = ticks;
                }
                return e;
            }
        }
        TileData e = new TileData();
        e.tileIndex = tile;
        e.proc = 1;
        e.x = x;
        e.y = y;
        e.attacker = attacker;
        e.target = target;
        e.anchor = anchor;
        e.strength = strength;
        e.ticksLeft = ticks;
        effects.addElement(e);
        return e;
    }

    /**
     * Fills a new entry and appends it. Callers set projectile, animated or timestamp on the
     * returned entry afterwards.
     */
    private final TileData createEffect(byte proc, byte tile, boolean reversed,
            int x, int y, int strength,
            BattleUnit attacker, BattleUnit defender,
            BattleUnit anchor) {
        TileData e = new TileData();
        e.tileIndex = tile;
        e.proc = proc;
        e.reversed = reversed;
        e.x = x;
        e.y = y;
        e.strength = strength;
        e.attacker = attacker;
        e.target = defender;
        e.anchor = anchor;
        effects.addElement(e);
        return e;
    }

    /**
     * Walks the effects list once per call. Proc 1 entries tick damage about every 1000 units of
     * BaseCanvas.currentTime, and proc 66 entries wait for their timestamp. Projectiles step
     * toward their target and settle on arrival. Other entries are left alone, and every settled
     * entry is removed.
     */
    public final void updateEffects(BattleScreen screen) throws BattleException {
        for (int i = 0; i < effects.size(); i++) {
            TileData e = (TileData) effects.elementAt(i);
            if (e.proc == 1) {
                long t = BaseCanvas.currentTime;
                if (t > e.timestamp + 1000L) {
                    e.timestamp = t;
                    // Spreads the remaining strength evenly over the remaining ticks; for example,
                    // strength -30 with ticksLeft 3 deals -10 now and leaves -20 for 2 ticks.
                    short tickHealth = e.ticksLeft == 0 ? 0 : (short) (e.strength / e.ticksLeft);
                    e.strength -= tickHealth;
                    // tickHealth is negated before applyDamage, so a negative stored strength, as
                    // from invert, reaches applyDamage as a positive amount.
                    int damage = e.target.applyDamage(-tickHealth, 1, false, e.attacker);
                    if (damage != 0) {
                        screen.showDamage((short) damage, e.target, e.target.position.tileX, true);
                    }
                    e.ticksLeft--;
                    if (e.ticksLeft <= 0) {
                        effects.removeElementAt(i);
                    }
                }
            } else if (e.proc != 66 || BaseCanvas.currentTime > e.timestamp) {
                if (e.proc == 66) {
                    e.target.armorBonus = 0;
                } else if (!e.projectile) {
                    continue;
                } else {
                    boolean arrived = false;
                    BattleUnit target = e.target;
                    // Tiles 16 and 21 fall 8 in y per call and keep x on a 45-degree line to the
                    // target. Starting at tileX + 60 and tileY + 90, the entry passes tileY + 34
                    // and arrives at tileY + 26 on the eighth call, with x at tileX - 4.
                    if (e.tileIndex == 16 || e.tileIndex == 21) {
                        e.y -= 8;
                        if (e.x > target.position.tileX) {
                            e.x = target.position.tileX + e.y - target.position.tileY - 30;
                        } else {
                            e.x = target.position.tileX - e.y + target.position.tileY + 30;
                        }
                        if (e.y < target.position.tileY + 30 && !e.reversed) {
                            arrived = true;
                        }
                    } else {
                        // spd is the horizontal step per call and spd / 4 is the vertical one.
                        // Proc 19 moves 12 pixels toward the target in x and 3 in y until y lies
                        // between tileY + 4 and tileY + 24. A projectile arrives once it is within
                        // spd of the target's x.
                        int spd = 0;
                        switch (e.proc) {
                            case 19:
                            case 44:
                            case 111:
                                spd = 3 * 4;
                                break;
                            case 12:
                                spd = 4 * 4;
                                break;
                            case 2:
                            case 65:
                                spd = 2 * 4;
                                break;
                            case 91:
                            case 93:
                                spd = 5 * 4;
                                break;
                        }
                        if (e.y > e.target.position.tileY + 24) {
                            e.y -= spd / 4;
                        }
                        if (e.y < e.target.position.tileY + 4) {
                            e.y += spd / 4;
                        }
                        // Effects with reversed set move away from the target and never arrive;
                        // they are removed only once they leave the map.
                        int step = e.reversed ? -spd : spd;
                        if (target.position.tileX < e.x - spd) {
                            e.x -= step;
                        } else if (target.position.tileX > e.x + spd) {
                            e.x += step;
                        } else if (!e.reversed) {
                            arrived = true;
                        }
                    }
                    if (e.reversed && (e.x < 0 || e.x > BattleScreen.mapWidth)) {
                        effects.removeElementAt(i);
                        continue;
                    }
                    if (!arrived) {
                        continue;
                    }
                    TileData stack;
                    // Procs 19, 65 and 91 pass their strength on as a packed tick value to a
                    // damage-over-time entry on the target, anchored to the target. If the high
                    // byte holds no ticks, nothing is added.
                    if (e.proc == 19) {
                        stack = addStackedEffect((byte) 18, 0, 20, e.strength,
                                e.attacker, target, target, true);
                        if (stack != null) {
                            stack.animated = true;
                        }
                    } else if (e.proc == 65) {
                        addStackedEffect((byte) 12, 0, 30,
                                e.strength, e.attacker, target, target, true);
                    } else if (e.proc == 91) {
                        addStackedEffect((byte) 18, 0, 17, e.strength, e.attacker, target, target, true);
                    } else if (e.proc == 93) {
                        e.attacker.transferHealth(target, e.strength);
                    } else {
                        // For proc 44 the upper bits of strength hold the slow amount and are
                        // stripped before the damage is dealt.
                        if (e.strength > 0 && e.proc == 44) {
                            // strength 0x0A14 slows the target by 10 for 4000 and then deals 20
                            // damage, since 0x14 is 20. A strength of zero or below skips the slow
                            // step entirely.
                            target.applySlow(e.strength >> 8, 4000);
                            e.strength &= 255;
                        }
                        int damage = target.applyDamage((short) e.strength, e.proc, true, e.attacker);
                        boolean buff = e.proc == 111 || e.proc == 44 || e.proc == 19;
                        screen.showDamage((short) damage, target, target.position.tileX, !buff);
                        if (damage > 0) {
                            // Knockback pushes the target away from the attacker by 2/3 of the
                            // strength in x and raises it by 1/3 in y. A strength of 30 gives 20
                            // and 10.
                            int oX = 2 * e.strength / 3;
                            if (target.position.tileX < e.attacker.position.tileX) {
                                oX = -oX;
                            }
                            target.moveTo((short) (target.position.tileX + oX),
                                    (short) (target.position.tileY + e.strength / 3));
                        }
                    }
                    if (e.proc == 92) {
                        addAnimation(179, e.x, e.y, e.x > target.position.tileX);
                    }
                    // The flash colour depends on the tile drawn, not on the proc. Tiles 12 and 21
                    // leave flashColor unchanged.
                    switch (e.tileIndex) {
                        case 4:
                            flashColor = 128;
                            break;
                        case 6:
                            flashColor = 255 << 8;
                            break;
                        case 7:
                            flashColor = 170 << 16 | 170 << 8 | 255;
                            break;
                        case 8:
                            flashColor = 128 << 8 | 128;
                            break;
                        case 12:
                        case 21:
                            break;
                        default:
                            flashColor = 255 << 16 | 245 << 8 | 200;
                    }
                }
                // Both an expired proc 66 entry and an arrived projectile reach this removal.
                effects.removeElementAt(i);
            }
        }
    }

    /**
     * Points the shared sprite toward the target and flips it when reversed is set. Each call
     * advances the sprite one frame.
     */
    private static void drawAnimation(Graphics g, AnimatedSprite anim, TileData e)
            throws BattleException {
        boolean toRight = e.x < e.target.position.tileX;
        anim.mirrored = e.reversed != toRight;
        anim.nextFrame();
        anim.paint(g);
    }

    /**
     * Either fills the clip with a pending flash and returns, or draws the rest. That means the
     * animations, effects and shadows are left out for that call. Effects and animations are drawn
     * with the origin shifted by (ox, oy) and y negated, so a larger y is higher on screen.
     */
    public final void render(Graphics g, Vector units,
            int ox, int oy) throws BattleException {
        if (flashColor != 0) {
            g.setColor(flashColor);
            g.fillRect(g.getClipX(), g.getClipY(),
                    g.getClipWidth(), g.getClipHeight());
            flashColor = 0;
            return;
        }
        // Must be undone before the shadow pass, which applies ox by hand and does not use oy.
        g.translate(-ox, -oy);
        for (int i = 0; i < 3; i++) {
            AnimatedSprite anim = animations[i];
            if (anim != null) {
                anim.paint(g);
                // A sprite is painted on its last frame once more before its slot is cleared.
                if (anim.isLastFrame()) {
                    animations[i] = null;
                } else {
                    anim.nextFrame();
                }
            }
        }
        for (int i = 0; i < effects.size(); i++) {
            TileData e = (TileData) effects.elementAt(i);
            byte tile = e.tileIndex;
            int x = e.x;
            int y = e.y;
            // An anchor unit makes x and y an offset from that unit, so the effect
            // follows it.
            if (e.anchor != null) {
                x += e.anchor.position.tileX;
                y += e.anchor.position.tileY;
            }
            // Tiles 2 to 6 map straight to images[0..4], and only tile 2 uses the full-size disc.
            // Animated entries jitter sideways each frame.
            if (tile >= 2 && tile < 7) {
                int[] tex = (int[]) images.elementAt(tile - 2);
                int size = tile == 2 ? baseSize : baseSize / 2;
                if (e.animated) {
                    x += GraphicsUtil.nextBounded(5) - 2;
                }
                int dx = x - size / 2;
                int dy = -size / 2 - y;
                GraphicsUtil.drawPixelsClipped(g, tex, 0, size, dx, dy, size, size, true);
            } else {
                switch (tile) {
                    case 8: {
                        int[] tex = (int[]) images.elementAt(2);
                        int size = baseSize / 2;
                        // Negative x gives a negative remainder, so the sign is dropped. For
                        // example x = -10 gives -2, and that becomes 2.
                        int idx = x / 4 % 28;
                        if (idx < 0) {
                            idx = -idx;
                        }
                        int dx = x + 3 * sinTable[idx] - size / 2;
                        int dy = -size / 2 - y + 2 * cosTable[idx];
                        GraphicsUtil.drawPixels(g, tex, dx, dy, size, size, true);
                        tex = (int[]) images.elementAt(4);
                        dx = x - size / 2;
                        dy = -size / 2 - y - 2 * cosTable[idx];
                        GraphicsUtil.drawPixels(g, tex, dx, dy, size, size, true);
                        break;
                    }
                    case 16: {
                        ResourceManager.drawFrame(g, 471, false, x, -y);
                        break;
                    }
                    case 14:
                    case 22:
                    case 23:
                    case 24: {
                        // The sequence is chosen only when burstAnim is first built, so later
                        // tiles 14, 22, 23 or 24 reuse whatever sequence the first one picked.
                        if (burstAnim == null) {
                            int seq = 115;
                            if (tile == 14) {
                                seq = 153;
                            } else if (tile == 22) {
                                seq = 337;
                            } else if (tile == 24) {
                                seq = 385;
                            }
                            burstAnim = new AnimatedSprite(seq);
                            burstAnim.looping = true;
                        }
                        int off = tile == 14 ? 3 : 10;
                        burstAnim.setPosition(x - off, -y);
                        drawAnimation(g, burstAnim, e);
                        break;
                    }
                    case 21: {
                        if (smokeAnim == null) {
                            smokeAnim = new AnimatedSprite(178);
                            smokeAnim.looping = true;
                        }
                        smokeAnim.setPosition(x, -y);
                        drawAnimation(g, smokeAnim, e);
                        break;
                    }
                    case 12: {
                        int[] tex = (int[]) images.elementAt(3);
                        int size = baseSize / 2;
                        int dx;
                        int dy;
                        for (int j = 0; j < 4; j++) {
                            dx = x - size / 2 + GraphicsUtil.nextBounded(15) - 7;
                            dy = -y + GraphicsUtil.nextBounded(17) - 7;
                            GraphicsUtil.drawPixels(g, tex, dx, dy, size, size, true);
                        }
                        break;
                    }
                    case 18:
                    case 19: {
                        // Stacked entries are drawn at the anchor unit's own position, 48 above
                        // its y, and their stored x and y are ignored.
                        BattleUnit target = e.anchor;
                        if (target != null) {
                            int frame = tile == 19 ? 468 : 469;
                            int dx = target.position.tileX - ResourceManager
                                    .getFrameWidth(frame) / 2;
                            int dy = -48 - target.position.tileY;
                            ResourceManager.drawFrame(g, frame, false, dx, dy);
                        }
                        break;
                    }
                    case 7: {
                        int sX = x;
                        // A beam runs from x to the target; when reversed is set it points the same
                        // distance the other way, and it is drawn in tiles of tileWidth.
                        int eX = e.reversed ? 2 * x - e.target.position.tileX : e.target.position.tileX;
                        // With x 100, target at 250 and tileWidth 100, the beam covers 150 pixels
                        // as tiles of 100 and 50. When reversed, eX is -50, so the same 150 pixels
                        // run leftward from -50.
                        int width = eX - sX;
                        if (sX > eX) {
                            width = -width;
                            sX = eX;
                        }
                        while (width > 0) {
                            int segment = width > tileWidth ? tileWidth : width;
                            GraphicsUtil.drawPixels(g, tileImage, sX, -y, segment, tileHeight, true);
                            width -= tileWidth;
                            sX += segment;
                        }
                        break;
                    }
                    case 15: {
                        int[] tex = (int[]) images.elementAt(3);
                        int size = baseSize / 2;
                        int dx = x - size / 2;
                        int dy = -size / 2 - y;
                        GraphicsUtil.drawPixelsClipped(g, tex, 0, size, dx, dy, size, size, true);
                        if (sparkAnim == null) {
                            sparkAnim = new AnimatedSprite(120);
                            sparkAnim.looping = true;
                        }
                        sparkAnim.setPosition(x, -y);
                        drawAnimation(g, sparkAnim, e);
                        break;
                    }
                    case 11: {
                        boolean flip = e.x < e.target.position.tileX;
                        ResourceManager.drawFrame(g, e.attacker.missileFrame, e.reversed == flip, x - 10, -y);
                        break;
                    }
                    case 17: {
                        int[] tex = (int[]) images.elementAt(3);
                        int size = baseSize / 2;
                        int dx = x - size / 2;
                        int dy = -size / 2 - y;
                        GraphicsUtil.drawPixelsClipped(g, tex, 0, size, dx, dy, size, size, true);
                        // Relies on fireAnim already existing, as addStatusEffect case 11 builds
                        // it. After the last frame the sprite switches to sequence 172.
                        fireAnim.setPosition(x, -y);
                        fireAnim.nextFrame();
                        fireAnim.paint(g);
                        if (fireAnim.isLastFrame()) {
                            fireAnim.setSequence(172);
                        }
                        break;
                    }
                    case 20: {
                        boolean flip = e.x < e.target.position.tileX;
                        ResourceManager.drawFrame(g, 473, e.reversed != flip, x - ResourceManager.getFrameWidth(473) / 2, -y);
                        break;
                    }
                    case 9:
                    case 10: {
                        // The strip follows the target's x and ignores the entry's y. Six strips
                        // of 15 rows are stacked from -10 up to -85.
                        if (e.target != null) {
                            x = e.target.position.tileX;
                        }
                        int[] tex = tile == 9 ? dotsLight : dotsDark;
                        int dx = x - dotSize / 2;
                        GraphicsUtil.drawPixelsClipped(g, tex, 0, dotSize, dx, -10, dotSize, 15, true);
                        GraphicsUtil.drawPixelsClipped(g, tex, 0, dotSize, dx, -25, dotSize, 15, true);
                        GraphicsUtil.drawPixelsClipped(g, tex, 0, dotSize, dx, -40, dotSize, 15, true);
                        GraphicsUtil.drawPixelsClipped(g, tex, 0, dotSize, dx, -55, dotSize, 15, true);
                        GraphicsUtil.drawPixelsClipped(g, tex, 0, dotSize, dx, -70, dotSize, 15, true);
                        GraphicsUtil.drawPixelsClipped(g, tex, 0, dotSize, dx, -85, dotSize, 15, true);
                        break;
                    }
                }
            }
        }
        // Shadows are drawn without the camera translation, so x subtracts ox by hand and y is
        // pinned to the ground line.
        g.translate(ox, oy);
        if (glowTexture != null) {
            for (int i = 0; i < units.size(); i++) {
                BattleUnit u = (BattleUnit) units.elementAt(i);
                // project the unit's left and right edges to pick the shadow width
                int sX = u.position.tileX - 16;
                int sY = u.position.tileY + 32;
                int eY = 0;
                if (0 < sY + 8) {
                    eY = sY + 8;
                }
                // The divisor is never zero. If sY + 8 is positive it equals 8, otherwise it
                // equals -sY, which is at least 8. With tileX 100 and tileY -32, eX is 84,
                // rightEdge is 116 and width is 32.
                int eX = (sX * eY - sY * 0) / (eY - sY);
                if (eX > sX) {
                    eX = sX;
                }
                int rightX = u.position.tileX + 16;
                int rightEdge = (rightX * eY - sY * 0) / (eY - sY);
                if (rightEdge < rightX) {
                    rightEdge = rightX;
                }
                int width = rightEdge - eX;
                if (width < 0) {
                    width = -width;
                }
                // Picks a layer from the projected width. The example width of 32 gives t = 4 * 15
                // / 36 = 1 when stepCount is 16. The result is clamped to 0..stepCount-1, and each
                // layer starts 8*64 pixels after the previous one.
                int t = (width - 28) * (stepCount - 1) / 36;
                if (t < 0) {
                    t = 0;
                }
                if (t >= stepCount) {
                    t = stepCount - 1;
                }
                GraphicsUtil.drawPixelsClipped(g, glowTexture, t * 8 * 64, 64, u.position.tileX - 15 - ox, -BattleScreen.groundY, 64, 8, true);
            }
        }
    }
}
