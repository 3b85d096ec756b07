import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class LanguageTest {
	private static String text(int id) {
		return Game.fonts[1].decode(Game.getTextBytes(Game.fonts[1], id));
	}

	private static int saved(int index) throws Exception {
		RecordStore store = RecordStore.openRecordStore("sabodat", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		// Record 1 is a row of ints, 4 bytes each: int 0 holds the sound choice and int 1 the
		// language.
		in.skipBytes(index * 4);
		return in.readInt();
	}

	// The list, the sound question after it, and the choices kept for the next start.
	@Test
	public void languageAndSoundAreChosenSavedAndPreselected() throws Exception {
		Emulator.startGame(Emulator.MANIFEST);
		assertEquals(0, Hud.state);
		assertEquals(5, Hud.itemCount);
		// Down moves to the second language, French.
		Emulator.press(-2);
		assertEquals("Sélect.", text(1));
		assertEquals("Quitter", text(2));
		Emulator.press(-5);
		assertEquals(1, Hud.state);
		assertEquals("Activer le son ?", text(22));
		assertEquals(1, saved(1));

		// The right soft key in the sound question goes back to the list with French still
		// selected.
		Emulator.press(-7);
		assertEquals(0, Hud.state);
		assertEquals(1, Hud.selectedIndex);
		Emulator.press(-5);
		// Up, then the left soft key, answers the sound question with sound off.
		Emulator.press(-1);
		Emulator.press(-6);
		assertEquals(2, Hud.state);
		assertEquals(0, saved(0));
		assertFalse(GameCore.soundEnabled);
		assertEquals(-1, Game.musicState);

		// The next start: Game.init runs again and reads the record store.
		Game.state = 0;
		Emulator.waitFor("the language list again", () -> Game.state == 4, 15000);
		assertEquals(1, Hud.selectedIndex);
		Emulator.press(-5);
		assertEquals(1, Hud.state);
		assertEquals(0, Hud.selectedIndex);

		// The list's right soft key leads to the exit screen and the MIDlet's end.
		Emulator.press(-7);
		// The first right soft key goes back to the list, the second leaves it for the exit
		// screen.
		Emulator.press(-7);
		assertEquals(9, Hud.state);
		Emulator.waitFor("the MIDlet's end", Emulator::ended, 8000);
	}
}
