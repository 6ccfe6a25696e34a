import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PadTest {

    static final int RELATION = 150 + 32 * 19;

    /** A new game in the cafe, walked up to the person of type 32 (id 23). */
    static void toCy() throws Exception {
        NewGameTest.startNewGame();
        GameStateMachine.executeOpcode(8, 2, -1, -1, -1);
        Emulator.frames(3);
        ScriptTest.walkTo(150, 230);
        assertEquals(23, Sprite.focusedId);
    }

    /** Meets Cy: the pad opens. */
    static void meet() throws Exception {
        toCy();
        Emulator.key(Emulator.fire());
    }

    static void padOpen() throws Exception {
        for (int i = 0; i < 80 && GameCanvas.vars[0] != 11; i++) {
            Emulator.frames(1);
        }
        assertEquals(11, GameCanvas.vars[0]);
    }

    /** Picks a slot by its key and selects it, then waits for the pad's delay. */
    static void pick(int key) throws Exception {
        Emulator.key(key);
        Emulator.key(Emulator.fire());
        Emulator.frames(10);
    }

    /**
     * Chooses a topic of the given value from the four the pad offers; returns a liked topic's
     * answer, its own line (tableD); others are drawn at random.
     */
    static String chooseTopic(int value) throws Exception {
        pick(Emulator.up());
        pick(Emulator.up());
        assertEquals(2, GameCanvas.vars[16]);
        int k = 0;
        while (GameCanvas.choiceTypes[k] != value && GameCanvas.choiceTypes[k] != (value == 4 ? 1 : value)) {
            k++;
        }
        String answer = value == 4 ? GameCanvas.getText(GameCanvas.loadCompressedBlock(68, true), GameCanvas.choices[k])
                : null;
        // The topic by a quick touch (no frame between press and release), from another row
        // highlighted.
        if (GameCanvas.lastChoice == k) {
            Emulator.key(Emulator.up());
        }
        Button row = InputManager.regions[k];
        Emulator.canvas().pointerPressed(row.x + 3, row.y + 3);
        Emulator.canvas().pointerReleased(row.x + 3, row.y + 3);
        return answer;
    }

    /** Talks about a topic of the given value and closes the reply. */
    static void talkAbout(int value) throws Exception {
        String answer = chooseTopic(value);
        for (int i = 0; i < 80 && GameCanvas.vars[0] != 1; i++) {
            Emulator.frames(1);
        }
        assertTrue(answer == null ? GameCanvas.textLines[1] != null : answer.equals(GameCanvas.textLines[1]));
        assertEquals("Cy", GameCanvas.textLines[0]);
        // The dialogue takes input after its delay.
        Emulator.frames(GameCanvas.dialogDelay + 2);
        Emulator.key(Emulator.fire());
    }

    @Test
    public void likedTopicsRaiseTheRelationAndDislikedOnesLowerItThenTheTalkGoesBackToThePad() throws Exception {
        meet();
        padOpen();
        talkAbout(4);
        int liked = GameCanvas.saveData[RELATION];
        assertTrue(liked == 10 || liked == 5);
        padOpen();
        talkAbout(0);
        assertEquals(liked - 5, GameCanvas.saveData[RELATION]);
        // Bye leaves to the world, and a tap where the pad's select key was walks there.
        padOpen();
        Emulator.key(-7);
        assertTrue(GameCanvas.vars[0] != 11);
        BarsTest.waitForWorld();
        int y = Sprite.player.posY;
        Emulator.tap(130, 183);
        Emulator.frames(40);
        assertEquals(0, GameCanvas.vars[0]);
        assertTrue(Sprite.player.posY < y);
    }

    @Test
    public void aGiftWithoutCashIsRefused() throws Exception {
        meet();
        padOpen();
        GameCanvas.cash = 0;
        pick(Emulator.canvas().getKeyCode(GameCanvas.RIGHT));
        assertEquals(2, GameCanvas.vars[15]);
        pick(Emulator.up());
        assertEquals(1, GameCanvas.vars[16]);
        // The first gift by touch on its row.
        Emulator.tap(120, 166 - 24 + 10);
        for (int i = 0; i < 80 && GameCanvas.vars[0] != 1; i++) {
            Emulator.frames(1);
        }
        assertEquals("You cannot afford that!", GameCanvas.textLines[1]);
        assertEquals(0, GameCanvas.cash);
    }

    /** Waits out the reply and closes it. */
    static String reply() throws Exception {
        for (int i = 0; i < 80 && GameCanvas.vars[0] != 1; i++) {
            Emulator.frames(1);
        }
        String text = GameCanvas.textLines[1];
        Emulator.frames(GameCanvas.dialogDelay + 2);
        Emulator.key(Emulator.fire());
        return text;
    }

    @Test
    public void aDateAgreedIsRemindedWhenItsTimeComes() throws Exception {
        meet();
        padOpen();
        GameCanvas.saveData[RELATION] = 90;
        // Romance (down), then Ask on a date (left): first the question, then the date.
        pick(Emulator.down());
        pick(Emulator.canvas().getKeyCode(GameCanvas.LEFT));
        assertEquals("Maybe we can go out some time.", reply());
        padOpen();
        pick(Emulator.down());
        pick(Emulator.canvas().getKeyCode(GameCanvas.LEFT));
        assertEquals("It is a date! See you in an hour.", reply());
        assertEquals(1, GameCanvas.saveData[70]);
        padOpen();
        Emulator.key(-7);
        // Saved on a pause and brought back by Continue: no reminder before the time.
        BarsTest.waitForWorld();
        GloftMMN2.instance.pauseApp();
        Emulator.restart();
        Emulator.openRow(23);
        Emulator.frames(20);
        assertEquals(0, GameCanvas.vars[0]);
        GameCanvas.clockMs = GameCanvas.alarmMs - 30000;
        assertEquals("It is time for your date!", reply());
        assertEquals(0, GameCanvas.saveData[70]);
    }

    @Test
    public void aPersonRefusesWhenHygieneIsLow() throws Exception {
        toCy();
        Emulator.stat(2, 70);
        Emulator.key(Emulator.fire());
        Emulator.frames(40);
        assertEquals(1, GameCanvas.vars[0]);
        assertEquals("Phew! You need a shower first.", GameCanvas.textLines[1]);
    }

    @Test
    public void aReplyUnderTheFriendPopupShowsWhenThePopupEnds() throws Exception {
        meet();
        padOpen();
        GameCanvas.saveData[RELATION] = 25;
        GameCanvas.saveData[RELATION + 6] = 0;
        chooseTopic(4);
        boolean under = false;
        for (int i = 0; i < 300 && (GameCanvas.vars[0] != 1 || GameCanvas.vars[43] > 0); i++) {
            Emulator.frames(1);
            under |= GameCanvas.vars[0] == 1 && GameCanvas.vars[43] > 0;
        }
        Emulator.frames(3);
        assertTrue(under);
        assertEquals(1, GameCanvas.vars[0]);
        assertEquals(GameCanvas.defaultFill, Emulator.pixel(20, 330));
    }

    @Test
    public void theMenuStaysOverAPersonsRisingHearts() throws Exception {
        toCy();
        Emulator.tap(210, 385);
        assertEquals(10, GameCanvas.vars[0]);
        Sprite cy = GameCanvas.getSprite(23);
        int x = (cy.posX + GameCanvas.cameraX >> 4) + 8, y = (cy.posY + GameCanvas.cameraY >> 4) - 56;
        int before = Emulator.pixel(x, y);
        GameCanvas.vars[30] = 0;
        GameCanvas.saveData[RELATION] = 50;
        Emulator.frames(10);
        assertEquals(before, Emulator.pixel(x, y));
    }
}
