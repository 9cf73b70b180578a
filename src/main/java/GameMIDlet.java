import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the canvas and runs its loop on a thread of its own; the MIDlet is destroyed
 * when the loop ends.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
    protected void startApp() {
        if (Config.instance == null) {
            GameUtil.midlet = this;
            new Config();
            new Thread(this).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Config.finished = true;
    }

    public void run() {
        Config.instance.gameLoop();
        notifyDestroyed();
    }
}
