/*
 * Runs the map screen of a networked tile game. It draws the world, nearby actors, a cached status
 * panel and a chat log, and turns key presses into hero steps, interactions, menus and typed
 * messages. Incoming EventCommand objects reach handleEvent, which adds, moves and removes actors
 * in the actors table (keyed by Integer id), changes the hero's stats, items and gold, and opens
 * dialogs. Outgoing requests are DataRecord objects passed to ConnectionOpener.send. Dialogs sit
 * on a fixed-size stack of SelectList with a parallel array of type codes, which handleMenuKey
 * dispatches on and paintMenus draws. start must run before update and paint, and paint draws
 * nothing but a loading screen until the first stats event sets ready.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The hero is held in a static field, so the static helpers packState and getOpponent read it
 * without an instance, and every instance shares the same hero.
 */
public final class GameScreen extends BaseCanvas {
    /**
     * Set by start; the camera, panel, bars and most menu actions read it, and paintWorld and
     * updateVisible draw it in addition to the actors table, not as part of it.
     */
    public static Hero hero;
    /**
     * Current map and its renderer; event 32 replaces it with a new TileMapPathfinder before the
     * respawn code runs.
     */
    private TileMapPathfinder map;
    /**
     * Maps Integer actor ids to MapActor, Route or Pursuer objects; addActor refuses new ids once
     * size exceeds 200, so the table holds at most 201 entries.
     */
    private Hashtable actors;
    /**
     * Set by removeItem when item 21 goes with count 5; while set, updateActors hides actors of
     * typeId 317, and closing a type 6 message shows hint 18 and clears it.
     */
    private boolean pendingHint;
    // predictive text state
    public String speaker;
    /**
     * Completion that completeWord found for typedText, or empty; paintInput draws it in style 1
     * underneath the typed text.
     */
    public String preview = "";
    /**
     * Built-in lines from [PHRASES] come first; phrases the player sends are appended after index
     * phraseCount, and handleKey keeps at most 10 of them by removing the oldest learned one at
     * phraseCount.
     */
    public Vector phrases;
    public Vector words;
    /**
     * Number of built-in phrases and words, so index phraseCount or wordCount is the oldest
     * learned entry and the built-in ones are never removed.
     */
    public int phraseCount;
    public int wordCount;
    /**
     * Hash of the panel text last drawn into buffer; paintMain redraws the buffer only when the
     * new hash differs.
     */
    private int lastHash = 0;
    private Image buffer;
    /**
     * Chat log list; addLine creates it on the first line and setChatMode(false) drops it, so it
     * can be null at any paint or key.
     */
    public ListMenu textBox;
    public boolean chatMode;
    /**
     * logStart and logEnd are ListMenu keys: each log line uses key logEnd for its prefix and
     * logEnd + 1 for its text.
     */
    private int logStart = 0;
    private int logEnd = 0;
    /**
     * Zero while no fading applies; otherwise the time after which advanceLog removes the oldest
     * line, pushed 5000 ms ahead per removal.
     */
    private long logFadeTime = 0L;
    /**
     * Menu stack and its type codes; the top menu is stack[stackTop - 1] with type
     * stackTypes[stackTop - 1], and handleMenuKey, paintMenuAt and popMenu all branch on that
     * type.
     */
    private SelectList stack[] = new SelectList[10];
    private int stackTypes[] = new int[10];
    /**
     * Count of open menus, so 0 means none; onHide (outside chat) and event 34 set it back to 0.
     */
    private int stackTop = -1;
    /**
     * Set on the first back key that handleMenuKey acts on and cleared on any later pass without
     * the back key, so a back key reported on consecutive passes closes only one menu.
     */
    public static boolean keyLatch = false;
    /**
     * Nearby actors listed as give-to rows in the current item action list, in the same order as
     * those rows, so row i below candidates.size() means candidates[i].
     */
    public Vector candidates;
    public Item selected;
    /**
     * First equipment slot from 0 to 7 that the selected item fits, found by showItemActions; -1
     * when the hero cannot use it or no slot fits.
     */
    public byte selectedSlot = -1;
    /**
     * Goods of shop shopId, one per itemId; a new shop id empties it.
     */
    public Vector shopItems = new Vector();
    public int shopId;
    /**
     * Both false means the shop menu shows its top-level buy, sell and back rows; onShopSelect
     * sets one of them.
     */
    public boolean sellMode;
    public boolean buyMode;
    /**
     * Six parallel vectors, one index per entry: addInventoryItem appends to all six and
     * removeItem removes the same index from all six, so they must always change together.
     */
    private Vector inventoryIds;
    private Vector inventoryNames;
    private Vector inventoryDescs;
    private Vector inventoryInfo;
    private Vector inventoryProgress;
    private Vector inventoryGoals;
    /**
     * Offers collected from event 29, unique by itemId; popping the type 9 list sets it back to
     * null.
     */
    private Vector tradeList = null;
    /**
     * Item received or picked in a trade; event 17 equips it into empty slots 1 to 7 and then
     * clears it.
     */
    private Item pendingItem = null;
    /**
     * Actor key of the last interaction request (record 9); selectTrade sends it with the chosen
     * offer.
     */
    private int pendingId;
    /**
     * Index of an entry added with enabled false; paintMenus opens its card (type 15) once no menu
     * is open and then resets this to -1.
     */
    private int newItemIndex = -1;
    /**
     * 0 when the emote grid is closed; digit keys set it to 1 or 3, which chooses the frame set
     * and the text prefix.
     */
    private int emoteMode;
    /**
     * While true and 400 ms have passed since requestTime, paint draws the loading screen over the
     * world; most reply events clear it and handleInput clears it after 3 s.
     */
    private boolean awaitingReply = false;
    private long requestTime = 0L;
    /**
     * Becomes true on the first event 15, so nothing but the loading screen is painted until stats
     * exist.
     */
    private boolean ready = false;
    /**
     * Frame ids drawn inside the nine cells of the equipment grid, indexed by cell; cell 8 is the
     * back cell.
     */
    public static final int iconIds[] = { 1468, 1469, 1470, 1474, 1472, 1471, 1473, 1475, 1494 };

    public GameScreen(MainCanvas owner) {
        super(owner);
    }

    /**
     * Must run before the first paint or update, since both read map, hero and actors. barY
     * = -1 makes setupClip work the panel top out again.
     */
    public final void start(TileMapPathfinder map, Hero hero) throws BattleException {
        this.map = map;
        GameScreen.hero = hero;
        // The hero is part of the background layer, which super.paint draws; updateVisible also
        // re-inserts it through depth layer 9.
        super.background.add(hero);
        actors = new Hashtable();
        barY = -1;
    }

    /**
     * Packs four 16-bit fields with hp in bits 48-63, max hp (stats[0]) in 32-47, mp in 16-31 and
     * max mp (stats[1]) in 0-15. Example: hp 30, max 50, mp 10, max 20 gives 30<<48 | 50<<32 |
     * 10<<16 | 20.
     */
    public static long packState() {
        return (long)hero.hp << 48 | (long)hero.stats[0] << 32 | (long)hero.mp << 16 | (long)hero.stats[1];
    }

    /**
     * Sets preview to a completion of typedText. Whole phrases are tried first, then single words
     * for the part after the last space. With apply, the completion is written into typedText.
     */
    private void completeWord(boolean apply) {
        preview = "";
        int i;
        // Phrases are tried in list order and the first match wins, so built-in phrases beat
        // learned ones with the same prefix.
        for (i = 0; i < phrases.size(); i++) {
            String phrase = (String)phrases.elementAt(i);
            // An empty typedText would match every phrase, so the length test keeps a completion
            // from appearing before anything is typed.
            if (phrase.startsWith(typedText) && typedText.length() > 0) {
                preview = phrase;
                break;
            }
        }
        if(preview.length() == 0) {
            // start is 0 when there is no space, so the whole text becomes the suffix. Example:
            // "go ho" gives start 3 and suffix "ho", and the word "home" yields preview "go home".
            int start = typedText.lastIndexOf(' ') + 1;
            String suffix = typedText.substring(start);
            if (suffix.length() == 0) {
                return;
            }

            for (i = 0; i < words.size(); i++) {
                String word = (String) words.elementAt(i);
                if (word.startsWith(suffix)) {
                    preview = word;
                    break;
                }
            }

            if (preview.length() == 0) {
                return;
            }
            // The chosen word replaces only the last partial word; the text before it, spaces
            // included, is kept.
            preview = new StringBuffer().append(typedText.substring(0, start)).append(preview).toString();
            // Outside chat mode, input is capped at 60 characters, as acceptsText also enforces,
            // so a completion that reaches the cap is dropped.
            if(!chatMode && preview.length() >= 60) {
                preview = "";
                return;
            }
        }

        // With apply false the completion is only shown; with apply true it becomes the typed text
        // and the preview is cleared.
        if(apply) {
            typedText = preview;
            preview = "";
        }
    }

    /**
     * Handles keys while the text input is open. keys holds the game-action keys and digits the
     * digit, '*' and '#' keys, as handleInput passes them.
     */
    private void handleKey(int keys, int digits) throws BattleException {
        // The phrase and word lists are loaded lazily on the first key in text mode; setSize
        // followed by setElementAt keeps the resource order.
        if (phrases == null) {
            String text[] = ResourceManager.getTextLines("[PHRASES]");
            phrases = new Vector();
            phrases.setSize(text.length);
            int i;
            for (i = 0; i < text.length; i++) {
                phrases.setElementAt(text[i], i);
            }

            text = ResourceManager.getTextLines("[WORDS]");
            words = new Vector();
            words.setSize(text.length);
            for (i = 0; i < text.length; i++) {
                words.setElementAt(text[i], i);
            }

            // Recorded once, so later learned entries sit at indices phraseCount and wordCount
            // onward.
            phraseCount = phrases.size();
            wordCount = words.size();
        }

        // Up scrolls the chat log only while getItemOffset(1) is negative, so it stops at the top
        // line.
        if (textBox != null && (keys & 0x2) != 0 && (digits & 0x10) == 0 && textBox.getItemOffset(1) < 0) {
            textBox.scrollOne(true);
        } else if (textBox != null && (keys & 0x40) != 0 && (digits & 0x400) == 0) {
            textBox.scrollOne(false);
        }

        // Key bit 0x2000 accepts the current completion into the text without sending anything.
        if((keys & 0x2000) == 8192 && typedText.length() > 0) {
            this.completeWord(true);
        } else if(SelectList.isConfirmKey(digits, keys) && (digits & 0x80) == 0) {
            if(typedText.length() > 0) {
                this.completeWord(true);
                // With 10 learned phrases already stored, the oldest learned one is dropped first,
                // even when the new text is already known.
                if(phrases.size() >= phraseCount + 10) {
                    phrases.removeElementAt(phraseCount);
                }

                if(!phrases.contains(typedText)) {
                    phrases.addElement(typedText);
                    int spot = 0;
                    int found;
                    // Words are cut at each space; the part after the last space is never learned.
                    // Example: "see you later" learns "see" and "you" but not "later".
                    for(found = this.typedText.indexOf(' '); found >= 0; found = this.typedText.indexOf(' ', spot)) {
                        if(words.size() >= wordCount + 15) {
                            words.removeElementAt(wordCount);
                        }

                        String word = this.typedText.substring(spot, found);
                        // One-letter words and duplicates are skipped; the word list keeps at most
                        // 15 learned entries, oldest dropped first.
                        if(word.length() > 1 && !words.contains(word))
                            words.addElement(word);

                        spot = found + 1;
                    }
                }

                // Record 7 carries open talk with a null name; record 8 carries a message
                // addressed to speaker.
                DataRecord send = new DataRecord(speaker == null ? (byte) 7 : (byte) 8);
                send.name = this.speaker;
                send.text = this.typedText;
                ConnectionOpener.send(send);
                // Open talk outside chat mode appears as the hero's label; an addressed message is
                // echoed in the timed message area for 5 seconds.
                if(speaker == null) {
                    if(!this.chatMode)
                        hero.setLabel(typedText);
                } else {
                    this.showMessage(speaker + ": " + typedText, 0, 5000);
                }

                // In chat mode the speaker is cleared after every send, so the next message is
                // open talk unless a new speaker is set.
                if(this.chatMode)
                    speaker = null;

                typedText = "";
            }

            // Outside chat mode a confirm closes the input; in chat mode it stays open for the
            // next message.
            if(!this.chatMode) {
                this.setTextMode(false, false);
            }

        }
    }

    /**
     * Refuses more characters only when the text is already longer than 60 outside chat mode; chat
     * mode has no length cap here.
     */
    public final boolean acceptsText() {
        if (!this.chatMode && typedText != null && typedText.length() > 60) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Backspace on an empty text removes the speaker prefix, turning an addressed message back
     * into open talk.
     */
    public final void onBackspace() {
        if(typedText != null && this.speaker != null && typedText.length() == 0 && speaker.length() > 0)
            this.speaker = null;

    }

    /**
     * Called with abort true when the input is cancelled, otherwise after each edit of typedText.
     */
    public final void onTextInput(boolean abort) {
        if(abort) {
            // In chat mode a cancel does not close input directly: it hides it and asks a confirm
            // (texts 113 and 112); handleMenuKey case 1 either reopens input or leaves chat mode.
            if(this.chatMode) {
                this.textMode = false;
                this.showConfirm(113, 112);
            } else {
                this.setTextMode(false, false);
            }
            attachToCanvas();
        } else {
            // Each edit refreshes the preview without applying it.
            this.completeWord(false);
            int pos;
            // Outside chat mode, "name:text" moves the part before the first colon into speaker.
            // pos > 0 needs a non-empty name and the second test needs text after the colon.
            // Example: "abc:hi" gives speaker "abc" and text "hi".
            if(!this.chatMode && (pos = typedText.indexOf(':')) > 0 && pos < typedText.length() - 1 && speaker == null) {
                speaker = typedText.substring(0, pos);
                typedText = typedText.substring(pos + 1);
            }
        }
    }

    /**
     * Draws the input line above frame 1463 and the softkey bar, with the speaker prefix, the grey
     * completion and the typed text, plus a cursor.
     */
    private void paintInput(Graphics g) {
        int h = BitmapFont.getLineSpacing() + 1;
        int y = 208 - ResourceManager.getFrameHeight(1463) - h - 9;
        String prefix = "";
        int width;
        // With a completion, its width is used alone, since it already starts with the typed text.
        if(this.preview.length() > 0) {
            width = BitmapFont.measureWidth(this.preview);
        } else {
            width = BitmapFont.measureWidth(this.typedText);
            if(this.speaker != null) {
                prefix = this.speaker + ": ";
                width += BitmapFont.measureWidth(prefix);
            }
        }
        int x = 5;
        // The field is 166 px wide starting at x 5; longer text is shifted left so its end stays
        // visible. Example: width 200 gives x = 5 - 34 = -29.
        if(width > 166) {
            x = 5 - (width - 166);
        }

        SelectList.drawBox(g, 0, y - 2, 176, h + 1, true);
        g.setClip(5, y, 166, h + 1);
        if(this.speaker != null) {
            BitmapFont.drawText(g, prefix, 1, x, y + 2);
            x += BitmapFont.measureWidth(prefix);
        }
        // The preview is drawn first and the typed text over it in style 0, so only the untyped
        // rest of the completion shows in style 1.
        if(this.preview.length() > 0) {
            BitmapFont.drawText(g, preview, 1, x, y + 2);
        }

        BitmapFont.drawText(g, this.typedText, 0, x, y + 2);
        BaseCanvas.resetClip(g);
        // The cursor goes one pixel after the typed text, not after the preview.
        int cx = x + BitmapFont.measureWidth(typedText) + 1;
        g.setColor(16777215);
        // blinking cursor
        if(BaseCanvas.currentTime / 500L % 2L == 1L) {
            g.drawLine(cx, y + 2, cx, y + 2 + BitmapFont.getBaseline());
        }
        // These icons make the left softkey act as back in handleMenuKey while input is shown.
        BaseCanvas.leftSoftKeyIcon = 1;
        BaseCanvas.rightSoftKeyIcon = 0;
    }

    /**
     * Draws the panel, then each visible actor within an 11 by 11 tile window around the hero,
     * then the hero on top, then the chat log overlay.
     */
    private void paintWorld(Graphics g) throws BattleException {
        paintMain(g);
        Enumeration e = this.actors.elements();
        while (e.hasMoreElements()) {
            MapActor actor = (MapActor)e.nextElement();
            // Phase 3 actors (hidden by hideActor) and frozen actors are not drawn at all.
            if(actor.phase != 3 && !actor.frozen) {
                if (actor.tilePos.tileX > hero.tilePos.tileX - 6 && actor.tilePos.tileX < hero.tilePos.tileX + 6) {
                    if (actor.tilePos.tileY > hero.tilePos.tileY - 6 && actor.tilePos.tileY < hero.tilePos.tileY + 6) {
                        // Actors within 2 tiles of the hero get their bars.
                        if (actor.tilePos.tileX >= hero.tilePos.tileX - 2 && actor.tilePos.tileX <= hero.tilePos.tileX + 2 && actor.tilePos.tileY >= hero.tilePos.tileY - 2 && actor.tilePos.tileY <= hero.tilePos.tileY + 2) {
                            this.paintBars(actor, g);
                        }

                        this.paintSprite(actor, g);
                    } else {
                        // Actors outside the window drop their label image; paintSprite does not
                        // run for them.
                        actor.releaseLabelImage();
                    }
                } else {
                    actor.releaseLabelImage();
                }
            }
        }
        // The hero is drawn last so no actor covers it.
        this.paintSprite(hero, g);
        paintLog(g);
    }

    /** Outside chat mode the log lines that advanceLog has not yet dropped are shown over the world. */
    private void paintLog(Graphics g) {
        if(textBox != null) {
            setupClip(g);
            textBox.paint(g);
        }
    }

    /**
     * Keeps the status panel in an off-screen image and copies it below barY each frame, redrawing
     * it only when the hashed hero values change.
     */
    private void paintMain(Graphics g) {
        int hash = 0;
        if(hero != null) {
            // The string joins name, level, hp, mp, both maxima and the two equipped items shown
            // on the panel, so a change to any of them changes the string and normally the hash.
            hash = (hero.nameText + hero.level + hero.hp + hero.mp + hero.stats[0] + hero.stats[1] + hero.equipped[3] + hero.equipped[5]).hashCode();
        }
        // the status panel is only redrawn when its contents change
        if(hash != lastHash) {
            lastHash = hash;
            if(buffer == null) {
                // The buffer is made once, at the panel height at that time. A later change of
                // barY does not resize it.
                buffer = Image.createImage(176, 208 - barY);
            }
            Graphics g2;
            (g2 = buffer.getGraphics()).setColor(0);
            // The whole buffer is cleared to black before the panel is drawn, since it is reused
            // across redraws.
            g2.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
            paintPanel(g2, barY);
        }
        // setupClip leaves the clip above barY, so it is reset before the panel is copied below
        // that line.
        BaseCanvas.resetClip(g);
        g.drawImage(buffer, 0, barY, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * scroll is subtracted from the panel's screen y. paintMain passes barY, so drawing into the
     * buffer starts at y 0.
     */
    private void paintPanel(Graphics g, int scroll) {
        paintFrame(g, scroll);
        // With scroll equal to barY the stats start 6 px into the buffer.
        paintStats(g, barY + 6 - scroll);
    }

    /**
     * The free width, after the softkey offsets, two 1486 widths, two gauge widths and the level
     * frame, is split into five equal gaps (inset) placed between the parts.
     */
    private void paintStats(Graphics g, int start) {
        int inset = (176 - 2 * getSoftKeyOffset() - ResourceManager.getFrameWidth(1486) * 2 - ResourceManager.getFrameWidth(1484)*2 - ResourceManager.getFrameWidth(1481)) / 5;
        int pos = getSoftKeyOffset() + ResourceManager.getFrameWidth(1486) + inset;
        // Frame 1486 is drawn twice at pos, once with true and once with false; the two equipped
        // icons below are centred at pos minus and plus half its width, forming a cell on each
        // side of pos.
        ResourceManager.drawFrame(g, 1486, true, pos, start);
        ResourceManager.drawFrame(g, 1486, false, pos, start);
        // equipped[3] goes in the left cell and equipped[5] in the right; an item whose type icon
        // is -1 has no icon.
        Item item = hero.equipped[3];
        if (item != null && Item.typeIcons[item.type] != -1) {
            int x = pos - ResourceManager.getFrameWidth(1486)/2 - ResourceManager.getFrameWidth(Item.typeIcons[item.type])/2;
            ResourceManager.drawFrame(g, Item.typeIcons[item.type], false, x, start + ResourceManager.getFrameHeight(1486)/2 - ResourceManager.getFrameHeight(Item.typeIcons[item.type])/2);
        }
        item = hero.equipped[5];
        if(item != null && Item.typeIcons[item.type] != -1) {
            int x = pos + (ResourceManager.getFrameWidth(1486)/2 - ResourceManager.getFrameWidth(Item.typeIcons[item.type])/2);
            ResourceManager.drawFrame(g, Item.typeIcons[item.type], false, x, start + ResourceManager.getFrameHeight(1486)/2 - ResourceManager.getFrameHeight(Item.typeIcons[item.type])/2);
        }
        // pos now moves past the item cells to the level frame, whose number is centred beneath
        // it.
        pos += ResourceManager.getFrameWidth(1486) + inset;
        ResourceManager.drawFrame(g, 1481, false, pos, start + 2);
        BitmapFont.drawText(g, "" + hero.level, 0, pos + ResourceManager.getFrameWidth(1481)/2 - BitmapFont.measureWidth("" + hero.level)/2, start + 2 + ResourceManager.getFrameHeight(1484));
        pos += ResourceManager.getFrameWidth(1481) + inset;
        ResourceManager.drawFrame(g, 1484, false, pos, start);
        // The clip shows the bottom share hp/max of the fill frame 1483. Example: fill height 20,
        // hp 15, max 30 gives a clip top 10 px above the gauge bottom, so half the fill shows.
        g.setClip(pos, start + ResourceManager.getFrameHeight(1484) - 1 - ResourceManager.getFrameHeight(1483) * hero.hp / hero.stats[0], pos + ResourceManager.getFrameWidth(1484), start + ResourceManager.getFrameHeight(1484));
        ResourceManager.drawFrame(g, 1483, false, pos + ResourceManager.getFrameWidth(1484)/2 - ResourceManager.getFrameWidth(1483)/2, start + ResourceManager.getFrameHeight(1484) - ResourceManager.getFrameHeight(1483) - 1);
        BaseCanvas.resetClip(g);
        BitmapFont.drawText(g, "" + hero.hp, 0, pos + ResourceManager.getFrameWidth(1484)/2 - BitmapFont.measureWidth("" + hero.hp)/2, start + 2 + ResourceManager.getFrameHeight(1484));
        pos += ResourceManager.getFrameWidth(1484) + inset;
        ResourceManager.drawFrame(g, 1484, false, pos, start);
        // The mana gauge is filled only when max mp is positive, which also keeps the division
        // below from using zero; otherwise "0" is printed under an empty gauge.
        if(hero.stats[1] > 0) {
            g.setClip(pos, start + ResourceManager.getFrameHeight(1484) - 1 - ResourceManager.getFrameHeight(1482) * hero.mp / hero.stats[1], pos + ResourceManager.getFrameWidth(1484), start + ResourceManager.getFrameHeight(1484));
            ResourceManager.drawFrame(g, 1482, false, pos + ResourceManager.getFrameWidth(1484)/2 - ResourceManager.getFrameWidth(1482)/2, start + ResourceManager.getFrameHeight(1484) - ResourceManager.getFrameHeight(1482) - 1);
            BaseCanvas.resetClip(g);
            BitmapFont.drawText(g, "" + hero.mp, 0, pos + ResourceManager.getFrameWidth(1484)/2 - BitmapFont.measureWidth("" + hero.mp)/2, start + 2 + ResourceManager.getFrameHeight(1484));
            return;
        }
        BitmapFont.drawText(g, "0", 0, pos + ResourceManager.getFrameWidth(1484)/2 - BitmapFont.measureWidth("0")/2, start + 2 + ResourceManager.getFrameHeight(1484));
    }

    /**
     * Draws the panel's box and background at barY minus scroll; paintMain passes scroll = barY so
     * they land at the top of the buffer.
     */
    private static void paintFrame(Graphics g, int scroll) {
        BaseCanvas.resetClip(g);
        SelectList.drawBox(g, 0, barY - scroll - 2, 177, 208 - barY - 1, false);
        BaseCanvas.fillBackground(g, barY - scroll, 208 - barY);
    }

    /**
     * Draws small vertical health and mana bars beside an actor, placed with the same screen
     * mapping as paintSprite.
     */
    private void paintBars(MapActor actor, Graphics g) throws BattleException {
        // Screen x is the actor's offset from the hero plus 88, half the 176 px width, so the hero
        // sits at the centre; y is raised 11 px.
        int drawX = -hero.pixelX + actor.pixelX + 88;
        int drawY = -hero.pixelY + actor.pixelY + 88 - 11;
        short hp;
        short mp;
        short maxHp;
        short maxMp;
        // The hero uses real values; non-solid actors are Route objects with percentages out of
        // 100; solid actors (Pursuer) always show full bars.
        if(actor == hero) {
            hp = hero.hp;
            mp = hero.mp;
            maxHp = hero.stats[0];
            maxMp = hero.stats[1];
        } else if(!actor.isSolid()) {
            maxMp = 100;
            maxHp = 100;
            hp = ((Route) actor).hpPercent;
            mp = ((Route) actor).mpPercent;
        } else {
            mp = 100;
            hp = 100;
            maxMp = 100;
            maxHp = 100;
        }
        setupClip(g);
        // Only the hero gets a mana bar, and only when its max mp is above zero.
        if(actor == hero && maxMp > 0) {
            g.setColor(0, 0, 0);
            g.drawRect(drawX + 13, drawY - 1, 4, 21);
            BaseCanvas.drawProgressBar(g, drawX + 14, drawY, 3, 20, mp, maxMp, 255, 8454143);
        }
        g.setColor(0, 0, 0);
        g.drawRect(drawX + 8, drawY - 1, 4, 21);
        BaseCanvas.drawProgressBar(g, drawX + 9, drawY, 3, 20, hp, maxHp, 32768, 13172680);
        BaseCanvas.resetClip(g);
    }

    /**
     * Same screen mapping as paintBars; the hero's level is passed to the actor's own draw.
     */
    private void paintSprite(MapActor actor, Graphics g) throws BattleException {
        int drawX = -hero.pixelX + actor.pixelX + 88;
        int drawY = -hero.pixelY + actor.pixelY + 88 - 11;
        setupClip(g);
        actor.draw(g, drawX, drawY, hero.level);
        BaseCanvas.resetClip(g);
    }

    /**
     * Each log line takes two text entries, prefix and message, so logEnd grows by 2 per line
     * and logStart points at the oldest prefix still shown.
     */
    private void addLine(String prefix, String message, int color) throws BattleException {
        if(textBox == null) {
            // The log area is the screen height minus the input line, frame 1463 and margins.
            textBox = new ListMenu(176, 208 - BitmapFont.getLineHeight() - 8 - ResourceManager.getFrameHeight(1463) - 5);
        }
        // Each new line is placed at the current bottom of the log's content.
        int y = textBox.getContentHeight();
        // Prefix at x 2 in style 1; the message follows 8 px after the prefix in the given color
        // style and is selected with a highlight.
        textBox.addText(logEnd, 2, y - 3, prefix, 1, true, -1, false);
        textBox.addText(logEnd + 1, 8 + BitmapFont.measureWidth(prefix), y - 3, message, color, true, 2, false);
        textBox.select(logEnd + 1, 3158064);
        logEnd += 2;
        // keep at most 24 lines in the log
        if(logEnd > logStart + 48) {
            textBox.removeByKey(logStart);
            textBox.removeByKey(logStart + 1);
            // Example: the 25th line makes logEnd 50, which is more than 0 + 48, so keys 0 and 1
            // go and logStart becomes 2.
            logStart += 2;
        }
    }

    /**
     * Sends record 21 on entering chat mode and 22 on leaving it, then switches the screen layout.
     */
    private void setChatMode(boolean on) throws BattleException {
        ConnectionOpener.send(new DataRecord(on ? (byte) 21 : (byte) 22));
        chatMode = on;
        if(on)
            setSpeaker(null);
        else
            setTextMode(false, false);
        // Entering opens the input with no speaker and stops any fading of the log.
        if(on) {
            logFadeTime = 0L;
            return;
        }
        // Leaving discards the whole log and starts the fade clock, so lines added afterwards are
        // shown over the world and later dropped by advanceLog.
        textBox = null;
        logEnd = 0;
        logStart = 0;
        logFadeTime = BaseCanvas.currentTime;
    }

    /**
     * Runs every 10th frame from periodicUpdate. After logFadeTime passes, it removes the oldest
     * line, at most one line per 5 seconds.
     */
    private void advanceLog() {
        if(logFadeTime > 0L && textBox != null && logStart < logEnd && BaseCanvas.currentTime > logFadeTime) {
            // The deadline moves on by 5000 ms from its previous value, not from the current time.
            logFadeTime += 5000L;
            textBox.removeByKey(logStart);
            textBox.removeByKey(logStart + 1);
            logStart += 2;
        }
    }

    /**
     * Pushes a dialog with its type code; when the stack is full the push is ignored and the
     * dialog never shows.
     */
    private void pushMenu(SelectList select, int type) {
        if(stackTop >= 10) {
            return;
        }
        stack[stackTop] = select;
        stackTypes[stackTop] = type;
        // A type 14 dialog hides the menu directly beneath it; popMenu and handleMenuKey case 14
        // make it visible again.
        if(type == 14 && stackTop - 1 >= 0 && stack[stackTop - 1] != null) {
            stack[stackTop - 1].visible = false;
        }

        stackTop++;
    }

    private void popMenu() throws BattleException {
        // Decrements first, so stackTypes[stackTop] below is the type of the menu being removed; a
        // caller must ensure a menu is open.
        stackTop--;
        // Closing a new-item card (15) shows hint 1, which showHint displays only if no menu
        // remains.
        if(stackTypes[stackTop] == 15) {
            showHint(1);
        }
        if(stackTypes[stackTop] == 14 && stackTop > 0) {
            stack[stackTop - 1].visible = true;
        }
        // Closing the trade list forgets its offers, so later offers start a new list.
        if(stackTypes[stackTop] == 9) {
            tradeList = null;
        }
        stack[stackTop] = null;
    }

    /**
     * Returns true when the key was used by the menu layer, false to let handleInput move the
     * hero.
     */
    private boolean handleMenuKey(int keys, int digits) throws BattleException {
        // Back is honoured only when the left softkey icon is 1; paintMenus sets it to -1 for
        // dialogs that must be closed by selecting a row.
        if(SelectList.isBackKey(digits, keys) && !this.chatMode) {
            if(BaseCanvas.leftSoftKeyIcon == 1) {
                if(keyLatch) {
                    return true;
                }
                keyLatch = true;
                // After popping, a slot grid (type 3) on top is popped and rebuilt, so its cells
                // show the current equipment.
                if(stackTop > 0) {
                    int prevType = stackTypes[stackTop - 1];
                    popMenu();
                    if (stackTop > 0 && stackTypes[stackTop - 1] == 3) {
                        popMenu();
                        showSlots();
                    }
                    // In a shop mode, backing out of anything but a confirm (1), notice (13) or
                    // detail (16) reopens the top-level shop menu, which also resets buy and sell
                    // mode.
                    if ((this.buyMode || this.sellMode) && prevType != 13 && prevType != 16 && prevType != 1) {
                        showShopMenu(shopId);
                    }
                } else {
                    // Back with no menu open asks the two-row confirm with texts 5 and 6.
                    showConfirm(5, 6);
                }
            }
            return true;
        }
        keyLatch = false;
        // With no menu open, key bit 0x8000 or digit bit 0x2 opens the main menu outside chat
        // mode; any other key falls through to walking.
        if (stackTop == 0) {
            if((keys & 0x8000) == 0 && (digits & 0x2) == 0 || this.chatMode) {
                return false;
            }
            SelectList mainMenu;
            (mainMenu = new SelectList(176, 208 - bottomBarHeight(), 16, true)).setMode((byte) 0);
            mainMenu.addText(ResourceManager.getText(8));
            mainMenu.addText(ResourceManager.getText(9));
            // Row order here must match case 0 of the switch below: slots, status, skills,
            // inventory, row 4, chat toggle, row 6.
            if (hero.promoted) {
                mainMenu.addText(ResourceManager.getText(10));
            } else {
                mainMenu.addText(ResourceManager.getText(130));
            }
            // The inventory row uses style 1 when there are no entries, and case 3 then shows text
            // 60 instead of the list.
            boolean hasItems = inventoryIds != null && inventoryIds.size() > 0;
            mainMenu.addEntry(ResourceManager.getText(59), hasItems ? 0 : 1);
            mainMenu.addText(ResourceManager.getText(135));
            mainMenu.addText(ResourceManager.getText(11));
            mainMenu.addText(ResourceManager.getText(13));
            // The menu is placed at x 17, bottom-aligned just above the softkey bar and never
            // above y 0.
            mainMenu.setPosition(17, Math.max(0, 208 - mainMenu.getBoxHeight() - bottomBarHeight() - 2));
            this.pushMenu(mainMenu, 0);
            return true;
        }
        // From here on a menu is open and every key goes to it, so the hero cannot walk while any
        // menu is open.
        SelectList select = stack[stackTop - 1];
        int type = stackTypes[stackTop - 1];
        // Types 15, 13, 10 and 14 are text cards, put in edit mode before their keys are handled.
        select.inEditMode = type == 15 || type == 13 || type == 10 || type == 14;
        boolean handled = select.handleKeys(digits, keys);
        int selected = select.selected;
        // When no row was chosen, only the skill list reacts, to digit keys; the key is consumed
        // in every case.
        if(!handled) {
            if(type == 7) {
                // number keys assign the highlighted skill to a hotkey
                for(int i = 0; i < 10; i++) {
                    // Pressed-key bits 4<<0 to 4<<9 stand for hotkeys 0-9. Skill kind + 11 is the
                    // id that gets assigned.
                    if((digits & 4 << i) != 0 && selected < hero.skills.size()) {
                        Location loc = (Location)hero.skills.elementAt(selected);
                        hero.assignHotkey((short)(loc.kind + 11), i);
                    }
                }
            }
            return true;
        }
        // A labelled break skips the popMenu after the inner switch, so rows that open a sub-menu
        // keep the main menu beneath them; rows 5 and 6 use a plain break and close it.
        menu: switch(type) {
            case 0:
                switch(selected) {
                    case 0:
                        showSlots();
                        break menu;
                    case 1:
                        showStatus(0);
                        break menu;
                    case 2: {
                        SelectList skillList = new SelectList(176, 208 - bottomBarHeight(), 6 + BitmapFont.measureWidth("9: "), true);
                        hero.listSkills(skillList, null);
                        showMenuFrame(skillList);
                        this.pushMenu(skillList, 7);
                        break menu;
                    }
                    case 3:
                        if(inventoryIds != null && inventoryIds.size() != 0) {
                            this.showItemList();
                            break menu;
                        }
                        this.showMessage(ResourceManager.getText(60), 13);
                        break menu;
                    // Row 4 only sets mapChanged, which makes paint show the map name again for 3
                    // seconds.
                    case 4:
                        map.mapChanged = true;
                        break menu;
                    // Toggling chat mode also closes the main menu through the plain break.
                    case 5:
                        this.setChatMode(!this.chatMode);
                        break;
                    case 6:
                        break;
                    default:
                        break menu;
                }
                this.popMenu();
                break;
            // Confirm rows: 0 is the disabled title, 1 is option2 and 2 is option1, as showConfirm
            // builds them.
            case 1:
                switch(selected) {
                    // Row 1 closes the confirm; in chat mode it reopens the input that onTextInput
                    // hid.
                    case 1:
                        this.popMenu();
                        if(chatMode) {
                            textMode = true;
                        }
                        break;
                    case 2: {
                        // In chat mode row 2 leaves chat mode, which is the cancel confirm from
                        // onTextInput.
                        if(chatMode) {
                            this.setChatMode(false);
                            this.popMenu();
                            break;
                        }
                        // A confirm with nothing beneath it (the back-key confirm) calls
                        // Audio.requestStart and stays open.
                        if(stackTop == 1) {
                            Audio.requestStart();
                            return true;
                        }
                        int prev;
                        // Otherwise the menu beneath decides the action: main menu calls
                        // Audio.requestStart, a shop list buys or sells its selected row, and an
                        // item action list sends record 13 for the selected item.
                        if((prev = stackTypes[stackTop - 2]) == 0) {
                            Audio.requestStart();
                        } else if(prev == 12) {
                            this.selectShopItem(stack[stackTop - 2].selected);
                        } else if(prev == 8) {
                            this.sendInteract();
                        }
                        this.popMenu();
                        // After the confirm closes, an action list lying on an item list (type 2)
                        // closes too, leaving the item list on top.
                        if(stackTop > 1 && stackTypes[stackTop - 2] == 2) {
                            this.popMenu();
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            // Item list row opens that item's action list; returns through the common true.
            case 2:
                this.showItemActions(selected);
                break;
            case 3:
                this.chooseOption(selected, 0);
                break;
            case 4:
                if(select.size() != 0) {
                    this.applyItem(selected);
                }
                break;
            // The status screen closes only when its last (back) row is chosen.
            case 5:
                if(stack[stackTop - 1].isLastIndex(selected)) {
                    this.popMenu();
                }
                break;
            case 6:
                this.popMenu();
                // A gain message over an item list also closes that list and opens a fresh one at
                // row 0, so it shows the updated items.
                if(stackTop > 0 && stackTypes[stackTop - 1] == 2) {
                    this.popMenu();
                    this.showItemMenu(0);
                }
                // The hint queued by removeItem is shown once the message closes.
                if(pendingHint) {
                    this.showHint(18);
                    pendingHint = false;
                }
                break;
            // Skill rows open their description card; the row after the skills closes the list.
            case 7:
                if(selected < hero.skills.size()) {
                    this.showCard((Location)hero.skills.elementAt(selected));
                    break;
                }
                this.popMenu();
                break;
            case 8:
                this.activateOption(selected);
                break;
            case 9:
                this.selectTrade(selected);
                break;
            // Inventory rows open a card of type 10 on top; the back row closes the list.
            case 11:
                if(selected < this.inventoryIds.size()) {
                    this.showInventoryItem(selected, 10);
                    break;
                }
                this.popMenu();
                break;
            case 12:
                this.onShopSelect(select);
                break;
            // A notice with another menu beneath stays open; a notice alone falls through and
            // closes like types 14 and 15.
            case 13:
                if(stackTop > 1) {
                    break;
                }
            case 14:
            case 15:
                // Closing an item-use card (14) makes the menu beneath visible again.
                if(type == 14 && stackTop - 2 >= 0 && stack[stackTop - 2] != null) {
                    stack[stackTop - 2].visible = true;
                }
                this.popMenu();
                break;
            // Detail rows: 2 buys or sells the row selected in the shop list beneath, 3 is the
            // extra row for type 4 items and sends a trade of the item's meta; any row closes the
            // detail.
            case 16:
                switch(selected) {
                    case 2:
                        this.selectShopItem(stack[stackTop - 2].selected);
                        break;
                    case 3: {
                        SelectList parent = stack[stackTop - 2];
                        Item item;
                        if(this.sellMode) {
                            item = hero.getListItem(parent.selected);
                        } else {
                            item = (Item)this.shopItems.elementAt(parent.selected);
                        }
                        if(item != null && item.meta != null) {
                            this.sendTrade(item.meta);
                        }
                        break;
                    }
                    default:
                        break;
                }
                this.popMenu();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Rows 0 to 2 are the disabled title (text 101), option2 and option1; the cursor starts on row
     * 1, option2, and handleMenuKey case 1 treats row 2 as the accept.
     */
    private void showConfirm(int option1, int option2) {
        SelectList confirm;
        (confirm = new SelectList(176, menuHeight(), 6, true)).selected = 1;
        confirm.addEntry(ResourceManager.getText(101), 1);
        confirm.addEntry(ResourceManager.getText(option2), 0);
        confirm.addEntry(ResourceManager.getText(option1), 0);
        confirm.centerItem(0);
        confirm.centerItem(1);
        confirm.centerItem(2);
        confirm.markDisabled(0);
        confirm.layout(176, 208, lineBoxHeight(), bottomBarHeight());
        pushMenu(confirm, 1);
    }

    /**
     * Two-argument overload for stacked dialogs; the three-argument showMessage calls are the
     * inherited timed message instead.
     */
    private synchronized void showMessage(String msg, int type) {
        if(msg == null || msg.length() == 0) {
            return;
        }
        SelectList select;
        // A message of the same type as the top menu joins that dialog as another line instead of
        // opening a new one.
        if(stackTop != 0 && stackTypes[stackTop - 1] == type) {
            select = stack[stackTop - 1];
            // A second notice (type 13) is dropped while one is showing, and a repeated line is
            // never added twice.
            if (type == 13) {
                return;
            }
            if(select.containsText(msg)) {
                return;
            }
        } else {
            // Type 6 lists pass false as the fourth constructor argument; every other type passes
            // true.
            if(type == 6) {
                select = new SelectList(176, 208, 6, false);
            } else {
                select = new SelectList(176, 208, 6, true);
            }
            pushMenu(select, type);
        }
        select.addText(msg);
        select.layout(176, 208, 0, bottomBarHeight());
    }

    /**
     * Pushes a one-entry notice (type 13) in style 2; empty or null text shows nothing.
     */
    private void showNotice(String message) throws BattleException {
        if(message == null || message.length() == 0) {
            return;
        }
        SelectList sl = new SelectList(176, 208 - bottomBarHeight() - lineBoxHeight(), 6, true);
        pushMenu(sl, 13);
        sl.addEntry(message, 2);
        sl.layout(176, 208, 0, bottomBarHeight());
    }

    /**
     * Card with the skill's name as a disabled, centred title and its formatted description
     * beneath, as a type 13 dialog.
     */
    private void showCard(Location loc) throws BattleException {
        SelectList sl = new SelectList(176, 208, 6, true);
        pushMenu(sl, 13);
        sl.addEntry(loc.name, 1);
        sl.markDisabled(0);
        sl.addText(formatCard(loc));
        sl.markDisabled(1);
        sl.centerItem(0);
        sl.layout(176, 208, 0, bottomBarHeight());
    }

    /**
     * Lays a list out above the softkey bar, leaving one line box for the scrolling help text.
     */
    private static void showMenuFrame(SelectList sl) {
        sl.layout(176, 208, lineBoxHeight(), bottomBarHeight());
    }

    /**
     * Lists the hero's items with money shown; index restores the cursor when the list is rebuilt
     * after a change.
     */
    private void showItemMenu(int index) throws BattleException {
        SelectList list;
        (list = new SelectList(176, menuHeight(), 6, true)).setShowMoney(true);
        list.selected = index;
        // The back row gets text 0 when items were listed and text 1 when the list is empty.
        if(hero.collectUsableItems(list, false))
            list.addText(ResourceManager.getText(0));
        else
            list.addText(ResourceManager.getText(1));
        showMenuFrame(list);
        pushMenu(list, 2);
    }

    /**
     * Builds the action list for the item in the given list row. First come give-to rows for nearby
     * actors, then use, equip or info rows depending on item type, then back. activateOption
     * depends on this row order.
     */
    private boolean showItemActions(int row) throws BattleException {
        this.selected = hero.getListItem(row);
        if(this.selected != null) {
            SelectList select = new SelectList(176, menuHeight(), 6, true);
            this.candidates = new Vector();
            this.selectedSlot = -1;
            Enumeration e = actors.elements();
            while (e.hasMoreElements()) {
                MapActor actor;
                // Give-to rows exist only for actors in phase 0 within 2 tiles that have no
                // highlight flags and are not solid.
                if((actor = (MapActor) e.nextElement()).phase != 0 || actor.tilePos.tileX > hero.tilePos.tileX + 2 || actor.tilePos.tileX < hero.tilePos.tileX - 2 || actor.tilePos.tileY > hero.tilePos.tileY + 2 || actor.tilePos.tileY < hero.tilePos.tileY - 2 || (actor.highlight != 0 || actor.isSolid())) {
                    continue;
                }
                select.addText(ResourceManager.getText(54) + actor.nameText);
                candidates.addElement(actor);
            }

            // Type 4 items get text 126 (sends a trade of meta) and, when usable, text 55 (record
            // 14); activateOption checks these rows by the same offsets.
            if(selected.type == 4) {
                select.addText(ResourceManager.getText(126));
                if (hero.canUseItem(selected)) {
                    select.addText(ResourceManager.getText(55));
                }
            } else if(selected.type == 8 && hero.canUseItem(selected)) {
                select.addText(ResourceManager.getText(56));
            } else {
                // For other types an equip row (text 117) appears when some slot 0-7 accepts the
                // item, and that slot is remembered in selectedSlot.
                if(hero.canUseItem(selected)) {
                    for(byte slot = 0; slot < 8; slot++) {
                        if(hero.canEquipInSlot(selected, slot)) {
                            select.addText(ResourceManager.getText(117));
                            selectedSlot = slot;
                            break;
                        }
                    }
                }
                select.addText(ResourceManager.getText(53));
                // Without an equip row the cursor starts on row 1.
                if(selectedSlot < 0) {
                    select.selected = 1;
                }
            }
            // The back row follows the type rows; a reason row after it explains why the item
            // cannot be used.
            select.addText(ResourceManager.getText(0));
            String s;
            if((s = hero.getUseBlockReason(selected)) != null) {
                select.addEntry(s, 1);
                // The reason row just added cannot be chosen.
                select.markDisabled(select.lastIndex());
            }

            showMenuFrame(select);
            pushMenu(select, 8);
        } else {
            // A row without an item closes the action layer, and a slot grid beneath is rebuilt to
            // show current equipment.
            popMenu();
            if (stackTypes[stackTop - 1] == 3) {
                popMenu();
                showSlots();
            }
        }
        return true;
    }

    /**
     * Record 23 carries the transaction's skill in variant and its level in flags.
     */
    private static void sendTrade(Transaction transaction) {
        DataRecord sendRecord;
        (sendRecord = new DataRecord((byte) 23)).variant = transaction.teachSkill;
        sendRecord.flags = transaction.teachLevel;
        ConnectionOpener.send(sendRecord);
    }

    /**
     * i is a row of the list from showItemActions. Rows below candidates.size() give the item to
     * that actor (record 12). Rows after that match the type-specific rows added there.
     */
    private void activateOption(int i) throws BattleException {
        // Give row: record 12 with the item id and the receiving actor's name.
        if(i < candidates.size()) {
            MapActor actor = (MapActor) candidates.elementAt(i);
            DataRecord sendRecord;
            (sendRecord = new DataRecord((byte)12)).itemId = selected.itemId;
            sendRecord.name = actor.nameText;
            ConnectionOpener.send(sendRecord);
        } else if(selected.type == 4) {
            // For type 4 items, row candidates.size() asks for the trade and the next row sends
            // record 14 when the hero can use the item.
            if(i == candidates.size()) {
                sendTrade(selected.meta);
            } else if(i == candidates.size() + 1 && hero.canUseItem(selected)) {
                DataRecord sendRecord;
                (sendRecord = new DataRecord((byte)14)).itemId = selected.itemId;
                ConnectionOpener.send(sendRecord);
            }
        } else if(i == candidates.size()) {
            // The first row after the give rows equips into selectedSlot when one was found, then
            // closes the action and item lists and reopens the item list at row 0.
            if(selected.type != 8) {
                if(selectedSlot >= 0) {
                    hero.equipItem(selectedSlot, selected);
                    popMenu();
                    popMenu();
                    showItemMenu(0);
                    return;
                }
                // Without a slot the same row asks confirm 53/118; accepting it sends record 13
                // through handleMenuKey case 1.
                showConfirm(53, 118);
                return;
            }
            // For type 8 items this row sends record 13 and applies the item's stats[0] and
            // stats[1] to hp and mp locally, capped at the maxima, then reports the status.
            this.sendInteract();
            // Example: hp 40 of 50 plus 25 gives 65, capped to 50.
            hero.hp += selected.stats[0];
            hero.mp += selected.stats[1];
            if(hero.hp > hero.stats[0]) {
                hero.hp = hero.stats[0];
            }
            if(hero.mp > hero.stats[1]) {
                hero.mp = hero.stats[1];
            }
            hero.sendStatus();
        } else if(selectedSlot >= 0 && i == candidates.size() + 1) {
            // With an equip row present, the row after it asks the same confirm.
            showConfirm(53, 118);
            return;
        }
        // Any other row, including back, closes the action list.
        popMenu();
    }

    /**
     * Record 13 carrying the selected item's id.
     */
    private void sendInteract() {
        DataRecord sendRecord;
        (sendRecord = new DataRecord((byte)13)).itemId = selected.itemId;
        ConnectionOpener.send(sendRecord);
    }

    /**
     * Builds the nine-cell equipment grid (type 3); paintMenuAt draws it as a 3 by 3 layout, not
     * as rows.
     */
    private void showSlots() throws BattleException {
        SelectList select;
        (select = new SelectList(176, 208, 0, true)).setMode((byte) 1);
        // Cells 0-7 are equipment slots and cell 8 is back; cell 0 always shows its own text 139
        // instead of an item name.
        for(int i = 0; i < 9; i++) {
            select.addText("");
            if(i == 8) {
                select.setLastText(ResourceManager.getText(0));
            } else if(hero.equipped[i] != null && hero.equipped[i].name != null && i != 0) {
                select.setLastText(hero.equipped[i].name);
            } else {
                select.setLastText(ResourceManager.getText(139 + i));
            }
        }
        showMenuFrame(select);
        pushMenu(select, 3);
    }

    /**
     * action is the grid cell: 0 opens the item list, 8 closes the grid, others list items for
     * that slot.
     */
    private boolean chooseOption(int action, int row) throws BattleException {
        if(action == 0) {
            showItemMenu(row);
        } else if(action != 8) {
            showSlotItems(action, row);
        } else {
            popMenu();
        }
        return true;
    }

    /**
     * Lists the items that fit slot, then text 3 and back; row restores the cursor.
     */
    private void showSlotItems(int slot, int row) throws BattleException {
        SelectList menu = new SelectList(176, 208 - bottomBarHeight() - lineBoxHeight(), 6, true);
        if(hero.collectItemsForSlot(menu, slot)) {
            // Items were collected but none is usable: the list is replaced by a single
            // non-selectable text 4, as when nothing was collected.
            if(!hero.hasUsableItemFor(slot)) {
                menu.clear();
                menu.selected = 1;
                menu.addEntry(ResourceManager.getText(4), 1);
                menu.selectable = false;
                showMenuFrame(menu);
                pushMenu(menu, 4);
                return;
            }
            // The cursor is restored before the two trailing rows are added.
            menu.selected = row;
            menu.addText(ResourceManager.getText(3));
            menu.addText(ResourceManager.getText(0));
        } else {
            menu.selected = 1;
            menu.addEntry(ResourceManager.getText(4), 1);
            menu.selectable = false;
        }

        showMenuFrame(menu);
        pushMenu(menu, 4);
    }

    /**
     * Uses the chosen row through hero.useListItem; a non-zero result updates the grid cell's text
     * in the slot grid beneath, and the list always closes.
     */
    private boolean applyItem(int row) throws BattleException {
        byte result;
        // The back row (last index) does nothing but close.
        if(!stack[stackTop - 1].isLastIndex(row) && (result = hero.useListItem(row, this)) != 0) {
            SelectList sl = stack[stackTop - 2];
            // The cell text falls back to the slot's own label, text 139 plus the slot index.
            String str = ResourceManager.getText(139 + sl.selected);
            if(result == 1) {
                str = hero.equipped[sl.selected].name;
                // When equipment fills the slot and slot 5 is now empty, cell 5 is reset to its
                // label text 144 (139 + 5).
                if(hero.equipped[sl.selected].isEquipment()) {
                    if(hero.equipped[5] == null) {
                        sl.setText(5, ResourceManager.getText(144));
                    } else if(hero.equipped[5].isQuestItem()) {
                        str = hero.equipped[sl.selected].name;
                    }
                }
            }
            sl.setText(sl.selected, str);
        }
        popMenu();
        return true;
    }

    /**
     * Builds the status list; pos restores the cursor.
     */
    private void showStatus(int pos) throws BattleException {
        SelectList sl;
        (sl = new SelectList(176, 208, 6, true)).selected = pos;
        sl.addEntry(ResourceManager.getText(27) + ": " + hero.hp + "/" + hero.stats[0], 0);
        sl.addEntry(ResourceManager.getText(28) + ": " + hero.mp + "/" + hero.stats[1], 0);
        int next;
        // Experience needed is 50 times the cube of the next level minus current experience.
        // Example: level 4 with 6000 experience needs 5*5*5*50 - 6000 = 250.
        long diff = (next = hero.level + 1) * next * next * 50 - hero.experience;
        int tilde;
        // When text 114 holds a '~', the last one is replaced by the next level number.
        if((tilde = ResourceManager.getText(114).lastIndexOf('~')) < 0) {
            sl.addEntry(ResourceManager.getText(114) + ": " + diff, 0);
        } else {
            sl.addEntry(ResourceManager.getText(114).substring(0, tilde) + (hero.level + 1) + ResourceManager.getText(114).substring(tilde + 1) + ": " + diff, 0);
        }
        int n = 0;
        // Stats 2-8 are mapped to stats indices through EventCommand.mapIndex, in the same way
        // as in the case 15 gain messages.
        for(int i = 2; i < 9; i++) {
            sl.addEntry(ResourceManager.getText(27 + i) + ": " + hero.stats[EventCommand.mapIndex(i)], 0);
        }

        int extra;
        // From level 5 on, a row shows unspent points as (level - 4 - rank)/(level - 4). Example:
        // level 7, rank 1 gives "2/3"; text 106 replaces 105 when skill 28 is known.
        if((extra = hero.level - 4) > 0) {
            int offset = 105;
            if(hero.findSkill(28) != null) {
                offset = 106;
            }
            sl.addEntry(ResourceManager.getText(offset) + ": " + (extra - hero.rank) + "/" + extra, 0);
            n = 1;
        }
        // setText(i, ...) gives the rows added above their help texts, in the same order.
        // paintMenus shows the selected row's text as the scrolling line.
        sl.setText(0, ResourceManager.getText(42));
        sl.setText(1, ResourceManager.getText(43));
        sl.setText(2, ResourceManager.getText(115));
        for(int i = 3; i < 10; i++) {
            sl.setText(i, ResourceManager.getText(i + 41));
        }
        // The back row is row 10, or row 11 when the points row exists.
        sl.addText(ResourceManager.getText(0));

        for(int i = 0; i < 11; i++) {
            sl.centerItem(i);
        }

        // The points row gets help text 107, and the back row, now row 11, is centred here since
        // the loop above stops at 10.
        if(n != 0) {
            sl.setText(10, ResourceManager.getText(107));
            sl.centerItem(11);
        }

        showMenuFrame(sl);
        pushMenu(sl, 5);
    }

    /**
     * Opens the top-level shop menu (buy, sell, back) as type 12; goods arrive later through event
     * 18.
     */
    private void showShopMenu(int id) throws BattleException {
        // A different shop id empties the goods, so goods of an earlier shop are not shown here.
        if(this.shopId != id) {
            this.shopId = id;
            this.shopItems.removeAllElements();
        }
        this.buyMode = false;
        sellMode = false;
        SelectList list;
        (list = new SelectList(176, 208, 6, true)).addText(ResourceManager.getText(40));
        list.addText(ResourceManager.getText(41));
        list.addText(ResourceManager.getText(0));
        list.layout(176, 208, lineBoxHeight(), bottomBarHeight());
        pushMenu(list, 12);
    }

    /**
     * Sends a buy of shopItems[row] (record 10, with the item's count) or a sell of one
     * unit of the list item (record 11). Other rows do nothing.
     */
    private void selectShopItem(int row) {
        DataRecord record;
        if(this.buyMode) {
            Item item = null;
            if(row < this.shopItems.size()) {
                item = (Item) shopItems.elementAt(row);
            }

            if(item != null) {
                (record = new DataRecord((byte) 10)).intValue = shopId;
                record.itemId = item.itemId;
                // The item's count is sent as a byte in flags.
                record.flags = (byte) item.count;
                ConnectionOpener.send(record);
            }
            return;
        }
        Item item;
        if(this.sellMode && (item = hero.getListItem(row)) != null) {
            (record = new DataRecord((byte) 11)).intValue = shopId;
            record.itemId = item.itemId;
            record.flags = 1;
            ConnectionOpener.send(record);
        }
    }

    /**
     * Refills the shop list with goods for sale. Style 2 means the hero cannot use the item, style
     * 1 means it costs more than the hero's gold.
     */
    private void updateBuyList(SelectList sl) throws BattleException {
        if(!this.buyMode) {
            return;
        }
        sl.clear();
        sl.setMode((byte) 3);
        sl.setShowMoney(true);
        // Rows follow shopItems order, so onShopSelect maps the selected row straight to
        // shopItems.
        for(int i = 0; i < this.shopItems.size(); i++) {
            Item item = (Item) this.shopItems.elementAt(i);
            int style = 0;
            // An unusable item is marked even when it is also too expensive; the cost check uses
            // price times count.
            if (!hero.canUseItem(item)) {
                style = 2;
            } else if(item.price * item.count > hero.gold) {
                style = 1;
            }
            sl.addEntry(item.getPriceLabel(), style);
            sl.setText(i, item.describeStats(hero.stats[3], false));
        }
        // With no goods the pending keys are cleared before the back row is added.
        if(shopItems.size() == 0) {
            clearKeys();
        }

        sl.addText(ResourceManager.getText(0));
        showMenuFrame(sl);
    }

    /**
     * Detail dialog for a shop item. actionTextId names the buy or sell action. Items of type 4 get
     * an extra row, and the menu type becomes 16 instead of 1.
     */
    private void showItemDetail(Item item, int actionTextId) {
        SelectList sl;
        (sl = new SelectList(176, menuHeight(), 6, true)).selected = 1;
        sl.addEntry(ResourceManager.getText(101), 1);
        sl.addEntry(ResourceManager.getText(104), 0);
        sl.addEntry(ResourceManager.getText(actionTextId), 0);
        String reason = hero.getUseBlockReason(item);
        int reasonRow = 3;
        int menuType = 1;
        // Type 4 items get an extra row 3 (text 131), which pushes the reason row to 4 and makes
        // the dialog type 16.
        if(item.type == 4) {
            sl.addEntry(ResourceManager.getText(131), 0);
            menuType = 16;
            reasonRow++;
        }
        // The reason row is disabled and centred, as is row 3.
        if(reason != null) {
            sl.addEntry(reason, 1);
            sl.markDisabled(reasonRow);
            sl.centerItem(3);
            sl.centerItem(reasonRow);
        }
        sl.markDisabled(0);
        sl.centerItem(0);
        sl.centerItem(1);
        sl.centerItem(2);
        sl.layout(176, 208, lineBoxHeight(), bottomBarHeight());
        pushMenu(sl, menuType);
    }

    /**
     * Handles a choice in the type 12 list, whose meaning depends on buyMode and sellMode.
     */
    private void onShopSelect(SelectList sl) throws BattleException {
        // Top level: row 0 turns this same list into the goods list, row 1 into the hero's items,
        // and any other row closes the shop.
        if(!sellMode && !buyMode) {
            if(sl.selected == 0) {
                buyMode = true;
                updateBuyList(sl);
                return;
            }
            if(sl.selected == 1) {
                sellMode = true;
                showSellMenu();
                return;
            }
            popMenu();
            return;
        }

        // A goods row opens the detail (text 102) when affordable, otherwise notice 61; the back
        // row beyond the goods reopens the top-level menu.
        if(buyMode) {
            Item item = null;
            if(sl.selected < shopItems.size()) {
                item = (Item) shopItems.elementAt(sl.selected);
            }
            if(item != null) {
                if(item.price * item.count > hero.gold) {
                    showMessage(ResourceManager.getText(61), 13);
                } else {
                    showItemDetail(item, 102);
                }
            } else {
                popMenu();
                showShopMenu(shopId);
            }
        }

        // An unusable type 8 item is sold at once without a detail dialog; other items get the
        // detail with text 103.
        if(sellMode) {
            Item item;
            if((item = hero.getListItem(sl.selected)) != null) {
                if(item.type == 8 && !hero.canUseItem(item)) {
                    selectShopItem(sl.selected);
                    return;
                }
                showItemDetail(item, 103);
                return;
            }
            popMenu();
            showShopMenu(shopId);
        }
    }

    /**
     * Refills the shop list with the hero's items for sale, but only while the shop list is the
     * top menu.
     */
    private void showSellMenu() throws BattleException {
        if(stackTop != 0 && stackTypes[stackTop - 1] == 12) {
            SelectList list = stack[stackTop - 1];
            // In sell mode the cursor is kept after a rebuild, so selling one unit leaves it on
            // the same row.
            int selected = this.sellMode ? list.selected : 0;
            list.clear();
            list.setMode((byte) 3);
            list.setShowMoney(true);
            if(hero.collectUsableItems(list, true)) {
                list.addText(ResourceManager.getText(0));
                list.selected = selected;
            } else {
                list.addText(ResourceManager.getText(1));
                // No sellable items: only text 1 is shown and nothing is selected.
                list.selected = -1;
            }
            showMenuFrame(list);
        }
    }

    /**
     * Accepts one incoming shop good and refreshes the goods list.
     */
    private void addShopGoods(Item item) throws BattleException {
        if(item == null) {
            return;
        }
        // Goods more than 3 levels above the hero are ignored, as are duplicate item ids.
        if(item.level > hero.level + 3) {
            return;
        }
        for(int i = 0; i < shopItems.size(); i++) {
            if(((Item) shopItems.elementAt(i)).itemId == item.itemId) {
                return;
            }
        }

        // Goods that arrive while the shop list is not the top menu are dropped, not stored.
        if(stackTop == 0 || stackTypes[stackTop - 1] != 12) {
            return;
        }
        SelectList sl = stack[stackTop - 1];
        shopItems.addElement(item);
        this.updateBuyList(sl);
    }

    /**
     * Appends one entry to all six inventory vectors, creating them on first use.
     */
    private void addInventoryItem(EventCommand data) throws BattleException {
        if(inventoryIds == null) {
            inventoryIds = new Vector();
            inventoryNames = new Vector();
            inventoryDescs = new Vector();
            inventoryInfo = new Vector();
            inventoryProgress = new Vector();
            inventoryGoals = new Vector();
        }
        // Progress is stored as a string and the goal as a string or null; a goal of 0 or less
        // means no "progress/goal" suffix is shown.
        inventoryIds.addElement(new Integer(data.targetId));
        inventoryNames.addElement(data.itemName);
        inventoryDescs.addElement(data.itemDesc);
        inventoryInfo.addElement(data.itemInfo);
        inventoryProgress.addElement(String.valueOf(data.progress));
        // Example: goal 5, progress 2 later shows as "name 2/5" in showItemList.
        if(data.goal > 0) {
            inventoryGoals.addElement(String.valueOf(data.goal));
        } else {
            inventoryGoals.addElement(null);
        }
        // enabled false queues the entry's card for display once no menu is open.
        if(!data.enabled) {
            newItemIndex = inventoryIds.size() - 1;
        }
        // Route actors whose typeId matches the event's typeId and that have an empty name are
        // marked with the "+" name.
        if(data.typeId > 0) {
            Enumeration e = actors.elements();
            while (e.hasMoreElements()) {
                Object x;
                if((x = e.nextElement()) instanceof Route && ((Route)x).typeId == data.typeId && ((Route)x).nameText.equals("")) {
                    ((Route)x).nameText = "+";
                }
            }
        }
    }

    /**
     * Linear search by id; -1 when absent or when no entry was ever added.
     */
    private int indexOfItem(int id) {
        if(inventoryIds == null) {
            return -1;
        }
        for(int i = 0; i < inventoryIds.size(); i++) {
            if(((Integer)inventoryIds.elementAt(i)).intValue() == id) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Updates one entry's progress and shows "info progress/goal" through the given screen for 3
     * seconds when it has a goal.
     */
    public final void updateItemState(int id, int count, BaseCanvas screen, int typeId) throws BattleException {
        awaitingReply = false;

        // A non-negative typeId clears the name of every Route with that typeId, including the "+"
        // set by addInventoryItem.
        if(typeId >= 0) {
            Enumeration e = actors.elements();
            while (e.hasMoreElements()) {
                Object x;
                if((x = e.nextElement()) instanceof Route && ((Route)x).typeId == typeId) {
                    ((Route)x).nameText = "";
                }
            }
        }
        int index;
        if((index = indexOfItem(id)) < 0) {
            return;
        }
        // An unknown id only clears awaitingReply and the Route names.
        inventoryProgress.setElementAt(String.valueOf(count), index);
        Object units;
        if((units = inventoryGoals.elementAt(index)) != null) {
            String label = (String)inventoryInfo.elementAt(index);
            screen.showMessage(label + " " + inventoryProgress.elementAt(index) + "/" + units, 0, 3000);
        }
    }

    /**
     * packed holds the item id in its low 16 bits and a count above them.
     */
    private void removeItem(int packed) {
        // Example: 0x50015 gives id 0x15 = 21 and count 5, which queues hint 18 below.
        int itemId = packed & 0xffff;
        int itemCount = packed >> 16;
        int index;
        if((index = this.indexOfItem(itemId)) < 0) {
            return;
        }

        inventoryIds.removeElementAt(index);
        inventoryNames.removeElementAt(index);
        inventoryInfo.removeElementAt(index);
        inventoryProgress.removeElementAt(index);
        inventoryGoals.removeElementAt(index);
        inventoryDescs.removeElementAt(index);
        // Only this id and count pair sets pendingHint.
        if(itemId == 21 && itemCount == 5) {
            pendingHint = true;
        }

    }

    /**
     * Lists each entry's name with "progress/goal" when it has a goal, then back; rows follow
     * vector order, as handleMenuKey case 11 expects.
     */
    private void showItemList() throws BattleException {
        SelectList list = new SelectList(176, 208 - bottomBarHeight(), 6, true);
        for(int i = 0; i < inventoryNames.size(); i++) {
            String text = (String)inventoryNames.elementAt(i);
            Object units;
            if((units = inventoryGoals.elementAt(i)) != null) {
                text = text + " " + inventoryProgress.elementAt(i) + "/" + units;
            }
            list.addText(text);
        }
        list.addText(ResourceManager.getText(0));
        list.layout(176, 208, 0, bottomBarHeight());
        pushMenu(list, 11);
    }

    /**
     * Card with the entry's name, description and optional progress line; type is 10 from the
     * inventory list or 15 for a new entry.
     */
    private void showInventoryItem(int index, int type) throws BattleException {
        SelectList sl;
        (sl = new SelectList(176, 208 - bottomBarHeight(), 6, false)).addEntry((String)inventoryNames.elementAt(index), 1);
        String desc;
        // A description whose first colon comes before index 2 loses everything up to two
        // characters past that colon; one with no colon is kept whole.
        if((desc = (String)inventoryDescs.elementAt(index)).indexOf(":") < 2 && desc.indexOf(":") >= 0) {
            // Example: "A: text" has its colon at index 1, so the description becomes "text";
            // "Abc: x" keeps its colon at index 3 and stays whole.
            desc = desc.substring(desc.indexOf(":") + 2);
        }
        sl.addText(desc);
        String units;
        if((units = (String)inventoryGoals.elementAt(index)) != null) {
            String text = (String)inventoryInfo.elementAt(index);
            sl.addEntry(text + " " + inventoryProgress.elementAt(index) + "/" + units, 1);
            sl.centerItem(2);
        }
        sl.centerItem(0);
        sl.layout(176, 208, 0, bottomBarHeight());
        pushMenu(sl, type);
    }

    /**
     * Shows the text of event 28 under the entry's name; unknown ids show nothing.
     */
    private void showItemUse(int id, String text) throws BattleException {
        int index;
        if((index = indexOfItem(id)) < 0) {
            return;
        }
        SelectList sl;
        (sl = new SelectList(176, 208 - bottomBarHeight(), 6, false)).addEntry((String)inventoryNames.elementAt(index), 1);
        sl.addText(text);
        sl.centerItem(0);
        sl.layout(176, 208, lineBoxHeight(), bottomBarHeight());
        // Type 14 hides the menu beneath until this card closes.
        pushMenu(sl, 14);
    }

    /**
     * Collects trade offers; the first offer is only stored and the second one opens the list.
     */
    private void addTradeOffer(Item item) throws BattleException {
        int i;
        if(tradeList == null) {
            tradeList = new Vector();
        } else {
            // An offer whose item id is already listed is ignored.
            for(i = 0; i < tradeList.size(); i++) {
                if(((Item)tradeList.elementAt(i)).itemId == item.itemId) {
                    return;
                }
            }
        }
        tradeList.addElement(item);
        SelectList sl = null;
        if(stackTop > 0 && stackTypes[stackTop - 1] == 9) {
            sl = stack[stackTop - 1];
        }
        // The list has a disabled title row 0, so offer i is row i + 1; it is pushed with visible
        // false.
        if(sl == null && tradeList.size() > 1) {
            SelectList list;
            (list = new SelectList(176, 208 - bottomBarHeight() - lineBoxHeight(), 6, true)).addEntry(ResourceManager.getText(62), 1);
            list.markDisabled(0);
            list.selected = 1;
            for(i = 0; i < tradeList.size(); i++) {
                Item item3 = (Item)tradeList.elementAt(i);
                list.addText(item3.getNameWithCount(false));
                list.setLastText(item3.describeStats(hero.stats[3], false));
            }

            list.centerItem(0);
            showMenuFrame(list);
            pushMenu(list, 9);
            // The list is invisible when pushed; handleMenuKey still sends keys to it as the top
            // menu.
            list.visible = false;
            return;
        }
        // With the list already open, later offers are appended as rows.
        if(sl != null) {
            sl.addText(item.getNameWithCount(false));
            sl.setLastText(item.describeStats(hero.stats[3], false));
        }
    }

    private void selectTrade(int idx) throws BattleException {
        // Row 0 is the title, so row idx maps to offer idx - 1.
        Item item = (Item)tradeList.elementAt(idx - 1);
        // The chosen item is kept so event 17 can equip it into empty slots.
        pendingItem = item;
        DataRecord sendRecord;
        (sendRecord = new DataRecord((byte)16)).itemId = item.itemId;
        sendRecord.intValue = pendingId;
        ConnectionOpener.send(sendRecord);
        popMenu();
    }

    /**
     * Keys 1-9 (digit bits 4<<1 to 4<<9) send emote "0"-"8". The set depends on emoteMode: ":)"
     * for 1, "->" otherwise. A key press closes the emote grid.
     */
    private void sendEmote(int digits) {
        int index = -1;
        for(int i = 1; i <= 9; i++) {
            if((digits & 4 << i) != 0) {
                index = i;
                break;
            }
        }
        // Without a digit from 1 to 9 the grid stays open and nothing is sent.
        if(index < 0) {
            return;
        }
        DataRecord record;
        (record = new DataRecord((byte) 7)).name = "";
        record.text = emoteMode == 1 ? ":)" : "->";
        record.text = record.text + (char)(48 + index - 1);
        hero.setLabel(record.text);
        ConnectionOpener.send(record);
        // A sent emote closes the grid.
        emoteMode = 0;
    }

    /**
     * 3x3 emote grid at 70,52 with 12 px spacing. emoteMode picks frames 44-52 or 53-61.
     */
    private void paintEmotes(Graphics g) {
        for(int i = 0; i < 9; i++) {
            int x = 70 + i % 3 * 12;
            int y = 52 + i / 3 * 12;
            int frame;
            if(emoteMode == 1) {
                frame = 44 + i;
            } else {
                frame = 53 + i;
            }
            ResourceManager.drawFrame(g, frame, false, x, y);
        }
    }

    /**
     * Shows each hint only once, as Hero.unlockFlag records, and only while no menu is open.
     * Returns whether it was shown.
     */
    public final boolean showHint(int id) {
        if(stackTop == 0 && hero.unlockFlag(id)) {
            // Hint 16 shows two hint lines, each prefixed by text 10 or 130, the same title as
            // main menu row 2.
            if(id == 16) {
                int title = hero.promoted ? 10 : 130;
                showMessage(ResourceManager.getText(title) + ResourceManager.getSectionLine("[HINTS]", id) + ResourceManager.getText(title) + ResourceManager.getSectionLine("[HINTS]", id + 1), 13);
            } else {
                showMessage(ResourceManager.getSectionLine("[HINTS]", id), 13);
            }
            return true;
        }
        return false;
    }

    /**
     * Level 3 with skill 28 shows hint 9; otherwise level 5 with skill 25 shows hint 10.
     */
    private void checkTips() throws BattleException {
        if(hero.level == 3 && hero.findSkill(28) != null) {
            showHint(9);
            return;
        }
        if(hero.level == 5 && hero.findSkill(25) != null) {
            showHint(10);
        }
    }

    /**
     * Runs once per active frame: emote grid, text input, menus and walking take the keys in that
     * order, and the first that uses them stops the rest.
     */
    private void handleInput() throws BattleException {
        // This clears the spinner flag after 3 s, while the paint check shows it only after
        // 400 ms.
        if(requestTime + 3000L < BaseCanvas.currentTime && awaitingReply) {
            awaitingReply = false;
        }
        // Both calls consume the pressed keys, so each press is handled once.
        int keys = takePressedKeys();
        int digits = takeDigitKeys();
        // A repeated key skips all key handling, but the hero still moves toward its target and a
        // pending interact is still checked.
        boolean free = !isRepeatedKey(keys, digits);
        boolean interact = false;
        MapActor target = null;
        int targetKey = 0;
        if(free) {
            // With the grid open, a digit or no key at all ends here; another key falls through to
            // walking.
            if(emoteMode > 0) {
                sendEmote(digits);
                if(digits != 0 || keys == 0) {
                    return;
                }
            } else {
                // While input is shown, every key goes to handleKey.
                if(textMode) {
                    handleKey(keys, digits);
                    return;
                }
                if(handleMenuKey(keys, digits)) {
                    return;
                }
                // Digit bit 4 opens the input for open talk.
                if((digits & 4) != 0) {
                    setSpeaker(null);
                }
            }
            // No walking during battle phase 2 or in chat mode.
            if(hero.phase != 2 && !chatMode) {
                short targetX = hero.targetTile.tileX;
                short targetY = hero.targetTile.tileY;
                // Steps are one tile from the hero's current tile; only the first of down, up,
                // left, right in that order counts.
                if((keys & 0x40) != 0) {
                    targetY = (short)(hero.tilePos.tileY + 1);
                } else if((keys & 2) != 0) {
                    targetY = (short)(hero.tilePos.tileY - 1);
                } else if((keys & 4) != 0) {
                    targetX = (short)(hero.tilePos.tileX - 1);
                } else if((keys & 0x20) != 0) {
                    targetX = (short)(hero.tilePos.tileX + 1);
                }
                // Digit bits 8 and 0x20 open the emote grid with set 1 or 3.
                if((digits & 8) != 0) {
                    emoteMode = 1;
                } else if((digits & 0x20) != 0) {
                    emoteMode = 3;
                }
                // The actor scan only runs when the step changes the target tile.
                if(targetX != hero.targetTile.tileX || targetY != hero.targetTile.tileY) {
                    boolean canMove = true;
                    Enumeration e = actors.keys();
                    while(e.hasMoreElements()) {
                        Object key = e.nextElement();
                        MapActor actor;
                        // Pixel distance divided by the tile size gives the tile distance.
                        int dx = Math.abs((actor = (MapActor)actors.get(key)).pixelX - hero.pixelX) / TileMapPathfinder.tileSize;
                        int dy = Math.abs(actor.pixelY - hero.pixelY) / TileMapPathfinder.tileSize;
                        if(dx < 5 && dy < 5) {
                            if(actor.isSolid()) {
                                showHint(2);
                            } else if(actor.highlight == 0 && actor.iconFlags == 0) {
                                if(dx < 2 && dy < 2) {
                                    showHint(8);
                                } else {
                                    showHint(7);
                                }
                            }
                        }
                        // An exit actor also catches steps off the map edge on its row or column,
                        // not just steps onto its own tile.
                        boolean exit = isExitAt(actor, targetX, targetY);
                        // Only actors on the target tile, or exits matching it, can block the
                        // step.
                        if((actor.tilePos.tileX != targetX || actor.tilePos.tileY != targetY) && !exit) {
                            continue;
                        }
                        // A solid actor on the target tile gets an attack attempt; it still blocks
                        // only if flagged or frozen.
                        if(actor.isSolid()) {
                            ((Pursuer)actor).tryAttack(targetX, targetY);
                        }
                        // Plain actors with no highlight, no icon flags and not frozen do not
                        // block.
                        if(actor.highlight == 0 && actor.iconFlags == 0 && !actor.frozen) {
                            continue;
                        }
                        // The first blocking actor stops the scan; one with highlight bit 8
                        // becomes the interaction target.
                        canMove = false;
                        if((actor.highlight & 8) != 0) {
                            interact = true;
                            target = actor;
                            targetKey = ((Integer)key).intValue();
                        }
                        break;
                    }
                    // The hero moves only when nothing blocked the target tile.
                    if(canMove) {
                        hero.tryMoveTo(targetX, targetY, map);
                    }
                }
                // The confirm key interacts with an actor on or next to the hero's tile.
                if(SelectList.isConfirmKey(digits, keys)) {
                    interact = true;
                }
                // Runs on every handled key outside battle and chat, with the actor found by the
                // step, if any.
                checkAlert(target);
            }
        }
        // Runs every frame, so a step started earlier keeps going without keys.
        hero.moveTowardTarget();
        if(interact) {
            MapActor fallback = null;
            // Without a step target, the hero's tile and neighbours are searched: a flagged actor
            // becomes the target (the last one found wins), a plain non-solid actor is a fallback.
            if(target == null) {
                Enumeration e = actors.keys();
                while(e.hasMoreElements()) {
                    Object key = e.nextElement();
                    MapActor actor;
                    // Actors not in phase 0, or not on or next to the hero's tile, are skipped.
                    if((actor = (MapActor)actors.get(key)).phase != 0 || !TilePoint.isSameTile(actor.tilePos, hero.tilePos) && !TilePoint.isNeighbor(actor.tilePos, hero.tilePos)) {
                        continue;
                    }
                    if(actor.highlight == 0 && actor.iconFlags == 0) {
                        if(target == null && !actor.isSolid()) {
                            fallback = actor;
                            targetKey = ((Integer)key).intValue();
                        }
                        continue;
                    }
                    target = actor;
                    targetKey = ((Integer)key).intValue();
                }
            }
            // Record 9 asks for interaction with the actor's key; highlight bit 1 also opens the
            // shop with that key as shop id.
            if(target != null) {
                DataRecord record;
                (record = new DataRecord((byte) 9)).intValue = targetKey;
                // pendingId remembers the actor for a later trade request. awaitingReply and
                // requestTime drive the waiting spinner in paint.
                pendingId = targetKey;
                awaitingReply = true;
                requestTime = System.currentTimeMillis();
                ConnectionOpener.send(record);
                // The shop opens at once, without waiting for a reply.
                if((target.highlight & 1) != 0) {
                    showShopMenu(targetKey);
                }
                return;
            }
            // With only a plain actor near, the input opens addressed to its name.
            if(fallback != null) {
                setSpeaker(fallback.nameText);
            }
        }
    }

    /**
     * True when an actor with highlight bit 8 sits on the row or column of a target just off the
     * map. Example: on a map 30 tiles wide, a step to x 30 on row 5 matches an exit at (x, 5).
     */
    private boolean isExitAt(MapActor actor, short x, short y) {
        // On map 60 a target at x 37 on the actor's row also counts as an exit.
        if((actor.highlight & 8) != 0 && (actor.tilePos.tileY == y && (x == -1 || x == TileMapPathfinder.getWidth() || x == 37 && TileMapPathfinder.loadedMapId == 60)
                || actor.tilePos.tileX == x && (y == -1 || y == TileMapPathfinder.getHeight()))) {
            return true;
        }
        return false;
    }

    /**
     * Sets map.alertPending when a named actor with a highlight other than 4 stands on or next
     * to the hero's tile. paint shows text 148 for it.
     */
    private void checkAlert(MapActor target) {
        boolean alert = false;
        // A non-null target leaves alert false, so nothing is set when a step already found an
        // actor.
        if(target == null) {
            Enumeration e = actors.keys();
            while(e.hasMoreElements()) {
                Object key = e.nextElement();
                MapActor actor;
                if((actor = (MapActor)actors.get(key)).phase == 0 && !actor.frozen && (TilePoint.isSameTile(actor.tilePos, hero.tilePos) || TilePoint.isNeighbor(actor.tilePos, hero.tilePos))
                        && (actor.highlight != 0 || actor.iconFlags != 0)) {
                    if(actor.highlight != 4 && !actor.nameText.equals("")) {
                        alert = true;
                    }
                    target = actor;
                }
            }
        }
        // Only a qualifying actor triggers the alert; the last one found is kept as target.
        if(target != null && alert) {
            map.alertPending = true;
        }
    }

    /**
     * Opens the input with an empty completion; a null name means open talk.
     */
    private void setSpeaker(String name) throws BattleException {
        setTextMode(true, false);
        preview = "";
        this.speaker = name;
    }

    /**
     * Draws one stacked menu plus extras for its type and returns the right softkey icon for it.
     */
    private int paintMenuAt(Graphics g, int index) throws BattleException {
        SelectList list = stack[index];
        // A notice under another menu is not drawn.
        if(stackTypes[index] == 13 && index < stackTop - 1) {
            return 0;
        }
        list.paint(g);
        switch(stackTypes[index]) {
            case 3: {
                // Grid background image 60 centred at 88, 104.
                ResourceManager.drawImage(g, 60, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                // Cell offsets from the list origin for cells 0-8; the middle column sits 5 px
                // higher in the top row and 5 px lower in the bottom row.
                byte[] offsetsX = {13, 51, 92, 13, 51, 92, 13, 51, 92};
                byte[] offsetsY = {11, 6, 11, 52, 52, 52, 93, 98, 93};
                boolean blocked = hero.isInventoryEmpty();
                int cursor = list.selected;
                for(int i = 0; i < 9; i++) {
                    int x = list.x + offsetsX[i];
                    int y = list.y + offsetsY[i];
                    boolean occupied = i < 8 && hero.equipped[i] != null;
                    // Cell 0 is enabled unless blocked. Other cells are enabled when filled or
                    // when hasAnyUsable allows them.
                    boolean enabled = i == 0 && !blocked || occupied || hero.hasAnyUsable(i, false);
                    // The cursor frame wins over the enabled or disabled frame for its cell.
                    if(i == cursor) {
                        ResourceManager.drawFrame(g, 1476, false, x, y);
                    } else if(enabled) {
                        ResourceManager.drawFrame(g, 1477, false, x, y);
                    } else {
                        ResourceManager.drawFrame(g, 1496, false, x, y);
                    }
                    // Icons are drawn for cell 0, the back cell 8 and filled slots, centred in the
                    // 1476 frame.
                    if(i == 0 || i == 8 || occupied) {
                        ResourceManager.drawFrame(g, iconIds[i], false, x + (ResourceManager.getFrameWidth(1476) - ResourceManager.getFrameWidth(iconIds[i])) / 2,
                                y + (ResourceManager.getFrameHeight(1476) - ResourceManager.getFrameHeight(iconIds[i])) / 2);
                    }
                }
                break;
            }
            // An empty slot item list hides the right softkey.
            case 4:
                if(list.size() == 0) {
                    return -1;
                }
                break;
            // The status screen shows the right softkey only on its back row.
            case 5:
                if(stack[stackTop - 1].isLastIndex(stack[stackTop - 1].selected)) {
                    return 0;
                }
                return -1;
            case 7:
                hero.drawHotkeys(g, list, null);
                break;
            case 10:
                return -1;
            case 13:
                if(stackTop == 1) {
                    return 0;
                }
                return -1;
            default:
                break;
        }
        return 0;
    }

    /**
     * Draws the world, then exactly one overlay: text input, emote grid, or the menu stack.
     */
    private void paintMenus(Graphics g) throws BattleException {
        paintWorld(g);
        // The text input replaces menus and sets its own softkeys.
        if(textMode) {
            paintInput(g);
            return;
        }
        if(emoteMode > 0) {
            paintEmotes(g);
            BaseCanvas.leftSoftKeyIcon = -1;
            BaseCanvas.rightSoftKeyIcon = -1;
            return;
        }
        // With no menu open, a queued new-entry card is opened here.
        if(stackTop == 0) {
            // The card opens during paint, so it appears one frame after the stack empties.
            if(newItemIndex >= 0) {
                showInventoryItem(newItemIndex, 15);
                newItemIndex = -1;
            }
            BaseCanvas.rightSoftKeyIcon = 2;
            BaseCanvas.leftSoftKeyIcon = 1;
            return;
        }
        // The bottom menu is always drawn and the top one too; menus in between are not drawn.
        BaseCanvas.rightSoftKeyIcon = paintMenuAt(g, 0);
        if(stackTop > 1) {
            BaseCanvas.rightSoftKeyIcon = paintMenuAt(g, stackTop - 1);
        }
        String status;
        // The selected row's help text replaces the map hint and scrolls along the bottom.
        if((status = stack[stackTop - 1].getSelectedText()) != null) {
            hint = null;
        }
        drawScrollingText(g, status);
        int type;
        // A lone notice and types 15, 6 and 14 hide the left softkey, so handleMenuKey ignores
        // back and a row must be chosen.
        if((type = stackTypes[stackTop - 1]) == 13 && stackTop == 1 || type == 15 || type == 6 || type == 14) {
            BaseCanvas.leftSoftKeyIcon = -1;
            return;
        }
        BaseCanvas.leftSoftKeyIcon = 1;
    }

    /**
     * The first call after barY is set to -1 works out the panel top as 208 minus the softkey
     * bar. World drawing is clipped above it.
     */
    private static void setupClip(Graphics g) {
        if(barY == -1) {
            barY = 208;
            barY -= bottomBarHeight();
        }
        g.setClip(0, 0, 176, barY);
    }

    /**
     * Consumes expired messages, then draws the world view or the chat screen, or a loading screen
     * until content is ready.
     */
    public final void paint(Graphics g) throws BattleException {
        expireMessages();
        // Nothing but the loading screen during battle (an opponent exists), while resources load,
        // or before the first stats event.
        if(getOpponent() == null && ResourceManager.getProgress() >= 100 && ready) {
            if(!chatMode) {
                updateCamera();
                setupClip(g);
                map.renderer.paint(g);
                super.paint(g);
                // A map change shows the map name for 3 seconds; the alert text waits until that
                // time is over.
                if(map.mapChanged) {
                    hint = map.mapName;
                    hintEnd = BaseCanvas.currentTime + 3000L;
                    mapNameEnd = hintEnd;
                    map.mapChanged = false;
                } else if(map.alertPending && BaseCanvas.currentTime > mapNameEnd) {
                    // The alert text lasts 500 ms and is set at most once per alertPending.
                    hint = ResourceManager.getText(148);
                    hintEnd = BaseCanvas.currentTime + 500L;
                    map.alertPending = false;
                }
                map.renderer.drawSprites(g);
                super.drawMessage(g);
                // The spinner appears only after a request has waited more than 400 ms.
                if(awaitingReply && requestTime + 400L < BaseCanvas.currentTime) {
                    BaseCanvas.drawLoadingScreen(g);
                }
                // Menus are painted after the world and sprites, so they cover both.
                paintMenus(g);
                if(hint != null) {
                    drawScrollingText(g, hint);
                }
            } else {
                // Chat mode fills the whole 176 by 208 screen and draws the log instead of the
                // world.
                g.setColor(3158064);
                g.fillRect(0, 0, 176, 208);
                if(textBox != null) {
                    // scroll arrows for the chat log
                    g.setColor(textBox.canScroll(false) ? 4034812 : 3158064);
                    int size = BitmapFont.getLineHeight() / 2;
                    int x = 88 - size / 4 + 1;
                    int y = 201 - size;
                    g.fillTriangle(x, y, x - size, y, x - size / 2, y + size);
                    g.setColor(textBox.canScroll(true) && textBox.getItemOffset(1) < 0 ? 4034812 : 3158064);
                    x += 2;
                    g.fillTriangle(x, y, x - size / 2, y + size, x + size / 2, y + size);
                    // The log is clipped above the input line and frame 1463.
                    g.setClip(0, 0, 176, 208 - BitmapFont.getBaseline() - 8 - ResourceManager.getFrameHeight(1463) - 5);
                    textBox.paint(g);
                    BaseCanvas.resetClip(g);
                }
                // Only a confirm (type 1) is drawn in chat mode, with the left softkey hidden.
                if(chatMode && stackTop > 0 && stackTypes[stackTop - 1] == 1) {
                    stack[stackTop - 1].paint(g);
                    BaseCanvas.leftSoftKeyIcon = -1;
                    BaseCanvas.rightSoftKeyIcon = 0;
                }
                if(textMode) {
                    paintInput(g);
                }
                super.drawMessage(g);
            }
            paintSoftkeys(g);
            // The loading flag is cleared after the first full frame.
            if(BaseCanvas.loading) {
                BaseCanvas.loading = false;
            }
            return;
        }
        // Reached while not ready, in battle or still loading.
        BaseCanvas.drawLoadingScreen(g);
    }

    /**
     * Keys, visibility and hints run only when active; fading and actor movement run on every
     * call.
     */
    public final void update(boolean active) throws BattleException {
        if(active) {
            handleInput();
            // Every 5th frame the depth-sorted visible set is rebuilt and hint 0 is tried.
            if(super.frameCount % 5 == 0) {
                updateVisible();
                showHint(0);
            }
            super.update();
        }
        // Every 10th frame the log fade advances.
        if(super.frameCount % 10 == 0) {
            periodicUpdate();
        }
        // Actors keep moving even when inactive, but Pursuer updates need active.
        updateActors(active);
    }

    private void periodicUpdate() throws BattleException {
        advanceLog();
    }

    /**
     * Creates an actor for event 3 unless its id exists, in which case only a hidden Pursuer is
     * reset.
     */
    private void addActor(EventCommand event) throws BattleException {
        int id = event.intValue;
        long battleData = event.packedValue;
        short x = event.tileX;
        short y = event.tileY;
        TilePoint pos = new TilePoint(x, y);
        Integer key = new Integer(id);
        // A kind 1 actor in phase 3, hidden by event 7, is reset; other duplicates are ignored.
        if(actors.containsKey(key)) {
            Pursuer player;
            if(event.actorKind == 1 && (player = (Pursuer)actors.get(key)).phase == 3) {
                player.reset();
                return;
            }
            return;
        }
        // New actors are refused once the table holds more than 200.
        if(actors.size() > 200) {
            return;
        }
        MapActor actor;
        // Kind 3 builds a plain MapActor, kind 1 a Pursuer, and any other kind a Route; kind 2
        // Routes also get highlight bit 4.
        if(event.actorKind != 1) {
            if(event.actorKind == 3) {
                actor = new MapActor(pos.getPixelX(), pos.getPixelY(), event.baseIndex);
            } else {
                actor = new Route(pos.getPixelX(), pos.getPixelY(), event);
                if(event.actorKind == 2) {
                    actor.highlight |= 4;
                    actor.refreshState();
                }
            }
        } else {
            actor = new Pursuer(id, pos.getPixelX(), pos.getPixelY(), event, map, hero, EventCommand.defaultShorts());
        }
        actor.nameText = event.internalName;
        actors.put(new Integer(id), actor);
        // -1 means no battle link.
        if(battleData != -1L) {
            linkBattle(actor, battleData);
        }
    }

    private MapActor findActor(int id) {
        Object o;
        if((o = actors.get(new Integer(id))) == null) {
            return null;
        }
        return (MapActor)o;
    }

    /**
     * Links actor to every actor with the same battle frame and the opposite solidity, in both
     * directions.
     */
    private void linkBattle(MapActor actor, long data) throws BattleException {
        // The frame is bits 32 to 55 of data. Example: 0x0000000500000000 gives frame 5.
        actor.frame = (int)(data >> 32 & 0xffffffL);
        boolean solid = actor.isSolid();
        Enumeration e = actors.elements();
        while(e.hasMoreElements()) {
            MapActor other = (MapActor)e.nextElement();
            // The actor matches its own frame too, but its solidity equals its own, so it is never
            // linked to itself.
            if((int)(data >> 32 & 0xffffffL) == other.frame) {
                if(!solid && other.isSolid()) {
                    actor.follow(other, data);
                    other.follow(actor, data);
                    continue;
                }
                if(solid && !other.isSolid()) {
                    actor.follow(other, data);
                    other.follow(actor, data);
                }
            }
        }
    }

    /**
     * Rebuilds the background's visible set from depth layers, keeping actors within range pixels
     * of the hero.
     */
    private void updateVisible() {
        Vector[] layers = new Vector[20];
        sortByDepth(layers);
        // Layer 9 holds actors level with the hero, so the hero goes there.
        if(layers[9] == null) {
            layers[9] = new Vector();
        }
        layers[9].addElement(hero);
        // range is half of the larger of 176 and barY, plus 16. Example: barY 180 gives 180 / 2 +
        // 16 = 106.
        int range = (176 >= barY ? 176 : barY) / 2 + 16;
        for(int i = 0; i < 20; i++) {
            if(layers[i] != null) {
                int size = layers[i].size();
                while(size > 0) {
                    size--;
                    MapActor actor;
                    if((actor = (MapActor)layers[i].elementAt(size)).pixelX - hero.pixelX < range && actor.pixelX - hero.pixelX > -range
                            && actor.pixelY - hero.pixelY < range && actor.pixelY - hero.pixelY > -range) {
                        // Actors are inserted at index 0 while layers are walked upward, so higher
                        // layers end up nearer the front.
                        super.background.insert(actor, 0);
                        continue;
                    }
                    // Out-of-range actors are removed from the background.
                    super.background.remove(actor);
                }
            }
        }
    }

    /**
     * Sorts actors with a sprite into 20 depth layers by vertical offset from the hero.
     */
    private void sortByDepth(Vector[] layers) {
        Enumeration e = actors.elements();
        while(e.hasMoreElements()) {
            MapActor actor;
            if((actor = (MapActor)e.nextElement()) != null && actor.spriteId >= 0) {
                // Five pixels per layer, centred on 9. Example: 30 px below the hero gives 15; 60
                // px above gives -3, raised to 1 for a named actor.
                int depth = (actor.pixelY - hero.pixelY) / 5 + 9;
                // Unnamed actors always go in layer 0; named ones use 1 to 19.
                if(actor.nameText != null && actor.nameText.length() != 0) {
                    if(depth < 1) {
                        depth = 1;
                    }
                } else {
                    depth = 0;
                }
                if(depth > 19) {
                    depth = 19;
                }
                if(layers[depth] == null) {
                    layers[depth] = new Vector();
                }
                layers[depth].addElement(actor);
            }
        }
    }

    private void moveActor(int id, short x, short y) {
        MapActor actor;
        if((actor = findActor(id)) == null) {
            return;
        }
        actor.tryMoveTo(x, y, map);
    }

    /**
     * Drops the label image, takes the actor out of the background and deletes its id; unknown ids
     * do nothing.
     */
    private void removeActor(int id) {
        MapActor actor;
        if((actor = findActor(id)) == null) {
            return;
        }
        actor.releaseLabelImage();
        super.background.remove(actor);
        actors.remove(new Integer(id));
    }

    /**
     * Applies one incoming event by its type code; cases that find no actor fall out of the switch
     * and do nothing more.
     */
    public final void handleEvent(EventCommand event) throws BattleException {
        switch(event.type) {
            // Event 3 adds an actor and event 4 starts it walking to a tile.
            case 3:
                addActor(event);
                return;
            case 4:
                moveActor(event.intValue, event.tileX, event.tileY);
                return;
            // Events 5 and 33 remove an actor and end any wait.
            case 5:
            case 33:
                awaitingReply = false;
                removeActor(event.intValue);
                return;
            // Solid actors are kept hidden and others removed; see hideActor.
            case 7:
                hideActor(event.intValue);
                return;
            case 8: {
                MapActor actor;
                if((actor = findActor(event.intValue)) != null) {
                    linkBattle(actor, event.packedValue);
                    return;
                }
                break;
            }
            // An actor in phase 1 or 2 returns to phase 0.
            case 9: {
                MapActor actor;
                if((actor = findActor(event.intValue)) != null && (actor.phase == 2 || actor.phase == 1)) {
                    actor.phase = 0;
                    return;
                }
                break;
            }
            // The label text is translated first, so "|" and "^" show their texts.
            case 11: {
                MapActor actor;
                if((actor = findActor(event.intValue)) != null) {
                    translateText(event);
                    actor.setLabel(event.text);
                    showHint(7);
                    return;
                }
                break;
            }
            case 12:
                showMessage(event.name + ": " + event.text, 0, 5000);
                showHint(8);
                return;
            // Item received: added to the hero; the flag passed is whether stackTop is negative.
            case 13:
                awaitingReply = false;
                hero.addItem(event.spec, stackTop < 0);
                // enabled false announces the item with text 36, adds the count when above 1, and
                // keeps it in pendingItem.
                if(!event.enabled) {
                    showHint(3);
                    String s = ResourceManager.getText(36) + event.spec.name;
                    if(event.spec.count > 1) {
                        s = s + " (" + event.spec.count + ")";
                    }
                    showMessage(s, 6);
                    pendingItem = event.spec;
                }
                // In sell mode the sell list is rebuilt, keeping the cursor.
                if(sellMode) {
                    showSellMenu();
                    return;
                }
                break;
            // Item consumed: the list it was used from is rebuilt at the same row.
            case 14: {
                awaitingReply = false;
                hero.consumeItem(event.itemId, event.itemCount, event.enabled);
                if(sellMode) {
                    showSellMenu();
                }
                // Applies when the top menu is an item list or a slot item list over the slot
                // grid.
                if(stackTop > 1 && (stackTypes[stackTop - 1] == 2 || stackTypes[stackTop - 2] == 3)) {
                    int row = stack[stackTop - 1].selected;
                    popMenu();
                    if(stackTypes[stackTop - 1] == 3) {
                        // A slot's list (4) is built again for the grid cell it came from.
                        chooseOption(stackTypes[stackTop] == 4 ? stack[stackTop - 1].selected : 0, row);
                    } else {
                        showItemMenu(row);
                    }
                    // Row 22712 style highlights the restored row; the caller has just pushed the
                    // rebuilt list.
                    stack[stackTop - 1].selectRow(row, 22712);
                    return;
                }
                break;
            }
            // Stats for the hero or a solid actor; either way the screen becomes ready.
            case 15:
                if(hero.id == event.intValue) {
                    short[] oldStats = hero.stats;
                    hero.recalculateStats(event.values);
                    // Gain messages use text 27 + i and the mapped stat index, and list only
                    // increases.
                    if(oldStats[2] >= -100) {
                        for(int i = 0; i < 9; i++) {
                            int gain;
                            if((gain = hero.stats[EventCommand.mapIndex(i)] - oldStats[EventCommand.mapIndex(i)]) > 0) {
                                showMessage(ResourceManager.getText(27 + i) + " +" + gain, 6);
                            }
                        }
                    }
                } else {
                    MapActor actor;
                    if((actor = findActor(event.intValue)) != null && actor.isSolid()) {
                        ((Pursuer)actor).baseStats = event.values;
                    }
                }
                // Any event 15, even for another actor, sets ready.
                ready = true;
                return;
            case 16: {
                MapActor actor;
                if((actor = findActor(event.intValue)) != null) {
                    actor.level = event.newLevel;
                    return;
                }
                break;
            }
            // enabled false handles a level up with text 57/58 and tips, or an experience gain
            // with text 39 and the difference.
            case 17:
                if(!event.enabled) {
                    if(event.newLevel > hero.level) {
                        hero.resetStats(event.newLevel);
                        showMessage(ResourceManager.getText(57) + event.newLevel + ResourceManager.getText(58), 6);
                        checkTips();
                    } else if(event.amount > hero.experience) {
                        showMessage(ResourceManager.getText(39) + (event.amount - hero.experience), 6);
                    }
                    // Each empty slot 1-7 gets pendingItem, which is then cleared.
                    for(int i = 1; i < 8; i++) {
                        if(hero.equipped[i] == null) {
                            hero.equipItem(i, pendingItem);
                        }
                    }
                    pendingItem = null;
                }
                // Experience and rank are always set, whatever enabled is.
                hero.experience = event.amount;
                hero.rank = event.rank;
                return;
            case 18:
                addShopGoods(event.spec);
                return;
            case 19:
                awaitingReply = false;
                return;
            // Event 20 text becomes a notice only when no menu is open.
            case 20:
                awaitingReply = false;
                if(stackTop == 0) {
                    showMessage(event.text, 13);
                    return;
                }
                break;
            // enabled false reports a gold increase with text 38 unless selling.
            case 21:
                if(!event.enabled) {
                    String s = null;
                    // Example: gold 100 rising to 130 shows text 38 followed by 30.
                    if(event.counter > hero.gold && !sellMode) {
                        s = ResourceManager.getText(38) + (event.counter - hero.gold);
                    }
                    if(s != null) {
                        showMessage(s, 6);
                    }
                }
                hero.gold = event.counter;
                // With no menu open there is no list to rebuild.
                if(stackTop > 0) {
                    updateBuyList(stack[stackTop - 1]);
                }
                return;
            // A new skill is added; enabled false announces it and shows hint 11 for active
            // skills.
            case 22:
                hero.addSkill(event.pattern);
                if(!event.enabled) {
                    showMessage(ResourceManager.getText(66) + event.pattern.name, 6);
                    if(event.pattern.active) {
                        showHint(11);
                        return;
                    }
                }
                break;
            case 23: {
                MapActor actor;
                if((actor = findActor(event.intValue)) != null) {
                    actor.iconFlags = event.iconFlags;
                    return;
                }
                break;
            }
            // Events 24 and 26 add and remove inventory entries; 26 passes the packed id and
            // count.
            case 24:
                awaitingReply = false;
                addInventoryItem(event);
                return;
            case 26:
                awaitingReply = false;
                removeItem(event.targetId);
                return;
            // Route health and mana percentages, used by paintBars.
            case 27: {
                MapActor actor;
                if((actor = findActor(event.intValue)) != null && !actor.isSolid()) {
                    Route route;
                    (route = (Route)actor).hpPercent = event.newHpPercent;
                    route.mpPercent = event.newMpPercent;
                    return;
                }
                break;
            }
            case 28:
                awaitingReply = false;
                showItemUse(event.targetId, event.text);
                return;
            case 29:
                awaitingReply = false;
                addTradeOffer(event.spec);
                return;
            // Map change: ignored for the loaded map id, otherwise a new map is built and the
            // respawn code below runs with the new map.
            case 32:
                if(event.mapId == TileMapPathfinder.loadedMapId) {
                    return;
                }
                awaitingReply = false;
                clearKeys();
                // map is replaced before falling through to case 30, so the respawn uses the
                // new map.
                map = null;
                // The variant cache is cleared before the new map is built.
                ResourceManager.clearVariantCache();
                map = new TileMapPathfinder(event.mapId, event.text);
                // a map change continues with a respawn
            case 30: {
                // Tile centres, 16 px tiles. Example: tile (3, 4) gives (56, 72).
                int x = event.tileX * 16 + 8;
                int y = event.tileY * 16 + 8;
                hero.placeAt(x, y);
                hero.phase = 0;
                hero.setAnimState((byte) 1);
                // Only a respawn (30), not a map change, restores half of each maximum plus one.
                // Example: max hp 50 gives 26; max mp 0 stays 0.
                if(event.type == 30) {
                    hero.hp = (short)(hero.stats[0] / 2 + 1);
                    hero.mp = hero.stats[1] == 0 ? (short) 0 : (short)(hero.stats[1] / 2 + 1);
                    hero.sendStatus();
                    // When hint 6 was shown already, text 63 is shown instead.
                    if(!showHint(6)) {
                        showMessage(ResourceManager.getText(63), 13);
                    }
                }
                // All actors are dropped; they come back through later add events.
                Enumeration e = this.actors.elements();
                while(e.hasMoreElements()) {
                    MapActor actor;
                    (actor = (MapActor)e.nextElement()).releaseLabelImage();
                    super.background.remove(actor);
                }
                this.actors.clear();
                return;
            }
            case 31:
                hero.applySaveBlob(event.data);
                return;
            // Restores the hero and forgets all menus by setting the count to 0.
            case 34:
                hero.restore();
                stackTop = 0;
                break;
            case 40: {
                // A "|" line from the hero itself is not added to the log.
                if(event.name.equals(hero.nameText) && event.text.equals("|")) {
                    break;
                }
                int style = translateText(event);
                addLine(event.name, event.text, style);
                return;
            }
            // Event 44 notice is text, text 129, a number, then text 100.
            case 43:
                showNotice(event.text);
                return;
            case 44: {
                showNotice(event.text + ResourceManager.getText(129) + event.extraShort + ResourceManager.getText(100));
                return;
            }
            case 45:
                showCard(event.pattern);
                return;
            default:
                break;
        }
    }

    // replaces the "|" and "^" markers with their texts and returns the text style
    private static int translateText(EventCommand event) {
        // Returns 1 for the two markers and 0 for ordinary text, which addLine uses as the color
        // style.
        int style = 1;
        if(event.text.equals("|")) {
            event.text = ResourceManager.getText(168);
        } else if(event.text.equals("^")) {
            event.text = ResourceManager.getText(169);
        } else {
            style = 0;
        }
        return style;
    }

    /**
     * Solid actors stay in the table in phase 3 and invisible, so addActor can reset them; others
     * are removed.
     */
    private void hideActor(int id) {
        MapActor actor;
        if((actor = findActor(id)) == null) {
            return;
        }
        if(actor.isSolid()) {
            actor.phase = 3;
            actor.visible = false;
            return;
        }
        removeActor(id);
    }

    /**
     * Updates Pursuers when active, applies the pendingHint hiding, moves every actor and
     * regenerates the hero.
     */
    private void updateActors(boolean active) throws BattleException {
        int players = 0;
        Enumeration e = actors.elements();
        while(e.hasMoreElements()) {
            MapActor actor = (MapActor)e.nextElement();
            if(active && actor.isSolid()) {
                players++;
                Pursuer player = (Pursuer)actor;
                // spread the player updates over eight frames
                if((super.frameCount & 7) == (players & 7) || player.chasing) {
                    player.update();
                }
            }
            // While pendingHint is set, actors of typeId 317 are hidden.
            if(pendingHint && actor.typeId == 317) {
                actor.visible = false;
            }
            actor.moveTowardTarget();
        }
        // Runs on every call, active or not.
        hero.regenerate();
    }

    /**
     * Sets the view so the hero sits 88 px from the left and 96 px from the top.
     */
    private void updateCamera() {
        super.background.setOrigin(hero.pixelX - 88, hero.pixelY - 8 - 88);
        map.renderer.setPosition(hero.pixelX - 88, hero.pixelY - 8 - 88);
    }

    /**
     * Null unless the hero is in battle phase 2.
     */
    public static Pursuer getOpponent() {
        if(hero.phase != 2) {
            return null;
        }
        return hero.opponent;
    }

    /**
     * Ends a battle view: actors re-enter their animation states, the hero's phase follows result,
     * and the map view is rebuilt.
     */
    public final void onLevelEnd(int result) throws BattleException {
        // Each actor's animation state is set again to its current value.
        Enumeration e = actors.elements();
        while(e.hasMoreElements()) {
            MapActor actor;
            (actor = (MapActor)e.nextElement()).setAnimState(actor.animState);
        }
        // Every result but 1 returns the hero to phase 0.
        if(result != 1) {
            hero.phase = 0;
            hero.setAnimState((byte) 1);
        }
        // Result 3 sets the opponent to phase 3 with animation 6 and unlinks its frame, then frees
        // other Routes in phase 2 sharing the hero's frame.
        if(result == 3) {
            MapActor opponent;
            (opponent = hero.opponent).phase = 3;
            opponent.setAnimState((byte) 6);
            opponent.frame = -1;
            Enumeration e2 = actors.elements();
            while(e2.hasMoreElements()) {
                MapActor actor;
                MapActor mob;
                if(!(actor = (MapActor)e2.nextElement()).isSolid() && actor != hero && !actor.frozen && (mob = (Route)actor).phase == 2
                        && mob.frame == hero.frame) {
                    mob.phase = 0;
                }
            }
            // Hints 4, 5 and 16 follow low hp, low mp when promoted, and an active skill.
            if(hero.hp <= hero.stats[0] / 2) {
                showHint(4);
            }
            if(hero.mp < hero.stats[1] / 2 && hero.promoted) {
                showHint(5);
            }
            if(hero.hasActiveSkill()) {
                showHint(16);
            }
            checkTips();
        } else if(result == 1) {
            // Result 1 sets the hero to phase 3 with animation 6.
            hero.phase = 3;
            hero.setAnimState((byte) 6);
        }
        // Frame -1 clears the hero's battle link.
        hero.frame = -1;
        super.attachToCanvas();
        // onHide dropped the renderer, so a new one is made; barY -1 makes setupClip recompute the
        // panel top.
        map.renderer = new TileMapRenderer();
        barY = -1;
        showLoadingText();
    }

    /**
     * Drops the renderer, label images and sprite sequences; outside chat mode the menus are
     * cleared too.
     */
    public final void onHide() {
        map.renderer = null;
        Enumeration e = actors.elements();
        while(e.hasMoreElements()) {
            MapActor actor = (MapActor)e.nextElement();
            actor.releaseLabelImage();
            actor.setSequence(-1);
        }
        // In chat mode the menu stack survives hiding.
        if(!chatMode) {
            for(int i = 0; i < stackTop; i++) {
                stack[i] = null;
            }
            stackTop = 0;
        }
        super.onHide();
    }

    // expands the "~" placeholders of a skill description
    private static String formatCard(Location loc) {
        // Placeholders: ~1 is x, ~2 is y, ~m maxY, ~c minY scaled, ~s range scaled, and ~t before
        // a code forces scaling; other codes print 0.
        String text = loc.label;
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < text.length(); i++) {
            char c;
            if((c = text.charAt(i)) != '~') {
                sb.append(c);
            } else {
                // Scaled values are multiplied by 100 and formatted by SelectList.formatCount.
                // Example: "~t1" with x 3 formats 300.
                boolean scale = false;
                if((c = text.charAt(++i)) == 't') {
                    scale = true;
                    c = text.charAt(++i);
                }
                short stat = 0;
                switch(c) {
                    case '1':
                        stat = loc.x;
                        break;
                    case '2':
                        stat = loc.y;
                        break;
                    case 'm':
                        stat = loc.maxY;
                        break;
                    case 'c':
                        stat = loc.minY;
                        scale = true;
                        break;
                    case 's':
                        stat = loc.range;
                        scale = true;
                        break;
                    default:
                        break;
                }
                if(scale) {
                    sb.append(SelectList.formatCount(stat * 100));
                } else {
                    sb.append(stat);
                }
            }
        }
        return sb.toString();
    }

    /**
     * One text line plus 4 px, used for the scrolling help line under menus.
     */
    private static int lineBoxHeight() {
        return BitmapFont.getLineHeight() + 4;
    }

    /**
     * Softkey bar height plus 5 px.
     */
    private static int bottomBarHeight() {
        return 5 + BaseCanvas.getBarHeight();
    }

    /**
     * Menu height that leaves room for the softkey bar and the help line.
     */
    private static int menuHeight() {
        return 208 - bottomBarHeight() - lineBoxHeight();
    }
}
