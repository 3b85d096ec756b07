import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MenuTest {
	private static int[] items() {
		int[] items = new int[Hud.itemCount];
		System.arraycopy(Hud.itemIds, 0, items, 0, items.length);
		return items;
	}

	// English, sound on, then every item of the main menu of the demo build.
	@Test
	public void theMainMenuOpensItsScreensAndQuits() throws Exception {
		Emulator.startGame(Emulator.MANIFEST);
		// The first select picks English, the second answers yes to sound.
		Emulator.press(-5);
		Emulator.press(-5);
		assertEquals(2, Hud.state);
		// The manifest gives a URL, so the link item 45 sits between About and Exit.
		assertArrayEquals(new int[] {19, 45, 20}, items());
		assertEquals(1, Game.settings[0]);
		assertTrue(GameCore.soundEnabled);
		assertEquals(0, Game.musicState);

		// About scrolls by itself; select goes on to Credits, which ends by itself.
		Emulator.press(-5);
		assertEquals(3, Hud.state);
		// One paint is needed to start the scrolling; offset is read after it.
		GameMidletBase.current.paintScreen(Image.createImage(208, 208).getGraphics());
		int offset = Hud.scrollOffset;
		Thread.sleep(300);
		assertTrue(Hud.scrollOffset > offset);
		Emulator.press(-6);
		assertEquals(4, Hud.state);
		Emulator.waitFor("the menu after Credits", () -> Hud.state == 2, 20000);
		// After Credits the menu comes back on its first item, About.
		assertEquals(0, Hud.selectedIndex);

		// The link screen, titled by HO-Label, with Buy; back returns to its item.
		Emulator.press(-2);
		Emulator.press(-5);
		assertEquals(5, Hud.state);
		assertEquals("More Games", Game.label);
		assertEquals(44, Hud.menuTextId);
		assertEquals(7, KeyScreen.leftIcon);
		Emulator.press(-7);
		assertEquals(2, Hud.state);
		assertEquals(1, Hud.selectedIndex);

		// Exit: No returns to the Exit item with the music on; Yes shows the upsell, then the exit screen.
		Emulator.press(-2);
		Emulator.press(-5);
		assertEquals(8, Hud.state);
		// The music is stopped first, so the test can see No start it again.
		Game.stopMusic();
		Emulator.press(-5);
		assertEquals(2, Hud.state);
		assertEquals(2, Hud.selectedIndex);
		assertEquals(0, Game.musicState);
		// Select on Exit, down to Yes, then select: the demo build shows the upsell (state 7)
		// first.
		Emulator.press(-5);
		Emulator.press(-2);
		Emulator.press(-5);
		assertEquals(7, Hud.state);
		// The 7 s leave room for the 5 s upsell.
		Emulator.waitFor("the exit screen with the logo after 5 s", () -> Hud.state == 9 && Game.widgets[0] != null, 7000);
		Emulator.waitFor("the MIDlet's end", Emulator::ended, 8000);
	}
}
