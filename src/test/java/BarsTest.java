/*
 * Drives stat changes through opcode 5 on a new game and watches the need bars. vars[0] is 9 while
 * bars are shown and returns to 0 when the world resumes, and barStates holds each stat's bar
 * phase, with -2 for a stat that gets no bar.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BarsTest {

    /**
     * Polls one frame at a time, at most 200 frames, for vars[0] to return to 0, and fails if it
     * never does.
     */
    static void waitForWorld() throws Exception {
        for (int i = 0; i < 200 && GameCanvas.vars[0] != 0; i++) {
            Emulator.frames(1);
        }
        assertEquals(0, GameCanvas.vars[0]);
    }

    @Test
    public void aChangedNeedSlidesInAsOneBarAndTheWorldComesBack() throws Exception {
        NewGameTest.startNewGame();
        GameStateMachine.executeOpcode(5, 0, 20, -1, -1);
        Emulator.frames(2);
        assertEquals(9, GameCanvas.vars[0]);
        assertTrue(GameCanvas.barStates[0] >= 0);
        for (int i = 1; i < GameCanvas.statCount; i++) {
            assertEquals(-2, GameCanvas.barStates[i]);
        }
        int seen = 0;
        for (int i = 0; i < 200 && GameCanvas.vars[0] == 9; i++) {
            Emulator.frames(1);
            // All negative phases land in bit 0, so seen records each phase p as bit 1 << p; 0x2D
            // is bits 0, 2, 3 and 5.
            seen |= 1 << Math.max(0, GameCanvas.barStates[0]);
        }
        // It slid in (0), filled (2), held (3) and slid out (5), then the world came back.
        assertEquals(0x2D, seen & 0x2D);
        assertEquals(0, GameCanvas.vars[0]);
        assertEquals(70, GameCanvas.vars[18]);
    }

    @Test
    public void aKeySkipsTheFillAndASkillAtFiftyGainsRankTwoWithAPopup() throws Exception {
        NewGameTest.startNewGame();
        // saveData[103] is entry 101 + 2, which the test expects to rise from 1 to 2 once the stat
        // reaches 50.
        GameCanvas.saveData[101 + 2] = 1;
        GameCanvas.saveData[40] = 45;
        GameCanvas.vars[18 + 6] = 45;
        GameStateMachine.executeOpcode(5, 6, 5, -1, -1);
        Emulator.frames(12);
        // Key '0' pressed while the bar is still moving sets the shown value straight to the
        // target.
        Emulator.key('0');
        assertEquals(50, GameCanvas.vars[24]);
        waitForWorld();
        assertEquals(2, GameCanvas.saveData[103]);
        assertEquals(40, GameCanvas.vars[41]);
        assertEquals(42, GameCanvas.vars[42]);
        assertTrue(GameCanvas.vars[43] > 0);
    }
}
