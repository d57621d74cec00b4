/*
 * Walks the menus of one running game in @Order sequence. Only the first test starts the game, and
 * each later test begins on the screen the previous one left, mostly 4,30, which the first test
 * reaches as the main menu. Each step sends keys through Phone.press or Phone.select, waits for a
 * screen and sub-state pair, then checks static game fields by reflection. Running one test alone
 * therefore fails at its first wait.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(OrderAnnotation.class)
class MenuTest {
  @Test
  @Order(1)
  void theIntroLeadsFromTheSoundQuestionToTheMainMenu() throws Exception {
    Phone.start();
    // Sub -1 accepts any sub-state of screen 10; DOWN then FIRE picks the second answer, which the
    // next assertion shows is sound off.
    Phone.waitForScreen(10, -1);
    Phone.press(Phone.DOWN);
    Phone.press(Phone.FIRE);
    assertEquals(false, Phone.get("GameCanvas", "soundEnabled"));
    // Unlike Phone.toMainMenu, no FIRE is pressed here, so the intro on 3,70 must reach the main
    // menu by itself within the 20-second wait.
    Phone.waitForScreen(3, 70);
    Phone.waitForScreen(4, 30);
    assertEquals("PLAY", Phone.text(((byte[][]) Phone.get("GameData", "layerZero"))[15], 0));
  }

  @Test
  @Order(2)
  void helpStepsThroughNinePagesWithTitleAndBody() throws Exception {
    Phone.select(2); // Options
    Phone.waitForScreen(4, 33);
    Phone.select(1); // Help
    Phone.waitForScreen(4, 31);
    List<String> titles = new ArrayList<>();
    // DOWN is pressed after every page, the ninth included, which is what lets the page check
    // below prove that DOWN does not go past page 8.
    for (int page = 0; page < 9; page++) {
      String title = Phone.text((byte[][]) Phone.get("GameScreen", "titleLines"), 0);
      String body = Phone.text((byte[][]) Phone.get("GameScreen", "dialogLines"), 2);
      assertTrue(body.length() > 20, "body of page " + page + ": " + body);
      titles.add(title);
      Phone.press(Phone.DOWN);
    }
    assertEquals("HOW TO PLAY", titles.get(0));
    assertEquals("CONTROLS", titles.get(1));
    assertEquals("BYSTANDERS", titles.get(8));
    assertEquals(8, Phone.number("GameScreen", "page"), "down stops at the last page");
    Phone.press(Phone.UP);
    assertEquals("ENEMIES", Phone.text((byte[][]) Phone.get("GameScreen", "titleLines"), 0));
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(4, 33);
  }

  @Test
  @Order(3)
  void theFirstAboutPageShowsTheVersion() throws Exception {
    Phone.select(2); // About
    Phone.waitForScreen(4, 32);
    Thread.sleep(300);
    byte[][] lines = (byte[][]) Phone.get("GameScreen", "dialogLines");
    assertEquals("V" + Phone.jad.getProperty("MIDlet-Version"), Phone.text(lines[2], 2));
    Phone.press(Phone.DOWN);
    assertNotEquals("CRANK", Phone.text((byte[][]) Phone.get("GameScreen", "titleLines"), 0));
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(4, 33);
    Phone.select(3); // Back
    Phone.waitForScreen(4, 30);
  }

  @Test
  @Order(4)
  void soundTogglesAndTheVolumeIsSaved() throws Exception {
    Phone.select(2); // Options
    Phone.waitForScreen(4, 33);
    Phone.select(0); // Sound
    Phone.waitForScreen(4, 35);
    Phone.press(Phone.FIRE); // Sound on
    assertEquals(true, Phone.get("GameCanvas", "soundEnabled"));
    Phone.press(Phone.FIRE); // Sound off
    assertEquals(false, Phone.get("GameCanvas", "soundEnabled"));
    Phone.select(1); // Volume
    Phone.waitForScreen(4, 43);
    int volume = Phone.number("GameCanvas", "volume");
    Phone.press(Phone.LEFT);
    Phone.press(Phone.LEFT);
    Phone.press(Phone.RIGHT);
    // Two LEFTs and one RIGHT leave one step down in all, so a volume of 50 would end at 40; the
    // check expects each step to be 10.
    assertEquals(volume - 10, Phone.number("GameCanvas", "volume"));
    Phone.press(Phone.FIRE);
    Phone.waitForScreen(4, 35);
    byte[] saved = Phone.record(2);
    // The byte is widened with its sign before the int comparison, so this holds while the volume
    // fits in a signed byte.
    assertEquals(volume - 10, saved[0], "saved in s2");
    Phone.select(2); // Back
    Phone.waitForScreen(4, 33);
    Phone.select(3); // Back
    Phone.waitForScreen(4, 30);
  }

  @Test
  @Order(5)
  void exitYesEndsTheMidlet() throws Exception {
    // The class is fetched before exiting because Phone.game loads through the current MIDlet's
    // class loader, which after destruction no longer belongs to the game.
    Class<?> screen = Phone.game("GameScreen");
    Phone.select(3); // Exit
    Phone.waitForScreen(4, 34);
    Phone.press(Phone.UP); // from No to Yes
    Phone.press(Phone.FIRE);
    Phone.waitFor("the MIDlet to be destroyed",
        () -> !org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("unnamed.CrankMIDlet"));
    assertEquals(8, screen.getField("screenState").getByte(null), "destroyApp ran the shutdown");
  }
}
