/*
 * Draws the rows of an options screen and the game world, keeps a 24-hour game clock, and updates
 * sprites and NPC reactions, all as static methods over shared fields of GameCanvas and Sprite.
 * The row draws take their highlight from one cursor, vars[3], and drawMenuItems consumes its
 * pending-redraw markers once it has drawn them. advanceClock applies hourly stat gains and, every
 * five game minutes, calls runEvent, which finds script blocks in eventTable and passes each
 * record to GameStateMachine.executeOpcode through runRecords. updateEntities moves the player
 * from held keys, starts interactions (walking up to an NPC through beginWalkTo), steps the NPC
 * state machines and fires trigger zones. chooseReaction picks the partner NPC's animation, sound
 * and reply from stats and saved flags, and the NPC's state 1 countdown in updateEntities later
 * shows that reply through splitTextLines and changeMenuState.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Menu rows, world drawing, the game clock, sprite updates and NPC reactions.
 */
public final class GameScreen {

    // Prompt row: its label and the current prompt text, highlighted while selected
    public static void drawPromptBar() {
        // textFont is shared by every row, so each draw method sets the alignment itself instead
        // of relying on whichever row was drawn last.
        GameCanvas.textFont.align = 1;
        // vars[3] is the row cursor for all these draws: 0 highlights the toggle row, 1 this row,
        // 2 the counter, 3 the single-label bar outside dialogMode, and 4 to 10 the colour rows,
        // so one cursor value lights one row at a time.
        if (GameCanvas.vars[3] == 1) {
            GameCanvas.screenGraphics.setColor(0xF8BC00);
        } else {
            GameCanvas.screenGraphics.setColor(0xEAE8EA);
        }
        // The background is 224 px wide from x 8 with 9 px corner arcs; the label goes at x 31 and
        // the value at x 99, both at y 84, on top of it.
        GameCanvas.screenGraphics.fillRoundRect(8, 78, 224, 20, 9, 9);
        GameCanvas.textFont.drawString(GameCanvas.screenGraphics, GameCanvas.getText(GameCanvas.textBank, 160), 31, 84, 4);
        // vars[11] grows by the frame time on every call, whatever is shown. It is reset only
        // below, once it passes 1000 ms while vars[9] is 1 and no promptText is set. Example: with
        // 50 ms frames it reaches 1050 on the twenty-first call and is then zeroed.
        GameCanvas.vars[11] += GameCanvas.frameDeltaMs;
        // A non-empty promptText is shown in place of promptSuffix.
        if (GameCanvas.promptText != "") {
            GameCanvas.textFont.drawString(GameCanvas.screenGraphics, GameCanvas.promptText, 99, 84, 4);
        } else {
            // Both branches draw promptSuffix at the same place; vars[9] only decides whether the
            // timer in vars[11] is wrapped.
            if (GameCanvas.vars[9] == 1) {
                GameCanvas.textFont.drawString(GameCanvas.screenGraphics, GameCanvas.promptSuffix, 99, 84, 4);
                if (GameCanvas.vars[11] > 1000) {
                    GameCanvas.vars[11] = 0;
                }
            } else {
                GameCanvas.textFont.drawString(GameCanvas.screenGraphics, GameCanvas.promptSuffix, 99, 84, 4);
            }
        }
    }

    // Toggle row: the on/off option with its state label and icon
    public static void drawToggleRow() {
        GameCanvas.textFont.align = 1;
        // This row takes the highlight colour when the shared cursor vars[3] is 0.
        if (GameCanvas.vars[3] == 0) {
            GameCanvas.screenGraphics.setColor(0xF8BC00);
        } else {
            GameCanvas.screenGraphics.setColor(0xEAE8EA);
        }
        // The toggle row sits at y 58 and is 18 px tall, just above the prompt row at y 78.
        GameCanvas.screenGraphics.fillRoundRect(8, 58, 224, 18, 9, 9);
        GameCanvas.textFont.drawString(GameCanvas.screenGraphics, GameCanvas.getText(GameCanvas.textBank, 159), 31, 63, 4);
        // saveData[0] picks both the text (label 20 or 21) and the icon frame (128 or 127) drawn
        // at (190, 69); chooseReaction reads the same byte as playerSex.
        if (GameCanvas.saveData[0] == 0) {
            GameCanvas.textFont.drawString(GameCanvas.screenGraphics, GameCanvas.getText(GameCanvas.labelText, 20), 99, 63, 4);
            GameCanvas.iconFont.drawFrame(GameCanvas.screenGraphics, 128, 190, 69, 0, 0, 0);
        } else {
            GameCanvas.textFont.drawString(GameCanvas.screenGraphics, GameCanvas.getText(GameCanvas.labelText, 21), 99, 63, 4);
            GameCanvas.iconFont.drawFrame(GameCanvas.screenGraphics, 127, 190, 69, 0, 0, 0);
        }
    }

    // Single-label row; dialogMode decides which cursor controls the highlight
    public static void drawSelectionBar(boolean dialogMode) {
        int isActive;
        if (dialogMode) {
            // In dialogMode the highlight follows wardrobeTab being 0; otherwise it follows the
            // shared row cursor being 3.
            isActive = (GameCanvas.wardrobeTab == 0) ? 1 : 0;
        } else {
            isActive = (GameCanvas.vars[3] == 3) ? 1 : 0;
        }
        // The row centre is 135 minus 22 in dialogMode or minus 3 otherwise, plus 7 when
        // menuShifted. Example: dialogMode with menuShifted gives 120, so the bar starts at y 110,
        // is 19 px tall, and the label sits at y 117.
        int y = 135 - (dialogMode ? 22 : 3) + ((GameCanvas.menuShifted) ? 7 : 0);
        GameCanvas.textFont.align = 1;
        if (isActive != 0) {
            GameCanvas.screenGraphics.setColor(0xF8BC00);
        } else {
            GameCanvas.screenGraphics.setColor(0xEAE8EA);
        }
        GameCanvas.screenGraphics.fillRoundRect(8, y - 10, 224, 19, 9, 9);
        GameCanvas.textFont.drawString(GameCanvas.screenGraphics, GameCanvas.getText(GameCanvas.textBank, 162), 120, y - 3, 1);
    }

    // Colour option rows: all of them on a full redraw, otherwise only the changed row
    public static void drawMenuItems() {
        int hi;

        // hi is the highlighted colour row, 0 to 3, taken from the cursor: 4 selects row 0 and
        // each later pair shares a row, so 5 and 6 give 1, 7 and 8 give 2, and 9 and 10 give 3.
        // Any other cursor value gives -1, and no row is highlighted.
        switch (GameCanvas.vars[3]) {
            case 4:
                hi = 0;
                break;

            case 5:
            case 6:
                hi = 1;
                break;

            case 7:
            case 8:
                hi = 2;
                break;

            case 9:
            case 10:
                hi = 3;
                break;

            default:
                hi = -1;
                break;
        }

        // The full redraw below draws labels 0 to 3; the single-row path indexes this same array
        // by pendingSlot.
        String[] labels = {
            GameCanvas.getText(GameCanvas.textBank, 163),
            GameCanvas.getText(GameCanvas.textBank, 164),
            GameCanvas.getText(GameCanvas.textBank, 165),
            GameCanvas.getText(GameCanvas.textBank, 134),
            GameCanvas.getText(GameCanvas.textBank, 135)
        };

        GameCanvas.textFont.align = 1;
        // A full redraw happens when a general redraw was requested or either pending flag is 1;
        // otherwise only the row named by pendingSlot, if any, is drawn.
        if (GameCanvas.redrawRequested || GameCanvas.pendingA == 1 || GameCanvas.pendingB == 1) {
            // paletteBand[0] packs the area to clear as four bytes: x in the top byte, then y,
            // width and height. Example: 0x0896E064 gives x 8, y 150, width 224, height 100. The
            // >> 24 is a signed shift, so a top byte of 0x80 or more yields a negative x.
            int fx = GameCanvas.paletteBand[0] >> 24;
            int fy = (GameCanvas.paletteBand[0] & 16711680) >> 16;
            int fw = (GameCanvas.paletteBand[0] & 65280) >> 8;
            int fh = GameCanvas.paletteBand[0] & 255;
            GameCanvas.screenGraphics.setColor(0xEAE8EA);
            GameCanvas.screenGraphics.fillRect(fx, fy, fw, fh);
            // The highlight is filled after the clear and before the labels and swatches, so they
            // draw over it; row r's highlight starts at y 154 + 24r.
            if (hi >= 0) {
                GameCanvas.screenGraphics.setColor(0xF8BC00);
                GameCanvas.screenGraphics.fillRoundRect(8, 154 + hi * 24, 224, 22, 9, 9);
            }
            // Row 0 takes its swatch colour from column 0 of primaryColors and rows 1 to 3 from
            // column 1 of secondaryColors, each indexed by that row's colorChoices entry and cut
            // to 24 bits. Example: row 2 puts its label at y 210 and its 27 by 14 swatch at (186,
            // 208).
            for (int i = 0; i < 4; i++) {
                int colour;
                if (i == 0) {
                    colour = GameCanvas.primaryColors[GameCanvas.colorChoices[0]][0] & 0xFFFFFF;
                } else {
                    colour = GameCanvas.secondaryColors[GameCanvas.colorChoices[i]][1] & 0xFFFFFF;
                }
                GameCanvas.textFont.drawString(GameCanvas.screenGraphics, labels[i], 14, 164 + i * 24 - 2, 20);
                ScreenRenderer.drawRectRowTab(GameCanvas.screenGraphics, 186, 160 + i * 24, 27, 14, colour);
            }
        }
        // The single-row path repaints the highlight bar when some row is highlighted, then the
        // swatch and label of pendingSlot, with the same colour rules as the full redraw.
        if (GameCanvas.pendingSlot != -1) {
            if (hi >= 0) {
                GameCanvas.screenGraphics.setColor(0xF8BC00);
                GameCanvas.screenGraphics.fillRoundRect(8, 154 + hi * 24, 224, 22, 9, 9);
            }
            int colour;
            if (GameCanvas.pendingSlot == 0) {
                colour = GameCanvas.primaryColors[GameCanvas.colorChoices[GameCanvas.pendingSlot]][0] & 0xFFFFFF;
            } else {
                colour = GameCanvas.secondaryColors[GameCanvas.colorChoices[GameCanvas.pendingSlot]][1] & 0xFFFFFF;
            }
            ScreenRenderer.drawRectRowTab(GameCanvas.screenGraphics, 186, 160 + GameCanvas.pendingSlot * 24, 27, 14, colour);
            GameCanvas.textFont.drawString(GameCanvas.screenGraphics, labels[GameCanvas.pendingSlot], 14, 164 + GameCanvas.pendingSlot * 24 - 2, 20);
        }
        // pendingSlot, pendingB and pendingA are consumed here, so each request is drawn once;
        // redrawRequested is not changed by this method.
        GameCanvas.pendingSlot = -1;
        GameCanvas.pendingB = 0;
        GameCanvas.pendingA = 0;
    }

    // Repaints the panel for the page in vars[15] and stores its cursor position
    public static void refreshPanel() {
        GameCanvas.clearSaveData();
        // The page and the half come from one counter: vars[15] >> 1 is the page and its low bit
        // the half. Example: vars[15] = 5 shows page 2, pageHalf 1.
        GameCanvas.panelRenderer.setPage(GameCanvas.vars[15] >> 1);
        GameCanvas.panelRenderer.pageHalf = GameCanvas.vars[15] % 2;
        GameCanvas.panelRenderer.paint(GameCanvas.screenGraphics);
        // Row and column are read back after paint, so vars[14] and vars[13] hold the position the
        // paint left in the renderer.
        GameCanvas.vars[14] = GameCanvas.panelRenderer.row;
        GameCanvas.vars[13] = GameCanvas.panelRenderer.column;
    }

    // Counter row; a value of 0 is shown as 8
    public static void drawCounter() {
        GameCanvas.textFont.align = 1;
        // Highlighted when the shared cursor vars[3] is 2.
        if (GameCanvas.vars[3] == 2) {
            GameCanvas.screenGraphics.setColor(0xF8BC00);
        } else {
            GameCanvas.screenGraphics.setColor(0xEAE8EA);
        }
        GameCanvas.screenGraphics.fillRoundRect(8, 107, 224, 18, 9, 9);
        int count = GameCanvas.counterValue;
        // A stored 0 is displayed as 8 and any other value as stored; counterValue itself is not
        // changed.
        if (GameCanvas.counterValue == 0) {
            count = 8;
        }
        // The value is drawn at x 125 and label 161 at x 60, both at y 112 inside the 18 px row
        // that starts at y 107.
        GameCanvas.textFont.drawString(GameCanvas.screenGraphics, "" + count, 125, 112, 1);
        GameCanvas.textFont.drawString(GameCanvas.screenGraphics, GameCanvas.getText(GameCanvas.textBank, 161), 60, 112, 1);
    }

    // Animated left/right arrows beside the selected option row
    public static void drawSlotFrames() {
        // frameCounter % 4 picks one of four offsets, so the arrows step through a four-frame
        // cycle; the left arrow moves left and the right arrow moves right by the same offset.
        int frame = GameCanvas.arrowOffsets[GameCanvas.frameCounter % 4];
        // Cursor values below 4 are not colour rows; no arrows are drawn, and key states 4 and 6
        // are reset instead.
        if (GameCanvas.vars[3] >= 4) {
            GameCanvas.screenGraphics.setColor(0xF8BC00);
            int parity;
            // Odd cursors put the arrows around the left option (x 79 and 158), even cursors
            // around the right option (x 170 and 217). Both use rowPositions[vars[3] + parity], so
            // 5 and 6 both read rowPositions[6] and share a row, matching the row pairing in
            // drawMenuItems.
            if ((parity = GameCanvas.vars[3] % 2) == 1) {
                // Each arrow gets a 14 by 10 backing box 18 px above the row position, outlined
                // and filled in the current colour before the arrow is drawn 14 px above it.
                GameCanvas.screenGraphics.drawRect(79, GameCanvas.rowPositions[GameCanvas.vars[3] + parity] - 18, 14, 10);
                GameCanvas.screenGraphics.fillRect(79, GameCanvas.rowPositions[GameCanvas.vars[3] + parity] - 18, 14, 10);
                GameCanvas.screenGraphics.drawRect(158, GameCanvas.rowPositions[GameCanvas.vars[3] + parity] - 18, 14, 10);
                GameCanvas.screenGraphics.fillRect(158, GameCanvas.rowPositions[GameCanvas.vars[3] + parity] - 18, 14, 10);
                ScreenRenderer.drawSelectionArrow(GameCanvas.screenGraphics, 87 - frame, GameCanvas.rowPositions[GameCanvas.vars[3] + parity] - 14, 12, 3, 4, 0x405468);
                ScreenRenderer.drawSelectionArrow(GameCanvas.screenGraphics, 164 + frame, GameCanvas.rowPositions[GameCanvas.vars[3] + parity] - 14, 12, 1, 4, 0x405468);
            } else {
                GameCanvas.screenGraphics.drawRect(170, GameCanvas.rowPositions[GameCanvas.vars[3] + parity] - 18, 14, 10);
                GameCanvas.screenGraphics.fillRect(170, GameCanvas.rowPositions[GameCanvas.vars[3] + parity] - 18, 14, 10);
                GameCanvas.screenGraphics.drawRect(217, GameCanvas.rowPositions[GameCanvas.vars[3] + parity] - 18, 14, 10);
                GameCanvas.screenGraphics.fillRect(217, GameCanvas.rowPositions[GameCanvas.vars[3] + parity] - 18, 14, 10);
                ScreenRenderer.drawSelectionArrow(GameCanvas.screenGraphics, 179 - frame, GameCanvas.rowPositions[GameCanvas.vars[3] + parity] - 14, 12, 3, 4, 0x405468);
                ScreenRenderer.drawSelectionArrow(GameCanvas.screenGraphics, 221 + frame, GameCanvas.rowPositions[GameCanvas.vars[3] + parity] - 14, 12, 1, 4, 0x405468);
            }
        } else {
            InputManager.resetKey(4);
            InputManager.resetKey(6);
        }
    }

    // Formats clockMs as a 12-hour time such as "9:05am"
    public static String formatClockTime() {
        StringBuffer time = new StringBuffer();
        // Works on a copy of clockMs; the clock itself is not changed.
        int remainder = GameCanvas.clockMs;
        int pm = 0;

        // Only values strictly above 24 hours are reduced, matching the wrap in advanceClock; a
        // value of exactly 24 hours stays and reads as 12:00pm.
        if (remainder > 24 * 60 * 60 * 1000) {
            remainder -= 24 * 60 * 60 * 1000;
        }
        // From noon on, the pm flag is set and 12 hours removed. Example: 13:05 is 47,100,000 ms;
        // less 43,200,000 leaves 3,900,000, that is 1 hour 5 minutes, shown as 1:05pm.
        if (remainder >= 12 * 60 * 60 * 1000) {
            pm = 1;
            remainder -= 12 * 60 * 60 * 1000;
        }

        int hours = remainder / (60 * 60 * 1000);
        remainder -= hours * 60 * 60 * 1000;
        // Hour 0 is shown as 12, so midnight reads 12:00am and noon 12:00pm.
        if (hours == 0) {
            hours = 12;
        }
        // Seconds are dropped by the integer division, so 8:55:59 still shows 8:55.
        int minutes = remainder / (60 * 1000);

        time.append("").append(hours).append(":");
        // Minutes are zero-padded to two digits, as in 9:05am; hours are not padded.
        if (minutes < 10) {
            time.append("0");
        }
        time.append(minutes);
        if (pm == 0) {
            time.append("am");
        } else {
            time.append("pm");
        }
        return time.toString();
    }

    // Advances the game clock by deltaMs and applies the stat changes for each hour passed
    public static void advanceClock(int deltaMs) {
        // The add and the wrap test happen in one expression. The day counter moves with each
        // wrap, and at most one day is removed per call.
        if ((GameCanvas.clockMs += deltaMs) > 24 * 60 * 60 * 1000) {
            GameCanvas.clockMs -= 24 * 60 * 60 * 1000;
            GameCanvas.clockDays++;
            // On a day rollover saveData[2051] steps back from 2 to 1 and from 4 to 3; any other
            // value is kept.
            if (GameCanvas.saveData[2051] == 2) {
                GameCanvas.saveData[2051] = 1;
            }
            if (GameCanvas.saveData[2051] == 4) {
                GameCanvas.saveData[2051] = 3;
            }
        }
        // A negative delta can take the clock below zero; it then borrows one day.
        if (GameCanvas.clockMs < 0) {
            GameCanvas.clockMs += 24 * 60 * 60 * 1000;
            GameCanvas.clockDays--;
        }
        // Hourly stat changes run only while saveData[2160] is positive and the screen state in
        // vars[0] is not 9.
        if (GameCanvas.saveData[2160] > 0 && GameCanvas.vars[0] != 9) {
            int hoursPassed = 0;
            // hourMarked latches the top-of-hour minute, so many small steps landing in minute 0
            // count one hour rather than one per frame; it is released once the minute reaches 1
            // or more.
            if (((GameCanvas.clockMs % (60 * 60 * 1000)) / (60 * 1000)) == 0 && GameCanvas.hourMarked == 0) {
                hoursPassed++;
                GameCanvas.hourMarked = 1;
            } else if (GameCanvas.hourMarked == 1 && ((GameCanvas.clockMs % (60 * 60 * 1000)) / (60 * 1000)) >= 1) {
                GameCanvas.hourMarked = 0;
            }
            // Second route to an hour: the minute before the step plus the whole minutes in the
            // step. Example: at 10:55 a step of 11 minutes gives 55 + 11 = 66, over 60, so one
            // hour counts although the new minute, 6, is not 0. A sum of exactly 60 lands on
            // minute 0 and is left to the latch above.
            int minutes = ((GameCanvas.clockMs - deltaMs) % (60 * 60 * 1000)) / (60 * 1000)
                    + deltaMs % (60 * 60 * 1000) / (60 * 1000);
            if (minutes > 60) {
                hoursPassed++;
            }
            if (hoursPassed > 0) {
                if (hoursPassed > 60) {
                    hoursPassed = 60;
                }
                // Every stat from 34 to 37 rises by two per hour; the extra hour for 36 and for 35
                // depends on 37 and 34 as they were before this update. Example: one hour with
                // saveData[37] at 70 adds 3 to stat 36 and 2 to the others.
                int gain35 = hoursPassed << 1;
                int gain34 = hoursPassed << 1;
                int gain36 = hoursPassed << 1;
                int gain37 = hoursPassed << 1;
                if (GameCanvas.saveData[37] >= 70) {
                    gain36 += hoursPassed;
                }
                if (GameCanvas.saveData[34] >= 70) {
                    gain35 += hoursPassed;
                }
                // The sums are cast back to byte, so a value passing 127 wraps negative; the loop
                // below then maps values above 100 and wrapped ones to 100.
                GameCanvas.saveData[35] = (byte) (GameCanvas.saveData[35] + gain35);
                GameCanvas.saveData[34] = (byte) (GameCanvas.saveData[34] + gain34);
                GameCanvas.saveData[36] = (byte) (GameCanvas.saveData[36] + gain36);
                GameCanvas.saveData[37] = (byte) (GameCanvas.saveData[37] + gain37);
                for (int i = 0; i < 4; i++) {
                    if (GameCanvas.saveData[34 + i] > 100) {
                        GameCanvas.saveData[34 + i] = 100;
                    } else if (GameCanvas.saveData[34 + i] < 0) {
                        // a byte wrapped past 127 counts as full
                        GameCanvas.saveData[34 + i] = 100;
                    }
                    // Only vars[18..21] are synced here, while statsChanged compares all twelve
                    // stats against vars[18..29].
                    GameCanvas.vars[18 + i] = GameCanvas.saveData[34 + i];
                }
                // pendingText is rebuilt on each counted hour. The loop keeps the last stat from
                // 34 to 37 that is 70 or more, so with 35 and 37 both at 70 the text for index 3
                // wins; if none qualifies it stays empty.
                GameCanvas.pendingText = "";
                for (int i = 0; i < 4; i++) {
                    if (GameCanvas.saveData[34 + i] >= 70) {
                        GameCanvas.pendingText = GameCanvas.getText(GameCanvas.statusTexts, i);
                    }
                }
                // The four statCounters are zeroed after each counted hour.
                GameCanvas.statCounters[0] = 0;
                GameCanvas.statCounters[1] = 0;
                GameCanvas.statCounters[2] = 0;
                GameCanvas.statCounters[3] = 0;
            }
        }
        // every five game minutes the timed events fire
        if (GameCanvas.vars[31] != GameCanvas.clockMs / 300000) {
            // vars[31] holds the last five-minute bucket, clockMs / 300000 (0 to 288); a change in
            // either direction fires event 0 once, even when a big step skips several buckets.
            GameCanvas.vars[31] = GameCanvas.clockMs / 300000;
            runEvent(0);
        }
    }


    // Steps the clock toward targetMs/targetDays while a sync is in progress
    public static void syncClockToTarget() {
        // Both times are flattened to milliseconds from day 0 before comparing; the sign of the
        // gap is dropped, and the steps below add time.
        int diff = (GameCanvas.targetMs + GameCanvas.targetDays * (24 * 60 * 60 * 1000)) - (GameCanvas.clockMs + GameCanvas.clockDays * (24 * 60 * 60 * 1000));
        diff = Math.abs(diff);
        // Each call makes one step, so the sync takes several calls while clockSyncing stays true.
        if (GameCanvas.clockSyncing) {
            // Example: a 25-minute gap goes 11, 11, 1, 1, and on the fifth call the remaining
            // minute is not above one minute, so the clock is set to the target and syncing stops.
            // Each step goes through advanceClock, so hourly stat changes and timed events fire on
            // the way.
            if (diff > 11 * 60 * 1000) {
                advanceClock(11 * 60 * 1000);
            } else if (diff > 1 * 60 * 1000) {
                advanceClock(1 * 60 * 1000);
            } else {
                // The final snap writes clockMs and clockDays directly, so the last part of the
                // gap does not pass through advanceClock.
                GameCanvas.clockMs = GameCanvas.targetMs;
                GameCanvas.clockDays = GameCanvas.targetDays;
                GameCanvas.clockSyncing = false;
            }
        }
    }

    // Sets the alarm time to now plus offsetMs, and the alarm end six hours after that
    public static void computeClockOffset(int offsetMs) {
        // saveData[70] and [2118] are set to 1 whenever an alarm is set; response 11 in
        // chooseReaction tests [2118].
        GameCanvas.saveData[70] = 1;
        GameCanvas.saveData[2118] = 1;
        int delta = offsetMs;
        // The alarm starts from the current clock with the same single-wrap rules as advanceClock.
        // Example: at 23:30 an offset of one hour gives 24:30, which wraps to 0:30 of the next
        // day.
        GameCanvas.alarmMs = GameCanvas.clockMs;
        GameCanvas.alarmDays = GameCanvas.clockDays;
        if ((GameCanvas.alarmMs += delta) > 24 * 60 * 60 * 1000) {
            GameCanvas.alarmMs -= 24 * 60 * 60 * 1000;
            GameCanvas.alarmDays++;
        }
        if (GameCanvas.alarmMs < 0) {
            GameCanvas.alarmMs += 24 * 60 * 60 * 1000;
            GameCanvas.alarmDays--;
        }
        // The end is six hours after the alarm. Example: an alarm at 22:00 on day 3 ends at 4:00
        // on day 4.
        delta = 6 * 60 * 60 * 1000;
        GameCanvas.alarmEndMs = GameCanvas.alarmMs;
        GameCanvas.alarmEndDays = GameCanvas.alarmDays;
        if ((GameCanvas.alarmEndMs += delta) > 24 * 60 * 60 * 1000) {
            GameCanvas.alarmEndMs -= 24 * 60 * 60 * 1000;
            GameCanvas.alarmEndDays++;
        }
        if (GameCanvas.alarmEndMs < 0) {
            GameCanvas.alarmEndMs += 24 * 60 * 60 * 1000;
            GameCanvas.alarmEndDays--;
        }
    }

    // Runs the current slot's script unless the slot is still cooling down
    public static void checkCooldown() {
        // A null cooldownTimes turns off the whole check, including the script run.
        if (GameCanvas.cooldownTimes != null) {
            // The clock with its days, so a wait may pass midnight.
            long now = GameCanvas.clockDays * 24 * 60 * 60 * 1000L + GameCanvas.clockMs;
            // The script runs when any of these holds: the slot has no duration, it has never run
            // (-1), it last ran for another key, or duration plus cooldown, in game minutes, has
            // passed. Example: raw fields 2 and 3 give duration 10 and cooldown 15, so 25 minutes
            // (1,500,000 ms) must pass before the same key runs it again.
            if (Sprite.slotDuration <= 0 || GameCanvas.cooldownTimes[Sprite.slotIndex] == -1L || GameCanvas.cooldownKeys[Sprite.slotIndex] != Sprite.activeKey || now - GameCanvas.cooldownTimes[Sprite.slotIndex] >= (Sprite.slotDuration + Sprite.slotCooldown) * 60 * 1000) {
                GameStateMachine.executeOpcode(161, Sprite.slotScript, -1, -1, -1);
                // The key and time are stored only when the script runs, so a blocked attempt does
                // not restart the wait.
                GameCanvas.cooldownKeys[Sprite.slotIndex] = Sprite.activeKey;
                GameCanvas.cooldownTimes[Sprite.slotIndex] = now;
            }
        }
    }

    // Reads the settings of a timed slot (16 bytes per slot) from slotData
    public static void loadSlotData(int slot) {
        // Each slot is 16 bytes of big-endian unsigned 16-bit words; this reads the words at byte
        // offsets 2, 4, 8, 10, 12 and 14. Example: slot 3 starts at byte 48, so its script id is
        // bytes 56 and 57.
        Sprite.slotIndex = slot;
        Sprite.slotAnim = (GameCanvas.slotData[(slot << 4) + 10] & 0xFF) << 8 | GameCanvas.slotData[(slot << 4) + 10 + 1] & 0xFF;
        Sprite.slotRepeats = (GameCanvas.slotData[(slot << 4) + 14] & 0xFF) << 8 | GameCanvas.slotData[(slot << 4) + 14 + 1] & 0xFF;
        Sprite.slotScript = (GameCanvas.slotData[(slot << 4) + 8] & 0xFF) << 8 | GameCanvas.slotData[(slot << 4) + 8 + 1] & 0xFF;
        Sprite.slotValue = (GameCanvas.slotData[(slot << 4) + 12] & 0xFF) << 8 | GameCanvas.slotData[(slot << 4) + 12 + 1] & 0xFF;
        // Duration and cooldown are stored in units of five and scaled here; checkCooldown treats
        // the scaled values as game minutes.
        Sprite.slotDuration = ((GameCanvas.slotData[(slot << 4) + 4] & 0xFF) << 8 | GameCanvas.slotData[(slot << 4) + 4 + 1] & 0xFF) * 5;
        Sprite.slotCooldown = ((GameCanvas.slotData[(slot << 4) + 2] & 0xFF) << 8 | GameCanvas.slotData[(slot << 4) + 2 + 1] & 0xFF) * 5;
    }

    // Opens a dialogue with the pending text, or clears the text
    public static void processPendingText() {
        // A nonzero pendingSound is the only test: the text is shown whatever it holds, and when
        // pendingSound is 0 the text is discarded instead.
        if (GameCanvas.pendingSound != 0) {
            splitTextLines(GameCanvas.pendingText);
            GameCanvas.vars[6] = -5;
            GameCanvas.vars[7] = 0;
            changeMenuState(1);
        } else {
            GameCanvas.pendingText = "";
        }
    }

    // Gradient panel from i1 to i2 whose lines widen downward, with a rounded base in i2
    static void drawGradientPanel(Graphics graphics, int i1, int i2, int x, int y, int width, int height, int radius, int style) {
        // One horizontal line per pixel row, coloured by blendColor from the row's position within
        // height and inset by ofX on both sides.
        for (int i = 0; i < height; i++) {
            // The inset falls from 16 at the top toward 0 at the bottom; the percentage is
            // computed first and then scaled by 16, truncating each time. Example: height 32 gives
            // 16 at row 0, 8 at row 16 and 1 at row 31.
            int ofX = (16 - ((100 * i / height << 4) / 100));
            graphics.setColor(ScreenRenderer.blendColor(i2, i1, i, height));
            graphics.drawLine(x + ofX, y + i, x + width - ofX, y + i);
        }
        // The base is a 32 px tall round rect with full-width arcs starting 16 px above the bottom
        // line, so half of it hangs below the panel.
        graphics.setColor(i2);
        graphics.fillRoundRect(x, y + height - 16, width, 32, width, 32);
    }

    // Splits text into dialogue lines at ']' markers, starting at line 1 (at most 15 lines)
    static void splitTextLines(String msg) {
        // The old array is dropped and collectGarbage called before allocating, so only one line
        // buffer is held at a time.
        GameCanvas.textLines = null;
        GameCanvas.collectGarbage();
        GameCanvas.textLines = new String[16];
        int line = 1;
        int length = msg.length();
        for (int i = 0; i < length; ++i) {
            if (msg.charAt(i) == ']') {
                if (line < 15) {
                    line++;
                }
            } else {
                // Lines are built one character at a time by string concatenation.
                if (GameCanvas.textLines[line] != null) {
                    GameCanvas.textLines[line] = GameCanvas.textLines[line] + msg.charAt(i);
                } else {
                    GameCanvas.textLines[line] = "" + msg.charAt(i);
                }
            }
        }
        GameCanvas.vars[4] = line;
        GameCanvas.vars[5] = 1;
    }

    // Counts line breaks: '|', an escaped n or N, and newline characters
    static int countLineBreaks(String text) {
        int n = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            // A backslash counts only when another character follows and it is n or N; the letter
            // itself is not counted again. Example: a, bar, b, backslash, n, c counts 2, and a
            // backslash at the very end adds nothing.
            if (text.charAt(i) == '|' || (i != len - 1 && text.charAt(i) == '\\' && (text.charAt(i + 1) == 'n' || text.charAt(i + 1) == 'N'))) {
                ++n;
            } else if (text.charAt(i) == '\n') {
                ++n;
            }
        }
        return n;
    }

    // Squared distance between two fixed-point positions, measured in whole units (>> 4)
    static int squaredTileDistance(int x1, int y1, int x2, int y2) {
        // Each axis difference is shifted down to whole units before squaring, so fractions are
        // dropped per axis. Example: a gap of 48 by 64 gives 3 and 4 and returns 25; a gap of 31
        // on one axis counts as 1.
        x1 = Math.abs(x1 - x2) >> 4;
        y1 = Math.abs(y1 - y2) >> 4;
        return (x1 * x1 + y1 * y1);
    }

    // Quick sort of sortOrder[lo..hi], ascending by the sortKeys value of each entry
    static void quickSortIndices(int lo, int hi) {
        // lo and hi are inclusive; only sortOrder is permuted, and sortKeys is only read.
        int i = lo;
        int j = hi;
        // The pivot is the key of the middle entry, read once before partitioning.
        int x = (GameCanvas.sortKeys[GameCanvas.sortOrder[((lo + hi) / 2)]]);
        do {
            // The i < hi and j > lo bounds keep both scans inside the range even when no key on
            // that side stops them.
            while ((i < hi) && (GameCanvas.sortKeys[GameCanvas.sortOrder[i]] < x)) {
                i++;
            }
            while ((j > lo) && (x < GameCanvas.sortKeys[GameCanvas.sortOrder[j]])) {
                j--;
            }
            // A swap with i == j just steps both indices past that entry, which ends the loop for
            // a one-element range.
            if (i <= j) {
                int tmp = GameCanvas.sortOrder[i];
                GameCanvas.sortOrder[i] = GameCanvas.sortOrder[j];
                GameCanvas.sortOrder[j] = tmp;
                i++;
                j--;
            }
        } while (i <= j);
        // Recursion covers lo..j and i..hi; entries with keys equal to the pivot can land on
        // either side, so equal keys may change order.
        if (lo < j) {
            quickSortIndices(lo, j);
        }
        if (i < hi) {
            quickSortIndices(i, hi);
        }
    }

    // Switches to another screen state and sets its soft keys; state 3 first moves the player onto walkable ground
    static void changeMenuState(int screen) {
        // Every screen except 3 stores the current screen in vars[1] before switching; moving to 3
        // leaves vars[1] as it was.
        if (screen != 3) {
            GameCanvas.vars[1] = GameCanvas.vars[0];
        } else if (!Sprite.isWalkable(Sprite.player.posX, Sprite.player.posY, true)) {
            boolean found = false;
            int offx = 0;
            int offy = 0;
            int tx = 0;
            int ty = 0;
            int stage = 0;
            int cr = 0;
            // try the four diagonal corners at growing distances
            while (!found && (cr < 200)) {
                // Each ring tries four corners in turn, up-right, down-right, down-left, then
                // up-left, with cr whole units shifted into position units. Example: the first
                // ring, cr 5, tries offsets of 80 on both axes.
                if (stage == 0) {
                    // cr grows by 5 only at stage 0; at cr 200 just the first corner is tried
                    // before the loop ends, and if nothing is walkable the player stays put.
                    cr += 5;
                    tx = offx + (cr << 4);
                    ty = offy - (cr << 4);
                    stage++;
                } else if (stage == 1) {
                    tx = offx + (cr << 4);
                    ty = offy + (cr << 4);
                    stage++;
                } else if (stage == 2) {
                    tx = offx - (cr << 4);
                    ty = offy + (cr << 4);
                    stage++;
                } else if (stage == 3) {
                    tx = offx - (cr << 4);
                    ty = offy - (cr << 4);
                    stage = 0;
                }
                // Offsets are added to the player's current position, which changes only once a
                // walkable spot is found.
                tx = tx + Sprite.player.posX;
                ty = ty + Sprite.player.posY;
                if (Sprite.isWalkable(tx, ty, true)) {
                    found = true;
                    Sprite.player.posX = tx;
                    Sprite.player.posY = ty;
                }
                tx = 0;
                ty = 0;
            }
        }
        // Screens without a case here keep their current soft keys.
        switch (screen) {
            case 0:
                GameCanvas.softKeyLeft = 117;
                GameCanvas.softKeyRight = 21;
                break;
            case 1:
                GameCanvas.softKeyLeft = -1;
                GameCanvas.softKeyRight = -1;
                // With quickDialog set, vars[22] to [24], [26] and [27] and the selection are
                // reset and menuItems dropped; otherwise the menu opens and the world is marked
                // for a full redraw.
                if (GameCanvas.quickDialog == 1) {
                    GameCanvas.vars[22] = 0;
                    GameCanvas.vars[23] = 0;
                    GameCanvas.vars[24] = 0;
                    GameCanvas.vars[26] = 0;
                    GameCanvas.vars[27] = 0;
                    ScreenRenderer.resetSelection();
                    GameCanvas.menuItems = null;
                } else {
                    GameCanvas.menuOpen = true;
                    GameCanvas.redrawWorld = true;
                }
                break;
            case 2:
                Sprite.refreshAll();
                break;
            case 4:
            case 5: {
                int complete = 1;
                // The left soft key is offered only when each of the first vars[8] menu entries
                // has a nonzero first value; with vars[8] at 0 it is offered at once.
                for (int i = 0; i < GameCanvas.vars[8]; ++i) {
                    if (GameCanvas.menuEntries[i][0] == 0) {
                        complete = 0;
                        break;
                    }
                }
                if (complete == 0) {
                    GameCanvas.softKeyLeft = -1;
                } else {
                    GameCanvas.softKeyLeft = 1;
                }
                GameCanvas.softKeyRight = -1;
                break;
            }
            case 6:
                System.out.println("in prompt menu");
                GameCanvas.softKeyLeft = -1;
                GameCanvas.softKeyRight = -1;
                // menuItems gets one slot per prompt option plus one more.
                GameCanvas.menuItems = new String[GameCanvas.promptOptions.length + 1];
                GameCanvas.menuOpen = true;
                GameCanvas.redrawWorld = true;
                break;
            case 7:
                ScreenRenderer.resetSelection();
                GameCanvas.softKeyLeft = 1;
                break;
            case 10:
                GameCanvas.softKeyLeft = -1;
                GameCanvas.softKeyRight = -1;
                GameCanvas.playerState[3] = 6;
                GameCanvas.menuOpen = true;
                GameCanvas.redrawWorld = true;
                break;
            case 11:
                // Screen 11 calls playMusic(3) and then takes the same quickDialog branch as
                // screen 1, but with right soft key 2.
                GameCanvas.playMusic(3);
                GameCanvas.softKeyLeft = -1;
                GameCanvas.softKeyRight = 2;
                if (GameCanvas.quickDialog == 1) {
                    GameCanvas.vars[22] = 0;
                    GameCanvas.vars[23] = 0;
                    GameCanvas.vars[24] = 0;
                    GameCanvas.vars[26] = 0;
                    GameCanvas.vars[27] = 0;
                    ScreenRenderer.resetSelection();
                    GameCanvas.menuItems = null;
                } else {
                    GameCanvas.menuOpen = true;
                    GameCanvas.redrawWorld = true;
                }
                break;
            // Screens 12, 13, 14 and 16 open the menu and then fall through into the setup shared
            // with 15, 18, 19, 21 and 27.
            case 12:
            case 13:
            case 14:
            case 16:
                GameCanvas.menuOpen = true;
                GameCanvas.redrawWorld = true;
            case 15:
            case 18:
            case 19:
            case 21:
            case 27:
                GameCanvas.playerState[1] = 1;
                GameCanvas.playerState[2] = 0;
                GameCanvas.softKeyLeft = 1;
                GameCanvas.softKeyRight = 5;
                // Screens 12, 13, 14 and 27 clear both soft keys right after the shared setup set
                // them; 14 also clears playerState[1] and menuScroll, while 12 and 13 reset
                // listScroll.
                if (screen == 12 || screen == 13 || screen == 27 || screen == 14) {
                    GameCanvas.softKeyLeft = -1;
                    GameCanvas.softKeyRight = -1;
                }
                GameCanvas.playerState[3] = 2;
                if (screen == 14) {
                    GameCanvas.playerState[1] = 0;
                    GameCanvas.menuScroll = 0;
                } else if (screen == 12 || screen == 13) {
                    GameCanvas.listScroll = 0;
                }
                break;
            case 17:
                GameCanvas.playerState[1] = 0;
                GameCanvas.playerState[2] = 0;
                GameCanvas.softKeyLeft = 1;
                GameCanvas.softKeyRight = 5;
                // Bit 3 of unlockFlags decides whether screen 17 starts with playerState[3] at 1
                // or 0.
                if ((GameCanvas.unlockFlags & (0x8)) != 0) {
                    GameCanvas.playerState[3] = 1;
                } else {
                    GameCanvas.playerState[3] = 0;
                }
                break;
            case 20:
                GameCanvas.playerState[1] = 0;
                GameCanvas.playerState[2] = 0;
                GameCanvas.softKeyLeft = 1;
                GameCanvas.softKeyRight = 5;
                GameCanvas.playerState[3] = 33;
                break;
            case 22:
                System.out.println("in options menu");
                GameCanvas.softKeyLeft = 1;
                GameCanvas.softKeyRight = -1;
                GameCanvas.menuOpen = true;
                GameCanvas.redrawWorld = true;
                break;
            case 24:
                GameCanvas.softKeyLeft = 1;
                GameCanvas.softKeyRight = 5;
                GameCanvas.menuOpen = true;
                GameCanvas.redrawWorld = true;
                break;
            case 25:
                ScreenRenderer.resetSelection();
                GameCanvas.playerState[1] = 0;
                GameCanvas.playerState[2] = 0;
                GameCanvas.softKeyLeft = 1;
                GameCanvas.softKeyRight = 5;
                GameCanvas.playerState[3] = 102;
                break;
            case 26:
                System.out.println("in help menu");
                GameCanvas.softKeyLeft = 1;
                GameCanvas.softKeyRight = -1;
                GameCanvas.menuOpen = true;
                GameCanvas.redrawWorld = true;
                break;
            default:
                break;
        }
        GameCanvas.vars[0] = screen;
        // menuOpen is cleared for any screen outside 1, 6, 10, 11, 12, 13, 14, 16, 22, 24 and 26,
        // even if a case above set it; vars[0] already holds the new screen here.
        if (GameCanvas.vars[0] != 1 && GameCanvas.vars[0] != 6 && GameCanvas.vars[0] != 10 && GameCanvas.vars[0] != 24 && GameCanvas.vars[0] != 22 && GameCanvas.vars[0] != 26 && GameCanvas.vars[0] != 12 && GameCanvas.vars[0] != 13 && GameCanvas.vars[0] != 14 && GameCanvas.vars[0] != 16 && GameCanvas.vars[0] != 11) {
            GameCanvas.menuOpen = false;
        }
        // A redraw is requested after every switch, including a switch to the same screen.
        GameCanvas.redrawRequested = true;
    }

    // Draws the visible sprites in sorted order, then the highlight and focus markers
    public static void drawWorld(Graphics g) {
        // The camera is updated before any position is converted, so every sprite uses the same
        // offsets this frame.
        GameCanvas.updateCamera();
        // vars[2] entries are drawn in sortOrder, which maps through drawOrder to sprites;
        // quickSortIndices arranges sortOrder by sortKeys.
        for (int i = 0; i < GameCanvas.vars[2]; i++) {
            Sprite sprite = GameCanvas.sprites[GameCanvas.drawOrder[GameCanvas.sortOrder[i]]];
            // Screen position is (world + camera) >> 4, so world coordinates are in sixteenths of
            // a pixel.
            int sx = sprite.posX + GameCanvas.cameraX >> 4;
            int sy = sprite.posY + GameCanvas.cameraY >> 4;
            boolean onScreen = sx >= GameCanvas.viewLeft && sx <= GameCanvas.viewRight && sy >= GameCanvas.viewTop && sy <= GameCanvas.viewBottom;
            // A sprite is handled here when on screen and either visible or on the floor.
            if (onScreen && ((sprite.visible != 0) || (sprite.visible == 0 && sprite.onFloor == 1))) {
                // Type 1 sprites are repainted only on a full world redraw, on screen 2, with
                // forceDraw set or when onFloor is 1; other types repaint every frame.
                if (sprite.type != 1 || GameCanvas.redrawWorld || GameCanvas.vars[0] == 2 || (sprite.type == 1 && sprite.forceDraw) || (sprite.type == 1 && sprite.onFloor == 1)) {
                    sprite.drawn = true;
                    // An exception from one sprite's paint is caught and dropped, so the rest of
                    // the list still draws; drawn is already set by then.
                    try {
                        sprite.paint(g);
                    } catch (Exception x) {
                    }
                }
                if (sprite.type == 1) {
                    int markerX = (sprite.posX + GameCanvas.cameraX) >> 4;
                    int markerY = (sprite.posY + GameCanvas.cameraY) >> 4;
                    // Markers of sprites not on the floor are lifted 70 px, but no higher than y
                    // 50.
                    if (sprite.onFloor != 1) {
                        markerY -= 70;
                        if (markerY < 50) {
                            markerY = 50;
                        }
                    }
                    // This marker cycles frames 9 to 13 and needs saveData[2159] at 1, x within 0
                    // to 239 and hideMarker at 0; its point is kept in vars[37] and vars[38].
                    if (sprite.highlighted && GameCanvas.saveData[2159] == 1 && markerX >= 0 && markerX < 240 && Sprite.hideMarker == 0) {
                        GameCanvas.vars[37] = markerX;
                        GameCanvas.vars[38] = markerY;
                        GameCanvas.markerSprites.drawFrame(g, 9 + GameCanvas.frameCounter % 5, markerX, markerY, 0, 0, 0);
                    }
                }
            } else if (Sprite.focusedId == sprite.id) {
                int markerX = (sprite.posX + GameCanvas.cameraX) >> 4;
                int markerY = (sprite.posY + GameCanvas.cameraY) >> 4;
                // Only sprites that failed the visibility test reach this branch. The focus marker
                // shows on screen 0 in player modes 0 or 1, or on screen 1 while vars[6] is -2,
                // and not for hidden sprites.
                if (((GameCanvas.vars[0] != 3 && GameCanvas.vars[0] != 2 && GameCanvas.vars[0] == 0 && (Sprite.playerMode == 0 || Sprite.playerMode == 1)) || (GameCanvas.vars[0] == 1 && GameCanvas.vars[6] == -2)) && !sprite.hidden) {
                    GameCanvas.markerSprites.drawFrame(g, 34 + GameCanvas.frameCounter % 5, markerX + sprite.markerDx, markerY + sprite.markerDy, 0, 0, 0);
                }
            } else if (sprite.highlighted && GameCanvas.saveData[2159] == 1) {
                int markerX = (sprite.posX + GameCanvas.cameraX) >> 4;
                int markerY = (sprite.posY + GameCanvas.cameraY) >> 4;
                if (!sprite.hidden) {
                    if (sprite.onFloor != 1) {
                        markerY -= 70;
                        if (markerY < 50) {
                            markerY = 50;
                        }
                    }
                    GameCanvas.markerSprites.drawFrame(g, 9 + GameCanvas.frameCounter % 5, markerX + sprite.markerDx, markerY, 0, 0, 0);
                }
            }
        }
        if (Sprite.markedIndex != -1) {
            Sprite sprite = GameCanvas.sprites[Sprite.markedIndex];
            // markedIndex is cleared as it is used, so the marker lasts one frame per request, and
            // the method returns here, so no highlight-target marker is drawn that frame.
            Sprite.markedIndex = -1;
            int ax;
            int ay;
            // Footprint sizes come from props[2] and props[3] when props[1] is 64, else from
            // props[1] % 8 + 1 and props[1] / 8 + 1. Example: props[1] 10 gives sizes 3 and 2; x
            // moves ((66 << 4) + (44 << 4)) >> 1 = 880 units, 55 px, and y moves up 33 << 4 = 528
            // units, 33 px.
            if (sprite.props[1] == 64) {
                ax = sprite.posX + ((sprite.props[3] * 44 / 2 << 4) + (sprite.props[2] * 44 / 2 << 4) >> 1);
                ay = sprite.posY - (sprite.props[3] * 44 / 4 << 4);
            } else {
                ax = sprite.posX + (((sprite.props[1] % 8 + 1) * 44 / 2 << 4) + ((sprite.props[1] / 8 + 1) * 44 / 2 << 4) >> 1);
                ay = sprite.posY - ((sprite.props[1] % 8 + 1) * 44 / 4 << 4);
            }
            ax = (ax + GameCanvas.cameraX) >> 4;
            ay = (ay + GameCanvas.cameraY) >> 4;
            GameCanvas.iconFont.drawFrame(g, 360 + (GameCanvas.frameCounter % 10 >> 1), ax, ay, 0, 0, 0);
            return;
        }
        // The target marker needs a type 5 target, saveData[2159] at 1 and a screen other than 1
        // or 2; on screen 4 it also needs vars[51] to be 0 or less.
        if (GameCanvas.highlightTarget != null && GameCanvas.highlightTarget.type == 5 && GameCanvas.saveData[2159] == 1 && (GameCanvas.vars[0] != 4 || GameCanvas.vars[51] <= 0) && GameCanvas.vars[0] != 2 && GameCanvas.vars[0] != 1) {
            Sprite target = GameCanvas.highlightTarget;
            int ax;
            int ay;
            if (target.props[1] == 64) {
                ax = target.posX + ((target.props[3] * 44 / 2 << 4) + (target.props[2] * 44 / 2 << 4) >> 1);
                ay = target.posY - (target.props[3] * 44 / 4 << 4);
            } else {
                ax = target.posX + (((target.props[1] % 8 + 1) * 44 / 2 << 4) + ((target.props[1] / 8 + 1) * 44 / 2 << 4) >> 1);
                ay = target.posY - ((target.props[1] % 8 + 1) * 44 / 4 << 4);
            }
            // vars[37] and vars[38] take the screen point even when the marker is then suppressed.
            GameCanvas.vars[37] = (ax + GameCanvas.cameraX) >> 4;
            GameCanvas.vars[38] = (ay + GameCanvas.cameraY) >> 4;
            // no marker while the target point is right above the player
            boolean nearPlayer = false;
            if (Sprite.player != null) {
                int[] pos = new int[4];
                // The box spans 160 units (10 px) either side of the player, from 800 units (50
                // px) above down to the player's own y.
                pos[0] = Sprite.player.posX - 160;
                pos[1] = Sprite.player.posY - 800;
                pos[2] = Sprite.player.posX + 160;
                pos[3] = Sprite.player.posY;
                nearPlayer = Sprite.insideBox(ax, ay, pos);
            }
            if (!nearPlayer) {
                GameCanvas.markerSprites.drawFrame(g, 9 + GameCanvas.frameCounter % 5, GameCanvas.vars[37] + 5, GameCanvas.vars[38] + 8, 0, 0, 0);
            }
        }
    }

    // Updates every sprite for one frame: player movement and interaction, NPC reactions and trigger zones
    public static void updateEntities() {
        // Slots up to vars[3] are visited and null ones skipped; updateHighlightTarget walks the
        // same bound.
        for (int i = 0; i < GameCanvas.vars[3]; i++) {
            if (GameCanvas.sprites[i] != null) {
                Sprite sprite = GameCanvas.sprites[i];
                // A positive delay holds the sprite for that many calls, one per call; frozen or
                // removed sprites are skipped entirely.
                if (sprite.delay > 0) {
                    sprite.delay--;
                } else if (!sprite.frozen && !sprite.removed) {
                    // prevX and prevY are taken before any movement so blocked moves below can
                    // fall back to them.
                    sprite.prevX = sprite.posX;
                    sprite.prevY = sprite.posY;
                    // Highlighted sprites publish their marker point in vars[37] and vars[38] and
                    // set flags[4]; type 4 sprites put it 80 px above their position, others use
                    // markerDx and markerDy.
                    if (sprite.highlighted && GameCanvas.saveData[2159] == 1) {
                        if (sprite.type == 4) {
                            GameCanvas.vars[37] = (sprite.posX + GameCanvas.cameraX) >> 4;
                            GameCanvas.vars[38] = ((sprite.posY + GameCanvas.cameraY) >> 4) - 80;
                        } else {
                            GameCanvas.vars[37] = ((sprite.posX + GameCanvas.cameraX) >> 4) + sprite.markerDx;
                            GameCanvas.vars[38] = ((sprite.posY + GameCanvas.cameraY) >> 4) + sprite.markerDy;
                        }
                        GameCanvas.flags[4] = true;
                    }
                    switch (sprite.type) {
                        case 3: {
                            // animate runs first and its result, done, drives the mode branches
                            // below; moveX and moveY are shared statics holding the step last set,
                            // for example by the input code below on an earlier frame.
                            boolean done = sprite.animate();
                            int x = Sprite.moveX;
                            int y = Sprite.moveY;
                            // Walkability is tested at the destination; the third argument is
                            // false here but true for the player checks that follow.
                            boolean blocked = !Sprite.isWalkable(sprite.posX + x, sprite.posY + y, false);
                            if (blocked) {
                                System.out.println("****COLLIDE *******");
                            }
                            if (!blocked) {
                                sprite.posX += x;
                                sprite.posY += y;
                            } else {
                                // slide along the obstacle, or fall back to the last position
                                if (x != 0 && y != 0) {
                                    // A blocked diagonal step is retried on the player as x only,
                                    // then y only.
                                    if (Sprite.isWalkable(Sprite.player.posX + x, Sprite.player.posY, true)) {
                                        Sprite.player.posX += x;
                                    } else if (Sprite.isWalkable(Sprite.player.posX, Sprite.player.posY + y, true)) {
                                        Sprite.player.posY += y;
                                    }
                                } else if (y != 0) {
                                    // A blocked vertical step nudges the player 64 units (4 px)
                                    // sideways, toward whichever of bounds[0] and bounds[2] is
                                    // nearer.
                                    if (Math.abs(Sprite.player.bounds[0] - Sprite.player.posX) < Math.abs(Sprite.player.bounds[2] - Sprite.player.posX)) {
                                        Sprite.player.posX = Sprite.player.posX - 64;
                                    } else {
                                        Sprite.player.posX = Sprite.player.posX + 64;
                                    }
                                } else if (x != 0) {
                                    // A blocked horizontal step nudges the player 32 units (2 px)
                                    // up or down, toward the nearer of bounds[1] and bounds[3].
                                    if (Math.abs(Sprite.player.bounds[1] - Sprite.player.posY) < Math.abs(Sprite.player.bounds[3] - Sprite.player.posY)) {
                                        Sprite.player.posY = Sprite.player.posY - 32;
                                    } else {
                                        Sprite.player.posY = Sprite.player.posY + 32;
                                    }
                                }
                                // If a nudge left the player on a blocked spot, it returns to the
                                // position saved at the start of this frame.
                                if (!Sprite.isWalkable(Sprite.player.posX, Sprite.player.posY, true)) {
                                    Sprite.player.posX = Sprite.player.prevX;
                                    Sprite.player.posY = Sprite.player.prevY;
                                }
                            }
                            switch (Sprite.playerMode) {
                                case 2:
                                    if (done) {
                                        // While repeats remain, the animation is set to 1 and then
                                        // to slotAnim again; on the last pass the slot script may
                                        // run through checkCooldown, slotValue is cleared and the
                                        // sprite returns to state 0.
                                        if (Sprite.slotRepeats > 1) {
                                            Sprite.slotRepeats--;
                                            Sprite.player.setAnimation(1);
                                            Sprite.player.setAnimation(Sprite.slotAnim);
                                        } else {
                                            checkCooldown();
                                            Sprite.slotValue = 0;
                                            sprite.setState(0);
                                        }
                                    }
                                    break;
                                case 3:
                                    // The path holds two ints per waypoint, approached 4 units a
                                    // frame; lastPathX and lastPathY remember the previous frame's
                                    // position to detect a frame without progress.
                                    if (sprite.pathIndex < (sprite.path.length >> 1)) {
                                        // stuck on the same spot twice: jump to the waypoint
                                        if (Sprite.lastPathX == sprite.posX && Sprite.lastPathY == sprite.posY) {
                                            // After a frame without movement the sprite jumps
                                            // straight to the waypoint and moves on to the next,
                                            // so a stuck walk still ends.
                                            sprite.posX = sprite.path[sprite.pathIndex << 1];
                                            sprite.posY = sprite.path[(sprite.pathIndex << 1) + 1];
                                            Sprite.lastPathX = 0;
                                            Sprite.lastPathY = 0;
                                            sprite.pathIndex++;
                                        } else {
                                            Sprite.lastPathX = sprite.posX;
                                            Sprite.lastPathY = sprite.posY;
                                            sprite.faceTowards(sprite.path[sprite.pathIndex << 1], sprite.path[(sprite.pathIndex << 1) + 1]);
                                            if (sprite.moveTowards(sprite.path[sprite.pathIndex << 1], sprite.path[(sprite.pathIndex << 1) + 1], 4)) {
                                                sprite.pathIndex++;
                                                Sprite.lastPathX = 0;
                                                Sprite.lastPathY = 0;
                                            }
                                        }
                                    } else {
                                        // At the end of the path the sprite enters nextState, and
                                        // the index is reset for the next walk.
                                        sprite.setState(Sprite.nextState);
                                        sprite.pathIndex = 0;
                                    }
                                    break;
                                case 4:
                                    // The conversation ends only when both the player and the NPC
                                    // have finished their reaction animations, no next state is
                                    // queued and screen 1 is not showing.
                                    if (Sprite.playerReady && Sprite.npcReady && Sprite.nextState == 0 && GameCanvas.vars[0] != 1) {
                                        if (Sprite.endScript > 0) {
                                            GameStateMachine.executeOpcode(161, Sprite.endScript, -1, -1, -1);
                                        }
                                        // reaction[10] takes the relation byte of the partner's
                                        // NPC type before the event 2 scripts run.
                                        GameCanvas.reaction[10] = GameCanvas.saveData[150 + Sprite.partner.props[12] * 19];
                                        runEvent(2);
                                        // This block can fire only while saveData[2001] is 0; it
                                        // sets [2001] to 1 and [1809] to 2, so its own test fails
                                        // afterwards.
                                        if (GameCanvas.saveData[87] != 127 && GameCanvas.saveData[1901] == 12 && GameCanvas.saveData[2001] == 0 && GameCanvas.saveData[1809] != 2) {
                                            GameCanvas.saveData[1809] = 2;
                                            GameCanvas.saveData[2001] = 1;
                                            GameCanvas.visitFlag = 0;
                                        }
                                        // runEvent(2) has just set visitFlag to 1, and the
                                        // block above can reset it, which skips this script.
                                        if (GameCanvas.visitFlag == 1 && GameCanvas.saveData[36] < 70) {
                                            GameStateMachine.executeOpcode(154, Sprite.partner.props[14], -1, -1, -1);
                                        }
                                        // The player takes nextState, which the test above has
                                        // already required to be 0.
                                        Sprite.player.setState(Sprite.nextState);
                                        // followUpMode 1 or -1 moves on to screen 11 after the
                                        // conversation.
                                        if (GameCanvas.followUpMode == 1 || GameCanvas.followUpMode == -1) {
                                            changeMenuState(11);
                                        }
                                        Sprite.talking = false;
                                    }
                                    // inConversation is set on every frame in mode 4, whether or
                                    // not the conversation ends; mode 5 clears it.
                                    GameCanvas.inConversation = true;
                                    break;
                                case 5:
                                    GameCanvas.inConversation = false;
                                    // Modes 5 and 6 wait for done; mode 5 then moves to state 6,
                                    // and mode 6 to state 4 with nextState 0, each marking the
                                    // player ready for the end test in mode 4.
                                    if (done) {
                                        Sprite.playerReady = true;
                                        sprite.setState(6);
                                    }
                                    break;
                                case 6:
                                    if (done) {
                                        Sprite.playerReady = true;
                                        sprite.setState(4);
                                        Sprite.nextState = 0;
                                    }
                                    break;
                                default:
                                    // With none of the bits in 0x3C3DE held, the sprite returns to
                                    // state 0, but only on screen 0.
                                    if ((GameCanvas.keysHeld & 0x3C3DE) <= 0) {
                                        if (GameCanvas.vars[0] == 0) {
                                            sprite.setState(0);
                                        }
                                    } else if (GameCanvas.vars[0] == 0 && !GameCanvas.inputLocked) {
                                        int horizontal = -1;
                                        int vertical = -1;
                                        System.out.println(" UserInputMovement ");
                                        Sprite.moveX = 0;
                                        Sprite.moveY = 0;
                                        // Key bits set the facing indexes: the first two groups
                                        // choose x and y separately, and the later single bits
                                        // each set both, overriding the earlier choice. An axis
                                        // left at -1 adds no movement.
                                        if ((GameCanvas.keysHeld & 0x10040) > 0) {
                                            sprite.facingY = 1;
                                            sprite.facingX = 0;
                                            horizontal = 0;
                                        } else if ((GameCanvas.keysHeld & 0x8010) > 0) {
                                            sprite.facingX = 1;
                                            horizontal = 1;
                                            sprite.facingY = 1;
                                        }
                                        if ((GameCanvas.keysHeld & 0x20100) > 0) {
                                            sprite.facingY = 1;
                                            vertical = 1;
                                        } else if ((GameCanvas.keysHeld & 0x4004) > 0) {
                                            sprite.facingY = 0;
                                            vertical = 0;
                                        }
                                        if ((GameCanvas.keysHeld & 0x2) > 0) {
                                            sprite.facingY = 0;
                                            vertical = 0;
                                            sprite.facingX = 1;
                                            horizontal = 1;
                                        } else if ((GameCanvas.keysHeld & 0x8) > 0) {
                                            sprite.facingY = 0;
                                            vertical = 0;
                                            sprite.facingX = 0;
                                            horizontal = 0;
                                        } else if ((GameCanvas.keysHeld & 0x80) > 0) {
                                            sprite.facingY = 1;
                                            vertical = 1;
                                            sprite.facingX = 1;
                                            horizontal = 1;
                                        } else if ((GameCanvas.keysHeld & 0x200) > 0) {
                                            sprite.facingY = 1;
                                            vertical = 1;
                                            sprite.facingX = 0;
                                            horizontal = 0;
                                        }
                                        if (horizontal > -1) {
                                            // Example, for unit entries in dirX and dirY: a single
                                            // axis moves 96 * 4 / 5 = 76 units, while a diagonal
                                            // moves 64 in x and 32 in y, a 2:1 slope.
                                            Sprite.moveX = 96 * Sprite.dirX[sprite.facingX];
                                        }
                                        if (vertical > -1) {
                                            Sprite.moveY = 96 * Sprite.dirY[sprite.facingY];
                                        }
                                        if (Sprite.moveX != 0 && Sprite.moveY != 0) {
                                            Sprite.moveX = 2 * Sprite.moveX / 3;
                                            Sprite.moveY /= 3;
                                        } else {
                                            Sprite.moveX = 4 * Sprite.moveX / 5;
                                            Sprite.moveY = 4 * Sprite.moveY / 5;
                                        }
                                        if (Sprite.moveX != 0 || Sprite.moveY != 0) {
                                            GameCanvas.playerMoved = 1;
                                            sprite.setState(1);
                                        }
                                        // The hint closes after more than five frames of held
                                        // movement; hintTicks is not reset in this method.
                                        if (GameCanvas.showHint && ++Sprite.hintTicks > 5) {
                                            GameCanvas.showHint = false;
                                        }
                                    }
                                    // Bits in 0x40020 start an interaction with the focused
                                    // sprite, only on screen 0 and only when some sprite is
                                    // focused.
                                    if ((GameCanvas.keyMask & 0x40020) > 0 && GameCanvas.vars[0] == 0 && Sprite.focusedId >= 0) {
                                        Sprite target = null;
                                        int index;
                                        if ((index = GameCanvas.findSpriteIndex(Sprite.focusedId)) > -1) {
                                            target = GameCanvas.sprites[index];
                                        }
                                        // The player turns toward the target unless it is a type 5
                                        // object.
                                        if (target.type != 5) {
                                            Sprite.player.lookAtX(target.posX);
                                            Sprite.player.lookAtY(target.posY);
                                        }
                                        switch (target.type) {
                                            case 1:
                                            case 2:
                                                Sprite.player.busy = true;
                                                Sprite.player.setAnimation(0 + Sprite.player.facingY);
                                                // Types 1 and 2 open their dialogue directly and
                                                // store the focused id in activeKey, which
                                                // checkCooldown compares per slot.
                                                GameCanvas.startDialog(target.dialogId, false);
                                                Sprite.activeKey = Sprite.focusedId;
                                                break;
                                            case 4: {
                                                Sprite.player.busy = true;
                                                Sprite.player.setAnimation(0 + Sprite.player.facingY);
                                                Sprite.partner = target;
                                                int textId = -1;
                                                if (GameCanvas.saveData[36] >= 70) {
                                                    textId = 8;
                                                    GameStateMachine.executeOpcode(182, 83, -1, -1, -1);
                                                    Sprite.player.setState(5);
                                                } else if (GameCanvas.saveData[37] >= 70) {
                                                    textId = 9;
                                                }
                                                boolean refused;
                                                if (textId != -1) {
                                                    int nameIndex;
                                                    // npcData bytes are signed, so a stored name index
                                                    // of 200 reads as -56 and is brought back by adding
                                                    // 256.
                                                    if ((nameIndex = GameCanvas.npcData[target.props[12] * 201]) < 0) {
                                                        nameIndex = 256 + nameIndex;
                                                    }
                                                    GameCanvas.vars[6] = target.props[22];
                                                    GameCanvas.dialogDelay = 30;
                                                    splitTextLines(GameCanvas.getText(GameCanvas.greetingTexts, textId));
                                                    GameCanvas.textLines[0] = GameCanvas.getText(GameCanvas.npcNames, nameIndex);
                                                    refused = true;
                                                } else {
                                                    refused = false;
                                                }
                                                if (refused) {
                                                    changeMenuState(1);
                                                } else if (target.dialogId > 0) {
                                                    beginWalkTo(target, 8);
                                                } else {
                                                    beginWalkTo(target, 7);
                                                }
                                                break;
                                            }
                                            case 5:
                                            case 8:
                                                // Objects need props[0] at 2 and state bit 0x1000.
                                                // Type 8 reads its call from props[4] to [8] and
                                                // type 5 from props[5] to [9], one place later; a
                                                // first value of 0 or less runs an opcode, a
                                                // positive one notifies that entity.
                                                if (target.props[0] == 2 && (target.stateFlags & 0x1000) != 0) {
                                                    if (target.type == 8) {
                                                        if (target.props[4] <= 0) {
                                                            GameStateMachine.executeOpcode(target.props[5], target.props[6], target.props[7], target.props[8], -1);
                                                        } else {
                                                            GameStateMachine.notifyEntity(target.props[4], target.props[5], target.props[6], target.props[7]);
                                                        }
                                                    } else if (target.props[5] <= 0) {
                                                        GameStateMachine.executeOpcode(target.props[6], target.props[7], target.props[8], target.props[9], -1);
                                                    } else {
                                                        GameStateMachine.notifyEntity(target.props[5], target.props[6], target.props[7], target.props[8]);
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                            }
                            break;
                        }
                        case 4: {
                            // reaction[7] takes this NPC's props[14] every frame; state 8 below
                            // compares it with 3.
                            GameCanvas.reaction[7] = sprite.props[14];
                            boolean done = sprite.animate();
                            // props[15] is this NPC's action state and props[30] remembers the
                            // last moving state (0, 3 or 6); props[28] set to 3 by chooseReaction
                            // pauses script states 7 and 8 until state 5 clears it.
                            switch (sprite.props[15]) {
                                case 0:
                                    sprite.busy = true;
                                    sprite.props[30] = 0;
                                    break;
                                case 1:
                                    // In state 1, props[17] picks a countdown: 4 waits waitTicks
                                    // frames and then plays waitAnim, 5 waits leaveTicks and then
                                    // plays leaveAnim.
                                    switch (sprite.props[17]) {
                                        case 4:
                                            if (Sprite.waitTicks > 0) {
                                                Sprite.waitTicks--;
                                            } else {
                                                sprite.props[15] = 4;
                                                sprite.busy = false;
                                                sprite.setAnimation(Sprite.waitAnim);
                                                if (GameCanvas.replyText != "") {
                                                    splitTextLines(GameCanvas.replyText);
                                                    int nameIndex;
                                                    if ((nameIndex = GameCanvas.npcData[Sprite.partner.props[12] * 201]) < 0) {
                                                        nameIndex = 256 + nameIndex;
                                                    }
                                                    GameCanvas.textLines[0] = GameCanvas.getText(GameCanvas.npcNames, nameIndex);
                                                    GameCanvas.vars[6] = Sprite.partner.props[22];
                                                    GameCanvas.vars[7] = 2;
                                                    GameStateMachine.executeOpcode(180, 30, -1, -1, -1);
                                                    if (Sprite.player.posY > Sprite.floorY[GameCanvas.floorIndex] + 2880) {
                                                        GameCanvas.vars[7] = 1;
                                                    } else {
                                                        GameCanvas.vars[7] = 2;
                                                    }
                                                    changeMenuState(1);
                                                    // replyText is cleared after use, so the next wait
                                                    // does not show it again.
                                                    GameCanvas.replyText = "";
                                                }
                                            }
                                            break;
                                        case 5:
                                            if (Sprite.leaveTicks > 0) {
                                                Sprite.leaveTicks--;
                                            } else {
                                                // Starting the leave animation sets talking, which
                                                // the player's mode 4 clears when the conversation
                                                // ends.
                                                Sprite.talking = true;
                                                sprite.props[15] = 5;
                                                sprite.busy = false;
                                                sprite.setAnimation(Sprite.leaveAnim);
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 3:
                                    sprite.props[30] = 3;
                                    // State 3 walks the path at 4 units a frame; at its end the
                                    // NPC stops in state 0, facing the same way.
                                    if (sprite.pathIndex < (sprite.path.length >> 1)) {
                                        sprite.busy = true;
                                        sprite.faceTowards(sprite.path[sprite.pathIndex << 1], sprite.path[(sprite.pathIndex << 1) + 1]);
                                        if (sprite.moveTowards(sprite.path[sprite.pathIndex << 1], sprite.path[(sprite.pathIndex << 1) + 1], 4)) {
                                            sprite.pathIndex++;
                                        }
                                    } else {
                                        sprite.props[15] = 0;
                                        sprite.setAnimation(0 + sprite.facingY);
                                        sprite.pathIndex = 0;
                                        sprite.stopMoving();
                                    }
                                    break;
                                case 4:
                                    // States 4 and 5 report the end of their animation through
                                    // npcReady; state 5 also lifts the script pause in props[28].
                                    if (done) {
                                        Sprite.npcReady = true;
                                        sprite.setAnimation(1);
                                        sprite.props[15] = 0;
                                    }
                                    break;
                                case 5:
                                    if (done) {
                                        Sprite.npcReady = true;
                                        sprite.setAnimation(1);
                                        sprite.props[15] = 0;
                                        sprite.props[28] = 0;
                                    }
                                    break;
                                case 6:
                                    sprite.props[30] = 6;
                                    // State 6 plays one animation, then resets frame and timer and
                                    // stops moving.
                                    if (done) {
                                        sprite.props[15] = 0;
                                        sprite.frame = 0;
                                        sprite.frameTime = 0;
                                        sprite.stopMoving();
                                    }
                                    break;
                                case 7:
                                    // Script states keep a block id and a cursor in props: 26 and
                                    // 27 for state 7, 24 and 25 for state 8. scriptTable has
                                    // 6-byte entries whose word 0 is the first record and word 1
                                    // the record count.
                                    if (sprite.props[28] != 3) {
                                        int count = (GameCanvas.scriptTable[sprite.props[26] * 6 + 2] & 0xFF) << 8 | GameCanvas.scriptTable[sprite.props[26] * 6 + 2 + 1] & 0xFF;
                                        // The cursor wraps to 0 once it reaches the count.
                                        // Example: a block of 3 records runs records 0, 1, 2, 0 on
                                        // successive frames.
                                        if (sprite.props[27] >= count) {
                                            sprite.props[27] = 0;
                                        }
                                        // State 7 ignores runRecord's result; the cursor advances
                                        // unless the record just switched props[15] to 3 or 6.
                                        runRecord((GameCanvas.scriptTable[sprite.props[26] * 6] & 0xFF) << 8 | GameCanvas.scriptTable[sprite.props[26] * 6 + 1] & 0xFF, GameCanvas.scriptTable, GameCanvas.scriptCount, sprite.props[27]);
                                        if (sprite.props[15] != 3 && sprite.props[15] != 6) {
                                            sprite.props[27] = sprite.props[27] + 1;
                                        }
                                        sprite.props[20] = 6;
                                    }
                                    break;
                                case 8:
                                    if (sprite.props[28] != 3) {
                                        int count = (GameCanvas.scriptTable[sprite.props[24] * 6 + 2] & 0xFF) << 8 | GameCanvas.scriptTable[sprite.props[24] * 6 + 2 + 1] & 0xFF;
                                        if (sprite.props[25] >= count) {
                                            sprite.props[25] = 0;
                                        }
                                        // In state 8 a record with opcode 0, or reaction[7] being
                                        // 3, ends the script: props[16] becomes 7, the NPC returns
                                        // to its last moving state and props[28] becomes 4.
                                        if (GameCanvas.reaction[7] != 3) {
                                            if (runRecord((GameCanvas.scriptTable[sprite.props[24] * 6] & 0xFF) << 8 | GameCanvas.scriptTable[sprite.props[24] * 6 + 1] & 0xFF, GameCanvas.scriptTable, GameCanvas.scriptCount, sprite.props[25])) {
                                                if (sprite.props[15] != 3 && sprite.props[15] != 6) {
                                                    sprite.props[25] = sprite.props[25] + 1;
                                                }
                                                sprite.props[20] = 6;
                                            } else {
                                                sprite.props[16] = 7;
                                                sprite.props[15] = sprite.props[30];
                                                sprite.props[28] = 4;
                                            }
                                        } else {
                                            sprite.props[16] = 7;
                                            sprite.props[15] = sprite.props[30];
                                            sprite.props[28] = 4;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        case 5:
                        case 8: {
                            // Zones act only while state bit 0x1000 is set; a player outside the
                            // zone clears bit 0x4000.
                            if ((sprite.stateFlags & 0x1000) != 0) {
                                int px = Sprite.player.posX;
                                int py = Sprite.player.posY;
                                // A type 8 zone is the axis-aligned box in bounds: left 0, top 1,
                                // right 2, bottom 3.
                                if (sprite.type == 8) {
                                    if (px < sprite.bounds[0] || px > sprite.bounds[2] || py < sprite.bounds[1] || py > sprite.bounds[3]) {
                                        sprite.stateFlags &= ~0x4000;
                                        break;
                                    }
                                } else {
                                    // corners of the object's diamond footprint
                                    int[] corners = new int[8];
                                    // A type 5 zone is a diamond; a box test on its left x, right
                                    // x, top y and bottom y rejects most positions before the
                                    // polygon test.
                                    if (sprite.props[1] == 64) {
                                        corners[4] = sprite.posX + (sprite.props[3] * 44 / 2 << 4) + (sprite.props[2] * 44 / 2 << 4);
                                        corners[3] = sprite.posY - (sprite.props[3] * 44 / 4 << 4);
                                        corners[7] = sprite.posY + (sprite.props[2] * 44 / 4 << 4);
                                    } else {
                                        corners[4] = sprite.posX + ((sprite.props[1] % 8 + 1) * 44 / 2 << 4) + ((sprite.props[1] / 8 + 1) * 44 / 2 << 4);
                                        corners[3] = sprite.posY - ((sprite.props[1] % 8 + 1) * 44 / 4 << 4);
                                        corners[7] = sprite.posY + ((sprite.props[1] / 8 + 1) * 44 / 4 << 4);
                                    }
                                    if (px < sprite.posX || px > corners[4] || py < corners[3] || py > corners[7]) {
                                        sprite.stateFlags &= ~0x4000;
                                        break;
                                    }
                                    // corners holds four x,y pairs: the left vertex at the
                                    // position, then top, right and bottom. Example: props[1] 10
                                    // gives sizes 3 and 2, so top is (+1056, -528), right (+1760,
                                    // -176) and bottom (+704, +352) units from the position.
                                    if (sprite.props[1] == 64) {
                                        corners[0] = sprite.posX;
                                        corners[1] = sprite.posY;
                                        corners[2] = sprite.posX + (sprite.props[3] * 44 / 2 << 4);
                                        corners[5] = sprite.posY - (sprite.props[3] * 44 / 4 << 4) + (sprite.props[2] * 44 / 4 << 4);
                                        corners[6] = sprite.posX + (sprite.props[2] * 44 / 2 << 4);
                                    } else {
                                        corners[0] = sprite.posX;
                                        corners[1] = sprite.posY;
                                        corners[2] = sprite.posX + ((sprite.props[1] % 8 + 1) * 44 / 2 << 4);
                                        corners[5] = sprite.posY - ((sprite.props[1] % 8 + 1) * 44 / 4 << 4) + ((sprite.props[1] / 8 + 1) * 44 / 4 << 4);
                                        corners[6] = sprite.posX + ((sprite.props[1] / 8 + 1) * 44 / 2 << 4);
                                    }
                                    if (!Sprite.insidePolygon(px, py, corners)) {
                                        sprite.stateFlags &= ~0x4000;
                                        break;
                                    }
                                }
                                // Inside the zone, trigger runs on every frame except on screen 2.
                                if (GameCanvas.vars[0] != 2) {
                                    sprite.trigger();
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
        // refreshAll runs once after all sprites have been updated, except on screen 2;
        // changeMenuState(2) calls it when that screen is entered.
        if (GameCanvas.vars[0] != 2) {
            Sprite.refreshAll();
        }
    }

    // Returns 1 if a shown stat differs from its saved value or is still flashing
    public static int statsChanged() {
        // Only the first statCount stats are compared, from saveData[34] and vars[18] upward; a
        // stat still flashing counts as changed even when the values match.
        int changed = 0;
        for (int i = 0; i < GameCanvas.statCount; i++) {
            if (GameCanvas.saveData[34 + i] != GameCanvas.vars[18 + i] || GameCanvas.statFlashes[i] > 0) {
                changed = 1;
            }
        }
        return changed;
    }

    // Makes the player walk up beside the target before the given interaction starts
    public static void beginWalkTo(Sprite target, int lay) {
        // vars[36] holds the side offset in pixels; the waypoint is 20 << 4 = 320 units from the
        // target on the side the player faces, at the target's y.
        GameCanvas.vars[36] = 20;
        // The old path is dropped and collectGarbage called before a one-waypoint path of two ints
        // is made.
        Sprite.player.path = null;
        GameCanvas.collectGarbage();
        Sprite.player.path = new int[2];
        if (Sprite.player.facingX == 1) {
            Sprite.player.path[0] = target.posX + (GameCanvas.vars[36] << 4);
        } else {
            Sprite.player.path[0] = target.posX - (GameCanvas.vars[36] << 4);
        }
        Sprite.player.path[1] = target.posY;
        // bounds is copied before the walkability test and written back when it fails, so after a
        // failed test the player's bounds are the ones from before it.
        int[] temp = new int[4];
        for (int i = 0; i < Sprite.player.bounds.length; i++) {
            temp[i] = Sprite.player.bounds[i];
        }
        // A blocked waypoint sets pathBlocked and starts the walk without entering state 3; an
        // open one enters state 3 first.
        if (!Sprite.isWalkable(Sprite.player.path[0], Sprite.player.path[1], true)) {
            for (int i = 0; i < Sprite.player.bounds.length; i++) {
                Sprite.player.bounds[i] = temp[i];
            }
            GameCanvas.pathBlocked = true;
            Sprite.player.startWalk(lay);
        } else {
            Sprite.player.setState(3);
            Sprite.player.startWalk(lay);
        }
        Sprite.player.pathIndex = 0;
        // partner is set last and is the NPC that chooseReaction reads.
        Sprite.partner = target;
    }

    // Returns 1 if the given bit is set in one of the NPC's saved flag bytes
    public static int hasFlag(int npcId, int flagByte, int bit) {
        int mask = 1 << bit;
        // The byte is 150 + type * 19 + 14 + flagByte, with the type taken from the sprite's
        // props[12]. flagByte values 1 to 4 therefore reach record bytes 15 to 18. For example,
        // type 2, flagByte 2, bit 3 reads saveData[204] with mask 8.
        int index = 150 + (GameCanvas.getSprite(npcId).props[12] * 19) + 15 + (flagByte - 1);
        int result = 0;
        // Bytes are signed, but the mask test still works for bit 7: a byte of -128 widens to
        // 0xFFFFFF80, and & 128 gives 128.
        if ((GameCanvas.saveData[index] & mask) == mask) {
            result = 1;
        }
        return result;
    }

    // Sets (value == 1) or clears a bit in one of the NPC's saved flag bytes
    public static void setFlag(int npcId, int flagByte, int bit, int value) {
        int mask = 1 << bit;
        int index = 150 + (GameCanvas.getSprite(npcId).props[12] * 19) + 15 + (flagByte - 1);
        // Any value other than 1 clears the bit. The result is cast back to byte, so setting bit 7
        // on a 0 byte stores -128.
        if (value == 1) {
            GameCanvas.saveData[index] = (byte) (GameCanvas.saveData[index] | mask);
        } else {
            GameCanvas.saveData[index] = (byte) (GameCanvas.saveData[index] & ~mask);
        }
    }

    // Picks the partner NPC's reaction to the chosen action and queues its animation, sound and text
    public static void chooseReaction(int action, int option) {
        // The countdowns and animations for the NPC's state 1 in updateEntities start at 0 ticks
        // and animation 1; this method does not change them afterwards.
        Sprite.reactPending = 1;
        Sprite.waitTicks = 0;
        Sprite.waitAnim = 1;
        Sprite.reactVisible = 1;
        Sprite.leaveTicks = 0;
        Sprite.leaveAnim = 1;
        Sprite npc = Sprite.partner;
        // reaction[] records the call for scripts: [2] NPC type, [1] NPC id, [4] action, [5]
        // option, [6] relation byte, then [8] response, [9] option value and [11] animation.
        GameCanvas.reaction[2] = npc.props[12];
        GameCanvas.reaction[1] = npc.props[14];
        GameCanvas.reaction[4] = action;
        GameCanvas.reaction[5] = option;
        GameCanvas.reaction[6] = GameCanvas.saveData[150 + GameCanvas.reaction[2] * 19];
        if (action < 4) {
            int column = GameCanvas.optionOffsets[option] + 32;
            // npcData holds 201 bytes per NPC type, and the option's column is
            // optionOffsets[build] + 32 within that record. Only actions below 4 refresh
            // reaction[9]; every other action leaves the value from an earlier call in
            // optionValue.
            GameCanvas.reaction[9] = GameCanvas.npcData[GameCanvas.reaction[2] * 201 + column];
        }
        // props[28] = 3 pauses the NPC's script states 7 and 8 in updateEntities until its state 5
        // resets it.
        npc.props[28] = 3;
        // Animation, sound and text start empty; an animation still at -1 at the end means the
        // NPC's script in props[23] runs instead.
        GameCanvas.reactionAnim = -1;
        GameCanvas.reactionSound = -1;
        GameCanvas.reactionText = "";
        // Player values come from saveData bytes 0 and 36 to 45, NPC traits from bytes 1, 19 to
        // 22, 26, 27 and 30 of the type's 201-byte npcData record; all are signed bytes.
        byte luck = GameCanvas.saveData[45];
        byte confidence = GameCanvas.saveData[44];
        byte hygiene = GameCanvas.saveData[36];
        byte humour = GameCanvas.saveData[39];
        byte cooking = GameCanvas.saveData[42];
        byte style = GameCanvas.saveData[41];
        byte charm = GameCanvas.saveData[38];
        byte playerSex = GameCanvas.saveData[0];
        int npcId = npc.props[14];
        int npcType = npc.props[12];
        byte rbar0 = GameCanvas.npcData[npcType * 201 + 20];
        byte rbar1 = GameCanvas.npcData[npcType * 201 + 21];
        byte rbar2 = GameCanvas.npcData[npcType * 201 + 22];
        byte rfri = GameCanvas.npcData[npcType * 201 + 19];
        byte datesSex = GameCanvas.npcData[npcType * 201 + 1];
        byte rhos = GameCanvas.npcData[npcType * 201 + 30];
        int notAttracted = 0;
        // notAttracted is 1 exactly when the sex this type goes out with (npcData byte 1) differs
        // from the player's (saveData[0]).
        if (datesSex != playerSex) {
            notAttracted = 1;
        }
        byte firstThreshold = GameCanvas.npcData[npcType * 201 + 26];
        byte secondThreshold = GameCanvas.npcData[npcType * 201 + 27];
        // isCivilian is 1 for NPC types 2 and 3 only.
        int isCivilian = 0;
        if (npcType == 2 || npcType == 3) {
            isCivilian = 1;
        }
        // Each NPC type has a 19-byte save record from byte 150: byte 0 relation, 13
        // did_fine_flag, 14 mood, 17 dateCount, and bytes 15 to 18 reached as flag bytes 1 to 4
        // through hasFlag. dateCount therefore shares its byte with flag byte 3.
        byte relation = GameCanvas.saveData[150 + npcType * 19];
        byte mood = GameCanvas.saveData[150 + npcType * 19 + 14];
        byte did_fine_flag = GameCanvas.saveData[150 + npcType * 19 + 13];
        byte dateCount = GameCanvas.saveData[150 + npcType * 19 + 17];
        int flag1_0 = hasFlag(npcId, 1, 0);
        int flag1_1 = hasFlag(npcId, 1, 1);
        int passedFirst;
        // passedFirst needs three things: relation above this type's npcData byte 26, flag byte 1
        // bit 0 clear, and notAttracted. The result is written to bit 2 on every call, so bit 2
        // always holds the latest check.
        if (relation > firstThreshold && flag1_0 == 0 && notAttracted == 1) {
            // Example: relation 40 against a threshold of 30, with bit 0 clear and notAttracted 1,
            // gives passedFirst 1; relation 30 gives 0 because the test is strict.
            passedFirst = 1;
            setFlag(npcId, 1, 2, 1);
        } else {
            passedFirst = 0;
            setFlag(npcId, 1, 2, 0);
        }
        int passedSecond;
        // passedSecond needs relation above byte 27, flag byte 1 bit 1 clear and bit 0 set, plus
        // notAttracted, and is stored in bit 3 the same way. The two cannot both be 1, since
        // passedFirst needs bit 0 clear; response 22 sets bit 0 and response 23 sets bit 1.
        if (relation > secondThreshold && flag1_1 == 0 && flag1_0 == 1 && notAttracted == 1) {
            passedSecond = 1;
            setFlag(npcId, 1, 3, 1);
        } else {
            passedSecond = 0;
            setFlag(npcId, 1, 3, 0);
        }
        int flag1_6 = hasFlag(npcId, 1, 6);
        int flag2_0 = hasFlag(npcId, 2, 0);
        int flag2_1 = hasFlag(npcId, 2, 1);
        int flag2_2 = hasFlag(npcId, 2, 2);
        int flag2_3 = hasFlag(npcId, 2, 3);
        // Flag byte 2 bit 4 is set whenever dateCount is positive; this method never clears it.
        if (dateCount > 0) {
            setFlag(npcId, 2, 4, 1);
        }
        int flag2_5 = hasFlag(npcId, 2, 5);
        int style30 = 0;
        int humour40 = 0;
        int confidence30 = 0;
        int hygiene70 = 0;
        int luck30 = 0;
        int cooking30 = 0;
        int style70 = 0;
        // Each of these is an inclusive threshold: luck, confidence, style and cooking from 30,
        // humour from 40, and hygiene and style from 70.
        if (luck >= 30) {
            luck30 = 1;
        }
        if (style >= 30) {
            style30 = 1;
        }
        if (style >= 70) {
            style70 = 1;
        }
        if (humour >= 40) {
            humour40 = 1;
        }
        if (confidence >= 30) {
            confidence30 = 1;
        }
        if (hygiene >= 70) {
            hygiene70 = 1;
        }
        if (cooking >= 30) {
            cooking30 = 1;
        }
        // relation below 0 or at least 30, and mood at most 20 or at least 50, become the 0/1
        // values used throughout the switch; a mood of 21 to 49 leaves both mood values 0.
        int relationNegative = 0;
        int relationHigh = 0;
        int badgeLow = 0;
        int badgeHigh = 0;
        if (relation < 0) {
            relationNegative = 1;
        }
        if (relation >= 30) {
            relationHigh = 1;
        }
        if (mood <= 20) {
            badgeLow = 1;
        }
        if (mood >= 50) {
            badgeHigh = 1;
        }
        // optionValue holds reaction[9], which the earlier step refreshed only for actions below
        // 4.
        int optionValue = GameCanvas.reaction[9];
        int response = -1;
        // Maps the action to a response code and a default sound. Actions 1 and 4 also use the
        // option. An unknown action leaves response at -1, which no case below handles,
        // so only the final flag update and the script fallback run.
        switch (action) {
            case 0:
                response = 0;
                GameCanvas.reactionSound = 30;
                break;
            case 1:
                switch (option) {
                    case 0:
                        response = 8;
                        GameCanvas.reactionSound = 95;
                        break;
                    case 1:
                        response = 7;
                        GameCanvas.reactionSound = 27;
                        break;
                    case 2:
                        response = 9;
                        GameCanvas.reactionSound = 46;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                response = 2;
                GameCanvas.reactionSound = 39;
                break;
            case 3:
                response = 5;
                GameCanvas.reactionSound = 30;
                break;
            case 4:
                switch (option) {
                    case 0:
                        response = 17;
                        break;
                    case 1:
                        response = 18;
                        break;
                    case 2:
                        response = 19;
                        break;
                    case 3:
                        response = 20;
                        break;
                    case 4:
                        response = 30;
                        break;
                    default:
                        break;
                }
                GameCanvas.reactionSound = 39;
                break;
            case 5:
                response = 12;
                break;
            case 6:
                if (hasFlag(npcId, 2, 2) == 1) {
                    response = 14;
                    GameCanvas.reactionSound = 32;
                    break;
                }
                response = 13;
                GameCanvas.reactionSound = 30;
                break;
            case 7:
                response = 15;
                GameCanvas.reactionSound = 30;
                break;
            case 8:
                response = 21;
                GameCanvas.reactionSound = 48;
                break;
            case 9:
                response = 22;
                GameCanvas.reactionSound = 48;
                break;
            case 10:
                response = 23;
                GameCanvas.reactionSound = 49;
                break;
            case 11:
                if (hasFlag(npcId, 2, 5) == 0) {
                    response = 10;
                    GameCanvas.reactionSound = 39;
                    break;
                }
                response = 11;
                GameCanvas.reactionSound = 30;
                break;
            case 12:
                response = 26;
                GameCanvas.reactionSound = 7;
                break;
            case 13:
                response = 25;
                GameCanvas.reactionSound = 34;
                break;
            case 14:
                response = 27;
                GameCanvas.reactionSound = 22;
                break;
            case 15:
                response = 28;
                GameCanvas.reactionSound = 77;
                break;
            default:
                break;
        }
        GameCanvas.reaction[8] = response;
        // reply text index: -1 means no text, -100 keeps reactionText as set
        int reply = -1;
        // saveData[1904] moves from 1 to 2 on response 19 with more than 29 cash, checked before
        // any charge below; with any other response it falls back from 1 to 0. Other values are
        // left alone.
        if (response == 19 && GameCanvas.cash > 29 && GameCanvas.saveData[1904] == 1) {
            GameCanvas.saveData[1904] = 2;
        } else if (GameCanvas.saveData[1904] == 1) {
            GameCanvas.saveData[1904] = 0;
        }
        // Each response case picks an animation and a reply index; break ends the case at the
        // first rule that matches, so the order of the tests sets their priority.
        switch (response) {
            case 0:
                if (relationNegative == 1) {
                    GameCanvas.reactionAnim = 67;
                    reply = 0;
                    break;
                }
                if (rbar1 == 1 && luck30 == 1) {
                    GameCanvas.reactionAnim = 88;
                    reply = 59;
                    break;
                }
                // This test recurs in many cases: it is false only when flag byte 2 has bit 0 or
                // bit 1 set, rfri equals the given value and mood is at most 20. Here rfri 1, 2
                // and 3 fall out to animation 84 with reply 1, 67 with reply 2 and 90 with reply
                // 1, after the nested blocks.
                if (flag2_0 != 1 && flag2_1 != 1 || rfri != 1 || badgeLow != 1) {
                    if (flag2_0 != 1 && flag2_1 != 1 || rfri != 2 || badgeLow != 1) {
                        if (flag2_0 != 1 && flag2_1 != 1 || rfri != 3 || badgeLow != 1) {
                            if (hygiene70 == 1 && rbar0 == 0) {
                                GameCanvas.reactionAnim = 83;
                                reply = 3;
                                break;
                            }
                            // Flag byte 1 bit 6 gives animation 83 with no reply, so reactionText
                            // ends empty and replyText is not replaced.
                            if (flag1_6 == 1) {
                                GameCanvas.reactionAnim = 83;
                                break;
                            }
                            if (badgeLow == 1) {
                                GameCanvas.reactionAnim = 39;
                                reply = 1;
                                break;
                            }
                            if (passedSecond != 1 && passedFirst != 1) {
                                // optionValue is the option column read from npcData for actions
                                // below 4.
                                // Values 4, 1, 0 and 2 choose the animation and reuse replyText as
                                // the reply.
                                if (optionValue == 4) {
                                    GameCanvas.reactionAnim = 50;
                                    GameCanvas.reactionText = GameCanvas.replyText;
                                    reply = -100;
                                    break;
                                }
                                if (optionValue == 1) {
                                    GameCanvas.reactionAnim = 49;
                                    GameCanvas.reactionText = GameCanvas.replyText;
                                    reply = -100;
                                    break;
                                }
                                if (optionValue == 0 && rbar1 == 1) {
                                    GameCanvas.reactionAnim = 81;
                                    GameCanvas.reactionText = GameCanvas.replyText;
                                    reply = -100;
                                    break;
                                }
                                if (optionValue == 0 && badgeHigh == 1) {
                                    GameCanvas.reactionAnim = 80;
                                    GameCanvas.reactionText = GameCanvas.replyText;
                                    reply = -100;
                                    break;
                                }
                                if (optionValue == 0 && humour40 == 1) {
                                    GameCanvas.reactionAnim = 78;
                                    GameCanvas.reactionText = GameCanvas.replyText;
                                    reply = -100;
                                    break;
                                }
                                if (optionValue == 0 && did_fine_flag >= 30) {
                                    GameCanvas.reactionAnim = 79;
                                    GameCanvas.reactionText = GameCanvas.replyText;
                                    reply = -100;
                                    break;
                                }
                                if (optionValue == 0) {
                                    GameCanvas.reactionAnim = 40;
                                    GameCanvas.reactionText = GameCanvas.replyText;
                                    reply = -100;
                                    break;
                                }
                                if (optionValue == 2 && rbar1 == 1) {
                                    GameCanvas.reactionAnim = 88;
                                    GameCanvas.reactionText = GameCanvas.replyText;
                                    reply = -100;
                                    break;
                                }
                                if (optionValue == 2) {
                                    GameCanvas.reactionAnim = 102;
                                    GameCanvas.reactionText = GameCanvas.replyText;
                                    reply = -100;
                                    break;
                                }
                                GameCanvas.reactionAnim = 39;
                                GameCanvas.reactionText = "THIS SHOULDNT HAPPEN, SHOULD HAVE A TEXT REACTION" + GameCanvas.replyText;
                                reply = -1;
                                break;
                            }
                            // With a threshold passed, the reply is 4 for the first and 63 for the
                            // second, with animation 71; responses 7, 8, 9, 17, 18 and 19 end the
                            // same way.
                            GameCanvas.reactionAnim = 71;
                            if (passedFirst == 1) {
                                reply = 4;
                                break;
                            }
                            reply = 63;
                            break;
                        }
                        GameCanvas.reactionAnim = 90;
                        reply = 1;
                        break;
                    }
                    GameCanvas.reactionAnim = 67;
                    reply = 2;
                    break;
                }
                GameCanvas.reactionAnim = 84;
                reply = 1;
                break;
            case 2:
                if (relationNegative == 1) {
                    GameCanvas.reactionAnim = 60;
                    reply = 0;
                    break;
                }
                // Response 2 with that flag pattern for rfri 1 gives no animation and reply 8;
                // reactionText is set, but with animation -1 it is not copied to replyText and the
                // NPC script runs.
                if (flag2_0 != 1 && flag2_1 != 1 || rfri != 1 || badgeLow != 1) {
                    if (luck30 == 1 && rbar1 == 1) {
                        GameCanvas.reactionAnim = 67;
                        reply = 45;
                        break;
                    }
                    if (flag2_0 != 1 && flag2_1 != 1) {
                        // cooking > relation compares a player stat with the NPC's relation
                        // directly, both as signed bytes.
                        if (rbar1 == 0 && cooking > relation && rfri == 3 && badgeLow == 1) {
                            GameCanvas.reactionAnim = 72;
                            reply = 47;
                            break;
                        }
                        if (badgeLow == 1) {
                            GameCanvas.reactionAnim = 75;
                            reply = 48;
                            break;
                        }
                        if (luck30 == 1 && badgeHigh == 1) {
                            GameCanvas.reactionAnim = 69;
                            reply = 50;
                            break;
                        }
                        if (relationHigh == 1 && badgeLow == 0) {
                            GameCanvas.reactionAnim = 76;
                            reply = 51;
                            break;
                        }
                        if (flag2_3 == 0 && rfri == 3 && badgeLow == 1) {
                            GameCanvas.reactionAnim = 77;
                            reply = 54;
                            break;
                        }
                        GameCanvas.reactionAnim = 69;
                        reply = 51;
                        break;
                    }
                    GameCanvas.reactionAnim = 60;
                    reply = 6;
                    break;
                }
                GameCanvas.reactionAnim = -1;
                reply = 8;
                break;
            case 5:
                if (relationNegative == 1) {
                    GameCanvas.reactionAnim = 105;
                    reply = 9;
                    break;
                }
                if (luck30 == 1 && (flag2_0 == 1 || flag2_1 == 1)) {
                    GameCanvas.reactionAnim = 60;
                    reply = 52;
                    break;
                }
                // Response 5 checks the pattern for rfri 1, 3 and 2 in that order, falling out to
                // animation 28 with reply 9, 75 with reply 9 and 84 with reply 1.
                if (flag2_0 != 1 && flag2_1 != 1 || rfri != 1 || badgeLow != 1) {
                    if (flag2_0 != 1 && flag2_1 != 1 || rfri != 3 || badgeLow != 1) {
                        if (flag2_0 != 1 && flag2_1 != 1 || rfri != 2 || badgeLow != 1) {
                            if (luck30 == 1 && rbar1 == 1) {
                                GameCanvas.reactionAnim = 67;
                                reply = 45;
                                break;
                            }
                            if (luck30 == 1 && flag2_2 == 1) {
                                GameCanvas.reactionAnim = 74;
                                reply = 55;
                                break;
                            }
                            if (flag2_0 != 1 && flag2_1 != 1) {
                                GameCanvas.reactionAnim = 39;
                                reply = 56;
                                break;
                            }
                            GameCanvas.reactionAnim = 28;
                            reply = 9;
                            break;
                        }
                        GameCanvas.reactionAnim = 84;
                        reply = 1;
                        break;
                    }
                    GameCanvas.reactionAnim = 75;
                    reply = 9;
                    break;
                }
                GameCanvas.reactionAnim = 28;
                reply = 9;
                break;
            case 7:
                // Response 7 goes through its rules only when flag byte 2 bits 0 and 1 are both
                // clear; otherwise it gives animation 67 with reply 62.
                if (flag2_0 != 1 && flag2_1 != 1) {
                    if (hygiene70 == 1 && rbar0 == 0) {
                        GameCanvas.reactionAnim = 83;
                        reply = 3;
                        break;
                    }
                    if (relationNegative == 1) {
                        GameCanvas.reactionAnim = 62;
                        reply = 62;
                        break;
                    }
                    if (luck30 == 1 && rbar1 == 1) {
                        GameCanvas.reactionAnim = -1;
                        reply = 61;
                        break;
                    }
                    if (confidence30 == 0 && rbar1 == 1) {
                        GameCanvas.reactionAnim = 88;
                        reply = 60;
                        break;
                    }
                    if (passedSecond != 1 && passedFirst != 1) {
                        if (confidence30 == 1) {
                            GameCanvas.reactionAnim = 41;
                            reply = 57;
                            break;
                        }
                        if (badgeHigh == 1) {
                            GameCanvas.reactionAnim = 41;
                            reply = 57;
                            break;
                        }
                        if (relationHigh == 1) {
                            GameCanvas.reactionAnim = 41;
                            reply = 57;
                            break;
                        }
                        GameCanvas.reactionAnim = 83;
                        reply = 57;
                        break;
                    }
                    GameCanvas.reactionAnim = 71;
                    if (passedFirst == 1) {
                        reply = 4;
                        break;
                    }
                    reply = 63;
                    break;
                }
                GameCanvas.reactionAnim = 67;
                reply = 62;
                break;
            case 8:
                if (flag2_1 != 1 && flag2_0 != 1) {
                    if (rbar0 == 0 && hygiene70 == 1) {
                        GameCanvas.reactionAnim = 83;
                        reply = 3;
                        break;
                    }
                    if (relationNegative == 1) {
                        GameCanvas.reactionAnim = 62;
                        reply = 60;
                        break;
                    }
                    if (luck30 == 1 && rbar1 == 1) {
                        GameCanvas.reactionAnim = 60;
                        reply = 61;
                        break;
                    }
                    if (confidence30 == 0 && rbar1 == 1) {
                        GameCanvas.reactionAnim = 88;
                        reply = 60;
                        break;
                    }
                    if (passedFirst != 1 && passedSecond != 1) {
                        // These two rules end with reply -100 while reactionText is still the
                        // empty string set at the start, so replyText keeps its earlier value.
                        if (badgeHigh == 1 && style70 == 1) {
                            GameCanvas.reactionAnim = 41;
                            reply = -100;
                            break;
                        }
                        if (relationHigh == 1 && style70 == 1) {
                            GameCanvas.reactionAnim = 41;
                            reply = -100;
                            break;
                        }
                        GameCanvas.reactionAnim = 83;
                        reply = 57;
                        break;
                    }
                    GameCanvas.reactionAnim = 71;
                    if (passedFirst == 1) {
                        reply = 4;
                        break;
                    }
                    reply = 63;
                    break;
                }
                GameCanvas.reactionAnim = 67;
                reply = 62;
                break;
            case 9:
                // Response 9 uses the flag pattern without the mood condition: rfri 1, 3 and 2
                // fall out to animation 84, 90 and 60, each with reply 10.
                if (flag2_0 != 1 && flag2_1 != 1 || rfri != 1) {
                    if (flag2_0 != 1 && flag2_1 != 1 || rfri != 3) {
                        if (flag2_0 != 1 && flag2_1 != 1 || rfri != 2) {
                            if (relationNegative == 1) {
                                GameCanvas.reactionAnim = 60;
                                reply = 62;
                                break;
                            }
                            if (luck30 == 1 && rbar1 == 1) {
                                GameCanvas.reactionAnim = 67;
                                reply = 61;
                                break;
                            }
                            if (passedSecond != 1 && passedFirst != 1) {
                                if (badgeHigh == 1 && style70 == 1) {
                                    GameCanvas.reactionAnim = 41;
                                    reply = 57;
                                    break;
                                }
                                if (relationHigh == 1 && style70 == 1) {
                                    GameCanvas.reactionAnim = 41;
                                    reply = 57;
                                    break;
                                }
                                GameCanvas.reactionAnim = 83;
                                reply = 57;
                                break;
                            }
                            GameCanvas.reactionAnim = 71;
                            if (passedFirst == 1) {
                                reply = 4;
                                break;
                            }
                            reply = 63;
                            break;
                        }
                        GameCanvas.reactionAnim = 60;
                        reply = 10;
                        break;
                    }
                    GameCanvas.reactionAnim = 90;
                    reply = 10;
                    break;
                }
                GameCanvas.reactionAnim = 84;
                reply = 10;
                break;
            case 10:
                // Response 10 comes from action 11 while flag byte 2 bit 5 is clear; relation 20
                // or more gives animation 30 and reply 12 and sets bit 5, so the next action 11
                // becomes response 11.
                if (relation >= 20) {
                    GameCanvas.reactionAnim = 30;
                    reply = 12;
                    setFlag(npcId, 2, 5, 1);
                    break;
                }
                if (flag2_3 == 0) {
                    GameCanvas.reactionAnim = 83;
                    reply = 13;
                    break;
                }
                if (relation < 20) {
                    GameCanvas.reactionAnim = 83;
                    reply = 14;
                    break;
                }
                GameCanvas.reactionAnim = -1;
                reply = 11;
                break;
            case 11: {
                // Response 11 tests in order: types 2 and 3 while saveData[2003] is below 7,
                // negative relation, rbar2, the type stored in saveData[86], notAttracted 0 with
                // relation at most 80, luck with rbar1, low mood, and a different type stored in
                // saveData[87], where 127 means none.
                if (GameCanvas.saveData[2003] < 7 && (npcType == 2 || npcType == 3)) {
                    GameCanvas.reactionAnim = 87;
                    reply = 32;
                    break;
                }
                if (relationNegative == 1) {
                    GameCanvas.reactionAnim = 67;
                    reply = 0;
                    break;
                }
                if (rbar2 == 1) {
                    GameCanvas.reactionAnim = 87;
                    break;
                }
                if (GameCanvas.saveData[86] == npcType) {
                    GameCanvas.reactionAnim = 87;
                    reply = 28;
                    break;
                }
                if (notAttracted == 0 && relation <= 80) {
                    GameCanvas.reactionAnim = 87;
                    reply = 15;
                    break;
                }
                if (luck30 == 1 && rbar1 == 1) {
                    GameCanvas.reactionAnim = 67;
                    reply = 16;
                    break;
                }
                if (badgeLow == 1) {
                    GameCanvas.reactionAnim = 83;
                    reply = 17;
                    break;
                }
                if (GameCanvas.saveData[87] != 127 && GameCanvas.saveData[87] != npcType) {
                    GameCanvas.reactionAnim = 83;
                    reply = 18;
                    break;
                }
                // Types 31 and 32 with notAttracted 0 and relation 81 or more set an alarm one
                // hour (3,600,000 ms) ahead and add one to dateCount.
                if (notAttracted == 0 && relation >= 81 && (npcType == 31 || npcType == 32)) {
                    computeClockOffset(3600000);
                    GameCanvas.reactionAnim = 48;
                    GameCanvas.reactionText = GameCanvas.getText(GameCanvas.eventTexts, 12);
                    int index = 150 + npcType * 19 + 17;
                    GameCanvas.saveData[index] = (byte) (GameCanvas.saveData[index] + 1);
                    reply = -100;
                    break;
                }
                // After that, mood below 50 gives reply 28 and any type other than 31 and 32 gives
                // reply 27.
                if (mood < 50) {
                    GameCanvas.reactionAnim = 48;
                    reply = 28;
                    break;
                }
                if (npcType != 31 && npcType != 32) {
                    GameCanvas.reactionAnim = 87;
                    reply = 27;
                    break;
                }
                if (mood < 50 && npcType != 31 && npcType != 32) {
                    computeClockOffset(3600000);
                    GameCanvas.reactionAnim = 50;
                    GameCanvas.reactionText = GameCanvas.getText(GameCanvas.eventTexts, 12);
                    int index = 150 + npcType * 19 + 17;
                    GameCanvas.saveData[index] = (byte) (GameCanvas.saveData[index] + 1);
                    reply = -100;
                    break;
                }
                // saveData[1510] lets this path through once: it is set to 1 as the alarm is set
                // and dateCount goes up.
                if (GameCanvas.saveData[1510] == 0) {
                    GameCanvas.saveData[1510] = 1;
                    computeClockOffset(3600000);
                    GameCanvas.reactionAnim = 50;
                    GameCanvas.reactionText = GameCanvas.getText(GameCanvas.eventTexts, 12);
                    reply = -100;
                    int index = 150 + npcType * 19 + 17;
                    GameCanvas.saveData[index] = (byte) (GameCanvas.saveData[index] + 1);
                    break;
                }
                // Otherwise the text for event 12 shows with animation 29 only while
                // saveData[2118] is 1, which computeClockOffset sets; if not, the animation stays
                // -1 and the NPC script runs.
                if (GameCanvas.saveData[2118] == 1) {
                    GameCanvas.reactionAnim = 29;
                    GameCanvas.reactionText = GameCanvas.getText(GameCanvas.eventTexts, 12);
                    reply = -100;
                }
                break;
            }
            case 12:
                reply = -100;
                GameCanvas.redrawWorld = true;
                break;
            case 13:
                // Response 13 comes from action 6 while flag byte 2 bit 2 is clear. Success needs
                // byte 2 bit 3 set, notAttracted, relation above 30, no type in saveData[87],
                // saveData[86] not this type, type 31 or 32, byte 2 bit 5 set and byte 1 bits 0
                // and 1 set.
                if (GameCanvas.saveData[2003] < 7 && (npcType == 2 || npcType == 3)) {
                    GameCanvas.reactionAnim = 87;
                    reply = 33;
                    break;
                }
                if (relationNegative == 1) {
                    GameCanvas.reactionAnim = -1;
                    break;
                }
                if (rbar2 == 1) {
                    GameCanvas.reactionAnim = -1;
                    break;
                }
                if (flag2_3 != 0 && notAttracted != 0) {
                    if (relation <= 30) {
                        GameCanvas.reactionAnim = 39;
                        reply = 22;
                        break;
                    }
                    if (GameCanvas.saveData[87] != 127) {
                        GameCanvas.reactionAnim = 39;
                        reply = 18;
                        break;
                    }
                    if (GameCanvas.saveData[86] == npcType) {
                        GameCanvas.reactionAnim = 39;
                        reply = 50;
                        break;
                    }
                    if (npcType != 31 && npcType != 32) {
                        GameCanvas.reactionAnim = 87;
                        reply = 27;
                        break;
                    }
                    if (flag2_5 == 0) {
                        GameCanvas.reactionAnim = 87;
                        reply = 5;
                        break;
                    }
                    if (flag1_0 == 0) {
                        GameCanvas.reactionAnim = 87;
                        reply = 4;
                        break;
                    }
                    if (flag1_1 == 0) {
                        GameCanvas.reactionAnim = 87;
                        reply = 63;
                        break;
                    }
                    // Success sets flag byte 2 bit 2, so the next action 6 becomes response 14,
                    // clears byte 2 bit 0 and stores the type in saveData[87]; the second path
                    // also moves saveData[2003] from 7 to 8.
                    if (npcType != 2 && (npcType != 3 || GameCanvas.saveData[2003] < 7)) {
                        GameCanvas.reactionAnim = 44;
                        reply = -100;
                        setFlag(npcId, 2, 2, 1);
                        setFlag(npcId, 2, 0, 0);
                        GameCanvas.saveData[87] = (byte) npcType;
                        break;
                    }
                    GameCanvas.reactionAnim = 44;
                    reply = -100;
                    setFlag(npcId, 2, 2, 1);
                    setFlag(npcId, 2, 0, 0);
                    GameCanvas.saveData[87] = (byte) npcType;
                    if (GameCanvas.saveData[2003] == 7) {
                        GameCanvas.saveData[2003] = 8;
                    }
                    break;
                }
                GameCanvas.reactionAnim = 39;
                reply = 21;
                break;
            case 14:
                GameCanvas.reactionAnim = 85;
                reply = 23;
                // Response 14 undoes a response 13 success: it clears byte 1 bit 0 and byte 2 bit
                // 2, sets byte 2 bit 0, returns saveData[87] to 127 and stores the type in
                // saveData[88].
                setFlag(npcId, 1, 0, 0);
                setFlag(npcId, 2, 2, 0);
                setFlag(npcId, 2, 0, 1);
                GameCanvas.saveData[87] = 127;
                GameCanvas.saveData[88] = (byte) npcType;
                // With saveData[2003] at 6, three script opcodes run as well.
                if (GameCanvas.saveData[2003] == 6) {
                    GameStateMachine.executeOpcode(133, -3, 8, -1, -1);
                    GameStateMachine.executeOpcode(138, 49, -1, -1, -1);
                    GameStateMachine.executeOpcode(216, 32, -1, -1, -1);
                }
                break;
            case 17:
                if (rbar1 == 1 && luck30 == 1) {
                    GameCanvas.reactionAnim = 67;
                    reply = 29;
                    break;
                }
                if (did_fine_flag >= 70) {
                    GameCanvas.reactionAnim = 92;
                    reply = 30;
                    break;
                }
                if (flag2_0 != 1 && flag2_1 != 1 || rfri != 1 || badgeLow != 1) {
                    if (flag2_0 != 1 && flag2_1 != 1 || rfri != 3 || badgeLow != 1) {
                        if (flag2_0 != 1 && flag2_1 != 1 || rfri != 2 || badgeLow != 1) {
                            if (hygiene70 == 1 && rbar0 == 0) {
                                GameCanvas.reactionAnim = 83;
                                reply = 3;
                                break;
                            }
                            if (passedSecond != 1 && passedFirst != 1) {
                                // Responses 17 to 20 each need a minimum of cash and charge less
                                // than it: 25 to charge 5, 30 for 10, 40 for 20 and 70 for 50.
                                // Example: 27 cash on response 17 leaves 22. Each charge sets
                                // vars[44] to 12 and calls playMusic(14).
                                if (GameCanvas.cash < 25) {
                                    GameCanvas.reactionAnim = 34;
                                    reply = 36;
                                    break;
                                }
                                GameCanvas.reactionAnim = 96;
                                GameCanvas.cash -= 5;
                                GameCanvas.vars[44] = 12;
                                GameCanvas.playMusic(14);
                                break;
                            }
                            GameCanvas.reactionAnim = 71;
                            if (passedFirst == 1) {
                                reply = 4;
                                break;
                            }
                            reply = 63;
                            break;
                        }
                        GameCanvas.reactionAnim = 67;
                        reply = 2;
                        break;
                    }
                    GameCanvas.reactionAnim = 31;
                    reply = 1;
                    break;
                }
                GameCanvas.reactionAnim = 84;
                reply = 1;
                break;
            case 18:
                if (rbar1 == 1 && luck30 == 1) {
                    GameCanvas.reactionAnim = 67;
                    reply = 29;
                    break;
                }
                if (hygiene70 == 1 && rbar0 == 0) {
                    GameCanvas.reactionAnim = 83;
                    reply = 3;
                    break;
                }
                if (passedSecond != 1 && passedFirst != 1) {
                    if (GameCanvas.cash < 30) {
                        GameCanvas.reactionAnim = 34;
                        reply = 36;
                        break;
                    }
                    GameCanvas.reactionAnim = 100;
                    GameCanvas.cash -= 10;
                    GameCanvas.vars[44] = 12;
                    GameCanvas.playMusic(14);
                    break;
                }
                GameCanvas.reactionAnim = 71;
                if (passedFirst == 1) {
                    reply = 4;
                    break;
                }
                reply = 63;
                break;
            case 19:
                if (rbar1 == 1 && luck30 == 1) {
                    GameCanvas.reactionAnim = 67;
                    reply = 29;
                    break;
                }
                if (hygiene70 == 1 && rbar0 == 0) {
                    GameCanvas.reactionAnim = 83;
                    reply = 3;
                    break;
                }
                if (passedSecond != 1 && passedFirst != 1) {
                    if (GameCanvas.cash < 40) {
                        GameCanvas.reactionAnim = 34;
                        reply = 36;
                        break;
                    }
                    GameCanvas.reactionAnim = 94;
                    GameCanvas.cash -= 20;
                    GameCanvas.vars[44] = 12;
                    GameCanvas.playMusic(14);
                    break;
                }
                GameCanvas.reactionAnim = 71;
                if (passedFirst == 1) {
                    reply = 4;
                    break;
                }
                reply = 63;
                break;
            case 20:
                if (GameCanvas.cash < 70) {
                    GameCanvas.reactionAnim = 34;
                    reply = 36;
                    break;
                }
                GameCanvas.reactionAnim = 101;
                GameCanvas.reactionText = "";
                reply = -100;
                GameCanvas.cash -= 50;
                GameCanvas.vars[44] = 12;
                GameCanvas.playMusic(14);
                break;
            case 21:
                if (relationNegative == 1) {
                    GameCanvas.reactionAnim = 67;
                    reply = 16;
                    break;
                }
                if (rbar1 == 1 && luck30 == 1) {
                    GameCanvas.reactionAnim = 67;
                    break;
                }
                if (did_fine_flag >= 70) {
                    GameCanvas.reactionAnim = 46;
                    break;
                }
                // Response 21 gets past this point only with flag byte 2 bit 3 set; this method
                // only ever sets that bit, at the end of each call, so here it blocks just the
                // first reaction with this NPC.
                if (flag2_3 == 0) {
                    GameCanvas.reactionAnim = 39;
                    reply = 21;
                    break;
                }
                if (flag2_0 != 1 && flag2_1 != 1 || rfri != 1 || badgeLow != 1) {
                    if (flag2_0 != 1 && flag2_1 != 1 || rfri != 3 || badgeLow != 1) {
                        if (flag2_0 != 1 && flag2_1 != 1 || rfri != 2 || badgeLow != 1) {
                            if (hygiene70 == 1 && rbar0 == 0) {
                                GameCanvas.reactionAnim = 83;
                                reply = 3;
                                break;
                            }
                            // did_fine_flag 30 or more with notAttracted gives animation 46 and no
                            // reply; the relation rules that follow use a fixed 30, where response
                            // 22 uses the NPC's first threshold.
                            if (did_fine_flag >= 30 && notAttracted == 1) {
                                GameCanvas.reactionAnim = 46;
                                break;
                            }
                            if (rbar1 == 1 && relation <= 30) {
                                GameCanvas.reactionAnim = 60;
                                break;
                            }
                            if (rfri == 3 && badgeLow == 1 && relation <= 30) {
                                GameCanvas.reactionAnim = 64;
                                reply = 1;
                                break;
                            }
                            if (style30 == 1 && relation <= 30) {
                                GameCanvas.reactionAnim = 66;
                                break;
                            }
                            if (relation < 30) {
                                GameCanvas.reactionAnim = 65;
                                reply = 22;
                                break;
                            }
                            if (rfri == 2 && badgeLow == 1) {
                                GameCanvas.reactionAnim = 60;
                                break;
                            }
                            if (mood == 1 && badgeLow == 1) {
                                GameCanvas.reactionAnim = 45;
                                reply = 8;
                                break;
                            }
                            if (rbar1 == 0 && cooking > relation) {
                                GameCanvas.reactionAnim = 58;
                                break;
                            }
                            if (rbar1 == 0 && cooking30 == 1 && rfri == 3 && badgeLow == 1) {
                                GameCanvas.reactionAnim = 58;
                                break;
                            }
                            GameCanvas.reactionAnim = 45;
                            break;
                        }
                        GameCanvas.reactionAnim = 67;
                        reply = 2;
                        break;
                    }
                    GameCanvas.reactionAnim = 59;
                    reply = 1;
                    break;
                }
                GameCanvas.reactionAnim = 45;
                reply = 8;
                break;
            case 22:
                // Responses 22 and 23 take the normal path unless saveData[2003] is 5 or 6 and the
                // type is 2 or 3. The special path checks saveData[87]: with a type stored it sets
                // [2003] to 6, otherwise it sets byte 1 bit 0 and [2003] to 7.
                if (GameCanvas.saveData[2003] != 5 && GameCanvas.saveData[2003] != 6 || npcType != 2 && npcType != 3) {
                    if (relationNegative == 1) {
                        GameCanvas.reactionAnim = 67;
                        reply = 22;
                        break;
                    }
                    if (rbar1 == 1 && luck30 == 1) {
                        GameCanvas.reactionAnim = 67;
                        break;
                    }
                    if (did_fine_flag >= 70) {
                        GameCanvas.reactionAnim = 46;
                        // The successful rules of response 22 set flag byte 1 bit 0, which ends
                        // passedFirst and lets passedSecond apply on later calls.
                        setFlag(npcId, 1, 0, 1);
                        break;
                    }
                    if (flag2_3 == 0) {
                        GameCanvas.reactionAnim = 39;
                        reply = 21;
                        break;
                    }
                    if (flag2_0 != 1 && flag2_1 != 1 || rfri != 1 || badgeLow != 1) {
                        if (flag2_0 != 1 && flag2_1 != 1 || rfri != 3 || badgeLow != 1) {
                            if (flag2_0 != 1 && flag2_1 != 1 || rfri != 2 || badgeLow != 1) {
                                if (hygiene70 == 1 && rbar0 == 0) {
                                    GameCanvas.reactionAnim = 83;
                                    reply = 3;
                                    break;
                                }
                                if (did_fine_flag >= 30 && notAttracted == 1) {
                                    GameCanvas.reactionAnim = 46;
                                    setFlag(npcId, 1, 0, 1);
                                    break;
                                }
                                if (passedSecond != 1 && passedFirst != 1) {
                                    // At or below the first threshold, response 22 answers by
                                    // rbar1, by mood with rfri 3, by style, or else with animation
                                    // 65 and reply 24.
                                    if (rbar1 == 1 && relation <= firstThreshold) {
                                        GameCanvas.reactionAnim = 60;
                                        break;
                                    }
                                    if (rfri == 3 && badgeLow == 1 && relation <= firstThreshold) {
                                        GameCanvas.reactionAnim = 64;
                                        reply = 1;
                                        break;
                                    }
                                    if (style30 == 1 && relation <= firstThreshold) {
                                        GameCanvas.reactionAnim = 66;
                                        break;
                                    }
                                    if (relation <= firstThreshold) {
                                        GameCanvas.reactionAnim = 65;
                                        reply = 24;
                                        break;
                                    }
                                    if (rfri == 2 && badgeLow == 1) {
                                        GameCanvas.reactionAnim = 60;
                                        break;
                                    }
                                    if (rfri == 1 && badgeLow == 1) {
                                        GameCanvas.reactionAnim = 45;
                                        reply = 8;
                                        setFlag(npcId, 1, 0, 1);
                                        break;
                                    }
                                    if (rbar1 == 0 && cooking > relation) {
                                        GameCanvas.reactionAnim = 58;
                                        setFlag(npcId, 1, 0, 1);
                                        break;
                                    }
                                    if (rbar1 == 0 && cooking30 == 1 && rfri == 3 && badgeLow == 1) {
                                        GameCanvas.reactionAnim = 58;
                                        setFlag(npcId, 1, 0, 1);
                                        break;
                                    }
                                    GameCanvas.reactionAnim = 45;
                                    setFlag(npcId, 1, 0, 1);
                                    break;
                                }
                                GameCanvas.reactionAnim = 47;
                                setFlag(npcId, 1, 0, 1);
                                break;
                            }
                            GameCanvas.reactionAnim = 67;
                            reply = 2;
                            break;
                        }
                        GameCanvas.reactionAnim = 59;
                        reply = 1;
                        break;
                    }
                    GameCanvas.reactionAnim = 63;
                    reply = 1;
                    break;
                }
                if (GameCanvas.saveData[87] != 127) {
                    GameCanvas.reactionAnim = 65;
                    reply = 34;
                    GameCanvas.saveData[2003] = 6;
                    GameStateMachine.executeOpcode(138, 50, -1, -1, -1);
                    GameStateMachine.executeOpcode(216, 40, -1, -1, -1);
                    break;
                }
                GameCanvas.reactionAnim = 47;
                setFlag(npcId, 1, 0, 1);
                reply = 35;
                GameCanvas.saveData[2003] = 7;
                GameStateMachine.executeOpcode(138, 52, -1, -1, -1);
                break;
            case 23:
                if (GameCanvas.saveData[2003] != 5 && GameCanvas.saveData[2003] != 6 || npcType != 2 && npcType != 3) {
                    if (relationNegative == 1) {
                        GameCanvas.reactionAnim = 67;
                        reply = 22;
                        break;
                    }
                    if (rbar1 == 1 && luck30 == 1) {
                        GameCanvas.reactionAnim = 67;
                        break;
                    }
                    if (did_fine_flag >= 70) {
                        GameCanvas.reactionAnim = -1;
                        setFlag(npcId, 1, 1, 1);
                        break;
                    }
                    if (flag2_3 == 0) {
                        GameCanvas.reactionAnim = 67;
                        reply = 21;
                        break;
                    }
                    if (flag2_0 != 1 && flag2_1 != 1 || rfri != 1 || badgeLow != 1) {
                        if (flag2_0 != 1 && flag2_1 != 1 || rfri != 3 || badgeLow != 1) {
                            if (flag2_0 != 1 && flag2_1 != 1 || rfri != 2 || badgeLow != 1) {
                                if (hygiene70 == 1 && rbar0 == 0) {
                                    GameCanvas.reactionAnim = 83;
                                    reply = 3;
                                    break;
                                }
                                if (did_fine_flag >= 30 && notAttracted == 1) {
                                    GameCanvas.reactionAnim = -1;
                                    setFlag(npcId, 1, 1, 1);
                                    break;
                                }
                                // passedSecond alone is enough for response 23; its successes set
                                // flag byte 1 bit 1, which ends passedSecond on later calls.
                                if (passedSecond == 1) {
                                    GameCanvas.reactionAnim = 55;
                                    setFlag(npcId, 1, 1, 1);
                                    break;
                                }
                                // The first two rules here use a fixed 70, while the style rule
                                // uses the NPC's second threshold.
                                if (rbar1 == 1 && relation <= 70) {
                                    GameCanvas.reactionAnim = 60;
                                    break;
                                }
                                if (rfri == 3 && badgeLow == 1 && relation <= 70) {
                                    GameCanvas.reactionAnim = 64;
                                    reply = 1;
                                    break;
                                }
                                if (style30 == 1 && relation <= secondThreshold) {
                                    GameCanvas.reactionAnim = 66;
                                    break;
                                }
                                // Above the second threshold with byte 1 bit 0 set, every rule
                                // except the rfri 2 low-mood one sets bit 1.
                                if (relation > secondThreshold && flag1_0 != 0) {
                                    if (rfri == 2 && badgeLow == 1) {
                                        GameCanvas.reactionAnim = 60;
                                        break;
                                    }
                                    if (rfri == 1 && badgeLow == 1) {
                                        GameCanvas.reactionAnim = 55;
                                        reply = 8;
                                        setFlag(npcId, 1, 1, 1);
                                        break;
                                    }
                                    if (rbar1 == 0 && cooking > relation) {
                                        GameCanvas.reactionAnim = 56;
                                        setFlag(npcId, 1, 1, 1);
                                        break;
                                    }
                                    if (rbar1 == 0 && cooking30 == 1 && rfri == 3 && badgeLow == 1) {
                                        GameCanvas.reactionAnim = 56;
                                        setFlag(npcId, 1, 1, 1);
                                        break;
                                    }
                                    if (dateCount >= 3) {
                                        GameCanvas.reactionAnim = 55;
                                        setFlag(npcId, 1, 1, 1);
                                        break;
                                    }
                                    GameCanvas.reactionAnim = 55;
                                    setFlag(npcId, 1, 1, 1);
                                    break;
                                }
                                GameCanvas.reactionAnim = 65;
                                reply = 24;
                                break;
                            }
                            GameCanvas.reactionAnim = 67;
                            reply = 2;
                            break;
                        }
                        GameCanvas.reactionAnim = 59;
                        reply = 1;
                        break;
                    }
                    GameCanvas.reactionAnim = 63;
                    reply = 1;
                    break;
                }
                if (GameCanvas.saveData[87] != 127) {
                    GameCanvas.reactionAnim = 65;
                    reply = 34;
                    GameCanvas.saveData[2003] = 6;
                    GameStateMachine.executeOpcode(138, 50, -1, -1, -1);
                    GameStateMachine.executeOpcode(216, 40, -1, -1, -1);
                    break;
                }
                GameCanvas.reactionAnim = 47;
                setFlag(npcId, 1, 0, 1);
                reply = 35;
                GameCanvas.saveData[2003] = 7;
                GameStateMachine.executeOpcode(138, 52, -1, -1, -1);
                break;
            case 25:
                // Every branch of response 25 except the civilian one ends with reply -100 while
                // reactionText is empty, so only the animation differs and replyText is kept.
                if (isCivilian == 1) {
                    GameCanvas.reactionAnim = 66;
                    reply = 26;
                    break;
                }
                if (style70 == 1) {
                    GameCanvas.reactionAnim = 87;
                    reply = -100;
                    break;
                }
                if (rbar1 == 1) {
                    GameCanvas.reactionAnim = 52;
                    reply = -100;
                    break;
                }
                if (badgeLow == 1 && rfri == 3) {
                    GameCanvas.reactionAnim = 90;
                    reply = -100;
                    break;
                }
                if (badgeLow == 1 && rfri == 1) {
                    GameCanvas.reactionAnim = 84;
                    reply = -100;
                    break;
                }
                if (badgeLow == 1 && rfri == 2) {
                    GameCanvas.reactionAnim = 67;
                    reply = -100;
                    break;
                }
                GameCanvas.reactionAnim = 93;
                reply = -100;
                break;
            case 26:
                GameCanvas.reactionAnim = 66;
                reply = 58;
                break;
            case 27:
                if (rbar2 == 1) {
                    GameCanvas.reactionAnim = 40;
                    reply = 31;
                    break;
                }
                if (isCivilian == 1) {
                    GameCanvas.reactionAnim = 66;
                    break;
                }
                if (datesSex == 1 && playerSex == 0) {
                    GameCanvas.reactionAnim = 70;
                    break;
                }
                // The charm bar depends on rhos: below 61 for rhos 2 and below 31 for rhos 1 give
                // animation 52 with reply 31, before the general cut at 30.
                if (rhos == 2 && charm < 61) {
                    GameCanvas.reactionAnim = 52;
                    reply = 31;
                    break;
                }
                if (rhos == 1 && charm < 31) {
                    GameCanvas.reactionAnim = 52;
                    reply = 31;
                    break;
                }
                if (rbar1 == 1 && charm <= 30) {
                    GameCanvas.reactionAnim = 52;
                    reply = 31;
                    break;
                }
                if (charm <= 30) {
                    GameCanvas.reactionAnim = 51;
                    break;
                }
                if (rbar1 == 1 && charm >= 31) {
                    GameCanvas.reactionAnim = 53;
                    break;
                }
                if (rfri == 3 && badgeLow == 1) {
                    GameCanvas.reactionAnim = 54;
                    break;
                }
                GameCanvas.reactionAnim = 99;
                break;
            case 28:
                GameCanvas.reactionAnim = 106;
                // Response 28 adds 25 cash without any check.
                GameCanvas.cash += 25;
                GameCanvas.playMusic(14);
                break;
            case 30:
                GameCanvas.reactionAnim = 102;
                GameCanvas.reactionText = "a fancy gift is given";
                reply = -100;
                break;
            default:
                break;
        }
        // A real reply index loads reactionTexts from compressed block 71 on first use and keeps
        // it; -1 clears the text, and -100 keeps whatever a branch stored.
        if (reply != -1 && reply != -100) {
            if (GameCanvas.reactionTexts == null) {
                GameCanvas.reactionTexts = GameCanvas.loadCompressedBlock(71, true);
            }
            GameCanvas.reactionText = GameCanvas.getText(GameCanvas.reactionTexts, reply);
        } else if (reply != -100) {
            GameCanvas.reactionText = "";
        }
        // Flag byte 2 bit 3 is set on every call, after all the rules above have read it, so the
        // flag2_3 tests see the state left by earlier calls.
        setFlag(GameCanvas.reaction[1], 2, 3, 1);
        // With an animation, a non-empty reply becomes the new replyText, a sound plays (47 when
        // none was chosen), the animation opcode runs and the player enters state 5. Without one,
        // the NPC script in props[23] runs and the player also enters state 5.
        if (GameCanvas.reactionAnim != -1) {
            GameCanvas.reaction[11] = GameCanvas.reactionAnim;
            if (GameCanvas.reactionText != "") {
                GameCanvas.replyText = GameCanvas.reactionText;
            }
            if (GameCanvas.reactionSound != -1) {
                GameStateMachine.executeOpcode(171, 1, GameCanvas.reactionSound, -1, -1);
            } else {
                GameStateMachine.executeOpcode(171, 1, 47, -1, -1);
            }
            GameStateMachine.executeOpcode(182, GameCanvas.reactionAnim, -1, -1, -1);
            Sprite.player.setState(5);
        }
        if (GameCanvas.reactionAnim == -1) {
            GameStateMachine.executeOpcode(161, npc.props[23], -1, -1, -1);
            Sprite.player.setState(5);
        }
    }

    // Runs count script records of five 16-bit words each, stopping early at the guarded record 116/148 or 128/148
    public static void runRecords(int first, int count, byte[] table, int offset) {
        // Records are 10 bytes, and the record area starts after offset six-byte header entries.
        // Example: first 3 with offset 4 starts at byte 24 + 30 = 54, and record i at 54 + 10i.
        int d = first * 10 + offset * 6;
        for (int i = 0; i < count; i++) {
            int x0 = d + i * 10;
            // Words are sign-extended through short here, so 0xFFFF arrives as -1. runRecord
            // passes the same words unsigned.
            short op = (short) ((table[x0] & 0xFF) << 8 | table[x0 + 1] & 0xFF);
            short dest = (short) ((table[x0 + 2] & 0xFF) << 8 | table[x0 + 2 + 1] & 0xFF);
            short a1 = (short) ((table[x0 + 4] & 0xFF) << 8 | table[x0 + 4 + 1] & 0xFF);
            short a2 = (short) ((table[x0 + 6] & 0xFF) << 8 | table[x0 + 6 + 1] & 0xFF);
            short a3 = (short) ((table[x0 + 8] & 0xFF) << 8 | table[x0 + 8 + 1] & 0xFF);
            // Op 116 with flags[0] set, or op 128 with it clear, aimed at 148 ends the block: that
            // record and all after it are skipped.
            if (op == 116 && GameCanvas.flags[0] && dest == 148 || op == 128 && !GameCanvas.flags[0] && dest == 148) {
                break;
            }
            GameStateMachine.executeOpcode(op, dest, a1, a2, a3);
        }
    }

    // Runs a single script record; returns false when its opcode is 0
    public static boolean runRecord(int first, byte[] table, int offset, int s) {
        // Unlike runRecords there is no guard record and the words stay unsigned.
        int x0 = first * 10 + offset * 6;
        // s selects the record within the block, using the same 10-byte layout as runRecords.
        int x1 = x0 + s * 10;
        int op = (table[x1] & 0xFF) << 8 | table[x1 + 1] & 0xFF;
        GameStateMachine.executeOpcode(op, (table[x1 + 2] & 0xFF) << 8 | table[x1 + 2 + 1] & 0xFF, (table[x1 + 4] & 0xFF) << 8 | table[x1 + 4 + 1] & 0xFF,
                (table[x1 + 6] & 0xFF) << 8 | table[x1 + 6 + 1] & 0xFF, (table[x1 + 8] & 0xFF) << 8 | table[x1 + 8 + 1] & 0xFF);
        // The record runs even when its opcode is 0; the false result is what state 8 in
        // updateEntities uses to end its script.
        if (op == 0) {
            return false;
        } else {
            return true;
        }
    }

    // Sets the starting stats, clock and flags for a new game
    public static void resetDefaults() {
        int i;
        // Stats 34 to 37 start at 50, 50, 40 and 50 and the values 38 to 45 low; advanceClock
        // raises 34 to 37 every hour.
        GameCanvas.saveData[34] = 50;
        GameCanvas.saveData[35] = 50;
        GameCanvas.saveData[36] = 40;
        GameCanvas.saveData[37] = 50;
        GameCanvas.saveData[38] = 5;
        GameCanvas.saveData[39] = 5;
        GameCanvas.saveData[40] = 5;
        GameCanvas.saveData[41] = 5;
        GameCanvas.saveData[42] = 0;
        GameCanvas.saveData[43] = 5;
        GameCanvas.saveData[44] = 5;
        GameCanvas.saveData[45] = 0;
        // 8 hours 55 minutes is 32,100,000 ms, shown by formatClockTime as 8:55am; clockDays is
        // not changed here.
        GameCanvas.clockMs = 8 * 60 * 60 * 1000 + 55 * 60 * 1000;
        // Bytes 169 and 188 are byte 0, the relation, of the records for NPC types 1 and 2 (150 +
        // 19 and 150 + 38).
        GameCanvas.saveData[169] = 50;
        GameCanvas.saveData[188] = 50;
        // 127 marks saveData[86], [87] and [88] as holding no NPC type; chooseReaction tests [87]
        // against 127.
        GameCanvas.saveData[86] = 127;
        GameCanvas.saveData[2159] = 1;
        GameCanvas.saveData[87] = 127;
        GameCanvas.saveData[88] = 127;
        GameCanvas.saveData[109] = 0;
        GameCanvas.saveData[110] = 127;
        // Mood, byte 14 of each NPC type's record, starts at 50 for every type in npcData (its
        // length over 201), which chooseReaction already counts as high mood.
        int len = GameCanvas.npcData.length / 201;
        for (i = 0; i < len; i++) {
            GameCanvas.saveData[150 + i * 19 + 14] = 50;
        }
        GameCanvas.saveData[97] = 0;
        GameCanvas.saveData[99] = 0;
        GameCanvas.saveData[100] = 0;
        GameCanvas.unlockFlags = 0;
        GameCanvas.saveData[98] = 0;
        GameCanvas.saveData[2150] = 0;
        // applyOption(true) is called only when saveData[78] is 1.
        if (GameCanvas.saveData[78] == 1) {
            GameCanvas.applyOption(true);
        }
    }

    // Sets a bit in achievementFlags and reports it the first time it is set
    public static void setFlagBit(int i) {
        int mask = 1 << i;
        // The report opcode runs only when the bit changes from clear to set; setting an already
        // set bit does nothing.
        if ((GameCanvas.achievementFlags & mask) != mask) {
            GameCanvas.achievementFlags |= (1 << i);
            GameStateMachine.executeOpcode(133, -6, i, 2, -1);
        }
    }

    // Runs every script block registered in eventTable for the given event
    public static void runEvent(int event) {
        switch (event) {
            case 2:
                // Event 2 sets visitFlag before any script runs; mode 4 in updateEntities reads it
                // right after this call.
                GameCanvas.visitFlag = 1;
                break;

            default:
                break;
        }
        // saveData[33] records the event number, narrowed to a byte, before its scripts run.
        GameCanvas.saveData[33] = (byte) event;
        // eventTable starts with eventCount six-byte entries holding first record, record count
        // and event id. Every matching entry runs, in table order, so one event may have several
        // blocks.
        for (int i = 0; i < GameCanvas.eventCount * 6; i += 6) {
            int eventId = (GameCanvas.eventTable[i + 4] & 0xFF) << 8 | GameCanvas.eventTable[i + 4 + 1] & 0xFF;
            if (eventId == event) {
                // eventFlag is set only when event 5 has at least one block.
                if (event == 5) {
                    GameCanvas.eventFlag = 1;
                }
                // Passing eventCount as the offset skips the header, so record numbers count from
                // its end.
                runRecords((GameCanvas.eventTable[i] & 0xFF) << 8 | GameCanvas.eventTable[i + 1] & 0xFF,
                        (GameCanvas.eventTable[i + 2] & 0xFF) << 8 | GameCanvas.eventTable[i + 2 + 1] & 0xFF, GameCanvas.eventTable, GameCanvas.eventCount);
            }
        }
    }

    // Loads the current location's image and highlights the sprite that belongs to the pending location
    public static void updateHighlightTarget() {
        // locationTable has 8-byte entries picked by saveData[2161], holding words for the first
        // target, first location, second location and second target.
        int base = GameCanvas.saveData[2161] << 3;
        int firstTarget = (GameCanvas.locationTable[base] & 0xFF) << 8 | GameCanvas.locationTable[base + 1] & 0xFF;
        int firstLocation = (GameCanvas.locationTable[base + 2] & 0xFF) << 8 | GameCanvas.locationTable[base + 2 + 1] & 0xFF;
        int secondLocation = (GameCanvas.locationTable[base + 4] & 0xFF) << 8 | GameCanvas.locationTable[base + 4 + 1] & 0xFF;
        int secondTarget = (GameCanvas.locationTable[base + 6] & 0xFF) << 8 | GameCanvas.locationTable[base + 6 + 1] & 0xFF;
        // The image follows the first location; location 0 loads graphic 0 and then replaces it
        // with graphic 6.
        GameCanvas.locationImage = ScreenRenderer.loadGraphic(firstLocation);
        if (firstLocation == 0) {
            GameCanvas.locationImage = ScreenRenderer.loadGraphic(6);
        }
        // With gameState 8 only the image is updated, and highlights are left as they are.
        if (GameCanvas.gameState != 8) {
            for (int i = 0; i < GameCanvas.vars[3]; i++) {
                if (GameCanvas.sprites[i] != null) {
                    GameCanvas.sprites[i].highlighted = false;
                }
            }
            GameCanvas.highlightTarget = null;
            int nh = -1;
            // pendingSound is compared with the first location before the second, and the matching
            // target id is highlighted if a sprite has that id. With no match every sprite stays
            // unhighlighted and highlightTarget stays null.
            if (firstLocation == GameCanvas.pendingSound) {
                nh = firstTarget;
            } else if (secondLocation == GameCanvas.pendingSound) {
                nh = secondTarget;
            }
            if (nh != -1 && GameCanvas.findSpriteIndex(nh) != -1) {
                GameCanvas.highlightTarget = GameCanvas.sprites[GameCanvas.findSpriteIndex(nh)];
                GameCanvas.highlightTarget.highlighted = true;
            }
        }
    }

    // Fills the 240x400 screen with black
    public static void clearScreen(Graphics g) {
        // Colour 0 is black; the outline and fill cover the 240 by 400 area.
        g.setColor(0);
        g.drawRect(0, 0, 240, 400);
        g.fillRect(0, 0, 240, 400);
    }
}
