/*
 * Drives the game's one canvas as a state machine on screenState and subState, which decide what
 * paint draws, which handler takes the pending key and what each frame update runs. startThreads
 * starts two threads on the same run method: the game thread loops input, update and repaint at
 * frameDelay pace, and the paint thread only repaints, so the loading bar keeps moving while
 * loadAssets blocks the game thread. setState is the only place either state changes, and it runs
 * each screen's setup once on entry. Level scrolling keeps a ring of 64x64 off-screen images
 * filled from the map and rotates it as the camera moves. Highscores, unlock flags and volume
 * persist in three records, and one entry can be posted to a server.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game state is static, so the instance and the static helpers share it; the instance owns
 * only the two loop flags and the GameWorld.
 */
public final class GameScreen extends GameCanvas implements Runnable
{
	/**
	 * Panel description read by drawPanel: fill color, outline color, bar color, width 64, height
	 * 5, a positive flag that insets the bar 2 px inside the outline, 0 for a bar that grows from
	 * the left, and 1 for centring on the given point.
	 */
	public static final int[] loadingBarColors = { 10031377, 13373713, 16716049, 64, 5, 1, 0, 1 };
	/**
	 * Menus are lists of text ids; the key handlers switch on the selected id, so an id acts the
	 * same in every menu that holds it.
	 */
	public static final byte[] pauseMenu = { 22, 18, 21 };
	public static final byte[] soundMenu = { 13, 59, 26 };
	public static final byte[] soundQuestion = { 13, 14 };
	public static final byte[] optionsMenu = { 27, 16, 17, 26 };
	public static final byte[] afterGameMenu = { 25, 21 };
	public static final byte[] yesNoMenu = { 23, 24 };
	public static final byte[] moreMenuWithRefer = { 32, 33, 54, 26 };
	public static final byte[] referMenu = { 46, 55, 26 };
	public static final byte[] moreMenu = { 32, 33, 26 };
	public static final byte[] mainMenu = { 15, 34, 18, 19 };
	public static final byte[] singlePage = { 9, 0 };
	public static final byte[] extraNames = { 37, 38, 39, 40, 41 };
	/**
	 * handleCodeKey compares each row entry by entry with codeDigits; a match sets the
	 * extrasUnlocked flag with the same row index.
	 */
	public static final byte[][] cheatCodes = {
		{ 50, 55, 49, 57 },
		{ 53, 57, 49, 50 },
		{ 52, 49, 52, 57 },
		{ 48, 51, 49, 55 },
		{ 55, 53, 51, 50 }
	};
	public static String appVersion = "";
	public static String serverUrl = "";
	public static int clientId;
	public static boolean highscoreUpload;
	public static boolean referEnabled;
	public static byte[] mapData = null;
	public static int mapWidth = -1;
	public static int mapHeight = -1;
	public static byte[] mapSheets = null;
	public static int mapIndex = -1;
	public static byte[][] mapObjects = null;
	public static byte[][] dialogLines = null;
	public static byte[][] titleLines = null;
	public static boolean running = true;
	public static int tileCols = -1;
	public static int tileRows = -1;
	public static int tileCount = -1;
	public static Image[] tileImages = null;
	public static Graphics[] tileGraphics = null;
	public static byte[] tileIndex = null;
	/**
	 * Screen offset of the buffer's top-left image. setCamera adds each camera move with opposite
	 * sign, and scrollTiles moves it by 64 and rotates tileIndex when it reaches 0 or -64.
	 */
	public static int scrollX;
	public static int scrollY;
	/**
	 * Top-left of the view in map pixels, clamped by setCamera and mirrored into SpriteAnimator.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Camera position the tile buffer was last painted for; updateLevelState compares 16-px
	 * columns and rows against it to decide when scrollTiles runs.
	 */
	public static int lastCameraX = -1;
	public static int lastCameraY = -1;
	public static int keyHoldFrames;
	/**
	 * Screen size in whole 16-px tiles, rounded up in the constructor.
	 */
	public static int screenTilesX = -1;
	public static int screenTilesY = -1;
	/**
	 * -1 until startThreads runs; only setState assigns this and subState.
	 */
	public static byte screenState = -1;
	public static byte subState = -1;
	public static Thread gameThread = null;
	public static Thread paintThread = null;
	/**
	 * Minimum frame length in milliseconds, enforced by the game loop's busy wait.
	 */
	public static int frameDelay = 100;
	public static boolean gamePaused;
	public static boolean hidden;
	public static byte loadProgress;
	public static int tickCount;
	public static int introTimer;
	public static boolean pendingStart;
	public static Image[] tileSheets = null;
	public static Image[] frameSheets = null;
	public static Image[] pictures = null;
	/**
	 * Camera at the previous setCamera call; -1 means there was none, so the first call leaves
	 * scrollX and scrollY unchanged.
	 */
	public static int previousCameraX = -1;
	public static int previousCameraY = -1;
	public static int dialogTop = -1;
	public static int dialogLeft = -1;
	public static int dialogWidth = -1;
	public static int dialogHeight = -1;
	public static byte[] menuItems = null;
	public static boolean confirmQuit;
	public static boolean confirmReset;
	/**
	 * Zero or negative: rows are drawn at (index + menuScroll) * 10, so -1 pushes the first item
	 * above the box.
	 */
	public static byte menuScroll;
	public static byte visibleItems;
	public static byte itemSpacing;
	public static byte selectedIndex;
	public static byte page;
	public static byte lastPage;
	public static byte introPage;
	public static boolean introFirst = true;
	/**
	 * Five entries, best first; each name is three character codes and times are the clock value
	 * the game showed.
	 */
	public static byte[][] highscoreNames = new byte[5][3];
	public static int[] highscoreScores = new int[5];
	public static int[] highscoreTimes = new int[5];
	/**
	 * Table row to highlight and to upload; -1 when the table is shown without a fresh entry.
	 */
	public static byte highscoreRank = -1;
	public static int stepX;
	public static int stepY;
	public static int posX;
	public static int posY;
	public static int cellW;
	public static int cellH;
	public static int maxX;
	public static int maxY;
	public static int minX;
	public static int minY;
	public static boolean endedByPursuer;
	public static boolean fadeActive;
	public static int fadeSteps;
	/**
	 * Once set, the unlock screen lists the extras instead of collecting digits.
	 */
	public static boolean codeEntered;
	public static byte[] codeDigits = null;
	public static byte codeLength;
	/**
	 * One flag per cheat code row, saved as record 1.
	 */
	public static byte[] extrasUnlocked = new byte[5];
	/**
	 * Character code currently under the name-entry cursor.
	 */
	public static byte currentChar = 32;
	public static byte[] nameChars = new byte[3];
	public static byte nameCursor;
	public static boolean newHighscore;
	/**
	 * -1 when no end animation runs; otherwise the frames left before the score screen.
	 */
	public static int countdown = -1;
	private static boolean showingResult;
	private static boolean inputLocked;
	private static boolean alphaMode;
	private static boolean alphaActive;
	private static int alphaCursor;
	private static int alphaX;
	private static int alphaY;
	private static StringBuffer typedText = null;
	/**
	 * -1 before any upload on the offer screen, 0 while the request and its first paint run, 1
	 * once dialogLines hold the reply.
	 */
	public static byte uploadState = -1;
	public static int rankPosition;
	public static int rankTotal;
	public static byte submitResult;
	public static boolean showBanner;
	/**
	 * drawGame resets these banner positions each time the difficulty rises.
	 */
	public static int bannerX = 15 + GameCanvas.centerX - 2;
	public static int bannerY;
	public static int bannerNumberX = 15 + GameCanvas.centerX + 2;
	public static int bannerNumberY = GameCanvas.screenHeight;
	public static byte bannerTimer;
	/**
	 * Clearing loopActive ends the game loop, after which run destroys the MIDlet; paintActive
	 * only ends the paint thread's loop.
	 */
	private boolean loopActive = true;
	private boolean paintActive = true;
	private GameWorld world = null;
	public static boolean showOverlay;
	public static byte[] overlayText = null;
	public static final byte[][] aboutPages = {
		{ 6, 1 },
		{ 7, 2 },
		{ 2, 3 },
		{ 2, 4 },
		{ 2, 5 },
		{ 2, 6 },
		{ 35, 7 }
	};
	public static final byte[][] helpPages = {
		{ 8, 8 },
		{ 47, 18 },
		{ 44, 15 },
		{ 48, 19 },
		{ 49, 20 },
		{ 43, 13 },
		{ 43, 14 },
		{ 45, 16 },
		{ 50, 17 }
	};
	/**
	 * Per sprite sheet, rows of four bytes: x offset, y offset, width and height of a frame inside
	 * frameSheets, as read by drawSpriteFrame.
	 */
	public static byte[][][] frameTables = null;

	/**
	 * Makes this canvas current, sizes the view in 16-px tiles and reads the application
	 * properties; Client-ID must parse as a decimal integer or construction throws.
	 */
	public GameScreen()
	{
		Display.getDisplay(CrankMIDlet.instance).setCurrent(this);
		// Rounded-up tile counts: a 176x208 screen gives 11 columns and 13 rows, while 180 wide
		// would give 11 + 1 = 12.
		screenTilesX = GameCanvas.screenWidth >> 4;
		screenTilesY = GameCanvas.screenHeight >> 4;
		if (GameCanvas.screenHeight % 16 != 0)
			screenTilesY += 1;
		if (GameCanvas.screenWidth % 16 != 0)
			screenTilesX += 1;
		world = new GameWorld();
		appVersion = CrankMIDlet.instance.getAppProperty("MIDlet-Version");
		serverUrl = "http://" + CrankMIDlet.instance.getAppProperty("Server-URL");
		clientId = Integer.parseInt(CrankMIDlet.instance.getAppProperty("Client-ID"));
		String uploadSetting;
		// Each flag is on only when the property exists and its first byte is the character '1'.
		highscoreUpload = (uploadSetting = CrankMIDlet.instance.getAppProperty("Midlet-Highscore-UPLOAD")) != null && uploadSetting.getBytes()[0] == '1';
		String referSetting;
		referEnabled = (referSetting = CrankMIDlet.instance.getAppProperty("Midlet-Cascada-REFER")) != null && referSetting.getBytes()[0] == '1';
	}

	/**
	 * Dispatches on screenState; states 7 and 8 draw nothing, and any exception while drawing is
	 * swallowed so a bad frame does not stop the loop.
	 */
	public final void paint(Graphics graphics)
	{
		try
		{
			if (running)
			{
				switch (screenState)
				{
				case 2:
					drawLoading(graphics);
					break;
				case 3:
					drawIntroStage(graphics);
					break;
				case 4:
					drawMenuScreen(graphics);
					break;
				case 5:
					// The transition draws the level itself; while paused this state draws
					// nothing.
					if (subState == 56)
						drawTransition(graphics);
					else if (!gamePaused)
						drawGame(graphics);
					break;
				case 6:
					drawStateScreen(graphics);
					break;
				case 7:
				case 8:
					break;
				case 9:
					drawMenuOverlay(graphics, -1);
					break;
				case 10:
					drawMenuOverlay(graphics, -1);
					break;
				}

				// The overlay comes last so it sits over whatever the current screen drew.
				if (showOverlay)
					drawOverlay(graphics);
				GameCanvas.resetClip(graphics);
				graphics.setColor(16711680);
			}
		}
		catch (Exception e)
		{
		}
	}

	public final void keyPressed(int key)
	{
		super.keyPressed(key);
	}

	public final void keyReleased(int key)
	{
		super.keyReleased(key);
	}

	/**
	 * Marks the canvas hidden, which makes the game loop sleep instead of updating.
	 */
	public final void hideNotify()
	{
		GameCanvas.stopSound();
		if (!hidden)
			GameCanvas.stopSound();
		hidden = true;
	}

	/**
	 * pendingStart is set only once loading reaches the sound question, so showing the canvas
	 * earlier does no more than clear hidden.
	 */
	public final void showNotify()
	{
		hidden = false;
		if (pendingStart)
			resumeOnShow();
	}

	/**
	 * Shared by both threads; the caller is told apart by comparing Thread.currentThread with
	 * gameThread and paintThread, which startThreads assigns before starting each.
	 */
	public final void run()
	{
		try
		{
			Thread currentThread = Thread.currentThread();
			if (currentThread == gameThread)
			{
				try
				{
					while (loopActive)
					{
						if (!hidden)
						{
							// now stamps the frame start; the wait below stretches each frame to
							// at least frameDelay, so 100 ms gives at most ten updates a second.
							GameCanvas.now = System.currentTimeMillis();
							// keyMask -1 means no key is pending; a handler that consumes the key
							// sets it back to -1.
							if (GameCanvas.keyMask != -1)
								processInput();
							updateFrame();
							repaint();
							serviceRepaints();
							// System.gc runs on every sixteenth tick, when the low four bits of
							// tickCount are all set.
							if ((tickCount & 15) == 15)
								System.gc();
							while (System.currentTimeMillis() - GameCanvas.now < frameDelay)
								Thread.yield();
							continue;
						}
						// While hidden the loop only sleeps, skipping input, update and repaint.
						Thread.sleep(100L);
					}

				}
				catch (OutOfMemoryError | Exception e)
				{
					// Any error ends the loop, which leads to the MIDlet being destroyed below.
					loopActive = false;
				}

			}
			else if (currentThread == paintThread)
			{
				// Repaints about every 100 ms until paintActive is cleared, which setState does on
				// entering the sound question or shutdown.
				while (paintActive)
				{
					long frameStart = System.currentTimeMillis();
					repaint();
					serviceRepaints();
					while (System.currentTimeMillis() - frameStart < 100L)
						Thread.yield();
				}
			}

			// Reached when either thread's loop ends; only a stopped game loop destroys the
			// application.
			if (!loopActive)
			{
				CrankMIDlet.instance.destroyApp(true);
				CrankMIDlet.instance.notifyDestroyed();
			}
		}
		catch (OutOfMemoryError e)
		{

		}
		catch (Exception e)
		{

		}
	}

	/**
	 * keyHoldFrames counts consecutive frames with a held key and drops to 0 when lastKeyState is
	 * -1; tickCount stands still on the sound question screen.
	 */
	private void updateFrame()
	{
		try
		{
			keyHoldFrames = GameCanvas.lastKeyState == -1 ? 0 : keyHoldFrames + 1;
			if (screenState != 10)
				tickCount++;
			if (!gamePaused)
			{
				switch (screenState)
				{
				case 2:
					// Loading runs entirely inside this one update while the paint thread keeps
					// drawing the bar; the sound question follows.
					loadAssets();
					setState(10, -1);
					break;
				case 3:
					if (running)
					{
					}
					break;
				case 5:
					if (running)
						updateLevelState();
					break;
				}
			}
		}
		catch (Exception exception)
		{
		}
	}

	/**
	 * In play (sub-state 12) the held key and one world step come first and the camera then
	 * follows the player, so the buffer refill below sees this frame's camera.
	 */
	private void updateLevelState()
	{
		try
		{
			if (subState == 12)
			{
				world.handleKey(GameCanvas.lastKeyState);
				world.update();
				setCamera(SpriteAnimator.playerX, SpriteAnimator.playerY);
				try
				{
					// scrollTiles runs only when the camera crosses into another 16-px column or
					// row: x 47 to 49 crosses from column 2 to 3, while 33 to 47 stays in column
					// 2.
					if (cameraX >> 4 != lastCameraX >> 4 || cameraY >> 4 != lastCameraY >> 4)
						scrollTiles();
				}
				catch (Exception exception)
				{

				}

				// Stored after scrollTiles, which needs the old values to work out how many
				// columns or rows became visible.
				lastCameraX = cameraX;
				lastCameraY = cameraY;
			}
			else if (subState == 18)
				handleActionKey(GameCanvas.lastKeyState);
		}
		catch (Exception exception)
		{

		}
	}

	/**
	 * Routes the pending keyMask to the handler for the current screen and sub-state; on screen 6
	 * an unlisted sub-state swallows the key, and on screen 7 it stays pending.
	 */
	private final void processInput()
	{
		try
		{
			boolean consumed = false;
			switch (screenState)
			{
			case 3:
				consumed = handleTitleKey(GameCanvas.keyMask);
				break;
			case 4:
				if (subState == 30)
					consumed = handleNavKey(GameCanvas.keyMask);
				else if (subState == 31 || subState == 32 || subState == 37)
					consumed = handlePageKey(GameCanvas.keyMask);
				else if (subState == 34 || subState == 33 || subState == 36 || subState == 35 || subState == 40
						|| subState == 42 || subState == 43)
					consumed = handleActionKey(GameCanvas.keyMask);
				else if (subState == 38)
					consumed = handleHighscoreKey(GameCanvas.keyMask);
				else if (subState == 39)
					consumed = handleCodeKey(GameCanvas.keyMask);
				else if (subState == 41)
					consumed = handleAlphaKey(GameCanvas.keyMask);
				break;
			case 5:
				consumed = world.handleKey(GameCanvas.keyMask);
				break;
			case 6:
				if (subState == 50)
					consumed = handleNavKey(GameCanvas.keyMask);
				else if (subState == 51 || subState == 58)
					consumed = handlePageKey(GameCanvas.keyMask);
				else if (subState == 53 || subState == 52 || subState == 54 || subState == 55 || subState == 18
						|| subState == 59)
					consumed = handleActionKey(GameCanvas.keyMask);
				else if (subState == 57)
					consumed = handleNameKey(GameCanvas.keyMask);
				else if (subState == 38 || subState == 60)
					consumed = handleHighscoreKey(GameCanvas.keyMask);
				else
					consumed = true;
				break;
			case 7:
				break;
			case 9:
			case 10:
				consumed = handleActionKey(GameCanvas.keyMask);
				break;
			}

			if (consumed)
				GameCanvas.keyMask = -1;
		}
		catch (Exception exception)
		{

		}
	}

	/**
	 * Only key 16 leaves the title, for the main menu; keys are cleared whether or not it matched.
	 */
	private final boolean handleTitleKey(int key)
	{
		boolean result = true;
		switch (key)
		{
		case 16:
			setState(4, 30);
			break;
		default:
			result = false;
		}
		clearKeys();
		return result;
	}

	/**
	 * List menu handler: keys 4 and 8 move the selection, and key 16 acts on the selected text id
	 * first per screen, then, unless the screen case cleared performDefault, per sub-state for the
	 * yes/no prompts. The volume sub-states 43 and 59 use keys 1 and 2 instead and return true
	 * without calling clearKeys.
	 */
	private final boolean handleActionKey(int key)
	{
		boolean result = true;
		if (subState != 43 && subState != 59)
		{
			switch (key)
			{
			case 4:
				previousSelection();
				break;
			case 8:
				nextSelection();
				break;
			case 16:
				boolean performDefault = true;

				switch (screenState)
				{
				case 4:
					// Screen 4 actions depend on the text id; ids 16 and 17 call
					// GameData.placeTextLayer before opening the paged help or about screen.
					switch (menuItems[selectedIndex])
					{
					case 13:
						if (GameCanvas.isSoundEnabled())
						{
							GameCanvas.stopSound();
							GameCanvas.setSoundEnabled(false);
						}
						else
						{
							GameCanvas.setSoundEnabled(true);
							playSound((byte) 0, true);
						}
						break;
					case 16:
						GameData.placeTextLayer(0, GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2) - 6,
								(GameCanvas.screenHeight >> 1) - 20 - 3, (byte) 2);
						setState(4, 31);
						break;
					case 17:
						GameData.placeTextLayer(0, GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2) - 6,
								(GameCanvas.screenHeight >> 1) - 20 - 3, (byte) 2);
						setState(4, 32);
						break;
					case 26:
						// Back returns to whichever menu opened this one: the refer menu leads to
						// the more menu, the sound menu to options, anything else to the main
						// menu.
						if (subState == 42)
							setState(4, 40);
						else if (subState == 35)
							setState(4, 33);
						else
							setState(4, 30);
						performDefault = false;
						break;
					case 27:
						setState(4, 35);
						performDefault = false;
						break;
					case 32:
						highscoreRank = -1;
						setState(4, 38);
						break;
					case 33:
						System.out.println("TEXT_UNLOCKCODE");
						setState(4, 39);
						break;
					case 46:
						inputLocked = false;
						showingResult = false;
						alphaMode = false;
						setState(4, 41);
						break;
					case 54:
						setState(4, 42);
						break;
					case 55:
						inputLocked = false;
						showingResult = false;
						alphaMode = true;
						alphaActive = true;
						setState(4, 41);
						break;
					case 59:
						setState(4, 43);
					}
					break;
				case 6:
					switch (menuItems[selectedIndex])
					{
					case 13:
						if (GameCanvas.isSoundEnabled())
						{
							GameCanvas.stopSound();
							GameCanvas.setSoundEnabled(false);
						}
						else
						{
							GameCanvas.setSoundEnabled(true);
							playSound((byte) 1, true);
						}
						break;
					case 16:
						GameData.placeTextLayer(0, GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2) - 6,
								(GameCanvas.screenHeight >> 1) - 20 - 3, (byte) 2);
						setState(6, 51);
						break;
					case 17:
						GameData.placeTextLayer(0, GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2) - 6,
								(GameCanvas.screenHeight >> 1) - 20 - 3, (byte) 2);
						setState(6, 58);
						break;
					case 21:
						setState(4, 30);
						performDefault = false;
						break;
					case 25:
						GameCanvas.stopSound();
						setState(5, 11);
						performDefault = false;
						break;
					case 26:
						if (subState == 54)
							setState(6, 52);
						else
							setState(6, 50);
						performDefault = false;
						break;
					case 27:
						setState(6, 54);
						performDefault = false;
						break;
					case 59:
						setState(6, 59);
					}
					break;
				case 10:
					// Sound question: the first row turns sound on, the other turns it off, then
					// the intro starts.
					GameCanvas.setSoundEnabled(selectedIndex == 0);
					setState(3, 70);
					performDefault = false;
					break;
				}

				if (performDefault)
				{
					// Sub-state 34 serves both the quit and the highscore-reset question, told
					// apart by confirmReset.
					switch (subState)
					{
					case 34:
						switch (menuItems[selectedIndex])
						{
						case 23:
							// Yes on reset restores the default table and saves it; yes on quit
							// stops sound and ends the game loop.
							if (confirmReset)
							{
								initHighscores();
								storeSaveData(false, true, false);
								setState(4, 38);
							}
							else
							{
								GameCanvas.stopSound();
								GameCanvas.setSoundEnabled(false);
								exitGame();
							}
							break;
						case 24:
							if (confirmReset)
							{
								confirmReset = false;
								setState(4, 38);
							}
							else
							{
								confirmQuit = false;
								setState(4, 30);
							}
							break;
						}
						break;
					case 53:
						switch (menuItems[selectedIndex])
						{
						case 23:
							setState(4, 30);
							break;
						case 24:
							setState(6, 50);
							break;
						}
					}
				}
				break;
			default:
				result = false;
			}

			clearKeys();
			return result;
		}
		else
		{
			// volume screen
			switch (key)
			{
			case 1:
				volumeDown();
				break;
			case 2:
				volumeUp();
				break;
			case 16:
				// Confirming saves only the volume record and returns to the sound menu of the
				// same screen.
				storeSaveData(false, false, true);
				if (screenState == 6)
					setState(6, 54);
				else
					setState(4, 35);
			}
		}

		return true;
	}

	/**
	 * Keys 256 and 512 drive the highscore table and the upload offer; on the offer screen, before
	 * any upload, 256 declines and 512 posts the score.
	 */
	private final boolean handleHighscoreKey(int key)
	{
		boolean result = true;
		switch (key)
		{
		case 256:
			if (subState == 60 && uploadState == -1)
				setState(6, 18);
			else if (highscoreRank == -1)
			{
				confirmReset = true;
				setState(4, 34);
			}
			break;
		case 512:
			if (subState == 60 && uploadState == -1)
			{
				// uploadState 0 makes the next paint show the waiting text. submitScore blocks
				// this thread until the request ends; 64 marks success and builds the rank message
				// from rankPosition and rankTotal, and any other result is passed on as a text id
				// to wrapLines.
				uploadState = 0;
				paintThread = new Thread(this);
				paintThread.start();
				submitScore();
				paintActive = false;
				paintThread = null;
				uploadState = 1;
				if (submitResult == 64)
					dialogLines = GameData.wrapText((byte) 0, GameData.decodeBytes((byte) 0,
							("You are ranked " + rankPosition + " out of " + rankTotal + ".").getBytes()),
							GameCanvas.screenWidth - 20);
				else
					dialogLines = GameData.wrapLines((byte) 0, submitResult, GameCanvas.screenWidth - 20);
			}
			else if (screenState == 4)
				setState(4, 40);
			else if (highscoreRank == 0 && uploadState == -1 && highscoreUpload)
			{
				// After a game the upload offer appears only when the new entry took first place,
				// no upload ran yet and the Highscore-UPLOAD property was on.
				uploadState = -1;
				dialogLines = GameData.wrapLines((byte) 0, 62, GameCanvas.screenWidth - 20);
				setState(6, 60);
			}
			else
				setState(6, 18);
			break;
		default:
			result = false;
		}

		clearKeys();
		return result;
	}

	/**
	 * Main and pause menu handler: item 15 starts a game through sub-state 11, 22 resumes play, 19
	 * asks to quit, 21 opens the leave prompt and 18 opens options.
	 */
	private final boolean handleNavKey(int key)
	{
		boolean result = true;
		switch (key)
		{
		case 4:
			previousSelection();
			break;
		case 8:
			nextSelection();
			break;
		case 16:
			switch (menuItems[selectedIndex])
			{
			case 15:
				// running is cleared before the new-game chain; resetTransition sets it again
				// within the same setState call.
				running = false;
				setState(5, 11);
				break;
			case 18:
				if (screenState == 4)
					setState(4, 33);
				else
					setState(6, 52);
				break;
			case 19:
				confirmQuit = true;
				setState(4, 34);
				break;
			case 21:
				setState(6, 53);
				confirmQuit = false;
				break;
			case 22:
				gamePaused = false;
				setState(5, 12);
				break;
			case 34:
				setState(4, 40);
			}

			clearKeys();
			break;
		default:
			result = false;
		}

		return result;
	}

	/**
	 * Keys 4 and 8 step page between 0 and lastPage and rewrap title and body for the new page;
	 * key 16 returns to the options menu of the current screen.
	 */
	private final boolean handlePageKey(int key)
	{
		boolean result = true;
		boolean changed = false;
		switch (key)
		{
		case 4:
			if (page != 0)
			{
				page--;
				changed = true;
			}
			break;
		case 8:
			if (page != lastPage)
			{
				page++;
				changed = true;
			}
			break;
		case 16:
			if (screenState == 4)
				setState(4, 33);
			else
				setState(6, 52);
			clearKeys();
			break;
		default:
			result = false;
		}

		if (changed)
		{
			// About sub-states 32 and 58 read aboutPages; the rest read helpPages, whose pages
			// above 4 wrap the body to 126 px to leave room for the pictures drawPages puts at the
			// left.
			if (subState != 32 && subState != 58)
			{
				if (page > 4)
				{
					titleLines = GameData.wrapLines((byte) 0, helpPages[page][0], GameCanvas.screenWidth - 20);
					dialogLines = GameData.wrapLines((byte) 2, helpPages[page][1], 126);
				}
				else
				{
					titleLines = GameData.wrapLines((byte) 0, helpPages[page][0], GameCanvas.screenWidth - 20);
					dialogLines = GameData.wrapLines((byte) 2, helpPages[page][1], GameCanvas.screenWidth - 20);
				}
			}
			else
			{
				titleLines = GameData.wrapLines((byte) 0, aboutPages[page][0], GameCanvas.screenWidth - 20);
				dialogLines = GameData.wrapLines((byte) 2, aboutPages[page][1], GameCanvas.screenWidth - 20);
			}
		}

		return result;
	}

	/**
	 * Name entry for a new highscore: keys 4 and 8 cycle currentChar, key 16 stores it in
	 * nameChars, and after the third character the entry is inserted and saved. Without a new
	 * highscore key 16 only opens the after-game menu.
	 */
	private final boolean handleNameKey(int key)
	{
		switch (key)
		{
		case 4:
			if (newHighscore)
			{
				++currentChar;
				// Going up, past code 90 jumps to 48 and past 57 to 65, so letters and digits form
				// one loop; going down mirrors it.
				if (currentChar == 91)
					currentChar = 48;
				else if (currentChar == 58)
					currentChar = 65;
			}
			break;
		case 8:
			if (newHighscore)
			{
				--currentChar;
				if (currentChar == 47)
					currentChar = 90;
				else if (currentChar == 64)
					currentChar = 57;
			}
			break;
		case 16:
			if (newHighscore)
			{
				nameChars[nameCursor] = currentChar;
				++nameCursor;
				currentChar = 65;
				if (nameCursor <= 2)
					break;
				// Stored time is frameCounter / 10, the same value the in-game clock shows.
				int score = GameWorld.score;
				int time = GameWorld.frameCounter / 10;
				System.out.println(time);
				// insert the new entry, moving lower entries down one place
				for (byte slot = 3; slot > -1; --slot)
				{
					// The loop climbs from slot 3, moving each lower score down one slot so slot
					// 4's old entry falls off; slot 0 is the last step, where the new score either
					// takes the top or lands in slot 1. E.g. scores 1000, 850, 700, 550, 400 and a
					// new 800: 550 and 700 move down, 850 is not lower, so 800 lands in slot 2 and
					// highscoreRank becomes 2. An equal score lands below the existing one.
					if (slot == 0)
					{
						if (highscoreScores[slot] < score)
						{
							highscoreScores[slot + 1] = highscoreScores[slot];
							highscoreTimes[slot + 1] = highscoreTimes[slot];
							for (byte i = 0; i < 3; ++i)
								highscoreNames[slot + 1][i] = highscoreNames[slot][i];
							highscoreScores[slot] = score;
							highscoreTimes[slot] = time;
							for (byte i = 0; i < 3; ++i)
								highscoreNames[slot][i] = nameChars[i];
							highscoreRank = 0;
							break;
						}
						highscoreScores[slot + 1] = score;
						highscoreTimes[slot + 1] = time;
						for (byte i = 0; i < 3; ++i)
							highscoreNames[slot + 1][i] = nameChars[i];
						highscoreRank = 1;
						break;
					}
					if (highscoreScores[slot] < score)
					{
						highscoreScores[slot + 1] = highscoreScores[slot];
						highscoreTimes[slot + 1] = highscoreTimes[slot];
						for (byte i = 0; i < 3; ++i)
							highscoreNames[slot + 1][i] = highscoreNames[slot][i];
						continue;
					}
					highscoreScores[slot + 1] = score;
					highscoreTimes[slot + 1] = time;
					for (byte i = 0; i < 3; ++i)
						highscoreNames[slot + 1][i] = nameChars[i];
					highscoreRank = (byte) (slot + 1);
					break;
				}

				storeSaveData(false, true, false);
				newHighscore = false;
				setState(6, 38);
			}
			else
				setState(6, 18);
			break;
		}

		return true;
	}

	/**
	 * Maps the last raw key to its number key code, which equals the matching Canvas.KEY_NUM
	 * constant, or -2 for any other key; -1 is never returned, so callers use it as their own
	 * marker.
	 */
	private static byte readKeyDigit()
	{
		switch (GameCanvas.lastKey)
		{
		case -5:
			return -2;
		case Canvas.KEY_NUM0:
			return 48;
		case Canvas.KEY_NUM1:
			return 49;
		case Canvas.KEY_NUM2:
			return 50;
		case Canvas.KEY_NUM3:
			return 51;
		case Canvas.KEY_NUM4:
			return 52;
		case Canvas.KEY_NUM5:
			return 53;
		case Canvas.KEY_NUM6:
			return 54;
		case Canvas.KEY_NUM7:
			return 55;
		case Canvas.KEY_NUM8:
			return 56;
		case Canvas.KEY_NUM9:
			return 57;
		default:
			return -2;
		}
	}

	/**
	 * Collects up to four digits into codeDigits; key 512 ends entry by setting digit to -1, which
	 * triggers the comparison. Key 256 leaves for the more menu while entering, 512 after the
	 * result is shown, and a non-digit key returns false while digits are still expected, so it
	 * stays pending.
	 */
	private final boolean handleCodeKey(int key)
	{
		boolean result = true;
		byte digit = readKeyDigit();

		switch (key)
		{
		case 256:
			if (!codeEntered)
				setState(4, 40);
			break;
		case 512:
			if (!codeEntered)
				digit = -1;
			else
				setState(4, 40);
			break;
		}

		if (digit != -1 && !codeEntered && codeLength < codeDigits.length)
		{
			if (digit > -1)
				codeDigits[codeLength++] = digit;
			else
				result = false;
		}
		else if (!codeEntered && digit == -1)
		{
			codeEntered = true;
			// Every row is checked, so several codes can match at once; positions never typed keep
			// the 0 from the array made on entry.
			for (byte codeIdx = 0; codeIdx < 5; ++codeIdx)
			{
				boolean matches = true;
				for (byte ch = 0; ch < cheatCodes[codeIdx].length; ++ch)
					if (cheatCodes[codeIdx][ch] != codeDigits[ch])
						matches = false;
				if (matches)
				{
					// Each match saves the unlock record straight away.
					extrasUnlocked[codeIdx] = 1;
					storeSaveData(true, false, false);
				}
			}
		}

		return result;
	}

	/**
	 * Refer text entry in two stages: with alphaMode and alphaActive the cursor walks a 37-cell
	 * grid, otherwise up to ten digits come from the number keys. Key 256 leaves for the refer
	 * menu unless input is locked.
	 */
	private final boolean handleAlphaKey(int key)
	{
		boolean result = true;
		if (inputLocked)
			return true;

		switch (key)
		{
		case 256:
			setState(4, 42);
			break;
		}

		if (showingResult)
			return true;
		if (alphaMode && alphaActive)
			// cursor over a 9-column letter grid; position 36 is the delete key
			switch (key)
			{
			case 1:
				if (alphaCursor != 0)
					--alphaCursor;
				else
					alphaCursor = 36;
				break;
			case 2:
				if (alphaCursor != 36)
					++alphaCursor;
				else
					alphaCursor = 0;
				break;
			// Key 4 moves a row up: the top row wraps to the same column in the fourth row (+27),
			// cell 8 goes to the delete cell and the delete cell to 35; e.g. cell 5 becomes 32.
			case 4:
				if (alphaCursor == 36)
					--alphaCursor;
				else if (alphaCursor == 8)
					alphaCursor = 36;
				else if (alphaCursor > 8)
					alphaCursor -= 9;
				else
					alphaCursor += 27;
				break;
			// Key 8 moves a row down: rows above the last add 9, the last row (27 to 34) wraps to
			// the top, 35 goes to the delete cell and the delete cell to 8; e.g. 30 becomes 3.
			case 8:
				if (alphaCursor < 35)
				{
					if (alphaCursor < 27)
						alphaCursor += 9;
					else
						alphaCursor -= 27;
				}
				else if (alphaCursor != 36)
					++alphaCursor;
				else
					alphaCursor = 8;
				break;
			// Cells 0 to 25 append codes 65 to 90 and cells 26 to 35 codes 48 to 57, e.g. cell 26
			// gives 22 + 26 = 48; the delete cell removes the last character if there is one.
			case 16:
				if (alphaCursor != 36)
					typedText.append((char) ((alphaCursor < 26 ? 65 : 22) + alphaCursor));
				else if (typedText.length() > 0)
					typedText.deleteCharAt(typedText.length() - 1);
				break;
			// Confirming a non-empty entry clears it and leaves the grid for the digit stage,
			// since alphaMode stays set.
			case 512:
				if (typedText.length() > 0)
				{
					alphaActive = false;
					typedText.delete(0, typedText.length());
				}
				break;
			default:
				result = false;
			}
		else if (typedText.length() < 10 && key != 512)
		{
			// readKeyDigit returns the KEY_NUM value itself, so each case appends its digit and
			// other keys add nothing.
			switch (readKeyDigit())
			{
			case Canvas.KEY_NUM0:
				typedText.append("0");
				break;
			case Canvas.KEY_NUM1:
				typedText.append("1");
				break;
			case Canvas.KEY_NUM2:
				typedText.append("2");
				break;
			case Canvas.KEY_NUM3:
				typedText.append("3");
				break;
			case Canvas.KEY_NUM4:
				typedText.append("4");
				break;
			case Canvas.KEY_NUM5:
				typedText.append("5");
				break;
			case Canvas.KEY_NUM6:
				typedText.append("6");
				break;
			case Canvas.KEY_NUM7:
				typedText.append("7");
				break;
			case Canvas.KEY_NUM8:
				typedText.append("8");
				break;
			case Canvas.KEY_NUM9:
				typedText.append("9");
				break;
			}
		}
		else
			switch (key)
			{
			// Reached with key 512 or a full entry: 512 clears the text and, in alpha mode,
			// returns to the refer menu.
			case 512:
				if (typedText.length() > 0)
				{
					typedText.delete(0, typedText.length());
					if (alphaMode)
						setState(4, 42);
				}
				break;
			default:
				break;
			}

		return result;
	}

	/**
	 * On return to view after loading, a running level goes to the pause menu; other screens
	 * restart the in-game music (sound 1) or the menu music (sound 0) when sound is on. The upload
	 * offer goes back to its waiting state and the end countdown is set to 20.
	 */
	private void resumeOnShow()
	{
		if (screenState != -1 && screenState != 2)
			if (screenState == 5)
			{
				setState(6, 50);
				if (GameCanvas.isSoundEnabled())
					playSound((byte) 1, true);
			}
			else if (subState == 18)
			{
				if (GameCanvas.isSoundEnabled())
					playSound((byte) 1, true);
			}
			else if (subState == 41)
			{
				if (GameCanvas.isSoundEnabled())
					playSound((byte) 0, true);
			}
			else if (subState == 60)
			{
				uploadState = 0;
				if (GameCanvas.isSoundEnabled())
					playSound((byte) 1, true);
			}
			else if (subState == 56)
			{
				countdown = 20;
				if (GameCanvas.isSoundEnabled())
					playSound((byte) 1, true);
			}
			else if (screenState == 6)
			{
				if (GameCanvas.isSoundEnabled())
					playSound((byte) 1, true);
			}
			else if (GameCanvas.isSoundEnabled())
				playSound((byte) 0, true);
	}

	/**
	 * Ends the game loop; run then destroys and notifies the MIDlet.
	 */
	public final void exitGame()
	{
		loopActive = false;
	}

	/**
	 * State 8 stops sound and both thread loops.
	 */
	public final void shutdown()
	{
		setState(8, -1);
	}

	/**
	 * Does nothing while hidden. The loading state is set before the threads start, so the paint
	 * thread's first frames show the bar and the game thread's first update runs loadAssets.
	 */
	public final void startThreads()
	{
		if (!hidden)
		{
			setState(2, -1);
			paintThread = new Thread(this);
			paintThread.start();
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	/**
	 * Lays out the list box and selects the given row. On the main screen without a reset prompt
	 * the box sits low, else it starts 50 px above centre; it is 70 px narrower than the screen,
	 * ends 30 px above the bottom and is at least 10 px tall. E.g. 176x208 on screen 4: top 154,
	 * height 24, two visible rows, width 106 at left 35.
	 */
	private static void setMenuItems(byte[] items, int selected)
	{
		menuItems = items;
		selectedIndex = (byte) selected;
		dialogTop = screenState == 4 && !confirmReset ? GameCanvas.screenHeight - (GameCanvas.screenHeight >> 1) + 50
				: (GameCanvas.screenHeight >> 1) - 50;
		dialogWidth = GameCanvas.screenWidth - 70;
		dialogHeight = GameCanvas.screenHeight - dialogTop - 30;
		if (dialogHeight < 10)
			dialogHeight = 10;
		visibleItems = (byte) (dialogHeight / 10);
		if (menuItems.length * 10 > dialogHeight)
			visibleItems = (byte) (dialogHeight / 10);
		dialogLeft = (byte) ((GameCanvas.screenWidth >> 1) - (dialogWidth >> 1));
		menuScroll = 0;
		// itemSpacing spreads the overflow over the box height; 4 items with 2 visible in 24 px
		// gives 24 / 3 = 8.
		if (menuItems.length > visibleItems)
			itemSpacing = (byte) (dialogHeight / (menuItems.length - visibleItems + 1));
		dialogLeft = (GameCanvas.screenWidth >> 1) - (dialogWidth >> 1);
		menuScroll = 0;
	}

	/**
	 * Same layout as setMenuItems, but the box position depends on screenState alone and
	 * visibleItems is recomputed only when the items overflow, otherwise keeping its previous
	 * value.
	 */
	private static void setMenuItemsAlt(byte[] items, int selected)
	{
		menuItems = items;
		selectedIndex = (byte) selected;
		dialogTop = screenState == 4 ? GameCanvas.screenHeight - (GameCanvas.screenHeight >> 1) + 50
				: (GameCanvas.screenHeight >> 1) - 50;
		dialogWidth = GameCanvas.screenWidth - 70;
		dialogHeight = GameCanvas.screenHeight - dialogTop - 30;
		if (dialogHeight < 10)
			dialogHeight = 10;
		if (menuItems.length * 10 > dialogHeight)
			visibleItems = (byte) (dialogHeight / 10);
		dialogLeft = (GameCanvas.screenWidth >> 1) - (dialogWidth >> 1);
		menuScroll = 0;
		if (menuItems.length > visibleItems)
			itemSpacing = (byte) (dialogHeight / (menuItems.length - visibleItems + 1));
	}

	/**
	 * Starts the spiral at the top-left corner heading right, with cells a tenth of the screen
	 * each way; minX starts one cell left so the first row spans the full width. With fadeActive
	 * the spiral is walked once without drawing to count its cells into fadeSteps, then the start
	 * values are restored for drawTransition.
	 */
	private static void resetTransition()
	{
		posX = 0;
		posY = 0;
		cellW = GameCanvas.screenWidth / 10;
		cellH = GameCanvas.screenHeight / 10;
		maxX = GameCanvas.screenWidth - cellW;
		maxY = GameCanvas.screenHeight - cellH;
		minX = -cellW;
		minY = 0;
		stepX = cellW;
		stepY = 0;
		running = true;
		fadeSteps = 0;
		if (fadeActive)
		{
			// count the cells of the spiral wipe
			do
			{
				++fadeSteps;
				// Each finished side turns the walk and shrinks one bound by a cell: the right
				// edge turns down and raises minX, the left turns up and lowers maxX, the bottom
				// turns left and raises minY, the top turns right and lowers maxY.
				if (posX > maxX)
				{
					stepY = (byte) cellH;
					stepX = 0;
					posX = maxX;
					minX += cellW;
				}
				else if (posX < minX)
				{
					stepY = (byte) -cellH;
					stepX = 0;
					posX = minX;
					maxX -= cellW;
				}
				else if (posY > maxY)
				{
					stepY = 0;
					stepX = (byte) -cellW;
					posY = maxY;
					minY += cellH;
				}
				else if (posY < minY)
				{
					stepY = 0;
					stepX = (byte) cellW;
					posY = minY;
					maxY -= cellH;
				}

				posX += stepX;
				posY += stepY;
			}
			while (maxX > minX);
			posX = 0;
			posY = 0;
			stepX = cellW;
			stepY = 0;
			maxX = GameCanvas.screenWidth - cellW;
			maxY = GameCanvas.screenHeight - cellH;
			minX = -cellW;
			minY = 0;
		}
	}

	/**
	 * Entry actions run only on a real change: the screen part when state differs, the sub-state
	 * part when sub differs and is not -1, so repeating the current sub-state does not reset its
	 * screen. Screen actions come first because setMenuItems reads screenState.
	 */
	public final void setState(int state, int sub)
	{
		boolean changed = false;
		if (screenState != state)
		{
			screenState = (byte) state;
			changed = true;
		}
		if (changed)
			switch (screenState)
			{
			case 2:
				loadProgress = 0;
				break;
			case 3:
				playSound((byte) 0, true);
				volumeUp();
				break;
			case 4:
				if (GameCanvas.currentSound() != 0)
					playSound((byte) 0, true);
				gamePaused = false;
				break;
			case 5:
				// Entering play loads the current level's map; loadMap returns early when that map
				// is already loaded.
				loadMap(GameWorld.level);
				System.gc();
				break;
			case 6:
				gamePaused = true;
				break;
			case 8:
				GameCanvas.stopSound();
				loopActive = false;
				paintActive = false;
				break;
			case 10:
				// Reaching the sound question ends the paint thread's loop and sets pendingStart
				// so later show events resume sound.
				paintActive = false;
				setMenuItems(soundQuestion, 0);
				pendingStart = true;
				break;
			default:
				break;
			}

		changed = false;
		if (subState != sub && sub != -1)
		{
			subState = (byte) sub;
			changed = true;
		}

		if (changed)
			switch (subState)
			{
			case 11:
				// New game: map 0 and level 0 load, the camera is put on the player and
				// recenterCamera fills the buffer, column 4 of every item is reset to -1, then the
				// chain moves to the opening transition.
				loadMap(0);
				world.loadLevel((byte) 0);
				GameWorld.resetGame();
				setCamera(SpriteAnimator.playerX, SpriteAnimator.playerY);
				recenterCamera();
				countdown = -1;
				GameWorld.rushMarkerFrames = 0;
				fadeActive = true;
				world.initActors();
				for (byte idx = 0; idx < GameWorld.items.length; ++idx)
					GameWorld.items[idx][4] = -1;
				if (GameCanvas.currentSound() != 1)
					playSound((byte) 1, true);
				// Nested change to the transition sub-state; this call returns right after it.
				setState(5, 56);
				return;
			case 12:
				if (GameCanvas.currentSound() != 1)
					playSound((byte) 1, true);
				running = true;
				gamePaused = false;
				return;
			case 18:
				setMenuItems(afterGameMenu, 0);
				return;
			case 30:
				if (GameCanvas.currentSound() != 0)
					playSound((byte) 0, true);
				setMenuItemsAlt(mainMenu, 0);
				return;
			case 31:
			case 51:
				// Help starts at page 0, and lastPage bounds handlePageKey.
				lastPage = (byte) (helpPages.length - 1);
				page = 0;
				titleLines = GameData.wrapLines((byte) 0, helpPages[page][0], GameCanvas.screenWidth - 20);
				dialogLines = GameData.wrapLines((byte) 2, helpPages[page][1], GameCanvas.screenWidth - 20);
				return;
			case 32:
			case 58:
				lastPage = (byte) (aboutPages.length - 1);
				page = 0;
				titleLines = GameData.wrapLines((byte) 0, aboutPages[page][0], GameCanvas.screenWidth - 20);
				dialogLines = GameData.wrapLines((byte) 2, aboutPages[page][1], GameCanvas.screenWidth - 20);
				return;
			case 33:
				if (GameCanvas.currentSound() != 0)
					playSound((byte) 0, true);
				setMenuItems(optionsMenu, 0);
				return;
			case 34:
			case 53:
				setMenuItems(yesNoMenu, 1);
				return;
			case 35:
			case 54:
				setMenuItems(soundMenu, 0);
				return;
			case 37:
				lastPage = 0;
				page = 0;
				titleLines = GameData.wrapLines((byte) 0, singlePage[0], GameCanvas.screenWidth - 20);
				dialogLines = GameData.wrapLines((byte) 2, singlePage[1], GameCanvas.screenWidth - 20);
				return;
			case 38:
				// Entering the table clears the reset prompt flag and the upload state.
				confirmReset = false;
				uploadState = -1;
				return;
			case 39:
				codeEntered = false;
				codeDigits = new byte[4];
				codeLength = 0;
				return;
			case 40:
				setMenuItems(referEnabled ? moreMenuWithRefer : moreMenu, 0);
				return;
			case 41:
				// A new buffer on each visit; the grid is centred for its 99x44 size (nine and
				// four 11-px cells) and moved 42 px lower.
				typedText = new StringBuffer();
				alphaX = (GameCanvas.screenWidth - 99) >> 1;
				alphaY = ((GameCanvas.screenHeight - 44) >> 1) + 12 + 30;
				return;
			case 42:
				setMenuItems(referMenu, 0);
				return;
			case 50:
				setMenuItemsAlt(pauseMenu, 0);
				return;
			case 52:
				if (GameCanvas.currentSound() != 1)
					playSound((byte) 1, true);
				setMenuItems(optionsMenu, 0);
				return;
			case 56:
				resetTransition();
				return;
			case 57:
				// Name entry is enabled only when the score beats the fifth entry; an equal score
				// is not entered.
				if (GameWorld.score > highscoreScores[4])
					newHighscore = true;
				for (byte idx = 0; idx < 3; idx++)
					nameChars[idx] = 65;
				currentChar = 65;
				nameCursor = 0;
				return;
			case 70:
				// The intro starts at help page 5 with introPage 4, which drawIntroStage uses for
				// its 30-frame page timing.
				GameData.placeTextLayer(0, GameCanvas.screenWidth - (GameCanvas.screenWidth >> 2) - 6,
						(GameCanvas.screenHeight >> 1) - 20 - 3, (byte) 2);
				lastPage = (byte) (helpPages.length - 1);
				page = 5;
				titleLines = GameData.wrapLines((byte) 0, helpPages[page][0], GameCanvas.screenWidth - 20);
				dialogLines = GameData.wrapLines((byte) 2, helpPages[page][1], GameCanvas.screenWidth - 20);
				if (page > 4)
					dialogLines = GameData.wrapLines((byte) 2, helpPages[page][1], 126);
				introPage = 4;
				return;
			case 71:
				introTimer = 0;
				return;
			}
	}

	/**
	 * Draws a list box or the volume bar over a black screen; on the main screen without reset
	 * prompt the title picture and text lines go behind it. A title id above -1 adds a heading and
	 * rule above the rows.
	 */
	private final void drawMenuOverlay(Graphics g, int title)
	{
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (screenState == 4 && !confirmReset)
		{
			g.drawImage(pictures[6], GameCanvas.centerX, 5, Graphics.TOP | Graphics.HCENTER);
			world.drawAnimation(g, 3, 0, GameCanvas.centerX, 115);
			GameCanvas.resetClip(g);
			GameData.drawTextLayer(g, (byte) 1, 0, GameCanvas.centerX, GameCanvas.screenHeight - 26, (byte) 1);
			GameData.drawTextLayer(g, (byte) 1, 1, GameCanvas.centerX, GameCanvas.screenHeight - 19, (byte) 1);
			GameData.drawTextLayer(g, (byte) 1, 2, GameCanvas.centerX, GameCanvas.screenHeight - 12, (byte) 1);
		}
		if (subState == 43 || subState == 59)
		{
			// volume bar
			int tY = dialogTop + 10;
			GameData.drawTextLayer(g, (byte) 0, 59, GameCanvas.centerX, tY, (byte) 1);
			tY += 14;
			// Bar width from volume rounded up to tens: 100 gives 100, and 45 gives (10 - 55 / 10)
			// * 10 = 50.
			int w = (10 - (100 - GameCanvas.volume) / 10) * 10;
			g.setColor(16225309);
			g.drawRect(GameCanvas.centerX - 50, tY, 100, 5);
			g.setColor(15975754);
			g.fillRect(GameCanvas.centerX - 50 + 2, tY + 2, w - 3, 2);
			GameData.drawTextLayer(g, (byte) 0, 60, GameCanvas.centerX - 50 - 4, tY - 3, (byte) 2);
			GameData.drawTextLayer(g, (byte) 0, 61, GameCanvas.centerX + 50 + 5, tY - 3, (byte) 0);
		}
		else
		{
			int tY = dialogTop;
			g.setColor(0);
			g.fillRect(dialogLeft, dialogTop, dialogWidth, dialogHeight);
			if (title > -1)
			{
				GameData.drawTextLayer(g, (byte) 0, title, GameCanvas.centerX, tY, (byte) 1);
				tY += 10;
				g.setColor(16225309);
				g.fillRect(dialogLeft, tY + 1, dialogWidth, 1);
				tY += 1;
			}
			// Scrolls by at most one row per paint to keep the selection among the visible rows;
			// with two visible rows and row 2 selected, menuScroll goes from 0 to -1.
			if (selectedIndex > visibleItems - menuScroll - 1)
				menuScroll -= 1;
			if (selectedIndex < -menuScroll)
				menuScroll += 1;

			drawSprite(g, 4, 2, dialogLeft - 10, tY + 5 + (selectedIndex + menuScroll) * 10, Graphics.TOP | Graphics.LEFT);
			drawSprite(g, 4, 2, dialogLeft + dialogWidth + 10, tY + 5 + (selectedIndex + menuScroll) * 10, Graphics.TOP | Graphics.RIGHT);
			for (int i = 0; i < menuItems.length; i++)
			{
				int rowY = tY + (i + menuScroll) * 10;
				// The first row of a sound menu shows text 13 or 14 by the current sound setting
				// instead of its stored id.
				if ((subState != 35 && subState != 54) || (i != 0))
					GameData.drawTextClipped(g, (byte) 0, menuItems[i], GameCanvas.centerX, rowY, (byte) 1,
							dialogLeft, tY, dialogLeft + dialogWidth, tY + dialogHeight);
				else
					GameData.drawTextClipped(g, (byte) 0, 13 + (GameCanvas.isSoundEnabled() ? 1 : 0),
							GameCanvas.centerX, rowY, (byte) 1, dialogLeft, tY, dialogLeft + dialogWidth,
							tY + dialogHeight);
			}
		}
	}

	/**
	 * Bar length scales loadProgress to the panel width: 50 on a 64-px panel gives 32 px.
	 */
	private final void drawLoading(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		drawPanel(g, loadingBarColors, GameCanvas.centerX, GameCanvas.centerY, loadProgress * loadingBarColors[3] / 100);
	}

	/**
	 * Allocates the scroll buffer: enough 64-px images to cover the screen plus a spare column and
	 * row, one fewer when the size divides by 64. E.g. 176x208 gives 4 by 5 = 20 images and 128
	 * wide gives 3 columns; tileIndex starts in identity order.
	 */
	private static void loadTileImages()
	{
		try
		{
			tileCols = GameCanvas.screenWidth / 64 + 2;
			if (GameCanvas.screenWidth % 64 == 0)
				tileCols -= 1;
			tileRows = GameCanvas.screenHeight / 64 + 2;
			if (GameCanvas.screenHeight % 64 == 0)
				tileRows -= 1;
			tileCount = tileCols * tileRows;
			tileImages = new Image[tileCount];
			tileIndex = new byte[tileCount];
			tileGraphics = new Graphics[tileCount];
			for (int i = 0; i < tileCount; ++i)
			{
				tileIndex[i] = (byte) i;
				tileImages[i] = Image.createImage(64, 64);
				tileGraphics[i] = tileImages[i].getGraphics();
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Centres the view on a world point and clamps it to the map's pixel size; with centerX 88 a
	 * player at x 40 gives -48, clamped to 0. The move is added with opposite sign to scrollX and
	 * scrollY so the buffer shifts with the view.
	 */
	public final void setCamera(int worldX, int worldY)
	{
		cameraX = worldX - GameCanvas.centerX;
		cameraY = worldY - GameCanvas.centerY;
		cameraX = Math.max(cameraX, 0);
		cameraX = Math.min(cameraX, (mapWidth << 4) - GameCanvas.screenWidth);
		cameraY = Math.max(cameraY, 0);
		cameraY = Math.min(cameraY, (mapHeight << 4) - GameCanvas.screenHeight);
		if (previousCameraX != -1)
		{
			scrollX += previousCameraX - cameraX;
			scrollY += previousCameraY - cameraY;
		}
		previousCameraX = cameraX;
		previousCameraY = cameraY;
		SpriteAnimator.cameraX = cameraX;
		SpriteAnimator.cameraY = cameraY;
	}

	/**
	 * Keeps the image ring aligned with the camera and paints the 16-px map columns and rows that
	 * became visible since lastCameraX and lastCameraY. Each image holds a 4x4 block of tiles, so
	 * buffer tile column c lies in image column c >> 2 at slot c & 3; image indexes past tileCount
	 * wrap by modulo.
	 */
	private final void scrollTiles()
	{
		byte tmp;
		int idx;
		// rotate the 64x64 buffer images so the ring follows the camera
		if (scrollX >= 0)
		{
			// The buffer origin reached the screen's left edge (camera moved left): each row's
			// last image moves to the front and scrollX backs off one image width.
			scrollX -= 64;
			for (int row = 0; row < tileRows; row++)
			{
				tmp = tileIndex[(row + 1) * tileCols - 1];
				for (idx = (row + 1) * tileCols - 1; idx > row * tileCols; idx--)
					tileIndex[idx] = tileIndex[idx - 1];
				tileIndex[row * tileCols] = tmp;
			}
		}
		else if (scrollX <= -64)
		{
			// The opposite case: each row's first image moves to the end.
			scrollX += 64;
			for (int row = 0; row < tileRows; row++)
			{
				tmp = tileIndex[row * tileCols];
				for (idx = row * tileCols; idx < (row + 1) * tileCols - 1; idx++)
					tileIndex[idx] = tileIndex[idx + 1];
				tileIndex[(row + 1) * tileCols - 1] = tmp;
			}
		}
		// The same rotation by rows: the bottom row of images moves to the top when scrollY
		// reaches 0, the top row to the bottom at -64.
		if (scrollY >= 0)
		{
			scrollY -= 64;
			for (int col = 0; col < tileCols; col++)
			{
				tmp = tileIndex[tileCols * (tileRows - 1) + col];
				for (idx = tileCols * (tileRows - 1) + col; idx > col; idx = idx - tileCols)
					tileIndex[idx] = tileIndex[idx - tileCols];
				tileIndex[col] = tmp;
			}
		}
		else if (scrollY <= -64)
		{
			scrollY += 64;
			for (int col = 0; col < tileCols; col++)
			{
				tmp = tileIndex[col];
				for (idx = col; idx < tileCols * (tileRows - 1) + col; idx = idx + tileCols)
					tileIndex[idx] = tileIndex[idx + tileCols];
				tileIndex[tileCols * (tileRows - 1) + col] = tmp;
			}
		}
		try
		{
			// First buffer tile column and row on screen, taken from the offset into the current
			// image.
			int tileStartCol = (-scrollX) >> 4;
			int tileStartRow = (-scrollY) >> 4;
			int tileEndCol = tileStartCol + screenTilesX;
			int tileEndRow = tileStartRow + screenTilesY;
			int mapStartCol = cameraX >> 4;
			int mapStartRow = cameraY >> 4;
			int distanceX = 0;
			int stepCol = 0;
			int cell;
			// Camera moved left: repaints columns from the left edge, one per 16 px of distance
			// inclusive, so a 16-px move paints two columns.
			if (cameraX < lastCameraX)
			{
				while (distanceX <= lastCameraX - cameraX)
				{
					for (int row = tileStartRow; row <= tileEndRow; row++)
					{
						if ((cell = (row >> 2) * tileCols + ((tileStartCol + stepCol) >> 2)) >= tileCount)
							cell = cell % tileCount;
						int mapIdx;
						if ((mapIdx = mapStartCol + stepCol + (mapStartRow + row - tileStartRow) * mapWidth) < mapData.length)
							drawTile(tileGraphics[tileIndex[cell]], (tileStartCol + stepCol) & 3, row & 3,
									mapData[mapIdx]);
					}
					distanceX += 16;
					stepCol++;
				}
			}
			else if (cameraX > lastCameraX)
			{
				// Camera moved right: repaints columns back from the right edge, exclusive of the
				// distance, so a 16-px move paints one.
				while (distanceX < cameraX - lastCameraX)
				{
					for (int row = tileStartRow; row <= tileEndRow; row++)
					{
						if ((cell = (row >> 2) * tileCols + ((tileEndCol - stepCol) >> 2)) >= tileCount)
							cell = cell % tileCount;
						int mapIdx;
						if ((mapIdx = mapStartCol - stepCol + screenTilesX + (mapStartRow + row - tileStartRow)
								* mapWidth) < mapData.length)
							drawTile(tileGraphics[tileIndex[cell]], (tileEndCol - stepCol) & 3, row & 3,
									mapData[mapIdx]);
					}
					distanceX += 16;
					stepCol++;
				}
			}
			int distanceY = 0;
			int stepRow = 0;
			// The upper branch also runs when the camera did not move vertically, repainting the
			// top row once.
			if (cameraY <= lastCameraY)
			{
				while (distanceY <= lastCameraY - cameraY)
				{
					for (int col = tileStartCol; col <= tileEndCol; col++)
					{
						if ((cell = ((tileStartRow + stepRow) >> 2) * tileCols + (col >> 2)) >= tileCount)
							cell = cell % tileCount;
						int mapIdx;
						if ((mapIdx = mapStartCol + col - tileStartCol + (mapStartRow + stepRow) * mapWidth) < mapData.length)
							drawTile(tileGraphics[tileIndex[cell]], col & 3, (tileStartRow + stepRow) & 3,
									mapData[mapIdx]);
					}
					distanceY += 16;
					stepRow++;
				}
			}
			else if (cameraY > lastCameraY)
				while (distanceY <= cameraY - lastCameraY)
				{
					// Camera moved down: repaints rows up from the bottom edge, inclusive of the
					// distance.
					for (int col = tileStartCol; col <= tileEndCol; col++)
					{
						if ((cell = ((tileEndRow - stepRow) >> 2) * tileCols + (col >> 2)) >= tileCount)
							cell = cell % tileCount;
						int mapIdx;
						if ((mapIdx = mapStartCol + col - tileStartCol + (mapStartRow - stepRow + screenTilesY)
								* mapWidth) < mapData.length)
							drawTile(tileGraphics[tileIndex[cell]], col & 3, (tileEndRow - stepRow) & 3,
									mapData[mapIdx]);
					}
					distanceY += 16;
					stepRow++;
				}

		}
		catch (Exception e)
		{

		}

	}

	/**
	 * Snaps the camera to the 16-px grid, paints every buffer image from the map there, then
	 * restores the exact camera and keeps the remainder as a negative scroll offset. E.g. cameraX
	 * 37: snapped to 32, scrollX 32 - 37 = -5, buffer painted from map column 2, cameraX back to
	 * 37.
	 */
	public final void recenterCamera()
	{
		try
		{
			scrollX = cameraX;
			scrollY = cameraY;
			cameraX = cameraX >> 4 << 4;
			cameraY = cameraY >> 4 << 4;
			lastCameraX = cameraX;
			lastCameraY = cameraY;
			scrollX = cameraX - scrollX;
			scrollY = cameraY - scrollY;
			int mapStartCol = cameraX >> 4;
			int mapStartRow = cameraY >> 4;
			for (int row = 0; row < tileRows; row++)
				for (int col = 0; col < tileCols; col++)
				{
					int idx;
					if ((idx = row * tileCols + col) >= tileCount)
						break;
					// Each 64-px image gets its 4x4 tiles; cells beyond the map data stay
					// unpainted.
					for (int xIdx = 0; xIdx < 4; xIdx++)
						for (int yIdx = 0; yIdx < 4; yIdx++)
						{
							int mapIdx;
							if ((mapIdx = mapStartCol + col * 4 + xIdx + (mapStartRow + row * 4 + yIdx)
									* mapWidth) < mapData.length)
								drawTile(tileGraphics[tileIndex[idx]], xIdx, yIdx, mapData[mapIdx] & 255);
						}
				}
			cameraX -= scrollX;
			cameraY -= scrollY;
			SpriteAnimator.cameraX = cameraX;
			SpriteAnimator.cameraY = cameraY;
			repaint();
			serviceRepaints();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Paints one map tile into a 16-px slot (x and y from 0 to 3) of a buffer image by clipping to
	 * the slot and offsetting the whole sheet; tile 25 sits in sheet column 3, row 2, so the sheet
	 * is drawn 48 px left and 32 px up of the slot. A sheet id not below tileSheets.length draws
	 * nothing.
	 */
	private static void drawTile(Graphics g, int x, int y, int tile)
	{
		try
		{
			// the high bit selects one of the map's two tile sheets, the rest is the tile in an 11-column sheet
			byte sheet = mapSheets[(tile & 128) >> 7];
			int num = tile & 127;
			GameCanvas.setClipRect(g, x << 4, y << 4, 16, 16);
			if (sheet < tileSheets.length)
				g.drawImage(tileSheets[sheet], (x << 4) - ((num % 11) << 4), (y << 4) - ((num / 11) << 4), Graphics.TOP | Graphics.LEFT);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Draws the buffer images at the scroll offset, logical slot i at column i % tileCols and row
	 * i / tileCols, each showing the image tileIndex names; nothing is drawn above top.
	 */
	private static void drawTileLayer(Graphics g, int col, int row, int top)
	{
		g.setColor(0);
		GameCanvas.resetClip(g);
		GameCanvas.setClipRect(g, 0, top, GameCanvas.screenWidth, GameCanvas.screenHeight - top);
		try
		{
			for (int i = 0; i < tileImages.length; i++)
			{
				g.drawImage(tileImages[tileIndex[i] & 0xFF], col + i % tileCols * 64, row + i / tileCols * 64, Graphics.TOP | Graphics.LEFT);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns the sheet id and tile number of the map cell under a pixel; if the lookup throws,
	 * both stay 0.
	 */
	private static byte[] tileAt(int x, int y)
	{
		byte[] result = new byte[2];
		try
		{
			int idx = (x >> 4) + (y >> 4) * mapWidth;
			result[0] = mapSheets[(mapData[idx] & 128) >> 7];
			result[1] = (byte) (mapData[idx] & 127);
		}
		catch (Exception exception)
		{
		}
		return result;
	}

	/**
	 * Outside the map counts as blocked. Inside, the pixel's cell, the cell one pixel left and the
	 * one one pixel above are tested, and any tile number above this map's limit blocks; shots and
	 * walkers use separate limit tables indexed by mapIndex.
	 */
	public static boolean isBlocked(int worldX, int worldY, boolean shot)
	{
		if (worldX < 0 || worldY < 0 || worldX >= (mapWidth << 4) || worldY >= (mapHeight << 4))
			return true;
		byte[] cell = tileAt(worldX, worldY);
		byte[] cellLeft = cell;
		byte[] cellAbove = cell;
		if (worldX > 0)
			cellLeft = tileAt(worldX - 1, worldY);
		if (worldY > 0)
			cellAbove = tileAt(worldX, worldY - 1);
		boolean blocked = false;
		byte limit = (shot ? GameWorld.shotTileLimits : GameWorld.walkTileLimits)[mapIndex];
		if (cell[1] > limit || cellLeft[1] > limit || cellAbove[1] > limit)
			blocked = true;
		return blocked;
	}

	/**
	 * A 30-px-tall box centred on screen with overlayText drawn at its middle.
	 */
	private final void drawOverlay(Graphics g)
	{
		drawDialogBox(g, GameCanvas.screenWidth - 20, 30, false);
		if (overlayText != null)
			GameData.drawTextRow(g, (byte) 0, 0, overlayText, GameCanvas.centerX,
					GameCanvas.centerY - (GameData.getLineWidth((byte) 0) >> 1), (byte) 1);
	}

	/**
	 * Screen 6 drawing by sub-state; the leave prompt's title, 28 or 29, follows confirmQuit.
	 */
	private final void drawStateScreen(Graphics g)
	{
		switch (subState)
		{
		case 18:
			drawMenuOverlay(g, 30);
			break;
		case 38:
		case 60:
			drawHighscores(g);
			break;
		case 50:
			drawMenuList(g);
			break;
		case 58:
			drawPages(g, GameCanvas.screenHeight - 34, true);
		case 51:
			drawPages(g, GameCanvas.screenHeight - 34, true);
			break;
		case 52:
			drawMenuOverlay(g, -1);
			break;
		case 53:
			if (confirmQuit)
				drawMenuOverlay(g, 28);
			else
				drawMenuOverlay(g, 29);
			break;
		case 54:
			drawMenuOverlay(g, -1);
			break;
		case 56:
			drawTransition(g);
			break;
		case 57:
			drawScoreScreen(g);
			break;
		case 59:
			drawMenuOverlay(g, -1);
			break;
		}

	}

	/**
	 * Draws the level: buffer, map objects, world layers, HUD and score. In the transition
	 * sub-state the clock shows 0 and shots and effects are left out; in play the difficulty
	 * banner, rush marker and corner icon are added.
	 */
	private final void drawGame(Graphics g)
	{
		try
		{
			if (subState == 56)
			{
				drawTileLayer(g, scrollX, scrollY, 0);
				drawObjects(g);
				world.paintLayers(g, false);
				world.paintHud(g);
				GameWorld.paintPopups(g);
				GameWorld.drawScore(g);
				GameWorld.drawNumber(g, 0, true, (byte) 0, GameCanvas.screenWidth - 5, 10, (byte) 2);
			}
			else
			{
				if (subState != 11)
				{
					drawTileLayer(g, scrollX, scrollY, 0);
					drawObjects(g);
					world.paintShots(g);
					world.paintLayers(g, true);
					world.drawEffects(g, -1, -1, false);
					world.paintHud(g);
					GameWorld.paintPopups(g);
					GameWorld.drawScore(g);
					GameWorld.drawNumber(g, GameWorld.frameCounter / 10, true, (byte) 0, GameCanvas.screenWidth - 5, 10,
							(byte) 2);
					int time = GameWorld.frameCounter / 10;
					// Difficulty rises each time the clock passes 120 times its current value:
					// from 1 it becomes 2 at 121, then 3 at 241.
					if (time > 120 * GameWorld.difficulty)
					{
						showBanner = true;
						bannerX = 15 + GameCanvas.centerX - 2;
						bannerY = 0;
						bannerNumberX = 15 + GameCanvas.centerX + 2;
						bannerNumberY = GameCanvas.screenHeight;
						GameWorld.difficulty++;
					}
					// The banner text slides down and its number up by up to 20 px a frame to the
					// centre, rest ten frames, then slide apart by 20 px a frame until either
					// leaves the screen. With centerY 104, bannerY goes 0, 20, 40, 60, 80, 100,
					// 104.
					if (showBanner)
					{
						if (bannerX < 0 || bannerNumberX > GameCanvas.screenWidth)
						{
							showBanner = false;
						}
						if (bannerTimer > -1)
						{
							bannerTimer--;
						}
						if (bannerY < GameCanvas.centerY)
						{
							bannerY += (GameCanvas.centerY - bannerY) > 20 ? 20 : GameCanvas.centerY - bannerY;
							bannerTimer = 10;
						}
						else if (bannerTimer < 1)
						{
							bannerX -= 20;
						}
						if (bannerNumberY > GameCanvas.centerY)
						{
							bannerNumberY -= (bannerNumberY - GameCanvas.centerY) > 20 ? 20 : bannerNumberY - GameCanvas.centerY;
							bannerTimer = 10;
						}
						else if (bannerTimer < 1)
						{
							bannerNumberX += 20;
						}
						GameData.drawTextLayer(g, (byte) 0, 66, bannerX, bannerY, (byte) 2);
						GameData.drawTextRow(g, (byte) 0, 0, GameData.decodeBytes((byte) 0,
								("" + GameWorld.difficulty).getBytes()), bannerNumberX, bannerNumberY, (byte) 0);
					}

					// rushMarkerFrames counts down the frames left to show the centred marker
					// animation.
					if (GameWorld.rushMarkerFrames > 0)
					{
						world.drawAnimation(g, 0, 0, GameCanvas.centerX, GameCanvas.centerY);
						GameWorld.rushMarkerFrames--;
					}
					if (!gamePaused)
					{
						drawCornerIcon(g);
					}
				}
			}
		}
		catch (Exception exception)
		{

		}

	}

	/**
	 * Draws a framed bar from a panel description: anchor 2 puts x at the right edge, 1 centres on
	 * (x, y), else top-left. The bar of length h grows from the left when panel[6] is 0, else
	 * upward from the bottom, inset by 2 px when panel[5] is positive.
	 */
	public static void drawPanel(Graphics g, int[] panel, int x, int y, int h)
	{
		int left = x;
		int top = y;
		try
		{
			if (panel[7] == 2)
				left -= panel[3];
			else if (panel[7] == 1)
			{
				left -= panel[3] >> 1;
				top -= panel[4] >> 1;
			}
			GameCanvas.setClipRect(g, left, top, panel[3] + 1, panel[4] + 1);
			g.setColor(panel[0]);
			g.fillRect(left, top, panel[3], panel[4]);
			g.setColor(panel[2]);
			int inset = 0;
			int shrink = 0;
			if (panel[5] > 0)
			{
				inset = 2;
				shrink = 3;
			}
			if (panel[6] == 0)
				g.fillRect(left + inset, top + inset, h - shrink, panel[4] - shrink);
			else
				g.fillRect(left + inset, top + panel[4] - h + inset, panel[3] - shrink, h - shrink);
			g.setColor(panel[1]);
			g.drawRect(left, top, panel[3], panel[4]);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Intro loop driven by introTimer, which advances once per paint. Sub-state 70 shows pictures
	 * for 90 frames, then help pages every 30 frames until introPage passes 7; the very first run
	 * jumps to the main menu at that point instead. Sub-state 71 shows the title for 200 frames
	 * and returns to 70 at frame 90.
	 */
	private final void drawIntroStage(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		introTimer += 1;
		switch (subState)
		{
		case 70:

			// Coming back with timer 90 and introPage 4: page 5 shows to frame 119, pages 6, 7 and
			// 8 take 30 frames each, and at frame 210 introPage reaches 8 and the title follows.
			if (introTimer > 30 * introPage - 1)
			{
				introPage++;
				if (introPage > 7)
				{
					setState(3, 71);
					return;
				}
				page += 1;
				titleLines = GameData.wrapLines((byte) 0, helpPages[page][0], GameCanvas.screenWidth - 20);
				dialogLines = GameData.wrapLines((byte) 2, helpPages[page][1], GameCanvas.screenWidth - 20);
				if (page > 4)
					dialogLines = GameData.wrapLines((byte) 2, helpPages[page][1], 126);
			}
			if (introTimer < 30)
			{
				g.drawImage(pictures[2], GameCanvas.centerX, GameCanvas.centerY - 20, Graphics.TOP | Graphics.HCENTER);
				g.drawImage(pictures[3], GameCanvas.centerX, GameCanvas.centerY - 60, Graphics.TOP | Graphics.HCENTER);
			}
			else if (introTimer < 60)
				g.drawImage(pictures[4], GameCanvas.centerX, GameCanvas.centerY, Graphics.VCENTER | Graphics.HCENTER);
			else if (introTimer < 90)
				g.drawImage(pictures[5], GameCanvas.centerX, GameCanvas.centerY, Graphics.VCENTER | Graphics.HCENTER);
			else if (introTimer < 30 * introPage)
			{
				if (introFirst)
				{
					introFirst = false;
					setState(4, 30);
					return;
				}
				drawPages(g, GameCanvas.screenHeight - 35, false);
			}
			break;
		case 71:
			if (introTimer > 200)
			{
				introTimer = 90;
				setState(3, 70);
			}
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			g.drawImage(pictures[6], GameCanvas.centerX, 5, Graphics.TOP | Graphics.HCENTER);
			world.drawAnimation(g, 3, 0, GameCanvas.centerX, 115);
			// Blinks: drawn only when tickCount % 10 is 5 to 9, half of each ten ticks.
			if (tickCount % 10 - 4 > 0)
			{
				GameData.drawTextLayer(g, (byte) 0, 3, GameCanvas.centerX, GameCanvas.centerY + 60, (byte) 1);
			}
			GameData.drawTextLayer(g, (byte) 1, 0, GameCanvas.centerX, GameCanvas.screenHeight - 26, (byte) 1);
			GameData.drawTextLayer(g, (byte) 1, 1, GameCanvas.centerX, GameCanvas.screenHeight - 19, (byte) 1);
			GameData.drawTextLayer(g, (byte) 1, 2, GameCanvas.centerX, GameCanvas.screenHeight - 12, (byte) 1);
			break;
		}

	}

	/**
	 * Screen 4 drawing by sub-state; the quit/reset prompt picks its title by confirmQuit, then
	 * confirmReset.
	 */
	private final void drawMenuScreen(Graphics g)
	{
		GameCanvas.resetClip(g);
		switch (subState)
		{
		case 30:
			drawMenuList(g);
			break;
		case 31:
			drawPages(g, GameCanvas.screenHeight - 34, true);
			break;
		case 32:
			drawPages(g, GameCanvas.screenHeight - 34, true);
			break;
		case 33:
			drawMenuOverlay(g, -1);
			break;
		case 34:
			if (confirmQuit)
			{
				drawMenuOverlay(g, 28);
			}
			else if (confirmReset)
			{
				drawMenuOverlay(g, 68);
			}
			break;
		case 35:
			drawMenuOverlay(g, -1);
			break;
		case 37:
			drawPages(g, GameCanvas.screenHeight - 34, true);
			break;
		case 38:
			drawHighscores(g);
			break;
		case 39:
			drawUnlockScreen(g);
			break;
		case 40:
			drawMenuOverlay(g, -1);
			break;
		case 41:
			drawReferScreen(g);
			break;
		case 42:
			drawMenuOverlay(g, -1);
			break;
		case 43:
			drawMenuOverlay(g, -1);
			break;
		}

	}

	/**
	 * Black box centred on screen; as a page frame it also shows a small clipped part of
	 * pictures[0] at the bottom when a later page exists and at the top when an earlier one does.
	 */
	private static void drawDialogBox(Graphics g, int width, int height, boolean menu)
	{
		int tl_x = (GameCanvas.screenWidth - width) >> 1;
		int tl_y = (GameCanvas.screenHeight - height) >> 1;
		GameCanvas.resetClip(g);
		g.setColor(0);
		g.fillRect(tl_x, tl_y, width, height);
		if (menu)
		{
			if (page < lastPage)
			{
				g.setClip(tl_x + (width >> 1) - 4, tl_y + height - 4, 8, 5);
				g.drawImage(pictures[0], tl_x + (width >> 1) + 21, tl_y + height, Graphics.BOTTOM | Graphics.RIGHT);
			}
			if (page != 0)
			{
				g.setClip(tl_x + (width >> 1) - 3, tl_y + 1, 7, 5);
				g.drawImage(pictures[0], tl_x + (width >> 1) - 21, tl_y - 4, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	/**
	 * Drops both the pending press and the held state, so a key already acted on is not seen again
	 * next frame.
	 */
	public static void clearKeys()
	{
		GameCanvas.keyMask = -1;
		GameCanvas.lastKeyState = -1;
	}

	/**
	 * Loads the chosen records; a missing record is replaced by defaults and written back. Record
	 * 0 holds 20 score bytes, 20 time bytes, then 15 name bytes, three per entry.
	 */
	private final void loadSaveData(boolean cheats, boolean highscores, boolean sound)
	{
		try
		{
			if (cheats)
			{
				byte[] cheatData;
				if ((cheatData = GameData.loadRecord(1)) != null)
				{
					for (byte i = 0; i < 5; ++i)
						extrasUnlocked[i] = cheatData[i];
				}
				else
				{
					for (byte i = 0; i < 5; ++i)
						extrasUnlocked[i] = 0;
					storeSaveData(true, false, false);
				}
			}
			if (highscores)
			{
				byte[] hsData;
				if ((hsData = GameData.loadRecord(0)) != null)
				{
					byte[] scoreBytes = new byte[20];
					byte[] timeBytes = new byte[20];
					byte[] nameBytes = new byte[15];
					for (int i = 0; i < scoreBytes.length; ++i)
						scoreBytes[i] = hsData[i];
					for (int i = 0; i < timeBytes.length; ++i)
						timeBytes[i] = hsData[scoreBytes.length + i];
					for (int i = 0; i < nameBytes.length; ++i)
						nameBytes[i] = hsData[scoreBytes.length + timeBytes.length + i];
					for (byte i = 0; i < 5; ++i)
						for (byte j = 0; j < 3; ++j)
							highscoreNames[i][j] = nameBytes[(i * 3) + j];
					highscoreScores = GameData.bytesToInts(scoreBytes);
					highscoreTimes = GameData.bytesToInts(timeBytes);
				}
				else
				{
					initHighscores();
					storeSaveData(false, true, false);
				}
			}
			if (sound)
			{
				byte[] volData;
				// Volume is restored from the first byte of record 2.
				if ((volData = GameData.loadRecord(2)) != null)
					GameCanvas.volume = volData[0];
				else
					storeSaveData(false, false, true);
			}
		}
		catch (Exception ex)
		{
		}

	}

	/**
	 * Writes each chosen record in the layout loadSaveData reads: record 1 the five unlock flags,
	 * record 0 scores, times and names, record 2 the volume through intsToBytes.
	 */
	private static void storeSaveData(boolean cheats, boolean highscores, boolean sound)
	{
		if (cheats)
		{
			byte[] saveData = new byte[5];
			for (byte i = 0; i < 5; ++i)
				saveData[i] = extrasUnlocked[i];
			GameData.saveRecord(saveData, 1);
		}
		if (highscores)
		{
			byte[] names = new byte[15];
			for (byte i = 0; i < 5; ++i)
			{
				names[3 * i] = highscoreNames[i][0];
				names[(3 * i) + 1] = highscoreNames[i][1];
				names[(3 * i) + 2] = highscoreNames[i][2];
			}
			byte[] scores = GameData.intsToBytes(highscoreScores);
			byte[] times = GameData.intsToBytes(highscoreTimes);
			byte[] bytes = new byte[scores.length + times.length + names.length];
			for (int i = 0; i < scores.length; ++i)
				bytes[i] = scores[i];
			for (int i = 0; i < times.length; ++i)
				bytes[scores.length + i] = times[i];
			for (int i = 0; i < names.length; ++i)
				bytes[scores.length + times.length + i] = names[i];
			GameData.saveRecord(bytes, 0);
		}
		if (sound)
		{
			int[] volume = { GameCanvas.volume };
			byte[] bytes = GameData.intsToBytes(volume);
			GameData.saveRecord(bytes, 2);
		}
	}

	/**
	 * Loads save data, tables and the packed resources in order, raising loadProgress for the bar:
	 * 2, one more per tile sheet and picture, 34 after sounds, 55 after the buffer, then a ramp to
	 * 100 in 5 ms steps. Element [1] of each packed entry is its data.
	 */
	private final void loadAssets()
	{
		try
		{
			loadSaveData(true, true, true);
			GameData.loadTables();
			loadProgress = 2;
			byte[][][] tileFiles = GameData.readPackedFile("/pf2");
			tileSheets = new Image[tileFiles.length];
			for (int i = 0; i < tileFiles.length; ++i)
			{
				tileSheets[i] = Image.createImage(tileFiles[i][1], 0, tileFiles[i][1].length);
				loadProgress++;
			}
			// entries come in pairs: frame table, then image
			byte[][][] spriteFiles = GameData.readPackedFile("/pf3");
			// Two entries per sheet, so the sheet count is half the entry count and fIdx steps by
			// two each pass.
			frameTables = new byte[spriteFiles.length >> 1][][];
			frameSheets = new Image[spriteFiles.length >> 1];
			int fIdx = 0;
			for (int i = 0; i < spriteFiles.length >> 1; ++i)
			{
				loadFrameTable(i, spriteFiles[(fIdx++)][1]);
				frameSheets[i] = Image.createImage(spriteFiles[fIdx][1], 0, spriteFiles[(fIdx++)][1].length);
			}
			byte[][][] pictureFiles = GameData.readPackedFile("/pf5");
			fIdx = 0;
			pictures = new Image[pictureFiles.length];
			for (int i = 0; i < pictureFiles.length; ++i)
			{
				pictures[i] = Image.createImage(pictureFiles[fIdx][1], 0, pictureFiles[(fIdx++)][1].length);
				loadProgress++;
			}
			byte[][][] soundFiles = GameData.readPackedFile("/pf6");
			GameCanvas.allocSoundSlots(soundFiles.length);
			for (byte index = 0; index < soundFiles.length; ++index)
				GameCanvas.setSoundData(soundFiles[index][1], index);
			loadProgress = 34;
			GameWorld.loadImages();
			loadTileImages();
			loadProgress = 55;
			System.gc();
			for (int i = loadProgress; i <= 100; ++i)
			{
				loadProgress = (byte) i;
				try
				{
					Thread.sleep(5L);
				}
				catch (Exception e)
				{
				}
			}
			try
			{
				Thread.sleep(100L);
			}
			catch (Exception e)
			{

			}
		}
		catch (Exception exception)
		{

		}

	}

	/**
	 * Reads map<index>.dat relative to this class's package: width and height bytes, two sheet
	 * ids, width * height tile bytes row by row, then a count and five bytes per object. The
	 * loaded index returns at once; mapIndex is set before reading, also when the read fails.
	 */
	public final void loadMap(int index)
	{
		if (mapIndex == index)
			return;
		try
		{
			mapIndex = index;
			InputStream in = this.getClass().getResourceAsStream("map" + index + ".dat");
			mapWidth = in.read() & 0xFF;
			mapHeight = in.read() & 0xFF;
			mapSheets = new byte[2];
			mapSheets[0] = (byte) in.read();
			mapSheets[1] = (byte) in.read();
			mapData = new byte[mapWidth * mapHeight];
			for (int i = 0; i < mapData.length; i++)
				mapData[i] = (byte) in.read();
			mapObjects = new byte[in.read() & 0xFF][5];
			for (int i = 0; i < mapObjects.length; i++)
			{
				for (int k = 0; k < 5; k++)
					mapObjects[i][k] = (byte) in.read();
			}
			in.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Shows an 8x4 piece of pictures[0] at the bottom-right through a clip.
	 */
	private static void drawCornerIcon(Graphics g)
	{
		g.setClip(GameCanvas.screenWidth - 8, GameCanvas.screenHeight - 4, 8, 4);
		g.drawImage(pictures[0], GameCanvas.screenWidth - 50, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Main and pause menu: on screens other than 6 the title picture and text lines go behind the
	 * list; selection markers and scrolling work as in drawMenuOverlay.
	 */
	private final void drawMenuList(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (screenState != 6)
		{
			g.drawImage(pictures[6], GameCanvas.centerX, 5, Graphics.TOP | Graphics.HCENTER);
			world.drawAnimation(g, 3, 0, GameCanvas.centerX, 115);
			GameCanvas.resetClip(g);
			GameData.drawTextLayer(g, (byte) 1, 0, GameCanvas.centerX, GameCanvas.screenHeight - 26, (byte) 1);
			GameData.drawTextLayer(g, (byte) 1, 1, GameCanvas.centerX, GameCanvas.screenHeight - 19, (byte) 1);
			GameData.drawTextLayer(g, (byte) 1, 2, GameCanvas.centerX, GameCanvas.screenHeight - 12, (byte) 1);
		}
		g.setColor(0);
		g.fillRect(dialogLeft, dialogTop, dialogWidth, dialogHeight);
		if (selectedIndex > visibleItems - menuScroll - 1)
			menuScroll -= 1;
		if (selectedIndex < -menuScroll)
			menuScroll += 1;
		drawSprite(g, 4, 2, dialogLeft - 10, dialogTop + 5 + (selectedIndex + menuScroll) * 10, Graphics.TOP | Graphics.LEFT);
		drawSprite(g, 4, 2, dialogLeft + dialogWidth + 10, dialogTop + 5 + (selectedIndex + menuScroll) * 10, Graphics.TOP | Graphics.RIGHT);
		for (int i = 0; i < menuItems.length; i++)
			GameData.drawTextClipped(g, (byte) 0, menuItems[i], GameCanvas.centerX, dialogTop + (i + menuScroll) * 10,
					(byte) 1, dialogLeft, dialogTop, dialogLeft + dialogWidth, dialogTop + dialogHeight);
	}

	/**
	 * Paged text: title lines centred from y = screenHeight - dialogY - 18 (16 for callers passing
	 * screenHeight - 34), then a gap and the body. About pages and help pages 0 to 4 centre the
	 * body; later help pages left-align it and draw pictures to its left.
	 */
	private final void drawPages(Graphics g, int dialogY, boolean frame)
	{
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int boxH = GameCanvas.screenHeight;
		int boxW = GameCanvas.screenWidth;
		if (frame)
			drawDialogBox(g, boxW, boxH, true);
		int dlg_y = GameCanvas.screenHeight - dialogY - 18;
		int pad = 2;
		// Body column for left-aligned pages: 176 wide gives (10 >> 1) + 40 = 45, and pictures go
		// 40 px further left.
		int dlg_x = (GameCanvas.screenWidth - 166 >> 1) + 40;
		int align = 0;
		if (subState == 32 || subState == 58)
		{
			align = 1;
			dlg_x = GameCanvas.centerX;
			if (page == 0)
				pad = 32;
			else if (page == 1)
				pad = 20;
			else if (page == 2)
				pad = 16;
			else if (page == 3)
				pad = 20;
			else if (page == 4)
				pad = 12;
			else if (page == 5)
				pad = 24;
			else if (page == 6)
				pad = 24;
		}
		else if (page < 5)
		{
			align = 1;
			dlg_x = GameCanvas.centerX;
		}
		for (int i = 0; i < titleLines.length; i++)
		{
			GameData.drawTextRow(g, (byte) 0, 0, titleLines[i], GameCanvas.centerX, dlg_y, (byte) 1);
			dlg_y += GameData.getLineWidth((byte) 0) + 1;
		}
		dlg_y += GameData.getLineWidth((byte) 0) + pad;
		for (int j = 0; j < dialogLines.length; j++)
		{
			// The third line of the first about page is replaced by the version text.
			if ((subState == 32 || subState == 58) && page == 0 && j == 2)
				dialogLines[j] = GameData.decodeBytes((byte) 2, ("V" + appVersion).getBytes());
			GameData.drawTextRow(g, (byte) 2, 0, dialogLines[j], dlg_x, dlg_y, (byte) align);
			dlg_y += GameData.getLineWidth((byte) 2) + 1;
		}
		if (subState == 31 || subState == 51 || subState == 70)
		{

			dlg_x -= 40;
			if (page == 0)
				world.drawFrameAt(g, 1, 1, GameCanvas.centerX, dlg_y + 55, 0);
			else if (page == 1)
			{
				world.drawFrameAt(g, 1, 5, GameCanvas.centerX - 30, dlg_y + 55 + 27, 0);
				world.drawFrameAt(g, 1, 11, GameCanvas.centerX + 30, dlg_y + 55 + 27, 0);
			}
			else if (page == 3)
			{
				world.drawAnimation(g, 2, 3, GameCanvas.centerX, dlg_y + 55);
				return;
			}
			else if (page == 4)
			{
				world.drawAnimation(g, 2, 2, GameCanvas.centerX, dlg_y + 27);
				return;
			}
			else if (page == 5)
			{
				world.drawFrameAt(g, 2, 4, dlg_x + 20, 77, 0);
				world.drawFrameAt(g, 2, 5, dlg_x + 20, 132, 0);
				world.drawFrameAt(g, 2, 9, dlg_x + 20, 189, 0);
			}
			else if (page == 6)
			{
				world.drawFrameAt(g, 2, 7, dlg_x + 20, 83, 0);
				world.drawFrameAt(g, 2, 8, dlg_x + 20, 130, 0);
			}
			else if (page == 7)
			{
				world.drawFrameAt(g, 4, 1, dlg_x + 20, 79, 0);
				world.drawFrameAt(g, 8, 1, dlg_x + 20, 135, 0);
				world.drawFrameAt(g, 6, 1, dlg_x + 20, 193, 0);
			}
			else if (page == 8)
			{
				world.drawFrameAt(g, 7, 1, dlg_x + 20, 81, 0);
				world.drawFrameAt(g, 9, 1, dlg_x + 20, 135, 0);
			}
			else
				return;
		}
	}

	/**
	 * The upload offer (sub-state 60) shows waiting text once, then the reply lines; otherwise
	 * five 30-px rows from y 35 show rank, name, score and time as minutes and two-digit seconds,
	 * e.g. 125 as 2:05.
	 */
	private static void drawHighscores(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (subState == 60)
		{
			if (uploadState == 0)
			{
				GameData.drawTextLayer(g, (byte) 0, 57, GameCanvas.centerX, GameCanvas.centerY, (byte) 1);
				// Set during paint, so the waiting text is drawn once.
				uploadState = 1;
			}
			else if (uploadState == 1)
			{
				int dlg_y = GameCanvas.centerY - (dialogLines.length >> 1) * GameData.getLineWidth((byte) 0);
				for (int i = 0; i < dialogLines.length; i++)
				{
					GameData.drawTextRow(g, (byte) 0, 0, dialogLines[i], GameCanvas.centerX, dlg_y, (byte) 1);
					dlg_y += GameData.getLineWidth((byte) 0) + 1;
				}
				GameData.drawTextLayer(g, (byte) 0, 53, GameCanvas.screenWidth, GameCanvas.screenHeight - GameData.getLineWidth((byte) 0), (byte) 2);
			}
			else
			{
				int dlg_y = GameCanvas.centerY - (dialogLines.length >> 1) * GameData.getLineWidth((byte) 0);
				for (int i = 0; i < dialogLines.length; i++)
				{
					GameData.drawTextRow(g, (byte) 0, 0, dialogLines[i], GameCanvas.centerX, dlg_y, (byte) 1);
					dlg_y += GameData.getLineWidth((byte) 0) + 1;
				}
				GameData.drawTextLayer(g, (byte) 0, 23, GameCanvas.screenWidth, GameCanvas.screenHeight - GameData.getLineWidth((byte) 0), (byte) 2);
				GameData.drawTextLayer(g, (byte) 0, 24, 0, GameCanvas.screenHeight - GameData.getLineWidth((byte) 0), (byte) 0);
			}
		}
		else
		{
			if (highscoreRank == -1)
				GameData.drawTextLayer(g, (byte) 0, 67, 0, GameCanvas.screenHeight - GameData.getLineWidth((byte) 0), (byte) 0);
			GameData.drawTextLayer(g, (byte) 0, 53, GameCanvas.screenWidth, GameCanvas.screenHeight - GameData.getLineWidth((byte) 0), (byte) 2);
			GameData.drawTextLayer(g, (byte) 0, 5, GameCanvas.centerX, 15, (byte) 1);
			for (int i = 0; i < 5; i++)
			{
				g.setColor(16225309);
				g.drawRect(7, 35 + 30 * i, GameCanvas.screenWidth - 15, 30);
				GameData.drawTextRow(g, (byte) 0, 0, GameData.decodeBytes((byte) 0, ("" + (i + 1)).getBytes()), 15, 35 + 30 * i + 15 - (GameData.getLineWidth((byte) 0) >> 1), (byte) 0);
				if (highscoreRank == i)
				{
					// the new entry blinks
					if (tickCount % 10 - 4 > 0)
					{
						GameData.drawTextRow(g, (byte) 0, 0, GameData.decodeBytes((byte) 0, new byte[]
						{
							highscoreNames[i][0], highscoreNames[i][1], highscoreNames[i][2]
						}), 30, 35 + 30 * i + 15 - (GameData.getLineWidth((byte) 0) >> 1), (byte) 0);
						GameData.drawTextRow(g, (byte) 0, 0, GameData.decodeBytes((byte) 0, ("" + highscoreScores[i]).getBytes()), GameCanvas.screenWidth - 20, 35 + 30 * i - 7 + 15 - (GameData.getLineWidth((byte) 0) >> 1), (byte) 2);
						GameData.drawTextRow(g, (byte) 0, 0, GameData.decodeBytes((byte) 0, ("" + highscoreTimes[i] / 60 + ":" + ((highscoreTimes[i] % 60 < 10) ? "0" : "") + highscoreTimes[i] % 60).getBytes()), GameCanvas.screenWidth - 20, 35 + 30 * i + 7 + 15 - (GameData.getLineWidth((byte) 0) >> 1), (byte) 2);
					}
				}
				else
				{
					GameData.drawTextRow(g, (byte) 0, 0, GameData.decodeBytes((byte) 0, new byte[]
					{
						highscoreNames[i][0], highscoreNames[i][1], highscoreNames[i][2]
					}), 30, 35 + 30 * i + 15 - (GameData.getLineWidth((byte) 0) >> 1), (byte) 0);
					GameData.drawTextRow(g, (byte) 0, 0, GameData.decodeBytes((byte) 0, ("" + highscoreScores[i]).getBytes()), GameCanvas.screenWidth - 20, 35 + 30 * i - 7 + 15 - (GameData.getLineWidth((byte) 0) >> 1), (byte) 2);
					GameData.drawTextRow(g, (byte) 0, 0, GameData.decodeBytes((byte) 0, ("" + highscoreTimes[i] / 60 + ":" + ((highscoreTimes[i] % 60 < 10) ? "0" : "") + highscoreTimes[i] % 60).getBytes()), GameCanvas.screenWidth - 20, 35 + 30 * i + 7 + 15 - (GameData.getLineWidth((byte) 0) >> 1), (byte) 2);
				}
			}
		}
	}

	/**
	 * First byte is the unsigned frame count, followed by four bytes per frame.
	 */
	private static final void loadFrameTable(int index, byte[] data)
	{
		int i;
		int pos = 0;
		try
		{
			byte size = data[pos++];
			frameTables[index] = new byte[(size & 0xFF)][4];
			for (i = 0; i < frameTables[index].length; ++i)
				for (int j = 0; j < 4; ++j)
					frameTables[index][i][j] = data[(pos++)];
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Decodes each five-byte map object: tile column and row, a packed pixel offset (high nibble
	 * x, low nibble y), a packed type and sheet, and a frame. Type 1 draws a sprite frame skipped
	 * outside the view; type 2 an animation kept within a quarter-screen margin. Column 3 with
	 * offset byte 0x52 gives x 48 + 5 = 53 and a y offset of 2.
	 */
	private final void drawObjects(Graphics g)
	{
		try
		{
			if (mapObjects != null)
				for (int i = 0; i < mapObjects.length; i++)
				{
					int ox = ((mapObjects[i][0] & 0xFF) << 4) + ((mapObjects[i][2] & 240) >> 4);
					int oy = ((mapObjects[i][1] & 0xFF) << 4) + (mapObjects[i][2] & 0xF);
					int type = (mapObjects[i][3] & 240) >> 4;
					int appearance = mapObjects[i][3] & 0xF;
					int frame = mapObjects[i][4];
					if (type == 1)
					{
						int w = frameTables[appearance][frame][2] & 0xFF;
						int h = frameTables[appearance][frame][3] & 0xFF;
						if (ox + w < cameraX || ox > cameraX + GameCanvas.screenWidth || oy + h < cameraY || oy > cameraY + GameCanvas.screenHeight)
							continue;
						drawSprite(g, appearance, frame, ox - cameraX, oy - cameraY, Graphics.TOP | Graphics.LEFT);
					}
					else if (type == 2)
					{
						int w = GameCanvas.screenWidth >> 2;
						int h = GameCanvas.screenHeight >> 2;
						if (ox + w < cameraX || ox - w > cameraX + GameCanvas.screenWidth || oy + h < cameraY || oy - h > cameraY + GameCanvas.screenHeight)
							continue;
						int x = ox - cameraX;
						int y = oy - cameraY;
						world.drawAnimation(g, appearance, frame, x, y);
					}
				}

		}
		catch (Exception e)
		{

		}

	}

	private void drawSprite(Graphics g, int sheet, int frame, int x, int y, int anchor)
	{
		drawSpriteFrame(g, -1, -1, sheet, frame, x, y, anchor, false);
	}

	/**
	 * Draws one frame by clipping to its width and height at the anchored spot and shifting the
	 * whole sheet by the frame offset. Anchor bits follow Graphics: RIGHT and BOTTOM move the clip
	 * by the full size, HCENTER and VCENTER by half; with useBase a GameCanvas frame's offsets are
	 * added and its image drawn instead.
	 */
	private static void drawSpriteFrame(Graphics g, int baseSheet, int baseFrame, int sheet, int frame, int x, int y,
			int anchor, boolean useBase)
	{
		int baseOffsetX = 0;
		int baseOffsetY = 0;
		if (useBase)
		{
			baseOffsetX = GameCanvas.frameTable[baseSheet][baseFrame][0] & 0xFF;
			baseOffsetY = GameCanvas.frameTable[baseSheet][baseFrame][1] & 0xFF;
		}
		int offsetX = frameTables[sheet][frame][0] & 0xFF;
		int offsetY = frameTables[sheet][frame][1] & 0xFF;
		int w = frameTables[sheet][frame][2] & 0xFF;
		int h = frameTables[sheet][frame][3] & 0xFF;
		if (useBase)
		{
			offsetX += baseOffsetX;
			offsetY += baseOffsetY;
		}
		int anchorX = 0;
		int anchorY = 0;
		if ((anchor & 8) == 8)
			anchorX = w;
		if ((anchor & 32) == 32)
			anchorY = h;
		if ((anchor & 1) == 1)
			anchorX = w >> 1;
		if ((anchor & 2) == 2)
			anchorY = h >> 1;
		GameCanvas.setClipRect(g, x - anchorX, y - anchorY, w, h);
		if (useBase)
			g.drawImage(GameCanvas.frameImages[baseSheet], x - anchorX - offsetX, y - anchorY - offsetY, Graphics.TOP | Graphics.LEFT);
		else
			g.drawImage(frameSheets[sheet], x - anchorX - offsetX, y - anchorY - offsetY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Past the last item the selection wraps to 0 and scrolling resets.
	 */
	private static void nextSelection()
	{
		++selectedIndex;
		if (selectedIndex > menuItems.length - 1)
		{
			menuScroll = 0;
			selectedIndex = 0;
		}
	}

	/**
	 * Before the first item it wraps to the last and scrolls it into view; four items with two
	 * visible gives menuScroll -2.
	 */
	private static void previousSelection()
	{
		--selectedIndex;
		if (selectedIndex < 0)
		{
			if (visibleItems > menuItems.length)
				menuScroll = 0;
			else
				menuScroll = (byte) (visibleItems - menuItems.length);
			selectedIndex = (byte) (menuItems.length - 1);
		}
	}

	/**
	 * Fade-in: each frame draws the level and covers it with the first fadeSteps + 1 spiral cells,
	 * six fewer each frame, so the view opens from the centre out; play starts once fadeSteps
	 * drops below -6. Without fade, six more cells are added per frame, then a 20-frame end
	 * animation and the score screen follow.
	 */
	private final void drawTransition(Graphics g)
	{
		if (fadeActive)
		{
			// With 60 counted cells, 55 are covered in the first frame and 49 in the next, and
			// play starts when the count reaches -12.
			fadeSteps -= 6;
			if (fadeSteps < -6)
			{
				setState(5, 12);
				return;
			}
			drawGame(g);
			GameCanvas.resetClip(g);
			for (int j = 0; j < fadeSteps + 1; j++)
			{
				if (posX > maxX)
				{
					stepY = (byte) cellH;
					stepX = 0;
					posX = maxX;
					minX += cellW;
				}
				else if (posX < minX)
				{
					stepY = (byte) -cellH;
					stepX = 0;
					posX = minX;
					maxX -= cellW;
				}
				else if (posY > maxY)
				{
					stepY = 0;
					stepX = (byte) -cellW;
					posY = maxY;
					minY += cellH;
				}
				else if (posY < minY)
				{
					stepY = 0;
					stepX = (byte) cellW;
					posY = minY;
					maxY -= cellH;
				}

				g.setColor(0);
				g.fillRect(posX, posY, cellW, cellH);
				posX += stepX;
				posY += stepY;
			}
			posX = 0;
			posY = 0;
			stepX = cellW;
			stepY = 0;
			maxX = GameCanvas.screenWidth - cellW;
			maxY = GameCanvas.screenHeight - cellH;
			minX = -cellW;
			minY = 0;
		}
		else if (countdown > -1)
		{
			g.setColor(0);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			if (countdown > 0)
			{
				// endedByPursuer picks which end animation plays.
				if (endedByPursuer)
					world.drawAnimation(g, 0, 2, GameCanvas.centerX, GameCanvas.centerY);
				else
					world.drawAnimation(g, 0, 1, GameCanvas.centerX, GameCanvas.centerY);
				GameCanvas.resetClip(g);
				countdown--;
			}
			else
			{
				setState(6, 57);
				return;
			}
		}
		else
		{
			// The spiral position persists between frames here, so each frame continues it; the
			// countdown starts once maxX falls below minX.
			for (int i = 0; i < 6; i++)
			{
				if (maxX < minX)
					countdown = 20;
				if (posX > maxX)
				{
					stepY = (byte) cellH;
					stepX = 0;
					posX = maxX;
					minX += cellW;
				}
				else if (posX < minX)
				{
					stepY = (byte) -cellH;
					stepX = 0;
					posX = minX;
					maxX -= cellW;
				}
				else if (posY > maxY)
				{
					stepY = 0;
					stepX = (byte) -cellW;
					posY = maxY;
					minY += cellH;
				}
				else if (posY < minY)
				{
					stepY = 0;
					stepX = (byte) cellW;
					posY = minY;
					maxY -= cellH;
				}

				g.setColor(0);
				g.fillRect(posX, posY, cellW, cellH);
				posX += stepX;
				posY += stepY;
			}

		}
	}

	/**
	 * Shows the final score; with a new highscore a blinking heading and three name slots 15 px
	 * apart, the one at nameCursor showing currentChar and blinking.
	 */
	private static void drawScoreScreen(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		int score = GameWorld.score;
		GameData.drawTextLayer(g, (byte) 0, 10, GameCanvas.centerX, GameCanvas.centerY - 20, (byte) 1);
		GameData.drawTextRow(g, (byte) 0, 0, GameData.decodeBytes((byte) 0, ("" + score).getBytes()), GameCanvas.centerX, GameCanvas.centerY, (byte) 1);

		if (newHighscore)
		{
			if (tickCount % 10 - 4 > 0)
			{
				GameData.drawTextLayer(g, (byte) 0, 11, GameCanvas.centerX, 10, (byte) 1);
			}
			for (byte i = -1; i < 2; i++)
				if (i + 1 == nameCursor)
				{
					if (tickCount % 10 - 4 > 0)
						GameData.drawTextRow(g, (byte) 0, 0, GameData.decodeBytes((byte) 0, new byte[]
						{ currentChar }), GameCanvas.centerX + 15 * i, GameCanvas.screenHeight - 40, (byte) 1);
				}
				else
					GameData.drawTextRow(g, (byte) 0, 0, GameData.decodeBytes((byte) 0, new byte[]
					{ nameChars[i + 1] }), GameCanvas.centerX + 15 * i, GameCanvas.screenHeight - 40, (byte) 1);
		}
	}

	/**
	 * Before the check it shows the typed digits in a box; afterwards five 32-px rows, each
	 * showing the extra's name and sprite once unlocked.
	 */
	private final void drawUnlockScreen(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameData.drawTextLayer(g, (byte) 0, 53, GameCanvas.screenWidth, GameCanvas.screenHeight - GameData
				.getLineWidth((byte) 0), (byte) 2);
		if (!codeEntered)
		{
			GameData.drawTextLayer(g, (byte) 0, 26, 0, GameCanvas.screenHeight - GameData.getLineWidth((byte)
					0), (byte) 0);
			GameData.drawTextLayer(g, (byte) 0, 4, GameCanvas.centerX, GameCanvas.centerY - 40, (byte) 1);
			g.setColor(16225309);
			g.drawRect(40, GameCanvas.centerY - 10, GameCanvas.screenWidth - 80, 20);
			byte[] buff = new byte[codeLength];
			for (int i = 0; i < codeLength; i++)
				buff[i] = codeDigits[i];
			GameData.drawTextRow(g, (byte) 0, 0, GameData.decodeBytes((byte) 0, buff),
					GameCanvas.centerX, GameCanvas.centerY - 5, (byte) 1);
		}
		else
		{
			GameData.drawTextLayer(g, (byte) 0, 36, GameCanvas.centerX, 15, (byte) 1);
			for (int i = 0; i < 5; i++)
			{
				g.setColor(16225309);
				g.drawRect(7, 35 + 32 * i, GameCanvas.screenWidth - 15, 32);
				GameData.drawTextRow(g, (byte) 0, 0, GameData.decodeBytes((byte) 0, ("" + (i + 1))
						.getBytes()), 15, 35 + 32 * i + 16 - (GameData.getLineWidth((byte) 0) >> 1), (byte) 0);
				if (extrasUnlocked[i] == 0)
					GameData.drawTextLayer(g, (byte) 0, 42, 31, 35 + 32 * i + 16 -
							(GameData.getLineWidth((byte) 0) >> 1), (byte) 0);
				else
				{
					drawSprite(g, 4, 4 + i, GameCanvas.screenWidth - 15, 35 + 32 * i + 16 -
							(GameData.getLineWidth((byte) 0) >> 1) - (5 - i), Graphics.TOP | Graphics.RIGHT);
					GameData.drawTextLayer(g, (byte) 0, extraNames[i], 31, 35 + 32 *
							i + 16 - (GameData.getLineWidth((byte) 0) >> 1), (byte) 0);
				}
			}
		}
	}

	/**
	 * Grid mode shows the 9-column character grid with the delete cell below its last column and
	 * the cursor cell boxed; both modes show typedText shifted left by its overflow so its end
	 * stays inside the field.
	 */
	private static void drawReferScreen(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		if (!inputLocked)
			GameData.drawTextLayer(g, (byte) 0, 26, 0, GameCanvas.screenHeight - GameData.getLineWidth((byte)
					0), (byte) 0);
		if (showingResult)
		{
			int dlg_y = GameCanvas.centerY - 10;
			for (int j = 0; j < dialogLines.length; j++)
			{
				GameData.drawTextRow(g, (byte) 0, 0, dialogLines[j], GameCanvas.centerX, dlg_y, (byte) 1);
				dlg_y += GameData.getLineWidth((byte) 0) + 1;
			}
			return;
		}
		GameData.drawTextLayer(g, (byte) 0, 53, GameCanvas.screenWidth, GameCanvas.screenHeight - GameData.getLineWidth
				((byte) 0), (byte) 2);
		if (alphaMode && alphaActive)
		{
			GameData.drawTextLayer(g, (byte) 0, 51, GameCanvas.centerX, GameCanvas.centerY - 40, (byte) 1);
			g.setColor(16225309);
			g.drawRect(38, GameCanvas.centerY - 10, GameCanvas.screenWidth - 80 + 4, 20);
			byte cols = 0;
			byte rows = 0;
			byte[] c = new byte[1];
			// 36 letters and digits in rows of nine, then the delete key
			for (int i = 0; i < 37; i++)
			{
				int x;
				int dlg_y;
				if (i != 36)
				{
					x = alphaX + 11 * cols;
					dlg_y = alphaY + 11 * rows;
				}
				else
				{
					x = alphaX + 88;
					dlg_y = alphaY + 44;
				}
				if (i == alphaCursor)
				{
					g.setColor(16225309);
					g.drawRect(x + 1, dlg_y + 4, 10, 10);
				}
				if (i != 36)
				{
					c[0] = (byte) ((i < 26 ? 65 : 22) + i);
					GameData.drawTextRow(g, (byte) 0, 0, GameData.decodeBytes((byte) 0, c),
							x + 6, dlg_y + 3, (byte) 1);
				}
				else
					GameData.drawTextRow(g, (byte) 0, 0, GameData.decodeBytes((byte) 0, "<"
							.getBytes()), x + 6, dlg_y + 3, (byte) 1);
				cols = cols < 8 ? (byte) (cols + 1) : 0;
				if (cols == 0)
					rows += 1;
			}
			if (typedText.length() > 0)
			{
				byte[] buff = GameData.decodeBytes((byte) 0, typedText.toString().getBytes());
				// Text wider than screenWidth - 80 starts left of x 40 by the excess; 110 px of
				// text in a 96-px field starts 14 px further left.
				int dx = GameData.measureText(buff, (byte) 0) - (GameCanvas.screenWidth - 80);
				if (dx < 0)
				{
					dx = 0;
				}
				GameData.drawGlyphs(g, (byte) 0, buff, 40 - dx, GameCanvas.centerY -
						(GameData.getLineWidth((byte) 0) >> 1), 0, 40, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
			}
		}
		else
		{
			if (alphaMode)
				GameData.drawTextLayer(g, (byte) 0, 52, GameCanvas.centerX, GameCanvas.centerY - 40, (byte) 1);
			else
				GameData.drawTextLayer(g, (byte) 0, 56, GameCanvas.centerX, GameCanvas.centerY - 40, (byte) 1);
			g.setColor(16225309);
			g.drawRect(38, GameCanvas.centerY - 10, GameCanvas.screenWidth - 80 + 4, 20);
			if (typedText.length() > 0)
			{
				byte[] buff = GameData.decodeBytes((byte) 0, typedText.toString().getBytes());
				int w = GameData.measureText(buff, (byte) 0);
				int dx = w - (GameCanvas.screenWidth - 80);
				if (dx < 0)
				{
					dx = 0;
				}
				GameData.drawGlyphs(g, (byte) 0, buff, 40 - dx, GameCanvas.centerY -
						(GameData.getLineWidth((byte) 0) >> 1), 0, 40, 0, GameCanvas.screenWidth,
						GameCanvas.screenHeight);
			}
		}
	}

	/**
	 * Posts the highlighted entry to serverUrl in a 16-byte body and reads the reply: a first byte
	 * of 0 means success and is followed by two 4-byte values for rank and total. submitResult
	 * becomes 64 on success, 63 for another status, 65 with no reply and -1 if anything throws.
	 */
	private static void submitScore()
	{
		int r = -1;
		int uid = clientId;
		byte[] buff = new byte[16];
		byte[] reply = null;
		int k = 0;
		try
		{
			// client id, name length, name, score and time, little-endian
			buff[(k++)] = ((byte) ((uid & 0x000000FF) >> 0));
			buff[(k++)] = ((byte) ((uid & 0x0000FF00) >> 8));
			buff[(k++)] = ((byte) ((uid & 0x00FF0000) >> 16));
			buff[(k++)] = ((byte) ((uid & 0xFF000000) >> 24));
			buff[(k++)] = 3;
			for (byte i = 0; i < 3; i++)
				buff[(k++)] = highscoreNames[highscoreRank][i];
			buff[(k++)] = ((byte) ((highscoreScores[highscoreRank] & 0x000000FF) >> 0));
			buff[(k++)] = ((byte) ((highscoreScores[highscoreRank] & 0x0000FF00) >> 8));
			buff[(k++)] = ((byte) ((highscoreScores[highscoreRank] & 0x00FF0000) >> 16));
			buff[(k++)] = ((byte) ((highscoreScores[highscoreRank] & 0xFF000000) >> 24));
			buff[(k++)] = ((byte) ((highscoreTimes[highscoreRank] & 0x000000FF) >> 0));
			buff[(k++)] = ((byte) ((highscoreTimes[highscoreRank] & 0x0000FF00) >> 8));
			buff[(k++)] = ((byte) ((highscoreTimes[highscoreRank] & 0x00FF0000) >> 16));
			buff[k] = ((byte) ((highscoreTimes[highscoreRank] & 0xFF000000) >> 24));
			if ((reply = GameData.httpPost(serverUrl, buff)) != null)
			{
				k = 0;
				byte c = reply[(k++)];
				if (c == 0)
				{
					r = 64;
					byte[] size = new byte[4];
					for (byte i = 0; i < 4; i++)
						size[i] = reply[(k++)];
					rankPosition = GameData.bytesToInts(size)[0];
					for (byte i = 0; i < 4; i++)
						size[i] = reply[(k++)];
					rankTotal = GameData.bytesToInts(size)[0];
				}
				else
					r = 63;
			}
			else
				r = 65;
		}
		catch (Exception ex)
		{
		}

		submitResult = (byte) r;
	}

	/**
	 * Default table: five fixed names, scores falling by 150 from 1000 and times falling by 4 from
	 * 24.
	 */
	private static void initHighscores()
	{
		highscoreNames[0][0] = 68;
		highscoreNames[0][1] = 65;
		highscoreNames[0][2] = 71;
		highscoreNames[1][0] = 77;
		highscoreNames[1][1] = 83;
		highscoreNames[1][2] = 83;
		highscoreNames[2][0] = 79;
		highscoreNames[2][1] = 68;
		highscoreNames[2][2] = 68;
		highscoreNames[3][0] = 80;
		highscoreNames[3][1] = 73;
		highscoreNames[3][2] = 88;
		highscoreNames[4][0] = 65;
		highscoreNames[4][1] = 80;
		highscoreNames[4][2] = 76;
		for (byte i = 0; i < 5; ++i)
		{
			highscoreScores[i] = 1000 - i * 150;
			highscoreTimes[i] = 24 - i * 4;
		}
	}
}
