/*
 * Sprite is an actor placed by its foot point x, y. The constructor sets offsetX and offsetY so
 * that draw centres the image over that point and stands it on top of it. lift raises the drawn
 * image without moving x or y.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An actor drawn by Viewport; x, y is its foot point, the image stands centred above it.
 */
public final class Sprite {
    public int x;
    public int y;
    public int offsetX;
    public int offsetY;
    public int depth;
    public boolean active = true;
    public int lift;
    private final Image image;

    public Sprite(Image image, int x, int y) {
        this.image = image;
        this.x = x;
        this.y = y;
        offsetX = -image.getWidth() / 2;
        offsetY = -image.getHeight();
    }

    public int width() {
        return image.getWidth();
    }

    public int height() {
        return image.getHeight();
    }

    public void draw(Graphics g, int ox, int oy) {
        // For example, a 16×24 image at (40, 100) with zero origin and lift is drawn from (32,
        // 76).
        g.drawImage(image, x + offsetX + ox, y + offsetY + oy - lift, Graphics.TOP | Graphics.LEFT);
    }

    public static Sprite[] resize(Sprite[] arr, int pos, int n) {
        return (Sprite[]) GameUtil.moveSlots(arr, arr.length, new Sprite[arr.length + n], pos, n);
    }
}
