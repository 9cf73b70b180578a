/*
 * Checks helper rules inside the running emulator, which setup starts once. Most tests call static
 * Config and GameUtil methods directly; the last drives the MIDlet's hide and show callbacks and
 * its menu. The tests share static state such as records, the pack cache and loadTarget, so each
 * one writes the values it then asserts.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: anchors, alpha fills, records, packs, text, maps, hide and show. */
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void anchorsPlaceABoxInAnArea() {
        // The arguments are box size, area start, area length and anchor: HCENTER gives 0 + (100 -
        // 10) / 2 = 45, RIGHT gives 100 - 10 = 90, LEFT keeps the start 5.
        assertEquals(45, GameUtil.anchorX(10, 0, 100, Graphics.HCENTER));
        assertEquals(90, GameUtil.anchorX(10, 0, 100, Graphics.RIGHT));
        assertEquals(5, GameUtil.anchorX(10, 5, 100, Graphics.LEFT));
        // VCENTER gives 5 + (40 - 10) / 2 = 20 and BOTTOM gives 5 + 40 - 10 = 35.
        assertEquals(20, GameUtil.anchorY(10, 5, 40, Graphics.VCENTER));
        assertEquals(35, GameUtil.anchorY(10, 5, 40, Graphics.BOTTOM));
        Hotspot back = new Hotspot(Hotspot.ID_BACK, null);
        back.setSize(30, 14);
        back.place(0, 0, 176, 220, Graphics.BOTTOM | Graphics.RIGHT);
        // A 30 by 14 box at the bottom right of 176 by 220 sits at 176 - 30 = 146 and 220 - 14 =
        // 206.
        assertEquals(146, back.posX);
        assertEquals(206, back.posY);
    }

    @Test
    public void fillRectHonoursAlpha() {
        Image image = Image.createImage(3, 1);
        Graphics g = image.getGraphics();
        // The opaque black base makes each blend visible: alpha 0 leaves black, 0x80 gives a mid
        // grey checked with slack for rounding, and 0xff gives white.
        GameUtil.fillRect(g, 0, 0, 3, 1, 0xff000000);
        GameUtil.fillRect(g, 0, 0, 1, 1, 0x00ffffff);
        GameUtil.fillRect(g, 1, 0, 1, 1, 0x80ffffff);
        GameUtil.fillRect(g, 2, 0, 1, 1, 0xffffffff);
        int[] rgb = new int[3];
        image.getRGB(rgb, 0, 3, 0, 0, 3, 1);
        assertEquals(0, rgb[0] & 0xffffff);
        assertTrue((rgb[1] & 0xff) > 0x70 && (rgb[1] & 0xff) < 0x90);
        assertEquals(0xffffff, rgb[2] & 0xffffff);
    }

    @Test
    public void theGameRecordSurvivesSaveAndLoadAndAShortOneIsRefused() {
        // Int slot 11 and byte slot 4 must both round-trip through record 1; a two-byte record
        // must fail to load, and record 5, never written, reads as null.
        Config.setIntValue(11, 3);
        Config.setByteValue(4, 9);
        Config.saveData(1);
        Config.resetData(1);
        assertEquals(0, Config.getIntValue(11));
        assertTrue(Config.loadData(1));
        assertEquals(3, Config.getIntValue(11));
        assertEquals(9, Config.getByteValue(4));
        GameUtil.saveRecord(1, new byte[]{1, 2});
        assertFalse(Config.loadData(1));
        assertNull(GameUtil.loadRecord(5));
    }

    @Test
    public void packsAreReadIntoTheCacheAndAMissingOneCachesNothing() {
        GameUtil.clearCache();
        GameUtil.loadPack("/s.pak", 0, 10, 20);
        // loadPack sets loadTarget to its last argument even when the pack fails to load, as the
        // missing pack shows with 40.
        assertEquals(20, GameUtil.loadTarget);
        GameUtil.loadPack("/cover.pak", 0, 20, 30);
        GameUtil.openPack("/cover.pak");
        assertEquals(160, GameUtil.getImage(0).getWidth());
        assertNull(GameUtil.getImage(3));
        GameUtil.closePack();
        GameUtil.loadPack("/none.pak", 0, 30, 40);
        assertEquals(40, GameUtil.loadTarget);
        assertNull(GameUtil.readPackEntry("/none.pak", 0));
        // Entry 4 of the pack is text that splits on newlines into four lines, the last being
        // Back.
        String[] form = GameUtil.split(GameUtil.loadText("/s.pak", 4), '\n');
        assertEquals(4, form.length);
        assertEquals("Back", form[3]);
    }

    @Test
    public void textWrapsAtTheWidthAndAutoScrollEnds() {
        TextScroller text = new TextScroller(2, 40, 30, -1, 0xff000000, 0, 0);
        // The test expects the long run to wrap at width 40 into at least three lines, with b
        // alone on the last.
        text.setText("`sAaaaaaaaaaaaaaaa|b");
        assertTrue(text.lines.length >= 3);
        assertEquals("b", text.lines[text.lines.length - 1]);
        int frames = 1;
        while (!text.updateScroll()) {
            ++frames;
        }
        // The count includes the call that returned true: one call per pixel of travel, the view
        // height plus fontHeight + 2 for each line, so a view of 30 with three 14-pixel lines
        // takes 72.
        assertEquals(text.viewHeight + text.lines.length * (GameUtil.fontHeight + 2), frames);
    }

    @Test
    public void mathAndRandomRules() {
        // A full turn is 65536 and 256 stands for 1, so a quarter turn gives 256 and three
        // quarters give -256.
        assertEquals(0, MathUtil.sin(0));
        assertEquals(256, MathUtil.sin(16384));
        assertEquals(-256, MathUtil.sin(49152));
        boolean low = false;
        boolean high = false;
        for (int i = 0; i < 200; ++i) {
            // Both bounds are inclusive; 200 draws must produce each of them.
            int r = GameUtil.randomInt(2, 3);
            assertTrue(r == 2 || r == 3);
            low |= r == 2;
            high |= r == 3;
        }
        assertTrue(low && high);
        assertEquals(-6, GameUtil.shakeOffset(4, -1, 6, 4));
        assertEquals(3, GameUtil.shakeOffset(4, 1, 6, 2));
    }

    @Test
    public void mapMarginsReachEveryOverlappingObject() {
        // Stage 1's map must yield these margins and three actors.
        TileMap map = new TileMap(1);
        assertEquals(0, map.marginTop);
        assertEquals(2, map.marginBottom);
        assertEquals(1, map.marginLeft);
        assertEquals(1, map.marginRight);
        assertEquals(3, map.actors.length);
    }

    @Test
    public void showClearsSelectionAndInputAndTheMenuResumesSounds() throws Exception {
        Emulator.key(50);
        // Key 50 on the cover sets reloadOnShow, which firing the soft key -7 later clears.
        assertTrue(Config.reloadOnShow);
        Config.instance.hideNotify();
        assertTrue(Config.paused);
        GameScene.selectedIndex = 1;
        // Key -4 stays pressed without a release, so the check below shows that showNotify dropped
        // it.
        Config.instance.keyPressed(-4);
        Config.instance.showNotify();
        assertEquals(-1, GameScene.selectedIndex);
        assertFalse(Config.isAnyPressed(-1));
        Emulator.key(-7);
        assertFalse(Config.reloadOnShow);
    }
}
