/*
 * Draws the screens of a 240 by 400 display and applies the small state changes tied to them:
 * option toggles, menu scrolling, outfit loading, rank-ups and the timed choice pad. Every method
 * works on static state held elsewhere, chiefly GameCanvas fields such as saveData, vars,
 * playerState and the redrawRequested flag. Most drawing methods check that flag to repaint static
 * parts only when it is set, and redraw animated parts on every call. Animation is driven by
 * GameCanvas.frameCounter for cyclic effects and by frameDeltaMs added into millisecond timers.
 * Some calls depend on order: initStatBars prepares the bar states that drawStatBars and
 * startNextBar advance, resetSelection or setTransitionMode set the row count that handleInput and
 * drawMenuList read, and closeWardrobe restores an outfit through applyOutfit before
 * releaseUnusedParts frees images.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Has no fields of its own; results go to shared static fields, so one method's effect often shows
 * only in what a later method in the same frame reads: drawHeaderBar clears
 * GameCanvas.buttonVisible, drawHintButton sets it and drawTargetInfo checks it.
 */
public final class ScreenRenderer {

  /**
   * Draw the page window with its title, page text and page counter.
   */
  public static void drawPageIndicator(Graphics g, boolean suppressBackground) {
    // Everything is drawn only on a frame where redrawRequested is set; otherwise the call leaves
    // the screen untouched.
    if (GameCanvas.redrawRequested) {
      if (!suppressBackground) {
        // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the image is centered on x 120, the
        // middle of the 240-pixel width; passing suppressBackground skips it.
        g.drawImage(GameCanvas.images[0], 120, 0, 17);
      }
      g.setColor(GameCanvas.panelColor);
      // The panel spans y 100 to 300; the two black lines below sit one pixel above its top and on
      // its bottom edge.
      g.drawRect(0, 100, 240, 200);
      g.fillRect(0, 100, 240, 200);
      g.setColor(0);
      g.drawLine(0, 99, 240, 99);
      g.drawLine(0, 300, 240, 300);

      // Title text 4 of labelText is drawn by drawTextLine at y 105, just inside the panel top.
      String title = GameCanvas.getText(GameCanvas.labelText, 4);

      GameCanvas.drawTextLine(title, 105);
      // Despite its name, y is a text index: each page owns two entries starting at 108 and the
      // body uses the second, so stepIndex 0 shows entry 109 and stepIndex 2 shows entry 113.
      int y = 108 + (GameCanvas.stepIndex << 1);
      GameCanvas.textFont.align = 0;
      GameCanvas.textFont.drawText(g, GameCanvas.textFont.wrapText(GameCanvas.getText(GameCanvas.textBank, y + 1), 140), 120, 200, 3);
      // The int addition runs before the string concatenation, so stepIndex 1 yields "2 / 3"; the
      // page count is fixed at three.
      GameCanvas.textFont.drawText(g, GameCanvas.textFont.wrapText(GameCanvas.stepIndex + 1 + " / " + 3, 140), 120, 272, 3);
      // Arrow heads on both screen edges at the panel's vertical middle; direction 3 points left
      // and 1 points right, as drawArrowHead defines them.
      drawArrowHead(g, 5, 200, 11, 3, 15766544);
      drawArrowHead(g, 235, 200, 11, 1, 15766544);
    }
  }

  /**
   * Apply one toggle or special action from the options menu.
   */
  public static void applyMenuOption() {
    // The chosen entry is the visible cursor row plus the scroll offset, the same sum
    // drawOptionList uses to place its highlight, so entry 0 is sound and entry 1 is the toggle
    // stored in saveData[78].
    switch (GameCanvas.playerState[1] + GameCanvas.playerState[2]) {
    case 0:
      GameCanvas.redrawRequested = true;
      // The sound state is mirrored into saveData[80] as 1 or 0 so saveFields below can persist
      // it; turning sound off also stops the music at once.
      GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
      GameCanvas.saveData[80] = (byte) (GameCanvas.soundEnabled ? 1 : 0);
      if (!GameCanvas.soundEnabled) {
        GameCanvas.stopMusic();
      }
      break;
    case 1:
      GameCanvas.redrawRequested = true;
      // Any non-zero stored value counts as on, so a stored 2 flips to 0 rather than to 1.
      GameCanvas.saveData[78] = (byte) (GameCanvas.saveData[78] == 0 ? 1 : 0);
      break;
    case 2:
      // 4095 sets the twelve low bits of unlockFlags at once; unlike the toggles, this entry
      // requests no redraw.
      GameCanvas.unlockFlags = 4095;
      break;
    case 3:
      GameCanvas.unlockFlags = 4095;
      // Same unlock as entry 2, followed by a switch to screen 98 with argument 8.
      GameStateMachine.setScreen(98, 8);
      break;
    }

    // Both bytes are saved on every call, whichever entry was chosen and even when no case
    // matched.
    GameCanvas.saveFields(new int[] { 80, 78 }, GameCanvas.saveData);
  }

  /**
   * Draw the options list with the current on/off state of each entry.
   */
  public static void drawOptionList(Graphics g, boolean drawText) {
    // drawText picks a four-row or two-row window; row labels start at textBank entry 119 and the
    // title is text 27 of the same table.
    int visibleRows = drawText ? 4 : 2;
    drawMenuList(g, GameCanvas.textBank, visibleRows, 27, 119, false);

    int i = 0;
    int rowCount = visibleRows;
    // Must match drawMenuList's default layout so the values land on its rows: two rows give 200 -
    // 29 + 20 = 191, four rows give 200 - 58 + 20 = 162.
    int drawY1 = 200 - (rowCount * 29 >> 1) + 20;

    // Only the first two rows carry an on/off value, whatever the window height.
    for (i = 0; i < 2; i++) {
      // drawY1 + 7 plus 29 per row is the same row position and pitch drawMenuList uses.
      int drawY = drawY1 + 16 - 9 + i * 29;
      int textIndex = 124;

      switch (i) {
      case 0:
        // Text 124 is shown for an enabled setting and 125 for a disabled one; the second row
        // reads the saved byte directly and counts as on only when it equals exactly 1.
        textIndex = GameCanvas.soundEnabled ? 124 : 125;
        break;
      case 1:
        textIndex = GameCanvas.saveData[78] == 1 ? 124 : 125;
      }

      if (textIndex > -1) {
        if (i < 3) {
          GameCanvas.textFont.drawString(g, GameCanvas.getText(GameCanvas.textBank, textIndex), 190, drawY + 15 - 1 - 2, 1);
        }

        // Only the row matching the selected entry gets the two markers that frame its value text
        // at x 190.
        if (GameCanvas.playerState[1] + GameCanvas.playerState[2] == i && i < 3) {
          g.setColor(15766544);
          // Each triangle has a vertical base edge, which drawTriangle fills column by column: the
          // first has its tip at x 162 and base at 167, so it points left; the second mirrors it
          // with tip at 217 and base at 212.
          drawTriangle(g, 162, drawY + 6 + 3 + 6, 167, drawY + 4 + 6, 167, drawY + 12 + 2 + 6);
          drawTriangle(g, 217, drawY + 6 + 3 + 6, 212, drawY + 4 + 6, 212, drawY + 12 + 2 + 6);
        }
      }
    }
  }

  /**
   * Reset the list selection and set the row count and pending screens.
   */
  public static void setTransitionMode(boolean front) {
    // Clearing the selection first also raises redrawRequested and inputChanged; the row count
    // written next is what handleInput and drawMenuList use as the list length.
    resetSelection();
    GameCanvas.playerState[3] = (byte) (front ? 4 : 2);
    // renderFrame reads both soft keys; a negative right key makes it skip drawing that page.
    GameCanvas.softKeyLeft = 1;
    GameCanvas.softKeyRight = -1;
    GameCanvas.redrawRequested = true;
  }

  /**
   * Draw a small directional triangle made from line segments.
   */
  public static void drawArrow(Graphics g, int cx, int cy, int size, int color, int direction) {
    // Each direction draws half + 1 = 4 lines that shrink from 7 pixels to 1 while the start point
    // moves one pixel per line, so the 1-pixel tip ends three pixels from the given point.
    g.setColor(color);
    int half = 3;

    switch (direction) {
    // Direction 0 steps upward line by line, so the tip points up; 1 points right, 2 down and 3
    // left by the same scheme.
    case 0:
      for (int yy = half; yy >= 0; yy--) {
        g.drawLine(cx - yy, cy, cx + yy, cy);
        cy--;
      }
      return;
    case 1:
      for (int xx = half; xx >= 0; xx--) {
        g.drawLine(cx, cy - xx, cx, cy + xx);
        cx++;
      }
      return;
    case 2:
      for (int yy = half; yy >= 0; yy--) {
        g.drawLine(cx - yy, cy, cx + yy, cy);
        cy++;
      }
      return;
    case 3:
      for (int xx = half; xx >= 0; xx--) {
        g.drawLine(cx, cy - xx, cx, cy + xx);
        cx--;
      }
      return;
    // Any other direction draws nothing but still leaves the color set on g.
    default:
      return;
    }
  }

  /**
   * Draw a rounded button panel with fill and outline colors.
   */
  public static void drawRoundButton(Graphics g, int x, int y, int w, int h, int fillColor, int shadeColor,
      int edgeColor) {
    // The panel reaches h/2 beyond both ends of w, giving rounded caps: for x 28, w 183 and h 29
    // the fill starts at 28 - 14 + 1 = 15 and is 183 + 29 - 2 = 210 wide.
    g.setColor(fillColor);
    g.fillRoundRect(x - (h >> 1) + 1, y + 1, w + h - 2, h - 2, 4, 4);
    // The shade layer is inset two more pixels on each side and two at the bottom, leaving a rim
    // of the fill color around it.
    g.setColor(shadeColor);
    g.fillRoundRect(x - (h >> 1) + 3, y + 1, w + h - 6, h - 4, 4, 4);
    // A 3-pixel strip in edgeColor along the top of the inset forms the upper edge.
    g.setColor(edgeColor);
    g.fillRoundRect(x - (h >> 1) + 3, y + 1, w + h - 6, 3, 2, 2);
  }

  /**
   * Rasterize a filled triangle using repeated line segments; the edge from the
   * second to the third point must be horizontal or vertical.
   */
  private static void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
    // With a horizontal base, each scanline from the base row toward the apex is drawn between the
    // two interpolated edge x values; integer division truncates toward zero, and if the apex lies
    // on the base row the loop runs zero times, so no division by zero occurs.
    if (y2 == y3) {
      int step = -1;
      if (y1 - y2 > 0) {
        step = 1;
      }
      g.drawLine(x2, y2, x3, y3);
      // step runs the scanlines toward y1 on whichever side of the base it lies.
      for (int y = y2; y != y1; y += step) {
        g.drawLine((y - y2) * (x1 - x2) / (y1 - y2) + x2, y, (y - y3) * (x1 - x3) / (y1 - y3) + x3, y);
      }
      // The loop stops before the apex row, so the apex is plotted as a single-pixel line.
      g.drawLine(x1, y1, x1, y1);
    } else if (x2 == x3) {
      int step = -1;
      if (x1 > x2) {
        step = 1;
      }
      g.drawLine(x2, y2, x3, y3);
      for (int x = x2; x != x1; x += step) {
        g.drawLine(x, (x - x2) * (y1 - y2) / (x1 - x2) + y2, x, (x - x3) * (y1 - y3) / (x1 - x3) + y3);
      }
      g.drawLine(x1, y1, x1, y1);
    }
  }

  /**
   * Draw a small left or right arrow head.
   */
  public static void drawArrowHead(Graphics g, int x, int y, int len, int dir, int color) {
    // Only directions 1 and 3 draw; the 10-pixel-tall head spans x - 2 to x + 2, so its tip lies
    // two pixels past x on the side it points to.
    g.setColor(color);
    switch (dir) {
    case 1:
      drawTriangle(g, x + 2, y, x - 2, y - 5, x - 2, y + 5);
      break;
    case 3:
      drawTriangle(g, x - 2, y, x + 2, y - 5, x + 2, y + 5);
    }
  }

  /**
   * Draw a direction arrow and register its touch region.
   */
  public static void drawSelectionArrow(Graphics g, int x, int y, int len, int dir, int size, int color) {
    System.out.println("DrawSelectionArrow + " + dir);
    // Each direction fills a triangle pointing its way with the tip 4 pixels from (x, y), and
    // registers a 16 by 22 touch box from (x - 8, y - 11) that reports key code 8, 6, 2 or 4 for
    // directions 0 to 3. Other values draw and register nothing.
    g.setColor(color);
    switch (dir) {
    case 0:
      drawTriangle(g, x, y - 4, x - 4, y + 4, x + 4, y + 4);
      InputManager.setKeyRegion(8, x - 8, y - 8 - 3, 16, 22);
      break;
    case 1:
      drawTriangle(g, x + 4, y, x - 4, y - 4, x - 4, y + 4);
      InputManager.setKeyRegion(6, x - 8, y - 8 - 3, 16, 22);
      break;
    case 2:
      drawTriangle(g, x, y + 4, x - 4, y - 4, x + 4, y - 4);
      InputManager.setKeyRegion(2, x - 8, y - 8 - 3, 16, 22);
      break;
    case 3:
      drawTriangle(g, x - 4, y, x + 4, y - 4, x + 4, y + 4);
      InputManager.setKeyRegion(4, x - 8, y - 8 - 3, 16, 22);
      break;
    }
  }

  /**
   * Draw the dialog layers and the bottom button area for the current screen.
   */
  public static void renderFrame(Graphics g) {
    // cursorVisible is reset every call and turned back on only when the right page is drawn
    // below.
    GameCanvas.cursorVisible = false;
    // The whole screen is unclipped first so the pages and bottom panel are not cut by an earlier
    // clip.
    GameCanvas.setClipRect(g, 0, 0, 240, 400);
    // On screen state 1 the right key is forced to -1 before its page is drawn, which also keeps
    // the dialog branch below from drawing a right page.
    if (GameCanvas.vars[0] == 1) {
      GameCanvas.softKeyRight = -1;
      GameCanvas.drawPage(g, GameCanvas.softKeyRight, true);
    }
    if (GameCanvas.dialogOpen) {
      // dialogDirty is set on every call while a dialog is open, which the frame draw at the end
      // relies on.
      GameCanvas.dialogDirty = true;
      GameCanvas.textFont.align = 1;
      if (GameCanvas.vars != null && GameCanvas.vars[0] != 2) {
        // The left page is skipped for key 117, which gets its own bottom-panel handling below,
        // and on screen state 6; the right page is skipped on state 7, and state 11 replaces a
        // non-negative right key with page 2.
        if (GameCanvas.softKeyLeft >= 0 && GameCanvas.softKeyLeft != 117 && GameCanvas.vars[0] != 6) {
          GameCanvas.drawPage(g, GameCanvas.softKeyLeft, false);
        }
        if (GameCanvas.softKeyRight >= 0 && GameCanvas.vars[0] != 7) {
          if (GameCanvas.vars[0] == 11) {
            GameCanvas.softKeyRight = 2;
          }
          GameCanvas.drawPage(g, GameCanvas.softKeyRight, true);
          GameCanvas.cursorVisible = true;
        }
      }
    }
    if (GameCanvas.vars != null && GameCanvas.vars[0] != 2 && GameCanvas.dialogOpen
        && GameCanvas.softKeyLeft == 117) {
      // While gameState is 4 and vars[50] is positive, the bottom-right area is repainted and the
      // dialog sprite drawn; vars[50] drops by one per call, so this lasts that many frames, and
      // each such call returns early.
      if (GameCanvas.gameState == 4 && GameCanvas.vars[50] > 0) {
        GameCanvas.vars[50]--;
        g.setColor(5242944);
        g.drawRect(184, 365, 58, 36);
        g.fillRect(184, 365, 58, 36);
        g.setColor(5242944);
        g.drawRect(184, 376, 58, 24);
        g.fillRect(184, 376, 58, 24);
        g.setColor(5242944);
        g.drawRect(184, 376, 58, 12);
        g.fillRect(184, 376, 58, 12);
        g.setColor(5242944);
        g.drawRect(184, 364, 58, 36);
        g.fillRect(184, 364, 58, 36);
        g.setColor(0);
        g.drawRect(184, 364, 58, 1);
        g.fillRect(184, 364, 58, 1);
        g.setColor(16301056);
        g.drawRect(184, 366, 58, 1);
        g.fillRect(184, 366, 58, 1);
        // dialogAnimating records that the countdown ran, so the first call after it ends restores
        // the header and hint button.
        GameCanvas.dialogSprite.drawFrame(g, 207, 399, 0, 0, 0);
        GameCanvas.dialogAnimating = true;
        GameCanvas.dialogDirty = true;
        return;
      }
      if (GameCanvas.dialogAnimating) {
        GameCanvas.dialogAnimating = false;
        GameCanvas.redrawRequested = true;
        // redrawRequested is raised only around drawHeaderBar so it repaints its full banner, then
        // lowered so later checks in this frame see it false; refreshHeader stays set.
        drawHeaderBar(g);
        GameCanvas.redrawRequested = false;
        GameCanvas.refreshHeader = true;
        drawHintButton(g);
      }
      // Because dialogDirty was set at the top of this call, the frame sprite is drawn on every
      // call that gets here unless dialogShown is set.
      if (GameCanvas.dialogDirty && !GameCanvas.dialogShown) {
        GameCanvas.frameSprite.drawFrame(g, 0, 207, 399, 0, 0, 0);
        GameCanvas.dialogDirty = false;
      }
    }
  }

  /**
   * Draw a two-tone rounded panel with horizontal stripes.
   */
  public static void drawPanelStripes(int startX, int startY, int endX, int endY, int r, int c1, int c2,
      int c3) {
    // All shapes use fixed x 94 and width 63: the 86-pixel panel is filled with c1, its lower 43
    // pixels are refilled with c2, and six 10-pixel bands from startY + 10 to startY + 70 are
    // painted over both halves.
    GameCanvas.screenGraphics.setColor(c1);
    GameCanvas.screenGraphics.fillRoundRect(94, startY, 63, 86, 8, 8);
    GameCanvas.screenGraphics.setColor(c2);
    GameCanvas.screenGraphics.fillRoundRect(94, startY + 43, 63, 43, 8, 8);

    for (int i = 1; i < 7; i++) {
      // The expression has only constant terms, so every band gets the same color.
      GameCanvas.screenGraphics.setColor(103 + (0 << 1) << 16 | 0 + (0 << 1) << 8 | 122 + (0 << 1));
      GameCanvas.screenGraphics.fillRect(94, startY + i * 10, 63, 10);
    }
  }

  /**
   * Blend two RGB colors for the small pulsing highlight effect.
   */
  public static int blendColor(int c1, int c2, int i, int n) {
    // i is clamped to 0..n, so the result never leaves the span between the two colors; n must be
    // non-zero for the divisions below.
    if (i < 0) {
      i = 0;
    }
    if (i > n) {
      i = n;
    }

    // Each 8-bit channel is interpolated separately; integer division truncates the change toward
    // zero, so results lean toward c1.
    int r1 = (c1 >> 16) & 0xFF;
    int g1 = (c1 >> 8) & 0xFF;
    int b1 = c1 & 0xFF;

    int r2 = (c2 >> 16) & 0xFF;
    int g2 = (c2 >> 8) & 0xFF;
    int b2 = c2 & 0xFF;

    // Example: from 0x000000 to 0x0A0A0A with i 2 and n 5, each channel is 0 + 10 * 2 / 5 = 4,
    // giving 0xFF040404.
    int r = r1 + (r2 - r1) * i / n;
    int g = g1 + (g2 - g1) * i / n;
    int b = b1 + (b2 - b1) * i / n;

    // The top byte is always set to 0xFF, whatever alpha the inputs carried.
    return 0xFF000000 | (r << 16) | (g << 8) | b;
  }

  /**
   * Draw a two-row menu list under the given title.
   */
  public static void drawTitleBar(Graphics g, int screenId) {
    // Two visible rows whose labels start at textBank entry 8, with flag set so the special row-25
    // label and its blinking icon apply.
    drawMenuList(g, GameCanvas.textBank, 2, screenId, 8, true);
  }

  /**
   * Draw the message window with its selectable entries.
   */
  public static void drawItemList(Graphics g) {
    // entryLines is refreshed only when vars[12] differs from lastSlot, which is written near the
    // end of each call; slot 0 holds the message and slots 1 onward one line per entry, so
    // entryLines needs entries.length + 1 slots.
    if (GameCanvas.lastSlot != GameCanvas.vars[12]) {
      GameCanvas.entryLines[0] = GameCanvas.getText(GameCanvas.entryTable, GameCanvas.vars[12]);
      for (int i = 0; i < GameCanvas.entries.length; i++) {
        GameCanvas.entryLines[i + 1] = GameCanvas.getText(GameCanvas.entryTable, GameCanvas.entries[i][0]);
      }
    }

    // Nothing is drawn until a message text exists.
    if (GameCanvas.entryLines[0] == null) {
      return;
    }
    String text = GameCanvas.entryLines[0];
    text = GameCanvas.textFont.wrapText(text, 172);
    // lineCount is the number of line breaks raised to at least 2, plus 1, so the minimum is 3: 0
    // or 2 breaks give 3, 3 breaks give 4.
    int lineCount = GameScreen.countLineBreaks(text);
    if (lineCount == 0) {
      lineCount++;
    }
    if (lineCount < 2) {
      lineCount++;
    }
    lineCount++;

    int y = 200;

    // layoutMode chooses the anchor y: mode 0 starts at 92 and moves down 21 per entry beyond
    // three, mode 1 is fixed at 50, mode 2 starts at 300 and moves down 21 per entry beyond one,
    // and any other mode stays at 200.
    switch (GameCanvas.layoutMode) {
    case 0:
      y = 92;
      if (GameCanvas.entries.length > 3) {
        y += (GameCanvas.entries.length - 3) * 21;
      }
      break;
    case 1:
      y = 50;
      break;
    case 2:
      y = 300;
      if (GameCanvas.entries.length > 1) {
        y += (GameCanvas.entries.length - 1) * 21;
      }
    }

    // h is the entry count; each entry adds 34 pixels to the panel below the message.
    int h = GameCanvas.entries.length;

    GameCanvas.windowFill = 4224248;
    // The panel is centered on y by the message height: mode 0 with four entries and lineCount 3
    // gives y 113, top 113 - 43 = 70 and height 29 + 87 + 136 = 252. windowFill is set only for
    // this call and put back to -1 right after.
    GameCanvas.drawPanelBounds(g, 8, y - (lineCount * 29 >> 1), 224, 29 + (lineCount * 29) + h * 34, null, null, -1, 16,
        8);

    GameCanvas.windowFill = -1;

    // selectedIndex -1 means the player speaks and 0 or more indexes a sprite; -2 or lower hides
    // header, portrait and gauge.
    if (GameCanvas.selectedIndex > -2) {
      GameCanvas.headerText[0].length();

      if (GameCanvas.selectedIndex != -1) {
        // The gauge shows vars[30] against the record of the sprite's props[12].
        drawGauge(g, 154, y - (lineCount * 29 >> 1) - 15 + 18, GameCanvas.vars[30], GameCanvas.sprites[GameCanvas.selectedIndex].props[12]);
      }
      GameCanvas.textFont.align = 0;
      GameCanvas.textFont.drawString(g, GameCanvas.headerText[0], 41, y - (lineCount * 29 >> 1) - 7 + 14, 36);

      // The portrait is clipped to a 33-pixel strip at the panel top so sprite frames stay inside
      // that strip.
      GameCanvas.setClipRect(g, 0, y - (lineCount * 29 >> 1) - 14, GameCanvas.screenWidth, 33);

      if (GameCanvas.selectedIndex > -1) {
        // Only sprites of type 4 get a portrait, drawn with byte 1 of the npcData record of its
        // props[12], 201 bytes per record.
        if (GameCanvas.sprites[GameCanvas.selectedIndex].type == 0x04) {
          GameCanvas.sprites[GameCanvas.selectedIndex].draw(g, GameCanvas.iconTable, GameCanvas.npcData[GameCanvas.sprites[GameCanvas.selectedIndex].props[12] * 201 + 1], 23, y - (lineCount * 29 >> 1) - 7 + 54);
        }
      } else if (GameCanvas.selectedIndex == -1) {
        Sprite.player.draw(g, GameCanvas.itemId, GameCanvas.saveData[0], 23, y - (lineCount * 29 >> 1) - 7 + 54);
      }

      // With the header visible, the clip goes back to the area starting at topBarHeight and
      // viewHeight pixels tall.
      if (GameCanvas.headerVisible) {
        GameCanvas.setClipRect(g, 0, GameCanvas.topBarHeight, GameCanvas.screenWidth, GameCanvas.viewHeight);
      }

    }

    GameCanvas.textFont.align = 1;
    GameCanvas.textFont.drawText(g, text, 34, y - (lineCount * 29 >> 1) + 7 + 14 + 3, 20);

    GameCanvas.lastSlot = GameCanvas.vars[12];

    // The first entry row sits 42 pixels below y and each entry takes 34 pixels, matching the h *
    // 34 added to the panel height.
    int i = y + 17 + 25;

    // Touch regions are reserved for the entry count before each row adds one with id 53.
    InputManager.allocRegions(GameCanvas.entries.length);
    for (int j = 0; j < GameCanvas.entries.length; j++) {
      int numRows = GameCanvas.textFont.measureLines(GameCanvas.entryLines[j + 1], 170);

      GameCanvas.textFont.align = 1;
      // The entry at vars[13] is highlighted; if its text wraps, it scrolls upward one pixel every
      // fourth frame through numRows * 12 pixels and then restarts two thirds of that height
      // below, so two lines (24 pixels) jump from 25 to -48 / 3 = -16.
      if (j == GameCanvas.vars[13]) {
        if (numRows > 1) {
          numRows *= 12;

          if (GameCanvas.frameCounter % 4 == 0) {
            GameCanvas.scrollOffset++;
            if (GameCanvas.scrollOffset > numRows) {
              GameCanvas.scrollOffset = ((-numRows << 1) / 3);
            }
          }
        } else {
          // A one-line selected entry never scrolls, so its offset is held at 0.
          GameCanvas.scrollOffset = 0;
        }

        GameCanvas.textFont.align = 0;
        GameCanvas.panelFill = 4486908;
        // panelFill is set only for this highlighted panel and restored to -1 after it; the text
        // is clipped to a 17-pixel line so the scroll shows a moving window on the wrapped text.
        GameCanvas.drawPanel(g, 17, i - 2, 206, 33, 8);
        GameCanvas.setClipRect(g, 28, i + 10 - 2, 206, 17);
        GameCanvas.textFont.drawStringClipped(g, GameCanvas.entryLines[j + 1], 28, (i + 10) - GameCanvas.scrollOffset, 170, 20);
        GameCanvas.setClipRect(g, 0, 0, 240, 400);
        GameCanvas.panelFill = -1;
      } else {
        GameCanvas.drawPanel(g, 17, i - 2, 206, 33, 8);

        // Unselected entries are drawn without scrolling, and an ellipsis at x 198 marks text that
        // wraps to more than one row.
        GameCanvas.textFont.drawStringClipped(g, GameCanvas.entryLines[j + 1], 28, i + 10, 170, 20, 0, numRows);

        if (numRows > 1) {
          GameCanvas.textFont.drawString(g, "...", 198, i + 10, 20);
        }
      }

      GameCanvas.ui.addRegion(17, i - 2, 206, 33, 53);

      i += 34;
    }
  }

  /**
   * Draw the four-direction action pad, run its delayed action and draw the
   * pop-up choice lists.
   */
  public static void drawActionButtons(Graphics g) {
    // The pad is a horizontal and a vertical bar forming a cross; each arm gets a 36 by 36 touch
    // box reporting key code 4 for the left arm, 6 for the right, 2 for the top and 8 for the
    // bottom.
    g.setColor(16301056);
    g.drawRect(14, 207, 77, 27);
    g.fillRect(14, 207, 77, 27);
    InputManager.setKeyRegion(4, 9, 202, 36, 36);
    InputManager.setKeyRegion(6, 61, 202, 36, 36);
    g.drawRect(37, 181, 27, 77);
    g.fillRect(37, 181, 27, 77);
    InputManager.setKeyRegion(2, 32, 176, 36, 36);
    InputManager.setKeyRegion(8, 32, 228, 36, 36);

    g.setColor(16301056);
    g.drawRect(14, 220, 77, 13);
    g.fillRect(14, 220, 77, 13);
    g.drawRect(37, 219, 27, 38);
    g.fillRect(37, 219, 27, 38);

    // The timer only advances while timerActive is non-zero, because && skips the += otherwise;
    // once 300 ms have built up the pending step below runs once and the timer is cleared at the
    // end of this block.
    if (GameCanvas.timerActive != 0 && (GameCanvas.actionTimer += GameCanvas.frameDeltaMs) >= 300L) {
      int r = 0;
      // Each group, vars[15] 1 and up, owns four consecutive slotLists entries, one per pad slot,
      // so the list index is (vars[15] - 1) * 4 + vars[14]; group 2 slot 1 is slotLists[5].
      int idx = GameCanvas.vars[15] - 1 << 2;

      // With no group open, the step opens group timerBase + 1 at slot 0.
      if (GameCanvas.vars[15] == 0) {
        GameCanvas.vars[15] += GameCanvas.timerBase + 1;
        GameCanvas.vars[14] = 0;

        if (GameCanvas.vars[15] == 2) {
          ;
        }
      } else if (GameCanvas.vars[15] == 1 && GameCanvas.vars[16] == 0 && (GameCanvas.vars[14] == 0 || GameCanvas.vars[14] == 1)) {
        GameCanvas.vars[16] = 2;
        GameCanvas.lastChoice = GameCanvas.slotLists[GameCanvas.vars[14] + idx].length - 1;

        if (GameCanvas.vars[14] == 0) {
          int list = GameCanvas.vars[14];
          // Topics come from the partner sprite's npcData record, 201 bytes per NPC type selected
          // by props[12].
          Sprite s = GameCanvas.sprites[GameCanvas.getSpriteIndex(Sprite.partner)];
          int npcType = s.props[12];
          int j3 = GameCanvas.vars[15] - 1 << 2;
          int k3 = GameCanvas.slotLists[GameCanvas.vars[14] + j3].length;

          // choices is reset to -1 for the list length; since -1 + 32 = 31 lies below the drawn
          // range, unset slots never count as duplicates.
          for (int k = 0; k < k3; k++) {
            GameCanvas.choices[k] = -1;
          }

          if (GameCanvas.vars[14] == 0) {
            int j2 = -1;
            int i2 = -1;
            int i = 0;
            byte topicValue = -1;

            int l = 0;

            switch (list) {
            case 0:
              // Candidates are npcData offsets j2 to j2 + i2 - 1, that is 32 to 200, and offset j2
              // + i2 - 2 = 199 is never taken.
              j2 = 32;
              i2 = 169;
            }

            // pick four distinct random entries of the wanted types
            for (; topicValue != 1 && topicValue != 4 || l == 1; topicValue = GameCanvas.npcData[npcType * 201 + i]) {

              // Each loop draws until the offset holds the wanted type byte and is not already
              // chosen: type 1 or 4 for the first and fourth picks, 2 for the second, 0 for the
              // third. The 0x7FFFFFFF mask keeps the random value non-negative before the modulo,
              // and the outer do-while(false) runs its body once. A loop only ends once such an
              // offset is drawn, so the record needs an unused entry of each wanted type.
              do
                do {
                  i = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % i2 + j2;
                } while (i == (j2 + (i2 - 2)));
              while (false);

              l = 0;
              for (int l2 = 0; l2 < k3; l2++) {
                if (i == GameCanvas.choices[l2] + 32) {
                  l = 1;
                }
              }

            }

            // Picks are stored 32 lower, as 0-based indexes into the topic range used by the
            // tableA and tableD lookups; l = 1 forces the next loop to draw at least once.
            GameCanvas.choices[0] = i - 32;
            l = 1;
            for (; topicValue != 2 || l == 1; topicValue = GameCanvas.npcData[npcType * 201 + i]) {

              do
                do {
                  i = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % i2 + j2;
                } while (i == (j2 + (i2 - 2)));
              while (false);

              l = 0;
              for (int i3 = 0; i3 < k3; i3++) {
                if (i == GameCanvas.choices[i3] + 32) {
                  l = 1;
                }
              }

            }

            GameCanvas.choices[1] = i - 32;
            l = 1;
            for (; topicValue != 0 || l == 1; topicValue = GameCanvas.npcData[npcType * 201 + i]) {

              do
                do {
                  i = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % i2 + j2;
                } while (i == (j2 + (i2 - 2)));
              while (false);

              l = 0;
              for (int j = 0; j < k3; j++) {
                if (i == GameCanvas.choices[j] + 32) {
                  l = 1;
                }
              }

            }

            GameCanvas.choices[2] = i - 32;
            l = 1;
            for (; l == 1 || topicValue != 4 && topicValue != 1; topicValue = GameCanvas.npcData[npcType * 201 + i]) {

              do
                do {
                  i = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % i2 + j2;
                } while (i == (j2 + (i2 - 2)));
              while (false);

              l = 0;
              for (int k = 0; k < k3; k++) {
                if (i == GameCanvas.choices[k] + 32) {
                  l = 1;
                }
              }

            }

            GameCanvas.choices[3] = i - 32;

            // shuffle the four picks
            int shuffled[] = new int[4];
            for (int k4 = 0; k4 < 4; k4++) {
              shuffled[k4] = -1;
            }

            // The first pick goes to a random slot, then each later pick retries random slots
            // until it finds one still at -1.
            shuffled[(GameCanvas.random.nextInt() & 0x7FFFFFFF) % 4] = GameCanvas.choices[0];
            for (r = 1; r < 4;) {
              int l4 = (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 4;
              if (shuffled[l4] == -1) {
                shuffled[l4] = GameCanvas.choices[r];
                r++;
              }
            }

            for (int i4 = 0; i4 < 4; i4++) {
              GameCanvas.choices[i4] = shuffled[i4];
            }

            // The type byte of each shuffled topic is kept for choosing pendingText further down.
            GameCanvas.choiceTypes[0] = GameCanvas.npcData[npcType * 201 + (GameCanvas.choices[0] + 32)];
            GameCanvas.choiceTypes[1] = GameCanvas.npcData[npcType * 201 + (GameCanvas.choices[1] + 32)];
            GameCanvas.choiceTypes[2] = GameCanvas.npcData[npcType * 201 + (GameCanvas.choices[2] + 32)];
            GameCanvas.choiceTypes[3] = GameCanvas.npcData[npcType * 201 + (GameCanvas.choices[3] + 32)];
          } else if (GameCanvas.vars[14] != 1 && GameCanvas.vars[14] != 2 && GameCanvas.vars[14] == 3) {
            GameCanvas.choices[0] = -1;
            GameCanvas.choices[1] = -1;
            GameCanvas.choices[2] = -1;
            GameCanvas.choices[3] = -1;
          }
        }
      } else if (GameCanvas.vars[15] == 2 && GameCanvas.vars[16] == 0 && GameCanvas.vars[14] == 0) {
        // Group 2 slot 0 opens list mode 1 with the cursor vars[17] on the last entry.
        GameCanvas.vars[16] = 1;
        GameCanvas.vars[17] = GameCanvas.slotLists[GameCanvas.vars[14] + idx].length - 1;
      } else {
        // Any other state applies the selection: vars[17] first takes timerLimit, and
        // chooseReaction gets it in any mode but 2, or lastChoice in mode 2, with r the same
        // group-slot index as idx + vars[14].
        GameCanvas.stepTimer = 0L;
        GameCanvas.vars[17] = GameCanvas.timerLimit;
        r = GameCanvas.vars[14] + (GameCanvas.vars[15] - 1 << 2);
        Sprite s = Sprite.partner;
        // The value is read before chooseReaction and again after it. The follow-up fires only on
        // the call that lifts it from below 30 to 30 or more, and the +6 byte marks it so it fires
        // once per NPC type. Each type has a 19-byte record starting at 150.
        byte byte1 = GameCanvas.saveData[150 + s.props[12] * 19];
        if (GameCanvas.vars[16] != 2) {
          GameScreen.chooseReaction(r, GameCanvas.vars[17]);
        } else {
          GameScreen.chooseReaction(r, GameCanvas.lastChoice);
        }
        // If the applied slot was the highlighted one, all three highlight fields are cleared.
        if (GameCanvas.vars[15] - 1 == GameCanvas.selectedGroup && GameCanvas.vars[14] == GameCanvas.selectedSlotIdx) {
          GameCanvas.selectedGroup = -1;
          GameCanvas.selectedSlotIdx = -1;
          GameCanvas.selectedChoice = -1;
        }
        // Group, slot, list mode and cursor are cleared so the pad returns to its top level.
        GameCanvas.vars[14] = 0;
        GameCanvas.vars[15] = 0;
        GameCanvas.vars[16] = 0;
        GameCanvas.vars[17] = 0;
        GameCanvas.lastChoice = 0;
        byte byte2 = GameCanvas.saveData[150 + s.props[12] * 19];
        int k1 = GameCanvas.saveData[(150 + s.props[12] * 19 + 6)] > 0 ? 1 : 0;
        if (byte2 >= 30 && byte1 < 30 && k1 == 0) {
          GameCanvas.vars[43] = 110;
          GameCanvas.vars[41] = -1;
          GameCanvas.vars[42] = 42;
          GameCanvas.saveData[(150 + s.props[12] * 19 + 6)] = 1;
          GameCanvas.pendingFlag = 1;
        }
        GameScreen.changeMenuState(0);
      }

      // Every branch ends here, so the timer fires once per activation and timerBase and
      // timerLimit must be set again before the next one.
      GameCanvas.timerActive = 0;
      GameCanvas.actionTimer = 0L;
      GameCanvas.timerBase = -1;
      GameCanvas.timerLimit = -1;
    }

    // saveData[0] picks the alignment for the HUD frame; the same byte is passed to the player
    // draw in drawItemList.
    if (GameCanvas.saveData[0] == 1) {
      GameCanvas.hudSprites.align = 1;
      GameCanvas.hudSprites.drawFrame(g, 2, 50, 220, 0, 0, 0);
    } else {
      GameCanvas.hudSprites.align = 0;
      GameCanvas.hudSprites.drawFrame(g, 2, 50, 220, 0, 0, 0);
    }

    // The group icon is shown only while a group is open.
    if (GameCanvas.vars[15] > 0) {
      GameCanvas.iconFont.drawFrame(g, GameCanvas.iconIndices[0][GameCanvas.vars[15] - 1], 50, 221, 0, 0, 0);
    }

    if (GameCanvas.vars[16] > 0) {
      GameCanvas.textFont.align = 1;
    } else {
      GameCanvas.textFont.align = 0;
    }

    // With no timer pending, the current slot box uses style 2 and a confirm region with key code
    // 5; while a timer runs it uses style 1 and adds no region. Slots 0 to 3 sit at the top (52,
    // 172), right (90, 209), bottom (52, 246) and left (14, 209).
    if (GameCanvas.timerBase == -1) {
      switch (GameCanvas.vars[14]) {
      case 0:
        drawBox(g, 52, 172, 170, 22, 2);
        InputManager.setKeyRegion(5, 52, 172, 170, 22);
        break;
      case 1:
        drawBox(g, 90, 209, 170, 22, 2);
        InputManager.setKeyRegion(5, 90, 209, 170, 22);
        break;
      case 2:
        drawBox(g, 52, 246, 170, 22, 2);
        InputManager.setKeyRegion(5, 52, 246, 170, 22);
        break;
      case 3:
        drawBox(g, 14, 209, 170, 22, 2);
        InputManager.setKeyRegion(5, 14, 209, 170, 22);
      }

    } else {
      switch (GameCanvas.vars[14]) {
      case 0:
        drawBox(g, 52, 172, 170, 22, 1);
        break;
      case 1:
        drawBox(g, 90, 209, 170, 22, 1);
        break;
      case 2:
        drawBox(g, 52, 246, 170, 22, 1);
        break;
      case 3:
        drawBox(g, 14, 209, 170, 22, 1);
      }

    }

    // canConfirm is true only while GameCanvas.currentSprite equals the partner's NPC type; it
    // gates the animated marker frames below.
    Sprite s = GameCanvas.sprites[GameCanvas.getSpriteIndex(Sprite.partner)];
    int npcId = s.props[14];
    int npcType = s.props[12];

    if (GameCanvas.currentSprite == npcType) {
      GameCanvas.canConfirm = true;
    } else {
      GameCanvas.canConfirm = false;
    }

    // While a highlight exists the blink state flips each time more than 1000 ms have gathered.
    if (GameCanvas.selectedGroup != -1) {
      GameCanvas.blinkTimer += GameCanvas.frameDeltaMs;
      if (GameCanvas.blinkTimer > 1000L) {
        GameCanvas.blinkTimer = 0;
        if (GameCanvas.blinkState == 1) {
          GameCanvas.blinkState = 0;
        } else {
          GameCanvas.blinkState = 1;
        }
      }
    }

    GameCanvas.textFont.align = 1;
    // Labels come from choiceIndices[group][slot] with overrides: group 2 slot 1 shows
    // selectedName, group 2 slot 2 shows text 44 when flag (2, 2) is set, group 2 slot 3 shows
    // text 42 when saveData[86] equals the partner type, and group 3 slot 3 shows nothing when
    // flag (2, 5) is set.
    switch (GameCanvas.vars[14]) {
    case 0:
      GameCanvas.textFont.drawString(g, "_" + GameCanvas.getText(GameCanvas.textTable, GameCanvas.choiceIndices[GameCanvas.vars[15]][0]) + "_", 80, 185, 6);
      break;
    case 1:
      if (GameCanvas.vars[15] == 2) {
        GameCanvas.textFont.drawString(g, "_" + GameCanvas.selectedName + "_", 93, 222, 6);
      } else {
        GameCanvas.textFont.drawString(g, "_" + GameCanvas.getText(GameCanvas.textTable, GameCanvas.choiceIndices[GameCanvas.vars[15]][1]) + "_", 93, 222, 6);
      }
      break;
    case 2:
      if (GameCanvas.vars[15] == 2 && GameScreen.hasFlag(npcId, 2, 2) == 1) {
        GameCanvas.textFont.drawString(g, "_" + GameCanvas.getText(GameCanvas.textTable, 44) + "_", 80, 259, 6);
      } else {
        GameCanvas.textFont.drawString(g, "_" + GameCanvas.getText(GameCanvas.textTable, GameCanvas.choiceIndices[GameCanvas.vars[15]][2]) + "_", 80, 259, 6);
      }
      break;
    case 3:
      if (GameCanvas.vars[15] == 2 && GameCanvas.saveData[86] == npcType) {
        GameCanvas.textFont.drawString(g, "_" + GameCanvas.getText(GameCanvas.textTable, 42) + "_", 30, 222, 6);
        break;
      }
      if (GameCanvas.vars[15] == 3 && GameScreen.hasFlag(npcId, 2, 5) == 1) {
        break;
      }
      GameCanvas.textFont.drawString(g, "_" + GameCanvas.getText(GameCanvas.textTable, GameCanvas.choiceIndices[GameCanvas.vars[15]][3]) + "_", 30, 222, 6);
    }

    // Any exception thrown while drawing the icons is caught and dropped, so the popup drawing
    // below still runs.
    try {
      // The slot 0 icon is drawn unless a list is open on slot 3. Its marker, frames 192 to 205
      // cycling with frameCounter, shows when slot 0 is the highlighted group at the top level or
      // the highlighted slot inside that group, except while slot 0's own list is open and
      // selectedChoice is set.
      if (GameCanvas.vars[16] == 0
          || (((GameCanvas.vars[16] == 1) || (GameCanvas.vars[16] == 2)) && (GameCanvas.vars[14] != 3))) {
        GameCanvas.setIconPosition(50, 198);
        GameCanvas.iconFont.drawFrame(g, GameCanvas.iconIndices[GameCanvas.vars[15]][0], 50, 198, 0, 0, 0);

        g.setColor(1870806);

        if ((GameCanvas.selectedGroup == 0 && GameCanvas.vars[15] == 0)
            || ((GameCanvas.selectedSlotIdx == 0) && (GameCanvas.vars[15] == GameCanvas.selectedGroup + 1)
                && (GameCanvas.vars[14] != 0 || GameCanvas.vars[16] != 1 && GameCanvas.vars[16] != 2 || GameCanvas.selectedChoice == -1))) {
          if (GameCanvas.canConfirm) {
            GameCanvas.iconFont.drawFrame(g, 192 + GameCanvas.frameCounter % 14, 47, 190, 0, 0, 0);
          }
        }
      }

      // Slot 1's icon is skipped while slot 3 is current; its marker follows the same rule as slot
      // 0's.
      if (GameCanvas.vars[14] != 3 && (GameCanvas.vars[15] != 2 || GameCanvas.selectedName != "")) {
        GameCanvas.setIconPosition(73, 221);
        GameCanvas.iconFont.drawFrame(g, GameCanvas.iconIndices[GameCanvas.vars[15]][1], 73, 221, 0, 0, 0);

        if ((GameCanvas.selectedGroup == 1 && GameCanvas.vars[15] == 0)
            || ((GameCanvas.selectedSlotIdx == 1) && (GameCanvas.vars[15] == GameCanvas.selectedGroup + 1)
                && (GameCanvas.vars[14] != 1 || GameCanvas.vars[16] != 1 && GameCanvas.vars[16] != 2 || GameCanvas.selectedChoice == -1))) {
          if (GameCanvas.canConfirm) {
            GameCanvas.iconFont.drawFrame(g, 192 + GameCanvas.frameCounter % 14, 70, 213, 0, 0, 0);
          }
        }
      }

      // Slots 2 and 3 have no icons in group 2; slot 3's icon is also hidden in group 3 when flag
      // (2, 5) is set, matching its empty label.
      if (GameCanvas.vars[15] != 2) {
        GameCanvas.setIconPosition(50, 244);
        GameCanvas.iconFont.drawFrame(g, GameCanvas.iconIndices[GameCanvas.vars[15]][2], 50, 244, 0, 0, 0);

        if ((GameCanvas.selectedGroup == 2 && GameCanvas.vars[15] == 0)
            || ((GameCanvas.selectedSlotIdx == 2) && (GameCanvas.vars[15] == GameCanvas.selectedGroup + 1)
                && (GameCanvas.vars[14] != 2 || GameCanvas.vars[16] != 1 && GameCanvas.vars[16] != 2 || GameCanvas.selectedChoice == -1))) {
          if (GameCanvas.canConfirm) {
            GameCanvas.iconFont.drawFrame(g, 192 + GameCanvas.frameCounter % 14, 47, 236, 0, 0, 0);
          }
        }

        GameCanvas.setIconPosition(27, 221);

        if (GameCanvas.vars[15] != 3 || GameScreen.hasFlag(npcId, 2, 5) != 1) {
          GameCanvas.iconFont.drawFrame(g, GameCanvas.iconIndices[GameCanvas.vars[15]][3], 27, 221, 0, 0, 0);
        }
        if ((GameCanvas.selectedGroup == 3 && GameCanvas.vars[15] == 0)
            || ((GameCanvas.selectedSlotIdx == 3) && (GameCanvas.vars[15] == GameCanvas.selectedGroup + 1)
                && (GameCanvas.vars[14] != 3 || GameCanvas.vars[16] != 1 && GameCanvas.vars[16] != 2 || GameCanvas.selectedChoice == -1))) {
          if (GameCanvas.canConfirm) {
            GameCanvas.iconFont.drawFrame(g, 192 + GameCanvas.frameCounter % 14, 28, 213, 0, 0, 0);
          }
        }
      }

    } catch (Exception e) {
    }

    // l2 is the group base (vars[15] - 1) * 4 and i3 the slotLists index of the current slot.
    int l2 = GameCanvas.vars[15] - 1 << 2;
    int i3 = GameCanvas.vars[14] + l2;
    int y2 = -1;
    int i1 = -1;

    int x = -1;
    int y = -1;
    int w = -1;
    int h = -1;

    // A popup is laid out only when a list is open and the slot has one: any slot of group 1, slot
    // 0 of group 2, and slot 3 of group 3 when flag (2, 5) is set. Rows are 168 by 24 and stack
    // upward from the anchor, row k at y - (k + 1) * 24, so slot 0 rows sit at 142, 118 and so on.
    if (((GameCanvas.vars[16] != 1) && (GameCanvas.vars[16] != 2))
        || (GameCanvas.vars[15] != 1 && !(GameCanvas.vars[15] == 2 && GameCanvas.vars[14] == 0)
            && !(GameCanvas.vars[15] == 3 && GameCanvas.vars[14] == 3 && GameScreen.hasFlag(npcId, 2, 5) == 1))) {
      ;
    } else {
      w = 168;
      h = 24;

      switch (GameCanvas.vars[14]) {
      case 0:
        x = 62;
        y = 166;
        break;
      case 1:
        x = 100;
        y = 209;
        break;
      case 2:
        x = 62;
        y = 252;
        break;
      case 3:
        x = 24;
        y = 209;
      }
      // Index 11 is group 3 slot 3. j4 is 1 when bit 3 of unlockFlags is set, else 0; whenever the
      // list length differs from j4 the list becomes the single entry -1 and the cursor becomes j4
      // - 1.
      if (GameCanvas.vars[14] + l2 == 11) {
        int j4 = 0;
        if ((GameCanvas.unlockFlags & 8) != 0) {
          j4 = 1;
        }
        if (GameCanvas.slotLists[GameCanvas.vars[14] + l2].length != j4) {
          GameCanvas.slotLists[11] = new int[] { -1 };
          GameCanvas.vars[17] = j4 - 1;
        }
      }

      // A first entry of -1 marks an empty list with zero rows; y2 is the highlighted row, the
      // cursor vars[17] in mode 1 or lastChoice in mode 2.
      if (GameCanvas.vars[16] == 1) {
        if (GameCanvas.slotLists[GameCanvas.vars[14] + l2][0] == -1) {
          i1 = 0;
        } else {
          i1 = GameCanvas.slotLists[GameCanvas.vars[14] + l2].length;
        }
        y2 = GameCanvas.vars[17];
      } else if (GameCanvas.vars[16] == 2) {
        if (GameCanvas.slotLists[GameCanvas.vars[14] + l2][0] == -1) {
          i1 = 0;
        } else {
          i1 = GameCanvas.slotLists[GameCanvas.vars[14] + l2].length;
        }
        y2 = GameCanvas.lastChoice;
      }
    }

    // choiceCountOut holds the row count while a popup is drawn and -1 otherwise.
    GameCanvas.choiceCountOut = -1;

    if (GameCanvas.vars[16] == 1 && (GameCanvas.vars[15] == 1 || GameCanvas.vars[15] == 2 || GameCanvas.vars[15] == 3)
        || (GameCanvas.vars[16] == 2 && GameCanvas.vars[15] == 1)) {
      GameCanvas.choiceCountOut = i1;

      // With rows to show, key codes 2, 4, 6, 8 and 5, those registered for the pad and slot box
      // above, are reset before the row regions are set up.
      if (i1 > 0) {
        InputManager.resetKey(2);
        InputManager.resetKey(4);
        InputManager.resetKey(6);
        InputManager.resetKey(8);
        InputManager.resetKey(5);
      }

      InputManager.allocRegions(i1);

      for (int i4 = 0; i4 < i1; i4++) {
        // flags[8] is raised only around the drawBox call of the committed row so drawBox pulses
        // its colors, and cleared after each row so no later box pulses.
        if (GameCanvas.selectedChoice == i4 && GameCanvas.vars[15] - 1 == GameCanvas.selectedGroup && GameCanvas.vars[14] == GameCanvas.selectedSlotIdx) {
          GameCanvas.flags[8] = true;
        } else {
          GameCanvas.flags[8] = false;
        }

        if (i4 != y2) {
          drawBox(g, x, y - ((i4 + 1) * 24), w, h, 0);
        } else {
          drawBox(g, x, y - ((i4 + 1) * 24), w, h, 1);
        }

        GameCanvas.ui.addRegion(x, y - ((i4 + 1) * 24), w, h, 53);
        GameCanvas.flags[8] = false;
      }
    } else {
      y2 = -1;
    }

    int i5 = -1;
    int j5 = -1;

    // Label anchors per slot inside the popup rows; the label width w - (i5 - x) is 168 - 18 = 150
    // for slot 0.
    if (((GameCanvas.vars[16] == 1) || (GameCanvas.vars[16] == 2)) && (GameCanvas.vars[15] == 1 || GameCanvas.vars[15] == 2 || GameCanvas.vars[15] == 3)) {
      switch (GameCanvas.vars[14]) {
      case 0:
        i5 = 80;
        j5 = 177;
        break;
      case 1:
        i5 = 121;
        j5 = 222;
        break;
      case 2:
        i5 = 80;
        j5 = 265;
        break;
      case 3:
        i5 = 39;
        j5 = 222;
      }
    }

    // Mode 1 labels are the text entries the list names; the cursor row uses align 0 and others
    // align 1, while the committed row alternates between them every five frames.
    if ((GameCanvas.vars[16] == 1) && (GameCanvas.vars[15] == 1 || GameCanvas.vars[15] == 2 || GameCanvas.vars[15] == 3)) {
      for (int j4 = 0; j4 < i1; j4++) {
        if (j4 != GameCanvas.vars[17]) {
          GameCanvas.textFont.align = 1;
        } else {
          GameCanvas.textFont.align = 0;
        }

        if (GameCanvas.selectedChoice == j4 && GameCanvas.vars[15] - 1 == GameCanvas.selectedGroup && GameCanvas.vars[14] == GameCanvas.selectedSlotIdx) {
          if (GameCanvas.frameCounter % 10 > 4) {
            GameCanvas.textFont.align = 1;
          } else {
            GameCanvas.textFont.align = 0;
          }
        }

        String s2 = GameCanvas.getText(GameCanvas.textTable, GameCanvas.slotLists[GameCanvas.vars[14] + l2][j4]);

        GameCanvas.drawLabel(g, s2, GameCanvas.textFont, i5, j5 - ((j4 + 1) * 24), w - (i5 - x), j4 == y2, 6);
      }
    }

    // Mode 2 in group 1 takes its row text from the slot: slot 0 the drawn topics from tableA,
    // loaded on first use; slot 1 fixed texts 38 to 40 for rows 0 to 2; slot 2 text 6 and slot 3
    // text 47 on every row. These rows sit 3 pixels higher than in mode 1.
    if (GameCanvas.vars[16] == 2 && GameCanvas.vars[15] == 1) {
      String text = "";

      for (int row = 0; row < i1; row++) {
        if (row == y2) {
          GameCanvas.textFont.align = 1;
        } else {
          GameCanvas.textFont.align = 0;
        }

        switch (i3) {
        // the slot decides where the entry text comes from
        case 0:
          if (GameCanvas.tableA == null) {
            GameCanvas.tableA = GameCanvas.loadCompressedBlock(67, true);
          }
          text = GameCanvas.getText(GameCanvas.tableA, GameCanvas.choices[row]);
          break;
        case 1:
          switch (row) {
          case 0:
            text = GameCanvas.getText(GameCanvas.textTable, 38);
            break;
          case 1:
            text = GameCanvas.getText(GameCanvas.textTable, 39);
            break;
          case 2:
            text = GameCanvas.getText(GameCanvas.textTable, 40);
            break;
          }

          break;
        case 2:
          text = GameCanvas.getText(GameCanvas.textTable, 6);
          break;
        case 3:
          text = GameCanvas.getText(GameCanvas.textTable, 47);
          break;
        default:
          text = "Invalid Depth for Extended Text String Setup";
          break;
        }
        if (GameCanvas.selectedChoice == row && GameCanvas.vars[15] - 1 == GameCanvas.selectedGroup && GameCanvas.vars[14] == GameCanvas.selectedSlotIdx) {
          if (GameCanvas.frameCounter % 10 > 4) {
            GameCanvas.textFont.align = 1;
          } else {
            GameCanvas.textFont.align = 0;
          }
        }

        GameCanvas.drawLabel(g, text, GameCanvas.textFont, i5, (j5 - ((row + 1) * 24)) - 4 + 1, w - (i5 - x), row == y2, 6);

        // On the cursor row of slot 0, pendingText follows the topic's type: type 0 picks one of
        // the first 20 tableB entries at random, type 2 one of the first 20 tableC entries, and
        // any other type uses the topic's own tableD entry. Each table loads on first use.
        if (row == GameCanvas.lastChoice) {
          switch (i3) {
          case 0:
            if (GameCanvas.choiceTypes[row] == 0) {
              if (GameCanvas.tableB == null) {
                GameCanvas.tableB = GameCanvas.loadCompressedBlock(65, true);
              }

              GameCanvas.pendingText = GameCanvas.getText(GameCanvas.tableB, (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 20);
            } else if (GameCanvas.choiceTypes[row] == 2) {
              if (GameCanvas.tableC == null) {
                GameCanvas.tableC = GameCanvas.loadCompressedBlock(64, true);
              }

              GameCanvas.pendingText = GameCanvas.getText(GameCanvas.tableC, (GameCanvas.random.nextInt() & 0x7FFFFFFF) % 20);
            } else {
              if (GameCanvas.tableD == null) {
                GameCanvas.tableD = GameCanvas.loadCompressedBlock(68, true);
              }

              int choice = GameCanvas.choices[row];
              GameCanvas.random.nextInt();
              GameCanvas.pendingText = GameCanvas.getText(GameCanvas.tableD, choice);
            }
          }
        }
      }
    } else {
      // showChoices is cleared whenever the group 1 mode 2 list is not shown; drawTargetInfo holds
      // its description scroll while the flag is set.
      GameCanvas.showChoices = false;
    }
  }

  /**
   * Draw the white status banner at the top of the active screen.
   */
  public static void drawTopBanner(Graphics g, boolean dark) {
    // The whole screen is refilled first and the white top banner always drawn; dark adds a
    // matching shape over the bottom info box area, while a light call instead covers everything
    // below y 36 with one solid color.
    GameCanvas.fillBackground(g, 0, 0, 240, 400);
    g.setColor(16777215);
    g.fillRoundRect(54, 2, 129, 30, 15, 15);
    if (dark) {
      g.fillRoundRect(54, 368, 129, 30, 15, 15);
    }
    if (!dark) {
      g.setColor(6291570);
      g.drawRect(0, 36, 240, 400);
      g.fillRect(0, 36, 240, 400);
    }
  }

  /**
   * Draw the top bar with the cash counter, the mode label and the clock.
   */
  public static void drawHeaderBar(Graphics g) {
    // formatClockTime is compared with the last shown text, and a change sets flags[3] so the
    // clock badge is repainted at the end.
    if (GameCanvas.lastDate == null || !GameCanvas.lastDate.equals(GameScreen.formatClockTime())) {
      GameCanvas.lastDate = GameScreen.formatClockTime();
      GameCanvas.flags[3] = true;
    }

    // Unless isActionKey holds for vars[0], displayCash moves toward cash by 11 per call while
    // more than 11 apart and by 1 after that: from 0 to 25 it shows 11, 22, 23, 24, 25. Each step
    // requests a full redraw.
    if (!GameCanvas.isActionKey(GameCanvas.vars[0])) {
      if (GameCanvas.displayCash < GameCanvas.cash) {
        if (Math.abs(GameCanvas.cash - GameCanvas.displayCash) > 11) {
          GameCanvas.displayCash += 11;
        } else {
          GameCanvas.displayCash++;
        }
        GameCanvas.redrawRequested = true;
      } else if (GameCanvas.displayCash > GameCanvas.cash) {
        if (Math.abs(GameCanvas.cash - GameCanvas.displayCash) > 11) {
          GameCanvas.displayCash -= 11;
        } else {
          GameCanvas.displayCash--;
        }
        GameCanvas.redrawRequested = true;
      }
    }
    if (GameCanvas.redrawRequested) {
      drawTopBanner(g, true);
      GameCanvas.textFont.align = 0;
      GameCanvas.iconFont.drawFrame(g, 0, 12, 17, 0, 0, 0);
      GameCanvas.textFont.drawString(g, "_" + GameCanvas.displayCash + "_", 17, 18, 6);
      GameCanvas.textFont.align = 1;
      // The mode label shows only in displayMode 0; item index 7 uses the next label when
      // saveData[2211] is positive.
      if (GameCanvas.displayMode == 0) {
        int i = GameCanvas.itemIndex;
        if (GameCanvas.itemIndex == 7 && GameCanvas.saveData[2211] > 0) {
          i++;
        }
        GameCanvas.textFont.drawString(g, "_" + GameCanvas.getText(GameCanvas.labelText, GameCanvas.itemIndices[i]) + "_", 120, 16, 3);
      }
      // A full redraw covers the clock badge too, so flags[3] forces it back.
      GameCanvas.flags[3] = true;
    }
    // buttonVisible is cleared on every call; drawHintButton sets it again when it draws the
    // button.
    GameCanvas.buttonVisible = false;
    if (GameCanvas.flags[3]) {
      GameCanvas.setClipRect(g, 0, 0, 240, 400);
      g.setColor(0);
      // The badge is a black rounded shape with a badgeColor inset two pixels smaller on each
      // side, and the clock text centered on it.
      g.fillRoundRect(184, 2, 56, 30, 16, 16);
      g.setColor(GameCanvas.badgeColor);
      g.fillRoundRect(186, 4, 52, 26, 14, 14);
      GameCanvas.textFont.align = 1;
      GameCanvas.textFont.drawString(g, "_" + GameScreen.formatClockTime() + "_", 213, 16, 3);
      GameCanvas.flags[3] = false;
    }
  }

  /**
   * Draw a horizontal tab button with optional highlighted state.
   */
  public static void drawTabButton(Graphics g, int x, int y, int w, int h, int bgColor1, int bgColor2, int borderColor1, boolean flag) {
    // The tab is drawn at fixed x 63 whatever x is given: an outlined base 22 pixels high, then an
    // inner face.
    g.setColor(bgColor2);
    g.fillRoundRect(63, y + 3, (w - 6), 22, 8, 8);
    g.setColor(bgColor1);
    g.drawRoundRect(63, y + 3, (w - 6), 22, 8, 8);
    // Selected: the face is filled and outlined, then a second copy 5 pixels right and 5 down is
    // clipped to the face; the clip is then reset to the full screen.
    if (flag) {
      g.setColor(16301056);
      g.fillRoundRect(66, y + 6, (w - 11), 17, 4, 4);
      g.setColor(bgColor1);
      g.drawRoundRect(66, y + 6, (w - 11), 17, 4, 4);
      GameCanvas.setClipRect(g, 66, y + 6, (w - 12), 16);
      g.setColor(16301056);
      g.fillRoundRect(71, y + 6 + 5, (w - 11), 17, 4, 4);
      GameCanvas.setClipRect(g, 0, 0, 240, 400);
    } else {
      g.fillRoundRect(66, y + 6, (w - 11), 17, 4, 4);
      GameCanvas.setClipRect(g, 66, y + 6, (w - 13), 15);
      g.setColor(borderColor1);
      g.fillRoundRect(76, y + 6 + 3, (w - 12), 16, 4, 4);
      GameCanvas.setClipRect(g, 0, 0, 240, 400);
    }
  }

  /**
   * Draw a rectangle in one of several shared button styles.
   */
  public static void drawBox(Graphics g, int x, int y, int w, int h, int style) {
    // Styles 0 to 2 choose the btn, sel and alt color sets; any other style keeps the defaults.
    int fillColor = GameCanvas.defaultFill;
    int borderColor1 = GameCanvas.defaultHi;
    int borderColor2 = GameCanvas.defaultShade;
    int borderColor3 = GameCanvas.defaultEdge;
    switch (style) {
    case 0:
      fillColor = GameCanvas.btnFill;
      borderColor1 = GameCanvas.btnHi;
      borderColor2 = GameCanvas.btnShade;
      borderColor3 = GameCanvas.btnEdge;
      break;

    case 1:
      fillColor = GameCanvas.selFill;
      borderColor1 = GameCanvas.selHi;
      borderColor2 = GameCanvas.selShade;
      borderColor3 = GameCanvas.selEdge;
      break;

    case 2:
      fillColor = GameCanvas.altFill;
      borderColor1 = GameCanvas.altHi;
      borderColor2 = GameCanvas.altShade;
      borderColor3 = GameCanvas.altEdge;
      break;
    }
    // With flags[8] raised, frameCounter % 10 is folded into 0, 1, 2, 3, 4, 5, 4, 3, 2, 1, so the
    // fill fades toward the shade and the highlight toward the fill and back over ten frames.
    if (GameCanvas.flags[8]) {
      int i = GameCanvas.frameCounter % 10;
      if (i > 4) {
        i = 10 - i;
      }
      g.setColor(ScreenRenderer.blendColor(fillColor, borderColor2, i, 5));
    } else {
      g.setColor(fillColor);
    }
    // Zero-sized parts are skipped, so a box with w or h of 0 draws only its lines.
    if (w != 0 && h != 0) {
      g.drawRect(x, y, w, h);
      g.fillRect(x, y, w, h);
    }
    if (GameCanvas.flags[8]) {
      int i = GameCanvas.frameCounter % 10;
      if (i > 4) {
        i = 10 - i;
      }
      g.setColor(ScreenRenderer.blendColor(borderColor1, fillColor, i, 5));
    } else {
      g.setColor(borderColor1);
    }
    // The highlight covers the lower half from x + 2: for h 24 it spans y + 12 to y + 24.
    if (w - 2 != 0 && (h >> 1) != 0) {
      g.drawRect(x + 2, y + (h >> 1), w - 2, (h >> 1));
      g.fillRect(x + 2, y + (h >> 1), w - 2, (h >> 1));
    }
    // A shade line one pixel under the top, then an outline always in altEdge; styles 0 and 1 also
    // get an inner bottom line in their edge color.
    g.setColor(borderColor2);
    g.drawLine(x + 2, y + 1, x + w - 2, y + 1);
    g.setColor(GameCanvas.altEdge);
    g.drawRect(x, y, w, h);
    if (style < 2) {
      g.setColor(borderColor3);
      g.drawLine(x + 1, y + h - 1, x + w - 2, y + h - 1);
    }
  }

  /**
   * Draw the wardrobe screen with its two color rows and the player preview.
   */
  public static void drawSmallBox(Graphics g) {
    // slotIndices is rebuilt each call; entries 2 and 3 take the saved choices from saveData[5]
    // and saveData[7], and row i reads entry i + 2.
    GameCanvas.slotIndices = new int[5];
    GameCanvas.slotIndices[2] = GameCanvas.saveData[5];
    GameCanvas.slotIndices[3] = GameCanvas.saveData[7];
    GameCanvas.wardrobeOpen = true;

    // Banner, title and both panels are painted only on a full redraw; the rows, arrows and
    // preview below repaint every call.
    if (GameCanvas.redrawRequested) {
      drawTopBanner(g, false);
      GameCanvas.textFont.align = 1;

      GameCanvas.textFont.drawString(g, GameCanvas.getText(GameCanvas.labelText, 22), 118, 13, 1);
    }

    if (GameCanvas.wardrobeTab == 0 || GameCanvas.redrawRequested) {
      if (GameCanvas.redrawRequested) {
        GameCanvas.drawPanel(g, 4, 103, 232, 34, 9);
        GameCanvas.drawPanel(g, 4, 139, 232, 102, 9);
      }
    }

    GameScreen.drawSelectionBar(true);
    // The frame alternates between 7 and 8 every six frames.
    GameCanvas.frameSprite.drawFrame(g, 7 + GameCanvas.frameCounter / 6 % 2, 210, 132, 0, 0, 0);
    GameCanvas.textFont.align = 1;
    // scroll follows an eight-step table so the side arrows of the selected row move in and out.
    int scroll = GameCanvas.wardrobeFrames[GameCanvas.frameCounter % 8];

    String s3 = GameCanvas.getText(GameCanvas.textBank, 165);
    String s4 = GameCanvas.getText(GameCanvas.textBank, 134);

    String as[] = { s3, s4 };
    System.out.println("wardrobe_currentIndex " + GameCanvas.wardrobeTab);
    for (int i = 0; i < 2; i++) {
      g.setColor(4486908);
      // wardrobeTab 0 selects no row; tab n highlights row n - 1 and draws its two arrows, each
      // registering a touch region through drawSelectionArrow.
      if (GameCanvas.wardrobeTab > 0 && GameCanvas.wardrobeTab - 1 == i) {
        g.drawRect(7, 170 + i * 24, 224, 22);
        g.fillRect(7, 170 + i * 24, 224, 22);
        drawSelectionArrow(g, 174 - scroll, 170 + i * 24 + 11, 12, 3, 4, 15766544);
        drawSelectionArrow(g, 216 + scroll, 170 + i * 24 + 11, 12, 1, 4, 15766544);
      }
      // The swatch color is entry 1 of the chosen secondaryColors pair with its top byte masked
      // off.
      ScreenRenderer.drawRectRowTab(g, 182, 174 + i * 24, 27, 14, GameCanvas.secondaryColors[GameCanvas.slotIndices[i + 2]][1] & 0xFFFFFF);
      GameCanvas.textFont.drawString(g, as[i], 14, 170 + i * 24 + 11, 6);
    }

    GameCanvas.drawSelectionFrame();
    Sprite.player.draw(g, GameCanvas.wardrobeIcon, GameCanvas.saveData[0], 125, 210);
    // renderFrame finishes with the shared dialog and bottom-panel layers.
    renderFrame(g);
  }

  /**
   * Load the image parts of an outfit and store its values in the save data.
   * Part 0 loads every part, 1 only the middle parts and 2 only the last part.
   */
  public static void applyOutfit(int part, byte[] outfit) {
    // Byte 0 is the body type and picks the id bases: type 0 uses 36, 42, 48 and 54, any other 60,
    // 65, 70 and 75. Byte 2 offsets the base part, byte 6 the extra part, and byte 4 selects a
    // pair of offsets, two per value, for the top and bottom parts: type 0 with byte 4 equal to 1
    // uses smallPartOffsets[2] and [3].
    byte type = outfit[0];
    int basePart = (type == 0 ? 36 : 60) + outfit[2];
    int topPart = (type == 0 ? 42 : 65) + (type == 0 ? GameCanvas.smallPartOffsets[outfit[4] << 1] : GameCanvas.largePartOffsets[outfit[4] << 1]);
    int bottomPart = (type == 0 ? 48 : 70) + (type == 0 ? GameCanvas.smallPartOffsets[(outfit[4] << 1) + 1] : GameCanvas.largePartOffsets[(outfit[4] << 1) + 1]);
    int extraPart = (type == 0 ? 54 : 75) + outfit[6];
    // The whole outfit record is loaded into the player sprite before any part image.
    Sprite.player.loadData(outfit, 0);
    switch (part) {
    case 0:
      Sprite.loadPart(basePart);
      // Each chosen value goes to the player props and the saveData byte of the same index, so the
      // outfit persists.
      Sprite.player.props[2] = GameCanvas.saveData[2] = outfit[2];
      Sprite.player.props[3] = GameCanvas.saveData[3] = outfit[3];
      // loadedParts records the worn ids so releaseUnusedParts keeps their images.
      GameCanvas.loadedParts[0] = basePart;
      Sprite.loadPart(topPart);
      Sprite.loadPart(bottomPart);
      Sprite.player.props[4] = GameCanvas.saveData[4] = outfit[4];
      Sprite.player.props[5] = GameCanvas.saveData[5] = outfit[5];
      GameCanvas.loadedParts[1] = topPart;
      GameCanvas.loadedParts[2] = bottomPart;
      // falls through to load the last part as well
    case 2:
      Sprite.loadPart(extraPart);
      Sprite.player.props[6] = GameCanvas.saveData[6] = outfit[6];
      Sprite.player.props[7] = GameCanvas.saveData[7] = outfit[7];
      GameCanvas.loadedParts[3] = extraPart;
      break;
    // Part 1 reloads only top and bottom and leaves slots 0 and 3 as they were.
    case 1:
      Sprite.loadPart(topPart);
      Sprite.loadPart(bottomPart);
      Sprite.player.props[4] = GameCanvas.saveData[4] = outfit[4];
      Sprite.player.props[5] = GameCanvas.saveData[5] = outfit[5];
      GameCanvas.loadedParts[1] = topPart;
      GameCanvas.loadedParts[2] = bottomPart;
      break;
    default:
      break;
    }
    // The appearance refresh runs for every part value, including those no case matches.
    GameCanvas.refreshAppearance();
  }

  /**
   * Drop cached part images that are neither locked nor currently worn.
   */
  public static void releaseUnusedParts() {
    // Only part ids 30 to 109 are considered; an image stays when locked, worn in any of the five
    // loadedParts slots, or never loaded.
    for (int i = 30; i < 110; i++) {
      if (!GameCanvas.partLocked[i] && GameCanvas.loadedParts[0] != i && GameCanvas.loadedParts[1] != i
          && GameCanvas.loadedParts[2] != i && GameCanvas.loadedParts[3] != i && GameCanvas.loadedParts[4] != i
          && Sprite.partImages[i] != null) {
        Sprite.partImages[i] = null;
      }
    }
    // collectGarbage runs after the loop, once every dropped reference is gone.
    GameCanvas.collectGarbage();
  }

  /**
   * Leave the wardrobe, restoring the saved outfit when it was not confirmed.
   */
  public static void closeWardrobe() {
    // All wardrobe references are dropped before the parts are released.
    Sprite.previewMode = false;
    GameCanvas.wardrobeData = null;
    GameCanvas.wardrobePreview = null;
    GameCanvas.wardrobeLayer = null;
    GameCanvas.wardrobeOpen = false;
    // An unconfirmed outfit is undone by loading savedOutfit in full; this must run before
    // releaseUnusedParts so the restored ids sit in loadedParts and their images are kept.
    if (!GameCanvas.outfitConfirmed) {
      applyOutfit(0, GameCanvas.savedOutfit);
    }
    releaseUnusedParts();
    GameCanvas.wardrobeList = null;
    GameCanvas.wardrobeNames = null;
    GameCanvas.wardrobeTab = 0;
    GameCanvas.wardrobeCursor = 0;
  }

  /**
   * Set one bit in the progress flags; keys 4, 6 and 8 shift the index by 15, 30 and 45.
   */
  public static void setProgressBit(int key, int index, boolean flag) {
    // Keys 4, 6 and 8 shift the index into later blocks of 15 bits, and each flag set holds 32
    // bits: key 6 with index 5 gives bit 35, which sets bit 3 of seenFlagsMid; bits 64 and up go
    // to seenFlagsHigh. Bits are only set here, never cleared.
    int bit = index;
    if (key == 4) {
      bit += 15;
    }
    if (key == 6) {
      bit += 30;
    }
    if (key == 8) {
      bit += 45;
    }
    if (bit < 32) {
      GameCanvas.seenFlagsLow |= 1 << bit;
      return;
    }
    if (bit < 64) {
      GameCanvas.seenFlagsMid |= 1 << bit - 32;
      return;
    }
    GameCanvas.seenFlagsHigh |= 1 << bit - 64;
  }

  /**
   * Update the rank-up prompt flag and optionally the follow-up step.
   */
  public static void checkRankUpPrompt(boolean apply) {
    // Acts only when vars[41] is in 38 to 45. rankUpIndex comes from checkRankUps as loop index
    // plus 4, so 8 and 11 are its stats 4 and 7; those clear flags[10] and, when applying, set
    // vars[42] to 47, while any other index sets the flag and 42.
    if (GameCanvas.vars[41] >= 38 && GameCanvas.vars[41] <= 45) {
      if (GameCanvas.rankUpIndex != 8 && GameCanvas.rankUpIndex != 11) {
        GameCanvas.flags[10] = true;
        if (apply) {
          GameCanvas.vars[42] = 42;
        }
      } else {
        GameCanvas.flags[10] = false;
        if (apply) {
          GameCanvas.vars[42] = 47;
          return;
        }
      }
    }
  }

  /**
   * Raise the rank of the first stat that passed a threshold and note whether
   * more rank-ups are waiting.
   */
  public static void checkRankUps() {
    // Values are read from saveData[38 + i] and ranks from saveData[101 + i]. Thresholds 25, 50,
    // 75 and 100 give ranks 1 to 4, and a stat jumps straight to the highest rank its value earns,
    // so value 80 at rank 1 becomes rank 3. Only the first qualifying stat is raised per call and
    // stored as i + 4; any later one only sets rankUpPending to 1 and waits for another call. With
    // none qualifying, rankUpIndex stays -1.
    GameCanvas.rankUpIndex = -1;
    for (int i = 0; i < 8; i++) {
      byte rank = GameCanvas.saveData[101 + i];
      byte value;
      if ((value = GameCanvas.saveData[34 + i + 4]) >= 254 && rank < 5) {
        if (GameCanvas.rankUpIndex != -1) {
          GameCanvas.rankUpPending = 1;
        } else {
          GameCanvas.saveData[101 + i] = 5;
          GameCanvas.rankUpIndex = i + 4;
        }
      } else if (value >= 100 && rank < 4) {
        if (GameCanvas.rankUpIndex != -1) {
          GameCanvas.rankUpPending = 1;
        } else {
          GameCanvas.saveData[101 + i] = 4;
          GameCanvas.rankUpIndex = i + 4;
        }
      } else if (value >= 75 && rank < 3) {
        if (GameCanvas.rankUpIndex != -1) {
          GameCanvas.rankUpPending = 1;
        } else {
          GameCanvas.saveData[101 + i] = 3;
          GameCanvas.rankUpIndex = i + 4;
        }
      } else if (value >= 50 && rank < 2) {
        if (GameCanvas.rankUpIndex != -1) {
          GameCanvas.rankUpPending = 1;
        } else {
          GameCanvas.saveData[101 + i] = 2;
          GameCanvas.rankUpIndex = i + 4;
        }
      } else if (value >= 25 && rank < 1) {
        if (GameCanvas.rankUpIndex != -1) {
          GameCanvas.rankUpPending = 1;
        } else {
          GameCanvas.saveData[101 + i] = 1;
          GameCanvas.rankUpIndex = i + 4;
        }
      }
    }
  }

  /**
   * Animate and draw the stat bars that slide in, fill up to their new values
   * and slide out again.
   */
  public static void drawStatBars(Graphics g) {
    // vars[18 + i] holds the value shown for stat i and saveData[34 + i] the stored value it moves
    // toward; fillAmount is this call's step and is non-zero only on the call where a filling
    // bar's timer runs out.
    int fillAmount = 0;
    int arrowDir = -1;
    int rowY = 100;
    int targetX = GameCanvas.barTargetX;
    long moveInterval = GameCanvas.barMoveInterval;
    long fillInterval = GameCanvas.barFillInterval;
    long holdTime = GameCanvas.barHoldTime;
    GameScreen.syncClockToTarget();
    // A skip request puts every bar still sliding in, waiting or filling straight into the hold
    // state at its target x with its final value shown.
    if (GameCanvas.skipBarAnimation) {
      GameCanvas.skipBarAnimation = false;
      for (int i = 0; i < GameCanvas.statCount; i++) {
        if (GameCanvas.barStates[i] >= 0 && GameCanvas.barStates[i] < 3) {
          GameCanvas.barStates[i] = 3;
          GameCanvas.barX[i] = targetX;
          GameCanvas.barTimers[i] = 0L;
          GameCanvas.vars[18 + i] = GameCanvas.saveData[34 + i];
        }
      }
    }
    // Bars are advanced and drawn unless vars[0] is 31 and showBarsOverride is off; the state
    // checks after the loop run in either case.
    if (GameCanvas.vars[0] != 31 || GameCanvas.showBarsOverride) {
      for (int i = 0; i < GameCanvas.statCount; i++) {
        // barStates -2 marks a stat with nothing to show; it takes no row.
        if (GameCanvas.barStates[i] > -2) {
          // 0 slide in, 1 waiting, 2 filling, 3 holding, 4 done, 5 slide out
          switch (GameCanvas.barStates[i]) {
          case 0:
            GameCanvas.barSoundType = 3;
            // barSlideTimer is one timer shared by all bars. Past moveInterval the bar moves left
            // by barSpeed for each whole interval elapsed and the timer restarts; passing targetX
            // snaps the bar there and puts it in the waiting state.
            if ((GameCanvas.barSlideTimer += GameCanvas.frameDeltaMs) > moveInterval) {
              GameCanvas.barX[i] = (int) (GameCanvas.barX[i] - GameCanvas.barSpeed * (GameCanvas.barSlideTimer / moveInterval));
              GameCanvas.barSlideTimer = 0L;
            }
            if (GameCanvas.barX[i] < targetX) {
              GameCanvas.barX[i] = targetX;
              GameCanvas.barStates[i] = 1;
              GameCanvas.barSlideTimer = 0L;
            }
            break;
          case 2:
            // barChanged 1 marks a bar that has begun filling; barSoundReady arms the sound once
            // per fill.
            if (GameCanvas.barChanged[i] == 1) {
              if (GameCanvas.barSoundReady) {
                GameCanvas.playBarSound = true;
                GameCanvas.barSoundReady = false;
              }
              GameCanvas.barFillTicks++;
            }
            GameCanvas.barTimers[i] += GameCanvas.frameDeltaMs;
            // A fill step fires when the bar's own timer passes fillInterval: fillAmount becomes
            // barFillStep per whole interval and the bar goes to hold. The check after the switch
            // sends the active bar back to filling while its value is still short, so fill and
            // hold alternate until the value arrives.
            if (GameCanvas.barTimers[i] > fillInterval) {
              fillAmount = (int) (fillAmount + GameCanvas.barTimers[i] / fillInterval * GameCanvas.barFillStep);
              GameCanvas.barTimers[i] = 0L;
              GameCanvas.barStates[i] = 3;
            }
            break;
          case 3:
            GameCanvas.barSoundType = -1;
            GameCanvas.barTimers[i] += GameCanvas.frameDeltaMs;
            // After holdTime the bar is done and the next waiting bar starts filling.
            if (GameCanvas.barTimers[i] > holdTime) {
              GameCanvas.barStates[i] = 4;
              startNextBar();
              GameCanvas.barFillTicks = 0;
              GameCanvas.barSoundReady = true;
            }
            break;
          case 4:
            GameCanvas.barFillTicks = 0;
            break;
          case 5:
            GameCanvas.barFillTicks = 0;
            GameCanvas.barSoundType = 4;
            // Sliding out moves right on the same timing as sliding in, with no stop; the end
            // check below waits for every bar to pass x 240.
            if ((GameCanvas.barSlideTimer += GameCanvas.frameDeltaMs) > moveInterval) {
              GameCanvas.barX[i] = (int) (GameCanvas.barX[i] + GameCanvas.barSpeed * (GameCanvas.barSlideTimer / moveInterval));
              GameCanvas.barSlideTimer = 0L;
            }
            break;
          default:
            break;
          }
          // arrowDir picks the fill sound, 1 for falling bars and 0 for rising ones, applied to
          // barSoundType while the bar fills.
          if (GameCanvas.barDirections[i] == -1) {
            arrowDir = 1;
          } else if (GameCanvas.barDirections[i] == 1) {
            arrowDir = 0;
          }
          // Only activeBar moves its shown value, by fillAmount in its direction, clamped so it
          // never passes the stored value: shown 40, stored 47, step 3 gives 43, 46, then 49
          // clamped to 47.
          if (GameCanvas.barStates[i] != 0 && GameCanvas.saveData[34 + i] != GameCanvas.vars[18 + i] && GameCanvas.activeBar == i) {
            GameCanvas.barChanged[i] = 1;
            GameCanvas.vars[18 + i] += fillAmount * GameCanvas.barDirections[i];
            if (GameCanvas.vars[18 + i] > GameCanvas.saveData[34 + i] && GameCanvas.barDirections[i] == 1
                || GameCanvas.vars[18 + i] < GameCanvas.saveData[34 + i] && GameCanvas.barDirections[i] == -1) {
              GameCanvas.vars[18 + i] = GameCanvas.saveData[34 + i];
            }
            GameCanvas.barStates[i] = 2;
          }
          int direction;
          // The arrow appears only from the fill state on; before that direction is 0.
          if (GameCanvas.barStates[i] >= 2) {
            direction = GameCanvas.barDirections[i];
          } else {
            direction = 0;
          }
          int x = GameCanvas.barX[i] - 52;
          int y = rowY;
          int value;
          // The drawn value is capped at the stored value in the bar's direction, so it never
          // shows beyond the target.
          if ((value = GameCanvas.vars[18 + i]) <= GameCanvas.saveData[34 + i] && direction == -1) {
            value = GameCanvas.saveData[34 + i];
          }
          if (value >= GameCanvas.saveData[34 + i] && direction == 1) {
            value = GameCanvas.saveData[34 + i];
          }
          // this stat is shown inverted
          if (i == 2) {
            // Stored 30 shows as 70, and the arrow flips with it.
            value = 100 - value;
            direction = -1 * direction;
          }
          GameCanvas.drawPanel(g, x - 10, y, GameCanvas.barWidth + 17, GameCanvas.barHeight, 8);
          y++;
          GameCanvas.textFont.align = 1;
          GameCanvas.textFont.drawString(g, GameCanvas.getText(GameCanvas.statNames, 0 + i), x, y + 4 + 1 - 1, 4);
          GameCanvas.textFont.drawString(g, Integer.toString(value), x + GameCanvas.barWidth - 39, y + 4 + 1, 4);
          // The bar has 13-pixel segments one pixel apart, 20 points each, plus a partial one:
          // value 47 gives two full segments and 7 points over, 35 percent, drawn 13 * 35 / 100 =
          // 4 pixels wide.
          int fullSegments = value / 20;
          int partPercent = value % 20 * 5;
          int partWidth = 13 * partPercent / 100;
          GameCanvas.barFrameSprite.drawFrame(g, 0, x - 1, y + 2 * GameCanvas.barRowHeight - 5 + 1, 0, 0, 0);
          GameCanvas.iconFont.drawFrame(g, GameCanvas.statIcons[i], x - 1 + 107, y + 2 * GameCanvas.barRowHeight - 5 + 1, 0, 0, 0);
          g.setColor(16757760);
          for (int k = 0; k < fullSegments; k++) {
            g.fillRoundRect(x + k * 13 + k, y + 12 + 1 + 6, 13, 4, 3, 3);
          }
          if (partPercent > 0) {
            g.setColor(16744512);
            g.fillRoundRect(x + fullSegments * 13 + fullSegments, y + 12 + 1 + 6, partWidth, 4, 3, 3);
          }
          g.setColor(16777215);
          for (int k = 0; k < fullSegments; k++) {
            g.drawRect(x + k * 13 + k + 2, y + 13 + 1 + 6, 9, 2);
            g.fillRect(x + k * 13 + k + 2, y + 13 + 1 + 6, 9, 2);
          }
          // The inner highlight of the partial segment shows only above 20 percent and when its
          // width 10 * percent / 100 - 2 is non-zero.
          if (partPercent > 20 && 10 * partPercent / 100 - 2 != 0) {
            g.drawRect(x + fullSegments * 13 + fullSegments + 2, y + 13 + 1 + 6, 10 * partPercent / 100 - 2, 2);
            g.fillRect(x + fullSegments * 13 + fullSegments + 2, y + 13 + 1 + 6, 10 * partPercent / 100 - 2, 2);
          }
          // The lower strip shows the ones digit at 8 pixels per point, trimmed by 3 for a 9:
          // value 47 gives 56 pixels and value 49 gives 69.
          int units = value % 10 << 1;
          int unitsWidth = units << 2;
          if (units > 17) {
            unitsWidth -= 3;
          }
          g.setColor(40960);
          if (unitsWidth != 0) {
            g.drawRect(x, y + 2 * GameCanvas.barRowHeight + 10 + 3 - 11 - 1 + 1, unitsWidth, 3);
            g.fillRect(x, y + 2 * GameCanvas.barRowHeight + 10 + 3 - 11 - 1 + 1, unitsWidth, 3);
          }
          g.setColor(65280);
          if (unitsWidth != 0) {
            g.drawRect(x, y + 2 * GameCanvas.barRowHeight + 10 + 3 - 11 - 1 + 1, unitsWidth, 2);
            g.fillRect(x, y + 2 * GameCanvas.barRowHeight + 10 + 3 - 11 - 1 + 1, unitsWidth, 2);
          }
          // Rising bars get an upward arrow and falling ones a downward arrow, both bobbing over
          // three frames; stats 0, 1, 3, 8 and 11 swap the two colors.
          if (direction == 1) {
            if (i != 0 && i != 1 && i != 3 && i != 8 && i != 11) {
              drawArrow(g, x + 82, y + 17 - GameCanvas.frameCounter % 3 + 4, 7, 65280, 0);
            } else {
              drawArrow(g, x + 82, y + 17 - GameCanvas.frameCounter % 3 + 4, 7, 10485760, 0);
            }
          } else if (direction == -1) {
            if (i != 0 && i != 1 && i != 3 && i != 8 && i != 11) {
              drawArrow(g, x + 82, y + 14 + GameCanvas.frameCounter % 3 + 4, 7, 10485760, 2);
            } else {
              drawArrow(g, x + 82, y + 14 + GameCanvas.frameCounter % 3 + 4, 7, 65280, 2);
            }
          }
          // Rows are counted only for bars that are drawn, so hidden stats leave no gap.
          rowY += GameCanvas.barSpacing;
          if (i < 4) {
            GameCanvas.barShown[i] = 1;
          }
          if (GameCanvas.barStates[i] == 2) {
            GameCanvas.barSoundType = arrowDir;
          }
          // A sound armed during filling plays once and only with sound on: sound 6 for a rising
          // fill and 5 for a falling one; other sound types play nothing.
          if (GameCanvas.playBarSound && GameCanvas.soundEnabled) {
            GameCanvas.playBarSound = false;
            switch (GameCanvas.barSoundType) {
            case 0:
              GameCanvas.playSound(6);
              GameCanvas.soundTimer = 0;
              break;
            case 1:
              GameCanvas.playSound(5);
              GameCanvas.soundTimer = 0;
              break;
            default:
              break;
            }
          }
        }
      }
    }
    // When every shown bar is waiting, the next one is started; startNextBar does nothing if no
    // bar past activeBar is waiting.
    boolean allWaiting = true;
    for (int i = 0; i < GameCanvas.statCount; i++) {
      if (GameCanvas.barStates[i] > -2 && GameCanvas.barStates[i] != 1) {
        allWaiting = false;
      }
    }
    if (allWaiting) {
      startNextBar();
    }
    // allDone means every shown bar has finished its hold; they then all slide out together.
    // allOffscreen needs every bar, hidden ones included, at x 240 or beyond and none sliding in;
    // hidden bars keep the 240 set by initStatBars, so with no shown bars the sequence finishes on
    // the first call.
    boolean allDone = true;
    boolean allOffscreen = true;
    for (int i = 0; i < GameCanvas.statCount; i++) {
      if (GameCanvas.barStates[i] > -2 && GameCanvas.barStates[i] != 4) {
        allDone = false;
      }
      if (GameCanvas.barX[i] < 240 || GameCanvas.barStates[i] == 0) {
        allOffscreen = false;
      }
    }
    if (allDone) {
      for (int i = 0; i < GameCanvas.statCount; i++) {
        if (GameCanvas.barStates[i] == 4) {
          GameCanvas.barStates[i] = 5;
        }
      }
    }
    if (allOffscreen) {
      // Finishing clears barChanged, sets the result flags and switches the menu to the state held
      // in vars[1].
      GameCanvas.barsPhase = 0;
      for (int i = 0; i < GameCanvas.statCount; i++) {
        GameCanvas.barChanged[i] = 0;
      }
      GameCanvas.barSoundType = -1;
      GameCanvas.resultState = 1;
      GameCanvas.resultFlag = 1;
      GameCanvas.barsFinished = true;
      GameScreen.changeMenuState(GameCanvas.vars[1]);
    }
  }

  /**
   * Start filling the next waiting bar after the active one.
   */
  public static void startNextBar() {
    // Bars start strictly in index order after activeBar; initStatBars sets activeBar to -1 so the
    // first search begins at bar 0.
    if (GameCanvas.activeBar + 1 < GameCanvas.statCount) {
      for (int i = GameCanvas.activeBar + 1; i < GameCanvas.statCount; i++) {
        if (GameCanvas.barStates[i] == 1) {
          GameCanvas.barStates[i] = 2;
          GameCanvas.activeBar = i;
          return;
        }
      }
    }
  }

  /**
   * Set up the stat bars so that every changed stat slides in from the right.
   */
  public static void initStatBars() {
    // Resets the sequence with no active bar and the fill sound armed.
    GameCanvas.skipBarAnimation = false;
    GameCanvas.barsStarted = false;
    GameCanvas.activeBar = -1;
    GameCanvas.barFillTicks = 0;
    GameCanvas.barSoundReady = true;
    for (int i = 0; i < GameCanvas.statCount; i++) {
      // A stat whose shown and stored values differ slides in with the direction of the change; an
      // unchanged stat slides in anyway when barChanged is 1, rising, or 2, falling, and any other
      // stat is hidden with state -2.
      if (GameCanvas.saveData[34 + i] != GameCanvas.vars[18 + i]) {
        GameCanvas.barStates[i] = 0;
        if (GameCanvas.vars[18 + i] > GameCanvas.saveData[34 + i]) {
          GameCanvas.barDirections[i] = -1;
        } else if (GameCanvas.vars[18 + i] < GameCanvas.saveData[34 + i]) {
          GameCanvas.barDirections[i] = 1;
        }
      } else if (GameCanvas.barChanged[i] == 1) {
        GameCanvas.barStates[i] = 0;
        GameCanvas.barDirections[i] = 1;
      } else if (GameCanvas.barChanged[i] == 2) {
        GameCanvas.barStates[i] = 0;
        GameCanvas.barDirections[i] = -1;
      } else {
        GameCanvas.barStates[i] = -2;
        GameCanvas.barDirections[i] = 0;
      }
      // Every bar, hidden or not, starts at x 240 on the right edge with a cleared timer.
      GameCanvas.barX[i] = 240;
      GameCanvas.barTimers[i] = 0L;
    }
  }

  /**
   * Map a stat index to its group.
   */
  public static int mapStatGroup(int stat) {
    // Stats 0, 3 and 5 map to group 0, 7 to 1, 6 to 2, 4 to 3, and 1 and 2 to 4; anything else
    // returns -1.
    int group = -1;
    switch (stat) {
    case 0:
    case 3:
    case 5:
      group = 0;
      break;
    case 1:
    case 2:
      group = 4;
      break;
    case 4:
      group = 3;
      break;
    case 6:
      group = 2;
      break;
    case 7:
      group = 1;
      break;
    default:
      break;
    }
    return group;
  }

  /**
   * Move the world map selection to the next unlocked region in the given direction.
   */
  public static void stepWorldMapSelection(int direction) {
    // The grid holds three cells per playerState[5] value, read at playerState[2] + playerState[5]
    // * 3; a negative playerState[2] is raised to 0 first.
    if (GameCanvas.playerState[2] < 0) {
      GameCanvas.playerState[2] = 0;
    }
    System.out.println("WORLDMAP_V_START_BYTE === " + GameCanvas.playerState[2]
        + "^^ WORLDMAP_H_START_BYTE=== " + GameCanvas.playerState[5]);
    GameCanvas.playerState[7] = GameCanvas.worldMapGrid[GameCanvas.playerState[2] + GameCanvas.playerState[5] * 3];
    // Region ids run 0 to 4 and wrap at both ends.
    if (GameCanvas.playerState[7] < 0) {
      GameCanvas.playerState[7] = 4;
    } else if (GameCanvas.playerState[7] > 4) {
      GameCanvas.playerState[7] = 0;
    }
    int tries = 0;
    // Steps by direction, wrapping, until an unlocked region is found, but at most six times; if
    // none is unlocked the search stops wherever the sixth step left it.
    while (GameCanvas.regionUnlocked[GameCanvas.playerState[7]] != 1 && tries < 6) {
      tries++;
      GameCanvas.playerState[7] = (byte) (GameCanvas.playerState[7] + direction);
      if (GameCanvas.playerState[7] < 0) {
        GameCanvas.playerState[7] = 4;
        continue;
      }
      if (GameCanvas.playerState[7] > 4) {
        GameCanvas.playerState[7] = 0;
      }
    }
    // The region's stored position is written back, so the cursor snaps onto the chosen region.
    GameCanvas.playerState[5] = GameCanvas.regionPositions[GameCanvas.playerState[7]][0];
    GameCanvas.playerState[2] = GameCanvas.regionPositions[GameCanvas.playerState[7]][1];
  }

  /**
   * Draw the info box for the selected target: its name, its heart gauge and
   * a scrolling description.
   */
  public static void drawTargetInfo(Graphics g) {
    // heartAnimating is reset each call and set again only while the heart value rises.
    GameCanvas.heartAnimating = false;
    // A focused target of type 1, 2 or 5 forces a redraw of the bottom area.
    if (Sprite.focusedId > 0) {
      Sprite target = null;
      int index;
      if ((index = GameCanvas.findSpriteIndex(Sprite.focusedId)) > -1) {
        target = GameCanvas.sprites[index];
      }
      if (target != null && (target.type == 5 || target.type == 2 || target.type == 1)) {
        GameCanvas.redrawRequested = true;
      }
    }
    // The bottom strip is repainted when the focus changed since the last call or a redraw is
    // requested, and stepTimer restarts so the name and heart timeline begins again.
    if (GameCanvas.infoShown && Sprite.focusedId != GameCanvas.lastSelectedId || GameCanvas.redrawRequested) {
      GameCanvas.setClipRect(g, 0, 0, 240, 400);
      g.setColor(5242944);
      g.drawRect(53, 366, 131, 36);
      g.fillRect(53, 366, 131, 36);
      g.setColor(0);
      g.drawRect(53, 366, 131, 2);
      g.fillRect(53, 366, 131, 2);
      g.setColor(16301056);
      g.drawRect(53, 366, 131, 1);
      g.fillRect(53, 366, 131, 1);
      GameCanvas.stepTimer = 0L;
    }
    // Drawing below is clipped to the area under the top bar.
    GameCanvas.setClipRect(g, 0, GameCanvas.topBarHeight, 240, 400 - GameCanvas.topBarHeight);
    GameCanvas.textFont.align = 1;
    // The info box shows when a target is focused and the hint button is not showing, or always on
    // screen state 11.
    if (Sprite.focusedId >= 0 && !GameCanvas.buttonVisible || GameCanvas.vars[0] == 11) {
      GameCanvas.infoBoxVisible = true;
      if (Sprite.focusedId != GameCanvas.lastSelectedId || GameCanvas.redrawRequested) {
        g.setColor(16777215);
        g.fillRoundRect(54, 368, 129, 30, 15, 15);
      }
      Sprite target = null;
      int index;
      if ((index = GameCanvas.findSpriteIndex(Sprite.focusedId)) > -1) {
        target = GameCanvas.sprites[index];
      }
      if (GameCanvas.infoDirty || GameCanvas.vars[0] == 11) {
        g.setColor(16777215);
        g.fillRoundRect(54, 368, 129, 30, 15, 15);
        GameCanvas.infoDirty = false;
        GameCanvas.scrollDirty = false;
        drawHintButton(g);
        renderFrame(g);
      }
      if (target != null) {
        if (GameCanvas.objectNames == null) {
          // Object names are loaded on first use.
          GameCanvas.objectNames = GameCanvas.loadCompressedBlock(62, true);
        }
        // Types 1 and 2 take their name from props[0], and types 5 and 8 from props[10] and
        // props[9]. Their marker goes to the tile under the sprite plus its marker offset: posX 40
        // with cameraX 24 gives tile x 64 >> 4 = 4. These types show their name at once and clear
        // the NPC timeline state.
        if (target.type != 4 && GameCanvas.vars[0] != 11) {
          if (target.type != 2 && target.type != 1) {
            if (target.type == 5 || target.type == 8) {
              int tileX = target.posX + GameCanvas.cameraX >> 4;
              int tileY = target.posY + GameCanvas.cameraY >> 4;
              GameCanvas.vars[39] = tileX + target.markerDx;
              GameCanvas.vars[40] = tileY + target.markerDy;
              GameCanvas.flags[6] = true;
              GameCanvas.flags[7] = false;
              int nameIndex;
              if (target.type == 5) {
                nameIndex = target.props[10];
              } else {
                nameIndex = target.props[9];
              }
              String name = GameCanvas.getText(GameCanvas.objectNames, nameIndex);
              GameCanvas.textFont.drawString(g, name, 120, 383, 1);
              GameCanvas.stepTimer = 0L;
              GameCanvas.scrollTimer = 0L;
              GameCanvas.scrollLine = 0;
              GameCanvas.infoDirty = false;
              GameCanvas.infoSpriteId = -1;
            }
          } else {
            int tileX = target.posX + GameCanvas.cameraX >> 4;
            int tileY = target.posY + GameCanvas.cameraY >> 4;
            int nameIndex = target.props[0];
            String name = GameCanvas.getText(GameCanvas.objectNames, nameIndex);
            GameCanvas.textFont.drawString(g, name, 120, 383, 1);
            GameCanvas.vars[39] = tileX + target.markerDx;
            GameCanvas.vars[40] = tileY + target.markerDy;
            GameCanvas.flags[6] = true;
            GameCanvas.flags[7] = false;
            GameCanvas.stepTimer = 0L;
            GameCanvas.scrollTimer = 0L;
            GameCanvas.scrollLine = 0;
            GameCanvas.infoDirty = false;
            GameCanvas.infoSpriteId = -1;
          }
        } else {
          // Type 4, and any type on screen state 11, is handled as an NPC with a name, a heart
          // gauge and a scrolling description.
          int tileX = target.posX + GameCanvas.cameraX >> 4;
          int tileY = target.posY + GameCanvas.cameraY >> 4;
          int species;
          // the species byte is stored unsigned
          if ((species = GameCanvas.npcData[target.props[12] * 201]) < 0) {
            // A stored -3 becomes 253.
            species = 256 + species;
          }
          String name = GameCanvas.getText(GameCanvas.npcNames, species);
          // The shown heart value moves one step every second frame toward the stored value. Rises
          // are not animated while Sprite.playerMode is 5, vars[0] is 2, 11 or 15, or a menu is
          // open.
          if (GameCanvas.vars[30] > GameCanvas.saveData[150 + target.props[12] * 19]) {
            if (Sprite.playerMode != 5 && GameCanvas.frameCounter % 2 == 0) {
              GameCanvas.vars[30]--;
              GameCanvas.heartFrame = 0;
            }
          } else if (GameCanvas.vars[30] < GameCanvas.saveData[150 + target.props[12] * 19]) {
            if (Sprite.playerMode != 5 && GameCanvas.vars[0] != 2 && GameCanvas.vars[0] != 11 && !GameCanvas.menuOpen
                && GameCanvas.vars[0] != 15) {
              if (GameCanvas.frameCounter % 2 == 0) {
                GameCanvas.vars[30]++;
                GameCanvas.heartFrame++;
              }
              // Bit 0 of byte 15 of the record selects which of the two nine-frame heart
              // animations is drawn.
              if ((GameCanvas.saveData[150 + target.props[12] * 19 + 15] & 1) == 1) {
                GameCanvas.iconFont.drawFrame(g, 312 + GameCanvas.heartFrame % 9, tileX, tileY - 64, 0, 0, 0);
              } else {
                GameCanvas.iconFont.drawFrame(g, 297 + GameCanvas.heartFrame % 9, tileX, tileY - 64, 0, 0, 0);
              }
              GameCanvas.heartAnimating = true;
            }
          } else {
            // heartFrame restarts whenever the shown and stored values agree.
            GameCanvas.heartFrame = 0;
          }
          // stepTimer drives the timeline. On the first call after a reset it equals this call's
          // delta, and the name is drawn. From 2000 ms the scroll timer is zeroed, between 2000
          // and 4000 ms the hearts are drawn once, and from 4000 ms the description scrolls; each
          // bound is shifted by one frame delta.
          GameCanvas.stepTimer += GameCanvas.frameDeltaMs;
          GameCanvas.textFont.align = 1;
          if (GameCanvas.stepTimer == GameCanvas.frameDeltaMs && name.length() != 0) {
            GameCanvas.infoDirty = true;
            GameCanvas.scrollDirty = false;
            GameCanvas.nameShowPending = true;
            GameCanvas.showHearts = false;
          } else {
            GameCanvas.infoDirty = false;
            if (GameCanvas.stepTimer >= 2000L && GameCanvas.stepTimer < 2000L + GameCanvas.frameDeltaMs) {
              GameCanvas.scrollTimer = 0L;
            }
            if (GameCanvas.stepTimer >= 2000L + GameCanvas.frameDeltaMs && GameCanvas.stepTimer < 4000L + GameCanvas.frameDeltaMs
                && GameCanvas.nameShowPending) {
              GameCanvas.showHearts = true;
              GameCanvas.infoDirty = true;
              GameCanvas.nameShowPending = false;
            }
            // The description waits while showChoices is set.
            if (GameCanvas.stepTimer >= 4000L + GameCanvas.frameDeltaMs && !GameCanvas.showChoices) {
              int spriteType = target.props[12];
              int speciesIndex = species;
              if (GameCanvas.descriptionTable == null) {
                GameCanvas.descriptionTable = GameCanvas.loadCompressedBlock(69, true);
              }
              // The text, species name plus label 77 plus the description of props[12], is rebuilt
              // only when the described type changes.
              if (GameCanvas.infoSpriteId != spriteType) {
                GameCanvas.infoText = "";
                GameCanvas.infoText = GameCanvas.infoText + GameCanvas.getText(GameCanvas.npcNames, speciesIndex);
                GameCanvas.infoText = GameCanvas.infoText + GameCanvas.getText(GameCanvas.labelText, 77);
                GameCanvas.infoText = GameCanvas.infoText + GameCanvas.getText(GameCanvas.descriptionTable, spriteType);
                GameCanvas.scrollLine = 0;
                GameCanvas.infoSpriteId = spriteType;
                GameCanvas.scrollDirty = true;
              }
              // The box is cleared and the text redrawn from scrollLine into screenGraphics,
              // clipped to the box, only when scrollDirty is set.
              if (GameCanvas.scrollDirty) {
                GameCanvas.setClipRect(GameCanvas.screenGraphics, 0, 0, 240, 400);
                GameCanvas.screenGraphics.setColor(16777215);
                GameCanvas.screenGraphics.fillRoundRect(54, 368, 129, 30, 15, 15);
                GameCanvas.infoLines = GameCanvas.textFont.measureLines(GameCanvas.infoText, 120);
                GameCanvas.setClipRect(GameCanvas.screenGraphics, 54, 364, 134, 36);
                GameCanvas.textFont.drawStringClipped(GameCanvas.screenGraphics, GameCanvas.infoText, 58, 379, 120, 1,
                    GameCanvas.scrollLine, GameCanvas.infoLines);
                GameCanvas.setClipRect(GameCanvas.screenGraphics, 0, 0, 240, 400);
                GameCanvas.scrollDirty = false;
              }
              // Every 900 ms the text moves on one line, wrapping to the first line after the
              // last.
              if ((GameCanvas.scrollTimer += GameCanvas.frameDeltaMs) >= 900L) {
                GameCanvas.scrollLine++;
                GameCanvas.scrollDirty = true;
                if (GameCanvas.scrollLine >= GameCanvas.infoLines) {
                  GameCanvas.scrollLine = 0;
                }
                GameCanvas.scrollTimer = 0L;
              }
            }
          }
          // Name or hearts are drawn once per dirty flag, never on screen states 12, 13, 14, 22 or
          // 26; on state 11 the hearts are not drawn.
          if (GameCanvas.infoDirty && GameCanvas.vars[0] != 22 && GameCanvas.vars[0] != 26 && GameCanvas.vars[0] != 13
              && GameCanvas.vars[0] != 12 && GameCanvas.vars[0] != 14) {
            g.setColor(16777215);
            g.fillRoundRect(54, 368, 129, 30, 15, 15);
            if (!GameCanvas.showHearts) {
              GameCanvas.textFont.drawString(g, name, 120, 380, 1);
            } else if (GameCanvas.vars[0] != 11) {
              drawGauge(g, 85, 383, GameCanvas.vars[30], target.props[12]);
              GameCanvas.showHearts = false;
            }
            GameCanvas.infoDirty = false;
            GameCanvas.scrollDirty = false;
          }
          // The NPC marker sits 60 above the tile without the marker offset, and flags[7] follows
          // the target's markerType.
          GameCanvas.flags[6] = true;
          GameCanvas.vars[39] = tileX;
          GameCanvas.vars[40] = tileY - 60;
          if (target.markerType == 1) {
            GameCanvas.flags[7] = true;
          } else {
            GameCanvas.flags[7] = false;
          }
        }
        GameCanvas.infoShown = true;
      }
    } else {
      // Without a focused target the box hides, the hint button is drawn once again, and all
      // timers and the described type reset, so the timeline starts over on the next focus.
      if (GameCanvas.infoShown) {
        GameCanvas.infoShown = false;
      }
      if (GameCanvas.infoBoxVisible) {
        GameCanvas.infoBoxVisible = false;
        drawHintButton(g);
      }
      GameCanvas.stepTimer = 0L;
      GameCanvas.scrollTimer = 0L;
      GameCanvas.scrollLine = 0;
      GameCanvas.scrollLine = 0;
      GameCanvas.flags[6] = false;
      GameCanvas.flags[7] = false;
      GameCanvas.infoSpriteId = -1;
    }
    // lastSelectedId is stored on every call and compared on the next to detect a change of focus.
    GameCanvas.lastSelectedId = Sprite.focusedId;
    if (Sprite.focusedId > 0) {
      Sprite target = null;
      int index;
      if ((index = GameCanvas.findSpriteIndex(Sprite.focusedId)) > -1) {
        target = GameCanvas.sprites[index];
      }
      // The target icon is drawn for focused types 1, 2 and 5, the same types that force a redraw
      // at the top.
      if (target != null && (target.type == 5 || target.type == 2 || target.type == 1)) {
        GameCanvas.targetIcon.drawFrame(g, 188, 400, 0, 0, 0);
      }
    }
  }

  /**
   * Draw a tiny swatch used by the wardrobe color rows.
   */
  public static void drawRectRowTab(Graphics g, int x, int y, int w, int h, int colorRed) {
    // A fixed 27 by 14 swatch: a black block, the color block one pixel right and up, then a black
    // outline one pixel smaller over it.
    g.setColor(0);
    g.drawRect(x, y, 27, 14);
    g.fillRect(x, y, 27, 14);
    g.setColor(colorRed);
    g.drawRect(x + 1, y - 1, 27, 14);
    g.fillRect(x + 1, y - 1, 27, 14);
    g.setColor(0);
    g.drawRect(x + 1, y - 1, 26, 13);
  }

  /**
   * Draw the label and value rows used by menu-like screens.
   */
  public static void drawMenuList(Graphics g, byte[] bitmsg, int useSelection, int y, int colorRed, boolean flag) {

    // i is the first label index, the base plus the scroll offset playerState[2]; j is the row
    // count playerState[3], one more on gameState 3 when DisplayInfo.hasExtra(), capped at the
    // visible rows.
    int i = colorRed + GameCanvas.playerState[2];

    int j = GameCanvas.playerState[3];

    if (GameCanvas.gameState == 3 && DisplayInfo.hasExtra()) {
      j = GameCanvas.playerState[3] + 1;
    }

    if (j > useSelection) {
      j = useSelection;
    }

    // Both branches use the same formula: four visible rows give 200 - 58 + 20 = 162.
    int drawY1 = 0;
    int l2 = 0;

    if (GameCanvas.gameState == 3) {
      drawY1 = 200 - (useSelection * 29 >> 1) + 20;
    } else {
      drawY1 = 200 - (useSelection * 29 >> 1) + 20;
    }

    // k5 is the box height, 34 plus 30 per row; titles 15, 16 and 126 are centered on it instead,
    // so three rows give 124 and start at 200 - 62 + 20 = 158.
    int k5 = 0;
    k5 += 34 + j * 30;

    switch (y) {
    case 15:
    case 16:
    case 126:
      drawY1 = 200 - k5 / 2 + 20;
      break;
    }

    GameCanvas.textFont.align = 1;

    if (GameCanvas.redrawRequested) {
      // Title 22 also gets the background image centered at the top.
      if (y == 22) {
        g.drawImage(GameCanvas.images[0], 120, 0, 17);
      }

      // drawPanelBounds returns a packed int that is kept in bodyBounds[0] and reused on calls
      // without a full redraw.
      GameCanvas.bodyBounds[0] = GameCanvas.drawPanelBounds(g, 11, drawY1 - 20, 218, k5, GameCanvas.textFont, GameCanvas.getText(bitmsg, y), 0, 22, 13);
    }

    // The four bytes, top byte first, are unpacked in turn; the top byte uses an arithmetic shift
    // and so keeps its sign. They serve as x, y, width and height of the cursor fill drawn on
    // input changes.
    int bodyBounds = GameCanvas.bodyBounds[0] >> 24;
    int topRow = (GameCanvas.bodyBounds[0] & 0xFF0000) >> 16;
    int selectedRow = (GameCanvas.bodyBounds[0] & 0xFF00) >> 8;
    int boxHeight = GameCanvas.bodyBounds[0] & 0xFF;

    if (GameCanvas.inputChanged) {
      g.setColor(GameCanvas.cursorColor);
      if (selectedRow - 2 != 0 && boxHeight + 5 != 0) {
        g.drawRect(bodyBounds + 1, topRow, selectedRow - 2, boxHeight + 5);
        g.fillRect(bodyBounds + 1, topRow, selectedRow - 2, boxHeight + 5);
      }
    }

    // Touch regions are reserved for j rows before each row adds one with id 53.
    InputManager.allocRegions(j);

    for (int i3 = 0; i3 < j; i3++) {
      int i6;
      // Labels center at x 120, or at 85 when playerState[0] is 6 or on screen state 22.
      if (GameCanvas.playerState[0] != 6 && GameCanvas.vars[0] != 22) {
        i6 = 120;
      } else {
        i6 = 85;
      }

      // Some labels are skipped, moving every later row to the next index: 120 always, 23 when
      // saveData[2164] is 0, 25 without items, 26 without the extra entry. drawOptionList with
      // base 119 therefore shows 119 and 121; i is never reset, so a skip carries over to later
      // rows.
      if (i == 120) {
        i++;
      }
      if (i == 23 && GameCanvas.saveData[2164] == 0) {
        i++;
      }
      if (!GameCanvas.hasItems && i == 25) {
        i++;
      }
      if (!DisplayInfo.hasExtra() && i == 26) {
        i++;
      }
      int drawY = drawY1 + 16 - 9 + i3 * 29;

      // Rows are repainted in the normal colors only on a full redraw or input change; rows 25 and
      // 26, when present, use align 2.
      if (GameCanvas.redrawRequested || GameCanvas.inputChanged) {
        g.setColor(GameCanvas.panelColor);
        if ((GameCanvas.hasItems && i == 25) || (DisplayInfo.hasExtra() && i == 26)) {
          GameCanvas.textFont.align = 2;
        } else {
          GameCanvas.textFont.align = 1;
        }

        ScreenRenderer.drawRoundButton(g, 28, drawY, 183, 29, GameCanvas.rowFill, GameCanvas.rowShade, GameCanvas.rowEdge);
        // With flag set, row 25 shows text 181, 182 or 183 by bodyMode, and moves to x 112 when
        // saveData[114] is 0.
        if (flag) {
          if (i == 25 && GameCanvas.saveData[114] == 0) {
            i6 = 112;
          }

          if (i == 25 && GameCanvas.saveData[114] == 1) {
            i6 = 120;
          }

          if (GameCanvas.bodyMode == 2 && i == 25) {
            GameCanvas.textFont.drawString(g, GameCanvas.getText(bitmsg, 182), i6, drawY + 15, 3);
          } else if (GameCanvas.bodyMode == 0 && i == 25) {
            GameCanvas.textFont.drawString(g, GameCanvas.getText(bitmsg, 181), i6, drawY + 15, 3);
          } else if (GameCanvas.bodyMode == 1 && i == 25) {
            GameCanvas.textFont.drawString(g, GameCanvas.getText(bitmsg, 183), i6, drawY + 15, 3);
          } else {
            GameCanvas.textFont.drawString(g, GameCanvas.getText(bitmsg, i), i6, drawY + 15, 3);
          }
        } else {
          // Without flag, title 0 centers labels at i6 and other titles draw them 30 pixels left
          // with anchor 6.
          if (y == 0) {
            GameCanvas.textFont.drawString(g, GameCanvas.getText(bitmsg, i), i6, drawY + 15, 3);
          } else {
            GameCanvas.textFont.drawString(g, GameCanvas.getText(bitmsg, i), i6 - 30, drawY + 15, 6);
          }
        }
      }

      // The selected row is repainted in the selection colors on every call, over the normal one,
      // with the same label rules.
      if (i3 == GameCanvas.playerState[1]) {
        ScreenRenderer.drawRoundButton(g, 28, drawY, 183, 29, GameCanvas.rowSelFill, GameCanvas.rowSelShade,
            GameCanvas.rowSelEdge);

        if ((GameCanvas.hasItems && i == 25) || (DisplayInfo.hasExtra() && i == 26)) {
          GameCanvas.textFont.align = 2;
        } else {
          GameCanvas.textFont.align = 1;
        }
        if (flag) {

          if (i == 25 && GameCanvas.saveData[114] == 0) {
            i6 = 112;
          }

          if (i == 25 && GameCanvas.saveData[114] == 1) {
            i6 = 120;
          }

          if (GameCanvas.bodyMode == 2 && i == 25) {
            GameCanvas.textFont.drawString(g, GameCanvas.getText(bitmsg, 182), i6, drawY + 15, 3);
          } else if (GameCanvas.bodyMode == 0 && i == 25) {
            GameCanvas.textFont.drawString(g, GameCanvas.getText(bitmsg, 181), i6, drawY + 15, 3);
          } else if (GameCanvas.bodyMode == 1 && i == 25) {
            GameCanvas.textFont.drawString(g, GameCanvas.getText(bitmsg, 183), i6, drawY + 15, 3);
          } else {
            GameCanvas.textFont.drawString(g, GameCanvas.getText(bitmsg, i), i6, drawY + 15, 3);
          }
        } else {
          if (y == 0) {
            GameCanvas.textFont.drawString(g, GameCanvas.getText(bitmsg, i), i6, drawY + 15, 3);
          } else {
            GameCanvas.textFont.drawString(g, GameCanvas.getText(bitmsg, i), i6 - 30, drawY + 15, 6);
          }
        }
      }
      // On row 25 with items and saveData[114] at 0, an icon blinks five frames on and five off
      // just right of the centered label, at 120 + width / 2 + 5.
      if (GameCanvas.hasItems && i == 25 && GameCanvas.saveData[114] == 0) {
        if (GameCanvas.bodyMode == 2) {
          l2 = GameCanvas.textFont.measureWidth(GameCanvas.getText(bitmsg, 182));
        } else if (GameCanvas.bodyMode == 0) {
          l2 = GameCanvas.textFont.measureWidth(GameCanvas.getText(bitmsg, 181));
        } else {
          l2 = GameCanvas.textFont.measureWidth(GameCanvas.getText(bitmsg, 183));
        }

        if (GameCanvas.frameCounter % 10 < 5) {
          GameCanvas.iconFont.drawFrame(g, 345, 120 + l2 / 2 + 5, drawY + 11, 0, 0, 0);
        } else {
          // In the off half the icon area is painted in rowFill unless the cursor sits on row 1
          // with saveData[2164] at 0, or on row 2 with it at 1.
          if (GameCanvas.saveData[2164] == 0 && 1 != GameCanvas.playerState[1] || GameCanvas.saveData[2164] == 1 && 2 != GameCanvas.playerState[1]) {
            g.setColor(GameCanvas.rowFill);
            g.drawRect(120 + l2 / 2 + 5, drawY + 11, 30, 11);
            g.fillRect(120 + l2 / 2 + 5, drawY + 11, 30, 11);
          } else if (i != 25) {
            g.setColor(GameCanvas.cursorColor);
            g.drawRect(120 + l2 / 2 + 5, drawY + 11, 30, 15);
            g.fillRect(120 + l2 / 2 + 5, drawY + 11, 30, 15);
          }
        }
      }
      GameCanvas.ui.addRegion(11, drawY, 216, 28, 53);

      i++;
    }
  }

  /**
   * Draw the five-segment heart gauge for a value; negative values use a
   * separate frame set.
   */
  public static void drawGauge(Graphics g, int x, int y, int value, int slot) {
    // A negative value is drawn by its size with a separate frame set.
    int negative = 0;
    if (value < 0) {
      value = -value;
      negative = 1;
    }
    int segmentSize = value / 20;
    int part = 0;
    // Five hearts 14 pixels apart get their empty frame first; bit 0 of byte 15 of the slot's
    // 19-byte record at 150 picks the frame variant, the other variant drawn 2 pixels lower.
    for (int k = 0; k < 5; k++) {
      if (negative == 0) {
        if ((GameCanvas.saveData[150 + slot * 19 + 15] & 1) == 1) {
          GameCanvas.iconFont.drawFrame(g, 137, x + k * 14, y, 0, 0, 0);
        } else {
          GameCanvas.iconFont.drawFrame(g, 135, x + k * 14, y + 2, 0, 0, 0);
        }
      } else {
        GameCanvas.iconFont.drawFrame(g, 139, x + k * 14, y, 0, 0, 0);
      }
    }
    // Positive values fill uneven hearts: the first covers 0 to 10, the next three 20 points each
    // up to 70, the last 70 to 100, full only at exactly 100. A partial heart is clipped to 13 *
    // part / size pixels: value 45 fills two hearts and 13 * 15 / 20 = 9 pixels of the third.
    for (int k = 0; k < 5; k++) {
      if (negative == 0) {
        int full = 0;
        switch (k) {
        case 0:
          segmentSize = 10;
          if (value > 9) {
            full = 1;
            break;
          }
          part = value;
          break;
        case 1:
          segmentSize = 20;
          if (value > 29) {
            full = 1;
            break;
          }
          // A remainder of 17 or 18 in the second heart is drawn as 17.
          if ((part = value - 10) >= 17 && part < 19) {
            part = 17;
          }
          break;
        case 2:
          segmentSize = 20;
          if (value > 49) {
            full = 1;
            break;
          }
          part = value - 30;
          break;
        case 3:
          segmentSize = 20;
          if (value > 69) {
            full = 1;
            break;
          }
          part = value - 50;
          break;
        case 4:
          segmentSize = 30;
          if (value == 100) {
            full = 1;
            break;
          }
          part = value - 70;
          break;
        default:
          break;
        }
        if (full != 0) {
          if ((GameCanvas.saveData[150 + slot * 19 + 15] & 1) == 1) {
            GameCanvas.iconFont.drawFrame(g, 136, x + k * 14, y, 0, 0, 0);
          } else {
            GameCanvas.iconFont.drawFrame(g, 134, x + k * 14, y + 2, 0, 0, 0);
          }
        } else if (part > 0) {
          GameCanvas.setClipRect(g, x + k * 14, y, 13 * part / segmentSize, 16);
          if ((GameCanvas.saveData[150 + slot * 19 + 15] & 1) == 1) {
            GameCanvas.iconFont.drawFrame(g, 136, x + k * 14, y, 0, 0, 0);
          } else {
            GameCanvas.iconFont.drawFrame(g, 134, x + k * 14, y + 2, 0, 0, 0);
          }
          // The clip is reset to the full 240 by 400 screen after each partial heart, not to the
          // caller's clip.
          GameCanvas.setClipRect(g, 0, 0, 240, 400);
        }
      } else {
        // Negative values use 20-point hearts: value / 20 full ones and the next clipped to 15 *
        // part / 20 pixels, so -50 gives two full hearts and 7 pixels of the third.
        part = value - k * 20;
        if (k < segmentSize) {
          GameCanvas.iconFont.drawFrame(g, 138, x + k * 14, y, 0, 0, 0);
        } else {
          if (part < 0) {
            part = 0;
          }
          GameCanvas.setClipRect(g, x + k * 14, y, 15 * part / 20, 16);
          GameCanvas.iconFont.drawFrame(g, 138, x + k * 14, y, 0, 0, 0);
          GameCanvas.setClipRect(g, 0, 0, 240, 400);
        }
      }
    }
  }

  /**
   * Handle one step of d-pad input for generic option lists.
   */
  public static void handleInput(int screenId) {
    // screenId serves as the visible row count; a negative value ignores input.
    if (screenId < 0) {
      return;
    }

    // j is the window height, the row count playerState[3] capped at the visible rows.
    int j = GameCanvas.playerState[3];
    if (j > screenId) {
      j = screenId;
    }
    // The 0x4004 bits move back: the cursor playerState[1] first, then the scroll offset
    // playerState[2], and from the first item it wraps to the last, cursor j - 1 and offset total
    // - j; with 6 rows and 4 visible that is cursor 3, offset 2.
    if ((GameCanvas.keyMask & 0x4004) > 0) {
      GameCanvas.inputChanged = true;
      if (GameCanvas.playerState[1] > 0) {
        // playerState[7] keeps the previous cursor row whenever the cursor itself moves.
        GameCanvas.playerState[7] = GameCanvas.playerState[1];

        GameCanvas.playerState[1]--;
      } else if (GameCanvas.playerState[2] > 0) {
        GameCanvas.redrawRequested = true;
        GameCanvas.playerState[2]--;
      } else {
        GameCanvas.redrawRequested = true;
        GameCanvas.playerState[7] = GameCanvas.playerState[1];

        GameCanvas.playerState[1] = (byte) (j - 1);
        GameCanvas.playerState[2] = (byte) (GameCanvas.playerState[3] - j);
      }
    }

    // The 0x20100 bits move forward the same way and wrap from the last item to cursor 0, offset
    // 0.
    if ((GameCanvas.keyMask & 0x20100) > 0) {
      GameCanvas.inputChanged = true;
      if (GameCanvas.playerState[1] < j - 1) {
        GameCanvas.playerState[7] = GameCanvas.playerState[1];

        GameCanvas.playerState[1]++;
      } else if (GameCanvas.playerState[2] < GameCanvas.playerState[3] - j) {
        GameCanvas.redrawRequested = true;
        GameCanvas.playerState[2]++;
      } else {
        GameCanvas.redrawRequested = true;

        GameCanvas.playerState[7] = GameCanvas.playerState[1];

        GameCanvas.playerState[1] = 0;
        GameCanvas.playerState[2] = 0;
      }
    }

    // The 0x8010 and 0x10040 bits cycle playerState[5] through 0 to playerState[6] - 1 with
    // wraparound.
    if ((GameCanvas.keyMask & 0x8010) > 0) {
      GameCanvas.inputChanged = true;
      if (GameCanvas.playerState[5] > 0) {
        GameCanvas.playerState[5]--;
      } else {
        GameCanvas.playerState[5] = (byte) (GameCanvas.playerState[6] - 1);
      }
    }

    if ((GameCanvas.keyMask & 0x10040) > 0) {
      GameCanvas.inputChanged = true;
      if (GameCanvas.playerState[5] < GameCanvas.playerState[6] - 1) {
        GameCanvas.playerState[5]++;
      } else {
        GameCanvas.playerState[5] = 0;
      }
    }
  }

  /**
   * Reset the shared player-state fields used by list selection screens.
   */
  public static void resetSelection() {
    // Clears cursor, offset, row count and the horizontal state in playerState 1 to 6, leaving
    // entries 0 and 7; both redraw flags are raised so the next draw repaints the list.
    GameCanvas.playerState[1] = 0;
    GameCanvas.playerState[2] = 0;
    GameCanvas.playerState[3] = 0;
    GameCanvas.playerState[4] = 0;
    GameCanvas.playerState[5] = 0;
    GameCanvas.playerState[6] = 0;
    GameCanvas.inputChanged = true;
    GameCanvas.redrawRequested = true;
  }

  /**
   * Draw the bottom button unless a target is selected on a screen that shows
   * target info instead.
   */
  public static void drawHintButton(Graphics g) {
    // With a target focused on any screen state outside this list, the button stays hidden and
    // buttonVisible is false, which lets drawTargetInfo show its info box there.
    if (Sprite.focusedId >= 0 && GameCanvas.vars[0] != 2 && GameCanvas.vars[0] != 4
        && GameCanvas.vars[0] != 9 && GameCanvas.vars[0] != 1 && GameCanvas.vars[0] != 7
        && GameCanvas.vars[0] != 11 && GameCanvas.vars[0] != 10
        && GameCanvas.vars[0] != 14 && GameCanvas.vars[0] != 22 && GameCanvas.vars[0] != 26
        && GameCanvas.vars[0] != 13 && GameCanvas.vars[0] != 12) {
      GameCanvas.buttonVisible = false;
      return;
    }
    // panelFill applies to this panel only and is reset to -1 right after.
    GameCanvas.panelFill = 5592405;
    GameCanvas.drawPanel(g, 54, 368, 130, 32, 15);
    GameCanvas.panelFill = -1;
    GameCanvas.textFont.align = 0;
    GameCanvas.textFont.drawString(g, GameCanvas.getText(GameCanvas.labelText, 78), 120, 383, 3);
    GameCanvas.buttonVisible = true;
  }

  /**
   * The background image of a location.
   */
  public static javax.microedition.lcdui.Image loadGraphic(int id) {
    // The id is placed in the resource path, so id 3 loads /img/loc3.png.
    return GameCanvas.loadImage("/img/loc" + id + ".png");
  }
}
