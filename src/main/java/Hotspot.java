import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A touchable menu image. Menu labels use ids 0 and below; the buttons use the ids here, all
 * above 0.
 */
public final class Hotspot {
    public static final int ID_SELECT = 1;
    public static final int ID_BACK = 2;
    public static final int ID_PREV = 3;
    public static final int ID_NEXT = 4;
    public static final int ID_NONE = 5;

    public int id;
    public Image image;
    public boolean enabled;
    public short posX;
    public short posY;
    public int width;
    public int height;
    public int transform;

    public Hotspot(int id, Image image) {
        this.id = id;
        this.image = image;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Places the box in the area by the anchor. */
    public void place(int x, int y, int areaWidth, int areaHeight, int anchor) {
        posX = (short) GameUtil.anchorX(width, x, areaWidth, anchor);
        posY = (short) GameUtil.anchorY(height, y, areaHeight, anchor);
    }

    public void draw(Graphics g) {
        if (enabled) {
            GameUtil.drawImageInRect(g, image, posX, posY, width, height, transform, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public static Hotspot[] resize(Hotspot[] arr, int pos, int n) {
        return (Hotspot[]) GameUtil.moveSlots(arr, arr.length, new Hotspot[arr.length + n], pos, n);
    }
}
