import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PauseAndKeysTest {
	private static void type(int code) throws InterruptedException {
		for (int shift = 20; shift >= 0; shift -= 4) {
			// Each of the six nibbles is typed as a digit key, high first: 0x760913 is typed as 7,
			// 6, 0, 9, 1, 3.
			Emulator.press('0' + (code >> shift & 15));
		}
	}

	// Each test starts and ends in the main menu, English, sound on.
	@BeforeClass
	public static void openTheMainMenu() throws Exception {
		Emulator.startGame(Emulator.MANIFEST);
		Emulator.press(-5);
		Emulator.press(-5);
	}

	// The host pauses the MIDlet in the main menu; any key brings the menu back as it was.
	@Test
	public void pauseShowsThePauseScreenAndAnyKeyResumes() throws Exception {
		Emulator.press(-2);
		assertEquals(0, Game.musicState);
		// The pause comes through the MIDlet's access, the way the host pauses it.
		MIDletBridge.getMIDletAccess(GameMidletBase.midlet).pauseApp();
		assertEquals(-1, Game.musicState);
		assertEquals(-1, KeyScreen.leftIcon);
		Emulator.waitFor("the pause screen to fade in", () -> Dialog.fade == 0, 5000);
		// Any key resumes; '7' is just one of them.
		Emulator.press('7');
		assertEquals(2, Hud.state);
		assertEquals(1, Hud.selectedIndex);
		assertEquals(1, KeyScreen.leftIcon);
		assertEquals(0, Game.musicState);
	}

	// Six digits typed in the menu that match a code set its bit; others set none.
	@Test
	public void unlockCodesSetTheirBits() throws Exception {
		type(0x909090);
		// 909090 matches no code, so no bit is set.
		assertEquals(0, Game.unlockedMask);
		type(Dialog.keyCodes[1]);
		// Code 1 sets bit 1: the mask becomes 2.
		assertEquals(2, Game.unlockedMask);
	}

	// A digit sets its own bit, opposite directions are never held together, and a key pressed
	// twice within 400 ms reads with bit 24 while it is held.
	@Test
	public void keyBits() throws Exception {
		Emulator.hold('3');
		assertEquals(0x8000, KeyScreen.keyState);
		Emulator.release('3');
		Emulator.hold(-1);
		Emulator.hold(-2);
		// Up and down held together leave only one of bits 4 and 8 set, here 8.
		assertEquals(8, KeyScreen.keyState & 12);
		Emulator.release(-2);
		Emulator.release(-1);
		DisplayHolder.instance.keyPressed('#');
		// The 100 ms gaps keep both presses within the 400 ms window.
		Thread.sleep(100);
		DisplayHolder.instance.keyReleased('#');
		Thread.sleep(100);
		DisplayHolder.instance.keyPressed('#');
		Thread.sleep(100);
		assertTrue((Game.keysHeld & 0x1000000) != 0);
		Emulator.release('#');
		assertEquals(0, Game.keysHeld & 0x1000000);
	}
}
