/*
 * Checks online score submission against a local HTTP server started from
 * stubs/HighscoreServer.java, which ranks each score among all the scores it has received. Each
 * submission plays a game to its end, forces a new first place, enters AAA and returns the answer
 * shown. The second test stops the server the first one started, so they must run in this order.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(OrderAnnotation.class)
class OnlineTest {
  static Process server;

  @AfterAll
  static void stopServer() {
    if (server != null) {
      server.destroy();
    }
  }

  /** Plays a game that ends as a new first place (the table is set low), enters AAA and sends the score. */
  static String submit(int minimumScore) throws Exception {
    Phone.waitForScreen(5, 12);
    Phone.waitFor("score " + minimumScore, () -> Phone.number("GameWorld", "score") >= minimumScore);
    int[] table = (int[]) Phone.get("GameScreen", "highscoreScores");
    // With every table score at 0, any final score becomes first place, rank index 0.
    java.util.Arrays.fill(table, 0);
    byte[] stats = (byte[]) Phone.get("GameWorld", "playerStats");
    stats[0] = 2;
    stats[1] = 0;
    Phone.waitForScreen(6, 57);
    // Each FIRE takes the letter under the cursor, which starts at A, so three presses enter AAA.
    for (int i = 0; i < 3; i++) {
      Phone.press(Phone.FIRE);
    }
    Phone.waitForScreen(6, 38);
    assertEquals(0, Phone.number("GameScreen", "highscoreRank"));
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForScreen(6, 60);
    assertEquals("SUBMIT SCORE ONLINE?", Phone.text((byte[][]) Phone.get("GameScreen", "dialogLines"), 0));
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitFor("the answer", () -> Phone.number("GameScreen", "uploadState") == 1);
    String shown = Phone.text((byte[][]) Phone.get("GameScreen", "dialogLines"), 0);
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForScreen(6, 18);
    // Play again leaves a running game, so the next call can begin at screen 5,12.
    Phone.press(Phone.FIRE); // Play again
    return shown;
  }

  @Test
  @Order(1)
  void aNewFirstPlaceIsRankedByTheServer() throws Exception {
    Phone.toMainMenu();
    // Keeps only the digits after the first colon: host:8080/path gives 8080.
    String port = Phone.jad.getProperty("Server-URL").replaceAll("^[^:]*:(\\d+).*$", "$1");
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HighscoreServer.java", port)
        .directory(new File(System.getProperty("user.dir"))).redirectErrorStream(true).start();
    assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().contains("listening"));
    Phone.select(0); // Play
    assertEquals("YOU ARE RANKED 1 OUT OF 1.", submit(30));
    // The server ranks a score as one plus the count of strictly higher scores it holds, so two
    // equal scores would both read rank 1 out of 2.
    assertEquals("YOU ARE RANKED 2 OUT OF 2.", submit(0), "a lower score of a shorter game");
  }

  @Test
  @Order(2)
  void withNothingListeningTheScreenSaysSo() throws Exception {
    server.destroy();
    server.waitFor();
    assertEquals(Phone.text(((byte[][]) Phone.get("GameData", "layerZero"))[65], 0), submit(0));
  }
}
