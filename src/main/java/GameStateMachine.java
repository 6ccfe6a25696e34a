/**
 * The script interpreter. Arguments may arrive sign-extended (-1) or unsigned (65535); both mean
 * "none".
 *
 * Opcodes:
 * 0 end of a block; 133 a0 a1 popup (subject a0, text a1); 154 id NPC id starts its event
 * script; 161 n run script block n; 171 1 s play sound s (a0 0: music s); 180 n dialogue input
 * delay of n frames; 182 n the partner reacts with animation n.
 */
final class GameStateMachine {

    static void executeOpcode(int op, int a0, int a1, int a2, int a3) {
        switch (op) {
        case 133:
            GameCanvas.vars[41] = a0;
            GameCanvas.vars[42] = a1;
            GameCanvas.vars[43] = 60;
            GameCanvas.pendingFlag = 1;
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
        default:
            break;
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
