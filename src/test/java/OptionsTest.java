/*
 * Options-screen tests driven through the Emulator helpers and then read back from GameCanvas
 * statics. Row 27 opens the options (playerState[0] 6) and row 28 opens the help (7). Taps at
 * ROW_Y plus multiples of 29 reach later rows. Emulator.restart() between steps checks that the
 * toggles, stored in saveData, survive. The unlock test runs twice, once with no saved game and
 * once with one made by NewGameTest.startNewGame().
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    /**
     * Evaluates to 183, the tap y of the first row: 200 - 58 + 20 + 7 + 14. Each later row is 29
     * lower, so the fourth row is at 270.
     */
    static final int ROW_Y = 200 - (4 * 29 >> 1) + 20 + 7 + 14;

    @Test
    public void togglesAreSavedAndSurviveARestart() throws Exception {
        Emulator.openRow(27);
        assertEquals(6, GameCanvas.playerState[0]);
        assertTrue(GameCanvas.soundEnabled);
        Emulator.tap(120, ROW_Y);
        assertFalse(GameCanvas.soundEnabled);
        assertEquals(0, GameCanvas.saveData[80]);
        // The second row is toggled by keys instead: down moves the highlight and fire flips it,
        // storing 1.
        Emulator.key(Emulator.down());
        Emulator.key(Emulator.fire());
        assertEquals(1, GameCanvas.saveData[78]);
        Emulator.restart();
        assertFalse(GameCanvas.soundEnabled);
        assertEquals(1, GameCanvas.saveData[78]);
        assertTrue(GameCanvas.showHint);
        // Both back on, and that lasts too.
        Emulator.openRow(27);
        // Tapping both rows again flips each back, so after the restart saveData[78] reads 0 and
        // sound is on.
        Emulator.tap(120, ROW_Y);
        Emulator.tap(120, ROW_Y + 29);
        Emulator.restart();
        assertTrue(GameCanvas.soundEnabled);
        assertEquals(0, GameCanvas.saveData[78]);
    }

    @Test
    public void theLastUnlockRowGoesToTheParkWithTheSavedGameAndTheUnlocksLast() throws Exception {
        // No game saved: a new player.
        Emulator.fresh();
        Emulator.openRow(27);
        // Fourth row (y 270), with no game saved: all twelve low flag bits get set and state 4 is
        // entered at location 98.
        Emulator.tap(120, ROW_Y + 29 * 3);
        Emulator.frames(3);
        assertEquals(4095, GameCanvas.unlockFlags);
        assertEquals(4, GameCanvas.gameState);
        assertEquals(98, GameCanvas.location);
        // A game saved: Unlock all, then Continue keeps the unlocks.
        NewGameTest.startNewGame();
        Emulator.restart();
        // Cleared so that the 4095 checked below can only come from the Unlock all row run in this
        // pass.
        GameCanvas.unlockFlags = 0;
        Emulator.openRow(27);
        // The five-row main menu's panel is painted over with the background.
        assertEquals(Emulator.pixel(120, 5), Emulator.pixel(120, 135));
        // Third row, y 241.
        Emulator.tap(120, ROW_Y + 29 * 2);
        Emulator.key(-6);
        // Continue loads the saved game, and the unlock flags set just before must still be there.
        Emulator.openRow(23);
        Emulator.frames(3);
        assertEquals(4095, GameCanvas.unlockFlags);
        // The park row takes the saved game there.
        Emulator.restart();
        Emulator.openRow(27);
        Emulator.tap(120, ROW_Y + 29 * 3);
        Emulator.frames(3);
        assertEquals(98, GameCanvas.location);
        assertEquals("D", GameCanvas.promptText);
    }

    @Test
    public void helpPagesStepAndStopAtTheEnds() throws Exception {
        Emulator.openRow(28);
        assertEquals(7, GameCanvas.playerState[0]);
        // Left on the first page leaves stepIndex at 0.
        Emulator.key(Emulator.canvas().getKeyCode(GameCanvas.LEFT));
        assertEquals(0, GameCanvas.stepIndex);
        // Three taps at the right edge advance only to index 2, so the pages stop there.
        for (int i = 0; i < 3; i++) {
            Emulator.tap(230, 200);
        }
        assertEquals(2, GameCanvas.stepIndex);
        Emulator.key('4');
        assertEquals(1, GameCanvas.stepIndex);
        // The caption OK at the bottom left leaves the help.
        Emulator.tap(30, 388);
        assertEquals(0, GameCanvas.playerState[0]);
    }

    @Test
    public void soundOffStopsTheMusic() throws Exception {
        Emulator.openRow(27);
        GameCanvas.playMusic(3);
        assertNotNull(GameCanvas.music);
        Emulator.tap(120, ROW_Y);
        assertNull(GameCanvas.music);
        // Second tap turns sound back on, leaving the static flag as it was before this test.
        Emulator.tap(120, ROW_Y);
    }
}
