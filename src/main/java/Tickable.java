import javax.microedition.lcdui.Graphics;

/**
 * A screen run by Config: update once each time a queued sub-state is applied, gameLoop every
 * frame, render from paint.
 */
public interface Tickable {
    void update();

    void gameLoop();

    void render(Graphics g);
}
