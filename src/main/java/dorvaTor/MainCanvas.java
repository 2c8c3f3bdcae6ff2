/*
 * Runs a J2ME game: this canvas owns the game thread, the screen, input, music and resource
 * loading. The constructor loads the string table and starts `run`, which shows the splash until
 * its phase reaches 2 and then ticks the current `Screen` about every 65 ms, repainting
 * synchronously after each tick. Key presses, HUD taps and soft commands all become bit flags in
 * shared input fields, which scenes poll through `consumeTapped`, `isHeld` and `isLongPressed`.
 * Static helpers read level data, `.pak` resource packs, record-store saves and MIDI tracks, and
 * draw bitmap digits. `initPacks` must run before `loadPack`, `initMusicFlags` before `playMusic`,
 * and `loadCharSets` before any bitmap-text call.
 */
package dorvaTor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Runnable so the constructor can start the game loop on its own thread; CommandListener so soft
 * keys and the error form's command come back here.
 */
public final class MainCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Palette defaults come from the static block; `loadLevelData` overwrites them when the level
     * file contains its trailing palette section.
     */
    public static int colorHighlight;
    public static int colorPanel;
    public static int colorBorder;
    public static int colorShadow;
    public static int colorFrame;
    public static int colorAccentLow;
    public static int colorAccentMid;
    public static int colorTitle;
    public static int colorButton;
    public static int colorIcon;
    public static int colorBackground;
    public static int colorWhite;
    public static int colorGray;
    public static int colorGreen;
    public static int colorYellow;
    public static int colorRed;
    public static int colorBlue;
    public static int colorSky;
    public static int colorPurple;
    public static int colorBrown;
    public static int colorCyanDeep;
    public static int colorTeal;
    public static int colorSlate;
    public static int colorOlive;
    public static int colorNavy;
    public static int colorSand;
    public static int colorCream;
    public static int colorMint;
    public static int colorRose;
    public static int colorAmber;
    public static int colorIvory;
    public static int colorDusk;
    public static int colorLime;
    public static int colorAzure;
    public static int colorPlum;
    public static int colorCoral;
    public static int colorSlateBlue;
    public static int colorForest;
    public static int colorIndigo;
    public static int colorOchre;
    public static int colorSilver;
    public static int colorPewter;
    public static int colorCyanBright;
    /**
     * Role colors take the palette value at class initialisation; they hold copies of ints, so a
     * later palette read in `loadLevelData` does not change them.
     */
    public static int activeItemColor;
    public static int disabledItemColor;
    public static int statBorderColor;
    public static int statFillColor;
    public static int popupBorderColor;
    public static int popupFillColor;
    public static int tabBorderColor;
    public static int tabFillColor;
    public static int tabTextColor;
    public static int unitHeaderFillColor;
    public static int unitInfoBorderColor;
    public static int unitInfoFillColor;
    public static int enemyMessageBorderColor;
    public static int enemyMessageFillColor;
    public static int neutralMessageBorderColor;
    public static int neutralMessageFillColor;
    public static int neutralMessageTextColor;
    public static int listColor;
    public static int mapBackgroundColor;
    public static int colorAccent;
    public static int colorDark;
    public static int colorOutline;
    /**
     * Read from level data just before the palette; defaults to 0.
     */
    public static int mode;
    private static Display display;
    /**
     * Scene that receives ticks, key events and paint calls; `setScene` replaces it.
     */
    public Screen currentScene;
    /**
     * Captured once in the constructor; `playHeight` is the canvas height minus the HUD strip.
     */
    public static int screenWidth;
    public static int playHeight;
    public static String[] menuItems;
    /**
     * Entry 0 gates all music: `playMusic` does nothing while it is false, and `hideNotify` checks
     * it before queuing a resume.
     */
    public static boolean[] musicFlags;
    /**
     * Both fonts are the same small system font, and each line height is its baseline plus 6
     * pixels of padding.
     */
    public static final Font baseFont;
    public static final Font defaultFont;
    private static int smallFontBaseline;
    public static final int smallLineHeight;
    public static final int baseFontBaseline;
    public static final int baseLineHeight;
    /**
     * Keeps the tick loop in `run` going; `stopRunning` clears it.
     */
    private boolean running;
    /**
     * While true, `paint` draws nothing at all; the static block starts it as true.
     */
    public static boolean loading;
    /**
     * Set by `hideNotify`; while true the tick loop skips scene updates, and a star key or a tap
     * clears it.
     */
    public static boolean paused;
    /**
     * FIFO of ticker messages; `messageScroll` is the pixel offset of the head message and
     * `messageCount` caps the queue at 6.
     */
    private static Vector messageQueue;
    private static short messageScroll;
    private static byte messageCount;
    private static Random random;
    /**
     * Three digit-font sprites, indexed by the `setIndex` used in the text helpers; `charMaps`
     * rows map characters to cells in them.
     */
    private static Sprite2[] charSets;
    private static byte[][] charMaps;
    /**
     * Track waiting to start, or -1; the tick loop retries it once `musicDelay` ticks have passed,
     * with `pendingLoops` as its loop count.
     */
    private static int pendingMusic;
    private static int pendingLoops;
    public static int musicDelay;
    private static String[] musicNames;
    private static byte[] musicPlayable;
    private static Player musicPlayer;
    /**
     * Per-track flag that `playMusic` requires; it is cleared while a player is being created and
     * stays false if creation throws.
     */
    private static boolean[] musicLoaded;
    /**
     * `currentMusic` blocks restarting the track already playing; `lastMusic` and `lastLoopCount`
     * let `hideNotify` requeue a looping track.
     */
    private static int currentMusic;
    private static int lastMusic;
    private static int lastLoopCount;
    /**
     * Both are set by `showError`, so the hide caused by the error form neither pauses the game
     * nor releases `suspended`.
     */
    private boolean resumeOnShow;
    private boolean suspended = false;
    /**
     * Five pack slots; `packNames[p][i]` names the blob in `packBlobs[p][i]`, and a null slot
     * means it is not loaded.
     */
    private static byte[][][] packBlobs;
    private static String[][] packNames;
    public static BattleScreen battleScreen;
    /**
     * Height in pixels of the on-screen button strip under the playfield, drawn only when
     * `hudVisible` is true.
     */
    public static int hudHeight;
    public static boolean hudVisible;
    /**
     * `heldKeys` has the bits of keys currently down, `pressedKey` the last single key pressed
     * (for long presses), and `tappedKeys` collects presses until `consumeTapped` takes them.
     */
    private int heldKeys = 0;
    private int pressedKey = 0;
    private int tappedKeys;
    private long pressTime;
    /**
     * A tap waiting to be claimed by `isPointerIn` or `consumePointer`; the coordinates are only
     * stored when the HUD is visible.
     */
    public static boolean pointerPending;
    public static int pointerX;
    public static int pointerY;
    /**
     * HUD cell 0 to 7 to highlight, or -1 for none; `keyFlash` counts paints down to make the
     * highlight blink.
     */
    private static int activeKey;
    private static int keyFlash;
    /**
     * Once set it stays set, so only the first error is ever shown.
     */
    private static Form errorForm;
    /**
     * Current soft commands; `commandAction` matches them by identity to decide which key bit to
     * raise.
     */
    private Command leftCommand;
    private Command rightCommand;
    public boolean hasLeftCommand;
    public boolean hasRightCommand;

    /**
     * `playHeight` here uses `hudHeight`, which the static block has already set to 24. Any
     * exception during startup is swallowed, so a failed string load leaves the thread unstarted.
     */
    public MainCanvas(GameMIDlet midlet) {
        try {
            Screen.canvas = this;
            Screen.loadStrings("/t.bin");
            screenWidth = getWidth();
            playHeight = getPlayHeight();
            display = Display.getDisplay(midlet);
            display.setCurrent(this);
            new Thread(this).start();
        } catch (Exception e) {
        }
    }

    /**
     * Returns 0 whenever `GameCanvas.checkKey0()` reports true, otherwise the full canvas width.
     */
    public final int getPlayWidth() {
        return GameCanvas.checkKey0() ? 0 : super.getWidth();
    }

    /**
     * Subtracts the HUD strip, e.g. a 320-pixel-tall canvas gives 296.
     */
    public final int getPlayHeight() {
        return super.getHeight() - hudHeight;
    }

    /**
     * Drops any keys latched before the canvas was hidden, because their release events may never
     * arrive.
     */
    public final void showNotify() {
        clearInput();
    }

    /**
     * On the first hide of a running scene it pauses the game and removes the soft commands. A
     * track looping forever (loop count -1) is queued to restart, and this copy must happen before
     * `stopMusic`, which resets `lastMusic` to -1.
     */
    public final void hideNotify() {
        clearInput();
        if (currentScene != null) {
            if (!suspended && !paused) {
                clearCommands();
                paused = true;
                if (musicPlayer != null && musicLoaded[0] && musicFlags[0] && lastLoopCount == -1) {
                    pendingMusic = lastMusic;
                    pendingLoops = lastLoopCount;
                }

                stopMusic();
            }

            // After `showError`, `resumeOnShow` keeps `suspended` true so later hides do not pause
            // the game; `commandAction` clears both.
            if (!resumeOnShow) {
                suspended = false;
            }

        }
    }

    /**
     * Load order fixes the set indexes: 0, 1 and 2 are the `setIndex` values that the text helpers
     * and `charMaps` rows use.
     */
    public static void loadCharSets() {
        charSets[0] = new Sprite2("lchars");
        charSets[1] = new Sprite2("chars");
        charSets[2] = new Sprite2("mchars");
    }

    /**
     * Runs the splash phase, then the fixed-rate game loop; when `running` goes false it stops
     * music and asks the MIDlet to destroy itself.
     */
    public final void run() {
        try {
            repaintNow();
            // Labels come from string-table entries 0 and 1, which the constructor loaded.
            menuItems = new String[]{Screen.getString(0), Screen.getString(1)};
            BattleScreen gameScreen = new BattleScreen();
            currentScene = gameScreen;
            SplashScreen.startTime = GameCanvas.now();
            SplashScreen.loadAssets();

            // Splash polling at about 20 frames per second until `SplashScreen` reports phase 2;
            // `paint` draws the splash until then.
            do {
                SplashScreen.update();
                repaintNow();

                try {
                    Thread.sleep(50L);
                } catch (Exception ex) {
                }
            } while (SplashScreen.phase != 2);

            // Set before resources load so `stopRunning`, if called during loading, leaves the
            // flag false and the loop never starts.
            running = true;
            gameScreen.loadResources();

            while (running) {
                long tickStart = GameCanvas.now();
                if (!paused) {
                    // Deferred music: `musicDelay` counts down once per tick, then `playMusic` is
                    // retried each tick until the player reports STARTED. A resume sets the delay
                    // to 10, about 650 ms at this frame rate.
                    if (pendingMusic >= 0) {
                        --musicDelay;
                        if (musicDelay <= 0) {
                            playMusic(pendingMusic, pendingLoops);
                            if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
                                pendingMusic = -1;
                            }
                        }
                    }

                    // The tick completes before the synchronous repaint, so `paint` always sees
                    // the state after this tick.
                    currentScene.onTick();
                    repaintNow();
                }

                // Frame pacing toward 65 ms per tick: a 20 ms tick sleeps 45 ms, and a 70 ms tick
                // gives -5, which is raised to the 10 ms minimum sleep.
                long elapsed = GameCanvas.now() - tickStart;
                int delay = 65 - (int) elapsed;
                if (delay < 10) {
                    delay = 10;
                }

                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (Exception ex) {
                    }
                }
            }

            stopMusic();
            if (GameMIDlet.canvas != null) {
                GameMIDlet.instance.destroyApp(true);
                return;
            }
        } catch (Exception e) {
            // Any exception escaping the thread ends the game loop and goes to the error form.
            showError("Game error: " + e);
        }
    }

    /**
     * The loop finishes its current tick before it sees the cleared flag.
     */
    public final void stopRunning(byte unused) {
        running = false;
    }

    /**
     * Yields 0, 1 or 2 through `randomRange`.
     */
    public static int randomIndex(int count) {
        return randomRange(0, 2);
    }

    /**
     * Folds `nextInt` into the inclusive range with a modulus. For example, min 3, max 5 and r =
     * 17 give 17 % 3 = 2, so the result is 5. Needs max >= min.
     */
    public static int randomRange(int minInclusive, int maxInclusive) {
        int r = random.nextInt();
        if (r < 0) {
            r = -r;
        }

        return r % (maxInclusive - minInclusive + 1) + minInclusive;
    }

    public static int nextRandom() {
        return random.nextInt();
    }

    /**
     * Big-endian read in which the first byte keeps its sign. Bytes 01 02 03 04 give 0x01020304.
     * Bytes past the array end are skipped rather than padded, so two bytes left give a 16-bit
     * value.
     */
    public static int readInt32(byte[] data, int offset) {
        int value = data[offset];
        if (offset + 1 < data.length) {
            value = value << 8 | data[offset + 1] & 255;
        }

        if (offset + 2 < data.length) {
            value = value << 8 | data[offset + 2] & 255;
        }

        if (offset + 3 < data.length) {
            value = value << 8 | data[offset + 3] & 255;
        }

        return value;
    }

    /**
     * The first byte is sign-extended, e.g. FF 10 gives -1 << 8 | 0x10 = -240; with one byte left
     * it returns that byte alone.
     */
    public static int readInt16(byte[] data, int offset) {
        int value = data[offset];
        if (offset + 1 < data.length) {
            value = value << 8 | data[offset + 1] & 255;
        }

        return value;
    }

    /**
     * Rethrows an IOException unchecked through `sneakyThrow`, so callers need no throws clause.
     */
    public static String readString(DataInputStream in) {
        try {
            return in.readUTF();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Uniform-ish value from 0 to count-1; count must be at least 1, since 0 makes the modulus
     * span zero.
     */
    public static int randomBelow(int count) {
        return randomRange(0, count - 1);
    }

    public static void setColor(Graphics g, int color) {
        g.setColor(color);
    }

    /**
     * Fixed-pitch width: each character takes the cell width plus 1 pixel of spacing, so a 5-pixel
     * cell and "123" give 18.
     */
    public static int textWidth(byte setIndex, String s) {
        return s.length() * (charSets[setIndex].cellWidth + 1);
    }

    public static int charsWidth(byte setIndex, int charCount) {
        return charCount * (charSets[setIndex].cellWidth + 1);
    }

    public static int charHeight(byte setIndex) {
        return charSets[setIndex].cellHeight;
    }

    /**
     * The anchor is turned into a top-left origin: RIGHT takes precedence over HCENTER and BOTTOM
     * over VCENTER. Example: "10" in 5-pixel cells, HCENTER at x 100, is 12 wide and starts at x
     * 94.
     */
    public static void drawBitmapText(Graphics g, String text, int x, int y, int setIndex, int anchor) {
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth((byte) setIndex, text);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth((byte) setIndex, text) / 2;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= charHeight((byte) setIndex);
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= charHeight((byte) setIndex) / 2;
        }

        // Only characters from 42 to 58 are handled; anything else is skipped without moving x.
        // Each row of `charMaps` has 17 entries for this range.
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            if (ch >= 42 && ch <= 58) {
                byte cellIndex = charMaps[setIndex][ch - 42];
                // A -1 cell falls back to the current system font and advances x by that font's
                // width for the glyph, not by the cell width.
                if (cellIndex != -1) {
                    charSets[setIndex].setSequenceIndex(cellIndex);
                    charSets[setIndex].draw(g, x, y);
                    x += charSets[setIndex].cellWidth + 1;
                } else {
                    String s = new String(new byte[]{(byte) ch});
                    g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
                    x += g.getFont().stringWidth(s);
                }
            }
        }

    }

    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x, y, anchor);
    }

    /**
     * `onEnter` runs before the switch and `onUpdate` after it. Input is cleared first so the key
     * that caused the change is not seen again by the new scene. Nothing happens when
     * `GameCanvas.checkKey0()` is true.
     */
    public final void setScene(Screen nextScene) {
        if (!GameCanvas.checkKey0()) {
            clearInput();
            nextScene.onEnter();
            currentScene = nextScene;
            nextScene.onUpdate();
        }
    }

    /**
     * Marks every track as loadable; `playMusic` indexes this array, so this must run first.
     */
    public static void initMusicFlags() {
        musicLoaded = new boolean[musicNames.length];

        for (int i = 0; i < musicNames.length; ++i) {
            musicLoaded[i] = true;
        }

    }

    /**
     * Resets `currentMusic` and `lastMusic` to -1 so a later `playMusic` with the same index is
     * not skipped; player errors are ignored.
     */
    public static void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
                if (musicPlayer.getState() != Player.CLOSED) {
                    musicPlayer.close();
                }

                musicPlayer = null;
                currentMusic = -1;
                lastMusic = -1;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Plays only if music flag 0 is on, the index differs from the current track, and the track is
     * marked playable and loaded. Any previous player is closed first. A loop count of 0 becomes
     * -1, which MMAPI treats as endless looping. While paused, the request is only stored as
     * pending for the tick loop.
     */
    public static void playMusic(int index, int loopCount) {
        if (musicFlags[0]) {
            if (currentMusic != index) {
                if (musicPlayable[index] == 1) {
                    if (musicLoaded[index]) {
                        try {
                            if (musicPlayer != null) {
                                musicPlayer.stop();
                                musicPlayer.close();
                                musicPlayer = null;
                            }

                            if (loopCount == 0) {
                                loopCount = -1;
                            }

                            if (!paused) {
                                try {
                                    // The flag is false while the player is built; if
                                    // `createPlayer` throws it stays false, so later calls skip
                                    // this track.
                                    musicLoaded[index] = false;
                                    musicPlayer = Manager.createPlayer(openResourceStream(musicNames[index] + ".mid"), "audio/midi");
                                    musicLoaded[index] = true;
                                } catch (Exception ex) {
                                }

                                musicPlayer.setLoopCount(loopCount);
                                musicPlayer.start();
                                currentMusic = index;
                                lastMusic = index;
                                lastLoopCount = loopCount;
                            } else {
                                pendingMusic = index;
                                pendingLoops = loopCount;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * The file is read as fixed sections in this exact order, each a one-byte count followed by
     * that many records parsed by the owning class. Only the two tile sections mask the count with
     * 255; the others are signed, so they hold 0 to 127 records.
     */
    public static void loadLevelData(String path) {
        try {
            InputStream is = "".getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            byte recCount = dis.readByte();

            int setIdx;
            for (setIdx = 0; setIdx < recCount; ++setIdx) {
                Record.readRecord(dis);
            }

            recCount = dis.readByte();

            for (setIdx = 0; setIdx < recCount; ++setIdx) {
                Message.read(dis);
            }

            recCount = dis.readByte();

            for (setIdx = 0; setIdx < recCount; ++setIdx) {
                Item2.read(dis);
            }

            recCount = dis.readByte();

            for (setIdx = 0; setIdx < (recCount & 255); ++setIdx) {
                TileInfo.read(dis);
            }

            recCount = dis.readByte();
            // Stored before the loop, so `Item2` knows how many blobs to expect while they are
            // read.
            Item2.blobCount = recCount;

            for (setIdx = 0; setIdx < recCount; ++setIdx) {
                Item2.readBlob(dis);
            }

            recCount = dis.readByte();

            for (setIdx = 0; setIdx < recCount; ++setIdx) {
                Item2.readAltBlob(dis);
            }

            recCount = dis.readByte();

            for (setIdx = 0; setIdx < recCount; ++setIdx) {
                Message.readPayload(dis);
            }

            Tile.readNames(dis);
            recCount = dis.readByte();

            for (setIdx = 0; setIdx < (recCount & 255); ++setIdx) {
                Tile.readTile(dis);
            }

            recCount = dis.readByte();

            for (setIdx = 0; setIdx < recCount; ++setIdx) {
                Record.readGrowthRates(dis);
            }

            recCount = dis.readByte();
            // The table count is stored in `TileInfo.currentTable` before the tables are read.
            TileInfo.currentTable = recCount;

            for (setIdx = 0; setIdx < recCount; ++setIdx) {
                TileInfo.readTable(dis);
            }

            recCount = dis.readByte();

            for (setIdx = 0; setIdx < recCount; ++setIdx) {
                Creature.read(dis);
            }

            // An optional trailer with menu spacing, `mode` and the palette. If the file ends
            // partway through, the fields already read keep their new values, and the rest keep
            // the static defaults.
            try {
                Menu.padding = dis.readByte();
                Menu.margin = dis.readByte();
                mode = dis.readInt();
                colorHighlight = dis.readInt();
                colorPanel = dis.readInt();
                colorBorder = dis.readInt();
                colorShadow = dis.readInt();
                colorFrame = dis.readInt();
                colorAccentLow = dis.readInt();
                colorAccentMid = dis.readInt();
                colorTitle = dis.readInt();
                colorButton = dis.readInt();
                colorIcon = dis.readInt();
                colorBackground = dis.readInt();
                colorWhite = dis.readInt();
                colorGray = dis.readInt();
                colorGreen = dis.readInt();
                colorYellow = dis.readInt();
                // this entry is skipped
                dis.readInt();
                colorRed = dis.readInt();
                colorBlue = dis.readInt();
                colorSky = dis.readInt();
                colorPurple = dis.readInt();
                colorBrown = dis.readInt();
                colorCyanDeep = dis.readInt();
                colorTeal = dis.readInt();
                colorSlate = dis.readInt();
                colorOlive = dis.readInt();
                colorNavy = dis.readInt();
                colorSand = dis.readInt();
                colorCream = dis.readInt();
                colorMint = dis.readInt();
                colorRose = dis.readInt();
                colorAmber = dis.readInt();
                colorIvory = dis.readInt();
                colorDusk = dis.readInt();
                colorLime = dis.readInt();
                colorAzure = dis.readInt();
                colorPlum = dis.readInt();
                colorCoral = dis.readInt();
                colorSlateBlue = dis.readInt();
                colorForest = dis.readInt();
                colorIndigo = dis.readInt();
                colorOchre = dis.readInt();
                colorSilver = dis.readInt();
                colorPewter = dis.readInt();
                colorCyanBright = dis.readInt();
            } catch (Exception ex) {
            }

            // The outer catch stops at the first failure and keeps every section read before it.
            dis.close();
        } catch (Exception e) {
        }

    }

    /**
     * Creates five empty slots; `loadPack` writes into these arrays and fails without them.
     */
    public static final void initPacks() {
        packNames = new String[5][];
        packBlobs = new byte[5][][];
    }

    /**
     * Reads "/N.pak": a short entry count, then that many (UTF name, short size) pairs, then the
     * blobs back to back in the same order. A slot already loaded is left alone. On any failure
     * both arrays of the slot are nulled, so lookups skip it and a later call retries.
     */
    public static void loadPack(boolean force, int packIndex) {
        try {
            if (packNames[packIndex] == null) {
                packNames[packIndex] = null;
                InputStream is = GameMIDlet.canvas.getClass().getResourceAsStream("/" + packIndex + ".pak");
                DataInputStream dis = new DataInputStream(is);
                short count = dis.readShort();
                packNames[packIndex] = new String[count];
                int[] sizes = new int[count];

                for (int i = 0; i < count; ++i) {
                    packNames[packIndex][i] = dis.readUTF();
                    sizes[i] = dis.readShort();
                }

                packBlobs[packIndex] = null;
                packBlobs[packIndex] = new byte[packNames[packIndex].length][];

                for (int i = 0; i < count; ++i) {
                    packBlobs[packIndex][i] = new byte[sizes[i]];
                    dis.readFully(packBlobs[packIndex][i]);
                }

                dis.close();
            }
        } catch (Exception e) {
            packNames[packIndex] = null;
            packBlobs[packIndex] = null;
            System.gc();
        }

    }

    /**
     * Scans packs 0 to 4 in order and returns the first exact name match, including the extension
     * (e.g. "title.mid"). It returns the cached array itself, not a copy.
     */
    public static byte[] findPackData(String name) {
        if (packNames == null) {
            return null;
        } else {
            for (int packIndex = 0; packIndex < 5; ++packIndex) {
                if (packNames[packIndex] != null) {
                    for (int i = 0; i < packNames[packIndex].length; ++i) {
                        if (name.equals(packNames[packIndex][i])) {
                            return packBlobs[packIndex][i];
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * A pack entry wins over the jar resource of the same name; jar paths get a leading slash.
     */
    public static InputStream openResourceStream(String path) {
        byte[] data;
        return (data = findPackData(path)) == null ? GameMIDlet.canvas.getClass().getResourceAsStream("/" + path) : new ByteArrayInputStream(data);
    }

    public static DataInputStream openDataStream(String path) {
        return new DataInputStream(openResourceStream(path));
    }

    /**
     * Copies a jar resource in 4000-byte chunks when no pack holds it. Any exception yields null,
     * including a missing resource, because reading from a null stream throws.
     */
    public static byte[] readResourceBytes(String path) {
        try {
            byte[] data;
            if ((data = findPackData(path)) != null) {
                return data;
            } else {
                DataInputStream is = new DataInputStream(GameMIDlet.canvas.getClass().getResourceAsStream("/" + path));
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4000];

                int read;
                while ((read = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, read);
                }

                is.close();
                return bos.toByteArray();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns a copy because pack data comes back as the cached array; editing the copy cannot
     * change later loads.
     */
    public static byte[] readPngBytes(String name) {
        byte[] copy = null;

        try {
            byte[] data;
            if ((data = readResourceBytes(name + ".png")) == null) {
                return null;
            } else {
                copy = new byte[data.length];
                System.arraycopy(data, 0, copy, 0, copy.length);
                return copy;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens the store named by concatenation, e.g. "save" and 2 give "save2", without creating it;
     * a missing store or record 1 returns null. The finally block closes the store on both paths.
     */
    public static byte[] readRecord(String type, int id) {
        RecordStore rs = null;

        byte[] data;
        try {
            rs = RecordStore.openRecordStore(type + id, false);
            data = rs.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(rs);
        }

        return data;
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
            }
        }

    }

    /**
     * Each store holds one record: the first write adds it (a new store gives it ID 1), and later
     * writes overwrite record 1. Null data writes nothing.
     */
    public static void writeRecord(String type, int id, byte[] data) {
        if (data != null) {
            RecordStore rs = null;

            try {
                rs = RecordStore.openRecordStore(type + id, true);
                int size = rs.getNumRecords();
                if (size == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } catch (Exception e) {
            } finally {
                closeStore(rs);
            }

        }
    }

    /**
     * `serviceRepaints` blocks until `paint` returns, so ticks and paints never overlap and frames
     * do not queue up.
     */
    public final void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Draws in layers: nothing while loading, a pause screen, the splash, or the scene followed by
     * the HUD and then the ticker.
     */
    public final void paint(Graphics g) {
        if (loading) {
            return;
        }
        // The pause screen fills the playfield and centres string 2 just above the middle.
        if (paused) {
            g.setColor(MainCanvas.colorBackground);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.playHeight);
            g.setColor(MainCanvas.colorWhite);
            g.drawString(Screen.getString(2), MainCanvas.screenWidth >> 1, (MainCanvas.playHeight >> 1) - 10, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        if (SplashScreen.phase != 2) {
            SplashScreen.render(g);
            return;
        }
        currentScene.paint(g);
        // HUD 才绘制
        if (hudVisible) {
            // 只允许在 HUD 区域内绘制虚拟按键
            g.setClip(0, battleScreen.screenHeight, battleScreen.screenWidth, hudHeight);
            // The frame is drawn 5 pixels wider on each side, so its side edges fall outside the
            // clip and only its top and bottom show.
            BattleScreen.drawFrame(g, -5, battleScreen.screenHeight,
                    battleScreen.screenWidth + 10, hudHeight);
            // 等分 8 列
            int cellW = battleScreen.screenWidth / 8;
            // Cell centres sit at half-cell steps; a 240-pixel width gives 30-pixel cells centred
            // at 15, 45, … 225.
            int centerY = battleScreen.screenHeight + hudHeight / 2;
            int x = cellW / 2;
            // --- 左 ---
            battleScreen.sideArrowSet.drawFrame(g, 0, x, centerY, 3);
            x += cellW;
            // --- 上 ---
            battleScreen.arrowSet.drawFrame(g, 0, x, centerY, 3);
            x += cellW;
            // --- 下 ---
            battleScreen.arrowSet.drawFrame(g, 1, x, centerY, 3);
            x += cellW;
            // --- 右 ---
            battleScreen.sideArrowSet.drawFrame(g, 1, x, centerY, 3);
            x += cellW;
            // --- 确定 ---
            drawIcon(g, x, centerY, 1);
            x += cellW;
            // --- 返回 ---
            drawIcon(g, x, centerY, 0);
            x += cellW;
            g.setColor(0xFFFF00);
            g.setFont(baseFont);
            int fontH = baseLineHeight;
            g.drawString("*", x, centerY - (fontH >> 1) + 1,
                    Graphics.HCENTER | Graphics.TOP);
            x += cellW;
            g.drawString("#", x, centerY - (fontH >> 1),
                    Graphics.HCENTER | Graphics.TOP);
            // The highlighted cell blinks: `pointerPressed` sets `keyFlash` to 10, even values
            // fill, and the count stops at 1, which is odd, so the highlight ends unfilled.
            if (activeKey != -1) {
                int sx = activeKey * cellW;          // 第几个格子
                g.setColor(0x8BA5BE);
                // 简单闪烁
                if ((keyFlash & 1) == 0) {
                    g.fillRect(sx, battleScreen.screenHeight + 2,
                            cellW, hudHeight - 4);
                }
                if (keyFlash > 1) {
                    keyFlash--;
                }
            }
            // Restores a clip limited to the playfield so the ticker and other drawing cannot
            // enter the HUD.
            g.setClip(0, 0, battleScreen.screenWidth, battleScreen.screenHeight);
        }
        // The ticker shows only for this page combination. The head message starts at the right
        // edge and moves left 3 pixels per paint, and it is removed after travelling the screen
        // width plus its own width. At 240 pixels wide, a 60-pixel message lasts 100 paints.
        if (BattleScreen.pageIndex != 20 && BattleScreen.pageCount == 11) {
            if (messageQueue.size() > 0) {
                g.setClip(0, 0, screenWidth, playHeight);
                String message = (String) messageQueue.elementAt(0);
                int curPos = screenWidth - messageScroll;
                g.setColor(colorAccentMid);
                g.fillRect(0, playHeight - baseLineHeight, screenWidth, baseLineHeight);
                g.setColor(colorWhite);
                g.drawString(message, curPos, playHeight - baseLineHeight, Graphics.LEFT | Graphics.TOP);
                messageScroll += 3;
                if (messageScroll >= screenWidth + baseFont.stringWidth(message)) {
                    messageQueue.removeElementAt(0);
                    messageScroll = 0;
                    --messageCount;
                }
            }
        }
    }

    /**
     * Messages beyond 6 queued are dropped, not delayed.
     */
    public static void addMessage(String msg) {
        if (messageCount < 6) {
            ++messageCount;
            messageQueue.addElement(msg);
        }
    }

    /**
     * Centres button sprite frame 0 or 1 on the cell centre, using the sprite cell size.
     */
    private static void drawIcon(Graphics g, int cellCenterX, int centerY, int frame) {
        int w = battleScreen.buttonsSet.cellWidth;
        int h = battleScreen.buttonsSet.cellHeight;
        battleScreen.buttonsSet.drawFrame(g, frame, cellCenterX - (w >> 1), centerY - (h >> 1), 0);
    }

    // Maps a device key code to the game's key bit flags
    private int mapKeyCode(int keyCode) {
        // Digit and star/pound codes are checked before `getGameAction`, so their bits win on
        // devices that also map digits to game actions. Unknown keys give 0.
        switch (keyCode) {
            case Canvas.KEY_NUM2: return 1;
            case Canvas.KEY_NUM0: return 32;
            case Canvas.KEY_NUM4: return 4;
            case Canvas.KEY_NUM5: return 16;
            case Canvas.KEY_NUM6: return 8;
            case Canvas.KEY_NUM8: return 2;
            case Canvas.KEY_NUM3: return 128;
            case Canvas.KEY_NUM1: return 64;
            case Canvas.KEY_NUM9: return 512;
            case Canvas.KEY_NUM7: return 256;
            case Canvas.KEY_STAR: return 262144;
            case Canvas.KEY_POUND: return 524288;
        }
        int mapped = 0;
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                mapped = 1;
                break;
            case Canvas.DOWN:
                mapped = 2;
                break;
            case Canvas.LEFT:
                mapped = 4;
                break;
            case Canvas.RIGHT:
                mapped = 8;
                break;
            case Canvas.FIRE:
                mapped = 16;
                break;
        }
        return mapped;
    }

    public final void keyReleased(int keyCode) {
        onKeyUp(mapKeyCode(keyCode));
    }

    /**
     * `pressedKey` is cleared only when the released key matches it, so releasing another key does
     * not cancel a long press in progress.
     */
    public final void onKeyUp(int key) {
        if (key == pressedKey) {
            pressedKey = 0;
        }

        heldKeys &= ~key;
    }

    /**
     * While paused, only the star key resumes; music restarts after 10 ticks and the scene is
     * re-entered. All other keys are ignored until then.
     */
    public final void keyPressed(int keyCode) {
        if (paused) {
            if (keyCode == Canvas.KEY_STAR) {
                paused = false;
                musicDelay = 10;
                if (currentScene != null) {
                    currentScene.onEnter();
                    currentScene.onUpdate();
                }
            }
        } else {
            int key = mapKeyCode(keyCode);
            onKeyDown(key);
            if (currentScene != null) {
                currentScene.onKey(key);
            }
        }
    }

    /**
     * Any release clears all held and pressed keys and the highlight, so HUD buttons act only
     * while the finger is down.
     */
    public final void pointerReleased(int x, int y) {
        pressedKey = 0;
        heldKeys = 0;
        activeKey = -1;
    }

    /**
     * Taps below the canvas height are ignored. While paused, any tap resumes the game. Otherwise
     * the tap is marked pending and the scene's `onEnter`/`onUpdate` run, so it can claim the tap
     * with `isPointerIn`. Whatever is left is checked against the HUD strip.
     */
    public final void pointerPressed(int px, int py) {
        if (py >= super.getHeight()) {
            return;
        }
        if (paused) {
            paused = false;
            musicDelay = 10;
            if (currentScene != null) {
                currentScene.onEnter();
                currentScene.onUpdate();
            }
            return;
        }
        pointerPending = true;
        if (currentScene != null) {
            currentScene.onEnter();
            currentScene.onUpdate();
        }
        if (!hudVisible) {
            return;
        }
        pointerX = px;
        pointerY = py;
        keyFlash = 10;
        int cellW = battleScreen.screenWidth / 8;
        // 只处理 HUD 区域
        if (!isPointerIn(0, battleScreen.screenHeight,
                battleScreen.screenWidth, 20)) {
            return;
        }
        // The cell is x divided by cell width: at 240 wide, x 130 gives cell 4 and raises the fire
        // bit 16. Pixels past 8 whole cells (e.g. x 249 at width 250) give 8, which matches no
        // case.
        activeKey = pointerX / cellW;
        switch (activeKey) {
            case 0:
                handleAction(4);
                break;
            case 1:
                handleAction(1);
                break;
            case 2:
                handleAction(2);
                break;
            case 3:
                handleAction(8);
                break;
            case 4:
                handleAction(16);
                break;
            case 5:
                handleAction(2048);
                break;
            case 6:
                handleAction(262144);
                break;
            case 7:
                handleAction(524288);
                break;
        }
    }

    /**
     * Runs a HUD button through the same path as a real key press.
     */
    private void handleAction(int key) {
        onKeyDown(key);
        if (currentScene != null) {
            currentScene.onKey(key);
        }
    }

    /**
     * Edges are inclusive, so the region is w+1 by h+1 pixels. A hit clears the pending flag so
     * only one region handles each tap.
     */
    public static boolean isPointerIn(int x, int y, int w, int h) {
        if (!pointerPending) {
            return false;
        }
        if (pointerX >= x && pointerX <= x + w && pointerY >= y && pointerY <= y + h) {
            pointerPending = false;
            return true;
        }
        return false;
    }

    /**
     * Claims the pending tap regardless of where it landed.
     */
    public static boolean consumePointer() {
        if (!pointerPending) {
            return false;
        }
        pointerPending = false;
        return true;
    }

    /**
     * The tapped bit stays latched until `consumeTapped` clears it, even after the key is
     * released.
     */
    public final void onKeyDown(int key) {
        pressedKey = key;
        pressTime = GameCanvas.now();
        heldKeys |= key;
        tappedKeys |= key;
    }

    public final boolean hasHeldKey() {
        return GameCanvas.checkKey1() ? false : heldKeys != 0;
    }

    /**
     * Skipped when `GameCanvas.checkKey0()` is true, so the latched keys survive then.
     */
    public final void clearInput() {
        if (!GameCanvas.checkKey0()) {
            tappedKeys = 0;
            heldKeys = 0;
            pressedKey = 0;
        }
    }

    /**
     * Any-of test: a mask of several bits returns true if any was tapped and clears all of them.
     */
    public final boolean consumeTapped(int key) {
        boolean hit = (tappedKeys & key) != 0;
        tappedKeys &= ~key;
        return hit;
    }

    /**
     * True once the same key has been down for at least 300 ms.
     */
    public final boolean isLongPressed(int key) {
        return pressedKey == key && GameCanvas.now() - pressTime >= 300L;
    }

    /**
     * Tries fire (16) first; because of the short-circuit `||`, a tapped left-command bit (1024)
     * stays latched when fire was also tapped.
     */
    public final boolean consumeConfirm() {
        return consumeTapped(16) || consumeTapped(1024);
    }

    public final boolean isHeld(int key) {
        return GameCanvas.checkKey1() ? false : (heldKeys & key) != 0;
    }

    /**
     * The flags are set before the form is shown, because the form replacing the canvas triggers
     * `hideNotify`, which then neither pauses nor clears `suspended`.
     */
    public static void showError(String msg) {
        if (errorForm != null) {
            return;
        }

        GameMIDlet.canvas.suspended = true;
        GameMIDlet.canvas.resumeOnShow = true;

        errorForm = new Form("错误");
        errorForm.append(msg);

        Command exit = new Command("退出", Command.EXIT, 1);
        errorForm.addCommand(exit);
        errorForm.setCommandListener(GameMIDlet.canvas);

        display.setCurrent(errorForm);
    }

    public final void clearCommands() {
        if (leftCommand != null) {
            super.removeCommand(leftCommand);
            leftCommand = null;
        }

        if (rightCommand != null) {
            super.removeCommand(rightCommand);
            rightCommand = null;
        }

        hasLeftCommand = false;
        hasRightCommand = false;
    }

    /**
     * A left label equal to string 6 becomes a BACK command, any other left label an OK command,
     * and the right command is always BACK. The listener is reattached on each call.
     */
    public final void setCommands(String left, String right) {
        clearCommands();
        if (left != null) {
            if (left.equals(Screen.strings[6])) {
                leftCommand = new Command(Screen.getString(6), Command.BACK, 1);
            } else {
                leftCommand = new Command(left, Command.OK, 1);
            }

            super.addCommand(leftCommand);
            hasLeftCommand = true;
        }

        if (right != null) {
            rightCommand = new Command(right, Command.BACK, 1);
            super.addCommand(rightCommand);
            hasRightCommand = true;
        }

        super.setCommandListener(this);
    }

    /**
     * Soft commands raise bits 1024 (left) and 2048 (right) just like a key press; no release is
     * issued here, so the held bit stays until input is cleared or `onKeyUp` gets that bit. Any
     * other command, which is the error form's, puts the canvas back on screen and clears both
     * suspend flags.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == leftCommand) {
            onKeyDown(1024);
        } else if (cmd == rightCommand) {
            onKeyDown(2048);
        } else {
            display.setCurrent(this);
            Screen.canvas.suspended = false;
            Screen.canvas.resumeOnShow = false;
        }

    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic erasure makes the cast unchecked, so the original throwable propagates
        // unwrapped; the return type lets callers write `throw`.
        throw (T) thrown;
    }

    static {
        // Defaults used until level data supplies a palette; the role colors below copy these
        // values right away.
        colorHighlight = 0xFFBE33;
        colorPanel = 0x234779;
        colorBorder = 0x214C87;
        colorShadow = 0x6888A8;
        colorFrame = 0x5C7EB7;
        colorAccentLow = 0x1C345F;
        colorAccentMid = 0x3B5D97;
        colorTitle = 0xAA403F;
        colorButton = 0x400600;
        colorIcon = 0x721615;
        colorBackground = 0x000000;
        colorWhite = 0xFFFFFF;
        colorGray = 0xA0A0A0;
        colorGreen = 0x00DD00;
        colorYellow = 0xFFFF00;
        colorRed = 0xEFD700;
        colorBlue = 0xB2967E;
        colorSky = 0x6E5946;
        colorPurple = 0x362F2D;
        colorBrown = 0x502800;
        colorCyanDeep = 0x032C5D;
        colorTeal = 0x064E81;
        colorSlate = 0x1C6FA9;
        colorOlive = 0x044404;
        colorNavy = 0x138413;
        colorSand = 0xD8E2D8;
        colorCream = 0xF7E73A;
        colorMint = 0x6E4618;
        colorRose = 0x4F2D05;
        colorAmber = 0x006ECC;
        colorIvory = 0xEEF0F1;
        colorDusk = colorAccentLow;
        colorLime = 0xF7941D;
        colorAzure = 0x023B43;
        colorPlum = 0x1E646F;
        colorCoral = 0x2F5A96;
        colorSlateBlue = 0x416093;
        colorForest = 0x022A5F;
        colorIndigo = 0x214882;
        colorOchre = 0x022355;
        colorSilver = colorIndigo;
        colorPewter = colorOchre;
        colorCyanBright = 0x032C5D;
        activeItemColor = colorYellow;
        disabledItemColor = colorGray;
        statBorderColor = colorOchre;
        statFillColor = colorIndigo;
        popupBorderColor = colorForest;
        popupFillColor = colorSlateBlue;
        tabBorderColor = colorForest;
        tabFillColor = colorSlateBlue;
        tabTextColor = colorWhite;
        unitHeaderFillColor = colorIndigo;
        unitInfoBorderColor = colorOchre;
        unitInfoFillColor = colorIndigo;
        enemyMessageBorderColor = colorIcon;
        enemyMessageFillColor = colorTitle;
        neutralMessageBorderColor = colorSlate;
        neutralMessageFillColor = colorTeal;
        neutralMessageTextColor = colorWhite;
        listColor = colorAccentLow;
        mapBackgroundColor = colorBackground;
        colorAccent = colorAccentMid;
        colorDark = colorAccentLow;
        colorOutline = colorBackground;
        mode = 0;
        // Starts with every music flag on.
        musicFlags = new boolean[]{true, true, true};
        baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        defaultFont = baseFont;
        smallFontBaseline = defaultFont.getBaselinePosition();
        smallLineHeight = smallFontBaseline + 6;
        baseFontBaseline = baseFont.getBaselinePosition();
        baseLineHeight = baseFontBaseline + 6;
        loading = true;
        paused = false;
        messageQueue = new Vector();
        messageScroll = 0;
        messageCount = 0;
        random = new Random();
        charSets = new Sprite2[3];
        // One row per character set, 17 entries each for characters 42 to 58; -1 marks a character
        // drawn with the system font instead.
        charMaps = new byte[][]{
            {14, 11, -1, 12, 13, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 15},
            {-1, 11, -1, 12, -1, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1},
            {-1, 11, -1, 12, -1, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1}};
        pendingMusic = -1;
        // Index into this array is the track number passed to `playMusic`; ".mid" is appended when
        // opening the file.
        musicNames = new String[]{"title", "boss", "p", "e", "", "world", "win", "over", ""};
        musicPlayable = new byte[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        currentMusic = -1;
        // Must be set here, before the constructor, because `getPlayHeight` subtracts it.
        hudHeight = 24;
        hudVisible = false;
        activeKey = -1;
        keyFlash = 0;
        pointerPending = false;
        pointerX = 0;
        pointerY = 0;
    }
}
