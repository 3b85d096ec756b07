import javax.microedition.lcdui.Graphics;

// The menu frame: the loading bar, the pause screen, the item menus and the game's data tables.
final class Dialog {
	static Graphics graphics;
	static int fade;
	// Four shorts a widget: its resource entry, two unused, its style (frames).
	static short[] widgetData = {
		0, 0, 0, 1, // 0: the publisher splash, also the exit screens' logo
		6, 0, 0, 1, // 1 and 2: the screens after the splash
		7, 0, 0, 1,
		1, 0, 0, 1, // 3: the menu background
	};
	// The widgets loaded under the loading bar.
	static short[] script = {3};
	// Six digits a code, one a nibble.
	static int[] keyCodes = {0x131071, 0x760913};

	Dialog(Game game) {
	}

	static void open() {
		Game.fonts[0] = new Font(javax.microedition.lcdui.Font.SIZE_SMALL);
		Game.fonts[1] = new Font(javax.microedition.lcdui.Font.SIZE_MEDIUM);
		Game.fonts[2] = new Font(javax.microedition.lcdui.Font.SIZE_LARGE);
		// Font 3 is a small font of its own, so its colour and wrap width stay apart from font
		// 0's.
		Game.fonts[3] = new Font(javax.microedition.lcdui.Font.SIZE_SMALL);
		Game.setLanguageTable(GameCore.localizedStrings);
		Hud.setLayout(Game.width, Game.height, Game.width - 70, Game.height - 72);
	}

	static void close() {
		GameCore.release();
	}

	static void reset() {
		KeyScreen.resetKeys();
	}

	static void load() {
	}

	static void refresh() {
	}

	static void draw(int progress) {
		int barWidth = Game.width - 40;
		Game.clearScreen(graphics, 16777215);
		Game.drawText(Game.fonts[1], graphics, 11, Game.originX, Game.originY - 4, 33);
		graphics.setColor(0);
		graphics.drawRect(20, Game.originY + 4, barWidth, 8);
		// progress runs from 0 to 256 for a full bar: with a screen 208 wide, barWidth is 168 and
		// progress 128 fills 168 * 128 >> 8 = 84 pixels.
		graphics.fillRect(20, Game.originY + 4, barWidth * progress >> 8, 8);
	}

	// The pause screen fades in from black while fade counts down.
	static void drawPaused() {
		// fade 32 gives level 0 (black) and fade 0 gives 255 (white); fade 16 gives 16 * 255 >> 5
		// = 127, the same grey in all three channels.
		int level = (32 - fade) * 255 >> 5;
		Font font = Game.fonts[1];
		byte[] text = Game.getTextBytes(font, 12);
		int height = font.measure(text, Game.width - 20) * font.getHeight();
		Game.clearScreen(graphics, level << 16 | level << 8 | level);
		// measure has to run first: it sets the wrap width drawBytes uses, and its line count
		// centres the block on originY.
		font.drawBytes(graphics, text, Game.originX, Game.originY - (height >> 1), -1, -1, 0, 17);
		if (fade > 0) {
			fade--;
		}
	}

	static void beginPaint() {
		Game.clearScreen(graphics, 16777215);
		Widget.draw(graphics, Game.widgets[3], Game.originX, Game.originY, 0x600);
	}

	static void endPaint() {
		Hud.clipToScreen();
	}

	// The item menus: the hint, then the items with the selected one marked.
	static void paintDefault() {
		Font font = Game.fonts[2];
		int step = font.getHeight() + 6;
		int y = Game.originY - (Hud.itemCount * step >> 1);
		beginPaint();
		if (Hud.hintTextId != -1) {
			Hud.drawTextAt(0, Hud.hintTextId, 1, Game.width - 20, Game.originX, 12, 17);
			// The items never start above 24 pixels past the hint's height, so the hint drawn at y
			// 12 is never covered.
			y = Math.max(y, Hud.hintHeight + 24);
		}
		for (int i = 0; i < Hud.itemCount; i++) {
			if (i == Hud.selectedIndex) {
				graphics.setColor(16777215);
				// The highlight starts 3 pixels above the text and is step (font height + 6) tall,
				// so highlights of neighbouring items touch without overlapping.
				graphics.fillRect(20, y - 3, Game.width - 40, step);
			}
			if (Hud.state == 0) {
				// State 0 is the language list: its names come from the first row of localized
				// strings through indexMap, not from text ids.
				font.drawString(graphics, GameCore.localizedStrings[0][Game.indexMap[i]], Game.originX, y, 17);
			} else {
				Game.drawText(font, graphics, Hud.itemIds[i], Game.originX, y, 17);
			}
			y += step;
		}
		endPaint();
	}

	// In the language list the soft keys speak the highlighted language.
	static void handleKeys() {
		if (Hud.state == 0) {
			Game.setLanguageIndex(Game.indexMap[Hud.selectedIndex]);
		}
	}

	// The main menu: About, the link screen when there is a URL, Exit.
	static void enterDefault() {
		Hud.addItem(19);
		if (Game.url != null) {
			Hud.addItem(45);
		}
		Hud.addItem(20);
		Game.canvas.showIcons(1, 2, -1);
	}

	static void tick() {
		if ((Game.keysPressed & 0x20a00) != 0) {
			int item = Hud.itemIds[Hud.selectedIndex];
			// Item 19 opens state 3, item 45 state 5, and any other item state 8, the exit
			// question; the 0x400 keys go straight to state 8.
			Hud.setState(item == 19 ? 3 : item == 45 ? 5 : 8, -1);
		} else if ((Game.keysPressed & 0x400) != 0) {
			Hud.setState(8, -1);
		}
	}
}
