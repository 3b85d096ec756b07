/*
 * Runs the game's frame loop on a full-screen canvas and routes system callbacks to whichever
 * GameCore is in currentScreen. A background thread calls onFrame, requests a repaint and sleeps
 * to keep a frame period of about 50 ms. paint draws the current screen plus GameCore's overlay,
 * or a "Loading" page while no screen is set. Key callbacks forward each key to the screen and
 * fold it into static bit sets for held keys, accumulated events, soft keys and digits. When
 * GameCore.flushRequested is set, the loop blanks the display, may open Game.url and ends the
 * MIDlet.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class DisplayHolder extends FullCanvas implements Runnable {
	private static boolean running;
	private static Thread loopThread;
	static DisplayHolder instance;
	static GameCore currentScreen;
	private static int pressedKeys;
	private static int softKeyState;
	private static int keyEvents;
	private static int digitKeys;
	private static long frameDelayMs;
	private static int minSleepMs;
	private static long lastFrameTime;
	private static boolean firstFrame;
	boolean hidden;

	static {
		running = true;
		instance = null;
		currentScreen = null;
		pressedKeys = 0;
		softKeyState = 0;
		digitKeys = 0;
		keyEvents = 0;
		firstFrame = true;
		frameDelayMs = 50L;
		minSleepMs = 15;
		lastFrameTime = 0L;
	}
	
	/**
	 * Creates the canvas only once. The constructor already starts the loop thread and sets
	 * instance, so the null check stops a second loop from starting; setCurrent then shows the
	 * canvas on the MIDlet's display.
	 */
	static void createAndShow() {
		if (instance == null) {
			instance = new DisplayHolder();
		    Display.getDisplay(GameMidletBase.midlet).setCurrent(instance);
		}
	}
	
	public DisplayHolder() {
		this.hidden = false;
		this.startThread();
		instance = this;
	}

	private void startThread() {
		loopThread = new Thread(this);
		loopThread.start();
	}
	
	public final void run() {
		boolean continueLoop = true;
		do {
			try {
				if (currentScreen != null && firstFrame) {
					firstFrame = false;
					frameDelayMs = 50;
				}
				try {
					if (currentScreen != null) {
						currentScreen.onFrame();
					}
					if (running) {
						this.repaint();
					}
					long now = System.currentTimeMillis();
					long elapsed = now - lastFrameTime;
					// The sleep tops up the time spent since the last frame ended to frameDelayMs,
					// clamped to [minSleepMs, frameDelayMs]. With 20 ms elapsed it sleeps 30; with
					// 45 ms the 5 is raised to 15; a negative elapsed, from a clock moved back, is
					// capped at 50.
					long sleepMs = frameDelayMs - elapsed;
					if (sleepMs > frameDelayMs) {
						sleepMs = frameDelayMs;
					}
					if (sleepMs < minSleepMs) {
						sleepMs = minSleepMs;
					}
					if (sleepMs > 0L) {
						Thread.sleep(sleepMs);
					}
					// Taken after the sleep, so the next elapsed value covers only the onFrame and
					// repaint work.
					lastFrameTime = System.currentTimeMillis();
				} catch (Exception mainFrameException) {
					"EXCEPTION IN MAIN FRAME ".concat(String.valueOf(mainFrameException));
				}
				// The loop ends once another thread has become loopThread or running has been
				// cleared.
				continueLoop = loopThread == Thread.currentThread() && running;
				if (GameCore.flushRequested) {
					continueLoop = false;
					// Clearing running stops further repaints from the loop. The single repaint
					// and serviceRepaints then push one black frame through paint before the
					// MIDlet is destroyed, with platformRequest called first when a link was
					// chosen.
					running = false;
					this.repaint();
					this.serviceRepaints();
					Thread.sleep(15L);
					if (Game.linkChosen) {
						GameMidletBase.midlet.platformRequest(Game.url);
					}
					GameMidletBase.midlet.notifyDestroyed();
				}
			} catch (Exception mainLoopException) {
			}
		} while (continueLoop);
		// the loop was left while still running: continue on a fresh thread
		if (running) {
			instance.startThread();
			return;
		}
		loopThread = null;
	}						
	
	protected final void paint(Graphics g) {
		if (GameCore.flushRequested) {
			g.setColor(0);
			g.setClip(0, 0, GameCore.displayWidth, GameCore.displayHeight);
			g.fillRect(0, 0, GameCore.displayWidth, GameCore.displayHeight);
			return;
		}
		if (currentScreen != null) {
			currentScreen.paintScreen(g);
			GameCore.paintOverlay(g);
		} else {
			g.setColor(16777215);
			g.fillRect(0, 0, GameCore.displayWidth, GameCore.displayHeight);
			g.setColor(0);
			g.drawString("Loading", GameCore.displayWidth >> 1, GameCore.displayHeight >> 1, 33);
		}
	}
	
	protected final void keyPressed(int keyCode) {
		try {
			if (currentScreen == null) {
				return;
			}
			if (keyCode == -6) {
				pressSoftKey(false);
				return;
			}
			if (keyCode == -7) {
				pressSoftKey(true);
				return;
			}
			// KEY_NUM0..KEY_NUM9 are 48..57, and Java uses only the low five bits of a shift
			// count, so '0' sets bit 16 and '9' sets bit 25.
			if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
				digitKeys = digitKeys | 1 << keyCode;
			}
			currentScreen.onKeyPressed(keyCode);
			int mask = 1 << GameCore.mapKeyCode(keyCode);
			pressedKeys = pressedKeys | mask;
			keyEvents = keyEvents | mask;
			return;
		} catch (Exception keyPressError) {
			return;
		}
	}
	
	protected final void keyReleased(int keyCode) {
		// Release handling is handed to a KeyReleaseTask on a new thread, so this callback returns
		// at once.
		Thread releaseThread = new Thread(new KeyReleaseTask(this, keyCode));
		releaseThread.start();
	}
	
	protected final void onKeyUp(int keyCode) {
		if (currentScreen == null) {
			return;
		}
		if (keyCode == -6) {
			releaseSoftKey(false);
			return;
		}
		if (keyCode == -7) {
			releaseSoftKey(true);
			return;
		}
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			digitKeys = digitKeys & 4095 - (1 << keyCode);
		}
		currentScreen.onKeyReleased(keyCode);
		int mask = 1 << GameCore.mapKeyCode(keyCode);
		pressedKeys = pressedKeys & Integer.MAX_VALUE - mask;
	}
	
	private static void releaseSoftKey(boolean right) {
		if (currentScreen == null) {
			return;
		}
		int base = right ? 8192 : 128;
		int mask = right ? base | 16 : base | 8;
		softKeyState = softKeyState & Integer.MAX_VALUE - mask;
		currentScreen.onSoftKeyReleased(right);
	}

	protected final void showNotify() {
		this.hidden = false;
		if (currentScreen != null) {
			currentScreen.onShow();
		}
	}
	
	protected final void hideNotify() {
		digitKeys = 0;
		// Digit bits are cleared whenever the canvas is hidden, but the screen is only told, and
		// hidden only set, when Hud is not in state 6.
		if (currentScreen != null && Hud.state != 6) {
			currentScreen.onHide();
			this.hidden = true;
		}
	}

	protected final void sizeChanged(int width, int height) {
	}
	
	protected final void pointerPressed(int x, int y) {
		if (currentScreen == null) {
			return;
		}
	}
	
	protected final void pointerReleased(int x, int y) {
		if (currentScreen == null) {
			return;
		}
	}
	
	protected final void pointerDragged(int x, int y) {
		if (currentScreen == null) {
			return;
		}
	}
	
	private static void pressSoftKey(boolean right) {
		if (currentScreen == null) {
			return;
		}
		currentScreen.onSoftKeyPressed(right);
		// The left soft key (-6) uses mask 136 (128|8) and the right one (-7) uses 8208 (8192|16).
		// The bits go into both softKeyState and the keyEvents set, and releaseSoftKey clears only
		// softKeyState.
		int base = right ? 8192 : 128;
		int mask = right ? base | 16 : base | 8;
		softKeyState = softKeyState | mask;
		keyEvents = keyEvents | mask;
	}
	
}
