/*
 * Checks the game's start sequence in the emulator: splash timing and skipping, the loading bar
 * and its stages, the main menu with music, and menu navigation and exit. Each test first stops
 * the game's thread through Play, then sets GameScreen's static fields directly and steps frames
 * by hand, so each test resets the shared state it relies on.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;

@RunWith(InEmulator.class)
public class StartTest {

	@Test
	public void splashesOneASecondThenLoadingThenMenuWithMusic() throws Exception {
		Play.stop();
		GameScreen.musicOn = true;
		GameScreen.state = 1;
		GameScreen.splashIndex = 0;
		GameScreen.gameTime = System.currentTimeMillis();
		GameScreen.splashTime = GameScreen.gameTime - 1001;
		Play.frame();
		assertEquals(0x203070, Play.pixel(64, 64)); // sp0
		GameScreen.gameTime = GameScreen.splashTime + 1000;
		Play.frame();
		assertEquals(1, GameScreen.splashIndex);
		GameScreen.gameTime += 2;
		Play.frame();
		assertEquals(0x702020, Play.pixel(64, 64)); // sp1, centred
		assertEquals(0, Play.pixel(2, 2));
		Play.key('1'); // skips the second
		Play.frame();
		assertEquals(0, GameScreen.state);
		Play.frame();
		assertEquals(0x702020, Play.pixel(64, 64)); // the bar over the last splash
		assertEquals(0xFFFFFF, Play.pixel(64, 112));
		// Bounded at 50 frames, so a loading that never finishes fails the state check below
		// instead of hanging.
		for (int i = 0; i < 50 && GameScreen.state == 0; i++)
			Play.frame();
		assertEquals(4, GameScreen.state);
		assertEquals(0, GameScreen.currentMenuIndex);
		assertEquals(0, GameScreen.curPlay);
		assertEquals(Player.STARTED, GameScreen.player.getState());
		assertEquals(100, GameScreen.loops[GameScreen.curPlay]);
		Play.frame();
		assertEquals(0x404040, Play.pixel(64, 120)); // bg.img over black
	}

	@Test
	public void loadingRunsEveryStage() throws Exception {
		Play.stop();
		GameScreen.progressBar = null;
		// Each call advances loading one step until it reports completion.
		while (!GameScreen.advanceLoading())
			;
		assertEquals(8, GameScreen.loadStage);
		assertNotNull(GameScreen.messageFont);
		assertEquals(4, GameScreen.hero.frameSequences.length);
		assertNotNull(ObjectTypes.bitmaps[3]);
	}

	@Test
	public void mainMenuMovesOpensReturnsAndExits() throws Exception {
		Play.menu(0);
		// Codes -2, -2, -1 leave item 1 selected, as the later check of selected confirms; -5 then
		// opens menu 2.
		Play.key(-2);
		Play.key(-2);
		Play.key(-1);
		Play.key(-5);
		assertEquals(2, GameScreen.currentMenuIndex);
		Play.key(-7);
		assertEquals(0, GameScreen.currentMenuIndex);
		assertEquals(1, GameScreen.mainMenu[0].selected);
		// Item 5 exits, so the current MIDlet is no longer the game's.
		GameScreen.mainMenu[0].selected = 5;
		Play.key(-5);
		assertNotSame(Game.instance, MIDletBridge.getCurrentMIDlet());
	}
}
