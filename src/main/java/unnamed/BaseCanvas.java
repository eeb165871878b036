package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base UI scene. Handles key input translation, a simple on-canvas text-entry
 * mode, and the shared drawing helpers (soft keys, message line, busy
 * indicator, …).
 */
public abstract class BaseCanvas {
    public WidgetGroup background;
    public int frameCount;

    /** Cached tiled backdrop image. */
    public static Image tileImage;
    public MainCanvas canvas;

    /**
     * Game-action masks use bit 1 << action, plus 0x2000 for fire off key 5, 0x4000 and 0x8000
     * for the two soft keys. Digit masks use 4 << digit, 1 for '#', 2 for '*' and 0x40000 for
     * backspace.
     */
    private int pressedKeys;         // game-action keys pressed
    private int releasedActionKeys;  // game-action keys released since the last take
    private int pressedDigitKeys;    // digit/char keys pressed
    private int releasedDigitKeys;   // digit/char keys released since the last take

    /** Spinner sprite drawn by drawLoadingAnimation. */
    public static AnimatedSprite loadingAnimation = null;
    public long lastFrameTime = 0;
    /** Bottom edge of the border drawn by drawViewBorder; the bottom panel starts here. */
    public static int barY = -1;
    public static boolean loading = false;

    private static int loadingProgress = 0;

    public boolean backKeyLatch;

    private int lastDigitKeys;
    private int lastActionKeys;
    private long lastKeyTime;

    public boolean textMode;
    private boolean loginMode;
    public String typedText;
    public long lastCharTime;
    private long lastRepeatTime;
    private int lastRepeatKey;

    private String message;
    private long messageEnd;
    private int messageColor;

    public String hint;
    public long hintEnd;
    public long mapNameEnd;

    private int scrollOffset = 0;
    private String scrollText;

    /**
     * Shared clock in milliseconds, refreshed by update(). Every timeout in this class is measured
     * against it.
     */
    public static long currentTime;

    /** frame indices that turn into left/right soft-key icons */
    public short[] softKeyIcons = {1464, 1479, 1478, 1480};

    /** -1 = no icon, otherwise index into softKeyIcons */
    public static int leftSoftKeyIcon = -1;
    /**
     * Same encoding as leftSoftKeyIcon: -1 hides the right icon.
     */
    public static int rightSoftKeyIcon = -1;

    public BaseCanvas(MainCanvas canvas) {
        background = new WidgetGroup();
        this.canvas = canvas;
    }

    public void attachToCanvas() {
        canvas.setFullScreenMode(true);
        canvas.scene = this;
    }

    public static void drawBusyIndicator(Graphics g) {
        if (MainMenuScreen.introStartTime > 0) {
            ResourceManager.drawImage(g, 1, 172, 205, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public static void drawLoadingScreen(Graphics g) {
        drawBackground(g);
        try {
            drawLoadingAnimation(g, 88, 66);
        } catch (BattleException e) {
        }
        // Frames 1505 and 1506 alternate every 500 ms. Both are centred using the width of 1505.
        ResourceManager.drawFrame(g,
                1505 + (int) (currentTime / 500 % 2),
                false,
                (176 - ResourceManager.getFrameWidth(1505)) >> 1,
                104);
        BitmapFont.drawTextAt(g, toUpperCyrillic("Загрузка"), 1, 0, (176 - BitmapFont.measureWidthInFont(toUpperCyrillic("Загрузка"), 1)) >> 1, 104);
    }

    /** Draws the loading text and flushes it to the screen. */
    public final void showLoadingText() {
        drawLoadingText(canvas.getGraphics());
        canvas.flushGraphics();
    }

    public static void drawLoadingText(Graphics g) {
        // Nothing is drawn while splashStartTime is other than -1 or while loading is set.
        if (MainMenuScreen.splashStartTime != -1 || loading) {
            return;
        }
        String s = "Загрузка";
        int w = BitmapFont.measureWidth(s);
        int fh = BitmapFont.getLineHeight();
        // The box is centred on x 88, half the 176-pixel screen width. It has one line height of
        // padding on each side and is three lines tall.
        SelectList.drawBox(g, 88 - w / 2 - fh, 104 - fh, w + fh * 2, fh * 3, true);
        int x = (176 - BitmapFont.measureWidth(s)) >> 1;
        // The first loadingProgress characters are drawn with argument 1. The rest are drawn with
        // 4, starting where the first part ends.
        if (loadingProgress > 0) {
            BitmapFont.drawText(g, s.substring(0, loadingProgress), 1, (176 - BitmapFont.measureWidth(s)) >> 1, 104);
            x += BitmapFont.fonts[0].measureSubstring(s, 0, loadingProgress);
        }
        BitmapFont.drawText(g, s.substring(loadingProgress), 4, x, 104);
    }

    public static void resetLoadingProgress() {
        loadingProgress = 0;
    }

    /**
     * There is no upper bound here. Between resets, keep the count at most the label length,
     * because drawLoadingText cuts the label at this count.
     */
    public static void advanceLoadingProgress() {
        loadingProgress++;
    }

    /** Returns the pressed game-action keys and drops those already released. */
    public final int takePressedKeys() {
        // A key pressed and released between two takes is still reported once. It stays in
        // pressedKeys until this take and is dropped only afterwards.
        int keys = pressedKeys;
        pressedKeys &= ~releasedActionKeys;
        releasedActionKeys = 0;
        return keys;
    }

    /** Returns the pressed digit/char keys and drops those already released. */
    public final int takeDigitKeys() {
        // Same latching as takePressedKeys, applied to the digit masks.
        int keys = pressedDigitKeys;
        pressedDigitKeys &= ~releasedDigitKeys;
        releasedDigitKeys = 0;
        return keys;
    }

    /**
     * Bit 1 << action covers actions up to 12, so it stays below 0x2000. Key 3 with no game
     * action yields bit 0.
     */
    private int keyCodeToMask(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }
        int mask = 0;
        if (gameAction != 0 || keyCode == Canvas.KEY_NUM3) {
            mask = 1 << gameAction;
        }
        // Fire also sets 0x2000, unless it comes from key 5.
        if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
            mask |= 0x2000;
        }
        // Both key handlers swap -6 and -7 before calling this, so a raw -6 ends up as 0x8000.
        if (keyCode == -6) {
            mask |= 0x4000;
        }
        if (keyCode == -7) {
            mask |= 0x8000;
        }
        return mask;
    }

    /**
     * '0' gives 0x4 and '9' gives 0x800. 0x40000 marks backspace: -8 always sets it, -3 only in
     * text mode.
     */
    private int charToMask(int keyCode) {
        int mask = 0;
        if (keyCode >= '0' && keyCode <= '9') {
            mask = 4 << (keyCode - '0');
        } else if (keyCode == '#') {
            mask = 1;
        } else if (keyCode == '*') {
            mask = 2;
        } else if ((keyCode == -3 && textMode) || (keyCode == -8)) {
            mask = 0x40000;
        }
        return mask;
    }

    /** Swaps the two soft-key codes and latches the key into the pressed sets. */
    public final void onKeyPressed(int keyCode) {
        // onKeyReleased mirrors this swap, so a release clears the same bit its press set.
        if (keyCode == -6) {
            keyCode = -7;
        } else if (keyCode == -7) {
            keyCode = -6;
        }
        boolean dirty = true;
        int mask;
        if ((mask = keyCodeToMask(keyCode)) != 0) {
            pressedKeys |= mask;
            // Clearing the released bit means a quick release-then-press before the next take
            // still counts as held.
            releasedActionKeys &= ~mask;
            if (mask == 0) {
                dirty = false;
            }
        }
        if ((mask = charToMask(keyCode)) != 0) {
            pressedDigitKeys |= mask;
            releasedDigitKeys &= ~mask;
        }
        // Text entry runs after the masks are updated, because handleTextKey reads
        // pressedDigitKeys and pressedKeys.
        if (dirty) {
            handleTextKey(keyCode);
        }
    }

    /**
     * Only marks keys as released; the pressed sets keep them until the next take. Releasing raw
     * -7 or '#' also clears backKeyLatch.
     */
    public final void onKeyReleased(int keyCode) {
        if (keyCode == -6) {
            keyCode = -7;
        } else if (keyCode == -7) {
            keyCode = -6;
            backKeyLatch = false;
        } else if (keyCode == '#') {
            backKeyLatch = false;
        }
        int actionMask;
        int digitMask;
        if ((actionMask = keyCodeToMask(keyCode)) != 0) {
            releasedActionKeys |= actionMask;
        }
        if ((digitMask = charToMask(keyCode)) != 0) {
            releasedDigitKeys |= digitMask;
        }
    }

    /**
     * Returns true if the same action and digit keys arrive within 300 ms, or, on GameScreen,
     * within 600 ms of a confirm key. A repeat does not update the stored time, so the window runs
     * from the last accepted press.
     */
    public final boolean isRepeatedKey(int actionKeys, int digitKeys) {
        long now = currentTime;
        if (((now < lastKeyTime + 300 && lastDigitKeys == digitKeys && lastActionKeys == actionKeys)
                || (this instanceof GameScreen && now < lastKeyTime + 600 && SelectList.isConfirmKey(lastDigitKeys, lastActionKeys)))) {
            return true;
        }
        lastDigitKeys = digitKeys;
        lastActionKeys = actionKeys;
        lastKeyTime = now;
        return false;
    }

    public final void clearKeys() {
        releasedDigitKeys = 0;
        pressedDigitKeys = 0;
        releasedActionKeys = 0;
        pressedKeys = 0;
    }

    /**
     * typedText is "" while text mode is on and null while it is off. login selects login-field
     * mode.
     */
    public final void setTextMode(boolean enable, boolean login) {
        loginMode = login;
        if (!(textMode = enable)) {
            typedText = null;
        } else {
            typedText = "";
        }
    }

    /** Translates key presses into typed characters while text mode is active. */
    private void handleTextKey(int keyCode) {
        long now = currentTime;
        boolean backspace;
        String charset;
        int charIndex;
        if (!textMode) {
            return;
        }
        // soft throttle for repeated key presses
        if (keyCode == lastRepeatKey) {
            // The same key within 150 ms is ignored. A different key passes at once and becomes
            // the tracked key.
            if (now < lastRepeatTime + 150) {
                return;
            }
        } else {
            lastRepeatKey = keyCode;
        }
        lastRepeatTime = now;
        backspace = false;
        // Backspace wins when both bits are set. Back calls onTextInput(true) and then
        // continues into digit handling.
        if ((pressedDigitKeys & 0x40000) != 0) {
            backspace = true;
        } else if (SelectList.isBackKey(pressedDigitKeys, pressedKeys)) {
            onTextInput(true);
        }
        if (backspace) {
            onBackspace();
            if (typedText.length() > 0) {
                typedText = typedText.substring(0, typedText.length() - 1);
            } else {
                typedText = "";
            }
            // Backdating lastCharTime by 1000 ms makes the next digit start a new character
            // instead of cycling the previous one.
            lastCharTime = currentTime - 1000;
            onTextInput(false);
            return;
        }
        // Multi-tap: the lowest-numbered held digit picks the charset from text 14 + digit, or "1_
        // " for key 1 in login-field mode.
        if (acceptsText()) {
            charset = null;
            for (int i = 0; i <= 9; i++) {
                if ((pressedDigitKeys & (4 << i)) != 0) {
                    if (i == 1 && loginMode) {
                        charset = "1_ ";
                    } else {
                        charset = ResourceManager.getText(14 + i);
                    }
                    break;
                }
            }
            if (charset != null) {
                charIndex = -1;
                long t = currentTime;
                // Within 1000 ms of the last character, if that character is in this charset, it
                // is replaced by the entry after it.
                if (lastCharTime + 1000 > t && typedText.length() > 0) {
                    charIndex = charset.indexOf(typedText.charAt(typedText.length() - 1));
                }
                lastCharTime = t;
                if (charIndex >= 0) {
                    // The last entry wraps to -1, meaning the first entry. In login-field mode this
                    // then advances until the following entry is not a space, wrapping the same way.
                    if (charIndex >= charset.length() - 1) {
                        charIndex = -1;
                    }
                    while (loginMode && charset.charAt(charIndex + 1) == ' ') {
                        charIndex++;
                        if (charIndex >= charset.length() - 1) {
                            charIndex = -1;
                        }
                    }
                    typedText = new StringBuffer()
                            .append(typedText.substring(0, typedText.length() - 1))
                            .append(charset.charAt(charIndex + 1))
                            .toString();
                } else if (loginMode && charset.charAt(0) == ' ') {
                    // In login-field mode, a charset that starts with a space begins at its second
                    // entry.
                    typedText = new StringBuffer()
                            .append(typedText)
                            .append(charset.charAt(1))
                            .toString();
                } else {
                    typedText = new StringBuffer()
                            .append(typedText)
                            .append(charset.charAt(0))
                            .toString();
                }
                onTextInput(false);
            }
        }
    }

    public boolean acceptsText() {
        return true;
    }

    public void onBackspace() {
    }

    public void onTextInput(boolean abort) {
    }

    /**
     * Built once: a 176 x 16 strip made from image 66, repeated every 16 pixels.
     */
    public static void createTileImage() {
        if (tileImage == null) {
            tileImage = Image.createImage(176, 16);
            Graphics g = tileImage.getGraphics();
            for (int i = 0; i < 176; i += 16) {
                ResourceManager.drawImage(g, 66, i, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public static void drawBackground(Graphics g) {
        fillBackground(g, 0, 208);
    }

    /**
     * Stacks the strip in 16-pixel steps, so a height that is not a multiple of 16 may draw past
     * top + height. Solid 0x36383f is used when no strip exists.
     */
    public static void fillBackground(Graphics g, int top, int height) {
        createTileImage();
        if (tileImage == null) {
            g.setColor(0x36383f);
            g.fillRect(0, top, 176, height);
        } else {
            for (int y = 0; y < height; y += 16) {
                g.drawImage(tileImage, 0, top + y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Each line is dropped once currentTime passes its end time. This relies on update() refreshing
     * currentTime.
     */
    public final void expireMessages() {
        if (message != null && messageEnd < currentTime) {
            message = null;
        }
        if (hint != null && hintEnd < currentTime) {
            hint = null;
        }
    }

    /**
     * timeout is in milliseconds from the shared clock. A newer message replaces the current one.
     */
    public final void showMessage(String s, int color, int timeout) throws BattleException {
        message = s;
        messageColor = color;
        messageEnd = currentTime + timeout;
    }

    public void paint(Graphics g) throws BattleException {
        if (background != null) {
            background.paint(g, 0, 0);
        }
        drawMessage(g);
    }

    /**
     * Battle screens reset the clip to the full screen first. The text is centred on its own width
     * at y 38.
     */
    public final void drawMessage(Graphics g) {
        if (message != null) {
            if (this instanceof BattleScreen) {
                resetClip(g);
            }
            BitmapFont.drawWrappedText(g, message, messageColor, (176 - BitmapFont.measureWidth(message)) / 2, 38, true);
        }
    }

    /** Draws one line of text in a box at the top, scrolling it when too wide. Returns false for null text. */
    public final boolean drawScrollingText(Graphics g, String s) throws BattleException {
        if (s == null) {
            return false;
        }
        // New text restarts at offset 42, so it holds at x 22 for 20 calls before it starts
        // moving.
        if (!s.equals(scrollText)) {
            scrollText = s;
            scrollOffset = 42;
        }
        boolean scrolling = BitmapFont.measureWidth(s) > 132;
        // Wide text moves 1 pixel per call. Once its end reaches the clip edge at 151, x is pinned
        // to 151 - width. The offset resets when the end passes 132. For width 200: it starts
        // moving at offset 21, pins below -49 and restarts below -68.
        if (scrolling) {
            scrollOffset--;
            if (scrollOffset + BitmapFont.measureWidth(s) < 132) {
                scrollOffset = 42;
            }
        }
        // The box spans x 20 to 155, and the clip 22 to 151 keeps text inside its border. Narrow
        // text is centred on the screen instead.
        SelectList.drawBox(g, 20, 0, 135, BitmapFont.getLineHeight() + 4, true);
        g.setClip(22, 0, 129, BitmapFont.getLineHeight() + 4);
        BitmapFont.drawText(g, s, 0,
                scrolling
                        ? (scrollOffset >= 22
                                ? 22
                                : (scrollOffset + BitmapFont.measureWidth(s) < 151 ? 151 - BitmapFont.measureWidth(s) : scrollOffset))
                        : (176 - BitmapFont.measureWidth(s)) >> 1,
                3);
        // Restores the full-screen clip for later drawing.
        resetClip(g);
        return true;
    }

    /** Advances the frame counter and redraws the scene. */
    public void update() throws BattleException {
        frameCount++;
        // Refreshes the shared clock on every tick, and all timeouts here read it.
        currentTime = System.currentTimeMillis();
        // lastFrameTime moves at most once per second and is checked only every 10th frame.
        if (frameCount % 10 == 0 && currentTime > lastFrameTime + 1000) {
            lastFrameTime = currentTime;
        }
        // A failed frame is dropped so the calling loop keeps running.
        try {
            paint(canvas.getGraphics());
            canvas.flushGraphics();
        } catch (Exception e) {
        }
    }

    public void clearMessages() {
        message = null;
        hint = null;
    }

    /**
     * 176 x 208 is the screen size all drawing in this class assumes.
     */
    public static void resetClip(Graphics g) {
        g.setClip(0, 0, 176, 208);
    }

    /** Draws the active soft-key icons in the bottom corners. */
    public final void paintSoftkeys(Graphics g) {
        // The pressed look draws frame 1462 and lowers the icon by 3 pixels; otherwise frame 1463
        // is drawn. Text mode moves both down by 2 pixels. The key sets are read, not taken, so
        // the game's input still gets every press.
        int offset;
        if (leftSoftKeyIcon != -1) {
            offset = 0;
            // The left key looks pressed on a confirm key, unless digit 5 (0x80) or fire (0x100) is
            // set.
            if (SelectList.isConfirmKey(pressedDigitKeys, pressedKeys)
                    && (pressedDigitKeys & 0x80) == 0
                    && (pressedKeys & 0x100) == 0) {
                offset = 3;
                ResourceManager.drawFrame(g, 1462, false, 3 + 1,
                        (textMode ? 2 : 0) + 208 - 2 - ResourceManager.getFrameHeight(1462));
            } else {
                ResourceManager.drawFrame(g, 1463, false, 3 + 1,
                        (textMode ? 2 : 0) + 208 - 2 - ResourceManager.getFrameHeight(1463));
            }
            ResourceManager.drawFrame(g, softKeyIcons[leftSoftKeyIcon], false,
                    3 + 1 + ((ResourceManager.getFrameWidth(1463)
                            - ResourceManager.getFrameWidth(softKeyIcons[leftSoftKeyIcon])) >> 1),
                    (textMode ? 2 : 0) + 208 - 2 - ((2 + ResourceManager.getFrameHeight(1463)
                            + ResourceManager.getFrameHeight(softKeyIcons[leftSoftKeyIcon])) >> 1) + offset);
        }
        if (rightSoftKeyIcon != -1) {
            offset = 0;
            // The right key looks pressed on the back key.
            if (SelectList.isBackKey(pressedDigitKeys, pressedKeys)) {
                offset = 3;
                ResourceManager.drawFrame(g, 1462, false, 172 - ResourceManager.getFrameWidth(1463),
                        (textMode ? 2 : 0) + 208 - 2 - ResourceManager.getFrameHeight(1462));
            } else {
                ResourceManager.drawFrame(g, 1463, false, 172 - ResourceManager.getFrameWidth(1463),
                        (textMode ? 2 : 0) + 208 - 2 - ResourceManager.getFrameHeight(1463));
            }
            ResourceManager.drawFrame(g, softKeyIcons[rightSoftKeyIcon], false,
                    172 - ((2 + ResourceManager.getFrameWidth(1463)
                            + ResourceManager.getFrameWidth(softKeyIcons[rightSoftKeyIcon])) >> 1),
                    (textMode ? 2 : 0) + 208 - 2
                            - ((2 + ResourceManager.getFrameHeight(1463)
                                    + ResourceManager.getFrameHeight(softKeyIcons[rightSoftKeyIcon])) >> 1) + offset);
        }
    }

    public int getBottomMargin() {
        return 6;
    }

    public static int getBarHeight() {
        return ResourceManager.getFrameHeight(1484) + BitmapFont.getLineHeight() + 2;
    }

    public final int getSoftKeyOffset() {
        return getBottomMargin() + ResourceManager.getFrameWidth(1463);
    }

    /**
     * The bar is vertical when narrower than tall, and then fills from the bottom. A max at or
     * below 0 draws an empty bar. Fill rounds down: w 50, value 3 and max 4 give 37 filled pixels.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int w, int h, int value, int max, int fillColor, int emptyColor) {
        boolean vertical = w < h;
        if (max <= 0) {
            max = 1;
            value = 0;
        }
        int fill = ((vertical ? h : w) * value) / max;
        if (fill < 0) {
            fill = 0;
        }
        g.setColor(fillColor);
        if (vertical) {
            g.fillRect(x, y + h - fill, w, fill);
        } else {
            g.fillRect(x, y, fill, h);
        }
        if (vertical) {
            if (fill < h) {
                g.setColor(emptyColor);
                g.fillRect(x, y, w, h - fill);
            }
        } else if (fill < w) {
            g.setColor(emptyColor);
            g.fillRect(x + fill, y, w - fill, h);
        }
    }

    /**
     * Frame 1505 and the text are both centred horizontally at the same y.
     */
    public static void drawCenteredText(Graphics g, int y, String s, int font) {
        ResourceManager.drawFrame(g, 1505, false, (176 - ResourceManager.getFrameWidth(1505)) >> 1, y);
        BitmapFont.drawTextAt(g, s, font, 0, (176 - BitmapFont.measureWidthInFont(s, font)) >> 1, y);
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void showDialog(String title, String body, int returnTo) {
    }

    /**
     * Uses barY, which starts at -1 until it is assigned.
     */
    public static void drawViewBorder(Graphics g) {
        SelectList.drawBox(g, 0, -1, 177, barY - 1, false);
    }

    /**
     * The spinner is created on first use and shared. Each call draws it and then advances one
     * frame.
     */
    public static void drawLoadingAnimation(Graphics g, int cx, int cy) throws BattleException {
        if (loadingAnimation == null) {
            loadingAnimation = new AnimatedSprite(404);
        }
        loadingAnimation.setPosition(cx, cy);
        loadingAnimation.paint(g);
        loadingAnimation.nextFrame();
    }

    /** Paints the view border with its corner decorations. */
    public final void drawViewFrame(Graphics g) throws BattleException {
        drawViewBorder(g);
        ResourceManager.drawFrame(g, 1465, false, 0, 0);
        ResourceManager.drawFrame(g, 1465, true, 176, 0);
        // Bottom corners are placed so 5/6 of frame 1466 lies above barY: a height of 12 gives y =
        // barY - 10. Right-side frames are mirrored at x 176.
        ResourceManager.drawFrame(g, 1466, false, 0,
                barY - (ResourceManager.getFrameHeight(1466) * 5) / 6);
        ResourceManager.drawFrame(g, 1466, true, 176,
                barY - (ResourceManager.getFrameHeight(1466) * 5) / 6);
    }

    /** A unit name without the blanks around it. */
    public static String trimLabel(String s) {
        return s.trim();
    }

    /** Upper-cases the text, mapping Cyrillic letters explicitly. */
    public static String toUpperCyrillic(String s) {
        // а..я and А..Я are contiguous runs, so a fixed offset maps one to the other. ё lies
        // outside that run and is mapped separately.
        StringBuffer buf = new StringBuffer(s.toUpperCase());
        int count = buf.length();
        for (int i = 0; i < count; i++) {
            char c = buf.charAt(i);
            if (c >= 'а' && c <= 'я') {
                buf.setCharAt(i, (char) (c - 'а' + 'А'));
            } else if (c == 'ё') {
                buf.setCharAt(i, 'Ё');
            }
        }
        return buf.toString();
    }

    /**
     * An inner black rectangle with a light border one pixel outside it on every side.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x8f93a4);
        g.drawRect(x - 1, y - 1, w + 2, h + 2);
        g.setColor(0);
        g.drawRect(x, y, w, h);
    }
}
