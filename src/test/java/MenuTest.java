/*
 * These tests go through the menus with keys and commands: audio toggles, the text page's scroll
 * limits, the level menu's status line and locked levels, the reset confirmation, the pause menu,
 * name entry by multi-tap, and scores kept over a restart. restart() clears levelStates and
 * reloads the menus, so values checked after it must come from what was stored.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class MenuTest {

	static void restart() throws Exception {
		// Without clearing levelStates, the reload could keep the old in-memory scores.
		GameScreen.levelStates = null;
		GameScreen.loadMenus();
	}

	@Test
	public void audioSettingsToggleApplyAndComeBackAfterRestart() throws Exception {
		Play.menu(2);
		GameScreen.musicOn = GameScreen.mainMenu[2].checked[0] = true;
		GameScreen.playSong(0);
		// -5 toggles the checked item and -7 leaves and applies it: music off stops the song, so
		// curPlay is -1.
		Play.key(-5);
		assertFalse(GameScreen.mainMenu[2].checked[0]);
		Play.key(-7);
		assertFalse(GameScreen.musicOn);
		assertEquals(-1, GameScreen.curPlay);
		restart();
		assertFalse(GameScreen.musicOn);
		assertFalse(GameScreen.mainMenu[2].checked[0]);
		Play.menu(2);
		Play.key(-5);
		Play.key(-7);
		// Turning music back on plays song 0.
		assertEquals(0, GameScreen.curPlay);
	}

	@Test
	public void textPageScrollsAndCancelLeaves() throws Exception {
		Play.menu(4);
		Play.frame();
		for (int i = 0; i < 20; i++)
			Play.key(-2);
		// Menu.handleKey stops the scroll at itemCount - rows(), so the expected value means 9
		// rows fit; one up press lowers it by 1.
		assertEquals(GameScreen.mainMenu[4].itemCount - 9, GameScreen.mainMenu[4].scroll);
		Play.key(-1);
		assertEquals(GameScreen.mainMenu[4].itemCount - 10, GameScreen.mainMenu[4].scroll);
		Play.key(-8);
		assertEquals(0, GameScreen.currentMenuIndex);
		// -8 is a cancel key in toMenuKey; the main menu comes back with item 3 still selected.
		assertEquals(3, GameScreen.mainMenu[0].selected);
	}

	@Test
	public void levelMenuOpensThreeShowsStatusAndStartsOpenLevels() throws Exception {
		Play.menu(1);
		Arrays.fill(GameScreen.levelStates, 0);
		GameScreen.refreshLevelNames();
		// With every level at state 0, item 3 shows textNA instead of a name.
		assertEquals(GameScreen.textNA, GameScreen.mainMenu[1].items[3]);
		int[][] status = new int[4][];
		for (int i = 0; i < 4; i++) {
			// The values -1, 0, 1 and 2 stand for completed, started and numbers of tries; each
			// must draw a different status line.
			GameScreen.levelStates[0] = i - 1; // completed, start, tries
			Play.frame();
			status[i] = Play.rows(128 - Menu.statusHeight);
		}
		assertFalse(Arrays.equals(status[0], status[1]));
		assertFalse(Arrays.equals(status[1], status[2]));
		assertFalse(Arrays.equals(status[2], status[3]));
		GameScreen.mainMenu[1].selected = 3;
		Play.key(-5);
		// Ok on the unnamed item leaves the game in state 4; once level 0 is completed the item
		// reads "Tower" and ok starts it, giving state 3.
		assertEquals(4, GameScreen.state);
		GameScreen.levelStates[0] = -1;
		GameScreen.refreshLevelNames();
		assertEquals("Tower", GameScreen.mainMenu[1].items[3]);
		Play.key(-5);
		assertEquals(3, GameScreen.state);
	}

	@Test
	public void resetScoresAsksFirst() throws Exception {
		Play.menu(1);
		GameScreen.levelStates[0] = -1;
		GameScreen.mainMenu[1].selected = 4;
		Play.key(-5);
		// Item 4 opens menu 7 to ask first. Choosing 1 keeps the scores; choosing 0 resets them to
		// 0 for level 0, -2 for level 3 and best times of 10000.
		assertEquals(7, GameScreen.currentMenuIndex);
		assertEquals("Reset Scores", GameScreen.mainMenu[7].caption);
		Play.key(-7);
		Play.key(-5);
		GameScreen.mainMenu[7].selected = 1;
		Play.key(-5);
		assertEquals(-1, GameScreen.levelStates[0]);
		Play.key(-5);
		GameScreen.mainMenu[7].selected = 0;
		Play.key(-5);
		assertEquals(1, GameScreen.currentMenuIndex);
		assertEquals(0, GameScreen.levelStates[0]);
		assertEquals(-2, GameScreen.levelStates[3]);
		assertEquals(10000, GameScreen.bestTimes[0]);
	}

	@Test
	public void pauseMenuFreezesTimeResumesAndReturnsToLevels() throws Exception {
		Play.start(0);
		Play.frame();
		int game = Play.pixel(120, 80);
		Play.key(-6);
		long paused = GameScreen.gameTime;
		// The screen's own thread runs for 300 ms during the pause, and gameTime must stay the
		// same.
		Game.screen.startThread();
		Thread.sleep(300);
		Game.screen.runThread = null;
		Thread.sleep(50);
		assertEquals(paused, GameScreen.gameTime);
		Play.frame();
		assertEquals(GameScreen.mainMenu[6].backColor, Play.pixel(64, 2));
		// The pause menu is drawn over the game, so a pixel outside the box keeps the game's
		// colour.
		assertEquals(game, Play.pixel(120, 80)); // the game under it
		Play.key(-7);
		assertEquals(2, GameScreen.state);
		assertFalse(GameScreen.pause);
		Play.key(-6);
		GameScreen.mainMenu[6].selected = 1;
		Play.key(-5);
		assertEquals(4, GameScreen.state);
		assertEquals(1, GameScreen.currentMenuIndex);
	}

	@Test
	public void nameEntryTypesByMultiTapAndStoresTheBest() throws Exception {
		Play.menu(1);
		GameScreen.selectedLevel = 0;
		GameScreen.levelStates[0] = 2;
		GameScreen.lastPlayerName = "ab";
		// Starting 75 seconds ago makes this run's time 75.
		GameScreen.timeLevelStart = GameScreen.gameTime - 75000;
		GameScreen.state = 6;
		Play.frame();
		assertEquals(8, GameScreen.currentMenuIndex);
		// Letters go through Menu's multi-tap: repeating a key within 1000 ms swaps the last
		// letter instead of adding one.
		Play.key('5');
		Play.key('5');
		Play.key('2');
		Play.key(-8);
		assertEquals("abk", GameScreen.mainMenu[8].items[0]);
		Play.key(-5);
		assertEquals("abk", GameScreen.bestNames[0]);
		assertEquals(75, GameScreen.bestTimes[0]);
		assertEquals(-1, GameScreen.levelStates[0]);
		// After three -8 presses, ok leaves the best time at 75 even though this run took 60
		// seconds.
		GameScreen.timeLevelStart = GameScreen.gameTime - 60000;
		GameScreen.state = 6;
		Play.frame();
		for (int i = 0; i < 3; i++)
			Play.key(-8);
		Play.key(-5);
		assertEquals(1, GameScreen.currentMenuIndex);
		assertEquals(75, GameScreen.bestTimes[0]);
	}

	@Test
	public void scoresComeBackAfterRestart() throws Exception {
		Play.stop();
		GameScreen.levelStates[1] = 3;
		GameScreen.bestNames[1] = "zed";
		// Values are saved, then the name is cleared in memory, so "zed" can only come back from
		// the store.
		GameScreen.saveSettings();
		GameScreen.bestNames[1] = null;
		restart();
		assertEquals(3, GameScreen.levelStates[1]);
		assertEquals("zed", GameScreen.bestNames[1]);
	}

	@Test
	public void commandsActAsOkAndCancel() throws Exception {
		Play.menu(0);
		// The OK command acts as the ok key and opens menu 1; Back and Cancel act as cancel.
		Game.screen.commandAction(new Command("OK", Command.OK, 1), Game.screen);
		assertEquals(1, GameScreen.currentMenuIndex);
		Game.screen.commandAction(new Command("Back", Command.BACK, 1), Game.screen);
		assertEquals(0, GameScreen.currentMenuIndex);
		Play.menu(3);
		Game.screen.commandAction(new Command("Cancel", Command.CANCEL, 1), Game.screen);
		assertEquals(0, GameScreen.currentMenuIndex);
	}
}
