/*
 * Runs a side-view battle between the hero's unit and one opposing unit on layered, scrolling
 * scenery, and reports every spawn, action and result over the connection. The constructor adds
 * the player at index 0 of `units` and the enemy at index 1. Allies and companions follow from
 * index 2, and many methods read those two fixed indices. Each `update` reads input, runs unit AI
 * and movement, then checks the health-driven phase changes. `paint` draws sky, scenery, effects,
 * floating numbers, a cached HUD bar and any open list. `handleEvent` applies incoming events and
 * `advancePhase` sends the end reports once and copies hp/mp back to the hero.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends BaseCanvas
{
    /**
     * Skill id last accepted by the player unit in `applyAction`, or -1 when there is none; a
     * back-key press with nothing open replays it.
     */
    private short pendingSkill = -1;
    public Hero  hero;
    public BattleEffects effects;
    /**
     * Battle phase: 0 while fighting, 1 once the player's health is gone, 2 after the enemy falls
     * in phase 0, 3 when finished, 4 when event 36 arrives in phase 0, 5 after `finishBattle`
     * until `advancePhase` turns it into 3.
     */
    private int phase = 0;
    /**
     * Per-battle bonus counters, replaced by a fresh ten-slot array in each constructor and raised
     * by `applyStatBonus`, including for allies that join later.
     */
    public static short[] stats;
    /**
     * Set by `showDamage` for the side whose card should flash; `drawUnitCards` clears them after
     * one draw, and both are part of the HUD cache key.
     */
    public static boolean damagedPlayer = false, damagedEnemy = false;
    /**
     * Guards `advancePhase` so the end-of-battle records go out once per screen.
     */
    private boolean resultSent;
    private AnimatedSprite[] layers;
    /**
     * Index 0 is always the player and index 1 the enemy; allies and companions are appended after
     * them, and entries are matched by `slotIndex`, not by position.
     */
    public static Vector units;
    /**
     * In phase 2, the time before which the message box stays hidden and input cannot end the
     * battle; `update` sets it 3000 ms after the enemy falls.
     */
    private long deadline;
    private SelectList menu, overlay, messageBox, hintBox;
    public int  scrollX;
    public static boolean multiAttack, cleared;
    /**
     * Width of the scenery layer chosen in `initLayers`; it bounds scrolling and `clampX`.
     */
    public static int mapWidth;
    /**
     * Height of the HUD bar below the battle view, derived from frame 1463's height plus fixed
     * padding.
     */
    public static short barHeight = (short) (ResourceManager.getFrameHeight(1463) + 62 + 7);
    /**
     * Height of the battle view: the 208-pixel screen height used throughout, minus the HUD bar.
     */
    private static final int viewHeight = 208 - barHeight;
    /**
     * Unit y positions are stored negated, so this puts feet 20 pixels above the HUD; for example,
     * a view height of 130 gives -110, which `showDamage` turns back into screen y 110.
     */
    public static final short groundY = (short) -(viewHeight - 20);
    /**
     * Player energy as last drawn on the card; when it differs, the energy bar gets the highlight
     * frame.
     */
    public static int lastEnergy = 0;
    private Image cachedBar;
    /**
     * Hash of the values last drawn into `cachedBar`; a different hash forces a redraw.
     */
    private int barHash;
    public boolean firstFrame;
    /**
     * `bonus` counts tier-3 stat bonuses. `instantChance` comes from skill 86's x value, or from a
     * joining ally's extra.
     */
    public static byte bonus, instantChance;
    /**
     * Skill ids, as Integers, in the same order as the rows of the open skill menu, so
     * `menu.selected` indexes it directly.
     */
    public Vector menuItems;
    /**
     * Damage and heal numbers that drift upward in `paint` until they leave the top.
     */
    public Vector floatTexts;
    /**
     * While true, the fire key (0x100) does not trigger action 4. It is cleared once a frame
     * arrives with that key released, so the press that closed a menu does not also attack.
     */
    public boolean menuClosed;
    /**
     * One flag per keypad digit slot, used by `drawSkillSlots` to paint that slot red for this
     * frame.
     */
    public boolean[] keyDown;
    public boolean spawned;
    /**
     * False until event 15 delivers enemy stats; until then `paint` shows the loading screen and
     * `update` skips battle logic.
     */
    public boolean ready = false;

    /**
     * Tiers are cumulative. Tier 1 raises slots 2 and 6, tier 2 also raises 4 and 7, and tier 3
     * also raises 8, 0, 1 and `bonus`; zero or negative does nothing. For example, tier 2 adds one
     * to slots 2, 6, 4 and 7.
     */
    private static void applyStatBonus(byte tier)
    {
        if (tier <= 0) return;
        stats[2]++;
        stats[6]++;
        if (tier < 2) return;
        stats[4]++;
        stats[7]++;
        if (tier < 3) return;
        stats[8]++;
        BattleScreen.bonus++;
        stats[0]++;
        stats[1]++;
    }

    /**
     * Order matters: layers come first because unit placement needs `mapWidth` and
     * `layers.length`. The player must be added before the enemy so they land at indices 0 and 1.
     * `sendUnit` reads index 1, so it can only run after both exist.
     */
    public BattleScreen(MainCanvas canvas, Hero player, Pursuer attacker)
            throws BattleException
    {
        super(canvas);
        menuItems = new Vector<Integer>();
        menuClosed = true;
        keyDown = new boolean[10];
        // Publishes the view height to the shared `barY` of the base canvas.
        BaseCanvas.barY = viewHeight;
        firstFrame = true;
        hero = player;
        units = new Vector();
        initLayers();
        BattleUnit self = createPlayerUnit();
        // Seeding `lastEnergy` with the starting energy keeps the first HUD draw from highlighting
        // the energy bar.
        lastEnergy = self.energy;
        // The enemy takes slot -4 and starts a third of the map right of x 170; for example, a
        // 480-wide map gives x 330. As an enemy it starts with health from `baseStats[0]` and zero
        // energy.
        BattleUnit enemyUnit = createUnit(-4, (short) (170 + mapWidth / 3), true,
                attacker.spriteId, (short) 1, attacker.baseStats);
        enemyUnit.level = attacker.level;
        enemyUnit.name = attacker.nameText;
        enemyUnit.setRole(attacker.role);

        self.target = enemyUnit;
        // The static counters are reset after the units exist but before any skill bonus is
        // applied to them.
        stats = new short[10];
        multiAttack = false;
        cleared = false;
        bonus = instantChance = 0;

        Location skill;
        if ((skill = player.findSkill(62)) != null) {
            applyStatBonus(skill.level);
        }
        if ((skill = player.findSkill(86)) != null) {
            instantChance = (byte) skill.x;
        }
        // Skill 67 above level 1 enables `multiAttack` for the battle; at level 1 it only makes
        // the player unit charge.
        if ((skill = player.findSkill(67)) != null) {
            if (skill.level > 1) {
                multiAttack = true;
            } else {
                self.isCharging = true;
            }
        }
        sendUnit(self);
        // The companion is spawned after the player has been sent, so its own `sendUnit` record
        // follows the player's.
        if ((skill = player.findSkill(31)) != null) {
            spawnCompanion(self, skill, ResourceManager.getText(97), enemyUnit);
        }
        floatTexts = new Vector();
        effects = new BattleEffects(60000);
    }

    /**
     * Builds a type-6 record with a kind-1 `ItemState` that the kind-1 branch of `handleEvent`
     * turns back into a unit. `units` must already hold the enemy at index 1.
     */
    private void sendUnit(BattleUnit unit)
    {
        DataRecord data = new DataRecord((byte) 6);
        ItemState spawn = new ItemState();
        data.nested = spawn;
        spawn.kind = 1;
        spawn.unitName = unit.name;
        spawn.stats = unit.baseStats;
        BattleUnit enemy = (BattleUnit) units.elementAt(1);
        spawn.id = unit.slotIndex;
        // This field carries the enemy's current health, not the unit's maximum; the receiver uses
        // it to cap its own copy of the enemy's health.
        spawn.maxHealth = enemy.health;
        spawn.health = unit.health;
        spawn.energy = unit.energy;
        spawn.behavior = unit.behaviorMode;
        spawn.damage = unit.damageDealt;
        spawn.level = unit.level;
        spawn.score = unit.scoreGain;
        spawn.speed = unit.moveSpeed;
        // Stored relative to the enemy, for example enemy 330 minus unit 96 gives 234, and the
        // receiver places the unit at enemy x plus this offset.
        spawn.offset = (short) (enemy.position.tileX - unit.position.tileX);
        spawn.unitType = unit.unitType;
        spawn.reflect = unit.reflectDamage;
        // Only autonomous units carry skill-derived extras. The receiver feeds them back into
        // applyStatBonus, charging state and instantChance.
        if (unit.isAutonomous()) {
            spawn.regen = unit.healthRegen;
            Location skill;
            if ((skill = hero.findSkill(62)) != null) {
                spawn.bonus = skill.level;
            }
            if ((skill = hero.findSkill(67)) != null) {
                spawn.counter = skill.level;
            }
            if ((skill = hero.findSkill(86)) != null){
                spawn.extra = (byte) skill.x;
            }
        }
        ConnectionOpener.send(data);
    }

    private void initLayers() throws BattleException
    {
        // One sprite per part of the battle scenery, each showing its own frame. All are anchored
        // at the view's bottom edge and appended to `background` in order.
        layers = new AnimatedSprite[ResourceManager.getPartCount(TileMapPathfinder.getBattleScenery())];
        for (int i = 0; i < layers.length; i++) {
            layers[i] = new AnimatedSprite(TileMapPathfinder.getBattleScenery());
            layers[i].frameIndex = i;
            layers[i].setPosition(0, viewHeight);
            background.add(layers[i]);
        }
        // With more than three layers, layer 1 is the widest and defines the map width.
        // Otherwise layer 0 does.
        mapWidth = layers[layers.length > 3 ? 1 : 0].getWidth();
    }

    /**
     * Builds and registers the player unit at index 0, choosing the unit id from the job and the
     * held item. It copies hp, mp, stats, aura and level from the hero.
     */
    private BattleUnit createPlayerUnit() throws BattleException
    {
        // The off-hand item's type is passed to the constructor, or -1 when slot 5 is empty.
        Item offHand = hero.equipped[5];
        short id = hero.spriteId;
        // Some jobs switch to a different unit id depending on the item in slot 3. An item type
        // with no case keeps the base id.
        if (id == 11) {
            Item handItem;
            if ((handItem = hero.equipped[3]) != null) switch (handItem.type) {
                    case 0:
                        id = 12;
                        break;
                    case 9:
                        id = 14;
                        break;
                    case 10:
                        id = 16;
                        break;
                    case 11:
                        id = 13;
                        break;
                    case 12:
                        id = 15;
                        break;
            }
        } else if (id == 21 && hero.equipped[3] != null) {
            id = 22;
        } else if (id == 3 && hero.equipped[3] != null) {
            id = 51;
        } else if (id == 29 && hero.equipped[3] != null) {
            switch (hero.equipped[3].type) {
                case 0:
                    id = 44;
                    break;
                case 9:
                    id = 46;
                    break;
                case 10:
                    id = 48;
                    break;
                case 11:
                    id = 45;
                    break;
                case 12:
                    id = 47;
                    break;
            }
        }
        // The player is built with speed 400, whereas `createUnit` uses `INITIAL_SPEED`.
        BattleUnit unit = new BattleUnit(this, hero.id, id, (short) 400, false,
                offHand != null ? offHand.type : -1);
        unit.handItem = hero.equipped[3];
        unit.offHandItem = offHand;
        unit.moveTo((short) (mapWidth / 5), groundY);
        unit.energy = hero.mp;
        unit.baseStats = hero.stats;
        unit.name = hero.nameText;
        unit.health = hero.hp;
        unit.auraType = hero.auraType;
        unit.level = hero.level;
        // Stat 9 plus skill 23's x value act as a percentage boost; for example, a move speed of
        // 10 with a bonus of 20 becomes 10*120/100 = 12.
        int speedBonus = hero.stats[9];
        Location skill;
        if ((skill = hero.findSkill(23)) != null) {
            speedBonus += skill.x;
        }
        unit.moveSpeed = (short) (unit.moveSpeed * (100 + speedBonus) / 100);
        if ((skill = hero.findSkill(48)) != null) {
            unit.healthRegen = (byte) skill.x;
        }
        // The player sprite is layered at a quarter of the layer count, below units added at half.
        background.insert(unit, layers.length / 4);
        // Must be the first element added to `units`, since every other method treats index 0 as
        // the player.
        units.addElement(unit);
        return unit;
    }
    
    /**
     * Companions carry slot -5 minus their owner's slot; for example, an owner in slot 7 pairs
     * with slot -12. The first match is returned, or null.
     */
    public static BattleUnit findCompanionOf(BattleUnit unit)
    {
        int companionSlot = -5 - unit.slotIndex;
        for (int i = 0; i < units.size(); i++) {
            BattleUnit other = (BattleUnit) units.elementAt(i);
            if (other.slotIndex == companionSlot) return other;
        }
        return null;
    }

    private static final short INITIAL_SPEED = 300;

    /**
     * Each unit gets at most one companion. It starts at its owner's position with default stats
     * and zero energy, and is announced with `sendUnit`. A type-20 record then carries its level
     * and skill y.
     */
    public final void spawnCompanion(BattleUnit unit, Location skill,
            String spawnName, BattleUnit target) throws BattleException
    {
        if (findCompanionOf(unit) != null) return;  
        BattleUnit companion = new BattleUnit(this, -5 - unit.slotIndex, skill.x,
                (short) 400, false, (short) -1);
        companion.isMinion = true;
        companion.moveTo(unit.position.tileX, unit.position.tileY);
        companion.baseStats = EventCommand.defaultShorts();
        // Zeroing the energy stat here makes the energy copied below zero as well.
        companion.baseStats[1] = 0;
        // The companion level is five times the skill's level, so skill level 3 gives level 15.
        companion.level = (byte) (skill.level * 5);
        companion.name = spawnName;
        companion.role = 0;
        companion.target = target;
        companion.health = companion.baseStats[0];
        companion.energy = companion.baseStats[1];
        // Inserted at half the layer count, above the player's quarter position.
        background.insert(companion, layers.length / 2);
        units.addElement(companion);
        sendUnit(companion);
        DataRecord data = new DataRecord((byte) 20);
        data.variant = companion.level;
        data.intValue = skill.y;
        ConnectionOpener.send(data);
    }

    /**
     * `index` becomes the unit's slot. Non-enemy units get the opposite flag in the constructor
     * and are aimed at the enemy at index 1. Enemies start at full `baseStats[0]` health with zero
     * energy.
     */
    private BattleUnit createUnit(int index, short x, boolean isEnemy,
            short unitType, short behaviorMode, short[] stats) throws BattleException
    {
        BattleUnit unit = new BattleUnit(this, index, unitType, INITIAL_SPEED, !isEnemy, behaviorMode);
        unit.moveTo(x, groundY);
        unit.isEnemy = isEnemy;
        unit.baseStats = stats;
        background.insert(unit, layers.length / 2);
        units.addElement(unit);
        if (isEnemy) {
            unit.health = unit.baseStats[0];
            unit.energy = 0;
        } else {
            unit.target = (BattleUnit) units.elementAt(1);
        }
        return unit;
    }

    /**
     * Returns the phase after syncing the player's health, energy and aura into the hero on every
     * call except in phase 4. Phase 4 returns at once without sending or syncing.
     */
    public final int advancePhase()
    {
        BattleUnit player = (BattleUnit) units.elementAt(0);
        if (phase == 4) {
            return phase;
        }
        // The end-of-battle reports are sent exactly once, on the first call after the phase
        // leaves 0. The resultSent flag guards the repeat.
        if (phase != 0 && !resultSent) {
            resultSent = true;
            DataRecord data = new DataRecord((byte) 6);
            data.nested = new ItemState();
            data.nested.kind = 2;
            ConnectionOpener.send(data);
            data = new DataRecord((byte) 5);
            // Variant 1 marks the phases 2 and 5, and 0 marks every other phase.
            data.variant = (byte) ((phase == 2)
                    || (phase == 5) ? 1 : 0);
            // `total` sums damage from the player and every unit from index 2 on, skipping the
            // enemy. `minionDamage` counts the player plus minions only.
            int total = player.damageDealt, minionDamage = total;
            for (int i = 2; i < units.size(); i++) {
                BattleUnit unit = (BattleUnit) units.elementAt(i);
                total += unit.damageDealt;
                if (unit.isMinion) minionDamage += unit.damageDealt;
            }
            if ((minionDamage == 0) || (phase == 5)) {
                data.smallValue = data.flags = 0;
            } else {
                int share = 85;
                Location skill;
                if ((skill = hero.findSkill(61)) != null) {
                    share += skill.x;
                }
                // For example, player 60, minion 20 and a non-minion ally 20 give total 100 and
                // share 80. With no skill 61 this gives flags 85*80/100 = 68. This branch only
                // runs with nonzero `minionDamage`, which `total` includes.
                data.smallValue = (byte) (100 * minionDamage / total);
                data.flags = (byte) (share * minionDamage / total); 
            }
            ConnectionOpener.send(data);
            if ((phase == 2) || (phase == 5)) {
                DataRecord stats = new DataRecord((byte) 15);
                // Percentages of the hero's maximum hp and mp, for example 45 of 60 gives 75; a
                // zero maximum reports 0 instead of dividing.
                if (this.hero.stats[0] > 0) stats.hpPercent = (byte) (player.health * 100 / this.hero.stats[0]);
                else stats.hpPercent = 0;
                if (this.hero.stats[1] > 0) stats.mpPercent = (byte) (player.energy * 100 / this.hero.stats[1]);
                else stats.mpPercent = 0;
                ConnectionOpener.send(stats);
            }
            // Phase 5 only exists to choose the reports above; after that it reads as finished.
            if (phase == 5) phase = 3;
            Location skill;
            // Skill 81 refunds energy after the battle, capped at the hero's maximum mp in
            // `stats[1]`.
            if ((skill = hero.findSkill(81)) != null) {
                player.energy += skill.x;
                if (player.energy > this.hero.stats[1]) {
                    player.energy = this.hero.stats[1];
                }
            }
        }
        hero.hp = player.health;
        hero.mp = player.energy;
        hero.auraType = player.auraType;
        return phase;
    }

    /**
     * Shows hint `id` only when `unlockFlag` returns true and reports whether it did; while
     * `hintBox` is open, `update` skips battle logic.
     */
    private boolean showHints(int id) throws BattleException
    {
        if (!hero.unlockFlag(id)) {
            return false;
        }
        String text = ResourceManager.getSectionLine("[HINTS]", id);
        hintBox = new SelectList(176, 208, 6, true);
        hintBox.addText(text);
        hintBox.layout(176, 208, 0, 0);
        return true;
    }
    
    /**
     * Draws sky and scenery, then effects and floating numbers clipped to the view, then the HUD
     * and frame. Open lists come last, later ones overriding the soft-key icons set by earlier
     * ones.
     */
    public final void paint(Graphics g) throws BattleException
    {
        expireMessages();
        if (!ready) {
            drawLoadingScreen(g);
            return;
        }
        g.setColor(0x002197FF);
        g.fillRect(0, 0, 176, viewHeight);
        super.paint(g);
        leftSoftKeyIcon = 3;
        rightSoftKeyIcon = 2;
        g.setClip(0, 0, 176, viewHeight);
        if (phase == 0) {
            effects.render(g, units, scrollX, 0);
        }
        // Numbers rise 3 pixels per frame with a small sideways jitter. Once at or above the top
        // they are removed and `i` is stepped back so the next entry is not skipped.
        for(int i = 0; i < floatTexts.size(); i++){
            TextItem text = (TextItem) floatTexts.elementAt(i);
            text.xPos += GraphicsUtil.nextBounded(3) - 1;
            text.yPos -= 3;
            if(text.yPos > 0)
                text.paint(g);
            else{
                floatTexts.removeElementAt(i);
                i--;
            }
        }
        BaseCanvas.resetClip(g);
        drawHud(g);
        drawViewFrame(g);
        boolean textShown = false;
        // The message box stays hidden until `deadline` has passed.
        if (messageBox != null && deadline < BaseCanvas.currentTime) {
            messageBox.paint(g);
            textShown = drawScrollingText(g, messageBox.getSelectedText());
            leftSoftKeyIcon = -1;
            rightSoftKeyIcon = 0;
        }
        if (menu != null) {
            menu.paint(g);
            textShown = drawScrollingText(g, menu.getSelectedText());
            BaseCanvas.resetClip(g);
            hero.drawHotkeys(g, menu, menuItems);
            leftSoftKeyIcon = 1;
            rightSoftKeyIcon = menu.lastIndex() > 0 ? 0 : -1;
        }
        if (hintBox != null) {
            hintBox.paint(g);
            leftSoftKeyIcon = -1;
            rightSoftKeyIcon = 0;
        }
        // Skill slots appear only while fighting and when neither a menu nor a scrolling text is
        // on screen; `textShown` reflects the last list drawn.
        if (phase == 0 && !textShown
                && menu == null) {
            drawSkillSlots(g);
        }
        paintSoftkeys(g);
    }

    /**
     * Draws one 168x29 card: the unit's sprite, name, level badge centred at x 101, and two bars
     * and their numbers centred at x 129 and x 157. The bars are health and energy.
     */
    private void drawUnitCard(Graphics g, int y, byte level, String name,
            int maxHealth, int maxEnergy, int health, int energy,
            int unitType, boolean damaged, boolean energyChanged)
    {
        int textY = y + 18;
        int barY = y + 3 - 2;
        BitmapFont.measureWidth("" + level);
        BaseCanvas.drawFrame( g, 4, y + 1, 168, 29);
        int top = y + 21;
        // Unit types 0x2b and 0x17 are drawn from a pre-rendered, scaled image built from table
        // columns 3 and 4; others draw their parts from column 2 directly.
        if (unitType == 0x2b) {
            int id = ResourceManager.getTableValue( unitType, 3);
            top += 7;
            g.drawImage(renderSprite(id), 17, top, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (unitType == 0x17) {
            g.drawImage(renderSprite(ResourceManager.getTableValue(
                    unitType, 4)), 17, top, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            ResourceManager.drawParts( g,
                            ResourceManager.getPartParts( ResourceManager.getTableValue( unitType, 2), 0),
                            false, 17, top);
        }
        
        // Drops one trailing character at a time until the name fits in 51 pixels.
        for (name = BaseCanvas.trimLabel(name); BitmapFont.measureWidth(name) > 51;) {
            name = name.substring(0, name.length() - 1);
        }
        BitmapFont.drawText(g, name, 0, 34, y + 10);
        resetClip(g);
        ResourceManager.drawFrame(g, 1481, false, 101 - ResourceManager.getFrameWidth( 1481) / 2, barY);
        BitmapFont.drawText(g, String.valueOf(level), 0, 101 - BitmapFont.measureWidth("" + level) / 2, textY);
        int barX = 129 - ResourceManager.getFrameWidth(1484) / 2;
        if (damaged) {
            ResourceManager.drawFrame(g, 1485, false, barX, barY);
        } else {
            ResourceManager.drawFrame(g, 1484, false, barX, barY);
        }
        top = barY;
        // The bar is filled by clipping off its top: the visible height is frame 1483's height
        // times health over `maxHealth`. For example, a 20-pixel frame at 30 of 60 health shows 10
        // pixels.
        g.setClip(barX, top + ResourceManager.getFrameHeight( 1484) - 1
                - ResourceManager.getFrameHeight(1483) * health / maxHealth, barX + ResourceManager.getFrameWidth( 1484), top + ResourceManager.getFrameHeight(1484));
        ResourceManager.drawFrame(g, 1483, false, barX + ResourceManager.getFrameWidth( 1484) / 2 - ResourceManager.getFrameWidth(1483) / 2, top + ResourceManager.getFrameHeight( 1484) - ResourceManager.getFrameHeight(1483) - 1);
        resetClip(g);
        barX = 157 - ResourceManager.getFrameWidth(1484) / 2;
        if (energyChanged) {
            ResourceManager.drawFrame(g, 1485, false, barX, barY);
        } else {
            ResourceManager.drawFrame(g, 1484, false, barX, barY);
        }
        // The energy bar is skipped when either value is zero or below, which also covers the
        // enemy card where both are passed as 0.
        if ((energy > 0) && (maxEnergy > 0)) {
            g.setClip(barX, top + ResourceManager.getFrameHeight( 1484) - 1
                    - ResourceManager.getFrameHeight(1482) * energy / maxEnergy, barX + ResourceManager.getFrameWidth( 1484), top + ResourceManager.getFrameHeight(1484));
            ResourceManager.drawFrame(g, 1482, false, barX + ResourceManager.getFrameWidth( 1484) / 2 - ResourceManager.getFrameWidth(1482) / 2, top + ResourceManager.getFrameHeight( 1484) - ResourceManager.getFrameHeight(1482) - 1);
            resetClip(g);
        }
        // The offset 115 + 14 centres the number on x 129, matching the health bar; 143 + 14 does
        // the same for the energy bar at 157.
        BitmapFont.drawText(g, health + "", 0, 115 + (14 - BitmapFont.measureWidth(health + "") / 2), textY);
        // Negative energy is shown as 0.
        if (energy <= 0) energy = 0;
        BitmapFont.drawText(g, energy + "", 0, 143 + (14 - BitmapFont.measureWidth(energy + "") / 2), textY);
    }

    /**
     * Each part's frame id sits in bits 20 to 31. Widths are summed and the tallest height is
     * kept, returned as {width, height}.
     */
    private static int[] measureSprite(int[] parts)
    {
        int height = 0, totalWidth = 0;
        for (int i = 0; i < parts.length; i++) {
            short id = (short) (parts[i] >> 20 & 0xFFF);
            int thisWidth = ResourceManager.getFrameWidth(id);
            int thisHeight = ResourceManager.getFrameHeight(id);
            totalWidth += thisWidth;
            if (thisHeight > height) height = thisHeight;
        }
        return new int[]{totalWidth, height};
    }

    /**
     * Draws the parts bottom-centred, 3 pixels above the bottom, on a key-coloured canvas. It then
     * scales to 80 percent, for example 40x30 to 32x24, with the key colour made transparent.
     */
    private Image renderSprite(int id)
    {
        int[] sizes = measureSprite(ResourceManager.getPartParts(id, 0));
        Image image = Image.createImage(sizes[0], sizes[1]);
        Graphics g = image.getGraphics();
        g.setColor(GraphicsUtil.displayColor(g, 0x00FF60FF));
        g.fillRect(0, 0, sizes[0], sizes[1]);
        ResourceManager.drawParts( g, ResourceManager.getPartParts(id, 0), false, sizes[0] / 2, sizes[1] - 3);
        return scaleImage(image, (sizes[0] * 4) / 5, (sizes[1] * 4) / 5);
    }

    // Nearest-neighbour scaling; pixels of the key colour become transparent.
    private static Image scaleImage(Image source, int width, int height)
    {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        int[] row = new int[sourceWidth], rgb = new int[width * height];
        // Steps are 13-bit fixed point; for 40 source pixels into 32, stepX is 10240, so output x
        // 31 reads source x 31*10240>>13 = 38.
        int stepX = (sourceWidth << 13) / width, stepY = (sourceHeight << 13) / height;
        int offset = 0;
        for (int y = 0; y < height; y++) {
            // One source row is fetched per output row, so each output row repeats or skips source
            // rows as the step dictates.
            source.getRGB(row, 0, sourceWidth, 0, (y * stepY) >> 13, sourceWidth, 1);
            for (int x = 0; x < width; x++) {
                int sx = (x * stepX) >> 13;
                if ((row[sx] & 0x00FFFFFF) == GraphicsUtil.displayColor(source.getGraphics(), 0x00FF60FF)) {
                    rgb[offset++] = 0;
                } else {
                    rgb[offset++] = row[sx];
                }
            }
        }
        return Image.createRGBImage(rgb, width, height, true);
    }

    /**
     * Builds a string of every value shown on both cards, plus the flash flags, and redraws the
     * cached bar only when its hash changes. The bar is then blitted under the view every frame.
     */
    private void drawHud(Graphics g)
    {
        String key = "";
        for (int i = 0; i < 2; i++) {
            BattleUnit unit = (BattleUnit) units.elementAt(i);
            key += unit.level;
            key += unit.name;
            key += unit.health;
            key += unit.energy;
            if (i == 0) key += (unit.energy != lastEnergy);
        }
        key += damagedEnemy;
        key += damagedPlayer;
        int barKey = key.hashCode();
        // the bar is only redrawn when its contents changed
        if (barKey != barHash) {
            barHash = barKey;
            // The bar image is created once and reused for every later redraw.
            if (cachedBar == null) cachedBar = Image.createImage(176, barHeight);
            Graphics hudG = cachedBar.getGraphics();
            fillBackground(hudG, 0, barHeight);
            drawUnitCards(hudG, 2);
        }
        g.drawImage(cachedBar, 0, viewHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the player card at y and the enemy card 31 pixels lower. A fallen enemy, or any unit
     * with health 32000, leaves its slot empty.
     */
    private void drawUnitCards(Graphics g, int y)
    {
        for (int i = 0; i < 2; i++) {
            BattleUnit unit = (BattleUnit) units.elementAt(i);
            if (((!unit.isEnemy) || (unit.health > 0)) && (unit.health != 32000)) {
                drawUnitCard( g, y, unit.level,
                                unit.name, unit.baseStats[ 0],
                                unit.isEnemy ? 0 : unit.baseStats[ 1],
                                unit.health,
                                unit.isEnemy ? 0 : unit.energy,
                                unit.unitType, i == 1 ? damagedEnemy : damagedPlayer,  (i == 0) && (lastEnergy != unit.energy));
            }
            y += 31;
            // Clearing the flash flags and catching up `lastEnergy` after drawing makes each
            // highlight last for one redraw only.
            if (i == 1) damagedEnemy = false;
            else {
                lastEnergy = unit.energy;
                damagedPlayer = false;
            }
        }
    }

    /**
     * Input is read first so this frame's actions reach the units. Battle logic and phase checks
     * run only once `ready` is set and no hint is open. Scrolling and the base update run every
     * frame.
     */
    public final void update() throws BattleException
    {
        if (firstFrame) firstFrame = false;
        handleInput();
        boolean skip = hintBox != null || !ready;
        if (!skip) {
            prepareTurn();
            BattleUnit self = (BattleUnit) units.elementAt(0), enemy = (BattleUnit) units.elementAt(1);
            // The enemy falling mid-fight cancels every unit's action and starts the 3-second
            // delay before the result can be dismissed.
            if ((enemy.health <= 0) && (phase == 0)) {
                phase = 2;
                for (int i = 0; i < units.size(); i++) {
                    ((BattleUnit) units.elementAt(i)).setAction((short) -1);
                }
                deadline = BaseCanvas.currentTime + 3000L;
            }
            // Checked after the enemy, so the player falling in the same frame leaves phase 1.
            if (self.health <= 0) phase = 1;
            for (int i = 2; i < units.size(); i++) {
                BattleUnit unit = (BattleUnit) units.elementAt(i);
                if (unit.isMinion && (unit.health <= 0))
                    removeUnit(unit.slotIndex);
            }
            if (phase == 0) effects.updateEffects(this);
        }
        // On frame 3, hint 15 is tried first; only if it was not shown and the hero has an active
        // skill is hint 13 offered.
        if ((super.frameCount == 3) && !showHints(15)
                && (hero.hasActiveSkill())) {
            showHints(13);
        }
        updateScroll();
        super.update();
    }

    public final int getScreenId()
    {
        // Also used in `handleInput` to raise the skill menu by twice this value.
        return 3;
    }

    /**
     * Keeps the player 88 pixels, half of the 176-pixel view, from the left edge, clamped to [0,
     * mapWidth - 176]. For example, on a 480-wide map x 300 gives scroll 212 and x 400 gives 304.
     */
    private void updateScroll()
    {
        if (units.size() == 0) return;
        BattleUnit unit = (BattleUnit) units.elementAt(0);
        if (unit.position.tileX > mapWidth - 88)
            scrollX = mapWidth - 176;
        else if (unit.position.tileX > 88) scrollX = unit.position.tileX - 88;
        else scrollX = 0;
        background.setOrigin(scrollX, 0);
        // Relies on the layers staying at the end of `background`, since units are inserted at a
        // quarter or half of the layer count.
        int last = background.size - 1;
        // The front layer is moved with the camera, so it stays fixed on screen.
        Sprite front = background.get(last);
        front.setPosition(scrollX, front.y);
        // the back layers scroll slower for a parallax effect
        Sprite middle = background.get(last - 1);
        int range = mapWidth - 176;
        int middleRange = layers[layers.length - 2].getWidth() - 176;
        // A layer narrower than the map moves only its share. For example, a 320-wide layer (range
        // 144) on a 480 map (range 304) is placed at 304 - 144 = 160 at full scroll.
        middle.setPosition(scrollX - scrollX * middleRange / range, middle.y);
        if (layers.length > 3) {
            Sprite back = background.get(0);
            int backRange = layers[0].getWidth() - 176;
            back.setPosition(scrollX - scrollX * backRange / range, back.y);
        }
    }

    private void applyAction(BattleUnit player, short skillId) throws BattleException
    {
        // The skill is remembered only if the unit accepted it, so the back key can repeat it
        // later.
        if (player.setAction(skillId)) pendingSkill = skillId;
        Location skill;
        if ((skill = hero.findSkill(skillId)) != null) {
            // A skill with a positive `minY` triggers hint 14 when chosen.
            if (skill.minY > 0) showHints(14);
        }
    }

    /**
     * Consumes this frame's keys. In phase 2 it only waits to end the battle. Otherwise it handles
     * back, menu and hint keys first, then maps direction, fire and digit keys to unit actions,
     * with action 0 when nothing was pressed.
     */
    private void handleInput() throws BattleException
    {
        if (units.size() == 0) return;
        int pressed = takePressedKeys(), digits = takeDigitKeys();
        boolean repeated = isRepeatedKey(pressed, digits);
        // During the result delay, menus are dropped. After `deadline`, a confirm on the message
        // box, or the absence of any box, moves to phase 3.
        if (phase == 2) {
            menu = null;
            overlay = null;
            if (BaseCanvas.currentTime > deadline) {
                if (!repeated && messageBox != null) {
                    if (SelectList.isConfirmKey(digits, pressed)) {
                        phase = 3;
                    }
                    return;
                }
                if (messageBox == null) phase = 3;
            }
            return;
        }
        BattleUnit player = (BattleUnit) units.elementAt(0);
        boolean blocked = messageBox != null || hintBox != null
                || overlay != null || menu != null;
        if (!blocked && !repeated && SelectList.isBackKey(digits, pressed)) {
            // With no remembered skill, back opens a one-line menu with text 52 and an empty
            // `menuItems`, so confirming it applies nothing. `backKeyLatch` stops the same press
            // from also closing it.
            if (pendingSkill == -1) {
                if (!backKeyLatch) {
                    (menu = new SelectList(174, 208, 6, true))
                            .addText(ResourceManager.getText(52));
                    menu.inset = 6;
                    menu.setPosition(6 + (176 - menu.getBoxWidth() >> 1),
                            208 - menu.getBoxHeight() - 4);
                    menuItems.removeAllElements();
                    backKeyLatch = true;
                }
                return;
            }
            player.setAction(pendingSkill);
        }
        if (!repeated) {
            if (SelectList.isBackKey(digits, pressed)) {
                if ((menu != null) && !backKeyLatch) {
                    menu = null;
                    menuClosed = true;
                    backKeyLatch = true;
                }
            } else {
                SelectList list;
                // A menu with more than one row takes over input; a confirmed row applies its
                // skill and closes the menu. With one row it just swallows input.
                if ((list = menu) != null) {
                    if (list.lastIndex() > 0) {
                        if (list.handleKeys(digits, pressed)) {
                            if (list.selected < menuItems.size()) {
                                applyAction(player, ((Integer) menuItems.elementAt(list.selected)).shortValue());
                            }
                            menu = null;
                            menuItems.removeAllElements();
                            menuClosed = true;
                            return;
                        }
                        for (int i = 0; i < 10; i++) {
                            // Digit i is bit 4 << i, so digit 3 is 0x20. While the menu is open, a
                            // digit binds the selected skill to that hotkey.
                            if ((digits & 4 << i) != 0 && list.selected < menuItems.size()) {
                                hero.assignHotkey(((Integer) menuItems
                                        .elementAt(list.selected)).shortValue(), i);
                            }
                        }
                    }
                    return;
                }
                // Key 0x8000 or digits bit 2 opens the skill menu above the HUD. A single-row menu
                // is centred with no HUD offset.
                if ((hintBox == null) && (((pressed & 0x8000) != 0) || ((digits & 2) == 2))) {
                    int x = 6 + BitmapFont.measureWidth("9: ");
                    int height = ResourceManager.getFrameHeight(1463);
                    menu = new SelectList(174, 208 - BitmapFont.getLineHeight() - 2 - height, x, true);
                    hero.listSkills(menu, menuItems);
                    menu.layout(176, 208, BitmapFont.getLineHeight() + 2, height);
                    if (menu.lastIndex() == 0) {
                        menu.inset = 6;
                        height = 0;
                        x = (176 - menu.getBoxWidth() >> 1) + 6;
                    }
                    menu.setPosition(x, 208 - menu.getBoxHeight() - height
                            - getScreenId() * 2);
                    return;
                }
                if (hintBox != null && SelectList.isConfirmKey(digits, pressed)) {
                    hintBox = null;
                    menuClosed = true;
                }
            }
        }
        // Reset every frame, so a slot is only lit while its key is down.
        for (int i = 0; i < 10; i++) {
            keyDown[i] = (digits & 4 << i) != 0;
        }
        boolean noMenu = menu == null && overlay == null;
        boolean acted = false;
        if (noMenu && (pressed & 0x100) == 256) {
            if (!menuClosed) {
                keyDown[5] = true;
                player.setAction((short) 4);
                acted = true;
            }
        }
        if ((menuClosed) && ((pressed & 0x100) == 0)) menuClosed = false;
        // Pressed keys 2, 0x40, 4 and 0x20 map to actions 3, 10, 1 and 2. Only the first two are
        // blocked while a menu or overlay is open.
        if ((noMenu) && ((pressed & 2) == 2)) {
            keyDown[2] = true;
            player.setAction((short) 3);
            acted = true;
        }
        if ((noMenu && (pressed & 0x40) == 64)) {
            keyDown[8] = true;
            player.setAction((short) 10);
            acted = true;
        }
        if (((pressed & 4) == 4)) {
            keyDown[4] = true;
            player.setAction((short) 1);
            acted = true;
        }
        if (((pressed & 0x20) == 32)) {
            keyDown[6] = true;
            player.setAction((short) 2);
            acted = true;
        }
        // Digit 8 (bit 0x400) is a second key for action 10. Other digits fire their hotkeys, but
        // only on a fresh press.
        if ((digits & 0x400) != 0 && (noMenu)) {
            player.setAction((short) 10);
            acted = true;
        } else if (!repeated) {
            for (int i = 0; i < 10; i++) {
                if ((digits & 4 << i) != 0) {
                    applyAction(player, hero.getHotkey(i));
                    acted = true;
                }
            }
        }
        // Action 0 is issued whenever no key produced an action this frame.
        if (!acted) player.setAction((short) 0);
    }

    /**
     * While fighting, each unit with queued actions runs them and each idle minion picks its own;
     * the enemy thinks last, seeing everyone's choices. Every unit then updates in every phase.
     */
    private void prepareTurn() throws BattleException
    {
        if (phase == 0) {
            BattleUnit enemy = (BattleUnit) units.elementAt(1);
            // Reset each turn before any unit acts.
            enemy.isTargeted = false;
            for (int i = 0; i < units.size(); i++) {
                BattleUnit unit = (BattleUnit) units.elementAt(i);
                if (unit.actionQueue != null) unit.runAi();
                else if (unit.isMinion) unit.decideAction();
            }
            enemy.think(units);
        }
        for (int i = 0; i < units.size(); i++) {
            ((BattleUnit) units.elementAt(i)).update();
        }
    }

    /**
     * Does nothing while fighting. The first call creates the box with disabled header text 95.
     * Messages are appended, and the first selectable one becomes the highlighted selection.
     */
    private final void showMessage(String text, boolean selectable)
            throws BattleException
    {
        if (phase == 0) return;
        if (messageBox == null) {
            (messageBox = new SelectList(176, 208, 6, true)).addEntry(ResourceManager
                            .getText(95), 1);
            messageBox.markDisabled(0);
            messageBox.selected = -1;
        }
        messageBox.addText(text);
        if (!selectable) {
            messageBox.markDisabled(messageBox.lastIndex());
        } else if (messageBox.selected == -1) {
            messageBox.selectRow ( messageBox.selected = messageBox.lastIndex(), 0x000058B8);
        }
        messageBox.centerItem(0);
        messageBox.layout(176, 208, 0, 0);
    }

    public final void handleEvent(EventCommand event) throws BattleException
    {
        BattleUnit enemy, self;
        BattleUnit other;
        ItemState spawn;
        switch (event.type) {
            // Item received: the count is appended when above 1, and the last row is replaced by
            // the item's stat description.
            case 13: {
                String label = event.spec.name;
                if (event.spec.count > 1) {
                    label = label + " (" + event.spec.count + ")";
                }
                showMessage(label, true);
                messageBox.setLastText(event.spec.describeStats(hero.stats[3], false));
                event.enabled = true;
                return;
            }
            // Enemy stats arrive here; health is capped to the new maximum, energy is filled if
            // still zero, and the battle may start.
            case 15: 
                if (units.size() < 2) return;
                enemy = (BattleUnit) units.elementAt(1);
                enemy.baseStats = event.values;
                if (enemy.health > enemy.baseStats[0]) {
                    enemy.health = enemy.baseStats[0];
                }
                if (enemy.energy == 0) {
                    enemy.energy = enemy.baseStats[1];
                }
                ready = true;
                return;
            case 17: {
                // A level-up resets the stats and reloads the player unit. Otherwise a message
                // reports only the gained experience.
                if (event.newLevel > this.hero.level) {
                    String text = ResourceManager.getText(57);
                    text += event.newLevel;
                    text += (ResourceManager .getText(58));
                    showMessage(text, false);
                    hero.resetStats(event.newLevel);
                    ((BattleUnit) units.elementAt(0)).copyHealthAndEnergy(hero);
                } else if (event.amount > hero.experience) {
                    String text = ResourceManager.getText(39);
                    text += (event.amount - hero.experience);
                    showMessage(text, false);
                }
                hero.experience = event.amount;
                this.hero.level = event.newLevel;
                event.enabled = true;
                return;
            }
            // Gold gained is shown only when the new total exceeds the hero's gold; the hero's
            // gold is not changed here.
            case 21: {
                if (event.counter <= this.hero.gold) {
                    return;
                }
                String text = ResourceManager.getText(38);
                text += (event.counter - hero.gold);
                showMessage(text, false);
                event.enabled = true;
                return;
            }
            // Phase 0 ends as phase 4; in phase 2 it ends at once only when no message is pending.
            case 36: 
                if (phase == 0) {
                    phase = 4;
                }
                if (phase == 2 && messageBox == null) {
                    phase = 3;
                }
                return;
            // Same stat update as event 15, applied to the player's companion if there is one.
            case 39: 
                self = (BattleUnit) units.elementAt(0);
                if ((enemy = findCompanionOf(self)) != null) {
                    enemy.baseStats = event.values;
                    if (enemy.health > enemy.baseStats[0]) {
                        enemy.health = enemy.baseStats[0];
                    }
                    if (enemy.energy == 0) {
                        enemy.energy = enemy.baseStats[1];
                    }
                }
                return;
        }
        // Any other event type carries an `ItemState`: kind 1 announces a joining unit, and
        // anything else is an action routed to the unit whose slot matches.
        spawn = event.extra;
        if (spawn == null) return;
        if (spawn.kind == 1) {
            // A slot already present in `units` is ignored, so repeated announcements do not
            // duplicate units.
            boolean unique = true;
            for (int i = 0; i < units.size(); i++) {
                other = (BattleUnit) units.elementAt(i);
                if (other.slotIndex == spawn.id) {
                    unique = false;
                }
            }
            if (unique) {
                enemy = (BattleUnit) units.elementAt(1);
                short x = (short) (enemy.position.tileX + spawn.offset);
                short fallback = (short) (enemy.position.tileX - spawn.offset);
                // The unit is placed on whichever side of the enemy needs less clamping. For
                // example, enemy 330 with offset 234 on a 480 map gives 564, clamped by 100,
                // versus 96 needing none, so 96 is used.
                int xShift = clampX(x) - x;
                int fallbackShift = clampX(fallback) - fallback;
                if (xShift < 0) {
                    xShift = -xShift;
                }
                if (fallbackShift < 0) {
                    fallbackShift = -fallbackShift;
                }
                x = xShift > fallbackShift ? fallback : x;
                spawned = true;
                BattleUnit unit = createUnit(spawn.id, x, false, spawn.unitType,
                        spawn.behavior, spawn.stats);
                unit.level = spawn.level;
                unit.name = spawn.unitName;
                // `maxHealth` holds the sender's view of the enemy's health, so the lower of the
                // two values wins.
                if (enemy.health > spawn.maxHealth) {
                    enemy.health = spawn.maxHealth;
                }
                unit.baseStats = spawn.stats;
                unit.damageDealt = spawn.damage;
                unit.scoreGain = spawn.score;
                unit.health = spawn.health;
                unit.energy = spawn.energy;
                unit.moveSpeed = spawn.speed;
                unit.healthRegen = spawn.regen;
                // A joining ally's skill extras feed the same shared statics as the player's own
                // skills in the constructor.
                if (spawn.bonus > 0) applyStatBonus(spawn.bonus);
                if (spawn.counter == 1) {
                    unit.isCharging = true;
                } else if (spawn.counter > 1) {
                    multiAttack = true;
                }
                if (spawn.extra > 0) {
                    instantChance = spawn.extra;
                }
                unit.reflectDamage = spawn.reflect;
                // After each new ally, the player and its companion are sent again.
                self = (BattleUnit) units.elementAt(0);
                sendUnit(self);
                if ((enemy = findCompanionOf(self)) != null) {
                    sendUnit(enemy);
                }
            }
        } else {
            int targetIndex = event.intValue;
            // A target of -4 means the unit named in the record itself.
            if (targetIndex == -4) {
                targetIndex = spawn.id;
            }
            // the flag redirects the action to the unit's companion
            if ((spawn.kind & 0x100) != 0) {
                // For example, target 7 becomes -12; the flag bit is then stripped from `kind`.
                targetIndex = -5 - targetIndex;
                spawn.kind &= 0x000000FF;
            }
            for (int i = 0; i < BattleScreen.units.size(); i++) {
                other = (BattleUnit) units.elementAt(i);
                if (other.slotIndex == targetIndex) {
                    other.enqueueAction(spawn);
                }
            }
        }
    }

    /**
     * Positive damage flashes the hit side's card, adds a hit animation and floats the number.
     * Flag 2 with damage over 1 adds "!" and, on an enemy, message 65. Zero with flag 1 shows text
     * 26. Negative damage is a heal shown as "+n".
     */
    public final void showDamage(short damage, BattleUnit target, int effectX, boolean useEffects)
            throws BattleException {
        // The flag names the side whose card shows the hit. A target off the enemy side is the
        // player's.
        damagedPlayer = (damage > 0) && !target.isEnemy;
        damagedEnemy = (damage > 0) && target.isEnemy;
        String dam;
        int type;
        if (damage >= 0) {
            dam = String.valueOf(damage);
            type = 3;
            if (((target.attackFlags & 2) != 0) && (damage > 1)) {
                dam += "!";
                if (target.isEnemy) showMessage(ResourceManager.getText(65), 4, 1500);
            }
            if ((damage == 0) && (target.attackFlags & 1) != 0) dam = ResourceManager.getText(26);
            if (damage > 0) {
                // Animation 118 is used when effects are requested; otherwise 116 for enemies and
                // 117 for the others.
                int effect = useEffects ? 118 : (target.isEnemy ? 116 : 117);
                effects.addAnimation(effect, effectX, 20, false);
            }
        } else {
            dam = "+" + (-damage);
            type = 1;
        }
        // The text starts 40 pixels above the unit's screen position, using the negated y stored
        // for units.
        floatTexts.addElement(new TextItem(0, dam, target.position.tileX - 1 - scrollX, -target.position.tileY - 40, 0, type, true));
        // Flags are consumed by this one hit.
        target.attackFlags = 0;
    }

    /**
     * Applies `action` from `source` to every unit on the opposite side within 16 pixels of x
     * inclusive, a 33-pixel span.
     */
    public static void hitUnitsNear(int x, int amount, BattleUnit source, short action) throws BattleException
    {
        for (int i = 0; i < units.size(); i++) {
            BattleUnit unit = (BattleUnit) units.elementAt(i);
            if (unit.isEnemy != source.isEnemy) if ((unit.position.tileX <= x + 16) && (unit.position.tileX >= x - 16)) {
                    source.performAction(unit, amount, action);
                }
        }
    }

    /**
     * Keeps x 16 pixels inside the map; for example, on a 480-wide map the range is 16 to 464.
     */
    public static short clampX(short x)
    {
        if (x < 16) return 16;
        if (x > mapWidth - 16) return (short) (mapWidth - 16);
        return x;
    }

    /**
     * `p1Damage` hits every non-enemy unit and `p2Damage` every enemy, each capped at the unit's
     * health so it stops at zero. Only positive damage is applied and shown.
     */
    public final void endTurn(int p1Damage, int p2Damage) throws BattleException
    {
        effects.addHitEffect(94, false, 0, null, null);
        for (int i = 0; i < units.size(); i++) {
            BattleUnit unit = (BattleUnit) units.elementAt(i);
            int damage = unit.isEnemy ? p2Damage : p1Damage;
            if (damage > unit.health) damage = unit.health;
            if (damage > 0) {
                unit.health -= damage;
                showDamage((short) damage, unit, unit.position.tileX, true);
            }
        }
    }

    /**
     * Removes the first unit with this slot from the list, the scenery and all effects, and clears
     * the enemy's target. A non-minion's companion is then removed the same way.
     */
    public final void removeUnit(int slot)
    {
        BattleUnit companion = null;
        BattleUnit unit;
        for (int i = 0; i < units.size();) {
            unit = (BattleUnit) units.elementAt(i);
            if (unit.slotIndex == slot) {
                units.removeElementAt(i);
                background.remove(unit);
                effects.removeEffectsFrom(unit);
                effects.removeEffectsTargeting(unit);
                if (!unit.isMinion) {
                    companion = findCompanionOf(unit);
                }
                ((BattleUnit) units.elementAt(1)).target = null;
                break;
            }
            i++;
        }
        if (companion != null) removeUnit(companion.slotIndex);
    }

    public final void finishBattle()
    {
        // `advancePhase` later sends the reports with variant 1 and zero shares, then turns this
        // into phase 3.
        phase = 5;
    }

    /**
     * Lights ten 4x4 slots in keypad order: red if held, yellow if usable, grey otherwise. Slots
     * 2, 4, 5, 6 and 8 show the fixed key actions, and 0, 1, 3, 7 and 9 show hotkeys.
     */
    private void drawSkillSlots(Graphics g)
    {
        int x = 29, y = 21;
        boolean[] lit = new boolean[10];
        BattleUnit player = (BattleUnit) BattleScreen.units.elementAt(0);
        lit[4] = player.canUseSkill(hero, (short) 1);
        lit[6] = player.canUseSkill(hero, (short) 2);
        lit[2] = player.canUseSkill(hero, (short) 3);
        lit[5] = player.canUseSkill(hero, (short) 4);
        lit[8] = player.canUseSkill(hero, (short) 10);
        short action;
        if ((action = hero.getHotkey(0)) != 0) {
            lit[0] = player.canUseSkill(hero, action);
        }
        if ((action = hero.getHotkey(1)) != 0) {
            lit[1] = player.canUseSkill(hero, action);
        }
        if ((action = hero.getHotkey(3)) != 0) {
            lit[3] = player.canUseSkill(hero, action);
        }
        if ((action = hero.getHotkey(7)) != 0) {
            lit[7] = player.canUseSkill(hero, action);
        }
        if ((action = hero.getHotkey(9)) != 0) {
            lit[9] = player.canUseSkill(hero, action);
        }
        for (int i = 0; i < 10; i++) {
            if (keyDown[i]) {
                g.setColor(0x00FF0000);
            } else if (lit[i]) {
                g.setColor(255, 255, 0);
            } else {
                g.setColor(0x80, 0x80, 0x80);
            }
            g.fillRect(x, y, 4, 4);
            // The position for slot i+1 is computed after slot i is drawn, so slot 1 lands at (24,
            // 6), slot 9 at (34, 16) and slot 0 below the middle column at (29, 21).
            y = 6 + (i / 3) * 5;
            x = 5 * (i % 3) + 24;
        }
    }
}
