import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers: ARGB drawing, anchored and transformed images, outlined text, array slots,
 * records, and the pack reader. A pack is a resource folder holding one file an entry.
 */
public final class GameUtil {
    public static MIDlet midlet;
    public static Font font;
    public static int fontHeight;
    public static int frameCount;
    public static int frameRate;
    /** Percent the loading bar moves toward. */
    public static int loadTarget;

    private static final Random random = new Random();
    private static final Hashtable cache = new Hashtable();
    private static String openPackName;

    public static void setFontSize(int size) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        fontHeight = font.getHeight();
    }

    public static int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /** Left edge of a box of the given size placed in an area by a MIDP anchor. */
    public static int anchorX(int size, int x, int area, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x + (area - size) / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x + area - size;
        }
        return x;
    }

    public static int anchorY(int size, int y, int area, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y + (area - size) / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y + area - size;
        }
        return y;
    }

    /** Fills with an ARGB colour: alpha 0 draws nothing, a partial alpha blends. */
    public static void fillRect(Graphics g, int x, int y, int w, int h, int argb) {
        int alpha = argb >>> 24;
        if (alpha == 0 || w <= 0 || h <= 0) {
            return;
        }
        if (alpha == 255) {
            g.setColor(argb & 0xffffff);
            g.fillRect(x, y, w, h);
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; ++i) {
            row[i] = argb;
        }
        Image band = Image.createRGBImage(row, w, 1, true);
        for (int i = 0; i < h; ++i) {
            g.drawImage(band, x, y + i, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Outline of the given thickness inside the box. */
    public static void drawBox(Graphics g, int x, int y, int w, int h, int thickness, int argb) {
        fillRect(g, x, y, w, thickness, argb);
        fillRect(g, x, y + h - thickness, w, thickness, argb);
        fillRect(g, x, y + thickness, thickness, h - 2 * thickness, argb);
        fillRect(g, x + w - thickness, y + thickness, thickness, h - 2 * thickness, argb);
    }

    /** A straight line. */
    public static void fillShape(Graphics g, int x0, int y0, int x1, int y1, int argb) {
        g.setColor(argb & 0xffffff);
        g.drawLine(x0, y0, x1, y1);
    }

    /** A jagged line: a point every step pixels, each moved at random by up to jitterX, jitterY. */
    public static void drawBurst(Graphics g, int x0, int y0, int x1, int y1, int jitterX, int step, int jitterY, int argb) {
        g.setColor(argb & 0xffffff);
        int n = Math.max(1, Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / step);
        int px = x0;
        int py = y0;
        for (int i = 1; i <= n; ++i) {
            int qx = x0 + (x1 - x0) * i / n;
            int qy = y0 + (y1 - y0) * i / n;
            if (i < n) {
                qx += randomInt(-jitterX, jitterX);
                qy += randomInt(-jitterY, jitterY);
            }
            g.drawLine(px, py, qx, qy);
            px = qx;
            py = qy;
        }
    }

    /** Draws the image with a Sprite.TRANS_* transform, placed in the box by the anchor. */
    public static void drawImageInRect(Graphics g, Image img, int x, int y, int w, int h, int transform, int anchor) {
        int iw = img.getWidth();
        int ih = img.getHeight();
        boolean swap = transform >= 4;
        int dx = anchorX(swap ? ih : iw, x, w, anchor);
        int dy = anchorY(swap ? iw : ih, y, h, anchor);
        g.drawRegion(img, 0, 0, iw, ih, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    /** Repeats the transformed image over the box. */
    public static void tileImage(Graphics g, Image img, int x, int y, int w, int h, int transform) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        boolean swap = transform >= 4;
        int tw = swap ? img.getHeight() : img.getWidth();
        int th = swap ? img.getWidth() : img.getHeight();
        for (int ty = y; ty < y + h; ty += th) {
            for (int tx = x; tx < x + w; tx += tw) {
                drawImageInRect(g, img, tx, ty, 0, 0, transform, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    public static void drawImagePart(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy) {
        if (w > 0 && h > 0) {
            g.drawRegion(img, sx, sy, w, h, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws s placed in the box by the anchor. Each set bit (dy+1)*3+(dx+1) of style first draws
     * s in the outline colour at that neighbour offset.
     */
    public static void drawText(Graphics g, String s, int color, int outline, int x, int y, int w, int h, int style, int anchor) {
        int tx = anchorX(stringWidth(s), x, w, anchor);
        int ty = anchorY(fontHeight, y, h, anchor);
        g.setFont(font);
        g.setColor(outline & 0xffffff);
        for (int bit = 0; bit < 9; ++bit) {
            if ((style >> bit & 1) != 0) {
                g.drawString(s, tx + bit % 3 - 1, ty + bit / 3 - 1, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(color & 0xffffff);
        g.drawString(s, tx, ty, Graphics.TOP | Graphics.LEFT);
    }

    public static Image createImage(int w, int h) {
        return Image.createImage(w, h);
    }

    /** Nothing to free on this host: the caller drops its reference. */
    public static void releaseImage(Image img) {
    }

    /** Amplitude decaying with the frames left, signed by the direction. */
    public static int shakeOffset(int duration, int direction, int amplitude, int framesLeft) {
        int offset = amplitude * framesLeft / duration;
        return direction < 0 ? -offset : offset;
    }

    /** Copies src into dst with n empty slots inserted at pos, or -n slots removed there. */
    public static Object moveSlots(Object src, int length, Object dst, int pos, int n) {
        System.arraycopy(src, 0, dst, 0, pos);
        if (n >= 0) {
            System.arraycopy(src, pos, dst, pos + n, length - pos);
        } else {
            System.arraycopy(src, pos - n, dst, pos, length - pos + n);
        }
        return dst;
    }

    public static byte[] insertBytes(byte[] arr, int pos, int n) {
        return (byte[]) moveSlots(arr, arr.length, new byte[arr.length + n], pos, n);
    }

    public static int[][] resize(int[][] arr, int pos, int n) {
        return (int[][]) moveSlots(arr, arr.length, new int[arr.length + n][], pos, n);
    }

    public static String[] split(String s, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = s.indexOf(separator, start)) >= 0) {
            parts.addElement(s.substring(start, end));
            start = end + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : value > max ? max : value;
    }

    /** Both ends included. */
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }

    public static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    public static void openLink(String url) {
        try {
            midlet.platformRequest(url);
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** Record 1 of the store of the slot, or null when there is none. */
    public static byte[] loadRecord(int slot) {
        try {
            RecordStore store = RecordStore.openRecordStore("slot" + slot, false);
            try {
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveRecord(int slot, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore("slot" + slot, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] readResource(String path) {
        InputStream in = GameUtil.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Caches the pack's entries from 0 up to the first missing one (mode 1: the one plain file)
     * while the loading bar target moves from start to end.
     */
    public static void loadPack(String name, int mode, int start, int end) {
        loadTarget = start;
        if (mode == 1) {
            byte[] data = readResource(name);
            if (data != null) {
                cache.put(name, data);
            }
        } else {
            byte[] data;
            for (int i = 0; (data = readResource(name + "/" + i)) != null; ++i) {
                cache.put(name + "/" + i, data);
            }
        }
        loadTarget = end;
    }

    public static void clearCache() {
        cache.clear();
    }

    /** One entry of a pack, from the cache when it holds it; null when there is none. */
    public static byte[] readPackEntry(String pack, int index) {
        String path = pack + "/" + index;
        byte[] data = (byte[]) cache.get(path);
        return data != null ? data : readResource(path);
    }

    public static void openPack(String pack) {
        openPackName = pack;
    }

    public static void closePack() {
        openPackName = null;
    }

    public static byte[] getPackEntry(int index) {
        return readPackEntry(openPackName, index);
    }

    public static Image getImage(int index) {
        byte[] data = getPackEntry(index);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    /** Packs hold plain UTF-8 text. */
    public static String decodeString(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    public static String loadText(String pack, int index) {
        return decodeString(readPackEntry(pack, index));
    }
}
