import java.util.Vector;

/**
 * A stage read from a plain-text file of /scripts.pak (entry = stage number). Lines:
 * "size w h tileWidth tileHeight", one "row" of tiles (index or index/transform) per map row,
 * "def" with the nine bytes of a map object, "obj x y def transform", "actor x y" (the first is
 * the player) and "exit x y", all in tiles. Images come from /img.pak: the tiles from entry 0,
 * the objects from entry 4 on, the player 8 and the other actors 9.
 */
public final class TileMap {
    public byte mapTilesX;
    public byte mapTilesY;
    public int tileWidth;
    public int tileHeight;
    public int widthPixels;
    public int heightPixels;
    public int viewTilesX;
    public int viewTilesY;
    public int exitX;
    public int exitY;

    private byte[] tiles;
    private byte[] variants;
    private byte[] objects;
    private byte[] rotations;
    /** Per object: [2] width, [3] height in tiles, [4] bottom trim px, [5] layer, [7] rows up, [8] columns sideways. */
    public byte[][] spriteDefs;
    public boolean[] layerVisible = {true, true, true};
    public boolean[][] layerFlags = new boolean[4][4];
    /** How far beyond a range the objects that may overlap it are anchored. */
    public int marginTop;
    public int marginBottom;
    public int marginLeft;
    public int marginRight;

    public TileSet tileset;
    public TileSet spriteTiles;
    public Sprite[] actors;

    public TileMap(int stage) {
        layerFlags[3][2] = true;
        layerFlags[3][3] = true;
        Vector defs = new Vector();
        Vector people = new Vector();
        GameUtil.openPack("/img.pak");
        String[] lines = GameUtil.split(GameUtil.loadText("/scripts.pak", stage), '\n');
        int row = 0;
        for (int i = 0; i < lines.length; ++i) {
            String[] t = GameUtil.split(lines[i].trim(), ' ');
            if (t[0].equals("size")) {
                mapTilesX = (byte) Integer.parseInt(t[1]);
                mapTilesY = (byte) Integer.parseInt(t[2]);
                tileWidth = Integer.parseInt(t[3]);
                tileHeight = Integer.parseInt(t[4]);
                int cells = mapTilesX * mapTilesY;
                tiles = new byte[cells];
                variants = new byte[cells];
                objects = new byte[cells];
                rotations = new byte[cells];
            } else if (t[0].equals("row")) {
                for (int x = 0; x < mapTilesX; ++x) {
                    String[] cell = GameUtil.split(t[x + 1], '/');
                    tiles[row * mapTilesX + x] = (byte) Integer.parseInt(cell[0]);
                    if (cell.length > 1) {
                        variants[row * mapTilesX + x] = (byte) Integer.parseInt(cell[1]);
                    }
                }
                ++row;
            } else if (t[0].equals("def")) {
                byte[] def = new byte[9];
                for (int j = 0; j < 9; ++j) {
                    def[j] = (byte) Integer.parseInt(t[j + 1]);
                }
                defs.addElement(def);
            } else if (t[0].equals("obj")) {
                int cell = Integer.parseInt(t[2]) * mapTilesX + Integer.parseInt(t[1]);
                objects[cell] = (byte) (Integer.parseInt(t[3]) + 1);
                rotations[cell] = (byte) Integer.parseInt(t[4]);
            } else if (t[0].equals("actor")) {
                people.addElement(new Sprite(GameUtil.getImage(people.isEmpty() ? 8 : 9),
                        Integer.parseInt(t[1]) * tileWidth + tileWidth / 2, (Integer.parseInt(t[2]) + 1) * tileHeight - 1));
            } else if (t[0].equals("exit")) {
                exitX = Integer.parseInt(t[1]);
                exitY = Integer.parseInt(t[2]);
            }
        }
        spriteDefs = new byte[defs.size()][];
        defs.copyInto(spriteDefs);
        actors = new Sprite[people.size()];
        people.copyInto(actors);
        for (int i = 0; i < spriteDefs.length; ++i) {
            byte[] def = spriteDefs[i];
            marginTop = Math.max(marginTop, def[3] - 1);
            marginBottom = Math.max(marginBottom, def[7]);
            marginLeft = Math.max(marginLeft, def[2] + def[8] - 1);
            marginRight = Math.max(marginRight, def[8]);
        }
        widthPixels = mapTilesX * tileWidth;
        heightPixels = mapTilesY * tileHeight;
        viewTilesX = Config.screenWidth / tileWidth + 2;
        viewTilesY = Config.screenHeight / tileHeight + 2;
        tileset = new TileSet(0, 4);
        spriteTiles = new TileSet(4, spriteDefs.length);
        GameUtil.closePack();
    }

    public int tileIndexAt(int x, int y) {
        return tiles[y * mapTilesX + x];
    }

    public int tileVariantAt(int x, int y) {
        return variants[y * mapTilesX + x];
    }

    public boolean hasSpriteAt(int x, int y) {
        return objects[y * mapTilesX + x] != 0;
    }

    public int spriteIndexAt(int x, int y) {
        return objects[y * mapTilesX + x] - 1;
    }

    public int spriteRotationAt(int x, int y) {
        return rotations[y * mapTilesX + x];
    }
}
