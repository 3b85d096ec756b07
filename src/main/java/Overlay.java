/*
 * Keeps a shared static Graphics; its constructor takes a Game and stores nothing.
 */
import javax.microedition.lcdui.Graphics;

final class Overlay {
	static Graphics graphics;

	Overlay(Game game) {
	}
}
