import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cover screen: title artwork, the main menu and a scrolling text page.
 */
public final class CoverScreen implements Tickable {
    public Image   cursorImage;
    public TextScroller story;
    public Image backgroundImage;
    public Image titleImage;
    public CoverScreen() {
        // Shared configuration is set up once; later cover screens keep the existing frame rate.
        if (Config.assetsPending) {
            Config.loadAssets();
            GameUtil.frameRate = 30;
        }
        // Images are read while the pack is open, and it is closed before timing setup.
        GameUtil.openPack("/cover.pak");
        backgroundImage=GameUtil.getImage(2);
        titleImage=GameUtil.getImage(0);
        cursorImage=GameUtil.getImage(1);
        GameUtil.closePack();
        Config.openMenu(0,GameUtil.frameRate,100);
        Config.hudVisible = true;
    }

    /** Sets the sound flag from the current state (on in the menu, off otherwise); state 2 builds the story page. */
    public final void update() {
        boolean soundOn;
        switch (Config.state) {
            case 2:
                // The text page scrolls the story of the stage about to be entered.
                story = new TextScroller(2, Config.screenWidth, Config.screenHeight, -1, 0xff000000, 0, 0);
                story.setText(GameUtil.loadText("/talk.pak", Config.getByteValue(0)));
            case 0:
                soundOn = false;
                break;
            case 1:
                soundOn = true;
                break;
            default: return;
        }
        Config.reloadOnShow = soundOn;
    }
    public final void gameLoop() {
        switch (Config.state) {
            case 0:
                // Any key on the title moves to the menu.
                if (Config.isPressed(-1)) {
                    Config.queueState(1);
                    return;
                }
                break;
            case 1:
                // -2 returns to the title; 3 starts a new game at stage 1; 4 leaves without
                // resetting mode or stage; other results keep the menu running.
                switch (Config.updateMenu()) {
                    case -2:
                        Config.queueState(0);
                        return;
                    case 3:
                        // Transitions go back to a random kind before leaving.
                        Config.setTransitionType(-2);
                        EffectPlayer.reset();
                        Config.resetData(1);
                        Config.saveData(1);
                        break;
                    case 4:
                        Config.setTransitionType(-2);
                        EffectPlayer.reset();
                        break;
                    default:
                        return;
                }
                Config.changeState(6, 9);
                return;
            case 2:
                if (story.updateScroll() || Config.isPressed(1)) {  // text finished (or key skips) -> leave
                    Config.setTransitionType(-2);
                    Config.changeState(6, 9);
                }
                break;
        }
    }

    public final void render(Graphics graphics) {
        Config.clearScreen(graphics, 0xff000000);
        // The background is drawn on the title and the top menu layer; state 2 draws the menu
        // frame behind the text instead.
        if (Config.state == 0 || Config.state == 2 || (Config.state == 1 && Config.activeMenu == 0))
            if (Config.state != 2) {
                GameUtil.drawImageInRect(graphics,backgroundImage,0,Config.screenHeight/8,Config.screenWidth,Config.screenHeight,0,Graphics.TOP | Graphics.HCENTER);
            } else {
                Config.drawDefaultBackground(graphics);
            }
        switch (Config.state) {
            case 0:
                // Blinks the cursor: visible 7 frames of every 10.
                if ((GameUtil.frameCount % 10) < 7) GameUtil.drawImageInRect(graphics, cursorImage, Config.centerX, Config.centerY, 1, 1, 0, Graphics.HCENTER | Graphics.VCENTER);
                GameUtil.drawImageInRect(graphics, titleImage, 0, 0, Config.screenWidth, Config.screenHeight, 0, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 1:
                Config.drawMenu(graphics);
                GameUtil.drawImageInRect(graphics, titleImage, 0, 0, Config.screenWidth, Config.screenHeight, 0, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 2:
                story.paintAt(graphics,0, 0,Config.screenWidth, Config.screenHeight,Graphics.HCENTER|Graphics.VCENTER );
                break;
        }
    }
}
