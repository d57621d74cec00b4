package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Base canvas with key handling, clipping helpers, frame drawing and sound playback.
 */
public abstract class GameCanvas extends Canvas {
  
  /**
   * playSound always passes index 0, so every sound is handed to the player as MIDI.
   */
  static public final String[] MIME_TYPES = {"audio/midi", "audio/wav", "audio/mp3", "audio/x-tone-seq"};
  
  static public byte currentSound = -1;
  
  static public boolean soundEnabled;

  static public short volume = 60;
  
  static public Player player = null;

  static public byte[][] soundData = null;
  
  static public VolumeControl volumeControl = null;

  /**
   * -1 means no key or no value yet; lastKeyState is -1 after a release and 0 for a key with no
   * action.
   */
  static public int keyMask = -1,lastKeyState = -1,lastKey = -1,firstKey = -1,secondKey = -1;
  
  /**
   * now is not assigned in this class; every press timestamp and time window uses whatever value
   * it holds when the key is pressed.
   */
  static public long now = -1,secondPressTime = -1,firstPressTime = -1,doubleTapTime = -1;

  static public boolean doubleTapped = false;
  
  static public short[][][] frameTable = null;
  
  static public Image[] frameImages = null;
  
  static public int screenWidth = 0,screenHeight = 0,centerX = 0,centerY = 0;
  
  public GameCanvas() {
    super();
    setFullScreenMode(true); // maximize the drawable area
    screenWidth = this.getWidth();
    screenHeight = this.getHeight();
    // Example: a width of 240 gives centerX 120.
    centerX = screenWidth >> 1;
    centerY = screenHeight >> 1;
  }

  // default actions for available key input
  // key masks: 1 left, 2 right, 4 up, 8 down, 16 center, 32 key 7, 64 star, 128 key 0, 256/512 soft keys, 1024 pound
  public void keyPressed(int keyCode) {
    keyMask = 0; // a key without an action, unless a switch below maps it
    try {
      // The game-action switch runs first and the key-code switch then overrides it, so keys 1, 3
      // and 9 always end at 0 and the digits map by number.
      switch (this.getGameAction(keyCode)) {
        case Canvas.UP: keyMask = 4; break;
        case Canvas.LEFT: keyMask = 1; break;
        case Canvas.RIGHT: keyMask = 2; break;
        case Canvas.DOWN: keyMask = 8; break;
        case Canvas.FIRE: keyMask = 16; break;
      }
      switch (keyCode) {
        case -7: keyMask = 512; break;
        case -6: keyMask = 256; break;
        case Canvas.KEY_POUND: keyMask = 1024; break;
        case Canvas.KEY_STAR: keyMask = 64; break;
        case Canvas.KEY_NUM0: keyMask = 128; break;
        case Canvas.KEY_NUM1: case Canvas.KEY_NUM3: case Canvas.KEY_NUM9: keyMask = 0; break;
        case Canvas.KEY_NUM2: keyMask = 4; break;
        case Canvas.KEY_NUM4: keyMask = 1; break;
        case Canvas.KEY_NUM5: keyMask = 16; break;
        case Canvas.KEY_NUM6: keyMask = 2; break;
        case Canvas.KEY_NUM7: keyMask = 32; break;
        case Canvas.KEY_NUM8: keyMask = 8; break;
      }
    }
    catch (Exception e) { // for fallback mode
      // getGameAction threw before any assignment, so keyMask is still 0 unless a soft key
      // matches.
      if (keyCode == -7) { // soft key
        keyMask = 512;
      }
      else if (keyCode == -6) { // soft key
        keyMask = 256;
      }
    }
    lastKeyState = keyMask;
    lastKey = keyCode;
    // A first press older than 350 ms is dropped, so this press becomes the new first press.
    if (firstPressTime != -1) {
      if (now - firstPressTime > 350) { // reset the double key press values if more than 350 ms have passed
        firstPressTime = -1;secondPressTime = -1;
      }
    }
    if (doubleTapTime != -1) {
      if (now - doubleTapTime > 300) { // reset the double tap state once 300 ms have passed since the double tap
        doubleTapTime = -1;firstPressTime = -1;secondPressTime = -1;
      }
      else {
        // For 300 ms after a double tap, pressing the tapped key again is swallowed: both masks
        // are cleared and no press is recorded.
        if (keyMask == secondKey) { // ignore the double-tapped key until then
          keyMask = 0;
          lastKeyState = 0;
          return;
        }
      }
    }
    // While a first press is pending, each later press overwrites the second key and time.
    if (firstPressTime != -1) { // an earlier press is pending
      secondPressTime = now; // set timestamp of this key down
      secondKey = keyMask; // set which key this was
    }
    else { // no earlier press is pending
      firstPressTime = now; // set timestamp of this key down
      firstKey = keyMask; // set which key this was
    }
    // doubleTapped is never cleared in this class, so once set no further double tap is detected.
    // Example: the same key pressed at now=1000 and now=1200 gives 200 < 350, so doubleTapTime
    // becomes 1200.
    if (!doubleTapped) {
      if (secondPressTime != -1 && firstPressTime != -1) {
        if (secondKey == firstKey) {
          if (secondPressTime - firstPressTime < 350) { // double tap completed in under 350 milliseconds window
            doubleTapped = true;
            doubleTapTime = secondPressTime;
            firstPressTime = -1;secondPressTime = -1;
          }
        }
      }
    }
  }
  
  // default actions for available key input
  public void keyReleased(int keyCode) {
    // Only the held state is cleared; keyMask and the double-tap state survive the release.
    lastKeyState = -1;
  }

  public void paint(Graphics g) {}

  /**
   * Graphics method for drawing a section of an image with the support for only the specified portion being drawn.
   * @param g The graphics object used to draw on.
   * @param frameImage The image object that will be drawn on-screen.
   * @param region_x The x coordinate of the point where to draw on-screen.
   * @param region_y The y coordinate of the point where to draw on-screen.
   * @param image_x The x coordinate of the point (upper left corner) from where the image will start drawing.
   * @param image_y The y coordinate of the point (upper left corner) from where the image will start drawing.
   * @param width The width of the region of the image to be drawn on-screen.
   * @param height The height of the region of the image to be drawn on-screen.
   * @param mirroredHorizontal Whether to flip the image horizontally or not.
   * @param mirroredVertical Whether to flip the image vertically or not.
   */
  static final public void drawFrame(Graphics g, Image frameImage, int region_x, int region_y, int image_x, int image_y, int width, int height, boolean mirroredHorizontal, boolean mirroredVertical) {
     // The whole image is drawn shifted so the source point lands on region_x/region_y, and the
     // clip hides the rest. Example: image_x=32, region_x=10 draws the image at x=-22.
     if (!mirroredHorizontal && !mirroredVertical) {
      setClipRect(g,region_x,region_y,width,height);
      g.drawImage(frameImage,region_x - image_x,region_y - image_y,(Graphics.TOP | Graphics.LEFT));
    }
    else {
      // drawRegion crops by itself, so the clip is opened to the full screen and any clip set by
      // the caller is lost.
      resetClip(g);
      int manipulation = 0;
      if (mirroredHorizontal) {
        manipulation = Sprite.TRANS_MIRROR;
      }
      if (mirroredVertical) {
        // The flags combine by OR: TRANS_MIRROR (2) | TRANS_MIRROR_ROT180 (1) gives TRANS_ROT180
        // (3), which flips on both axes.
        manipulation |= Sprite.TRANS_MIRROR_ROT180;
      }
      g.drawRegion(frameImage,image_x,image_y,width,height,manipulation,region_x,region_y,(Graphics.TOP | Graphics.LEFT));
    }
  }

  /**
   * Graphics method for drawing a frame of animation from the game's animation table instead of the whole image section.
   * @param g The graphics object used to draw on.
   * @param frameImage The image object that will be drawn on-screen.
   * @param frameID The ID of the current frame desired.
   * @param subPartID The ID of the sub part of the desired frame.
   * @param region_x The x coordinate of the point where to draw on-screen.
   * @param region_y The y coordinate of the point where to draw on-screen.
   * @param image_x The x coordinate of the point (upper left corner) from where the image will start drawing.
   * @param image_y The y coordinate of the point (upper left corner) from where the image will start drawing.
   * @param width The width of the frame/region of the image to be drawn on-screen.
   * @param height The height of the frame/region of the image to be drawn on-screen.
   * @param mirroredHorizontal Whether to flip the image horizontally or not.
   * @param mirroredVertical Whether to flip the image vertically or not.
   */
  static final public void drawFrameClipped(Graphics g, Image frameImage, int frameID, int subPartID, int region_x, int region_y, int image_x, int image_y, int width, int height, boolean mirroredHorizontal, boolean mirroredVertical) {
    // Offsets are unsigned, 0 to 255. frameTable must be loaded and both IDs in range, since
    // nothing here catches an index error.
    int frameOffsetX = frameTable[frameID][subPartID][0] & 0xFF, frameOffsetY = frameTable[frameID][subPartID][1] & 0xFF;
    if (!mirroredHorizontal && !mirroredVertical) {
      setClipRect(g,region_x,region_y,width,height);
      g.drawImage(frameImage,region_x - image_x - frameOffsetX,region_y - image_y - frameOffsetY,(Graphics.TOP | Graphics.LEFT)); // shift the image by the frame offsets
    }
    else {
      resetClip(g);
      int manipulation = 0;
      if (mirroredHorizontal) {
        manipulation = Sprite.TRANS_MIRROR;
      }
      else {
        // The offset shifts the source rectangle only on an axis that is not mirrored. Example:
        // image_x=40 with offset 8 reads from x=32.
        image_x -= frameOffsetX;
      }
      if (mirroredVertical) {
        manipulation |= Sprite.TRANS_MIRROR_ROT180;
      }
      else {
        image_y -= frameOffsetY;
      }
      g.drawRegion(frameImage,image_x,image_y,width,height,manipulation,region_x,region_y,(Graphics.TOP | Graphics.LEFT));
    }
  }

  /**
   * Clipping rectangle function for Java 1.0.
   * @param g The graphics object used to draw on.
   * @param x The x position of the top left corner of the rectangle that clips the pixels not be drawn on.
   * @param y The y position of the top left corner of the rectangle that clips the pixels not be drawn on.
   * @param w The width of the clipping rectangle.
   * @param h The height of the clipping rectangle.
   */
  static public final void setClipRect(Graphics g, int x, int y, int w, int h) {
    g.setClip(x,y,w,h);
    // Intersecting with the screen trims off-screen parts. Example: setClip(-10,0,50,20) leaves a
    // 40-pixel-wide clip starting at x=0.
    g.clipRect(0,0,screenWidth,screenHeight); // keep the clip inside the screen
  }

  /**
   * Clipping rectangle function for Java 1.0 used to restore the clip to the whole screen after it was previously modified.
   * @param g The graphics object used to draw on.
   */
  static public final void resetClip(Graphics g) {
        g.setClip(0,0,screenWidth,screenHeight);
        g.clipRect(0,0,screenWidth,screenHeight);
  }

  static public void allocSoundSlots(int totalSounds) {
    // Replaces every earlier slot; slots stay null until setSoundData fills them.
    soundData = new byte[totalSounds][];
  }

  static public void setSoundData(byte[] ary, int soundID) {
    try {
      // An out-of-range ID or an unallocated table is silently ignored.
      soundData[soundID] = ary;
    }
    catch (Exception e) {}
  }

  public final void playSound(byte soundID, boolean looping) {
    if (soundEnabled) {
      if (soundID < soundData.length) {
        // The current sound is stopped even when the requested slot turns out to be empty.
        stopSound();
        if (soundData[soundID] != null) {
          try {
            // Set before the player is created; if creation fails, player stays null, which
            // applyVolume also checks.
            currentSound = soundID;
            player = Manager.createPlayer(new ByteArrayInputStream(soundData[soundID]),MIME_TYPES[0]);
            player.realize();
            player.prefetch();
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            // Applying the stored level here lets each new sound start at the volume chosen
            // earlier.
            volumeControl.setLevel(volume); // set the volume cache
            if (looping) {
              // A loop count of -1 repeats the sound until it is stopped.
              player.setLoopCount(-1);
            }
            player.start();
          }
          catch (Exception e) {}
        }
      }
    }
  }

  static public void stopSound() {
    try {
      if (player != null) {
        player.close();
        player = null;
        currentSound = -1;
      }
    }
    catch (Exception e) {}
  }

  private static void applyVolume() {
    // With nothing playing, the new level is applied only when the next sound starts.
    if (currentSound != -1 && player != null) {
      volumeControl = (VolumeControl)player.getControl("VolumeControl");
      volumeControl.setLevel(volume);
    }
  }

  public static byte currentSound() {
    return currentSound;
  }

  public final void volumeUp() {
    // Starting at 60 and stepping by 10, the volume stays within 10 to 100.
    if (volume != 100) {
      volume += 10;
      applyVolume();
    }
  }

  public final void volumeDown() {
    if (volume != 10) {
      volume -= 10;
      applyVolume();
    }
  }

  static public void setSoundEnabled(boolean check) {
    soundEnabled = check;
  }

  static public boolean isSoundEnabled() {
    return soundEnabled;
  }
  
}
