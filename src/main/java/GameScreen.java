/*
 * Runs a 128x128 full-screen game canvas: a thread renders and flushes one frame per loop, and a
 * state field decides what each frame does. The states are splash, staged loading, menus, loading
 * a level, playing, level completed and a full-screen minimap. Key and command input is routed by
 * the same state, and most input only changes static fields that the next render reads. Level
 * progress, best times and names live in parallel arrays indexed by level. saveSettings writes
 * these arrays to a record and loadSettings reads them back in the same order. gameTime only
 * advances while not paused and drives the splash timing, the try message and level timing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements CommandListener,
		Runnable, PlayerListener {

	/**
	 * songs, songTypes, loops and sizes are parallel arrays by index; index 0 is the background
	 * music gated by musicOn, every other index is gated by soundOn in playSong.
	 */
	public static String[] songs = { "/bg.mid", "/start.mid", "/die.mid",
			"/cpl.mid", "/pick.mid", "/pick.mid" };

	public static String[] songTypes = { "audio/midi", "audio/midi", "audio/midi",
			"audio/midi", "audio/midi", "audio/midi" };

	/**
	 * Index 0 repeats 100 times, the rest play once.
	 */
	public static int loops[] = { 100, 1, 1, 1, 1, 1 };

	static public Player player;

	public static byte[][] data;

	/**
	 * loadMedia allocates exactly this many bytes per song, so a longer resource is cut off and a
	 * shorter one leaves trailing zero bytes.
	 */
	public static int[] sizes = { 7226, 610, 332, 1091, 284, 284 }; // MIDI file sizes

	/**
	 * -1 means no song is playing; set by playSong only after start succeeds.
	 */
	public static int curPlay = -1;

	/**
	 * Any failure, such as a missing resource making stream null, is swallowed, leaving later
	 * entries of data unset; playSong then fails inside its own catch.
	 */
	public static final void loadMedia() throws Exception {
		try {
			data = new byte[songs.length][];
			for (int i = 0; i < songs.length; i++) {
				InputStream stream = "L".getClass().getResourceAsStream(songs[i]);
				// Each resource is read into a buffer of the fixed size listed in sizes, until it
				// is full or the stream ends.
				data[i] = new byte[sizes[i]];
				int n = 0, r;
				// The loop also stops when read returns 0 or -1.
				while (n < sizes[i] && (r = stream.read(data[i], n, sizes[i] - n)) > 0)
					n += r;
				stream.close();
			}
			player = null;
			curPlay = -1;
		} catch (Exception e) {
		}
	}

	/**
	 * Each call creates a fresh Player from the in-memory bytes, so the same song can be replayed
	 * without touching the resources again.
	 */
	public static final void playSong(int id) {
		try {
			if (id == 0 && !musicOn)
				return;
			else if (id != 0 && !soundOn)
				return;
			// Stopping first keeps a single player alive in the shared static field.
			stopSong();
			player = Manager.createPlayer(new ByteArrayInputStream(data[id]),
					songTypes[id]);
			player.realize();
			player.prefetch();
			// The loop count is set before start, since MMAPI does not allow changing it on a
			// started player.
			player.setLoopCount(loops[id]);
			// playerUpdate on this screen is empty, so player events are received but ignored.
			player.addPlayerListener(Game.screen);
			player.start();
			curPlay = id;
		} catch (Exception e) {
		}
	}

	/**
	 * stop and deallocate are in separate try blocks so a failing stop still lets deallocate run;
	 * player and curPlay are cleared either way.
	 */
	public static final void stopSong() {
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
			try {
				player.deallocate();
				player = null;
			} catch (Exception e) {
			}
		}
		curPlay = -1;
		player = null;
	}

	/**
	 * Music only restarts in menu states 4 and 5; in any other state this call just silences the
	 * current song, as when state 3 is set before it.
	 */
	public static final void restartSong() {
		stopSong();
		if (musicOn)
			if (state == 4 || state == 5)
				playSong(0);
	}

	/**
	 * Milliseconds accumulated by run only while pause is false.
	 */
	public static long gameTime;

	public static long timeNow;

	public static long lastTime;

	public static boolean pause;

	/**
	 * Set by the key handler in state 7 and consumed once by the next minimap render, which clears
	 * it.
	 */
	public static boolean pausePeek = false;

	public static int peekedKey;

	/**
	 * render draws the first non-null of aFinalProgressBar, aProgressBar and progressBar.
	 */
	public static int[] progressBar;
	
	public static int[] aProgressBar;
	
	public static int[] aFinalProgressBar;

	/**
	 * Stage index for advanceLoading; render increments it when a stage throws, so a failing stage
	 * is skipped.
	 */
	public static int loadStage;

	/**
	 * run keeps looping only while this field refers to the thread running it, so assigning
	 * another thread ends the old loop.
	 */
	public Thread runThread;

	// Game stuff
	public static Hero hero; // main character

	public static Menu[] mainMenu; // menu data

	public static int currentMenuIndex; // id of active menu from mainMenu

	public static String[] levelNames; // level names

	/**
	 * refreshLevelNames turns -2 into 0 and back depending on position, so -2 is recomputed rather
	 * than stored for good.
	 */
	public static int[] levelStates; // level playing states: -3 - loading error, -2 - N/A, -1 - completed, else try counts

	public static int[] levelsCompletionCount; // tries counted for the best result

	public static String[] bestNames; // best player names for levels

	public static int[] bestTimes; // best times for levels

	public static int lastCompletedTime; // last completed level's time

	public static String textYourName = "Your name";

	public static String textNA = "N/A";

	public static String textTries = "Tries";

	public static String textBest = "Best"; // top-ranking

	public static String textNotAvailable = "Not Available";

	public static String textStartLevel = "Start Level";

	public static Level level;

	public static int selectedLevel; // id of current level

	/**
	 * level.load is told whether the selected level differs from this one.
	 */
	public static int lastLevel = -1; // id of last level played

	// View port info
	public static int viewX;

	public static int viewY;

	public static int viewW;

	public static int viewH;

	public static String attemptMessage; // "Try" message text content

	/**
	 * The message is drawn while gameTime is before this value, i.e. for 1000 ms after the level
	 * starts.
	 */
	public static long attemptMessageShowTime; // time until the "Try" message is shown

	public static long timeLevelStart; // level start timestamp

	public static Bitmap splashImage;

	public static Bitmap background;

	public static Bitmap messageFont;

	/**
	 * Characters available in messageFont for Game.drawText; "TRY NO" plus digits uses only these.
	 */
	public static String fontChars = "0123456789/abcdefghijklmnopqrstuvTRYNO";

	public static String lastPlayerName = ""; // last player's name entered

	public static byte splashIndex;

	public static long splashTime;

	public static boolean soundOn;

	public static boolean musicOn;

	/**
	 * The minimap's height comes from cycleMapZoom; the main view takes the rows above it.
	 */
	public static int clipX, clipY, clipW, clipH; // minimap

	public static int clipViewX, clipViewY; // minimap scroll offsets

	public static int[] zooms;

	public static int zoomIndex;

	public static int clipScreenX, clipScreenY; // main view scroll offsets

	/**
	 * 0 loading, 1 splash, 2 playing, 3 load level, 4 menu, 5 return to levels on the next key, 6
	 * level completed, 7 full-screen minimap.
	 */
	public static int state; // game state

	/**
	 * Starts in the splash state.
	 */
	public GameScreen() throws Exception {
		super(false);
		setFullScreenMode(true);
		viewW = 128;

		clipX = 0;
		clipW = viewW;
		zooms = new int[] { 0, 32, 64 };
		zoomIndex = 0;
		// zoomIndex is 0 and the call advances it to 1, so play starts with a 32-row minimap:
		// clipH 32, viewH 96, then clipH 31 and clipY 97. hero is still null, so no recentering
		// happens.
		cycleMapZoom(); // init minimap
		viewX = 0;
		viewY = 0;

		loadStage = 0;
		state = 1;
	}

	/**
	 * Each pass draws, flushes, then advances the clocks; sleep and yield give other threads time.
	 * Any exception ends the loop.
	 */
	public final void run() {
		Thread thread = Thread.currentThread();
		try {
			while (thread == runThread) {
				render(getGraphics());
				flushGraphics();
				timeNow = System.currentTimeMillis();
				if (!pause)
					gameTime += timeNow - lastTime;
				lastTime = timeNow;
				try {
					Thread.sleep(1L);
					Thread.yield();
				} catch (InterruptedException e) {
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Resetting lastTime on unpause makes the first frame afterwards count only from this moment.
	 */
	public static final void setPause(boolean lock) {
		pause = lock;
		if (lock)
			return;
		lastTime = System.currentTimeMillis();
	}

	/**
	 * Presses and releases share one handler through the isPressed flag.
	 */
	public final void keyPressed(int i) {
		keyPressed(i, true);
	}

	public final void keyReleased(int i) {
		keyPressed(i, false);
	}

	/**
	 * Interprets a key according to state; all exceptions are swallowed, so a key arriving before
	 * menus or the hero exist is dropped.
	 */
	public final void keyPressed(int i, boolean isPressed) {
		try {
			switch (state) {
			case 1:
				// Releasing a key sets splashTime 1001 ms behind gameTime, so the next splash
				// frame passes its more-than-1000 ms check at once.
				if (!isPressed)
					splashTime = gameTime - 1000L - 1L;
				break;
			case 2:
				// Codes 1-4 move along one axis and 10-13 diagonally; both press and release are
				// passed on.
				switch (Game.toGameKey(i)) {
				case 1:// up
					hero.setDirection((byte) 0, (byte) -1, isPressed);
					break;
				case 2:// down
					hero.setDirection((byte) 0, (byte) 1, isPressed);
					break;
				case 3:// left
					hero.setDirection((byte) -1, (byte) 0, isPressed);
					break;
				case 4:// right
					hero.setDirection((byte) 1, (byte) 0, isPressed);
					break;
				case 10:
					hero.setDirection((byte) -1, (byte) -1, isPressed);
					break;
				case 11:
					hero.setDirection((byte) 1, (byte) -1, isPressed);
					break;
				case 12:
					hero.setDirection((byte) -1, (byte) 1, isPressed);
					break;
				case 13:
					hero.setDirection((byte) 1, (byte) 1, isPressed);
					break;
				case 14:
					if (isPressed)
						hero.trigger(true);
					break;
				case 15:
					if (isPressed)
						hero.trigger(false);
					break;
				// Pausing freezes gameTime and opens pause menu 6, which render draws over the
				// still visible game.
				case 17:// pause
					if (!isPressed)
						break;
					state = 4;
					setPause(true);
					currentMenuIndex = 6;
					mainMenu[6].selected = 0;
					break;
				// A minimap smaller than the screen is centered; e.g. miniWidth 100 gives clipX
				// (128 - 100) >> 1 = 14.
				case 35: // minimap
					if (!isPressed)
						break;
					state = 7;
					clipX = level.miniWidth >= 128 ? 0
							: ((128 - level.miniWidth) >> 1);
					clipY = level.miniHeight >= 128 ? 0
							: ((128 - level.miniHeight) >> 1);
					clipW = 128;
					clipH = 128;
					level.centerOn(FixedPoint.toInt(hero.posX),
							FixedPoint.toInt(hero.posY));
					break;
				case 36:
					if (!isPressed)
						break;
					cycleMapZoom();
					break;
				default:
					break;
				}
				break;
			// Any key event, press or release, returns to the levels menu with the last played
			// level highlighted.
			case 5:
				currentMenuIndex = 1;
				mainMenu[currentMenuIndex].selected = selectedLevel;
				state = 4; // menu state
				break;
			case 4: // MENU STATE
				if (!isPressed)
					break;
				// Keys are ignored until the active menu reports ready.
				if (!mainMenu[currentMenuIndex].ready)
					break;
				int key = Game.toMenuKey(i);
				if (key == 20) // ok key
				{
					switch (currentMenuIndex) {
					case 0: // main menu
						if (mainMenu[currentMenuIndex].selected == (mainMenu[currentMenuIndex].items.length - 1))
							Game.exit(); // exit
						else
							currentMenuIndex = mainMenu[currentMenuIndex].selected + 1;
						break;
					case 1:
						selectedLevel = mainMenu[currentMenuIndex].selected;
						// The last levels-menu entry is not a level; it opens the reset
						// confirmation, titled with that entry's text.
						if (selectedLevel == (mainMenu[currentMenuIndex].items.length - 1)) {
							currentMenuIndex = 7;
							mainMenu[currentMenuIndex].caption = mainMenu[1].items[mainMenu[1].items.length - 1];
							break;
						}
						// Levels marked -2 cannot start, but a -3 loading error may be retried.
						if (levelStates[selectedLevel] == -2)
							break;
						state = 3; // load level
						// state is already 3, so this only stops the music.
						restartSong();
						break;
					case 2: // Settings - Audio
						// Toggles only the checkbox; musicOn and soundOn take it when the menu is
						// left with cancel.
						mainMenu[currentMenuIndex].checked[mainMenu[currentMenuIndex].selected] = !mainMenu[currentMenuIndex].checked[mainMenu[currentMenuIndex].selected];
						break;
					case 6: // pause menu
						switch (mainMenu[currentMenuIndex].selected) {
						case 2: // exit
							Game.exit(); // destroy app
							break;
						case 1: // back to levels
							// State 5 waits for one more key before showing the levels menu;
							// saving here keeps the incremented try count.
							state = 5;
							saveSettings();
							restartSong();
							break;
						case 0: // resume
							setPause(false);
							state = 2; // back to game
							mainMenu[currentMenuIndex].selected = 0;
							break;
						}
						break;
					case 7: // Reset Scores - Confirmation
						// Item 0 confirms. Every level becomes -2 with best time 10000, and
						// refreshLevelNames then unlocks the first three.
						if (mainMenu[currentMenuIndex].selected == 0) {
							for (levelIndex = 0; levelIndex < levelStates.length; levelIndex++) {
								bestNames[levelIndex] = "";
								bestTimes[levelIndex] = 10000;
								levelStates[levelIndex] = -2;
							}

							refreshLevelNames();
							saveSettings();

							mainMenu[1].selected = 0;
							mainMenu[1].scroll = 0;
						}

						currentMenuIndex = 1;
						break;
					case 8: // Name Entry
						// The 5 key goes to the text entry instead of
						// confirming.
						if (Game.toKeyChar(i) == KEY_NUM5)
						{
							mainMenu[currentMenuIndex].handleKey(i);
							return;
						}

						// The edited name is the first item of the name-entry menu.
						String name = mainMenu[currentMenuIndex].items[mainMenu[currentMenuIndex].selected];

						// An empty name discards the result. On a first completion the try count
						// moves to levelsCompletionCount and the level is marked -1.
						if (name.length() > 0) {
							if (levelStates[selectedLevel] != -1) {
								levelsCompletionCount[selectedLevel] = levelStates[selectedLevel];
								levelStates[selectedLevel] = -1;
							}
							bestNames[selectedLevel] = lastPlayerName = name;
							bestTimes[selectedLevel] = lastCompletedTime;
							refreshLevelNames();
							saveSettings();
						}
						currentMenuIndex = 1;
						mainMenu[currentMenuIndex].selected = selectedLevel;
						restartSong();
						break;
					default:
						break;
					}
					break;
				} else if (key == 21) // cancel key
				{
					switch (currentMenuIndex) {
					case 0:
						break; // can't go anywhere from main menu
					case 6: // pause menu
						setPause(false);
						state = 2; // back to game
						mainMenu[currentMenuIndex].selected = 0;
						break;
					case 7: // reset scores - confirm
						currentMenuIndex = 1;
						break;
					case 8: // name entry
						// Cancel in name entry is passed to the menu as code -1003 rather than
						// leaving it.
						mainMenu[currentMenuIndex].handleKey(-1003);
						break;
					default:
						// Audio settings take effect and are saved only when the menu is left this
						// way.
						if (currentMenuIndex == 2) // Settings - Audio
						{
							musicOn = mainMenu[2].checked[0];
							soundOn = mainMenu[2].checked[1];
							restartSong();
							saveSettings();
						}
						// Returns to the main menu with the item that opened this menu selected,
						// the inverse of currentMenuIndex = selected + 1.
						int back = currentMenuIndex - 1;
						currentMenuIndex = 0; // main menu
						mainMenu[currentMenuIndex].selected = back;
						break;
					}
					break;
				}
				// Keys other than ok and cancel go to the menu's own handler.
				mainMenu[currentMenuIndex].handleKey(i);
				break;
			case 7:
				if (!isPressed)
					break;
				peekedKey = Game.toGameKey(i);
				pausePeek = true;
				break;
			default:
				break;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Cycles the minimap height through zooms and gives the main view the rest. For zoom 64: clipH
	 * 64, viewH 64, clipY 64, then clipH 63 and clipY 65, leaving row 64 for the white separator
	 * drawn at clipY - 1. Zoom 0 gives viewH 128 and no minimap.
	 */
	public static final void cycleMapZoom() {
		zoomIndex++;
		if (zoomIndex >= zooms.length)
			zoomIndex = 0;
		clipH = zooms[zoomIndex];
		viewH = 128 - clipH;
		clipY = viewH;
		if (clipH != 0) {
			clipH--;
			clipY++;
		}
		if (hero != null)
			level.centerOn(FixedPoint.toInt(hero.posX),
					FixedPoint.toInt(hero.posY));
	}

	/**
	 * Draws one frame for the current state and may also advance it. A failure while loading a
	 * level or during staged loading is handled in the catch below.
	 */
	public final void render(Graphics g) {
		try {
			switch (state) {
			case 0: // loading state
				// advanceLoading returns false on every call until all stages are done; the first
				// call only creates the progress bar.
				if (!advanceLoading()) {
					if (splashImage != null)
						splashImage.draw(g, 0, 0, 0);
					else {
						// Loading Screen Background color
						g.setColor(0x000000);
						g.fillRect(0, 0, 128, 128);
					}
					// Draw progress bar
					Game.drawProgress(g,
							(aFinalProgressBar != null) ? aFinalProgressBar : (aProgressBar != null) ? aProgressBar
									: progressBar);
				} else // loading complete
				{
					state = 4; // main menu
					restartSong();
				}

				// Each loading frame collects garbage and waits 20 ms.
				System.gc();
				Thread.sleep(20L);
				break;
			case 1:
				// Loads /sp0.img, /sp1.img and so on, one about every second. When the next one
				// cannot be opened, the exception switches to loading state 0 and the menu
				// background is read.
				if (gameTime - splashTime > 1000L) {
					try {
						DataInputStream dis = new DataInputStream(
								"L".getClass().getResourceAsStream(
										"/sp" + splashIndex + ".img"));
						// Bitmap.load is called repeatedly until it returns non-null.
						while ((splashImage = Bitmap.load((short) 0, dis)) == null)
							;
						dis.close();
						splashIndex++;
						splashTime = System.currentTimeMillis();
						g.setColor(0x000000);
						g.fillRect(0, 0, 128, 128);
						splashImage.draw(g, 0, (128 - splashImage.width) >> 1,
								(128 - splashImage.height) >> 1);
					} catch (Exception e) {
						state = 0;
					}
					if (state == 0) {
						try {
							DataInputStream dis = new DataInputStream(
									"L".getClass().getResourceAsStream(
											"/bg.img"));
							while ((background = Bitmap.load((short) 0, dis)) == null)
								;
							dis.close();
						} catch (Exception e) {
						}
					}
				}
				break;
			case 3: // load the level
				// The hero is reset before the level loads and is attached to it only afterwards.
				// If load throws, the catch marks the level and returns to the menu.
				hero.reset();
				level.load(selectedLevel, selectedLevel != lastLevel);
				hero.level = level;
				hero.start();

				lastLevel = selectedLevel;
				state = 2; // playing
				playSong(1);
				setPause(false);

				// Only levels not yet completed count tries; e.g. state 0 becomes 1 and shows "TRY
				// NO1". Completed levels (-1) show no message.
				if (levelStates[selectedLevel] >= 0) {
					levelStates[selectedLevel]++;
					attemptMessage = ("TRY NO" + levelStates[selectedLevel]);
					attemptMessageShowTime = gameTime + 1000L;
				}

				timeLevelStart = gameTime;

				progressBar = null;
				break;
			case 6: // level completed
				// Whole seconds by integer division; e.g. 83,500 ms gives 83.
				lastCompletedTime = (int) ((gameTime - timeLevelStart) / 1000L);
				// A completed level asks for a name only when the new time beats the best. An
				// uncompleted one always asks, prefilled with the last name entered.
				if (levelStates[selectedLevel] == -1) {
					if (bestTimes[selectedLevel] > lastCompletedTime) {
						currentMenuIndex = 8; // new best time
						mainMenu[currentMenuIndex].items[0] = bestNames[selectedLevel];
					} else {
						currentMenuIndex = 1; // level menu
						mainMenu[currentMenuIndex].selected = selectedLevel;
					}
				} else {
					currentMenuIndex = 8;
					mainMenu[currentMenuIndex].items[0] = lastPlayerName;
				}
				state = 4;
				break;
			case 4: // menu state
				g.setClip(0, 0, 128, 128);
				g.setColor(0x000000);
				g.fillRect(0, 0, 128, 128);

				// The pause menu skips the menu background so the game drawn by case 2 stays
				// visible behind it.
				if (currentMenuIndex != 6) {
					if (background != null)
						background.draw(g, 0, 0, 0);
					else if (splashImage != null)
						splashImage.draw(g, 0, 0, 0);
					else {
						g.setColor(0x000000);
						g.fillRect(0, 0, 128, 128); // menu background color
					}
					mainMenu[currentMenuIndex].draw(g);
				}

				if (currentMenuIndex == 1) {
					textX = 2;
					textY = 128 - Menu.statusHeight + 1;

					levelIndex = mainMenu[currentMenuIndex].selected;
					String levelInfo;
					switch (levelStates[levelIndex]) {
					case -1:
						levelInfo = (textBest + ": "
								+ Game.formatTime(bestTimes[levelIndex]) + ", " + bestNames[levelIndex] + " (" + levelsCompletionCount[levelIndex] + ")");
						break;
					case 0:
						levelInfo = textStartLevel;
						break;
					case -3:
						levelInfo = "Loading error";
						break;
					case -2:
						levelInfo = textNotAvailable;
						break;
					default:
						levelInfo = (textTries + ": " + levelStates[levelIndex]);
						break;
					}

					if (background == null) // draw background for player stats text
					{
						g.setClip(0, 0, 128, 128);
						g.setColor(mainMenu[currentMenuIndex].backColor);
						g.fillRect(0, textY - 2, 128, 128 - textY + 2);
					}

					g.setColor(mainMenu[currentMenuIndex].textColor);
					g.drawString(levelInfo, textX, textY, Graphics.TOP | Graphics.LEFT);
				}
				// Only the pause menu falls through into case 2, which draws the game and then the
				// menu on top.
				if (currentMenuIndex != 6)
					break;
			case 2: // playing, also drawn under the pause menu
				// The hero updates once per drawn frame, both while playing and under the pause
				// menu.
				hero.update();
				g.setColor(level.backgroundColor);
				g.fillRect(0, 0, 128, 128);
				if (background != null)
					background.draw(g, 0, 0, 0);

				if (viewH > 0) {
					int offsetX;
					// A level narrower than the view is centered; e.g. viewW 128 and width 100
					// give offset 14 + viewX.
					if (viewW < level.width)
						offsetX = viewX - clipScreenX;
					else
						offsetX = ((viewW - level.width) >> 1) + viewX;
					int offsetY;
					if (viewH < level.height)
						offsetY = viewY - clipScreenY;
					else
						offsetY = ((viewH - level.height) >> 1) + viewY;
					g.translate(offsetX, offsetY);
					g.setClip(clipScreenX, clipScreenY, viewW, viewH);

					// Entities are drawn first, then the level, the hero, and a second level pass
					// after the hero.
					for (int index = 0; index < Entity.count; index++)
						Entity.all[index].draw(g, false);
					level.draw(g, false, false);
					hero.draw(g, false);
					level.draw(g, false, true);
				}
				if (clipH > 0) {
					// The translation is reset to absolute before the minimap clip is set, since
					// translate is cumulative.
					g.translate(-g.getTranslateX(), -g.getTranslateY());

					g.setClip(clipX, clipY, clipW, clipH);
					int offsetX;
					if (clipW < level.miniWidth)
						offsetX = clipX - clipViewX;
					else
						offsetX = ((clipW - level.miniWidth) >> 1) + clipX;
					int offsetY;
					if (clipH < level.miniHeight)
						offsetY = clipY - clipViewY;
					else
						offsetY = ((clipH - level.miniHeight) >> 1) + clipY;
					g.translate(offsetX, offsetY);

					for (int index = 0; index < Entity.count; index++)
						Entity.all[index].draw(g, true);
					level.draw(g, true, false);
					hero.draw(g, true);
				}

				g.translate(-g.getTranslateX(), -g.getTranslateY());
				g.setClip(0, 0, 128, 128);

				if (clipH > 0) {
					g.setColor(16777215);
					g.fillRect(0, clipY - 1, clipW, 1);
				}
				// Uses the "TRY NO" text and expiry time set when the level loaded.
				if (attemptMessageShowTime > gameTime && attemptMessage != null) {
					g.setColor(16777215);
					Game.drawText(g, attemptMessage, viewX
							+ (viewW >> 1), viewH + viewY - 5,
							Graphics.HCENTER | Graphics.BOTTOM, messageFont, fontChars);
				}
				// In this case state 4 means the pause menu is open.
				if (state == 4)
					mainMenu[currentMenuIndex].draw(g); // pause menu over the game
				break;
			case 7: // minimap
				g.setClip(0, 0, 128, 128);
				g.setColor(level.backgroundColor);
				g.fillRect(0, 0, 128, 128);
				if (background != null)
					background.draw(g, 0, 0, 0);
				// The full-screen minimap uses the clip origin set by the minimap key and the
				// scroll offsets below.
				g.translate(clipX - clipViewX, clipY - clipViewY);

				for (int index = 0; index < Entity.count; index++) 
					Entity.all[index].draw(g, true);
				level.draw(g, true, false);
				hero.draw(g, true);

				// Direction keys scroll by 64 pixels, clamped to 0..miniWidth - clipW. The tile
				// scroll is snapped down; e.g. clipViewX 64 with miniTileW 10 gives scrollCol 6
				// and scrollX 60.
				if (pausePeek) {
					int moveX = 0, moveY = 0;
					switch (peekedKey) {
					case 1: // up
						moveY = -1;
						break;
					case 2: // down
						moveY = 1;
						break;
					case 3: // left
						moveX = -1;
						break;
					case 4: // right
						moveX = 1;
						break;
					case 10:
						moveX = -1;
						moveY = -1;
						break;
					case 11:
						moveX = 1;
						moveY = -1;
						break;
					case 12:
						moveX = -1;
						moveY = 1;
						break;
					case 13:
						moveX = 1;
						moveY = 1;
						break;
					default:
						state = 2;
						clipX = 0;
						// Decrementing first makes cycleMapZoom reapply the same zoom, restoring
						// the split view layout.
						zoomIndex--;
						cycleMapZoom();
						break;
					}
					if (moveX != 0 || moveY != 0) // move map view
					{
						if (moveX != 0 && level.miniWidth > 128) {
							clipViewX += (moveX * 128) >> 1;
							if (clipViewX < 0)
								clipViewX = 0;
							if (clipViewX > (level.miniWidth - clipW))
								clipViewX = level.miniWidth
										- clipW;
							level.scrollCol = clipViewX
									/ level.miniTileW;
							level.scrollX = level.scrollCol
									* level.miniTileW;
						}
						if (moveY != 0 && level.miniHeight > 128) {
							clipViewY += (moveY * 128) >> 1;
							if (clipViewY < 0)
								clipViewY = 0;
							if (clipViewY > (level.miniHeight - clipH))
								clipViewY = level.miniHeight
										- clipH;
							level.scrollRow = clipViewY
									/ level.miniTileH;
							level.scrollY = level.scrollRow
									* level.miniTileH;
						}
					}
				}
				// Cleared so each key press scrolls once.
				pausePeek = false;
				break;

			default:
				break;
			}
		} catch (Exception e) {
			switch (state) {
			case 3:
				// A failed level load marks a -2 level as -3 before returning to the menu.
				if (levelStates[selectedLevel] == -2)
					levelStates[selectedLevel] = -3;
				refreshLevelNames();
				state = 4; // menu state
				break;
			case 0:
				// Skips the stage that threw so loading can still finish.
				loadStage++;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Runs one loading stage per call and returns true, clearing progressBar, once loadStage
	 * passes 7. Stage 4 has no break, so stages 4 and 5 run in the same call.
	 */
	public static final boolean advanceLoading() throws Exception {
		if (progressBar == null) {
			progressBar = Game.createProgress(0, 65536, 100);
			loadStage = 0;
			return false;
		}

		switch (loadStage) {
		case 0:
			Game.loadPack("obj.pak");
			Game.loadPack("lev.pak");
			Game.loadPack("gr.pak");
			Game.setProgress(progressBar, 10);
			loadStage++;
			break;
		case 1:
			Bitmap.packCount = 0;
			// Loads gr0.pak, gr1.pak and so on until one fails; packCount ends as the number
			// loaded.
			while (true) {
				if (!Game.loadPack("gr"
						+ Bitmap.packCount + ".pak")) {
					break;
				}
				Bitmap.packCount++;
			}
			Game.setProgress(progressBar, 30);

			loadStage++;
			break;
		case 2:
			Bitmap.loadBudget = 50;
			// Repeated on each frame, with the budget reset to 50, until loadNext returns true.
			if (!Bitmap.loadNext()) {
				break;
			}
			loadStage++;
			break;
		case 3:
			messageFont = Bitmap.get(18);
			Game.setProgress(progressBar, 90);
			loadStage++;
			break;
		case 4:
			loadMedia();
			loadMenus();
			Game.setProgress(progressBar, 95);
			loadStage++;
		case 5:
			level = new Level();
			hero = new Hero(true);
			Game.setProgress(progressBar, 99);
			loadStage++;
			break;
		case 6:
			// Entry 100 holds the hero's parameters in this fixed order; each readShort call
			// consumes the next value.
			DataInputStream dis = Game.openEntry("obj.pak", 100); 
			hero.stepSize = dis.readShort();
			hero.maxSpeed = dis.readShort();
			hero.acceleration = dis.readShort();
			hero.normalAnimation = new Animation(
					Bitmap.get(dis.readShort()), dis.readShort(), dis
							.readShort());
			hero.altAnimation = new Animation(
					Bitmap.get(dis.readShort()), dis.readShort(), dis
							.readShort());
			hero.frameSequences = new int[dis.readShort()][];
			// levelIndex is a shared static loop counter that other methods also overwrite.
			for (levelIndex = 0; levelIndex < hero.frameSequences.length; levelIndex++)
				hero.frameSequences[levelIndex] = Game.readInts(dis);
			dis.close();
			Game.setProgress(progressBar, 100);
			loadStage++;
			break;
		case 7: {
			DataInputStream dis0 = Game.openEntry("obj.pak", 200);
			ObjectTypes.load(dis0);
			dis0.close();
			loadStage++;
		}
			break;
		default:
			progressBar = null;
			return true;
		}
		return false;
	}

	/**
	 * /mn.bin holds a layout rectangle and font, eight menus, the status texts and two skipped
	 * strings, read in that order. The pause menu's title comes just before its items. The count
	 * read for the last menu is reused by name-entry menu 8.
	 */
	public final static void loadMenus() throws Exception {
		DataInputStream dis = new DataInputStream(
				Game.instance.getClass().getResourceAsStream("/mn.bin"));

		int x = dis.readInt();
		int y = dis.readInt();
		int w = dis.readInt();
		int h = dis.readInt();
		Font font = Font.getFont(dis.readInt(), dis.readInt(), dis.readInt());

		mainMenu = new Menu[9];
		String title = null;
		int count = 0;

		for (int i = 0; i < 8; i++) {
			if (i == 6) // pause menu
				title = dis.readUTF();
			String[] items = Game.readStrings(dis);

			if (i == 1) // levels menu
			{
				// The levels menu's last item is the reset entry, so it is left out of levelNames.
				levelNames = new String[items.length - 1];
				for (levelIndex = 0; levelIndex < levelNames.length; levelIndex++)
					levelNames[levelIndex] = items[levelIndex];

				// Progress arrays are created only once, so loading menus again keeps existing
				// progress.
				if (levelStates == null) {
					levelStates = new int[levelNames.length];
					bestNames = new String[levelNames.length];
					bestTimes = new int[levelNames.length];
					levelsCompletionCount = new int[levelNames.length];
				}
			}

			mainMenu[i] = new Menu(dis.readInt(),
					items.length,
					(i == 0) ? ""
							: (i == 5) ? items[1]
									: (i == 6) ? title
											: (i == 7) ? "?"
													: (mainMenu[0].items[i - 1]),
					count = dis.readInt(), font, x, w, h, y);

			mainMenu[i].items = items;
			mainMenu[i].itemCount = items.length;
			mainMenu[i].offsetX = mainMenu[i].offsetY = 0;
			mainMenu[i].layout();
			mainMenu[i].listener = Game.screen;

			if (i == 1) // level menu
			{
				// leave room for the status line
				if (mainMenu[i].height > (128 - Menu.statusHeight))
					mainMenu[i].height = 128 - Menu.statusHeight;
			} else if (mainMenu[i].height > 128)
				mainMenu[i].height = 128;
		}
		mainMenu[0].width = 128;
		mainMenu[7].width = 128;

		textYourName = dis.readUTF();
		textNA = dis.readUTF();
		textTries = dis.readUTF();
		textBest = dis.readUTF();
		textNotAvailable = dis.readUTF();
		textStartLevel = dis.readUTF();

		dis.readUTF();
		dis.readUTF();

		mainMenu[8] = new Menu(3, 1, textYourName, count, font, x, w, h, y);
		mainMenu[8].setText(""); // clear
		mainMenu[8].keyLetters = new String[] { " 0", ".,?!1", "abc2", "def3", "ghi4",
				"jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
		mainMenu[8].layout();
		mainMenu[8].items[0] = "";
		mainMenu[8].width = 120;
		mainMenu[8].listener = Game.screen;

		currentMenuIndex = 0;

		dis.close();

		// Settings are read only after the progress arrays exist so saved progress can fill them;
		// the audio checkboxes are then synced from the flags.
		loadSettings();

		mainMenu[2].checked[0] = musicOn;
		mainMenu[2].checked[1] = soundOn;

		refreshLevelNames();
	}

	public static int textX, textY;
	public static int levelIndex;
	public static int counterNA;

	/**
	 * Counts levels that are neither completed nor failed; the first three become or stay
	 * available, later ones become -2 and show textNA. E.g. states [-1, 2, 0, -2, -2] leave index
	 * 3 at 0 and turn index 4 into -2.
	 */
	public final static void refreshLevelNames() {
		counterNA = 0;
		for (levelIndex = 0; levelIndex < levelStates.length; levelIndex++) {
			if (levelStates[levelIndex] == -1 || levelStates[levelIndex] == -3)
				continue;
			if (++counterNA > 3) {
				levelStates[levelIndex] = -2;
				mainMenu[1].items[levelIndex] = textNA;
			} else {
				if (levelStates[levelIndex] == -2)
					levelStates[levelIndex] = 0;
				mainMenu[1].items[levelIndex] = levelNames[levelIndex];
			}
		}
	}

	/**
	 * A missing or short record lands in the catch and turns both audio flags on, though values
	 * read before the failure are kept.
	 */
	public static final void loadSettings() {
		DataInputStream dis = null;
		try {
			dis = Game.openRecord("str2cfg");
			soundOn = dis.readBoolean();
			musicOn = dis.readBoolean();
			// Without progress arrays only the two audio flags are read.
			if (levelStates == null)
				return;
			for (levelIndex = 0; levelIndex < levelStates.length; levelIndex++) {
				levelStates[levelIndex] = dis.readInt();
				levelsCompletionCount[levelIndex] = dis.readInt();
				bestTimes[levelIndex] = dis.readInt();
				bestNames[levelIndex] = dis.readUTF();
			}
			lastPlayerName = dis.readUTF();
			dis.close();
		} catch (Exception e) {
			musicOn = true;
			soundOn = true;
		}
	}

	/**
	 * Writes the same layout loadSettings reads. A null best name is written as "???". Without
	 * progress arrays nothing is saved at all.
	 */
	public static final void saveSettings() {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeBoolean(soundOn);
			dos.writeBoolean(musicOn);

			if (levelStates == null)
				return;

			for (levelIndex = 0; levelIndex < levelStates.length; levelIndex++) {
				dos.writeInt(levelStates[levelIndex]);
				dos.writeInt(levelsCompletionCount[levelIndex]);
				dos.writeInt(bestTimes[levelIndex]);
				dos.writeUTF((bestNames[levelIndex] != null) ? (bestNames[levelIndex])
						: "???");
			}
			dos.writeUTF(lastPlayerName);
			Game.saveRecord("str2cfg", baos);
		} catch (Exception e) {
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Commands become synthetic key codes -1000, -1001 and -1002, passed as presses to the key
		// handler.
		if (command.getCommandType() == Command.OK)
			keyPressed(-1000, true);
		else if (command.getCommandType() == Command.CANCEL)
			keyPressed(-1001, true);
		else if (command.getCommandType() == Command.BACK)
			keyPressed(-1002, true);
	}

	public final void playerUpdate(Player jmePlayer, String event, Object data) {
	}

	/**
	 * The new thread replaces runThread, which ends any loop still running on an older thread.
	 */
	public final synchronized void startThread() {
		runThread = new Thread(this);
		runThread.start();
	}
}
