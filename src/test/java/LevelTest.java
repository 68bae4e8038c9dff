/*
 * These tests check drawing and scrolling by reading screen pixels: the view that follows the hero
 * with its minimap, zoom cycling, the full map in state 7 that centres or pans, and a level whose
 * entry fails to load. zoom(index) sets zoomIndex one below the wanted value and lets cycleMapZoom
 * step to it.
 */
import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class LevelTest {

	static void zoom(int index) {
		GameScreen.zoomIndex = index - 1;
		GameScreen.cycleMapZoom();
	}

	static void heroAt(int x, int y) {
		GameScreen.hero.posX = FixedPoint.fromInt(x);
		GameScreen.hero.posY = FixedPoint.fromInt(y);
		Bitmap bg = GameScreen.background;
		// Without the background the level's own colours show; it is put back afterwards.
		GameScreen.background = null; // the level's own colours
		Play.frame();
		GameScreen.background = bg;
	}

	@Test
	public void playViewFollowsTheHeroWithTheMinimapBelow() throws Exception {
		Play.start(3);
		assertEquals(2, GameScreen.state);
		zoom(1);
		heroAt(83, 420);
		// Hero x 83 with a 128-pixel view gives 83 - 64 = 19; y 420 with a 96-pixel view gives 420
		// - 48 = 372.
		assertEquals(19, GameScreen.clipScreenX);
		assertEquals(372, GameScreen.clipScreenY);
		assertEquals(0x282828, Play.pixel(2, 2)); // the level's colour
		assertEquals(0x806040, Play.pixel(80, 48)); // a wall
		assertEquals(0x00FFFF, Play.pixel(36, 50)); // a pickup
		assertTrue(0x282828 != Play.pixel(64, 48)); // the hero
		assertEquals(0xFFFFFF, Play.pixel(64, 96));
		assertEquals(0xFFFFFF, Play.pixel(31, 112)); // minimap: the hero, a pickup, a wall
		assertEquals(0x00FFFF, Play.pixel(20, 113));
		assertEquals(0x806040, Play.pixel(37, 112));
		heroAt(28, 28);
		// Roof tiles are drawn over the hero, so the roof colour shows at its place.
		assertEquals(0x306030, Play.pixel(28, 28)); // a roof over the hero
	}

	@Test
	public void zoomCyclesTheMinimapHeight() throws Exception {
		Play.start(3);
		zoom(1);
		Play.key('*');
		Play.frame();
		assertEquals(64, GameScreen.viewH);
		assertEquals(0xFFFFFF, Play.pixel(64, 64));
		Play.key('*');
		assertEquals(128, GameScreen.viewH);
		// At full height clipH is 0 and no minimap is drawn.
		assertEquals(0, GameScreen.clipH);
		Play.key('*');
		assertEquals(96, GameScreen.viewH);
	}

	@Test
	public void fullMapCentresSmallMapsPansLargeOnesAndReturns() throws Exception {
		Play.start(0);
		zoom(2);
		Play.key('#');
		assertEquals(7, GameScreen.state);
		// A small map is centred, so its left wall shows at pixel 29.
		assertEquals(28, GameScreen.clipX);
		Play.frame();
		assertEquals(0x806040, Play.pixel(29, 50)); // the map's left wall
		Play.key(-5);
		Play.frame();
		assertEquals(2, GameScreen.state);
		assertEquals(64, GameScreen.viewH);
		assertEquals(0, GameScreen.clipX);
		Play.start(3);
		Play.key('#');
		Play.key(-4);
		Play.frame();
		// The second right press pans clipViewX from 64 to 88, and the diagonal key '3' keeps
		// clipViewY at 0.
		assertEquals(64, GameScreen.clipViewX);
		Play.key(-4);
		Play.frame();
		assertEquals(88, GameScreen.clipViewX);
		Play.key('3');
		Play.frame();
		assertEquals(0, GameScreen.clipViewY);
		assertEquals(7, GameScreen.state);
	}

	@Test
	public void levelThatFailsToLoadReturnsToTheMenu() throws Exception {
		Hashtable levels = (Hashtable) Game.packs.get("lev.pak");
		// The entry is removed so that loading level 2 fails, and it is put back before the checks
		// so the other tests find the pack whole.
		Object entry = levels.remove(new Integer(2));
		Play.start(2);
		levels.put(new Integer(2), entry);
		assertEquals(4, GameScreen.state);
		assertEquals(1, GameScreen.currentMenuIndex);
		Play.key(-5);
		Play.frame();
		assertEquals(2, GameScreen.state);
	}
}
