/*
 * Covers the More menu in one ordered run: the highscore table and its reset confirmation, unlock
 * codes, and refer-a-friend text entry. Only the first test starts the game, and each later test
 * picks up on the screen the previous one ended on. Checks read static fields and saved record
 * stores by reflection. One check writes into the live score array so that a reset can be told
 * from a kept table.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(OrderAnnotation.class)
class MoreTest {
  /**
   * Digit key codes are the characters themselves, so '1' sends code 49; RIGHT_SOFT then confirms
   * the entry.
   */
  static void typeCode(String digits) throws Exception {
    for (char c : digits.toCharArray()) {
      Phone.press(c);
    }
    Phone.press(Phone.RIGHT_SOFT);
  }

  @Test
  @Order(1)
  void highscoresShowTheTableAndResetAsksFirst() throws Exception {
    Phone.toMainMenu();
    Phone.select(1); // More
    Phone.waitForScreen(4, 40);
    Phone.select(0); // Highscores
    Phone.waitForScreen(4, 38);
    int[] scores = (int[]) Phone.get("GameScreen", "highscoreScores");
    assertArrayEquals(new int[] {1000, 850, 700, 550, 400}, scores);
    // Changing the live array tells the two answers apart: No must leave 1234, Yes must bring back
    // 1000.
    scores[0] = 1234;
    Phone.press(Phone.LEFT_SOFT); // Reset
    Phone.waitForScreen(4, 34);
    // The confirmation opens on No, so FIRE alone answers No; later, UP moves to Yes.
    Phone.press(Phone.FIRE); // No is selected first
    Phone.waitForScreen(4, 38);
    assertEquals(1234, ((int[]) Phone.get("GameScreen", "highscoreScores"))[0], "No keeps the table");
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForScreen(4, 34);
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE); // Yes
    Phone.waitForScreen(4, 38);
    assertEquals(1000, ((int[]) Phone.get("GameScreen", "highscoreScores"))[0]);
    byte[] saved = Phone.record(0);
    // The first score is stored as two bytes, low byte first: 1000 is 0xE8 then 0x03, and 232 | 3
    // << 8 gives 1000.
    assertEquals(1000, (saved[0] & 0xFF) | (saved[1] & 0xFF) << 8, "the reset table is saved in s0");
    Phone.press(Phone.RIGHT_SOFT); // OK
    Phone.waitForScreen(4, 40);
  }

  @Test
  @Order(2)
  void aWrongCodeUnlocksNothingAndTheRightOneUnlocksItsExtra() throws Exception {
    Phone.select(1); // Unlock code
    Phone.waitForScreen(4, 39);
    typeCode("1111");
    assertEquals(true, Phone.get("GameScreen", "codeEntered"));
    // A wrong code still counts as entered but leaves all five extras locked.
    assertArrayEquals(new byte[5], (byte[]) Phone.get("GameScreen", "extrasUnlocked"));
    Phone.press(Phone.RIGHT_SOFT);
    Phone.waitForScreen(4, 40);
    Phone.select(1);
    Phone.waitForScreen(4, 39);
    typeCode("2719");
    assertArrayEquals(new byte[] {1, 0, 0, 0, 0}, (byte[]) Phone.get("GameScreen", "extrasUnlocked"));
    assertArrayEquals(new byte[] {1, 0, 0, 0, 0}, Phone.record(1), "saved in s1");
    assertTrue(Phone.text(((byte[][]) Phone.get("GameData", "layerZero"))[37], 0).length() > 0);
  }

  @Test
  @Order(3)
  void referAFriendTakesANameFromTheLetterGridThenANumberAndOkTakesIt() throws Exception {
    Phone.press(Phone.RIGHT_SOFT); // OK
    Phone.waitForScreen(4, 40);
    Phone.select(2); // Refer a friend
    Phone.waitForScreen(4, 42);
    Phone.select(1); // By name
    Phone.waitForScreen(4, 41);
    Phone.press(Phone.FIRE); // A
    Phone.press(Phone.RIGHT);
    Phone.press(Phone.FIRE); // B
    Phone.press(Phone.LEFT);
    // The cursor sits on B after typing it; the first LEFT goes to A and the second goes round to
    // the delete key, so FIRE removes the B.
    Phone.press(Phone.LEFT); // round to the delete key
    Phone.press(Phone.FIRE);
    assertEquals("A", Phone.get("GameScreen", "typedText").toString());
    Phone.press(Phone.RIGHT_SOFT);
    // RIGHT_SOFT on a name switches from the letter grid to digit entry and starts the typed text
    // afresh, as the 56 check shows.
    assertEquals(false, Phone.get("GameScreen", "alphaActive"));
    Phone.press('5');
    Phone.press('6');
    assertEquals("56", Phone.get("GameScreen", "typedText").toString());
    Phone.press(Phone.RIGHT_SOFT); // OK takes the number and leaves for the Refer menu
    assertEquals("", Phone.get("GameScreen", "typedText").toString());
    assertEquals(42, Phone.sub());
    Phone.select(0); // By number
    Phone.waitForScreen(4, 41);
    Phone.press('7');
    Phone.press(Phone.RIGHT_SOFT);
    assertEquals("", Phone.get("GameScreen", "typedText").toString(), "OK takes fewer than ten digits too");
    Phone.press(Phone.LEFT_SOFT);
    Phone.waitForScreen(4, 42);
  }
}
