/*
 * Script-driven world tests: a new game is started, the player is walked by tapped screen points
 * to a focused sprite, and fire starts its entry. The test then checks needs in saveData[34 + n],
 * the clock and the dialog state in vars[0]. walkTo turns a world point into a tap by adding the
 * camera offset. It then waits while Sprite.playerMode is 3. Loops wait while playerMode is 2 for
 * an activity to end, and BarsTest.waitForWorld() is called before the next interaction.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptTest {

    /** Walks by a tap to the world point x, y and waits until the player is there. */
    static void walkTo(int x, int y) throws Exception {
        // Camera values carry four fractional bits, so >> 4 gives whole pixels to add to the
        // target.
        Emulator.tap(x + (GameCanvas.cameraX >> 4), y + (GameCanvas.cameraY >> 4));
        // Capped at 100 frames so a blocked walk cannot hang the test. The extra two frames let
        // the focus update.
        for (int i = 0; i < 100 && Sprite.playerMode == 3; i++) {
            Emulator.frames(1);
        }
        Emulator.frames(2);
    }

    /** Opens the bed's question, in a new game. */
    static void askBed() throws Exception {
        NewGameTest.startNewGame();
        walkTo(46, 200);
        assertEquals(11, Sprite.focusedId);
        Emulator.key(Emulator.fire());
        assertEquals(6, GameCanvas.vars[0]);
    }

    @Test
    public void aChoiceEntryRunsItsScriptAndSleepEndsAtEightNextMorning() throws Exception {
        askBed();
        // Not now closes the question and nothing happens.
        Emulator.key(Emulator.down());
        Emulator.key(Emulator.fire());
        assertEquals(0, GameCanvas.vars[0]);
        assertEquals(0, Sprite.playerMode);
        Emulator.key(Emulator.fire());
        // Sleep, by touch on the first entry: the activity, then the skip.
        Emulator.tap(120, 92 + (5 * 29 >> 1) - (4 * 29 >> 1) + 42 + 10);
        assertEquals(2, Sprite.playerMode);
        // Hunger (need 0, stored at saveData[34]) starts at 0, so its final value counts only the
        // rises during the sleep.
        Emulator.stat(0, 0);
        int hour = GameCanvas.clockMs / 3600000;
        // Waits while the sleep activity runs or the clock is still catching up to the skipped
        // time, up to 400 frames.
        for (int i = 0; i < 400 && (Sprite.playerMode == 2 || GameCanvas.clockSyncing); i++) {
            Emulator.frames(1);
        }
        assertEquals(8 * 3600000, GameCanvas.clockMs);
        assertEquals(1, GameCanvas.clockDays);
        // Each hour on the way to 8:00 raised hunger by 2 (the last one may fall after the skip).
        assertEquals(2 * (31 - hour), GameCanvas.saveData[34], 2);
        assertEquals(1, GameCanvas.achievementFlags & 1);
        // After the warnings, the needs the night changed slide in as bars, Fatigue among them.
        for (int i = 0; i < 5 && GameCanvas.vars[0] != 9; i++) {
            Emulator.frames(GameCanvas.dialogDelay + 2);
            Emulator.key(Emulator.fire());
        }
        assertEquals(9, GameCanvas.vars[0]);
        assertTrue(GameCanvas.barStates[1] >= 0);
    }

    @Test
    public void theBenchRaisesASkillOnlyOnceInItsCooldown() throws Exception {
        NewGameTest.startNewGame();
        // Opcode 8 with 98 moves the player to location 98, as asserted next.
        GameStateMachine.executeOpcode(8, 98, -1, -1, -1);
        Emulator.frames(3);
        assertEquals(98, GameCanvas.location);
        walkTo(123, 185);
        assertEquals(32, Sprite.focusedId);
        // The second round uses the bench inside its cooldown: saveData[40] must still be 15, so
        // only one raise happened.
        for (int round = 0; round < 2; round++) {
            Emulator.key(Emulator.fire());
            assertEquals(2, Sprite.playerMode);
            for (int i = 0; i < 100 && Sprite.playerMode == 2; i++) {
                Emulator.frames(1);
            }
            assertEquals(15, GameCanvas.saveData[40]);
            BarsTest.waitForWorld();
        }
    }

    @Test
    public void aBlockRunsInOrderAndStopsAtItsStopRecord() throws Exception {
        NewGameTest.startNewGame();
        // Cleared for the first two runs, which take the same table and differ only in the
        // starting hunger.
        GameCanvas.flags[0] = false;
        byte[] table = { 0, 5, 0, 0, 0, 10, 0, 0, 0, 0, 0, 5, 0, 0, (byte) 0xFF, (byte) 0xF6, 0, 0, 0, 0, 0, (byte) 128, 0,
                (byte) 148, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 50, 0, 0, 0, 0 };
        GameCanvas.saveData[34] = 20;
        GameScreen.runRecords(0, 4, table, 0);
        assertEquals(20, GameCanvas.saveData[34]);
        GameCanvas.saveData[34] = 95;
        // Starting at 95 the block leaves 90, while starting at 20 it left the value unchanged.
        GameScreen.runRecords(0, 4, table, 0);
        assertEquals(90, GameCanvas.saveData[34]);
        // With flags[0] set, 128 is no stop, and 116 would be.
        GameCanvas.flags[0] = true;
        GameScreen.runRecords(0, 4, table, 0);
        assertEquals(100, GameCanvas.saveData[34]);
    }

    @Test
    public void theNoticeBoardTalksAndTheCafePeopleWalkTheirRoutes() throws Exception {
        NewGameTest.startNewGame();
        GameStateMachine.executeOpcode(8, 2, -1, -1, -1);
        Emulator.frames(3);
        Sprite walker = GameCanvas.getSprite(22);
        int y = walker.posY;
        boolean moved = false;
        // Records any vertical move of sprite 22 over 80 frames, rather than a move in one
        // particular frame.
        for (int i = 0; i < 80; i++) {
            Emulator.frames(1);
            moved |= walker.posY != y;
        }
        assertTrue(moved);
        walkTo(34, 170);
        assertEquals(21, Sprite.focusedId);
        Emulator.key(Emulator.fire());
        assertEquals(1, GameCanvas.vars[0]);
        assertEquals("Notice board", GameCanvas.textLines[0]);
        assertEquals("Welcome to the cafe! Meet people here.", GameCanvas.textLines[1]);
        Emulator.tap(120, 300);
        assertEquals(0, GameCanvas.vars[0]);
    }

    @Test
    public void theApartmentsFridgeShowerAndTvLowerHungerHygieneAndBoredom() throws Exception {
        NewGameTest.startNewGame();
        // Stand point, thing, need.
        int[][] uses = { { 160, 118, 14, 0 }, { 165, 250, 15, 2 }, { 85, 300, 16, 3 } };
        for (int[] use : uses) {
            // Starting at 60 and ending below 40 means each use must lower its need by more than
            // 20.
            Emulator.stat(use[3], 60);
            walkTo(use[0], use[1]);
            assertEquals(use[2], Sprite.focusedId);
            Emulator.key(Emulator.fire());
            for (int i = 0; i < 100 && Sprite.playerMode == 2; i++) {
                Emulator.frames(1);
            }
            assertTrue(GameCanvas.saveData[34 + use[3]] < 40);
            BarsTest.waitForWorld();
        }
    }
}
