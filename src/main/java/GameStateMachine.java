/**
 * The script interpreter. Arguments may arrive sign-extended (-1) or unsigned (65535); both mean
 * "none", and a signed amount is read as a 16-bit word.
 *
 * Opcodes:
 * 0 end of a block (nothing).
 * 1 t: dialogue text t of textTable.
 * 2 q e n: choice prompt with question q and the n entries from e of entryTable; entry k runs
 *   script block k.
 * 3 s: the player starts activity slot s.
 * 4 h: time skip to h o'clock (the next day when that time has passed); at its end the needs
 *   it changed slide in as bars.
 * 5 i d: stat i (saveData[34 + i]) changes by d, kept within 0 to 100.
 * 6: the wardrobe.
 * 7: the world map.
 * 8 l: go to location l.
 * 9 i: achievement i.
 * 10 x y: the NPC running its script walks to x, y (pixels); nothing when it is there.
 * 11 n: the NPC running its script waits n frames.
 * 133 a b: popup of subject a (-6 achievement, -1 friend) with labelText b.
 * 154 id: NPC id starts its event script (props[24]) from step 0.
 * 161 n: script block n of scriptTable.
 * 171 1 s: sound s (0 s: music s).
 * 180 n: the dialogue takes no input for n frames.
 * 182 n: the partner waits, plays reaction n and says replyText; reaction n's effect applies.
 */
final class GameStateMachine {

    static void executeOpcode(int op, int a0, int a1, int a2, int a3) {
        switch (op) {
        case 1:
            GameCanvas.startDialog(a0, false);
            break;
        case 2:
            GameCanvas.entries = new int[a2][1];
            GameCanvas.promptOptions = new String[a2];
            for (int i = 0; i < a2; i++) {
                GameCanvas.entries[i][0] = a1 + i;
            }
            GameCanvas.vars[12] = a0;
            GameCanvas.vars[13] = 0;
            GameCanvas.lastSlot = -1;
            GameScreen.changeMenuState(6);
            break;
        case 3:
            GameScreen.loadSlotData(a0);
            Sprite.activeKey = Sprite.focusedId;
            Sprite.player.setState(2);
            Sprite.player.setAnimation(Sprite.slotAnim);
            break;
        case 4:
            GameCanvas.targetMs = a0 * 3600000;
            GameCanvas.targetDays = GameCanvas.clockDays + (GameCanvas.targetMs <= GameCanvas.clockMs ? 1 : 0);
            GameCanvas.clockSyncing = true;
            GameCanvas.shownNeeds = new int[4];
            System.arraycopy(GameCanvas.vars, 18, GameCanvas.shownNeeds, 0, 4);
            break;
        case 5:
            GameCanvas.saveData[34 + a0] = (byte) Math.max(0, Math.min(100, GameCanvas.saveData[34 + a0] + (short) a1));
            break;
        case 6:
            GameCanvas.openWardrobe();
            break;
        case 7:
            GameCanvas.openMap();
            break;
        case 8:
            setScreen(a0, 8);
            break;
        case 9:
            GameScreen.setFlagBit(a0);
            break;
        case 10:
        case 11: {
            int index = GameCanvas.findSpriteIndex(GameCanvas.reaction[7]);
            if (index < 0) {
                break;
            }
            Sprite npc = GameCanvas.sprites[index];
            if (op == 11) {
                npc.delay = a0;
            } else if (npc.posX != a0 << 4 || npc.posY != a1 << 4) {
                npc.path = new int[] { a0 << 4, a1 << 4 };
                npc.pathIndex = 0;
                npc.props[15] = 3;
            }
            break;
        }
        case 133:
            GameCanvas.vars[41] = a0;
            GameCanvas.vars[42] = a1;
            GameCanvas.vars[43] = 60;
            GameCanvas.pendingFlag = 1;
            break;
        case 154:
            notifyEntity(a0, GameCanvas.findSpriteIndex(a0) < 0 ? 0 : GameCanvas.getSprite(a0).props[24], 0, 0);
            break;
        case 161:
            GameScreen.runRecords(word(GameCanvas.scriptTable, a0 * 6), word(GameCanvas.scriptTable, a0 * 6 + 2),
                    GameCanvas.scriptTable, GameCanvas.scriptCount);
            break;
        case 171:
            if (a0 == 0) {
                GameCanvas.playMusic(a1);
            } else {
                GameCanvas.playSound(a1);
            }
            break;
        case 180:
            GameCanvas.dialogDelay = a0;
            break;
        case 182:
            react(a0);
            break;
        default:
            break;
        }
    }

    static int word(byte[] table, int i) {
        return (table[i] & 0xFF) << 8 | table[i + 1] & 0xFF;
    }

    /**
     * The partner waits a moment, then plays reaction n (NPC state 1, step 4); the reaction's
     * effect (block 85: relation, mood, skill index, skill change) applies at once.
     */
    static void react(int n) {
        Sprite npc = Sprite.partner;
        if (npc == null) {
            return;
        }
        npc.props[15] = 1;
        npc.props[17] = 4;
        Sprite.waitTicks = 10;
        Sprite.waitAnim = n;
        Sprite.npcReady = false;
        Sprite.playerReady = false;
        int r = (n - 28) * 8;
        byte[] effects = GameCanvas.reactionEffects;
        if (effects == null || r < 0 || r + 8 > effects.length) {
            return;
        }
        int record = 150 + npc.props[12] * 19;
        GameCanvas.saveData[record] = (byte) Math.max(-100, Math.min(100, GameCanvas.saveData[record]
                + (short) word(effects, r)));
        GameCanvas.saveData[record + 14] = (byte) Math.max(0, Math.min(100, GameCanvas.saveData[record + 14]
                + (short) word(effects, r + 2)));
        if ((short) word(effects, r + 6) != 0) {
            executeOpcode(5, word(effects, r + 4), word(effects, r + 6), -1, -1);
        }
    }

    /**
     * Runs block a on the sprite id.
     */
    static void notifyEntity(int id, int a, int b, int c) {
        int index = GameCanvas.findSpriteIndex(id);
        if (index > -1) {
            GameCanvas.sprites[index].props[24] = a;
            GameCanvas.sprites[index].props[25] = 0;
            GameCanvas.sprites[index].props[15] = 8;
        }
    }

    /**
     * Enters state (8, changing location) for the given location.
     */
    static void setScreen(int location, int state) {
        GameCanvas.pendingLocation = location;
        GameCanvas.gameState = state;
        GameCanvas.redrawRequested = true;
    }
}
