/*
 * Runs the game loop on its own thread. run builds the canvas and the menu screen. Each cycle then
 * ticks the menu or the main screen, drains queued connection events, ticks any battle screen,
 * switches between the main and battle screens, and sleeps to fill the cycle. The screen fields
 * are shared state: a non-null loadingScreen means the menu is active, and currentScreen marks the
 * live screen. startSession replaces the menu with a session, and dispatchEvents or restart can
 * bring the menu back.
 */
package unnamed;

import game.EntisAge;

import javax.microedition.lcdui.Display;

/**
 * Main game thread. Ticks the active scene roughly every 50ms and relays
 * queued events to screens.
 */
public final class Audio extends Thread {
    /**
     * While set, mainScreen.update receives false and battleScreen.update is skipped.
     */
    public boolean paused;
    /**
     * Checked at the start of each loop cycle; an interrupt during the sleep also sets it.
     */
    public boolean stopRequested;

    /**
     * Static, so it is shared across instances; startSession sets it and restart clears it.
     */
    public static boolean sessionStarted;

    /**
     * main level screen
     */
    public GameScreen mainScreen;
    /**
     * battle screen
     */
    public BattleScreen battleScreen;

    /**
     * initial screen
     */
    public MainMenuScreen loadingScreen;

    /**
     * current screen
     */
    public BaseCanvas currentScreen;

    /**
     * Static loop condition, read before each cycle; run returns once it is set.
     */
    public static boolean finished = false;

    public MainCanvas display;

    /**
     * Held by run while currentScreen swaps between the main and battle screens.
     */
    public static final Object screenLock = new Object();

    /**
     * Built in startSession from cmd and passed to the map start and to each new BattleScreen.
     */
    private Hero hero;

    /**
     * Ignored while sessionStarted is set. Dropping loadingScreen makes run() drive
     * mainScreen.update instead of the menu tick. A null cmd starts on map 0 with a single-space
     * map name.
     */
    public final void startSession(EventCommand cmd) throws BattleException {
        // Requires a non-null loadingScreen, because saveName is called on it; run and restart
        // both build one.
        if (!sessionStarted) {
            loadingScreen.saveName();
            loadingScreen = null;
            mainScreen = new GameScreen(this.display);
            this.hero = new Hero(cmd);
            if (cmd != null) {
                mainScreen.start(new TileMapPathfinder(cmd.mapId, cmd.text), this.hero);
            } else {
                mainScreen.start(new TileMapPathfinder(0, " "), this.hero);
            }
            // If start throws, this flag stays false while loadingScreen is already null.
            sessionStarted = true;
            this.currentScreen = mainScreen;
            mainScreen.attachToCanvas();
        }
    }

    /**
     * Does nothing until run has created the display and a current screen. Font 0 is loaded before
     * the dialog is shown with returnTo -1.
     */
    public final void showNetworkPrompt() {
        if (this.currentScreen != null && this.display != null) {
            BitmapFont.loadFont(0);
            String msg = "\u0414\u043B\u044F \u043A\u043E\u0440\u0440\u0435\u043A\u0442\u043D\u043E\u0439 \u0440\u0430\u0431\u043E\u0442\u044B \u043F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u044F \u043D\u0435\u043E\u0431\u0445\u043E\u0434\u0438\u043C\u043E\u0020\u0440\u0430\u0437\u0440\u0435\u0448\u0438\u0442\u044C\u0020\u0434\u043E\u0441\u0442\u0443\u043F\u0020\u043A\u0020\u0441\u0435\u0442\u0438.";
            this.currentScreen.showDialog(null, msg, -1);
        }
    }

    /**
     * A BattleException during setup ends the thread before the loop starts.
     */
    public final void run() {
        try {
            ResourceManager.initCache();
            this.display = new MainCanvas();
            Display.getDisplay(EntisAge.instance).setCurrent(this.display);
            this.currentScreen = this.loadingScreen = new MainMenuScreen(this.display);
            this.loadingScreen.attachToCanvas();
            this.paused = false;
            this.stopRequested = false;
        } catch (BattleException e) {
            return;
        }

        while (!finished) {
            if (this.stopRequested) return;
            // An exception from any step is caught below and the loop continues. That cycle's
            // sleep is then skipped, so the next cycle starts at once.
            try {
                long cycleStart = System.currentTimeMillis();

                // A null loadingScreen means a session is active. mainScreen gets true only when
                // it is the live screen and not paused.
                if (this.loadingScreen == null) {
                    this.mainScreen.update(this.currentScreen == this.mainScreen && !this.paused);
                } else {
                    this.loadingScreen.update();
                }

                if (ConnectionOpener.hasEvent()) {
                    // The 50 ms budget then counts from the start of event dispatch, so update
                    // time spent before it is not taken off the sleep.
                    cycleStart = System.currentTimeMillis();
                    dispatchEvents();
                }

                if (this.battleScreen != null && !this.paused) {
                    this.battleScreen.update();
                }

                // The battle screen is built only while the main screen is live and an opponent
                // exists. Images 20 and 59 are loaded before it is constructed.
                if (this.mainScreen == this.currentScreen && GameScreen.getOpponent() != null) {
                    synchronized (screenLock) {
                        Pursuer pursuer = GameScreen.getOpponent();
                        this.mainScreen.clearMessages();
                        ResourceManager.initImages();
                        ResourceManager.ensureImageLoaded(20);
                        ResourceManager.ensureImageLoaded(59);
                        this.currentScreen = this.battleScreen = new BattleScreen(this.display, this.hero, pursuer);
                        this.battleScreen.attachToCanvas();
                    }
                } else if (this.battleScreen == this.currentScreen) {
                    // 0 and 2 keep the battle screen active
                    int result = this.battleScreen.advancePhase();
                    // Any other result drops the battle screen, clears the canvas scene and passes
                    // the result to mainScreen.onLevelEnd.
                    if (result != 0 && result != 2) {
                        synchronized (screenLock) {
                            this.battleScreen = null;
                            this.display.scene = null;
                            this.currentScreen = this.mainScreen;
                            this.mainScreen.onLevelEnd(result);
                        }
                    }
                }

                try {
                    long now = System.currentTimeMillis();
                    // For example, a cycle that took 12 ms sleeps 38 ms. One that took 50 ms or
                    // more still sleeps 5 ms.
                    if (now < cycleStart + 50L) {
                        Thread.sleep((cycleStart + 50L) - now);
                    } else {
                        Thread.sleep(5L);
                    }
                    Thread.yield();
                } catch (InterruptedException e) {
                    // An interrupt stops the thread for good, not just the current cycle.
                    this.stopRequested = true;
                    return;
                }
            } catch (BattleException e) {
                // swallow and keep loop alive
            } catch (Exception e) {
                // swallow and keep loop alive
            }
        }
    }

    /**
     * Drains the queue until nextEvent returns null. Type 2 with a session active rebuilds the
     * menu and shows the dialog built from texts 24 and 25. Type 25 reaches updateItemState
     * whenever mainScreen exists, even from the menu. Every other event goes to the menu while it
     * is active.
     */
    private void dispatchEvents() throws BattleException {
        EventCommand evt = ConnectionOpener.nextEvent();
        while (evt != null) {
            if (evt.type == 2 && this.loadingScreen == null) {
                this.mainScreen = new GameScreen(this.display);
                this.battleScreen = null;
                this.currentScreen = this.loadingScreen = new MainMenuScreen(this.display);
                this.loadingScreen.attachToCanvas();
                this.loadingScreen.showDialog(ResourceManager.getText(24), ResourceManager.getText(25), 2);
            } else if (evt.type == 25 && this.mainScreen != null) {
                this.mainScreen.updateItemState(evt.targetId, evt.progress, this.currentScreen, evt.typeId);
            } else if (this.loadingScreen != null) {
                this.loadingScreen.handleEvent(evt);
            } else {
                boolean isBattleEvent = false;
                // The listed types go to the battle screen if one exists. Every type except 10, 36
                // and 39 also goes to mainScreen, so 13, 15, 17 and 21 reach both screens.
                switch (evt.type) {
                    case 10:
                    case 13:
                    case 15:
                    case 17:
                    case 21:
                    case 36:
                    case 39:
                        isBattleEvent = true;
                }
                if (this.battleScreen != null && isBattleEvent) {
                    this.battleScreen.handleEvent(evt);
                }
                if (evt.type != 10 && evt.type != 36 && evt.type != 39) {
                    this.mainScreen.handleEvent(evt);
                }
            }
            evt = ConnectionOpener.nextEvent();
        }
    }

    /**
     * Static and touches no screen state. It sends a record built from byte 3 and flushes it right
     * away.
     */
    public static void requestStart() throws BattleException {
        ConnectionOpener.send(new DataRecord((byte) 3));
        ConnectionOpener.flush();
    }

    public final void restart() throws BattleException {
        // Clearing sessionStarted lets startSession run again. The connection is closed and reset
        // before the new menu is built.
        sessionStarted = false;
        ConnectionOpener.closeConnection();
        ConnectionOpener.openConnection();
        // If closing or reopening throws, the screens below stay unchanged, although
        // sessionStarted is already false.
        ResourceManager.reconnecting = false;
        this.mainScreen = null;
        this.battleScreen = null;
        this.currentScreen = this.loadingScreen = new MainMenuScreen(display);
        this.loadingScreen.attachToCanvas();
    }
}
