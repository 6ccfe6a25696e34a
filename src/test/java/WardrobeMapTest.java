import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WardrobeMapTest {

    static void openWardrobeFromTheMenu() throws Exception {
        Emulator.tap(210, 385);
        assertEquals(10, GameCanvas.vars[0]);
        Emulator.tap(120, 133 + 7 + 29 * 2 + 14);
        assertEquals(6, GameCanvas.gameState);
    }

    @Test
    public void aColourKeptByConfirmingStaysAndBackUndoesAChange() throws Exception {
        NewGameTest.startNewGame();
        openWardrobeFromTheMenu();
        // The clothes row by touch, its right arrow twice, then the bar to keep it.
        Emulator.tap(60, 180);
        assertEquals(1, GameCanvas.wardrobeTab);
        Emulator.tap(216 + 2, 181);
        Emulator.tap(216 + 2, 181);
        assertEquals(2, GameCanvas.saveData[5]);
        Emulator.key(Emulator.up());
        Emulator.key(Emulator.fire());
        assertEquals(4, GameCanvas.gameState);
        assertEquals(2, GameCanvas.saveData[5]);
        assertEquals(2, Sprite.player.props[5]);
        // The shoes changed, then Back: the kept outfit comes back.
        openWardrobeFromTheMenu();
        Emulator.key(Emulator.down());
        Emulator.key(Emulator.down());
        Emulator.key(Emulator.canvas().getKeyCode(GameCanvas.LEFT));
        assertEquals(7, GameCanvas.saveData[7]);
        Emulator.key(-7);
        assertEquals(4, GameCanvas.gameState);
        assertEquals(0, GameCanvas.saveData[7]);
        assertEquals(2, GameCanvas.saveData[5]);
        assertEquals(0, Sprite.player.props[7]);
    }

    @Test
    public void theMapSkipsLockedRegionsAndTravels() throws Exception {
        NewGameTest.startNewGame();
        // The map from the menu strip's Map row.
        Emulator.tap(210, 385);
        Emulator.tap(120, 133 + 7 + 29 + 14);
        assertEquals(7, GameCanvas.gameState);
        assertEquals(0, GameCanvas.playerState[7]);
        Emulator.key(Emulator.canvas().getKeyCode(GameCanvas.RIGHT));
        assertEquals(1, GameCanvas.playerState[7]);
        Emulator.key(Emulator.down());
        assertEquals(2, GameCanvas.playerState[7]);
        // Below the park lies a locked region: the selection goes on to the apartment.
        Emulator.key(Emulator.down());
        assertEquals(0, GameCanvas.playerState[7]);
        // A touch on a locked region does nothing; one on the park travels there.
        Emulator.tap(12 + 30, 80 + 2 * 90 + 30);
        assertEquals(7, GameCanvas.gameState);
        assertEquals(0, GameCanvas.playerState[7]);
        // Back by touch, and the map again by the right soft key.
        Emulator.tap(210, 388);
        assertEquals(4, GameCanvas.gameState);
        Emulator.key(-7);
        assertEquals(7, GameCanvas.gameState);
        Emulator.tap(12 + 2 * 76 + 30, 80 + 90 + 30);
        Emulator.frames(3);
        assertEquals(4, GameCanvas.gameState);
        assertEquals(98, GameCanvas.location);
    }
}
