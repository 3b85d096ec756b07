/*
 * Starts the MIDlet from the JAD with Subscription-URL set to a local port, so mrcMIDlet shows its
 * SubscriptionCanvas instead of the game. checkRefused waits for that canvas, then for its state
 * to reach 2. It then checks that the game's canvas was never made and ends the MIDlet with a key.
 * The full test also runs SubscriptionServer in a child JVM and reads the form fields it prints.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SubscriptionGateTest {
	private Process server;

	/**
	 * Binding to port 0 makes the system choose a free port. Closing the socket frees that port
	 * for the server, or leaves nothing listening there.
	 */
	static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	// Started from the JAD: the fields go to the subscription server, which refuses; # ends the MIDlet.
	static void checkRefused(String jad, int exitKey) throws Exception {
		Emulator.start(jad);
		Emulator.waitFor("the subscription screen", () -> mrcMIDlet.instance != null
			&& Display.getDisplay(mrcMIDlet.instance).getCurrent() instanceof SubscriptionCanvas, 5000);
		SubscriptionCanvas canvas = (SubscriptionCanvas) Display.getDisplay(mrcMIDlet.instance).getCurrent();
		// state is read by reflection; getInt(null) works because the field is static.
		Field state = SubscriptionCanvas.class.getDeclaredField("state");
		state.setAccessible(true);
		Emulator.waitFor("Invalid subscription", () -> {
			try {
				return state.getInt(null) == 2;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}, 10000);
		// A null DisplayHolder.instance shows the game never started behind the gate.
		assertTrue(DisplayHolder.instance == null);
		canvas.keyPressed(exitKey);
		Emulator.waitFor("the MIDlet's end", Emulator::ended, 5000);
	}

	@Test
	public void theServerSeesTheJadFieldsAndTheGateRefuses() throws Exception {
		int port = freePort();
		// Runs the server's single source file with the same JDK's java launcher.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/SubscriptionServer.java", String.valueOf(port))
			.redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Reading the first line waits until the server is listening before the MIDlet posts to
		// it.
		assertEquals("listening on " + port, out.readLine());
		checkRefused(Emulator.with(Emulator.JAD, "Subscription-URL", "http://localhost:" + port + "/subscription"), '#');
		List<String> fields = new ArrayList<String>();
		// The server prints one name=value line per form field, six in all.
		for (int i = 0; i < 6; i++) {
			fields.add(out.readLine());
		}
		assertEquals("[p=1001, c=42, source=jad, uuid=dev-0001, msisdn=447700900123, subid=0001]", fields.toString());
	}

	@After
	public void stopServer() {
		// The server's HTTP threads outlive its main, so the child JVM must be destroyed.
		server.destroy();
	}
}
