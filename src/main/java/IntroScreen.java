import javax.microedition.lcdui.Graphics;

/**
 * State 1: a plain splash for about two seconds; any key skips to the cover.
 */
public final class IntroScreen implements Tickable {
    private int frames;

    public void update() {
    }

    public void gameLoop() {
        if (++frames * Config.frameDelay >= 2000 || Config.isPressed(-1)) {
            Config.goToState(2);
        }
    }

    public void render(Graphics g) {
        Config.clearScreen(g, 0xffffff);
        GameUtil.drawText(g, GameUtil.midlet.getAppProperty("MIDlet-Name"), 0, 0xffffff, 0, 0,
                Config.screenWidth, Config.screenHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
    }
}
