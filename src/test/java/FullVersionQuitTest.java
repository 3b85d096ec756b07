import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class FullVersionQuitTest {
	// Without the demo's upsell screen, Yes goes straight to the exit screen; no URL is requested.
	@Test
	public void yesGoesStraightToTheExitScreen() throws Exception {
		Emulator.startGame(Emulator.MANIFEST);
		// The host is wrapped so a platformRequest would be recorded; none may be.
		Emulator.wrapHost();
		Game.fullVersion = false;
		Emulator.press(-5);
		Emulator.press(-5);
		Emulator.press(-7);
		assertEquals(8, Hud.state);
		Emulator.press(-2);
		Emulator.press(-5);
		// Yes leads straight to state 9, never to 7, the upsell seen in MenuTest.
		assertEquals(9, Hud.state);
		Emulator.waitFor("the MIDlet's end", Emulator::ended, 8000);
		assertNull(Emulator.requestedUrl);
	}
}
