/*
 * Checks what the suite has loaded by the time it asks about sound: the JAD settings and every
 * resource array. A single start in @BeforeAll serves both tests, which only read fields, so their
 * order does not matter.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StartTest {
  @BeforeAll
  static void start() throws Exception {
    Phone.start();
    // Sub -1 accepts any sub-state of screen 10.
    Phone.waitForScreen(10, -1);
  }

  @Test
  void asksAboutSoundWithTheJadSettings() {
    assertEquals(Integer.parseInt(Phone.jad.getProperty("Client-ID")), Phone.get("GameScreen", "clientId"));
    assertEquals("http://" + Phone.jad.getProperty("Server-URL"), Phone.get("GameScreen", "serverUrl"));
  }

  @Test
  void loadsEveryPictureSheetAnimationAndSound() {
    assertEquals(100, Phone.number("GameScreen", "loadProgress"));
    // Each count pairs with the field at the same index below: one tile sheet, five frame sheets,
    // seven pictures, ten animation sheets and two sounds.
    int[] counts = {1, 5, 7, 10, 2};
    String[][] fields = {{"GameScreen", "tileSheets"}, {"GameScreen", "frameSheets"}, {"GameScreen", "pictures"},
        {"SpriteAnimator", "sheetImages"}, {"GameCanvas", "soundData"}};
    for (int i = 0; i < fields.length; i++) {
      Object[] loaded = (Object[]) Phone.get(fields[i][0], fields[i][1]);
      assertEquals(counts[i], loaded.length, fields[i][1]);
      for (Object o : loaded) {
        assertNotNull(o, fields[i][1]);
      }
    }
    byte[][][] frames = (byte[][][]) Phone.get("GameScreen", "frameTables");
    assertEquals(9, frames[4].length, "sheet 4 holds the pointer and the extras' icons");
    // Entry n is the number of animations in set n, so set 1 must hold 16.
    int[] anims = {3, 16, 15, 1, 12, 4, 12, 12, 12, 12};
    byte[][][] info = (byte[][][]) Phone.get("SpriteAnimator", "animInfo");
    for (int set = 0; set < anims.length; set++) {
      assertEquals(anims[set], info[set].length, "animations in set " + set);
    }
  }
}
