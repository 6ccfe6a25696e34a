/*
 * Checks main menu navigation on a first start with no saved game. playerState[1] is the
 * highlighted row and playerState[3] the row count. Rows are 29 pixels high, stacked as a block
 * centred near y 200, and each row's middle is 14 below its top. Keys and touches move the
 * highlight, and releasing on the last row destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void menuMovesByKeyAndTouchAndExitEndsTheMidlet() throws Exception {
        Emulator.fresh();
        assertEquals(3, GameCanvas.gameState);
        // No saved game: New game, Options, Help, Exit.
        assertEquals(4, GameCanvas.playerState[3]);
        assertEquals(0, GameCanvas.playerState[1]);
        Emulator.key(Emulator.down());
        assertEquals(1, GameCanvas.playerState[1]);
        // The highlighted row is drawn in the selection colour.
        int rowY = 200 - (4 * 29 >> 1) + 20 + 7;
        assertEquals(GameCanvas.rowSelShade, Emulator.pixel(30, rowY + 29 + 14));
        assertEquals(GameCanvas.rowShade, Emulator.pixel(30, rowY + 14));
        // Starting from row 1, two ups wrap past the top and land on row 3.
        Emulator.key(Emulator.up());
        Emulator.key(Emulator.up());
        assertEquals(3, GameCanvas.playerState[1]);
        // Touching a row moves the highlight; releasing on Exit ends the MIDlet.
        Emulator.canvas().pointerPressed(120, rowY + 29 * 2 + 14);
        Emulator.frames(2);
        assertEquals(2, GameCanvas.playerState[1]);
        Emulator.tap(120, rowY + 29 * 3 + 14);
        Emulator.frames(2);
        assertNull(GloftMMN2.gameCanvas);
    }

    @Test
    public void withTheExtraRowUpFromTheTopReachesExit() throws Exception {
        Emulator.fresh();
        Emulator.property("Extra-URL", "http://localhost/");
        try {
            GameCanvas.openMainMenu();
            Emulator.key(Emulator.up());
            int[] rows = GameCanvas.mainMenuRows();
            assertEquals(26, rows[1]);
            // The selected row is playerState[1] plus playerState[2], so up from the top must
            // reach row id 29.
            assertEquals(29, rows[GameCanvas.playerState[1] + GameCanvas.playerState[2]]);
        } finally {
            // The emulator starts once and is shared by all tests, so the property is removed even
            // when an assert fails.
            Emulator.property("Extra-URL", null);
        }
    }
}
