/*
 * Hero is the player's map actor. It keeps base and derived stats, current HP and MP, an
 * inventory, eight equipment slots, learned skills and skill hotkeys. Equipping, unequipping and
 * learning stat skills all go through recalculateStats, which rebuilds stats from baseStats plus
 * equipment and skill bonuses and rescales HP and MP. saveState writes the equipped IDs, hotkeys
 * and the shared unlockedFlags to record 6 of the "Entis" record store and sends the same bytes to
 * ConnectionOpener. loadSaveState reads that layout back in the same order. The static helpers
 * keep the name, password and sound setting as UTF strings in records 1, 5 and 4.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Hero extends MapActor {
    public Pursuer opponent;
    public int        id;
    /**
     * Stat values before equipment and skill bonuses; recalculateStats replaces this reference and
     * copies it into stats.
     */
    private short[]   baseStats;
    /**
     * Derived stats: index 0 serves as max HP, index 1 as max MP, and index 3 is handed to
     * Item.describeStats.
     */
    public short[]    stats = new short[10];
    public short      hp;
    public short      mp;
    public int        gold;
    public long       experience;
    public byte       auraType;
    public byte       rank;
    /**
     * Item IDs parallel to equipped, with 0 for an empty slot; saveState writes this array, not
     * the Item objects.
     */
    public int[]      equippedIds = new int[8];
    /**
     * Static, so it is shared by every Hero; it is saved as bits 0 to 18 of one int.
     */
    public static boolean[] unlockedFlags = new boolean[19];
    public final Item[]     equipped = new Item[8];
    public final Vector     items = new Vector();
    /**
     * Slot chosen by collectItemsForSlot; useListItem equips into it.
     */
    private int            selectedSlot;
    /**
     * Items in the same order as the rows the collect methods add to the SelectList, so a selected
     * row index maps back to its Item through getListItem.
     */
    public Vector          menuItems = new Vector();
    /**
     * Time of the last regeneration tick, compared against BaseCanvas.currentTime.
     */
    private long           lastUpdateTime;
    public Vector          skills = new Vector();
    /**
     * Set the first time skill 28 is added; it decides which item types canUseItem allows and
     * whether max MP survives recalculateStats.
     */
    public boolean         promoted;
    /**
     * Null until a hotkey is assigned or loaded; otherwise 10 skill IDs indexed by key, where 0
     * means unassigned.
     */
    public short[]         hotkeys;

    /**
     * Places the hero at the centre of the command's tile (16-pixel tiles plus 8), e.g. tile 3
     * gives pixel 56, and starts with stats equal to EventCommand.defaultShorts.
     */
    public Hero(EventCommand command) throws BattleException {
        super(command.baseIndex, 0, command.level);
        int pixelX = command.tileX * 16 + 8;
        int pixelY = command.tileY * 16 + 8;
        this.id = command.intValue;
        this.nameText = command.internalName;
        this.baseStats = EventCommand.defaultShorts();
        this.level = command.level;
        // hpPercent is the starting HP percentage; zero is raised to 1 so the hero never starts at
        // 0 HP.
        if(command.hpPercent == 0) {
            command.hpPercent = 1;
        }

        // Starting HP and MP are percentages of the base maximums, e.g. base 200 with hpPercent 50
        // gives 100 HP.
        this.hp = (short)(this.baseStats[0] * command.hpPercent / 100);
        this.mp = (short)(this.baseStats[1] * command.mpPercent / 100);
        // No equipment or skills exist yet, so stats starts as a plain copy of baseStats.
        System.arraycopy(this.baseStats, 0, this.stats, 0, this.baseStats.length);
        super.placeAt(pixelX, pixelY);
    }

    /**
     * Decodes the record as a single writeUTF string; a missing store, a missing record or bad
     * data all give an empty string, so callers cannot tell "absent" from "empty".
     */
    private static final String readRecordString(int recordId) {
        try {
            byte[] record = readRecord(recordId);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataStream = new DataInputStream(byteStream);
            try {
                return dataStream.readUTF();
            } catch (IOException e) {
                return "";
            }
        } catch (RecordStoreException e) {
            return "";
        }
    }

    /**
     * Reads one record from the store and closes the store again.
     */
    private static byte[] readRecord(int recordId) throws RecordStoreException {
        // Passing false means a missing store throws RecordStoreNotFoundException instead of being
        // created.
        RecordStore store = RecordStore.openRecordStore("Entis", false);
        try {
            return store.getRecord(recordId);
        } finally {
            // The finally block closes the store even when getRecord throws.
            store.closeRecordStore();
        }
    }

    public static String loadName() {
        return readRecordString(1);
    }

    public static String loadPassword() {
        return readRecordString(5);
    }

    /**
     * Record 4 holds the sound setting as text; an empty string gives 0, while any other
     * non-numeric text throws NumberFormatException.
     */
    public static int loadSoundSetting() {
        String text;
        return (text = readRecordString(4)).length() == 0?0:Integer.parseInt(text);
    }

    /**
     * Probes for the store without creating it; a missing store and any other exception both
     * report false.
     */
    public static boolean hasSaveStore() {
        try {
            RecordStore.openRecordStore("Entis", false).closeRecordStore();
            return true;
        } catch (RecordStoreNotFoundException e) {
        } catch (Exception e) {
        }

        return false;
    }

    // Record 6 holds the serialized equipment, hotkeys and unlocked flags.
    private static void writeSaveBlob(byte[] blob) {
        try {
            // Passing true creates the store on first save.
            RecordStore store = RecordStore.openRecordStore("Entis", true);

            try {
                // setRecord throws InvalidRecordIDException when record 6 does not exist yet,
                // which leads to the padding path below.
                store.setRecord(6, blob, 0, blob.length);
            } catch (InvalidRecordIDException e) {
                // Pad the store with placeholder records until record 6 can be added.
                for(int recordId = store.getNumRecords() + 1; recordId < 6; ++recordId) {
                    store.addRecord(new byte[]{0}, 0, 1);
                }

                // Relies on addRecord giving out the next sequential ID, e.g. with 2 existing
                // records the loop adds 3, 4 and 5, and this blob becomes record 6.
                store.addRecord(blob, 0, blob.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Stores text at recordId using the same set-or-pad-then-add scheme as writeSaveBlob. If
     * writeUTF fails, for example on a string whose encoding is too long for writeUTF, nothing is
     * written.
     */
    private static void writeRecordString(String text, int recordId) {
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);

            try {
                dataStream.writeUTF(text);
            } catch (IOException e) {
                return;
            }

            RecordStore store = RecordStore.openRecordStore("Entis", true);

            try {
                store.setRecord(recordId, byteStream.toByteArray(), 0, byteStream.size());
            } catch (InvalidRecordIDException e) {
                // Pads up to recordId, e.g. recordId 5 with 1 existing record adds records 2, 3
                // and 4 before the real one.
                for(int padId = store.getNumRecords() + 1; padId < recordId; ++padId) {
                    store.addRecord(new byte[]{0}, 0, 1);
                }

                store.addRecord(byteStream.toByteArray(), 0, byteStream.size());
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    public static void saveSoundSetting(String setting) {
        writeRecordString(setting, 4);
    }

    /**
     * The name goes to record 1 and the password to record 5, matching loadName and loadPassword.
     */
    public static void saveNameAndPassword(String name, String password) {
        writeRecordString(name, 1);
        writeRecordString(password, 5);
    }

    /**
     * Reloads record 6 and writes it straight back; the write also sends the state to
     * ConnectionOpener as a type 17 record.
     */
    public final void restore() {
        this.loadSaveState();
        this.saveState();
    }

    /**
     * Must read fields in exactly the order saveState writes them: 8 ints, a boolean, 10 shorts if
     * that boolean is true, then one int of flag bits.
     */
    private void loadSaveState() {
        try {
            byte[] record;
            if((record = readRecord(6)) == null) {
                // getRecord returns null for a record that exists but holds no data; the hero
                // state is then left as it is.
                return;
            } else {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
                DataInputStream dataStream = new DataInputStream(byteStream);

                try {
                    int index;
                    for(index = 0; index < 8; ++index) {
                        // Clears the slot's current item from every slot it occupies before the
                        // slot is overwritten. When that slot is empty, the call also resets
                        // equippedIds for all empty slots.
                        this.unequipItem(this.equipped[index]);
                        this.equippedIds[index] = dataStream.readInt();
                        // ID 0, or an ID with no matching inventory item, leaves the slot empty.
                        this.equipped[index] = this.findItemById(this.equippedIds[index]);
                        this.recalculateStats(this.baseStats);
                    }

                    // When the record says there are no hotkeys, the existing hotkeys array is
                    // kept.
                    if(dataStream.readBoolean()) {
                        this.hotkeys = new short[10];

                        // Reads exactly 10 shorts; every hotkeys array created in this class has
                        // length 10, which matches what saveState writes.
                        for(index = 0; index < this.hotkeys.length; ++index) {
                            this.hotkeys[index] = dataStream.readShort();
                        }
                    }

                    // Bit i becomes flag i, e.g. 5 (binary 101) sets flags 0 and 2 and clears the
                    // others.
                    int flagBits = dataStream.readInt();

                    for(int bit = 0; bit < 19; ++bit) {
                        unlockedFlags[bit] = (flagBits & 1 << bit) != 0;
                    }

                    return;
                } catch (IOException e) {
                    // Truncated data stops the load partway; the slots and flags already read stay
                    // applied.
                    return;
                }
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Copies every byte of data into record 6 and reloads state from it. Unlike saveState, it
     * sends nothing to ConnectionOpener.
     */
    public final void applySaveBlob(byte[] data) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);

        try {
            byte[] blob = new byte[dataStream.available()];
            dataStream.read(blob);
            writeSaveBlob(blob);
            this.loadSaveState();
        } catch (IOException e) {
        }

    }

    /**
     * ID 0 stands for an empty slot; otherwise the first inventory item with that ID is returned.
     */
    private Item findItemById(int itemId) {
        if(itemId == 0) {
            return null;
        } else {
            for(int index = 0; index < this.items.size(); ++index) {
                Item item;
                if((item = (Item)this.items.elementAt(index)).itemId == itemId) {
                    return item;
                }
            }

            return null;
        }
    }

    private void saveState() {
        try {
            // The same bytes are stored locally and sent as a type 17 DataRecord.
            DataRecord record = new DataRecord((byte)17);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);

            int index;
            for(index = 0; index < 8; ++index) {
                dataStream.writeInt(this.equippedIds[index]);
            }

            // This boolean tells loadSaveState whether 10 hotkey shorts follow.
            dataStream.writeBoolean(this.hotkeys != null);
            if(this.hotkeys != null) {
                for(index = 0; index < this.hotkeys.length; ++index) {
                    dataStream.writeShort(this.hotkeys[index]);
                }
            }

            int flagBits = 0;

            for(int bit = 0; bit < 19; ++bit) {
                if(unlockedFlags[bit]) {
                    // Flag i becomes bit i, e.g. flags 0 and 3 set give 9.
                    flagBits |= 1 << bit;
                }
            }

            dataStream.writeInt(flagBits);
            record.data = byteStream.toByteArray();
            writeSaveBlob(record.data);
            ConnectionOpener.send(record);
        } catch (IOException e) {
        }

    }

    /**
     * Returns false without saving when the flag is already set; otherwise sets it and persists.
     * flag must be 0 to 18, or the array access throws.
     */
    public final boolean unlockFlag(int flag) {
        if(unlockedFlags[flag]) {
            return false;
        } else {
            unlockedFlags[flag] = true;
            this.saveState();
            return true;
        }
    }

    /**
     * Slots 0 to 7 each accept a fixed set of item types, and these sets do not overlap. Slot 9 is
     * not an index into equipped; it takes type 7 only when canUseItem allows it. Slot 8 and any
     * other value refuse everything, as do null items and items with a null name.
     */
    public final boolean canEquipInSlot(Item item, int slot) {
        if(item != null && item.name != null) {
            switch(slot) {
            case 0:
                if(item.type != 8 && item.type != 4) {
                    return false;
                }

                return true;
            case 1:
                if(item.type == 14) {
                    return true;
                }

                return false;
            case 2:
                if(item.type == 17) {
                    return true;
                }

                return false;
            case 3:
                if(item.type != 0 && item.type != 9 && item.type != 10 && item.type != 11 && item.type != 12 && item.type != 3) {
                    return false;
                }

                return true;
            case 4:
                if(item.type == 6) {
                    return true;
                }

                return false;
            case 5:
                if(item.type != 1 && item.type != 2) {
                    return false;
                }

                return true;
            case 6:
                if(item.type != 5 && item.type != 15) {
                    return false;
                }

                return true;
            case 7:
                if(item.type == 13) {
                    return true;
                }

                return false;
            case 9:
                if(item.type == 7 && this.canUseItem(item)) {
                    return true;
                }

                return false;
            case 8:
            default:
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Lists inventory items for slots 0 to 8 without the equipped-first row. Because the slot type
     * sets do not overlap, each item appears at most once; type 7 items (slot 9) are never listed.
     * When selling, items whose price/3 is 0 are left out, so the result can be false even with a
     * non-empty inventory.
     */
    public final boolean collectUsableItems(SelectList list, boolean selling) {
        this.menuItems.removeAllElements();

        int slot;
        for(slot = 0; slot <= 8; ++slot) {
            this.addItemEntries(list, slot, false, selling);
        }

        if(this.menuItems.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Remembers the slot for useListItem and puts the currently equipped item at the top of the
     * list.
     */
    public final boolean collectItemsForSlot(SelectList list, int slot) {
        this.selectedSlot = slot;
        this.menuItems.removeAllElements();
        return this.addItemEntries(list, slot, true, false);
    }

    private boolean addItemEntries(SelectList list, int slot, boolean includeEquipped, boolean selling) {
        boolean added = false;
        Item current;
        // The equipped row is added first so that list row 0 matches menuItems element 0; its
        // colour is 0 if usable and 2 otherwise.
        if(slot < 8 && (current = this.equipped[slot]) != null && current.name != null && includeEquipped) {
            this.menuItems.addElement(current);
            int color = this.canUseItem(current)?0:2;
            list.addEntry(current.name, color);
            list.setLastText(current.describeStats(this.stats[3], false));
            added = true;
        }

        int index;
        for(index = 0; index < this.items.size(); ++index) {
            Item item = (Item)this.items.elementAt(index);
            // Slot 0 is never marked as equipped here, so items in slot 0 are always listed as if
            // unequipped.
            boolean isEquipped = slot != 0 && slot < 8 && item == this.equipped[slot];
            if(slot == 2) {
                isEquipped |= item == this.equipped[6];
            }

            // An equipped item is listed here only when includeEquipped is false and its count is
            // not 1; with includeEquipped, it was already listed above.
            if(this.canEquipInSlot(item, slot) && (!isEquipped || item.count != 1) && (!isEquipped || !includeEquipped)) {
                int salePrice;
                // When selling, items with price/3 of 0 are left out of both menuItems and the
                // list, so rows stay aligned, e.g. price 2 gives 0 and is skipped, while price 7
                // sells for 2.
                if(!selling || item.price / 3 > 0) {
                    this.menuItems.addElement(item);
                }

                String label = item.getNameWithCount(isEquipped);
                if(selling) {
                    if((salePrice = item.price / 3) > 0) {
                        list.addEntry(label + ": $" + salePrice, 0);
                        list.setLastText(item.describeStats(this.stats[3], true));
                        added = true;
                    }
                } else {
                    list.addEntry(label, this.canUseItem(item)?0:2);
                    list.setLastText(item.describeStats(this.stats[3], false));
                    added = true;
                }
            }
        }

        return added;
    }

    /**
     * Uses the same equipped filter as addItemEntries, except that slot 0 can count as equipped
     * here, and it also requires canUseItem. It scans the whole inventory rather than stopping at
     * the first match.
     */
    public final boolean hasAnyUsable(int slot, boolean includeEquipped) {
        boolean found = false;

        for(int index = 0; index < this.items.size(); ++index) {
            Item item = (Item)this.items.elementAt(index);
            boolean isEquipped = slot < 8 && item == this.equipped[slot];
            if(slot == 2) {
                isEquipped = isEquipped | item == this.equipped[6];
            }

            if(this.canUseItem(item) && this.canEquipInSlot(item, slot) && (!isEquipped || item.count != 1) && (!isEquipped || !includeEquipped)) {
                found = true;
            }
        }

        return found;
    }

    /**
     * Unlike hasAnyUsable, it ignores whether an item is already equipped.
     */
    public final boolean hasUsableItemFor(int slot) {
        boolean found = false;

        for(int index = 0; index < this.items.size(); ++index) {
            Item item = (Item)this.items.elementAt(index);
            if(this.canUseItem(item) && this.canEquipInSlot(item, slot)) {
                found = true;
            }
        }

        return found;
    }

    public final boolean isInventoryEmpty() {
        if(this.items.size() != 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * An index past the list returns null, which useListItem turns into unequipping the selected
     * slot.
     */
    public final Item getListItem(int index) {
        if(index < this.menuItems.size()) {
            return (Item)this.menuItems.elementAt(index);
        } else {
            return null;
        }
    }

    /**
     * Hint 12 is shown only after a successful equip (result 1) of a type 1 or type 2 item.
     */
    public final byte useListItem(int index, GameScreen screen) throws BattleException {
        Item item = this.getListItem(index);
        byte result;
        if((result = this.equipItem(this.selectedSlot, item)) == 1 && item != null && (item.type == 1 || item.type == 2)) {
            screen.showHint(12);
        }

        return result;
    }

    /**
     * Returns -1 when the slot is cleared (item null), 1 when the item is equipped, and 0 when it
     * is refused or already in that slot. Every change recalculates stats and saves.
     */
    public final byte equipItem(int slot, Item item) {
        if(item == null) {
            this.equipped[slot] = null;
            this.equippedIds[slot] = 0;
            this.recalculateStats(this.baseStats);
            this.saveState();
            return -1;
        } else if(this.equipped[slot] != item) {
            if(!this.canEquipInSlot(item, slot)) {
                return 0;
            } else if(!this.canUseItem(item)) {
                return 0;
            } else {
                // Removes the item from any other slot first, so one Item instance sits in one
                // slot at most.
                this.unequipItem(item);
                Item offHand;
                // Putting an isEquipment item into slot 3 also clears a type 2 item from slot 5;
                // canUseItem refuses type 2 under the same condition.
                if(slot == 3 && item.isEquipment() && (offHand = this.equipped[5]) != null && offHand.type == 2) {
                    this.unequipItem(offHand);
                }

                this.equipped[slot] = item;
                this.equippedIds[slot] = item.itemId;
                this.recalculateStats(this.baseStats);
                this.saveState();
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Clears every slot holding this instance and then rebuilds stats; passing null resets
     * equippedIds for every empty slot.
     */
    private final void unequipItem(Item item) {
        for(int slot = 0; slot < 8; ++slot) {
            if(this.equipped[slot] == item) {
                this.equipped[slot] = null;
                this.equippedIds[slot] = 0;
            }
        }

        this.recalculateStats(this.baseStats);
    }

    public final void recalculateStats(short[] newBaseStats) {
        short previousMaxHp = this.stats[0];
        short previousMaxMp = 0;
        if(this.stats[1] != 0) {
            previousMaxMp = this.stats[1];
        }

        // Keeps newBaseStats by reference; the copy only reaches baseStats.length entries of
        // stats.
        this.baseStats = newBaseStats;
        System.arraycopy(this.baseStats, 0, this.stats, 0, this.baseStats.length);

        for(int slot = 0; slot < 8; ++slot) {
            if(this.equipped[slot] != null && this.equipped[slot].stats != null) {
                this.addStatBonuses(this.equipped[slot].stats);
            }
        }

        Location skill;
        // Passive skills add their x value to fixed stat indices; skill 30 also adds y to index 4.
        // These IDs are the same ones that make addSkill call this method.
        if((skill = this.findSkill(22)) != null) {
            this.stats[0] += skill.x;
        }

        if((skill = this.findSkill(35)) != null) {
            this.stats[8] += skill.x;
        }

        if((skill = this.findSkill(36)) != null) {
            this.stats[1] += skill.x;
        }

        if((skill = this.findSkill(37)) != null) {
            this.stats[1] += skill.x;
        }

        if((skill = this.findSkill(58)) != null) {
            this.stats[5] += skill.x;
        }

        if((skill = this.findSkill(29)) != null) {
            this.stats[6] += skill.x;
        }

        if((skill = this.findSkill(30)) != null) {
            this.stats[7] += skill.x;
            this.stats[4] += skill.y;
        }

        if((skill = this.findSkill(70)) != null) {
            this.stats[0] += skill.x;
        }

        // Keep current HP/MP proportional to the new maximums.
        this.hp = (short)(this.hp * this.stats[0] / previousMaxHp);
        if(previousMaxMp != 0) {
            this.mp = (short)(this.mp * this.stats[1] / previousMaxMp);
        } else {
            this.mp = 0;
        }

        // Unless promoted, a max MP that differs from the default base value is zeroed along with
        // MP, e.g. equipment raising it from the default drops it to 0.
        if(!this.promoted && this.stats[1] != EventCommand.defaultShorts()[1]) {
            this.mp = 0;
            this.stats[1] = 0;
        }

    }

    /**
     * Adds indices 0 to 9 except 2 and 3, which keep their base values; bonuses needs at least 10
     * entries.
     */
    private void addStatBonuses(short[] bonuses) {
        for(int index = 0; index < 10; ++index) {
            if(index != 2 && index != 3) {
                this.stats[index] += bonuses[index];
            }
        }

    }

    /**
     * A matching ID only increases the existing stack's count; the passed object is dropped and
     * never auto-equipped. A new item is appended and, unless skipAutoEquip is set, equipped into
     * an empty slot that accepts it, though equipItem still refuses it when canUseItem fails.
     */
    public final void addItem(Item item, boolean skipAutoEquip) {
        Item existing;
        for(int index = 0; index < this.items.size(); ++index) {
            if((existing = (Item)this.items.elementAt(index)).itemId == item.itemId) {
                existing.count += item.count;
                return;
            }
        }

        this.items.addElement(item);
        if(!skipAutoEquip) {
            for(int slot = 0; slot < 8; ++slot) {
                if(this.equipped[slot] == null && this.canEquipInSlot(item, slot)) {
                    this.equipItem(slot, item);
                }
            }
        }

    }

    /**
     * meta.needSkill, when not negative, names a required skill (ID = needSkill + 11) that must
     * reach at least level meta.needLevel.
     */
    private final boolean meetsRequirements(Item item) {
        Location skill;
        // A null meta or a negative needSkill passes; a required skill the hero lacks fails.
        if(item.meta != null && item.meta.needSkill >= 0 && ((skill = this.findSkill(item.meta.needSkill + 11)) == null || skill.level < item.meta.needLevel)) {
            return false;
        }

        return true;
    }

    /**
     * Checks the item's level, then meetsRequirements, then per-type rules. Some types are allowed
     * only before promotion and type 3 only after. Type 2 is also barred while slot 3 holds an
     * isEquipment item. Type 4 needs meta. A null item is never usable.
     */
    public final boolean canUseItem(Item item) {
        if(item == null) {
            return false;
        } else if(item.level > this.level) {
            return false;
        } else if(!this.meetsRequirements(item)) {
            return false;
        } else {
            Location skill;
            switch(item.type) {
            case 0:
            case 1:
            case 9:
            case 10:
            case 11:
            case 12:
                if(this.promoted) {
                    return false;
                }
                break;
            case 2:
                if(this.promoted) {
                    return false;
                }

                boolean blockedByMainHand = this.equipped[3] != null && this.equipped[3].isEquipment();
                if(blockedByMainHand) {
                    return false;
                }
                break;
            case 3:
                if(!this.promoted) {
                    return false;
                }
                break;
            case 4:
                if(item.meta == null) {
                    return false;
                }

                // Type 4 is refused once the skill it teaches is already at or above
                // meta.teachLevel, or when meta.needRank is above rank.
                if((skill = this.findSkill(item.meta.teachSkill + 11)) != null && skill.level >= item.meta.teachLevel) {
                    return false;
                }

                if(item.meta.needRank > this.rank) {
                    return false;
                }
                break;
            case 8:
                // Worked example: an item with stats[0] of 0 and stats[1] of 10 is refused when
                // the hero's max MP is 0.
                if(item.stats[0] <= 0 && (item.stats[1] <= 0 || this.stats[1] <= 0)) {
                    return false;
                }

                return true;
            default:
                break;
            }

            return true;
        }
    }

    /**
     * Gives the message for canUseItem's refusal, checked in the same order, or null when no rule
     * applies. For types 0 to 2 and 9 to 12, it returns text 121 whatever promoted is; the type 2
     * slot-3 rule has no message of its own.
     */
    public final String getUseBlockReason(Item item) {
        if(item.level > this.level) {
            return ResourceManager.getText(119) + item.level;
        } else if(!this.meetsRequirements(item)) {
            // meetsRequirements fails only with a non-null meta, so reading meta.label here is
            // covered.
            return ResourceManager.getText(120) + item.meta.label;
        } else {
            Location skill;
            switch(item.type) {
            case 0:
            case 1:
            case 2:
            case 9:
            case 10:
            case 11:
            case 12:
                return ResourceManager.getText(121);
            case 3:
                return ResourceManager.getText(122);
            case 4:
                if(item.meta == null) {
                    break;
                }

                if((skill = this.findSkill(item.meta.teachSkill + 11)) != null && skill.level >= item.meta.teachLevel) {
                    return ResourceManager.getText(124);
                }

                if(item.meta.needRank > this.rank) {
                    return ResourceManager.getText(123);
                }
                break;
            case 5:
            case 6:
            case 7:
            default:
                break;
            case 8:
                if(item.stats[0] > 0 || item.stats[1] > 0 && this.stats[1] > 0) {
                    break;
                }

                return ResourceManager.getText(125);
            }

            return null;
        }
    }

    /**
     * Takes amount from the first stack with itemId; at 0 or below, the stack is removed and
     * unequipped. Returns the item's name, or null when silent is set or no stack matches.
     */
    public final String consumeItem(int itemId, int amount, boolean silent) {
        for(int index = 0; index < this.items.size(); ++index) {
            Item item;
            if((item = (Item)this.items.elementAt(index)).itemId == itemId) {
                item.count -= amount;
                if(item.count <= 0) {
                    this.items.removeElementAt(index);
                    this.unequipItem(item);
                }

                if(silent) {
                    return null;
                }

                return item.name;
            }
        }

        return null;
    }

    /**
     * Updates targetTile and sends a type 2 record only when the tile actually changes, so
     * repeated calls for the same tile send nothing.
     */
    public final void addPoint(short tileX, short tileY) {
        if(this.targetTile.tileX != tileX || this.targetTile.tileY != tileY) {
            this.targetTile.tileX = tileX;
            this.targetTile.tileY = tileY;
            DataRecord record;
            (record = new DataRecord((byte)2)).tileX = tileX;
            record.tileY = tileY;
            ConnectionOpener.send(record);
        }

    }

    public final void follow(MapActor target, long time) {
    }

    /**
     * Runs at most once per 2000 ms of BaseCanvas.currentTime. A status is sent only when HP or MP
     * crosses a fifth of its maximum, e.g. MP 39 to 41 of 100 moves from step 1 to step 2.
     */
    public final void regenerate() {
        if(BaseCanvas.currentTime > this.lastUpdateTime + 2000L) {
            this.lastUpdateTime = BaseCanvas.currentTime;
            int changed = 0;
            // MP regenerates by skill 51's x and HP by skill 48's x, each capped at its max; MP
            // regeneration needs a positive max MP.
            Location mpSkill = this.findSkill(51);
            Location hpSkill;
            int previousStep;
            if(this.stats[1] > 0 && mpSkill != null) {
                previousStep = this.mp * 5 / this.stats[1];
                this.mp += mpSkill.x;
                if(this.mp > this.stats[1]) {
                    this.mp = this.stats[1];
                }

                if(previousStep != this.mp * 5 / this.stats[1]) {
                    changed = 1;
                }
            }

            if((hpSkill = this.findSkill(48)) != null) {
                previousStep = this.hp * 5 / this.stats[0];
                this.hp += hpSkill.x;
                if(this.hp > this.stats[0]) {
                    this.hp = this.stats[0];
                }

                if(previousStep != this.hp * 5 / this.stats[0]) {
                    changed = 1;
                }
            }

            if(changed != 0) {
                // One status message covers both changes, even when HP and MP both cross a step.
                this.sendStatus();
            }

        }
    }

    /**
     * Sends HP and MP as percentages of their maxima, e.g. 45 of 180 gives 25. mpPercent is left
     * unset when max MP is 0.
     */
    public final void sendStatus() {
        DataRecord record;
        (record = new DataRecord((byte)15)).hpPercent = (byte)(this.hp * 100 / this.stats[0]);
        if(this.stats[1] > 0) {
            record.mpPercent = (byte)(this.mp * 100 / this.stats[1]);
        }

        ConnectionOpener.send(record);
    }

    /**
     * A skill with the same kind replaces the older one. Adding skill 28 for the first time sets
     * promoted, and the listed passive skills trigger a stat recalculation.
     */
    public final void addSkill(Location skill) {
        boolean replaced = false;

        for(int index = 0; index < this.skills.size(); ++index) {
            if(((Location)this.skills.elementAt(index)).kind == skill.kind) {
                replaced = true;
                // Replacing in place keeps the skill's position in the list, which the row indices
                // in listSkills and drawHotkeys depend on.
                this.skills.setElementAt(skill, index);
                break;
            }
        }

        int skillId = skill.kind + 11;
        if(!replaced) {
            this.skills.addElement(skill);
            if(skillId == 28) {
                // promoted is set only for a newly added skill 28, not when an existing one is
                // replaced.
                this.promoted = true;
            }
        }

        if(skillId == 22 || skillId == 35 || skillId == 36 || skillId == 37 || skillId == 58 || skillId == 29 || skillId == 30 || skillId == 70) {
            this.recalculateStats(this.baseStats);
        }

    }

    /**
     * True as soon as any skill has active set; the scan runs from the end.
     */
    public final boolean hasActiveSkill() {
        int index = this.skills.size();

        while(index > 0) {
            --index;
            if(((Location)this.skills.elementAt(index)).active) {
                return true;
            }
        }

        return false;
    }

    /**
     * With skillIds null every skill is listed; otherwise only skills with active set, and their
     * IDs are appended to skillIds in list order with the MP cost added to the name.
     */
    public final void listSkills(SelectList list, Vector skillIds) {
        boolean any = false;
        int entryIndex = 0;

        for(int index = 0; index < this.skills.size(); ++index) {
            Location skill = (Location)this.skills.elementAt(index);
            if(skillIds == null || skill.active) {
                String suffix = "";
                boolean usable = skill.active;
                if(skillIds != null) {
                    int skillId = 11 + skill.kind;
                    int cost;
                    if((cost = this.getSkillCost(skillId)) > 0) {
                        suffix = suffix + " " + cost + " " + ResourceManager.getText(28);
                    }

                    // A skill costing more than the current MP is shown with colour 1 and does not
                    // get text 68.
                    if(cost > this.mp) {
                        usable = false;
                    }

                    skillIds.addElement(new Integer(skillId));
                    if(usable) {
                        // entryIndex counts only listed skills, so it matches the row number; in
                        // the other branch, every skill is listed, so index already equals the
                        // row.
                        list.setText(entryIndex, ResourceManager.getText(68));
                    }

                    ++entryIndex;
                } else if(usable) {
                    list.setText(index, ResourceManager.getText(68));
                }

                list.addEntry(skill.name + suffix, usable?0:1);
                any = true;
            }
        }

        if(any) {
            // Footer text is 0 when at least one skill was listed, otherwise 52.
            list.addText(ResourceManager.getText(0));
        } else {
            list.addText(ResourceManager.getText(52));
        }
    }

    /**
     * Binds an active skill to key 0, 1, 3, 7 or 9; other keys and unknown or inactive skills are
     * ignored. Earlier bindings of the same skill are cleared so it sits under one key, and the
     * key's previous skill is overwritten.
     */
    public final void assignHotkey(short skillId, int key) {
        Location skill;
        if((skill = this.findSkill(skillId)) != null && skill.active) {
            if(key != 0 && key != 1 && key != 3 && key != 7 && key != 9) {
                return;
            }

            if(this.hotkeys == null) {
                this.hotkeys = new short[10];

                for(int index = 0; index < 10; ++index) {
                    this.hotkeys[index] = 0;
                }
            } else {
                for(int index = 0; index < 10; ++index) {
                    if(this.hotkeys[index] == skillId) {
                        this.hotkeys[index] = 0;
                    }
                }
            }

            // Saved immediately, so hotkeys survive a reload through record 6.
            this.hotkeys[key] = skillId;
            this.saveState();
        }
    }

    /**
     * Draws "key:" labels to the left of the list rows of hotkeyed skills. Without skillIds, the
     * row is the skill's position in skills; with skillIds, it is the position in that vector.
     */
    public final void drawHotkeys(Graphics graphics, SelectList list, Vector skillIds) throws BattleException {
        if(this.hotkeys != null && list.lastIndex() != 0) {
            // The labels are right-aligned to list.x using the width of "9: ".
            int labelWidth = BitmapFont.measureWidth("9: ");

            for(int key = 0; key < 10; ++key) {
                if(this.hotkeys[key] != 0) {
                    short skillId = this.hotkeys[key];
                    int entryIndex = -1;
                    findEntry:
                    if(skillIds == null) {
                        int index = this.skills.size();

                        while(index > 0) {
                            --index;
                            if(((Location)this.skills.elementAt(index)).kind == skillId - 11) {
                                entryIndex = index;
                                break findEntry;
                            }
                        }
                    } else {
                        entryIndex = skillIds.indexOf(new Integer(skillId));
                    }

                    int entryY;
                    // Rows scrolled above the list box are skipped.
                    if((entryY = list.getItemTop(entryIndex)) < list.y) {
                        continue;
                    }

                    // The first label row that falls below the visible box returns at once,
                    // skipping all later keys.
                    if(entryY > list.y + list.getBoxHeight() - BitmapFont.getLineHeight()) {
                        return;
                    }

                    BitmapFont.drawText(graphics, key + ":", 1, list.x - labelWidth, entryY);
                }
            }
        }
    }

    /**
     * Returns 0 when no hotkeys exist yet; key must be 0 to 9 otherwise.
     */
    public final short getHotkey(int key) {
        return this.hotkeys == null?0:this.hotkeys[key];
    }

    /**
     * Skill IDs are kind + 11, e.g. skill 22 is stored with kind 11.
     */
    public final Location findSkill(int skillId) {
        int kind = skillId - 11;

        for(int index = 0; index < this.skills.size(); ++index) {
            Location skill;
            if((skill = (Location)this.skills.elementAt(index)).kind == kind) {
                return skill;
            }
        }

        return null;
    }

    /**
     * maxY is the skill's base MP cost, and skill 69's x acts as a percentage discount, e.g. cost
     * 30 with x 20 gives 70 * 30 / 100 = 21. Unknown skills and skills with a zero maxY cost 0.
     */
    public final int getSkillCost(int skillId) {
        Location skill;
        if((skill = this.findSkill(skillId)) != null && skill.maxY != 0) {
            Location discount;
            return (discount = this.findSkill(69)) != null?(100 - discount.x) * skill.maxY / 100:skill.maxY;
        } else {
            return 0;
        }
    }

    /**
     * Sets the level and refills HP and MP to their current maxima without recomputing stats, then
     * reports 100%.
     */
    public final void resetStats(byte newLevel) {
        this.level = newLevel;
        this.hp = this.stats[0];
        this.mp = this.stats[1];
        this.sendStatus();
    }
}
