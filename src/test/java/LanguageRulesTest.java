/*
 * Checks the language rules in one emulator run, started with HO-LangList set to it-IT alone.
 * Emulator.setProperty puts a proxy over the host, so later tests change what getAppProperty
 * answers without restarting the MIDlet.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LanguageRulesTest {
	private static String text(int id) {
		// Turns the bytes of text id, as fonts[1] holds them, back into a String to compare.
		return Game.fonts[1].decode(Game.getTextBytes(Game.fonts[1], id));
	}

	// One language listed: the list is skipped, that language is chosen, and back has no list to
	// return to.
	@BeforeClass
	public static void startWithOneLanguage() throws Exception {
		Emulator.start(Emulator.with(Emulator.MANIFEST, "HO-LangList", "it-IT"));
		// State 4 with Hud state 1 is the sound question, reached with no language list in
		// between.
		Emulator.waitFor("the sound question", () -> Game.state == 4 && Hud.state == 1, 15000);
	}

	@Test
	public void oneLanguageSkipsTheList() throws Exception {
		// Index 3 is the language it-IT maps to.
		assertEquals(3, Game.settings[1]);
		Emulator.press(-7);
		assertEquals(1, Hud.state);
	}

	@Test
	public void detectLanguage() throws Exception {
		Emulator.setProperty("HO-LangList", "de-DE");
		assertEquals(2, GameCore.detectLanguage());
		assertEquals(1, GameCore.availableLanguageCount);
		Emulator.setProperty("HO-LangList", null);
		// With no HO-LangList there is no single choice (-1), and all five languages are
		// available.
		assertEquals(-1, GameCore.detectLanguage());
		assertEquals(5, GameCore.availableLanguageCount);
		Emulator.setProperty("HO-LangList", "en-US");
		assertEquals(0, GameCore.detectLanguage());
		Game.setLanguage(0);
		assertEquals("Enable sound?", text(22));
	}

	@Test
	public void labelEscapesAreDecodedAndCutAt16() throws Exception {
		// The backslash-u escapes reach the game as plain text and must be decoded; the label then
		// keeps 16 characters, so "Jeux à télécharger" becomes "Jeux à télécharg".
		Emulator.setProperty("HO-Label-fr-FR", "Jeux \\u00e0 t\\u00e9l\\u00e9charger");
		Game.setLanguage(1);
		assertEquals("Jeux à télécharg", Game.label);
		Emulator.setProperty("HO-Label-fr-FR", "Plus de jeux gratuits");
		Game.setLanguage(1);
		assertEquals("Plus de jeux gra", Game.label);
	}

	@Test
	public void wrapping() {
		Font font = Game.fonts[3];
		byte[] about = Game.getTextBytes(font, 31);
		assertTrue(font.measure(about, 60) > font.measure(about, 138));
		int width = javax.microedition.lcdui.Font.getFont(0, 0, javax.microedition.lcdui.Font.SIZE_SMALL).stringWidth("xxxx xxx");
		// The width fits "xxxx xxx" but not "xxxx xxxx", so each line breaks after one word: lines
		// start at 0, 5 and 10, giving 3.
		assertEquals(3, font.measure(font.encode("xxxx xxxx xxxx"), width));
	}
}
