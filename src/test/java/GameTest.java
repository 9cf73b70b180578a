/*
 * Plays the game in the shared headless emulator as one ordered run: NAME_ASCENDING sorts the
 * tests t1 to t7, and each starts from the screen, menu state and saved record the previous one
 * left, so none can run alone or be reordered. Helpers read private fields of whatever screen is
 * current through Emulator.get, and read the saved stage from record 1. The strike sound's events
 * collect in heard once t3 has added its listener.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 6, 7 and 11 to 15: the game, played in order in one emulator run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /** The events of sound 1, the strike's sound. */
    private static final Vector<String> heard = new Vector<String>();

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        // After this tap on the cover, t1 expects menu item 3 to be showing.
        Emulator.key(50);
    }

    /**
     * Valid only while a GameScene is current; on any other screen the map field lookup may fail.
     */
    private static TileMap map() throws Exception {
        return (TileMap) Emulator.get(Emulator.screen(), "map");
    }

    private static Viewport view() throws Exception {
        return (Viewport) Emulator.get(Emulator.screen(), "view");
    }

    /**
     * The stage field is boxed when read, so it is compared with equals on an Integer rather than
     * with ==.
     */
    private static void awaitStage(final int stage) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.screen() instanceof GameScene && !Config.loading
                        && Integer.valueOf(stage).equals(Emulator.get(Emulator.screen(), "stage"));
            }
        });
        // Waiting for idle as well means the next key isn't dropped by a transition still running.
        Emulator.idle();
    }

    /**
     * Bytes 44 to 47 of record 1 form a big-endian int, each masked with 0xff so a byte's sign bit
     * doesn't spread; bytes 0, 0, 0, 2 give 2.
     */
    private static int savedProgress() {
        byte[] record = GameUtil.loadRecord(1);
        return (record[44] & 0xff) << 24 | (record[45] & 0xff) << 16 | (record[46] & 0xff) << 8 | record[47] & 0xff;
    }

    private static int[][] effects() throws Exception {
        return (int[][]) Emulator.get(EffectRenderer.class, "effects");
    }

    /** Puts the player on the stage's exit cell and waits for the cover in the given state. */
    private static void reachExit(final int coverState) throws Exception {
        TileMap map = map();
        // Placing actor 0 eight pixels into the exit tile is enough for the game loop to notice
        // the exit on its own; for example exitX 5 and tileWidth 16 give x 88.
        map.actors[0].x = map.exitX * map.tileWidth + 8;
        map.actors[0].y = map.exitY * map.tileHeight + 8;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.screen() instanceof CoverScreen && Config.state == coverState;
            }
        });
        Emulator.idle();
    }

    @Test
    public void t1NewGameOpensStageOneAndRecordsIt() throws Exception {
        assertEquals(3, Emulator.item());
        Emulator.key(-5);
        awaitStage(1);
        assertEquals(1, savedProgress());
    }

    @Test
    public void t2TheViewScrollsAfterThePlayerAndActorsAreByDepth() throws Exception {
        Sprite player = map().actors[0];
        int x = player.x;
        // Keys are held rather than tapped so the movement lasts the full 30 frames; the extra 20
        // frames after release let the view catch up before it is measured.
        Config.instance.keyPressed(-4);
        Config.instance.keyPressed(-2);
        Emulator.frames(30);
        Config.instance.keyReleased(-4);
        Config.instance.keyReleased(-2);
        Emulator.frames(20);
        assertTrue(player.x > x + 60);
        assertTrue(view().scrollX > 0 && view().scrollY > 0);
        assertEquals(0, view().padLeft);
        // Layer 3 holds the drawn actors, which must come out in rising depth.
        Sprite[] drawn = view().layers[3];
        assertTrue(drawn.length >= 2);
        for (int i = 1; i < drawn.length; ++i) {
            assertTrue(drawn[i - 1].depth <= drawn[i].depth);
        }
    }

    /** Fire at the nearest actor; waits until the effects have come and gone. */
    private static void strike() throws Exception {
        Emulator.idle();
        // Key 53 is pressed directly instead of through Emulator.key, so no frames pass before the
        // wait for the two effects begins.
        Config.instance.keyPressed(53);
        Config.instance.keyReleased(53);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return effects().length == 2;
            }
        });
        assertEquals(-1, GameScene.selectedIndex);
        assertEquals(6, effects()[0][0]);
        assertEquals(3, effects()[1][0]);
        assertEquals(map().actors[1].x, effects()[1][2]);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                // Waiting for both the effects and the shake to end lets the next strike start
                // from a clean state.
                return effects().length == 0 && view().shakeFrames == 0;
            }
        });
    }

    /** Sets the volume from the in-game menu's sound page (levels 1, 2, 3, 0 in turn) and resumes. */
    private static void setVolumeLevel(int level) throws Exception {
        Emulator.key(-6);
        Emulator.select(7);
        // Each select fires the item that is showing, which advances the level, so the loop ends
        // once the label 8 + level shows.
        while (Emulator.item() != 8 + level) {
            Emulator.select(Emulator.item());
        }
        Emulator.key(-7);
        Emulator.select(12);
    }

    @Test
    public void t3FireStrikesTheNearestActorWithBoltStarShakeAndSoundThenTheyExpire() throws Exception {
        ((Player[]) Emulator.get(EffectPlayer.class, "players"))[1].addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player player, String event, Object data) {
                heard.add(event);
            }
        });
        // At level 0 the strike plays nothing. (The host closes a Player once it has played to
        // its end, so the silent strike comes first.)
        setVolumeLevel(0);
        // The silent strike comes first because the listener has to hear nothing, and the 20
        // frames give any sound time to report.
        strike();
        Emulator.frames(20);
        assertTrue(heard.isEmpty());
        setVolumeLevel(2);
        strike();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return heard.contains(PlayerListener.END_OF_MEDIA);
            }
        });
    }

    @Test
    public void t4TheInGameMenuResumesShowsSoundAndHelpAndReturnsToTheCover() throws Exception {
        Emulator.key(-6);
        assertEquals(1, Config.state);
        // Page 2 is the in-game menu; firing its first item, 12, resumes play and clears the menu.
        assertArrayEquals(new byte[]{12, 1, 7, 5}, Config.menuItems[2]);
        Emulator.key(-5);
        assertEquals(0, Config.state);
        assertNull(Config.menuItems);
        Emulator.key(-6);
        Emulator.select(7);
        // Item 10 is level 2, the level t3 left set.
        assertEquals(10, Emulator.item());
        Emulator.key(-7);
        Emulator.select(5);
        assertEquals(1, Config.activeMenu);
        Emulator.key(-7);
        Emulator.select(1);
        Emulator.idle();
        assertTrue(Emulator.screen() instanceof CoverScreen);
    }

    @Test
    public void t5ContinueComesFirstAndOpensTheSavedStage() throws Exception {
        Emulator.key(50);
        assertEquals(4, Config.menuItems[0][0]);
        Emulator.key(-5);
        awaitStage(1);
    }

    @Test
    public void t6TheExitLeadsThroughTheStoryToTheNextStage() throws Exception {
        // State 2 is the cover showing the story between stages.
        reachExit(2);
        assertEquals(2, Config.getByteValue(0));
        assertEquals("Stage one is behind you.", ((CoverScreen) Emulator.screen()).story.lines[0]);
        // Key 48 moves from the story to the next stage.
        Emulator.key(48);
        awaitStage(2);
        assertEquals(2, savedProgress());
        assertTrue(view().padLeft > 0 && view().padTop > 0);
    }

    @Test
    public void t7StageFourOpensFromTheMenuAndAfterItTheCoverReturns() throws Exception {
        // The in-game menu's item 1 returns to the cover, and item 14 opens stage 4.
        Emulator.key(-6);
        Emulator.select(1);
        Emulator.key(50);
        Emulator.select(14);
        awaitStage(4);
        // After the last stage's exit the cover comes back in state 0, with stage 4 recorded.
        reachExit(0);
        assertEquals(4, Config.getByteValue(0));
        assertEquals(4, savedProgress());
    }
}
