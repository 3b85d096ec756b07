/*
 * Runs the game's top-level loop as a set of static state machines. init reads the application
 * properties, the language map, the UI helpers, the widgets and the saved settings; then update
 * and render are called each frame and switch on state. The game moves from the splash (1) through
 * the follow-up screens (2) and resource loading (3) to play (4), where Hud takes over. pause and
 * update share phase, pauseStart and elapsedOffset so that paused time is left out of frameTime.
 * Settings persist as 20 ints in one record, and the text helpers send ids below languageCount to
 * the in-memory language table and the rest to Font data.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Game {
  static Game instance = new Game();
  private static Dialog screen;
  private static Overlay overlay;
  static Hud hud;
  static KeyScreen canvas;
  static int width;
  static int height;
  static int originX;
  static int originY;
  static String vendor;
  static String appName;
  static String version;
  private static String demoFlag;
  /**
   * Stays true unless init matches the demo property.
   */
  static boolean fullVersion = true;
  static String label;
  static boolean hasLabelLink = false;
  static String url;
  static boolean hasUrl = false;
  /**
   * 0 until init runs; update and render act on 1 to 4, pause also checks 5, and exit sets 6.
   */
  static int state = 0;
  /**
   * 0 runs normally, 1 is the key-wait pause of the play states, and 2 is the pause of the splash
   * states, which only resume clears.
   */
  private static int phase = 0;
  private static short screenIndex;
  /**
   * Start time of the current splash screen; pause also stamps it when entering phase 2.
   */
  private static long stateStart;
  private static long lastTick = 1L;
  private static long pauseStart;
  /**
   * Sum of all phase 1 pauses, subtracted from the clock so that frameTime skips paused spans.
   */
  private static long elapsedOffset;
  static int frameTime;
  /**
   * Saved as 20 ints; index 0 is the sound switch, index 1 the language index, and index 2
   * defaults to 1.
   */
  static int[] settings = new int[20];
  /**
   * Load progress in 256ths, which reaches 256 once every script entry is loaded.
   */
  private static int progress = 0;
  private static int progressIndex;
  static int keyCode;
  private static int keyBuffer = 0;
  /**
   * Bit i is set once the key buffer has matched Dialog.keyCodes[i].
   */
  static int unlockedMask = 0;
  private static int savedLeftIcon;
  private static int savedRightIcon;
  private static int savedIconTimer;
  /**
   * Positions of the available languages, packed into the first indexMapCount slots.
   */
  static int[] indexMap;
  static int indexMapCount = 0;
  static int keysPressed;
  static int keysHeld;
  static int lastKeyState;
  static int mappedKey;
  static boolean linkChosen;
  static boolean menuShown;
  /**
   * -1 when no music plays and 0 after startMusic; sound effects only play at -1.
   */
  static int musicState;
  static Widget[] widgets;
  static Font[] fonts;
  private static String[] soundFiles;
  private static int languageIndex;
  private static String[][] languageTable;
  private static int languageCount;

  static {
    menuShown = false;
    musicState = -1;
    widgets = new Widget[42];
    fonts = new Font[4];
    soundFiles = new String[]{"attack.wav", "click.wav", "crumple.wav", "exp.wav", "open.wav", "pistol.wav", "stealth.wav", "theme.mid"};
    languageIndex = 0;
    languageTable = null;
    languageCount = 0;
  }

  Game() {
  }

  final void init() {
    // Runs once: after the first call state is 1, so later calls do nothing.
    if(state == 0) {
      canvas = GameCore.getCurrent();
      width = KeyScreen.screenWidth;
      height = KeyScreen.screenHeight;
      originX = KeyScreen.centerX;
      originY = KeyScreen.centerY;
      elapsedOffset = 0L;
      vendor = GameCore.getAppProperty2("MIDlet-Vendor");
      appName = GameCore.getAppProperty2("MIDlet-Name");
      version = "v" + GameCore.getAppProperty2("MIDlet-Version");

      // a specific HO-Demo property value marks a demo build
      try {
        demoFlag = GameCore.getAppProperty2("HO-Demo");
        if(demoFlag.trim().hashCode() == -2112829397) {
          fullVersion = false;
        }
      } catch (Exception e) {
        // A missing property throws on trim, and the build is left as full.
        ;
      }

      loadIndexMap();
      hud = new Hud(this);
      screen = new Dialog(this);
      overlay = new Overlay(this);
      Widget.load("/img.dat");
      Dialog.open();
      // Defaults come first so that loadSettings only overrides what it manages to read.
      loadDefaults();
      loadSettings();
      Dialog.reset();
      initSound();
      unlockedMask = 0;
      Dialog.refresh();
      menuShown = false;
      state = 1;
      phase = 0;
    }

  }

  final void exit() {
    // State 6 has no case in update or render, so nothing further advances per frame.
    state = 6;
    if(canvas != null) {
      KeyScreen.runGarbageCollector();
    }

    GameCore.requestFlush();
  }

  static void resume() {
    // Only the splash pause (phase 2) is lifted here; a phase 1 pause waits for a key in update.
    if(phase == 2) {
      phase = 0;
    }
  }

  static void markTime() {
    lastTick = System.currentTimeMillis();
  }

  static void update() {
    canvas.readKeys();
    // Nothing advances while phase is 2.
    if(phase != 2) {
      if(phase > 0) {
        if(keysPressed != 0) {
          // Example: a pause begun at 10,000 ms and ended by a key at 13,000 ms adds 3,000 to
          // elapsedOffset, so the next frameTime covers only time outside the pause.
          elapsedOffset += System.currentTimeMillis() - pauseStart;
          phase = 0;
          canvas.showIcons(savedLeftIcon, savedRightIcon, savedIconTimer);
          // Music restarts only in the play state, with Hud past state 1, sound enabled and no
          // menu shown.
          if(!menuShown && state == 4 && Hud.state >= 2 && GameCore.soundEnabled && state != 6) {
            startMusic(0);
          }
        }

      } else {
        long previousTick = lastTick;
        // lastTick is kept on the shifted clock, so frameTime is the gap in ms between two running
        // updates.
        frameTime = (int)((lastTick = System.currentTimeMillis() - elapsedOffset) - previousTick);
        // While the canvas is hidden, only the splash states 1 and 2 wait; the other states keep
        // updating.
        if(!DisplayHolder.instance.hidden || state != 1 && state != 2) {
          switch(state) {
          case 1:
            if(widgets[0] == null) {
              loadWidget(0);
              // An absent splash stays null: its timer is not restarted each frame, so it is skipped.
              if(widgets[0] != null) {
                stateStart = System.currentTimeMillis();
              }
            }

            // The splash and each screen after it stays up for just over 2 seconds; a screen whose
            // resource is absent (entry type -2) is skipped.
            if(System.currentTimeMillis() - stateStart > 2000L) {
              widgets[0] = null;
              // Entry 6 is checked before widget 1 is loaded; when it is absent, loading starts at
              // once.
              if(GameCore.getEntryType(6) == -2) {
                resetProgress();
                state = 3;
              } else {
                state = 2;
                loadWidget(1);
                stateStart = System.currentTimeMillis();
                screenIndex = 0;
              }
            }
            break;
          case 2:
            if(System.currentTimeMillis() - stateStart > 2000L) {
              // The screen just shown is released before the next one is loaded.
              widgets[1 + screenIndex] = null;
              ++screenIndex;
              // No more than two screens follow the splash, indexes 1 and 2.
              if(GameCore.getEntryType(6 + screenIndex) == -2 || screenIndex >= 2) {
                resetProgress();
                state = 3;
              } else {
                loadWidget(1 + screenIndex);
                stateStart = System.currentTimeMillis();
              }
            }
            break;
          case 3:
            // Loads one script entry per frame. With a script of 5 entries, progress steps through
            // 51, 102, 153, 204 and then 256, which ends loading.
            loadWidget(Dialog.script[progressIndex]);
            progress = (++progressIndex << 8) / Dialog.script.length;
            if(progress == 256) {
              GameCore.closeChunk();
              // Hud gets -settings[1]-1, so language index 0 passes -1 and index 2 passes -3.
              Hud.setState(0, -settings[1] - 1);
              state = 4;
            }
            break;
          case 4:
            // rolling buffer of the last six key codes; a matching code unlocks its bit
            if(Hud.state != 0 && keyCode != -1) {
              // Example: buffer 0x123456 with key code 7 becomes 0x234567, since the mask keeps
              // only the low 24 bits.
              keyBuffer = (keyBuffer << 4) + keyCode & 16777215;

              for(int i = 0; i < Dialog.keyCodes.length; ++i) {
                if(keyBuffer == Dialog.keyCodes[i]) {
                  unlockedMask |= 1 << i;
                  // Dialog is refreshed on each match so that it reflects the new unlockedMask.
                  Dialog.refresh();
                }
              }
            }

            Hud.updateState();
          default:
          }

        }
      }
    }
  }

  static void render(Graphics graphics) {
    // The same Graphics is handed to every drawing helper before anything is drawn this frame.
    Dialog.graphics = graphics;
    Overlay.graphics = graphics;
    Hud.graphics = graphics;
    // During phase 1 only the pause screen is drawn; phase 2 draws nothing.
    if(phase > 0) {
      if(phase == 1) {
        Dialog.drawPaused();
      }

    } else {
      switch(state) {
      case 1:
        if(widgets[0] != null) {
          clearScreen(graphics, 16777215);
          Widget.draw(graphics, widgets[0], originX, originY, 0x600);
        }

        return;
      case 2:
        clearScreen(graphics, 16777215);
        // The screen is loaded on demand if its slot is empty.
        if(widgets[1 + screenIndex] == null) {
          loadWidget(1 + screenIndex);
        }

        Widget.draw(graphics, widgets[1 + screenIndex], originX, originY, 0x600);
        return;
      case 3:
        Dialog.draw(progress);
        break;
      case 4:
        Hud.paintState();
      case 5:
      default:
      }

    }
  }

  static void pause() {
    // Music stops whatever the state.
    stopMusic();
    musicState = -1;
    GameCore.resumeAudio();
    if(phase == 0 && state <= 2) {
      phase = 2;
      stateStart = System.currentTimeMillis();
    }

    // The icon state saved here is restored by update once a key is pressed.
    if(phase == 0 && state >= 4 && state <= 5 && Hud.state != 0) {
      phase = 1;
      pauseStart = System.currentTimeMillis();
      savedLeftIcon = KeyScreen.leftIcon;
      savedRightIcon = KeyScreen.rightIcon;
      savedIconTimer = KeyScreen.iconTimer;
      canvas.showIcons(-1, -1, 0);
      // Key state is cleared so that the pause starts with no key recorded as pressed or held.
      KeyScreen.keyState = 0;
      keysPressed = 0;
      keysHeld = 0;
      Dialog.fade = 32;
    }

  }

  static void clearScreen(Graphics graphics, int color) {
    graphics.setColor(color);
    graphics.setClip(0, 0, width, height);
    graphics.fillRect(0, 0, width, height);
  }

  private static void resetProgress() {
    Dialog.close();
    progress = 0;
    progressIndex = 0;
  }

  static void loadWidget(int index) {
    // Each widget has four shorts in widgetData: a resource entry, two other values, and a style
    // word at offset 3.
    int offset = index << 2;
    // An absent resource leaves the slot unchanged.
    if(GameCore.getEntryType(Dialog.widgetData[offset]) == -2) {
      return;
    }

    int style = Dialog.widgetData[offset + 3];
    // Bit 64 is always added to the stored style.
    widgets[index] = Widget.create(Dialog.widgetData[offset], style | 64);
    widgets[index].activate();
  }

  static void clearWidget(int index) {
    widgets[index] = null;
  }

  static void drawLabel(Graphics graphics, int textId, int x, int y, int anchor) {
    if(Hud.state == 30) {
      // Hud state 30 draws with font 0, placed one font-width above the bottom of the screen, and
      // ignores y.
      drawText(fonts[0], graphics, textId, x, height - fonts[0].getWidth(), anchor);
    } else {
      drawText(fonts[1], graphics, textId, x, y, anchor);
    }

  }

  private static void loadDefaults() {
    settings[0] = 1;
    GameCore.setSoundEnabled(true);
    settings[1] = 0;
    settings[2] = 1;
    Dialog.load();
  }

  private static void loadSettings() {
    RecordStore store;
    try {
      // Opened without create, so a store that does not exist yet falls back to the defaults.
      store = RecordStore.openRecordStore("sabodat", false);
    } catch (Exception e) {
      loadDefaults();
      return;
    }

    try {
      // An empty store is closed and the defaults stay in effect.
      if(store.getNumRecords() == 0) {
        store.closeRecordStore();
        return;
      }

      byte[] record = store.getRecord(1);
      ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
      DataInputStream dataStream = new DataInputStream(byteStream);

      // Reads 20 ints, the 80 bytes that saveSettings writes; a shorter record ends in an
      // exception and keeps the values read so far.
      for(int i = 0; i < settings.length; ++i) {
        settings[i] = dataStream.readInt();
      }

      store.closeRecordStore();
    } catch (Exception e) {
      ;
    }

    // These run even after a failed read and apply whatever settings holds.
    GameCore.languageIndex = (byte)settings[1];
    if(settings[0] == 0) {
      GameCore.setSoundEnabled(false);
    } else {
      GameCore.setSoundEnabled(true);
    }

  }

  static void saveSettings() {
    RecordStore store;
    try {
      // The store is created on the first save.
      store = RecordStore.openRecordStore("sabodat", true);
    } catch (Exception e) {
      return;
    }

    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream dataStream = new DataOutputStream(byteStream);

    try {
      for(int i = 0; i < settings.length; ++i) {
        dataStream.writeInt(settings[i]);
      }
    } catch (IOException e) {
      return;
    }

    byte[] data = byteStream.toByteArray();

    try {
      // Record 1 is overwritten once it exists; otherwise the first add creates it.
      if(store.getNumRecords() > 0) {
        store.setRecord(1, data, 0, data.length);
      } else {
        store.addRecord(data, 0, data.length);
      }

      store.closeRecordStore();
    } catch (RecordStoreException e) {
      ;
    }

  }

  public static void initSound() {
    GameCore.resumeAudio();
    GameCore.startAudio(soundFiles);
  }

  static void playSound(int index) {
    // Effects play only while no music is running.
    if(musicState == -1) {
      GameCore.playSound(index);
    }

  }

  static void startMusic(int index) {
    if(musicState == -1) {
      // Entry 7 is started with looping on; repeated calls do nothing until stopMusic or
      // resetMusic sets musicState back to -1.
      GameCore.playEffect(7, true);
      musicState = 0;
    }

  }

  static void stopMusic() {
    if(musicState != -1) {
      GameCore.pauseAudio();
      musicState = -1;
    }

  }

  static void setMusicEnabled(boolean enabled) {
    GameCore.setSoundEnabled(enabled);
  }

  static void resetMusic() {
    musicState = -1;
    GameCore.resumeAudio();
  }

  private static void loadIndexMap() {
    GameCore.detectLanguage();
    // Example: availability flags true, false, true give indexMap {0, 2} and indexMapCount 2. The
    // array size comes from GameCore.availableLanguageCount, which must cover every true flag.
    indexMap = new int[GameCore.availableLanguageCount];
    indexMapCount = 0;

    for(int i = 0; i < GameCore.languageAvailable.length; ++i) {
      if(GameCore.languageAvailable[i]) {
        indexMap[indexMapCount++] = i;
      }
    }

  }

  static void setLanguage(int language) {
    // Loads the language data into GameCore.babbleStream, which Font.load then reads together with
    // the current table size.
    GameCore.loadBabble("/language", null, language);
    DataInputStream stream = GameCore.babbleStream;
    languageIndex = language;
    Font.load(stream, languageCount);
    url = GameCore.getAppProperty2("HO-URL-" + GameCore.localeCodes[language]);
    // The label is cut to 16 characters once more after decoding.
    if((label = decodeUnicode(GameCore.getAppProperty2("HO-Label-" + GameCore.localeCodes[language]))) != null && label.length() > 16) {
      label = label.substring(0, 16);
    }

    // A missing URL clears both link flags; a present URL leaves them as they were.
    if(url == null) {
      hasUrl = hasLabelLink = false;
    }

  }

  // expands \\uXXXX escapes and truncates the result to 16 characters
  private static String decodeUnicode(String text) {
    if(text != null && text.indexOf("\\u") >= 0) {
      StringBuffer buffer = new StringBuffer(text);
      int pos = 0;
      char[] hex = new char[4];

      do {
        if(buffer.charAt(pos++) == '\\' && buffer.charAt(pos) == 'u') {
          buffer.getChars(pos + 1, pos + 5, hex, 0);
          buffer.setCharAt(pos - 1, (char)Integer.parseInt(new String(hex), 16));
          buffer.delete(pos, pos + 5);
        }
      } while(pos < buffer.length());

      String result;
      if((result = buffer.toString()) != null && result.length() > 16) {
        result = result.substring(0, 16);
      }

      return result;
    } else {
      return text;
    }
  }

  static void setLanguageTable(String[][] table) {
    // Rows are text ids and columns are languages; the language column resets to 0.
    languageTable = table;
    languageCount = table.length;
    languageIndex = 0;
  }

  static void setLanguageIndex(int index) {
    languageIndex = index;
  }

  static byte[] getTextBytes(Font font, int textId) {
    // Ids below languageCount read languageTable[textId][languageIndex]; other ids come from the
    // font's own data.
    if(textId < languageCount) {
      return font.encode(languageTable[textId][languageIndex]);
    } else if(languageIndex == 0 && textId == 46) {
      byte[] bytes = font.getBytes(textId);
      bytes = replaceAll(replaceAll(new String(bytes), "<1>", ""), "<2>", "").getBytes();
      return bytes;
    } else {
      return font.getBytes(textId);
    }
  }

  static int drawText(Font font, Graphics graphics, int textId, int x, int y, int anchor) {
    return textId < languageCount?font.drawString(graphics, languageTable[textId][languageIndex], x, y, anchor):font.drawChar(graphics, textId, x, y, anchor);
  }

  static int drawTextAt(Font font, Graphics graphics, int textId, int x, int y, int width, int anchor) {
    return textId < languageCount?font.drawString(graphics, languageTable[textId][languageIndex], x, y, 17):font.drawString(graphics, font.decode(font.getBytes(textId)), x, y, 176, 17);
  }

  static String getMenuLabel(int index) {
    return fonts[1].decode(fonts[1].getBytes(166));
  }

  private static String replaceAll(String text, String target, String replacement) {
    StringBuffer buffer = new StringBuffer();

    int index;
    // Each pass copies the text up to the match plus the replacement, then continues after the
    // match. Example: a<1>b<1> with <1> and an empty replacement gives ab. Only non-empty markers
    // are passed here.
    while((index = text.indexOf(target)) != -1) {
      buffer.append(text.substring(0, index)).append(replacement);
      text = text.substring(index + target.length());
    }

    buffer.append(text);
    return buffer.toString();
  }
}
