import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a test class inside MicroEmulator: the game is started once, as the host starts it, and
 * the test methods run on a copy of the class loaded by the game's own class loader, so that they
 * see the running game. That loader has its own JUnit, so @Before and the like are not run.
 */
public final class InEmulator extends BlockJUnit4ClassRunner {

	public InEmulator(Class test) throws Exception {
		super(test);
	}

	static ClassLoader game; // kept: once the game exits, the host runs its launcher

	final Class inGame() throws Exception {
		// Several runners may ask at once; the game is started only once.
		synchronized (InEmulator.class) {
			if (game == null) {
				Headless.main(new String[] { "Game" });
				// Test classes loaded by this loader see the same statics as the running game.
				game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
			}
		}
		return game.loadClass(getTestClass().getName());
	}

	protected List computeTestMethods() {
		List methods = new ArrayList();
		try {
			for (Iterator i = super.computeTestMethods().iterator(); i.hasNext();)
				methods.add(new FrameworkMethod(inGame().getMethod(
						((FrameworkMethod) i.next()).getName())));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return methods;
	}

	protected Object createTest() throws Exception {
		// The instance must be of the game-loaded class to match those methods.
		return inGame().newInstance();
	}
}
