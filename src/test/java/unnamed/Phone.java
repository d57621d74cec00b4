package unnamed;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the built suite from its JAD in MicroEmulator's headless mode and drives it as the emulator does. */
final class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  static final Properties jad = new Properties();

  private Phone() {}

  static void start() throws Exception {
    // The crank.jad system property must name the JAD; both the properties and the emulator read
    // it.
    String path = System.getProperty("crank.jad");
    try (FileInputStream in = new FileInputStream(path)) {
      jad.load(in);
    }
    Headless.main(new String[] {path});
    waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null
        && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("unnamed.CrankMIDlet"));
  }

  static Class<?> game(String name) throws Exception {
    // Uses the MIDlet's class loader, since a class of the same name from the test's loader would
    // have its own static fields.
    return Class.forName("unnamed." + name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
  }

  static Object get(String cls, String field) {
    try {
      java.lang.reflect.Field f = game(cls).getDeclaredField(field);
      f.setAccessible(true);
      // Static fields only; failures are rethrown unchecked so get can be called inside
      // BooleanSupplier lambdas.
      return f.get(null);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Starts the suite, answers the sound question with Sound off and skips the intro to the main menu. */
  static void toMainMenu() throws Exception {
    start();
    waitForScreen(10, -1);
    press(DOWN);
    press(FIRE);
    waitForScreen(3, 70);
    press(FIRE);
    waitForScreen(4, 30);
  }

  static int number(String cls, String field) {
    // Number covers byte, short and int fields alike.
    return ((Number) get(cls, field)).intValue();
  }

  /** Reads a record store (s0 highscores, s1 extras, s2 volume) through the game's own GameData.loadRecord. */
  static byte[] record(int index) throws Exception {
    return (byte[]) call("GameData", "loadRecord", new Class<?>[] {int.class}, index);
  }

  /** Holds a key until the player's coordinate (playerX or playerY) reaches the target. */
  static void walkTo(int code, String field, int target) throws InterruptedException {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    try {
      // The coordinate must equal the target exactly; a step that passes over it ends in the
      // 20-second timeout.
      waitFor(field + " " + target, () -> number("SpriteAnimator", field) == target);
    } finally {
      // Released even on timeout, so a key is never left held for the next test.
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }
    Thread.sleep(300);
  }

  /** Moves the pointer down to a row of the menu just opened and selects it. */
  static void select(int row) throws InterruptedException {
    // Assumes the pointer is on row 0 when the menu opens.
    for (int i = 0; i < row; i++) {
      press(DOWN);
    }
    press(FIRE);
  }

  static Object call(String cls, String method, Class<?>[] types, Object... args) throws Exception {
    java.lang.reflect.Method m = game(cls).getDeclaredMethod(method, types);
    m.setAccessible(true);
    return m.invoke(null, args);
  }

  /** Turns a line of glyph numbers back into text with the font's own decode map. */
  static String text(byte[] glyphs, int layer) {
    byte[] decode = ((byte[][]) get("GameData", "decodeMap"))[layer];
    StringBuilder sb = new StringBuilder();
    for (byte g : glyphs) {
      // Reverse lookup: the lowest char whose decode value is the glyph wins; glyphs with no match
      // are dropped.
      for (int c = 0; c < 256; c++) {
        if (decode[c] == g) {
          sb.append((char) c);
          break;
        }
      }
    }
    return sb.toString();
  }

  static String text(byte[][] lines, int layer) {
    StringBuilder sb = new StringBuilder();
    for (byte[] line : lines) {
      // Lines are trimmed and joined by one space; an empty line in the middle leaves two.
      sb.append(text(line, layer).trim()).append(' ');
    }
    return sb.toString().trim();
  }

  static int state() {
    return number("GameScreen", "screenState");
  }

  static int sub() {
    return number("GameScreen", "subState");
  }

  static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(20);
    }
  }

  static void waitForScreen(int state, int sub) throws InterruptedException {
    // A sub of -1 accepts any subState.
    waitFor("screen " + state + "," + sub, () -> state() == state && (sub == -1 || sub() == sub));
  }

  /**
   * Presses a key and waits until the game has taken it (GameCanvas.keyMask back to -1), holds it for about three
   * frames, releases it, then lets the double-tap window pass.
   */
  static void press(int code) throws InterruptedException {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    CountDownLatch delivered = new CountDownLatch(1); // the emulator queues key events: this runs after the press
    Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(delivered::countDown);
    waitFor("key " + code + " to reach the game", () -> delivered.getCount() == 0);
    waitFor("the game to take key " + code, () -> number("GameCanvas", "keyMask") == -1);
    Thread.sleep(300);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    Thread.sleep(400);
  }
}
