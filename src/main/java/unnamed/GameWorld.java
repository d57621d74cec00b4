/*
 * Runs the play field: the player, up to 60 computer-driven actors, 40 shot slots, 27 collectible
 * items and up to 3 floating score popups, all kept in static arrays that every method reads and
 * writes. Each tick, update() handles game over and rush mode, then moves the player, actors and
 * shots, updates score, stats and items, and rebuilds a Y-sorted draw list that paintLayers()
 * walks. Actors find their way with per-area distance maps loaded by loadLevel() and packed by
 * buildDirectionMaps() into two-bit direction maps. loadImages() must run before drawing, and
 * loadLevel() before actors move.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld extends SpriteAnimator {

   /**
    * Palettes passed to GameScreen.drawPanel for the energy bar; the normal and alert versions
    * differ only in their third entry.
    */
   public static final int energyColors[] = { 13107, 2978430, 5812424, 50, 5, 1, 0, 0 };
   public static final int energyColorsAlert[] = { 13107, 2978430, 16448250, 50, 5, 1, 0, 0 };
   /**
    * Health bar palettes; again only the third entry differs between the alert and normal
    * versions.
    */
   public static final int healthColorsAlert[] = { 10031377, 13373713, 16716049, 50, 5, 1, 0, 0 };
   public static final int healthColors[] = { 10031377, 13373713, 16448250, 50, 5, 1, 0, 0 };
   /**
    * Masks for the two-bit slot of each of the four cells packed into one direction-map byte,
    * indexed by cellIndex & 3.
    */
   public static final short directionMasks[] = { 3, 12, 48, 192 };
   /**
    * One row per level, holding three x,y cell pairs; callers pick an even index and read the pair
    * at index and index + 1.
    */
   public static final byte respawnCells[][] = { { 1, 17, 17, 1, 34, 17 }, { 18, 14, 30, 18, 6, 4 }, { 13, 14, 20, 4, 3, 17 }, { 2, 6, 30, 7, 32, 34 } };
   /**
    * Item respawn delay per item type (items[][1], 0..11); it is multiplied by difficulty and 10
    * when an item is taken.
    */
   public static final short respawnDelays[] = { 0x14, 0x14, 0x14, 0x14, 0x14, 0x14, 0x14, 0x14, 0x14, 0x14, 0x14, 0x14 };
   public static final byte walkTileLimits[] = { 4, 2, 1, 3 };
   public static final byte shotTileLimits[] = { 74, 59, 60, 20 };
   public static int score;
   /**
    * Level multiplier on every score gain: 3 on level 2, 2 on level 1, 1 elsewhere, set by
    * loadLevel.
    */
   public static byte scoreScale = 1;
   public static int frameCounter;
   public static byte energyFlashTimer;
   public static byte idleTicks;
   public static byte walkTicks;
   public static byte lastEnergy;
   public static boolean regenerating;
   /**
    * healthFlashTimer counts frames drawn with the alert health palette; healthAlertTimer counts
    * normal-palette frames left before a healthy bar turns solid alert colour again.
    */
   public static byte healthFlashTimer;
   public static byte healthAlertTimer;
   public static byte stepCounter = 0;
   /**
    * Item rows: [0] level, [1] type, [2] x cell, [3] y cell, [4] respawn countdown (-1 while
    * present), [5] animation frame, [6] frame tick.
    */
   public static short items[][] = { { 0, 6, 11, 11, -1, 0, 0 }, { 0, 6, 24, 23, -1, 0, 0 }, { 0, 1, 29, 4, -1, 0, 0 }, { 0, 1, 33, 35, -1, 0, 0 }, { 0, 1, 11, 24, -1, 0, 0 }, { 0, 5, 2, 35, -1, 0, 0 }, { 0, 5, 24, 11, -1, 0, 0 }, { 1, 11, 2, 4, -1, 0, 0 }, { 1, 11, 33, 4, -1, 0, 0 }, { 1, 4, 12, 13, -1, 0, 0 }, { 1, 4, 33, 18, -1, 0, 0 }, { 1, 4, 2, 35, -1, 0, 0 }, { 1, 8, 13, 35, -1, 0, 0 }, { 1, 8, 2, 22, -1, 0, 0 }, { 1, 10, 19, 18, -1, 0, 0 }, { 1, 10, 21, 35, -1, 0, 0 }, { 2, 9, 33, 35, -1, 0, 0 }, { 2, 7, 18, 4, -1, 0, 0 }, { 2, 2, 33, 10, -1, 0, 0 }, {
         2, 2, 17, 35, -1, 0, 0 }, { 2, 0, 33, 4, -1, 0, 0 }, { 2, 0, 33, 25, -1, 0, 0 }, { 2, 0, 2, 35, -1, 0, 0 }, { 3, 1, 11, 13, -1, 0, 0 }, { 3, 1, 6, 28, -1, 0, 0 }, { 3, 6, 2, 4, -1, 0, 0 }, { 3, 0, 33, 6, -1, 0, 0 }
   };
   /**
    * [0] health and [1] energy, both 0..100; [2] is the energy value that regeneration climbs
    * toward.
    */
   public static byte playerStats[] = new byte[3];
   /**
    * Player cell as row * mapWidth + column, recomputed after each player move and used by actor
    * path finding and targetHit.
    */
   public static int currentCell;
   /**
    * Cleared at the start of every updatePlayer and set during the pickup state; while set,
    * handleKey ignores movement and fire keys.
    */
   public static boolean frozen;
   public static short spawnPoints[][] = { { 7, 7 } };
   public static byte level;
   /**
    * Rows of {kind, index, sortY}; kind 0 is an actor, 1 an item, 2 the player, and kind -1 ends
    * the list.
    */
   public static short drawList[][] = null;
   /**
    * Per distance map, the cell whose distance is lowest; direction-map walks stop when they reach
    * it.
    */
   public static short targetCells[] = null;
   /**
    * One byte per map cell per area, read unsigned; 255 marks a cell the wander code treats as
    * unreachable.
    */
   public static byte distanceMaps[][] = null;
   public static byte directionMaps[][] = null;
   /**
    * Actor ints: [0] x pixel, [1] y pixel, [2] cell being entered, [3] wait ticks, [4] wander goal
    * cell or -1, [5] count of chase steps taken without a clear line, [6] death blink and respawn
    * timer.
    */
   public static int actors[][] = new int[60][7];
   /**
    * Actor bytes: [0] type (0 is a free slot), [1] direction 0 up, 1 down, 2 left, 3 right, [2]
    * behaviour state, [3] level, [4] animation set, [5] animation, [6] frame, [7] frame tick, [8]
    * fire cooldown.
    */
   public static byte actorStates[][] = new byte[60][9];
   /**
    * Shot slots form a ring of 40: position is [0] x and [1] y, kind is [0] owner kind (0 from the
    * player) and [1] direction.
    */
   public static int shotPositions[][] = new int[40][3];
   public static byte shotKinds[][] = new byte[40][2];
   public static boolean shotAlive[] = new boolean[40];
   public static byte nextShotSlot;
   /**
    * Three-slot popup ring: decoded text, screen position and an upward drift offset.
    */
   public static byte popupData[][] = new byte[3][];
   public static int popupPositions[][] = new int[3][2];
   public static int popupOffsets[] = new int[3];
   public static byte nextPopupSlot;
   /**
    * 0 normally, 1 in rush mode; used as a shift so rush doubles player step length and player
    * animation speed and halves actor animation speed.
    */
   public static byte rushShift;
   public static byte rushMarkerFrames;
   /**
    * Multiplies score gains, item respawn delays and damage from enemy shots; resetGame sets it to
    * 0.
    */
   public static byte difficulty;

   /**
    * Maps one key code to a player action and returns false only for codes it does not handle.
    * Movement keys first test the point 8 px ahead; if it is blocked, shiftFromWall may nudge the
    * player toward an opening, and only then does the walk state start. The facing direction
    * changes even when neither succeeds.
    */
   public final boolean handleKey(int keyCode) {
      boolean handled = true;

      switch (keyCode) {
      // Key release: setState turns 0 into idle only when walking or idle, so a running pickup or
      // fire animation is not cut short.
      case -1:
         setState((byte) 0);
         break;

      case 1: // left
         if (frozen) break;

         // Short-circuit order matters: shiftFromWall moves the player as a side effect, so it
         // runs only when the straight step is blocked.
         if (!GameScreen.isBlocked(SpriteAnimator.playerX - 8, SpriteAnimator.playerY, false) || shiftFromWall(2)) {
            setState((byte) 2);
         }

         playerDirection = 2;
         break;

      case 2: // right
         if (frozen) break;

         if (!GameScreen.isBlocked(SpriteAnimator.playerX + 8, SpriteAnimator.playerY, false) || shiftFromWall(3)) {
            setState((byte) 2);
         }

         playerDirection = 3;
         break;

      case 4: // up
         if (frozen) break;

         if (!GameScreen.isBlocked(SpriteAnimator.playerX, SpriteAnimator.playerY - 8, false) || shiftFromWall(0)) {
            setState((byte) 2);
         }

         playerDirection = 0;
         break;

      case 8: // down
         if (frozen) break;

         if (!GameScreen.isBlocked(SpriteAnimator.playerX, SpriteAnimator.playerY + 8, false) || shiftFromWall(1)) {
            setState((byte) 2);
         }

         playerDirection = 1;
         break;

      case 16: // fire
         if (frozen) break;

         // Fire enters state 4 and spawns a kind-0 shot in the current facing; clearing keys stops
         // the same press from being read again.
         setState((byte) 4);
         spawnShot(SpriteAnimator.playerX, SpriteAnimator.playerY, playerDirection, (byte) 0);
         GameScreen.clearKeys();
         break;

      // These codes are consumed with no action so they still report handled.
      case 64:
      case 128:
      case 256:
         break;

      // Passes control to the screen with state 6; the second argument is used as the screen code
      // expects.
      case 512:
         CrankMIDlet.screen.setState(6, 50);
         break;

      default:
         handled = false;
         break;
      }

      return handled;
   }

   /**
    * Empties all 60 slots, then fills the fixed roster in order; the last argument is the level
    * each actor lives in, so actors of other levels stay dormant until that level loads.
    */
   public final void initActors() {
      // Type 0 marks a free slot, which spawnActor looks for.
      for (int index = 0; index < actors.length; index++)
         actorStates[index][0] = 0;

      spawnActor((byte) 2, 2, 4, (byte) 2, (byte) 1, (byte) 0);
      spawnActor((byte) 2, 23, 28, (byte) 2, (byte) 1, (byte) 0);
      spawnActor((byte) 2, 3, 4, (byte) 3, (byte) 1, (byte) 0);
      spawnActor((byte) 2, 24, 28, (byte) 3, (byte) 1, (byte) 0);
      spawnActor((byte) 2, 2, 5, (byte) 1, (byte) 1, (byte) 0);
      spawnActor((byte) 2, 23, 29, (byte) 1, (byte) 1, (byte) 0);
      spawnActor((byte) 1, 9, 28, (byte) 2, (byte) 2, (byte) 0);
      spawnActor((byte) 1, 19, 31, (byte) 2, (byte) 2, (byte) 0);
      spawnActor((byte) 1, 2, 4, (byte) 3, (byte) 1, (byte) 1);
      spawnActor((byte) 1, 33, 4, (byte) 2, (byte) 1, (byte) 1);
      spawnActor((byte) 1, 15, 23, (byte) 2, (byte) 2, (byte) 1);
      spawnActor((byte) 1, 25, 26, (byte) 2, (byte) 2, (byte) 1);
      spawnActor((byte) 5, 2, 4, (byte) 3, (byte) 1, (byte) 1);
      spawnActor((byte) 5, 33, 18, (byte) 2, (byte) 1, (byte) 1);
      spawnActor((byte) 5, 15, 23, (byte) 3, (byte) 1, (byte) 1);
      spawnActor((byte) 5, 25, 26, (byte) 2, (byte) 1, (byte) 1);
      spawnActor((byte) 1, 8, 24, (byte) 3, (byte) 1, (byte) 2);
      spawnActor((byte) 1, 27, 31, (byte) 2, (byte) 2, (byte) 2);
      spawnActor((byte) 3, 12, 7, (byte) 3, (byte) 2, (byte) 2);
      spawnActor((byte) 3, 2, 31, (byte) 2, (byte) 2, (byte) 2);
      spawnActor((byte) 4, 2, 35, (byte) 3, (byte) 1, (byte) 2);
      spawnActor((byte) 4, 27, 5, (byte) 2, (byte) 1, (byte) 2);
      spawnActor((byte) 1, 2, 4, (byte) 3, (byte) 1, (byte) 3);
      spawnActor((byte) 1, 12, 9, (byte) 2, (byte) 2, (byte) 3);
      spawnActor((byte) 1, 23, 13, (byte) 3, (byte) 1, (byte) 3);
      spawnActor((byte) 1, 31, 24, (byte) 2, (byte) 2, (byte) 3);
      spawnActor((byte) 1, 15, 34, (byte) 3, (byte) 1, (byte) 3);
      spawnActor((byte) 1, 32, 35, (byte) 2, (byte) 2, (byte) 3);
      spawnActor((byte) 1, 32, 6, (byte) 2, (byte) 2, (byte) 3);
      spawnActor((byte) 1, 20, 7, (byte) 3, (byte) 1, (byte) 3);
      spawnActor((byte) 1, 23, 28, (byte) 2, (byte) 2, (byte) 3);
   }

   /**
    * Stores the text in the next of the three popup slots, overwriting the oldest once all are
    * used, with its drift offset reset to 0.
    */
   private static void addPopup(String text, int posX, int posY) {
      popupData[nextPopupSlot] = GameData.decodeBytes((byte) 0, text.getBytes());
      popupPositions[nextPopupSlot][0] = posX;
      popupPositions[nextPopupSlot][1] = posY;
      popupOffsets[nextPopupSlot] = 0;
      nextPopupSlot = (byte) (nextPopupSlot == 2 ? 0 : nextPopupSlot + 1);
   }

   /**
    * Switches the active level: loads nodeMap<level>.dat into distance maps, rebuilds direction
    * maps, clears shots and effects and sets the score scale. Any exception is swallowed, leaving
    * whatever state was set before it.
    */
   public final void loadLevel(byte targetLevel) {
      try {
         level = targetLevel;
         stepCounter = 0;
         // Pixel bounds come from GameScreen.mapWidth/mapHeight as they stand now, which is why
         // callers load the screen map first.
         SpriteAnimator.mapPixelWidth = GameScreen.mapWidth * 16;
         SpriteAnimator.mapPixelHeight = GameScreen.mapHeight * 16;
         byte mapData[] = loadResource("nodeMap" + targetLevel + ".dat");
         loadMapData(mapData);
         buildDirectionMaps();
         // Row = y >> 4, column = x >> 4; for example at (40, 72) with mapWidth 36 the cell is 4 *
         // 36 + 2 = 146.
         currentCell = (playerY >> 4) * GameScreen.mapWidth + (playerX >> 4);
         // Shots belong to the area just left, so they are all discarded.
         clearShots();
         rushMarkerFrames = 0;
         SpriteAnimator.clearEffects();
         if (targetLevel == 2)
            scoreScale = 3;
         else if (targetLevel == 1)
            scoreScale = 2;
         else
            scoreScale = 1;
         // On levels 1 and 2, each type 3 actor owned by this level is re-placed at a random
         // respawn pair in chase state with no direction yet.
         if (level == 2 || level == 1) {
            for (int index = 0; index < actors.length; index++) {
               if (actorStates[index][0] == 3 && actorStates[index][3] == level) {
                  int randomIndex = Math.abs(random.nextInt() % respawnCells[level].length);
                  // Clearing the low bit forces an even index so index + 1 is the matching y; with
                  // 6 entries, a raw 5 becomes 4.
                  randomIndex = randomIndex >> 1 << 1;

                  initActor(index, (byte) 3, respawnCells[level][randomIndex], respawnCells[level][randomIndex + 1], (byte) -1, (byte) 2, level);
               }
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Changes the player state with these rules: a request for 0 becomes 1 when walking or idle and
    * is otherwise ignored; in states 3 and 4 only a move to 1 is accepted; stateTicks resets only
    * on a real change.
    */
   private static void setState(byte targetState) {
      boolean result = true;

      if (targetState == 0) {
         switch (playerState) {
         case 1:
         case 2:
            targetState = (byte) 1;
            break;
         }
      }

      if (targetState == 0)
         return;

      switch (playerState) {
      case 3:
      case 4:
         if (targetState == 1)
            result = true;
         else
            result = false;
         break;
      }

      if (result && targetState != playerState) {
         stateTicks = 0;
         playerState = targetState;
      }
   }

   /**
    * Runs one game tick in a fixed order: end check, rush toggle, player, actors, score, shots,
    * stats, items, draw list. Any exception skips the rest of the tick silently.
    */
   public final void update() {
      try {
         // Both health and energy at or below 0 ends play through screen state 6 with the pursuer
         // flag cleared.
         if (playerStats[0] < 1 && playerStats[1] < 1) {
            GameScreen.endedByPursuer = false;
            GameScreen.fadeActive = false;
            CrankMIDlet.screen.setState(6, 56);
         }

         byte rushTarget;

         // Rush turns on when health is gone but energy remains, and off again once both are
         // positive.
         if (rushShift == 0 && playerStats[0] < 1 && playerStats[1] > 0) {
            rushTarget = (byte) 1;
            setRush(rushTarget);
         } else if (rushShift == 1 && playerStats[0] > 0 && playerStats[1] > 0) {
            rushTarget = (byte) 0;
            setRush(rushTarget);
         }

         // Actors run after the player so their path finding and targetHit use the player's new
         // cell.
         updatePlayer();
         updateActors();
         updateScore();
         moveShots();
         updateStats();
         updateItems();
         rebuildDrawList();
         frameCounter++;
      } catch (Exception exception) {
      }
   }

   /**
    * The player is drawn at its world position shifted by the camera.
    */
   private void drawPlayer(Graphics graphics) {
      drawSpriteAt(graphics, playerX - cameraX, playerY - cameraY);
   }

   /**
    * Draws with animation set 1 and the player's current animation and frame; drawing errors are
    * ignored so one bad frame cannot stop the paint.
    */
   private void drawSpriteAt(Graphics graphics, int drawX, int drawY) {
      try {
         drawFrameAt(graphics, 1, playerAnim, drawX, drawY, playerFrame);
      } catch (Exception exception) {
      }
   }

   /**
    * Draws one actor if its slot is in use and it is either alive on this level (state below 4) or
    * dying on an odd blink tick, and its 24 by 46 box standing on its position overlaps the view.
    */
   private void drawActor(Graphics graphics, int actorIndex) {
      GameCanvas.resetClip(graphics);

      if (actorStates[actorIndex][0] != 0 && (actorStates[actorIndex][3] == level && actorStates[actorIndex][2] < 4 || actorStates[actorIndex][2] == 4 && (actors[actorIndex][6] & 1) == 1) && rectOverlaps(actors[actorIndex][0] - 12, actors[actorIndex][1] - 46, actors[actorIndex][0] + 12, actors[actorIndex][1], cameraX, cameraY, cameraX + viewWidth, cameraY + viewHeight)) {
         drawFrameAt(graphics, actorStates[actorIndex][4], actorStates[actorIndex][5], actors[actorIndex][0] - cameraX, actors[actorIndex][1] - cameraY, actorStates[actorIndex][6]);
      }
   }

   /**
    * With the sorted list, sprites are drawn lowest sort Y first so lower sprites cover higher
    * ones; without it, actors, items and the player are drawn in fixed order.
    */
   public final void paintLayers(Graphics graphics, boolean useDrawList) {
      if (useDrawList) {
         // Stops at the -1 sentinel row written after the player entry.
         for (int index = 0; index < drawList.length; index++) {
            if (drawList[index][0] == -1)
               break;

            switch (drawList[index][0]) {
            case 0:
               drawActor(graphics, drawList[index][1]);
               break;

            case 1:
               drawItem(graphics, drawList[index][1]);
               break;

            case 2:
               drawPlayer(graphics);
               break;
            }
         }
      } else {
         for (int index = 0; index < actors.length; index++)
            drawActor(graphics, index);

         for (int index = 0; index < items.length; index++)
            drawItem(graphics, index);

         drawPlayer(graphics);
      }
   }

   /**
    * Collects the level's live actors and present-or-waiting items with their sort Y, appends the
    * player and a -1 terminator, then sorts all rows up to the player.
    */
   private void rebuildDrawList() {
      // From 0 the counter becomes 1, which is above 0, so it resets and the list is rebuilt;
      // loadLevel and resetGame also set it to 0.
      stepCounter++;
      if (stepCounter > 0)
         stepCounter = 0;
      else
         return;

      int drawCount = 0;

      for (int index = 0; index < actors.length; index++) {
         if (actorStates[index][3] == level && actorStates[index][0] != 0) {
            drawList[drawCount][0] = 0;
            drawList[drawCount][1] = (short) index;
            drawList[drawCount][2] = (short) actors[index][1];
            drawCount++;
         }
      }
      for (int index = 0; index < items.length; index++) {
         if (items[index][0] == level) {
            drawList[drawCount][0] = 1;
            drawList[drawCount][1] = (short) index;
            // Items sort by their cell row in pixels (y cell * 16) rather than a pixel position.
            drawList[drawCount][2] = (short) (items[index][3] * 16);
            drawCount++;
         }
      }

      drawList[drawCount][0] = 2;
      drawList[drawCount][1] = -1;
      drawList[drawCount][2] = (short) playerY;
      // The terminator lets paintLayers stop without knowing the count.
      drawList[(drawCount + 1)][0] = -1;
      sortDrawList(0, drawCount);
   }

   // Quicksort of the draw list by screen Y, so nearer sprites are drawn last
   private void sortDrawList(int lowIndex, int highIndex) {
      int readIndex = lowIndex;
      int writeIndex = highIndex;
      // The pivot is the middle row, (low + high) >> 1, by sort Y.
      short pivotY = drawList[lowIndex + highIndex >> 1][2];
      do {
         while (drawList[readIndex][2] < pivotY)
            readIndex++;
         while (pivotY < drawList[writeIndex][2])
            writeIndex--;

         // Swapping whole row references keeps kind, index and Y together.
         if (readIndex <= writeIndex) {
            short[] swap = drawList[readIndex];
            drawList[readIndex] = drawList[writeIndex];
            drawList[writeIndex] = swap;
            readIndex++;
            writeIndex--;
         }
      } while (readIndex <= writeIndex);

      // Recurse on each side that still holds more than one row.
      if (lowIndex < writeIndex)
         sortDrawList(lowIndex, writeIndex);
      if (readIndex < highIndex)
         sortDrawList(readIndex, highIndex);
   }

   /**
    * Draws every live shot in view with a direction-dependent sprite offset, then a 2 by 2 black
    * dot at a second offset. Shots whose direction is not 0..3 keep the offsets of the previous
    * shot drawn.
    */
   public final void paintShots(Graphics graphics) {
      GameCanvas.resetClip(graphics);
      int offsetX = 0;
      int offsetY = 0;
      int dotOffsetY = 0;

      for (int index = 0; index < 40; index++) {
         if (shotAlive[index]) {
            // Left and right shots share one offset; up and down shots get their own, with the dot
            // above or below the sprite.
            switch (shotKinds[index][1]) {
            case 2:
            case 3:
               offsetX = 0;
               offsetY = -37;
               dotOffsetY = 0;
               break;

            case 0:
               offsetX = 4;
               offsetY = -30;
               dotOffsetY = -8;
               break;

            case 1:
               offsetX = 4;
               offsetY = -9;
               dotOffsetY = 14;
               break;
            }

            // Visibility is tested 16 px above the shot position.
            if (pointInRect(shotPositions[index][0], shotPositions[index][1] - 16, cameraX, cameraY, cameraX + viewWidth, cameraY + viewHeight)) {
               drawFrameAt(graphics, 5, shotKinds[index][1], shotPositions[index][0] - cameraX + offsetX, shotPositions[index][1] - cameraY + offsetY, 0);
               GameCanvas.resetClip(graphics);
               graphics.setColor(0);
               graphics.fillRect(shotPositions[index][0] - cameraX - 1 + offsetX, shotPositions[index][1] - cameraY - 1 + dotOffsetY, 2, 2);
            }
         }
      }
   }

   /**
    * Draws an item sprite centred in its cell if it is on this level and not waiting to respawn;
    * types 7 to 11 stay hidden until GameScreen.extrasUnlocked[type - 7] is nonzero.
    */
   private void drawItem(Graphics graphics, int index) {
      int drawX = 0;
      int drawY = 0;

      if (items[index][1] == 7 && GameScreen.extrasUnlocked[0] == 0)
         return;
      if (items[index][1] == 8 && GameScreen.extrasUnlocked[1] == 0)
         return;
      if (items[index][1] == 9 && GameScreen.extrasUnlocked[2] == 0)
         return;
      if (items[index][1] == 10 && GameScreen.extrasUnlocked[3] == 0)
         return;
      if (items[index][1] == 11 && GameScreen.extrasUnlocked[4] == 0)
         return;
      // Cell to pixel centre: cell 11 gives 11 * 16 + 8 = 184.
      if (items[index][0] == level && items[index][4] == -1) {
         drawX = (items[index][2] << 4) + 8;
         drawY = (items[index][3] << 4) + 8;

         if (rectOverlaps(drawX - 12, drawY - 34, drawX + 12, drawY, cameraX, cameraY, cameraX + viewWidth, cameraY + viewHeight))
            drawFrameAt(graphics, 2, 3 + items[index][1], drawX - cameraX, drawY - cameraY, items[index][5]);
      }
   }

   /**
    * Draws a number as text with GameData; with showTime it is treated as seconds and shown as
    * minutes:seconds, so 125 becomes "2:05".
    */
   public static final void drawNumber(Graphics graphics, int value, boolean showTime, byte colorIndex, int posX, int posY, byte alignRight) {
      GameCanvas.resetClip(graphics);
      StringBuffer sb;

      if (showTime) {
         // Seconds below 10 get a leading zero.
         sb = new StringBuffer().append(value / 60).append(":").append(value % 60 < 10 ? "0" : "");
         sb.append(value % 60);
      } else
         sb = new StringBuffer().append(value);

      GameData.drawTextRow(graphics, colorIndex, 0, GameData.decodeBytes(colorIndex, sb.toString().getBytes()), posX, posY, alignRight);
   }

   /**
    * Draws the score left-padded with zeros to six digits, so 4210 shows as "004210"; longer
    * scores are not cut.
    */
   public static void drawScore(Graphics graphics) {
      StringBuffer digits = new StringBuffer().append(score);

      while (digits.length() < 6)
         digits.insert(0, '0');

      GameData.drawTextRow(graphics, (byte) 0, 0, GameData.decodeBytes((byte) 0, digits.toString().getBytes()), viewWidth - 5, 0, (byte) 2);
   }

   /**
    * Paints the top bar, the rush border, both stat bars and the energy icon, and records energy
    * so the next frame can tell whether it went up.
    */
   public final void paintHud(Graphics graphics) {
      GameCanvas.resetClip(graphics);
      graphics.setColor(0);
      // The top 24 px are cleared to black each frame before the bars are drawn on it.
      graphics.fillRect(0, 0, viewWidth, 24);

      // In rush mode a 4 px frame is drawn round the play area below the bar; on frames where bit
      // 2 of the counter is set it is skipped, so it blinks.
      if (rushShift == 1) {
         boolean drawMask = false;
         if ((frameCounter & 4) == 4)
            drawMask = true;
         else if ((frameCounter & 3) == 3)
            graphics.setColor(13373713);
         else if ((frameCounter & 2) == 2)
            graphics.setColor(10031377);
         else
            graphics.setColor(16716049);

         if (!drawMask) {
            graphics.fillRect(0, 24, 4, viewHeight - 24);
            graphics.fillRect(viewWidth - 4, 24, 4, viewHeight - 24);
            graphics.fillRect(4, 24, viewWidth - 8, 4);
            graphics.fillRect(4, viewHeight - 4, viewWidth - 8, 4);
         }
      }

      // With health below 40 the flash timer cycles 0, 1, 2, so the alert palette shows two frames
      // of every three. At 40 or more it stays alert-coloured once healthAlertTimer has fallen to
      // 0; a health pickup sets that timer to 5, giving five more normal frames.
      if (playerStats[0] >= 40 && healthAlertTimer <= 0 || healthFlashTimer <= 1) {
         GameScreen.drawPanel(graphics, healthColorsAlert, 30, 5, playerStats[0] >> 1);
         healthFlashTimer++;
      } else {
         GameScreen.drawPanel(graphics, healthColors, 30, 5, playerStats[0] >> 1);
         healthFlashTimer = 0;
         healthAlertTimer--;
      }

      // Below 40 energy the alert palette shows on every third frame; the timer counts up
      // otherwise.
      if (playerStats[1] < 40 && energyFlashTimer > 1) {
         GameScreen.drawPanel(graphics, energyColorsAlert, 30, 13, playerStats[1] >> 1);
         energyFlashTimer = 0;
      } else {
         GameScreen.drawPanel(graphics, energyColors, 30, 13, playerStats[1] >> 1);
         energyFlashTimer++;
      }

      // Icon animation 2 shows while energy rose since last frame or rush is on; otherwise 0 when
      // energy was empty and 1 when not.
      if (lastEnergy >= playerStats[1] && rushShift != 1) {
         if (lastEnergy < 1)
            drawAnimation(graphics, 2, 0, 15, 15);
         else
            drawAnimation(graphics, 2, 1, 15, 15);
      } else
         drawAnimation(graphics, 2, 2, 15, 15);

      lastEnergy = playerStats[1];
   }

   /**
    * Draws each active popup at its position plus offset, then lifts it 2 px; it is drawn at
    * offsets 0, -2, -4, -6 and -8, five frames, and cleared when the offset passes -8.
    */
   public static void paintPopups(Graphics graphics) {
      for (int index = 0; index < popupData.length; index++) {
         if (popupData[index] != null) {
            GameData.drawTextRow(graphics, (byte) 0, 0, popupData[index], popupPositions[index][0], popupPositions[index][1] + popupOffsets[index], (byte) 1);
            popupOffsets[index] -= 2;

            if (popupOffsets[index] < -8)
               popupData[index] = null;
         }
      }
   }

   /**
    * Called when the player animation runs past its last frame; pickup (3) and fire (4) return to
    * idle, other states keep going.
    */
   private final void updateMode() {
      byte targetState;

      switch (playerState) {
      case 3:
         targetState = (byte) 1;
         break;

      case 4:
         targetState = (byte) 1;
         break;

      default:
         return;
      }

      setState(targetState);
   }

   /**
    * Advances the player one tick: picks the animation for the state, moves 8 << rushShift px when
    * walking and the next 8 px are free, switches level at map edges, collects any item in the
    * player's cell, then steps the animation frame.
    */
   private final void updatePlayer() {
      loopAnimation = true;
      // Frozen and looping are reset each tick; only the pickup state sets them again.
      frozen = false;

      // Animation bases are 0 idle, 4 walk, 8 fire and 12 pickup; setAnimation adds the facing
      // direction.
      switch (playerState) {
      case 0:
         setAnimation((byte) 0);
         break;

      case 1:
         setAnimation((byte) 0);
         break;

      case 2:
         setAnimation((byte) 4);
         // The test looks 8 px ahead even when a rush step moves 16 px.
         if (!frozen)
            if (playerDirection == 2) {
               if (!GameScreen.isBlocked(playerX - 8, playerY, false))
                  playerX -= 8 << rushShift;
            } else if (playerDirection == 3) {
               if (!GameScreen.isBlocked(playerX + 8, playerY, false))
                  playerX += 8 << rushShift;
            } else if (playerDirection == 0) {
               if (!GameScreen.isBlocked(playerX, playerY - 8, false))
                  playerY -= 8 << rushShift;
            } else if (playerDirection == 1 && !GameScreen.isBlocked(playerX, playerY + 8, false))
               playerY += 8 << rushShift;
         break;

      case 3:
         setAnimation((byte) 12);
         frozen = true;
         loopAnimation = false;
         break;

      case 4:
         setAnimation((byte) 8);
         break;
      }

      // Edge links: left of level 0 leads to level 2, left of 3 to 0, right of 0 to 3, right of 2
      // to 0, bottom of 1 to 0 and top of 0 to 1; other edges do nothing. The player is placed
      // inside the new map's edge.
      if (playerX < 16) {
         switch (level) {
         case 0:
            playerX = 560;
            // The screen map is loaded before loadLevel, which reads the map size, and the camera
            // is set afterwards.
            CrankMIDlet.screen.loadMap(2);
            loadLevel((byte) 2);
            CrankMIDlet.screen.setCamera(playerX, playerY);
            CrankMIDlet.screen.recenterCamera();
            break;

         case 3:
            playerX = 560;
            CrankMIDlet.screen.loadMap(0);
            loadLevel((byte) 0);
            CrankMIDlet.screen.setCamera(playerX, playerY);
            CrankMIDlet.screen.recenterCamera();
            break;
         }
      } else if (playerX > mapPixelWidth - 16) {
         switch (level) {
         case 0:
            playerX = 16;
            CrankMIDlet.screen.loadMap(3);
            loadLevel((byte) 3);
            CrankMIDlet.screen.setCamera(playerX, playerY);
            CrankMIDlet.screen.recenterCamera();
            break;

         case 2:
            playerX = 16;
            CrankMIDlet.screen.loadMap(0);
            loadLevel((byte) 0);
            CrankMIDlet.screen.setCamera(playerX, playerY);
            CrankMIDlet.screen.recenterCamera();
            break;
         }
      } else if (playerY > mapPixelHeight - 16) {
         switch (level) {
         case 1:
            playerY = 64;
            CrankMIDlet.screen.loadMap(0);
            loadLevel((byte) 0);
            CrankMIDlet.screen.setCamera(playerX, playerY);
            CrankMIDlet.screen.recenterCamera();
            break;
         }
      } else if (playerY < 64) {
         switch (level) {
         case 0:
            playerY = 592;
            CrankMIDlet.screen.loadMap(1);
            loadLevel((byte) 1);
            CrankMIDlet.screen.setCamera(playerX, playerY);
            CrankMIDlet.screen.recenterCamera();
            break;
         }
      }

      // Recomputed here because an edge switch may have moved the player.
      currentCell = (playerY >> 4) * GameScreen.mapWidth + (playerX >> 4);

      int tileCellX = playerX >> 4;
      int tileCellY = playerY >> 4;

      int itemIndex;

      // Pickups only trigger with the player's pixel inside an item's cell.
      if ((itemIndex = findItemAt(tileCellX, tileCellY)) != -1) {
         boolean triggerEffect = true;
         // Hides the item for delay * difficulty * 10 ticks; for type 0 at difficulty 1 that is 20
         // * 1 * 10 = 200 ticks. updateItems counts it down to -1.
         items[itemIndex][4] = (short) (respawnDelays[items[itemIndex][1]] * difficulty * 10);

         int scoreGain = -1;

         // Type 0 adds 70 health and skips the pickup pose; the others start energy regeneration
         // by the listed amount and score the same number. A type with no case scores nothing but
         // still plays the pose.
         switch (items[itemIndex][1]) {
         case 0:
            healthAlertTimer = 5;
            adjustHealth((byte) 70);
            triggerEffect = false;
            scoreGain = 50;
            break;

         case 1:
            startRegen((byte) 30);
            scoreGain = 30;
            break;

         case 2:
            startRegen((byte) 60);
            scoreGain = 60;
            break;

         case 4:
            startRegen((byte) 20);
            scoreGain = 20;
            break;

         case 5:
            startRegen((byte) 40);
            scoreGain = 40;
            break;

         case 6:
            startRegen((byte) 50);
            scoreGain = 50;
            break;

         case 7:
            startRegen((byte) 80);
            scoreGain = 80;
            break;

         case 8:
            startRegen((byte) 20);
            scoreGain = 20;
            break;

         case 9:
            startRegen((byte) 100);
            scoreGain = 100;
            break;

         case 10:
            startRegen((byte) 45);
            scoreGain = 45;
            break;

         case 11:
            startRegen((byte) 25);
            scoreGain = 25;
            break;
         }

         // The popup shows the same product addScore adds: gain * scoreScale * difficulty, e.g. 30
         // * 2 * 1 shows "+60".
         if (scoreGain != -1) {
            addScore(scoreGain);
            addPopup("+" + (scoreGain * scoreScale * difficulty), playerX - cameraX, playerY - cameraY);
         }

         // Freezes the player in the non-looping pickup animation; updateMode returns to idle when
         // it ends.
         if (triggerEffect) {
            setState((byte) 3);
            setAnimation((byte) 12);
            frozen = true;
         }
      }

      // Camera follows the new position before the frame step.
      CrankMIDlet.screen.setCamera(playerX, playerY);
      playerFrameTick++;
      try {
         // Bounds are checked first so a bad animation index skips the step; the frame length is
         // shifted right by rushShift, so in rush each frame lasts half as long.
         if (playerAnim > -1 && playerAnim < frameDurations[1].length && playerFrame > -1 && playerFrame < frameDurations[1][playerAnim].length && (playerFrameTick & 0xff) >= frameDurations[1][playerAnim][playerFrame] >> rushShift) {
            playerFrame++;
            playerFrameTick = 0;

            // Past the last frame, looping animations wrap to 0 and others hold the last frame.
            if (playerFrame >= animInfo[1][playerAnim][0]) {
               playerFrame = (byte) (loopAnimation ? 0 : animInfo[1][playerAnim][0] - 1);
               updateMode();
            }
         }
      } catch (Exception exception) {
      }

      stateTicks++;
   }

   /**
    * Runs each live actor of the current level through its behaviour state. Decisions are only
    * made when the actor stands on a cell centre; between centres it keeps moving 4 px a tick
    * until it arrives. An exception in one actor is swallowed and the loop goes on with the next.
    */
   private void updateActors() {
      int tileCellX = 0;
      int tileCellY = 0;

      for (int actorIndex = 0; actorIndex < actors.length; actorIndex++) {
         try {
            // The fire cooldown runs for every slot, including actors of other levels.
            if (actorStates[actorIndex][8] > 0)
               actorStates[actorIndex][8]--;
            // Free slots and actors of other levels are not moved or animated.
            if (actorStates[actorIndex][0] == 0 || actorStates[actorIndex][3] != level)
               continue;
            if (actors[actorIndex][3] > 0)
               actors[actorIndex][3]--;

            boolean betweenCells = false;

            // A cell centre has both coordinates at offset 8 within their 16 px cell.
            if ((actors[actorIndex][0] & 0xf) == 8 && (actors[actorIndex][1] & 0xf) == 8)
               betweenCells = false;
            else
               betweenCells = true;

            // States above 2 (fired, dying, respawning) run every tick even between cells; states
            // 0 to 2 only at centres.
            if (!betweenCells || actorStates[actorIndex][2] > 2) {
               switch (actorStates[actorIndex][2]) {
               case 1:
                  // Wander state: types 1 and 3 switch to chase as soon as a straight line or a
                  // one-turn path to the player exists.
                  if ((actorStates[actorIndex][0] == 1 || actorStates[actorIndex][0] == 3) && (findDirection(actorIndex, false) != -1 || pathDirection(actors[actorIndex][0], actors[actorIndex][1], playerX, playerY) != -1)) {
                     actors[actorIndex][5] = 0;
                     actorStates[actorIndex][2] = 2;
                  } else if (actorStates[actorIndex][0] != 2)
                     if (actors[actorIndex][2] != actors[actorIndex][4] && actors[actorIndex][4] != -1) {
                        actorStates[actorIndex][1] = nextStep(actors[actorIndex][2], actors[actorIndex][4]);
                        tileCellX = stepCell(actors[actorIndex][2], actorStates[actorIndex][1]);
                        tileCellY = tileCellX;
                        // The cell checked for the player is two cells ahead, or one for type 3.
                        if (actorStates[actorIndex][0] != 3)
                           tileCellY = stepCell(tileCellY, actorStates[actorIndex][1]);
                        // Types 4 and 5 ignore the player; others wait 4 ticks when the player is
                        // in the checked cell.
                        if (actorStates[actorIndex][0] == 5 || actorStates[actorIndex][0] == 4 || targetHit(actorIndex, tileCellY) == -1) {
                           actors[actorIndex][2] = tileCellX;
                           moveActor(actorIndex);
                        } else {
                           // Waiting here only affects the sprite choice; in this state movement
                           // is not gated by the wait counter.
                           actors[actorIndex][3] = 4;
                        }
                     } else {
                        // Starts from the half of the map the actor is in (1 means right or bottom
                        // half), then the facing flips one axis. Facing up from the bottom half
                        // targets the top half; from the top half it targets the other side
                        // horizontally.
                        int stepDirX = actors[actorIndex][0] > mapPixelWidth >> 1 ? 1 : 0;
                        int stepDirY = actors[actorIndex][1] > mapPixelHeight >> 1 ? 1 : 0;

                        switch (actorStates[actorIndex][1]) {
                        case 0:
                           if (stepDirY == 1)
                              stepDirY = 0;
                           else
                              stepDirX = stepDirX > 0 ? 0 : 1;

                           break;

                        case 1:
                           if (stepDirY == 0)
                              stepDirY = 1;
                           else
                              stepDirX = stepDirX > 0 ? 0 : 1;

                           break;

                        case 2:
                           if (stepDirX == 1)
                              stepDirX = 0;
                           else
                              stepDirY = stepDirY > 0 ? 0 : 1;

                           break;

                        case 3:
                           if (stepDirX == 0)
                              stepDirX = 1;
                           else if (stepDirY > 0)
                              stepDirY = 0;
                           else
                              stepDirY = 1;

                           break;
                        }

                        byte randomSteps = 10;

                        // Pick a random reachable cell in the chosen quarter of the map
                        for (int attempt = 0; attempt < randomSteps; attempt++) {
                           int randomX = Math.abs(random.nextInt()) % (GameScreen.mapWidth >> 1);
                           tileCellX = stepDirX > 0 ? GameScreen.mapWidth - 1 - randomX : randomX;
                           int randomY = Math.abs(random.nextInt()) % (GameScreen.mapHeight >> 1);
                           tileCellY = stepDirY > 0 ? GameScreen.mapHeight - 1 - randomY : randomY;
                           actors[actorIndex][4] = tileCellY * GameScreen.mapWidth + tileCellX;

                           if ((distanceMaps[0][actors[actorIndex][4]] & 0xFF) != 255)
                              break;
                        }

                        // After ten misses the last candidate stays as goal and the actor waits 4
                        // ticks.
                        if ((distanceMaps[0][actors[actorIndex][4]] & 0xFF) == 255)
                           actors[actorIndex][3] = 4;
                     }
                  break;

               case 2:
                  int distance = 0;

                  // Non-type-2 actors give up the chase after more than 10 steps guided only by
                  // nextStep.
                  if (actorStates[actorIndex][0] != 2 && actors[actorIndex][5] > 10) {
                     actorStates[actorIndex][2] = 1;
                  } else {
                     // Direction choice order: straight clear line, then one-turn path, then the
                     // distance-map step toward the player's cell; only the last counts toward
                     // giving up.
                     actorStates[actorIndex][1] = findDirection(actorIndex, false);

                     boolean hasDirection = false;

                     if (actorStates[actorIndex][1] != -1)
                        hasDirection = true;

                     if (hasDirection) {
                        // Distance is counted in whole cells along the line of sight, e.g. 100 px
                        // apart gives 6.
                        if (actorStates[actorIndex][1] == 0 || actorStates[actorIndex][1] == 1)
                           distance = Math.abs(actors[actorIndex][1] - playerY) / 16;
                        else
                           distance = Math.abs(actors[actorIndex][0] - playerX) / 16;

                     }

                     if (actorStates[actorIndex][1] == -1) {
                        actorStates[actorIndex][1] = pathDirection(actors[actorIndex][0], actors[actorIndex][1], playerX, playerY);
                     } else {
                        actors[actorIndex][5] = 0;
                     }

                     if (actorStates[actorIndex][1] == -1) {
                        actorStates[actorIndex][1] = nextStep(actors[actorIndex][2], currentCell);
                        actors[actorIndex][5]++;
                     } else {
                        actors[actorIndex][5] = 0;
                     }

                     tileCellX = stepCell(actors[actorIndex][2], actorStates[actorIndex][1]);
                     tileCellY = tileCellX;
                     if (actorStates[actorIndex][0] != 3)
                        tileCellY = stepCell(tileCellY, actorStates[actorIndex][1]);

                     // If the player occupies the next or checked cell the actor stops for 4
                     // ticks; a type 3 actor reaching the player ends the game instead.
                     if (targetHit(actorIndex, tileCellY) != -1 || targetHit(actorIndex, tileCellX) != -1) {
                        if (actorStates[actorIndex][0] == 3) {
                           GameScreen.endedByPursuer = true;
                           GameScreen.fadeActive = false;
                           CrankMIDlet.screen.setState(6, 56);
                        }

                        actors[actorIndex][3] = 4;
                     } else if (actors[actorIndex][3] < 1) {
                        actors[actorIndex][2] = tileCellX;
                        moveActor(actorIndex);
                     }

                     findDirection(actorIndex, false);

                     // With a straight line to the player and no cooldown, types 1 and 2 fire
                     // within 6 cells and type 3 within 3; the shot kind equals the actor type.
                     if (actorStates[actorIndex][0] == 1) {
                        if (hasDirection && distance < 7 && actorStates[actorIndex][8] == 0) {
                           actorStates[actorIndex][2] = 3;
                           spawnShot(actors[actorIndex][0], actors[actorIndex][1], actorStates[actorIndex][1], (byte) 1);
                        }
                     } else if (actorStates[actorIndex][0] == 2) {
                        if (hasDirection && distance < 7 && actorStates[actorIndex][8] == 0) {
                           actorStates[actorIndex][2] = 3;
                           spawnShot(actors[actorIndex][0], actors[actorIndex][1], actorStates[actorIndex][1], (byte) 2);
                        }
                     } else if (actorStates[actorIndex][0] == 3 && hasDirection && distance < 4 && actorStates[actorIndex][8] == 0) {
                        actorStates[actorIndex][2] = 3;
                        spawnShot(actors[actorIndex][0], actors[actorIndex][1], actorStates[actorIndex][1], (byte) 3);
                     }
                  }
                  break;

               case 3:
                  // The fired state lasts one tick, then returns to chase with a cooldown of 14,
                  // 17 or 25 ticks depending on type.
                  actorStates[actorIndex][2] = 2;

                  if (actorStates[actorIndex][0] == 1)
                     actorStates[actorIndex][8] = 14;
                  else if (actorStates[actorIndex][0] == 2)
                     actorStates[actorIndex][8] = 17;
                  else if (actorStates[actorIndex][0] == 3)
                     actorStates[actorIndex][8] = 25;
                  break;

               case 4:
                  // Dying: the timer counts to 6 while drawActor blinks the sprite on odd values,
                  // then it is set to 250 ticks of waiting.
                  actors[actorIndex][6]++;
                  if (actors[actorIndex][6] <= 5)
                     break;
                  actorStates[actorIndex][2] = 5;
                  actors[actorIndex][6] = 250;
                  break;

               case 5:
                  actors[actorIndex][6]--;

                  if (actors[actorIndex][6] < 1) {
                     // Respawn at a random even index into this level's pairs, as in loadLevel.
                     int randomIndex = Math.abs(random.nextInt() % respawnCells[level].length);
                     byte startState = 2;
                     randomIndex = randomIndex >> 1 << 1;
                     byte startOrientation = actorStates[actorIndex][1];

                     // The new facing is kept from before unless the chosen pair has a fixed
                     // facing here.
                     if (level == 0) {
                        if (randomIndex == 0)
                           startOrientation = 3;
                        else if (randomIndex == 1)
                           startOrientation = 1;
                        else if (randomIndex == 2)
                           startOrientation = 2;
                     } else if (level == 2) {
                        if (randomIndex == 0)
                           startOrientation = 2;
                     } else if (level == 1) {
                        if (randomIndex == 0)
                           startOrientation = 0;
                     } else if (level == 3) {
                        if (randomIndex == 0)
                           startOrientation = 3;
                     }

                     // Type 2 respawns chasing; others have a 50 percent chance of wandering or
                     // chasing.
                     if (actorStates[actorIndex][0] != 2) {
                        if (Math.abs(random.nextInt() % 2) == 1)
                           startState = 1;
                        initActor(actorIndex, actorStates[actorIndex][0], respawnCells[level][randomIndex], respawnCells[level][randomIndex + 1], startOrientation, startState, level);
                     } else {
                        initActor(actorIndex, actorStates[actorIndex][0], respawnCells[level][randomIndex], respawnCells[level][randomIndex + 1], startOrientation, (byte) 2, level);
                     }
                  }
                  break;

               case 0:
                  break;
               }

            } else
               moveActor(actorIndex);

            // Animation offset added to direction: 8 firing, 4 walking, 0 standing; types 4 and 5
            // always use 0 and a waiting actor stands.
            byte spriteType = 0;

            if (actorStates[actorIndex][0] == 4 || actorStates[actorIndex][0] == 5) {
               spriteType = 0;
            } else if (actorStates[actorIndex][2] == 3) {
               spriteType = 8;
            } else if (actorStates[actorIndex][2] == 4 || actorStates[actorIndex][2] == 0 || actors[actorIndex][3] > 0) {
               spriteType = 0;
            } else if (actorStates[actorIndex][0] == 2 && actorStates[actorIndex][2] == 1) {
               spriteType = 0;
            } else
               spriteType = 4;

            setActorDir(actorIndex, spriteType);
            actorStates[actorIndex][7]++;

            // Frame lengths are shifted left by rushShift, so actors animate at half speed in rush
            // mode.
            if (actorStates[actorIndex][7] >= frameDurations[actorStates[actorIndex][4]][actorStates[actorIndex][5]][actorStates[actorIndex][6]] << rushShift) {
               actorStates[actorIndex][6]++;
               actorStates[actorIndex][7] = 0;
            }

            if (actorStates[actorIndex][6] >= animInfo[actorStates[actorIndex][4]][actorStates[actorIndex][5]][0])
               actorStates[actorIndex][6] = 0;

         } catch (Exception exception) {
         }
      }
   }

   /**
    * Collisions are checked before moving, so a new shot is first tested at its spawn point; then
    * each live shot moves 10 px in its direction.
    */
   private void moveShots() {
      handleCollisions();
      for (int index = 0; index < 40; index++) {
         if (shotAlive[index]) {
            switch (shotKinds[index][1]) {
            case 0:
               shotPositions[index][1] -= 10;
               break;

            case 1:
               shotPositions[index][1] += 10;
               break;

            case 2:
               shotPositions[index][0] -= 10;
               break;

            case 3:
               shotPositions[index][0] += 10;
               break;
            }
         }
      }
   }

   /**
    * Every 10th frame adds 7, 5, 3 or 1 points times scoreScale, by energy band; energy 60 on
    * level 1 adds 5 * 2 = 10.
    */
   private static void updateScore() {
      if (frameCounter % 10 == 0) {
         if (playerStats[1] > 75)
            score += 7 * scoreScale;
         else if (playerStats[1] > 50)
            score += 5 * scoreScale;
         else if (playerStats[1] > 25)
            score += 3 * scoreScale;
         else
            score += 1 * scoreScale;
      }
   }

   /**
    * Counts down hidden items to -1, then animates present items of this level that overlap the
    * view; off-screen items keep their frame.
    */
   private void updateItems() {
      int itemX = 0;
      int itemY = 0;

      for (int index = 0; index < items.length; index++) {
         if (items[index][4] != -1)
            items[index][4]--;

         if (items[index][0] == level && items[index][4] == -1) {
            itemX = (items[index][2] << 4) + 8;
            itemY = (items[index][3] << 4) + 8;

            if (rectOverlaps(itemX - 12, itemY - 34, itemX + 12, itemY, cameraX, cameraY, cameraX + viewWidth, cameraY + viewHeight)) {
               items[index][6]++;
               if (items[index][6] >= frameDurations[2][3 + items[index][1]][items[index][5]]) {
                  items[index][5]++;
                  items[index][6] = 0;
               }

               if (items[index][5] >= animInfo[2][3 + items[index][1]][0])
                  items[index][5] = 0;
            }
         }
      }
   }

   /**
    * Negative amounts subtract, so the score can go below zero.
    */
   private static void addScore(int amount) {
      score += amount * difficulty * scoreScale;
   }

   /**
    * Energy drain and regeneration. Standing states tick idleTicks and walking or firing tick
    * walkTicks; without regeneration, energy drops 1 when idleTicks exceeds 1 >> rushShift (every
    * 2 ticks, or every tick in rush), else when walkTicks exceeds 5 >> rushShift (every 6 ticks,
    * or 3 in rush).
    */
   private void updateStats() {
      switch (playerState) {
      case 0:
      case 1:
         idleTicks++;
         break;

      case 2:
      case 4:
         walkTicks++;
         break;
      }

      // While regenerating, energy climbs 2 a tick until it reaches playerStats[2]; the step can
      // overshoot by 1 and the clamp below caps it at 100.
      if (!regenerating) {
         if (idleTicks > 1 >> rushShift) {
            playerStats[1]--;
            idleTicks = 0;
         } else if (walkTicks > 5 >> rushShift) {
            playerStats[1]--;
            walkTicks = 0;
         }
      } else if (playerStats[1] < playerStats[2])
         playerStats[1] += 2;
      else
         regenerating = false;

      if (playerStats[1] > 100)
         playerStats[1] = 100;
      if (playerStats[1] < 0)
         playerStats[1] = 0;
      // At zero energy health drops 1 every tick.
      if (playerStats[1] == 0)
         adjustHealth((byte) -1);
   }

   /**
    * Sets the regeneration target to energy plus amount, capped at 100; energy 85 plus 30 targets
    * 100.
    */
   private static void startRegen(byte amount) {
      int newValue;

      if ((newValue = playerStats[1] + amount) > 100)
         newValue = 100;

      playerStats[2] = (byte) newValue;
      regenerating = true;
   }

   /**
    * Math.abs of a remainder by 4 gives 0..3.
    */
   private static byte randomDirection() {
      return (byte) Math.abs(random.nextInt() % 4);
   }

   /**
    * Steps the actor 4 px in its direction if that point is free; otherwise it stays put and takes
    * a random direction for the next try.
    */
   private void moveActor(int actorIndex) {
      switch (actorStates[actorIndex][1]) {
      case 0:
         if (!GameScreen.isBlocked(actors[actorIndex][0], actors[actorIndex][1] - 4, false)) {
            actors[actorIndex][1] -= 4;
         } else
            actorStates[actorIndex][1] = randomDirection();
         break;

      case 1:
         if (!GameScreen.isBlocked(actors[actorIndex][0], actors[actorIndex][1] + 4, false)) {
            actors[actorIndex][1] += 4;
         } else
            actorStates[actorIndex][1] = randomDirection();
         break;

      case 2:
         if (!GameScreen.isBlocked(actors[actorIndex][0] - 4, actors[actorIndex][1], false)) {
            actors[actorIndex][0] -= 4;
         } else
            actorStates[actorIndex][1] = randomDirection();
         break;

      case 3:
         if (!GameScreen.isBlocked(actors[actorIndex][0] + 4, actors[actorIndex][1], false)) {
            actors[actorIndex][0] += 4;
         } else
            actorStates[actorIndex][1] = randomDirection();
         break;
      }
   }

   /**
    * Uses the first free slot and returns its index, or -1 when all 60 are in use.
    */
   private int spawnActor(byte actorType, int tileCellX, int tileCellY, byte startOrientation, byte startState, byte spawnArea) {
      for (int index = 0; index < actors.length; index++) {
         if (actorStates[index][0] == 0) {
            initActor(index, actorType, tileCellX, tileCellY, startOrientation, startState, spawnArea);
            return index;
         }
      }

      return -1;
   }

   /**
    * Places the actor at the centre of the given cell, clears its goal and timers, and picks the
    * animation set by type (1 to 4, 2 to 8, 3 to 6, 4 to 7, 5 to 9).
    */
   private static void initActor(int actorIndex, byte actorType, int tileCellX, int tileCellY, byte startOrientation, byte startState, byte spawnArea) {
      actors[actorIndex][0] = (tileCellX << 4) + 8;
      actors[actorIndex][1] = (tileCellY << 4) + 8;
      actors[actorIndex][2] = tileCellY * GameScreen.mapWidth + tileCellX;
      actors[actorIndex][4] = -1;
      actorStates[actorIndex][1] = startOrientation;
      actorStates[actorIndex][0] = actorType;
      actorStates[actorIndex][3] = spawnArea;
      actorStates[actorIndex][6] = 0;
      actorStates[actorIndex][7] = 0;
      actorStates[actorIndex][2] = startState;
      actors[actorIndex][6] = 0;

      if (actorStates[actorIndex][0] == 1)
         actorStates[actorIndex][4] = 4;
      else if (actorStates[actorIndex][0] == 2)
         actorStates[actorIndex][4] = 8;
      else if (actorStates[actorIndex][0] == 3)
         actorStates[actorIndex][4] = 6;
      else if (actorStates[actorIndex][0] == 4)
         actorStates[actorIndex][4] = 7;
      else if (actorStates[actorIndex][0] == 5)
         actorStates[actorIndex][4] = 9;

      // Animation starts equal to the direction, i.e. the standing animation for that facing.
      actorStates[actorIndex][5] = actorStates[actorIndex][1];
   }

   /**
    * Shots start 16 px ahead when fired up, left or right; downward shots start at the shooter.
    * The next ring slot is overwritten even if still live.
    */
   private static void spawnShot(int posX, int posY, byte direction, byte kind) {
      int offsetX = 0;
      int offsetY = 0;

      if (direction == 0)
         offsetY = -16;
      else if (direction == 2)
         offsetX = -16;
      else if (direction == 3)
         offsetX = 16;

      shotAlive[nextShotSlot] = true;
      shotPositions[nextShotSlot][0] = posX + offsetX;
      shotPositions[nextShotSlot][1] = posY + offsetY;
      shotKinds[nextShotSlot][0] = kind;
      shotKinds[nextShotSlot][1] = direction;
      nextShotSlot = (byte) (nextShotSlot == 39 ? 0 : nextShotSlot + 1);
   }

   /**
    * Neighbouring cell index in a direction; any other direction gives -1. Edges are not checked.
    */
   private static int stepCell(int fromCellIndex, int direction) {
      switch (direction) {
      case 0:
         return fromCellIndex - GameScreen.mapWidth;

      case 1:
         return fromCellIndex + GameScreen.mapWidth;

      case 2:
         return fromCellIndex - 1;

      case 3:
         return fromCellIndex + 1;
      }

      return -1;
   }

   /**
    * Returns the first present item on this level at the given cell that is not a locked extra, or
    * -1.
    */
   private static int findItemAt(int tileCellX, int tileCellY) {
      for (int index = 0; index < items.length; index++)
         if ((items[index][1] != 7 || GameScreen.extrasUnlocked[0] != 0) && (items[index][1] != 8 || GameScreen.extrasUnlocked[1] != 0) && (items[index][1] != 9 || GameScreen.extrasUnlocked[2] != 0) && (items[index][1] != 10 || GameScreen.extrasUnlocked[3] != 0) && (items[index][1] != 11 || GameScreen.extrasUnlocked[4] != 0) && items[index][0] == level && items[index][4] == -1 && items[index][2] == tileCellX && items[index][3] == tileCellY)
            return index;

      return -1;
   }

   /**
    * Straight-line direction from the actor to the player.
    */
   private byte findDirection(int actorIndex, boolean bypassStatic) {
      return lineOfSightDir(actors[actorIndex][0], actors[actorIndex][1], playerX, playerY, bypassStatic);
   }

   // Direction from source to target along a clear straight row or column, or -1
   private static byte lineOfSightDir(int sourceX, int sourceY, int targetX, int targetY, boolean bypassStatic) {
      // Clearing the sign bit makes the remainder below non-negative.
      sourceX &= 0x7fffffff;
      sourceY &= 0x7fffffff;
      targetX &= 0x7fffffff;
      targetY &= 0x7fffffff;
      // Snaps the target to its cell centre: x = 37 has remainder 5, giving 37 + 3 = 40. The
      // source is compared unsnapped, so it must already sit on a centre.
      int tileTargetX = targetX + (8 - targetX % 16);
      int tileTargetY = targetY + (8 - targetY % 16);

      // Scans from the source in 16 px steps toward the target and fails at the first blocked
      // point; the target's own point is included.
      if (tileTargetX == sourceX) {
         int stepSize = tileTargetY < sourceY ? -16 : 16;
         int scanX = sourceX;
         int scanY = sourceY;

         if (stepSize > 0) {
            while (scanY < tileTargetY) {
               scanY += stepSize;
               if (GameScreen.isBlocked(scanX, scanY, bypassStatic))
                  return -1;
            }
         } else {
            while (scanY > tileTargetY) {
               scanY += stepSize;
               if (GameScreen.isBlocked(scanX, scanY, bypassStatic))
                  return -1;
            }
         }

         // Same position in both axes takes the downward branch and returns 1.
         if (stepSize > 0)
            return 1;
         if (stepSize < 0)
            return 0;
      } else if (tileTargetY == sourceY) {
         int stepSize = tileTargetX < sourceX ? -16 : 16;
         int scanX = sourceX;
         int scanY = sourceY;

         if (stepSize > 0) {
            while (scanX < tileTargetX) {
               scanX += stepSize;
               if (GameScreen.isBlocked(scanX, scanY, bypassStatic))
                  return -1;
            }
         } else {
            while (scanX > tileTargetX) {
               scanX += stepSize;
               if (GameScreen.isBlocked(scanX, scanY, bypassStatic))
                  return -1;
            }
         }

         if (stepSize > 0)
            return 3;
         if (stepSize < 0)
            return 2;
      }

      return -1;
   }

   /**
    * Looks for a one-turn route: horizontal then vertical first, returning the horizontal
    * direction; else vertical then horizontal, returning the vertical one; -1 if neither leg pair
    * is clear.
    */
   private byte pathDirection(int sourceX, int sourceY, int targetX, int targetY) {
      if (lineOfSightDir(sourceX, sourceY, targetX, sourceY, false) != -1 && lineOfSightDir(targetX, sourceY, targetX, targetY, false) != -1) {
         if (targetX < sourceX)
            return 2;
         return 3;
      }

      if (lineOfSightDir(sourceX, sourceY, sourceX, targetY, false) != -1 && lineOfSightDir(sourceX, targetY, targetX, targetY, false) != -1) {
         if (targetY < sourceY)
            return 0;
         return 1;
      }

      return -1;
   }

   // Walks the direction map from the target cell until it reaches the source cell
   private byte nextStep(int sourceCell, int targetCell) {
      // Chooses the map with the smallest distance at the target cell; if every map has 255 there,
      // map 0 is used.
      int preferredMap = 0;
      int bestDistance = 255;

      for (int mapIndex = 0; mapIndex < distanceMaps.length; mapIndex++)
         if ((distanceMaps[mapIndex][targetCell] & 0xff) < bestDistance) {
            preferredMap = mapIndex;
            bestDistance = distanceMaps[mapIndex][targetCell] & 0xff;
         }

      int beforeStep = targetCell;
      int afterStep = beforeStep;

      // The walk is skipped when the player stands on the chosen map's target cell; the check uses
      // the player's cell, not the target argument.
      if (currentCell != targetCells[preferredMap]) {
         do {
            beforeStep = afterStep;
            afterStep = directionStep(preferredMap, beforeStep);
            // Reaching the source means the previous cell is the source's neighbour on the way
            // toward the target, so the step points at it.
            if (afterStep == sourceCell)
               return dirBetween(sourceCell, beforeStep);
         } while (afterStep != targetCells[preferredMap]);
      }

      // Otherwise the source follows its own direction-map entry toward the map's target cell.
      beforeStep = directionStep(preferredMap, sourceCell);
      return dirBetween(sourceCell, beforeStep);
   }

   /**
    * Reads the two-bit direction stored for a cell and returns the neighbour it points at.
    */
   private static int directionStep(int mapIndex, int cellIndex) {
      // For cell 7, byte 7 >> 2 = 1, mask 192, shift 6 picks bits 6 and 7.
      switch ((directionMaps[mapIndex][cellIndex >> 2] & directionMasks[(cellIndex & 3)]) >> ((cellIndex & 3) << 1)) {
      case 0:
         return cellIndex - GameScreen.mapWidth;

      case 1:
         return cellIndex + GameScreen.mapWidth;

      case 2:
         return cellIndex - 1;

      case 3:
         return cellIndex + 1;
      }

      return 0;
   }

   /**
    * Returns 100 when the player's cell is the given cell, else -1; actor indexes stay below 60,
    * so the first test always holds.
    */
   private static int targetHit(int actorIndex, int targetCell) {
      if (actorIndex != 100 && currentCell == targetCell)
         return 100;

      return -1;
   }

   // Nudges the player sideways toward the nearest free opening in the given direction
   private static boolean shiftFromWall(int directionHint) {
      int offsetX = 0;
      int offsetY = 0;
      int offsetFront = 0;
      int bestError = 999;

      switch (directionHint) {
      case 0:
         offsetY = -16;
         break;
      case 1:
         offsetY = 16;
         break;
      case 2:
         offsetX = -16;
         break;
      case 3:
         offsetX = 16;
         break;
      }

      // Tests nine side offsets from -32 to +32 px in 8 px steps, each 16 px ahead in the given
      // direction.
      for (int lateral = -4; lateral < 5; lateral++) {
         int queryX = 0;
         int queryY = 0;

         if (offsetX == 0) {
            queryX = playerX + offsetX + (lateral << 4 >> 1);
            queryY = playerY + offsetY;
         } else {
            queryX = playerX + offsetX;
            queryY = playerY + offsetY + (lateral << 4 >> 1);
         }

         // Keeps the free offset closest to zero; scanning from -4 upward with a strict test, a
         // tie between -1 and +1 keeps -1.
         if (!GameScreen.isBlocked(queryX, queryY, false) && Math.abs(lateral) < Math.abs(bestError))
            bestError = lateral;
      }

      // For up or down, a negative best offset moves the player 8 px left and a positive one 8 px
      // right; every other case found, offset 0 included, moves y by 8 with 0 taken as positive.
      if (bestError != 999) {
         if (offsetX == 0 && bestError < 0)
            playerX -= 8;
         else if (offsetX == 0 && bestError > 0)
            playerX += 8;
         else
            playerY += bestError >= 0 ? 8 : -8;

         return true;
      }

      return false;
   }

   /**
    * Tests each live shot: player shots against actors, other shots against the player, then kills
    * shots that leave the view or hit blocked ground.
    */
   private void handleCollisions() {
      for (int shotIndex = 0; shotIndex < 40; shotIndex++) {
         if (!shotAlive[shotIndex])
            continue;

         // Boxes are compared in screen coordinates: an 8 by 8 shot box and a 16 by 16 box round
         // each actor or the player.
         int leftX = shotPositions[shotIndex][0] - cameraX - 4;
         int topY = shotPositions[shotIndex][1] - cameraY - 4;

         if (shotKinds[shotIndex][0] == 0) {
            for (int actorIndex = 0; actorIndex < actors.length; actorIndex++) {
               int actorLeft = actors[actorIndex][0] - cameraX - 8;
               int actorTop = actors[actorIndex][1] - cameraY - 8;

               // Only actors of this level in states 0 to 2 can be hit; dying or fired actors are
               // skipped.
               if (actorStates[actorIndex][0] != 0 && actorStates[actorIndex][3] == level && actorStates[actorIndex][2] <= 2 && rectOverlaps(leftX, topY, leftX + 8, topY + 8, actorLeft, actorTop, actorLeft + 16, actorTop + 16)) {
                  shotAlive[shotIndex] = false;
                  // Hitting a type 3 actor ends the game with the pursuer flag set.
                  if (actorStates[actorIndex][0] == 3) {
                     GameScreen.endedByPursuer = true;
                     GameScreen.fadeActive = false;
                     CrankMIDlet.screen.setState(6, 56);
                  } else if (actorStates[actorIndex][0] == 4 || actorStates[actorIndex][0] == 5) {
                     if (level == 2)
                        spawnActor((byte) 3, 34, 17, (byte) 2, (byte) 2, (byte) 2);
                     else
                        spawnActor((byte) 3, 17, 36, (byte) 0, (byte) 2, (byte) 1);

                     actorStates[actorIndex][2] = 4;
                     startRegen((byte) 8);
                     addScore(-50);
                     addPopup(String.valueOf(-50 * scoreScale * difficulty), actors[actorIndex][0] - cameraX, actors[actorIndex][1] - cameraY);
                  } else if (actorStates[actorIndex][0] == 2) {
                     // Hitting a wandering type 2 puts every type 2 on this level into chase.
                     if (actorStates[actorIndex][2] == 1)
                        for (int siblingIndex = 0; siblingIndex < actors.length; siblingIndex++)
                           if (actorStates[siblingIndex][0] == 2 && actorStates[siblingIndex][3] == level)
                              actorStates[siblingIndex][2] = 2;

                     actorStates[actorIndex][2] = 4;
                     startRegen((byte) 8);
                     addScore(50);
                     addPopup("+" + (50 * scoreScale * difficulty), actors[actorIndex][0] - cameraX, actors[actorIndex][1] - cameraY);
                  } else {
                     actorStates[actorIndex][2] = 4;
                     startRegen((byte) 8);
                     addScore(100);
                     addPopup("+" + (100 * scoreScale * difficulty), actors[actorIndex][0] - cameraX, actors[actorIndex][1] - cameraY);
                  }
                  // A shot is used up on its first hit.
                  break;
               }
            }

         } else {
            int playerLeft = playerX - cameraX - 8;
            int playerTop = playerY - cameraY - 8;

            // An enemy shot costs 6 * difficulty health and adds a hit effect above the player.
            if (rectOverlaps(leftX, topY, leftX + 8, topY + 8, playerLeft, playerTop, playerLeft + 16, playerTop + 16)) {
               shotAlive[shotIndex] = false;
               adjustHealth((byte) (-6 * difficulty));
               SpriteAnimator.addEffect((byte) 2, (byte) 6, playerX, playerY - 23);
            }
         }

         // The shot box reaches from 16 px above to 8 px below the shot.
         if (!rectOverlaps(shotPositions[shotIndex][0] - 4, shotPositions[shotIndex][1] - 16, shotPositions[shotIndex][0] + 8, shotPositions[shotIndex][1] + 8, cameraX, cameraY, cameraX + viewWidth, cameraY + viewHeight))
            shotAlive[shotIndex] = false;

         // The true flag asks isBlocked for its variant used by shots and line-of-sight tests.
         if (GameScreen.isBlocked(shotPositions[shotIndex][0], shotPositions[shotIndex][1], true))
            shotAlive[shotIndex] = false;
      }
   }

   // Packs, two bits per cell, the direction toward a neighbour with a smaller distance
   private static void buildDirectionMaps() {
      int cellIndex = 0;

      directionMaps = new byte[distanceMaps.length][];

      for (int mapIndex = 0; mapIndex < distanceMaps.length; mapIndex++) {
         // Four cells per byte, plus one byte so a partial last byte fits.
         directionMaps[mapIndex] = new byte[(distanceMaps[mapIndex].length >> 2) + 1];

         for (cellIndex = 0; cellIndex < distanceMaps[mapIndex].length; cellIndex++) {
            int bestDistance = distanceMaps[mapIndex][cellIndex] & 0xff;
            int byteIndex = cellIndex >> 2;

            // Neighbours are tried in order up, down, left, right and the first with a smaller
            // distance wins; a cell with none keeps bits 0, which directionStep reads as up.
            if (cellIndex >= GameScreen.mapWidth && (distanceMaps[mapIndex][cellIndex - GameScreen.mapWidth] & 0xff) < bestDistance)
               directionMaps[mapIndex][byteIndex] = (byte) (directionMaps[mapIndex][byteIndex] | 0 << ((cellIndex & 3) << 1));
            else if (cellIndex < GameScreen.mapWidth * (GameScreen.mapHeight - 1) && (distanceMaps[mapIndex][cellIndex + GameScreen.mapWidth] & 0xff) < bestDistance)
               directionMaps[mapIndex][byteIndex] = (byte) (directionMaps[mapIndex][byteIndex] | 1 << ((cellIndex & 3) << 1));
            else if (cellIndex % GameScreen.mapWidth > 0 && (distanceMaps[mapIndex][cellIndex - 1] & 0xff) < bestDistance)
               directionMaps[mapIndex][byteIndex] = (byte) (directionMaps[mapIndex][byteIndex] | 2 << ((cellIndex & 3) << 1));
            else if (cellIndex % GameScreen.mapWidth < GameScreen.mapWidth - 1 && (distanceMaps[mapIndex][cellIndex + 1] & 0xff) < bestDistance)
               directionMaps[mapIndex][byteIndex] = (byte) (directionMaps[mapIndex][byteIndex] | 3 << ((cellIndex & 3) << 1));
         }
      }
   }

   /**
    * Direction from fromCell to an adjacent toCell; from - to equal to mapWidth means toCell is
    * above. Non-adjacent cells give -1.
    */
   private static byte dirBetween(int fromCell, int toCell) {
      try {
         int cellDelta = fromCell - toCell;

         if (cellDelta == GameScreen.mapWidth)
            return 0;
         if (cellDelta == -GameScreen.mapWidth)
            return 1;
         if (cellDelta == 1)
            return 2;
         if (cellDelta == -1)
            return 3;
      } catch (Exception exception) {
      }

      return -1;
   }

   /**
    * Animation index is base plus facing; changing it restarts the frame and tick.
    */
   private static void setAnimation(byte animType) {
      byte nextType;

      if ((nextType = (byte) (animType + playerDirection)) != playerAnim) {
         playerFrame = 0;
         playerFrameTick = 0;
      }

      playerAnim = nextType;
   }

   /**
    * Mode 0 clears rush, any other value sets it with 12 marker frames.
    */
   private static void setRush(byte mode) {
      byte offset = 0;

      if (mode == 0) {
         rushShift = 0;
      } else {
         rushShift = 1;
         offset = 12;
      }

      rushMarkerFrames = offset;
   }

   /**
    * Same scheme as setAnimation for one actor: offset plus direction, restarting the frame on
    * change.
    */
   private static void setActorDir(int actorIndex, byte directionShift) {
      byte nextDirection;

      if ((nextDirection = (byte) (directionShift + actorStates[actorIndex][1])) != actorStates[actorIndex][5]) {
         actorStates[actorIndex][6] = 0;
         actorStates[actorIndex][7] = 0;
      }

      actorStates[actorIndex][5] = nextDirection;
   }

   /**
    * Puts the player at the spawn cell centre for the current level, facing down and idle, with
    * full health and energy and all counters reset.
    */
   public static void resetGame() {
      playerX = spawnPoints[level][0] * 16 + 8;
      playerY = spawnPoints[level][1] * 16 + 8;
      playerDirection = 1;
      playerAnim = 1;
      playerState = 1;
      playerStats[0] = 100;
      playerStats[1] = 100;
      playerStats[2] = playerStats[1];
      frameCounter = 0;
      score = 0;
      idleTicks = 0;
      walkTicks = 0;
      playerFrame = 0;
      rushShift = 0;
      difficulty = 0;
      healthAlertTimer = 0;
      stepCounter = 0;

      for (int index = 0; index < popupData.length; index++)
         popupData[index] = null;
   }

   private static void clearShots() {
      for (int index = 0; index < 40; index++)
         shotAlive[index] = false;
   }

   /**
    * The sum is computed as an int so a wrapped byte after the add is replaced by the clamp: 100 +
    * 70 gives 170, stored as 100.
    */
   private static void adjustHealth(byte delta) {
      int newHealth = playerStats[0] + delta;

      playerStats[0] += delta;

      if (newHealth > 100)
         playerStats[0] = 100;
      else if (newHealth < 0)
         playerStats[0] = 0;
   }

   /**
    * Reads a classpath resource byte by byte into a 20480-byte buffer and returns a copy of buffer
    * length with bytes past the read count left zero; any error returns null.
    */
   private byte[] loadResource(String resourcePath) {
      byte buffer[] = new byte[20480];

      try {
         InputStream inputStream = getClass().getResourceAsStream(resourcePath);

         int readValue;
         int byteCount;
         for (byteCount = 0; (readValue = inputStream.read()) != -1; byteCount++)
            buffer[byteCount] = (byte) readValue;

         inputStream.close();
         byte result[] = new byte[buffer.length];

         for (readValue = 0; readValue < byteCount; readValue++)
            result[readValue] = buffer[readValue];

         return result;
      } catch (Exception exception) {
         return null;
      }
   }

   /**
    * Parses a node map: byte 0 is the area count, bytes 1 and 2 a little-endian cell count, then
    * one little-endian target cell per area, then each area's distance bytes in turn. Errors are
    * swallowed.
    */
   private static void loadMapData(byte mapData[]) {
      try {
         int levelCount = mapData[0];
         int rowLength = (mapData[1] & 0xff) + ((mapData[2] & 0xff) << 8);
         distanceMaps = new byte[levelCount][rowLength];
         targetCells = new short[levelCount];

         for (int levelIndex = 0; levelIndex < levelCount; levelIndex++)
            targetCells[levelIndex] = (short) ((mapData[(3 + (levelIndex << 1))] & 0xff) + ((mapData[(4 + (levelIndex << 1))] & 0xff) << 8));

         // Distance data starts after the 3 header bytes and 2 bytes per area; with 2 areas it
         // starts at byte 7.
         int readIndex = 3 + (levelCount << 1);
         for (int levelIndex = 0; levelIndex < levelCount; levelIndex++)
            for (int cellIndex = 0; cellIndex < rowLength; cellIndex++)
               distanceMaps[levelIndex][cellIndex] = mapData[(readIndex + levelIndex * rowLength + cellIndex)];

      } catch (Exception exception) {
      }
   }

   /**
    * Sizes the draw list and loads the packed animation file "/pf4"; its entries alternate
    * animation data and image bytes, so each array gets one slot per pair. Loading stops quietly
    * at the first failure.
    */
   public static void loadImages() {
      int index = 0;

      drawList = new short[60 + items.length + 1][3];
      byte animationFiles[][][];

      partRects = new byte[(animationFiles = GameData.readPackedFile("/pf4")).length >> 1][][];
      framePartData = new byte[animationFiles.length >> 1][][][][];
      animInfo = new byte[animationFiles.length >> 1][][];
      frameDurations = new byte[animationFiles.length >> 1][][];
      frameIndex = new byte[animationFiles.length >> 1][];
      frameTick = new byte[animationFiles.length >> 1][];
      sheetImages = new Image[animationFiles.length >> 1];

      try {
         // index walks the packed entries two per pass: data first, then the image bytes.
         for (int i = 0; i < animationFiles.length >> 1; i++) {
            loadData(i, animationFiles[index++][1]);
            sheetImages[i] = Image.createImage(animationFiles[index][1], 0, animationFiles[index++][1].length);
            GameScreen.loadProgress++;
         }

      } catch (Exception exception) {
         return;
      }
   }
}
