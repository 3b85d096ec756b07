/*
 * Drives the front-end menus and splash screens as a static state machine keyed by state. setState
 * resets the selection, items, title and softkey icons for a new state and prepares its text.
 * updateState runs once per tick and reads Game.keysPressed and Game.keysHeld to move the
 * selection, scroll text, change settings or switch state. paintState draws the current state with
 * the Graphics held in graphics. Text is prepared into one of three slots (encoded bytes, measured
 * height, font index) and drawn from that slot, and states not handled here fall through to
 * Dialog.
 */
import javax.microedition.lcdui.Graphics;

public final class Hud {
	public static int state;
	private static Game game;
	static Graphics graphics;
	private static int screenHeight;
	private static int screenWidth;
	private static int centerX;
	private static int centerY;
	static int[] itemIds;
	static int menuTextId;
	static int hintTextId;
	static int hintHeight;
	static int itemCount;
	static int selectedIndex;
	private static int repeatTicks;
	static int scrollOffset;
	static int scrollMax;
	static int marker;
	static int subState;
	private static long stateStartTime;
	static boolean dirty;
	private static byte[][] textBuffers;
	private static int[] textHeights;
	private static int[] textFonts;
	private static int layoutX;
	static int layoutY;
	static int paneWidth;
	private static int paneHeight;

	/**
	 * Copies KeyScreen's screen size and centre once, so later changes there are not seen here.
	 * itemIds holds at most 16 entries.
	 */
	Hud(Game game) {
		Hud.game = game;
		screenWidth = KeyScreen.screenWidth;
		screenHeight = KeyScreen.screenHeight;
		centerX = KeyScreen.centerX;
		centerY = KeyScreen.centerY;
		itemIds = new int[16];
	}
	
	static void clipToScreen() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}
	
	static void updateState() {
		// repeatTicks counts consecutive ticks with any of the 0x10400c keys held and restarts at
		// zero as soon as none is held.
		repeatTicks = repeatTicks + 1;
		
		if ((Game.keysHeld & 0x10400c) == 0) {
			repeatTicks = 0;
		}
		if (subState == 0) {
			// auto-repeat held navigation keys every 12 ticks
			if (repeatTicks >= 12) {
				if ((Game.keysHeld & 0x4004) != 0) {
					Game.keysPressed = Game.keysPressed | 4;
				}
				if ((Game.keysHeld & 0x100008) != 0) {
					Game.keysPressed = Game.keysPressed | 8;
				}
				repeatTicks = 0;
			}
			int navUp = 0x4004;
			int navDown = 0x100008;
			// Moves are clamped, not wrapped. With 3 items, a down press at index 2 reaches 3 and
			// is set back to 2, and an up press at index 0 stays at 0.
			if ((Game.keysPressed & navUp) != 0) {
				selectedIndex = selectedIndex - 1;
				if (selectedIndex < 0) {
					selectedIndex = 0;
				}
			}
			if ((Game.keysPressed & navDown) != 0) {
				selectedIndex = selectedIndex + 1;
				if (selectedIndex == itemCount) {
					selectedIndex = itemCount - 1;
				}
			}
		}
		if (state == 0) {
			Dialog.handleKeys();
			// Stores the language that indexMap gives for the selected row in settings[1] and
			// saves it. It then opens state 1 with the saved sound row preselected through item id
			// 8 + settings[0].
			if ((Game.keysPressed & 0x20a00) != 0) {
				Game.setLanguage(Game.indexMap[selectedIndex]);
				Game.settings[1] = Game.indexMap[selectedIndex];
				Game.saveSettings();
				setState(1, 8 + Game.settings[0]);
			}
			// Bit 0x400 leaves through state 9, whose splash calls game.exit after 5000 ms.
			if ((Game.keysPressed & 0x400) != 0) {
				stateStartTime = System.currentTimeMillis();
				setState(9, -1);
			}
			return;
		}
		if (state == 5) {
			applyScrollKeys(4, false, 0x4004, 0x100008);
			if ((Game.keysPressed & 0x20a00) != 0) {
				// Game.linkChosen is the flag DisplayHolder checks to call
				// platformRequest(Game.url) on shutdown.
				Game.linkChosen = true;
				Game.resetMusic();
				game.exit();
			}
			if ((Game.keysPressed & 0x400) != 0) {
				setState(2, 45);
				return;
			}
			return;
		}
		if (state == 3) {
			// The text advances 2 pixels per tick. The screen ends once the offset reaches
			// scrollMax plus twice paneHeight, when the text has entered below the pane and left
			// through its top; with paneHeight 100 and scrollMax 300 that takes 250 ticks.
			scrollOffset = scrollOffset + 2;
			if ((Game.keysPressed & 0x400) != 0) {
				setState(2, 19);
			}
			if ((Game.keysPressed & 0x20a00) != 0 || scrollOffset >= scrollMax + (paneHeight << 1)) {
				// State 3 chains into state 4, either on timeout or on any of bits 0x20a00, and
				// state 4 returns to state 2 with id 19 preselected.
				setState(4, 0);
				return;
			}
			return;
		}
		if (state == 4) {
			scrollOffset = scrollOffset + 2;
			if ((Game.keysPressed & 0x400) != 0 || scrollOffset >= scrollMax + (paneHeight << 1)) {
				setState(2, 19);
				return;
			}
			return;
		}
		if (state == 6) {
			// The exit splash ends after 5 seconds, or at once on bit 0x400 when Game.label is
			// null.
			if (System.currentTimeMillis() - stateStartTime > 5000L) {
				game.exit();
			}
			if ((Game.keysPressed & 0x400) != 0 && Game.label == null) {
				game.exit();
			}
			return;
		}
		if (state == 8) {
			Dialog.handleKeys();
			if ((Game.keysPressed & 0x20a00) != 0) {
				// Row 0 starts music and returns to state 2. The other row turns sound off and
				// ends through state 7 or state 9, depending on Game.fullVersion.
				if (selectedIndex == 0) {
					Game.startMusic(0);
					setState(2, 20);
				} else {
					GameCore.soundEnabled = false;
					stateStartTime = System.currentTimeMillis();
					if (Game.fullVersion) {
						setState(7, -1);
					} else {
						setState(9, -1);
					}
				}
			}
			if ((Game.keysPressed & 0x400) != 0) {
				Game.startMusic(0);
				setState(2, 20);
				return;
			}
			return;
		}
		if (state == 7) {
			applyScrollKeys(4, false, 0x4004, 0x100008);
			if (System.currentTimeMillis() - stateStartTime > 5000L) {
				setState(9, -1);
			}
			if ((Game.keysPressed & 0x400) != 0) {
				setState(9, -1);
			}
			return;
		}
		if (state == 9) {
			GameCore.soundEnabled = false;
			if (System.currentTimeMillis() - stateStartTime > 5000L) {
				game.exit();
			}
			return;
		}
		if (state == 1) {
			Dialog.handleKeys();
			if ((Game.keysPressed & 0x20a00) != 0) {
				// The chosen row index becomes the setting. Row 0 (item 8) disables music; row 1
				// (item 9) enables it and starts track 0 unless Game.menuShown is set.
				Game.settings[0] = selectedIndex;
				Game.saveSettings();
				if (Game.settings[0] == 0) {
					Game.setMusicEnabled(false);
					Game.resetMusic();
				} else {
					Game.setMusicEnabled(true);
					if (!Game.menuShown) {
						Game.startMusic(0);
					}
				}
				setState(2, -1);
			}
			if (Game.indexMapCount > 1 && (Game.keysPressed & 0x400) != 0) {
				if (Game.indexMapCount == 1) {
					stateStartTime = System.currentTimeMillis();
					setState(9, -1);
				} else {
					setState(0, -Game.settings[1] - 1);
				}
			}
			return;
		}
		
		// All other states, including state 2, are ticked by Dialog.
		Dialog.tick();
	}

	static void paintState() {
		switch (state) {
			case 3:
			case 4:
				paintTextScreen(false);
				Dialog.endPaint();
				break;
			case 5:
			case 7:
				paintTextScreen(true);
				Dialog.endPaint();
				break;
			case 6:
			case 9:
				paintExitScreen();
				break;
			default:
				Dialog.paintDefault();
				break;
		}
	}

	/**
	 * Besides external calls, setState recurses once from state 0 when only one indexMap entry
	 * exists. After that nested call returns, the tail below still runs with state 1's items and
	 * hint.
	 */
	static void setState(int newState, int arg) {
		itemCount = 0;
		state = newState;
		// a negative argument selects item (-arg - 1) directly
		if (arg < 0) {
			selectedIndex = -arg - 1;
		} else {
			selectedIndex = 0;
		}
		menuTextId = -1;
		hintTextId = -1;
		repeatTicks = 0;
		marker = 9876;
		subState = 0;
		Game.canvas.showIcons(-1, -1, 0);
		scrollOffset = 0;
		scrollMax = 0;
		switch (state) {
			case 0:
				if (Game.indexMapCount == 1) {
					Game.setLanguage(Game.indexMap[0]);
					Game.settings[1] = Game.indexMap[0];
					Game.saveSettings();
					setState(1, 8 + Game.settings[0]);
					break;
				}
				for (int i = 0; i < Game.indexMapCount; i = i + 1) {
					addItem(0);
				}
				Game.canvas.showIcons(1, 2, -1);
				break;
				
			case 1:
				hintTextId = 22;
				addItem(8);
				addItem(9);
				if (Game.indexMapCount > 1) {
					Game.canvas.showIcons(1, 3, -1);
					break;
				}
				Game.canvas.showIcons(1, -1, -1);
				break;
				
			case 3:
				menuTextId = 19;
				setPaneText(31);
				// Extra height is added to the scroll range so that the lines paintTextScreen
				// draws after the text in state 3 also scroll through the pane.
				scrollMax = scrollMax + (Game.fonts[3].getHeight() << 2);
				Game.canvas.showIcons(36, 3, -1);
				break;
				
			case 4:
				menuTextId = 36;
				setPaneText(199);
				Game.canvas.showIcons(-1, 3, -1);
				break;
				
			case 5:
				if (Game.fullVersion) {
					menuTextId = 44;
					Game.canvas.showIcons(7, 3, -1);
					setPaneText(29);
					break;
				}
				menuTextId = 45;
				Game.canvas.showIcons(9, 8, -1);
				setPaneText(28);
				break;
				
			case 6:
				Game.stopMusic();
				stateStartTime = System.currentTimeMillis();
				// Widgets are cleared, and widget 0 loaded, only when widget 0 is absent; state 9
				// below always clears and reloads them.
				if (Game.widgets[0] == null) {
					int i = 0;
					while (i < Game.widgets.length) {
						Game.clearWidget(i);
						i = i + 1;
					}
					Game.loadWidget(0);
				}
				Game.canvas.showIcons(-1, 2, -1);
				break;
				
			case 7:
				Game.stopMusic();
				stateStartTime = System.currentTimeMillis();
				Game.canvas.showIcons(-1, 2, -1);
				if (Game.url == null) {
					setPaneText(30);
					break;
				}
				setPaneText(29);
				break;
				
			case 8:
				hintTextId = 25;
				addItem(8);
				addItem(9);
				Game.canvas.showIcons(1, 3, -1);
				break;
				
			case 9:
				int j = 0;
				while (j < Game.widgets.length) {
					Game.clearWidget(j);
					j = j + 1;
				}
				Game.resetMusic();
				System.gc();
				Game.loadWidget(0);
				Game.markTime();
				stateStartTime = System.currentTimeMillis();
				break;
				
			default:
				Dialog.enterDefault();
				break;
		}
		// A non-negative arg is an item id, and the row holding that id is selected; otherwise row
		// 0 stays. For example, setState(1, 9) selects row 1, because items 8 and 9 were added in
		// that order.
		if (arg >= 0) {
			int k = 0;
			while (k < itemCount) {
				if (itemIds[k] != arg) {
					k = k + 1;
					continue;
				}
				selectedIndex = k;
				break;
			}
		}
		// Clamps the selection to the last row, so in states with no items selectedIndex ends at
		// -1.
		if (selectedIndex >= itemCount) {
			selectedIndex = itemCount - 1;
		}
		if (hintTextId != -1) {
			// The hint is prepared in slot 0, wrapped to the screen width less 20, and its pixel
			// height is kept in hintHeight.
			hintHeight = prepareText(0, hintTextId, 1, Game.width - 20);
		}
	}
	
	/**
	 * Paints a white page with widget 0 centred, a credit line in slot 0 and a web line just above
	 * KeyScreen.iconY. Anchors 17 and 33 centre text horizontally at its top or bottom edge.
	 */
	private static void paintExitScreen() {
		graphics.setColor(16777215);
		clipToScreen();
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		Game.fonts[0].setColors(7556925, 16777215, 0);
		Widget.draw(graphics, Game.widgets[0], centerX, centerY, 0x600);
		loadText(0, "(C)2009 Sample Studio", 0, screenWidth, centerX, 3, 17);
		Game.fonts[0].drawString(graphics, "www.studio.example", centerX, KeyScreen.iconY - 2, 33);
	}

	static void addItem(int id) {
		// Items beyond the 16 slots are dropped without notice.
		if (itemCount == itemIds.length) {
			return;
		}
		itemIds[itemCount] = id;
		itemCount += 1;
	}

	/**
	 * Moves scrollOffset by step for each held direction and clamps it into [0, scrollMax].
	 */
	static void applyScrollKeys(int step, boolean wrap, int upMask, int downMask) {
		if ((Game.keysHeld & upMask) != 0) {
			scrollOffset = scrollOffset - step;
		}
		if ((Game.keysHeld & downMask) != 0) {
			scrollOffset = scrollOffset + step;
		}
		if (scrollOffset < 0) {
			scrollOffset = 0;
		}
		if (scrollOffset > scrollMax) {
			scrollOffset = scrollMax;
		}
	}

	/**
	 * The pane origin is fixed. The given width sets the wrap width used by setPaneText, and the
	 * given height sets the clip height used by paintTextScreen.
	 */
	static void setLayout(int w, int h, int width, int height) {
		layoutX = 35;
		layoutY = 51;
		paneWidth = width;
		paneHeight = height;
	}

	static void setPaneText(int textId) {
		computeTextHeight(textId, 3, paneWidth, paneHeight);
	}

	/**
	 * scrollMax is the part of the text taller than the pane: 500 px of text in a 200 px pane
	 * gives 300, and shorter text gives 0 and no scrolling.
	 */
	static void computeTextHeight(int textId, int font, int width, int height) {
		scrollMax = prepareText(0, textId, font, width) - height;
		if (scrollMax < 0) {
			scrollMax = 0;
		}
		scrollOffset = 0;
	}

	/**
	 * With scrolledByKeys, text is drawn from its left-top corner at layoutX, starting from
	 * scrollOffset, with a scroll bar when it overflows. Otherwise it is centred and offset by
	 * paneHeight, so at scrollOffset 0 it starts just below the pane and rises as states 3 and 4
	 * add 2 per tick.
	 */
	static void paintTextScreen(boolean scrolledByKeys) {
		Dialog.beginPaint();
		paintTitle();
		graphics.setClip(0, layoutY, screenWidth, paneHeight);
		if (scrolledByKeys) {
			drawPrepared(0, layoutX, layoutY, screenWidth, paneHeight, scrollOffset, 20);
			if (scrollMax > 0) {
				paintScrollBar(screenWidth - 8, layoutY, paneHeight, false);
			}
			return;
		}
		int textTop = layoutY + paneHeight - scrollOffset;
		drawPrepared(0, centerX, layoutY, screenWidth, paneHeight, scrollOffset - paneHeight, 17);
		if (state != 3) {
			return;
		}
		// The extra lines start three font-3 lines below the end of the scrolled text and move
		// with it. The vendor line is prepared in slot 1, so the text in slot 0 is kept.
		int y = textTop + textHeights[0] + Game.fonts[3].getHeight() * 3;
		loadText(1, Game.vendor, 3, paneWidth, centerX, y, 17);
		y += textHeights[1];
		Game.fonts[3].drawString(graphics, Game.appName, centerX, y, 17);
		y += Game.fonts[3].getHeight();
		Game.fonts[3].drawString(graphics, Game.version, centerX, y, 17);
		if (Game.fullVersion) {
			y += Game.fonts[3].getHeight();
			Game.fonts[3].drawString(graphics, "DEMO", centerX, y, 17);
		}
	}
	
	static void paintTitle() {
		if (menuTextId != -1) {
			// The titles with ids 44 and 45, used by state 5, are replaced by Game.label when a
			// label is set.
			if (Game.label != null && (menuTextId == 45 || menuTextId == 44)) {
				Game.fonts[1].drawString(graphics, Game.label, Game.originX, 4, 17);
			} else {
				Game.drawTextAt(Game.fonts[1], graphics, menuTextId, Game.originX, 4, 176, 17);
			}
			if (Game.fullVersion && menuTextId == 14) {
				Game.drawText(Game.fonts[1], graphics, 13, layoutX + paneWidth, layoutY, 24);
			}
		}
	}

	static void paintScrollBar(int x, int y, int h, boolean style0) {
		// The thumb length is h scaled by the visible share of the content. With h 100 and
		// scrollMax 300 it is 25, drawn at y + 75 * scrollOffset / 300; with scrollMax 0 the thumb
		// fills the track at y, which avoids a division by zero.
		int len = h * h / (scrollMax + h);
		if (len > h) {
			len = h;
		}
		int pos = scrollMax == 0 ? y : y + (h - len) * scrollOffset / scrollMax;
		clipToScreen();
		// The widget style builds the track from frames of widget 5, repeated every frame height,
		// then adds end caps at the top and bottom. Without that style a plain outline and bar are
		// drawn.
		if (style0 && Game.widgets[5] != null) {
			graphics.setColor(5271632);
			graphics.fillRect(x + 1, pos + 1, 4, len);
			for (int i = 0; i < h; i = i + Game.widgets[5].getFrameHeight()) {
				Game.widgets[5].drawFrame(graphics, x - 2, y + i, 1, 0);
			}
			Game.widgets[5].drawFrame(graphics, x - 2, y + 6, 0, 0x1000);
			Game.widgets[5].drawFrame(graphics, x - 2, y + h - 7, 2, 0);
			return;
		}
		
		if (Game.widgets[3] == null && !style0) {
			graphics.setColor(0);
		} else {
			graphics.setColor(16777215);
		}
		graphics.drawRect(x, y - 1, 6, h + 3);
		graphics.fillRect(x + 2, pos + 1, 3, len);
	}

	static void drawTextAt(int slot, int id, int font, int maxWidth, int x, int y, int anchor) {
		prepareText(slot, id, font, maxWidth);
		drawPrepared(slot, x, y, -1, -1, 0, anchor);
	}

	private static void loadText(int slot, String text, int fontIndex, int width, int x, int y, int anchor) {
		// Encodes a literal string instead of a text id. The height is the line count returned by
		// measure times the font height.
		textBuffers[slot] = Game.fonts[fontIndex].encode(text);
		textHeights[slot] = Game.fonts[fontIndex].measure(textBuffers[slot], width) * Game.fonts[fontIndex].getHeight();
		textFonts[slot] = fontIndex;
		drawPrepared(slot, x, y, -1, -1, 0, 17);
	}

	/**
	 * Returns the wrapped height in pixels, which setState and computeTextHeight use for
	 * hintHeight and scrollMax.
	 */
	private static int prepareText(int slot, int id, int fontIndex, int width) {
		textBuffers[slot] = Game.getTextBytes(Game.fonts[fontIndex], id);
		textHeights[slot] = Game.fonts[fontIndex].measure(textBuffers[slot], width) * Game.fonts[fontIndex].getHeight();
		textFonts[slot] = fontIndex;
		return textHeights[slot];
	}

	private static void drawPrepared(int slot, int x, int y, int width, int height, int offset, int anchor) {
		Game.fonts[textFonts[slot]].drawBytes(graphics, textBuffers[slot], x, y, width, height, offset, anchor);
	}

	static {
        textBuffers = new byte[3][];
        textHeights = new int[3];
        textFonts = new int[3];
	}
}
