/*
 * World movement, hourly need rises and the menu strip, tested through key holds and taps on a new
 * game. Positions are in sixteenths of a pixel, so pixel values are shifted left by 4 before
 * comparing. hold presses a key for a number of frames and releases it. It then adds two frames so
 * that the motion stops before the position is read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest {

    static void hold(int code, int frames) throws Exception {
        Emulator.canvas().keyPressed(code);
        Emulator.frames(frames);
        Emulator.canvas().keyReleased(code);
        Emulator.frames(2);
    }

    @Test
    public void walkingIntoAWallStopsAtItAndTheThingInFrontIsNamed() throws Exception {
        NewGameTest.startNewGame();
        // Right of the door, down to the bottom wall.
        hold(Emulator.canvas().getKeyCode(GameCanvas.RIGHT), 8);
        int x = Sprite.player.posX;
        hold(Emulator.down(), 40);
        // 350 << 4 = 5600: the bottom wall stops the walk at y 350 without a sideways drift.
        assertEquals(350 << 4, Sprite.player.posY);
        assertEquals(x, Sprite.player.posX);
        // Up off the door's row, left, then up past the bed: never into it, and it comes into
        // focus on the way.
        hold(Emulator.up(), 10);
        hold(Emulator.canvas().getKeyCode(GameCanvas.LEFT), 26);
        int[] bed = GameCanvas.getSprite(11).box();
        boolean focused = false;
        Emulator.canvas().keyPressed(Emulator.up());
        for (int i = 0; i < 60; i++) {
            Emulator.frames(1);
            // Checked on every frame, so the player never enters the bed's box even briefly.
            assertTrue(!Sprite.insideBox(Sprite.player.posX, Sprite.player.posY, bed));
            focused |= Sprite.focusedId == 11;
        }
        Emulator.canvas().keyReleased(Emulator.up());
        assertTrue(focused);
        assertEquals(110 << 4, Sprite.player.posY);
        // A tap on the floor walks there.
        Emulator.tap(150, 250);
        Emulator.frames(30);
        // The tapped screen point minus the camera offset gives the world target in sixteenths.
        assertEquals((150 << 4) - GameCanvas.cameraX, Sprite.player.posX);
        assertEquals((250 << 4) - GameCanvas.cameraY, Sprite.player.posY);
        // A tap beyond the bed stops below it.
        ScriptTest.walkTo(60, 260);
        ScriptTest.walkTo(60, 120);
        // Tolerance 32 is two pixels either side of the stopping line below the bed.
        assertEquals(bed[3] + 32, Sprite.player.posY, 32);
    }

    @Test
    public void anHourRaisesTheNeedsAndWarns() throws Exception {
        NewGameTest.startNewGame();
        Emulator.stat(0, 69);
        // 9:59, so 30 frames cross into 10:00. Hunger goes from 69 to 71, and 70 or more brings
        // the warning.
        GameCanvas.clockMs = 9 * 3600000 + 59 * 60000;
        Emulator.frames(30);
        assertEquals(71, GameCanvas.saveData[34]);
        assertEquals(52, GameCanvas.saveData[35]);
        assertEquals(1, GameCanvas.vars[0]);
        assertEquals("You are hungry.", GameCanvas.textLines[1]);
        Emulator.key(Emulator.fire());
        assertEquals(0, GameCanvas.vars[0]);
    }

    @Test
    public void theMenuStripOpensTheMenuAndMainMenuSaves() throws Exception {
        NewGameTest.startNewGame();
        // A marker value, so that reading 77 after the restart shows that the save happened.
        GameCanvas.cash = 77;
        Emulator.tap(210, 385);
        assertEquals(10, GameCanvas.vars[0]);
        // Main menu, then No keeps the game, Yes leaves with a save.
        Emulator.tap(120, 133 + 7 + 29 * 5 + 14);
        assertEquals(15, GameCanvas.vars[0]);
        // Fire on the default answer goes back to the menu (state 10), so the default is No.
        Emulator.key(Emulator.fire());
        assertEquals(10, GameCanvas.vars[0]);
        Emulator.key(Emulator.up());
        Emulator.key(Emulator.fire());
        Emulator.key(Emulator.up());
        Emulator.key(Emulator.fire());
        assertEquals(3, GameCanvas.gameState);
        Emulator.restart();
        // Continue loads the save that was written when leaving.
        Emulator.openRow(23);
        Emulator.frames(3);
        assertEquals(77, GameCanvas.cash);
    }
}
