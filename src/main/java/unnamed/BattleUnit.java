/*
 * Models one combatant of a side-scrolling battle as a sprite with a tile position, a vertical
 * velocity in thousandths per frame, status timers, cooldown slots and a current action with a
 * resolve time. Each frame, update() moves the unit, applies gravity or hover, expires timers and
 * picks an animation. Once stateTimer passes, processPendingAction() resolves the action that
 * setAction() started, dealing damage through computeFinalDamage or computeSkillValue and then the
 * dodge and shield check in computeHitDamage. Units with no actionQueue that are neither enemy nor
 * minion choose their own actions and report each result through sendMessage. Units with a queue
 * replay received entries through enqueueAction and runAi, and remove each entry when its action
 * resolves, while the enemy picks its actions in think and decideAction. Much state is shared
 * through BattleScreen statics such as units, stats and groundY, and through the battle's hero.
 */
package unnamed;

import game.EntisAge;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A combatant in a battle: holds position, physics, timed status effects and the current action,
 * and either decides its own actions (autonomous), replays actions from a queue (when actionQueue
 * is non-null), or is driven by the battle as the enemy or a minion.
 */
public final class BattleUnit extends AnimatedSprite {
    /**
     * Index of this unit in the battle. It is sent as the id of outgoing messages and compared
     * with packet.id in enqueueAction; when the enemy reports an action on a minion, the slot is
     * encoded as -5 - slot.
     */
    public int slotIndex;
    public BattleScreen battle;
    public short unitType;
    public boolean isEnemy;
    public boolean isMinion;
    public boolean facingLeft;
    public short behaviorMode;
    public int missileFrame;
    public Item handItem;
    public Item offHandItem;
    /**
     * Stat table read by index: 0 maximum health, 1 maximum energy (0 turns off energy
     * bookkeeping), 2 attack added to weapon attack, 3 base action duration, 4 damage reduction, 5
     * block percent, 6 power, 7 defense, 8 dodge chance.
     */
    public short[] baseStats;
    public short health;
    public short energy;
    /**
     * Running total raised by the damage this unit lands and by each credited skill's minX in
     * recordSkillEffect; scoreGain grows by the same damage and by maxX.
     */
    public int damageDealt;
    public int scoreGain;
    /**
     * Time, in BaseCanvas.currentTime units, at which the current action resolves. 0 means nothing
     * is pending, which is what hasStateTimer tests.
     */
    public long stateTimer;
    /**
     * Set when a skill of id 11 or more starts, so that paint can show how far the charge has run
     * between this time and stateTimer.
     */
    public long stateStartTime;
    /**
     * Cooldown end times per slot, written when actions resolve. canUseSkill checks slot 0 for
     * actions 4, 55 and 97, slot 1 for most skills of id 11 and up, 2 for 13, 3 for 14, 4 for 21,
     * 5 for 44, 6 for 84, and 7 for 92 and for 10 outside behaviorMode 1.
     */
    public long[] cooldownUntil = new long[9];
    public long stunUntil;
    public long slowUntil;
    /**
     * Charges set by action 41. Each off-hand strike (attackType 1) of a self-acting unit in
     * computeFinalDamage uses one charge and sets the base of its crit chance to 100.
     */
    public byte poisonStacks;
    public long slowDebuffUntil;
    public short slowedSpeed;
    public long silenceUntil;
    public byte defenseDebuff;
    public byte counterStance;
    public long armorBreakUntil;
    /**
     * Holds 0, 49 or 50. Resolving action 49 or 50 sets it, or clears it if it is already equal.
     * Aura 49 adds skill damage but lowers the unit's own damage reduction; aura 50 slows walking
     * and reduces damage taken.
     */
    public byte auraType;
    public long regenTimer;
    public byte healthRegen;
    public long weaknessUntil;
    public byte accuracyBonus;
    public byte dodgeBonus;
    public byte reflectDamage;
    public byte armorBonus;
    public boolean isCharging;
    public byte tauntLevel;
    /**
     * Set by action 76 from the low nibble of its packed value. While it is non-zero, canUseSkill
     * refuses actions 1 to 4, 10, 55 and 97, hits do not interrupt this unit, and
     * computeDefenseReduction lowers the damage it takes by this amount.
     */
    public byte shockLevel;
    public long frenzyUntil;
    public long rootedUntil;
    public byte rootLevel;
    public long shieldUntil;
    /**
     * Points of damage soaked before health in computeHitDamage; cleared together with shieldUntil
     * when the shield expires.
     */
    public byte absorbShield;
    /**
     * Frames left to draw the shield-hit icon. It is set to 4 when the shield soaks a whole hit
     * and counted down in paint.
     */
    public byte hitFlash;
    public byte comboCount;
    /**
     * Stays 0 until action 89 sets it to 1. After that, each damaging hit through
     * computeActionDamage raises it, up to 51, and computeCritChance adds rageStacks - 1.
     */
    public byte rageStacks;
    public long tauntUntil;
    /**
     * Burn state started by action 95: remainingBurns is the ticks left, burnTotal the damage
     * still to deal, and lastBurnTick the time of the last tick. updateTimers applies one tick per
     * second.
     */
    public long lastBurnTick;
    public byte remainingBurns;
    public short burnTotal;
    public boolean isAggressive;
    public byte volleyCount;
    /**
     * Visual shift of 4 left or right after a dodge. update clears it after 3 frames, and
     * updatePosition adds it only to the drawn x, never to position.
     */
    public byte recoilOffset;
    public byte recoilTicks;
    /**
     * Destination x of a knockback, or -1 for none. update moves 12 per frame toward it, so
     * targetX 100 from x 70 gives 82, then 94, then 100, and resets it to -1.
     */
    public short targetX;
    /**
     * Bit 0x1 marks that the unit was hit while blocking and bit 0x2 that a critical hit landed on
     * it. This class only sets the bits.
     */
    public byte attackFlags;
    public TilePoint position;
    /**
     * Action under way: -1 a special pose, 0 idle or walking, 1 block, 2 and 3 basic swings, 4 and
     * 40 off-hand strikes, 11 and up skills. setAction changes it and processPendingAction
     * resolves it.
     */
    private short currentAction;
    /**
     * In thousandths of a tile per frame, positive upward; update adds verticalVelocity / 1000 to
     * tileY each frame.
     */
    private short verticalVelocity;
    /**
     * Tiles per frame set by a walk step in setAction. update applies it once and zeroes it at the
     * end of any frame in which the unit is in the air or in action 0 or -1, so walking needs a
     * fresh setAction every frame.
     */
    private byte horizontalSpeed;
    /**
     * Values from the previous frame. updateSpriteFrame picks a new animation only when one of
     * them differs from the current value.
     */
    private byte previousHorizontalSpeed;
    private boolean wasInAir;
    private short previousAction;
    public short moveSpeed;
    /**
     * Movement left in the current walk stride, spread over stepsRemaining steps. A value of 0 or
     * less starts a new stride of 100 steps.
     */
    public short walkBudget;
    public short stepsRemaining;
    public String name;
    public byte level;
    public int role;
    /**
     * Parallel vectors holding the kinds of received entries (bit 0x80 marks a reaction to the
     * enemy's action) and their arguments. When non-null the unit replays entries instead of
     * deciding; entries are added at the back and removed from the front in pairs.
     */
    public Vector actionQueue;
    public Vector actionArgs;
    /**
     * Set by queued action 6, so the unit faces away from its target while charging.
     * processPendingAction clears it when the next action resolves.
     */
    public boolean facingAway;
    /**
     * When set, runAi steers with pursueTarget. Actions that need the target in reach clear it,
     * and the unit then walks toward a target that is 32 or more away.
     */
    public boolean isFollowingTarget;
    /**
     * Commits the unit to a jump-over. resolveEngagement jumps when the target is within 32 and
     * keeps walking the way engageLeftward says; update clears the flag on landing.
     */
    public boolean isEngaged;
    public boolean engageLeftward;
    public BattleUnit target;
    /**
     * Set on the target when runAi lines up an attacker. performAction then treats a missing
     * queued value as 0 instead of computing damage.
     */
    public boolean isTargeted;
    /**
     * Id of the last message sent. It starts at 5, so the far-target message 5 in update is not
     * sent until some other message has gone out.
     */
    public int lastMessage;
    public AnimatedSprite effectSprite;
    public AnimatedSprite gaugeSprite;

    /**
     * Reads the sprite resource from entry 4 of the unit type's table row. Units created with
     * hasOrderQueue get empty queues and start out following their target.
     */
    public BattleUnit(BattleScreen battle, int slot, short unitType, short moveSpeed, boolean hasOrderQueue, short behaviorMode) throws BattleException {
        super(ResourceManager.getTableValue(unitType, 4));
        this.targetX = -1;
        this.effectSprite = null;
        this.gaugeSprite = null;
        this.battle = battle;
        this.slotIndex = slot;
        this.unitType = unitType;
        this.moveSpeed = moveSpeed;
        this.position = new TilePoint();
        this.currentAction = 0;
        this.previousAction = 0;
        this.horizontalSpeed = 0;
        this.previousHorizontalSpeed = 0;
        this.verticalVelocity = 0;
        this.wasInAir = false;
        if (hasOrderQueue) {
            this.actionQueue = new Vector();
            this.actionArgs = new Vector();
            this.isFollowingTarget = true;
        }
        this.lastMessage = 5;
        this.behaviorMode = behaviorMode;
        this.missileFrame = 856;
        // Unit types 29 and 44 to 48 use a different missile frame than all others.
        if (unitType == 29 || (unitType >= 44 && unitType <= 48)) {
            this.missileFrame = 808;
        }
        // Called last: redraws the loading box and flushes it while the battle's units are created.
        EntisAge.instance.engine.currentScreen.showLoadingText();
    }

    /**
     * Places the unit and clamps x to the battlefield. tileY is height above 0 and is drawn
     * negated, because screen y grows downward.
     */
    public final void moveTo(short x, short y) {
        this.position.tileX = x;
        this.position.tileY = y;
        this.updatePosition();
    }

    /**
     * Applies the clamp and the recoil shift. update calls it at the end of each frame, so the
     * drawn sprite matches the final position.
     */
    private void updatePosition() {
        this.position.tileX = BattleScreen.clampX(this.position.tileX);
        this.setPosition(this.position.tileX + this.recoilOffset, -this.position.tileY);
    }

    /**
     * Appends a received entry. A reaction entry (0x80) for this slot with value 0 is dropped when
     * the newest queued entry is also a reaction, so repeated empty reactions do not pile up.
     */
    public final void enqueueAction(ItemState packet) {
        if ((packet.kind & 0x80) != 0x0 && packet.id == this.slotIndex && packet.value == 0 && !this.actionQueue.isEmpty() && (((Integer)this.actionQueue.lastElement()).shortValue() & 0x80) != 0x0) {
            return;
        }
        // Arguments are added before kinds. Both vectors must stay the same length, because every
        // consumer removes element 0 from each.
        this.actionArgs.addElement(new Integer(packet.value));
        this.actionQueue.addElement(new Integer(packet.kind));
    }

    /**
     * Runs one frame in a fixed order: animation frame, horizontal move, recoil decay, vertical
     * physics and landing, timers, the distance message, animation choice and action resolution.
     * It ends with the final position and a snapshot of speed, airborne state and action, which
     * the next frame's updateSpriteFrame compares against.
     */
    public final void update() throws BattleException {
        this.nextFrame();
        if (this.targetX != -1) {
            if (this.targetX > this.position.tileX + 12) {
                this.position.tileX += 12;
            }
            else if (this.targetX < this.position.tileX - 12) {
                this.position.tileX -= 12;
            }
            else {
                this.position.tileX = this.targetX;
                this.targetX = -1;
            }
        }
        else {
            this.position.tileX += this.horizontalSpeed;
        }
        if (this.recoilOffset != 0) {
            ++this.recoilTicks;
            if (this.recoilTicks == 3) {
                this.recoilOffset = 0;
                this.recoilTicks = 0;
            }
        }
        // Position moves by the current velocity first; the velocity is then changed for the next
        // frame.
        this.position.tileY += this.verticalVelocity / 1000;
        // Hovering enemies of roles 9 and 13 are pulled toward a height of 50 or 30 above ground
        // like a spring. At height 34, a role 9 enemy gains (50 - 34) * 16 = 256 per frame, and
        // above 50 it loses speed.
        if (this.isEnemy && this.role == 9) {
            this.verticalVelocity += (50 - (this.position.tileY - BattleScreen.groundY)) * 16;
        }
        else if (this.isEnemy && this.role == 13) {
            this.verticalVelocity += (30 - (this.position.tileY - BattleScreen.groundY)) * 16;
        }
        else if (this.position.tileY > BattleScreen.groundY) {
            this.verticalVelocity -= 750;
        }
        else {
            // On or below ground the unit is set onto it. A downward velocity at this point means
            // it has just landed.
            this.position.tileY = BattleScreen.groundY;
            if (this.verticalVelocity < 0) {
                // A self-acting unit that lands within 40 of its target reports message 4. An
                // engaged unit ends its jump-over and drops a queued action 4.
                if (this.isAutonomous() && this.target.position.tileX < this.position.tileX + 24 + 16 && this.target.position.tileX > this.position.tileX - 24 - 16) {
                    this.sendMessage((short)4, null, (short)0, false);
                }
                if (this.isEngaged) {
                    this.isEngaged = false;
                    this.clearQueuedAction(4);
                }
            }
            this.verticalVelocity = 0;
        }
        this.updateTimers();
        // When the target is more than 80 units away and message 5 was not the last one sent,
        // message 5 is sent once; lastMessage stops it repeating every frame.
        if (this.isAutonomous() && this.lastMessage != 5 && (this.target.position.tileX < this.position.tileX - 80 || this.target.position.tileX > this.position.tileX + 80)) {
            this.sendMessage((short)5, null, (short)0, false);
        }
        this.updateSpriteFrame();
        // When no action resolved this frame, idleWhenNoOrders returns a finished animation to
        // idle.
        if (!this.processPendingAction()) {
            this.idleWhenNoOrders();
        }
        this.updatePosition();
        // The snapshot is taken before speed is zeroed, so the next frame compares against the
        // speed actually used in this one.
        this.previousHorizontalSpeed = this.horizontalSpeed;
        this.wasInAir = this.isAirborne();
        this.previousAction = this.currentAction;
        // Speed lasts one frame while the unit is idle, walking (action 0) or in the air; a new
        // walk step must set it again.
        if (this.verticalVelocity != 0 || this.currentAction == 0 || this.currentAction == -1) {
            this.horizontalSpeed = 0;
        }
    }

    /**
     * True for skill ids from 11 up except 13, 14, 21, 55 and 97, which runAi and decideAction
     * only fire with the target in reach. Ids below 11 are never offensive.
     */
    private static boolean isOffensiveAction(final short action) {
        if (action < 11) {
            return false;
        }
        switch (action) {
            case 13:
            case 14:
            case 21:
            case 55:
            case 97: {
                return false;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Whether an action counts as an attack: action 4 or any offensive skill. takeDamage may
     * interrupt such an action, and a role 5 enemy answers one with action 21.
     */
    private static boolean isAttackAction(final short action) {
        if (action == 4) {
            return true;
        }
        switch (action) {
            default: {
                return isOffensiveAction(action);
            }
        }
    }

    /**
     * Whether an action can start without first closing to melee range: action 10 or any offensive
     * skill, and never 0 or 4. decideAction starts such actions at once, and runAi keeps steering
     * with pursueTarget for them.
     */
    private static boolean isCounterAction(final short action) {
        if (action == 10) {
            return true;
        }
        switch (action) {
            default: {
                if (action == 4 || action == 0) {
                    return false;
                }
                return isOffensiveAction(action);
            }
        }
    }

    /**
     * Final dodge and shield step. Dodge chance in percent is 5, plus 5 per level the defender has
     * over the attacker, plus its dodge stat, global stat 8 for non-enemies, dodgeBonus and
     * armorBonus; equal levels and no bonuses give 5. The shield soaks damage even on a dodge:
     * with absorbShield 10 a hit of 4 leaves 6 and returns 0, while a hit of 15 breaks it and
     * passes 5 on unless dodged.
     */
    private static int computeHitDamage(final BattleScreen battle, final BattleUnit attacker, final BattleUnit defender, int damage) throws BattleException {
        int dodgeChance = 5 + (defender.level - attacker.level) * 5;
        dodgeChance += defender.baseStats[8];
        if (!defender.isEnemy) {
            dodgeChance += BattleScreen.stats[8];
        }
        dodgeChance += defender.dodgeBonus;
        final int threshold = dodgeChance + defender.armorBonus;
        final boolean dodged = GraphicsUtil.nextBounded(100) < threshold;
        // A self-acting defender that dodges shows text 96. With hero skill 60 the attacker's
        // accuracyBonus grows, which raises the attacker's later damage in computeFinalDamage.
        if (dodged && defender.isAutonomous()) {
            battle.showMessage(ResourceManager.getText(96), 4, 1500);
            final Location skill = battle.hero.findSkill(60);
            if (skill != null) {
                attacker.accuracyBonus += skill.x;
            }
        }
        // A dodge knocks the sprite 4 away from the attacker for three frames.
        if (dodged) {
            if (defender.position.tileX < attacker.position.tileX) {
                defender.recoilOffset = -4;
            }
            else {
                defender.recoilOffset = 4;
            }
        }
        if (defender.absorbShield > 0) {
            if (defender.absorbShield >= damage) {
                defender.absorbShield -= damage;
                defender.hitFlash = 4;
                return 0;
            }
            damage -= defender.absorbShield;
            defender.shieldUntil = 0L;
            defender.absorbShield = 0;
        }
        if (dodged) {
            return 0;
        }
        return damage;
    }

    /**
     * Subtracts amount from health (a negative amount heals) and may cancel the unit's attack. A
     * self-acting unit in frenzy instead pays skill 82's y in energy, teleports half the map away,
     * reports message 82 and takes nothing, for as long as its energy lasts.
     */
    private int takeDamage(final Hero hero, final int amount, final boolean attack) throws BattleException {
        if (this.isAutonomous() && this.frenzyUntil > BaseCanvas.currentTime) {
            final Location skill = hero.findSkill(82);
            if (this.energy >= skill.y) {
                this.energy -= skill.y;
                this.teleportAway();
                this.sendMessage((short)82, this, (short)0, false);
                return 0;
            }
        }
        this.health -= amount;
        // A real hit on a self-acting unit in the middle of an attack resets it to idle and drops
        // its pending resolve time and burns. Active shock, or a skill 68 roll under x percent,
        // lets the unit keep attacking.
        if (attack && this.actionQueue == null && amount > 0 && isAttackAction(this.currentAction)) {
            if (this.shockLevel != 0) {
                return amount;
            }
            Location defense = null;
            if (this.isAutonomous() || this.role == 10) {
                defense = this.findSkillData(hero, (short)68);
            }
            if (defense != null && GraphicsUtil.nextBounded(100) < defense.x) {
                return amount;
            }
            this.currentAction = 0;
            this.stateTimer = 0L;
            this.remainingBurns = 0;
        }
        return amount;
    }

    /**
     * Public entry for damage and healing. amount is clamped so health does not drop below 0 or,
     * for negative amounts, rise above maximum: health 90, maximum 100 and amount -20 give health
     * - amount = 110, so amount becomes -10.
     */
    public final int applyDamage(int amount, final int action, final boolean attack, final BattleUnit attacker) throws BattleException {
        if (amount > this.health) {
            amount = this.health;
        }
        final short maxHealth = this.baseStats[0];
        if (this.health - amount > maxHealth) {
            amount = (short)(this.health - maxHealth);
        }
        final Hero hero = this.battle.hero;
        // With skill 85 a self-acting unit gains energy equal to the damage, except for id 111,
        // the hit effect that processPendingAction uses for off-hand strikes.
        if (action != 111 && this.actionQueue == null && this.findSkillData(hero, (short)85) != null) {
            this.energy += amount;
        }
        final int dealt = this.takeDamage(hero, amount, attack);
        // Reflection sends reflectDamage back to the attacker only when damage got through, and
        // the attacker's damageDealt records the result.
        if (attacker != null) {
            if (dealt > 0 && this.reflectDamage > 0 && attack) {
                attacker.takeDamage(hero, this.reflectDamage, false);
            }
            if (dealt > 0) {
                attacker.damageDealt += dealt;
            }
            else {
                attacker.damageDealt -= dealt;
            }
        }
        return dealt;
    }

    /**
     * Resolves action 3, 13 or 21 (damage), 14 (stun) or 55 (hit effect) from this unit against
     * target, then reports it through dispatchAction. extra is a precomputed result, taken first
     * from the target's queued reaction entry action | 0x80 and then from this unit's own queued
     * entry. -1 means neither unit has a queue, so the value is computed here.
     */
    public final void performAction(final BattleUnit target, final int amount, final short action) throws BattleException {
        short extra = target.findQueuedValue(action | 0x80);
        if (extra == -1) {
            extra = this.findQueuedValue(action);
        }
        // An attacker lined up by runAi uses 0 instead of rolling.
        if (extra == -1 && this.isTargeted) {
            extra = 0;
        }
        if (action != 3 && action != 13 && action != 21) {
            // Stun: a roll under skill.x percent stuns for skill.y tenths of a second and pops the
            // target up with velocity 2333. extra records 1 for a hit and 0 for a miss, so
            // receivers can replay the outcome.
            if (action == 14) {
                if (extra == -1) {
                    final Location skill = this.findSkillData(this.battle.hero, action);
                    final boolean hit = GraphicsUtil.nextBounded(100) < skill.x;
                    extra = (short)(hit ? 1 : 0);
                    if (hit) {
                        final int duration = skill.y * 100;
                        target.stunUntil = BaseCanvas.currentTime + duration;
                        target.verticalVelocity = 2333;
                        this.recordSkillEffect(skill);
                        if (this.isAutonomous()) {
                            this.battle.showMessage(ResourceManager.getText(69), 4, 1500);
                        }
                    }
                    else if (this.isAutonomous()) {
                        this.battle.showMessage(ResourceManager.getText(70), 4, 1500);
                    }
                }
            }
            else if (action == 55) {
                if (extra == -1) {
                    extra = (short)this.computeSkillValue(action, target);
                }
                if (extra > 0) {
                    this.battle.effects.addHitEffect(55, false, extra, this, target);
                }
            }
        }
        else {
            // Damage path. push is the knockback in steps of 8 tiles and damage is the hit points;
            // both travel packed in extra as push << 8 | damage.
            int push = 0;
            short damage;
            if (extra == -1) {
                boolean trigger = true;
                if (target.isEnemy) {
                    // A hovering role 9 target is hit only when it is less than 30 above the
                    // attacker, and a role 12 target only when it is not rising.
                    if (target.role == 9) {
                        trigger = target.position.tileY - this.position.tileY < 30;
                    }
                    else if (target.role == 12) {
                        trigger = target.verticalVelocity <= 0;
                    }
                }
                if (trigger) {
                    damage = this.computeFinalDamage(amount, target, (this.handItem != null) ? this.handItem.type : -1);
                    // Action 13 damage scales by 1500 over the attacker's speed stat (base plus
                    // weapon, at least 500), so it at most triples: damage 20 with speed 1000
                    // gives 30.
                    if (action == 13 && this.isAutonomous()) {
                        int rush = this.baseStats[3];
                        if (this.handItem != null) {
                            rush += this.handItem.stats[3];
                        }
                        if (rush < 500) {
                            rush = 500;
                        }
                        damage = (short)(damage * 1500 / rush);
                    }
                    if (damage > 0 && action == 21) {
                        push = this.computeSkillValue(action, target);
                    }
                    // When both units face the same way they are pushed 4 apart along that
                    // direction, except against a role 11 attacker.
                    if (this.facingLeft == target.facingLeft && this.role != 11) {
                        if (this.facingLeft) {
                            target.position.tileX -= 4;
                            this.position.tileX += 4;
                        }
                        else {
                            target.position.tileX += 4;
                            this.position.tileX -= 4;
                        }
                    }
                }
                else {
                    damage = 0;
                }
            }
            else {
                // A precomputed value unpacks as push = extra >> 8 and damage = extra & 0xFF, so
                // 0x0312 gives push 3 and damage 18.
                push = extra >> 8;
                damage = (short)(extra & 0xFF);
            }
            if (damage > target.health) {
                damage = target.health;
            }
            // extra is reused for the damage actually taken, and reflection hits back only when
            // something got through.
            if ((extra = (short)target.takeDamage(this.battle.hero, damage, true)) > 0 && target.reflectDamage > 0) {
                this.takeDamage(this.battle.hero, target.reflectDamage, false);
            }
            this.damageDealt += extra;
            this.scoreGain += extra;
            if (action == 13 && this.isAutonomous()) {
                this.recordSkillEffect(this.battle.hero.findSkill(action));
            }
            // The damage number appears two thirds of the way from attacker to target: attacker at
            // 30 and target at 90 give 70.
            final int x = (this.position.tileX + target.position.tileX * 2) / 3;
            this.battle.showDamage(extra, target, x, this.role == 2);
            if (extra > 0 && action == 13 && this.isAutonomous()) {
                this.battle.showMessage(ResourceManager.getText(71), 4, 1500);
            }
            // Knockback sets the target's targetX 8 tiles per push point away from the attacker,
            // clamped, and pops ground units up. The push is packed back into extra so receivers
            // can replay it.
            if (push > 0 && target.role != 11) {
                if (this.position.tileX > target.position.tileX) {
                    target.targetX = (short)(target.position.tileX - push * 8);
                }
                else {
                    target.targetX = (short)(target.position.tileX + push * 8);
                }
                target.targetX = BattleScreen.clampX(target.targetX);
                if (target.role != 9 && target.role != 13) {
                    target.verticalVelocity = 3500;
                }
                extra |= push << 8;
            }
        }
        this.dispatchAction(action, target, extra, false);
        // The enemy drops its target after each action against it, so think picks a new target
        // next time.
        if (this.isEnemy && this.target == target) {
            this.target = null;
        }
    }

    /**
     * Credits a resolved skill: minX goes to damageDealt and maxX to scoreGain. The skill passed
     * in must be non-null.
     */
    private void recordSkillEffect(final Location skill) {
        this.damageDealt += skill.minX;
        this.scoreGain += skill.maxX;
    }

    /**
     * Queue units consume their matching entry; the enemy acting on a queue unit consumes that
     * unit's reaction entry (0x80); everyone else sends the action as a message.
     */
    private void dispatchAction(final short action, final BattleUnit other, final short result, final boolean targetBehind) {
        if (this.actionQueue != null) {
            this.clearQueuedAction(action);
        }
        else if (this.isEnemy && other != null && other.actionQueue != null) {
            other.clearQueuedAction(action | 0x80);
        }
        else {
            this.sendMessage(action, other, result, targetBehind);
        }
    }

    /**
     * Removes the front entry only when its kind equals action, so an entry stays until the
     * matching action resolves. A mismatch leaves both vectors unchanged.
     */
    private void clearQueuedAction(final int action) {
        if (this.actionQueue != null && !this.actionQueue.isEmpty()) {
            final int front = ((Integer)this.actionQueue.firstElement()).shortValue();
            if (front == action) {
                this.actionQueue.removeElementAt(0);
                this.actionArgs.removeElementAt(0);
            }
        }
    }

    /**
     * Nothing is sent before the battle has spawned. The flag bits mark the source: 256 for a
     * minion, 128 for the enemy, 384 for the enemy acting on a minion, whose slot is then encoded
     * as -5 - slot. The enemy only sends about autonomous units or minions.
     */
    private void sendMessage(final short message, final BattleUnit other, final short result, final boolean targetBehind) {
        int flags = 0;
        if (!this.battle.spawned) {
            return;
        }
        int slot = (other != null) ? other.slotIndex : 0;
        if (this.isMinion) {
            flags = 256;
        }
        else if (this.isEnemy) {
            if (other == null || (!other.isAutonomous() && !other.isMinion)) {
                return;
            }
            flags = 128;
            if (other.isMinion) {
                flags = 384;
                slot = -5 - slot;
            }
        }
        // When targetBehind is set a message 6 is sent before the action itself.
        if (targetBehind) {
            final DataRecord packet = new DataRecord((byte)6);
            packet.nested = new ItemState();
            packet.nested.kind = (short)(6 | flags);
            ConnectionOpener.send(packet);
        }
        // The action packet carries message | flags as kind, the other unit's slot as id and
        // result as value. lastMessage is updated only after a send.
        final DataRecord packet = new DataRecord((byte)6);
        packet.nested = new ItemState();
        packet.nested.kind = (short)(message | flags);
        packet.nested.id = slot;
        packet.nested.value = result;
        ConnectionOpener.send(packet);
        this.lastMessage = message;
    }

    /**
     * True for units that choose their own actions and report them: not enemy, not minion, and no
     * queue. Energy costs, frenzy, counters and several skill effects apply only when this holds.
     */
    public final boolean isAutonomous() {
        return !this.isMinion && !this.isEnemy && this.actionQueue == null;
    }

    /**
     * Replays the front queued entry of a queue-driven unit without removing it. Most actions
     * leave the entry for dispatchAction to remove when they resolve; entries 5, 6 and 9, and 63
     * and 82 once in reach, are removed here, and entry 2 removes the unit. Afterwards the unit
     * steers: with pursueTarget when following, otherwise by walking toward a target 32 or more
     * away, and then through any jump-over.
     */
    public final void runAi() throws BattleException {
        byte action = 0;
        if (!this.actionQueue.isEmpty()) {
            action = ((Integer)this.actionQueue.firstElement()).byteValue();
        }
        // A reaction entry mirrors the enemy's action against this unit; the unit follows the
        // target only when that action can start from range. Action 3 is treated as 4.
        final boolean reaction = (action & 0x80) != 0x0;
        if (reaction) {
            short queued = (short)(action & 0x7F);
            if (queued == 3) {
                queued = 4;
            }
            this.isFollowingTarget = isCounterAction(queued);
        }
        else {
            final int ax = this.getAttackX();
            switch (action) {
                case 2: {
                    this.battle.removeUnit(this.slotIndex);
                    return;
                }
                // Swing: needs the target within 16 of the attack point. Against a role 9 target
                // the unit first jumps when the entry's argument is positive, and the target is
                // held until 200 after the resolve time.
                case 3: {
                    this.isFollowingTarget = false;
                    if (this.target.position.tileX > ax - 16 && this.target.position.tileX < ax + 16) {
                        if (this.target.role == 9) {
                            final short leap = ((Integer)this.actionArgs.elementAt(0)).shortValue();
                            if (leap > 0) {
                                this.setAction((short)3);
                            }
                        }
                        this.setAction((short)4);
                        this.target.stunUntil = this.stateTimer + 200L;
                        break;
                    }
                    break;
                }
                // Jump-over: the side is fixed on the first frame, and resolveEngagement below
                // then jumps and walks.
                case 4: {
                    this.isFollowingTarget = false;
                    if (!this.isEngaged) {
                        this.isEngaged = true;
                        this.engageLeftward = (this.target.position.tileX < this.position.tileX);
                    }
                    break;
                }
                case 5: {
                    this.isFollowingTarget = true;
                    this.actionQueue.removeElementAt(0);
                    this.actionArgs.removeElementAt(0);
                    break;
                }
                case 6: {
                    this.facingAway = true;
                    this.actionQueue.removeElementAt(0);
                    this.actionArgs.removeElementAt(0);
                    break;
                }
                // Healing and energy entries are removed by dispatchAction inside
                // restoreHealthAndEnergy; the return skips steering for this frame.
                case 7: {
                    this.restoreHealthAndEnergy(((Integer)this.actionArgs.elementAt(0)).shortValue(), (short)0);
                    return;
                }
                case 8: {
                    this.restoreHealthAndEnergy((short)0, ((Integer)this.actionArgs.elementAt(0)).shortValue());
                    return;
                }
                case 9: {
                    // Energy arrives in fifths of the maximum, as message 9 sends it: argument 3
                    // with maximum 100 gives 60.
                    this.energy = (short)(((Integer)this.actionArgs.elementAt(0)).shortValue() * this.baseStats[1] / 5);
                    this.actionQueue.removeElementAt(0);
                    this.actionArgs.removeElementAt(0);
                    break;
                }
                case 10: {
                    this.setAction(action);
                    return;
                }
                case 13:
                case 14:
                case 21:
                case 55: {
                    this.isFollowingTarget = false;
                    if (this.target.position.tileX > ax - 16 && this.target.position.tileX < ax + 16) {
                        this.setAction(action);
                        this.target.stunUntil = this.stateTimer + 200L;
                        break;
                    }
                    break;
                }
                // Counter: once in reach, the unit holds the block pose for a second and deals the
                // entry's argument as damage to the target.
                case 63: {
                    this.isFollowingTarget = false;
                    if (this.target.position.tileX > ax - 16 && this.target.position.tileX < ax + 16) {
                        this.currentAction = 1;
                        this.stateTimer = BaseCanvas.currentTime + 1000L;
                        final short counterDamage = ((Integer)this.actionArgs.elementAt(0)).shortValue();
                        this.target.takeDamage(this.battle.hero, counterDamage, false);
                        this.actionQueue.removeElementAt(0);
                        this.actionArgs.removeElementAt(0);
                        break;
                    }
                    break;
                }
                case 82: {
                    this.isFollowingTarget = false;
                    if (this.target.position.tileX > ax - 16 && this.target.position.tileX < ax + 16) {
                        this.teleportAway();
                        this.actionQueue.removeElementAt(0);
                        this.actionArgs.removeElementAt(0);
                        break;
                    }
                    break;
                }
                // Other skills of id 11 and up start at once, wherever the target is.
                default: {
                    if (action >= 11) {
                        this.setAction(action);
                        return;
                    }
                    break;
                }
            }
        }
        if (this.isFollowingTarget) {
            this.pursueTarget();
        }
        else if (this.target.position.tileX >= this.position.tileX + 32) {
            this.setAction((short)2);
        }
        else if (this.target.position.tileX <= this.position.tileX - 32) {
            this.setAction((short)1);
        }
        this.resolveEngagement();
        final int targetAx = this.target.getAttackX();
        if (!reaction && this.position.tileX >= targetAx - 16 && this.position.tileX <= targetAx - 16) {
            this.target.isTargeted = true;
        }
    }

    /**
     * While engaged, the unit jumps when the target is within 32 and walks every frame toward the
     * side given by engageLeftward. The landing check in update ends the engagement.
     */
    private void resolveEngagement() throws BattleException {
        if (this.isEngaged) {
            if (this.target.position.tileX < this.position.tileX + 24 + 8 && this.target.position.tileX > this.position.tileX - 24 - 8) {
                this.setAction((short)3);
            }
            if (this.engageLeftward) {
                this.setAction((short)1);
            }
            else {
                this.setAction((short)2);
            }
        }
    }

    /**
     * Keeps a wary distance instead of closing in. Flying roles drift on a 20-second cycle of four
     * 5-second phases (phase 1 left, phase 2 right, phases 0 and 3 hover), so at time 7000 the
     * phase is 1. Ground units step away from a target within 80 and, when the next step would
     * pass the map edge, commit to jumping over it instead.
     */
    private void pursueTarget() throws BattleException {
        if (this.role == 9 || this.role == 13) {
            // flying units drift left and right in five-second phases
            final boolean left = (BaseCanvas.currentTime / 5000L & 0x3L) == 0x1L;
            final boolean right = (BaseCanvas.currentTime / 5000L & 0x3L) == 0x2L;
            if (left) {
                this.setAction((short)1);
            }
            else if (right) {
                this.setAction((short)2);
            }
            return;
        }
        int steer = 0;
        if (this.target.position.tileX > this.position.tileX && this.target.position.tileX < this.position.tileX + 80) {
            // The probe is one step away from the target, using moveSpeed / 100 as the step size.
            // If clamping changes it, the unit is against the edge.
            final short probe = (short)(this.position.tileX - this.moveSpeed / 100);
            if (BattleScreen.clampX(probe) != probe) {
                steer = 2;
                this.engageLeftward = false;
                this.isEngaged = true;
            }
            else {
                steer = 1;
            }
        }
        else if (this.target.position.tileX < this.position.tileX && this.target.position.tileX > this.position.tileX - 80) {
            final short probe = (short)(this.position.tileX + this.moveSpeed / 100);
            if (BattleScreen.clampX(probe) != probe) {
                steer = 1;
                this.engageLeftward = true;
                this.isEngaged = true;
            }
            else {
                steer = 2;
            }
        }
        if (steer != 0) {
            this.setAction((short)steer);
        }
    }

    /**
     * Point 16 in front of the unit, where swings land and where range checks are measured.
     */
    public final int getAttackX() {
        if (this.facingLeft) {
            return this.position.tileX - 16;
        }
        return this.position.tileX + 16;
    }

    private boolean hasStateTimer() {
        return this.stateTimer > 0L;
    }

    /**
     * Returns -1 when the unit has no queue (compute the value locally), 0 when the front entry is
     * for another action, and the front argument when it matches.
     */
    private short findQueuedValue(final int action) {
        short extra = -1;
        if (this.actionQueue != null) {
            extra = 0;
            if (!this.actionQueue.isEmpty()) {
                final int front = ((Integer)this.actionQueue.firstElement()).shortValue();
                if (front == action) {
                    extra = ((Integer)this.actionArgs.firstElement()).shortValue();
                }
            }
        }
        return extra;
    }

    /**
     * Cooldown length after an action resolves; queue units use 500. Swings and off-hand strikes
     * add the item's speed stat (1000 without an off-hand item, 0 without a weapon) to
     * baseStats[3], then apply the weakness and armor-break percentages, with a floor of 500:
     * weapon 300, base 400 and 20 percent weakness give 700 * 80 / 100 = 560. Skills last their
     * range in tenths.
     */
    private int getActionDuration() throws BattleException {
        if (this.actionQueue != null) {
            return 500;
        }
        if (this.currentAction == 4 || this.currentAction == 2 || this.currentAction == 3) {
            short speed;
            if (this.currentAction == 4) {
                if (this.offHandItem != null) {
                    speed = this.offHandItem.stats[3];
                }
                else {
                    speed = 1000;
                }
            }
            else if (this.handItem != null) {
                speed = this.handItem.stats[3];
            }
            else {
                speed = 0;
            }
            int duration = speed + this.baseStats[3];
            if (this.weaknessUntil > 0L) {
                duration = duration * (100 - this.findSkillData(this.battle.hero, (short)57).x) / 100;
            }
            if (this.armorBreakUntil > 0L) {
                duration = duration * (100 - this.computeSkillValue((short)45, null)) / 100;
            }
            if (duration < 500) {
                duration = 500;
            }
            return duration;
        }
        final Location skillData = this.findSkillData(this.battle.hero, this.currentAction);
        if (skillData != null) {
            return skillData.range * 100;
        }
        return 500;
    }

    /**
     * Weapon attack plus base attack, used as the power passed to hitUnitsNear for swings, volleys
     * and action 21.
     */
    private int getAttackStat() {
        if (this.handItem != null) {
            return this.handItem.stats[2] + this.baseStats[2];
        }
        return this.baseStats[2];
    }

    /**
     * Role 11 inverts the mirroring relative to facingLeft.
     */
    private void updateOrientation() {
        this.mirrored = this.facingLeft != (this.role == 11);
    }

    /**
     * Returns false while nothing is pending or the resolve time is still ahead, and true once an
     * action has resolved. Resolving clears the timer, removes the unit's effects and charges the
     * action's energy (action 95 paid when it began). It then decides whether the target is
     * behind, applies the action and sets the matching cooldown slot.
     */
    private boolean processPendingAction() throws BattleException {
        if (!this.hasStateTimer()) {
            return false;
        }
        final long now = BaseCanvas.currentTime;
        if (this.stateTimer > now) {
            // While waiting, a queue unit turns toward its target, or away from it when facingAway
            // is set.
            if (this.actionQueue != null && this.target != null) {
                boolean faceLeft;
                if (this.facingAway) {
                    faceLeft = (this.target.position.tileX > this.position.tileX);
                }
                else {
                    faceLeft = (this.target.position.tileX < this.position.tileX);
                }
                if (this.facingLeft && !faceLeft) {
                    this.facingLeft = false;
                    this.updateOrientation();
                }
                else if (!this.facingLeft && faceLeft) {
                    this.facingLeft = true;
                    this.updateOrientation();
                }
            }
            return false;
        }
        // With a target set, the enemy turns to it just before acting.
        if (this.isEnemy && this.target != null) {
            this.facingLeft = (this.target.position.tileX <= this.position.tileX);
            this.updateOrientation();
        }
        this.stateTimer = 0L;
        this.battle.effects.removeEffectsFrom(this);
        if (this.currentAction != 95) {
            this.stopCurrentAction(this.currentAction);
        }
        // targetBehind marks a target behind the unit, which changes the hit effect direction.
        boolean targetBehind = this.actionQueue != null && this.facingAway;
        this.facingAway = false;
        if (this.actionQueue == null && this.target != null) {
            if (this.facingLeft && this.target.position.tileX > this.position.tileX) {
                targetBehind = true;
            }
            else if (!this.facingLeft && this.target.position.tileX < this.position.tileX) {
                targetBehind = true;
            }
        }
        switch (this.currentAction) {
            // Block ends: back to idle, with cooldown slot 7 for 500.
            case 1: {
                this.currentAction = 0;
                this.cooldownUntil[7] = now + 500L;
                this.updateSpriteFrame();
                break;
            }
            // Basic swing: hits the units near the attack point with weapon plus base attack,
            // passing action 3.
            case 2:
            case 3: {
                final int power = this.getAttackStat();
                BattleScreen.hitUnitsNear(this.getAttackX(), power, this, (short)3);
                this.cooldownUntil[0] = now + this.getActionDuration();
                break;
            }
            case 4:
            case 40: {
                // Action 4 is looked up and reported under id 10. A strike computed locally uses
                // base attack plus off-hand attack, plus skill y for action 40, as attackType 1 in
                // computeFinalDamage.
                short extra = this.findQueuedValue((this.currentAction == 4) ? 10 : this.currentAction);
                if (extra == -1) {
                    int power = this.baseStats[2] + ((this.offHandItem != null) ? this.offHandItem.stats[2] : 0);
                    if (this.currentAction == 40) {
                        power += this.findSkillData(this.battle.hero, this.currentAction).y;
                    }
                    extra = this.computeFinalDamage(power, this.target, 1);
                }
                this.cooldownUntil[7] = now + this.getActionDuration();
                this.battle.effects.addHitEffect(111, targetBehind, extra, this, this.target);
                this.dispatchAction((this.currentAction == 4) ? 10 : this.currentAction, this.target, extra, targetBehind);
                this.setAnimation(this.unitType, 10);
                break;
            }
            case 13: {
                int power = 0;
                if (this.actionQueue == null) {
                    power = this.getAttackStat() + this.findSkillData(this.battle.hero, this.currentAction).x;
                }
                BattleScreen.hitUnitsNear(this.getAttackX(), power, this, this.currentAction);
                this.cooldownUntil[2] = now + this.getActionDuration();
                break;
            }
            case 14: {
                BattleScreen.hitUnitsNear(this.getAttackX(), 0, this, this.currentAction);
                this.cooldownUntil[3] = now + this.getActionDuration();
                break;
            }
            case 19:
            case 44: {
                int amount = this.findQueuedValue(this.currentAction);
                if (amount == -1) {
                    amount = this.computeSkillValue(this.currentAction, this.target);
                }
                this.battle.effects.addHitEffect(this.currentAction, targetBehind, amount, this, this.target);
                final long delay = now + this.getActionDuration();
                if (this.currentAction == 19) {
                    this.cooldownUntil[0] = delay;
                }
                else {
                    this.cooldownUntil[5] = delay;
                }
                this.dispatchAction(this.currentAction, this.target, (short)amount, targetBehind);
                this.setAnimation(this.unitType, 10);
                break;
            }
            case 21: {
                final int power = this.getAttackStat();
                BattleScreen.hitUnitsNear(this.getAttackX(), power, this, this.currentAction);
                this.cooldownUntil[4] = now + this.getActionDuration();
                break;
            }
            case 32: {
                if (this.isAutonomous()) {
                    this.battle.spawnCompanion(this, this.findSkillData(this.battle.hero, this.currentAction), ResourceManager.getText(98), this.target);
                }
                this.setAnimation(this.unitType, 12);
                break;
            }
            case 33: {
                if (this.isAutonomous()) {
                    this.slowUntil = now + this.computeSkillValue(this.currentAction, null);
                }
                this.setAnimation(this.unitType, 12);
                break;
            }
            case 41: {
                if (this.isAutonomous()) {
                    this.poisonStacks = (byte)this.computeSkillValue(this.currentAction, null);
                }
                this.setAnimation(this.unitType, 12);
                break;
            }
            case 42: {
                if (this.isAutonomous()) {
                    this.counterStance = 1;
                }
                this.setAnimation(this.unitType, 12);
                break;
            }
            case 43:
            case 87:
            case 90: {
                // Debuffs. 43 lowers the target's defense by amount and stops its walking and
                // jumping for 5 seconds. 87 roots with level amount & 7 for (amount >> 3) tenths,
                // so amount 83 gives level 3 for 1000. 90 blocks every skill of the target for
                // amount tenths.
                int amount = this.findQueuedValue(this.currentAction);
                if (amount == -1) {
                    amount = this.computeSkillValue(this.currentAction, this.target);
                    this.recordSkillEffect(this.findSkillData(this.battle.hero, this.currentAction));
                }
                if (this.currentAction == 43) {
                    this.target.defenseDebuff = (byte)amount;
                    this.target.silenceUntil = now + 5000L;
                }
                else if (this.currentAction == 87) {
                    this.target.rootLevel = (byte)(amount & 0x7);
                    this.target.rootedUntil = now + (amount >> 3) * 100;
                }
                else if (this.currentAction == 90) {
                    this.target.tauntUntil = now + amount * 100;
                }
                this.cooldownUntil[1] = now + this.getActionDuration();
                this.dispatchAction(this.currentAction, this.target, (short)amount, false);
                this.setAnimation(this.unitType, 12);
                break;
            }
            case 45: {
                if (this.isAutonomous()) {
                    this.armorBreakUntil = now + this.computeSkillValue(this.currentAction, null);
                }
                this.setAnimation(this.unitType, 12);
                break;
            }
            // Toggles the aura. walkBudget 0 makes the next step start a stride at the new speed.
            case 49:
            case 50: {
                if (this.auraType == this.currentAction) {
                    this.auraType = 0;
                }
                else {
                    this.auraType = (byte)this.currentAction;
                }
                this.walkBudget = 0;
                break;
            }
            case 55: {
                BattleScreen.hitUnitsNear(this.getAttackX(), 0, this, this.currentAction);
                this.cooldownUntil[0] = now + this.getActionDuration();
                break;
            }
            case 64: {
                // Reflect: skill x goes to the unit chosen by selectTarget, and hits on that unit
                // then send reflectDamage back to their attacker.
                short reflect = this.findQueuedValue(this.currentAction);
                if (reflect == -1) {
                    reflect = this.findSkillData(this.battle.hero, this.currentAction).x;
                }
                final BattleUnit recipient = this.selectTarget(this.currentAction);
                recipient.reflectDamage = (byte)reflect;
                this.cooldownUntil[1] = now + this.getActionDuration();
                this.dispatchAction(this.currentAction, recipient, recipient.reflectDamage, false);
                break;
            }
            case 74:
            case 76: {
                Location change;
                // A form change packs the new unit type in the high byte and a level in the low
                // byte. Action 76 also folds the skill 77 and 78 boosts, minus 5, into bits 4-5
                // and 6-7. When the unit already has that type, the low byte loses change.y.
                int packed = this.findQueuedValue(this.currentAction);
                if (packed == -1 && (change = this.findSkillData(this.battle.hero, this.currentAction)) != null) {
                    if (this.currentAction == 74) {
                        packed = (change.x << 8) + change.y;
                    }
                    else {
                        packed = (change.x << 8) + change.y;
                        final Location healthBoost = this.findSkillData(this.battle.hero, (short)77);
                        if (healthBoost != null) {
                            packed += healthBoost.x - 5 << 4;
                        }
                        final Location energyBoost = this.findSkillData(this.battle.hero, (short)78);
                        if (energyBoost != null) {
                            packed += energyBoost.x - 5 << 6;
                        }
                    }
                    if (this.unitType == packed >> 8) {
                        packed -= change.y;
                    }
                    this.recordSkillEffect(change);
                }
                this.unitType = (short)(packed >> 8);
                if (this.currentAction == 74) {
                    this.tauntLevel = (byte)(packed & 0xFF);
                    final BattleUnit enemy = BattleScreen.findCompanionOf(this);
                    if (enemy != null) {
                        enemy.tauntLevel = this.tauntLevel;
                    }
                }
                else {
                    // The low nibble is the shock level. Bits 4-5 plus 5 and bits 6-7 plus 5 are
                    // the health and energy regen added to the global stats when shock is
                    // non-zero, and removed when it is 0: low byte 0x23 gives shock 3, health +7
                    // and energy +5.
                    final int low = packed & 0xFF;
                    this.shockLevel = (byte)(low & 0xF);
                    final int bits = low >> 4;
                    final int healthDelta = (bits & 0x3) + 5;
                    final int energyDelta = (bits >> 2) + 5;
                    if (this.shockLevel > 0) {
                        BattleScreen.stats[0] += healthDelta;
                        BattleScreen.stats[1] += energyDelta;
                    }
                    else {
                        BattleScreen.stats[0] -= healthDelta;
                        BattleScreen.stats[1] -= energyDelta;
                    }
                }
                this.setAnimation(this.unitType, 4);
                this.dispatchAction(this.currentAction, this.target, (short)packed, false);
                break;
            }
            case 75: {
                int amount = this.findQueuedValue(this.currentAction);
                if (amount == -1) {
                    amount = this.computeSkillValue(this.currentAction, this.target);
                    this.recordSkillEffect(this.findSkillData(this.battle.hero, this.currentAction));
                }
                // Heals this unit and, if present, its companion through hit effect 66.
                this.battle.effects.addHitEffect(66, false, amount, this, this);
                final BattleUnit enemy = BattleScreen.findCompanionOf(this);
                if (enemy != null) {
                    this.battle.effects.addHitEffect(66, false, amount, this, enemy);
                }
                break;
            }
            case 79: {
                this.battle.finishBattle();
                this.dispatchAction(this.currentAction, null, (short)0, false);
                break;
            }
            case 82: {
                if (this.isAutonomous()) {
                    final Location fury = this.battle.hero.findSkill(this.currentAction);
                    this.frenzyUntil = now + fury.x * 100;
                    this.recordSkillEffect(fury);
                }
                this.setAnimation(this.unitType, 12);
                break;
            }
            case 83: {
                BattleScreen.cleared = true;
                if (this.isAutonomous()) {
                    this.recordSkillEffect(this.battle.hero.findSkill(this.currentAction));
                }
                this.dispatchAction(this.currentAction, null, (short)0, false);
                break;
            }
            case 84: {
                if (this.isAutonomous()) {
                    // Tempo: every cooldown ends at once, the combo icon shows for 8 painted
                    // frames, and slot 6 then blocks reuse for range tenths.
                    for (int reset = 0; reset < this.cooldownUntil.length; ++reset) {
                        this.cooldownUntil[reset] = 0L;
                    }
                    this.comboCount = 8;
                    final Location tempo = this.battle.hero.findSkill(this.currentAction);
                    this.cooldownUntil[6] = now + tempo.range * 100;
                }
                this.setAnimation(this.unitType, 12);
                break;
            }
            case 88: {
                int amount = this.findQueuedValue(this.currentAction);
                if (amount == -1) {
                    amount = this.computeSkillValue(this.currentAction, null);
                }
                // The shield lasts amount tenths, and self-acting units also get skill x points of
                // absorption. The enemy and minions play a different animation.
                this.shieldUntil = now + amount * 100;
                if (this.actionQueue == null) {
                    this.absorbShield = (byte)this.findSkillData(this.battle.hero, this.currentAction).x;
                }
                this.dispatchAction(this.currentAction, this.target, (short)amount, false);
                if (!this.isEnemy && !this.isMinion) {
                    this.setAnimation(this.unitType, 12);
                    break;
                }
                this.setAnimation(this.unitType, 7);
                break;
            }
            case 89: {
                short amount = this.findQueuedValue(this.currentAction);
                if (amount == -1) {
                    final Location sacrifice = this.findSkillData(this.battle.hero, this.currentAction);
                    amount = sacrifice.x;
                    this.recordSkillEffect(sacrifice);
                }
                // Sacrifice: health is paid only while rageStacks is 0, which starts the rage
                // count at 1.
                if (this.rageStacks == 0) {
                    this.health -= amount;
                    this.battle.showDamage(amount, this, this.position.tileX, true);
                    this.rageStacks = 1;
                }
                this.dispatchAction(this.currentAction, null, amount, false);
                break;
            }
            case 94: {
                int packed = this.findQueuedValue(this.currentAction);
                if (packed == -1) {
                    packed = this.computeSkillValue(this.currentAction, this.target);
                    this.recordSkillEffect(this.findSkillData(this.battle.hero, this.currentAction));
                }
                this.cooldownUntil[1] = now + this.getActionDuration();
                // Packed as computeSkillValue builds it for 94, with skill y in the low byte and
                // damage times the other units above it; endTurn gets low and low plus high.
                this.battle.endTurn(packed & 0xFF, (packed & 0xFF) + (packed >> 8));
                this.setAnimation(this.unitType, 12);
                this.dispatchAction(this.currentAction, null, (short)0, false);
                break;
            }
            // A self-acting burn has already run its ticks through updateTimers. A queue unit
            // falls through to default and resolves it like any other skill.
            case 95: {
                if (this.actionQueue == null) {
                    return true;
                }
            }
            default: {
                if (this.currentAction >= 11) {
                    int amount = this.findQueuedValue(this.currentAction);
                    if (amount == -1) {
                        amount = this.computeSkillValue(this.currentAction, this.target);
                        this.recordSkillEffect(this.findSkillData(this.battle.hero, this.currentAction));
                    }
                    final BattleUnit hit = this.selectTarget(this.currentAction);
                    boolean hitBehind = targetBehind;
                    if (this.actionQueue == null && hit != null) {
                        if (this.facingLeft && hit.position.tileX > this.position.tileX) {
                            hitBehind = true;
                        }
                        else if (!this.facingLeft && hit.position.tileX < this.position.tileX) {
                            hitBehind = true;
                        }
                    }
                    this.battle.effects.addHitEffect(this.currentAction, hitBehind, amount, this, hit);
                    // Action 92 uses cooldown slot 7; other skills use slot 1.
                    this.cooldownUntil[(this.currentAction == 92) ? 7 : 1] = now + this.getActionDuration();
                    this.dispatchAction(this.currentAction, this.target, (short)amount, hitBehind);
                    this.setAnimation(this.unitType, 12);
                }
                break;
            }
            case 96: {
                final Location skill = EventCommand.lookupSkill((short)96, this.level);
                this.battle.endTurn(skill.x, 0);
                this.dispatchAction(this.currentAction, null, (short)0, false);
                break;
            }
            // Volley: three shots 250 apart, by re-arming stateTimer and returning; cooldown slot
            // 0 starts after the third shot.
            case 97: {
                final int power = this.getAttackStat();
                BattleScreen.hitUnitsNear(this.getAttackX(), power, this, (short)3);
                ++this.volleyCount;
                if (this.volleyCount == 1) {
                    this.setAnimation(this.unitType, 13);
                }
                if (this.volleyCount < 3) {
                    this.stateTimer = now + 250L;
                    return true;
                }
                this.volleyCount = 0;
                this.cooldownUntil[0] = now + this.getActionDuration();
                break;
            }
        }
        return true;
    }

    /**
     * Called on frames where nothing resolved. Once the animation of an action above 1 reaches its
     * last frame and no timer is set, the unit goes idle.
     */
    private void idleWhenNoOrders() throws BattleException {
        if (!this.isLastFrame() || this.currentAction < 2) {
            return;
        }
        if (this.stateTimer == 0L) {
            this.currentAction = 0;
            this.updateSpriteFrame();
        }
    }

    /**
     * Redraws until the index is not 1, so the unit at index 1 is never picked.
     */
    private static BattleUnit pickRandomUnit(final Vector units) {
        int i;
        while ((i = GraphicsUtil.nextBounded(units.size())) == 1) {}
        return (BattleUnit)units.elementAt(i);
    }

    /**
     * Hovering roles 9 and 13 never count as airborne, so they keep ground animations.
     */
    private boolean isAirborne() {
        return this.position.tileY > BattleScreen.groundY && this.role != 9 && this.role != 13;
    }

    /**
     * Chooses the animation for the current action and movement, but only when action, horizontal
     * speed or airborne state changed since the last frame; otherwise the running animation
     * continues. One-shot actions use non-looping animations, so idleWhenNoOrders can detect their
     * end. Walking also turns the unit toward its direction of travel.
     */
    private void updateSpriteFrame() throws BattleException {
        final BattleEffects effects = this.battle.effects;
        final boolean airborne = this.isAirborne();
        if (this.previousAction == this.currentAction && this.previousHorizontalSpeed == this.horizontalSpeed && airborne == this.wasInAir) {
            return;
        }
        effects.removeEffectsFrom(this);
        this.looping = true;
        switch (this.currentAction) {
            case -1: {
                if (this.isEnemy) {
                    this.setAnimation(this.unitType, 15);
                    this.looping = false;
                    break;
                }
                this.setAnimation(this.unitType, 14);
                break;
            }
            case 0: {
                if (airborne) {
                    if (!this.isEnemy) {
                        this.setAnimation(this.unitType, 6);
                        break;
                    }
                    this.setAnimation(this.unitType, 4);
                    break;
                }
                else if (this.horizontalSpeed == 0) {
                    this.setAnimation(this.unitType, 4);
                    break;
                }
                this.setAnimation(this.unitType, 5);
                this.facingLeft = (this.horizontalSpeed < 0);
                this.updateOrientation();
                break;
            }
            case 1: {
                this.setAnimation(this.unitType, 8);
                this.looping = false;
                break;
            }
            case 2:
            case 3: {
                this.setAnimation(this.unitType, 7);
                this.looping = false;
                break;
            }
            case 4:
            case 19:
            case 40:
            case 44: {
                this.setAnimation(this.unitType, 9);
                this.looping = false;
                break;
            }
            case 13:
            case 14:
            case 21:
            case 55: {
                this.setAnimation(this.unitType, 13);
                this.looping = false;
                break;
            }
            case 97: {
                this.setAnimation(this.unitType, 11);
                this.looping = false;
                break;
            }
            default: {
                if (this.currentAction >= 11) {
                    // Casting skills also get a status effect around the unit, which
                    // processPendingAction removes when the action resolves.
                    effects.addStatusEffect(this.currentAction, this);
                    if (this.isEnemy || this.isMinion) {
                        this.setAnimation(this.unitType, 7);
                        break;
                    }
                    this.setAnimation(this.unitType, 11);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Checks run in order: energy, form lock, taunt, then per-action conditions and cooldowns. A
     * positive energy cost above current energy fails. With tauntLevel set, only action 74 and
     * zero-cost actions other than 10 pass, and a future tauntUntil blocks everything but -1 and
     * 0. hero is read only for the skill costs of self-acting units, so the enemy can pass null.
     */
    public final boolean canUseSkill(final Hero hero, final short skillId) {
        switch (skillId) {
            case -1:
            case 0: {
                return true;
            }
            default: {
                final int cost = this.getEnergyCost(hero, skillId);
                if (cost > 0 && cost > this.energy) {
                    return false;
                }
                if (this.tauntLevel > 0) {
                    if (skillId != 74 && cost > 0) {
                        return false;
                    }
                    if (skillId == 10) {
                        return false;
                    }
                }
                final long now = BaseCanvas.currentTime;
                if (now < this.tauntUntil) {
                    return false;
                }
                switch (skillId) {
                    case 1:
                    case 2:
                    case 3: {
                        // Walking, jumping and action 3 need no shock and no stun.
                        return this.shockLevel == 0 && now > this.stunUntil;
                    }
                    case 4:
                    case 55:
                    case 97: {
                        return this.shockLevel == 0 && now > this.cooldownUntil[0];
                    }
                    case 10: {
                        // Action 10 is refused in behaviorMode -1 and ignores its cooldown in
                        // behaviorMode 1.
                        return this.shockLevel == 0 && this.behaviorMode != -1 && (this.behaviorMode == 1 || now > this.cooldownUntil[7]);
                    }
                    case 13: {
                        return now > this.cooldownUntil[2];
                    }
                    case 14: {
                        return now > this.cooldownUntil[3];
                    }
                    case 19: {
                        // Action 19 has no cooldown check here; setAction delays it past cooldown
                        // slot 7 instead.
                        return this.isEnemy || this.isMinion || this.behaviorMode == 1;
                    }
                    case 21: {
                        return now > this.cooldownUntil[4];
                    }
                    case 44: {
                        return now > this.cooldownUntil[5];
                    }
                    case 84: {
                        return now > this.cooldownUntil[6];
                    }
                    case 92: {
                        return now > this.cooldownUntil[7];
                    }
                    case 95: {
                        return now > this.cooldownUntil[1] && this.remainingBurns == 0;
                    }
                    default: {
                        return skillId >= 11 && now > this.cooldownUntil[1];
                    }
                }
            }
        }
    }

    /**
     * Expires status timers, restores health and energy every 2 seconds, and applies burn ticks
     * once per second.
     */
    private void updateTimers() {
        // timers of a dead unit expire at once
        final long now = BaseCanvas.currentTime + (this.health <= 0 ? 100000 : 0);
        if (now > this.slowDebuffUntil && this.slowDebuffUntil != 0L) {
            this.slowDebuffUntil = 0L;
            this.walkBudget = 0;
        }
        if (now > this.silenceUntil && this.silenceUntil != 0L) {
            this.silenceUntil = 0L;
            this.defenseDebuff = 0;
        }
        if (now > this.rootedUntil && this.rootedUntil != 0L) {
            this.rootedUntil = 0L;
            this.rootLevel = 0;
        }
        if (now > this.shieldUntil && this.shieldUntil != 0L) {
            this.shieldUntil = 0L;
            this.absorbShield = 0;
        }
        if (now > this.armorBreakUntil) {
            this.armorBreakUntil = 0L;
        }
        if (now > this.weaknessUntil) {
            this.weaknessUntil = 0L;
        }
        // Every 2000, health gains healthRegen, plus global stats[0] for non-enemies, up to the
        // maximum. For self-acting units energy is tracked in fifths of the maximum, and message 9
        // is sent only when the fifth changes: energy 30 of 100 is fifth 1, and after a gain of 15
        // it is 45, fifth 2.
        if (now > this.regenTimer + 2000L) {
            this.regenTimer = now;
            if (this.health > 0) {
                this.health += this.healthRegen;
                if (!this.isEnemy) {
                    this.health += BattleScreen.stats[0];
                }
                final short maxHealth = this.baseStats[0];
                if (this.health > maxHealth) {
                    this.health = maxHealth;
                }
            }
            if (this.actionQueue == null && this.baseStats[1] > 0) {
                final int old = this.energy * 5 / this.baseStats[1];
                final Location skill;
                if ((skill = this.findSkillData(this.battle.hero, (short)51)) != null) {
                    this.energy += skill.x;
                }
                this.energy += BattleScreen.stats[1];
                if (this.energy > this.baseStats[1]) {
                    this.energy = this.baseStats[1];
                }
                final int curr = this.energy * 5 / this.baseStats[1];
                if (old != curr) {
                    this.sendMessage((short)9, null, (short)curr, false);
                }
            }
        }
        // Each tick deals burnTotal / remainingBurns, so a total of 10 over 3 ticks gives 3, 3 and
        // 4 and sums exactly. lastBurnTick advances by 1000 rather than to now, which keeps ticks
        // on a fixed rhythm.
        if (this.remainingBurns > 0 && this.target != null && now > this.lastBurnTick + 1000L) {
            this.lastBurnTick += 1000L;
            final short burn = (short)(this.burnTotal / this.remainingBurns);
            --this.remainingBurns;
            this.burnTotal -= burn;
            boolean targetBehind = false;
            if ((this.facingLeft && this.target.position.tileX > this.position.tileX) || (!this.facingLeft && this.target.position.tileX < this.position.tileX)) {
                targetBehind = true;
            }
            this.battle.effects.addHitEffect(95, targetBehind, burn, this, this.target);
            this.sendMessage((short)95, this.target, burn, targetBehind);
        }
    }

    /**
     * Starts an action if canUseSkill allows it. Returns true when it starts or continues an
     * attack-type action (13, 14, 21, 55, 19 or 95) or newly starts another skill. Walking and
     * jumping take effect at once, while other actions set stateTimer for processPendingAction;
     * any action other than 95 cancels running burns.
     */
    public final boolean setAction(final short action) throws BattleException {
        boolean attackClock = false;
        final long now = BaseCanvas.currentTime;
        final Hero hero = this.battle.hero;
        if (!this.canUseSkill(hero, action)) {
            return false;
        }
        if (action != 1 && action != 2 && action != 0) {
            // Any action other than walking or idle ends the doubled aggressive walk.
            this.isAggressive = false;
        }
        if (action >= 11 && this.currentAction != action) {
            this.stateStartTime = now;
        }
        switch (action) {
            case -1: {
                this.currentAction = -1;
                break;
            }
            case 1:
            case 2: {
                // A stride spreads the movement over 100 steps, each step taking the budget
                // divided by the steps left: moveSpeed 600 gives 6, then 594 / 99 = 6, and so on.
                // A slow debuff uses slowedSpeed, and aura 50 cuts the budget by y percent.
                if (this.walkBudget <= 0) {
                    if (now > this.slowDebuffUntil) {
                        this.walkBudget = this.moveSpeed;
                    }
                    else {
                        this.walkBudget = this.slowedSpeed;
                    }
                    if (this.auraType == 50) {
                        this.walkBudget = (short)(this.walkBudget * (100 - this.findSkillData(hero, (short)50).y) / 100);
                    }
                    this.stepsRemaining = 100;
                }
                // When stepsRemaining reaches 0 with a positive walkBudget this divides by zero.
                byte walkSpeed = (byte)(this.walkBudget / this.stepsRemaining);
                this.walkBudget -= walkSpeed;
                --this.stepsRemaining;
                if (this.isAggressive) {
                    walkSpeed *= 2;
                }
                if (this.silenceUntil > BaseCanvas.currentTime) {
                    walkSpeed = 0;
                }
                if (action == 1) {
                    this.horizontalSpeed = (byte)(-walkSpeed);
                }
                else {
                    this.horizontalSpeed = walkSpeed;
                }
                this.currentAction = 0;
                break;
            }
            case 3: {
                // Jumps only from the ground, and not while silenced.
                if (this.verticalVelocity == 0 && this.silenceUntil <= BaseCanvas.currentTime) {
                    this.verticalVelocity = 7000;
                    this.currentAction = 0;
                }
                break;
            }
            case 4: {
                // Action 4 becomes swing 2 or 3 at random with a 200 windup. An enemy or minion
                // being swung at may counter.
                if (this.currentAction != 2 && this.currentAction != 3) {
                    this.currentAction = (short)(2 + GraphicsUtil.nextBounded(2));
                    this.stateTimer = now + 200L;
                    if (!this.target.isEnemy && !this.target.isMinion) {
                        break;
                    }
                    this.target.maybeCounterAttack(now, this.getAttackX());
                }
                break;
            }
            case 10: {
                this.chooseIdleAction(now);
                break;
            }
            case 13:
            case 14:
            case 21:
            case 55: {
                if (this.currentAction != action) {
                    this.currentAction = action;
                    this.stateTimer = now + 200L;
                }
                attackClock = true;
                break;
            }
            case 19: {
                // Action 19 never resolves before cooldown slot 7 has passed.
                if (this.currentAction != action) {
                    this.currentAction = action;
                    this.stateTimer = now + 500L;
                    if (this.stateTimer < this.cooldownUntil[7]) {
                        this.stateTimer = this.cooldownUntil[7];
                    }
                }
                attackClock = true;
                break;
            }
            case 95: {
                // Burns and other skills start only while the unit stands still.
                if (this.currentAction != action && this.verticalVelocity == 0 && this.horizontalSpeed == 0) {
                    this.stopCurrentAction(action);
                    this.currentAction = action;
                    if (this.actionQueue == null) {
                        // burn count in the high byte, total burn damage in the low byte
                        final int value = this.computeSkillValue(action, this.target);
                        this.remainingBurns = (byte)(value >> 8);
                        this.burnTotal = (short)(value & 0xFF);
                        this.lastBurnTick = now;
                        this.stateTimer = now + this.remainingBurns * 1000;
                        this.recordSkillEffect(this.findSkillData(this.battle.hero, action));
                    }
                    else {
                        this.stateTimer = now + 100L;
                    }
                }
                attackClock = true;
                break;
            }
            case 97: {
                if (this.currentAction != action) {
                    this.currentAction = action;
                    this.stateTimer = now + 1000L;
                }
                break;
            }
            default: {
                if (action >= 11 && this.currentAction != action && this.verticalVelocity == 0 && this.horizontalSpeed == 0) {
                    this.currentAction = action;
                    this.stateTimer = now + this.getChargeTime(action, hero);
                    attackClock = true;
                }
                break;
            }
        }
        if (this.currentAction != 95) {
            this.remainingBurns = 0;
        }
        return attackClock;
    }

    /**
     * Pays prevAction's energy cost for self-acting units that have energy, sending message 9 when
     * the fifth of the maximum changes.
     */
    private void stopCurrentAction(final short prevAction) {
        if (this.actionQueue == null && this.baseStats[1] > 0) {
            final int old = this.energy * 5 / this.baseStats[1];
            this.energy -= this.getEnergyCost(this.battle.hero, prevAction);
            final int curr = this.energy * 5 / this.baseStats[1];
            if (old != curr) {
                this.sendMessage((short)9, null, (short)curr, false);
            }
        }
    }

    /**
     * Default move for action 10, by behaviorMode. Mode 1 strikes with the off hand (action 4)
     * after 500, or 450 for hovering enemies, but not before cooldown slot 7; mode 2 blocks for a
     * second and reports 10. Ground units act only when standing still.
     */
    private void chooseIdleAction(final long now) {
        if (this.role != 9 && this.role != 13 && (this.verticalVelocity != 0 || this.horizontalSpeed != 0)) {
            return;
        }
        switch (this.behaviorMode) {
            case 1: {
                if (this.currentAction != 4) {
                    this.currentAction = 4;
                    this.stateTimer = now + 500L;
                    if (this.isEnemy && (this.role == 9 || this.role == 13)) {
                        this.stateTimer = now + 450L;
                    }
                    if (this.stateTimer < this.cooldownUntil[7]) {
                        this.stateTimer = this.cooldownUntil[7];
                        return;
                    }
                }
                break;
            }
            case 2: {
                if (this.currentAction != 1) {
                    this.currentAction = 1;
                    this.stateTimer = now + 1000L;
                    this.dispatchAction((short)10, this.target, (short)0, false);
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Applies queued heal and energy entries, clamped to the maximum: health 95 of 100 with heal
     * 20 heals 5. Healing goes through takeDamage with a negative amount, and dispatchAction then
     * removes the queue entry.
     */
    private void restoreHealthAndEnergy(short heal, final short mana) throws BattleException {
        if (heal > 0) {
            final short maxHealth = this.baseStats[0];
            if (this.health + heal > maxHealth) {
                heal = (short)(maxHealth - this.health);
            }
            this.takeDamage(this.battle.hero, -heal, false);
            this.dispatchAction((short)7, this, heal, false);
            this.battle.showDamage(heal, this, this.position.tileX, true);
        }
        if (mana > 0) {
            this.energy += mana;
            if (this.energy > this.baseStats[1]) {
                this.energy = this.baseStats[1];
            }
            this.dispatchAction((short)8, this, mana, false);
        }
    }

    /**
     * Windup before a skill resolves. The listed skills are instant and queue units use 1000.
     * Self-acting units cast instantly with BattleScreen.instantChance percent, and hovering
     * enemies use 150. Otherwise the windup is minY tenths, less skill 72's x: minY 15 with haste
     * 5 gives 1000.
     */
    private int getChargeTime(final short skillId, final Hero hero) {
        switch (skillId) {
            case 18:
            case 44:
            case 49:
            case 50:
            case 74:
            case 88: {
                return 0;
            }
            default: {
                if (this.actionQueue != null) {
                    return 1000;
                }
                final Location skill = this.findSkillData(hero, skillId);
                if (!this.isEnemy && BattleScreen.instantChance > GraphicsUtil.nextBounded(100)) {
                    return 0;
                }
                if (this.isEnemy && (this.role == 9 || this.role == 13)) {
                    return 150;
                }
                final Location haste = this.findSkillData(hero, (short)72);
                if (haste != null) {
                    return (skill.minY - haste.x) * 100;
                }
                return skill.minY * 100;
            }
        }
    }

    /**
     * Autonomous units read skills from the hero; the enemy and minions from the level table.
     */
    private Location findSkillData(final Hero hero, final short skillId) {
        if (!this.isEnemy && !this.isMinion) {
            return hero.findSkill(skillId);
        }
        return EventCommand.lookupSkill(skillId, this.level);
    }

    /**
     * Critical chance in percent. Enemies and minions start from their level advantage, and
     * non-enemies add BattleScreen.bonus; all then add armorBonus, rage stacks above 1 and skill
     * 71's x.
     */
    private final int computeCritChance(final Hero hero, final BattleUnit target) {
        int percent = 0;
        if (this.isEnemy || this.isMinion) {
            percent = this.getLevelAdvantage(target);
        }
        if (!this.isEnemy) {
            percent += BattleScreen.bonus;
        }
        percent += this.armorBonus;
        if (this.rageStacks > 0) {
            percent += this.rageStacks - 1;
        }
        final Location accuracy;
        if ((accuracy = this.findSkillData(hero, (short)71)) != null) {
            percent += accuracy.x;
        }
        return percent;
    }

    /**
     * Skill damage: each point of power over the target's defense adds 5 percent to base, so power
     * 12, defense 8 and base 40 give (20 + 100) * 40 / 100 = 48. A crit doubles it and flags the
     * target, and skill 73 adds flat damage. A negative result returns 0 without a dodge roll;
     * otherwise computeHitDamage rolls dodge and shield, and a landed hit feeds rage.
     */
    private final int computeActionDamage(final int base, final BattleUnit target) throws BattleException {
        final int defense = target.getDefense();
        final int power = this.getAttackPower();
        this.getDefense();
        target.getAttackPower();
        int value = ((power - defense) * 5 + 100) * base / 100;
        final Hero hero = this.battle.hero;
        final int threshold = this.computeCritChance(hero, target);
        if (GraphicsUtil.nextBounded(100) < threshold) {
            value *= 2;
            target.attackFlags |= 0x2;
        }
        final Location rend;
        if ((rend = this.findSkillData(hero, (short)73)) != null) {
            value += rend.x;
        }
        if (value < 0) {
            return 0;
        }
        final int dealt = computeHitDamage(this.battle, this, target, value);
        if (dealt > 0 && this.rageStacks > 0) {
            ++this.rageStacks;
            if (this.rageStacks > 51) {
                this.rageStacks = 51;
            }
        }
        return dealt;
    }

    /**
     * Base power plus armorBonus and, for non-enemies, global stats[6]. Once BattleScreen.cleared
     * is set, a random nextBounded(9) - 2 is added, which can also lower it.
     */
    private int getAttackPower() {
        int power = this.baseStats[6] + this.armorBonus + (this.isEnemy ? 0 : BattleScreen.stats[6]);
        if (BattleScreen.cleared) {
            power += GraphicsUtil.nextBounded(9) - 2;
        }
        return power;
    }

    /**
     * Defense is the base value minus defenseDebuff and rootLevel, plus global stats[7] for
     * non-enemies, armorBonus and skill 56's x.
     */
    private final int getDefense() {
        int value = this.baseStats[7] - this.defenseDebuff;
        if (!this.isEnemy) {
            value += BattleScreen.stats[7];
        }
        value += this.armorBonus;
        final Location skill;
        if ((skill = this.findSkillData(this.battle.hero, (short)56)) != null) {
            value += skill.x;
        }
        return value - this.rootLevel;
    }

    /**
     * Raises value by skill.x percent: 50 with x 20 gives 60.
     */
    private static int applyBonusPercent(final int value, final Location skill) {
        if (skill == null) {
            return value;
        }
        return value * (100 + skill.x) / 100;
    }

    /**
     * Scales value by (power + bonus.y) / power and packs power / 10 into the bits from 8 up. With
     * value 30, power 40 and bonus y 10: 30 * 50 / 40 = 37, power 50, result 37 + (5 << 8) = 1317.
     * For burns this puts the tick count in the high byte.
     */
    private static int applyScaledBonus(int value, int power, final Location bonus) {
        if (bonus != null) {
            value = value * (power + bonus.y) / power;
            power += bonus.y;
        }
        return value + (power / 10 << 8);
    }

    /**
     * Number for a skill, from hero skills for self-acting units or the level table otherwise, and
     * 0 when the skill is missing. Damage skills go through computeActionDamage, several values
     * come packed by applyScaledBonus, and skill 80 acts as a general boost.
     */
    private int computeSkillValue(final short skillId, final BattleUnit target) throws BattleException {
        final Location skill;
        if ((skill = this.findSkillData(this.battle.hero, skillId)) == null) {
            return 0;
        }
        int value;
        final int attack = this.getAttackPower();
        switch (skillId) {
            case 11:
            case 12:
            case 43:
            case 93: {
                return this.computeActionDamage(skill.x, target);
            }
            case 18: {
                final Location bonus = this.findSkillData(this.battle.hero, (short)80);
                value = applyBonusPercent(skill.x + attack, bonus);
                return applyScaledBonus(value, skill.y, bonus);
            }
            case 19:
            case 65:
            case 91: {
                final Location bonus = this.findSkillData(this.battle.hero, (short)80);
                if (skillId == 19) {
                    value = computeHitDamage(this.battle, this, target, skill.x);
                }
                else {
                    value = this.computeActionDamage(skill.x, target);
                }
                value = applyScaledBonus(value, skill.y, bonus);
                // Skills 19, 65 and 91 do nothing to a charging target, to a non-enemy target
                // while BattleScreen.multiAttack is set, or to a target with skill 54.
                if (!target.isCharging && (target.isEnemy || !BattleScreen.multiAttack)) {
                    final Location immunity = target.findSkillData(this.battle.hero, (short)54);
                    if (immunity != null) {
                        return 0;
                    }
                    return value;
                }
                return 0;
            }
            case 20: {
                final Location bonus = this.findSkillData(this.battle.hero, (short)80);
                return applyBonusPercent(skill.x + attack, bonus);
            }
            case 21: {
                short push = skill.x;
                final Location immunity = target.findSkillData(this.battle.hero, (short)54);
                if (immunity != null) {
                    push = 0;
                }
                return push;
            }
            case 33: {
                return skill.y * 100;
            }
            case 41: {
                return skill.y;
            }
            case 42:
            case 45: {
                return skill.x;
            }
            case 44: {
                final Location bonus = this.findSkillData(this.battle.hero, (short)80);
                value = this.computeActionDamage(skill.x, target);
                return applyScaledBonus(value, skill.y, bonus);
            }
            case 55: {
                final Location bonus = this.findSkillData(this.battle.hero, (short)80);
                return applyScaledBonus(skill.x, skill.y, bonus);
            }
            case 66: {
                final Location bonus = this.findSkillData(this.battle.hero, (short)80);
                return applyScaledBonus(skill.x, skill.y, bonus);
            }
            case 75: {
                final Location heal = this.findSkillData(this.battle.hero, (short)66);
                final Location bonus = this.findSkillData(this.battle.hero, (short)80);
                if (heal != null) {
                    return applyScaledBonus(heal.x, heal.y, bonus);
                }
                return applyScaledBonus(skill.x, skill.y, bonus);
            }
            case 87: {
                // Root packs damage into the bits from 3 up and the level skill.x into the low 3
                // bits, which is how case 87 of processPendingAction unpacks it.
                return (this.computeActionDamage(skill.y, target) << 3) + skill.x;
            }
            case 88: {
                final Location bonus = this.findSkillData(this.battle.hero, (short)80);
                if (bonus != null) {
                    return skill.y + bonus.y;
                }
                return skill.y;
            }
            case 90: {
                final Location bonus = this.findSkillData(this.battle.hero, (short)80);
                value = this.computeActionDamage(skill.x, target);
                if (bonus != null) {
                    return value + bonus.y;
                }
                return value;
            }
            case 92: {
                value = this.computeDefenseReduction(this.battle.hero, skill.x, target);
                // Same range as computeFinalDamage, from half the value plus 1 up to the value
                // plus 2, doubled on a crit.
                int low = value / 2 + 1;
                if (low < 0) {
                    low = 0;
                }
                int high = value + 2;
                if (high < 0) {
                    high = 0;
                }
                if (this.computeCritChance(this.battle.hero, target) > GraphicsUtil.nextBounded(100)) {
                    high *= 2;
                    low *= 2;
                }
                if (high <= low) {
                    return low;
                }
                return low + GraphicsUtil.nextBounded(high - low);
            }
            case 94: {
                // The shift applies to damage times the number of other units, which leaves
                // skill.y in the low byte.
                return skill.y + (this.computeActionDamage(skill.x, target) * (BattleScreen.units.size() - 1) << 8);
            }
            case 95: {
                final Location bonus = this.findSkillData(this.battle.hero, (short)80);
                value = this.computeActionDamage(skill.x, target);
                return applyScaledBonus(value, skill.y, bonus);
            }
            default: {
                return 0;
            }
        }
    }

    private BattleUnit selectTarget(final short skillId) {
        switch (skillId) {
            case 18:
            case 20:
            case 66: {
                if (this.isEnemy) {
                    return this;
                }
                final BattleUnit random = pickRandomUnit(BattleScreen.units);
                // Heals a random ally below 80 percent; otherwise the non-enemy unit with the
                // lowest health percentage, or this unit.
                if (random.health < random.baseStats[0] * 80 / 100) {
                    return random;
                }
                int lowestValue = 100;
                BattleUnit lowestUnit = this;
                for (int i = 0; i < BattleScreen.units.size(); ++i) {
                    final BattleUnit unit = (BattleUnit)BattleScreen.units.elementAt(i);
                    final int percent;
                    if (!unit.isEnemy && (percent = unit.health * 100 / unit.baseStats[0]) < lowestValue) {
                        lowestValue = percent;
                        lowestUnit = unit;
                    }
                }
                return lowestUnit;
            }
            // Reflect goes to the companion when the companion has none and either the random pick
            // was the companion or this unit already has reflect; otherwise it goes to this unit.
            case 64: {
                if (this.isEnemy) {
                    return this;
                }
                final BattleUnit random = pickRandomUnit(BattleScreen.units);
                final BattleUnit enemy = BattleScreen.findCompanionOf(this);
                if (enemy != null && enemy.reflectDamage == 0) {
                    if (random == enemy) {
                        return enemy;
                    }
                    if (this.reflectDamage != 0) {
                        return enemy;
                    }
                }
                return this;
            }
            default: {
                return this.target;
            }
        }
    }

    /**
     * Blocking (action 1) toward the attacker cuts damage by baseStats[5] percent, so 40 with 25
     * gives 30. The blocked side is the side the unit faces.
     */
    private short applyHitEffects(short damage, final BattleUnit attacker) {
        if (this.currentAction == 1 && (attacker.position.tileX < this.position.tileX) == this.facingLeft) {
            damage = (short)(damage * (100 - this.baseStats[5]) / 100);
        }
        return damage;
    }

    /**
     * Turns raw attack into damage against target. Root level and aura 49 raise it; skill 52,
     * global stats[4] for non-enemies, aura 50, armorBonus, shockLevel and baseStats[4] lower it,
     * and blocking toward the attacker lowers it further by baseStats[5].
     */
    private int computeDefenseReduction(final Hero hero, int value, final BattleUnit target) {
        value += target.rootLevel;
        Location skill;
        if ((skill = target.findSkillData(hero, (short)52)) != null) {
            value -= skill.x;
        }
        if (!target.isEnemy) {
            value -= BattleScreen.stats[4];
        }
        if (target.auraType == 49) {
            skill = target.findSkillData(hero, (short)49);
            value += skill.y;
        } else if (target.auraType == 50) {
            skill = target.findSkillData(hero, (short)50);
            value -= skill.x;
        }
        value -= target.armorBonus;
        value -= target.shockLevel;
        value -= target.baseStats[4];
        if (target.currentAction == 1 && (this.position.tileX < target.position.tileX) == target.facingLeft) {
            value -= target.baseStats[5];
        }
        return value;
    }

    /**
     * Full physical hit: flat bonuses, defense, a random range, the critical roll, block
     * reduction, counter damage and finally dodge and shield. attackType is the weapon type, or -1
     * without a weapon, or 1 for an off-hand strike, and selects a self-acting unit's crit skill.
     */
    private short computeFinalDamage(int amount, final BattleUnit target, final int attackType) throws BattleException {
        Location skill = this.findSkillData(this.battle.hero, (short)46);
        // Skill 46 adds damage against a target that cannot walk (stunned, shocked or taunted),
        // and skill 47 against a target attacked from behind.
        if (skill != null && !target.canUseSkill(this.battle.hero, (short)1)) {
            amount += skill.x;
        }
        if ((target.facingLeft && this.position.tileX > target.position.tileX) || (!target.facingLeft && this.position.tileX < target.position.tileX)) {
            skill = this.findSkillData(this.battle.hero, (short)47);
            if (skill != null) {
                amount += skill.x;
            }
        }
        skill = this.findSkillData(this.battle.hero, (short)26);
        if (skill != null) {
            amount += skill.x;
        }
        skill = this.findSkillData(this.battle.hero, (short)53);
        if (skill != null) {
            amount += skill.x;
        }
        if (this.auraType == 49) {
            skill = this.findSkillData(this.battle.hero, (short)49);
            amount += skill.x;
        }
        if (!this.isEnemy) {
            amount += BattleScreen.stats[2];
        }
        amount += this.accuracyBonus;
        amount += this.armorBonus;
        amount += this.tauntLevel;
        // A role 2 enemy subtracts plain defense instead of the full reduction.
        if (this.isEnemy && this.role == 2) {
            amount -= target.getDefense();
        } else {
            amount = this.computeDefenseReduction(this.battle.hero, amount, target);
        }
        if (target.currentAction == 1) {
            target.attackFlags |= 0x1;
        }
        // Damage range: for amount 10 it is 6 to 12. A critical roll scales both by critPercent,
        // 200 by default.
        int low = amount / 2 + 1;
        if (low < 0) {
            low = 0;
        }
        int high = amount + 2;
        if (high < 0) {
            high = 0;
        }
        int extra = 0;
        int critPercent = 200;
        boolean maxRoll = false;
        boolean ignoreDodge = false;
        final Hero hero = this.battle.hero;
        if (this.isAutonomous()) {
            Location critSkill = null;
            if (attackType == 0 || attackType == 11) {
                critSkill = hero.findSkill(15);
            } else if (attackType == 10) {
                critSkill = hero.findSkill(17);
            } else if (attackType == 9 || attackType == 12) {
                critSkill = hero.findSkill(16);
            } else if (attackType == 1) {
                critSkill = hero.findSkill(24);
                if (hero.findSkill(34) != null) {
                    ignoreDodge = true;
                }
                if (this.slowUntil > BaseCanvas.currentTime) {
                    hero.findSkill(33);
                }
                final Location devotion = hero.findSkill(38);
                if (devotion != null) {
                    critPercent = 200 + devotion.x;
                }
                final Location trance = hero.findSkill(39);
                if (trance != null && GraphicsUtil.nextBounded(100) < trance.x) {
                    maxRoll = true;
                }
                if (this.counterStance > 0) {
                    extra = this.counterStance - 1;
                }
                if (this.poisonStacks > 0) {
                    --this.poisonStacks;
                    extra = 100;
                }
            }
            if (critSkill != null) {
                extra += critSkill.x;
            }
        } else if (this.isEnemy || this.isMinion) {
            extra = this.getLevelAdvantage(target);
        }
        if (!this.isEnemy) {
            extra += BattleScreen.bonus;
        }
        final int chance = extra + this.tauntLevel + this.armorBonus;
        // A crit multiplies both ends of the range by critPercent, starts weakness (skill 57) on
        // the attacker, raises the target's dodge through skill 59 and feeds the counter stance.
        if (high > 0 && GraphicsUtil.nextBounded(100) < chance) {
            if (this.counterStance > 0) {
                this.counterStance += this.computeSkillValue((short)42, target);
            }
            low = low * critPercent / 100;
            high = high * critPercent / 100;
            final Location weakness = this.findSkillData(hero, (short)57);
            if (weakness != null) {
                this.weaknessUntil = BaseCanvas.currentTime + weakness.y * 100;
            }
            final Location dodge = target.findSkillData(hero, (short)59);
            if (dodge != null) {
                target.dodgeBonus += dodge.x;
            }
            target.attackFlags |= 0x2;
        }
        short value;
        // maxRoll from skill 39, or an empty range, takes the top value.
        if (!maxRoll && high != low) {
            value = (short)(low + GraphicsUtil.nextBounded(high - low));
        }
        else {
            value = (short)high;
        }
        value = target.applyHitEffects(value, this);
        final Location counter;
        // A self-acting target that blocks a normal hit while it has skill 63 deals x back to the
        // attacker and reports message 63.
        if (attackType != 1 && target.currentAction == 1 && target.isAutonomous() && (counter = target.findSkillData(hero, (short)63)) != null) {
            this.takeDamage(this.battle.hero, counter.x, false);
            target.sendMessage((short)63, this, counter.x, false);
        }
        // Skill 34 lets off-hand strikes skip the dodge and shield step.
        if (!ignoreDodge) {
            value = (short)computeHitDamage(this.battle, this, target, value);
        }
        return value;
    }

    /**
     * Applies role defaults. Role 8 reads skill 48 at this.level, so level must be set first.
     * Roles 9 and 13 start hovering above ground, and role 11 near the right edge.
     */
    public final void setRole(final int role) {
        this.role = role;
        if (this.role == 3) {
            this.behaviorMode = 2;
        }
        else if (this.role == 8) {
            this.healthRegen = (byte)EventCommand.lookupSkill((short)48, this.level).x;
        }
        else if (this.role == 9) {
            this.position.tileY = (short)(BattleScreen.groundY + 34);
        }
        else if (this.role == 13) {
            this.position.tileY = (short)(BattleScreen.groundY + 16);
        }
        else if (this.role == 11) {
            this.position.tileX = (short)(BattleScreen.mapWidth - 58);
        }
    }

    /**
     * Roles 3, 4 and 12 within 32 of the swing point answer 35 percent of swings. Role 12 jumps
     * over the attacker; the others start action 10 and hold it for a second.
     */
    private final void maybeCounterAttack(final long now, final int x) throws BattleException {
        if (this.role != 3 && this.role != 4 && this.role != 12) {
            return;
        }
        if (this.position.tileX <= x + 32 && this.position.tileX >= x - 32) {
            if (GraphicsUtil.nextBounded(100) >= 35) {
                return;
            }
            if (this.role == 12) {
                this.setAction((short)3);
                this.isEngaged = true;
                this.engageLeftward = (x < this.position.tileX);
                return;
            }
            this.setAction((short)10);
            if (this.currentAction == 10) {
                this.stateTimer = now + 1000L;
            }
        }
    }

    /**
     * Enemy decision for one frame. Against a queue-driven target it mirrors that target's pending
     * reaction entry; against a self-acting target it picks by role; with an empty queue, it drops
     * a target that is not the first unit. The chosen action starts at once if it works from
     * range; otherwise the enemy walks until its attack point is within 16 of the target and then
     * acts.
     */
    public final void decideAction() throws BattleException {
        short nextAction = 0;
        boolean isWalking = false;
        // A reaction entry names the action the remote side saw this enemy take.
        if (this.target.actionQueue != null && this.target.actionQueue.size() > 0) {
            final short queued = ((Integer)this.target.actionQueue.firstElement()).shortValue();
            if ((queued & 0x80) != 0x0) {
                nextAction = (short)(queued & 0x7F);
            }
            if (nextAction == 3) {
                nextAction = 4;
            }
        }
        else if (this.target.actionQueue == null) {
            switch (this.role) {
                case 0:
                case 2: {
                    nextAction = 4;
                    break;
                }
                case 1: {
                    // Role 1: within 36 of a target that can walk it stuns (14) or strikes, and
                    // within 80 it walks away. Farther out it fires 19 or falls back to 10, and
                    // while an action is pending it keeps that action.
                    if (!this.hasStateTimer()) {
                        if (this.target.position.tileX < this.position.tileX + 80 && this.target.position.tileX > this.position.tileX - 80) {
                            if (this.target.position.tileX < this.position.tileX + 36 && this.target.position.tileX > this.position.tileX - 36 && this.target.canUseSkill(null, (short)1)) {
                                if (this.canUseSkill(null, (short)14)) {
                                    nextAction = 14;
                                    break;
                                }
                                nextAction = 4;
                                break;
                            }
                            isWalking = true;
                            break;
                        }
                        if (this.canUseSkill(null, (short)19)) {
                            nextAction = 19;
                            break;
                        }
                        nextAction = 10;
                        break;
                    }
                    nextAction = this.currentAction;
                    break;
                }
                case 3: {
                    if (this.currentAction == 10) {
                        return;
                    }
                    nextAction = 4;
                    break;
                }
                case 4: {
                    if (this.currentAction == 10) {
                        return;
                    }
                    // Role 4 prefers the rush (13), then the action 55 one time in seven, then a
                    // strike, and keeps a rush already under way.
                    if (this.currentAction != 13 && this.currentAction != 55) {
                        if (this.canUseSkill(null, (short)13)) {
                            nextAction = 13;
                            break;
                        }
                        if (GraphicsUtil.nextBounded(7) == 1) {
                            nextAction = 55;
                            break;
                        }
                        nextAction = 4;
                        break;
                    }
                    nextAction = this.currentAction;
                    break;
                }
                case 5: {
                    if (isAttackAction(this.target.currentAction) && this.canUseSkill(null, (short)21)) {
                        nextAction = 21;
                        break;
                    }
                    if (this.canUseSkill(null, (short)13)) {
                        nextAction = 13;
                        break;
                    }
                    nextAction = 4;
                    break;
                }
                case 6: {
                    final int dx = this.getAttackX() - this.target.position.tileX;
                    final boolean inSight = dx >= -16 && dx <= 16;
                    if (inSight && this.canUseSkill(null, (short)91)) {
                        nextAction = 91;
                        break;
                    }
                    nextAction = 4;
                    break;
                }
                case 7: {
                    final int dx = this.getAttackX() - this.target.position.tileX;
                    // Role 7 runs at double speed when out of reach and either busy or more than
                    // 72 away. When free it strikes, choosing the volley 97 four times in ten.
                    if ((dx < -16 || dx > 16) && (this.hasStateTimer() || dx > 72 || dx < -72)) {
                        this.isAggressive = true;
                    }
                    if (!this.hasStateTimer()) {
                        nextAction = 4;
                        if (GraphicsUtil.nextBounded(10) < 4) {
                            nextAction = 97;
                        }
                        break;
                    }
                    if (this.currentAction == 97) {
                        nextAction = this.currentAction;
                        break;
                    }
                    nextAction = 4;
                    break;
                }
                case 8: {
                    if (this.target.position.tileX < this.position.tileX + 80 && this.target.position.tileX > this.position.tileX - 80) {
                        if (this.canUseSkill(null, (short)21)) {
                            nextAction = 21;
                            break;
                        }
                        nextAction = 4;
                        break;
                    }
                    nextAction = 10;
                    break;
                }
                case 9:
                case 13: {
                    if (BaseCanvas.currentTime < this.cooldownUntil[7]) {
                        isWalking = true;
                        nextAction = 0;
                        break;
                    }
                    nextAction = 10;
                    break;
                }
                case 10: {
                    // Role 10 casts one of six skills at random. One time in five, when the target
                    // is within 36 and the skill is usable, it teleports away first.
                    if (!this.hasStateTimer()) {
                        switch (GraphicsUtil.nextBounded(6)) {
                            case 0: {
                                nextAction = 11;
                                break;
                            }
                            case 1: {
                                nextAction = 91;
                                break;
                            }
                            case 2: {
                                nextAction = 12;
                                break;
                            }
                            case 3: {
                                nextAction = 93;
                                break;
                            }
                            case 4: {
                                nextAction = 92;
                                break;
                            }
                            case 5: {
                                nextAction = 96;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        if (this.target.position.tileX < this.position.tileX + 36 && this.target.position.tileX > this.position.tileX - 36 && this.canUseSkill(null, nextAction) && GraphicsUtil.nextBounded(5) == 1) {
                            this.teleportAway();
                        }
                        isWalking = true;
                        break;
                    }
                    nextAction = this.currentAction;
                    break;
                }
                case 11: {
                    final int dx = this.getAttackX() - this.target.position.tileX;
                    if (dx >= -16 && dx <= 16) {
                        if (this.canUseSkill(null, (short)21)) {
                            nextAction = 21;
                            break;
                        }
                        nextAction = 4;
                        break;
                    }
                    nextAction = 10;
                    break;
                }
                case 12: {
                    nextAction = 4;
                    if (this.position.tileY > -4) {
                        isWalking = true;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        else if (this.isEnemy && !this.target.equals(BattleScreen.units.firstElement())) {
            this.target = null;
            this.separateFromAllies();
            return;
        }
        if (isCounterAction(nextAction) && this.canUseSkill(null, nextAction)) {
            this.setAction(nextAction);
        }
        else if (isWalking) {
            this.pursueTarget();
            this.resolveEngagement();
        }
        else {
            int targetX = this.target.position.tileX;
            // When both units face the same way, the enemy aims at the point in front of the
            // target instead of its centre. Role 11 never walks.
            if (this.facingLeft == this.target.facingLeft) {
                targetX = this.target.getAttackX();
            }
            final boolean canMove = 11 != this.role;
            if (canMove && this.getAttackX() > targetX + 16) {
                this.setAction((short)1);
            }
            else if (canMove && this.getAttackX() < targetX - 16) {
                this.setAction((short)2);
            }
            else {
                this.setAction(nextAction);
            }
        }
        this.separateFromAllies();
    }

    /**
     * Pushes overlapping units apart so the enemy does not overlap others within 24 units.
     */
    private void separateFromAllies() {
        for (int j = 0; j < BattleScreen.units.size(); ++j) {
            final BattleUnit other = (BattleUnit)BattleScreen.units.elementAt(j);
            if (other != this && this.isEnemy && !this.isMinion && this.position.tileX < other.position.tileX + 24 && this.position.tileX > other.position.tileX - 24) {
                if (this.role == 11) {
                    if (other.verticalVelocity == 0) {
                        if (other.facingLeft) {
                            other.position.tileX += other.horizontalSpeed;
                        }
                        else {
                            other.position.tileX -= other.horizontalSpeed;
                        }
                    }
                    else {
                        other.position.tileX = (short)(this.position.tileX - 24);
                    }
                    if (other.position.tileX >= this.position.tileX) {
                        other.position.tileX = (short)(this.position.tileX - 24);
                    }
                }
                else if (other.verticalVelocity == 0 && ((this.position.tileX <= other.position.tileX || !other.facingLeft) && (this.position.tileX >= other.position.tileX || other.facingLeft))) {
                    other.position.tileX -= other.horizontalSpeed;
                }
            }
        }
    }

    /**
     * Picks a random target when none is held, since performAction clears it after each action,
     * then decides.
     */
    public final void think(final Vector units) throws BattleException {
        if (this.target == null) {
            this.target = pickRandomUnit(units);
        }
        this.decideAction();
    }

    /**
     * 5 percent plus 5 per level above the target: level 5 against level 3 gives 15, and a level
     * below the target lowers it.
     */
    private int getLevelAdvantage(final BattleUnit target) {
        return 5 + 5 * (this.level - target.level);
    }

    /**
     * Only self-acting units pay energy, and only for skills of id 11 and up.
     */
    private final int getEnergyCost(final Hero hero, final short skillId) {
        if (skillId < 11) {
            return 0;
        }
        if (!this.isEnemy && !this.isMinion && this.actionQueue == null) {
            return hero.getSkillCost(skillId);
        }
        return 0;
    }

    /**
     * Slows walking to (100 - percent) percent of moveSpeed for duration, so 30 percent off 600
     * leaves 420. walkBudget 0 makes the next step use the new speed.
     */
    public final void applySlow(final int percent, final int duration) {
        this.slowDebuffUntil = BaseCanvas.currentTime + duration;
        this.slowedSpeed = (short)((100 - percent) * this.moveSpeed / 100);
        this.walkBudget = 0;
    }

    /**
     * Shows animation 149 and jumps half the map width across: on a 400-wide map x 100 goes to 300
     * and x 300 goes to 100, clamped.
     */
    private final void teleportAway() throws BattleException {
        this.battle.effects.addAnimation(149, this.position.tileX, this.position.tileY + 24, this.facingLeft);
        final short step = (short)(BattleScreen.mapWidth / 2);
        if (this.position.tileX < step) {
            this.position.tileX = BattleScreen.clampX((short)(this.position.tileX + step));
            return;
        }
        this.position.tileX = BattleScreen.clampX((short)(this.position.tileX - step));
    }

    /**
     * Drains amount from enemy and heals this unit by half of it, up to its maximum.
     */
    public final void transferHealth(final BattleUnit enemy, final int amount) {
        enemy.health -= amount;
        this.health += amount / 2;
        if (this.health > this.baseStats[0]) {
            this.health = this.baseStats[0];
        }
    }

    /**
     * Draws the sprite, then status icons above it side by side using drawIcon's alternating
     * offsets, a reflect sprite circling the unit, a bobbing shield icon in front, and a charge
     * gauge while a paid skill is pending. hitFlash and comboCount are counted down here, once per
     * paint.
     */
    public final void paint(final Graphics g) throws BattleException {
        super.paint(g);
        final int iconX = this.facingLeft ? (this.position.tileX + 4) : (this.position.tileX - 4);
        int iconOffset = 0;
        if (this.silenceUntil > BaseCanvas.currentTime) {
            // The silence and taunt icons both go at the centre, lower than the others, and do not
            // advance the offset.
            this.drawIcon(g, 460, iconX, 0, 4);
        }
        if (this.tauntUntil > BaseCanvas.currentTime) {
            this.drawIcon(g, 459, iconX, 0, 4);
        }
        if (this.rootedUntil > BaseCanvas.currentTime) {
            iconOffset = this.drawIcon(g, 485, iconX, 0, 48);
        }
        if (this.armorBonus > 0) {
            iconOffset = this.drawIcon(g, 461, iconX, iconOffset, 48);
        }
        if (this.currentAction == 40) {
            iconOffset = this.drawIcon(g, 477, iconX, iconOffset, 48);
        }
        if (this.auraType == 50) {
            iconOffset = this.drawIcon(g, 475, iconX, iconOffset, 48);
        }
        else if (this.auraType == 49) {
            iconOffset = this.drawIcon(g, 476, iconX, iconOffset, 48);
        }
        if (BattleScreen.cleared && this.baseStats[1] > 0) {
            iconOffset = this.drawIcon(g, 451, iconX, iconOffset, 48);
        }
        if (this.weaknessUntil > BaseCanvas.currentTime) {
            iconOffset = this.drawIcon(g, 474, iconX, iconOffset, 48);
        }
        if (this.poisonStacks > 0) {
            iconOffset = this.drawIcon(g, 470, iconX, iconOffset, 48);
        }
        if (this.counterStance > 0) {
            iconOffset = this.drawIcon(g, 445, iconX, iconOffset, 48);
        }
        if (this.slowUntil > BaseCanvas.currentTime) {
            iconOffset = this.drawIcon(g, 467, iconX, iconOffset, 48);
        }
        if (this.reflectDamage > 0) {
            if (this.effectSprite == null) {
                (this.effectSprite = new AnimatedSprite(154)).looping = true;
            }
            // orbits the unit once every 1.5 seconds
            final int angle = (int)(BaseCanvas.currentTime % 1500L * BattleEffects.cosTable.length / 1500L);
            final int spread = 4;
            this.effectSprite.setPosition(iconX + spread * BattleEffects.cosTable[angle], -this.position.tileY - 16 + spread * BattleEffects.sinTable[angle]);
            this.effectSprite.nextFrame();
            this.effectSprite.paint(g);
        }
        if (this.shieldUntil > 0L) {
            // The shield bobs over a 500 cycle split into 8 parts: parts 0 to 2 draw one lower,
            // parts 4 to 6 one higher, and parts 3 and 7 level.
            final int wave = (int)(BaseCanvas.currentTime % 500L * 8L / 500L);
            int swing;
            switch (wave) {
                case 0:
                case 1:
                case 2: {
                    swing = -1;
                    break;
                }
                case 4:
                case 5:
                case 6: {
                    swing = 1;
                    break;
                }
                default: {
                    swing = 0;
                    break;
                }
            }
            this.drawIcon(g, 444, this.getAttackX(), 0, 26 + swing);
            if (this.hitFlash > 0) {
                this.drawIcon(g, 452, this.getAttackX(), 0, 25 + swing);
                --this.hitFlash;
            }
        }
        if (this.comboCount > 0) {
            --this.comboCount;
            this.drawIcon(g, 484, iconX, iconOffset, 48);
        }
        if (this.stateTimer > 0L && this.getEnergyCost(this.battle.hero, this.currentAction) > 0) {
            if (this.gaugeSprite == null) {
                this.gaugeSprite = new AnimatedSprite(119);
            }
            final int frameCount = this.gaugeSprite.getFrameCount();
            // The gauge frame is the elapsed fraction of the charge: start 1000, resolve 3000, now
            // 2000 and 10 frames give frame 5.
            int frameIndex = (int)((BaseCanvas.currentTime - this.stateStartTime) * frameCount / (this.stateTimer - this.stateStartTime));
            if (frameIndex >= frameCount) {
                frameIndex = frameCount - 1;
            }
            this.gaugeSprite.frameIndex = frameIndex;
            this.gaugeSprite.mirrored = this.facingLeft;
            this.gaugeSprite.setPosition(iconX, -this.position.tileY - 32);
            this.gaugeSprite.paint(g);
        }
    }

    /**
     * Returns the next x offset from startX: icons go at 0, +16, -16, +32, -32 and so on.
     */
    private int drawIcon(final Graphics g, final int iconId, final int startX, final int offset, final int height) throws BattleException {
        // x centres the icon on startX + offset; height is measured upward from the unit's own
        // height.
        ResourceManager.drawFrame(g, iconId, false, startX + offset - ResourceManager.getFrameWidth(iconId) / 2, -height - this.position.tileY);
        if (offset <= 0) {
            return -offset + 16;
        }
        return -offset;
    }

    public final void copyHealthAndEnergy(final Hero hero) {
        this.health = hero.hp;
        this.energy = hero.mp;
    }
}
