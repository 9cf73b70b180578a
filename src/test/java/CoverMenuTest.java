/*
 * These tests drive the running game through the cover menu in one emulator that starts once for
 * the whole class. They send keys, touches and frames through Emulator and then check Config and
 * private fields read by name. Before each test the game is put back on page 0 of menu 0 with the
 * first item selected, so a test may leave the menu anywhere. Positive key codes are characters:
 * 50 is '2', 42 is '*', 53 is '5' and 54 is '6'.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 2 to 5, 9, 10 and 16 on the cover, in one emulator run. */
public class CoverMenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    /** Each test starts on the root page of the menu. */
    @Before
    public void toMenuRoot() throws Exception {
        Emulator.idle();
        // On the title (state 0), a key press opens the menu.
        if (Config.state == 0) {
            Emulator.key(50);
        }
        // Key -7 backs out one level at a time until menu 0 is showing its page 0.
        while (Config.activeMenu != 0 || (Byte) Emulator.field("menuPage") != 0) {
            Emulator.key(-7);
        }
        // Key -3 steps back through the items until the first item of menu 0 is selected.
        while (Emulator.item() != Config.menuItems[0][0]) {
            Emulator.key(-3);
        }
        assertEquals(1, Config.state);
    }

    @Test
    public void anyKeyOpensTheMenuAndBackOnItsRootReturnsToTheTitle() throws Exception {
        // Sprite 3 is the image for item 3, the first item; sprite 19 is the select button.
        assertTrue(Config.sprites[3].enabled);
        assertTrue(Config.sprites[19].enabled);
        Emulator.key(-7);
        assertEquals(0, Config.state);
        Emulator.key(42);
        assertEquals(1, Config.state);
    }

    @Test
    public void itemsCycleWithWrapAroundAndTheArrowsBob() throws Exception {
        assertArrayEquals(new byte[]{3, 7, 5, 18, 13, 14, 2}, Config.menuItems[0]);
        // Stepping back from the first item wraps around to the last item, 2. Then '6' and -4 each
        // step forward, giving 3 and then 7.
        Emulator.key(-3);
        assertEquals(2, Emulator.item());
        assertTrue(Config.sprites[2].enabled);
        assertFalse(Config.sprites[3].enabled);
        Emulator.key(54);
        assertEquals(3, Emulator.item());
        Emulator.key(-4);
        assertEquals(7, Emulator.item());
        HashSet<Short> arrowX = new HashSet<Short>();
        for (int i = 0; i < 10; ++i) {
            arrowX.add(Config.sprites[21].posX);
            Emulator.frames(1);
        }
        // Sprite 21's x position changes within ten frames, so the arrow moves.
        assertTrue(arrowX.size() > 1);
    }

    @Test
    public void touchingTheArrowsLabelAndButtonsActs() throws Exception {
        Hotspot next = Config.sprites[22];
        // From item 7, next (sprite 22) gives 13, prev twice gives 7 and then 3, and next twice
        // returns to 7. Touching label 7 opens item 10, back (sprite 20) returns to 7, and select
        // (sprite 19) opens 10 again.
        Emulator.touch(next.posX + 3, next.posY + 5);
        assertEquals(7, Emulator.item());
        Hotspot prev = Config.sprites[21];
        Emulator.touch(prev.posX + 3, prev.posY + 5);
        Emulator.touch(prev.posX + 3, prev.posY + 5);
        assertEquals(2, Emulator.item());
        Emulator.touch(next.posX + 3, next.posY + 5);
        Emulator.touch(next.posX + 3, next.posY + 5);
        Hotspot label = Config.sprites[7];
        Emulator.touch(label.posX + 1, label.posY + 1);
        assertEquals(8 + 2, Emulator.item());
        Hotspot back = Config.sprites[20];
        Emulator.touch(back.posX + 1, back.posY + 1);
        assertEquals(7, Emulator.item());
        Hotspot select = Config.sprites[19];
        Emulator.touch(select.posX + 1, select.posY + 1);
        assertEquals(8 + 2, Emulator.item());
    }

    @Test
    public void theVolumeEntryCyclesAndLeavingSavesTheSettings() throws Exception {
        Emulator.select(7);
        int[] expected = {3, 0, 1, 2};
        for (int i = 0; i < expected.length; ++i) {
            // The entry starts at 8 + 2; each -5 press moves the level through 3, 0, 1 and 2, so
            // after four presses it is back at 2.
            assertEquals(8 + (expected[(i + 3) % 4]), Emulator.item());
            Emulator.key(-5);
            assertEquals(8 + expected[i], Emulator.item());
            assertTrue(Config.sprites[8 + expected[i]].enabled);
        }
        Emulator.key(-4);
        assertEquals(0, Emulator.item());
        Emulator.key(53);
        assertEquals(7, Emulator.item());
        // Leaving with '5' stores the level in the first byte of slot 0.
        assertEquals(2, GameUtil.loadRecord(0)[0]);
    }

    @Test
    public void helpShowsTheWrappedTaggedTextAndScrolls() throws Exception {
        Emulator.select(5);
        assertEquals(1, Config.activeMenu);
        TextScroller help = Config.dialog;
        assertTrue((Boolean) Emulator.get(help, "overflowed"));
        for (int i = 0; i < help.lines.length; ++i) {
            // The backquote tags are removed from the wrapped lines, and each line fits within
            // lineWidth.
            assertEquals(-1, help.lines[i].indexOf('`'));
            assertTrue(GameUtil.stringWidth(help.lines[i]) <= help.lineWidth);
        }
        assertEquals("How to play", help.lines[0]);
        int[][] markers = (int[][]) Emulator.get(help, "markers");
        assertEquals(0xffffff00, markers[0][3]);
        assertEquals(256, markers[1][2]);
        int line = (Integer) Emulator.get(help, "lineHeight");
        // Key -2 scrolls down by one line height and -3 scrolls back up to 0.
        Emulator.key(-2);
        assertEquals(line, Emulator.get(help, "scrollOffset"));
        Emulator.key(-3);
        assertEquals(0, Emulator.get(help, "scrollOffset"));
        Emulator.idle();
        Config.instance.pointerPressed(50, 100);
        Emulator.frames(2);
        Config.instance.pointerDragged(50, 80);
        Emulator.frames(2);
        Config.instance.pointerReleased(50, 80);
        // Dragging the pointer from y 100 to y 80 scrolls the text by 20 pixels.
        assertEquals(20, Emulator.get(help, "scrollOffset"));
        Emulator.key(-7);
        assertEquals(0, Config.activeMenu);
        assertEquals(5, Emulator.item());
    }

    @Test
    public void theWebLinkAsksTheDeviceToOpenTheAddress() throws Exception {
        Emulator.select(13);
        Emulator.frames(5);
        // The address requested for the link shows up in the emulator log.
        assertTrue(Emulator.log.toString().contains("http://www.example.com/games"));
    }

    @Test
    public void moreGamesAsksForTheDownloadAndBackReturnsToTheCanvas() throws Exception {
        Emulator.select(18);
        Displayable form = Display.getDisplay(GameUtil.midlet).getCurrent();
        assertTrue(form instanceof MoreGamesForm);
        // Showing the form pauses the game, and the test waits for that before using the form's
        // commands.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Config.paused;
            }
        });
        Command[] commands = commandsOf(form);
        ((MoreGamesForm) form).commandAction(commands[0], form);
        Emulator.frames(5);
        // The ok command sends the download request, which shows up in the log with its query
        // parameters.
        assertTrue(Emulator.log.toString().contains("resId=1001&chargeMethod=S&feeType=F&brand=Nokia&series=N73"));
        ((MoreGamesForm) form).commandAction(commands[1], form);
        // The back command unpauses the game, and the canvas becomes the current screen again.
        assertFalse(Config.paused);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Display.getDisplay(GameUtil.midlet).getCurrent() == Config.instance;
            }
        });
    }

    private static Command[] commandsOf(Displayable form) throws Exception {
        return new Command[]{(Command) Emulator.get(form, "okCommand"), (Command) Emulator.get(form, "backCommand")};
    }

    @Test
    public void everyKindOfTransitionCoversAndUncovers() throws Exception {
        // Each transition type from 0 to 6 has to change the screen object while going to state 2.
        for (int type = 0; type < 7; ++type) {
            Object before = Emulator.screen();
            Config.setTransitionType(type);
            Config.goToState(2);
            Emulator.idle();
            assertNotSame(before, Emulator.screen());
        }
        HashSet<Integer> kinds = new HashSet<Integer>();
        // With type -2, the stored transition type is expected to take more than one value over
        // six transitions.
        Config.setTransitionType(-2);
        for (int i = 0; i < 6; ++i) {
            Config.goToState(2);
            kinds.add((Integer) Emulator.field("transitionType"));
            Emulator.idle();
        }
        assertTrue(Arrays.toString(kinds.toArray()), kinds.size() > 1);
    }
}
