/*
 * Runs the whole game on one full-screen canvas. gameLoop paces fixed-rate frames: it snapshots
 * input, turns queued state requests into new screen objects, ticks the current screen and
 * repaints synchronously. paint draws that screen, then the Hotspot sprites, then any transition
 * overlay on top. Persistent values live in per-record tables (row 0 settings, row 1 game) that
 * are serialized in the order ints, shorts, bytes, strings. While loading is set, a second thread
 * animates a progress bar toward GameUtil.loadTarget, and input and state changes wait. The menu
 * code builds Hotspot sprites from the menu pack and walks pages through menuItems and menuOrder.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static so other classes reach it through the class; the one instance is both the
 * canvas that gets key and paint callbacks and the Runnable for the loading-bar thread.
 */
public final class Config extends FullCanvas implements Tickable, Runnable {

    /**
     * Both sizes only ever grow, because sizeChanged keeps the larger of the old and new values.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Target frame length in milliseconds: gameLoop sleeps whatever is left, so a frame that took
     * 20 ms sleeps 46. It is reset to 66 on every screen switch.
     */
    public static int frameDelay = 66;
    public static boolean finished;
    public static boolean paused;
    public static boolean reloadOnShow;

    /**
     * Number of values of each kind per record, indexed by record type (0 settings, 1 game); these
     * drive every load, save and reset loop and must match the row lengths of the data tables
     * below.
     */
    public static final byte[] intCounts = new byte[]{0, 13};
    public static final byte[] shortCounts = new byte[]{0, 0};
    public static final byte[] byteCounts = new byte[]{3, 7};
    public static final byte[] stringCounts = new byte[]{0, 0};

    /**
     * Row 0 is empty because the settings record has no int values.
     */
    private static int[][] intData = new int[][]{{}, new int[13]};
    public static short[][] shortData;
    /* byte[2][]:
       row 0 holds the settings record,
       row 1 holds the game record
     */
    public static byte[][] byteData = new byte[][]{new byte[3], new byte[7]};
    public static String[][] stringData;

    /**
     * Live masks changed by the key and pointer callbacks: keysHeld tracks what is down now, while
     * keysPressed and keysReleased gather edges until the next snapshot.
     */
    private static int keysHeld;
    private static int keysPressed;
    private static int keysReleased;
    private static boolean dragging;
    private static int pointerX;
    private static int pointerY;

    /**
     * Per-frame copies taken by snapshotKeys, so game code sees the same input for a whole frame
     * while the callbacks keep changing the live masks.
     */
    private static int prevKeysHeld;
    public static int keysDown;

    public static int touchX;
    public static int touchY;

    public static Config instance;

    /**
     * Current screen, created in gameLoop from nextState; null between a switch and the new
     * object.
     */
    private static Tickable screen;

    /**
     * nextState is the requested screen (-1 none; it starts at 1 so the first frame creates the
     * intro). pendingSubState is applied to state after any switch (-1 none).
     */
    private static int nextState;
    private static int pendingSubState;

    /**
     * Set to -1 on every screen switch, then to pendingSubState when one is queued.
     */
    public static int state;

    private static boolean initNeeded;

    public static String loadingText;
    public static boolean assetsPending;

    /**
     * Length in frames of each transition type, indexed by transitionType 0..6.
     */
    private static final byte[] transitionDurations;
    /**
     * 0 means no transition, 2 means covering (the overlay grows as the step rises) and 1 means
     * uncovering; paint moves from 2 to 1 to 0.
     */
    public static int transitionMode;
    /**
     * -1 disables transitions, -2 picks a random type for every transition, and 0..6 fixes one
     * type.
     */
    private static int transitionType;
    private static boolean transitionAuto;
    private static byte transitionDuration;
    private static byte transitionStep;
    public static int fadeColor;

    public static boolean loading;
    /**
     * Percent shown on the loading bar; run moves it toward GameUtil.loadTarget.
     */
    private static int loadProgress;
    /**
     * One bit per loading stage already started, so each stage starts the loader thread at most
     * once.
     */
    private static int loadFlags;
    /**
     * Per-character x,y of the loading text, moved a little every loading frame by drawLoading.
     */
    private static int[][] textPositions;
    private int animTick;

    public static boolean hudVisible;
    public static Hotspot[] sprites;

    /**
     * For each menu page, the item code that opens it; -1 means no item opens that page. Selecting
     * the code menuOrder[i] enters page i, and going back searches the other pages for
     * menuOrder[menuPage].
     */
    private static byte[] menuOrder;
    /**
     * Item codes per page. A code is also the index of its label sprite, since openMenu adds the
     * labels first at indices 0..18.
     */
    public static byte[][] menuItems;
    /**
     * Root page of the open menu; it is also the page kind (0 or 2) used by setupMenuItems.
     */
    private static byte menuKind;

    public static String infoText;
    public static TextScroller dialog;

    private static byte menuPage;
    private static byte menuIndex;

    public static byte activeMenu;
    /* -1: no request
       0-2: menu to show
     */
    public static byte menuRequest;

    /**
     * Set when a volume choice changes the settings; the settings record is saved only when the
     * menu is left.
     */
    private static boolean menuDirty;
    /**
     * [0] is the corner image and [1] is the edge tile used by drawDefaultBackground.
     */
    private static Image[] menuImages;
    private static String menuLabel;

    public static int centerX;
    public static int centerY;

    /**
     * Horizontal gap between the label and each arrow; it swings with the frame count so the
     * arrows bob.
     */
    private static int cursorOffset;

    /**
     * Restores default values for one record. The int loop clears only indices 8..11 (0..7 and 12
     * keep their current values), and the byte loop skips indices 5 and 6, so those survive a
     * reset. After the clearing, the switch writes the defaults for the chosen record type.
     */
    public static void resetData(int type) {
        for (int i = 0; i < intCounts[type]; ++i) {
            if (i == 12) {
                continue;
            }
            if (i < 0 || i > 7) {
                intData[type][i] = 0;
            }
        }
        for (int i = 0; i < shortCounts[type]; ++i) {
            shortData[type][i] = 0;
        }
        for (int i = 0; i < byteCounts[type]; ++i) {
            if (i == 5 || i == 6) {
                continue;
            }
            byteData[type][i] = 0;
        }
        for (int i = 0; i < stringCounts[type]; ++i) {
            stringData[type][i] = "";
        }
        switch (type) {
            case 0:
                // The default volume level is 2, which the startup code turns into a volume of
                // 2*100/3 = 66.
                setSetting(0, 2);
                break;
            case 1:
                setIntValue(8, 3);
                setIntValue(9, 0);
                setIntValue(10, 0);
                setIntValue(11, 0);
                setByteValue(0, 1);
                setByteValue(1, 0);
                setByteValue(2, 0);
                setByteValue(3, 0);
                setByteValue(4, 0);
                break;
        }
    }

    /**
     * Reads the stored record and fills the tables in the same order saveData writes them. It
     * returns false when no record exists or when a read fails, for example on a record shorter
     * than the counts need; in that case the tables may already be partly overwritten, and callers
     * fall back to resetData. For the game record, the slot number is offset by GameUtil.clamp of
     * setting 2.
     */
    public static boolean loadData(int type) {
        int slot = type;
        if (type == 1) {
            slot += GameUtil.clamp(getSetting(2), 0, 0);
        }

        byte[] data;
        if ((data = GameUtil.loadRecord(slot)) == null) {
            return false;
        }

        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < intCounts[type]; ++i) {
                intData[type][i] = stream.readInt();
            }
            for (int i = 0; i < shortCounts[type]; ++i) {
                shortData[type][i] = stream.readShort();
            }
            for (int i = 0; i < byteCounts[type]; ++i) {
                byteData[type][i] = stream.readByte();
            }
            for (int i = 0; i < stringCounts[type]; ++i) {
                stringData[type][i] = stream.readUTF();
                stringData[type][i] = "";
            }
            stream.close();
        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    /**
     * Writes the tables in the order ints, shorts, bytes, strings, which loadData depends on. If
     * an IOException occurs, nothing is stored and nothing is reported.
     */
    public static void saveData(int type) {
        int slot = type;
        if (type == 1) {
            slot += GameUtil.clamp(getSetting(2), 0, 0);
        }

        ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(byteArrayStream);
        try {
            for (int i = 0; i < intCounts[type]; ++i) {
                stream.writeInt(intData[type][i]);
            }
            for (int i = 0; i < shortCounts[type]; ++i) {
                stream.writeShort(shortData[type][i]);
            }
            for (int i = 0; i < byteCounts[type]; ++i) {
                stream.writeByte(byteData[type][i]);
            }
            for (int i = 0; i < stringCounts[type]; ++i) {
                stream.writeUTF(stringData[type][i]);
            }
            stream.close();
            byte[] data = byteArrayStream.toByteArray();
            byteArrayStream.close();
            GameUtil.saveRecord(slot, data);
            return;
        } catch (IOException ex) {
        }
    }

    /**
     * Row 0 of the byte table is the settings record; setting 0 is the volume level 0..3.
     */
    private static byte getSetting(int id) {
        return byteData[0][id];
    }

    private static void setSetting(int id, int value) {
        byteData[0][id] = (byte) value;
    }

    /**
     * These accessors always address row 1, the game record.
     */
    public static int getIntValue(int id) {
        return intData[1][id];
    }

    public static void setIntValue(int id, int value) {
        intData[1][id] = value;
    }

    public static byte getByteValue(int id) {
        return byteData[1][id];
    }

    public static void setByteValue(int id, int value) {
        byteData[1][id] = (byte) value;
    }

    /**
     * Turns a key code into one logical button bit, so that several physical keys can share a
     * button and checks can test masks. Digits '0'..'9' map to bits 0..9, '#' to 0x400 and '*' to
     * 0x800. Code -8 sets two bits at once, one of them shared with -31. Unmapped codes return
     * Integer.MIN_VALUE, a bit no mapped key uses, so they never match a menu mask.
     */
    private static final int mapKeyToBit(int key) {
        switch (key) {
            case -8:
                return 0x4200000;
            case -6:
            case -21:
            case 21:
                return 0x10000;
            case -4:
            case 5:
                return 0x8000;
            case -3:
            case 2:
                return 0x4000;
            case -2:
            case 6:
                return 0x2000;
            case -1:
            case 1:
                return 0x1000;
            case -7:
            case -22:
            case 22:
                return 0x20000;
            case -5:
            case -20:
            case 20:
                return 0x40000;
            case -23:
            case 23:
                return 0x800000;
            case KEY_POUND:
                return 0x400;
            case KEY_STAR:
                return 0x800;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 0x10;
            case KEY_NUM5:
                return 0x20;
            case KEY_NUM6:
                return 0x40;
            case KEY_NUM7:
                return 0x80;
            case KEY_NUM8:
                return 0x100;
            case KEY_NUM9:
                return 0x200;
            case 10:
            case -10:
                return 0x80000;
            case -9:
            case -30:
                return 0x2000000;
            case -12:
                return 0x1000000;
            case -11:
                return 0x100000;
            case -50:
                return 0x400000;
            case -31:
                return 0x4000000;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * A press both marks an edge for this frame and adds the bit to the held mask.
     */
    public final void keyPressed(int key) {
        int bit = mapKeyToBit(key);
        keysPressed |= bit;
        keysHeld |= bit;
    }

    /**
     * A release clears the held bit, but a press earlier in the same frame stays in keysPressed,
     * so a quick tap is still seen.
     */
    public final void keyReleased(int key) {
        int bit = mapKeyToBit(key);
        keysReleased |= bit;
        keysHeld &= ~bit;
    }

    /**
     * Touch uses its own button bit, 0x8000000, so pointer and keys share one mask; x and y are
     * kept for the next snapshot.
     */
    public final void pointerPressed(int x, int y) {
        keysPressed |= 0x8000000;
        keysHeld |= 0x8000000;
        dragging = false;
        pointerX = x;
        pointerY = y;
    }

    public final void pointerReleased(int x, int y) {
        keysReleased |= 0x8000000;
        // The mask is the complement of the touch bit, so only the touch button is released.
        keysHeld &= 0xf7ffffff;
        dragging = false;
        pointerX = x;
        pointerY = y;
    }

    /**
     * A drag only moves the pointer and sets no bit, so checkHit, which needs a fresh press,
     * ignores drags.
     */
    public final void pointerDragged(int x, int y) {
        dragging = true;
        pointerX = x;
        pointerY = y;
    }

    /**
     * Called once per frame before the screen runs. It copies the edges gathered since the last
     * frame into keysDown and the current held keys into prevKeysHeld, then clears the edge masks
     * for the next frame.
     */
    private static final void snapshotKeys() {
        keysDown = keysPressed;
        prevKeysHeld = keysHeld;
        touchX = pointerX;
        touchY = pointerY;
        keysPressed = 0;
        keysReleased = 0;
    }

    /**
     * Drops every pending and held input. It is used while loading or during transitions, and on
     * resume, so that keys pressed then do not act later.
     */
    public static final void resetInput() {
        keysPressed = 0;
        keysHeld = 0;
        keysReleased = 0;
        dragging = false;
        keysDown = 0;
        prevKeysHeld = 0;
    }

    /**
     * True only for buttons newly pressed since the previous snapshot.
     */
    public static final boolean isPressed(int mask) {
        return (keysDown & mask) != 0;
    }

    public static final boolean wasHeld(int mask) {
        return (prevKeysHeld & mask) != 0;
    }

    /**
     * True if a button was newly pressed or was held at the snapshot.
     */
    public static final boolean isAnyPressed(int mask) {
        return ((keysDown | prevKeysHeld) & mask) != 0;
    }

    /**
     * True only when a touch began this frame inside the rectangle; a finger resting or dragging
     * there does not count.
     */
    private static boolean checkHit(int x1, int y1, int w, int h) {
        if (isPressed(0x8000000)) {
            if (GameUtil.pointInRect(touchX, touchY, x1, y1, w, h)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers the singleton; startLoading needs it to start the loader thread and to repaint.
     */
    public Config() {
        instance = this;
    }

    /**
     * Left empty; the canvas does its work in gameLoop and paint.
     */
    public final void update() {
    }

    public final void render(Graphics g) {
    }

    /**
     * Runs once, on the first switch to any state other than the intro. It places all loading-text
     * characters at x = width - charWidth*length - 20 and y = height - fontHeight - 10;
     * drawLoading then spreads them out. It then loads settings, the game record, the resource
     * packs and the sounds, raising loadTarget between steps so the bar advances while the loader
     * thread runs.
     */
    private static void initLoading() {
        if (initNeeded) {
            initNeeded = false;
            loadingText = "\u6570\u636e\u8f7d\u5165\u4e2d";
            textPositions = new int[loadingText.length()][2];
            for (int i = 0; i < loadingText.length(); ++i) {
                textPositions[i][0] = (screenWidth - GameUtil.stringWidth("\u64cd") * loadingText.length()) - 10 - 10;
                textPositions[i][1] = screenHeight - GameUtil.fontHeight - 10;
            }
            // Show the loading screen while resources are read
            loadStageOne();
            // Each raise of loadTarget lets run move the bar further; the bar stops at the target
            // until the next raise.
            GameUtil.loadTarget += 2;
            // Load user settings
            if (!loadData(0)) {
                // Setup default user settings
                resetData(0);
            }
            // Keep the stored volume level within 0..3
            setSetting(0, GameUtil.clamp(8 + getSetting(0), 8, 11) - 8);
            // Saves at once so a default or clamped settings record is stored even if the menu
            // never changes it.
            saveData(0);
            GameUtil.loadTarget += 2;
            // Load/create game config
            if (!loadData(1)) {
                // Setup default data
                resetData(1);
                // A fresh game record is saved only when none could be loaded.
                saveData(1);
            }
            GameUtil.loadTarget += 2;
            // Each pack load is given a progress range that starts at the current loadTarget.
            GameUtil.loadPack("/menu.pak", 0, GameUtil.loadTarget, GameUtil.loadTarget + 10);
            GameUtil.loadPack("/cover.pak", 0, GameUtil.loadTarget, GameUtil.loadTarget + 10);
            GameUtil.loadPack("/button.pak", 0, GameUtil.loadTarget, GameUtil.loadTarget + 5);
            GameUtil.loadPack("/UI.pak", 0, GameUtil.loadTarget, GameUtil.loadTarget + 10);
            GameUtil.loadPack("/talk.pak", 0, GameUtil.loadTarget, GameUtil.loadTarget + 1);
            GameUtil.loadPack("/s.pak", 0, GameUtil.loadTarget, GameUtil.loadTarget + 1);
            GameUtil.loadPack("/snd.pak", 0, GameUtil.loadTarget, GameUtil.loadTarget + 5);
            // The sounds are read from the opened pack, so it must stay open until the loop ends
            // and closePack runs.
            GameUtil.openPack("/snd.pak");
            for (int i = 0; i < 4; ++i) {
                GameUtil.loadTarget += 5;
                EffectPlayer.loadSound(i, 1);
            }
            // Volume is the level scaled to 0..100; for example, level 2 gives 66 and level 3
            // gives 100.
            EffectPlayer.setVolume(getSetting(0) * 100 / 3);
            GameUtil.closePack();
        }
    }

    /**
     * Loads the second group of packs only once, guarded by assetsPending; unlike the others, the
     * second load is made with mode 1.
     */
    public static void loadAssets() {
        if (assetsPending) {
            assetsPending = false;
            GameUtil.loadPack("/config.pak", 0, GameUtil.loadTarget, GameUtil.loadTarget + 5);
            GameUtil.loadPack("/gameconfig", 1, GameUtil.loadTarget, GameUtil.loadTarget + 5);
            GameUtil.loadPack("/img.pak", 0, GameUtil.loadTarget, GameUtil.loadTarget + 50);
            GameUtil.loadPack("/scripts.pak", 0, GameUtil.loadTarget, GameUtil.loadTarget + 5);
        }
    }

    /**
     * Keeps the larger size, so a temporary smaller report never shrinks the drawing area.
     */
    public final synchronized void sizeChanged(int w, int h) {
        screenWidth = Math.max(screenWidth, w);
        screenHeight = Math.max(screenHeight, h);
    }

    /**
     * Does nothing if the state is unchanged; leaving pause clears input so keys pressed while
     * hidden do not act.
     */
    private static void setPaused(boolean value) {
        if (paused == value) {
            return;
        }
        if (!value) {
            resetInput();
        }
        paused = value;
    }

    public static final void clearScreen(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void setClipToScreen(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Main loop, run on the calling thread until finished is set. Each frame takes an input
     * snapshot, or clears input during a transition or while loading. It switches screens only
     * once the covering half of a transition is over and loading has ended. It then ticks the
     * screen, paints synchronously and sleeps out the frame; any exception thrown inside a frame
     * ends the loop.
     */
    public final void gameLoop() {
        Display.getDisplay(GameUtil.midlet).setCurrent(this);
        sizeChanged(getWidth(), getHeight());
        try {
            while (!finished) {
                long timestamp = System.currentTimeMillis();

                // Input is thrown away during transitions and loading so presses cannot reach a
                // screen that is being replaced.
                if (transitionMode == 0 && !loading) {
                    snapshotKeys();
                } else {
                    resetInput();
                }

                // Waiting while transitionMode is 2 means the switch happens only behind a fully
                // covered screen.
                if (transitionMode != 2 && !loading) {
                    // A switch drops cached data, the menu and all sprites, and resets the font
                    // and frame delay before the new screen is built; the intro skips initLoading,
                    // so it runs before resources are loaded.
                    if (nextState >= 0) {
                        GameUtil.clearCache();
                        screen = null;
                        closeMenu();
                        GameUtil.setFontSize(Font.SIZE_SMALL);
                        frameDelay = 66;
                        if (nextState != 1) {
                            initLoading();
                        }
                        state = -1;
                        switch (nextState) {
                            case 1:
                                screen = new IntroScreen();
                                break;
                            case 2:
                                screen = new CoverScreen();
                                break;
                            case 6:
                                screen = new GameScene();
                                break;
                            case 10:
                                break;
                            // An unknown state ends the game: the loop flag is set, a closing
                            // transition starts and the loop ends, stopping the sounds.
                            default:
                                finished = true;
                                beginTransition(2);
                                continue;
                        }
                        nextState = -1;
                    }
                    // A queued sub-state is applied after any switch, and the screen's update runs
                    // once for it; for example, changeState(6, 0) creates GameScene and then sets
                    // state 0.
                    if (pendingSubState >= 0) {
                        state = pendingSubState;
                        pendingSubState = -1;
                        screen.update();
                    }
                    screen.gameLoop();
                }

                repaint();
                serviceRepaints();
                GameUtil.frameCount++;
                // Sleeps the rest of the frame, but always at least 1 ms so other threads get
                // time.
                Thread.sleep(Math.max(frameDelay - (System.currentTimeMillis() - timestamp), 1));
            }
            EffectPlayer.stopAll();
        } catch (Exception ex) {
        }
    }

    /**
     * -2 switches on random selection; any other value fixes the type, and -1 turns transitions
     * off.
     */
    public static final void setTransitionType(int type) {
        transitionAuto = type == -2;
        transitionType = type;
    }

    private static void startTransition() {
        beginTransition(2);
    }

    /**
     * Starts a covering (2) or uncovering (1) phase at step 0 and takes its duration from the
     * table. In random mode, transitionAuto stays set, so each phase draws a new type from
     * GameUtil.randomInt(0, 6).
     */
    private static final void beginTransition(int mode) {
        if (transitionType == -1) {
            transitionMode = 0;
        } else {
            transitionMode = mode;
            transitionStep = 0;
            if (transitionAuto) {
                transitionType = GameUtil.randomInt(0, 6);
            }
            transitionDuration = transitionDurations[transitionType];
        }
    }

    /**
     * Switches screen with sub-state 0.
     */
    public static final void goToState(int state) {
        changeState(state, 0);
    }

    private static void setNextState(int state, int subState) {
        nextState = state;
        pendingSubState = subState;
    }

    /**
     * Records the request and starts covering; the switch happens only after paint ends the
     * covering phase.
     */
    public static final void changeState(int state, int subState) {
        setNextState(state, subState);
        startTransition();
    }

    /**
     * Changes only the sub-state of the current screen, with no transition; it is applied on the
     * next frame.
     */
    public static final void queueState(int subState) {
        pendingSubState = subState;
    }

    /**
     * Resets the bar, sets loading and starts run on a new thread. It paints once synchronously so
     * the loading screen is visible before the caller goes on with loads that block.
     */
    private static void startLoading() {
        GameUtil.loadTarget = 0;
        loadProgress = 0;
        loading = true;
        new Thread(instance).start();
        instance.repaint();
        instance.serviceRepaints();
    }

    private static void loadOnce(int flag) {
        if ((loadFlags & flag) == 0) {
            loadFlags |= flag;
            startLoading();
        }
    }

    public static void loadStageOne() {
        loadOnce(0x1);
    }

    public static void loadStageTwo() {
        loadOnce(0x2);
    }

    /**
     * Draws a black screen with a bar outline across the middle and a centred fill. For example,
     * width 240 at 50% gives a fill of 120 px starting at x 60. The loop runs from the last
     * character to the first, so each character takes the position its left neighbour had on the
     * previous frame. As a result, the bob of the first character travels along the text as a
     * wave.
     */
    private void drawLoading(Graphics g) {
        GameUtil.fillRect(g, 0, 0, screenWidth, screenHeight, -16777216);
        GameUtil.drawBox(g, -2, (screenHeight >> 1) - 3, screenWidth + 4, 6, 1, -1);
        int fillr = screenWidth * loadProgress / 100;
        GameUtil.fillRect(g, (screenWidth - fillr >> 1), (screenHeight >> 1) - 1, fillr, 2, -1);
        ++animTick;
        g.setColor(-1);
        for (int i = textPositions.length - 1; i >= 0; --i) {
            if (i == 0) {
                // The first character moves up 2 px for two frames and down 2 px for two frames,
                // so it returns to its start every four frames.
                if (animTick % 4 <= 1) {
                    textPositions[i][1] -= 2;
                } else {
                    textPositions[i][1] += 2;
                }
            } else {
                // Each character sits one character width plus 2 px to the right of its neighbour.
                textPositions[i][0] = textPositions[i - 1][0] + GameUtil.stringWidth("\u64cd") + 2;
                textPositions[i][1] = textPositions[i - 1][1];
            }
            // Positions are the top-left of each character.
            g.drawString(loadingText.substring(i, i + 1), textPositions[i][0], textPositions[i][1], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Loader thread: each tick adds a quarter of the gap to the target (the subtraction binds
     * before the shift), at least 1, and never passes the target. For example, with target 40 the
     * bar goes 0, 10, 17, 22... Loading ends only when progress reaches 100, so the loads must
     * eventually push loadTarget to 100.
     */
    public final void run() {
        long timestamp = System.currentTimeMillis();
        while (loadProgress < 100) {
            loadProgress += Math.max(1, GameUtil.loadTarget - loadProgress >> 2);
            if (loadProgress > GameUtil.loadTarget) {
                loadProgress = GameUtil.loadTarget;
            }
            repaint();
            serviceRepaints();
            try {
                long dif = System.currentTimeMillis() - timestamp;
                Thread.sleep(Math.max(1L, frameDelay - dif));
            } catch (InterruptedException ex) {
            }
            timestamp = System.currentTimeMillis();
        }
        loading = false;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(-16777216);
        int sourceX;
        int sourceY = 0;
        if (screenHeight < screenHeight) {
            sourceY = screenHeight - screenHeight >> 1;
            g.fillRect(0, 0, screenWidth, sourceY);
            g.fillRect(0, screenHeight + sourceY, screenWidth, screenHeight - screenHeight - sourceY);
        }
        if (screenWidth < screenWidth) {
            sourceX = screenWidth - screenWidth >> 1;
            g.fillRect(0, sourceY, sourceX, screenHeight);
            g.fillRect(sourceX + screenWidth, sourceY, screenWidth - screenWidth - sourceX, screenHeight);
        }
        setClipToScreen(g);
        // While loading, only the loading screen is drawn; the screen, sprites and transitions
        // wait.
        if (loading) {
            drawLoading(g);
            return;
        }
        // Drawing order is screen, then sprites, then the transition overlay, so the overlay
        // covers everything.
        if (screen != null) {
            screen.render(g);
        }
        if (hudVisible) {
            drawSprites(g);
        }
        if (transitionMode != 0) {
            switch (transitionType) {
                case 0: {
                    // transitionType 0: grid of squares growing or shrinking
                    int t = 16;
                    // tm grows with the step while covering and shrinks while uncovering. With
                    // duration 8 and step 4, t is 8, so each 16 px cell gets an 8 px square offset
                    // by 4 px.
                    int tm = transitionMode == 2 ? transitionStep : transitionDuration - transitionStep;
                    t = t * tm / transitionDuration;
                    // Loop each square
                    for (int i = screenHeight / 16; i >= 0; --i) {
                        for (int j = screenWidth / 16; j >= 0; --j) {
                            GameUtil.fillRect(g, j * 16 + (16 - t) / 2, i * 16 + (16 - t) / 2, t, t, fadeColor);
                        }
                    }
                    break;
                }
                case 1: {
                    // transitionType 1: bars closing from top and bottom
                    int t = (screenHeight + 1) * (transitionMode == 2 ? transitionStep : transitionDuration - transitionStep) / (transitionDuration << 1);
                    GameUtil.fillRect(g, 0, 0, screenWidth, t, fadeColor);
                    GameUtil.fillRect(g, 0, screenHeight - t, screenWidth, t, fadeColor);
                    break;
                }
                case 2: {
                    // transitionType 2: bars closing from left and right
                    int t = (screenWidth + 1) * (transitionMode == 2 ? transitionStep : transitionDuration - transitionStep) / (transitionDuration << 1);
                    GameUtil.fillRect(g, 0, 0, t, screenHeight, fadeColor);
                    GameUtil.fillRect(g, screenWidth - t, 0, t, screenHeight, fadeColor);
                    break;
                }
                case 3: {
                    // Fades a full-screen fill by putting tm*255/duration into the alpha byte over
                    // the RGB of fadeColor; step 4 of 8 gives alpha 127.
                    GameUtil.fillRect(g, 0, 0, screenWidth, screenHeight, (((transitionMode == 2 ? transitionStep : transitionDuration - transitionStep) * 255) / transitionDuration) << 24 | (fadeColor & 0xffffff));
                    break;
                }
                case 4: {
                    // transitionType 4: ellipse around the screen centre
                    int ex = 0;
                    int ey = 0;
                    // shrinking
                    if (transitionMode == 1) {
                        // The ellipse reaches 1.5 times the screen size, so at full size it also
                        // covers the corners of the screen.
                        ex = (screenWidth * 3 * (transitionDuration - transitionStep)) / (transitionDuration << 1);
                        ey = (screenHeight * 3) * (transitionDuration - transitionStep) / (transitionDuration << 1);
                    } else {
                        // growing
                        ex = (screenWidth * 3 * transitionStep) / (transitionDuration << 1);
                        ey = (screenHeight * 3) * transitionStep / (transitionDuration << 1);
                    }
                    g.setColor(fadeColor);
                    g.fillArc((screenWidth - ex >> 1), (screenHeight - ey >> 1), ex, ey, 0, 360);
                    break;
                }
                case 5: {
                    // transitionType 5: horizontal bars
                    int verts = 10;
                    int bar;
                    // Bars are height/10 tall, and an eleventh bar is added when the height does
                    // not divide by 10.
                    if ((bar = screenHeight / 10) * 10 < screenHeight) {
                        ++verts;
                    }
                    for (int i = 0; i <= verts; ++i) {
                        // Bar i starts at step i and is full after (duration - verts) more steps.
                        // With duration 16 and 10 bars, bar 0 is full at step 6 and bar 10 at step
                        // 16, giving a staggered sweep.
                        int size = bar * (transitionStep - i) / (transitionDuration - verts);
                        if (transitionMode == 1) {
                            GameUtil.fillRect(g, 0, size + i * bar, screenWidth, bar - size, fadeColor);
                        } else {
                            GameUtil.fillRect(g, 0, i * bar, screenWidth, size, fadeColor);
                        }
                    }
                    break;
                }
                case 6: {
                    // transitionType 6: vertical bars
                    int verts = 10;
                    int bar;
                    if ((bar = screenWidth / 10) * 10 < screenWidth) {
                        ++verts;
                    }
                    for (int i = 0; i <= verts; ++i) {
                        // Same staggered timing as the horizontal bars, but applied to screen
                        // width.
                        int size = bar * (transitionStep - i) / (transitionDuration - verts);

                        if (transitionMode == 1) {
                            GameUtil.fillRect(g, size + i * bar, 0, bar - size, screenHeight, fadeColor);
                        } else {
                            GameUtil.fillRect(g, i * bar, 0, size, screenHeight, fadeColor);
                        }
                    }
                    break;
                }
                default: {
                    // An unknown type cancels the overlay at once.
                    transitionMode = 0;
                    break;
                }
            }
            // The step advances once per paint call. When covering finishes, uncovering starts at
            // step 0, which still shows full cover, and gameLoop can now switch the screen; when
            // uncovering finishes, the transition ends.
            if (transitionStep >= transitionDuration) {
                if (transitionMode == 2) {
                    beginTransition(1);
                } else {
                    transitionMode = 0;
                }
            } else {
                if (++transitionStep > transitionDuration) {
                    transitionStep = transitionDuration;
                }
            }
        }
    }

    /**
     * The canvas is going out of view, so sounds are paused and the paused flag is set.
     */
    public final void hideNotify() {
        EffectPlayer.pauseAll();
        setPaused(true);
    }

    /**
     * Sounds resume only if reloadOnShow is set. The scene's selection and all input are cleared
     * so the key or touch that brought the app back does not act.
     */
    public final void showNotify() {
        if (reloadOnShow) {
            EffectPlayer.resumeAll();
        }
        GameScene.selectedIndex = -1;
        resetInput();
    }

    /**
     * Appends one sprite, so a sprite's index is its add order; menu code relies on this order and
     * needs the array to be empty when openMenu starts.
     */
    private static void addSprite(Hotspot sprite) {
        int len = sprites.length;
        sprites = Hotspot.resize(sprites, len, 1);
        sprites[len] = sprite;
    }

    public static final void addSpriteAt(Hotspot sprite, int width, int height, int x, int y, int areaWidth, int areaHeight, int anchor) {
        sprite.setSize(width, height);
        sprite.place(x, y, areaWidth, areaHeight, anchor);
        addSprite(sprite);
    }

    public static final void clearSprites() {
        sprites = new Hotspot[0];
    }

    /**
     * Returns null if no sprite has the id; setMenuButtons uses the result directly, so those ids
     * must have been added.
     */
    private static Hotspot getSpriteById(int id) {
        int i;
        if ((i = indexOfSprite(id)) < 0) {
            return null;
        }
        return sprites[i];
    }

    /**
     * Searches from the end, so the last sprite added with the id wins.
     */
    private static int indexOfSprite(int id) {
        for (int i = sprites.length - 1; i >= 0; --i) {
            if (sprites[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    private static void hideAllSprites() {
        for (int i = sprites.length - 1; i >= 0; --i) {
            sprites[i].enabled = false;
        }
    }

    /**
     * Returns the highest index whose sprite is enabled and was touched this frame, or -1.
     */
    private static int topTouchedSprite() {
        for (int i = sprites.length - 1; i >= 0; --i) {
            if (isSpriteTouched(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when the sprite is enabled and a touch began inside it this frame.
     */
    public static final boolean isSpriteTouched(int index) {
        return isTouched(sprites[index]);
    }

    private static boolean isTouched(Hotspot sprite) {
        if (sprite.enabled) {
            if (checkHit(sprite.posX, sprite.posY, sprite.width, sprite.height)) {
                return true;
            }
        }
        return false;
    }

    public static final boolean isIdTouched(int id) {
        for (int i = sprites.length - 1; i >= 0; --i) {
            if (sprites[i].id == id) {
                if (isSpriteTouched(i)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws from the last sprite to the first, so sprites with lower indices paint over those with
     * higher ones.
     */
    private static final void drawSprites(Graphics g) {
        for (int i = sprites.length - 1; i >= 0; --i) {
            sprites[i].draw(g);
        }
    }

    /**
     * Builds the menu sprites. When endProgress > startProgress, it shows progress by giving 5%,
     * 30% and 30% of the range to loadTarget and then jumping to endProgress. For example, 0..100
     * starts loading and then sets targets 5, 35, 65 and 100. Type 0 centres the items 18 px above
     * the bottom; other types use the screen centre. Setting menuRequest to 0 makes the next
     * updateMenu call show the list.
     */
    public static void openMenu(int type, int startProgress, int endProgress) {
        boolean animating;
        int range;
        if ((animating = (range = endProgress - startProgress) > 0)) {
            if (startProgress == 0) {
                loadStageOne();
            }
            GameUtil.loadTarget += 5 * range / 100;
        }

        if (type == 0) {
            centerX = (screenWidth >> 1);
            centerY = screenHeight - 18;
        } else {
            centerX = (screenWidth >> 1);
            centerY = (screenHeight >> 1);
        }

        menuRequest = 0;
        menuKind = (byte) type;
        menuPage = menuKind;
        menuIndex = 0;

        if (animating) {
            GameUtil.loadTarget += 30 * range / 100;
        }
        GameUtil.openPack("/menu.pak");
        // Images 0..21 come from the menu pack, images 22 and 23 are the background pieces, and
        // entry 25 is decoded into the text for menu 1.
        int i = 22;
        Image[] imgs = new Image[i];
        while (--i >= 0) {
            imgs[i] = GameUtil.getImage(i);
        }
        menuImages = new Image[2];
        menuImages[0] = GameUtil.getImage(22);
        menuImages[1] = GameUtil.getImage(23);
        menuLabel = GameUtil.decodeString(GameUtil.getPackEntry(25));
        GameUtil.closePack();

        if (animating) {
            GameUtil.loadTarget += 30 * range / 100;
        }
        GameUtil.setFontSize(Font.SIZE_SMALL);
        i = 0;
        // Labels get ids 0 down to -18, so every label id is at most 0; updateMenu uses this to
        // turn a touched label into select. All labels share one position, and only the current
        // one is enabled.
        for (int j = 0; j < 19; ++j) {
            addSpriteAt(new Hotspot(-j, imgs[j]), 70, 12, centerX, centerY, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        }
        addSpriteAt(new Hotspot(Hotspot.ID_SELECT, imgs[19]), imgs[19].getWidth(), imgs[19].getHeight(), 0, 0, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        addSpriteAt(new Hotspot(Hotspot.ID_BACK, imgs[20]), imgs[20].getWidth(), imgs[20].getHeight(), 0, 0, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        {
            int w = imgs[21].getWidth();
            int h = imgs[21].getHeight();
            // Both arrows start at the same spot; updateMenu moves their x beside the label every
            // frame.
            addSpriteAt(new Hotspot(Hotspot.ID_PREV, imgs[21]), w, h, centerX - 41, centerY, 0, 0, Graphics.VCENTER | Graphics.RIGHT);
            addSpriteAt(new Hotspot(Hotspot.ID_NEXT, imgs[21]), w, h, centerX - 41, centerY, 0, 0, Graphics.VCENTER | Graphics.LEFT);
            // the right arrow reuses the left arrow image, mirrored
            sprites[sprites.length - 1].transform = 2;
        }
        // One item row per page, matching menuOrder.
        menuItems = new byte[menuOrder.length][];
        setupMenuItems();
        if (animating) {
            GameUtil.loadTarget = endProgress;
        }
    }

    /**
     * Removes every sprite, not just the menu ones, and drops the menu images and text.
     */
    public static void closeMenu() {
        menuItems = null;
        menuImages = null;
        menuLabel = null;
        clearSprites();
    }

    /**
     * Rebuilds the item rows for menuKind. Row 1 is the volume page with items 8+level and 0
     * (back). Selecting 8+level in handleMenuAction sets the next level, so the entry cycles
     * 0→1→2→3→0; for example, at level 2 the entry is 10, which sets level 3.
     */
    private static void setupMenuItems() {
        switch (menuKind) {
            case 0:
                menuItems[0] = new byte[]{3, 7, 5, 6, 2};
                menuItems[1] = new byte[]{(byte) (8 + getSetting(0)), 0};

                // Item 4 is placed first only when game value 11 is positive.
                if (getIntValue(11) > 0) {
                    menuItems[0] = GameUtil.insertBytes(menuItems[0], 0, 1);
                    menuItems[0][0] = 4;
                }

                // insert three entries before the last two, then drop one again
                menuItems[0] = GameUtil.insertBytes(menuItems[0], -2 + menuItems[0].length, 3);
                // Starting from {3,7,5,6,2}, the three new slots are filled to give
                // {3,7,5,18,13,14,6,2} before the last adjustment.
                menuItems[0][-5 + menuItems[0].length] = 18;
                menuItems[0][-4 + menuItems[0].length] = 13;
                menuItems[0][-3 + menuItems[0].length] = 14;
                menuItems[0] = GameUtil.insertBytes(menuItems[0], -2 + menuItems[0].length, -1);
                break;
            case 2:
                menuItems[2] = new byte[]{12, 1, 7, 5};
                menuItems[1] = new byte[]{(byte) (8 + getSetting(0)), 0};
                break;
            default:
                break;
        }
    }

    /**
     * Runs the action for an item code that opens no page. Codes 5 and 6 ask for the two text
     * dialogs, 8..11 set the volume levels 1, 2, 3 and 0 and rebuild the items, and 7 does nothing
     * because it opens page 1 through menuOrder. The volumes set here equal level*100/3, the same
     * mapping used at startup.
     */
    private static void handleMenuAction(int choice) {
        switch (choice) {
            case 2:
                goToState(0);
                break;
            case 5:
                menuRequest = 1;
                break;
            case 6:
                menuRequest = 2;
                break;
            case 7:
                break;
            case 8:
                setSetting(0, 1);
                EffectPlayer.setVolume(33);
                menuDirty = true;
                setupMenuItems();
                break;
            case 9:
                setSetting(0, 2);
                EffectPlayer.setVolume(66);
                menuDirty = true;
                setupMenuItems();
                break;
            case 10:
                setSetting(0, 3);
                EffectPlayer.setVolume(100);
                menuDirty = true;
                setupMenuItems();
                break;
            case 11:
                setSetting(0, 0);
                EffectPlayer.setVolume(0);
                menuDirty = true;
                setupMenuItems();
                break;
            case 13:
                GameUtil.openLink(GameUtil.decodeString(GameUtil.readPackEntry("/s.pak", 1)));
                break;
            case 14:
                new LevelLoader(4).start();
                break;
            case 18:
                new MoreGamesForm().show();
                break;
            default:
                break;
        }
    }

    /**
     * Hides every sprite first, then enables only what the current view needs. The current label
     * is found by using the item code as a sprite index.
     */
    private static final void setMenuButtons(boolean showSelect, boolean showBack, boolean showItems) {
        hideAllSprites();
        getSpriteById(Hotspot.ID_SELECT).enabled = showSelect;
        getSpriteById(Hotspot.ID_BACK).enabled = showBack;
        if (showItems) {
            sprites[menuItems[menuPage][menuIndex]].enabled = true;
            getSpriteById(Hotspot.ID_PREV).enabled = true;
            getSpriteById(Hotspot.ID_NEXT).enabled = true;
        }
    }

    /**
     * Handles one menu frame. It returns -1 normally, -2 when back is used on the root page, and
     * the item code when an action ran. A pending menuRequest is applied first: it enables that
     * view's buttons, and for 1 and 2 it builds a text dialog sized to the screen minus margins
     * and the back button.
     */
    public static int updateMenu() {
        if (menuRequest >= 0) {
            activeMenu = menuRequest;
            menuRequest = -1;
            dialog = null;
            switch (activeMenu) {
                case 0:
                    setMenuButtons(true, true, true);
                    break;
                case 1:
                    setMenuButtons(false, true, false);
                    dialog = new TextScroller(0, screenWidth - 14 - 14, (screenHeight - 18 - 18) - Math.max(sprites[20].height, 14), -1, -16777216, 0, 0);
                    dialog.setText(menuLabel);
                    break;
                case 2:
                    setMenuButtons(false, true, false);
                    dialog = new TextScroller(2, screenWidth - 14 - 14, (screenHeight - 18 - 18) - Math.max(sprites[20].height, 14), -1, -16777216, 0, 0);
                    dialog.setText(infoText);
                    dialog.textAnchor = Graphics.HCENTER | Graphics.VCENTER;
                    break;
                default:
                    break;
            }
        }
        int selectedAction = -1;
        switch (activeMenu) {
            case 0: {
                // Sprite 3 is used as the reference because all labels share one position and
                // size.
                cursorOffset = 2 + (MathUtil.sin(GameUtil.frameCount << 12) * 2 >> 8);
                Hotspot label = sprites[3];
                Hotspot prevArrow = sprites[21];
                Hotspot nextArrow = sprites[22];
                prevArrow.posX = (short) (label.posX - prevArrow.width - cursorOffset);
                nextArrow.posX = (short) (label.posX + label.width + cursorOffset);
                int touched = topTouchedSprite();
                int sprID;
                // touching a menu entry counts as select
                if ((sprID = touched >= 0 ? sprites[touched].id : Hotspot.ID_NONE) <= 0) {
                    sprID = Hotspot.ID_SELECT;
                }
                // Back is the 0x20000 button, a touch on the back sprite, or select on item 0.
                // Dirty settings are saved first. On a sub-page, the cursor returns to the item
                // that opened it: for example, leaving page 1 finds code 7 in the root row and
                // selects it.
                if (isPressed(0x20000) || sprID == Hotspot.ID_BACK || (menuItems[menuPage][menuIndex] == 0 && (isPressed(0x50020) || sprID == Hotspot.ID_SELECT))) {
                    if (menuDirty) {
                        menuDirty = false;
                        saveData(0);
                    }
                    if (menuPage == menuKind) {
                        selectedAction = -2;
                        break;
                    }
                    boolean found = false;
                    for (byte i = 0; i < menuItems.length; ++i) {
                        if (menuItems[i] != null) {
                            for (byte j = 0; j < menuItems[i].length; ++j) {
                                if (menuItems[i][j] == menuOrder[menuPage]) {
                                    menuPage = i;
                                    menuIndex = j;
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                break;
                            }
                        }
                    }
                    if (found) {
                        menuRequest = 0;
                    }
                    break;
                }
                // Masks: 0x8040 is right or digit 6 (next), 0x4010 is left or digit 4 (previous),
                // and 0x50020 is fire, left soft key or digit 5 (select).
                if (!isPressed(0x8040) && sprID != Hotspot.ID_NEXT && !isPressed(0x4010) && sprID != Hotspot.ID_PREV) {
                    if (isPressed(0x50020) || sprID == Hotspot.ID_SELECT) {
                        boolean found = false;
                        // An item equal to menuOrder[i] enters page i at index 0, provided that
                        // row exists; since menuOrder uses -1 for pages without an opener, no item
                        // code matches those.
                        for (byte i = 0; i < menuOrder.length; ++i) {
                            if (menuItems[menuPage][menuIndex] == menuOrder[i]) {
                                if (menuItems[i] != null) {
                                    menuPage = i;
                                    menuIndex = 0;
                                    found = true;
                                    break;
                                }
                            }
                        }
                        // The reset request re-enables buttons for the new item. It runs before
                        // the action, so dialog requests from codes 5 and 6 replace it.
                        menuRequest = 0;
                        if (!found) {
                            handleMenuAction(selectedAction = menuItems[menuPage][menuIndex]);
                        }
                    }
                    break;
                }
                // Next and previous wrap around at both ends of the row.
                if (isPressed(0x8040) || sprID == Hotspot.ID_NEXT) {
                    if (++menuIndex >= menuItems[menuPage].length) {
                        menuIndex = 0;
                    }
                } else if (--menuIndex < 0) {
                    menuIndex = (byte) (menuItems[menuPage].length - 1);
                }
                menuRequest = 0;
                break;
            }
            case 1:
            case 2:
                dialog.updateScroll();
                // The back key or a touch on back returns to the item list.
                if (isPressed(0x20000) || isIdTouched(Hotspot.ID_BACK)) {
                    menuRequest = 0;
                }
                break;
            default:
                break;
        }
        return selectedAction;
    }

    /**
     * Only the dialogs draw here; the list view is made of sprites drawn by paint. The label
     * sprite of code 5 or 6 is reused as the dialog title.
     */
    public static void drawMenu(Graphics g) {
        switch (activeMenu) {
            case 0:
            case 3:
            case 4:
                break;
            case 1:
            case 2:
                drawBackground(g, menuImages);
                GameUtil.drawImageInRect(g, sprites[activeMenu == 1 ? 5 : 6].image, 0, 0, screenWidth, 36, 0, Graphics.HCENTER | Graphics.VCENTER);
                dialog.paint(g, 14, 36);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the screen with one colour, tiles the edge image along the four edges between the
     * corners, then draws the corner image at each corner with a different transform code.
     */
    public static final void drawBackground(Graphics g, Image[] menuUI) {
        clearScreen(g, -16774371);
        int ww = menuUI[0].getWidth();
        int wh = menuUI[0].getHeight();
        int lw = menuUI[1].getWidth();
        int lh = menuUI[1].getHeight();
        GameUtil.tileImage(g, menuUI[1], ww, 0, screenWidth - (ww << 1), lh, 0);
        GameUtil.tileImage(g, menuUI[1], 0, wh, lw, screenHeight - (wh << 1), 6);
        GameUtil.tileImage(g, menuUI[1], screenWidth - lw, wh, lw, screenHeight - (wh << 1), 5);
        GameUtil.tileImage(g, menuUI[1], ww, screenHeight - lh, screenWidth - (ww << 1), lh, 1);
        GameUtil.drawImageInRect(g, menuUI[0], 0, 0, screenWidth, screenHeight, 0, Graphics.TOP | Graphics.LEFT);
        GameUtil.drawImageInRect(g, menuUI[0], 0, 0, screenWidth, screenHeight, 2, Graphics.TOP | Graphics.RIGHT);
        GameUtil.drawImageInRect(g, menuUI[0], 0, 0, screenWidth, screenHeight, 1, Graphics.BOTTOM | Graphics.LEFT);
        GameUtil.drawImageInRect(g, menuUI[0], 0, 0, screenWidth, screenHeight, 3, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Same as drawBackground but uses the images loaded by openMenu, so it needs an open menu.
     */
    public static final void drawDefaultBackground(Graphics g) {
        clearScreen(g, -16774371);
        int ww = menuImages[0].getWidth();
        int wh = menuImages[0].getHeight();
        int lw = menuImages[1].getWidth();
        int lh = menuImages[1].getHeight();
        GameUtil.tileImage(g, menuImages[1], ww, 0, screenWidth - (ww << 1), lh, 0);
        GameUtil.tileImage(g, menuImages[1], 0, wh, lw, screenHeight - (wh << 1), 6);
        GameUtil.tileImage(g, menuImages[1], screenWidth - lw, wh, lw, screenHeight - (wh << 1), 5);
        GameUtil.tileImage(g, menuImages[1], ww, screenHeight - lh, screenWidth - (ww << 1), lh, 1);
        GameUtil.drawImageInRect(g, menuImages[0], 0, 0, screenWidth, screenHeight, 0, Graphics.TOP | Graphics.LEFT);
        GameUtil.drawImageInRect(g, menuImages[0], 0, 0, screenWidth, screenHeight, 2, Graphics.TOP | Graphics.RIGHT);
        GameUtil.drawImageInRect(g, menuImages[0], 0, 0, screenWidth, screenHeight, 1, Graphics.BOTTOM | Graphics.LEFT);
        GameUtil.drawImageInRect(g, menuImages[0], 0, 0, screenWidth, screenHeight, 3, Graphics.BOTTOM | Graphics.RIGHT);
    }

    static {
        // These rows are empty because the counts for shorts and strings are zero.
        shortData = new short[][]{new short[0], new short[0]};
        stringData = new String[][]{new String[0], new String[0]};
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
        dragging = false;
        prevKeysHeld = 0;
        keysDown = 0;
        instance = null;
        screen = null;
        nextState = 1;
        state = 0;
        touchX = 0;
        initNeeded = true;
        assetsPending = true;
        // Covering and uncovering each take this many paint calls per type.
        transitionDurations = new byte[]{8, 10, 10, 8, 8, 16, 16};
        transitionMode = 0;
        // Transitions start in random mode.
        transitionType = -2;
        transitionAuto = transitionType == -2;
        fadeColor = -16777216;
        loading = false;
        loadProgress = 0;
        loadFlags = 0;
        hudVisible = true;
        sprites = new Hotspot[0];
        // Only page 1 has an opener, item 7; pages 0 and 2 are roots.
        menuOrder = new byte[]{-1, 7, -1};
        menuDirty = false;
    }
}
