/*
 * Starts the MIDlet from its manifest and samples Game.state and the loaded widgets every 2 ms
 * until the language list appears or 15 s pass. Each screen is recorded when it first differs from
 * the last one seen, so the test checks both the order of the screens and that none is skipped.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class StartTest {
	// Started from the jar: no Subscription-URL, so the game starts at once and shows its screens in turn.
	@Test
	public void theJarStartsTheGameThroughSplashScreensAndLoadingBar() throws Exception {
		Emulator.start(Emulator.MANIFEST);
		// Waits for the canvas before asking the Display which screen is current.
		Emulator.waitFor("the game's canvas", () -> DisplayHolder.instance != null && Game.state == 1, 5000);
		assertSame(DisplayHolder.instance, Display.getDisplay(GameMidletBase.midlet).getCurrent());
		List<String> seen = new ArrayList<String>();
		long end = System.currentTimeMillis() + 15000;
		while (!seen.contains("languages") && System.currentTimeMillis() < end) {
			String now = Game.state == 1 && Game.widgets[0] != null ? "splash"
				: Game.state == 2 && Game.widgets[1] != null ? "screen 1"
				: Game.state == 2 && Game.widgets[2] != null ? "screen 2"
				: Game.state == 3 ? "loading"
				: Game.state == 4 && Hud.state == 0 ? "languages" : null;
			// Repeated samples of the same screen count once.
			if (now != null && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(now))) {
				seen.add(now);
			}
			Thread.sleep(2);
		}
		assertEquals(Arrays.asList("splash", "screen 1", "screen 2", "loading", "languages"), seen);
		// The screen startGame handed over is the one the loop drives.
		assertSame(GameMidletBase.current, DisplayHolder.currentScreen);
	}
}
