package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends BaseCanvas
{
    private short pendingSkill = -1;
    public Hero  stage;
    public BattleEffects effects;
    private int phase = 0;
    public static short[] stats;
    public static boolean damagedPlayer = false, damagedEnemy = false;
    private boolean started;
    private AnimatedSprite[] lanes;
    public static Vector units;
    private long deadline;
    private SelectList menu, overlay, messageBox, hintBox;
    public int  scrollX;
    public static boolean multiAttack, cleared;
    public static int mapWidth;
    /**
     * The bottom bar height is frame 1463's height plus fixed padding. The battle view takes
     * whatever is left of the 208-pixel screen.
     */
    public static short barHeight = (short) (ResourceManager.getFrameHeight(1463) + 62 + 7);
    private static final int viewHeight = 208 - barHeight;
    /**
     * The negative of the view height less 20 pixels, used as the ground line for units.
     */
    public static final short hudOffset = (short) -(208 - barHeight - 20);
    public static int lastDefense = 0;
    private Image cachedBar;
    private int barHash;
    public boolean firstFrame;
    public static byte bonus, rank;
    public Vector menuItems;
    public Vector floatTexts;
    public boolean menuClosed;
    public boolean[] keyDown;
    public boolean spawned;
    public boolean ready = false;

    private static void recordStats(byte punctuation)
    {
        if (punctuation <= 0) return;
        stats[2]++;
        stats[6]++;
        if (punctuation < 2) return;
        stats[4]++;
        stats[7]++;
        if (punctuation < 3) return;
        stats[8]++;
        BattleScreen.bonus++;
        stats[0]++;
        stats[1]++;
    }

    public BattleScreen(MainCanvas canvas, Hero player, Pursuer attacker)
            throws BattleException
    {
        super(canvas);
        // Holds the skill id behind each row of the open skill menu. Row i of the menu maps to
        // element i.
        menuItems = new Vector<Integer>();
        menuClosed = true;
        keyDown = new boolean[10];
        BaseCanvas.barY = 208 - barHeight;
        firstFrame = true;
        stage = player;
        units = new Vector();
        initLanes();
        // The player unit must be created first so that it sits at index 0 of units.
        BattleUnit self = createPlayerUnit();
        // Seeds the energy snapshot so the HUD does not flag an energy change on the first frame.
        lastDefense = self.energy;
        // The opponent always goes in as the second element of units. Many methods read
        // elementAt(1) as the enemy, so nothing may be inserted before it.
        BattleUnit enemyUnit = createUnit(-4, (short) (170 + mapWidth / 3), true,
                attacker.spriteId, (short) 1, attacker.steps);
        enemyUnit.level = attacker.labelOffset;
        enemyUnit.name = attacker.nameText;
        enemyUnit.setRole(attacker.attackRange);

        self.target = enemyUnit;
        stats = new short[10];
        multiAttack = false;
        cleared = false;
        bonus = rank = 0;

        Location temp;
        if ((temp = player.findSkill(62)) != null) {
            recordStats(temp.tileY);
        }
        if ((temp = player.findSkill(86)) != null) {
            rank = (byte) temp.x;
        }
        if ((temp = player.findSkill(67)) != null) {
            if (temp.tileY > 1) {
                multiAttack = true;
            } else {
                self.isCharging = true;
            }
        }
        // Sent before any companion spawn, because sendUnit reads the enemy at index 1, and that
        // must already exist.
        sendUnit(self);
        if ((temp = player.findSkill(31)) != null) {
            spawnEnemy(self, temp, ResourceManager.getText(97), enemyUnit);
        }
        floatTexts = new Vector();
        effects = new BattleEffects(60000);
    }

    private void sendUnit(BattleUnit unit)
    {
        DataRecord data = new DataRecord((byte) 6);
        ItemState spawn = new ItemState();
        data.nested = spawn;
        spawn.kind = 1;
        spawn.unitName = unit.name;
        spawn.stats = unit.baseStats;
        // The enemy at index 1 is the reference point. The offset is measured from it, so the
        // receiver can place the unit relative to its own copy of that enemy.
        BattleUnit enemy = (BattleUnit) units.elementAt(1);
        spawn.id = unit.slotIndex;
        spawn.maxHealth = enemy.health;
        spawn.health = unit.health;
        spawn.energy = unit.energy;
        spawn.behavior = unit.behaviorMode;
        spawn.damage = unit.damageDealt;
        spawn.level = unit.level;
        spawn.score = unit.scoreGain;
        spawn.speed = unit.moveSpeed;
        spawn.offset = (short) (enemy.position.tileX - unit.position.tileX);
        spawn.unitType = unit.unitType;
        spawn.reflect = unit.reflectDamage;
        // Only autonomous units carry skill-derived extras. The receiver feeds them back into
        // recordStats, charging state and rank.
        if (unit.isAutonomous()) {
            spawn.regen = unit.healthRegen;
            Location temp;
            if ((temp = stage.findSkill(62)) != null) {
                spawn.bonus = temp.tileY;
            }
            if ((temp = stage.findSkill(67)) != null) {
                spawn.counter = temp.tileY;
            }
            if ((temp = stage.findSkill(86)) != null){
                spawn.extra = (byte) temp.x;
            }
        }
        ConnectionOpener.send(data);
    }

    private void initLanes() throws BattleException
    {
        lanes = new AnimatedSprite[ResourceManager.getPartCount(TileMapPathfinder.getHeaderValue())];
        for (int i = 0; i < lanes.length; i++) {
            lanes[i] = new AnimatedSprite(TileMapPathfinder.getHeaderValue());
            lanes[i].frameIndex = i;
            lanes[i].setPosition(0, viewHeight);
            background.add(lanes[i]);
        }
        // With more than three lanes, lane 1 is the widest layer and defines the map width.
        // Otherwise lane 0 does. 
        mapWidth = lanes[lanes.length > 3 ? 1 : 0].getWidth();
    }

    private BattleUnit createPlayerUnit() throws BattleException
    {
        Item weapon = stage.equipped[5];
        short id = stage.spriteId;
        // Some jobs switch to a different unit id depending on the item in slot 3. A shield type
        // with no case keeps the base id.
        if (id == 11) {
            Item shield;
            if ((shield = stage.equipped[3]) != null) switch (shield.type) {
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
        } else if (id == 21 && stage.equipped[3] != null) {
            id = 22;
        } else if (id == 3 && stage.equipped[3] != null) {
            id = 51;
        } else if (id == 29 && stage.equipped[3] != null) {
            switch (stage.equipped[3].type) {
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
        BattleUnit unit = new BattleUnit(this, stage.id, id, (short) 400, false,
                weapon != null ? weapon.type : (short) -1);
        unit.buff = stage.equipped[3];
        unit.debuff = weapon;
        unit.addPoint((short) (mapWidth / 5), hudOffset);
        unit.energy = stage.mp;
        unit.baseStats = stage.stats;
        unit.name = stage.nameText;
        unit.health = stage.hp;
        unit.auraType = stage.statusFlags;
        unit.level = stage.labelOffset;
        int sb = stage.stats[9];
        Location temp;
        if ((temp = stage.findSkill(23)) != null) {
            sb += temp.x;
        }
        // Speed is scaled by a percentage bonus. With stat 9 at 10 and skill 23 adding 5, speed 40
        // becomes 40 * 115 / 100 = 46.
        unit.moveSpeed = (short) (unit.moveSpeed * (100 + sb) / 100);
        if ((temp = stage.findSkill(48)) != null) {
            unit.healthRegen = (byte) temp.x;
        }
        // The player sprite is layered at a quarter of the lane count, below units added at half.
        background.insert(unit, lanes.length / 4);
        units.addElement(unit);
        return unit;
    }
    
    public static BattleUnit findEnemyOf(BattleUnit unit)
    {
        // Companion slots are mirrored around -5 / 2, so the mapping is its own inverse. Unit 0
        // maps to -5, unit 3 to -8, and -5 maps back to 0.
        int enemyIndex = -5 - unit.slotIndex;
        for (int i = 0; i < units.size(); i++) {
            BattleUnit other = (BattleUnit) units.elementAt(i);
            if (other.slotIndex == enemyIndex) return other;
        }
        return null;
    }

    private static final short INIT_DELAY = 300;

    public final void spawnEnemy(BattleUnit unit, Location value,
            String spawnName, BattleUnit target) throws BattleException
    {
        // Each unit gets at most one companion. A second spawn request while one exists does
        // nothing.
        if (findEnemyOf(unit) != null) return;  
        BattleUnit enemy = new BattleUnit(this, -5 - unit.slotIndex, value.x,
                (short) 400, false, (short) -1);
        enemy.isMinion = true;
        enemy.addPoint(unit.position.tileX, unit.position.tileY);
        enemy.baseStats = EventCommand.defaultShorts();
        // The companion starts with zero maximum energy. Since energy is copied from baseStats[1]
        // below, it also starts with none.
        enemy.baseStats[1] = 0;
        // The companion level is five times the skill tier, so tileY 3 gives level 15.
        enemy.level = (byte) (value.tileY * 5);
        enemy.name = spawnName;
        enemy.role = 0;
        enemy.target = target;
        enemy.health = enemy.baseStats[0];
        enemy.energy = enemy.baseStats[1];
        background.insert(enemy, lanes.length / 2);
        units.addElement(enemy);
        sendUnit(enemy);
        DataRecord data = new DataRecord((byte) 20);
        data.variant = enemy.level;
        data.intValue = value.y;
        ConnectionOpener.send(data);
    }

    private BattleUnit createUnit(int index, short x, boolean isEnemy,
            short unitType, short itemType, short[] stats) throws BattleException
    {
        BattleUnit unit = new BattleUnit(this, index, unitType, INIT_DELAY, !isEnemy, itemType);
        unit.addPoint(x, hudOffset);
        unit.isHuman = isEnemy;
        unit.baseStats = stats;
        background.insert(unit, lanes.length / 2);
        units.addElement(unit);
        if (isEnemy) {
            unit.health = unit.baseStats[0];
            unit.energy = 0;
        } else {
            unit.target = (BattleUnit) units.elementAt(1);
        }
        return unit;
    }

    public final int advancePhase()
    {
        BattleUnit player = (BattleUnit) units.elementAt(0);
        if (phase == 4) {
            return phase;
        }
        // The end-of-battle reports are sent exactly once, on the first call after the phase
        // leaves 0. The started flag guards the repeat.
        if (phase != 0 && !started) {
            started = true;
            DataRecord data = new DataRecord((byte) 6);
            data.nested = new ItemState();
            data.nested.kind = 2;
            ConnectionOpener.send(data);
            data = new DataRecord((byte) 5);
            data.variant = (byte) ((phase == 2)
                    || (phase == 5) ? 1 : 0);
            // The total damage starts with the player's own damage, and so does the share
            // attributed to helpers.
            int total = player.damageDealt, minionDamage = total;
            // Index 1, the enemy, is skipped. Only the player and later units count toward the
            // totals.
            for (int i = 2; i < units.size(); i++) {
                BattleUnit unit = (BattleUnit) units.elementAt(i);
                total += unit.damageDealt;
                if (unit.isMinion) minionDamage += unit.damageDealt;
            }
            // Phase 5, which means finished early, and a zero helper share both report zero. That
            // also avoids dividing by a zero total.
            if ((minionDamage == 0) || (phase == 5)) {
                data.smallValue = data.flags = 0;
            } else {
                int share = 85;
                Location temp2;
                if ((temp2 = stage.findSkill(61)) != null) {
                    share += temp2.x;
                }
                // Percentages of the total damage. With 300 helper damage out of 400 and a share
                // of 85, smallValue is 75 and flags is 63.
                data.smallValue = (byte) (100 * minionDamage / total);
                data.flags = (byte) (share * minionDamage / total); 
            }
            ConnectionOpener.send(data);
            if ((phase == 2) || (phase == 5)) {
                DataRecord stats = new DataRecord((byte) 15);
                // Health and energy are sent as percentages of their maximum. A zero maximum
                // reports 0 to avoid dividing by zero.
                if (this.stage.stats[0] > 0) stats.minByte = (byte) (player.health * 100 / this.stage.stats[0]);
                else stats.minByte = 0;
                if (this.stage.stats[1] > 0) stats.maxByte = (byte) (player.energy * 100 / this.stage.stats[1]);
                else stats.maxByte = 0;
                ConnectionOpener.send(stats);
            }
            // Phase 5 collapses to 3 only after its report has been sent with the phase-5 flags.
            if (phase == 5) phase = 3;
            Location temp;
            if ((temp = stage.findSkill(81)) != null) {
                // Restored energy is capped at the maximum stat.
                player.energy += temp.x;
                if (player.energy > this.stage.stats[1]) {
                    player.energy = this.stage.stats[1];
                }
            }
        }
        // Health, energy and status are written back to the hero on every call, including while
        // the phase is 4.
        stage.hp = player.health;
        stage.mp = player.energy;
        stage.statusFlags = player.auraType;
        return phase;
    }

    private boolean showHints(int id) throws BattleException
    {
        if (!stage.unlockFlag(id)) {
            return false;
        }
        String text = ResourceManager.getSectionLine("[HINTS]", id);
        hintBox = new SelectList(176, 208, 6, true);
        hintBox.addText(text);
        hintBox.layout(176, 208, 0, 0);
        return true;
    }
    
    public final void paint(Graphics g) throws BattleException
    {
        // The bar is refreshed even while loading, so it is current once ready arrives.
        expireMessages();
        if (!ready) {
            drawLoadingScreen(g);
            return;
        }
        g.setColor(0x002197FF);
        g.fillRect(0, 0, 176, 208 - barHeight);
        super.paint(g);
        leftSoftKeyIcon = 3;
        rightSoftKeyIcon = 2;
        g.setClip(0, 0, 176, viewHeight);
        if (phase == 0) {
            effects.render(g, units, scrollX, 0);
        }
        // Floating texts drift randomly by -1 to +1 pixels sideways and rise 3 pixels per frame. A
        // text is dropped once it reaches the top. The index steps back after each removal so the
        // next element is not skipped.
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
        boolean battleMessage = false;
        // A queued message only appears after the deadline set when the enemy fell.
        if (messageBox != null && deadline < BaseCanvas.currentTime) {
            messageBox.paint(g);
            battleMessage = drawScrollingText(g, messageBox.getSelectedText());
            leftSoftKeyIcon = -1;
            rightSoftKeyIcon = 0;
        }
        if (menu != null) {
            menu.paint(g);
            battleMessage = drawScrollingText(g, menu.getSelectedText());
            BaseCanvas.resetClip(g);
            stage.drawHotkeys(g, menu, menuItems);
            leftSoftKeyIcon = 1;
            rightSoftKeyIcon = menu.lastIndex() > 0 ? 0 : -1;
        }
        if (hintBox != null) {
            hintBox.paint(g);
            leftSoftKeyIcon = -1;
            rightSoftKeyIcon = 0;
        }
        if (phase == 0 && !battleMessage
                && menu == null) {
            drawSkillSlots(g);
        }
        paintSoftkeys(g);
    }

    private void drawUnitCard(Graphics g, int y, byte level, String name,
            int maxHealth, int maxEnergy, int health, int energy,
            int unittype, boolean damaged, boolean useForBar)
    {
        int textY = y + 18;
        int barY = y + 3 - 2;
        BitmapFont.measureWidth("" + level);
        BaseCanvas.drawFrame( g, 4, y + 1, 168, 29);
        int top = y + 21;
        if (unittype == 0x2b) {
            int id = ResourceManager.getTableValue( unittype, 3);
            top += 7;
            g.drawImage(renderSprite(id), 17, top, 33);
        } else if (unittype == 0x17) {
            g.drawImage(renderSprite(ResourceManager.getTableValue(
                    unittype, 4)), 17, top, 33);
        } else {
            ResourceManager.drawParts( g,
                            ResourceManager.getPartParts( ResourceManager.getTableValue( unittype, 2), 0),
                            false, 17, top);
        }
        
        // Trims one character at a time until the name fits in 51 pixels.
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
        // The clip reveals the fill from the bottom in proportion to health. A health of 50 out of
        // 100 shows the lower half of frame 1483. maxHealth must be non-zero.
        g.setClip(barX, top + ResourceManager.getFrameHeight( 1484) - 1
                - ResourceManager.getFrameHeight(1483) * health / maxHealth, barX + ResourceManager.getFrameWidth( 1484), top + ResourceManager.getFrameHeight(1484));
        ResourceManager.drawFrame(g, 1483, false, barX + ResourceManager.getFrameWidth( 1484) / 2 - ResourceManager.getFrameWidth(1483) / 2, top + ResourceManager.getFrameHeight( 1484) - ResourceManager.getFrameHeight(1483) - 1);
        resetClip(g);
        barX = 157 - ResourceManager.getFrameWidth(1484) / 2;
        if (useForBar) {
            ResourceManager.drawFrame(g, 1485, false, barX, barY);
        } else {
            ResourceManager.drawFrame(g, 1484, false, barX, barY);
        }
        if ((energy > 0) && (maxEnergy > 0)) {
            g.setClip(barX, top + ResourceManager.getFrameHeight( 1484) - 1
                    - ResourceManager.getFrameHeight(1482) * energy / maxEnergy, barX + ResourceManager.getFrameWidth( 1484), top + ResourceManager.getFrameHeight(1484));
            ResourceManager.drawFrame(g, 1482, false, barX + ResourceManager.getFrameWidth( 1484) / 2 - ResourceManager.getFrameWidth(1482) / 2, top + ResourceManager.getFrameHeight( 1484) - ResourceManager.getFrameHeight(1482) - 1);
            resetClip(g);
        }
        BitmapFont.drawText(g, health + "", 0, 115 + (14 - BitmapFont.measureWidth(health + "") / 2), textY);
        if (energy <= 0) energy = 0;
        BitmapFont.drawText(g, energy + "", 0, 143 + (14 - BitmapFont.measureWidth(energy + "") / 2), textY);
    }

    private static int[] measureSprite(int[] parts)
    {
        int height, totalWidth = height = 0;
        for (int i = 0; i < parts.length; i++) {
            short id = (short) (parts[i] >> 20 & 0xFFF);
            int thisWidth = ResourceManager.getFrameWidth(id);
            int thisHeight = ResourceManager.getFrameHeight(id);
            totalWidth += thisWidth;
            if (thisHeight > height) height = thisHeight;
        }
        return new int[]{totalWidth, height};
    }

    private Image renderSprite(int id)
    {
        int[] sizes = measureSprite(ResourceManager.getPartParts(id, 0));
        Image image = Image.createImage(sizes[0], sizes[1]);
        Graphics g = image.getGraphics();
        // Fills with the key colour, which scaleImage later turns transparent. getDisplayColor
        // makes the comparison match on displays with low colour depth.
        g.setColor(GraphicsUtil.displayColor(g, 0x00FF60FF));
        g.fillRect(0, 0, sizes[0], sizes[1]);
        ResourceManager.drawParts( g, ResourceManager.getPartParts(id, 0), false, sizes[0] / 2, sizes[1] - 3);
        // Scales the image to 80 percent, so 50 x 40 becomes 40 x 32.
        return scaleImage(image, (sizes[0] * 4) / 5, (sizes[1] * 4) / 5);
    }

    // Nearest-neighbour scaling; pixels of the key colour become transparent.
    private static Image scaleImage(Image source, int width, int height)
    {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        int[] row = new int[sourceWidth], rgb = new int[width * height];
        // The source steps use 13 fractional bits. A 100-pixel source scaled to 80 gives a step of
        // 10240, which is 1.25 pixels.
        int ox = (sourceWidth << 13) / width, oy = (sourceHeight << 13) / height;
        int offset = 0;
        for (int y = 0; y < height; y++) {
            source.getRGB(row, 0, sourceWidth, 0, (y * oy) >> 13, sourceWidth, 1);
            for (int x = 0; x < width; x++) {
                int sx = (x * ox) >> 13;
                if ((row[sx] & 0x00FFFFFF) == GraphicsUtil.displayColor(source.getGraphics(), 0x00FF60FF)) {
                    rgb[offset++] = 0;
                } else {
                    rgb[offset++] = row[sx];
                }
            }
        }
        return Image.createRGBImage(rgb, width, height, true);
    }

    private void drawHud(Graphics g)
    {
        // The cache key gathers everything the two cards show, including the damage flags and
        // whether energy changed.
        String key = "";
        for (int i = 0; i < 2; i++) {
            BattleUnit unit = (BattleUnit) units.elementAt(i);
            key += unit.level;
            key += unit.name;
            key += unit.health;
            key += unit.energy;
            if (i == 0) key += (unit.energy != lastDefense);
        }
        key += damagedEnemy;
        key += damagedPlayer;
        int barKey = key.hashCode();
        // the bar is only redrawn when its contents changed
        if (barKey != barHash) {
            barHash = barKey;
            if (cachedBar == null) cachedBar = Image.createImage(176, barHeight);
            Graphics hudG = cachedBar.getGraphics();
            fillBackground(hudG, 0, barHeight);
            drawUnitCards(hudG, 2);
        }
        g.drawImage(cachedBar, 0, 208 - barHeight, 20);
    }

    private void drawUnitCards(Graphics g, int y)
    {
        for (int i = 0; i < 2; i++) {
            BattleUnit unit = (BattleUnit) units.elementAt(i);
            // A dead opponent's card is hidden. A health of 32000 hides a card for either side.
            if (((!unit.isHuman) || (unit.health > 0)) && (unit.health != 32000)) {
                drawUnitCard( g, y, unit.level,
                                unit.name, unit.baseStats[ 0],
                                unit.isHuman ? 0 : (int) unit.baseStats[ 1],
                                unit.health,
                                unit.isHuman ? 0 : (int) unit.energy,
                                unit.unitType, i == 1 ? damagedEnemy : damagedPlayer,  (i == 0) && (lastDefense != unit.energy));
            }
            y += 31;
            // The damage flags and the energy snapshot are consumed here, so each highlight shows
            // for exactly one redraw.
            if (i == 1) damagedEnemy = false;
            else {
                lastDefense = unit.energy;
                damagedPlayer = false;
            }
        }
    }

    public final void update() throws BattleException
    {
        if (firstFrame) firstFrame = false;
        handleInput();
        // The battle logic pauses while a hint is open or before the enemy stats have arrived.
        boolean skip = hintBox != null || !ready;
        if (!skip) {
            prepareTurn();
            BattleUnit self = (BattleUnit) units.elementAt(0), enemy = (BattleUnit) units.elementAt(1);
            // The enemy falling in phase 0 freezes every unit and starts a three-second delay
            // before the result can be dismissed.
            if ((enemy.health <= 0) && (phase == 0)) {
                phase = 2;
                for (int i = 0; i < units.size(); i++) {
                    ((BattleUnit) units.elementAt(i)).setAction((short) -1);
                }
                deadline = BaseCanvas.currentTime + 3000L;
            }
            // A player loss overrides a win detected in the same frame.
            if (self.health <= 0) phase = 1;
            // Dead minions are removed starting at index 2. removeUnit shrinks the list, so a unit
            // that shifts into the slot just vacated is not checked until the next frame.
            for (int i = 2; i < units.size(); i++) {
                BattleUnit unit = (BattleUnit) units.elementAt(i);
                if (unit.isMinion && (unit.health <= 0))
                    removeUnit(unit.slotIndex);
            }
            if (phase == 0) effects.updateEffects(this);
        }
        if ((super.frameCount == 3) && !(skip = showHints(15))
                && (stage.hasActiveSkill())) {
            showHints(13);
        }
        updateScroll();
        super.update();
    }

    public final int getScreenId()
    {
        return 3;
    }

    private void updateScroll()
    {
        if (units.size() == 0) return;
        BattleUnit unit = (BattleUnit) units.elementAt(0);
        // The camera centres on the player within the map. With mapWidth 400 and the player at x
        // 150, scrollX is 62. Beyond x 312 it stays at 224.
        if (unit.position.tileX > mapWidth - 88)
            scrollX = mapWidth - 176;
        else if (unit.position.tileX > 88) scrollX = unit.position.tileX - 88;
        else scrollX = 0;
        background.setOrigin(scrollX, 0);
        int last = background.size - 1;
        Sprite front = background.get(last);
        front.setPosition(scrollX, front.y);
        // the back layers scroll slower for a parallax effect
        Sprite middle = background.get(last - 1);
        int range = mapWidth - 176;
        int middleRange = lanes[lanes.length - 2].getWidth() - 176;
        // Back layers move by the ratio of their own overflow to the map's overflow. Assumes
        // mapWidth is greater than 176, otherwise range is zero.
        middle.setPosition(scrollX - scrollX * middleRange / range, middle.y);
        if (lanes.length > 3) {
            Sprite back = background.get(0);
            int backRange = lanes[0].getWidth() - 176;
            back.setPosition(scrollX - scrollX * backRange / range, back.y);
        }
    }

    private void applyAction(BattleUnit player, short skillId) throws BattleException
    {
        // The skill is remembered only if the unit accepted it, so the back key can repeat it
        // later.
        if (player.setAction(skillId)) pendingSkill = skillId;
        Location temp;
        if ((temp = stage.findSkill(skillId)) != null) {
            if (temp.minY > 0) showHints(14);
        }
    }

    private void handleInput() throws BattleException
    {
        if (units.size() == 0) return;
        int pressed = takePressedKeys(), held = takeDigitKeys();
        boolean menuKey = isRepeatedKey(pressed, held);
        // After a win, input only lets the player leave once the deadline has passed.
        if (phase == 2) {
            menu = null;
            overlay = null;
            if (BaseCanvas.currentTime > deadline) {
                if (!menuKey && messageBox != null) {
                    if (SelectList.isConfirmKey(held, pressed)) {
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
        if (!blocked && !menuKey && SelectList.isBackKey(held, pressed)) {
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
        if (!menuKey) {
            if (SelectList.isBackKey(held, pressed)) {
                if ((menu != null) && !backKeyLatch) {
                    menu = null;
                    menuClosed = true;
                    backKeyLatch = true;
                }
            } else {
                SelectList list;
                if ((list = menu) != null) {
                    if (list.lastIndex() > 0) {
                        if (list.handleKeys(held, pressed)) {
                            if (list.selected < menuItems.size()) {
                                applyAction(player, ((Integer) menuItems.elementAt(list.selected)).shortValue());
                            }
                            menu = null;
                            menuItems.removeAllElements();
                            menuClosed = true;
                            return;
                        }
                        for (int i = 0; i < 10; i++) {
                            // Holding a number key while the skill menu is open binds the
                            // highlighted skill to that key.
                            if ((held & 4 << i) != 0 && list.selected < menuItems.size()) {
                                stage.assignHotkey(((Integer) menuItems
                                        .elementAt(list.selected)).shortValue(), i);
                            }
                        }
                    }
                    return;
                }
                if ((hintBox == null) && (((pressed & 0x8000) != 0) || ((held & 2) == 2))) {
                    int x = 6 + BitmapFont.measureWidth("9: ");
                    int height = ResourceManager.getFrameHeight(1463);
                    menu = new SelectList(174, 208 - BitmapFont.getLineHeight() - 2 - height, x, true);
                    stage.listSkills(menu, menuItems);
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
                if (hintBox != null && SelectList.isConfirmKey(held, pressed)) {
                    hintBox = null;
                    menuClosed = true;
                }
            }
        }
        for (int i = 0; i < 10; i++) {
            keyDown[i] = (held & 4 << i) != 0;
        }
        boolean def = menu == null && overlay == null;
        boolean acted = false;
        if (def && (pressed & 0x100) == 256) {
            if (!menuClosed) {
                keyDown[5] = true;
                player.setAction((short) 4);
                acted = true;
            }
        }
        // menuClosed blocks the action on key 0x100 for one frame after a menu closes, so that
        // closing press does not also attack.
        if ((menuClosed) && ((pressed & 0x100) == 0)) menuClosed = false;
        if ((def) && ((pressed & 2) == 2)) {
            keyDown[2] = true;
            player.setAction((short) 3);
            acted = true;
        }
        if ((def && (pressed & 0x40) == 64)) {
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
        if ((held & 0x400) != 0 && (def)) {
            player.setAction((short) 10);
            acted = true;
        } else if (!menuKey) {
            for (int i = 0; i < 10; i++) {
                if ((held & 4 << i) != 0) {
                    applyAction(player, stage.getHotkey(i));
                    acted = true;
                }
            }
        }
        // Without any action key, the unit reverts to action 0 every frame.
        if (!acted) player.setAction((short) 0);
    }

    private void prepareTurn() throws BattleException
    {
        if (phase == 0) {
            BattleUnit enemy = (BattleUnit) units.elementAt(1);
            enemy.isTargeted = false;
            for (int i = 0; i < units.size(); i++) {
                BattleUnit unit = (BattleUnit) units.elementAt(i);
                // Units with queued remote actions replay them. Only local minions make their own
                // decisions.
                if (unit.actionQueue != null) unit.runAi();
                else if (unit.isMinion) unit.decideAction();
            }
            enemy.think(units);
        }
        for (int i = 0; i < units.size(); i++) {
            ((BattleUnit) units.elementAt(i)).update();
        }
    }

    private final void showMessage(String text, boolean related)
            throws BattleException
    {
        // Messages are ignored while the fight is running.
        if (phase == 0) return;
        if (messageBox == null) {
            (messageBox = new SelectList(176, 208, 6, true)).addEntry(ResourceManager
                            .getText(95), 1);
            messageBox.markDisabled(0);
            messageBox.selected = -1;
        }
        messageBox.addText(text);
        if (!related) {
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
            case 13: {
                String label = event.spec.name;
                if (event.spec.count > 1) {
                    label = label + " (" + event.spec.count + ")";
                }
                showMessage(label, true);
                messageBox.setLastText(event.spec.describeStats(stage.stats[3], false));
                event.enabled = true;
                return;
            }
            // The enemy's real stats arrive here. They clamp its health and fill empty energy, and
            // they mark the screen ready, which ends the loading screen.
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
                // reports only the gained ticks.
                if (event.flag > this.stage.labelOffset) {
                    String text = ResourceManager.getText(57);
                    text += event.flag;
                    text += (ResourceManager .getText(58));
                    showMessage(text, false);
                    stage.resetStats(event.flag);
                    ((BattleUnit) units.elementAt(0)).setStatsFromCatalog(stage);
                } else if (event.amount > stage.lastTick) {
                    String text = ResourceManager.getText(39);
                    text += (event.amount - stage.lastTick);
                    showMessage(text, false);
                }
                stage.lastTick = event.amount;
                this.stage.labelOffset = event.flag;
                event.enabled = true;
                return;
            }
            case 21: {
                if (event.counter <= this.stage.xp) {
                    return;
                }
                String text = ResourceManager.getText(38);
                text += (event.counter - stage.xp);
                showMessage(text, false);
                event.enabled = true;
                return;
            }
            case 36: 
                // A phase-4 stop ends the fight only if it is still running. After a win it moves
                // on to phase 3 once no message is waiting.
                if (phase == 0) {
                    phase = 4;
                }
                if (phase == 2 && messageBox == null) {
                    phase = 3;
                }
                return;
            case 39: 
                self = (BattleUnit) units.elementAt(0);
                if ((enemy = findEnemyOf(self)) != null) {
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
        spawn = event.extra;
        if (spawn == null) return;
        if (spawn.kind == 1) {
            boolean unique = true;
            // The check ignores spawns whose slot already exists, so duplicates are dropped.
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
                // Picks whichever side of the enemy needs less clamping to stay inside the map.
                int validX = clampX(x) - x;
                int validFallback = clampX(fallback) - fallback;
                if (validX < 0) {
                    validX = -validX;
                }
                if (validFallback < 0) {
                    validFallback = -validFallback;
                }
                x = (short) (validX > validFallback ? fallback : x);
                spawned = true;
                BattleUnit unit = createUnit(spawn.id, x, false, spawn.unitType,
                        spawn.behavior, spawn.stats);
                unit.level = spawn.level;
                unit.name = spawn.unitName;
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
                if (spawn.bonus > 0) recordStats(spawn.bonus);
                if (spawn.counter == 1) {
                    unit.isCharging = true;
                } else if (spawn.counter > 1) {
                    multiAttack = true;
                }
                if (spawn.extra > 0) {
                    rank = spawn.extra;
                }
                unit.reflectDamage = spawn.reflect;
                self = (BattleUnit) units.elementAt(0);
                // Replies with this side's units so the peer can create them in turn.
                sendUnit(self);
                if ((enemy = findEnemyOf(self)) != null) {
                    sendUnit(enemy);
                }
            }
        } else {
            int targetIndex = event.intValue;
            // A target of -4 means the unit named by the spawn record itself.
            if (targetIndex == -4) {
                targetIndex = spawn.id;
            }
            // the flag redirects the action to the unit's companion
            if ((spawn.kind & 0x100) != 0) {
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

    public final void showDamage(short damage, BattleUnit target, int effectTarget, boolean useEffects)
            throws BattleException {
        // The flag names the side whose card shows the hit. A non-human target is the player.
        damagedPlayer = (damage > 0) && !target.isHuman;
        damagedEnemy = (damage > 0) && target.isHuman;
        String dam;
        int type;
        // Negative values are healing and show as a + number with no hit effect.
        if (damage >= 0) {
            dam = String.valueOf(damage);
            type = 3;
            if (((target.attackFlags & 2) != 0) && (damage > 1)) {
                dam += "!";
                if (target.isHuman) showMessage(ResourceManager.getText(65), 4, 1500);
            }
            if ((damage == 0) && (target.attackFlags & 1) != 0) dam = ResourceManager.getText(26);
            if (damage > 0) {
                int effect = useEffects ? 118 : (target.isHuman ? 116 : 117);
                effects.addAnimation(effect, effectTarget, 20, false);
            }
        } else {
            dam = "+" + (-damage);
            type = 1;
        }
        floatTexts.addElement(new TextItem(0, dam, target.position.tileX - 1 - scrollX, -target.position.tileY - 40, 0, type, true));
        target.attackFlags = 0;
    }

    public static void hitUnitsNear(int x, int range, BattleUnit source, short power) throws BattleException
    {
        for (int i = 0; i < units.size(); i++) {
            BattleUnit unit = (BattleUnit) units.elementAt(i);
            // Only units on the other side within 16 pixels of x are hit.
            if (unit.isHuman != source.isHuman) if ((unit.position.tileX <= x + 16) && (unit.position.tileX >= x - 16)) {
                    source.performAction(unit, range, power);
                }
        }
    }

    public static short clampX(short x)
    {
        // Keeps units at least 16 pixels from each map edge.
        if (x < 16) return 16;
        if (x > mapWidth - 16) return (short) (mapWidth - 16);
        return x;
    }

    public final void endTurn(int p1Damage, int p2Damage) throws BattleException
    {
        effects.addHitEffect(94, false, 0, null, null);
        for (int i = 0; i < units.size(); i++) {
            BattleUnit unit = (BattleUnit) units.elementAt(i);
            int damage = unit.isHuman ? p2Damage : p1Damage;
            // Damage is capped at the remaining health, so health never goes below zero here.
            if (damage > unit.health) damage = unit.health;
            if (damage > 0) {
                unit.health -= damage;
                showDamage((short) damage, unit, unit.position.tileX, true);
            }
        }
    }

    public final void removeUnit(int index)
    {
        BattleUnit enemy = null;
        BattleUnit unit;
        for (int i = 0; i < units.size();) {
            unit = (BattleUnit) units.elementAt(i);
            if (unit.slotIndex == index) {
                units.removeElementAt(i);
                background.remove(unit);
                effects.removeEffectsFrom(unit);
                effects.removeEffectsTargeting(unit);
                if (!unit.isMinion) {
                    enemy = findEnemyOf(unit);
                }
                ((BattleUnit) units.elementAt(1)).target = null;
                break;
            }
            i++;
        }
        if (enemy != null) removeUnit(enemy.slotIndex);
    }

    public final void finishBattle()
    {
        phase = 5;
    }

    private void drawSkillSlots(Graphics g)
    {
        int x, y; x = 29; y = 21;
        boolean[] lit = new boolean[10];
        BattleUnit player = (BattleUnit) BattleScreen.units.elementAt(0);
        lit[4] = player.canUseSkill(stage, (short) 1);
        lit[6] = player.canUseSkill(stage, (short) 2);
        lit[2] = player.canUseSkill(stage, (short) 3);
        lit[5] = player.canUseSkill(stage, (short) 4);
        lit[8] = player.canUseSkill(stage, (short) 10);
        short action;
        if ((action = stage.getHotkey(0)) != 0) {
            lit[0] = player.canUseSkill(stage, action);
        }
        if ((action = stage.getHotkey(1)) != 0) {
            lit[1] = player.canUseSkill(stage, action);
        }
        if ((action = stage.getHotkey(3)) != 0) {
            lit[3] = player.canUseSkill(stage, action);
        }
        if ((action = stage.getHotkey(7)) != 0) {
            lit[7] = player.canUseSkill(stage, action);
        }
        if ((action = stage.getHotkey(9)) != 0) {
            lit[9] = player.canUseSkill(stage, action);
        }
        for (int i = 0; i < 10; i++) {
            if (keyDown[i]) {
                g.setColor(0x00FF0000);
            } else if (lit[i]) {
                g.setColor('\377', '\377', 0);
            } else {
                g.setColor(0x80, 0x80, 0x80);
            }
            g.fillRect(x, y, 4, 4);
            // The first square is at (29, 21). Later squares form a three-column grid from (24,
            // 6), laid out from the index of the square just drawn.
            y = 6 + (i / 3) * 5;
            x = 5 * (i % 3) + 24;
        }
    }
}
