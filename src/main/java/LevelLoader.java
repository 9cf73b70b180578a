/**
 * Makes a stage current in the game record and enters the game on it.
 */
public final class LevelLoader {
    private final int stage;

    public LevelLoader(int stage) {
        this.stage = stage;
    }

    public void start() {
        Config.setByteValue(0, stage);
        Config.changeState(6, 9);
    }
}
