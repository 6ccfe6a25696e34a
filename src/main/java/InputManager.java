/**
 * Turns touch coordinates into simulated key events for the shared GameCanvas, using two sets of
 * hit areas. keyTable holds fixed soft keys that a screen enables with setKeyRegion and that
 * handlePointer tests. regions holds per-screen Buttons added with allocRegions and addRegion. The
 * hit methods take the first region containing a point and store its index in a GameCanvas
 * selection field. On release they fire that region's key and drop the set, and the caller must
 * set touchState before calling any of them. listRegions is a separate button set read only by
 * hitButton.
 */
final class InputManager {

    /**
     * Static and overwritten by each constructor, so every key method sends to the most recently
     * constructed canvas and fails if none was built.
     */
    private static GameCanvas canvas;

    public static final int STATE_NONE = -1;
    public static final int STATE_PRESSED = 0;
    public static final int STATE_RELEASED = 1;
    public static final int STATE_DRAGGED = 2;

    /**
     * Caller sets this before handlePointer or a hit method. Firing a key resets it to STATE_NONE,
     * so one release fires at most once.
     */
    public static int touchState = STATE_NONE;
    /**
     * Start at -9999; handlePointer sets both to -3333 once it has fired a key, so callers can
     * tell "never touched" from "consumed".
     */
    public static int pressX = -9999, pressY = -9999;

    public static boolean needsRedraw = false;

    public int hoverKind, hoverIndex; // kind 1 or 2 while over key region 12 or 13

    // x, y, width, height, key code, active, reserved
    private static int[][] keyTable = {
        {-1, -1, -1, -1, 48, 0, 0},
        {-1, -1, -1, -1, 49, 0, 0},
        {-1, -1, -1, -1, 50, 0, 0},
        {-1, -1, -1, -1, 51, 0, 0},
        {-1, -1, -1, -1, 52, 0, 0},
        {-1, -1, -1, -1, 53, 0, 0},
        {-1, -1, -1, -1, 54, 0, 0},
        {-1, -1, -1, -1, 55, 0, 0},
        {-1, -1, -1, -1, 56, 0, 0},
        {-1, -1, -1, -1, 57, 0, 0},
        {-1, -1, -1, -1, 35, 0, 0},
        {-1, -1, -1, -1, 42, 0, 0},
        {-1, -1, -1, -1, 6, 0, 0},
        {-1, -1, -1, -1, 7, 0, 0}

    };
    /**
     * offsetX and offsetY receive the drag start point from startDrag, in the same ×16 units as
     * the camera position.
     */
    public int offsetX = -1, offsetY = -1, selectedSlot = -1, selectedRow = -1, selectedColumn = -1, selectedItem = -1,
            selectedPage = -1;
    public boolean hasDrag = false, dragPending = false;
    public int frameTick = 0;

    static boolean enabled = true;

    public InputManager(GameCanvas g) {
        canvas = g;
    }

    /**
     * Ignored while gameState is 4, so redraw requests in that state do not set redrawRequested.
     */
    public static void requestRedraw() {
        if (GameCanvas.gameState == 4) {
            return;
        }
        GameCanvas.redrawRequested = true;
    }

    /**
     * For the 7-column rows, length - 2 is column 5, the active flag, and length - 1 is column 6.
     */
    private static boolean isEnabled(int keyIndex) {
        if (keyTable[keyIndex][keyTable[0].length - 2] > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the flags are cleared; the rectangle stays, so setKeyRegion must be called again before
     * the key responds.
     */
    public static void resetKey(int keyIndex) {
        keyTable[keyIndex][keyTable[0].length - 2] = 0;
        keyTable[keyIndex][keyTable[0].length - 1] = 0;
    }

    /**
     * Every row starts at -1 coordinates and inactive, so a soft key never matches until a screen
     * registers it here.
     */
    public static void setKeyRegion(int keyIndex, int x, int y, int w, int h) {
        keyTable[keyIndex][0] = x;
        keyTable[keyIndex][1] = y;
        keyTable[keyIndex][2] = w;
        keyTable[keyIndex][3] = h;

        keyTable[keyIndex][keyTable[0].length - 2] = 1;
        keyTable[keyIndex][keyTable[0].length - 1] = 0;

    }

    /**
     * Bounds are inclusive on both sides: x = 10 and w = 20 accept x from 10 through 30, which is
     * w + 1 pixels.
     */
    private static boolean isPointInKey(int keyIndex, int x, int y) {
        if ((x >= keyTable[keyIndex][0]) && (x <= keyTable[keyIndex][0] + keyTable[keyIndex][2]) && (y >= keyTable[keyIndex][1]) && (y <= keyTable[keyIndex][1] + keyTable[keyIndex][3])) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends press and release back to back, so the canvas sees a complete tap for the row's key
     * code.
     */
    public static void pressKey(int keyIndex) {
        canvas.keyPressed(keyTable[keyIndex][4]);
        canvas.keyReleased(keyTable[keyIndex][4]);
        touchState = STATE_NONE;
    }

    public static void resetAllKeys() {
        for (int i = 0; i < keyTable.length; i++) {
            resetKey(i);
        }
    }

    /**
     * Rows are tested in table order and the first enabled row containing the point wins. Returns
     * true whenever some enabled row contains the point. It returns false, with hoverKind 0, only
     * when none does.
     */
    public final boolean handlePointer(int x, int y) {
        for (int i = 0; i < keyTable.length; i++) {
            if (isEnabled(i)) {
                // Only a release fires keys; press and drag fall to the branch below and just
                // report the hit.
                if (isPointInKey(i, x, y) && touchState == STATE_RELEASED) {
                    // Rows 12 and 13 are not fired on release. They only record hover state, apart
                    // from the row 13 exception below.
                    if (i == 12) {
                        hoverKind = 1;
                        hoverIndex = i;
                        return true;
                    } else if (i == 13) {
                        // Row 13 fires at once only when gameState is 4 and vars[0] is 0;
                        // otherwise it behaves like row 12.
                        if (GameCanvas.gameState == 4 && GameCanvas.vars[0] == 0) {
                            pressKey(i);
                            // After any fired key, every soft key is disabled, so the next screen
                            // must register its keys again.
                            resetAllKeys();
                            touchState = STATE_NONE;
                            hoverKind = 0;
                            hoverIndex = 0;

                            pressX = -3333;
                            pressY = -3333;
                            return true;
                        }
                        hoverKind = 2;
                        hoverIndex = i;
                        return true;
                    } else {
                        pressKey(i);
                        resetAllKeys();
                        touchState = STATE_NONE;
                        hoverKind = 0;
                        hoverIndex = 0;

                        pressX = -3333;
                        pressY = -3333;
                        return true;
                    }
                } else {
                    // Reached for press or drag inside an enabled row. hoverIndex is not updated
                    // here, and rows other than 12 and 13 leave hoverKind unchanged.
                    if (isPointInKey(i, x, y) && isEnabled(i)) {
                        if (i == 12) {
                            hoverKind = 1;
                        } else if (i == 13) {
                            hoverKind = 2;
                        }
                        return true;
                    }
                }
            }
        }

        hoverKind = 0;

        return false;
    }
    ////para input region
    static Button[] regions = null;
    private static int regionCapacity;
    /**
     * Stays -1 until the first allocRegions; clearRegions sets it to 0.
     */
    static int regionCount = -1;

    /**
     * Replaces any earlier set, so regions added before this call are lost.
     */
    public static void allocRegions(int n) {
        regions = new Button[n];
        regionCapacity = n;
        regionCount = 0;
    }

    /**
     * After this, addRegion does nothing and every hit method returns -1 until allocRegions runs
     * again.
     */
    public static void clearRegions() {
        regions = null;
        regionCount = 0;
    }

    /**
     * Regions beyond the allocated count are dropped silently. Order of adding sets hit priority,
     * because each hit method takes the lowest matching index.
     */
    public final void addRegion(int x, int y, int w, int h, int key) {
        if (regionCount == regionCapacity || regions == null) {
            return;
        }
        regions[regionCount] = new Button(x, y, w, h, key, -1);
        regionCount++;
    }

    /**
     * Sends keyPressed only, unlike pressKey, then drops the region set so a following release
     * cannot fire it again.
     */
    private static void pressAndClear(int key) {
        canvas.keyPressed(key);
        clearRegions();
        touchState = STATE_NONE;
    }

    /**
     * Keeps the region set, so the same buttons can fire again.
     */
    static void pressKeyNoClear(int key) {
        canvas.keyPressed(key);
        touchState = STATE_NONE;
    }

    /**
     * Selection goes into playerState[1]. The byte cast wraps indexes above 127, for example 128
     * becomes -128. With STATE_NONE the index is returned and nothing is written.
     */
    static int hitFirstSlot(int x, int y) {
        int firstSlot = -1;
        if (regions == null) {
            return firstSlot;
        }
        for (int i = 0; i < regionCount; i++) {
            if (regions[i].contains(x, y)) {
                firstSlot = i;
                break;
            }
        }
        if (firstSlot < 0) {
            return firstSlot;
        }
        switch (touchState) {
            case STATE_PRESSED:
                GameCanvas.playerState[1] = (byte) firstSlot;
                GameCanvas.inputChanged = true;
                break;
            case STATE_RELEASED:
                GameCanvas.playerState[1] = (byte) firstSlot;
                GameCanvas.inputChanged = true;
                InputManager.pressAndClear(regions[firstSlot].keyCode);
                break;
            case STATE_DRAGGED:
                GameCanvas.playerState[1] = (byte) firstSlot;
                GameCanvas.inputChanged = true;
                break;
        }
        return firstSlot;
    }

    /**
     * Same pattern as hitFirstSlot, storing the selection in vars[3].
     */
    public static int hitSecondSlot(int x, int y) {
        int secondSlot = -1;
        if (regions == null) {
            return secondSlot;
        }
        for (int i = 0; i < regionCount; i++) {
            if (regions[i].contains(x, y)) {
                secondSlot = i;
                break;
            }
        }
        if (secondSlot < 0) {
            return secondSlot;
        }
        switch (touchState) {
            case STATE_PRESSED:
                GameCanvas.vars[3] = (byte) secondSlot;
                GameCanvas.inputChanged = true;
                break;
            case STATE_RELEASED:
                GameCanvas.vars[3] = (byte) secondSlot;
                GameCanvas.inputChanged = true;
                InputManager.pressAndClear(regions[secondSlot].keyCode);
                break;
            case STATE_DRAGGED:
                GameCanvas.vars[3] = (byte) secondSlot;
                GameCanvas.inputChanged = true;
                break;
        }
        return secondSlot;
    }

    /**
     * Same pattern, storing the selection in vars[13].
     */
    public static int hitThirdSlot(int x, int y) {
        int thirdSlot = -1;
        if (regions == null) {
            return thirdSlot;
        }
        for (int i = 0; i < regionCount; i++) {
            if (regions[i].contains(x, y)) {
                thirdSlot = i;
                break;
            }
        }
        if (thirdSlot < 0) {
            return thirdSlot;
        }
        switch (touchState) {
            case STATE_PRESSED:

                GameCanvas.vars[13] = (byte) thirdSlot;
                GameCanvas.inputChanged = true;

                break;
            case STATE_RELEASED:
                GameCanvas.vars[13] = (byte) thirdSlot;
                GameCanvas.inputChanged = true;

                InputManager.pressAndClear(regions[thirdSlot].keyCode);
                break;
            case STATE_DRAGGED:
                GameCanvas.vars[13] = (byte) thirdSlot;
                GameCanvas.inputChanged = true;
                break;
        }
        return thirdSlot;
    }

    /**
     * Same pattern, storing the selection in vars[9].
     */
    public static int hitFourthSlot(int x, int y) {
        int fourthSlot = -1;
        if (regions == null) {
            return fourthSlot;
        }
        for (int i = 0; i < regionCount; i++) {
            if (regions[i].contains(x, y)) {
                fourthSlot = i;
                break;
            }
        }
        if (fourthSlot < 0) {
            return fourthSlot;
        }
        switch (touchState) {
            case STATE_PRESSED:

                GameCanvas.vars[9] = (byte) fourthSlot;
                GameCanvas.inputChanged = true;

                break;
            case STATE_RELEASED:
                GameCanvas.vars[9] = (byte) fourthSlot;
                GameCanvas.inputChanged = true;

                InputManager.pressAndClear(regions[fourthSlot].keyCode);
                break;
            case STATE_DRAGGED:
                GameCanvas.vars[9] = (byte) fourthSlot;
                GameCanvas.inputChanged = true;
                break;
        }
        return fourthSlot;
    }

    /**
     * vars[16] == 1 sends the selection to vars[17]; any other value sends it to lastChoice.
     */
    public static int hitArmorSlot(int x, int y) {
        int armorSlot = -1;
        if (regions == null) {
            return armorSlot;
        }
        for (int i = 0; i < regionCount; i++) {
            if (regions[i].contains(x, y)) {
                armorSlot = i;
                break;
            }
        }
        if (armorSlot < 0) {
            return armorSlot;
        }
        switch (touchState) {
            case STATE_PRESSED:
                if (GameCanvas.vars[16] == 1) {
                    GameCanvas.vars[17] = (byte) armorSlot;
                    GameCanvas.inputChanged = true;

                } else {
                    GameCanvas.lastChoice = (byte) armorSlot;
                    GameCanvas.inputChanged = true;
                }
                break;
            case STATE_RELEASED:
                if (GameCanvas.vars[16] == 1) {
                    GameCanvas.vars[17] = (byte) armorSlot;
                    GameCanvas.inputChanged = true;
                    InputManager.pressAndClear(regions[armorSlot].keyCode);
                } else {
                    GameCanvas.lastChoice = (byte) armorSlot;
                    GameCanvas.inputChanged = true;
                    InputManager.pressAndClear(regions[armorSlot].keyCode);
                }
                break;
            case STATE_DRAGGED:
                if (GameCanvas.vars[16] == 1) {
                    GameCanvas.vars[17] = (byte) armorSlot;
                    GameCanvas.inputChanged = true;
                } else {
                    GameCanvas.lastChoice = (byte) armorSlot;
                    GameCanvas.inputChanged = true;
                }
                break;
            default:
                break;
        }
        return armorSlot;
    }

    /**
     * Acts only when gameState is 4 and vars[0] is 0. The shift multiplies by 16, so screenX 10
     * gives offsetX = 160 - cameraX; every other state leaves the fields untouched.
     */
    public final void startDrag(int screenX, int screenY) {
        if (GameCanvas.gameState == 4) {
            if (GameCanvas.vars[0] != 0) {
                return;
            }
            offsetX = (screenX << 4) - GameCanvas.cameraX;
            offsetY = (screenY << 4) - GameCanvas.cameraY;
            hasDrag = true;
            dragPending = true;

            return;
        }
    }

    /**
     * Any touch state but STATE_NONE switches tabs, but only when the slot differs from
     * wardrobeTab. Touching the current tab does nothing, and no key is fired and no regions are
     * cleared.
     */
    public static int hitMoveSlot(int x, int y) {
        int moveSlot = -1;
        if (regions == null) {
            return moveSlot;
        }
        for (int i = 0; i < regionCount; i++) {
            if (regions[i].contains(x, y)) {
                moveSlot = i;
                break;
            }
        }
        if (moveSlot < 0) {
            return moveSlot;
        }
        if (moveSlot != GameCanvas.wardrobeTab && touchState != STATE_NONE) {
            GameCanvas.pendingMode = 1;
            GameCanvas.resetTimers();
            GameCanvas.wardrobeTab = moveSlot;
        }
        return moveSlot;
    }

    /**
     * A slot counts only if regionUnlocked exists and its entry is nonzero; a locked slot returns
     * -1 as if missed. regionUnlocked must be at least regionCount long.
     */
    public static int hitListSlot(int x, int y) {
        int listSlot = -1;
        if (regions == null) {
            return listSlot;
        }
        for (int i = 0; i < regionCount; i++) {
            if (regions[i].contains(x, y)) {
                listSlot = i;
                break;
            }
        }
        if (listSlot < 0) {
            return listSlot;
        }
        if (GameCanvas.regionUnlocked != null) {
            if (GameCanvas.regionUnlocked[listSlot] == 0) {
                return -1;
            }
        } else {
            return -1;
        }
        switch (touchState) {
            case STATE_PRESSED:
            case STATE_DRAGGED:
                GameCanvas.playerState[7] = (byte) listSlot;
                GameCanvas.inputChanged = true;
                break;
            case STATE_RELEASED:
                GameCanvas.playerState[7] = (byte) listSlot;
                GameCanvas.inputChanged = true;
                InputManager.pressAndClear(regions[listSlot].keyCode);
                break;
        }
        return listSlot;
    }

    /**
     * Same pattern as the other slot methods, storing the selection in wardrobeChoice.
     */
    public static int hitWardrobeSlot(int x, int y) {
        int wardrobeSlot = -1;
        if (regions == null) {
            return wardrobeSlot;
        }
        for (int i = 0; i < regionCount; i++) {
            if (regions[i].contains(x, y)) {
                wardrobeSlot = i;
                break;
            }
        }
        if (wardrobeSlot < 0) {
            return wardrobeSlot;
        }
        switch (touchState) {
            case STATE_PRESSED:
            case STATE_DRAGGED:
                System.out.println("pressed in wardrobe");
                GameCanvas.wardrobeChoice = (byte) wardrobeSlot;
                GameCanvas.inputChanged = true;
                break;
            case STATE_RELEASED:
                GameCanvas.wardrobeChoice = (byte) wardrobeSlot;
                GameCanvas.inputChanged = true;
                InputManager.pressAndClear(regions[wardrobeSlot].keyCode);
                break;
        }
        return wardrobeSlot;
    }
    /**
     * Written by hitSelectSlot; -1 means no region under the last point.
     */
    public static int selectedWardrobe;
    public static boolean wardrobeSelected = false;

    /**
     * selectedWardrobe is reset to -1 on every call, even without regions. wardrobeSelected is
     * cleared only on a miss and set only on release. No key is sent and regions are kept, so the
     * caller acts on wardrobeSelected.
     */
    public static int hitSelectSlot(int x, int y) {
        int selectSlot = -1;
        selectedWardrobe = -1;
        if (regions == null) {
            return selectSlot;
        }
        for (int i = 0; i < regionCount; i++) {
            if (regions[i].contains(x, y)) {
                selectSlot = i;
                break;
            }
        }
        if (selectSlot < 0) {
            wardrobeSelected = false;
            return selectSlot;
        }
        switch (touchState) {
            case STATE_PRESSED:
            case STATE_DRAGGED:
                selectedWardrobe = (byte) selectSlot;
                GameCanvas.inputChanged = true;
                break;
            case STATE_RELEASED:
                selectedWardrobe = (byte) selectSlot;
                wardrobeSelected = true;
                GameCanvas.inputChanged = true;
                break;
        }
        return selectSlot;
    }

    /**
     * Builds nothing if a region set already exists. Otherwise it allocates 27 regions: 26 letters
     * plus one final key.
     */
    public final void buildLetterKeyboard() {
        int id = 0;
        if (regions != null) {
            return;
        }
        int x = 1;
        int y = 150;
        // letter offsets from 'A' in QWERTY order
        letterKeyMap = new int[26];
        letterKeyMap[0] = 16;
        letterKeyMap[1] = 22;
        letterKeyMap[2] = 4;
        letterKeyMap[3] = 17;
        letterKeyMap[4] = 19;
        letterKeyMap[5] = 24;
        letterKeyMap[6] = 20;
        letterKeyMap[7] = 8;
        letterKeyMap[8] = 14;
        letterKeyMap[9] = 15;
        letterKeyMap[10] = 0;
        letterKeyMap[11] = 18;
        letterKeyMap[12] = 3;
        letterKeyMap[13] = 5;
        letterKeyMap[14] = 6;
        letterKeyMap[15] = 7;
        letterKeyMap[16] = 9;
        letterKeyMap[17] = 10;
        letterKeyMap[18] = 11;
        letterKeyMap[19] = 25;
        letterKeyMap[20] = 23;
        letterKeyMap[21] = 2;
        letterKeyMap[22] = 21;
        letterKeyMap[23] = 1;
        letterKeyMap[24] = 13;
        letterKeyMap[25] = 12;

        int w = 21;
        int h = 31;
        // hs is the row pitch and s the column pitch; each key is placed one pixel in from its
        // cell at x + 1, y + 1.
        int hs = 40 + 2;
        int s = 22 + 1;
        int i = 0;
        int j = 0;

        allocRegions(27);

        // Rows alternate 10 and 9 keys. Row one starts at x = 1, y = 150, row two at x = 17, y =
        // 192, and row three at x = 24, y = 234, which holds the last 7 letters.
        do {
            i++;
            addRegion(x + 1, y + 1, w, h, 65 + letterKeyMap[id]);

            x += s;
            // j selects the row length: 10 keys when 0, 9 when 1; reaching it moves y down one row
            // and resets x and i.
            if (j == 0) {
                if (i >= 10) {
                    y += hs;
                    x = 17;
                    i = 0;
                    j = 1;
                }
                continue;
            } else if (j == 1) {
                if (i >= 9) {
                    y += hs;
                    x = 24;
                    i = 0;
                    j = 0;
                }
                continue;
            }
        } while (++id < 26);

        // The final key sits right after the last letter. Row three ends with x = 24 + 7 * 23 =
        // 185, so this 41×51 key starts at (186, 235).
        addRegion(x + 1, y + 1, 40 + 1, 50 + 1, 115);
    }

    /**
     * Separate from regions and untouched by clearRegions. hitButton scans its whole length, so
     * every entry must be non-null.
     */
    public static Button[] listRegions = null;

    /**
     * Any touch state other than STATE_NONE sends the key without clearing, so a press and a later
     * release on the same button each send it. A miss clears wardrobeSelected.
     */
    public static int hitButton(int x, int y) {
        int buttonSlot = -1;
        if (listRegions == null) {
            return buttonSlot;
        }
        for (int i = 0; i < listRegions.length; i++) {
            if (listRegions[i].contains(x, y)) {
                buttonSlot = i;
                break;
            }
        }
        if (buttonSlot < 0) {
            wardrobeSelected = false;
            return buttonSlot;
        }
        switch (touchState) {
            case STATE_PRESSED:
            case STATE_RELEASED:
            case STATE_DRAGGED:
                pressKeyNoClear(listRegions[buttonSlot].keyCode);
                GameCanvas.inputChanged = true;
                break;
        }
        return buttonSlot;
    }

    /**
     * Null until buildLetterKeyboard fills it.
     */
    public static int[] letterKeyMap;
}
