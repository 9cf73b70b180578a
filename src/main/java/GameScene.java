import javax.microedition.lcdui.Graphics;

/**
 * State 6: sub-state 9 enters the stage held in game byte 0, 0 plays it, 1 runs the in-game menu.
 */
public final class GameScene implements Tickable {
    /** The actor that fire aimed at; the next frame strikes it. -1 for none. */
    public static int selectedIndex = -1;

    private int stage;
    private TileMap map;
    private Viewport view;
    private final EffectRenderer effects = new EffectRenderer();

    public void update() {
        switch (Config.state) {
            case 9:
                // The first stage load runs behind the loading bar.
                Config.loadStageTwo();
                stage = Config.getByteValue(0);
                map = new TileMap(stage);
                view = new Viewport(map);
                view.setViewSize(Config.screenWidth, Config.screenHeight);
                view.centerOn(map.actors[0].x, map.actors[0].y);
                Config.setIntValue(11, stage);
                Config.saveData(1);
                GameUtil.loadTarget = 100;
                break;
            case 1:
                Config.openMenu(2, 0, 0);
                break;
        }
    }

    public void gameLoop() {
        if (Config.state == 1) {
            switch (Config.updateMenu()) {
                case -2:
                case 12:
                    Config.closeMenu();
                    Config.queueState(0);
                    break;
                case 1:
                    Config.goToState(2);
                    break;
            }
            return;
        }
        Sprite player = map.actors[0];
        if (selectedIndex >= 0) {
            strike(player, map.actors[selectedIndex]);
            selectedIndex = -1;
        }
        if (Config.isPressed(0x10000)) {
            Config.queueState(1);
            return;
        }
        // Left/4, right/6, up/2 and down/8 move the player within the map.
        if (Config.isAnyPressed(0x4010)) player.x -= 3;
        if (Config.isAnyPressed(0x8040)) player.x += 3;
        if (Config.isAnyPressed(0x1004)) player.y -= 3;
        if (Config.isAnyPressed(0x2100)) player.y += 3;
        player.x = GameUtil.clamp(player.x, player.width() / 2, map.widthPixels - player.width() / 2);
        player.y = GameUtil.clamp(player.y, player.height(), map.heightPixels - 1);
        if (Config.isPressed(0x40020)) {
            selectedIndex = nearestActor(player);
        }
        view.panTo(player.x, player.y, 20, 20);
        view.clearLayers();
        for (int i = 0; i < map.actors.length; ++i) {
            map.actors[i].depth = map.actors[i].y;
            view.addSprite(map.actors[i]);
        }
        if (player.x / map.tileWidth == map.exitX && player.y / map.tileHeight == map.exitY) {
            clearStage();
        }
    }

    private int nearestActor(Sprite player) {
        int nearest = -1;
        int best = Integer.MAX_VALUE;
        for (int i = 1; i < map.actors.length; ++i) {
            int dx = map.actors[i].x - player.x;
            int dy = map.actors[i].y - player.y;
            if (map.actors[i].active && dx * dx + dy * dy < best) {
                best = dx * dx + dy * dy;
                nearest = i;
            }
        }
        return nearest;
    }

    /** A bolt from the player to the target, a star on it, a shake and a sound. */
    private void strike(Sprite player, Sprite target) {
        int ty = target.y - target.height() / 2;
        EffectRenderer.addEffect(new int[]{6, 4, player.x, player.y - player.height() / 2, target.x, ty, 2, 0});
        EffectRenderer.addEffect(new int[]{3, 4, target.x, ty});
        view.setShake(1, 4, 6);
        EffectPlayer.play(1);
    }

    /** The next stage's story on the cover's text page, or the cover after the last stage. */
    private void clearStage() {
        if (GameUtil.readPackEntry("/scripts.pak", stage + 1) != null) {
            Config.setByteValue(0, stage + 1);
            Config.saveData(1);
            Config.changeState(2, 2);
        } else {
            Config.goToState(2);
        }
    }

    public void render(Graphics g) {
        Config.clearScreen(g, 0xff000000);
        view.paint(g);
        EffectRenderer.setOrigin(view.screenX(0), view.screenY(0));
        effects.drawEffects(g);
        if (Config.state == 1) {
            Config.drawMenu(g);
        }
    }
}
