/*
 * TileSet loads count consecutive images from the open pack, starting at entry first, so it must
 * be built while that pack is open. drawTile draws a tile at its top-left corner, and draw places
 * an image in a box by an anchor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Consecutive images of the open pack, drawn as map tiles or as map objects.
 */
public final class TileSet {
    private final Image[] images;

    public TileSet(int first, int count) {
        images = new Image[count];
        for (int i = 0; i < count; ++i) {
            images[i] = GameUtil.getImage(first + i);
        }
    }

    public void drawTile(Graphics g, int index, int x, int y, int transform) {
        // With a zero-size area and TOP|LEFT, anchorX and anchorY return x and y unchanged.
        GameUtil.drawImageInRect(g, images[index], x, y, 0, 0, transform, Graphics.TOP | Graphics.LEFT);
    }

    public void draw(Graphics g, int id, int x, int y, int w, int h, int transform, int anchor) {
        GameUtil.drawImageInRect(g, images[id], x, y, w, h, transform, anchor);
    }
}
