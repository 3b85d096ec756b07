/*
 * Turns platform key events into a bitmask shared with Game, and draws the game with optional
 * soft-key labels on top. The press and release handlers set and clear bits in the static
 * keyState. Each readKeys call copies that mask into Game, works out which keys are newly pressed
 * and marks double presses with bit 24. paintScreen hands drawing to Game.render and then overlays
 * labels whose height follows iconTimer, while onFrame runs Game.init whenever Game.state is 0 and
 * then Game.update.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class KeyScreen extends GameCore {
    private Game game = Game.instance;
    static int screenHeight;
    static int screenWidth;
    static int centerX;
    static int centerY;
    static int keyState = 0;
    private static int lastMappedKey = -1;
    private static int lastDigit = -1;
    private static int lastAction = -1;
    private static long lastKeyTime;
    private static int previousKeyState;
    private static boolean keyRepeat = false;
    static boolean suppressPaint = false;
    /**
     * Indexed by digit 0 to 9, this gives the value stored in lastMappedKey; digits 0 and 5 map to
     * -1.
     */
    private static int[] digitToKey = new int[]{-1, 7, 0, 1, 6, -1, 2, 5, 4, 3};
    static int leftIcon = -1;
    static int rightIcon = -1;
    static int iconTimer = 0;
    static int iconY = 0;


    KeyScreen() {
        // Width and height are both 208, so centerX and centerY are both 104.
        int width = 208;
        screenWidth = width;
        screenHeight = width;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
    }

    public final void paintScreen(Graphics g) {
        // Soft key labels slide in from the bottom edge while the timer counts down
        if (iconTimer == -1 || iconTimer > 3) {
            iconY = screenHeight - 15;
        } else if (iconTimer != 0) {
            // Subtraction binds before the shift, so timer 3 gives 193 + 4 = 197, timer 2 gives
            // 201 and timer 1 gives 205: the labels move down 4 pixels per frame.
            iconY = screenHeight - 15 + (4 - iconTimer << 2);
        } else {
            iconY = screenHeight;
        }
        // Only positive timers count down, so -1 keeps the labels at full height until showIcons
        // changes it.
        if(iconTimer > 0)
            --iconTimer;
        Game.render(g);
        // The check uses the already-decremented timer, so a frame that starts at timer 1 is not
        // drawn. suppressPaint skips the labels for one frame only, because it is cleared below.
        if(!suppressPaint && iconTimer != 0 && iconY <= screenHeight) {
            g.setClip(0, 0, screenWidth, screenHeight);
            if(leftIcon != -1)
                Game.drawLabel(g, leftIcon, 2, iconY, 20);
            if(rightIcon != -1)
                Game.drawLabel(g, rightIcon, screenWidth - 2, iconY, 24);
        }
        suppressPaint = false;
    }

    /**
     * With t = 5, the labels draw at full height for two frames, then at 197 and 201, and then
     * stop.
     */
    final void showIcons(int l, int r, int t) {
        leftIcon = l;
        rightIcon = r;
        iconTimer = t;
    }

    final void readKeys() {
        Game.keysHeld = keyState;
        int pressed;
        // Newly pressed bits are those set now but not at the previous call. lastKeyState must be
        // updated after this, or every held key would read as a new press each frame.
        Game.keysPressed = pressed = keyState & ~Game.lastKeyState;
        Game.lastKeyState = keyState;
        Game.mappedKey = lastMappedKey;
        // Bits 12..21 hold the digit keys
        if((pressed & 0x3ff000) != 0)
            Game.keyCode = lastDigit;
        else Game.keyCode = -1;
        // The same key pressed again within 400 ms counts as a double press
        if (pressed != 0) {
            // A double press needs exactly the same pressed mask as last time. After it, keysHeld
            // keeps bit 24 for as long as that same mask stays held.
            if (pressed == previousKeyState && System.currentTimeMillis() - lastKeyTime < 400L) {
                Game.keysPressed = Game.keysPressed | 0x1000000;
                keyRepeat = true;
            } else
                previousKeyState = pressed;
            lastKeyTime = System.currentTimeMillis();
        }
        if(keyRepeat && Game.keysHeld == previousKeyState) {
            Game.keysHeld = Game.keysHeld | 0x1000000;
            return;
        }
        keyRepeat = false;
    }

    /**
     * This clears held bits and the mapped key but leaves lastDigit as it is.
     */
    static void resetKeys() {
        keyState = 0;
        lastMappedKey = -1;
    }

    final void onSoftKeyPressed(boolean right) {
        // The right soft key sets bit 10, the same bit the -8 key sets; the left one sets bit 9.
        if(right)
            keyState = keyState | 1024;
        else
            keyState = keyState | 512;
    }

    final void onSoftKeyReleased(boolean right) {
        if(right)
            keyState = keyState & ~1024;
        else
            keyState = keyState & ~512;
    }

    protected final void onKeyPressed(int key) {
        if(key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            // Digit 9 sets bit 21 (0x200000), the top of the 0x3ff000 range that readKeys tests.
            keyState = keyState | 4096 << key - Canvas.KEY_NUM0;
            lastMappedKey = digitToKey[key - Canvas.KEY_NUM0];
            lastDigit = key - Canvas.KEY_NUM0;
            return;
        }
        lastDigit = -1;
        switch(key) {
            default:
                switch (GameCore.mapKeyCode(key)) {
                    case Canvas.LEFT:
                        // Pressing one direction clears the opposite one, so left and right, or up
                        // and down, are never held together.
                        keyState = keyState & ~2 | 1;
                        return;
                    case Canvas.RIGHT:
                        keyState = keyState & ~1 | 2;
                        return;
                    case Canvas.UP:
                        keyState = keyState & ~8 | 4;
                        return;
                    case Canvas.DOWN:
                        keyState = keyState & ~4 | 8;
                        return;
                }
                return;
            // Raw code -8 sets bit 10 and -5 sets bit 11. Pound sets bit 22 and star sets bit 23,
            // and any other code goes through the default mapping.
            case -8:
                keyState = keyState | 1024;
                return;
            case -5:
                keyState = keyState | 2048;
                return;
            case Canvas.KEY_POUND:
                keyState = keyState | 4194304;
                return;
            case Canvas.KEY_STAR:
                keyState = keyState | 8388608;
                return;
        }
    }

    protected final void onKeyReleased(int key) {
        if(key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
            // Only this digit's bit is cleared, but lastMappedKey and lastDigit reset even if
            // another digit is still held.
            keyState = keyState & ~(4096 << key - Canvas.KEY_NUM0);
            lastMappedKey = -1;
            lastDigit = -1;
            return;
        }
        switch(key) {
            default:
                switch(GameCore.mapKeyCode(key)) {
                    case Canvas.LEFT:
                        // Releasing a direction clears only its own bit, since the opposite bit
                        // was already cleared on press.
                        keyState = keyState & ~1;
                        return;
                    case Canvas.RIGHT:
                        keyState = keyState & ~2;
                        return;
                    case Canvas.UP:
                        keyState = keyState & ~4;
                        return;
                    case Canvas.DOWN:
                        keyState = keyState & ~8;
                        return;
                }
                return;
            case -8:
                keyState = keyState & ~1024;
                return;
            case -5:
                keyState = keyState & ~2048;
                return;
            case Canvas.KEY_POUND:
                keyState = keyState & ~4194304;
                return;
            case Canvas.KEY_STAR:
                keyState = keyState & ~8388608;
                return;
        }
    }

    static void runGarbageCollector() {
        System.gc();
    }

    protected final void onHide() {
        Game.pause();
    }

    protected final void onShow() {
        Game.resume();
    }

    public final void onFrame() {
        // Init runs before update on any frame where state is 0.
        if(Game.state == 0)
            Game.instance.init();
        Game.update();
    }
}
