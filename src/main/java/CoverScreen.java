import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Cover screen: title artwork, the main menu and a scrolling text page.
 */
public final class CoverScreen implements Tickable {
    public Image   cursorImage;
    public TextScroller title;
    public Image backgroundImage;
    public Image titleImage;
    public CoverScreen() {
        // Shared configuration is set up once; later cover screens keep the existing frame rate.
        if (!Config.initialized) {
            Config.initialize();
            GameUtil.frameRate = 30;
        }
        // Images are read while the pack is open, and it is closed before timing setup.
        GameUtil.openPak("/cover.pak");
        backgroundImage=GameUtil.loadImage(2);
        titleImage=GameUtil.loadImage(0);
        cursorImage=GameUtil.loadImage(1);
        GameUtil.closePak();
        Config.setTiming(0,GameUtil.frameRate,100);
        Config.fullRedraw = true;
    }

    /** Sets the sound flag from the current state: on in the menu, off otherwise. */
    public final void syncSoundState() {
        boolean soundOn;
        switch (Config.subState) {
            case 0: case 2:
                soundOn = false;
                break;
            case 1:
                soundOn = true;
                break;
            default: return;
        }
        Config.soundEnabled = soundOn;
    }
    public final void update() {
        switch (Config.subState) {
            case 0:
                // Any key on the title moves to the menu.
                if (Config.isKeyPressed(-1)) {
                    Config.setSubState(1);
                    return;
                }
                break;
            case 1:
                // -2 returns to the title; 3 starts a new game at stage 1; 4 leaves without
                // resetting mode or stage; other results keep the menu running.
                switch (Config.getMenuResult()) {
                    case -2:
                        Config.setSubState(0);
                        return;
                    case 3:
                        // The menu result is reset before leaving so returning to the cover does
                        // not replay the choice.
                        Config.setMenuResult(-2);
                        EffectPlayer.reset();
                        Config.setGameMode(1);
                        Config.selectStage(1);
                        break;
                    case 4:
                        Config.setMenuResult(-2);
                        EffectPlayer.reset();
                        break;
                    default:
                        return;
                }
                Config.changeScreen(6, 9);
                return;
            case 2:
                // title must have been set before entering state 2, or this dereferences null.
                if (title.updateScroll() || Config.isKeyPressed(1)) {  // text finished (or key skips) -> leave
                    Config.setMenuResult(-2);
                    Config.changeScreen(6, 9);
                }
                break;
        }
    }

    public final void paint(Graphics graphics) {
        Config.clear(graphics, 0xff000000);
        // The background is drawn on the title and the top menu layer; state 2 draws the game
        // behind the text instead.
        if (Config.subState == 0 || Config.subState == 2 || (Config.subState == 1 && Config.menuLayer == 0))
            if (Config.subState != 2) {
                final int drawMode=17; // TOP|HCENTER
                GameUtil.drawImage(graphics,backgroundImage,0,(Config.screenHeight*1)/8,Config.screenWidth,Config.screenHeight,0,drawMode);
            } else {
                Config.paintGame(graphics);
            }
        switch (Config.subState) {
            case 0:
                // Blinks the cursor: visible 7 frames of every 10.
                if ((GameUtil.frameCount % 10) < 7) GameUtil.drawImage(graphics, cursorImage, Config.cursorX, Config.cursorY, 1, 1, 0, 3);
                GameUtil.drawImage(graphics, titleImage, 0, 0, Config.screenWidth, Config.screenHeight, 0, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 1:
                Config.paintMenu(graphics);
                GameUtil.drawImage(graphics, titleImage, 0, 0, Config.screenWidth, Config.screenHeight, 0, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            case 2:
                title.paintAt(graphics,0, 0,Config.screenWidth, Config.screenHeight,Graphics.HCENTER|Graphics.VCENTER );
                break;
        }
    }
}
