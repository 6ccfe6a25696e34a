import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once in MicroEmulator without a window and drives it as a player would.
 */
final class Emulator {

    static GameCanvas canvas() throws Exception {
        if (GloftMMN2.gameCanvas == null) {
            if (GloftMMN2.instance == null) {
                System.setProperty("java.awt.headless", "true");
                Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240",
                        "400", "GloftMMN2" });
            } else {
                GloftMMN2.instance.startApp();
            }
            long end = System.currentTimeMillis() + 20000;
            while ((GloftMMN2.gameCanvas == null || GameCanvas.gameState != 3) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            frames(3);
        }
        return GloftMMN2.gameCanvas;
    }

    /**
     * Ends the MIDlet and starts it again with the game's memory as a fresh process has it; only
     * the RecordStore is kept.
     */
    static void restart() throws Exception {
        GloftMMN2.instance.destroyApp(true);
        GameCanvas.saveData = new byte[GameCanvas.saveData.length];
        GameCanvas.soundEnabled = true;
        GameCanvas.showHint = false;
        GameCanvas.promptText = "";
        GameCanvas.alarmMs = GameCanvas.alarmDays = 0;
        canvas();
    }

    /** A first start: no saved game and no options kept. */
    static void fresh() throws Exception {
        canvas();
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("save");
        } catch (Exception e) {
        }
        restart();
    }

    /** Opens the main menu row that shows text id by touch. */
    static void openRow(int text) throws Exception {
        canvas();
        if (GameCanvas.gameState != 3 || GameCanvas.playerState[0] != 0) {
            restart();
        }
        int[] rows = GameCanvas.mainMenuRows();
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] == text) {
                tap(120, 200 - (rows.length * 29 >> 1) + 20 + 7 + 14 + 29 * i);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Sets (or with null removes) a property of the MIDlet's JAD in the running emulator. */
    static void property(String name, String value) throws Exception {
        java.lang.reflect.Field f = org.microemu.app.Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        java.util.jar.Attributes a = ((java.util.jar.Manifest) f.get(org.microemu.MIDletBridge.getMicroEmulator()))
                .getMainAttributes();
        if (value == null) {
            a.remove(new java.util.jar.Attributes.Name(name));
        } else {
            a.putValue(name, value);
        }
    }

    /** Sets stat i (saveData[34 + i]) as already shown, so no bar slides in for it. */
    static void stat(int i, int value) {
        GameCanvas.saveData[34 + i] = (byte) value;
        GameCanvas.vars[18 + i] = value;
    }

    /** Waits until the game has run n more frames. */
    static void frames(int n) throws InterruptedException {
        int target = GameCanvas.frameCounter + n;
        long end = System.currentTimeMillis() + 5000 + n * 100;
        while (GameCanvas.frameCounter < target && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    static void key(int code) throws Exception {
        canvas().keyPressed(code);
        canvas().keyReleased(code);
        frames(2);
    }

    static void tap(int x, int y) throws Exception {
        canvas().pointerPressed(x, y);
        frames(1);
        canvas().pointerReleased(x, y);
        frames(2);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        synchronized (GameCanvas.lock) { // not in the middle of a frame's drawing
            GameCanvas.screenImage.getRGB(rgb, 0, 1, x, y, 1, 1);
        }
        return rgb[0] & 0xFFFFFF;
    }

    static int down() throws Exception {
        return canvas().getKeyCode(GameCanvas.DOWN);
    }

    static int up() throws Exception {
        return canvas().getKeyCode(GameCanvas.UP);
    }

    static int fire() throws Exception {
        return canvas().getKeyCode(GameCanvas.FIRE);
    }
}
