import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FullVersionTest {
	// The branch of a build that is not a demo: the link screen asks Yes/No, and select leaves the game
	// and asks the host to open the chosen language's URL.
	@Test
	public void theLinkScreenEndsTheGameAndRequestsItsUrl() throws Exception {
		Emulator.startGame(Emulator.MANIFEST);
		// The host is wrapped before any key, so the later platformRequest is recorded.
		Emulator.wrapHost();
		Game.fullVersion = false;
		Emulator.press(-5);
		Emulator.press(-5);
		// Down and select open the second item, the link screen.
		Emulator.press(-2);
		Emulator.press(-5);
		assertEquals(5, Hud.state);
		assertEquals(45, Hud.menuTextId);
		assertEquals(9, KeyScreen.leftIcon);
		assertEquals(8, KeyScreen.rightIcon);
		Emulator.press(-6);
		assertTrue(Game.linkChosen);
		Emulator.waitFor("the MIDlet's end", Emulator::ended, 5000);
		// The first select chose English, so the English URL is requested.
		assertEquals("http://www.studio.example/en", Emulator.requestedUrl);
	}
}
