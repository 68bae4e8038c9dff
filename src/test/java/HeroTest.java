/*
 * These tests drive the running game with key presses and advances of game time, then check the
 * hero's speed, walls, pause, animation, tries, deaths and the exit on level 0. hero() restarts
 * level 0 at a fixed zoom before every test, because the runner does not call @Before. The
 * expected top speed per 20 ms step mirrors Hero.update, where each step moves speed / 1000 * dt.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(InEmulator.class)
public class HeroTest {

	static Hero hero() throws Exception {
		Play.start(0);
		// A zoomIndex one below the one wanted, then cycleMapZoom, as LevelTest.zoom(1) does, so
		// each test starts from the same view whatever the last test left.
		GameScreen.zoomIndex = 0;
		GameScreen.cycleMapZoom();
		return GameScreen.hero;
	}

	static void moveTo(Hero hero, int x, int y) {
		hero.posX = FixedPoint.fromInt(x);
		hero.posY = FixedPoint.fromInt(y);
		// One frame updates the hero at its new place, so touching an object there takes effect
		// before the checks.
		Play.frame();
	}

	static int x(Hero hero) {
		return FixedPoint.toInt(hero.posX);
	}

	static int look(Hero hero) {
		Play.frame();
		// The hero's middle, moved by the view's scroll, gives its place on screen.
		return Play.pixel(x(hero) - GameScreen.clipScreenX, FixedPoint.toInt(hero.posY)
				- GameScreen.clipScreenY);
	}

	@Test
	public void heroSpeedsUpSlowsDownAndStopsAtWalls() throws Exception {
		Hero hero = hero();
		Game.screen.keyPressed(-4);
		Play.run(20);
		int x = hero.posX;
		Play.run(20);
		int slow = hero.posX - x;
		Play.run(300);
		x = hero.posX;
		Play.run(20);
		// At full speed 48 a 20 ms step moves (48 << 16) / 1000 * 20 = 3145 * 20 = 62900 fixed
		// units, just under one pixel.
		assertEquals(FixedPoint.fromInt(48) / 1000 * 20, hero.posX - x); // the most
		assertTrue(slow < hero.posX - x);
		Game.screen.keyReleased(-4);
		x = hero.posX;
		Play.run(20);
		assertTrue(hero.posX - x < FixedPoint.fromInt(48) / 1000 * 20);
		Play.run(300);
		x = hero.posX;
		Play.run(100);
		assertEquals(x, hero.posX);
		Game.screen.keyPressed('6');
		Play.run(2000);
		// The middle stops at 76, so with an 8-pixel-wide frame the box's right edge meets the
		// wall at 80.
		assertEquals(76, x(hero)); // the wall at 80
		Game.screen.keyReleased('6');
	}

	@Test
	public void heroHoldsStillWhilePausedAndAfterTheMapNoWallIsCrossed() throws Exception {
		Hero hero = hero();
		Game.screen.keyPressed(-2);
		// -6 is the pause key, so the 500 ms that follow must leave the hero in place.
		Game.screen.keyPressed(-6);
		int y = hero.posY;
		Play.run(500);
		assertEquals(y, hero.posY);
		Play.key(-7);
		Play.run(100);
		assertTrue(hero.posY > y);
		moveTo(hero, 50, 64);
		Game.screen.keyPressed(-4);
		Play.run(300);
		Play.key('#');
		// 900 ms jumps by while the map is up; Hero.update moves at most 50 ms of it, so the hero
		// cannot pass the wall at 80.
		GameScreen.gameTime += 900;
		Play.key(-5);
		Play.run(40);
		assertTrue(x(hero) <= 76);
		Game.screen.keyReleased(-4);
	}

	@Test
	public void heroShowsItsHeadingStepByStepAndTheTriggeredLook() throws Exception {
		Hero hero = hero();
		Game.screen.keyPressed('8');
		Play.run(300);
		int flips = 0, last = look(hero);
		// At about one pixel per 20 ms, ten steps cover about 10 pixels, and the walking frame is
		// expected to change 2 or 3 times.
		for (int i = 0; i < 10; i++) { // about 10 pixels
			Play.run(20);
			int now = look(hero);
			assertTrue(now == 0x80FF80 || now == 0x40A040);
			if (now != last)
				flips++;
			last = now;
		}
		assertTrue(flips >= 2 && flips <= 3);
		Game.screen.keyReleased('8');
		Play.key(-5);
		// Trigger keys -5 and '0' switch between the alternate look and the normal one.
		assertTrue(look(hero) == 0xFFA040 || look(hero) == 0xC06000);
		Play.key('0');
		assertTrue(look(hero) == 0x80FF80 || look(hero) == 0x40A040);
	}

	@Test
	public void triesCountAndADeadlyObjectRestartsTheLevelWithItsPickups() throws Exception {
		GameScreen.soundOn = true;
		Hero hero = hero();
		assertEquals(1, GameScreen.levelStates[0]);
		// levelStates 1 stands for the first try, shown as "TRY NO1".
		assertEquals("TRY NO1", GameScreen.attemptMessage);
		Play.frame();
		int[] message = Play.rows(80);
		// One second later the row of the try message must look different.
		GameScreen.gameTime += 1000;
		Play.frame();
		assertFalse(Arrays.equals(message, Play.rows(80)));
		moveTo(hero, 48, 99);
		assertTrue(Entity.all[1].taken);
		// curPlay is the sound of the object touched: 5 for the pickup, 2 for the deadly one.
		assertEquals(5, GameScreen.curPlay);
		moveTo(hero, 112, 16);
		assertEquals(2, GameScreen.curPlay);
		// Death waits 1000 ms, so after 900 ms the level still plays; 200 ms more start try 2,
		// with the pickup back.
		Play.run(900);
		assertEquals(2, GameScreen.state);
		Play.run(200);
		Play.frame();
		assertEquals(2, GameScreen.levelStates[0]);
		assertFalse(Entity.all[1].taken);
	}

	@Test
	public void exitCompletesTheLevelInWholeSeconds() throws Exception {
		Hero hero = hero();
		// Two seconds are played before the exit is touched, so the recorded time is 2.
		Play.run(2000);
		moveTo(hero, 164, 68);
		assertEquals(3, GameScreen.curPlay);
		assertEquals(6, GameScreen.state);
		Play.frame();
		assertEquals(8, GameScreen.currentMenuIndex);
		assertEquals(2, GameScreen.lastCompletedTime);
	}
}
