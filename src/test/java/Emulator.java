import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.fail;

// Runs the MIDlet in MicroEmulator inside the test's JVM and drives it as a user would.
final class Emulator {
	static final String MANIFEST = "src/main/jad/MANIFEST.MF";
	static final String JAD = "src/main/jad/gameshell.jad";
	private static final Map<String, String> overrides = new HashMap<String, String>();
	static String requestedUrl;

	// Starts mrcMIDlet with the properties of the given JAD or manifest.
	static void start(String properties) {
		// The system class loader makes the game classes the MIDlet runs the same ones the tests
		// read Game and Hud through.
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", properties, "mrcMIDlet"});
	}

	// A copy of a properties file with one line set (or dropped, when value is null).
	static String with(String properties, String key, String value) throws Exception {
		StringBuilder text = new StringBuilder();
		for (String line : Files.readAllLines(new File(properties).toPath())) {
			// Only lines that start with exactly key + ":" are dropped, every such line included.
			if (!line.startsWith(key + ":")) {
				text.append(line).append('\n');
			}
		}
		if (value != null) {
			text.append(key).append(": ").append(value).append('\n');
		}
		File copy = File.createTempFile("game", ".jad");
		// The copy is deleted when the test JVM exits.
		copy.deleteOnExit();
		FileWriter out = new FileWriter(copy);
		out.write(text.toString());
		out.close();
		return copy.getPath();
	}

	// Answers getAppProperty for name with value (null: absent) from now on.
	static void setProperty(String name, String value) {
		wrapHost();
		overrides.put(name, value);
	}

	// Puts a proxy over the host that answers the overrides and records the URL of a platformRequest.
	static void wrapHost() {
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		// The host is wrapped only once; later setProperty calls just add to the shared overrides
		// map.
		if (!Proxy.isProxyClass(host.getClass())) {
			MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Emulator.class.getClassLoader(), new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
				if (method.getName().equals("platformRequest")) {
					// The request is recorded and still passed on to the real host.
					requestedUrl = (String) args[0];
				}
				// containsKey, not get, so an override set to null answers null (absent) instead
				// of falling through to the host.
				return method.getName().equals("getAppProperty") && overrides.containsKey(args[0]) ? overrides.get(args[0]) : method.invoke(host, args);
			}));
		}
	}

	static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				// fail throws an AssertionError, which ends the loop.
				fail("timed out waiting for " + what);
			}
			Thread.sleep(5);
		}
	}

	// The game from its start to the language list.
	static void startGame(String properties) throws InterruptedException {
		start(properties);
		waitFor("the language list", () -> Game.state == 4, 15000);
	}

	// A key pressed and released on the game's canvas, each held long enough for a frame to see it.
	static void press(int key) throws InterruptedException {
		hold(key);
		release(key);
	}

	static void hold(int key) throws InterruptedException {
		DisplayHolder.instance.keyPressed(key);
		// The 200 ms give the game loop at least one frame with the key down.
		Thread.sleep(200);
	}

	static void release(int key) throws InterruptedException {
		DisplayHolder.instance.keyReleased(key);
		Thread.sleep(200);
	}

	static boolean ended() {
		// MicroEmulator goes back to its Launcher when the MIDlet ends.
		return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
	}
}
