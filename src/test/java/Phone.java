import java.lang.reflect.InvocationTargetException;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Starts the game once in MicroEmulator's headless phone, the way the host starts
 * it, and runs a test's checks inside the MIDlet's class loader, where the game's
 * classes and resources are.
 */
class Phone {
	private static MIDletClassLoader loader;
	private static MIDlet midlet;

	static synchronized void run(Class<?> test, String check) throws Throwable {
		// Only the first call starts the emulator. Every later test shares the same MIDlet and its
		// state, so each test sets up what it relies on.
		if (loader == null) {
			Headless.main(new String[] { "Game" });
			midlet = MIDletBridge.getCurrentMIDlet();
			loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
			// Adding the tests' location lets the MIDlet's loader load the test classes beside the
			// game's.
			loader.addURL(test.getProtectionDomain().getCodeSource().getLocation());
		}
		try {
			// This is the loader's own copy of Play, not the one the test runner loaded, so the
			// game is set where the checks will read it.
			java.lang.reflect.Field game = loader.loadClass("Play").getDeclaredField("game");
			game.setAccessible(true);
			game.set(null, midlet);
			loader.loadClass(test.getName()).getMethod(check).invoke(null);
		} catch (InvocationTargetException e) {
			// Unwrapped so a failed check reports its own message.
			throw e.getCause();
		}
	}
}
