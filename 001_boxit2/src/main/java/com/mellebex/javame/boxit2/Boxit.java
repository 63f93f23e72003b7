/*
 * Runs a tile-based crate-pushing game on MIDP. tick advances a state machine keyed by gameState
 * and pendingState, with statePhase and levelPhase as sub-steps; paintGame draws whichever screen
 * pendingState selects; handleMenuChoice acts on overlayArg once an overlay fade has finished.
 * loadLevel unpacks a level map into the shared static tiles, crates and goals arrays, which
 * handleMove, updateGoalStates, allCratesOnGoals and drawGame read during play, and
 * computeRoundScore turns the map's move and time limits into points. Text screens are built in
 * two steps: layoutText sizes the line buffers across a set of pages, then paginateText wraps one
 * page into them through wrapText, so layoutText must run first.
 */
package com.mellebex.javame.boxit2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Boxit extends BoxItMidlet {
   /**
    * Scratch width of the banner text that drawGame measures before framing it.
    */
   static int textWidth;
   /**
    * Scratch coordinates shared by drawGame and drawScoreScreen. buildTileImages also reads them
    * as the drawing origin for every baked tile, so their values at that moment shift where each
    * tile lands.
    */
   static int drawX;
   static int drawY;
   /**
    * Sub-state of play while pendingState is 5: -1 is a 250 ms settle, 0 the 1.5 s opening banner,
    * 1 live play, 2 time ran out and 3 the level was solved. drawGame picks its banner text from
    * the same value.
    */
   static int levelPhase;

   /**
    * The single player figure; most of its state is read through static Avatar calls such as
    * getGridX and getMoveCount.
    */
   static Avatar player = new Avatar();
   /**
    * Fifteen crate slots, created once in the constructor and reused by every loadLevel. Only the
    * first crateCount entries are live, so a map may hold at most 15 crates.
    */
   static Walker[] crates = new Walker[15];
   /**
    * Level map, one byte per cell in row-major order, read by tileAt as y * levelWidth + x. Its
    * 256 entries bound width × height, for example 16 × 16 or 20 × 12.
    */
   static byte[] tiles = new byte[16 * 16];
   /**
    * Positions in tiles of every cell holding tile value 15 or 16, one byte each. That fits
    * because tiles has 256 entries, and drawGame reads each one back unsigned with & 255.
    */
   public byte[] targetTileIndices;
   /**
    * Goal cells collected by loadLevel in row-major order. updateGoalStates and canPlaceAt scan
    * only the first crateCount entries, so goals beyond that count are ignored.
    */
   static GridPoint[] goals = new GridPoint[15];
   /**
    * Set to timeLimit on load and counted down once per second of play.
    */
   static int secondsLeft;
   /**
    * Level time in seconds from the map. computeRoundScore uses it as the denominator of the share
    * of time left.
    */
   static int timeLimit;
   /**
    * Move thresholds from the map. The tier checks in tick, computeRoundScore and drawScoreScreen
    * run three-star first, then two-star, then one-star, and the first threshold met decides the
    * tier.
    */
   static int oneStarMoves;
   static int twoStarMoves;
   static int threeStarMoves;
   /**
    * Number of live entries in crates. It also bounds the goal scans.
    */
   static int crateCount;

   /**
    * Map size in cells, set by loadLevel; tileAt and drawGame use levelWidth as the row stride.
    */
   public static int levelWidth;
   public static int levelHeight;

   /**
    * The four fields below are written by computeRoundScore and shown on the score screen;
    * bonusTotal keeps the value returned during the score phase.
    */
   public int roundScore;
   public int timeBonus;
   public int moveBonus;
   public int bonusTotal;

   /**
    * Pixel position of the map's top-left corner on screen. When a level scrolls these are 0 or
    * negative, and drawGame derives its first visible row and column from their absolute values.
    */
   public static int offsetX;
   public static int offsetY;

   /**
    * True once the current stepCount's map has been read. It stops the loading branch in tick and
    * advanceLevel from reading the same map twice.
    */
   static boolean levelLoaded;

   /**
    * Whole 38 px cells that fit on screen, computed in initLevelView.
    */
   public static int viewColumns;
   public static int viewRows;
   /**
    * Set to a third of viewRows and viewColumns in initLevelView.
    */
   public static int halfViewRows;
   public static int halfViewColumns;
   /**
    * Chosen by loadLevel: true when the map is larger than the screen on that axis, false when it
    * is centred instead.
    */
   public static boolean canScrollX;
   public static boolean canScrollY;

   /**
    * Chooses between the two background fills in drawLoadingScreen and between a plain fill and
    * image 6 in drawMenu. It stays true until gameState 3 clears it.
    */
   public static boolean titleScreen;
   /**
    * Drives the hint cell. handleMove refuses to step or push into hintX, hintY, and drawGame
    * draws its current frame there.
    */
   static HintSolver hintSolver = null;
   /**
    * True while a new hint may be started. tick clears it when a hint is placed and sets it again
    * 5 s later.
    */
   boolean canHint;
   public static boolean movedAside;
   /**
    * hintStartTime marks the start of the 10 s wait before a hint; hintShownTime marks when the
    * current hint appeared.
    */
   static long hintStartTime;
   static long hintShownTime;

   /**
    * Stays null until buildTileImages fills it, which initLevelView does only once.
    */
   private static Image[] bakedTiles = null;

   /**
    * Set when tick forces a one-tick step to move the player off a chosen hint cell.
    */
   boolean forcedStep;
   /**
    * True when the push just started will leave every crate on a goal, as reported by canPlaceAt.
    */
   boolean finalPush;
   /**
    * Counts ticks up to 5 to pace the blinkOn toggle.
    */
   private static int frameCounter;

   /**
    * Direction read from the keys each play tick: 1 steps toward x − 1, 2 toward x + 1, 8 toward y
    * − 1, 4 toward y + 1 and 0 means none, as handleMove reads them.
    */
   private byte heldDirection;
   /**
    * 1 while the key mask 1040 is pressed or held; handleMove then runs its queued-move branch
    * instead of a fresh step.
    */
   private byte actionPressed;
   /**
    * Graphics anchor kept by showInfoPage and handed to paintTextPage when pendingState is 13.
    */
   private int pageAnchor;

   /**
    * Starts on the title screen with hints enabled, and fills every crate and goal slot so that
    * loadLevel can reuse them without allocating.
    */
   public Boxit() {
      titleScreen = true;
      movedAside = false;
      hintSolver = new HintSolver();
      canHint = true;
      showTutorial = false;
      forcedStep = false;
      finalPush = false;
      frameCounter = 0;

      // crates and goals both have 15 entries, so one loop fills both.
      for(int i = 0; i < crates.length; ++i) {
         crates[i] = new Walker();
         goals[i] = new GridPoint();
      }
   }

   /**
    * Bakes 31 tiles of 38 × 38 px from spriteInfo, one long per tile in 8-bit fields. Bits 0–7
    * hold the image index, 8–15 and 16–23 draw offsets, 24–31 and 32–39 clip width and height,
    * 40–47 and 48–55 anchor x and y. Example: 0x2626000003 gives image 3, no offsets, a 38 × 38
    * clip at anchor 0, 0.
    */
   public static void buildTileImages() {
      bakedTiles = new Image[31];

      for(int i = 0; i < bakedTiles.length; ++i) {
         bakedTiles[i] = Image.createImage(38, 38);
         Graphics g = bakedTiles[i].getGraphics();
         int imageIndex = (int)(GameData.spriteInfo[i] & 255L);
         int dx = (int)(GameData.spriteInfo[i] >> 8 & 255L);
         int dy = (int)(GameData.spriteInfo[i] >> 16 & 255L);
         int clipW = (int)(GameData.spriteInfo[i] >> 24 & 255L);
         int clipH = (int)(GameData.spriteInfo[i] >> 32 & 255L);
         int anchorX = (int)(GameData.spriteInfo[i] >> 40 & 255L);
         int anchorY = (int)(GameData.spriteInfo[i] >> 48 & 255L);
         // clipRect returns a boolean that gates the draw. The sheet is drawn shifted left and up
         // by dx and dy, so the 38 × 38 clip window shows the part of the sheet that starts dx, dy
         // into it.
         if(imageIndex >= 0 && clipRect(g, drawX - anchorX, drawY - anchorY, clipW, clipH)) {
            g.drawImage(tileImages[imageIndex], drawX - dx - anchorX, drawY - dy - anchorY,
                  20);
         }
      }

      // Slot 27 is loaded by initLevelView just before this call, and it is released once its
      // tiles have been copied into bakedTiles.
      unloadImage(27);
   }

   /**
    * Prepares the play view: bakes the tiles once, loads three font sheets, sizes the view grid
    * from the screen and allocates the overlay pixel buffer.
    */
   public final void initLevelView() {
      loadImageSlot(27);
      preloadImages();
      // bakedTiles is static and never reset here, so tiles are baked once, however many times
      // this method runs.
      if(bakedTiles == null) {
         buildTileImages();
      }

      fontRenderer.loadSheet(0);
      fontRenderer.loadSheet(1);
      fontRenderer.loadSheet(2);
      // With a 240 × 320 screen this gives 6 columns and 8 rows; any remainder under 38 px is not
      // counted.
      viewColumns = screenWidth / 38;
      viewRows = screenHeight / 38;
      halfViewColumns = viewColumns / 3;
      halfViewRows = viewRows / 3;
      // One row per pixel for the taller of a text line and tile 43, plus 30. For example, width
      // 240 with tile 43 at 20 px and a 12 px line gives 240 × 50 = 12000 entries.
      overlayPixels = new int[screenWidth * ((
            BitmapFont.lineHeight() > getTileHeight(43)? BitmapFont.lineHeight() : getTileHeight(
                  43)) + 30)];

      for(int i = 0; i < overlayPixels.length; ++i) {
         overlayPixels[i] |= 0x7fdeffc8;
      }

   }

   /**
    * Collects every cell with a tile value of 1–14 that no live crate occupies and returns one of
    * them as {x, y}. The player's own cell can be chosen, which tick handles by stepping the
    * player aside.
    */
   public final byte[] pickRandomEmptyCell() {
      byte[][] candidates = new byte[2][levelWidth * levelHeight];
      int candidateCount = 0;

      for(int y = 0; y < levelHeight; ++y) {
         for(int x = 0; x < levelWidth; ++x) {
            byte tile = tileAt(x, y);
            if(isFloorTile(tile)) {
               boolean occupied = false;

               for(int i = 0; i < crateCount; ++i) {
                  if(crates[i].isAt(x, y)) {
                     occupied = true;
                     break;
                  }
               }

               if(!occupied) {
                  candidates[0][candidateCount] = (byte)x;
                  candidates[1][candidateCount++] = (byte)y;
               }
            }
         }
      }

      // randomInt(candidateCount) indexes the two parallel candidate rows, column x in row 0 and
      // row y in row 1.
      int pick = this.randomInt(candidateCount);

      byte[] result = new byte[2];
      result[0] = candidates[0][pick];
      result[1] = candidates[1][pick];
      return result;
   }

   /**
    * The byte arguments are widened and compared with the player's int grid position.
    */
   public static boolean isPlayerAt(byte x, byte y) {
      return x == Avatar.getGridX() && y == Avatar.getGridY();
   }

   /**
    * Returns the first open side of the player, trying left, right, up and down in that order: 0
    * for x − 1, 1 for x + 1, 2 for y − 1, 3 for y + 1, or -1 when all four are closed.
    */
   public final byte findEscapeDirection() {
      int px = Avatar.getGridX();
      int py = Avatar.getGridY();
      boolean canUp = true;
      boolean canRight = true;
      boolean canLeft = true;
      boolean canDown = true;

      // A side is closed by a live crate standing on it.
      for(int i = 0; i < crateCount; ++i) {
         if(canLeft && crates[i].isAt(px - 1, py)) {
            canLeft = false;
         }

         if(canRight && crates[i].isAt(px + 1, py)) {
            canRight = false;
         }

         if(canUp && crates[i].isAt(px, py - 1)) {
            canUp = false;
         }

         if(canDown && crates[i].isAt(px, py + 1)) {
            canDown = false;
         }
      }

      // A side is also closed by a tile value of 15–24. tileAt returns 20 outside the map, so map
      // edges count as closed.
      if(canLeft && isCrateTile(tileAt(px - 1, py))) {
         canLeft = false;
      }

      if(canRight && isCrateTile(tileAt(px + 1, py))) {
         canRight = false;
      }

      if(canUp && isCrateTile(tileAt(px, py - 1))) {
         canUp = false;
      }

      if(canDown && isCrateTile(tileAt(px, py + 1))) {
         canDown = false;
      }

      // Only one side is reported, by the fixed priority order.
      if(canLeft || canRight || canUp || canDown) {
         if(canLeft) {
            return (byte)0;
         }

         if(canRight) {
            return (byte)1;
         }

         if(canUp) {
            return (byte)2;
         }

         if(canDown) {
            return (byte)3;
         }
      }

      return -1;
   }

   /**
    * Applies one volume to every non-null control and does nothing when volumeControls is null.
    */
   private void setSoundLevel(int volume) {
      if(volumeControls != null) {
         for(int i = 0; i < volumeControls.length; ++i) {
            if(volumeControls[i] != null) {
               volumeControls[i].setLevel(volume);
            }
         }
      }
   }

   /**
    * Runs once per frame. While no overlay is active it advances whichever screen gameState and
    * pendingState select; otherwise it steps the overlay fade and tints the screen.
    */
   public final void tick() throws Exception {
      // blinkOn flips every 5 ticks. The list arrows, name cursor and rank icon are drawn only
      // while it is set.
      ++frameCounter;
      if(frameCounter >= 5) {
         blinkOn = !blinkOn;
         frameCounter = 0;
      }

      // overlayMode 0 means no fade is in progress, so normal screen logic runs.
      if(overlayMode == 0) {
         // First tick: loads settings and progress, prepares the view and menus, queues the menu
         // images and goes to the menu state with gameState 4 and pendingState 3.
         if(gameState == 0) {
            loadSettings();
            this.loadProgress();
            this.initLevelView();
            board.setPages(GameData.mainMenu, 0, 5, screenWidth, screenHeight - 5);
            this.loadMenuLayout();
            this.layoutText(GameData.splashTexts, 0, 0, screenWidth, screenHeight);
            loadImageSlot(0);
            loadImageSlot(31);
            loadImageSlot(15);
            loadImageSlot(16);
            loadImageSlot(17);
            loadImageSlot(18);
            loadImageSlot(19);
            loadImageSlot(20);
            loadImageSlot(21);
            loadImageSlot(22);
            preloadImages();
            gameState = 4;
            pendingState = 3;
            // A stored non-empty player name opens page 10. Otherwise page 2 opens and setMenuText
            // fills the name field.
            if(playerName != null && playerName.length() > 0) {
               board.showPage((byte)10, 1);
            } else {
               board.showPage((byte)2, 1);
               this.setMenuText((byte)4, (byte)10, 1);
            }
         } else if(gameState == 1) {
            if(!frameReady) {
               frameReady = true;
            }

            // gameState 1 waits 3 s from stateTimestamp, then opens overlay 21, whose handler
            // calls showTitle.
            if(now() - stateTimestamp > 3000L) {
               this.layoutButtons((byte)0);
               this.showOverlay((byte)21);
            }
         } else if(gameState == 2) {
            // gameState 2 spreads its work over ticks: phase 0 skips one tick, phase 1 queues
            // images, and phase 2 waits until 5 s have passed since showTitle set stateTimestamp.
            switch(statePhase) {
            case 0:
               ++statePhase;
               return;
            case 1:
               loadImageSlot(1);
               loadImageSlot(6);
               loadImageSlot(31);
               loadImageSlot(15);
               loadImageSlot(16);
               loadImageSlot(17);
               loadImageSlot(18);
               loadImageSlot(19);
               loadImageSlot(20);
               loadImageSlot(21);
               loadImageSlot(22);
               preloadImages();
               ++statePhase;
               return;
            case 2:
               if(now() - stateTimestamp > 5000L) {
                  this.layoutButtons((byte)0);
                  this.showOverlay((byte)22);
               }
            default:
               return;
            }
         } else if(gameState == 3) {
            // gameState 3 waits 5 s, then frees image 1, lays out infoTexts around the side icon
            // and the bottom line, and opens overlay 23.
            if(now() - stateTimestamp > 5000L) {
               unloadImage(1);
               this.clearText();
               titleScreen = false;
               this.layoutText(GameData.infoTexts, 15, 0, screenWidth - (30 + getTileWidth(42)), screenHeight - (5 + BitmapFont.lineHeight() + 15));
               this.showOverlay((byte)23);
            }
         } else if(gameState == 6) {
            // pendingState 12 paginates the current info page once and moves on to 13, which
            // handles keys for it.
            if(pendingState == 12) {
               loadTotal = 1;
               pendingState = 13;
               this.showTextPage(GameData.infoTexts[textPage]);
            } else if(pendingState == 13) {
               // The mask 132112 leaves pages 1, 3, 4 and 5 and the mask 262144 leaves pages 0 and
               // 2, each to a fixed overlay; other pages ignore that key.
               if(this.wasKeyPressed(132112)) {
                  switch(textPage) {
                  case 1:
                     this.showOverlay((byte)46);
                     return;
                  case 3:
                  case 4:
                     this.showOverlay((byte)43);
                     return;
                  case 5:
                     this.showOverlay((byte)47);
                     return;
                  default:
                     return;
                  }
               }

               if(this.wasKeyPressed(262144)) {
                  switch(textPage) {
                  case 0:
                     this.showOverlay((byte)5);
                     return;
                  case 2:
                     this.showOverlay((byte)3);
                     return;
                  default:
                     return;
                  }
               }

               // Scrolling moves topLine and pageIndex together, so the window keeps its size. The
               // arrow buttons are enabled or disabled as each end is reached.
               if(this.wasKeyPressed(129)) {
                  if(topLine > 0) {
                     --topLine;
                     --pageIndex;
                     if(!buttonPanel.isEnabled(downArrowIndex)) {
                        buttonPanel.setEnabled(downArrowIndex, true);
                     }

                     if(topLine <= 0) {
                        buttonPanel.setEnabled(upArrowIndex, false);
                     }
                  }
               } else if(this.wasKeyPressed(8194) && pageIndex < pageCount - 1) {
                  ++topLine;
                  ++pageIndex;
                  if(!buttonPanel.isEnabled(upArrowIndex)) {
                     buttonPanel.setEnabled(upArrowIndex, true);
                  }

                  if(pageIndex >= pageCount - 1) {
                     buttonPanel.setEnabled(downArrowIndex, false);
                  }
               }
            }
         } else if(gameState == 4) {
            // gameState 4 covers the menu side. pendingState 2 waits for queued images, 3 is the
            // live menu, and 14 and 15 wait on tracker requests.
            switch(pendingState) {
            case 2:
               // loadNextImage returning -1 means the queue is empty. Only then are the menu pages
               // and text laid out again and overlay 35 opened.
               if(loadNextImage() == -1) {
                  board.setPages(GameData.mainMenu, 0, 5, screenWidth, screenHeight - 5);
                  this.layoutText(GameData.infoTexts, 15, 0, screenWidth - (30 + getTileWidth(42)), screenHeight - (5 + BitmapFont.lineHeight() + 15));
                  this.showOverlay((byte)35);
               }
               break;
            case 3:
               if(board.mode == 2) {
                  this.handleNameInput();
               } else if(board.mode == 11) {
                  // On board mode 11 the keys change volume in steps of 10 within 0–100. For
                  // example 95 + 10 gives 105, which is clamped to 100, and the new level is
                  // pushed to every control.
                  if(this.wasKeyPressed(520)) {
                     if(volume > 0) {
                        volume -= 10;
                        if(volume < 0) {
                           volume = 0;
                        }

                        this.setSoundLevel(volume);
                     }
                  } else if(this.wasKeyPressed(2052)) {
                     if(volume < 100) {
                        volume += 10;
                     }

                     if(volume > 100) {
                        volume = 100;
                     }

                     this.setSoundLevel(volume);
                  }
               }

               // The board still gets the raw keys after the name or volume handling above.
               board.handleKeys(currentKeys);
               break;
            case 14:
               // The result of tracker.request decides the overlay; on success with code 0,
               // progress is saved first.
               if(tracker.request((byte)0)) {
                  this.saveProgress();
                  this.showOverlay((byte)40);
               } else {
                  this.showOverlay((byte)39);
               }
               break;
            case 15:
               if(tracker.request((byte)1)) {
                  this.showOverlay((byte)44);
               } else {
                  this.showOverlay((byte)45);
               }
               break;
            default:
               break;
            }
         } else if(gameState == 5) {
            // gameState 5 is the level itself, from loading through play to the results and end
            // screens, stepped by pendingState.
            switch(pendingState) {
            case 1:
               // Each tick pulls the next queued image until loadNextImage reports -1; only then
               // is the map read and the level set up.
               if(loadNextImage() == -1) {
                  // levelLoaded makes the map load once, even though this case repeats every tick
                  // until the queued images are loaded.
                  if(!levelLoaded) {
                     this.loadLevel(stepCount);
                     levelLoaded = true;
                  }

                  // A fresh start resets score and star counts. A retry instead subtracts 150 ×
                  // stepCount from score, floored at 0. For example, retrying level 4 costs 600,
                  // so a score of 500 drops to 0.
                  if(!retrying) {
                     score = 0;
                     statePhase = 0;
                     levelPhase = 0;
                     oneStarCount = 0;
                     twoStarCount = 0;
                     threeStarCount = 0;
                  } else {
                     statePhase = 0;
                     levelPhase = 0;
                     score -= FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(150),
                           FixedMath.toFixed(stepCount)));
                     if(score < 0) {
                        score = 0;
                     }
                  }

                  // showTutorial leads to the tutorial text through overlay 24; otherwise overlay
                  // 25 opens the level summary directly.
                  if(showTutorial) {
                     this.showOverlay((byte)24);
                  } else {
                     this.showOverlay((byte)25);
                  }
               }
               break;
            // pendingState 4 is the level summary. Phase 0 clears finalPush, phase 1 waits a tick,
            // phase 2 waits for queued images, and phase 3 falls through to 4, which waits for the
            // mask Integer.MIN_VALUE before overlay 26 starts play.
            case 4:
               switch(statePhase) {
               case 0:
                  finalPush = false;
                  ++statePhase;
                  return;
               case 1:
                  ++statePhase;
                  return;
               case 2:
                  if(loadNextImage() == -1) {
                     ++statePhase;
                  }
                  return;
               case 3:
                  ++statePhase;
               case 4:
                  if(this.wasKeyPressed(Integer.MIN_VALUE)) {
                     this.showOverlay((byte)26);
                  }
                  return;
               default:
                  return;
               }
            // pendingState 5 is play. The mask 131072 opens the pause page through overlay 31, and
            // goal states are refreshed every tick before the phase logic.
            case 5:
               if(this.wasKeyPressed(131072)) {
                  this.showOverlay((byte)31);
               }

               updateGoalStates();
               switch(levelPhase) {
               // Both timed steps reset stateTimestamp, secondTimestamp and lastClock together, so
               // the countdown and animation clocks start from the moment live play begins.
               case -1:
                  if(now() - stateTimestamp > 250L) {
                     long time = now();
                     stateTimestamp = time;
                     secondTimestamp = time;
                     lastClock = time;
                     ++levelPhase;
                     actionPressed = 0;
                     heldDirection = 0;
                     System.gc();
                  }
                  return;
               case 0:
                  if(now() - stateTimestamp > 1500L) {
                     long time = now();
                     stateTimestamp = time;
                     secondTimestamp = time;
                     lastClock = time;
                     ++levelPhase;
                     actionPressed = 0;
                     heldDirection = 0;
                  }
                  return;
               // Key reading for live play. The mask 1040 takes precedence and sets actionPressed;
               // otherwise the first of 129, 8194, 520 and 2052 that is pressed or held sets
               // heldDirection to 8, 4, 1 or 2.
               case 1:
                  if(!this.wasKeyPressed(1040) && !this.isKeyHeld(1040)) {
                     actionPressed = 0;
                     if(!this.wasKeyPressed(129) && !this.isKeyHeld(129)) {
                        if(!this.wasKeyPressed(8194) && !this.isKeyHeld(8194)) {
                           if(!this.wasKeyPressed(520) && !this.isKeyHeld(520)) {
                              if(!this.wasKeyPressed(2052) && !this.isKeyHeld(2052)) {
                                 actionPressed = 0;
                                 heldDirection = 0;
                              } else {
                                 heldDirection = 2;
                              }
                           } else {
                              heldDirection = 1;
                           }
                        } else {
                           heldDirection = 4;
                        }
                     } else {
                        heldDirection = 8;
                     }
                  } else {
                     actionPressed = 1;
                  }

                  // After 10 s with no hint, a random free floor cell is chosen. A new cell is
                  // picked only while hintX and hintY are both -1, which startPlaying sets and
                  // handleMove restores.
                  if(canHint && hintSolver.hintX == -1 && hintSolver.hintY == -1 && now() - hintStartTime > 10000L) {
                     byte[] cell = this.pickRandomEmptyCell();
                     // If the player stands on the chosen cell, the player is made to step off it
                     // first. With every side closed no hint is placed and the 10 s wait restarts.
                     if(isPlayerAt(cell[0], cell[1])) {
                        byte escape;
                        if((escape = this.findEscapeDirection()) == -1) {
                           hintStartTime = now();
                        } else {
                           movedAside = true;
                           // escape codes 0–3 from findEscapeDirection become heldDirection 1, 2,
                           // 8 and 4, the same sides in handleMove's terms.
                           switch(escape) {
                           case 0:
                              heldDirection = 1;
                              break;
                           case 1:
                              heldDirection = 2;
                              break;
                           case 2:
                              heldDirection = 8;
                              break;
                           case 3:
                              heldDirection = 4;
                              break;
                           default:
                              break;
                           }

                           // forcedStep clears the forced input at the end of this tick, so the
                           // escape step is held for one tick only.
                           forcedStep = true;
                           hintSolver.playAt(0, (byte)1, cell[0], cell[1]);
                           canHint = false;
                           hintShownTime = now();
                        }
                     } else {
                        // The usual case: the hint goes straight onto a cell the player is not on.
                        hintSolver.playAt(0, (byte)1, cell[0], cell[1]);
                        canHint = false;
                        hintShownTime = now();
                     }
                  }

                  // Five seconds after a hint appears, play(2, ...) is called and hints are
                  // allowed again.
                  if(!canHint && now() - hintShownTime > 5000L) {
                     hintSolver.play(2, (byte)1);
                     canHint = true;
                  }

                  // secondsLeft drops by one per full second of play and stops at 0. secondTimestamp is
                  // reset to now rather than advanced, so time past the second is not carried
                  // over.
                  if(now() - secondTimestamp > 1000L) {
                     secondTimestamp = now();
                     --secondsLeft;
                     if(secondsLeft < 0) {
                        secondsLeft = 0;
                     }
                  }

                  // The countdown check runs before the solve check, so a level solved on the tick
                  // secondsLeft hits 0 still goes to levelPhase 2.
                  if(secondsLeft <= 0) {
                     stateTimestamp = now();
                     ++levelPhase;
                     statePhase = 0;
                     return;
                  }

                  // On a solve, track 3 stops, track 1 may start, the round score is added, and
                  // exactly one star counter rises, or none when the move count is above
                  // oneStarMoves.
                  if(allCratesOnGoals()) {
                     stopTrack(3);
                     if(soundOn) {
                        this.startTrack(1);
                     }

                     score += this.computeRoundScore();
                     if(Avatar.getMoveCount() <= threeStarMoves) {
                        ++threeStarCount;
                     } else if(Avatar.getMoveCount() <= twoStarMoves) {
                        ++twoStarCount;
                     } else if(Avatar.getMoveCount() <= oneStarMoves) {
                        ++oneStarCount;
                     }

                     levelPhase = 3;
                     statePhase = 0;
                     int nextLevel;
                     // level only grows and is capped at 36. For example, solving level 5 with
                     // level at 4 sets it to 6.
                     if((nextLevel = stepCount + 1) > level) {
                        level = nextLevel;
                     }

                     // Clearing levelLoaded lets the next advanceLevel load a map.
                     levelLoaded = false;
                     if(level > 36) {
                        level = 36;
                     }

                     stateTimestamp = now();
                     return;
                  }

                  // Input is applied first, then the player and every crate advance their
                  // animation against lastClock.
                  this.handleMove();
                  player.update(lastClock);

                  for(int i = 0; i < crateCount; ++i) {
                     crates[i].advance(lastClock);
                  }

                  if(forcedStep) {
                     actionPressed = 0;
                     heldDirection = 0;
                     forcedStep = false;
                  }
                  return;
               // Time ran out: phase 0 may start track 2, and 1.5 s after the countdown hit 0,
               // overlay 28 leads to endGame.
               case 2:
                  switch(statePhase) {
                  case 0:
                     if(soundOn) {
                        this.startTrack(2);
                     }

                     ++statePhase;
                     return;
                  case 1:
                     ++statePhase;
                  case 2:
                     if(now() - stateTimestamp > 1500L) {
                        this.showOverlay((byte)28);
                     }
                     return;
                  default:
                     return;
                  }
               case 3:
                  // Overlay 27 opens the results 3 s after the solve, but only while
                  // getPlayerState(1) does not return 4.
                  if(getPlayerState(1) != 4 && now() - stateTimestamp > 3000L) {
                     this.showOverlay((byte)27);
                  }
                  return;
               default:
                  return;
               }
            // pendingState 6 is the results screen. showLevelResults starts it at phase 0 only
            // when the level earned a star.
            case 6:
               switch(statePhase) {
               case 0:
                  // Each timed step here moves on when the mask Integer.MIN_VALUE is pressed or 20
                  // s pass.
                  if(now() - stateTimestamp <= 20000L && !this.wasKeyPressed(Integer.MIN_VALUE)) {
                     return;
                  }

                  roundScore = 0;
                  timeBonus = 0;
                  moveBonus = 0;
                  // computeRoundScore rewrites roundScore, timeBonus and moveBonus for the detail
                  // view, and its total is kept in bonusTotal.
                  bonusTotal = this.computeRoundScore();
                  ++statePhase;
                  stateTimestamp = now();
                  break;
               case 1:
                  // After level 36 this step adds two, skipping phase 2 so that phase 3 ends the
                  // game; otherwise phase 2 moves on to the next level.
                  if(stepCount >= 36) {
                     ++statePhase;
                  }

                  ++statePhase;
                  break;
               case 2:
                  if(now() - stateTimestamp <= 20000L && !this.wasKeyPressed(Integer.MIN_VALUE)) {
                     return;
                  }

                  if(soundOn) {
                     stopTrack(1);
                  }

                  // Overlay 30 leads to retryOrNextLevel.
                  this.showOverlay((byte)30);
                  break;
               case 3:
                  if(now() - stateTimestamp <= 20000L && !this.wasKeyPressed(Integer.MIN_VALUE)) {
                     return;
                  }

                  if(soundOn) {
                     stopTrack(1);
                  }

                  System.gc();
                  // Overlay 29 leads to startGameOver.
                  this.showOverlay((byte)29);
                  return;
               default:
                  return;
               }
               break;
            // pendingState 7 follows endGame. Phase 0 clears stale keys so an earlier press cannot
            // skip the screen.
            case 7:
               switch(statePhase) {
               case 0:
                  ++statePhase;
                  this.clearKeys();
                  return;
               case 1:
                  // Continues on the key, or after 20 s once no music is left playing.
                  if((musicPlaying && !musicStopped || now() - stateTimestamp <= 20000L) && !this.wasKeyPressed(Integer.MIN_VALUE)) {
                     return;
                  }

                  if(soundOn) {
                     stopTrack(2);
                  }

                  // Any score takes the player to the menu through overlay 36, which opens page 7;
                  // otherwise overlay 34 opens page 0.
                  statePhase = 0;
                  levelPhase = 0;
                  pendingState = 0;
                  System.gc();
                  if(hasScore()) {
                     this.showOverlay((byte)36);
                     return;
                  }

                  this.showOverlay((byte)34);
                  return;
               default:
                  return;
               }
            // pendingState 8 follows startGameOver and ends the same way as the time-up path.
            case 8:
               if(now() - stateTimestamp <= 20000L && !this.wasKeyPressed(Integer.MIN_VALUE)) {
                  return;
               }

               if(hasScore()) {
                  this.showOverlay((byte)36);
               } else {
                  this.showOverlay((byte)34);
               }
               break;
            // The pause menu only passes the keys to the board; overlay 32 later resumes play.
            case 9:
               board.handleKeys(currentKeys);
               return;
            case 10:
            case 11:
               // On the mask 132112, pendingState 10 returns to the main menu and 11 (the tutorial
               // text) goes on to the level summary. The other keys scroll the text as in the info
               // pages.
               if(this.wasKeyPressed(132112)) {
                  switch(pendingState) {
                  case 10:
                     this.openMenu((byte)0);
                     return;
                  case 11:
                     statePhase = 0;
                     this.showOverlay((byte)25);
                     return;
                  default:
                     return;
                  }
               }

               if(this.wasKeyPressed(129)) {
                  if(topLine > 0) {
                     --topLine;
                     --pageIndex;
                  }
                  return;
               }

               if(this.wasKeyPressed(8194) && pageIndex < pageCount - 1) {
                  ++topLine;
                  ++pageIndex;
               }
               break;
            default:
               break;
            }
         }
      } else {
         // Fade steps: mode 1 lowers overlayAlpha by 75 per tick to 0 and then ends the overlay.
         // Mode 2 raises it to 255, so from 0 it goes 75, 150, 225, 255, and on the following tick
         // handleMenuChoice runs.
         if(overlayMode == 1) {
            if(overlayAlpha == 0) {
               overlayMode = 0;
            } else {
               overlayAlpha -= 75;
               if(overlayAlpha <= 0) {
                  overlayAlpha = 0;
               }
            }
         } else if(overlayMode == 2) {
            if(overlayAlpha == 255) {
               overlayMode = 0;
               this.handleMenuChoice();
            } else {
               overlayAlpha += 75;
               if(overlayAlpha >= 255) {
                  overlayAlpha = 255;
               }
            }
         }

         // The tint is applied on every overlay tick, including the one that ends the fade.
         tintPixels(screenPixels, overlayAlpha);
      }

   }

   /**
    * Score for a solved level. The tier comes from the move count: 600 within threeStarMoves, 350
    * within twoStarMoves, 150 within oneStarMoves, else 50. timeBonus is 350 scaled by the share
    * of timeLimit still left in secondsLeft. roundScore adds the tier scaled by stepCount / 10. The
    * return adds timeBonus and the tier once more. Example: tier 600, secondsLeft 30 of 60,
    * stepCount 5 gives timeBonus 175, roundScore 175 + 300 = 475, and a return of 475 + 175 + 600
    * = 1250, before fixed-point rounding. The method also writes moveBonus, timeBonus and
    * roundScore, which drawScoreScreen shows.
    */
   public final int computeRoundScore() {
      if(Avatar.getMoveCount() <= threeStarMoves) {
         moveBonus = 600;
      } else if(Avatar.getMoveCount() <= twoStarMoves) {
         moveBonus = 350;
      } else if(Avatar.getMoveCount() <= oneStarMoves) {
         moveBonus = 150;
      } else {
         moveBonus = 50;
      }

      timeBonus = FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(350),
            FixedMath.divide(FixedMath.toFixed(secondsLeft), FixedMath.toFixed(timeLimit))));
      roundScore = timeBonus + FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(moveBonus),
            FixedMath.divide(FixedMath.toFixed(stepCount), FixedMath.toFixed(10))));
      return roundScore + timeBonus + moveBonus;
   }

   /**
    * Moves stepCount to the next level, reads its map unless one is already loaded, and restarts
    * every timer. The solve branch in tick clears levelLoaded, so the new map is read here.
    */
   public final void advanceLevel() {
      ++stepCount;
      if(!levelLoaded) {
         this.loadLevel(stepCount);
         levelLoaded = true;
      }

      statePhase = 0;
      levelPhase = 0;
      System.gc();
      long time = now();
      stateTimestamp = time;
      secondTimestamp = time;
      lastClock = time;
   }

   /**
    * The ad runs when the level just finished has stepCount % 3 == 1, so after levels 1, 4, 7 and
    * so on, before stepCount is increased.
    */
   private void retryOrNextLevel() {
      if(stepCount % 3 == 1) {
         this.showAd();
      }

      pendingState = 4;
      this.advanceLevel();
   }

   /**
    * Switches from the menu to a level. It frees the menu images, queues the game images and
    * tracks, and sets gameState 5 with pendingState 1 so that tick loads the map for levelIndex
    * once the images are in.
    */
   public final void selectLevel(int levelIndex, boolean retry) {
      buttonPanel.clear();
      unloadImage(6);
      unloadImage(31);
      unloadImage(15);
      unloadImage(16);
      unloadImage(17);
      unloadImage(18);
      unloadImage(19);
      unloadImage(20);
      unloadImage(21);
      unloadImage(22);
      board.reset();
      this.clearText();
      startLevel = levelIndex;
      retrying = retry;
      gameState = 5;
      this.playMusic();
      this.loadTrack(1);
      this.loadTrack(2);
      this.loadTrack(3);
      pendingState = 1;
      // A retry sets loadedCount to -1 at once. When nothing ends up queued, loadTotal stays 0 and
      // loadedCount is set to -1 as well, which makes drawLoadingScreen skip its bar, whose width
      // divides by loadTotal.
      if(retrying) {
         loadedCount = -1;
      }

      stepCount = startLevel;
      levelLoaded = false;
      loadTotal = 0;
      loadImageSlot(23);
      loadImageSlot(24);
      loadImageSlot(25);
      loadImageSlot(26);
      loadImageSlot(29);
      loadImageSlot(2);
      loadImageSlot(3);
      loadImageSlot(4);
      loadImageSlot(5);
      loadImageSlot(28);
      loadImageSlot(30);
      loadImageSlot(7);
      loadImageSlot(31);
      loadImageSlot(9);
      loadImageSlot(10);
      loadImageSlot(11);
      loadImageSlot(12);
      loadImageSlot(13);
      loadImageSlot(14);
      loadImageSlot(15);
      loadImageSlot(16);
      loadImageSlot(17);
      loadImageSlot(18);
      loadImageSlot(19);
      loadImageSlot(20);
      loadImageSlot(21);
      loadImageSlot(22);
      if(loadTotal == 0) {
         loadedCount = -1;
      }

      // HUD icons stack down the left edge and three buttons stack down the right edge, each 12 px
      // from its neighbour.
      movesIconX = 12;
      movesIconY = 17;
      timeIconX = 12;
      timeIconY = getTileHeight(36) + 24 + 5;
      button44X = screenWidth - getTileWidth(44) - 12;
      button44Y = 12;
      button45X = screenWidth - getTileWidth(45) - 12;
      button45Y = button44Y + getTileHeight(44) + 12;
      button46X = screenWidth - getTileWidth(46) - 12;
      button46Y = button45Y + getTileHeight(45) + 12;
      this.layoutSoftKeys();
      board.setPages(GameData.gameMenu, 0, 5, screenWidth, screenHeight - 5);
      this.layoutText(GameData.gameTexts, 15, 0, screenWidth - (30 + getTileWidth(42)), screenHeight - (5 + BitmapFont.lineHeight() + 15));
   }

   /**
    * Entered through overlay 26. It puts levelPhase at -1 so that tick runs the short settle step
    * first, clears the hint, and restarts every clock, including the 10 s hint wait.
    */
   private void startPlaying() {
      levelLoaded = false;
      actionPressed = 0;
      heldDirection = 0;
      statePhase = 0;
      levelPhase = -1;
      System.gc();
      this.layoutButtons((byte)1);
      long time = now();
      stateTimestamp = time;
      secondTimestamp = time;
      lastClock = time;
      hintStartTime = time;
      canHint = true;
      hintSolver.hintX = -1;
      hintSolver.hintY = -1;
      pendingState = 5;
   }

   /**
    * A level that earned at least one star starts the results at the rating view (phase 0);
    * otherwise it goes straight to the detail view.
    */
   private void showLevelResults() {
      this.layoutButtons((byte)4);
      if(Avatar.getMoveCount() <= oneStarMoves) {
         statePhase = 0;
      } else {
         statePhase = 1;
      }

      actionPressed = 0;
      heldDirection = 0;
      levelPhase = 0;
      long time = now();
      stateTimestamp = time;
      secondTimestamp = time;
      lastClock = time;
      pendingState = 6;
   }

   /**
    * Time-up end screen: wraps gameTexts[2] into the line buffers that drawStatsScreen shows, then
    * waits in pendingState 7.
    */
   public final void endGame() {
      this.showAd();
      pendingState = 7;
      actionPressed = 0;
      heldDirection = 0;
      levelPhase = 0;
      statePhase = 0;
      this.paginateText(GameData.gameTexts[2], screenWidth - 30);
      this.layoutButtons((byte)4);
      long time = now();
      stateTimestamp = time;
      secondTimestamp = time;
      lastClock = time;
   }

   /**
    * Game-over screen after the final level: wraps gameTexts[3] for drawStatsScreen and waits in
    * pendingState 8.
    */
   private void startGameOver() {
      this.showAd();
      this.paginateText(GameData.gameTexts[3], screenWidth - 30);
      this.layoutButtons((byte)4);
      stateTimestamp = now();
      pendingState = 8;
   }

   /**
    * Sets values on items level + 1 to level + 3 of page 5, opens it, then labels items 1 up to
    * level with strings[47] followed by the level number.
    */
   public final void buildLevelMenu() {
      board.setItemValue(5, level + 1, (byte)50);
      board.setItemValue(5, level + 2, (byte)-1);
      board.setItemValue(5, level + 3, (byte)-1);
      board.openPage((byte)5, 1, level + 4);

      for(int i = 1; i <= level && i < board.items.length; ++i) {
         // A one-line item has its existing buffer rewritten in place; longer items go through
         // setItemText.
         if(board.items[i].lineCount == 1) {
            clearBuffer(board.items[i].lines[0]);
            board.items[i].lines[0].append(strings[47] + Integer.toString(i));
         } else {
            board.setItemText(i, strings[47] + Integer.toString(i));
         }
      }

   }

   /**
    * Frees image 0, shows the first splash text and hands control to gameState 2 with a fresh
    * timestamp.
    */
   public final void showTitle() {
      unloadImage(0);
      this.showTextPage(GameData.splashTexts[0]);
      statePhase = 0;
      stateTimestamp = now();
      gameState = 2;
   }

   /**
    * Releases tracks 1–3 and the game images and queues the menu set. pendingState 2 waits for
    * the images to load before overlay 35 opens menuReturnPage.
    */
   public final void openMenu(byte page) {
      buttonPanel.clear();
      this.releasePlayer(1);
      this.releasePlayer(2);
      this.releasePlayer(3);
      unloadImage(23);
      unloadImage(24);
      unloadImage(25);
      unloadImage(26);
      unloadImage(29);
      unloadImage(2);
      unloadImage(3);
      unloadImage(4);
      unloadImage(5);
      unloadImage(28);
      unloadImage(30);
      unloadImage(7);
      unloadImage(31);
      unloadImage(9);
      unloadImage(10);
      unloadImage(11);
      unloadImage(12);
      unloadImage(13);
      unloadImage(14);
      unloadImage(15);
      unloadImage(16);
      unloadImage(17);
      unloadImage(18);
      unloadImage(19);
      unloadImage(20);
      unloadImage(21);
      unloadImage(22);
      board.reset();
      this.clearText();
      gameState = 4;
      pendingState = 2;
      menuReturnPage = page;
      loadTotal = 0;
      loadImageSlot(6);
      loadImageSlot(31);
      loadImageSlot(15);
      loadImageSlot(16);
      loadImageSlot(17);
      loadImageSlot(18);
      loadImageSlot(19);
      loadImageSlot(20);
      loadImageSlot(21);
      loadImageSlot(22);
      // With nothing queued, loadedCount -1 keeps drawLoadingScreen from drawing its bar, whose
      // width divides by loadTotal.
      if(loadTotal == 0) {
         loadedCount = -1;
      }

   }

   /**
    * Map bytes, all read unsigned. Byte 0 is not read here. Bytes 1–2, 3–4, 5–6 and 7–8 are
    * timeLimit, threeStarMoves, twoStarMoves and oneStarMoves, each little-endian 16-bit (0x2C,
    * 0x01 gives 300). Bytes 9–10 hold the player x and y, and byte 11 the crate count. Then come
    * one x, y pair per crate, then width and height, then width × height tile bytes row by row.
    * crateCount must stay within the 15 preallocated crates, and width × height within the
    * 256-byte tiles array.
    */
   protected final void loadLevel(int levelNumber) {
      // Any exception while parsing is caught and ignored, so a short map leaves the fields read
      // before the failure set and the rest as they were.
      try {
         this.targetTileIndices = null;
         System.gc();
         byte[] data = loadLevelMap(levelNumber);
         int idx = 0;
         // idx only matters from the crate pairs on; the fixed header fields are read by absolute
         // index.
         ++idx;
         ++idx;
         int low = data[1] & 255;
         ++idx;
         timeLimit = low | data[2] << 8 & 0xff00;
         secondsLeft = timeLimit;
         ++idx;
         low = data[3] & 255;
         ++idx;
         threeStarMoves = low | data[4] << 8 & 0xff00;
         ++idx;
         low = data[5] & 255;
         ++idx;
         twoStarMoves = low | data[6] << 8 & 0xff00;
         ++idx;
         low = data[7] & 255;
         ++idx;
         oneStarMoves = low | data[8] << 8 & 0xff00;
         ++idx;
         int playerX = data[9] & 255;
         ++idx;
         int playerY = data[10] & 255;
         player.setup(playerX, playerY, 38, 38, screenWidth, screenHeight);
         ++idx;
         crateCount = data[11] & 255;

         // Crate pairs start at byte 12, right after the count, and each crate is set up at 38 ×
         // 38 px.
         for(int i = 0; i < crateCount; ++i) {
            int crateX = data[idx++] & 255;
            int crateY = data[idx++] & 255;
            crates[i].setup(crateX, crateY, 38, 38, screenWidth, screenHeight);
         }

         // The same assignment stores levelWidth and levelHeight and feeds the local width and
         // size used below.
         int width = levelWidth = data[idx++] & 255;
         int size = width * (levelHeight = data[idx++] & 255);
         // A wide map starts centred on the player and is clamped to the edges. With 6 view
         // columns and playerX 1, (3 − 1) × 38 = 76 is positive with the player left of centre, so
         // offsetX becomes 0. With playerX 10 of 12, −266 becomes 240 − 456 = −216 on a 240 px
         // screen.
         if(levelWidth * 38 > screenWidth) {
            offsetX = ((viewColumns >> 1) - playerX) * 38;
            if(offsetX > 0 && playerX < viewColumns >> 1) {
               offsetX = 0;
            }

            if(offsetX < 0 && levelWidth - playerX < viewColumns >> 1) {
               offsetX = screenWidth - levelWidth * 38;
            }

            canScrollX = true;
         } else {
            // The shift binds after the subtraction, so this is (screenWidth − levelWidth × 38) /
            // 2.
            offsetX = screenWidth - levelWidth * 38 >> 1;
            canScrollX = false;
         }

         // The vertical test uses one row fewer than the map holds, and the centred case below
         // keeps a 38 px strip free in the same way.
         if((levelHeight - 1) * 38 > screenHeight) {
            offsetY = ((viewRows >> 1) - playerY) * 38;
            if(offsetY > 0 && playerY < viewRows >> 1) {
               offsetY = 0;
            }

            if(offsetY < 0 && levelHeight - playerY < viewRows >> 1) {
               offsetY = screenHeight - levelHeight * 38;
            }

            canScrollY = true;
         } else {
            offsetY = screenHeight - 38 - levelHeight * 38 >> 1;
            canScrollY = false;
         }

         int col = 0;
         int row = 0;
         int goalCount = 0;
         int targetCount = 0;

         // goals receives the cells of tiles 25–31 in row-major order. targetTileIndices is filled
         // afterwards with the indexes of tiles 15 and 16.
         for(int i = 0; i < size; ++i) {
            tiles[i] = (byte)(data[idx++] & 255);
            if(isTargetTile(tiles[i])) {
               ++targetCount;
            }

            if(isGoalTile(tiles[i])) {
               goals[goalCount].setPosition(col, row);
               ++goalCount;
            }

            if(++col >= width) {
               col = 0;
               ++row;
            }
         }

         System.gc();
         // The array is sized from the count of target tiles found in the loop above.
         this.targetTileIndices = new byte[targetCount];
         int next = 0;

         // This pass covers all 256 entries of tiles, not just width × height.
         for(int i = 0; i < tiles.length; ++i) {
            if(isTargetTile(tiles[i])) {
               this.targetTileIndices[next++] = (byte)i;
            }
         }

      } catch (Exception e) {
      }
   }

   /**
    * Full-screen fill, then a progress bar when loadedCount is not -1, then the loading text
    * centred on the screen.
    */
   public static void drawLoadingScreen(Graphics g) {
      clipRect(g, 0, 0, screenWidth, screenHeight);
      if(titleScreen) {
         g.setColor(16777215);
      } else {
         g.setColor(0);
      }

      g.fillRect(0, 0, screenWidth, screenHeight);
      int startY = screenHeight - BitmapFont.lineHeight() >> 1;
      if(loadedCount != -1) {
         int barY = startY + BitmapFont.lineHeight() + 15;
         int barLength = screenWidth - 30;
         // The bar fills in proportion to images loaded. On a 240 px screen the frame is 210 px,
         // so 3 of 7 images gives 210 × 3 / 7 = 90 px. The outline sits one pixel outside the
         // fill.
         int current = barLength * loadedCount / loadTotal;
         g.setColor(5987402);
         g.fillRect(15, barY, current, 12);
         g.setColor(4145458);
         g.drawRect(14, barY - 1, barLength, 12);
      }

      fontRenderer.drawText(g, strings[87], screenWidth >> 1, startY, 17);
   }

   /**
    * Chooses the screen from pendingState. States 1, 2 and 12 show the loading screen, 3 and 9
    * menus, 4 the level summary, 5 play, 6 results, 7 and 8 the end stats, and the rest text pages
    * over a background image.
    */
   public final void paintGame(Graphics g) {
      switch(pendingState) {
      case 1:
      case 2:
      case 12:
         drawLoadingScreen(g);
         return;
      case 3:
      case 9:
         this.drawMenu(g);
         return;
      case 4:
         drawLevelSummary(g);
         return;
      case 5:
         this.drawGame(g);
         return;
      case 6:
         this.drawScoreScreen(g);
         return;
      case 7:
      case 8:
         this.drawStatsScreen(g);
         return;
      case 10:
      case 11:
         clipRect(g, 0, 0, screenWidth, screenHeight);
         drawImage(2, screenWidth >> 1, screenHeight >> 1, 3);
         this.paintTextPage(g, 20);
         return;
      case 13:
         clipRect(g, 0, 0, screenWidth, screenHeight);
         drawImage(6, screenWidth >> 1, screenHeight >> 1, 3);
         this.paintTextPage(g, pageAnchor);
         return;
      case 14:
      case 15:
         clipRect(g, 0, 0, screenWidth, screenHeight);
         drawImage(6, screenWidth >> 1, screenHeight >> 1, 3);
         fontRenderer.drawText(g, strings[110], screenWidth >> 1, screenHeight >> 1, 3);
         break;
      default:
         break;
      }
   }

   /**
    * Draws the board: an optional title block, then the visible items from firstItem to lastItem
    * with 15 px gaps, the widget of the selected item, scroll arrows while blinkOn is set, and the
    * two soft-key labels in the bottom corners.
    */
   protected final void drawMenu(Graphics g) {
      clipRect(g, 0, 0, screenWidth, screenHeight);
      switch(pendingState) {
      case 3:
         if(titleScreen) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
         } else {
            drawImageAt(6, screenWidth - imageWidth(6) >> 1, screenHeight - imageHeight(6) >> 1);
         }
         break;
      case 9:
         drawImageAt(2, screenWidth - imageWidth(2) >> 1, screenHeight - imageHeight(2) >> 1);
         break;
      default:
         break;
      }

      if(board != null) {
         // Items are centred vertically as one block of contentHeight inside the board area.
         int x = board.left + (board.areaWidth >> 1);
         int y = board.top + (board.areaHeight - board.contentHeight >> 1);
         if(board.hasTitle) {
            for(int l = board.items[0].firstLine; l <= board.items[0].lastLine; ++l) {
               if(l != board.items[0].firstLine) {
                  y += 15;
               }

               fontRenderer.drawText(g, board.items[0].lines[l].toString(), x, y, 17);
               y += BitmapFont.lineHeight();
            }

            y += 25;
         }

         int align;
         // Name entry (mode 2) centres each line with anchor TOP | HCENTER; other modes left-align
         // the items in a column of itemWidth centred in the area.
         if(board.mode == 2) {
            align = 17;
         } else {
            x = board.left + (board.areaWidth - board.itemWidth >> 1);
            align = 20;
         }

         if(blinkOn && board.firstItem > 1) {
            this.drawSpriteGroup(8, screenWidth - 15, y);
         }

         for(int i = board.firstItem; i <= board.lastItem; ++i) {
            if(i == board.selectedItem) {
               // The cursor centres on the character at nameCursor: left edge of the centred
               // string, plus the advance of the text before it, plus half the character's width.
               // A 60 px name drawn at x 120 starts at 90, so with a 20 px prefix and a 10 px
               // character the cursor lands at 115.
               if(board.mode == 2) {
                  if(blinkOn) {
                     clearBuffer(scratchBuffer);
                     scratchBuffer.append(board.items[i].lines[0].toString().substring(0, nameCursor));
                     int charWidth = fontRenderer.getCharWidth(board.items[i].lines[0].toString().charAt(nameCursor));
                     int cursorX = x - (fontRenderer.getStringWidth(board.items[i].lines[0].toString()) >> 1) + fontRenderer.getStringAdvance(scratchBuffer.toString()) + (charWidth >> 1);
                     int cursorY = y;
                     int arrowWidth = getTileWidth(11);
                     int lineHeight = BitmapFont.lineHeight();
                     clipRect(g, cursorX, cursorY - getTileHeight(11), arrowWidth, getTileHeight(11) + lineHeight + getTileHeight(10));
                     this.drawSpriteGroup(11, cursorX, cursorY);
                     this.drawSpriteGroup(10, cursorX, cursorY + lineHeight);
                  }
               } else if(board.mode == 11) {
                  int barX = getTileWidth(49) + 30;
                  int barHeight = BitmapFont.lineHeight();
                  int barWidth = screenWidth - (barX << 1);
                  clipRect(g, barX - 1, y - 1, barWidth + 2, barHeight + 2);
                  g.setColor(5987402);
                  g.fillRect(barX - 1, y - 1, barWidth + 2, barHeight + 2);
                  g.setColor(12711858);
                  g.fillRect(barX, y, volume * barWidth / 100, barHeight);
                  int labelY = y + barHeight + 15;
                  fontRenderer.drawText(g, "0", barX, labelY, 20);
                  fontRenderer.drawText(g, "100", barX + barWidth, labelY, 24);
               }
            }

            for(int l = board.items[i].firstLine; l <= board.items[i].lastLine; ++l) {
               if(l != board.items[i].firstLine) {
                  y += 15;
               }

               fontRenderer.drawText(g, board.items[i].lines[l].toString(), x, y, align);
               y += BitmapFont.lineHeight();
            }

            y += 15;
         }

         if(blinkOn && board.lastItem < board.itemCount - 3) {
            this.drawSpriteGroup(9, screenWidth - 15, y - 15);
         }

         fontRenderer.drawText(g, board.leftLabel.toString(), 15, screenHeight - 15, 36);
         fontRenderer.drawText(g, board.rightLabel.toString(), screenWidth - 15, screenHeight - 15, 40);
      }

   }

   /**
    * Level summary before play: level number, seconds available, the three move thresholds and the
    * running score, laid out downward from under image 3.
    */
   protected static void drawLevelSummary(Graphics g) {
      clipRect(g, 0, 0, screenWidth, screenHeight);
      imageWidth(2);
      int y = imageHeight(2);
      drawImageAt(2, 0, screenHeight - y);
      drawImageAt(3, 0, 0);
      y = imageHeight(3);
      y += 15;
      fontRenderer.drawText(g, strings[90] + Integer.toString(stepCount), screenWidth >> 1, y, 17);
      y += BitmapFont.lineHeight() + 15;
      fontRenderer.drawText(g, strings[65], 90, y, 20);
      fontRenderer.drawText(g, Integer.toString(secondsLeft), screenWidth - 90, y, 24);
      y += BitmapFont.lineHeight() + 5;
      fontRenderer.drawText(g, strings[66], 90, y, 20);
      fontRenderer.drawText(g, Integer.toString(threeStarMoves), screenWidth - 90, y, 24);
      y += BitmapFont.lineHeight() + 5;
      fontRenderer.drawText(g, strings[67], 90, y, 20);
      fontRenderer.drawText(g, Integer.toString(twoStarMoves), screenWidth - 90, y, 24);
      y += BitmapFont.lineHeight() + 5;
      fontRenderer.drawText(g, strings[68], 90, y, 20);
      fontRenderer.drawText(g, Integer.toString(oneStarMoves), screenWidth - 90, y, 24);
      y += BitmapFont.lineHeight() + 15;
      fontRenderer.drawText(g, strings[76] + " " + score, screenWidth >> 1, y, 17);
      y = screenHeight - (BitmapFont.lineHeight() + 5);
      fontRenderer.drawText(g, strings[88], screenWidth >> 1, y, 17);
   }

   /**
    * Results screen. Phase 0 shows the star rating earned; later phases show the move count,
    * seconds left, the parts written by computeRoundScore, bonusTotal and the score.
    */
   protected final void drawScoreScreen(Graphics g) {
      clipRect(g, 0, 0, screenWidth, screenHeight);
      drawX = imageWidth(2);
      drawY = imageHeight(2);
      drawImageAt(2, 0, screenHeight - drawY);
      drawImageAt(4, 0, 0);
      drawY = imageHeight(4);
      drawY += 15;
      if(statePhase == 0) {
         if(Avatar.getMoveCount() <= threeStarMoves) {
            fontRenderer.drawText(g, strings[96], screenWidth >> 1, drawY, 17);
            clearBuffer(scratchBuffer);
            scratchBuffer.append(Integer.toString(600) + " " + strings[77]);
            // The icon and text are centred as one group. For example, on a 240 px screen with a
            // 40 px icon and 100 px of text, (240 − 155) / 2 gives 42.
            drawX = screenWidth - (getTileWidth(39) + 15 + fontRenderer.getStringWidth(scratchBuffer.toString())) >> 1;
            // The rating sits midway between the heading and the bottom of the screen.
            drawY = screenHeight + drawY >> 1;
            this.drawSpriteGroup(5, drawX, drawY - (getTileHeight(39) >> 1) - 15);
            drawX += getTileWidth(39) + 15;
            fontRenderer.drawText(g, scratchBuffer.toString(), drawX, drawY - (getTileHeight(39) >> 1) - 15, 6);
            fontRenderer.drawText(g, strings[99], screenWidth >> 1, drawY + 15, 17);
         } else if(Avatar.getMoveCount() <= twoStarMoves) {
            fontRenderer.drawText(g, strings[97], screenWidth >> 1, drawY, 17);
            clearBuffer(scratchBuffer);
            scratchBuffer.append(Integer.toString(350) + " " + strings[77]);
            drawX = screenWidth - (getTileWidth(40) + 15 + fontRenderer.getStringWidth(scratchBuffer.toString())) >> 1;
            drawY = screenHeight + drawY >> 1;
            this.drawSpriteGroup(6, drawX, drawY - (getTileHeight(39) >> 1) - 15);
            drawX += getTileWidth(40) + 15;
            fontRenderer.drawText(g, scratchBuffer.toString(), drawX, drawY - (getTileHeight(39) >> 1) - 15, 6);
            fontRenderer.drawText(g, strings[100], screenWidth >> 1, drawY + 15, 17);
         } else if(Avatar.getMoveCount() <= oneStarMoves) {
            fontRenderer.drawText(g, strings[98], screenWidth >> 1, drawY, 17);
            clearBuffer(scratchBuffer);
            scratchBuffer.append(Integer.toString(150) + " " + strings[77]);
            drawX = screenWidth - (getTileWidth(41) + 15 + fontRenderer.getStringWidth(scratchBuffer.toString())) >> 1;
            drawY = screenHeight + drawY >> 1;
            this.drawSpriteGroup(7, drawX, drawY - (getTileHeight(39) >> 1) - 15);
            drawX += getTileWidth(41) + 15;
            fontRenderer.drawText(g, scratchBuffer.toString(), drawX, drawY - (getTileHeight(39) >> 1) - 15, 6);
            fontRenderer.drawText(g, strings[101], screenWidth >> 1, drawY + 15, 17);
         }

         drawY = screenHeight - (BitmapFont.lineHeight() + 5);
         fontRenderer.drawText(g, strings[88], screenWidth >> 1, drawY, 17);
      } else {
         // The detail view reads the fields computeRoundScore wrote during the first results
         // phase.
         fontRenderer.drawText(g, strings[89], screenWidth >> 1, drawY, 17);
         drawY += BitmapFont.lineHeight() + 15;
         fontRenderer.drawText(g, strings[70] + Avatar.getMoveCount() + strings[71] + secondsLeft, screenWidth >> 1, drawY, 17);
         drawY += BitmapFont.lineHeight() + 15;
         fontRenderer.drawText(g, strings[73], 90, drawY, 20);
         fontRenderer.drawText(g, Integer.toString(timeBonus), screenWidth - 90, drawY, 24);
         drawY += BitmapFont.lineHeight() + 5;
         fontRenderer.drawText(g, strings[74], 90, drawY, 20);
         fontRenderer.drawText(g, Integer.toString(moveBonus), screenWidth - 90, drawY, 24);
         drawY += BitmapFont.lineHeight() + 5;
         fontRenderer.drawText(g, strings[72], 90, drawY, 20);
         fontRenderer.drawText(g, Integer.toString(roundScore), screenWidth - 90, drawY, 24);
         drawY += BitmapFont.lineHeight() + 5;
         fontRenderer.drawText(g, strings[75], 90, drawY, 20);
         fontRenderer.drawText(g, Integer.toString(bonusTotal), screenWidth - 90, drawY, 24);
         drawY += BitmapFont.lineHeight() + 15;
         fontRenderer.drawText(g, strings[76] + " " + score, screenWidth >> 1, drawY, 17);
         drawY = screenHeight - (BitmapFont.lineHeight() + 5);
         fontRenderer.drawText(g, strings[88], screenWidth >> 1, drawY, 17);
      }

   }

   /**
    * End stats: the helpLines and menuLines that endGame or startGameOver filled through
    * paginateText, then the three star counters and the score.
    */
   protected final void drawStatsScreen(Graphics g) {
      clipRect(g, 0, 0, screenWidth, screenHeight);
      imageWidth(2);
      int bottomHeight = imageHeight(2);
      drawImageAt(2, 0, screenHeight - bottomHeight);
      drawImageAt(5, 0, 0);
      int y = imageHeight(5) + 15;

      for(int i = 0; i < itemCount; ++i) {
         if(i != 0) {
            y += 5;
         }

         fontRenderer.drawText(g, helpLines[i].toString(), screenWidth >> 1, y, 17);
         y += BitmapFont.lineHeight();
      }

      y += 15;

      for(int i = 0; i < pageCount && i < menuLines.length; ++i) {
         if(i != 0) {
            y += 5;
         }

         fontRenderer.drawText(g, menuLines[i].toString(), 15, y, 20);
         y += BitmapFont.lineHeight();
      }

      y += 15;
      fontRenderer.drawText(g, strings[66], 90, y, 20);
      fontRenderer.drawText(g, Integer.toString(threeStarCount) + " " + strings[104], screenWidth - 90, y, 24);
      y += BitmapFont.lineHeight() + 5;
      fontRenderer.drawText(g, strings[67], 90, y, 20);
      fontRenderer.drawText(g, Integer.toString(twoStarCount) + " " + strings[104], screenWidth - 90, y, 24);
      y += BitmapFont.lineHeight() + 5;
      fontRenderer.drawText(g, strings[68], 90, y, 20);
      fontRenderer.drawText(g, Integer.toString(oneStarCount) + " " + strings[104], screenWidth - 90, y, 24);
      y += BitmapFont.lineHeight() + 15;
      fontRenderer.drawText(g, strings[76] + " " + score, screenWidth >> 1, y, 17);
      y = screenHeight - (BitmapFont.lineHeight() + 5);
      fontRenderer.drawText(g, strings[88], screenWidth >> 1, y, 17);
   }

   /**
    * goalState is 1 for a crate on a goal and 0 otherwise, as set by updateGoalStates. With no
    * crates this returns true.
    */
   protected static boolean allCratesOnGoals() {
      boolean allOnGoals = true;

      for(int i = 0; i < crateCount; ++i) {
         if(crates[i].getGoalState() == 0) {
            allOnGoals = false;
         }
      }

      return allOnGoals;
   }

   /**
    * True when every crate not yet on a goal is the one at (ux, uy) and (x, y) is among the first
    * crateCount goals, so that moving it there would finish the level. For example, with three
    * crates, two on goals and the third at (4, 5) pushed onto a goal at (3, 5), the result is
    * true.
    */
   protected static boolean canPlaceAt(int x, int y, int ux, int uy) {
      boolean canPlace = true;

      for(int i = 0; i < crateCount; ++i) {
         if(crates[i].getGoalState() == 0) {
            canPlace = false;

            for(int g = 0; g < crateCount; ++g) {
               if(crates[i].getGridX() == ux && crates[i].getGridY() == uy && goals[g].isAt(x, y)) {
                  canPlace = true;
                  break;
               }
            }

            // The first crate off a goal that fails the test ends the scan with false.
            if(!canPlace) {
               return canPlace;
            }
         }
      }

      return canPlace;
   }

   /**
    * Marks each live crate 1 when it shares a cell with one of the first crateCount goals and 0
    * otherwise. tick calls it before allCratesOnGoals reads the marks.
    */
   protected static void updateGoalStates() {
      boolean goalFound = false;

      try {
         for(int i = 0; i < crateCount; ++i) {
            int gx = crates[i].getGridX();
            int gy = crates[i].getGridY();
            goalFound = false;

            for(int g = 0; g < crateCount; ++g) {
               if(goals[g].isAt(gx, gy)) {
                  goalFound = true;
                  // Setting g to crateCount ends the goal scan at the first match.
                  g = crateCount;
               }
            }

            if(goalFound) {
               crates[i].setGoalState(1);
            } else {
               crates[i].setGoalState(0);
            }
         }

      } catch (Exception e) {
      }
   }

   /**
    * Turns this tick's input into player and crate moves, but only while the player is not busy.
    * The hint cell blocks both steps and pushes.
    */
   protected final void handleMove() {
      int targetWalker = -1;
      if(!Avatar.busy) {
         // Every 100 ms, as reported by elapsed, a live hint either advances while
         // HintSolver.state is 0 or, at state 2, is cleared and restarts the 10 s hint wait.
         if(hintSolver.hintX != -1 && hintSolver.hintY != -1 && hintSolver.elapsed(100L)) {
            if(HintSolver.state == 0) {
               hintSolver.next(1, (byte)0);
            } else if(HintSolver.state == 2) {
               hintStartTime = now();
               hintSolver.hintX = -1;
               hintSolver.hintY = -1;
            }
         }

         int pX = Avatar.getGridX();
         int pY = Avatar.getGridY();
         // With actionPressed set and a queued move, the code enqueues move 32 and starts the
         // crate next to the player. Case 0 looks at y − 1 and starts that crate with code 1,
         // which the push code below uses for movement toward y + 1; the other cases mirror this.
         if(actionPressed == 1 && Avatar.getQueueLength() > 0 && Avatar.isPathClear()) {
            player.enqueueMove(32, true);
            switch(Avatar.peekQueuedMove()) {
            case 0:
               for(int i = 0; i < crateCount; ++i) {
                  if(crates[i].isAt(pX, pY - 1)) {
                     targetWalker = i;
                     break;
                  }
               }

               crates[targetWalker].startMove(1, true);
               return;
            case 1:
               for(int i = 0; i < crateCount; ++i) {
                  if(crates[i].isAt(pX, pY + 1)) {
                     targetWalker = i;
                     break;
                  }
               }

               crates[targetWalker].startMove(0, true);
               return;
            case 2:
               for(int i = 0; i < crateCount; ++i) {
                  if(crates[i].isAt(pX - 1, pY)) {
                     targetWalker = i;
                     break;
                  }
               }

               crates[targetWalker].startMove(3, true);
               return;
            case 3:
               for(int i = 0; i < crateCount; ++i) {
                  if(crates[i].isAt(pX + 1, pY)) {
                     targetWalker = i;
                     break;
                  }
               }

               crates[targetWalker].startMove(2, true);
               break;
            default:
               break;
            }

            return;
         }

         int i;
         int g;
         int tx;
         // heldDirection 1: the cell at x − 1 must be walkable and not the hint cell. A crate
         // there is pushed only if the cell beyond it is walkable, not the hint cell and free of
         // other crates; otherwise the step is abandoned.
         if(heldDirection == 1) {
            i = Avatar.getGridX();
            g = Avatar.getGridY();
            if(isWalkable(tileAt(i - 1, g)) && (i - 1 != hintSolver.hintX || g != hintSolver.hintY)) {
               for(tx = 0; tx < crateCount; ++tx) {
                  if(crates[tx].isAt(i - 1, g)) {
                     targetWalker = tx;
                     break;
                  }
               }

               if(targetWalker != -1) {
                  int tx2 = crates[targetWalker].getGridX();
                  int ty2 = crates[targetWalker].getGridY();
                  if(!isWalkable(tileAt(tx2 - 1, ty2)) || tx2 - 1 == hintSolver.hintX && ty2 == hintSolver.hintY) {
                     return;
                  }

                  for(tx = 0; tx < crateCount; ++tx) {
                     if(crates[tx].isAt(tx2 - 1, ty2)) {
                        return;
                     }
                  }

                  // finalPush is true when this push finishes the level. The goal sound below is
                  // then skipped, and the solve branch in tick stops track 3 and starts track 1.
                  this.finalPush = canPlaceAt(Avatar.getGridX() - 2, Avatar.getGridY(), Avatar.getGridX() - 1, Avatar.getGridY());

                  for(tx = 0; tx < crateCount; ++tx) {
                     if(goals[tx].isAt(Avatar.getGridX() - 2, Avatar.getGridY())) {
                        if(soundOn && !this.finalPush) {
                           this.startTrack(3);
                        }
                        break;
                     }
                  }

                  // Push codes are 2, 3, 0 and 1 for x − 1, x + 1, y − 1 and y + 1, and plain step
                  // codes are 7, 6, 4 and 5 for the same sides.
                  crates[targetWalker].startMove(2, true);
                  player.enqueueMove(2, true);
               } else {
                  player.enqueueMove(7, true);
               }
            }
         }

         // The remaining three blocks repeat the same checks for x + 1, y − 1 and y + 1.
         // heldDirection holds a single value, so at most one block runs per tick.
         if(heldDirection == 2) {
            i = Avatar.getGridX();
            g = Avatar.getGridY();
            if(isWalkable(tileAt(i + 1, g)) && (i + 1 != hintSolver.hintX || g != hintSolver.hintY)) {
               for(tx = 0; tx < crateCount; ++tx) {
                  if(crates[tx].isAt(i + 1, g)) {
                     targetWalker = tx;
                     break;
                  }
               }

               if(targetWalker != -1) {
                  int tx2 = crates[targetWalker].getGridX();
                  int ty2 = crates[targetWalker].getGridY();
                  if(!isWalkable(tileAt(tx2 + 1, ty2)) || tx2 + 1 == hintSolver.hintX && ty2 == hintSolver.hintY) {
                     return;
                  }

                  for(tx = 0; tx < crateCount; ++tx) {
                     if(crates[tx].isAt(tx2 + 1, ty2)) {
                        return;
                     }
                  }

                  this.finalPush = canPlaceAt(Avatar.getGridX() + 2, Avatar.getGridY(), Avatar.getGridX() + 1, Avatar.getGridY());

                  for(tx = 0; tx < crateCount; ++tx) {
                     if(goals[tx].isAt(Avatar.getGridX() + 2, Avatar.getGridY())) {
                        if(soundOn && !this.finalPush) {
                           this.startTrack(3);
                        }
                        break;
                     }
                  }

                  crates[targetWalker].startMove(3, true);
                  player.enqueueMove(3, true);
               } else {
                  player.enqueueMove(6, true);
               }
            }
         }

         if(heldDirection == 8) {
            i = Avatar.getGridX();
            g = Avatar.getGridY();
            if(isWalkable(tileAt(i, g - 1)) && (i != hintSolver.hintX || g - 1 != hintSolver.hintY)) {
               for(tx = 0; tx < crateCount; ++tx) {
                  if(crates[tx].isAt(i, g - 1)) {
                     targetWalker = tx;
                     break;
                  }
               }

               if(targetWalker != -1) {
                  int tx2 = crates[targetWalker].getGridX();
                  int ty2 = crates[targetWalker].getGridY();
                  if(!isWalkable(tileAt(tx2, ty2 - 1)) || tx2 == hintSolver.hintX && ty2 - 1 == hintSolver.hintY) {
                     return;
                  }

                  for(tx = 0; tx < crateCount; ++tx) {
                     if(crates[tx].isAt(tx2, ty2 - 1)) {
                        return;
                     }
                  }

                  this.finalPush = canPlaceAt(Avatar.getGridX(), Avatar.getGridY() - 2, Avatar.getGridX(), Avatar.getGridY() - 1);

                  for(tx = 0; tx < crateCount; ++tx) {
                     if(goals[tx].isAt(Avatar.getGridX(), Avatar.getGridY() - 2)) {
                        if(soundOn && !this.finalPush) {
                           this.startTrack(3);
                        }
                        break;
                     }
                  }

                  player.enqueueMove(0, true);
                  crates[targetWalker].startMove(0, true);
               } else {
                  player.enqueueMove(4, true);
               }
            }
         }

         if(heldDirection == 4) {
            i = Avatar.getGridX();
            g = Avatar.getGridY();
            if(isWalkable(tileAt(i, g + 1)) && (i != hintSolver.hintX || g + 1 != hintSolver.hintY)) {
               for(tx = 0; tx < crateCount; ++tx) {
                  if(crates[tx].isAt(i, g + 1)) {
                     targetWalker = tx;
                     break;
                  }
               }

               if(targetWalker != -1) {
                  int tx2 = crates[targetWalker].getGridX();
                  int ty2 = crates[targetWalker].getGridY();
                  if(!isWalkable(tileAt(tx2, ty2 + 1)) || tx2 == hintSolver.hintX && ty2 + 1 == hintSolver.hintY) {
                     return;
                  }

                  for(tx = 0; tx < crateCount; ++tx) {
                     if(crates[tx].isAt(tx2, ty2 + 1)) {
                        return;
                     }
                  }

                  this.finalPush = canPlaceAt(Avatar.getGridX(), Avatar.getGridY() + 2, Avatar.getGridX(), Avatar.getGridY() + 1);

                  for(tx = 0; tx < crateCount; ++tx) {
                     if(goals[tx].isAt(Avatar.getGridX(), Avatar.getGridY() + 2)) {
                        if(soundOn && !this.finalPush) {
                           this.startTrack(3);
                        }
                        break;
                     }
                  }

                  player.enqueueMove(1, true);
                  crates[targetWalker].startMove(1, true);
               } else {
                  player.enqueueMove(5, true);
               }
            }
         }
      }

   }

   /**
    * Cell value at x, y. An index outside the array is caught and reported as 20, which isWalkable
    * rejects and isCrateTile accepts, so off-map cells block movement.
    */
   protected static byte tileAt(int x, int y) {
      try {
         return tiles[y * levelWidth + x];
      } catch (Exception e) {
         return 20;
      }
   }

   /**
    * Draws the map, the hint, crates, the player, target overlays, the HUD and the levelPhase
    * banner, in that order, so each later layer covers the earlier ones.
    */
   protected final synchronized void drawGame(Graphics g) {
      g.setColor(9294181);
      clipRect(g, 0, 0, screenWidth, screenHeight);
      g.fillRect(0, 0, screenWidth, screenHeight);
      // Rows and columns that have scrolled fully off the top or left are skipped. With offsetY
      // −100, firstRow is 2 and the first drawn row starts at −100 + 76 = −24, partly visible.
      int firstRow;
      if(canScrollY) {
         firstRow = Math.abs(offsetY) / 38;
      } else {
         firstRow = 0;
      }

      int firstCol;
      if(canScrollX) {
         firstCol = Math.abs(offsetX) / 38;
      } else {
         firstCol = 0;
      }

      int ty = 0;
      int mty = firstRow * levelWidth;
      int tileY = offsetY + firstRow * 38;

      // Up to two extra rows and columns are drawn to cover partly visible cells, bounded by the
      // map size.
      while(ty < viewRows + 2 && mty < levelWidth * levelHeight) {
         int tx = firstCol;
         int tileX = offsetX + tx * 38;

         while(tx < viewColumns + firstCol + 2 && tx < levelWidth) {
            int ii = mty + tx;
            // Tile values 15 and 16 use baked tiles 10 and 0; every other value goes through
            // toImageIndex and is shifted down by one.
            if(tiles[ii] == 15) {
               g.drawImage(bakedTiles[10], tileX, tileY, 20);
            } else if(tiles[ii] == 16) {
               g.drawImage(bakedTiles[0], tileX, tileY, 20);
            } else {
               g.drawImage(bakedTiles[toImageIndex(tiles[ii]) - 1], tileX, tileY, 20);
            }

            ++tx;
            tileX += 38;
         }

         ++ty;
         mty += levelWidth;
         tileY += 38;
      }

      if(hintSolver.hintX != -1 && hintSolver.hintY != -1) {
         this.drawSpriteGroup(HintSolver.currentFrame(), offsetX + hintSolver.hintX * 38,
               offsetY + hintSolver.hintY * 38);
      }

      clipRect(g, 0, 0, screenWidth, screenHeight);
      // Crates are drawn row by row, top to bottom
      int currentRow = 0;
      // Each pass draws the crates on currentRow, then moves to the smallest greater row.
      // levelHeight stands for "no further row", and the pass at that value ends the loop. Lower
      // crates are drawn over higher ones.
      boolean cont = true;

      while(cont) {
         int nextRow = levelHeight;

         for(int i = 0; i < crateCount; ++i) {
            if(crates[i].gridY == currentRow) {
               crates[i].draw(offsetX, offsetY);
            }

            if(crates[i].gridY > currentRow && crates[i].gridY < nextRow) {
               nextRow = crates[i].gridY;
            }
         }

         if(currentRow == nextRow) {
            cont = false;
         } else {
            currentRow = nextRow;
         }
      }

      Avatar.draw(offsetX, offsetY);

      // Image 29 is drawn over each target cell. Index 37 in a 12-wide map is column 37 % 12 = 1
      // and row 37 / 12 = 3.
      for(int i = 0; i < this.targetTileIndices.length; ++i) {
         int tileIndex = this.targetTileIndices[i] & 255;
         drawImageAt(29, offsetX + tileIndex % levelWidth * 38,
               offsetY + tileIndex / levelWidth * 38);
      }

      // Move count and seconds left are drawn to the right of their icons, vertically centred on
      // them with anchor VCENTER | LEFT.
      drawSprite(GameData.spriteInfo[36], movesIconX, movesIconY, 0, 0);
      fontRenderer.drawText(g, Integer.toString(Avatar.getMoveCount()), movesIconX + getTileWidth(36) + 12, movesIconY + (getTileHeight(36) >> 1), 6);
      drawSprite(GameData.spriteInfo[37], timeIconX, timeIconY, 0, 0);
      fontRenderer.drawText(g, Integer.toString(secondsLeft), timeIconX + getTileWidth(37) + 12, timeIconY + (getTileHeight(37) >> 1), 6);
      clipRect(g, 0, 0, screenWidth, screenHeight);
      // Phases 0, 2 and 3 show a framed banner with strings[82], [83] or [84] near the middle of
      // the screen; phase 1 shows none.
      switch(levelPhase) {
      case 0:
         textWidth = fontRenderer.getStringWidth(strings[82]);
         drawX = screenWidth - textWidth >> 1;
         drawY = screenHeight - BitmapFont.lineHeight() - 38 >> 1;
         drawFramedBox(g, drawX, drawY, textWidth, 5987402, 4145458);
         fontRenderer.drawText(g, strings[82], drawX, drawY, 20);
         break;
      case 1:
      default:
         break;
      case 2:
         textWidth = fontRenderer.getStringWidth(strings[83]);
         drawX = screenWidth - textWidth >> 1;
         drawY = screenHeight - BitmapFont.lineHeight() - 38 >> 1;
         drawFramedBox(g, drawX, drawY, textWidth, 5987402, 4145458);
         fontRenderer.drawText(g, strings[83], drawX, drawY, 20);
         break;
      case 3:
         textWidth = fontRenderer.getStringWidth(strings[84]);
         drawX = screenWidth - textWidth >> 1;
         drawY = screenHeight - BitmapFont.lineHeight() - 38 >> 1;
         drawFramedBox(g, drawX, drawY, textWidth, 5987402, 4145458);
         fontRenderer.drawText(g, strings[84], drawX, drawY, 20);
      }

   }

   /**
    * Draws a one-line box around text at x, y: a fill 5 px beyond the text on each side and a
    * border one pixel outside the fill.
    */
   public static void drawFramedBox(Graphics g, int x, int y, int width, int fillColor, int borderColor) {
      g.setColor(borderColor);
      g.drawRect(x - 6, y - 6, width + 10, BitmapFont.lineHeight() + 10);
      g.setColor(fillColor);
      g.fillRect(x - 5, y - 5, width + 9, BitmapFont.lineHeight() + 9);
   }

   public static boolean hasScore() {
      return score > 0;
   }

   /**
    * Restarts the current level through the retry path, which deducts the retry penalty in tick.
    */
   public final void resetGame() {
      this.selectLevel(stepCount, true);
   }

   /**
    * Returns from the pause menu to play without touching the timers.
    */
   public final void resumePlay() {
      this.layoutButtons((byte)1);
      pendingState = 5;
   }

   /**
    * Maps tiles 35–51 onto baked tiles 1–17. drawGame subtracts one to index bakedTiles, so any
    * other tile value drawn must lie in 1–31.
    */
   protected static byte toImageIndex(byte levelIndex) {
      switch(levelIndex) {
      case 35:
         return (byte)1;
      case 36:
         return (byte)2;
      case 37:
         return (byte)3;
      case 38:
         return (byte)4;
      case 39:
         return (byte)5;
      case 40:
         return (byte)6;
      case 41:
         return (byte)7;
      case 42:
         return (byte)8;
      case 43:
         return (byte)9;
      case 44:
         return (byte)10;
      case 45:
         return (byte)11;
      case 46:
         return (byte)12;
      case 47:
         return (byte)13;
      case 48:
         return (byte)14;
      case 49:
         return (byte)15;
      case 50:
         return (byte)16;
      case 51:
         return (byte)17;
      default:
         return levelIndex;
      }
   }

   /**
    * Values 1–14. These are the only cells pickRandomEmptyCell offers.
    */
   private static boolean isFloorTile(byte index) {
      return index == 1 || index == 2 || index == 3 || index == 4 || index == 5 || index == 6 || index == 7 || index == 8 || index == 9 || index == 10 || index == 11 || index == 12 || index == 13 || index == 14;
   }

   /**
    * Values 15–24. findEscapeDirection treats them as closed sides; 15 and 16 are also walkable
    * targets.
    */
   private static boolean isCrateTile(byte levelIndex) {
      return levelIndex == 22 || levelIndex == 23 || levelIndex == 24 || levelIndex == 15 || levelIndex == 16 || levelIndex == 17 || levelIndex == 18 || levelIndex == 19 || levelIndex == 20 || levelIndex == 21;
   }

   /**
    * Values 25–31, collected into goals by loadLevel.
    */
   private static boolean isGoalTile(byte levelIndex) {
      return levelIndex == 25 || levelIndex == 26 || levelIndex == 27 || levelIndex == 28 || levelIndex == 29 || levelIndex == 30 || levelIndex == 31;
   }

   /**
    * Values 15 and 16, which loadLevel records in targetTileIndices.
    */
   private static boolean isTargetTile(byte levelIndex) {
      return levelIndex == 15 || levelIndex == 16;
   }

   /**
    * A step or push may enter floor, goal or target cells; any other value blocks it.
    */
   private boolean isWalkable(byte levelIndex) {
      return isFloorTile(levelIndex) || isGoalTile(levelIndex) || isTargetTile(levelIndex);
   }

   /**
    * Both size helpers return 0 for a bad index, a missing array or an unloaded image.
    */
   public static int imageWidth(int index) {
      return index >= 0 && tileImages != null && index < tileImages.length && tileImages[index] != null ? tileImages[index].getWidth() : 0;
   }

   public static int imageHeight(int index) {
      return index >= 0 && tileImages != null && index < tileImages.length && tileImages[index] != null ? tileImages[index].getHeight() : 0;
   }

   /**
    * Word-wraps txt to maxWidth into target and reports the size. '|' forces a break and is
    * dropped, while a space, '.' or the last character closes a word. For example, with 10 px
    * characters, "ab cd" fits on one line at maxWidth 50 (30 + 20), but at 40 it splits into "ab"
    * and "cd".
    */
   public final long wrapText(StringBuffer[] target, String txt, int maxWidth) {
      int lineCount = 0;
      int longestLine = 0;
      long widest = 0L;
      if(txt != null) {
         StringBuffer line = new StringBuffer(60);
         StringBuffer word = new StringBuffer(20);
         if(target != null) {
            for(int i = 0; i < target.length; ++i) {
               clearBuffer(target[i]);
            }
         }

         for(int i = 0; i < txt.length(); ++i) {
            char charAt;
            // Separators other than '|' stay on the end of the word, so a space is measured with
            // the word before it.
            if((charAt = txt.charAt(i)) != '|') {
               word.append(charAt);
            }

            if(charAt == '|' || charAt == ' ' || charAt == '.' || i == txt.length() - 1) {
               // The test uses the trimmed word, so a trailing space alone cannot push a word onto
               // the next line.
               if(fontRenderer.getStringWidth(line.toString()) + fontRenderer.getStringWidth(word.toString().trim()) > maxWidth) {
                  // A word wider than the whole line is split character by character, emitting
                  // full lines until the rest fits.
                  if(fontRenderer.getStringWidth(word.toString()) > maxWidth) {
                     while(word.length() > 0) {
                        char first = word.charAt(0);
                        if(fontRenderer.getStringWidth(line.toString()) + fontRenderer.getCharWidth(first) > maxWidth) {
                           if(fontRenderer.getStringWidth(word.toString()) > maxWidth) {
                              int lineWidth = fontRenderer.getStringWidth(line.toString().trim());
                              int lineSize;
                              if((lineSize = appendToBuffer(target, lineCount++, line.toString().trim())) > longestLine) {
                                 longestLine = lineSize;
                              }

                              if(lineWidth > widest) {
                                 widest = lineWidth;
                              }

                              clearBuffer(line);
                              continue;
                           }

                           break;
                        }

                        line.append(first);
                        word.deleteCharAt(0);
                     }
                  }

                  int lineWidth = fontRenderer.getStringWidth(line.toString().trim());
                  int lineSize;
                  if((lineSize = appendToBuffer(target, lineCount++, line.toString().trim())) > longestLine) {
                     longestLine = lineSize;
                  }

                  if(lineWidth > widest) {
                     widest = lineWidth;
                  }

                  // In mid-text the word that did not fit starts the next line. At a '|' or the
                  // end of the text it is emitted as its own line.
                  if(charAt != '|' && i != txt.length() - 1) {
                     clearBuffer(line);
                     line.append(word.toString());
                  } else {
                     int wordWidth = fontRenderer.getStringWidth(word.toString().trim());
                     int wordSize;
                     if((wordSize = appendToBuffer(target, lineCount++, word.toString().trim())) > longestLine) {
                        longestLine = wordSize;
                     }

                     if(wordWidth > widest) {
                        widest = wordWidth;
                     }

                     clearBuffer(line);
                  }
               } else if(charAt != '|' && i != txt.length() - 1) {
                  line.append(word.toString());
               } else {
                  line.append(word.toString());
                  int lineWidth = fontRenderer.getStringWidth(line.toString().trim());
                  int lineSize;
                  if((lineSize = appendToBuffer(target, lineCount++, line.toString().trim())) > longestLine) {
                     longestLine = lineSize;
                  }

                  if(lineWidth > widest) {
                     widest = lineWidth;
                  }

                  if(charAt == '|') {
                     clearBuffer(line);
                  }
               }

               clearBuffer(word);
            }
         }
      }

      System.gc();
      // widest line width in the high word, then line count and longest line length
      return widest << 32 | lineCount << 16 & 0xffff0000L | longestLine & 0xffffL;
   }

   /**
    * Stores the state and return page that handleMenuChoice cases 14 and 18 use. In name-entry
    * mode it loads the current name into item 1 and records each character's index in NAME_CHARS
    * for the cursor editor.
    */
   public final void setMenuText(byte next, byte page, int item) {
      this.nextState = next;
      this.returnPage = page;
      this.returnItem = item;
      this.charIndex = 0;
      int i;
      if(board.mode == 2) {
         clearBuffer(board.items[1].lines[0]);
         if(this.playerName.length() > 0) {
            board.items[1].lines[0].append(this.playerName.toString());

            // A character not found in NAME_CHARS leaves that nameCharIndexes entry unchanged.
            for(i = 0; i < this.playerName.length(); ++i) {
               for(int charFound = 0; charFound < GameData.NAME_CHARS.length; ++charFound) {
                  if(this.playerName.toString().charAt(i) == GameData.NAME_CHARS[charFound]) {
                     this.nameCharIndexes[i] = charFound;
                     break;
                  }
               }
            }
         } else {
            // With no name stored, the field starts as six 'A' characters at index 0.
            for(i = 0; i < 6; ++i) {
               board.items[1].lines[0].append('A');
               this.nameCharIndexes[i] = 0;
            }
         }

         this.nameCursor = 0;
      }

   }

   /**
    * Wraps the first intro page and copies its lines into messageLines, so the text survives
    * clearText releasing the shared buffers.
    */
   private void loadMenuLayout() {
      this.layoutText(GameData.introTexts, 0, 0, screenHeight, screenWidth);
      this.showTextPage(GameData.introTexts[0]);
      if(this.menuLines != null) {
         this.messageLines = new StringBuffer[this.menuLines.length];

         for(int i = 0; i < this.menuLines.length; ++i) {
            this.messageLines[i] = new StringBuffer(this.menuLines[i].length());
            this.messageLines[i].append(this.menuLines[i].toString());
         }
      }

      this.clearText();
   }

   /**
    * Opens info page `page` in gameState 6, pendingState 13, and keeps anchor for paintTextPage.
    */
   public final void showInfoPage(byte page, int anchor) {
      gameState = 6;
      pendingState = 13;
      textPage = page;
      pageAnchor = anchor;
      this.showTextPage(GameData.infoTexts[textPage]);
   }

   /**
    * Sets the text area and measures every page in the set so the line buffers can hold the
    * largest of them. In each page, entry 0 is the heading text, the last entry is the footer, the
    * second-to-last is the title, and any other entries are body text; -1 marks an absent entry.
    */
   private void layoutText(byte[][] page, int offX, int offY, int width, int height) {
      areaX = offX;
      listTop = offY;
      areaWidth = width;
      listBottom = height;
      short menuRows = 0;
      short menuColumns = 0;
      int titleLength = 0;
      int footerLength = 0;
      short helpRows = 0;
      short helpColumns = 0;

      for(int i = 0; i < page.length; ++i) {
         for(int j = 0; j < page[i].length; ++j) {
            byte index;
            if((index = page[i][j]) != -1 && strings[index] != null) {
               if(j == 0) {
                  if(strings[index].length() > helpColumns) {
                     long wrapped;
                     short rows;
                     // Bits 16–31 of wrapText's result give the line count, and the low 16 bits,
                     // from appendToBuffer's return, give the capacity used for each buffer.
                     if((rows = (short)((wrapped = this.wrapText(null, strings[index], areaWidth)) >> 16 & 0xffffL)) > helpRows) {
                        helpRows = rows;
                     }

                     short columns;
                     if((columns = (short)(wrapped & 0xffffL)) > helpColumns) {
                        helpColumns = columns;
                     }
                  }
               } else if(j == page[i].length - 1) {
                  if(strings[index].length() > footerLength) {
                     footerLength = strings[index].length();
                  }
               } else if(j == page[i].length - 2) {
                  if(strings[index].length() > titleLength) {
                     titleLength = strings[index].length();
                  }
               } else {
                  long wrapped;
                  short rows;
                  if((rows = (short)((wrapped = this.wrapText(null, strings[index], areaWidth)) >> 16 & 0xffffL)) > menuRows) {
                     menuRows = rows;
                  }

                  short columns;
                  if((columns = (short)(wrapped & 0xffffL)) > menuColumns) {
                     menuColumns = columns;
                  }
               }
            }
         }
      }

      // These buffers are what paginateText later fills, so a page outside the measured set may
      // need more lines than were allocated.
      this.menuLines = new StringBuffer[menuRows];

      for(int j = 0; j < menuRows; ++j) {
         this.menuLines[j] = new StringBuffer(menuColumns);
      }

      this.helpLines = new StringBuffer[helpRows];

      for(int j = 0; j < helpRows; ++j) {
         this.helpLines[j] = new StringBuffer(helpColumns);
      }

      this.titleText = new StringBuffer(titleLength);
      this.footerText = new StringBuffer(footerLength);
   }

   /**
    * Drops every text buffer and stops the blink. paginateText needs a new layoutText after this,
    * because it writes into titleText and footerText.
    */
   private void clearText() {
      if(this.menuLines != null) {
         for(int i = 0; i < this.menuLines.length; ++i) {
            this.menuLines[i] = null;
         }

         this.menuLines = null;
      }

      this.helpLines = null;
      this.titleText = null;
      this.footerText = null;
      this.blinkOn = false;
      System.gc();
   }

   /**
    * Wraps a page to the current area width set by layoutText.
    */
   private void showTextPage(byte[] text) {
      this.paginateText(text, this.areaWidth);
   }

   /**
    * Fills helpLines (line count in itemCount), titleText, footerText and menuLines (line count in
    * pageCount) from one page, then works out how many body lines fit in listBottom.
    */
   private void paginateText(byte[] page, int areaWidth) {
      this.blinkOn = true;
      this.itemCount = 0;
      this.pageCount = 0;
      int w = areaWidth;

      int i;
      for(i = 0; i < page.length; ++i) {
         byte id = page[i];
         if(i == 0) {
            if(id != -1 && strings[id] != null) {
               this.itemCount = (int)(this.wrapText(this.helpLines, strings[id], w) >> 16 & 65535L);
            }
         } else if(i == page.length - 1) {
            this.footerText.delete(0, this.footerText.length());
            if(id != -1 && strings[id] != null) {
               this.footerText.append(strings[id]);
               // Bits 32–47 of wrapText's result hold the widest line in pixels.
               this.footerWidth = (int)(this.wrapText(null, strings[id], w) >> 32 & 65535L);
            }
         } else if(i == page.length - 2) {
            this.titleText.delete(0, this.titleText.length());
            if(id != -1 && strings[id] != null) {
               this.titleText.append(strings[id]);
               this.titleWidth = (int)(this.wrapText(null, strings[id], w) >> 32 & 65535L);
            }
         } else if(strings[id] != null && this.menuLines != null) {
            this.pageCount = (int)(this.wrapText(this.menuLines, strings[id], w) >> 16 & 65535L);
         }
      }

      // pageIndex is the last visible body line and starts at the last line, so everything is
      // shown when it all fits.
      this.topLine = 0;
      this.pageIndex = this.pageCount - 1;
      this.listHeight = 0;
      // The heading block is 15 px + first line + (line height + 5) per further line + 15 px. With
      // 10 px lines and two heading lines that is 15 + 10 + 15 + 15 = 55.
      if(this.itemCount > 0) {
         this.listHeight += 15;
         this.listHeight += BitmapFont.lineHeight() + (BitmapFont.lineHeight() + 5) * (this.itemCount - 1);
         this.listHeight += 15;
      }

      for(i = 0; i < this.pageCount; ++i) {
         int rowHeight;
         if(i == 0) {
            rowHeight = BitmapFont.lineHeight();
         } else {
            rowHeight = BitmapFont.lineHeight() + 5;
         }

         if(this.listHeight + rowHeight > this.listBottom) {
            this.pageIndex = i - 1;
            break;
         }

         this.listHeight += rowHeight;
      }

      this.layoutButtons((byte)3);
   }

   /**
    * Draws the heading lines centred, then body lines topLine to pageIndex with the given anchor,
    * scroll arrows while blinkOn is set, and the title and footer in the bottom corners.
    */
   public final void paintTextPage(Graphics g, int anchor) {
      int x = this.areaX + (this.areaWidth >> 1);
      // The block is centred vertically in listBottom using the listHeight that paginateText
      // measured.
      int y = this.listTop + (this.listBottom - this.listHeight >> 1);
      if(this.itemCount > 0) {
         BitmapFont.lineHeight();
         BitmapFont.lineHeight();
      }

      if(this.itemCount > 0) {
         y += 15;

         for(int i = 0; i < this.itemCount; ++i) {
            if(i != 0) {
               y += 5;
            }

            fontRenderer.drawText(g, this.helpLines[i].toString(), x, y, 17);
            y += BitmapFont.lineHeight();
         }

         y += 30;
      }

      if(this.blinkOn && this.topLine > 0) {
         this.drawSpriteGroup(8, screenWidth - 15, y);
      }

      // Only the horizontal anchor bits move x: LEFT uses the area's left edge and HCENTER its
      // centre.
      if((anchor & Graphics.LEFT) == Graphics.LEFT) {
         x = this.areaX;
      } else if((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
         x = this.areaX + (this.areaWidth >> 1);
      }

      int i;
      // textPage 1 draws the score table from nameBuffers and scores, skipping empty
      // entries. On pendingState 10 the rank icon is drawn beside highlightRank while blinkOn
      // is set.
      if(this.textPage == 1) {
         for(i = this.topLine; i <= this.pageIndex && i < this.menuLines.length; ++i) {
            if(i != 0) {
               y += 5;
            }

            int nameX = 15 + getTileWidth(42);
            if(nameBuffers[i].length() > 0 && scores[i] > 0) {
               fontRenderer.drawText(g, i + 1 + ". " + nameBuffers[i].toString(), nameX, y, 20);
               fontRenderer.drawText(g, Integer.toString(scores[i]), screenWidth - (15 + getTileWidth(42)), y, 24);
            }

            if(pendingState == 10 && i == highlightRank && this.blinkOn) {
               int iw = imageWidth(7);
               int ih = imageHeight(7);
               int iconX = nameX - (iw + 1);
               int iconY = y + (BitmapFont.lineHeight() - ih >> 1);
               clipRect(g, iconX, iconY, iw, ih);
               drawImageAt(7, iconX, iconY);
            }

            y += BitmapFont.lineHeight();
         }
      } else {
         for(i = this.topLine; i <= this.pageIndex && i < this.menuLines.length; ++i) {
            if(i != 0) {
               y += 5;
            }

            fontRenderer.drawText(g, this.menuLines[i].toString(), x, y, anchor);
            y += BitmapFont.lineHeight();
         }
      }

      // The down arrow shows while lines remain below pageIndex.
      if(this.blinkOn && this.pageIndex < this.pageCount - 1) {
         this.drawSpriteGroup(9, screenWidth - 15, this.listTop + this.listBottom);
      }

      // The title sits at the bottom left with anchor BOTTOM | LEFT and the footer at the bottom
      // right with BOTTOM | RIGHT.
      if(this.titleText.length() > 0) {
         fontRenderer.drawText(g, this.titleText.toString(), 15, screenHeight - 5, 36);
      }

      if(this.footerText.length() > 0) {
         fontRenderer.drawText(g, this.footerText.toString(), screenWidth - 15, screenHeight - 5, 40);
      }

   }

   /**
    * Runs from tick when a fade-in reaches full alpha, dispatches on overlayArg to the next page
    * or state, and always finishes with showOverlayOpaque.
    */
   private void handleMenuChoice() {
      switch (overlayArg) {
         case 0:
            board.showPage((byte) 1, 1);
            break;
         case 1:
            board.showPage((byte) 0, 1);
            break;
         case 2:
            this.showInfoPage((byte) 2, 20);
            break;
         case 3:
            gameState = 4;
            pendingState = 3;
            board.showPage((byte) 0, 6);
            break;
         case 4:
            this.showInfoPage((byte) 0, 20);
            break;
         case 5:
            gameState = 4;
            pendingState = 3;
            board.showPage((byte) 0, 5);
            break;
         case 6:
            stopTrack(0);
            gameState = 4;
            pendingState = 15;
            break;
         case 7:
            gameState = 4;
            pendingState = 3;
            board.showPage((byte) 0, 3);
            break;
         case 8:
            board.showPage((byte) 6, 1);
            break;
         case 9:
            board.showPage((byte) 0, 4);
            break;
         case 10:
            this.buildLevelMenu();
            break;
         case 11:
            board.showPage((byte) 0, 2);
            break;
         case 12:
            // A new game starts at level 1. The tutorial is shown on the first two starts:
            // progress 0 becomes 1 and progress 1 becomes 2, each saved, and from 2 on the
            // tutorial is skipped.
            this.selectLevel(1, false);
            if (progress < 2) {
               showTutorial = true;
               ++progress;
               saveSettings();
            }
            break;
         case 13:
            board.showPage((byte) 2, 1);
            this.setMenuText((byte) 4, (byte) 6, 1);
            break;
         case 14:
            board.showPage(returnPage, returnItem);
            break;
         case 15:
            // The sound page opens with item 1 selected when sound is on and item 2 when it is
            // off.
            board.showPage((byte) 9, soundOn ? 1 : 2);
            break;
         case 16:
            board.showPage((byte) 6, 2);
            break;
         case 17:
            board.showPage((byte) 3, 1);
            break;
         case 18:
            board.showPage((byte) 2, 1);
            this.setMenuText(nextState, returnPage, returnItem);
            break;
         case 19:
            this.exitGame();
            break;
         case 20:
            this.layoutButtons((byte) 0);
            stateTimestamp = now();
            gameState = 1;
            break;
         case 21:
            this.showTitle();
            break;
         case 22:
            this.playMusic();
            stateTimestamp = now();
            gameState = 3;
            break;
         case 23:
            gameState = 4;
            pendingState = 3;
            board.showPage((byte) 0, 1);
            break;
         case 24: {
            showTutorial = false;
            pendingState = 11;
            statePhase = 0;
            this.textPage = 0;
            this.showTextPage(GameData.gameTexts[this.textPage]);
            long time = now();
            stateTimestamp = time;
            secondTimestamp = time;
            lastClock = time;
            break;
         }
         case 25: {
            this.layoutButtons((byte) 4);
            pendingState = 4;
            long time = now();
            stateTimestamp = time;
            secondTimestamp = time;
            lastClock = time;
            break;
         }
         case 26:
            this.startPlaying();
            break;
         case 27:
            this.showLevelResults();
            break;
         case 28:
            this.endGame();
            break;
         case 29:
            this.startGameOver();
            break;
         case 30:
            this.retryOrNextLevel();
            break;
         case 31:
            pendingState = 9;
            board.showPage((byte) 4, 1);
            break;
         case 32:
            this.resumePlay();
            break;
         case 34:
            this.openMenu((byte) 0);
            break;
         case 35: {
            // Reached after the menu images finish loading. It shows the page that openMenu
            // recorded and returns to the live menu state with fresh timers.
            board.showPage(menuReturnPage, 1);
            long time = now();
            stateTimestamp = time;
            secondTimestamp = time;
            lastClock = time;
            pendingState = 3;
            break;
         }
         case 36:
            this.openMenu((byte) 7);
            break;
         case 37:
         case 42:
         case 43:
            gameState = 4;
            pendingState = 3;
            board.showPage((byte) 0, 1);
            break;
         case 38:
         case 41:
            gameState = 4;
            pendingState = 14;
            break;
         case 39:
            board.showPage((byte) 8, 1);
            pendingState = 3;
            break;
         case 40:
            this.showInfoPage((byte) 3, 17);
            break;
         case 44:
            this.showInfoPage((byte) 1, 20);
            break;
         case 45:
            this.showInfoPage((byte) 4, 17);
            break;
         case 46:
            this.showInfoPage((byte) 5, 17);
            break;
         case 47:
            gameState = 4;
            pendingState = 3;
            board.showPage((byte) 0, 3);
            break;
         case 48:
            board.showPage((byte) 11, 1);
            break;
         case 49:
            saveSettings();
            board.showPage((byte) 6, 3);
            break;
         default:
            break;
      }

      this.showOverlayOpaque();
   }
}
