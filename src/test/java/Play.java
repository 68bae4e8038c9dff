import javax.microedition.lcdui.Image;

/** Steps the running game as its thread does, into an image that a test reads. */
public final class Play {

	/**
	 * The frame that tests read pixels from, at 128×128.
	 */
	static Image image = Image.createImage(128, 128);

	/** Waits for the main menu of the start, then stops the game's thread: tests step it. */
	static void stop() throws Exception {
		// Waits at most 300 × 50 ms = 15 s for the game to reach its main menu.
		for (int i = 0; i < 300 && (Game.screen == null || Game.screen.runThread != null
				&& GameScreen.state != 4); i++)
			Thread.sleep(50);
		Game.screen.runThread = null;
		Thread.sleep(50);
	}

	static void frame() {
		Game.screen.render(image.getGraphics());
	}

	static int pixel(int x, int y) {
		int[] p = new int[1];
		image.getRGB(p, 0, 1, x, y, 1, 1);
		// Masks off alpha so tests compare plain RGB values.
		return p[0] & 0xFFFFFF;
	}

	/** The frame's rows from y down. */
	static int[] rows(int y) {
		// The buffer holds 128 pixels per row; y = 100 gives 28 rows, or 3584 pixels.
		int[] p = new int[128 * (128 - y)];
		image.getRGB(p, 0, 128, 0, y, 128, 128 - y);
		return p;
	}

	static void key(int code) {
		Game.screen.keyPressed(code);
		Game.screen.keyReleased(code);
	}

	/** Plays ms of game time in frames of 20 ms, as the game's thread does. */
	static void run(int ms) {
		for (; ms > 0; ms -= 20) {
			// While paused, frames are still drawn but game time stands still. Each pass adds 20
			// ms, so run(50) draws 3 frames and plays 60 ms.
			if (!GameScreen.pause)
				GameScreen.gameTime += 20;
			frame();
		}
	}

	/** Opens a level in the level menu and starts it, as a player does. */
	static void start(int level) throws Exception {
		menu(1);
		GameScreen.levelStates[level] = 0;
		GameScreen.mainMenu[1].selected = level;
		key(-5);
		frame();
	}

	static void menu(int index) throws Exception {
		stop();
		GameScreen.state = 4;
		GameScreen.currentMenuIndex = index;
		// Puts the cursor on the first item so that key counts start from there.
		GameScreen.mainMenu[index].selected = 0;
	}
}
