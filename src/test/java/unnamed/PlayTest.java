/*
 * Plays one game from the main menu in @Order sequence, each test continuing from the position and
 * screen left by the one before: moving, a wall, a shot, an item, pausing, a level exit and game
 * over. Positions are in pixels with 16-pixel cells, a cell's centre being its index × 16 + 8, so
 * cell (7,7) is at 120,120. Order 2 is written near the end but runs second, right after the game
 * starts.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(OrderAnnotation.class)
class PlayTest {
  static void startsOnLevelZeroAtTheStartCell() throws InterruptedException {
    Phone.waitForScreen(5, 56);
    Phone.waitForScreen(5, 12);
    assertEquals(0, Phone.number("GameWorld", "level"));
    assertEquals(7 * 16 + 8, Phone.number("SpriteAnimator", "playerX"));
    assertEquals(7 * 16 + 8, Phone.number("SpriteAnimator", "playerY"));
    assertEquals(100, ((byte[]) Phone.get("GameWorld", "playerStats"))[0]);
  }

  @Test
  @Order(1)
  void playFadesInOnLevelZero() throws Exception {
    Phone.toMainMenu();
    Phone.select(0);
    startsOnLevelZeroAtTheStartCell();
  }

  @Test
  @Order(3)
  void anArrowMovesThePlayerUntilAWallStopsIt() throws Exception {
    Phone.walkTo(Phone.RIGHT, "playerX", 9 * 16 + 8); // the wall stands in column 10
    // The extra press and the 500 ms wait give the player time to move further if nothing stopped
    // it.
    Phone.press(Phone.RIGHT);
    Thread.sleep(500);
    assertEquals(9 * 16 + 8, Phone.number("SpriteAnimator", "playerX"));
    assertEquals(7 * 16 + 8, Phone.number("SpriteAnimator", "playerY"));
  }

  @Test
  @Order(4)
  void fireSendsAShotThatFlies() throws Exception {
    Phone.press(Phone.DOWN); // face down, away from the wall
    boolean[] alive = (boolean[]) Phone.get("GameWorld", "shotAlive");
    int[][] positions = (int[][]) Phone.get("GameWorld", "shotPositions");
    byte[][] kinds = (byte[][]) Phone.get("GameWorld", "shotKinds");
    // Read before firing because it names the slot the next shot will take.
    int slot = Phone.number("GameWorld", "nextShotSlot");
    Phone.press(Phone.FIRE);
    assertEquals(0, kinds[slot][0], "the player's shot");
    assertEquals(1, kinds[slot][1], "flying down");
    // A live shot must already be more than 16 pixels below the player; a shot that has already
    // ended also passes.
    assertTrue(positions[slot][1] > Phone.number("SpriteAnimator", "playerY") + 16 || !alive[slot]);
  }

  @Test
  @Order(5)
  void walkingOntoAnItemRaisesAdrenalineAndScore() throws Exception {
    Phone.walkTo(Phone.DOWN, "playerY", 11 * 16 + 8);
    // The row itself is kept so its fifth entry can be watched; a change from -1 is taken as the
    // item being collected.
    short[] item = ((short[][]) Phone.get("GameWorld", "items"))[0]; // level 0, type 6 at (11,11)
    int score = Phone.number("GameWorld", "score");
    byte[] stats = (byte[]) Phone.get("GameWorld", "playerStats");
    int adrenaline = stats[1];
    // The target 11 × 16 = 176 is the left edge of column 11, not its centre at 184.
    Phone.walkTo(Phone.RIGHT, "playerX", 11 * 16);
    Phone.waitFor("the item to be taken", () -> item[4] != -1);
    assertTrue(Phone.number("GameWorld", "score") >= score + 50, "score");
    Thread.sleep(500);
    // Adrenaline is checked only after another 500 ms, since it may rise later than the score.
    assertTrue(stats[1] > adrenaline, "adrenaline " + adrenaline + " -> " + stats[1]);
  }

  @Test
  @Order(6)
  void rightSoftPausesAndContinueResumes() throws Exception {
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForScreen(6, 50);
    int frames = Phone.number("GameWorld", "frameCounter");
    Thread.sleep(500);
    assertEquals(frames, Phone.number("GameWorld", "frameCounter"), "the game stands still");
    Phone.press(Phone.FIRE); // Continue
    Phone.waitForScreen(5, 12);
    Phone.waitFor("the game to go on", () -> Phone.number("GameWorld", "frameCounter") > frames);
  }

  @Test
  @Order(2)
  void anEnemyMoves() throws Exception {
    int[][] actors = (int[][]) Phone.get("GameWorld", "actors");
    byte[][] states = (byte[][]) Phone.get("GameWorld", "actorStates");
    int chaser = -1;
    // Picks the first actor whose state bytes 0 and 3 are 1 and 0; the loop stops as soon as one
    // matches.
    for (int i = 0; i < actors.length && chaser == -1; i++) {
      if (states[i][0] == 1 && states[i][3] == 0) {
        chaser = i;
      }
    }
    int x = actors[chaser][0], y = actors[chaser][1];
    // The row is captured as the game's own array, so the lambda sees the positions the game
    // updates.
    int[] a = actors[chaser];
    Phone.waitFor("the enemy to move", () -> a[0] != x || a[1] != y);
  }

  @Test
  @Order(7)
  void leavingThroughTheLeftExitLoadsLevelTwo() throws Exception {
    Phone.walkTo(Phone.DOWN, "playerY", 17 * 16 + 8);
    // From row 17's centre (280), walking left leaves the map and the player appears at x 560 on
    // level 2; walking right to x 16 then leads back to level 0.
    Phone.walkTo(Phone.LEFT, "playerX", 560);
    assertEquals(2, Phone.number("GameWorld", "level"));
    assertEquals(2, Phone.number("GameScreen", "mapIndex"));
    Phone.walkTo(Phone.RIGHT, "playerX", 16);
    assertEquals(0, Phone.number("GameWorld", "level"));
  }

  @Test
  @Order(8)
  void gameOverEntersTheNameInTheTableAndPlayAgainStartsANewGame() throws Exception {
    int[] table = (int[]) Phone.get("GameScreen", "highscoreScores");
    table[0] = 99999;
    table[1] = 99998;
    table[2] = 99997;
    table[3] = 99996;
    // Four high scores and a zero in the last slot make the final score land exactly at rank index
    // 4.
    table[4] = 0;
    byte[] stats = (byte[]) Phone.get("GameWorld", "playerStats");
    stats[0] = 5; // health
    stats[1] = 0; // adrenaline
    Phone.waitForScreen(6, 56);
    Phone.waitForScreen(6, 57);
    assertEquals(true, Phone.get("GameScreen", "newHighscore"));
    Phone.press(Phone.FIRE); // A
    // Each new letter starts at A: one UP gives B, and after the next FIRE two UPs give C.
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE); // B
    Phone.press(Phone.UP);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE); // C
    Phone.waitForScreen(6, 38);
    assertEquals(4, Phone.number("GameScreen", "highscoreRank"));
    assertEquals("ABC", new String(((byte[][]) Phone.get("GameScreen", "highscoreNames"))[4]));
    byte[] saved = Phone.record(0);
    // The name of rank index 4 is expected at offset 40 + 12 = 52 of record s0.
    assertEquals("ABC", new String(saved, 40 + 12, 3), "saved in s0");
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForScreen(6, 18);
    Phone.press(Phone.FIRE); // Play again
    startsOnLevelZeroAtTheStartCell();
    // The item earlier added at least 50, so a score under 50 shows that the new game started
    // fresh.
    assertTrue(Phone.number("GameWorld", "score") < 50);
  }
}
