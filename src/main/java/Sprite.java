import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One thing in the world (the player, an NPC, an object or a trigger zone), and the static world
 * state the screens read. Positions carry 4 fraction bits.
 */
final class Sprite {

    static Sprite player, partner;
    static int focusedId = -1, markedIndex = -1, activeKey = -1;
    static int playerMode, nextState;
    static int moveX, moveY, lastPathX, lastPathY, hintTicks, hideMarker;
    static int slotIndex, slotAnim, slotRepeats, slotScript, slotValue, slotDuration, slotCooldown;
    static int waitTicks, waitAnim, leaveTicks, leaveAnim, endScript, reactVisible, reactPending;
    static boolean playerReady, npcReady, talking, previewMode;
    // Character part images 30 to 109, all cells of one sheet.
    static Image[] partImages = new Image[110];
    static Image partSheet;
    static int[] floorY = new int[4];
    // Right and down are index 0 of dirX and index 1 of dirY.
    static int[] dirX = { 1, -1 };
    static int[] dirY = { -1, 1 };
    // The floor rectangle in pixels: x0, y0, x1, y1.
    static int[] walkArea = { 0, 40, 240, 360 };

    int id, type, dialogId, markerType, markerDx, markerDy;
    int[] props = new int[32];
    int posX, posY, prevX, prevY;
    int[] bounds = new int[4];
    int[] path;
    int pathIndex, delay, stateFlags, visible = 1, onFloor = 1;
    int facingX, facingY, anim, frame, frameTime;
    boolean busy, drawn, forceDraw, frozen, hidden, highlighted, removed;

    /**
     * Sets up a thing read from a location file: trigger zones and objects answer while
     * stateFlags holds 0x1000; a zone's box is props[1] by props[2] pixels.
     */
    void setup() {
        if (type == 5 || type == 8) {
            stateFlags = 0x1000;
        }
        if (type == 8) {
            bounds = new int[] { posX, posY, posX + (props[1] << 4), posY + (props[2] << 4) };
            visible = 0;
            onFloor = 0;
        }
        props[14] = id;
        if (type == 4 && props[26] > 0) {
            // A routine: state 7 runs script block props[26].
            props[15] = 7;
            props[16] = 7;
        }
    }

    /**
     * Steps the animation; returns true when a cycle of 4 frames of 150 ms has ended.
     */
    boolean animate() {
        frameTime += GameCanvas.frameDeltaMs;
        if (frameTime < 150) {
            return false;
        }
        frameTime = 0;
        frame = (frame + 1) % 4;
        return frame == 0;
    }

    void setAnimation(int a) {
        anim = a;
        frame = 0;
        frameTime = 0;
    }

    /**
     * Player states: 0 idle, 1 walking, 2 activity, 3 path walk, 4 talking, 5 and 6 reacting.
     */
    void setState(int s) {
        if (this == player) {
            playerMode = s;
            // Walked up to a person (walk mode 7 or 8): the conversation pad.
            if (s == 7 || s == 8) {
                GameCanvas.openPad();
            }
            // Only walking keeps the step of the keys.
            if (s != 1) {
                moveX = 0;
                moveY = 0;
            }
        } else {
            props[15] = s;
        }
        setAnimation(s == 1 || s == 3 ? 2 + facingY : facingY);
    }

    void startWalk(int lay) {
        nextState = lay;
    }

    void stopMoving() {
        setAnimation(facingY);
    }

    void lookAtX(int x) {
        facingX = x < posX ? 1 : 0;
    }

    void lookAtY(int y) {
        facingY = y > posY ? 1 : 0;
    }

    void faceTowards(int x, int y) {
        lookAtX(x);
        lookAtY(y);
    }

    /**
     * Moves speed pixels toward the point on each axis; returns true once it is there.
     */
    boolean moveTowards(int x, int y, int speed) {
        int step = speed << 4;
        posX += Math.max(-step, Math.min(step, x - posX));
        posY += Math.max(-step, Math.min(step, y - posY));
        return posX == x && posY == y;
    }

    void loadData(byte[] data, int offset) {
        for (int i = 0; i < 8 && offset + i < data.length; i++) {
            props[i] = data[offset + i];
        }
    }

    /**
     * The player stands in the zone: its call runs once, until the player has left (which
     * clears 0x4000).
     */
    void trigger() {
        if ((stateFlags & 0x4000) != 0) {
            return;
        }
        stateFlags |= 0x4000;
        int c = type == 8 ? 4 : 5;
        if (props[c] <= 0) {
            GameStateMachine.executeOpcode(props[c + 1], props[c + 2], props[c + 3], props[c + 4], -1);
        } else {
            GameStateMachine.notifyEntity(props[c], props[c + 1], props[c + 2], props[c + 3]);
        }
    }

    /**
     * Draws the character look with its feet at x, y: shoes, clothes, head and hair in the
     * chosen colours, each as large as its style.
     */
    void draw(Graphics g, int pose, int sex, int x, int y) {
        int clothes = GameCanvas.secondaryColors[props[5]][1];
        g.setColor(GameCanvas.secondaryColors[props[7]][1]);
        g.fillRect(x - 8, y - 3 - props[6], 16, 3 + props[6]);
        g.setColor(clothes);
        g.fillRect(x - 6, y - 30, 12, 27 - props[6]);
        g.fillRect(x - 8 - props[4], y - 56, 16 + (props[4] << 1), 26 - sex * 6);
        g.setColor(GameCanvas.primaryColors[props[1]][0]);
        g.fillRoundRect(x - 7, y - 72, 14, 16, 6, 6);
        g.setColor(GameCanvas.secondaryColors[props[3]][1]);
        g.fillRect(x - 8, y - 76, 16, 4 + (props[2] << 1));
    }

    /**
     * The box the thing stands on: a type 5 object's footprint (as updateEntities reads
     * props[1..3]), a zone's bounds, and a small box at the feet of anything else.
     */
    int[] box() {
        if (type == 8) {
            return bounds;
        }
        if (type == 5) {
            int a = props[1] == 64 ? props[3] : props[1] % 8 + 1;
            int b = props[1] == 64 ? props[2] : props[1] / 8 + 1;
            return new int[] { posX, posY - (a * 11 << 4), posX + ((a + b) * 22 << 4), posY + (b * 11 << 4) };
        }
        return new int[] { posX - 160, posY - 96, posX + 160, posY + 96 };
    }

    /**
     * Things the player walks around and can face: objects, people and usable type 5 objects.
     */
    boolean solid() {
        return type == 1 || type == 2 || type == 4 || type == 5 && props[0] == 2;
    }

    void paint(Graphics g) {
        int x = posX + GameCanvas.cameraX >> 4;
        int y = posY + GameCanvas.cameraY >> 4;
        if (this == player) {
            draw(g, anim, GameCanvas.saveData[0], x, y);
        } else if (type == 4) {
            g.setColor(0x3060C0 + props[12] * 0x050301);
            g.fillRect(x - 7, y - 56, 14, 56);
            g.setColor(GameCanvas.primaryColors[props[12] % 4][0]);
            g.fillRoundRect(x - 7, y - 72, 14, 16, 6, 6);
        } else {
            int[] b = box();
            g.setColor(type == 5 ? 0x6A4A30 : 0x304060);
            g.fillRect(b[0] + GameCanvas.cameraX >> 4, (b[1] + GameCanvas.cameraY >> 4) - 20, b[2] - b[0] >> 4,
                    (b[3] - b[1] >> 4) + 20);
        }
    }

    /**
     * Keeps the point off solid things, and with onFloor also on the floor (the frame keeps the
     * walking player on it); when it is not walkable, the box that blocks it goes into the
     * player's bounds.
     */
    static boolean isWalkable(int x, int y, boolean onFloor) {
        int[] blocking = null;
        int px = x >> 4, py = y >> 4;
        if (onFloor && (px < walkArea[0] || px > walkArea[2] || py < walkArea[1] || py > walkArea[3])) {
            blocking = new int[] { walkArea[0] << 4, walkArea[1] << 4, walkArea[2] << 4, walkArea[3] << 4 };
        }
        for (int i = 0; blocking == null && i < GameCanvas.sprites.length; i++) {
            Sprite s = GameCanvas.sprites[i];
            if (s != null && s != player && s.solid() && insideBox(x, y, s.box())) {
                blocking = s.box();
            }
        }
        if (blocking == null) {
            return true;
        }
        if (player != null) {
            System.arraycopy(blocking, 0, player.bounds, 0, 4);
        }
        return false;
    }

    /**
     * Cuts part n out of the part sheet (one cell for each part from 30).
     */
    static void loadPart(int n) {
        if (partImages[n] != null) {
            return;
        }
        if (partSheet == null) {
            try {
                partSheet = Image.createImage("/img/parts.png");
            } catch (Exception e) {
                return;
            }
        }
        int w = partSheet.getWidth() / 80;
        partImages[n] = Image.createImage(partSheet, (n - 30) * w, 0, w, partSheet.getHeight(), 0);
    }

    static void refreshAll() {
        for (int i = 0; i < GameCanvas.vars[3]; i++) {
            if (GameCanvas.sprites[i] != null) {
                GameCanvas.sprites[i].drawn = false;
            }
        }
    }

    static boolean insideBox(int x, int y, int[] box) {
        return x >= box[0] && y >= box[1] && x <= box[2] && y <= box[3];
    }

    /**
     * Even-odd test against the polygon of x, y pairs.
     */
    static boolean insidePolygon(int x, int y, int[] p) {
        boolean in = false;
        int n = p.length >> 1;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            int xi = p[i << 1], yi = p[(i << 1) + 1], xj = p[j << 1], yj = p[(j << 1) + 1];
            if ((yi > y) != (yj > y) && x < (long) (xj - xi) * (y - yi) / (yj - yi) + xi) {
                in = !in;
            }
        }
        return in;
    }
}
