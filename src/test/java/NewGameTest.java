/*
 * Creates new games on the new-game screen (gameState 5) with on-screen keys, touches and keypad
 * codes, and checks that they reach the world (gameState 4) and come back after a restart. vars[9]
 * is 1 while the name keyboard is open, promptText holds the typed name, and saveData holds the
 * sex, style and colour choices. startNewGame is also the setup BarsTest relies on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    /** Taps the on-screen key that sends code. */
    static void tapKey(int code) throws Exception {
        // Searches the regionCount on-screen key regions for the first one with the code and taps
        // 3 pixels inside its corner; if none matches, the test fails.
        for (int i = 0; i < InputManager.regionCount; i++) {
            Button b = InputManager.regions[i];
            if (b.keyCode == code) {
                Emulator.tap(b.x + 3, b.y + 3);
                return;
            }
        }
        throw new AssertionError("no key " + code);
    }

    static void openNewGame() throws Exception {
        // Text id 24 is the New game row.
        Emulator.openRow(24);
        assertEquals(5, GameCanvas.gameState);
    }

    /** A new game with the name "D", in the apartment. */
    static void startNewGame() throws Exception {
        openNewGame();
        // The name field is at y 88 and the start button at y 139, the same spots the tests below
        // touch.
        Emulator.tap(120, 88);
        Emulator.key('3');
        Emulator.key(Emulator.fire());
        Emulator.tap(120, 139);
        Emulator.frames(3);
        assertEquals(4, GameCanvas.gameState);
    }

    @Test
    public void aNamedAndDressedPlayerStartsInTheApartmentAndComesBackThroughContinue() throws Exception {
        openNewGame();
        // Female, name typed on the letter keyboard with one mistake taken back.
        Emulator.key(Emulator.canvas().getKeyCode(GameCanvas.RIGHT));
        assertEquals(1, GameCanvas.saveData[0]);
        Emulator.tap(120, 88);
        assertEquals(1, GameCanvas.vars[9]);
        tapKey('A');
        tapKey('N');
        tapKey('X');
        // Code 115 removes the X, so after the next N the name reads ANN.
        tapKey(115);
        tapKey('N');
        assertEquals("ANN", GameCanvas.promptText);
        Emulator.key(Emulator.fire());
        assertEquals(0, GameCanvas.vars[9]);
        // Clothes colour two steps right by the arrow's touch key, hair style one by key.
        Emulator.tap(200, 212);
        // Touching at x 200 focuses row 8; two touches on the arrow at x 223 then leave clothes
        // colour 2.
        assertEquals(8, GameCanvas.vars[3]);
        Emulator.tap(223, 212);
        Emulator.tap(223, 212);
        assertEquals(2, GameCanvas.saveData[5]);
        Emulator.tap(40, 188);
        Emulator.key('6');
        assertEquals(1, GameCanvas.saveData[2]);
        // Female parts come from 60: hair 61, clothes 65 and 70, shoes 75.
        assertEquals(61, GameCanvas.loadedParts[0]);
        assertEquals(65, GameCanvas.loadedParts[1]);
        assertEquals(70, GameCanvas.loadedParts[2]);
        assertEquals(75, GameCanvas.loadedParts[3]);
        Emulator.tap(120, 139);
        Emulator.frames(3);
        assertEquals(4, GameCanvas.gameState);
        assertEquals(1, GameCanvas.location);
        assertEquals(40, GameCanvas.saveData[36]);

        Emulator.restart();
        // restart zeroes saveData, so this value was read back from the kept RecordStore.
        assertEquals(1, GameCanvas.saveData[2164]);
        Emulator.openRow(23);
        Emulator.frames(3);
        assertEquals(4, GameCanvas.gameState);
        assertEquals("ANN", GameCanvas.promptText);
        assertEquals(2, GameCanvas.saveData[5]);
        assertEquals(1, GameCanvas.saveData[2]);
        assertEquals(61, GameCanvas.loadedParts[0]);
        // Continue (text id 23) restores the name, choices and parts, and cash is 100.
        assertEquals(100, GameCanvas.cash);
    }

    @Test
    public void anEmptyNameCannotStart() throws Exception {
        openNewGame();
        Emulator.tap(120, 139);
        assertEquals(5, GameCanvas.gameState);
        // Start with an empty name is refused and leaves vars[3] at 3.
        assertEquals(3, GameCanvas.vars[3]);
        // Keypad letters: 6 6 gives N.
        Emulator.key(Emulator.canvas().getKeyCode(GameCanvas.UP));
        Emulator.key(Emulator.canvas().getKeyCode(GameCanvas.UP));
        Emulator.key(Emulator.fire());
        Emulator.key('6');
        Emulator.key('6');
        assertEquals("N", GameCanvas.promptText);
        Emulator.key(-6);
        Emulator.key(Emulator.down());
        Emulator.key(Emulator.down());
        Emulator.key(Emulator.fire());
        Emulator.frames(3);
        assertTrue(GameCanvas.gameState == 4);
    }
}
