/*
 * Runs the whole game on one full-screen canvas. A thread loop (run) hands the keys gathered by
 * the event callbacks to the frame, steps the current state through update into a 240 × 400 back
 * buffer, and paints that buffer, aiming at one pass every 50 ms. Nearly all state is static and
 * shared by the front end, character creation, the world, the map and the wardrobe. gameState
 * picks the screen family and, in game, vars[0] picks the layer over the world (dialogue, lists,
 * pad, bars, menus). Key and pointer callbacks and each frame's update run under one lock, so
 * presses reach keyMask only at the start of a frame. Data comes from /data/<id>.txt tables and
 * text banks parsed by loadCompressedBlock, and progress is one record of the RecordStore "save":
 * saveData followed by the ints and the name that readSave reads back in the same order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas: the game's static state, the frame loop, input, the states and
 * screens, loading of data and art, saving and sound.
 */
final class GameCanvas extends Canvas implements Runnable {

    /**
     * Held by the frame update in run and by every key and pointer callback, so the event thread
     * never changes key bits, touch state or typedKey in the middle of a frame.
     */
    static final Object lock = new Object();

    // ---- screen and loop
    static Image screenImage;
    /**
     * The Graphics of screenImage: every screen draws here, and paint only copies the finished
     * image to the display.
     */
    static Graphics screenGraphics;
    /**
     * topBarHeight is the header strip above the world: updateGame clips the world to y 36 through
     * 364, a band 328 pixels tall, and updateCamera never lets the location image start below y
     * 36.
     */
    static int screenWidth = 240, topBarHeight = 36, viewHeight = 364;
    static int viewLeft = -40, viewRight = 280, viewTop = 0, viewBottom = 460;
    /**
     * The states update switches on: 1 loads the data and opens the main menu, 3 the front end, 4
     * in game, 5 character creation, 6 wardrobe, 7 world map, 8 loads pendingLocation.
     * frameCounter counts only frames that ran, not paused passes.
     */
    static int gameState = 1, frameCounter;
    /**
     * Real milliseconds since the previous loop pass, capped at 200 in run, so one stalled frame
     * moves the game clock by at most 200 × 60 ms.
     */
    static long frameDeltaMs = 50;
    /**
     * Set by hideNotify and cleared by showNotify; while set, run keeps looping and sleeping but
     * neither updates nor repaints.
     */
    boolean paused;
    static InputManager ui;
    static Random random = new Random();

    // ---- keys: one bit per key (DESIGN.md 4)
    static int keysHeld, keyMask;
    /**
     * Bits of the keys pressed since the last frame. run moves them into keyMask and clears them
     * at frame start, so keyMask holds each press for exactly one frame, while keysHeld follows
     * press and release.
     */
    private static int newKeys;

    // ---- shared state of the screens
    static int[] vars = new int[64];
    /**
     * Front-end and map state: [0] the front-end page (0 main menu, 6 options, 7 help), the sum of
     * [1] and [2] the menu row chosen, [3] the row count; on the map [5] and [2] the column and
     * row, [7] the region selected.
     */
    static byte[] playerState = new byte[8];
    /**
     * Bytes of saveData used in this class: 0 to 7 the outfit, 34 to 45 the twelve stats, 70 the
     * date flag, 78 the hints option, 80 the sound option, 2160 the hourly-needs flag and 2164 the
     * saved-game mark. The whole array opens the save record.
     */
    static byte[] saveData = new byte[2300];
    static boolean[] flags = new boolean[16];
    /**
     * redrawRequested asks every layer to draw in full. update clears it and inputChanged after a
     * frame in which the state, the page and the screen stayed the same, so a switch keeps them
     * set for the next frame.
     */
    static boolean redrawRequested = true, inputChanged, redrawWorld, dialogOpen, dialogShown, dialogDirty,
            dialogAnimating, cursorVisible, menuOpen, hasItems, soundEnabled = true, refreshHeader;
    /**
     * textBank caption ids for the left and right bottom corners, in the form drawPage takes; -1
     * leaves a corner empty.
     */
    static int softKeyLeft = -1, softKeyRight = -1;
    /**
     * stepIndex is the help page, 0 to 2; pendingLocation is the location id that state 8 passes
     * to loadLocation.
     */
    static int stepIndex, pendingLocation = -1;

    // ---- text and data blocks
    static byte[] textBank, labelText, objectNames, textTable, statNames, descriptionTable, npcNames,
            reactionTexts, greetingTexts, statusTexts, eventTexts, entryTable, tableA, tableB, tableC, tableD;
    /**
     * Numeric tables decoded by loadCompressedBlock; load strips the two leading count bytes from
     * scriptTable and eventTable.
     */
    static byte[] npcData, scriptTable, eventTable, slotData, locationTable, reactionEffects;
    /**
     * Entry counts read from those two bytes before tail drops them.
     */
    static int scriptCount, eventCount;

    // ---- art
    static Image[] images = new Image[1];
    /**
     * The background of the current location, drawn at the camera offset under the sprites.
     */
    static Image locationImage;
    static SpriteSheet textFont, iconFont, markerSprites, hudSprites, frameSprite, barFrameSprite, dialogSprite,
            targetIcon;
    static PanelRenderer panelRenderer = new PanelRenderer();

    // ---- colours
    static int panelColor = 0x304060, cursorColor = 0x304060, badgeColor = 0xF8BC00;
    /**
     * -1 means the default: drawPanel then fills with defaultFill and drawPanelBounds with
     * panelColor. Callers that set panelFill put it back to -1 after their panel.
     */
    static int panelFill = -1, windowFill = -1;
    static int rowFill = 0x9896A0, rowShade = 0xEAE8EA, rowEdge = 0xFFFFFF;
    static int rowSelFill = 0xB08000, rowSelShade = 0xF8BC00, rowSelEdge = 0xFFE080;
    static int defaultFill = 0xEAE8EA, defaultHi = 0xFFFFFF, defaultShade = 0xC8C6C8, defaultEdge = 0x405468;
    static int btnFill = 0x4476FC, btnHi = 0x6A94FF, btnShade = 0x2A58D0, btnEdge = 0x1A3890;
    static int selFill = 0xF8BC00, selHi = 0xFFD850, selShade = 0xD89C00, selEdge = 0x986C00;
    static int altFill = 0xEAE8EA, altHi = 0xFFFFFF, altShade = 0xB0AEB0, altEdge = 0x202020;

    // ---- world, clock and player
    static Sprite[] sprites = new Sprite[0];
    static Sprite highlightTarget;
    static int[] drawOrder = new int[0], sortOrder = new int[0], sortKeys = new int[0];
    /**
     * cameraX and cameraY are in sixteenths of a pixel, like sprite positions; updateGame shifts
     * them right by 4 to draw the location image.
     */
    static int cameraX, cameraY, floorIndex;
    /**
     * clockMs and clockDays are the game clock, which runs 60 times real time while the world is
     * live; alarmMs and alarmDays are the date's time, which updateGame compares days first and
     * then milliseconds.
     */
    static int cash, displayCash, clockMs, clockDays, targetMs, targetDays, alarmMs, alarmDays, alarmEndMs,
            alarmEndDays, hourMarked;
    /**
     * worldDrawn tells whether this frame repainted the world; drawDialogue reads it to draw its
     * box only over a fresh world.
     */
    static boolean clockSyncing, worldDrawn;
    /**
     * Four values that updateGame copies into vars[18] to [21] (the needs as shown) and then sets
     * to null; openMainMenu drops it as well.
     */
    static int[] shownNeeds;
    /**
     * unlockFlags is ORed with the saved value in readSave, so unlocks made before a save is read
     * are kept.
     */
    static int unlockFlags, achievementFlags, seenFlagsLow, seenFlagsMid, seenFlagsHigh;
    /**
     * itemIndex indexes itemIndices for the current place: loadLocation sets 0 for location 1, 1
     * for location 2 and 2 for location 98. quickDialog 1 lets drawDialogue draw over a world not
     * redrawn this frame.
     */
    static int itemIndex, displayMode, pendingSound, pendingFlag, visitFlag, eventFlag, quickDialog, followUpMode;
    // The labelText names of the places: apartment, cafe, park.
    static int[] itemIndices = { 10, 11, 12 };
    /**
     * Lines of the open dialogue: [0] the speaker's name, then the text lines up to vars[4];
     * vars[5] is the line shown.
     */
    static String[] textLines = new String[16];
    /**
     * pendingText "" means nothing is waiting; updateGame and drawScreenLayer put back the literal
     * "" after use. promptText is the player's name, at most 10 letters, saved with the game.
     */
    static String pendingText = "", replyText = "", reactionText = "", promptText = "", promptSuffix = "_";
    /**
     * Counted down once per in-game frame; while above zero, updateGame clears the fire, soft-key
     * and key-5 bits (0x43020) from keyMask before any screen reads them.
     */
    static int dialogDelay;
    static int[] reaction = new int[12];
    static int reactionAnim = -1, reactionSound = -1;

    // ---- HUD, target info and lists
    static String lastDate, infoText = "", selectedName = "";
    static boolean buttonVisible, infoShown, infoBoxVisible, infoDirty, scrollDirty, nameShowPending, showHearts,
            heartAnimating, showChoices, showHint, headerVisible, inputLocked, inConversation, pathBlocked, canConfirm;
    static int lastSelectedId = -1, infoSpriteId = -1, infoLines, scrollLine, heartFrame, scrollOffset;
    static long stepTimer, scrollTimer, actionTimer, blinkTimer;
    static int playerMoved, layoutMode, selectedIndex = -2, lastSlot = -1, lastChoice, menuScroll, listScroll;
    static int[] bodyBounds = new int[1];
    /**
     * The rows of list screen 6; gameKeys moves vars[13] over them and, on select, runs opcode 161
     * with the chosen row's first value.
     */
    static int[][] entries = new int[0][1];
    static String[] entryLines = new String[8], headerText = { "" }, menuItems, promptOptions = new String[0];
    static int[][] menuEntries = new int[8][1];
    static boolean menuShifted;
    static int iconTable, itemId, currentSprite = -1, bodyMode;

    // ---- conversation pad
    static int timerActive, timerBase = -1, timerLimit = -1, selectedGroup = -1, selectedSlotIdx = -1,
            selectedChoice = -1, blinkState, choiceCountOut;
    // The four topics picked for the topic list; chooseReaction reads the chosen one's column
    // through optionOffsets, the same array.
    static int[] choices = new int[4], choiceTypes = new int[4], optionOffsets = choices;
    // The lists of the pad's slots (group * 4 + slot - 4): 0 the topics, 1 the three options
    // (textTable 38 to 40), 4 the gifts; -1 is an empty list.
    static int[][] slotLists = { new int[4], { 38, 39, 40 }, { -1 }, { -1 }, { 50, 51, 52, 53 }, { -1 }, { -1 },
            { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 }, { -1 } };
    // Labels (textTable) and icons of the four groups (row 0) and of each group's four actions.
    static int[][] choiceIndices = { { 10, 11, 12, 13 }, { 14, 15, 16, 17 }, { 18, 19, 20, 21 }, { 22, 23, 24, 25 },
            { 26, 27, 28, 29 } };
    /**
     * One row per group, as in choiceIndices: row 0 the four group icons, rows 1 to 4 the icons of
     * each group's four actions.
     */
    static int[][] iconIndices = { { 1, 2, 3, 4 }, { 5, 6, 7, 8 }, { 9, 10, 11, 12 }, { 13, 14, 15, 16 },
            { 17, 18, 19, 20 } };

    // ---- stat bars and rank-ups
    static final int statCount = 12;
    static int barTargetX = 70, barSpeed = 24, barFillStep = 2, barWidth = 160, barHeight = 30, barRowHeight = 10,
            barSpacing = 34;
    static long barMoveInterval = 30, barFillInterval = 60, barHoldTime = 600, barSlideTimer;
    static int[] barStates = new int[statCount], barX = new int[statCount], barDirections = new int[statCount],
            barChanged = new int[statCount], barShown = new int[statCount], statIcons = new int[statCount],
            statFlashes = new int[statCount], statCounters = new int[4];
    static long[] barTimers = new long[statCount];
    /**
     * rankUpIndex -1 means no skill crossed a threshold; rankUp reads it after
     * ScreenRenderer.checkRankUps. rankUpPending 1 makes drawPopup call rankUp again when the
     * current popup ends.
     */
    static int activeBar = -1, barFillTicks, barSoundType = -1, barsPhase, soundTimer, resultState, resultFlag,
            rankUpIndex = -1, rankUpPending;
    static boolean barSoundReady, barsStarted, barsFinished, skipBarAnimation, playBarSound, showBarsOverride;

    // ---- creation and wardrobe
    static int counterValue, pendingSlot = -1, pendingA, pendingB, pendingMode, wardrobeTab, wardrobeCursor,
            wardrobeChoice, wardrobeIcon;
    // Creation rows 4 to 10 sit at these positions (index row + row % 2).
    static int[] colorChoices = new int[5], rowPositions = { 0, 0, 0, 0, 179, 0, 203, 0, 227, 0, 251, 0 },
            arrowOffsets = { 0, 1, 2, 1 },
            wardrobeFrames = { 0, 1, 2, 3, 3, 2, 1, 0 }, paletteBand = { 0x0896E078 }, slotIndices = new int[5];
    // Skin tones in column 0; hair, clothes and shoe colours in column 1.
    static int[][] primaryColors = { { 0xF6D2B4, 0 }, { 0xE0AC84, 0 }, { 0xB27A50, 0 }, { 0x6E4428, 0 } };
    static int[][] secondaryColors = { { 0, 0x202020 }, { 0, 0xF0F0F0 }, { 0, 0xC03030 }, { 0, 0x3060C0 },
            { 0, 0x30A040 }, { 0, 0xF0C020 }, { 0, 0x8040A0 }, { 0, 0x805030 } };
    // Top and bottom part offsets of each clothes style, for the two sexes.
    static int[] smallPartOffsets = { 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5 }, largePartOffsets = { 0, 0, 1, 1, 2, 2, 3, 3,
            4, 4 }, loadedParts = new int[5];
    static boolean[] partLocked = new boolean[110];
    static boolean wardrobeOpen, outfitConfirmed;
    /**
     * The first eight saveData bytes as they were when the wardrobe opened.
     */
    static byte[] savedOutfit = new byte[8];
    static Object wardrobeData, wardrobePreview, wardrobeLayer, wardrobeList, wardrobeNames;

    // ---- world map and scripts
    // Three columns of three rows: the region at each place (column * 3 + row), and the column
    // and row of each region.
    static byte[] worldMapGrid = { 0, 3, 3, 1, 2, 4, 2, 2, 4 };
    /**
     * Column and row of regions 0 to 4. updateMap places region r's box at x 12 + column × 76 and
     * y 80 + row × 90, so region 2 at (2, 1) sits at x 164, y 170.
     */
    static byte[][] regionPositions = { { 0, 0 }, { 1, 0 }, { 2, 1 }, { 0, 2 }, { 2, 2 } };
    static int[] regionUnlocked;
    /**
     * One time per 16 bytes of slotData, all set to -1 by load.
     */
    static long[] cooldownTimes;
    static int[] cooldownKeys;

    /**
     * The looping music player; stopMusic closes it and sets this to null before another one
     * starts.
     */
    static Player music;
    /**
     * Start of the previous loop pass. run updates it while paused too, so the first frame after
     * showNotify sees one pass of delta, not the whole pause.
     */
    private static long lastFrameMs;

    GameCanvas() {
        setFullScreenMode(true);
        ui = new InputManager(this);
        // A fixed 240 × 400 back buffer; the layout numbers throughout assume this size.
        screenImage = Image.createImage(240, 400);
        screenGraphics = screenImage.getGraphics();
        gameState = 1;
    }

    // ================================================================ loop

    public void run() {
        lastFrameMs = System.currentTimeMillis();
        // The loop ends as soon as GloftMMN2.gameCanvas refers to another canvas or to none.
        while (GloftMMN2.gameCanvas == this) {
            long start = System.currentTimeMillis();
            if (!paused) {
                frameDeltaMs = Math.min(200, start - lastFrameMs);
                synchronized (lock) {
                    // Hands this frame the presses collected so far and starts a new set; presses
                    // that arrive during update wait for the lock and land in newKeys for the next
                    // frame.
                    keyMask = newKeys;
                    newKeys = 0;
                    frameCounter++;
                    update(screenGraphics);
                }
                // repaint and then serviceRepaints: paint copies the back buffer before the next
                // pass begins, outside the lock.
                repaint();
                serviceRepaints();
            }
            lastFrameMs = start;
            try {
                // Aims at 50 ms a pass: a 30 ms frame sleeps 20 ms, and a frame of 45 ms or more
                // still sleeps the minimum 5 ms.
                Thread.sleep(Math.max(5, 50 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void hideNotify() {
        // Only an in-game session is saved when the canvas is hidden; the menus and creation are
        // not.
        if (gameState == 4) {
            saveGame();
        }
        paused = true;
        stopMusic();
    }

    public void showNotify() {
        paused = false;
        InputManager.requestRedraw();
        // In game the world and its layers are drawn whole as well.
        redrawRequested = true;
        inputChanged = true;
    }

    /**
     * One frame of the current state, drawn into the back buffer.
     */
    static void update(Graphics g) {
        // Packs state, front-end page and screen into one int. For example, state 3, page 0 and
        // screen 0 give 0x30000; choosing Options makes it 0x30600, the compare below fails, and
        // redrawRequested stays set for the options page.
        int state = gameState << 16 | playerState[0] << 8 | vars[0];
        // The clip is reset every frame because the screens narrow it.
        setClipRect(g, 0, 0, 240, 400);
        switch (gameState) {
        case 1:
            GameScreen.clearScreen(g);
            // State 1 runs once: load reads all data and the stored options, then openMainMenu
            // moves to state 3.
            load();
            openMainMenu();
            break;
        case 3:
            updateFrontEnd(g);
            break;
        case 5:
            updateCreation(g);
            break;
        case 6:
            updateWardrobe(g);
            break;
        case 7:
            updateMap(g);
            break;
        case 8:
            // loadLocation sets gameState to 4, so the world starts on the next frame.
            loadLocation(pendingLocation);
            break;
        case 4:
            updateGame(g);
            break;
        default:
            break;
        }
        // A screen just entered is drawn whole on the next frame.
        if (state == (gameState << 16 | playerState[0] << 8 | vars[0])) {
            redrawRequested = false;
            inputChanged = false;
        }
    }

    // ================================================================ front end

    /**
     * The main menu's rows in order, with the file's skip rules.
     */
    static int[] mainMenuRows() {
        // Seven candidate rows, ids 23 to 29; mainMenuAction switches on the id, not on the
        // position.
        int[] rows = new int[7];
        int n = 0;
        for (int i = 23; i <= 29; i++) {
            // Row 23 (continueGame) needs the saved-game mark, 25 needs hasItems and 26 needs an
            // Extra-URL. With no save, no items and no URL, rows 24, 27, 28 and 29 remain, so the
            // menu has four rows.
            if (i == 23 && saveData[2164] == 0 || i == 25 && !hasItems || i == 26 && !DisplayInfo.hasExtra()) {
                continue;
            }
            rows[n++] = i;
        }
        int[] out = new int[n];
        System.arraycopy(rows, 0, out, 0, n);
        return out;
    }

    static void openMainMenu() {
        gameState = 3;
        playerState[0] = 0;
        ScreenRenderer.resetSelection();
        // Recounted on each opening because the rows depend on the saved-game mark and on
        // hasItems.
        playerState[3] = (byte) mainMenuRows().length;
        // No game is live in the front end.
        Sprite.player = null;
        shownNeeds = null;
        softKeyLeft = 1;
        softKeyRight = -1;
        dialogOpen = true;
        InputManager.resetAllKeys();
    }

    static boolean selectPressed() {
        // By keyBit, 0x40020 is FIRE or key 5 and 0x1000 the left soft key (codes 6 and -6).
        return (keyMask & (0x40020 | 0x1000)) != 0;
    }

    static void updateFrontEnd(Graphics g) {
        switch (playerState[0]) {
        case 0:
            int[] rows = mainMenuRows();
            ScreenRenderer.handleInput(rows.length);
            if (selectPressed()) {
                // The row chosen is rows[playerState[1] + playerState[2]], an id from 23 to 29.
                mainMenuAction(rows[playerState[1] + playerState[2]]);
                return;
            }
            ScreenRenderer.drawMenuList(g, textBank, rows.length, 22, 23, true);
            break;
        case 6:
            if (redrawRequested) {
                // The title image is drawn only on a full redraw; the option list is drawn over it
                // every frame.
                g.drawImage(images[0], 120, 0, Graphics.TOP | Graphics.HCENTER);
            }
            ScreenRenderer.handleInput(4);
            // Fire or key 5 applies the option; 0x3000 is either soft key, which goes back.
            if ((keyMask & 0x40020) != 0) {
                ScreenRenderer.applyMenuOption();
            } else if ((keyMask & 0x3000) != 0) {
                openMainMenu();
                return;
            }
            ScreenRenderer.drawOptionList(g, true);
            break;
        case 7:
            if ((keyMask & 0x3000) != 0) {
                openMainMenu();
                return;
            }
            stepHelp();
            ScreenRenderer.drawPageIndicator(g, false);
            break;
        default:
            break;
        }
        ScreenRenderer.renderFrame(g);
    }

    /**
     * Left and right (keys, or touch on the arrows) step the help pages 0 to 2.
     */
    static void stepHelp() {
        // 0x8010 is LEFT or key 4 and 0x10040 RIGHT or key 6; the page stays in 0 to 2, so left on
        // page 0 does nothing.
        if ((keyMask & 0x8010) != 0 && stepIndex > 0) {
            stepIndex--;
            redrawRequested = true;
        }
        if ((keyMask & 0x10040) != 0 && stepIndex < 2) {
            stepIndex++;
            redrawRequested = true;
        }
        // Touch boxes at the left and right screen edges, 30 × 40 at y 180, for keys 4 and 6.
        InputManager.setKeyRegion(4, 0, 180, 30, 40);
        InputManager.setKeyRegion(6, 210, 180, 30, 40);
    }

    static void mainMenuAction(int row) {
        switch (row) {
        case 23:
            if (continueGame()) {
                // location now holds the saved place read by readSave.
                GameStateMachine.setScreen(location, 8);
            }
            break;
        case 24:
            openCreation();
            break;
        case 27:
            playerState[0] = 6;
            ScreenRenderer.setTransitionMode(true);
            break;
        case 28:
            playerState[0] = 7;
            stepIndex = 0;
            ScreenRenderer.setTransitionMode(true);
            break;
        case 26:
            try {
                // Opens the Extra-URL with the platform; any failure is ignored and the menu stays
                // up.
                GloftMMN2.instance.platformRequest(DisplayInfo.extraUrl());
            } catch (Exception e) {
            }
            break;
        case 29:
            GloftMMN2.instance.destroyApp(true);
            break;
        default:
            break;
        }
    }

    /**
     * Loads the saved game and its player; false when none is saved.
     */
    static boolean continueGame() {
        // The full read fills saveData and the ints and name after it.
        if (!readSave(true)) {
            return false;
        }
        pendingText = "";
        clockSyncing = false;
        // A fresh player sprite; loadLocation later places it from the location file.
        Sprite.player = new Sprite();
        // The outfit is the first eight saved bytes, and dress puts it on.
        System.arraycopy(saveData, 0, outfit, 0, 8);
        dress();
        showStats();
        return true;
    }

    // ================================================================ character creation

    static final String[] KEYPAD = { "", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };
    // The look being made: sex, skin colour, hair style and colour, clothes style and colour,
    // shoes style and colour (the outfit bytes of applyOutfit).
    static byte[] outfit = new byte[8];
    static int typedKey = -1, lastTapDigit = -1, location;
    static long lastTapMs;

    static void openCreation() {
        gameState = 5;
        // Clears everything but the hints option (78), the sound option (80) and the saved-game
        // mark (2164), so those survive starting a new character.
        for (int i = 0; i < saveData.length; i++) {
            if (i != 78 && i != 80 && i != 2164) {
                saveData[i] = 0;
            }
        }
        // vars[3] is the creation row and vars[9] is 1 while the name is being typed.
        vars[3] = 0;
        vars[9] = 0;
        promptText = "";
        pendingText = "";
        clockSyncing = false;
        // The counter starts at 1; changeRow keeps it in 0 to 7.
        counterValue = 1;
        menuShifted = true;
        outfit = new byte[8];
        Sprite.player = new Sprite();
        dress();
        softKeyLeft = 1;
        softKeyRight = 5;
        InputManager.resetAllKeys();
    }

    /**
     * Puts the outfit on the player and into saveData[0..7].
     */
    static void dress() {
        // For i 0 to 3, colorChoices gets outfit bytes 1, 3, 5 and 7 (the colours), while saveData
        // gets only outfit bytes 0 to 3.
        for (int i = 0; i < 4; i++) {
            colorChoices[i] = outfit[(i << 1) + 1];
            saveData[i] = outfit[i];
        }
        ScreenRenderer.applyOutfit(0, outfit);
    }

    /**
     * Left or right on creation row: 0 the sex, 2 the counter, 4 to 10 the look (colours on the
     * even rows, styles on the odd rows).
     */
    static void changeRow(int row, int d) {
        if (row == 0) {
            outfit[0] ^= 1;
            // Style bytes 2, 4 and 6 are clamped to the new style count: when outfit[0] goes from
            // 0 to 1 the count drops from 6 to 5, so style 5 becomes 4.
            for (int b = 2; b < 8; b += 2) {
                outfit[b] = (byte) Math.min(outfit[b], styleCount() - 1);
            }
        } else if (row == 2) {
            // Wraps both ways: 0 with d -1 gives (0 - 1 + 8) % 8 = 7, and 7 with d 1 gives 0.
            counterValue = (counterValue + d + 8) % 8;
        } else if (row >= 4) {
            // The outfit byte for the row: row 4 is byte 1, row 10 byte 7.
            int b = row - 3;
            // Byte 1 cycles the four skin tones, bytes 3, 5 and 7 the eight colours, bytes 2, 4
            // and 6 the styles. For example, skin 0 with d -1 gives (0 - 1 + 4) % 4 = 3.
            int n = b == 1 ? primaryColors.length : b % 2 == 1 ? secondaryColors.length : styleCount();
            outfit[b] = (byte) ((outfit[b] + d + n) % n);
            // Rows pair into slots: row 4 gives 0, rows 5 and 6 give 1, rows 7 and 8 give 2, rows
            // 9 and 10 give 3.
            pendingSlot = (row - 3) >> 1;
        }
        dress();
    }

    static int styleCount() {
        return outfit[0] == 0 ? 6 : 5;
    }

    static void updateCreation(Graphics g) {
        // The row is read before the keys move it, so the check further down can see that it
        // changed.
        int row = vars[3];
        if (vars[9] == 1) {
            nameEntry();
        } else if ((keyMask & 0x2000) != 0) {
            openMainMenu();
            return;
        } else {
            if ((keyMask & 0x4004) != 0) {
                // Eleven rows wrap: up from row 0 gives (0 + 10) % 11 = 10, down from 10 gives 0.
                vars[3] = (row + 10) % 11;
            }
            if ((keyMask & 0x20100) != 0) {
                vars[3] = (row + 1) % 11;
            }
            if ((keyMask & 0x8010) != 0) {
                changeRow(row, -1);
            }
            if ((keyMask & 0x10040) != 0) {
                changeRow(row, 1);
            }
            if (selectPressed()) {
                // Select on row 1 opens the letter keyboard and drops the row touch boxes, which
                // drawKeyboard's letter keys replace.
                if (row == 1) {
                    vars[9] = 1;
                    InputManager.clearRegions();
                } else if (row == 3) {
                    // An empty name cannot start: the bar stays highlighted.
                    if (promptText != "") {
                        startNewGame();
                        return;
                    }
                } else if (row < 4) {
                    // Select steps rows 0 and 2 forward; it does nothing on rows 4 and up.
                    changeRow(row, 1);
                }
            }
        }
        if (redrawRequested) {
            g.setColor(0x5A3A6E);
            g.fillRect(0, 0, 240, 400);
            drawTextLine(getText(textBank, 24), 20);
        }
        if (row != vars[3] || inputChanged) {
            pendingA = 1;
        }
        // The caret shows only while typing and while vars[11] is below 500.
        promptSuffix = vars[9] == 1 && vars[11] < 500 ? "|" : "";
        GameScreen.drawToggleRow();
        GameScreen.drawPromptBar();
        GameScreen.drawCounter();
        GameScreen.drawSelectionBar(false);
        if (vars[9] == 1) {
            drawKeyboard(g);
        } else {
            GameScreen.drawMenuItems();
            GameScreen.drawSlotFrames();
            InputManager.allocRegions(11);
            // Top and height pairs of the five full-width rows 0 to 4.
            int[] rowBoxes = { 58, 18, 78, 20, 107, 18, 129, 19, 154, 22 };
            for (int i = 0; i < 5; i++) {
                // Each box has key code 53, which keyBit turns into bit 0x20, one of the select
                // bits.
                ui.addRegion(8, rowBoxes[i << 1], 224, rowBoxes[(i << 1) + 1], 53);
            }
            for (int i = 5; i < 11; i++) {
                // Rows 5 to 10 split into a wide left box and a narrow right box, two rows to a
                // line: row 5 is x 8, y 178, 162 wide; row 6 x 170, y 178, 62 wide; row 7 x 8, y
                // 202.
                ui.addRegion(i % 2 == 1 ? 8 : 170, 178 + (i - 5 >> 1) * 24, i % 2 == 1 ? 162 : 62, 22, 53);
            }
        }
        g.setColor(0x5A3A6E);
        // Clears the band behind the preview before the player is drawn at (120, 372).
        g.fillRect(0, 290, 240, 86);
        Sprite.player.draw(g, 0, outfit[0], 120, 372);
        ScreenRenderer.renderFrame(g);
    }

    /**
     * The letter keyboard: taps and keyboard letters, keypad multi-tap on 2 to 9, 115 or '*'
     * deletes, fire or a soft key closes it.
     */
    static void nameEntry() {
        ui.buildLetterKeyboard();
        String name = promptText;
        // Code 115 or '*' removes the last letter, and an empty name stays empty; letters come
        // from keyPressed codes 65 to 90 and stop at 10.
        if (typedKey == 115 || (keyMask & 0x400) != 0) {
            name = name.length() > 0 ? name.substring(0, name.length() - 1) : name;
        } else if (typedKey >= 65 && typedKey <= 90 && name.length() < 10) {
            name = name + (char) typedKey;
        }
        typedKey = -1;
        for (int d = 2; d <= 9; d++) {
            if ((keyMask & 1 << d) != 0) {
                String letters = KEYPAD[d];
                long now = System.currentTimeMillis();
                int at = name.length() > 0 ? letters.indexOf(name.charAt(name.length() - 1)) : -1;
                // A repeat of the same digit within a second cycles the last letter through its
                // group: 2 gives "A", 2 again "B", again "C", then (2 + 1) % 3 = 0 brings back
                // "A". Any other digit, or a slower tap, appends that group's first letter.
                if (d == lastTapDigit && now - lastTapMs < 1000 && at >= 0) {
                    name = name.substring(0, name.length() - 1) + letters.charAt((at + 1) % letters.length());
                } else if (name.length() < 10) {
                    name = name + letters.charAt(0);
                }
                lastTapDigit = d;
                lastTapMs = now;
            }
        }
        // An empty name is stored as the literal "", which is the value updateCreation's start
        // check compares with.
        promptText = name.length() == 0 ? "" : name;
        // Fire or either soft key (0x43000) closes the keyboard; redrawRequested brings back the
        // rows it covered.
        if ((keyMask & 0x43000) != 0) {
            vars[9] = 0;
            InputManager.clearRegions();
            redrawRequested = true;
        }
    }

    static void drawKeyboard(Graphics g) {
        g.setColor(0x5A3A6E);
        g.fillRect(0, 150, 240, 140);
        textFont.align = 0;
        for (int i = 0; i < InputManager.regionCount; i++) {
            Button b = InputManager.regions[i];
            g.setColor(0x405468);
            g.fillRoundRect(b.x, b.y, b.w, b.h, 6, 6);
            // Each letter key shows its own character; key code 115 shows "Del".
            String label = b.keyCode == 115 ? "Del" : String.valueOf((char) b.keyCode);
            textFont.drawString(g, label, b.x + (b.w >> 1), b.y + (b.h >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * The stats as shown are the stats: no bars at the start.
     */
    static void showStats() {
        for (int i = 0; i < statCount; i++) {
            // vars[18] to [29] are the stats as shown, saveData[34] to [45] the real ones; the
            // bars animate any difference between them.
            vars[18 + i] = saveData[34 + i];
        }
    }

    static void startNewGame() {
        newPlayer();
        // A new game starts at location 1 and is saved at once, so the saved-game mark is set
        // before the world loads.
        location = 1;
        saveGame();
        GameStateMachine.setScreen(location, 8);
    }

    /**
     * The starting stats, cash and clock, and the look of outfit.
     */
    static void newPlayer() {
        GameScreen.resetDefaults();
        dress();
        cash = 100;
        displayCash = cash;
        // The hourly needs run from the first day on.
        saveData[2160] = 1;
        showStats();
        clockDays = 0;
    }

    // ================================================================ the world

    /**
     * Builds the sprites, the player and the floor of location id from /data/(100 + id).txt and
     * enters the game there.
     */
    static void loadLocation(int id) {
        if (Sprite.player == null) {
            // Sent here from the front end (the options' park row): the saved game, or a new
            // player when none is saved; the unlocks stay.
            int unlocked = unlockFlags;
            if (!continueGame()) {
                Sprite.player = new Sprite();
                newPlayer();
            }
            // continueGame may replace unlockFlags with the saved value ORed in; the flags held
            // before are added back.
            unlockFlags |= unlocked;
        }
        // The location file is read as text; null from a missing file is not handled here.
        byte[] file = loadCompressedBlock(100 + id, true);
        location = id;
        pendingSound = id;
        java.util.Vector list = new java.util.Vector();
        int graphic = id;
        String[] lines = SpriteSheet.splitLines(new String(file));
        for (int line = 0; line < lines.length; line++) {
            String[] w = tokens(lines[line].getBytes());
            if (w.length == 0) {
                continue;
            } else if (w[0].equals("walk")) {
                for (int i = 0; i < 4; i++) {
                    Sprite.walkArea[i] = Integer.parseInt(w[i + 1]);
                }
            } else if (w[0].equals("graphic")) {
                // "graphic n" picks the background image; without it the location id is used.
                graphic = Integer.parseInt(w[1]);
            } else {
                // Any other line is: type, id, x, y, dialog id, then the props. Type 3 reuses the
                // player sprite, so its look and state carry over.
                Sprite s = Integer.parseInt(w[0]) == 3 ? Sprite.player : new Sprite();
                s.type = Integer.parseInt(w[0]);
                s.id = Integer.parseInt(w[1]);
                // Positions are stored in sixteenths of a pixel: x 100 becomes 1600.
                s.posX = Integer.parseInt(w[2]) << 4;
                s.posY = Integer.parseInt(w[3]) << 4;
                s.dialogId = Integer.parseInt(w[4]);
                if (s != Sprite.player) {
                    // Up to 32 values after the first five go into props; the player gets no props
                    // and no setup.
                    s.props = new int[32];
                    for (int i = 5; i < w.length; i++) {
                        s.props[i - 5] = Integer.parseInt(w[i]);
                    }
                    s.setup();
                }
                list.addElement(s);
            }
        }
        sprites = new Sprite[list.size()];
        list.copyInto(sprites);
        // vars[2] is the number of sprites updateGame sorts and draws.
        vars[3] = sprites.length;
        vars[2] = sprites.length;
        drawOrder = new int[sprites.length];
        sortOrder = new int[sprites.length];
        sortKeys = new int[sprites.length];
        for (int i = 0; i < sprites.length; i++) {
            // Both orders start as identity; the depth sort reorders drawOrder from here.
            drawOrder[i] = i;
            sortOrder[i] = i;
        }
        Sprite.player.setState(0);
        Sprite.focusedId = -1;
        dialogDelay = 0;
        // Maps location 1 to 0, 2 to 1 and 98 to 2, the same places as REGION_LOCATIONS.
        itemIndex = id == 98 ? 2 : id - 1;
        gameState = 4;
        GameScreen.updateHighlightTarget();
        locationImage = ScreenRenderer.loadGraphic(graphic);
        GameScreen.changeMenuState(0);
    }

    /**
     * One frame in game: the clock, the screen's keys, the things, then the world and the
     * screen's layer over it. Menus (menuOpen) draw over a still world.
     */
    static void updateGame(Graphics g) {
        // The Yes/No prompt stops the world as the menus do.
        boolean live = !menuOpen && vars[0] != 15;
        if (live) {
            // Game time runs 60 times real time.
            GameScreen.advanceClock((int) frameDeltaMs * 60);
            if (clockSyncing) {
                GameScreen.syncClockToTarget();
            }
        }
        if (dialogDelay > 0) {
            dialogDelay--;
            // 0x43020 is fire, both soft keys and key 5.
            keyMask &= ~0x43020;
        }
        gameKeys();
        // gameKeys can leave state 4 (map, wardrobe, main menu); the rest of the frame belongs to
        // the world and is skipped.
        if (gameState != 4) {
            return;
        }
        if (live) {
            GameScreen.updateEntities();
            // People whose routine (props[16] 7) was cut short go back to it when idle.
            for (int i = 0; i < sprites.length; i++) {
                Sprite npc = sprites[i];
                // A person (type 4) whose props[15] is 0, whose props[16] is 7 and whose props[28]
                // is not 3 gets props[15] set back to 7.
                if (npc.type == 4 && npc.props[15] == 0 && npc.props[16] == 7 && npc.props[28] != 3) {
                    npc.props[15] = 7;
                }
            }
            // The walls: the player stays on the floor.
            int[] floor = Sprite.walkArea;
            // Clamps in fixed point: with walk 20 … 200, a posX of 3300 (206 px) becomes 3200.
            Sprite.player.posX = Math.max(floor[0] << 4, Math.min(floor[2] << 4, Sprite.player.posX));
            Sprite.player.posY = Math.max(floor[1] << 4, Math.min(floor[3] << 4, Sprite.player.posY));
            updateFocus();
            // pendingText is shown only on the bare world screen and not while the clock is
            // syncing.
            if (vars[0] == 0 && pendingText != "" && !clockSyncing) {
                GameScreen.processPendingText();
                // Shown once.
                pendingText = "";
            }
            // Changed stats slide in as bars while the player is free; after a time skip the
            // needs as shown when it began, so that what it changed slides in.
            if (vars[0] == 0 && Sprite.playerMode < 2 && !clockSyncing) {
                if (shownNeeds != null) {
                    System.arraycopy(shownNeeds, 0, vars, 18, 4);
                    shownNeeds = null;
                }
                // statsChanged returning 1 opens the bar screen 9 with fresh bars.
                if (GameScreen.statsChanged() == 1) {
                    ScreenRenderer.initStatBars();
                    GameScreen.changeMenuState(9);
                }
            }
            // The date agreed: the player is told when its time comes.
            if (vars[0] == 0 && saveData[70] == 1 && (clockDays > alarmDays || clockDays == alarmDays
                    && clockMs >= alarmMs)) {
                saveData[70] = 0;
                GameScreen.splitTextLines(getText(eventTexts, 0));
                GameScreen.changeMenuState(1);
            }
        }
        if (redrawRequested) {
            fillBackground(g, 0, 0, 240, 400);
        }
        // The header first: its full repaint clears the whole screen.
        ScreenRenderer.drawHeaderBar(g);
        // The world is repainted while live, on request, or under the pad (screen 11), which draws
        // over it each frame.
        worldDrawn = live || redrawWorld || redrawRequested || vars[0] == 11;
        if (worldDrawn) {
            // Clip to the band between the header (y 36) and y 364 so sprites cannot spill over
            // the header or the bottom strip.
            setClipRect(g, 0, topBarHeight, 240, 364 - topBarHeight);
            updateCamera();
            g.drawImage(locationImage, cameraX >> 4, cameraY >> 4, Graphics.TOP | Graphics.LEFT);
            // Each sprite's sort key is its posY, so after the sort sprites lower on screen are
            // drawn later, over the ones behind them.
            for (int i = 0; i < vars[2]; i++) {
                sortKeys[drawOrder[i]] = sprites[drawOrder[i]].posY;
            }
            if (vars[2] > 1) {
                // Sorting needs two or more sprites.
                GameScreen.quickSortIndices(0, vars[2] - 1);
            }
            GameScreen.drawWorld(g);
            setClipRect(g, 0, 0, 240, 400);
            redrawWorld = false;
            // The hints option: how to walk, until the player has walked a little.
            if (showHint && vars[0] == 0) {
                // The hint box sits just under the header and is drawn only with the world.
                drawPanel(g, 8, 42, 224, 44, 10);
                textFont.align = 1;
                textFont.drawText(g, textFont.wrapText(getText(textBank, 109), 212), 120, 64,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        ScreenRenderer.drawTargetInfo(g);
        // The hint button is drawn on a full redraw when nothing is focused.
        if (redrawRequested && Sprite.focusedId < 0) {
            ScreenRenderer.drawHintButton(g);
        }
        drawScreenLayer(g);
        drawPopup(g);
        ScreenRenderer.renderFrame(g);
    }

    /**
     * A popup (friend, rank-up, achievement) shows labelText vars[42] while vars[43] counts
     * down.
     */
    static void drawPopup(Graphics g) {
        if (vars[43] <= 0) {
            return;
        }
        // The frame that ends the popup redraws the world under it and, when a rank-up waits,
        // shows the next one instead of drawing this one.
        if (--vars[43] == 0) {
            pendingFlag = 0;
            redrawRequested = true;
            redrawWorld = true;
            // The next rank-up waiting follows.
            if (rankUpPending == 1) {
                rankUpPending = 0;
                rankUp();
            }
            return;
        }
        panelFill = btnFill;
        drawPanel(g, 20, 44, 200, 44, 12);
        panelFill = -1;
        textFont.align = 0;
        // The subject: an achievement (-6), a friend (-1) or a skill (its saveData index).
        String title = vars[41] >= 34 ? getText(statNames, vars[41] - 34) : getText(labelText, vars[41] == -6 ? 44 : 43);
        textFont.drawString(g, title, 120, 58, Graphics.HCENTER | Graphics.VCENTER);
        textFont.drawString(g, getText(labelText, vars[42]), 120, 74, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * After the bars: the first skill past a threshold gains its rank and shows the popup.
     */
    static void rankUp() {
        ScreenRenderer.checkRankUps();
        if (rankUpIndex != -1) {
            // Stats start at saveData[34], so the skill's saveData index is 34 plus rankUpIndex.
            vars[41] = 34 + rankUpIndex;
            ScreenRenderer.checkRankUpPrompt(true);
            // 60 frames, about three seconds at 50 ms a frame.
            vars[43] = 60;
            pendingFlag = 1;
        }
    }

    /**
     * The keys of the screen that is up (vars[0]); the world's own keys are read by
     * updateEntities.
     */
    static void gameKeys() {
        // In game, select is fire, key 5 or the left soft key (0x41020).
        boolean select = (keyMask & 0x41020) != 0;
        switch (vars[0]) {
        case 0:
            // The left soft key opens the game menu (screen 10) at its first row; the right one
            // opens the map.
            if ((keyMask & 0x1000) != 0) {
                ScreenRenderer.resetSelection();
                GameScreen.changeMenuState(10);
            } else if ((keyMask & 0x2000) != 0) {
                openMap();
            } else if (ui.dragPending) {
                ui.dragPending = false;
                // The way as the path walk takes it, 4 pixels a step: it ends at the last free
                // point.
                int x = Sprite.player.posX, y = Sprite.player.posY;
                // Steps of up to 64 (4 pixels) on each axis toward the touch: from x 0 to 200 (in
                // sixteenths) the points are 64, 128, 192, 200. The walk stops before the first
                // point isWalkable rejects.
                while (Sprite.playerMode < 2 && (x != ui.offsetX || y != ui.offsetY)) {
                    int nx = x + Math.max(-64, Math.min(64, ui.offsetX - x));
                    int ny = y + Math.max(-64, Math.min(64, ui.offsetY - y));
                    if (!Sprite.isWalkable(nx, ny, true)) {
                        break;
                    }
                    x = nx;
                    y = ny;
                }
                // Only a path that moves at least one step is started; a tap on a blocked spot
                // next to the player does nothing.
                if (x != Sprite.player.posX || y != Sprite.player.posY) {
                    Sprite.player.path = new int[] { x, y };
                    Sprite.player.pathIndex = 0;
                    Sprite.nextState = 0;
                    Sprite.player.setState(3);
                }
            }
            break;
        case 1:
            if (select) {
                // The next line of the dialogue, and back to the screen it came from after the
                // last.
                if (++vars[5] > vars[4]) {
                    // vars[1] is the screen the dialogue returns to; 1 sends it back to the world
                    // (0).
                    GameScreen.changeMenuState(vars[1] == 1 ? 0 : vars[1]);
                }
                redrawRequested = true;
            }
            break;
        case 6:
            int n = entries.length;
            if ((keyMask & 0x4004) != 0) {
                // Wraps: up from row 0 of three gives (0 + 3 - 1) % 3 = 2.
                vars[13] = (vars[13] + n - 1) % n;
            }
            if ((keyMask & 0x20100) != 0) {
                vars[13] = (vars[13] + 1) % n;
            }
            if ((keyMask & 0x2000) != 0) {
                GameScreen.changeMenuState(0);
            } else if (select) {
                GameScreen.changeMenuState(0);
                // The screen closes before the opcode runs, so the opcode may open another screen.
                GameStateMachine.executeOpcode(161, entries[vars[13]][0], -1, -1, -1);
            }
            break;
        case 11:
            padKeys(select);
            break;
        case 9:
            if (keyMask != 0) {
                // Any key, including a touch key, ends the bar animation at once.
                skipBarAnimation = true;
            }
            break;
        case 10:
            ScreenRenderer.handleInput(6);
            if ((keyMask & 0x2000) != 0) {
                GameScreen.changeMenuState(0);
            } else if (select) {
                // The row picked is playerState[1] + playerState[2], 0 to 5.
                gameMenuAction(playerState[1] + playerState[2]);
            }
            break;
        case 15:
            ScreenRenderer.handleInput(2);
            // Yes/No: row 1 (No) or Back returns to the menu; row 0 (Yes) saves and quits to the
            // main menu.
            if ((keyMask & 0x2000) != 0 || select && playerState[1] == 1) {
                backToGameMenu();
            } else if (select) {
                saveGame();
                openMainMenu();
            }
            break;
        case 22:
            ScreenRenderer.handleInput(2);
            // Fire or key 5 applies the option; either soft key returns to the game menu.
            if ((keyMask & 0x40020) != 0) {
                ScreenRenderer.applyMenuOption();
            } else if ((keyMask & 0x3000) != 0) {
                backToGameMenu();
            }
            break;
        case 26:
            stepHelp();
            if ((keyMask & 0x3000) != 0) {
                backToGameMenu();
            }
            break;
        default:
            break;
        }
    }

    /**
     * The conversation pad: 2/4/6/8 pick a slot (up, right, down, left), in a list they move its
     * cursor; select starts the slot's action, which drawActionButtons runs 300 ms later; the
     * right soft key says bye.
     */
    static void padKeys(boolean select) {
        // The right soft key leaves the pad at any time, even while an action waits on its timer.
        if ((keyMask & 0x2000) != 0) {
            followUpMode = 0;
            // The pad's touch keys go with it.
            InputManager.resetAllKeys();
            vars[14] = vars[15] = vars[16] = vars[17] = 0;
            Sprite.player.setState(0);
            GameScreen.changeMenuState(0);
            return;
        }
        // While an action waits, all other keys are ignored.
        if (timerActive != 0) {
            return;
        }
        // Slot by direction: up or 2 gives 0, right or 6 gives 1, down or 8 gives 2, left or 4
        // gives 3, none -1.
        int slot = (keyMask & 0x4004) != 0 ? 0 : (keyMask & 0x10040) != 0 ? 1 : (keyMask & 0x20100) != 0 ? 2
                : (keyMask & 0x8010) != 0 ? 3 : -1;
        if (vars[16] != 0) {
            // Lists grow upward from the slot: up is the next row.
            int n = Math.max(1, choiceCountOut);
            // In a list, up moves +1 and down n - 1 (one back): with three rows, down from 0 gives
            // 2; left and right do not move.
            int step = slot == 0 ? 1 : slot == 2 ? n - 1 : 0;
            if (vars[16] == 1) {
                // vars[16] 1 moves vars[17], any other list moves lastChoice.
                vars[17] = (vars[17] + step) % n;
            } else {
                lastChoice = (lastChoice + step) % n;
            }
        } else if (slot >= 0) {
            vars[14] = slot;
        }
        // Select latches the slot and list row; the action runs once timerActive is cleared by the
        // code that handles it.
        if (select) {
            timerBase = vars[14];
            timerLimit = vars[17];
            timerActive = 1;
        }
    }

    /**
     * The player has walked up to Sprite.partner: the pad opens.
     */
    static void openPad() {
        // vars[14] to [17] are the slot, the group, the list open and the list row; all start at
        // 0.
        vars[14] = vars[15] = vars[16] = vars[17] = 0;
        timerActive = 0;
        timerBase = -1;
        timerLimit = -1;
        lastChoice = 0;
        followUpMode = 1;
        // The partner becomes the focus, so startDialog and the target info name it.
        Sprite.focusedId = Sprite.partner.id;
        Sprite.partner.faceTowards(Sprite.player.posX, Sprite.player.posY);
        GameScreen.changeMenuState(11);
    }

    static void backToGameMenu() {
        ScreenRenderer.resetSelection();
        GameScreen.changeMenuState(10);
    }

    /**
     * The in-game menu: Resume, Map, Wardrobe, Options, Help, Main menu.
     */
    static void gameMenuAction(int row) {
        switch (row) {
        case 0:
            GameScreen.changeMenuState(0);
            break;
        case 1:
            openMap();
            break;
        case 2:
            openWardrobe();
            break;
        case 3:
            ScreenRenderer.setTransitionMode(false);
            GameScreen.changeMenuState(22);
            break;
        case 4:
            stepIndex = 0;
            GameScreen.changeMenuState(26);
            break;
        case 5:
            GameScreen.changeMenuState(15);
            break;
        default:
            break;
        }
    }

    // ================================================================ world map and wardrobe

    static final int[] REGION_LOCATIONS = { 1, 2, 98 };

    static void openMap() {
        gameState = 7;
        GameScreen.changeMenuState(7);
        // Regions 3 and 4 stay locked, drawn grey with "-".
        regionUnlocked = new int[] { 1, 1, 1, 0, 0 };
        playerState[3] = 3;
        playerState[6] = 3;
        playerState[7] = 0;
        for (int r = 0; r < 3; r++) {
            // The region of the current place is selected; at a place outside REGION_LOCATIONS it
            // stays 0.
            if (REGION_LOCATIONS[r] == location) {
                playerState[7] = (byte) r;
            }
        }
        // playerState[5] is the column and playerState[2] the row of the selected region.
        playerState[5] = regionPositions[playerState[7]][0];
        playerState[2] = regionPositions[playerState[7]][1];
        softKeyRight = 5;
    }

    /**
     * The map: keys move over the grid to the next open region, a touch picks an open one,
     * select travels there and Back returns to the world.
     */
    static void updateMap(Graphics g) {
        int h = playerState[5], v = playerState[2];
        ScreenRenderer.handleInput(1);
        if (h != playerState[5] || v != playerState[2]) {
            // A move right or down steps the selection forward (+1), any other move back (-1).
            ScreenRenderer.stepWorldMapSelection(playerState[5] > h || playerState[2] > v ? 1 : -1);
        }
        if ((keyMask & 0x2000) != 0) {
            gameState = 4;
            GameScreen.changeMenuState(0);
            return;
        }
        if (selectPressed()) {
            // State 8 builds the chosen place on the next frame.
            GameStateMachine.setScreen(REGION_LOCATIONS[playerState[7]], 8);
            return;
        }
        g.setColor(0x2A5A7A);
        g.fillRect(0, 0, 240, 400);
        drawTextLine(getText(textBank, 21), 20);
        InputManager.allocRegions(5);
        for (int r = 0; r < 5; r++) {
            int x = 12 + regionPositions[r][0] * 76, y = 80 + regionPositions[r][1] * 90;
            // Grey for locked regions, selFill for the selected one, defaultFill for the rest;
            // panelFill goes back to -1 right after.
            panelFill = regionUnlocked[r] == 0 ? 0x707070 : r == playerState[7] ? selFill : defaultFill;
            drawPanel(g, x, y, 64, 60, 10);
            panelFill = -1;
            textFont.align = 1;
            textFont.drawString(g, regionUnlocked[r] == 0 ? "-" : getText(labelText, itemIndices[r]), x + 32, y + 30,
                    Graphics.HCENTER | Graphics.VCENTER);
            // One touch box per region, all with key code 53.
            ui.addRegion(x, y, 64, 60, 53);
        }
        // renderFrame leaves the right caption to the map.
        drawPage(g, softKeyRight, true);
        ScreenRenderer.renderFrame(g);
    }

    static void openWardrobe() {
        gameState = 6;
        System.arraycopy(saveData, 0, savedOutfit, 0, 8);
        outfitConfirmed = false;
        wardrobeTab = 0;
        menuShifted = false;
        softKeyLeft = 1;
        softKeyRight = 5;
        vars[0] = 0;
        redrawRequested = true;
        InputManager.allocRegions(3);
        // The bar and the two colour rows, the wardrobe's three tabs.
        ui.addRegion(4, 103, 232, 34, 53);
        ui.addRegion(7, 170, 224, 22, 53);
        ui.addRegion(7, 194, 224, 22, 53);
    }

    /**
     * The wardrobe: up and down pick the bar (0) or a colour row, left and right change the
     * colour of the clothes (row 1) or the shoes (row 2), select on the bar keeps the outfit and
     * Back gives the old one back.
     */
    static void updateWardrobe(Graphics g) {
        int tab = wardrobeTab;
        if ((keyMask & 0x4004) != 0) {
            // Three tabs wrap: up from 0 gives 2.
            wardrobeTab = (wardrobeTab + 2) % 3;
        }
        if ((keyMask & 0x20100) != 0) {
            wardrobeTab = (wardrobeTab + 1) % 3;
        }
        int d = (keyMask & 0x8010) != 0 ? -1 : (keyMask & 0x10040) != 0 ? 1 : 0;
        if (d != 0 && wardrobeTab > 0) {
            // Tab 1 changes saveData[5] (clothes colour) and tab 2 saveData[7] (shoe colour) over
            // the eight colours: 7 with right gives 0.
            int b = wardrobeTab == 1 ? 5 : 7;
            int n = secondaryColors.length;
            saveData[b] = (byte) ((saveData[b] + d + n) % n);
            byte[] look = new byte[8];
            System.arraycopy(saveData, 0, look, 0, 8);
            // The preview is built from a copy of the eight bytes, so applyOutfit gets its own
            // array.
            ScreenRenderer.applyOutfit(wardrobeTab, look);
        }
        if (InputManager.wardrobeSelected && wardrobeTab == 0 || (keyMask & 0x41020) != 0 && wardrobeTab == 0) {
            outfitConfirmed = true;
        }
        // The touch flag is read once and then dropped, so it cannot confirm on a later frame.
        InputManager.wardrobeSelected = false;
        if (outfitConfirmed || (keyMask & 0x2000) != 0) {
            ScreenRenderer.closeWardrobe();
            gameState = 4;
            GameScreen.changeMenuState(0);
            return;
        }
        if (tab != wardrobeTab) {
            // Changing the tab redraws the whole wardrobe so the old highlight goes.
            redrawRequested = true;
        }
        ScreenRenderer.drawSmallBox(g);
    }

    static void drawScreenLayer(Graphics g) {
        switch (vars[0]) {
        case 1:
            drawDialogue(g);
            break;
        case 6:
            ScreenRenderer.drawItemList(g);
            break;
        case 9:
            ScreenRenderer.drawStatBars(g);
            if (barsFinished) {
                barsFinished = false;
                rankUp();
            }
            break;
        case 11:
            if (timerActive != 0 && vars[16] == 2) {
                // The answer to the chosen topic, as the list drew it, is what the partner will
                // say.
                replyText = pendingText;
            }
            ScreenRenderer.drawActionButtons(g);
            // drawActionButtons changes vars[0] when the action leaves the pad.
            if (vars[0] != 11) {
                // The action has run with the topic's answer in replyText.
                pendingText = "";
            }
            break;
        case 10:
            ScreenRenderer.drawMenuList(g, textBank, 6, 117, 30, true);
            break;
        case 15:
            ScreenRenderer.drawTitleBar(g, 15);
            break;
        case 22:
            ScreenRenderer.drawOptionList(g, false);
            break;
        case 26:
            ScreenRenderer.drawPageIndicator(g, true);
            break;
        default:
            break;
        }
    }

    /**
     * The dialogue box: the speaker (line 0) and the line vars[5] of textLines.
     */
    static void drawDialogue(Graphics g) {
        // Drawn again over a world drawn again.
        if (!worldDrawn && quickDialog == 0) {
            return;
        }
        drawPanel(g, 6, 250, 228, 108, 12);
        // The speaker line is drawn only when there is a name.
        if (textLines[0] != null && textLines[0].length() > 0) {
            textFont.align = 2;
            textFont.drawString(g, textLines[0], 16, 258, Graphics.TOP | Graphics.LEFT);
        }
        // Past the last line, or on a missing one, the box shows an empty line.
        String line = vars[5] <= vars[4] && textLines[vars[5]] != null ? textLines[vars[5]] : "";
        textFont.align = 1;
        textFont.drawText(g, textFont.wrapText(line, 208), 16, 276, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The nearest thing within 40 pixels of the player's feet becomes Sprite.focusedId.
     */
    static void updateFocus() {
        if (vars[0] != 0 || Sprite.playerMode > 1) {
            return;
        }
        // The start value is the limit squared; strict < keeps the first of equal distances.
        int best = 40 * 40;
        int id = -1;
        for (int i = 0; i < sprites.length; i++) {
            Sprite s = sprites[i];
            if (s != Sprite.player && s.solid()) {
                int[] b = s.box();
                // Clamping the player's point into the box gives the box's nearest point, 0 away
                // when the player is inside.
                int x = Math.max(b[0], Math.min(b[2], Sprite.player.posX));
                int y = Math.max(b[1], Math.min(b[3], Sprite.player.posY));
                int d = GameScreen.squaredTileDistance(Sprite.player.posX, Sprite.player.posY, x, y);
                if (d < best) {
                    best = d;
                    id = s.id;
                }
            }
        }
        // -1 when nothing solid is in range.
        Sprite.focusedId = id;
    }

    // ================================================================ input

    static int keyBit(int code) {
        if (code >= 48 && code <= 57) {
            // Digits 0 to 9 take bits 0 to 9: key 5 is 0x20.
            return 1 << (code - 48);
        }
        switch (code) {
        case 42:
            return 0x400;
        case 35:
            return 0x800;
        case -6:
        case 6:
            return 0x1000;
        case 7:
            // The right touch key is the menu strip in the world.
            return gameState == 4 && vars[0] == 0 ? 0x1000 : 0x2000;
        case -7:
            return 0x2000;
        default:
            break;
        }
        // Letters and 115 are typing only; they must not become game actions through
        // getGameAction.
        if (code >= 65 && code <= 90 || code == 115 || GloftMMN2.gameCanvas == null) {
            return 0;
        }
        try {
            switch (GloftMMN2.gameCanvas.getGameAction(code)) {
            case UP:
                return 0x4000;
            case LEFT:
                return 0x8000;
            case RIGHT:
                return 0x10000;
            case DOWN:
                return 0x20000;
            case FIRE:
                return 0x40000;
            default:
                return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public void keyPressed(int code) {
        synchronized (lock) {
            // The last letter typed waits in typedKey until nameEntry reads it.
            if (code >= 65 && code <= 90 || code == 115) {
                typedKey = code;
            }
            int bit = keyBit(code);
            keysHeld |= bit;
            newKeys |= bit;
        }
    }

    public void keyReleased(int code) {
        synchronized (lock) {
            // Release clears only keysHeld; a press already in newKeys still reaches the next
            // frame.
            keysHeld &= ~keyBit(code);
        }
    }

    protected void pointerPressed(int x, int y) {
        pointer(x, y, InputManager.STATE_PRESSED);
    }

    protected void pointerDragged(int x, int y) {
        pointer(x, y, InputManager.STATE_DRAGGED);
    }

    protected void pointerReleased(int x, int y) {
        pointer(x, y, InputManager.STATE_RELEASED);
    }

    void pointer(int x, int y, int state) {
        synchronized (lock) {
            InputManager.touchState = state;
            InputManager.pressX = x;
            InputManager.pressY = y;
            if (ui.handlePointer(x, y)) {
                // In the world, touching the menu strip (hoverKind 2) sets vars[50] to 4.
                if (gameState == 4 && vars[0] == 0 && ui.hoverKind == 2) {
                    // The menu strip shows pressed for a few frames.
                    vars[50] = 4;
                }
                // The soft keys fire from the key hovered on release.
                if (state == InputManager.STATE_RELEASED && (ui.hoverIndex == 12 || ui.hoverIndex == 13)) {
                    // Touch key 12 sends code 6 (left soft key) and 13 sends code 7, press and
                    // release at once, through the same path as real keys.
                    int code = ui.hoverIndex == 12 ? 6 : 7;
                    ui.hoverIndex = 0;
                    keyPressed(code);
                    keyReleased(code);
                }
                return;
            }
            // The first-slot test serves the front end and the letter keyboard; the other creation
            // rows use the second.
            if (gameState == 3 || gameState == 5 && vars[9] == 1) {
                InputManager.hitFirstSlot(x, y);
            } else if (gameState == 5) {
                InputManager.hitSecondSlot(x, y);
            } else if (gameState == 4) {
                gamePointer(x, y, state);
            } else if (gameState == 7) {
                InputManager.hitListSlot(x, y);
            } else if (gameState == 6) {
                // The wardrobe selects only on release; presses and drags move the highlight.
                if (state == InputManager.STATE_RELEASED) {
                    InputManager.hitSelectSlot(x, y);
                } else {
                    InputManager.hitMoveSlot(x, y);
                }
            }
        }
    }

    static void gamePointer(int x, int y, int state) {
        switch (vars[0]) {
        case 0:
            if (state == InputManager.STATE_RELEASED) {
                // A released tap on the bare world starts a drag toward it, which gameKeys turns
                // into a walk.
                ui.startDrag(x, y);
            }
            break;
        case 1:
            if (state == InputManager.STATE_RELEASED) {
                // Key 53 gives bit 0x20, one of gameKeys' select bits, so a tap advances the
                // dialogue.
                InputManager.pressKeyNoClear(53);
            }
            break;
        case 6:
            InputManager.hitThirdSlot(x, y);
            break;
        case 11:
            InputManager.hitArmorSlot(x, y);
            break;
        case 10:
        case 15:
        case 22:
            InputManager.hitFirstSlot(x, y);
            break;
        default:
            break;
        }
    }

    // ================================================================ data

    static byte[] tail(byte[] table) {
        // Drops the two leading bytes, the count word.
        byte[] out = new byte[table.length - 2];
        System.arraycopy(table, 2, out, 0, out.length);
        return out;
    }

    static InputStream open(String path) {
        return GameCanvas.class.getResourceAsStream(path);
    }

    /**
     * Reads /data/id.txt: a text bank (one UTF-8 string a line) or a numeric table of bytes or
     * 16-bit words (DESIGN.md 5).
     */
    static byte[] loadCompressedBlock(int id, boolean text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // A missing file or read error returns null to the caller.
            InputStream in = open("/data/" + id + ".txt");
            int c;
            while ((c = in.read()) != -1) {
                // Carriage returns are removed, so lines end in '\n' alone.
                if (c != '\r') {
                    out.write(c);
                }
            }
            in.close();
        } catch (Exception e) {
            return null;
        }
        byte[] raw = out.toByteArray();
        if (text) {
            return raw;
        }
        out.reset();
        String[] words = tokens(raw);
        // The first word is a header and is always skipped; "words" makes each value two bytes,
        // high first, any other header one byte.
        boolean wide = words.length > 0 && words[0].equals("words");
        for (int i = 1; i < words.length; i++) {
            String w = words[i];
            int star = w.indexOf('*');
            int value = Integer.parseInt(star < 0 ? w : w.substring(0, star));
            // "v*n" repeats v n times: with "words", 300*2 writes 01 2C 01 2C; with one byte per
            // value, -1 writes FF (write keeps the low 8 bits).
            int count = star < 0 ? 1 : Integer.parseInt(w.substring(star + 1));
            for (int k = 0; k < count; k++) {
                if (wide) {
                    out.write(value >> 8);
                }
                out.write(value);
            }
        }
        return out.toByteArray();
    }

    /**
     * The whitespace-separated words of a table, comments from '#' to the line end left out.
     */
    static String[] tokens(byte[] raw) {
        java.util.Vector v = new java.util.Vector();
        StringBuffer w = new StringBuffer();
        boolean comment = false;
        // One pass past the end with a '\n' flushes the last word.
        for (int i = 0; i <= raw.length; i++) {
            char c = i < raw.length ? (char) raw[i] : '\n';
            if (c == '#') {
                comment = true;
            }
            if (c == '\n') {
                comment = false;
            }
            // Any byte up to a space separates words, and everything from '#' to the line end is
            // dropped.
            if (c <= ' ' || comment) {
                if (w.length() > 0) {
                    v.addElement(w.toString());
                    w.setLength(0);
                }
            } else {
                w.append(c);
            }
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /**
     * String i of a text bank; an empty entry is the literal "".
     */
    static String getText(byte[] bank, int i) {
        if (bank == null || i < 0) {
            return "";
        }
        int start = 0;
        for (int line = 0; line < i; line++) {
            while (start < bank.length && bank[start] != '\n') {
                start++;
            }
            start++;
            if (start >= bank.length) {
                return "";
            }
        }
        int end = start;
        while (end < bank.length && bank[end] != '\n') {
            end++;
        }
        if (end == start) {
            return "";
        }
        try {
            return new String(bank, start, end - start, "UTF-8");
        } catch (Exception e) {
            // When UTF-8 decoding fails the platform's default encoding is used.
            return new String(bank, start, end - start);
        }
    }

    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            // A missing image becomes a blank 240 × 400 image, so drawing still has an Image.
            return Image.createImage(240, 400);
        }
    }

    static void load() {
        textBank = loadCompressedBlock(60, true);
        labelText = loadCompressedBlock(61, true);
        objectNames = loadCompressedBlock(62, true);
        textTable = loadCompressedBlock(63, true);
        statNames = loadCompressedBlock(66, true);
        npcNames = loadCompressedBlock(70, true);
        greetingTexts = loadCompressedBlock(72, true);
        statusTexts = loadCompressedBlock(73, true);
        eventTexts = loadCompressedBlock(74, true);
        entryTable = loadCompressedBlock(75, true);
        npcData = loadCompressedBlock(80, false);
        // The script and event tables start with their entry count.
        scriptTable = loadCompressedBlock(81, false);
        scriptCount = GameStateMachine.word(scriptTable, 0);
        scriptTable = tail(scriptTable);
        eventTable = loadCompressedBlock(82, false);
        eventCount = GameStateMachine.word(eventTable, 0);
        eventTable = tail(eventTable);
        slotData = loadCompressedBlock(83, false);
        // One cooldown entry per 16 bytes of slotData: 64 bytes give 4.
        cooldownTimes = new long[slotData.length >> 4];
        cooldownKeys = new int[cooldownTimes.length];
        for (int i = 0; i < cooldownTimes.length; i++) {
            cooldownTimes[i] = -1;
        }
        reactionEffects = loadCompressedBlock(85, false);
        locationTable = loadCompressedBlock(84, false);
        images[0] = loadImage("/img/title.png");
        textFont = new SpriteSheet(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        iconFont = new SpriteSheet("/img/icons.png", 16, Graphics.TOP | Graphics.LEFT);
        dialogSprite = new SpriteSheet("/img/strip.png", 58, Graphics.BOTTOM | Graphics.HCENTER);
        frameSprite = new SpriteSheet("/img/frame.png", 58, Graphics.BOTTOM | Graphics.HCENTER);
        targetIcon = new SpriteSheet("/img/target.png", 24, Graphics.BOTTOM | Graphics.HCENTER);
        markerSprites = new SpriteSheet("/img/marker.png", 16, Graphics.BOTTOM | Graphics.HCENTER);
        hudSprites = new SpriteSheet("/img/pad.png", 80, Graphics.VCENTER | Graphics.HCENTER);
        barFrameSprite = new SpriteSheet("/img/bar.png", 72, Graphics.TOP | Graphics.LEFT);
        // Only the options and the saved-game mark are read here; the game itself waits for
        // continueGame.
        readSave(false);
        soundEnabled = saveData[80] == 1;
        if (saveData[78] == 1) {
            applyOption(true);
        }
    }

    // ================================================================ saving

    /**
     * Reads the RecordStore "save": with all false only the options and the saved-game mark.
     */
    static boolean readSave(boolean all) {
        try {
            byte[] rec = readRecord();
            if (rec == null) {
                // Without a record the sound option is on and there is no saved game.
                saveData[80] = 1;
                return false;
            }
            if (!all) {
                // Bytes 78, 80 and 2164 are the hints option, the sound option and the saved-game
                // mark.
                saveData[78] = rec[78];
                saveData[80] = rec[80];
                saveData[2164] = rec[2164];
                return true;
            }
            System.arraycopy(rec, 0, saveData, 0, saveData.length);
            // After the 2300 saveData bytes come the ints and the name, in the order saveGame
            // writes them.
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(rec, saveData.length,
                    rec.length - saveData.length));
            cash = in.readInt();
            displayCash = cash;
            clockMs = in.readInt();
            clockDays = in.readInt();
            // Unlocks set in the front end stay.
            unlockFlags |= in.readInt();
            achievementFlags = in.readInt();
            location = in.readInt();
            promptText = in.readUTF();
            counterValue = in.readInt();
            alarmMs = in.readInt();
            alarmDays = in.readInt();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The whole game: saveData, cash, the clock, the flags, the location, the name, the
     * counter and the date's time.
     */
    static void saveGame() {
        // The mark is set first so the record written now carries it and the main menu offers row
        // 23.
        saveData[2164] = 1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.write(saveData);
            out.writeInt(cash);
            out.writeInt(clockMs);
            out.writeInt(clockDays);
            out.writeInt(unlockFlags);
            out.writeInt(achievementFlags);
            out.writeInt(location);
            // The name sits in the middle of the ints; readSave must read it at the same place.
            out.writeUTF(promptText);
            out.writeInt(counterValue);
            out.writeInt(alarmMs);
            out.writeInt(alarmDays);
        } catch (Exception e) {
        }
        writeSave(bytes.toByteArray());
    }

    /**
     * The saved record, or null when there is none.
     */
    static byte[] readRecord() {
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            // The game lives in record 1; openRecordStore with true creates the store if needed.
            byte[] rec = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            rs.closeRecordStore();
            return rec;
        } catch (Exception e) {
            return null;
        }
    }

    static void writeSave(byte[] rec) {
        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            // The first save adds record 1, later saves overwrite it.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, rec, 0, rec.length);
            } else {
                rs.addRecord(rec, 0, rec.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the given bytes of data into the saved record at once.
     */
    static void saveFields(int[] idx, byte[] data) {
        byte[] rec = readRecord();
        if (rec == null) {
            // Without a saved record a zeroed record of saveData's length is started.
            rec = new byte[saveData.length];
        }
        for (int i = 0; i < idx.length; i++) {
            // Only the listed indices change; the rest of the stored record stays as it was.
            rec[idx[i]] = data[idx[i]];
        }
        writeSave(rec);
    }

    static void clearSaveData() {
        for (int i = 0; i < saveData.length; i++) {
            saveData[i] = 0;
        }
    }

    /**
     * The saveData[78] option: hints for the new player.
     */
    static void applyOption(boolean on) {
        showHint = on;
    }

    // ================================================================ sound

    static void playSound(int id) {
        play("/sound/" + id + ".mid", false);
    }

    static void playMusic(int id) {
        stopMusic();
        music = play("/sound/m" + id + ".mid", true);
    }

    static Player play(String path, boolean loop) {
        // With sound off nothing plays and null is returned, so music stays null.
        if (!soundEnabled) {
            return null;
        }
        try {
            Player p = Manager.createPlayer(open(path), "audio/midi");
            if (loop) {
                // A loop count of -1 plays the music until it is closed.
                p.setLoopCount(-1);
            }
            p.start();
            return p;
        } catch (Throwable t) {
            return null;
        }
    }

    static void stopMusic() {
        if (music != null) {
            try {
                music.close();
            } catch (Throwable t) {
            }
            music = null;
        }
    }

    // ================================================================ drawing helpers

    static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    static void fillBackground(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        g.fillRect(x, y, w, h);
    }

    static void drawPanel(Graphics g, int x, int y, int w, int h, int r) {
        // panelFill -1 means defaultFill; the edge is always defaultEdge.
        g.setColor(panelFill >= 0 ? panelFill : defaultFill);
        g.fillRoundRect(x, y, w, h, r, r);
        g.setColor(defaultEdge);
        g.drawRoundRect(x, y, w, h, r, r);
    }

    /**
     * A panel with an optional title strip; returns its body as four bytes: x, top, width and
     * height from the high byte down.
     */
    static int drawPanelBounds(Graphics g, int x, int y, int w, int h, SpriteSheet font, String title, int align,
            int titleHeight, int r) {
        g.setColor(windowFill >= 0 ? windowFill : panelColor);
        g.fillRoundRect(x, y, w, h, r, r);
        if (title != null) {
            g.setColor(0x182030);
            g.fillRoundRect(x, y, w, titleHeight, r, r);
            font.align = align;
            font.drawString(g, title, x + (w >> 1), y + (titleHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
        int top = y + titleHeight;
        // Example: x 10, y 40, w 200, h 100, title 20 gives top 60 and body height 75, packed as
        // 0x0A3CC84B. Each of the last three fields keeps only its low 8 bits.
        return x << 24 | (top & 0xFF) << 16 | (w & 0xFF) << 8 | (h - titleHeight - 5) & 0xFF;
    }

    /**
     * A centred title line.
     */
    static void drawTextLine(String s, int y) {
        textFont.align = 0;
        textFont.drawString(screenGraphics, s, 120, y, Graphics.HCENTER);
    }

    /**
     * The caption textBank[id] in the left or right bottom corner, with its touch key; -1 clears
     * the corner.
     */
    static void drawPage(Graphics g, int id, boolean right) {
        // Left corner at x 0, right at x 180, each 60 × 24 at the bottom (y 376).
        int x = right ? 180 : 0;
        g.setColor(0);
        g.fillRect(x, 376, 60, 24);
        if (id < 0) {
            // Clearing the caption also removes its touch key, 12 on the left and 13 on the right.
            InputManager.resetKey(right ? 13 : 12);
            return;
        }
        textFont.align = 0;
        textFont.drawString(g, getText(textBank, id), x + 30, 388, Graphics.HCENTER | Graphics.VCENTER);
        // Keys 12 and 13 are the ones pointer turns into soft-key codes 6 and 7.
        InputManager.setKeyRegion(right ? 13 : 12, x, 376, 60, 24);
    }

    // ================================================================ sprites

    static int findSpriteIndex(int id) {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] != null && sprites[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    static int getSpriteIndex(Sprite s) {
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i] == s) {
                return i;
            }
        }
        return -1;
    }

    static Sprite getSprite(int id) {
        return sprites[findSpriteIndex(id)];
    }

    /**
     * Keeps the player in the middle of the view.
     */
    static void updateCamera() {
        if (Sprite.player != null && locationImage != null) {
            // Centres the player at x 120 within the image's bounds. With a 480-wide image and the
            // player at 300 px (posX 4800): 1920 - 4800 = -2880 (-180 px), within the bound (240 -
            // 480) << 4 = -3840.
            cameraX = Math.max(240 - locationImage.getWidth() << 4, Math.min(0, (120 << 4) - Sprite.player.posX));
            // The player sits at y 200; the image top never goes below the header (36) nor its
            // bottom above y 364.
            cameraY = Math.max(364 - locationImage.getHeight() << 4, Math.min(topBarHeight << 4, (200 << 4)
                    - Sprite.player.posY));
        }
    }

    static void refreshAppearance() {
        redrawRequested = true;
        redrawWorld = true;
    }

    static void resetTimers() {
        blinkTimer = 0;
        stepTimer = 0;
    }

    /**
     * Screens that take the keys from the world; the cash counter holds still under them.
     */
    static boolean isActionKey(int screen) {
        return screen == 1 || screen == 6 || screen == 9 || screen == 11;
    }

    static int iconX, iconY;

    static void setIconPosition(int x, int y) {
        iconX = x;
        iconY = y;
    }

    /**
     * Opens dialogue text dialogId of textTable on screen 1.
     */
    static void startDialog(int dialogId, boolean quick) {
        quickDialog = quick ? 1 : 0;
        GameScreen.splitTextLines(getText(textTable, dialogId));
        int index = findSpriteIndex(Sprite.focusedId);
        // The speaker is the focused sprite's objectNames entry props[0]; with no focus the name
        // is empty.
        textLines[0] = index < 0 ? "" : getText(objectNames, sprites[index].props[0]);
        GameScreen.changeMenuState(1);
    }

    /**
     * A list label clipped to its row width.
     */
    static void drawLabel(Graphics g, String s, SpriteSheet font, int x, int y, int w, boolean selected, int anchor) {
        // A 24-pixel band centred on y, cut to the row width; the full-screen clip comes back
        // after the label.
        setClipRect(g, x, y - 12, w, 24);
        font.drawString(g, s, x, y, anchor);
        setClipRect(g, 0, 0, 240, 400);
    }

    /**
     * The frame around the wardrobe's preview.
     */
    static void drawSelectionFrame() {
        screenGraphics.setColor(defaultEdge);
        screenGraphics.drawRoundRect(85, 140, 80, 96, 9, 9);
    }

    static void collectGarbage() {
        System.gc();
    }
}
