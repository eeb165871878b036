/*
 * Runs the menu screen of a MIDP game canvas in three phases chosen by the static introStartTime
 * and splashStartTime stamps: a timed intro while resources load, a splash image, and then a
 * numbered state machine (1 start, 2 main menu, 3 slot picker, 4 name entry, 5 password entry, 6
 * login wait, 7 open update link, 8 message list, 9 quit, 10 exit confirmation). update() reads
 * keys each frame and changes state, and then calls enterState when the state differs from the one
 * at frame start; enterState rebuilds the ListMenu or SelectList and the soft-key labels for the
 * new state. paint() draws what the current state and the two stamps select. showDialog and
 * handleEvent let network events break into any state with a message that later returns to a
 * chosen state. Background music is a single looping MIDI Player that playMusic creates and
 * closes.
 */
package unnamed;

import game.EntisAge;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MainMenuScreen extends BaseCanvas {
   /**
    * 0 until the first menu-phase update starts the intro, then the start time in milliseconds
    * while the intro runs, and -1 once loading has finished.
    */
   public static long introStartTime = 0;
   /**
    * 0 until loading finishes, then the splash start time while the splash shows, and -1 once the
    * splash has been left for the menu; onHide, onShow and showDialog test for -1.
    */
   public static long splashStartTime = 0;
   /**
    * Current state number. Assigning it alone changes nothing on screen; update calls enterState
    * at the end of the frame when it differs from previousState.
    */
   private int state = 0;
   /**
    * State that closing a message (state 8 with the back key) switches to.
    */
   private int returnState;
   /**
    * State at the start of the current update frame; enterState case 4 reads it to decide whether
    * the name form must be rebuilt.
    */
   private int previousState;
   /**
    * Highlighted row of menuPanel: 0 to 5 on the main menu, 1 or 2 on the exit confirmation.
    */
   private int cursorIndex;
   /**
    * True when name entry was reached through the slot picker; it selects record type 18 and the
    * slot variant in submitLogin.
    */
   private boolean isNewCharacter;
   private String nameInput = "";
   private String passwordInput = "";
   /**
    * Created on first use in enterState and reused for the main menu, name and password form and
    * exit confirmation.
    */
   private ListMenu menuPanel = null;
   /**
    * Text ids of the soft-key labels; -1 hides that key.
    */
   private int rightSoftKeyText;
   private int leftSoftKeyText;
   /**
    * Name and password read from Hero on entering state 4, kept so the stored password can be put
    * back when the typed name matches the saved one.
    */
   private String savedName;
   private String storedPassword;
   private SelectList scrollList = null;
   /**
    * Element 0 is the title (null for none); the other elements are body lines, and a leading '*'
    * selects the other font.
    */
   private String[] messageLines;
   /**
    * Used only by the fallback drawing path in drawMessageList when scrollList is null.
    */
   private int scrollOffset;
   private int visibleLineCount;
   /**
    * Four sprites, one per slot; set to null wherever they must be rebuilt with fresh animations
    * on the next updateSlots.
    */
   private AnimatedSprite[] characterSlots;
   /**
    * The three slot arrays are indexed by slot 0..3: slotTables[slot] goes with
    * slotNormalAnims[slot] or slotSelectedAnims[slot] to the sprite setup and setAnimation.
    */
   private int[] slotTables = new int[]{13, 44, 22, 3};
   private int[] slotNormalAnims = new int[]{4, 4, 4, 4};
   private int[] slotSelectedAnims = new int[]{14, 14, 11, 11};
   public boolean isBottomRow;
   public boolean isRightColumn;
   /**
    * Slot whose sprite currently plays its selected animation; -1 until the slot picker first
    * highlights one. It is kept when characterSlots is dropped, so rebuilt sprites start with that
    * slot selected.
    */
   private int activeSlot = -1;
   /**
    * Static, so only one dialog can be pending at a time. Later showDialog calls are ignored until
    * the message state is closed by the back key.
    */
   private static boolean dialogActive = false;
   /**
    * Set when the first-run notice is shown; it changes the message's right soft-key text and is
    * cleared when the main menu next updates.
    */
   private static boolean isFirstRunNotice = false;
   /**
    * Enables the link handling of state 8 while the credits are on screen.
    */
   private boolean creditsShown;
   /**
    * Link carried by event type 35; it is read only after the update dialog has been closed and
    * state 7 runs.
    */
   private String updateUrl;
   /**
    * Time the last login request was sent; state 6 shows a timeout message 30000 ms after it.
    */
   public long lastRequestTime;
   /**
    * Stops submitLogin from sending twice while waiting; cleared before each new login attempt and
    * by showDialog.
    */
   private boolean requestPending = false;
   /**
    * Only 0 or 1. 0 means music on, since every start call passes soundSetting == 0.
    */
   private int soundSetting;
   /**
    * Set by onShow so the next menu-phase update restarts the music instead of doing it from the
    * platform callback.
    */
   private boolean musicRestartPending = false;
   private Player bgmPlayer;

   public MainMenuScreen(MainCanvas ctx) throws BattleException {
      super(ctx);
   }

   public final void attachToCanvas() {
      super.attachToCanvas();
      // State 1 makes the first menu-phase update run the first-run check before the main menu
      // appears.
      this.state = 1;
      this.soundSetting = Hero.loadSoundSetting();
   }

   /**
    * Switches to a message (state 8) with text 2 as the title, followed by the given title and
    * message as body lines. It also resets the connection so a later login starts fresh. When a
    * dialog is already pending the call does nothing, so the first message wins.
    */
   public final void showDialog(String title, String message, int returnTo) {
      if(!dialogActive) {
         dialogActive = true;
         this.state = 8;
         // Dropping the sprites makes the slot picker rebuild them when it is shown again.
         this.characterSlots = null;
         this.messageLines = new String[]{ResourceManager.getText(2), title, message};
         // splashStartTime becomes -1 only after the splash has been left for the menu.
         if(returnTo < 0 || returnTo == 9) {
            // Worked case: during loading splashStartTime is still 0, so a returnTo of 9 stays 9
            // and closing the message quits; once the menu is reached it is -1 and the message
            // returns to the main menu (2) instead.
            if(splashStartTime < 0L) {
               returnTo = 2;
            } else {
               returnTo = 9;
            }
         }

         Audio.sessionStarted = false;
         ConnectionOpener.closeConnection();
         // Clearing the flag lets the next login attempt call submitLogin's send again.
         this.requestPending = false;
         ConnectionOpener.openConnection();
         ResourceManager.reconnecting = false;
         this.returnState = returnTo;

         try {
            // enterState builds the scroll list for the message. If it throws, the state has still
            // become 8 and the flag stays set.
            this.enterState(this.state);
         } catch (BattleException e) {
            ;
         }
      }

   }

   /**
    * Type 6 starts the game session with music off. Types 0, 1 and 37 show the event's own name
    * and text and return to name entry. Types 35, 50, 41 and 42 show fixed texts, and every other
    * type is ignored; null is ignored too.
    */
   public final void handleEvent(EventCommand event) throws BattleException {
      if(event != null) {
         if(event.type == 6) {
            this.playMusic(false);
            EntisAge.instance.engine.startSession(event);
         } else if(event.type != 1 && event.type != 0 && event.type != 37) {
            if(event.type == 35) {
               this.showDialog(ResourceManager.getText(81), ResourceManager.getText(82), 7);
               // Stored after the dialog opens, but it is used only when state 7 runs, after the
               // back key has closed the dialog.
               this.updateUrl = event.text;
            } else if(event.type == 50) {
               // Clears the stored name and password as well as the fields, so the form comes back
               // empty.
               Hero.saveNameAndPassword("", "");
               this.nameInput = "";
               this.passwordInput = "";
               this.showDialog(ResourceManager.getText(170), ResourceManager.getText(171), 4);
            } else if(event.type == 41) {
               this.showDialog(ResourceManager.getText(79), ResourceManager.getText(127), 2);
            } else if(event.type == 42) {
               this.showDialog(ResourceManager.getText(79), ResourceManager.getText(128), 2);
            }
         } else {
            this.showDialog(event.name, event.text, 4);
         }
      }

   }

   /**
    * Reached through state 7 after the update dialog. The app quits only if the platform request
    * did not throw; otherwise the link is shown in a message that returns to the menu.
    */
   private void openUpdateLink() {
      try {
         EntisAge.instance.platformRequest(this.updateUrl);
         // Reached only when platformRequest returned without throwing.
         EntisAge.quit();
      } catch (ConnectionNotFoundException e) {
         this.showDialog(ResourceManager.getText(81), this.updateUrl, 2);
      }
   }

   /**
    * While loading, a light background with a centred image and a progress bar; during the splash,
    * a full-screen image; afterwards, the view for the current state. State 9 draws nothing.
    */
   public final void paint(Graphics g) throws BattleException {
      if(!dialogActive && introStartTime > 0L) {
         g.setColor(16777215);
         g.fillRect(0, 0, 176, 208);
         ResourceManager.drawImage(g, 68, 88, 79, Graphics.HCENTER | Graphics.VCENTER);
         // Scales the loader's percentage to the 88-pixel bar: 50 gives 44 pixels, 100 fills it.
         int progressWidth = ResourceManager.getProgress() * 88 / 100;
         // Places the bar from the heights of images 1 and 68, measured up from the bottom edge at
         // 208, so it sits below the centred logo.
         int barTop = 208 - ResourceManager.getImageHeight(1) / 2 - (208 - ResourceManager.getImageHeight(68)) / 4 - 5;
         g.setColor(148866);
         g.drawRect(44, barTop, 88, 5);
         g.fillRect(44, barTop, progressWidth, 5);
         drawBusyIndicator(g);
      } else if(!dialogActive && splashStartTime > 0L) {
         ResourceManager.drawImage(g, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
         drawBusyIndicator(g);
      } else if(this.state != 9) {
         if(!ResourceManager.reconnecting && (this.state != 8 || this.state != 6)) {
            // The main menu, slot picker, name and password form and exit confirmation also get
            // the decorative frame from drawFrame over the background.
            if(this.state != 2 && this.state != 10 && this.state != 4 && this.state != 5 && this.state != 3) {
               drawBackground(g);
            } else {
               drawBackground(g);
               this.drawFrame(g);
            }
         }

         // States 1 and 7 draw only the background, because they last just one update frame.
         switch(this.state) {
         case 2:
         case 10:
            this.drawPanel(g);
            this.drawSoftKeys(g);
            break;
         case 3:
            this.drawSlots(g);
            this.drawSoftKeys(g);
            break;
         case 4:
         case 5:
            this.drawNameEntry(g);
            this.drawSoftKeys(g);
            break;
         case 6:
            drawLoadingScreen(g);
            this.drawSoftKeys(g);
            break;
         case 8:
            this.drawMessageList(g);
            this.drawSoftKeys(g);
         }

      }
   }

   private void drawFrame(Graphics g) throws BattleException {
      ResourceManager.drawImage(g, 62, 0, 0, Graphics.TOP | Graphics.LEFT);
      // Image 62 is drawn at the left edge and again at x 88 through drawImageMode, so the two
      // copies cover both halves of the 176-pixel width.
      ResourceManager.drawImageMode(g, 62, 88, 0, true);
      // Image 67 appears only on the main menu.
      if(this.state == 2) {
         ResourceManager.drawImage(g, 67, 88, 45, Graphics.BOTTOM | Graphics.HCENTER);
      }

   }

   private void drawSoftKeys(Graphics g) {
      if(this.leftSoftKeyText != -1) {
         // Left soft key is two mirrored halves of frame 1507, with the label of text
         // leftSoftKeyText centred over them. -1 hides it.
         ResourceManager.drawFrame(g, 1507, false, 0, 208 - ResourceManager.getFrameHeight(1507));
         ResourceManager.drawFrame(g, 1507, true, ResourceManager.getFrameWidth(1507) << 1, 208 - ResourceManager.getFrameHeight(1507));
         // Worked example: with a frame 30 wide and a label 40 wide, x = 30 - 20 = 10, so the
         // label centres on x 30, where the two 30-pixel halves meet.
         BitmapFont.drawTextAt(g, toUpper(ResourceManager.getText(this.leftSoftKeyText)), 1, 0, ResourceManager.getFrameWidth(1507) - (BitmapFont.measureWidthInFont(toUpper(ResourceManager.getText(this.leftSoftKeyText)), 1) >> 1), 208 - ResourceManager.getFrameHeight(1507));
      }

      // Right soft key uses text rightSoftKeyText the same way, and -1 hides the key.
      if(this.rightSoftKeyText != -1) {
         // The right key spans from 176 minus two frame widths to the right edge, and its label
         // centres one frame width in from that edge.
         ResourceManager.drawFrame(g, 1507, false, 176 - (ResourceManager.getFrameWidth(1507) << 1), 208 - ResourceManager.getFrameHeight(1507));
         ResourceManager.drawFrame(g, 1507, true, 176, 208 - ResourceManager.getFrameHeight(1507));
         BitmapFont.drawTextAt(g, toUpper(ResourceManager.getText(this.rightSoftKeyText)), 1, 0, 176 - ResourceManager.getFrameWidth(1507) - (BitmapFont.measureWidthInFont(toUpper(ResourceManager.getText(this.rightSoftKeyText)), 1) >> 1), 208 - ResourceManager.getFrameHeight(1507));
      }

   }

   /**
    * Builds the view of newState: menu rows, soft keys, music and, for states 6 and 8, the login
    * request or the message list. Callers change state first and then call this. It ends by
    * positioning menuPanel above the bottom frame.
    */
   private void enterState(int newState) throws BattleException {
      if(this.menuPanel == null) {
         // Sized to the 176 x 208 screen that every coordinate in this class assumes.
         this.menuPanel = new ListMenu(176, 208);
         this.menuPanel.setMode((byte)4);
      }

      int panelTop;
      switch(newState) {
         case 2:
            this.cursorIndex = 0;
            this.menuPanel.clear();
            // Row 2 shows text 152 (sound on) or 153 (off) depending on soundSetting, which only
            // ever holds 0 or 1.
            int[] labelIds = new int[]{85, 86, 152 + this.soundSetting, 133, 151, 87};
            this.playMusic(this.soundSetting == 0);
            // Key 2 is written once here, before the loop below writes each key 0 to 5 in turn.
            this.menuPanel.addWrappedText(2, 0, 0, toUpper(ResourceManager.getText(153)), 2, 0, true, -1, false);
            // Sum of the line counts returned so far, so each item starts below any wrapped lines
            // of the ones before it; for example, if item 0 wraps to 2 lines, item 1 starts 2 line
            // heights down.
            int offset = 0;

            for(int idx = 0; idx < labelIds.length; ++idx) {
               offset += this.menuPanel.addWrappedText(idx, 0, offset * BitmapFont.getFontLineHeight(2), toUpper(ResourceManager.getText(labelIds[idx])), 2, 0, true, -1, false);
            }

            this.menuPanel.centerAll();
            this.menuPanel.setItemColor(this.cursorIndex, 1);
            this.menuPanel.selectRow(this.cursorIndex, 2764600);
            this.rightSoftKeyText = 88;
            this.leftSoftKeyText = 110;
            break;
         case 3:
            this.rightSoftKeyText = 108;
            this.leftSoftKeyText = 110;
            break;
         case 4:
            this.playMusic(this.soundSetting == 0);
            this.storedPassword = Hero.loadPassword();
            // The form is rebuilt only when coming from the main menu or the slot picker;
            // returning from the password row keeps the rows as they are.
            if(this.previousState == 2 || this.previousState == 3) {
               this.menuPanel.clear();
               this.savedName = Hero.loadName();
               if(this.previousState == 3) {
                  this.nameInput = "";
                  this.passwordInput = "";
                  // Coming from the slot picker, a new character starts with empty fields and the
                  // chosen sprite goes back to its normal animation.
                  this.characterSlots[this.activeSlot].setAnimation(this.slotTables[this.activeSlot], this.slotNormalAnims[this.activeSlot]);
               } else {
                  // Coming from the main menu, the saved name is filled in.
                  this.nameInput = this.savedName;
               }

               this.menuPanel.addWrappedText(0, 0, 0, toUpper(ResourceManager.getText(73)), 1, 0, false, -1, false);
               this.menuPanel.addWrappedText(1, 0, BitmapFont.getFontLineHeight(2), toUpper(this.nameInput), 2, 1, false, -1, false);
               this.menuPanel.addWrappedText(2, 0, 2 * BitmapFont.getFontLineHeight(2), toUpper(ResourceManager.getText(74)), 1, 0, false, -1, false);
            }

            // For an existing character whose typed name matches the stored one, an empty password
            // is filled from storage.
            if(Hero.loadName().equals(this.nameInput) && !this.isNewCharacter && "".equals(this.passwordInput)) {
               this.passwordInput = Hero.loadPassword();
            }

            // Row 3 shows five asterisks whatever the password length, or stays empty.
            if(!"".equals(this.passwordInput)) {
               this.menuPanel.addWrappedText(3, 0, 3 * BitmapFont.getFontLineHeight(2), "*****", 2, 0, false, -1, false);
            } else {
               this.menuPanel.addWrappedText(3, 0, 3 * BitmapFont.getFontLineHeight(2), "", 2, 0, false, -1, false);
            }

            this.setTextMode(true, true);
            // Typing edits typedText. update() copies it back into nameInput each frame.
            this.typedText = this.nameInput;
            // The left key stays hidden until update sees a non-empty name and sets it to 109.
            this.resetSoftKeys();
            this.menuPanel.selectRow(1, 2764600);
            this.menuPanel.centerAll();
            break;
         case 5:
            this.playMusic(this.soundSetting == 0);
            // The password is cleared on entering its row, so it has to be typed again; the update
            // loop shows it masked.
            this.passwordInput = "";
            this.typedText = this.passwordInput;
            this.resetSoftKeys();
            // Moves the highlight from the name row (1) to the password row (3).
            this.menuPanel.setItemColor(1, 0);
            this.menuPanel.selectRow(3, 2764600);
            this.menuPanel.setItemColor(3, 1);
            this.menuPanel.centerAll();
            break;
         case 6:
            this.leftSoftKeyText = -1;
            // playMusic also forces music off while the state is 6, so it stays silent for the
            // whole wait.
            BaseCanvas.loading = true;
            this.playMusic(false);

            try {
               super.update();
               // The server URL is chosen from the typed name. A null URL makes submitLogin show
               // its own message and throw, which lands in the catch below.
               this.submitLogin(EntisAge.resolveServerUrl(this.nameInput));
            } catch (BattleException e) {
               // Shows the built-in title and message strings, returning to the main menu. If
               // submitLogin already opened a dialog, this call is ignored, because a dialog is
               // pending.
               this.showDialog("\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c",
                     "\u0418\u0437\u0432\u0438\u043d\u0438\u0442\u0435, \u0432 \u0434\u0430\u043d\u043d\u044b\u0439 \u043c\u043e\u043c\u0435\u043d\u0442 \u0441\u0435\u0442\u0435\u0432\u043e\u0435 \u0432\u0437\u0430\u0438\u043c\u043e\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0438\u043b\u0438 \u0432\u044b\u0431\u0440\u0430\u043d\u0430 \u043d\u0435\u0432\u0435\u0440\u043d\u0430\u044f \u0442\u043e\u0447\u043a\u0430 \u0434\u043e\u0441\u0442\u0443\u043f\u0430. \u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439\u0442\u0435 \u0442\u043e\u0447\u043a\u0443 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 internet. \u0412\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0438\u0442\u044c \u0435\u0435 \u0441\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u043e \u0438\u043b\u0438 \u043f\u043e\u0437\u0432\u043e\u043d\u0438\u0442\u044c \u0432 \u0441\u043f\u0440\u0430\u0432\u043e\u0447\u043d\u043e-\u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u043e\u043d\u043d\u0443\u044e \u0441\u043b\u0443\u0436\u0431\u0443 \u0441\u0432\u043e\u0435\u0433\u043e \u0440\u0435\u0433\u0438\u043e\u043d\u0430.",
                     2);
            }

            // Reached even when the login fails. showDialog has then already switched state to 8
            // and set the dialog's own soft keys, so these are set only while the login waits.
            if(this.state == 6) {
               this.rightSoftKeyText = 108;
               this.leftSoftKeyText = -1;
            }

            // Passes false as setTextMode's first argument, where name and password entry pass
            // true.
            this.setTextMode(false, true);
            break;
         case 8:
            int lineHeight = BitmapFont.getFontLineHeight(1);
            if(this.scrollList == null) {
               // With a title, three font-1 line heights are kept free at the top for the title
               // drawn at y 7; without one the list gets the full 208.
               this.scrollList = new SelectList(168, 208 - (this.messageLines[0] == null?0:lineHeight * 3), 15, false);
            } else {
               this.scrollList.clear();
            }

            this.scrollList.setMode((byte)2);

            // Starts at 1 because element 0 is the title, drawn separately by drawMessageList.
            for(int i = 1; i < this.messageLines.length; ++i) {
               if(this.messageLines[i] != null) {
                  // a leading '*' marks a line drawn in the other font
                  int style = 1;
                  if(!this.messageLines[i].equals("") && this.messageLines[i].charAt(0) == 42) {
                     // The array entry is changed in place, so the '*' is gone if the list is
                     // built again.
                     this.messageLines[i] = this.messageLines[i].substring(1);
                     style = 0;
                  }

                  this.scrollList.addEntry(this.messageLines[i], style);
                  this.scrollList.centerItem(this.scrollList.lastIndex());
               }
            }

            this.scrollList.inEditMode = true;
            // Shifts the list down by one and a half line heights when there is a title, and the
            // right margin is one and a half line heights as well.
            this.scrollList.layout(176, 208, this.messageLines[0] == null?0:lineHeight * 3 >> 1, lineHeight * 3 >> 1);
            this.scrollOffset = 0;
            // Worked example: with a line height of 12, max(7 + 6, 12) = 13 and (204 - 13) / 12 =
            // 15 lines.
            this.visibleLineCount = (204 - Math.max(7 + BitmapFont.getLineHeight() / 2, BitmapFont.getLineHeight())) / BitmapFont.getLineHeight();
            // A message that will quit when closed gets label 88 and stops the music.
            if(this.returnState == 9) {
               this.rightSoftKeyText = 88;
               this.playMusic(false);
            } else if(isFirstRunNotice) {
               this.rightSoftKeyText = 109;
            } else {
               this.rightSoftKeyText = 147;
            }

            // A first guess based on the number of entries; the state 8 update recomputes it from
            // the list's real content and visible heights.
            if(this.messageLines.length > this.visibleLineCount) {
               this.leftSoftKeyText = 137;
            } else {
               this.leftSoftKeyText = -1;
            }
            break;
         case 9:
            EntisAge.quit();
            break;
         case 10:
            // Starts on row 2; row 1 quits and row 2 returns to the menu (see moveCursor's 1..2
            // range).
            this.cursorIndex = 2;
            this.menuPanel.clear();
            this.menuPanel.addWrappedText(0, 0, 0, toUpper(ResourceManager.getText(101)), 1, 0, false, -1, false);
            this.menuPanel.addWrappedText(1, 0, BitmapFont.getFontLineHeight(2), toUpper(ResourceManager.getText(5)), 2, 0, false, -1, false);
            this.menuPanel.addWrappedText(2, 0, 2 * BitmapFont.getFontLineHeight(2), toUpper(ResourceManager.getText(6)), 2, 0, false, -1, false);
            this.menuPanel.centerAll();
            this.menuPanel.setItemColor(this.cursorIndex, 1);
            this.menuPanel.selectRow(this.cursorIndex, 2764600);
            this.rightSoftKeyText = 108;
            this.leftSoftKeyText = 109;
      }

      // Puts the panel's bottom one frame height above the screen bottom, but never above y 2.
      panelTop = Math.max(208 - ResourceManager.getFrameHeight(1505) - this.menuPanel.getContentHeight(), 2);
      if(newState != 4 && newState != 5 && newState != 10) {
         // Centres horizontally, since the shift binds after the subtraction: (176 - w) / 2, e.g.
         // a 160-wide frame gives x 8.
         this.menuPanel.setPosition(176 - ResourceManager.getFrameWidth(1505) >> 1, panelTop);
      } else {
         // The form and exit confirmation are also kept no lower than mid-screen (y 104).
         this.menuPanel.setPosition(176 - ResourceManager.getFrameWidth(1505) >> 1, Math.min(104, panelTop));
      }

      this.showLoadingText();
   }

   private void drawPanel(Graphics g) throws BattleException {
      // Builds the panel on demand if painting comes before any enterState.
      if(this.menuPanel == null) {
         this.enterState(this.state);
      }

      if(this.state == 10) {
         // The exit confirmation draws the same animation at (85, 69) as name entry for an
         // existing character.
         drawLoadingAnimation(g, 85, 69);
      }

      this.menuPanel.paint(g);
   }

   private void drawSlots(Graphics g) throws BattleException {
      // Makes sure the sprites exist and the highlighted slot plays its selected animation before
      // drawing.
      this.updateSlots();
      int slotW = ResourceManager.getImageWidth(64);
      int slotH = ResourceManager.getImageHeight(64);

      for(int slot = 0; slot < 4; ++slot) {
         // Lays out a 2 x 2 grid: slot / 2 gives the column (-1 left, +1 right) and slot % 2 the
         // row. Worked example: with 50-pixel images, slot 0 centres at x 88 - 28 = 60, and slot 3
         // at 116, lower right.
         int signX = -1 + 2 * (slot / 2);
         int signY = -1 + 2 * (slot % 2);
         int centerX = 88 + signX * (slotW + 6) / 2;
         int centerY = 104 + signY * (slotH + 6) / 2;
         // The whole grid is raised 6 pixels.
         centerY -= 6;
         if(slot == this.selectedSlotIndex()) {
            g.setColor(8435452);
         } else {
            g.setColor(3158064);
         }

         g.fillRect(centerX - slotW / 2, centerY - slotH / 2, slotW, slotH);
         ResourceManager.drawImage(g, 64, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
         // The sprite is placed 3 right of and 15 below the slot centre.
         this.characterSlots[slot].setPosition(centerX + 3, centerY + 15);
         this.characterSlots[slot].paint(g);
         // Advancing on every paint makes the animation speed follow the frame rate.
         this.characterSlots[slot].nextFrame();
      }

      // Label texts 89 to 92 name the four slots in index order.
      String label = toUpper(ResourceManager.getText(89 + this.selectedSlotIndex()));
      // The label sits below the grid but is clamped to stay above two frame heights from the
      // screen bottom.
      drawCenteredText(g, Math.min(104 + slotH + 12, 208 - ResourceManager.getFrameHeight(1505) * 2) - 6, label, 1);
   }

   /**
    * Encodes the two toggles as a slot 0..3: isRightColumn picks the column and isBottomRow picks
    * the row.
    */
   private int selectedSlotIndex() {
      return (this.isRightColumn?2:0) + (this.isBottomRow?1:0);
   }

   private void updateSlots() throws BattleException {
      // Built once, with slot activeSlot starting on its selected animation and the others on
      // their normal one.
      if(this.characterSlots == null) {
         this.characterSlots = new AnimatedSprite[4];

         for(int slot = 0; slot < 4; ++slot) {
            this.characterSlots[slot] = new AnimatedSprite(ResourceManager.getTableValue(this.slotTables[slot], slot == this.activeSlot?this.slotSelectedAnims[slot]:this.slotNormalAnims[slot]));
         }
      }

      // Only the slot picker swaps animations, and only when the highlighted slot changes, so a
      // sprite is not restarted every frame.
      if(this.state == 3) {
         int selected = this.selectedSlotIndex();
         if(this.activeSlot != selected) {
            if(this.activeSlot >= 0) {
               this.characterSlots[this.activeSlot].setAnimation(this.slotTables[this.activeSlot], this.slotNormalAnims[this.activeSlot]);
            }

            this.characterSlots[selected].setAnimation(this.slotTables[selected], this.slotSelectedAnims[selected]);
            this.activeSlot = selected;
         }
      }

   }

   private void drawNameEntry(Graphics g) throws BattleException {
      // A new character shows its chosen sprite above the form; an existing one shows the loading
      // animation instead.
      if(this.isNewCharacter) {
         this.updateSlots();
         int selected = this.selectedSlotIndex();
         // Worked example: with a font line height of 16, boxY = (208 - 80) / 2 + 16 = 80.
         int boxY = (208 - 5 * BitmapFont.getFontLineHeight(2)) / 2 + 16;
         g.setColor(3158064);
         g.fillRect(88 - ResourceManager.getImageWidth(64) / 2 - 3, boxY - 15 - ResourceManager.getImageHeight(64) / 2, ResourceManager.getImageWidth(64), ResourceManager.getImageHeight(64));
         ResourceManager.drawImage(g, 64, 85, boxY - 15, Graphics.HCENTER | Graphics.VCENTER);
         // The clamp affects only the sprite position; the box and image above were already drawn
         // with the unclamped value.
         if(boxY < 34) {
            boxY = 34;
         }

         this.characterSlots[selected].setPosition(88, boxY);
         this.characterSlots[selected].nextFrame();
         this.characterSlots[selected].paint(g);
      } else {
         drawLoadingAnimation(g, 85, 69);
      }

      this.menuPanel.paint(g);
      // blinking text cursor
      if(currentTime / 500L % 2L == 1L) {
         g.setColor(9938113);
         int cursorX;
         if(this.state == 5) {
            // The text is centred on x 89, so the cursor sits half the text width right of it; in
            // the password row that width is one asterisk per typed character.
            cursorX = 89 + BitmapFont.measureWidthInFont("*", 2) / 2 * this.passwordInput.length();
         } else {
            cursorX = 89 + BitmapFont.measureWidthInFont(this.nameInput, 2) / 2;
         }

         int menuY = this.menuPanel.y;
         g.setColor(0);
         // Row selectedKey of the panel, measured from the panel's y, gives the vertical middle of
         // the edited row.
         int cursorY = menuY + (BitmapFont.getFontLineHeight(2) * this.menuPanel.selectedKey + BitmapFont.getFontLineHeight(2) / 2 - 3);
         g.drawLine(cursorX, cursorY - 5, cursorX, cursorY + 5);
      }

   }

   private void drawMessageList(Graphics g) throws BattleException {
      if(this.scrollList != null) {
         if(this.messageLines[0] != null) {
            drawCenteredText(g, 7, toUpper(this.messageLines[0]), 1);
         }

         this.scrollList.paint(g);
      } else {
         // Fallback when no list was built: draws entries from scrollOffset, with '*' entries in
         // font 1 without the star.
         int i = this.scrollOffset;

         int y;
         boolean isFirst;
         String line;
         // Stops when the entries run out or y passes visibleLineCount line heights.
         for(y = 4; i < this.messageLines.length && y <= this.visibleLineCount * BitmapFont.getLineHeight(); i++) {
            if(this.isLineMarked(i)) {
               isFirst = true;
               line = this.messageLines[i].substring(1);
            } else {
               isFirst = false;
               line = this.messageLines[i];
            }

            BitmapFont.drawTextAt(g, line, isFirst?1:0, 0, (176 - BitmapFont.measureWidth(line)) / 2, y);
            y += BitmapFont.getFontLineHeight(isFirst?1:0);
         }
      }

   }

   private boolean isLineMarked(int index) {
      return this.messageLines[index].startsWith("*");
   }

   private void resetSoftKeys() throws BattleException {
      // Right key 108 and no left key until a name is typed.
      this.rightSoftKeyText = 108;
      this.leftSoftKeyText = -1;
   }

   /**
    * Connects only when ConnectionOpener reports no connection. On failure it shows the built-in
    * title and message strings and returns false so the caller does not send; that dialog also
    * clears requestPending.
    */
   private boolean ensureNetwork(String url) {
      boolean ok = true;
      if(!ConnectionOpener.isConnected()) {
         ok = ConnectionOpener.connect(url);
      }

      if(!ok) {
         this.showDialog("\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c",
               "\u0418\u0437\u0432\u0438\u043d\u0438\u0442\u0435, \u0432 \u0434\u0430\u043d\u043d\u044b\u0439 \u043c\u043e\u043c\u0435\u043d\u0442 \u0441\u0435\u0442\u0435\u0432\u043e\u0435 \u0432\u0437\u0430\u0438\u043c\u043e\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0438\u043b\u0438 \u0432\u044b\u0431\u0440\u0430\u043d\u0430 \u043d\u0435\u0432\u0435\u0440\u043d\u0430\u044f \u0442\u043e\u0447\u043a\u0430 \u0434\u043e\u0441\u0442\u0443\u043f\u0430. \u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439\u0442\u0435 \u0442\u043e\u0447\u043a\u0443 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 internet. \u0412\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0438\u0442\u044c \u0435\u0435 \u0441\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u043e \u0438\u043b\u0438 \u043f\u043e\u0437\u0432\u043e\u043d\u0438\u0442\u044c \u0432 \u0441\u043f\u0440\u0430\u0432\u043e\u0447\u043d\u043e-\u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u043e\u043d\u043d\u0443\u044e \u0441\u043b\u0443\u0436\u0431\u0443 \u0441\u0432\u043e\u0435\u0433\u043e \u0440\u0435\u0433\u0438\u043e\u043d\u0430.",
               9);
         return false;
      } else {
         return true;
      }
   }

   /**
    * Per-frame logic. There are three phases, chosen by the intro and splash timestamps:
    * intro/loading, splash, then the menu state machine.
    */
   public final void update() throws BattleException {
      // Both key sets are taken once at the start of the frame and shared by all branches below.
      int rawKeys = takePressedKeys();
      int extraKeys = takeDigitKeys();
      // In this first use, tapped means key bit 16384 or extra key bit 1, which quits the app
      // during the intro or the splash.
      boolean tapped = !dialogActive;
      if(tapped) {
         tapped = (rawKeys & 16384) != 0 || (extraKeys & 1) != 0;
      }

      // The first frame with no pending dialog starts the intro clock.
      if(!dialogActive && introStartTime == 0) {
         introStartTime = System.currentTimeMillis();
      }

      if(tapped && (splashStartTime > 0L || introStartTime > 0L)) {
         EntisAge.quit();
      }

      if(!dialogActive && introStartTime > 0L) {
         // Loading starts after at least 2 s of intro, advancing one step per frame; when it
         // finishes, the splash starts at once.
         if(currentTime - introStartTime >= 2000L) {
            if(this.loadNextStep()) {
               introStartTime = -1;
               splashStartTime = currentTime;
               this.showLoadingText();
            }
         }

         super.update();
      } else if(!dialogActive && splashStartTime > 0L) {
         tapped = SelectList.isConfirmKey(this.takeDigitKeys(), rawKeys) || (rawKeys & 2) != 0;
         // The splash moves on to the menu after 4 s, or earlier on a confirm key or key 2.
         if(currentTime - splashStartTime >= 4000L || tapped) {
            splashStartTime = -1;
            this.enterState(2);
         }

         super.update();
      } else {
         // From here on, tapped means the keys are not a held repeat, so menus move once per
         // press.
         tapped = !isRepeatedKey(rawKeys, extraKeys);
         // Snapshot taken before the switch; a different state at the end of the frame triggers
         // enterState.
         this.previousState = this.state;
         if(this.musicRestartPending && this.returnState != 9) {
            this.playMusic(this.soundSetting == 0);
            this.musicRestartPending = false;
         }

         switch(this.state) {
         case 1:
            this.state = 2;
            // Without a save store the first-run notice (text 172, no title) is shown first, and
            // the default sound setting is saved so the next start skips it.
            if(!Hero.hasSaveStore()) {
               Hero.saveSoundSetting("" + this.soundSetting);
               isFirstRunNotice = true;
               this.state = 8;
               this.characterSlots = null;
               this.messageLines = new String[2];
               this.messageLines[0] = null;
               this.messageLines[1] = ResourceManager.getText(172);
               this.returnState = 2;
            }
            break;
         case 2:
            // The notice flag is cleared once the main menu updates, after the notice was closed.
            isFirstRunNotice = false;
            if(tapped) {
               if((rawKeys & 64) != 0) {
                  this.moveCursor(1);
               } else if((rawKeys & 2) != 0) {
                  this.moveCursor(-1);
               } else if(SelectList.isConfirmKey(extraKeys, rawKeys)) {
                  if(this.cursorIndex == 0) {
                     this.state = 3;
                     this.isNewCharacter = true;
                  } else if(this.cursorIndex == 2) {
                     // Toggles between 0 and 1. The state is unchanged, so row 2 is rewritten here
                     // instead of through enterState.
                     this.soundSetting = 1 - this.soundSetting;
                     this.menuPanel.addWrappedText(2, 0, 2 * BitmapFont.getFontLineHeight(2), toUpper(ResourceManager.getText(152 + this.soundSetting)), 2, 1, false, -1, false);
                     this.menuPanel.centerItemIn(2, 0, ResourceManager.getFrameWidth(1505));
                     this.playMusic(this.soundSetting == 0);
                     Hero.saveSoundSetting("" + this.soundSetting);
                     this.showLoadingText();
                  } else if(this.cursorIndex == 5) {
                     this.showCredits();
                  } else if(this.cursorIndex == 1) {
                     this.state = 4;
                     this.isNewCharacter = false;
                  } else if(this.cursorIndex == 4) {
                     this.showHelp();
                  } else if(this.cursorIndex == 3) {
                     this.showAbout();
                  }
               } else if(SelectList.isBackKey(extraKeys, rawKeys)) {
                  this.state = 10;
               }
            }
            break;
         case 3:
            if(tapped) {
               // Down and up keys set the row (isBottomRow), while left and right keys set the
               // column (isRightColumn).
               if((rawKeys & 64) != 0) {
                  this.isBottomRow = true;
               } else if((rawKeys & 2) != 0) {
                  this.isBottomRow = false;
               }

               if((rawKeys & 4) != 0) {
                  this.isRightColumn = false;
               } else if((rawKeys & 32) != 0) {
                  this.isRightColumn = true;
               } else if(SelectList.isConfirmKey(extraKeys, rawKeys)) {
                  this.state = 4;
               } else if(SelectList.isBackKey(extraKeys, rawKeys)) {
                  this.state = 2;
               }
            }
            break;
         case 4:
            if(tapped) {
               // The name is capped at 10 characters. An 11th character typed is cut off and
               // typedText is trimmed to match.
               if(this.typedText.length() < 11) {
                  this.nameInput = this.typedText;
               } else {
                  this.nameInput = this.typedText = this.typedText.substring(0, 10);
               }

               // When the name moves away from the saved one while the password is still the
               // stored one, the password is cleared, so it is not sent with another name.
               if(!this.nameInput.equals(this.savedName) && this.passwordInput.equals(this.storedPassword)) {
                  this.passwordInput = "";
                  this.menuPanel.addWrappedText(3, 0, 3 * BitmapFont.getFontLineHeight(2), this.passwordInput, 2, 0, false, -1, false);
               }

               if(this.nameInput.equals(this.savedName)) {
                  this.passwordInput = this.storedPassword;
                  this.menuPanel.addWrappedText(3, 0, 3 * BitmapFont.getFontLineHeight(2), "".equals(this.passwordInput)?"":"*****", 2, 0, false, -1, false);
                  this.menuPanel.centerItemIn(3, 0, ResourceManager.getFrameWidth(1505));
               }

               // Down key without extra keys moves to the password row. For an existing character,
               // restorePassword() first decides the password.
               if((rawKeys & 64) != 0 && extraKeys == 0) {
                  if(!this.isNewCharacter) {
                     this.restorePassword();
                  }

                  this.state = 5;
               }

               // Login needs a non-empty name. The confirm key is ignored when extra key bit 128 is
               // also set.
               if(SelectList.isConfirmKey(extraKeys, rawKeys) && (extraKeys & 128) == 0 && this.nameInput.length() > 0) {
                  this.requestPending = false;
                  this.state = 6;
               }

               if(SelectList.isBackKey(extraKeys, rawKeys)) {
                  if(this.isNewCharacter) {
                     this.characterSlots = null;
                     this.state = 3;
                  } else {
                     this.state = 2;
                  }
               }

               // The name row is redrawn in upper case and centred on every frame that is not a
               // repeated key press.
               this.menuPanel.addWrappedText(1, 0, BitmapFont.getFontLineHeight(2), toUpper(this.nameInput), 2, 1, false, -1, false);
               this.menuPanel.centerItemIn(1, 0, ResourceManager.getFrameWidth(1505));
               if(this.nameInput.length() == 0) {
                  this.leftSoftKeyText = -1;
               } else {
                  this.leftSoftKeyText = 109;
               }
            }
            break;
         case 5:
            if(tapped) {
               // Caps the password at 12 characters the same way the name is capped at 10.
               if(this.typedText.length() < 13) {
                  this.passwordInput = this.typedText;
               } else {
                  this.passwordInput = this.typedText = this.typedText.substring(0, 12);
               }

               // the last typed character stays visible for a second
               String passwordHint = null;
               // Worked example: password "abc" with its last key pressed less than 1000 ms ago
               // gives "**c"; after that it becomes "***". The 13-star string covers the
               // 12-character cap.
               if(lastCharTime + 1000L > currentTime && this.typedText.length() > 0) {
                  passwordHint = "*************".substring(0, this.passwordInput.length() - 1) + this.passwordInput.substring(this.passwordInput.length() - 1, this.passwordInput.length());
               } else {
                  passwordHint = "*************".substring(0, this.passwordInput.length());
               }

               this.menuPanel.addWrappedText(3, 0, 3 * BitmapFont.getFontLineHeight(2), toUpper(passwordHint), 2, 1, false, -1, false);
               this.menuPanel.centerItemIn(3, 0, ResourceManager.getFrameWidth(1505));
               // The up key alone goes back to the name row.
               if((rawKeys & 2) != 0 && extraKeys == 0) {
                  this.state = 4;
               }

               if(SelectList.isConfirmKey(extraKeys, rawKeys) && (extraKeys & 128) == 0 && this.nameInput.length() > 0) {
                  this.requestPending = false;
                  this.state = 6;
               }

               if(SelectList.isBackKey(extraKeys, rawKeys)) {
                  if(this.isNewCharacter) {
                     this.characterSlots = null;
                     this.state = 3;
                  } else {
                     this.state = 2;
                  }
               }

               // When leaving this row, the shown character is masked. The other characters are
               // already '*', so replacing every occurrence of the last character leaves only
               // stars.
               if(this.previousState != this.state && passwordHint.length() > 0) {
                  this.menuPanel.addWrappedText(3, 0, 3 * BitmapFont.getFontLineHeight(2), passwordHint.replace(passwordHint.charAt(passwordHint.length() - 1), '*'), 2, 1, false, -1, false);
                  this.menuPanel.centerItemIn(3, 0, ResourceManager.getFrameWidth(1505));
               }
            }

            // Runs even on repeated key frames, so the left key follows whether a name has been
            // typed.
            if(this.nameInput.length() == 0) {
               this.leftSoftKeyText = -1;
            } else {
               this.leftSoftKeyText = 109;
            }
            break;
         case 6:
            // Back cancels the wait and resets the connection the same way showDialog does; any
            // failure there is ignored.
            if(SelectList.isBackKey(extraKeys, rawKeys)) {
               this.state = 2;

               try {
                  ConnectionOpener.closeConnection();
                  Audio.sessionStarted = false;
                  ConnectionOpener.openConnection();
                  ResourceManager.reconnecting = false;
               } catch (Exception e) {
                  ;
               }
            }

            // Shows texts 83 and 84 and returns to the main menu once 30000 ms have passed since
            // the request was sent.
            if(this.lastRequestTime + 30000L < currentTime) {
               this.showDialog(ResourceManager.getText(83), ResourceManager.getText(84), 2);
            }
            break;
         case 7:
            this.openUpdateLink();
            break;
         case 8:
            // The branch below runs except when key 256 or extra key 128 is pressed on the credits
            // screen while the list's getItemOffset(1) reports 3. That case falls through to
            // openCreditsLink(), which opens the link.
            if((rawKeys & 256) == 0 && (extraKeys & 128) == 0 || !this.creditsShown || this.scrollList.getItemOffset(1) != 3) {
               // Scrolling is possible only when the list content is taller than its visible
               // height.
               if(this.scrollList.getContentHeight() > this.scrollList.visibleHeight()) {
                  if(SelectList.isConfirmKey(extraKeys, rawKeys) || (rawKeys & 64) != 0) {
                     // At the last page, a confirm key jumps the list to its end.
                     if(!this.scrollList.canScroll(false) && (rawKeys & 64) == 0) {
                        while(this.scrollList.canScroll(true)) {
                           this.scrollList.scrollOne(true);
                        }
                     } else if(this.creditsShown && this.messageLines[2].startsWith("@") && this.scrollList.getItemOffset(0) == 3) {
                        this.scrollList.scrollOne(false);
                     } else if((rawKeys & 64) != 0) {
                        // Down scrolls three steps; a confirm scrolls a page.
                        this.scrollList.scrollSteps(3, false);
                     } else {
                        this.scrollList.scrollPage(false);
                     }

                     this.showLoadingText();
                  }

                  // Up scrolls three steps back.
                  if((rawKeys & 2) != 0) {
                     this.scrollList.scrollSteps(3, true);
                     this.showLoadingText();
                  }
               }

               if(this.scrollList.getContentHeight() > this.scrollList.visibleHeight()) {
                  if(!this.scrollList.canScroll(false)) {
                     // Left key text 138 is shown at the end of a list, and 137 while more can be
                     // scrolled.
                     this.leftSoftKeyText = this.scrollList.getContentHeight() <= this.scrollList.visibleHeight()?-1:138;
                  } else {
                     this.leftSoftKeyText = 137;
                  }
               }

               // Closing the message releases the dialog lock, so later showDialog calls work
               // again, and returns to returnState.
               if(tapped && SelectList.isBackKey(extraKeys, rawKeys)) {
                  if(dialogActive) {
                     dialogActive = false;
                  }

                  this.state = this.returnState;
                  this.messageLines = null;
                  this.creditsShown = false;
               }
               break;
            }

            // the credits link entry was activated
            this.openCreditsLink();
            break;
         case 9:
            EntisAge.quit();
            break;
         case 10:
            if(tapped) {
               if((rawKeys & 64) != 0) {
                  this.moveCursor(1);
               } else if((rawKeys & 2) != 0) {
                  this.moveCursor(-1);
               } else if(SelectList.isConfirmKey(extraKeys, rawKeys)) {
                  // Row 1 quits; row 2 or the back key returns to the main menu.
                  if(this.cursorIndex == 1) {
                     EntisAge.quit();
                  } else {
                     this.state = 2;
                  }
               } else if(SelectList.isBackKey(extraKeys, rawKeys)) {
                  this.state = 2;
               }
            }
         }

         // Builds the view for any state changed during this frame.
         if(this.state != this.previousState) {
            this.enterState(this.state);
         }

         // Each phase ends the frame with the base-class update.
         super.update();
      }
   }

   private void openCreditsLink() {
      try {
         // Builds the link from the second credit line without its first character, the '@' tested
         // in update.
         String url = "http://" + this.messageLines[2].substring(1);
         // platformRequest returns true when the MIDlet must exit before the request is handled,
         // so the app is destroyed in that case.
         if(EntisAge.instance.platformRequest(url)) {
            EntisAge.instance.notifyDestroyed();
         }

         this.showLoadingText();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Returns true once ResourceManager reports loading finished, advancing one step per call until
    * then. Nothing advances while it is reconnecting, and a reconnecting loader opens the built-in
    * message, which quits when closed because the splash has not started yet.
    */
   private boolean loadNextStep() throws BattleException {
      boolean done;
      if(!(done = ResourceManager.isDone())) {
         if(!ResourceManager.reconnecting) {
            done = ResourceManager.advance();
         }

         if(ResourceManager.reconnecting) {
            this.showDialog("\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c",
                  "\u0418\u0437\u0432\u0438\u043d\u0438\u0442\u0435, \u0432 \u0434\u0430\u043d\u043d\u044b\u0439 \u043c\u043e\u043c\u0435\u043d\u0442 \u0441\u0435\u0442\u0435\u0432\u043e\u0435 \u0432\u0437\u0430\u0438\u043c\u043e\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0438\u043b\u0438 \u0432\u044b\u0431\u0440\u0430\u043d\u0430 \u043d\u0435\u0432\u0435\u0440\u043d\u0430\u044f \u0442\u043e\u0447\u043a\u0430 \u0434\u043e\u0441\u0442\u0443\u043f\u0430. \u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439\u0442\u0435 \u0442\u043e\u0447\u043a\u0443 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 internet. \u0412\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0438\u0442\u044c \u0435\u0435 \u0441\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u043e \u0438\u043b\u0438 \u043f\u043e\u0437\u0432\u043e\u043d\u0438\u0442\u044c \u0432 \u0441\u043f\u0440\u0430\u0432\u043e\u0447\u043d\u043e-\u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u043e\u043d\u043d\u0443\u044e \u0441\u043b\u0443\u0436\u0431\u0443 \u0441\u0432\u043e\u0435\u0433\u043e \u0440\u0435\u0433\u0438\u043e\u043d\u0430.",
                  9);
         }
      }

      return done;
   }

   private void moveCursor(int delta) {
      // Clears the old row's selection and colour before moving.
      this.menuPanel.select(this.cursorIndex, -1);
      this.menuPanel.setItemColor(this.cursorIndex, 0);
      this.cursorIndex += delta;
      int maxIndex;
      if(this.state == 2) {
         maxIndex = 5;
      } else {
         maxIndex = 2;
      }

      // The main menu allows rows 0 to 5 and the exit confirmation rows 1 to 2. A step outside
      // that range is undone, with no wrap: on the exit confirmation, cursor 1 with delta -1 stays
      // at 1.
      if(this.cursorIndex < (this.state == 2?0:1)) {
         this.cursorIndex -= delta;
      }

      if(this.cursorIndex > maxIndex) {
         this.cursorIndex -= delta;
      }

      this.menuPanel.setItemColor(this.cursorIndex, 1);
      this.menuPanel.selectRow(this.cursorIndex, 2764600);
   }

   private void showHelp() {
      // Sets the state without enterState, so update builds the list at the end of the frame.
      this.state = 8;
      String[] helpLines = ResourceManager.getTextLines("[HELP]");
      this.messageLines = new String[2];
      this.messageLines[0] = ResourceManager.getText(151);
      this.messageLines[1] = "";

      // All help lines are joined into one body entry, which the list wraps.
      for(int k = 0; k < helpLines.length; ++k) {
         this.messageLines[1] = this.messageLines[1] + helpLines[k];
      }

      this.returnState = 2;
   }

   /**
    * Called when moving down from the name row of an existing character: the stored password is
    * used only if the typed name equals the saved one.
    */
   private void restorePassword() {
      if(this.savedName.equals(this.nameInput)) {
         this.passwordInput = Hero.loadPassword();
      } else {
         this.passwordInput = "";
      }

   }

   public final void onHide() {
      // Music is handled here only after the splash has been left for the menu.
      if(splashStartTime == -1) {
         this.playMusic(false);
      }

   }

   public final void onShow() {
      if(splashStartTime == -1) {
         // The restart is only flagged here; update starts the music on the next menu frame unless
         // a quit message is pending.
         this.musicRestartPending = true;
      }

   }

   private void submitLogin(String url) throws BattleException {
      // A null URL shows the built-in message and throws, so enterState case 6 skips its remaining
      // login steps.
      if(url == null) {
         this.showDialog("\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c",
               "\u0418\u0437\u0432\u0438\u043d\u0438\u0442\u0435, \u0432 \u0434\u0430\u043d\u043d\u044b\u0439 \u043c\u043e\u043c\u0435\u043d\u0442 \u0441\u0435\u0442\u0435\u0432\u043e\u0435 \u0432\u0437\u0430\u0438\u043c\u043e\u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e \u0438\u043b\u0438 \u0432\u044b\u0431\u0440\u0430\u043d\u0430 \u043d\u0435\u0432\u0435\u0440\u043d\u0430\u044f \u0442\u043e\u0447\u043a\u0430 \u0434\u043e\u0441\u0442\u0443\u043f\u0430. \u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439\u0442\u0435 \u0442\u043e\u0447\u043a\u0443 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 internet. \u0412\u044b \u043c\u043e\u0436\u0435\u0442\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0438\u0442\u044c \u0435\u0435 \u0441\u0430\u043c\u043e\u0441\u0442\u043e\u044f\u0442\u0435\u043b\u044c\u043d\u043e \u0438\u043b\u0438 \u043f\u043e\u0437\u0432\u043e\u043d\u0438\u0442\u044c \u0432 \u0441\u043f\u0440\u0430\u0432\u043e\u0447\u043d\u043e-\u0438\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\u043e\u043d\u043d\u0443\u044e \u0441\u043b\u0443\u0436\u0431\u0443 \u0441\u0432\u043e\u0435\u0433\u043e \u0440\u0435\u0433\u0438\u043e\u043d\u0430.",
               9);
         throw new BattleException();
      } else if(!this.requestPending) {
         this.requestPending = true;
         this.showLoadingText();
         this.state = 6;
         // Starts the 30000 ms timeout that update checks in state 6.
         this.lastRequestTime = currentTime;
         if(this.ensureNetwork(url)) {
            DataRecord record;
            (record = new DataRecord(this.isNewCharacter?(byte)18:(byte)0)).name = this.nameInput;
            record.password = this.passwordInput;
            record.text = EntisAge.version;
            if(this.isNewCharacter) {
               // The chosen slot is sent as 1 to 4.
               record.variant = (byte)(this.selectedSlotIndex() + 1);
            }

            ConnectionOpener.send(record);
         }
      }
   }

   private void showCredits() {
      String[] creditLines = ResourceManager.getTextLines("[CREDITS]");
      this.messageLines = new String[creditLines.length + 1];
      this.messageLines[0] = ResourceManager.getText(87);
      // Element 0 becomes text 87 as the title, followed by every credit line.
      System.arraycopy(creditLines, 0, this.messageLines, 1, creditLines.length);
      // Replaces the last character of the third credit line with the application's MIDlet-Version
      // property.
      this.messageLines[3] = this.messageLines[3].substring(0, this.messageLines[3].length() - 1) + EntisAge.instance.getAppProperty("MIDlet-Version");
      this.state = 8;
      this.returnState = 2;
      // Enables the credits link handling in state 8 until the message is closed.
      this.creditsShown = true;
   }

   private void showAbout() {
      this.messageLines = new String[2];
      this.messageLines[0] = ResourceManager.getText(133);
      this.messageLines[1] = ResourceManager.getText(134);
      this.state = 8;
      this.returnState = 2;
   }

   private void playMusic(boolean on) {
      // Music is always off while waiting for a login, whatever the caller asks.
      if(this.state == 6) {
         on = false;
      }

      try {
         if(on) {
            if(this.bgmPlayer == null) {
               InputStream mid = ResourceManager.openStream("entis.mid");
               this.bgmPlayer = Manager.createPlayer(mid, "audio/midi");
               this.bgmPlayer.realize();
               this.bgmPlayer.prefetch();
               // A loop count of -1 makes the Player repeat the MIDI until it is stopped.
               this.bgmPlayer.setLoopCount(-1);
               mid.close();
            }

            // A player that is not playing is rewound, so the music restarts from the beginning.
            if(this.bgmPlayer.getState() != Player.STARTED) {
               this.bgmPlayer.setMediaTime(0L);
            }

            this.bgmPlayer.start();
         } else if(this.bgmPlayer != null) {
            // The player is closed and dropped, and recreated from the stream on the next start.
            this.bgmPlayer.deallocate();
            this.bgmPlayer.stop();
            this.bgmPlayer.close();
            this.bgmPlayer = null;
         }
      } catch (MediaException e) {
         ;
      } catch (BattleException e) {
         ;
      } catch (IOException e) {
         ;
      }

   }

   public static String toUpper(String text) {
      return toUpperCyrillic(text);
   }

   public final void saveName() {
      // Stores the current typed name and password through Hero.
      Hero.saveNameAndPassword(this.nameInput, this.passwordInput);
   }
}
