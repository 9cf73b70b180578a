/*
 * Checks Viewport drawing against stage 1's map, built once in setup, and how EffectRenderer drops
 * spent entries. The scrolling test compares a view that has scrolled step by step with a newly
 * built one, pixel by pixel. picture paints a view into a 100 by 90 image, matching the size each
 * view is given.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Viewport's ring-buffer redraw, depth order and shake, and EffectRenderer's list rules. */
public class ViewportTest {
    private static TileMap map;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        map = new TileMap(1);
    }

    private static int[] picture(Viewport view) {
        Image image = Image.createImage(100, 90);
        view.paint(image.getGraphics());
        int[] pixels = new int[100 * 90];
        image.getRGB(pixels, 0, 100, 0, 0, 100, 90);
        return pixels;
    }

    @Test
    public void scrollingInEveryDirectionDrawsWhatAFreshRedrawDraws() {
        Viewport moving = new Viewport(map);
        moving.setViewSize(100, 90);
        Random random = new Random(3);
        // Random(3) makes the steps repeatable; small moves of -20 to 20 mix with jumps of 150
        // every 20th and 25th step, past the width and height of the view.
        for (int step = 0; step < 80; ++step) {
            int dx = step % 20 == 19 ? 150 : random.nextInt(41) - 20;
            int dy = step % 25 == 24 ? -150 : random.nextInt(41) - 20;
            // The scroll may be clamped, so the fresh view copies the position the moving one
            // actually reached.
            moving.scrollTo(moving.scrollX + dx, moving.scrollY + dy);
            Viewport fresh = new Viewport(map);
            fresh.setViewSize(100, 90);
            fresh.scrollTo(moving.scrollX, moving.scrollY);
            fresh.setViewSize(100, 90);
            assertArrayEquals("step " + step, picture(fresh), picture(moving));
        }
    }

    @Test
    public void spritesAreKeptByDepthAndHiddenOnesAreLeftOut() {
        Viewport view = new Viewport(map);
        view.setViewSize(100, 90);
        Image image = Image.createImage(4, 4);
        Sprite a = new Sprite(image, 20, 40);
        Sprite b = new Sprite(image, 30, 20);
        Sprite c = new Sprite(image, 40, 40);
        Sprite off = new Sprite(image, 300, 40);
        Sprite inactive = new Sprite(image, 50, 50);
        inactive.active = false;
        Sprite[] all = {a, b, c, off, inactive};
        for (int i = 0; i < all.length; ++i) {
            // Depth is set from y, so b at 20 comes first and a stays before c at equal depth; off
            // lies beyond the 100-pixel view and inactive is inactive, so neither is drawn.
            all[i].depth = all[i].y;
            view.addSprite(all[i]);
        }
        assertArrayEquals(new Sprite[]{b, a, c}, view.layers[3]);
    }

    @Test
    public void aShakeLastsItsFrameCountStartingAtItsMagnitude() {
        Viewport view = new Viewport(map);
        view.setViewSize(100, 90);
        view.setShake(1, 4, 6);
        int[] offsets = new int[5];
        for (int i = 0; i < offsets.length; ++i) {
            // The shake advances on each paint: the offsets alternate in sign, shrink, and reach 0
            // after four frames.
            picture(view);
            offsets[i] = view.screenOffsetX;
        }
        assertArrayEquals(new int[]{6, -4, 3, -1, 0}, offsets);
    }

    private static int effectCount() throws Exception {
        return ((int[][]) Emulator.get(EffectRenderer.class, "effects")).length;
    }

    @Test
    public void expiredEffectsGoOnlyWhileNotLoading() throws Exception {
        EffectRenderer renderer = new EffectRenderer();
        Image image = Image.createImage(50, 50);
        EffectRenderer.addEffect(new int[]{3, 4, 20, 20});
        // One effect runs out after the third draw and the other after the fifth, and the loading
        // draw removes nothing.
        EffectRenderer.addEffect(new int[]{6, 1, 0, 0, 30, 30, 3, 1});
        renderer.drawEffects(image.getGraphics());
        Config.loading = true;
        renderer.drawEffects(image.getGraphics());
        assertEquals(2, effectCount());
        // loading is shared static state, so it is set back to false here.
        Config.loading = false;
        renderer.drawEffects(image.getGraphics());
        assertEquals(1, effectCount());
        renderer.drawEffects(image.getGraphics());
        assertEquals(1, effectCount());
        renderer.drawEffects(image.getGraphics());
        assertEquals(0, effectCount());
    }
}
