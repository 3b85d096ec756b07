import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

// A system font in one size, and the texts of the chosen language. Texts are kept as bytes,
// one byte a character (ISO 8859-1, which holds the letters of all five languages).
final class Font {
	/**
	 * These texts are shared by every Font, so loading a language changes them for all sizes at
	 * once.
	 */
	private static byte[][] texts;
	private static int firstId;
	private final javax.microedition.lcdui.Font font;
	private int color;
	// Set by measure; drawBytes breaks the lines where the last measure did.
	private int wrapWidth;

	Font(int size) {
		this.font = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_PLAIN, size);
		this.color = 0;
		this.wrapWidth = Integer.MAX_VALUE;
	}

	// The language data: a 16-bit count, then that many texts (writeUTF) with ids first, first + 1, ...
	static void load(DataInputStream stream, int first) {
		try {
			// The count is 0 to 65535. texts and firstId are replaced only after every text has
			// been read, so a read that fails keeps the previous language.
			byte[][] read = new byte[stream.readUnsignedShort()][];
			for (int i = 0; i < read.length; i++) {
				read[i] = encodeText(stream.readUTF());
			}
			texts = read;
			firstId = first;
		} catch (IOException e) {
		}
	}

	byte[] getBytes(int textId) {
		// An id below firstId or past the last text throws ArrayIndexOutOfBoundsException.
		return texts[textId - firstId];
	}

	byte[] encode(String text) {
		return encodeText(text);
	}

	private static byte[] encodeText(String text) {
		byte[] bytes = new byte[text.length()];
		for (int i = 0; i < bytes.length; i++) {
			char c = text.charAt(i);
			// Every character takes one byte: 'é' (233) stays as it is, and anything above 255
			// becomes '?'.
			bytes[i] = (byte) (c < 256 ? c : '?');
		}
		return bytes;
	}

	String decode(byte[] bytes) {
		char[] chars = new char[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// The mask undoes sign extension: byte -23 reads as 233, 'é'.
			chars[i] = (char) (bytes[i] & 255);
		}
		return new String(chars);
	}

	int getHeight() {
		return this.font.getHeight();
	}

	int getWidth() {
		return this.font.charWidth('M');
	}

	void setColors(int text, int back, int shade) {
		this.color = text;
	}

	// The end of the line that starts at start: before a newline, or after the last word that fits
	// in width; a word wider than width alone is cut where it overflows.
	private int lineEnd(String text, int start, int width) {
		int fit = start;
		int end = start;
		while (end < text.length() && text.charAt(end) != '\n') {
			end++;
			if (this.font.substringWidth(text, start, end - start) > width) {
				// A line always keeps at least one character, so the loops in measure and
				// drawBytes always move forward, however narrow the width.
				return fit > start ? fit : Math.max(end - 1, start + 1);
			}
			if (end == text.length() || text.charAt(end) == ' ' || text.charAt(end) == '\n') {
				fit = end;
			}
		}
		return end;
	}

	// The start of the next line: past the spaces or the newline that ended this one.
	private static int nextStart(String text, int end) {
		// A newline consumes only itself: "a\n\nb" gives three lines, the middle one empty, and
		// spaces after a newline are kept.
		if (end < text.length() && text.charAt(end) == '\n') {
			return end + 1;
		}
		while (end < text.length() && text.charAt(end) == ' ') {
			end++;
		}
		return end;
	}

	int measure(byte[] bytes, int width) {
		this.wrapWidth = width;
		String text = decode(bytes);
		int lines = 0;
		// For example, "xxxx xxxx xxxx" at the width of "xxxx xxx" gives 3 lines, one word each.
		for (int start = 0; start < text.length(); start = nextStart(text, lineEnd(text, start, width))) {
			lines++;
		}
		return lines;
	}

	// Draws the lines that measure counted, the first at y - offset; Hud clips them to the box
	// (w, h; -1 when there is none).
	void drawBytes(Graphics g, byte[] bytes, int x, int y, int w, int h, int offset, int anchor) {
		String text = decode(bytes);
		g.setFont(this.font);
		g.setColor(this.color);
		y -= offset;
		for (int start = 0; start < text.length(); y += getHeight()) {
			// The lines break at the width of the last measure call on this Font, so measure with
			// the same width must come first, or the lines differ from the ones counted.
			int end = lineEnd(text, start, this.wrapWidth);
			g.drawSubstring(text, start, end - start, x, y, anchor);
			start = nextStart(text, end);
		}
	}

	int drawString(Graphics g, String text, int x, int y, int anchor) {
		g.setFont(this.font);
		g.setColor(this.color);
		g.drawString(text, x, y, anchor);
		return this.font.stringWidth(text);
	}

	// Wrapped at width; returns the height drawn.
	int drawString(Graphics g, String text, int x, int y, int width, int anchor) {
		byte[] bytes = encode(text);
		int lines = measure(bytes, width);
		drawBytes(g, bytes, x, y, -1, -1, 0, anchor);
		return lines * getHeight();
	}

	int drawChar(Graphics g, int textId, int x, int y, int anchor) {
		return drawString(g, decode(getBytes(textId)), x, y, anchor);
	}
}
