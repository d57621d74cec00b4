package unnamed;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the built suite from its JAD in MicroEmulator's headless mode and drives it as the emulator does. */
final class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  static final Properties jad = new Properties();

  private Phone() {}

  static void start() throws Exception {
    String path = System.getProperty("crank.jad");
    try (FileInputStream in = new FileInputStream(path)) {
      jad.load(in);
    }
    Headless.main(new String[] {path});
    waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null
        && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("unnamed.CrankMIDlet"));
  }

  static Class<?> game(String name) throws Exception {
    return Class.forName("unnamed." + name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
  }

  static Object get(String cls, String field) {
    try {
      java.lang.reflect.Field f = game(cls).getDeclaredField(field);
      f.setAccessible(true);
      return f.get(null);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static int state() {
    return ((Number) get("GameScreen", "screenState")).intValue();
  }

  static int sub() {
    return ((Number) get("GameScreen", "subState")).intValue();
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
    waitFor("screen " + state + "," + sub, () -> state() == state && (sub == -1 || sub() == sub));
  }

  /** Presses and releases a key, held for about three frames, then lets the double-tap window pass. */
  static void press(int code) throws InterruptedException {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    Thread.sleep(300);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    Thread.sleep(400);
  }
}
