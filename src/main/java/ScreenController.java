/*
 * Runs the game's menu screens as a state machine keyed by currentScreen. update advances per-tick
 * animations, handleInput turns the current key action into cursor moves and screen changes, and
 * paint draws the current screen only while needsRedraw is set. After init, screen changes go
 * through gotoScreen. It remembers the outgoing screen while the game is in state 4, loads a
 * layout record, sets the layout metrics and currentItems, then sets cursorIndex from its param
 * and requests a redraw. loadRecords splits the layout data into records, loadLevel parses one of
 * them into layer and hot spot arrays, and drawLayers paints layer items only while markDirty has
 * flagged them. Chapter save records, keyed by profile and chapter, are read in full when a
 * chapter is picked and read in part by loadChapterStats for the chapter list.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class ScreenController {

   // Codes accepted on the code entry screen
   private static char[] codeTick50   = {'J','I','M','M','Y'};
   /**
    * Matching this code sets GameState.codeBonus to 100. codeTick50, codeTick150 and codeTick200
    * give 50, 150 and 200. matchName compares exactly five letters, so each code must have at
    * least five characters.
    */
   private static char[] codeTick100  = {'S','A','F','F','I'};
   private static char[] codeTick150  = {'B','E','E','Z','Y'};
   private static char[] codeTick200  = {'C','L','O','W','N'};

   // Menu item ID arrays
   private static int[] mainItems = { 0, 3, 4, 5, 2, 6 };
   /**
    * Settings list; item 58 is drawn as the sound on/off toggle and is the one id that Select acts
    * on in settings.
    */
   private static int[] menuItems = { 58 };
   /**
    * Item list of screen 101: resume (8), save (48), sound (74) and the confirm item (9).
    */
   private static int[] optionItems = { 8, 48, 74, 9 };
   /**
    * Item list of screen 100: the same as optionItems without save.
    */
   private static int[] soundMenuItems = { 8, 74, 9 };

   // Chapter icon table
   private static int[] slotIcons = { 41, 42, 43, 44 };

   public static final byte[] header = { 51,
         1, 28, 1, 1, 1, 0, 1, 1, 1, 1, 1,
         1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

   // State machine variables
   public static int currentScreen;
   /**
    * -1 means there is nothing to return to. gotoScreen sets it only while GameScreen.currentState
    * is 4, and Back handlers read it to return to the screen that opened a popup, menu or board.
    */
   public static int previousScreen;
   /**
    * Its meaning depends on the screen: an index into currentItems on menus, a row 0-5 on profile
    * slots, a letter 0-4 on code entry, and a cell 0-11 on the board.
    */
   public static int cursorIndex;
   /**
    * On the title carousel 0 is idle, 1 slides toward the previous item and 2 toward the next. On
    * chapter select 3 and 4 scroll the list, and cursor moves are refused while it is nonzero.
    */
   private static int subState;
   /**
    * Horizontal shift of the title carousel, kept within -90..90 and moved in steps of 22.
    */
   private static int slideOffset;
   /**
    * Vertical shift added to the chapter list rows, clamped to 26..81 by the scroll animations in
    * update.
    */
   private static int scrollOffset;
   /**
    * Window rectangle of the current screen: boxLeft and boxWidth across, baseY and spanHeight
    * down. gotoScreen sets it for each screen that draws a window.
    */
   private static int boxLeft;
   private static int boxWidth;
   private static int spanHeight;
   private static int baseY;
   /**
    * On the summary screen this is the y position of the gauge frame, animated from -42 to 8. Mode
    * 5 popups animate it up to 62.
    */
   public static int gauge;
   /**
    * Value currently shown by the summary count-up; it restarts at 0 for each phase.
    */
   private static int counter;
   /**
    * Summary stage: phases 0-3 each count up one figure, and 4 means every figure is shown.
    */
   private static int phase;
   /**
    * Pixel position of the cursor frame on the profile slot and chapter select screens.
    */
   private static int cursorX;
   private static int cursorY;
   private static int scratch;
   private static boolean animating;
   /**
    * paint does nothing while this is false. Most screens clear it after painting; name entry, the
    * board and unknown screens leave it set.
    */
   public static boolean needsRedraw;
   /**
    * Item ids of the current menu, swapped by init and gotoScreen and indexed by cursorIndex.
    */
   private static int[] currentItems;

   // Per-chapter summary read from each save record of the profile
   private static short[][] chapterStats;
   /**
    * Set when the map screen opens, or when a loaded chapter record starts with 37. It decides
    * whether Back and Resume in the in-game menu go to the map or back to play.
    */
   public static boolean onMap;
   /**
    * Map location 0-4, wrapping in both directions.
    */
   public static int selectedSlot;
   /**
    * Pre-order position of the item that layoutSprites is laying out. The recursion shares it, so
    * each call sees the index left by the previous one.
    */
   private static int walkIndex;

   // Level record layers
   private static byte[][] layerAttrs;
   /**
    * Arrays here are indexed [layer][item]. layerAttrs packs the draw kind in bits 0-4, a
    * percentage flag in bit 5 and a redraw group in bits 6-7. layerTiles holds each item's size
    * byte.
    */
   private static byte[][] layerTiles;
   /**
    * The low three bits pick the layout method; the bits above give how many child items follow
    * this item.
    */
   private static byte[][] layerParams;
   /**
    * Per-item variable data: RGB for colour rectangles, font and text id for text, or sprite,
    * frame and flags for tiles. It is null for items with no extra bytes.
    */
   private static byte[][][] layerExtra;    // [layer][item][data...]
   /**
    * Items that drawLayers still has to paint; after painting, only items in redraw group 3 stay
    * set.
    */
   private static boolean[][] layerDirty;
   /**
    * Screen rectangles computed by layoutSprites from the layer's size and method bytes.
    */
   public static short[][][] spriteRects;  // [layer][item][{x,y,w,h}]
   /**
    * Final screen coordinates, converted by loadLevel from percentages or from anchor offsets.
    */
   public static short[][][] hotspotRects; // [layer][item][{x,y}]
   private static byte[][][] hotspotData;  // [layer][item][{sprite, frame, flags, anchor, transform}]

   // Level record storage
   private static byte[][] records;
   /**
    * Type of each entry of the loaded layout, in file order. drawLayers walks it to pair each
    * entry with the layer or hot spot arrays built in the same order.
    */
   private static byte[] recordTypes;
   /**
    * Non-null only while loadLevel lays out a layer; sized to that layer's item count.
    */
   private static short[][] walkRects;     // temp rects for recursive walk
   /**
    * Offset just past each entry's type byte, kept only for the second pass of loadLevel.
    */
   private static int[] recordOffsets;
   /**
    * Holds left, top, right and bottom edges, not a width and height. loadLevel resets it to the
    * full 128 x 160 screen.
    */
   private static int[] clipRect = new int[4];   // rendering clip bounds
   /**
    * Code entry letters, each either a space (32) or 'A'-'Z'.
    */
   private static char[] nameBuf = new char[5];  // character picker

   // Computed layout metrics (set by gotoScreen for each menu)
   private static int rowHeight;
   /**
    * spanHeight is trimmed down to a multiple of this value, which is set by the slot and chapter
    * layouts.
    */
   private static int rowStep;
   /**
    * Top of the first chapter row, centring a 20-pixel entry inside each rowHeight.
    */
   private static int offsetY;

   //------------------------------------------------------------------------
   // Game loop tick
   //------------------------------------------------------------------------

   /**
    * Reset the menu state and start at the title screen.
    */
   public static final void init()
   {
      // Starts on the title carousel with no remembered screen. A previousScreen of -1 means
      // "nothing to return to".
      currentScreen = 10;
      previousScreen = -1;

      // With the extra menu enabled, item 77 is inserted before the last main item, so
      // {0,3,4,5,2,6} becomes {0,3,4,5,2,77,6}. gotoScreen rebuilds the list the same way on each
      // return to the title.
      if (GameConfig.extraMenuEnabled)
      {
         currentItems = new int[mainItems.length + 1];
         System.arraycopy(mainItems, 0, currentItems, 0, mainItems.length);
         currentItems[mainItems.length] = mainItems[mainItems.length - 1];
         currentItems[mainItems.length - 1] = 77;
      }
      else
      {
         // Shares the mainItems array itself, not a copy.
         currentItems = mainItems;
      }

      cursorIndex = 0;
      subState = 0;
      slideOffset = 0;
      scrollOffset = 0;
      animating = false;
      onMap = false;
      needsRedraw = true;
      // Four chapters with four summary fields each, filled by loadChapterStats.
      chapterStats = new short[4][4];

      // Blanks the code letters to spaces, the empty value in the letter cycle of the code entry
      // screen.
      for (int j = 0; j < 5; j++)
      {
         nameBuf[j] = 32;
      }
   }

   /**
    * Per-tick update for the current screen: slide animations,
    * progress bars, etc.
    */
   public static final void update()
   {
      // Only screens with timed animation act here: 10 slides the carousel, 160 scrolls the list,
      // 170 counts up the summary, and 180 animates a mode 5 popup.
      switch (currentScreen)
      {
         case 10:
            switch (subState)
            {
               // Slide toward the previous item. At 22 px a tick the offset runs 22, 44, 66, 88,
               // then clamps at 90. On the tick after it reaches 90, the cursor moves back one
               // with wraparound and the offset resets, so the strip redraws where it started with
               // the new item centred.
               case 1:
                  if (slideOffset < 90)
                  {
                     slideOffset += 22;
                     if (slideOffset > 90)
                     {
                        slideOffset = 90;
                     }
                  }
                  else
                  {
                     cursorIndex = (cursorIndex > 0) ? cursorIndex - 1 :  (currentItems.length - 1);
                     subState = 0;
                     slideOffset = 0;
                  }
                  needsRedraw = true;
                  break;

               // Mirror of case 1: the offset runs down to -90, then the cursor moves forward,
               // wrapping from the last item to 0.
               case 2:
                  if (slideOffset > -90)
                  {
                     slideOffset -= 22;
                     if (slideOffset < -90)
                     {
                        slideOffset = -90;
                     }
                  }
                  else
                  {
                     cursorIndex = (cursorIndex < (currentItems.length - 1)) ? cursorIndex + 1 :  0;
                     subState = 0;
                     slideOffset = 0;
                  }
                  needsRedraw = true;
                  break;
            }
            return;

         case 20:
            return;

         // Text entry — delegate to GameConfig
         case 40:
            GameConfig.updateTextInput();
            return;

         // List scroll: 3 moves up and 4 moves down by 5 px a tick. Reaching the limit of 26 or 81
         // also ends the scroll by resetting subState.
         case 160:
            switch (subState)
            {
               case 3:
                  scrollOffset -= 5;
                  if (scrollOffset < 26)
                  {
                     subState = 0;
                     scrollOffset = 26;
                  }
                  // drawLayers paints only dirty items, so layout items in redraw group 2 are
                  // flagged each time the list moves.
                  markDirty(2);
                  needsRedraw = true;
                  break;

               case 4:
                  scrollOffset += 5;
                  if (scrollOffset > 81)
                  {
                     subState = 0;
                     scrollOffset = 81;
                  }
                  markDirty(2);
                  needsRedraw = true;
                  break;
            }
            return;

         // Summary count-up: the gauge and the current figure advance together each tick. Each
         // phase counts counter up by 7 to its target, then resets counter to 0 and moves to the
         // next phase. At phase 4 no case matches and counting stops.
         case 170:
         {
            // Progress gauge — animate toward target
            if (gauge < 8)
            {
               // Starting from -42, +4 a tick reaches 6 after twelve ticks and 10 on the
               // thirteenth. The next tick clamps it back to 8.
               gauge += 4;
               markDirty(2);
               needsRedraw = true;
            }
            else if (gauge > 8)
            {
               gauge = 8;
            }

            // Advance phase counters
            switch (phase)
            {
               // With a target of 20, counter goes 7, 14, then clamps to 20. The next tick finds
               // it not below 20, resets it and advances the phase, so each figure shows its full
               // value for one tick.
               case 0:
                  if (counter < ScriptEngine.counter)
                  {
                     counter += 7;
                     if (counter > ScriptEngine.counter) counter = ScriptEngine.counter;
                  }
                  else
                  {
                     counter = 0;
                     phase++;
                  }
                  markDirty(2);
                  needsRedraw = true;
                  break;

               case 1:
                  // This target is bonusCount scaled by 20. drawSummary shows the same product
                  // once this phase is over, so the two must match.
                  if (counter < GameState.bonusCount * 20)
                  {
                     counter += 7;
                     if (counter > GameState.bonusCount * 20) counter = GameState.bonusCount * 20;
                  }
                  else
                  {
                     counter = 0;
                     phase++;
                  }
                  markDirty(2);
                  needsRedraw = true;
                  break;

               // The code entry screen sets codeBonus to 50, 100, 150 or 200.
               case 2:
                  if (counter < GameState.codeBonus)
                  {
                     counter += 7;
                     if (counter > GameState.codeBonus) counter = GameState.codeBonus;
                  }
                  else
                  {
                     counter = 0;
                     phase++;
                  }
                  markDirty(2);
                  needsRedraw = true;
                  break;

               // Last figure; when it completes, phase becomes 4.
               case 3:
                  if (counter < ScriptEngine.score)
                  {
                     counter += 7;
                     if (counter > ScriptEngine.score) counter = ScriptEngine.score;
                  }
                  else
                  {
                     counter = 0;
                     phase++;
                  }
                  markDirty(2);
                  needsRedraw = true;
                  break;
            }
            return;
         }

         // Mode 5 popups fill the gauge to 62 in steps of 4, and count popupCounter up by one a
         // tick to popupValue. Select on the popup jumps both to their ends.
         case 180:
            if (GameConfig.popupMode == 5)
            {
               if (gauge < 62)
               {
                  gauge += 4;
                  if (gauge > 62) gauge = 62;
                  markDirty(2);
                  needsRedraw = true;
               }

               if (GameConfig.popupCounter < GameConfig.popupValue)
               {
                  GameConfig.popupCounter++;
                  markDirty(2);
                  needsRedraw = true;
               }
            }
            break;
      }
   }

   //------------------------------------------------------------------------
   // Input handling
   //------------------------------------------------------------------------

   /**
    * Handle the current key action for the current screen.
    */
   public static final void handleInput()
   {
      // While the key is latched, key actions are ignored entirely, and the key state is not
      // cleared either.
      if (GameCanvas.keyLatched) return;

      // The label lets name entry leave the whole switch, skipping its screen change while still
      // reaching clearKeyState below.
      screens:
      switch (currentScreen)
      {
         case 10:
            // Keys are ignored while a slide is under way, so one slide finishes before the next
            // can start.
            if (subState == 0)
            {
               switch (GameCanvas.currentAction)
               {
                  case 2:
                  case 52:
                     // Left starts a slide that ends on the previous item; Right starts one that
                     // ends on the next.
                     subState = 1;
                     break;

                  case 5:
                  case 54:
                     subState = 2;
                     break;

                  case 8:
                  case 53:
                     // Select acts on the item id under the cursor, not its position, so the
                     // inserted item 77 does not shift the other actions.
                     switch (currentItems[cursorIndex])
                     {
                        case 0: gotoScreen(20, 0, false); break;
                        case 2: gotoScreen(50, 0, false); break;
                        case 3: gotoScreen(60, 0, false); break;
                        case 4: gotoScreen(80, 0, false); break;
                        case 5: gotoScreen(90, 0, false); break;
                        case 6: GameConfig.openMenuPopup(cursorIndex); break;
                        case 77: GameScreen.openStoreUrl(); break;
                     }
                     break;
               }
            }
            break;

         case 20: // Profile slots
            switch (GameCanvas.currentAction)
            {
               case -7: // Back
                  gotoScreen(10, 0, false);
                  break;

               case 1:  // Up
               case 50:
                  // Up wraps from row 0 to row 5. Even rows are slots and odd rows are their
                  // detail lines. The detail row of an empty slot is skipped by one more step; for
                  // example, with slot 0 empty, Up from row 2 goes to 1 and then to 0.
                  if (--cursorIndex < 0)
                  {
                     cursorIndex = 5;
                  }

                  // Skip the detail rows of unused slots
                  if ((cursorIndex == 1 && !GameScreen.slot0Used) ||
                      (cursorIndex == 3 && !GameScreen.slot1Used) ||
                      (cursorIndex == 5 && !GameScreen.slot2Used))
                  {
                     cursorIndex--;
                  }

                  // Places the cursor on the slot's name line, or one detail line lower for odd
                  // rows. Row 3 gives baseY + 1 + fontHeight(1) + rowHeight + fontHeight(3) - 2.
                  // gotoScreen uses the same formula for the starting row.
                  cursorY = baseY + 1 + GameConfig.fontHeight(1) + (cursorIndex / 2) * rowHeight + (cursorIndex % 2) * GameConfig.fontHeight(3) - 2;
                  markDirty(2);
                  needsRedraw = true;
                  break;

               case 6:  // Down
               case 56:
                  // Skip the detail rows of unused slots
                  if (++cursorIndex == 1 && !GameScreen.slot0Used ||
                      (cursorIndex == 3 && !GameScreen.slot1Used) ||
                      (cursorIndex == 5 && !GameScreen.slot2Used))
                  {
                     cursorIndex++;
                  }

                  // The wrap comes after the skip. For example, with slot 2 empty, Down from row 4
                  // gives 5, the skip gives 6, and the wrap returns to 0.
                  if (cursorIndex > 5)
                  {
                     cursorIndex = 0;
                  }

                  cursorY = baseY + 1 + GameConfig.fontHeight(1) + (cursorIndex / 2) * rowHeight + (cursorIndex % 2) * GameConfig.fontHeight(3) - 2;
                  markDirty(2);
                  needsRedraw = true;
                  break;

               case 8:  // Select
               case 53:
                  // Even rows pick profile row / 2. A used slot loads its chapter summaries and
                  // opens chapter select; an empty slot opens name entry.
                  GameScreen.profile = 0;

                  switch (cursorIndex)
                  {
                     case 0:
                        GameScreen.profile = 0;

                        if (GameScreen.slot0Used)
                        {
                           loadChapterStats(GameScreen.profile);
                           gotoScreen(160, 0, false);
                        }
                        else
                        {
                           gotoScreen(40, 0, false);
                        }
                        break;

                     case 1:
                     case 3:
                     case 5:
                        // Detail rows open the slot popup with the row number. In popup mode 11,
                        // Select or the soft key clears slot popupValue / 2 and returns to row
                        // popupValue - 1; a value of 3 clears slot 1 and returns to row 2.
                        GameConfig.openSlotPopup(cursorIndex);
                        GameConfig.redrawBackground = true;
                        break;

                     case 2:
                        GameScreen.profile = 1;

                        if (GameScreen.slot1Used)
                        {
                           loadChapterStats(GameScreen.profile);
                           gotoScreen(160, 0, false);
                        }
                        else
                        {
                           gotoScreen(40, 0, false);
                        }
                        break;

                     case 4:
                        GameScreen.profile = 2;

                        if (GameScreen.slot2Used)
                        {
                           loadChapterStats(GameScreen.profile);
                           gotoScreen(160, 0, false);
                        }
                        else
                        {
                           gotoScreen(40, 0, false);
                        }
                        break;
                  }

                  markDirty(2);
                  break;
            }
            break;

         case 40: // Name Entry — delegate to GameConfig
         {
            // The text input handler runs first and may latch the key. Only when the key stays
            // unlatched does this screen act on Back, Select or the soft key.
            GameConfig.handleTextInput();

            if (!GameCanvas.keyLatched)
            {
               switch (GameCanvas.currentAction)
               {
                  // Back skips saving. Both Back and save continue to the profile screen with the
                  // cursor on this profile's slot row, profile * 2.
                  case -7:
                     break;
                  case -6:
                  case 8:
                     GameScreen.saveSlot(GameScreen.profile, GameConfig.getInputText());
                     needsRedraw = true;
                     break;
                  // Any other action stays on name entry.
                  default:
                     break screens;
               }
               gotoScreen(20, GameScreen.profile << 1, false);
            }
            break;
         }

         case 50: // Code entry
            switch (GameCanvas.currentAction)
            {
               case -7: // Back
                  // Returns to the title with cursor 4, the index of item 2 that opens this
                  // screen, and blanks the letters so the next visit starts empty.
                  gotoScreen(10, 4, false);

                  for (int i = 0; i < 5; i++)
                     nameBuf[i] = 32;
                  break;

               case 1:  // Up (increase letter)
               case 50:
                  // Up cycles space, A..Z, space. From a space (32) the increment gives 33, which
                  // is below 'A' and becomes 'A'. From 'Z' it gives '[', which is above 'Z' and
                  // becomes a space.
                  nameBuf[cursorIndex]++;

                  // Wrap around the alphabet
                  if (nameBuf[cursorIndex] > 'Z')
                  {
                     nameBuf[cursorIndex] = 32;
                  }
                  else if (nameBuf[cursorIndex] < 'A')
                  {
                     nameBuf[cursorIndex] = 'A';
                  }

                  needsRedraw = true;
                  break;

               case 2:  // Left
               case 52:
                  if (cursorIndex > 0) cursorIndex--;
                  needsRedraw = true;
                  break;

               case 5:  // Right
               case 54:
                  if (cursorIndex < 4) cursorIndex++;
                  needsRedraw = true;
                  break;

               case 6:  // Down (decrease letter)
               case 56:
                  // Down runs the same cycle backwards. A space minus one is 31, which is below 32
                  // and becomes 'Z'. 'A' minus one is '@', which is below 'A' and becomes a space.
                  nameBuf[cursorIndex]--;

                  // Wrap around the alphabet
                  if (nameBuf[cursorIndex] < 32)
                  {
                     nameBuf[cursorIndex] = 'Z';
                  }
                  else if (nameBuf[cursorIndex] < 'A')
                  {
                     nameBuf[cursorIndex] = 32;
                  }

                  needsRedraw = true;
                  break;

               case 8:  // Select / Confirm
               case 53:
                  // A matching code sets GameState.codeBonus to that code's value and shows
                  // message 88. Anything else shows message 89 and leaves codeBonus unchanged.
                  if (matchName(nameBuf, codeTick50))
                  {
                     GameConfig.showMessage(88, cursorIndex);
                     GameState.codeBonus = 50;
                  }
                  else if (matchName(nameBuf, codeTick100))
                  {
                     GameConfig.showMessage(88, cursorIndex);
                     GameState.codeBonus = 100;
                  }
                  else if (matchName(nameBuf, codeTick150))
                  {
                     GameConfig.showMessage(88, cursorIndex);
                     GameState.codeBonus = 150;
                  }
                  else if (matchName(nameBuf, codeTick200))
                  {
                     GameConfig.showMessage(88, cursorIndex);
                     GameState.codeBonus = 200;
                  }
                  else
                  {
                     GameConfig.showMessage(89, cursorIndex);
                  }
                  break;
            }
            break;

         case 60: // Settings
            switch (GameCanvas.currentAction)
            {
               case -7: // Back
                  if (!GameCanvas.keyLatched)
                  {
                     // Leaving settings saves the session, keeping the sound choice. The title
                     // returns with cursor 1, the index of item 3 that opens settings.
                     GameScreen.saveSession();
                     gotoScreen(10, 1, false);
                  }
                  break;

               case 1:  // Up
               case 50:
                  if (--cursorIndex < 0)
                     cursorIndex = currentItems.length - 1;
                  needsRedraw = true;
                  break;

               case 2:  // Left (volume down)
               case 52:
                  // Left and Right act only on item 59.
                  if (currentItems[cursorIndex] == 59)
                     GameCanvas.decreaseVolume();
                  needsRedraw = true;
                  break;

               case 5:  // Right (volume up)
               case 54:
                  if (currentItems[cursorIndex] == 59)
                     GameCanvas.increaseVolume();
                  needsRedraw = true;
                  break;

               case 6:  // Down
               case 56:
                  if (++cursorIndex > currentItems.length - 1)
                     cursorIndex = 0;
                  needsRedraw = true;
                  break;

               case 8:  // Select
               case 53:
                  switch (currentItems[cursorIndex])
                  {
                     case 58: // Sound On/Off toggle
                        // Toggles sound, saves the session at once and replays the last played
                        // sound.
                        GameCanvas.setSoundEnabled(!GameCanvas.soundOn);
                        needsRedraw = true;
                        GameScreen.saveSession();
                        GameCanvas.playSound(GameCanvas.lastPlayedSound);
                        break;
                  }
                  break;
            }
            break;

         case 80: // Text page
         case 90: // Version page
            switch (GameCanvas.currentAction)
            {
               case -7: // Back
                  if (!GameCanvas.keyLatched)
                  {
                     // The title cursor returns to the item that opened the page: index 2 (item 4)
                     // for the text page and index 3 (item 5) for the version page.
                     if (currentScreen == 80)
                        gotoScreen(10, 2, false);
                     else
                        gotoScreen(10, 3, false);
                  }
                  break;

               case 1:  // Scroll up
               case 50:
                  // GameConfig.scroll takes 0 for up and 1 for down.
                  GameConfig.scroll(0);
                  markDirty(2);
                  needsRedraw = true;
                  break;

               case 6:  // Scroll down
               case 56:
                  GameConfig.scroll(1);
                  markDirty(2);
                  needsRedraw = true;
                  break;
            }
            break;

         case 100: // In-game menu
         case 101: // In-game menu with more items
            switch (GameCanvas.currentAction)
            {
               case -7: // Back
                  // onMap is set while the map is open, so back returns there. Otherwise the
                  // in-game menu reopens a queued popup if one was pending, or resumes play
                  // through state 5.
                  if (!onMap)
                  {
                     // Return to the screen that was showing before
                     if (previousScreen == 180
                           && !GameConfig.popupQueue.isEmpty())
                     {
                        GameConfig.showNextPopup();
                        gotoScreen(previousScreen, 0, false);
                        previousScreen = -1;
                        GameConfig.redrawBackground = true;
                     }
                     else
                        GameScreen.setPendingState(5);
                  }
                  else
                  {
                     // From the map the menu returns to the map at the same location, passing
                     // selectedSlot as the cursor, and forgets the previous screen.
                     gotoScreen(110, selectedSlot, false);
                     previousScreen = -1;
                     GameConfig.redrawBackground = true;
                  }
                  needsRedraw = true;
                  break;

               case 1:  // Up
               case 50:
                  cursorIndex = (cursorIndex > 0) ? cursorIndex - 1 :  (currentItems.length - 1);
                  needsRedraw = true;
                  break;

               case 6:  // Down
               case 56:
                  cursorIndex = (cursorIndex < (currentItems.length - 1)) ? cursorIndex + 1 :
                        0;
                  needsRedraw = true;
                  break;

               case 8:  // Select
               case 53:
                  switch (currentItems[cursorIndex])
                  {
                     case 8:  // Resume
                        // Same path as Back: the map, a queued popup, or resuming play through
                        // pending state 5.
                        if (!onMap)
                        {
                           // Return to the screen that was showing before
                           if (previousScreen == 180
                                 && !GameConfig.popupQueue.isEmpty())
                           {
                              GameConfig.showNextPopup();
                              gotoScreen(previousScreen, 0, false);
                              previousScreen = -1;
                              GameConfig.redrawBackground = true;
                           }
                           else
                           {
                              GameScreen.setPendingState(5);
                           }
                        }
                        else
                        {
                           gotoScreen(110, selectedSlot, false);
                           previousScreen = -1;
                           GameConfig.redrawBackground = true;
                        }
                        needsRedraw = true;
                        break;

                     case 9:
                        // The confirm popup receives cursorIndex. markDirty(-1) flags every layout
                        // item for repainting.
                        GameConfig.openConfirmPopup(cursorIndex);
                        GameConfig.redrawBackground = true;
                        markDirty(-1);
                        break;

                     case 48: // Save
                        // Saves first, then shows popup 87 through the popup queue.
                        GameState.saveGame();
                        GameConfig.queuePopup(87);
                        GameConfig.showNextPopup();
                        needsRedraw = true;
                        break;

                     case 73:
                        GameConfig.openMenuPopup(cursorIndex);
                        GameConfig.redrawBackground = true;
                        markDirty(-1);
                        break;

                     case 74: // Sound
                        // When sound comes back on, the last sound is replayed only while a key
                        // action is current, and only if it is not -1, 0, 1 or 4.
                        GameCanvas.setSoundEnabled(!GameCanvas.soundOn);
                        if (GameCanvas.soundOn)
                        {
                           if (GameCanvas.currentAction != 0
                                 && GameCanvas.lastPlayedSound != -1
                                 && GameCanvas.lastPlayedSound != 4 &&
                                 GameCanvas.lastPlayedSound != 0 &&
                                 GameCanvas.lastPlayedSound != 1)
                           {
                              GameCanvas.playSound(GameCanvas.lastPlayedSound);
                           }
                        }
                        needsRedraw = true;
                        GameConfig.redrawBackground = true;
                        GameScreen.saveSession();
                        break;
                  }
                  break;
            }
            break;

         case 110: // Map
            switch (GameCanvas.currentAction)
            {
               case -7: // Back — go to the in-game menu
                  gotoScreen(101, 0, false);
                  break;

               case -6:
                  gotoScreen(120, 0, false);
                  break;

               case 1:  // Up
               case 50:
                  // Up steps forward through locations 0-4 and Down steps backward, each wrapping
                  // at the ends.
                  if (++selectedSlot > 4)
                  {
                     selectedSlot = 0;
                  }
                  needsRedraw = true;
                  break;

               case 6:  // Down
               case 56:
                  if (--selectedSlot < 0)
                  {
                     selectedSlot = 4;
                  }
                  needsRedraw = true;
                  break;

               case 8:  // Select
               case 53:
                  // A location whose flag is set cannot be entered; otherwise startChapter
                  // receives the location and 5.
                  if (!GameState.isFlagSet(selectedSlot))
                  {
                     GameState.startChapter(selectedSlot, 5, false);
                  }
                  break;
            }
            break;

         case 120: // Board
            switch (GameCanvas.currentAction)
            {
               case -7: // Back
                  // With no remembered screen, Back resumes GameScreen.previousState; otherwise it
                  // returns to the screen that opened the board.
                  if (previousScreen == -1)
                  {
                     GameScreen.setPendingState(GameScreen.previousState);
                  }
                  else
                  {
                     gotoScreen(previousScreen, 0, false);
                     previousScreen = -1;
                  }
                  break;

               case 2:  // Left
               case 52:
                  // The cursor covers two rows of six cells, 0-5 and 6-11; Left and Right wrap
                  // within a row and never change row. No redraw request is needed, since paint
                  // never clears needsRedraw on this screen.
                  if (cursorIndex == 0)
                  {
                     cursorIndex = 5;
                  }
                  else if (cursorIndex == 6)
                  {
                     cursorIndex = 11;
                  }
                  else
                  {
                     cursorIndex--;
                  }
                  break;

               case 5:  // Right
               case 54:
                  if (cursorIndex == 5)
                  {
                     cursorIndex = 0;
                  }
                  else if (cursorIndex == 11)
                  {
                     cursorIndex = 6;
                  }
                  else
                  {
                     cursorIndex++;
                  }
                  break;
            }
            break;

         case 160: // Chapter Select
            switch (GameCanvas.currentAction)
            {
               case -7: // Back — go to the profile slots
                  // Returns to the profile screen with the cursor on this profile's slot row.
                  gotoScreen(20, GameScreen.profile << 1, false);
                  break;

               case 1:  // Up
               case 50:
                  // Moves are refused during a list scroll. cursorY follows by one rowHeight so
                  // the cursor frame stays on its row.
                  if (cursorIndex > 0 && subState == 0)
                  {
                     cursorIndex--;
                     cursorY = cursorY - rowHeight;
                     markDirty(2);
                     needsRedraw = true;
                  }
                  break;

               case 6:  // Down
               case 56:
                  if (cursorIndex < 3 && subState == 0)
                  {
                     cursorIndex++;
                     cursorY = cursorY + rowHeight;
                     markDirty(2);
                     needsRedraw = true;
                  }
                  break;

               case 8:  // Select
               case 53:
               {
                  // Map cursor to chapter slot 0-3
                  int slot = 0;
                  // slotIcons holds 41-44, so the slot equals the row; an id outside that range
                  // leaves slot 0.
                  switch (currentItems[cursorIndex])
                  {
                     case 41: slot = 0; break;
                     case 42: slot = 1; break;
                     case 43: slot = 2; break;
                     case 44: slot = 3; break;
                  }

                  // Load chapter slot data
                  int profile = GameScreen.profile;
                  int scriptId = slot;
                  byte[] data;

                  // Records exist only for profiles 0-2 and chapters 0-3. Out-of-range values skip
                  // loading and reach the decision below with the current engine state.
                  if (profile >= 0 && profile < 3 && scriptId >= 0 && scriptId < 4)
                  {
                     // Same key form as loadChapterStats and the restart popup use; profile 1,
                     // chapter 2 gives JTS_p_1_c_2.
                     String key = new StringBuffer()
                           .append("JTS_p_").append(profile)
                           .append("_c_").append(scriptId)
                           .toString();
                     if ((data = GameConfig.loadRecord(key)) != null)
                     {
                        ByteArrayInputStream bais = new ByteArrayInputStream(data);
                        DataInputStream dis = new DataInputStream(bais);

                        try
                        {
                           try
                           {
                              // The read order is the record layout. The first four fields (marker
                              // short, score short, counter byte, progress short) are also the
                              // chapter summary that loadChapterStats reads. A marker of 37 sets
                              // onMap, which sends a resumed chapter to the map screen.
                              onMap = dis.readShort() == 37;
                              ScriptEngine.score = dis.readShort();
                              ScriptEngine.counter = dis.readByte();
                              ScriptEngine.progress = dis.readShort();
                              GameState.chapter = dis.readByte();
                              ScriptEngine.objectiveText = dis.readShort();
                              ScriptEngine.step = dis.readShort();
                              GameState.placedCount = dis.readByte();

                              for (int i = 0; i < 2; i++)
                              {
                                 GameState.placedTypes[i] = dis.readByte();
                              }

                              // Ten placements of three shorts each.
                              for (int i = 0; i < 10; i++)
                              {
                                 for (int j = 0; j < 3; j++)
                                 {
                                    GameState.placements[i][j] = dis.readShort();
                                 }
                              }

                              GameState.keyCount = dis.readByte();

                              for (int i = 0; i < 6; i++)
                              {
                                 GameState.keyHistory[i] = dis.readByte();
                              }

                              GameState.bonusCount = dis.readByte();

                              for (int i = 0; i < 5; i++)
                              {
                                 GameState.bonusTaken[i] = dis.readByte();
                              }

                              for (int i = 0; i < 5; i++)
                              {
                                 GameState.flags[i] = dis.readByte();
                              }

                              GameState.hardMode = dis.readBoolean();
                              GameState.lastKey = dis.readByte();
                              GameState.lifeLimit = dis.readByte();
                              GameState.speedLimit = dis.readByte();
                              GameState.coins = dis.readByte();

                              // keyStates is stored from index 4 down to 0, so it is read
                              // backwards.
                              for (int i = 4; i >= 0; i--)
                              {
                                 GameState.keyStates[i] = dis.readByte();
                              }

                              // The slot table is 5 x 16 x 5 bytes. With the fields above, a full
                              // record is 503 bytes. A shorter record ends in an EOFException
                              // after the earlier fields have already been set.
                              for (int i = 0; i < 5; i++)
                              {
                                 for (int j = 0; j < 16; j++)
                                 {
                                    for (int k = 0; k < 5; k++)
                                    {
                                       ScriptEngine.slots[i][j][k] = dis.readByte();
                                    }
                                 }
                              }
                           }
                           finally
                           {
                              // scriptId is set even when reading fails partway, and both streams
                              // are closed in every case.
                              ScriptEngine.scriptId = scriptId;
                              dis.close();
                              bais.close();
                           }
                        }
                        catch (Exception ex)
                        {
                           new StringBuffer()
                                 .append("Couldn't properly load the game: ")
                                 .append(ex.toString())
                                 .toString();
                           ex.printStackTrace();
                        }
                     }
                     else
                     {
                        new StringBuffer()
                              .append("Couldn't find record: ")
                              .append("JTS_P_").append(profile)
                              .append("_C_").append(scriptId)
                              .toString();
                     }
                  }

                  // Decide which state to go to
                  if (ScriptEngine.step != -1
                        && chapterStats[slot][3] != 100
                        && chapterStats[slot][3] != 0)
                  {
                     // Chapter started but not complete
                     if (onMap)
                     {
                        // Resumes on the map with location 0 selected.
                        gotoScreen(110, 0, false);
                     }
                     else
                     {
                        // Start at the chapter recorded in the save data
                        GameState.startChapter(GameState.chapter, -1, true);
                     }
                  }
                  else if (chapterStats[slot][3] == 100)
                  {
                     // Chapter already complete
                     GameConfig.openChapterPopup(slot);
                     GameConfig.redrawBackground = true;
                  }
                  else
                  {
                     // A progress of 0, or a step of -1 with progress other than 100, starts the
                     // chapter script from the beginning.
                     ScriptEngine.startScript(slot);
                  }
                  break;
               }
            }
            break;

         case 170: // Level Summary
            switch (GameCanvas.currentAction)
            {
               case -6: // Skip animation or continue
                  if (phase < 4)
                  {
                     // Jump all counters to max instantly
                     phase = 4;
                     gauge = 8;
                     needsRedraw = true;
                  }
                  else
                  {
                     // Already done, go to chapter select
                     gotoScreen(160, 0, true);
                  }
                  break;
            }
            break;

         // Popups are drawn by GameConfig; popupMode picks how each key acts.
         case 180: // Popup
            switch (GameCanvas.currentAction)
            {
               case -7: // Back
                  // Modes 11 and up close and return to previousScreen with popupValue as the
                  // cursor.
                  if (GameConfig.popupMode >= 11)
                  {
                     int value = GameConfig.popupValue;

                     GameConfig.closePopup();
                     GameConfig.popupMode = -1;
                     gotoScreen(previousScreen, value, false);
                  }
                  else if (GameConfig.popupMode == 4
                        || GameConfig.popupMode == 5)
                  {
                     // These popups stay open
                  }
                  else
                  {
                     // Open the in-game menu
                     gotoScreen(100, 0, false);
                  }

                  // Whichever branch ran, the screen underneath is repainted in full.
                  GameConfig.redrawBackground = true;
                  markDirty(-1);
                  break;

               case -6:
                  // The soft key confirms by mode: 11 clears a slot, 12 restarts the chapter
                  // without deleting its record, 13 stops the game, and 14 goes to the title.
                  switch (GameConfig.popupMode)
                  {
                     case 11:
                     {
                        int value = GameConfig.popupValue;
                        GameConfig.closePopup();
                        // A value of 3 clears slot 1 and returns to row 2, that slot's name row.
                        GameScreen.clearSlot(value / 2);
                        GameConfig.popupMode = -1;
                        gotoScreen(previousScreen, value - 1, false);
                        break;
                     }
                     case 12:
                        // Restart the chapter
                        GameConfig.closePopup();
                        GameConfig.popupMode = -1;
                        ScriptEngine.startScript(GameConfig.popupValue);
                        break;
                     case 13:
                        GameScreen.stopGame();
                        break;
                     case 14:
                        // Back to the title screen
                        GameConfig.closePopup();
                        GameConfig.popupMode = -1;
                        // The flag reloads sprites on the way to the title.
                        gotoScreen(10, 0, true);
                        break;
                  }
                  break;

               case 1:  // Up
               case 50:
                  GameConfig.scroll(0);
                  needsRedraw = true;
                  break;

               case 6:  // Down
               case 56:
                  GameConfig.scroll(1);
                  needsRedraw = true;
                  break;

               case 8:  // Select
               case 53:
               {
                  // Select first pages through long text in modes 0-3, then completes a mode 5
                  // animation, and only then acts. Mode 12 here deletes the chapter record and
                  // saves a reset state before restarting, unlike the soft key.
                  if (GameConfig.popupMode <= 3
                        && GameConfig.canScrollDown())
                  {
                     // Show the rest of the text first
                     GameConfig.scroll(1);
                  }
                  else if (GameConfig.popupMode == 5
                        && (GameConfig.popupCounter < GameConfig.popupValue
                        || gauge < 62))
                  {
                     // Complete counter and progress bar
                     GameConfig.popupCounter = GameConfig.popupValue;
                     gauge = 62;
                  }
                  else if (GameConfig.popupMode == 11)
                  {
                     int value = GameConfig.popupValue;
                     GameConfig.closePopup();
                     GameScreen.clearSlot(value / 2);
                     GameConfig.popupMode = -1;
                     gotoScreen(previousScreen, value - 1, false);
                  }
                  else if (GameConfig.popupMode == 12)
                  {
                     // Restart the chapter from scratch
                     GameConfig.closePopup();
                     GameConfig.popupMode = -1;
                     GameConfig.deleteRecord("JTS_p_" + GameScreen.profile + "_c_"
                           + GameConfig.popupValue);
                     GameState.reset();
                     ScriptEngine.scriptId = GameConfig.popupValue;
                     GameState.saveGame();
                     ScriptEngine.startScript(GameConfig.popupValue);
                  }
                  else
                  {
                     // Resume game — call the right controller's action
                     GameConfig.closePopup();

                     // With no popups queued and play in state 5, closing the popup calls the
                     // finish action for GameState.mode 51, 50 or 52. Otherwise it returns to the
                     // saved state or screen, or shows the next queued popup.
                     if (GameConfig.popupQueue.isEmpty()
                           && GameScreen.previousState == 5
                           && GameState.mode == 51)
                     {
                        GameConfig.popupMode = -1;
                        PipePuzzle.fireAction();
                     }
                     else if (GameConfig.popupQueue.isEmpty()
                           && GameScreen.previousState == 5
                           && GameState.mode == 50)
                     {
                        GameConfig.popupMode = -1;
                        ChapterScene.finish();
                     }
                     else if (GameConfig.popupQueue.isEmpty()
                           && GameScreen.previousState == 5
                           && GameState.mode == 52)
                     {
                        GameConfig.popupMode = -1;
                        PaddleGame.finish();
                     }
                     else if (GameConfig.popupQueue.isEmpty())
                     {
                        GameConfig.popupMode = -1;

                        // Return to the previous state or screen
                        if (previousScreen == -1)
                            GameScreen.setPendingState(
                                  GameScreen.previousState);
                        else
                            gotoScreen(previousScreen, 0, false);
                     }
                     else
                        GameConfig.showNextPopup();
                  }

                  markDirty(-1);
                  needsRedraw = true;
                  break;
               }
            }
            break;
      }

      // Clear key states
      GameScreen.clearKeyState();
   }

   /**
    * Paint the current screen
    *
    * @param g
    */
   public static final void paint(Graphics g)
   {
      // Redraw is on demand: a screen that clears needsRedraw after painting paints again only
      // after a key, an animation tick or gotoScreen sets it.
      if (!needsRedraw) return;

      switch (currentScreen)
      {
         case 20:
            drawSaveSlots(g);
            needsRedraw = false;
            break;

         case 10:
         {
            // Main title scene
            drawLayers(g);

            // Draws three carousel entries starting one before the cursor, wrapping at both ends.
            // At rest they sit at x -26, 64 and 154, with the cursor entry centred at 64, clipped
            // to x 19-109. A full slide of +90 moves the previous entry to 64, matching update's
            // cursor step.
            int m = (cursorIndex - 1) < 0 ? (currentItems.length - 1) : (cursorIndex - 1);

            for (int j = 0; j < 3; j++)
            {
               GameConfig.drawTextClipped(g, 1, currentItems[m], -26 + j * 90 + slideOffset, 121, 1, 19, 0, 109, 160);

               if (m == (currentItems.length - 1))
               {
                  m = 0;
               }
               else
               {
                  m = m + 1;
               }
            }

            // Draw arrows
            GameConfig.drawSprite(g, 32, 23, 19, 123, 0, 24);
            GameConfig.drawSprite(g, 32, 22, 109, 123, 0, 20);

            needsRedraw = false;

            break;
         }

         case 40: // Name Entry
         {
            // The slot list behind the dialog is painted only when requested; the text dialog is
            // then painted over it.
            if (GameConfig.redrawBackground)
            {
               drawSaveSlots(g);
               GameConfig.redrawBackground = false;
            }

            byte[][] lines;
            // n is the height of the wrapped text; the window is centred on y 48 and the text on y
            // 52. Four lines of height 10 give n = 40, a window at top 28 with height 104, text
            // from y 32, and the input field at y 108.
            int n = (lines = GameConfig.wrapText(3, 86, 98, true)).length * GameConfig.fontHeight(3);
            int x = 48 - (n >> 1);
            int y = 52 - (n >> 1);
            GameConfig.drawWindow(g, 10, x, 108, n + 64, 2);

            for (int j = 0; j < lines.length; j++)
            {
               GameConfig.drawText(g, 3, lines[j], 64, y, 1);
               y += GameConfig.fontHeight(3);
            }

            int q = n >> 1;
            GameConfig.drawInputField(g, 34, 88 + q, 1, 4, 0, 3, GameConfig.fontHeight(1) - 3);
            // Both footers are painted, label 64 on the left and 32 on the right. needsRedraw is
            // not cleared, so the dialog repaints on every paint call.
            drawScroller(g, 64, 2);
            drawScroller(g, 32, 5);
            break;
         }

         case 50: // Code entry
         {
            // Draw the background color
            drawBackground(g);

            // Draw the layout layers
            drawLayers(g);

            // Overlay a window
            GameConfig.drawWindow(g, boxLeft, baseY, boxWidth, spanHeight, 1);

            // Draw the menu title text
            GameConfig.drawTextId(g, 1, 2, 64, 58, 1);

            // Five letters 18 px apart at x 28, 46, 64, 82 and 100, the middle one on the screen
            // centre. The cursor letter gets an arrow above and below.
            int xPos = 28;

            for (int i = 0; i < 5; i++)
            {
               // Draw the letter
               GameConfig.drawText(g, 0, GameConfig.convertText(0,
                     new StringBuffer().append("").append(nameBuf[i])
                           .toString().getBytes()), xPos, 80, 1);

               // Draw arrows
               if (i == cursorIndex)
               {
                  GameConfig.drawSprite(g, 31, 20, xPos, 78, 0, 33);
                  GameConfig.drawSprite(g, 31, 21, xPos, 82 + GameConfig.fontHeight(0), 0, 17);
               }

               xPos += 18;
            }

            // Draw the footer
            drawFooter(g, 32);

            needsRedraw = false;
            break;
         }

         case 60: // Settings
            drawMenu(g);
            needsRedraw = false;
            break;

         case 80:  // Text page
         case 90:  // Version page
            drawBackground(g);
            drawLayers(g);

            // Layout item 7 of layer 0 is the text area and item 6 is the scroll bar track; the
            // window is 8 px smaller than the area in both directions.
            GameConfig.drawWindow(g, spriteRects[0][7][0], spriteRects[0][7][1],
                  spriteRects[0][7][2] - 8, spriteRects[0][7][3] - 8, 1);
            GameConfig.drawTextBlock(g, 60, spriteRects[0][7][1] + 4, 1,
                  spriteRects[0][7][0], spriteRects[0][7][1],
                  spriteRects[0][7][0] + spriteRects[0][7][2],
                  spriteRects[0][7][1] + spriteRects[0][7][3]);
            GameCanvas.resetClip(g);
            GameConfig.drawScrollBar(g, spriteRects[0][6][0], spriteRects[0][6][1],
                  spriteRects[0][6][2] >> 1, spriteRects[0][6][3] - 8,
                  GameConfig.scrollState[0] / GameConfig.scrollState[1],
                  GameConfig.textLines.length / GameConfig.scrollState[1] + 1);
            drawFooter(g, 32);

            needsRedraw = false;
            break;

         case 100:
            drawOptionsMenu(g);
            needsRedraw = false;
            break;

         case 101:
            drawSoundMenu(g);
            needsRedraw = false;
            break;

         case 110: // Map
            drawLevelSelect(g);
            needsRedraw = false;
            break;

         case 120: // Board
            // needsRedraw stays set, so the board is painted on every call.
            drawGrid(g);
            break;

         case 160: // Chapter Select
            drawChapterStats(g);
            needsRedraw = false;
            break;

         case 170:// Level Summary
            drawSummary(g);
            needsRedraw = false;
            break;

         case 180: // Popup
            GameConfig.drawPopup(g);
            needsRedraw = false;
            break;

         default:
            // Unknown screens only clear to white and keep needsRedraw set.
            GameScreen.fillBackground(g, 0xffffff);
            break;
      }
   }

   //------------------------------------------------------------------------
   // Rendering helpers
   //------------------------------------------------------------------------

   /**
    * 0xaa0000 background fill
    *
    * @param g
    */
   private static void drawBackground(Graphics g)
   {
      // Fills the whole screen and resets the clip, so it must run before drawLayers and any
      // window.
      GameScreen.fillBackground(g, 0xaa0000);
      GameCanvas.resetClip(g);
   }

   /**
    * Draw a horizontal banner with border tiles
    *
    * @param g
    * @param title text index (-1 for none)
    * @param y
    * @param h
    */
   public static final void drawBanner(Graphics g, int title, int y, int h)
   {
      int bottom = y + h;

      drawBackground(g);

      // The gold band fills between the 15 px borders only when the banner is taller than 30 px; y
      // 3 and h 40 fill rows 18-27.
      if (h > 30)
      {
         g.setColor(0xeebb33);
         g.fillRect(0, 15 + y, 128, h - 30);
      }

      // Border tiles are placed every 9 px, fifteen across the 128 px width, the last at x 126.
      for (int n = 0; n < 128; n += 9)
      {
         // Draw top border
         GameConfig.drawFrame(g, 31, 22, n, y);

         // Draw bottom border
         GameConfig.drawSprite(g, 31, 1, n, bottom, 0, 32);
      }

      // Draw the title centered in the banner
      if (title != -1)
      {
         // The title is centred at half height, 4 px higher.
         GameConfig.drawTextId(g, 0, title, 64, y + (h >> 1) - 4, 1);
      }

      GameCanvas.resetClip(g);
   }

   /**
    * Draw a label in the bottom left corner
    *
    * @param g
    * @param title
    */
   public static final void drawFooterLeft(Graphics g, int title)
   {
      drawScroller(g, title, 2);
   }

   /**
    * Draw a label in the bottom right corner
    *
    * @param g
    * @param title
    */
   public static final void drawFooter(Graphics g, int title)
   {
      drawScroller(g, title, 5);
   }

   /**
    * Draw a label on a tiled bar at the bottom of the screen
    *
    * @param g
    * @param title
    * @param corners 2 for the left side, 5 for the right side
    */
   private static void drawScroller(Graphics g, int title, int corners)
   {
      if (!GameScreen.canRepaint) return;

      // Measure the text and find the number of tiles we'll need
      int tiles = ((GameConfig.textWidth(1, title) - 10) / 9) + 2;
      int width = tiles * 9;

      // Calculate the x-coordinate where we'll start drawing
      int n = (corners == 2) ? 0 :  (128 - width);
      int q = (corners == 2) ? width :  (n - 15);
      // r is passed to the end piece frame: 1 on the right side, 0 on the left.
      int r = (corners == 2) ? 0 :  1;
      int textX = (corners == 2) ? 2 : 126;
      // Values 4 and 8 match the Graphics LEFT and RIGHT anchors.
      int textAnchor = (corners == 2) ? 4 : 8;

      // Labels narrower than three tiles get exactly three, 27 px: the end piece at 27 on the
      // left, or bars from 101 with the end piece at 86 on the right. This is what the general
      // formula gives for three tiles.
      if (tiles < 3)
      {
         tiles = 3;
         q = 27;

         if (corners == 5)
         {
            n = 101;
            q = 86;
         }
      }

      // Horizontal bars
      for (int i = 0; i < tiles; i++)
      {
         GameConfig.drawFrame(g, 31, 22, n + i * 9, 144);
      }

      // End piece
      GameConfig.drawFrame(g, 31, 17, q, 144, r);

      // Text
      GameConfig.drawTextId(g, 1, title, textX, 149, textAnchor);
   }

   private static void drawMenu(Graphics g)
   {
      // Holds the current row's text, which joinText or formatText replace for items 58 and 59.
      byte[] item = new byte[30];
      // The text x is at least 22, and wide enough that the cursor frame drawn at x minus its
      // width stays on screen.
      int x = 22 < GameConfig.spriteWidth(31, 0) ?
            GameConfig.spriteWidth(31, 0) :  22;
      int y = 36;

      drawBackground(g);
      drawLayers(g);

      for (int i = 0; i < currentItems.length; i++)
      {
         switch (currentItems[i])
         {
            case 58:
               int id = 61;

               if (GameCanvas.soundOn)
                  id = 60;

               // Text 58 is joined with 60 while sound is on and with 61 while it is off.
               item = GameConfig.joinText(1, 58, id);
               break;

            case 59:
               // Item 59 shows the volume divided by 10.
               item = GameConfig.formatText(1, 59,
                     new StringBuffer()
                           .append("")
                           .append(GameCanvas.volume / 10)
                           .toString().getBytes());
               break;
         }

         GameConfig.drawText(g, 1, item, x, y, 4);

         // Draw the cursor
         if (cursorIndex == i)
         {
            GameConfig.drawFrame(g, 31, 0,
                  x - GameConfig.spriteWidth(31, 0),
                  y - 1);
         }

         y += GameConfig.fontHeight(1);
      }

      drawFooter(g, 32);
   }

   private static void drawSaveSlots(Graphics g)
   {
      int baseYInner = baseY + 1;

      drawBackground(g);
      drawLayers(g);
      GameConfig.drawWindow(g, boxLeft, baseY, boxWidth, spanHeight, 3);

      // Slot 1
      if (GameScreen.slot0Used)
      {
         // A used slot shows an icon at the window's right edge, its name right-aligned 21 px
         // inside, and detail texts 69 and 70 on the next two lines; the odd cursor rows land on
         // these lines.
         GameConfig.drawSprite(g, 31, 8, boxLeft + boxWidth, baseY, 0, 24);
         GameConfig.drawText(g, 1, GameScreen.slot0Name, boxLeft + boxWidth - 21, baseYInner, 8);
         baseYInner += GameConfig.fontHeight(1);
         GameConfig.drawTextId(g, 3, 69, boxLeft + 3, baseYInner, 4);
         baseYInner += GameConfig.fontHeight(3);
         GameConfig.drawTextId(g, 3, 70, boxLeft + 3, baseYInner, 4);
      }
      else
      {
         // An empty slot shows text 40 in place of a name.
         GameConfig.drawTextId(g, 1, 40, boxLeft + boxWidth - 21, baseYInner, 8);
      }

      // Slot 2
      baseYInner = (baseY + 1) + rowHeight;
      if (GameScreen.slot1Used)
      {
         GameConfig.drawSprite(g, 31, 8, boxLeft + boxWidth, baseY + rowHeight, 0, 24);
         GameConfig.drawText(g, 1, GameScreen.slot1Name, boxLeft + boxWidth - 21, baseYInner, 8);
         baseYInner += GameConfig.fontHeight(1);
         GameConfig.drawTextId(g, 3, 69, boxLeft + 3, baseYInner, 4);
         baseYInner += GameConfig.fontHeight(3);
         GameConfig.drawTextId(g, 3, 70, boxLeft + 3, baseYInner, 4);
      }
      else
      {
         GameConfig.drawTextId(g, 1, 40, boxLeft + boxWidth - 21, baseYInner, 8);
      }

      // Slot 3
      baseYInner = baseY + (rowHeight << 1);
      // The third slot starts at baseY + 2 rowHeight and adds its 1 px inset after the icon,
      // ending at the same offsets as the other two slots.
      if (GameScreen.slot2Used)
      {
         GameConfig.drawSprite(g, 31, 8, boxLeft + boxWidth, baseYInner, 0, 24);
         baseYInner++;
         GameConfig.drawText(g, 1, GameScreen.slot2Name, boxLeft + boxWidth - 21, baseYInner, 8);
         baseYInner += GameConfig.fontHeight(1);
         GameConfig.drawTextId(g, 3, 69, boxLeft + 3, baseYInner, 4);
         baseYInner += GameConfig.fontHeight(3);
         GameConfig.drawTextId(g, 3, 70, boxLeft + 3, baseYInner, 4);
      }
      else
      {
         baseYInner++;
         GameConfig.drawTextId(g, 1, 40, boxLeft + boxWidth - 21, baseYInner, 8);
      }

      // Draw the cursor
      GameConfig.drawFrame(g, 31, 0, cursorX, cursorY);

      // The footer is left out while a popup is open.
      if (GameConfig.popupMode == -1)
         drawScroller(g, 32, 5);
   }

   /**
    * Draw Chapter Stats menu
    *
    * @param g
    */
   private static void drawChapterStats(Graphics g)
   {
      // Text starts 1 px right of hot spot 2 of the layout; rows begin at offsetY and follow
      // scrollOffset.
      int x = hotspotRects[0][2][0] + 1;
      int y = offsetY + scrollOffset;
      int m = GameConfig.fontHeight(1);
      // Right edge for the right-aligned percentage, 2 px inside the window.
      int n = boxLeft + boxWidth - 2;

      // Draw the background color and layout
      drawBackground(g);
      drawLayers(g);

      // Overlay a window
      GameConfig.drawWindow(g, boxLeft, baseY, boxWidth, spanHeight, 4);

      // Draw the cursor
      GameConfig.drawFrame(g, 31, 0, cursorX, cursorY, 20);

      for (int i = 0; i < 4; i++)
      {
         // Chapter name
         GameConfig.drawTextId(g, 1, i + 41, x, y, 4);

         // Field 1, the score short of the chapter record, goes into text 81; field 3, the
         // progress, is shown with a percent sign.
         byte[] level = GameConfig.formatText(3, 81,
               new StringBuffer()
                     .append("")
                     .append(chapterStats[i][1])
                     .toString().getBytes());

         byte[] percent = new StringBuffer()
               .append("")
               .append(chapterStats[i][3])
               .append("%")
               .toString().getBytes();

         // Chapter stats
         GameConfig.drawText(g, 3, level, boxLeft + 2, y + m, 4);
         GameConfig.drawText(g, 3,
               GameConfig.convertText(3, percent),
               n, y + m, 8);

         y += rowHeight;
      }

      if (GameConfig.popupMode == -1)
         drawFooter(g, 32);
   }

   /**
    * Draw level summary screen
    *
    * @param g
    */
   private static void drawSummary(Graphics g)
   {
      int x = boxLeft + 8;
      int y = baseY + 1;
      int bonus = 0;
      int codeBonus = 0;
      int score = 0;

      // Draw the background color and layout
      drawBackground(g);
      drawLayers(g);

      // Overlay a window
      GameConfig.drawWindow(g, boxLeft, baseY, boxWidth, spanHeight, 5);

      // Draw the completion gauge
      GameConfig.drawFrame(g, 31, 2, 3, gauge);

      // Draw the statistic labels
      for (int i = 0; i < 4; i++)
      {
         // Labels 65-68 name the four figures, one per row; the fifth row takes label 69 once
         // counting has finished.
         GameConfig.drawTextId(g, 1, i + 65, x, y, 4);

         y += rowHeight;
      }

      // Show only the counters that have appeared so far
      int awards;
      // Figures not yet reached show 0, the current phase shows the running counter, and earlier
      // phases show their final values, which must equal the targets in update.
      switch (phase)
      {
         case 0:
            awards = counter;
            break;

         case 1:
            awards = ScriptEngine.counter;
            bonus = counter;
            break;

         case 2:
            awards = ScriptEngine.counter;
            bonus = GameState.bonusCount * 20;
            codeBonus = counter;
            break;

         case 3:
            awards = ScriptEngine.counter;
            bonus = GameState.bonusCount * 20;
            codeBonus = GameState.codeBonus;
            score = counter;
            break;

         // All counters done
         default:
            awards = ScriptEngine.counter;
            bonus = GameState.bonusCount * 20;
            codeBonus = GameState.codeBonus;
            score = ScriptEngine.score;

            GameConfig.drawTextId(g, 1, 69, x, y, 4);
            break;
      }

      // First counter
      x = boxLeft + boxWidth - 8;
      // Figures start half a row below baseY, one rowHeight apart, right-aligned 8 px inside the
      // window.
      y = baseY + (rowHeight >> 1);
      GameConfig.drawText(g, 3,
            GameConfig.convertText(3,
                  new StringBuffer().append("").append(awards).toString().getBytes()),
            x, y, 8);

      // Second counter
      y += rowHeight;
      GameConfig.drawText(g, 3,
            GameConfig.convertText(3,
                  new StringBuffer().append("").append(bonus).toString().getBytes()),
            x, y, 8);

      // Third counter
      y += rowHeight;
      GameConfig.drawText(g, 3,
            GameConfig.convertText(3,
                  new StringBuffer().append("").append(codeBonus).toString().getBytes()),
            x, y, 8);

      // Fourth counter
      y += rowHeight;
      GameConfig.drawText(g, 3,
            GameConfig.convertText(3,
                  new StringBuffer().append("").append(score).toString().getBytes()),
            x, y, 8);

      // Draw the footer
      drawFooterLeft(g, 49);
   }

   /**
    * Draw the map with the selected location
    *
    * @param g
    */
   private static void drawLevelSelect(Graphics g)
   {
      drawBackground(g);

      // Draw the map background
      GameConfig.drawFrame(g, 33, 0, 6, 22);

      // lastKey -1 means no exit marker; any other value indexes LevelData.exitPoints.
      if (GameState.lastKey != -1)
      {
         GameConfig.drawFrame(g, 33, 1,
               LevelData.exitPoints[GameState.lastKey][0],
               LevelData.exitPoints[GameState.lastKey][1]);
      }

      // Flagged locations, which Select refuses, use frame 17 instead of frame 0. The location
      // name that follows is text 50-54 for locations 0-4, centred on y 22.
      if (GameState.isFlagSet(selectedSlot))
      {
         GameConfig.drawFrame(g, 33, 17,
               LevelData.spawnPoints[selectedSlot][0],
               LevelData.spawnPoints[selectedSlot][1]);
      }
      else
      {
         GameConfig.drawFrame(g, 33, 0,
               LevelData.spawnPoints[selectedSlot][0],
               LevelData.spawnPoints[selectedSlot][1]);
      }

      // Draw the location name
      GameConfig.drawTextId(g, 1, 50 + selectedSlot, 64,
            22 - (GameConfig.fontHeight(1) >> 1), 1);

      // Draw arrows
      if (GameScreen.canRepaint)
      {
         // The arrows are skipped while the in-game menu repaints the map beneath itself with
         // canRepaint turned off.
         GameConfig.drawSprite(g, 31, 6, 2, 158, 0, 36);
         GameConfig.drawSprite(g, 31, 7, 126, 158, 0, 40);
      }
   }

   private static void drawGrid(Graphics g)
   {
      // Banner with title text 0 from y 3, 21 px tall; the rectangles below draw the board frame
      // in gold and black.
      drawBanner(g, 0, 3, 21);

      GameCanvas.resetClip(g);

      g.setColor(0xeebb33);
      g.drawRect(17, 27, 94, 111);
      g.drawRect(18, 28, 92, 109);

      g.fillRect(20, 45, 89, 92);

      g.setColor(0x000000);
      g.drawRect(19, 28, 90, 110);
      g.drawRect(18, 29, 92, 108);
      g.drawRect(19, 44, 90, 0);
      g.drawRect(19, 52, 90, 0);
      g.drawRect(34, 28, 0, 15);
      g.drawRect(49, 28, 0, 15);
      g.drawRect(64, 28, 0, 15);
      g.drawRect(79, 28, 0, 15);
      g.drawRect(94, 28, 0, 15);

      g.setColor(0xeebb33);
      g.drawLine(55, 139, 111, 139);
      g.drawRect(17, 138, 38, 14);
      g.drawRect(18, 138, 36, 13);

      g.setColor(0x000000);
      g.drawRect(18, 138, 36, 12);
      g.drawRect(19, 138, 34, 13);
      g.drawLine(19, 138, 97, 138);
      g.drawLine(19, 137, 97, 137);

      // Draw the row of collected icons
      for (int j = 0; j <= 0; j++)
      {
         // Only cells 0-5 of the top row are drawn; the highlighted cell gets a white square with
         // a gold inset.
         for (int n = 0; n < 6; n++)
         {
            if (n == cursorIndex)
            {
               // Highlight the selected cell
               GameCanvas.resetClip(g);
               g.setColor(0xffffff);
               g.fillRect(20 + n * 15, 30, 14, 14);

               g.setColor(0xeebb33);
               g.fillRect(22 + n * 15, 32, 10, 10);
            }

            // Cells below keyCount show the collected icon from keyHistory; the highlighted cell
            // also shows caption keyHistory[n] + 2.
            if (n < GameState.keyCount)
            {
               // Draw icon
               GameConfig.drawSprite(g, 34, GameState.keyHistory[n],
                  19 + n * 15 + 8, 36, 0, 3);

               // Draw its caption
               if (n == cursorIndex)
               {
                  GameConfig.drawCaption(g, 3, GameState.keyHistory[n] + 2);
               }
            }
         }
      }

      // Draw the counter icon and value
      GameConfig.drawFrame(g, 34, 0, 20, 140);

      // Bonus count out of 5, right-aligned at x 50.
      GameConfig.drawText(g, 1,
            new StringBuffer().append(GameState.bonusCount).append("/5").toString(), 50, 140, 8);

      drawFooter(g, 32);
   }

   /**
    * Draw the in-game menu with the score
    *
    * @param g
    */
   private static void drawSoundMenu(Graphics g)
   {
      GameConfig.wrapText(3, ScriptEngine.objectiveText, 83, true);

      int ha = GameConfig.fontHeight(1);
      // The panel is 12 px taller than its rows, and x0 is its top, centred on the 160 px screen.
      // A font height of 12 with four items gives ht 60, top 50, and rows at 56, 68, 80 and 92.
      int ht = 12 + ha * currentItems.length;
      int wd = 101;
      int x0 = 160 - ht >> 1;
      int x1 = 6 + x0;
      int x2 = 14 + GameConfig.spriteWidth(31, 0);
      // x3 lifts the cursor frame by its extra height over a text row, so the frame and the text
      // share a bottom edge.
      int x3 = x1 - (GameConfig.spriteHeight(31, 0) - ha);

      // Redraw the screen underneath if needed
      if (GameConfig.redrawBackground)
      {
         // Under the map the menu repaints the map with footers off. Otherwise the game scene is
         // painted and flushed before the panel overlay. The flag is cleared first, since the
         // flush may paint this menu again.
         GameConfig.redrawBackground = false;
         if (onMap)
         {
            GameScreen.canRepaint = false;
            drawLevelSelect(g);
            GameScreen.canRepaint = true;
         }
         else
         {
            GameState.paint(g);
            GameScreen.instance.serviceRepaints();
         }
      }

      // Overlay a window
      GameConfig.drawPanelSized(g, 14, x0, wd, ht, 1, ht);

      // Draw the score and the menu title text
      GameConfig.drawScore(g, ScriptEngine.score);
      // Menu title 5 is centred half a row above the panel top.
      GameConfig.drawTextId(g, 0, 5, 64, x0 - (ha >> 1), 1);

      // Draw options
      for(int i = 0; i < currentItems.length; i++)
      {
         // Draw the cursor
         if (cursorIndex == i)
         {
            GameConfig.drawFrame(g, 31, 0, 14, x3 + ha * i);
         }

         // Item 74 reads as text 75 while sound is off.
         if (currentItems[i] == 74
               && !GameCanvas.soundOn)
         {
            GameConfig.drawTextId(g, 1, 75, x2, x1 + ha * i, 4);
         }
         else
         {
            GameConfig.drawTextId(g, 1,
                  currentItems[i], x2, x1 + ha * i, 4);
         }
      }

      // Draw the footer
      drawScroller(g, 32, 5);
   }

   /**
    * Draw the in-game menu
    *
    * @param g
    */
   private static void drawOptionsMenu(Graphics g)
   {
      int ha = GameConfig.fontHeight(1);
      int ht = 9 + ha * currentItems.length;
      int wd = 101;
      // Same layout as drawSoundMenu with 9 px of padding; three items at font height 12 give ht
      // 45 and top 57.
      int x0 = 160 - ht >> 1;
      int x1 = 6 + x0;
      int x2 = 14 + GameConfig.spriteWidth(31, 0);
      int x3 = x1 - (GameConfig.spriteHeight(31, 0) - ha);

      // Redraw the game underneath if needed
      if (GameConfig.redrawBackground)
      {
         GameConfig.redrawBackground = false;
         GameState.paint(g);
         GameScreen.instance.serviceRepaints();
      }

      // Overlay a window
      GameConfig.drawWindow(g, 14, x0, wd, ht, 1);

      // Draw the menu title text
      GameConfig.drawTextId(g, 0, 5, 64, x0 - (ha >> 1), 1);

      // Draw options
      for (int i = 0; i < currentItems.length; i++)
      {
         // Draw the cursor
         if (cursorIndex == i)
         {
            GameConfig.drawFrame(g, 31, 0, 14, x3 + ha * i);
         }

         if (currentItems[i] == 74 && !GameCanvas.soundOn)
            GameConfig.drawTextId(g, 1, 75, x2, x1 + ha * i, 4);
         else
            GameConfig.drawTextId(g, 1,
                  currentItems[i], x2, x1 + ha * i, 4);
      }

      // Draw the footer
      drawScroller(g, 32, 5);
   }

   //------------------------------------------------------------------------
   // State transitions
   //------------------------------------------------------------------------

   /**
    * Transition to the given screen index
    *
    * @param screen
    */
   public static final void openScreen(int screen)
   {
      gotoScreen(screen, 0, false);
   }

   /**
    * Transition to the given screen index with an initial cursor
    *
    * @param screen
    * @param param
    */
   public static final void openScreenAt(int screen, int param)
   {
      gotoScreen(screen, param, false);
   }

   /**
    * Switches to a screen and sets it up, then makes param the cursor. On the title and chapter
    * select, flag first reloads sprites through the load queue. The outgoing screen is remembered
    * in previousScreen only while GameScreen.currentState is 4 and the screen actually changes.
    * Entering from any other state clears it, so Back handlers fall back to the game state.
    */
   public static final void gotoScreen(int screen, int param, boolean flag)
   {
      // In state 4 the previous screen is remembered
      if (GameScreen.currentState == 4)
      {
         if (currentScreen != screen)
         {
            previousScreen = currentScreen;
            currentScreen = screen;
            GameScreen.forceRepaint();
         }
      }
      else
      {
         currentScreen = screen;
         previousScreen = -1;
         GameScreen.forceRepaint();
      }

      switch (screen)
      {
         // Set up title screen
         case 10:
            // With flag set, sprite loading restarts: image 32 is flagged, unloaded sprites and
            // task 72 are queued, and state 0 runs with state 4 queued to follow.
            if (flag)
            {
               GameScreen.initLoadQueue();
               GameScreen.resetSpriteFlags();

               GameConfig.imageFlags[32] = 1;
               GameScreen.queueUnloadedSprites();
               GameScreen.enqueueTask(72);

               GameScreen.setPendingState(0);
               GameScreen.queuedState = 4;
            }
            else
            {
               GameScreen.setPendingState(4);
            }

            if (GameConfig.extraMenuEnabled)
            {
               currentItems = new int[mainItems.length + 1];
               System.arraycopy(mainItems, 0, currentItems, 0, mainItems.length);
               currentItems[mainItems.length] = mainItems[mainItems.length - 1];
               currentItems[mainItems.length - 1] = 77;
            }
            else
            {
               currentItems = mainItems;
            }

            // Load the screen layout
            loadLevel(0, null);
            break;

         // Set up profile slots
         case 20:
            // Load the screen layout
            loadLevel(5, null);
            // Overrides the frame and flags bytes of hot spot 1 in the loaded layout, which make it
            // this screen's title text. loadLevel must run first or the arrays would be
            // replaced.
            hotspotData[0][1][1] = 11;
            hotspotData[0][1][2] = 2;

            // The window comes from layout item 7 of layer 0 and is split into three slot rows.
            baseY = spriteRects[0][7][1];
            spanHeight = spriteRects[0][7][3];
            // Rows are at least 23 px. A 60 px area gives 20, so rowHeight becomes 23 and rowStep
            // 60 / 23 = 2; a 90 px area keeps rowHeight 30 with rowStep 3.
            rowHeight = spanHeight / 3;

            // Make sure the item rows are at least 23 pixels high
            if (rowHeight < 23)
            {
               rowStep = spanHeight / 23;
               rowHeight = 23;
               animating = false;
            }
            else
            {
               rowStep = 3;
               animating = false;
            }

            // Trims spanHeight down to a multiple of rowStep; 61 with rowStep 2 becomes 60.
            spanHeight = spanHeight - (spanHeight % rowStep);

            // Cursor position
            cursorX = spriteRects[0][7][0] / 2;
            cursorY = baseY + 1 + GameConfig.fontHeight(1) + (param / 2) * rowHeight + (param % 2) * GameConfig.fontHeight(3) - 2;
            scratch = 0;

            // Info window
            boxLeft = cursorX + 15;
            // The cursor sits at half the area's x. The window starts 15 px right of the cursor
            // and is widened by cursorX - 15, so its right edge stays near the area's right edge.
            boxWidth = spriteRects[0][7][2] + cursorX - 15;

            GameScreen.setPendingState(4);
            break;

         // Set up Name Entry
         case 40:
            GameConfig.startTextInput(1, "".getBytes(), 7);
            break;

         // Set up code entry
         case 50:
            // Load the screen layout
            loadLevel(5, null);
            // Same layout record as the other menu pages, with a different title frame in hot spot
            // 1.
            hotspotData[0][1][1] = 17;
            hotspotData[0][1][2] = 2;

            // Fixed 82 x 50 window at 23,55, used as one 50 px row.
            boxLeft = 23;
            baseY = 55;
            boxWidth = 82;
            spanHeight = 50;
            rowHeight = spanHeight;
            rowStep = 1;
            animating = false;

            GameScreen.setPendingState(4);
            break;

         // Set up settings
         case 60:
            // Load the screen layout
            loadLevel(5, null);
            hotspotData[0][1][1] = 14;
            hotspotData[0][1][2] = 2;

            currentItems = menuItems;

            GameScreen.setPendingState(4);
            break;

         // Set up text page
         case 80:
            // Load the screen layout
            loadLevel(5, null);
            hotspotData[0][1][1] = 16;
            hotspotData[0][1][2] = 2;
            // Text is laid out 16 px narrower and shorter than layout item 7.
            GameConfig.layoutText(3, 78, 0, spriteRects[0][7][2] - 16, spriteRects[0][7][3] - 16);

            GameScreen.setPendingState(4);
            break;

         // Set up version page
         case 90:
         {
            // Load the screen layout
            loadLevel(5, null);
            hotspotData[0][1][1] = 15;
            hotspotData[0][1][2] = 2;

            // Version text followed by text 79
            byte[] versionText = GameConfig.convertText(3,
                  new StringBuffer().append(Entry.appName)
                        .append("\\Version: ")
                        .append(Entry.appVersion)
                        .append("\\ \\").toString().getBytes());
            // The page text is the version lines followed by text 79, laid out like the text page.
            byte[] pageText = new byte[versionText.length + GameConfig.texts[79].length];
            System.arraycopy(versionText, 0, pageText, 0, versionText.length);
            System.arraycopy(GameConfig.texts[79], 0, pageText, versionText.length,
                  GameConfig.texts[79].length);

            GameConfig.layoutTextBytes(3, pageText, 0, spriteRects[0][7][2] - 16, spriteRects[0][7][3] - 16);

            GameScreen.setPendingState(4);
            break;
         }

         // In-game menu
         case 100:
            // Screen 100 uses the three-item list; screen 101 uses the four-item list and also
            // asks for the game to be repainted beneath it.
            currentItems = soundMenuItems;

            GameScreen.setPendingState(4);
            break;

         // In-game menu with more items
         case 101:
            currentItems = optionItems;

            GameScreen.setPendingState(4);

            // Make sure the screen underneath is redrawn
            GameConfig.redrawBackground = true;
            break;

         // Map
         case 110:
            // Records that the in-game menu was opened from the map; chapter select also sets
            // onMap from the record.
            onMap = true;

            GameScreen.setPendingState(4);
            break;

         // Board
         case 120:
            GameScreen.setPendingState(4);
            break;

         // Set up Chapter Select
         case 160:
            // Load the screen layout
            loadLevel(5, null);
            hotspotData[0][1][1] = 12;
            hotspotData[0][1][2] = 2;

            baseY = spriteRects[0][7][1];
            spanHeight = spriteRects[0][7][3];
            // Four chapter rows of at least 20 px. A 96 px area gives 24 px rows with rowStep 4,
            // and offsetY = baseY + 2 centres each 20 px entry.
            rowHeight = spanHeight / 4;

            // Make sure the item rows are at least 20 pixels high
            if (rowHeight < 20)
            {
               rowStep = spanHeight / 20;
               rowHeight = 20;
               animating = false;
            }
            else
            {
               rowStep = 4;
               animating = false;
            }

            spanHeight = spanHeight - (spanHeight % rowStep);

            // Calculate the y-coordinate where we'll start drawing
            offsetY = baseY + (rowHeight - 20) / 2;

            // Cursor position
            cursorX = spriteRects[0][7][0] / 2;
            // Cursor on row param: rowHeight 24 and row 1 give baseY + 12 + 24 - 2 = baseY + 34.
            cursorY = baseY + (rowHeight / 2) + (param * rowHeight) - 2;
            scratch = 0;

            // Info window
            boxLeft = cursorX + 15;
            boxWidth = spriteRects[0][7][2] + cursorX - 15;

            // Read the chapter summaries of the profile
            loadChapterStats(GameScreen.profile);

            // Items 41-44 are both the chapter title texts and the ids that Select maps to slots
            // 0-3.
            currentItems = slotIcons;
            GameState.letterboxTarget = 0;
            GameState.letterboxHeight = 0;

            GameScreen.setPendingState(4);

            // Same sprite reload as the title screen. If no load tasks are pending, the queued
            // state 4 is entered at once.
            if (flag)
            {
               GameScreen.initLoadQueue();
               GameScreen.resetSpriteFlags();

               GameConfig.imageFlags[32] = 1;
               GameScreen.queueUnloadedSprites();
               GameScreen.enqueueTask(72);

               GameScreen.setPendingState(0);
               GameScreen.queuedState = 4;

               // Refresh data for the profile
               loadChapterStats(GameScreen.profile);

               if (GameScreen.taskCount <= 0)
               {
                  GameScreen.setPendingState(GameScreen.queuedState);
               }
            }
            break;

         // Set up Level Summary
         case 170:
            ScriptEngine.setMeter(100);
            ScriptEngine.setMeterLimit(100);

            // Load the screen layout
            loadLevel(4, null);

            // The window comes from layout item 9. spanHeight is trimmed to a multiple of 5 and
            // split into five rows; 63 px gives 60 and rows of 12.
            boxLeft = spriteRects[0][9][0];
            baseY = spriteRects[0][9][1];
            boxWidth = spriteRects[0][9][2];
            spanHeight = spriteRects[0][9][3];
            spanHeight = spanHeight - (spanHeight % 5);
            rowHeight = spanHeight / 5;
            counter = 0;
            phase = 0;
            // update moves the gauge from -42 to 8 in steps of 4.
            gauge = -42;

            GameScreen.setPendingState(4);
            GameScreen.playStateSound(4);
            GameState.letterboxTarget = 0;
            GameState.letterboxHeight = 0;
            // The game is saved as soon as the summary opens.
            GameState.saveGame();
            break;

         // Set up popup
         case 180:
            GameScreen.setPendingState(4);
            break;

         default:
            GameScreen.setPendingState(4);
            break;
      }

      // Set the cursor and mark for redraw
      cursorIndex = param;
      // Every screen ends here, so each call resets the cursor and requests a repaint, even when
      // the screen did not change.
      needsRedraw = true;
   }

   //------------------------------------------------------------------------
   // Level data loading
   //------------------------------------------------------------------------

   /**
    * Split raw data into level records
    */
   public static final void loadRecords(byte[] data)
   {
      // Data layout: a count byte, then for each record a big-endian 16-bit length followed by
      // that many bytes. The bytes 02 00 03 a b c 00 01 d give the records {a,b,c} and {d}.
      clearLevel();

      int pos = 0;

      // A short or malformed buffer stops at the failing record; earlier records stay and later
      // ones remain null.
      try
      {
         int recordCount = data[pos++] & 0xFF;
         records = new byte[recordCount][];

         for (int i = 0; i < recordCount; i++)
         {
            // Record length is 16 bits
            int recordLength = (data[pos++] & 0xFF) << 8
                  | data[pos++] & 0xFF;
            records[i] = new byte[recordLength];

            System.arraycopy(data, pos, records[i], 0, recordLength);

            pos += recordLength;
         }
      }
      catch (Exception ex)
      {
      }
   }

   /**
    * Load a specific level record
    *
    * @param level
    * @param filter not applied; all entries are read
    */
   public static final void loadLevel(
         int level, byte[] filter)
   {
      // Clears the previous layout, resets the clip to the whole screen, and parses record level
      // in two passes. The first pass counts layers (type 0) and hot spot lists (type 1) and notes
      // where each entry's data begins; the second pass fills the arrays.
      clearLevel();

      clipRect[0] = 0;
      clipRect[1] = 0;
      clipRect[2] = 128;
      clipRect[3] = 160;

      // The first byte of a layout record is its entry count.
      int recordCount = records[level][0] & 0xFF;
      byte[] selection = null;

      // Walk all entries, counting layers of each type
      try
      {
      int pos = 1;
      byte zeros = 0;  // Layer count
      byte ones = 0; // Hot spot layer count

      boolean filterValid = selection != null && selection.length <= recordCount;
      boolean tagStart = false;

      recordTypes = filterValid ?
         new byte[selection.length] :  new byte[recordCount];
      recordOffsets = new int[recordTypes.length];

      int t = 0;  // Index of the next stored entry
      for (int n = 0; n < recordCount; n++)
      {
         byte recordType = records[level][pos++];

         if (!filterValid || (filterValid
               && (selection[t] & 0xFF) == n))
         {
            recordTypes[t] = recordType;
            recordOffsets[t++] = pos;  // Data
            tagStart = true;
         }

         // Skip over the entry
         if (recordType == 0)
         {
            if (tagStart) zeros++;

            // Layer body: an item count L, then L attrs, L size and L param bytes, then a length
            // byte and data per item. L = 2 with lengths 3 and 0 spans 1 + 6 + (1 + 3) + (1 + 0) =
            // 12 bytes.
            int layerCount = records[level][pos++] & 0xFF;

            if (layerCount > 0)
            {
               // Three bytes per item
               pos = pos + (layerCount << 1) + layerCount;

               for (int j = 0; j < layerCount; j++)
               {
                  int extraCount = records[level][pos++] & 0xFF;

                  // Variable item data
                  pos = pos + extraCount;
               }
            }
         }
         else if (recordType == 1)
         {
            if (tagStart) ones++;

            // Nine bytes per hot spot
            int hotCount = records[level][pos++] & 0xFF;
            // Hot spot body: a count H, then 9 bytes each; H = 2 spans 1 + 18 bytes.
            pos = pos + (hotCount << 3) + hotCount;
         }

         tagStart = false;

         if (filterValid && (t == selection.length))
            break;
      }

      // Arrays are allocated only for the kinds present; a missing kind keeps the null left by
      // clearLevel.
      if (zeros > 0)
      {
         layerAttrs = new byte[zeros][];
         layerTiles = new byte[zeros][];
         layerParams = new byte[zeros][];
         layerExtra = new byte[zeros][][];
         spriteRects = new short[zeros][][];
         layerDirty = new boolean[zeros][];
      }

      if (ones > 0)
      {
         hotspotRects = new short[ones][][];
         hotspotData = new byte[ones][][];
      }
      }
      catch (Exception ex)
      {
      }

      byte zCount = 0;
      byte oCount = 0;

      // Parse and store the layer and hot spot data
      for (int n = 0; n < recordTypes.length; n++)
      {
         if (recordTypes[n] == 0)
         {
            byte[] data = records[level];
            int offset = recordOffsets[n];
            // Layers are numbered in the order they appear, the same order drawLayers follows when
            // it walks recordTypes.
            byte k = zCount++;
            int pos = offset;

            try
            {
            // Item count
            int layerCount = data[pos++] & 0xFF;
            if (layerCount > 0)
            {
               // Build the slots for the current layer
               layerAttrs[k] = new byte[layerCount];
               layerTiles[k] = new byte[layerCount];
               layerParams[k] = new byte[layerCount];
               layerExtra[k] = new byte[layerCount][];
               layerDirty[k] = new boolean[layerCount];

               spriteRects[k] = new short[layerCount][4];
               // walkRects is sized for this layer and shared with layoutSprites during the walk.
               walkRects = new short[layerCount][4];

               // Mark all as dirty initially
               for (int j = 0; j < layerDirty[k].length; j++)
               {
                  layerDirty[k][j] = true;
               }

               System.arraycopy(data, pos, layerAttrs[k], 0, layerCount);
               pos += layerCount;

               System.arraycopy(data, pos, layerTiles[k], 0, layerCount);
               pos += layerCount;

               System.arraycopy(data, pos, layerParams[k], 0, layerCount);
               pos += layerCount;

               for (int j = 0; j < layerCount; j++)
               {
                  // Get length for each item
                  int extraLength = data[pos++] & 0xFF;

                  if (extraLength > 0)
                  {
                     layerExtra[k][j] = new byte[extraLength];
                     System.arraycopy(data, pos, layerExtra[k][j], 0, extraLength);
                     pos += extraLength;
                  }
               }

               // Lay out the items inside the screen
               walkIndex = 0;
               // The whole screen is the root area, and the walk starts at item 0.
               layoutSprites(new short[] { 0, 0, 128, 160 }, k);

               // Items with children keep the rectangle saved before the children were laid out
               for (int j = 0; j < spriteRects[k].length; j++)
               {
                  // layoutSprites shrinks a parent's rectangle in place as its children take
                  // strips from it, so the copy saved before the children ran is restored here.
                  if (walkRects[j][0] != 0
                        || walkRects[j][1] != 0
                        || walkRects[j][2] != 0
                        || walkRects[j][3] != 0)
                     spriteRects[k][j] = walkRects[j];
               }

               walkRects = null;

               // Lay out text items for their rectangles
               for (int j = 0; j < layerAttrs[k].length; j++)
               {
                  // Text block items (kind 7) have their text laid out once here, to the item
                  // width minus 4, using the font and text id in their extra bytes.
                  if ((layerAttrs[k][j] & 31) == 7)
                  {
                     GameConfig.layoutText(
                        layerExtra[k][j][0],
                        layerExtra[k][j][1]
                              & 0xFF,
                        0,
                        spriteRects[k][j][2] - 4,
                        spriteRects[k][j][3]);
                  }
               }
            }
            }
            catch (Exception ex)
            {
            }
         }
         else if (recordTypes[n] == 1)
         {
            byte[] data = records[level];
            int offset = recordOffsets[n];
            byte k = oCount++;
            int pos = offset;

            try
            {
            // Hot spot count
            int layerCount = data[pos++] & 0xFF;
            if (layerCount > 0)
            {
               // Build the slots for the current layer
               hotspotRects[k] = new short[layerCount][2];
               hotspotData[k] = new byte[layerCount][5];

               for (int j = 0; j < layerCount; j++)
               {
                  // X- and Y-coordinates of hot spot
                  hotspotRects[k][j][0] =
                        (short)((data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF);
                  hotspotRects[k][j][1] =
                        (short)((data[pos++] & 0xFF) << 8 | data[pos++] & 0xFF);

                  for (int m = 0; m < 5; m++)
                  {
                     hotspotData[k][j][m] = data[pos++];
                  }

                  // Coordinates are either percentages of the screen
                  // or offsets from an anchor point
                  if (((hotspotData[k][j][2] & 255) >> 2 & 1) == 0)
                  {
                     // Flags bit 2 clear means the coordinates are percentages of the screen:
                     // 50,25 become x 64 and y 40.
                     hotspotRects[k][j][0] =
                           (short)((hotspotRects[k][j][0] << 7) / 100);
                     hotspotRects[k][j][1] =
                           (short)(hotspotRects[k][j][1] * 160 / 100);
                  }
                  else
                  {
                     // Bit 2 set means the coordinates are offsets from an anchor picked by dir on
                     // a 3 x 3 grid, read row by row: column dir % 3 and row dir / 3. Dir 5,
                     // middle-right, adds 128 and 80.
                     byte dir = hotspotData[k][j][3];
                     // Right
                     if (dir == 2 || dir == 5 || dir == 8)
                     {
                        hotspotRects[k][j][0] += 128;
                     }
                     // Center
                     else if (dir == 4 || dir == 1 || dir == 7)
                     {
                        hotspotRects[k][j][0] += 64;
                     }

                     // Bottom
                     if (dir == 7 || dir == 6 || dir == 8)
                     {
                        hotspotRects[k][j][1] += 160;
                     }
                     // Center
                     else if (dir == 3 || dir == 5 || dir == 4)
                     {
                        hotspotRects[k][j][1] += 80;
                     }
                  }
               }
            }
            }
            catch (Exception ex)
            {
            }
         }
      }

      // No need for this
      recordOffsets = null;
   }

   /**
    * Walk through items recursively and compute
    *    their display rectangles
    *
    * @param rects remaining area of the parent
    * @param type
    */
   private static final void layoutSprites(short[] rects, int type)
   {
      try
      {
      // For each item, param bits 0-2 give the method and the bits above give the child count; the
      // size comes from the tile byte, and bit 5 of attrs makes it a percentage.
      byte method = (byte)(layerParams[type][walkIndex] & 7);
      int symbolCount = layerParams[type][walkIndex] >> 3 & 255;
      short numberSize = (short)(layerTiles[type][walkIndex] & 0xFF);
      boolean isPercentage = (layerAttrs[type][walkIndex] >> 5 & 1) == 1;

      // Copy the values passed and calculate the item's bounds
      short[] rect = { rects[0], rects[1], rects[2], rects[3] };

      if (isPercentage)
      {
         // Percent sizes use the parent's remaining height for top and bottom strips and its width
         // for side strips; 25 of a 160 px height gives 40.
         if (method == 0 || method == 1)
         {
            // Apply height to number size
            numberSize = (short)(numberSize * rects[3] / 100);
         }
         else if (method == 3 || method == 4)
         {
            // Apply width to number size
            numberSize = (short)(numberSize * rects[2] / 100);
         }
      }

      switch (method)
      {
         // Top strip, numberSize=height
         case 0:
            // Parent 0,0,128,160 with size 20 gives the item 0,0,128,20 and leaves the parent
            // 0,20,128,140 for the next sibling.
            rect[3] = numberSize;
            rects[1] = (short)
                  (
                     rects[1] + numberSize
                  );
            rects[3] = (short)
                  (
                     rects[3] - numberSize
                  );
            break;

         // Bottom strip, numberSize=height
         case 1:
            // The item takes the bottom rows, and the parent keeps its top but loses that height.
            rect[1] = (short)
                  (rects[1]
                        + rects[3]
                        - numberSize
                        );
            rect[3] = numberSize;
            rects[3] = (short)
                  (rects[3] - numberSize);
            break;

         // Takes all of the remaining area
         case 2:
            // The item keeps the full remaining area and the parent is left empty, so later
            // siblings get zero size.
            rects[2] = rects[3] = 0;
            break;

         // Left strip, numberSize=width
         case 3:
            rect[2] = numberSize;
            rects[0] = (short)(rects[0] + numberSize);
            rects[2] = (short)(rects[2] - numberSize);
            break;

         // Right strip, numberSize=width
         case 4:
            rect[0] = (short)(rects[0]
                  + rects[2]
                  - numberSize
                  );
            rect[2] = numberSize;
            rects[2] = (short)(rects[2] - numberSize);
            break;
      }

      spriteRects[type][walkIndex] = rect;

      // Lay out the children inside this item
      if (symbolCount > 0)
      {
         // index keeps this item's slot, because the child calls advance walkIndex past its whole
         // subtree.
         int index = walkIndex;

         walkRects[index] = new short[]
                            {
               spriteRects[type][index][0],
               spriteRects[type][index][1],
               spriteRects[type][index][2],
               spriteRects[type][index][3]
                            };

         // Children are laid out inside this item's own rectangle, which they shrink in place.
         // Each call advances walkIndex first, so children follow their parent in pre-order.
         for (int n = 0; n < symbolCount; n++)
         {
            walkIndex++;
            layoutSprites(spriteRects[type][index], type);
         }
      }
      }
      catch (Exception ex)
      {
      }
   }

   /**
    * Mark layers that should be redrawn on the screen
    *
    * @param redrawType redraw group in attrs bits 6-7, -1 for all
    */
   public static final void markDirty(int redrawType)
   {
      if (layerAttrs == null) return;

      // Group 3 is never marked, since drawLayers keeps it dirty anyway; -1 marks every item.
      if (redrawType != 3)
      {
         for (int n = 0; n < layerAttrs.length; n++)
         {
            for (int i = 0; i < layerAttrs[n].length; i++)
            {
               if (redrawType == -1
                     || (layerAttrs[n][i] >> 6 & 3)
                     == redrawType)
               {
                  layerDirty[n][i] = true;
               }
            }
         }
      }
   }

   public static final void drawLayers(Graphics g)
   {
      // Layers and hot spot lists are drawn in file order; i and j count them so each entry pairs
      // with the arrays loadLevel built in the same order.
      if (recordTypes == null) return;

      byte i = 0;
      byte j = 0;

      for (int n = 0; n < recordTypes.length; n++)
      {
         if (recordTypes[n] == 0)
         {
            byte id = i++;
            int k = spriteRects == null ? 0 :  id;
            if (spriteRects == null
                  || spriteRects[k] == null) continue;

            for (int m = 0; m < spriteRects[k].length; m++)
            {
               // Ignore items that aren't drawn
               int attrs = layerAttrs[k][m] & 31;
               if (attrs == 0) continue;

               byte[] extra = layerExtra[k][m];
               int x0 = spriteRects[k][m][0];
               int y0 = spriteRects[k][m][1];
               int x1 = x0 + spriteRects[k][m][2];
               int y1 = y0 + spriteRects[k][m][3];

               // Only draw it if it's marked dirty and on the screen
               if (!layerDirty[k][m]
                     || !GameConfig.intersects(x0, y0, x1, y1, clipRect[0],
                     clipRect[1], clipRect[2], clipRect[3]))
                  continue;

               // Clip the item to the visible area
               if (x0 < clipRect[0]) x0 = clipRect[0];
               if (y0 < clipRect[1]) y0 = clipRect[1];
               if (x1 > clipRect[2]) x1 = clipRect[2];
               if (y1 > clipRect[3]) y1 = clipRect[3];

               // Color rectangle
               if (attrs == 1)
               {
                  GameCanvas.resetClip(g);

                  // Extra bytes 0-2 are red, green and blue.
                  g.setColor(
                        extra[0] & 0xFF,
                        extra[1] & 0xFF,
                        extra[2] & 0xFF );

                  g.fillRect(x0, y0, x1 - x0, y1 - y0);
               }
               // Centered text
               else if (attrs == 6)
               {
                  // Centred in the item across and, using the font height, down, with anchor 3;
                  // extra byte 0 is the font and byte 1 the text id.
                  GameConfig.drawTextClipped(
                        g,
                        extra[0],
                        extra[1] & 0xFF,
                        spriteRects[k][m][0]
                              + (spriteRects[k][m][2] >> 1),
                        spriteRects[k][m][1]
                              + ((spriteRects[k][m][3]
                              - GameConfig.fontHeight(extra[0])) >> 1),
                        3,
                        x0, y0, x1, y1);
               }
               // Text block
               else if (attrs == 7)
               {
                  // Text block centred on the item's top edge and clipped to the item.
                  GameConfig.drawTextBlock(
                        g,
                        spriteRects[k][m][0]
                              + (spriteRects[k][m][2] >> 1),
                        spriteRects[k][m][1],
                        3,
                        x0, y0, x1, y1);
               }
               // Sprite tiles, only with sprite, frame and flags present
               else if (extra != null && extra.length > 2)
               {
                  int sprId = extra[0] & 0xFF;
                  int frameId = extra[1] & 0xFF;
                  // Sprite data has six bytes per frame, with width and height at bytes 4 and 5;
                  // frame 3 reads bytes 22 and 23.
                  int frameOff = (frameId << 1) + (frameId << 2);
                  int scaleX = GameConfig.spriteData[sprId][frameOff + 4] & 0xFF;
                  int scaleY = GameConfig.spriteData[sprId][frameOff + 5] & 0xFF;

                  int xPos = 0;
                  int yPos = 0;
                  int pos = 0;
                  int flip = 0;

                  switch (attrs)
                  {
                     // Single sprite
                     case 2:
                        xPos = spriteRects[k][m][0];
                        yPos = spriteRects[k][m][1];

                        // Change position based on alignment
                        pos = extra[2] & 0xFF;
                        // Bits 2 and up of the flags byte pick one of nine alignments in reading
                        // order; 0, top-left, leaves the position as is. The full byte is also
                        // passed to the draw call.
                        pos = pos >> 2;

                        switch (pos)
                        {
                           case 1:  // Top-center
                              xPos += spriteRects[k][m][2] - scaleX >> 1;
                              break;

                           case 2:  // Top-right
                              xPos += spriteRects[k][m][2] - scaleX;
                              break;

                           case 3:  // Middle-left
                              yPos += spriteRects[k][m][3] - scaleY >> 1;
                              break;

                           case 4:  // Center
                              xPos += spriteRects[k][m][2] - scaleX >> 1;
                              yPos += spriteRects[k][m][3] - scaleY >> 1;
                              break;

                           case 5:  // Middle-right
                              xPos += spriteRects[k][m][2] - scaleX;
                              yPos += spriteRects[k][m][3] - scaleY >> 1;
                              break;

                           case 6:  // Bottom-left
                              yPos += spriteRects[k][m][3] - scaleY;
                              break;

                           case 7:  // Bottom-center
                              xPos += spriteRects[k][m][2] - scaleX >> 1;
                              yPos += spriteRects[k][m][3] - scaleY;
                              break;

                           case 8:  // Bottom-right
                              xPos += spriteRects[k][m][2] - scaleX;
                              yPos += spriteRects[k][m][3] - scaleY;
                              break;
                        }

                        GameConfig.drawTileClipped(
                              g,
                              sprId, frameId,
                              xPos,
                              yPos,
                              x0, y0, x1, y1,
                              extra[2], 20);
                        break;

                     // Horizontally repeating sprite
                     case 3:
                     case 9:
                        xPos = spriteRects[k][m][0];
                        flip = 0;

                        // Tiles step by the frame width until they pass the item's right edge.
                        // Kind 9 XORs the flags with 1 on every other tile, so flags 0 give 0, 1,
                        // 0, 1.
                        while (xPos < spriteRects[k][m][0]
                              + spriteRects[k][m][2])
                        {
                           GameConfig.drawTileClipped(
                                 g,
                                 sprId, frameId,
                                 xPos,
                                 spriteRects[k][m][1],
                                 x0, y0, x1, y1,
                                 attrs == 9 ?  (extra[2] ^ flip) : extra[2], 20);

                           xPos += scaleX;
                           flip ^= 1;
                        }
                        break;

                     // Vertically repeating sprite
                     case 4:
                     case 10:
                        yPos = spriteRects[k][m][1];
                        flip = 0;

                        while (yPos < spriteRects[k][m][1]
                              + spriteRects[k][m][3])
                        {
                           GameConfig.drawTileClipped(
                                 g,
                                 sprId, frameId,
                                 spriteRects[k][m][0],
                                 yPos,
                                 x0, y0, x1, y1,
                                 attrs == 10 ?  (extra[2] ^ flip) : extra[2], 20);

                           yPos += scaleY;
                           flip ^= 1;
                        }
                        break;

                     // Sprite repeating in both directions
                     case 5:
                     case 11:
                        flip = 0;

                        // Columns step by width and rows by height; for kind 11 the XOR bit
                        // toggles per column, so every tile in a column shares it.
                        for (xPos = spriteRects[k][m][0];
                              xPos < spriteRects[k][m][0]
                                 + spriteRects[k][m][2]; )
                        {
                           for (yPos = spriteRects[k][m][1];
                                 yPos < spriteRects[k][m][1]
                                    + spriteRects[k][m][3]; )
                           {
                              GameConfig.drawTileClipped(
                                    g,
                                    sprId, frameId,
                                    xPos,
                                    yPos,
                                    x0, y0, x1, y1,
                                    attrs == 11 ?  (extra[2] ^ flip) : extra[2], 20);

                              yPos += scaleY;
                           }

                           xPos += scaleX;
                           flip ^= 1;
                        }
                        break;
                  }
               }

               // Only redraw group 3 stays dirty
               layerDirty[k][m] = ((layerAttrs[k][m] >> 6 & 3) >= 3);
            }
         }
         else if (recordTypes[n] == 1) // Hot spots
         {
            // Hot spots have no dirty flags and are drawn every time drawLayers runs.
            byte id = j++;
            int k = id;
            if (hotspotData == null
                  || hotspotData[k] == null) continue;

            for (int m = 0; m < hotspotData[k].length; m++)
            {
               // Ignore hot spots that aren't drawn
               int attrs = hotspotData[k][m][2] & 3;
               if (attrs == 3) continue;

               byte sprId = hotspotData[k][m][0];
               int frameId = hotspotData[k][m][1] & 0xFF;

                  switch (attrs)
                  {
                     // Sprite anchored by direction
                     case 0:
                     {
                        // Anchor bits match the Graphics constants: LEFT 4, HCENTER 1 and RIGHT 8
                        // across, TOP 16, VCENTER 2 and BOTTOM 32 down, picked by the dir column
                        // and row. Dir 5 gives 8 | 2 = 10.
                        int off = 4;
                        byte dir = hotspotData[k][m][3];

                        // Right
                        if (dir == 2 || dir == 5 || dir == 8)
                        {
                           off = 8;
                        }
                        // Center
                        else if (dir == 4 || dir == 1 || dir == 7)
                        {
                           off = 1;
                        }

                        // Bottom
                        if (dir == 7 || dir == 6 || dir == 8)
                        {
                           off |= 32;
                        }
                        // Center
                        else if (dir == 3 || dir == 5 || dir == 4)
                        {
                           off |= 2;
                        }
                        else
                        {
                           off |= 16;
                        }

                        GameConfig.drawSprite(
                              g,
                              sprId, frameId,
                              hotspotRects[k][m][0], hotspotRects[k][m][1],
                              hotspotData[k][m][4], off);
                        break;
                     }

                     // Sprite at the hot spot
                     case 1:
                        GameConfig.drawFrame(
                              g,
                              sprId, frameId,
                              hotspotRects[k][m][0], hotspotRects[k][m][1]);
                        break;

                     // Text anchored by direction
                     case 2:
                     {
                        // Text gets only a horizontal anchor; vertical alignment moves y up by the
                        // whole or half font height. Byte 0 is the font id and byte 1 the text id.
                        byte dir = hotspotData[k][m][3];
                        int anchor = 8;
                        int y = hotspotRects[k][m][1];

                        // Left
                        if (dir == 0 || dir == 3 || dir == 6)
                        {
                           anchor = 4;
                        }
                        // Center
                        else if (dir == 1 || dir == 4 || dir == 7)
                        {
                           anchor = 1;
                        }

                        // Bottom
                        if (dir == 6 || dir == 7 || dir == 8)
                        {
                           y = y - GameConfig.fontHeight(sprId);
                        }
                        // Center
                        else if (dir == 3 || dir == 4 || dir == 5)
                        {
                           y = y - (GameConfig.fontHeight(sprId) >> 1);
                        }

                        GameConfig.drawTextClipped(
                              g,
                              sprId, frameId,
                              hotspotRects[k][m][0],
                              y,
                              (byte)anchor,
                              clipRect[0], clipRect[1], 
                              clipRect[2], clipRect[3]);

                        break;
                     }
                  }
            }
         }
      }
   }

   //------------------------------------------------------------------------
   // Level data cleanup
   //------------------------------------------------------------------------

   private static void clearLevel()
   {
      // Free these immediately
      // Run gc to have it out sooner
      layerAttrs = null;
      layerTiles = null;
      layerParams = null;
      layerExtra = null;
      spriteRects = null;
      hotspotRects = null;
      hotspotData = null;
      layerDirty = null;

      // records is kept, so loadLevel can parse another layout without reloading the data.
      recordTypes = null;

      System.gc();
   }

   //------------------------------------------------------------------------
   // Chapter data loading
   //------------------------------------------------------------------------

   /**
    * Load the chapter summaries of a profile
    *
    * @param profile
    */
   private static void loadChapterStats(int profile)
   {
      // Reads the four summary fields of each of the profile's four chapter records.
      for (int slot = 0; slot < 4; slot++)
      {
         byte[] data;

         // Profile 0, chapter 3 reads the key JTS_p_0_c_3.
         if ((data = GameConfig.loadRecord("JTS_p_" + profile + "_c_" + slot)) != null)
         {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);

            try
            {
               try
               {
                  // Only the first fields of each chapter record are read: two shorts, a byte, and
                  // then the completion percentage. This is the same layout the full load reads
                  // first. Missing records read as zeros.
                  chapterStats[slot][0] = dis.readShort();
                  chapterStats[slot][1] = dis.readShort();
                  chapterStats[slot][2] = dis.readByte();
                  chapterStats[slot][3] = dis.readShort();
               }
               finally
               {
                  dis.close();
                  bais.close();
               }
            }
            catch (Exception ex)
            {
               new StringBuffer()
                     .append("Couldn't properly load chapter data: ")
                     .append(ex.toString())
                     .toString();
               ex.printStackTrace();
            }
         }
         else
         {
            // A missing record leaves all four fields at 0, which chapter select treats as not
            // started.
            chapterStats[slot] = new short[4];
            new StringBuffer()
                  .append("Chapters profile -- couldn't find record: ")
                  .append("JTS_P_").append(profile)
                  .append("_C_").append(slot)
                  .toString();
         }
      }
   }

   /**
    * Returns true only when the first five letters are equal; both arrays need at least five
    * characters.
    */
   private static boolean matchName(char[] letters, char[] target)
   {
      for (int i = 0; i < 5; i++)
      {
         if (letters[i] != target[i])
         {
            return false;
         }
      }

      return true;
   }
}
