/*
 * Builds one GameScreen when the MIDlet is created, then starts its threads on startApp and shuts
 * it down on destroyApp.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class CrankMIDlet extends MIDlet {
  public static CrankMIDlet instance;

  public static GameScreen screen;

  public CrankMIDlet() {
    instance = this;
    screen = new GameScreen();
  }

  public void startApp() {
    screen.startThreads();
  }

  /**
   * Pausing leaves the screen and its threads untouched.
   */
  public void pauseApp() {}

  public void destroyApp(boolean unconditional) {
    screen.shutdown();
  }
}
