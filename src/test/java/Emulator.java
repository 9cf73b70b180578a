import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.app.Headless;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Test helper: runs GameMIDlet in MicroEmulator's headless host (records in memory) and drives it
 * through Config's key and pointer callbacks while its own loop runs.
 */
public final class Emulator {
    public static final Vector<String> log = new Vector<String>();

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet and waits for the cover's title. */
    public static void start() throws Exception {
        launch();
        awaitCover();
    }

    public static void launch() throws Exception {
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                log.add(String.valueOf(event.getMessage()));
            }
        });
        Headless.main(new String[]{"--rms", "memory", "--propertiesjad",
                new java.io.File(Emulator.class.getResource("/game.jad").toURI()).getPath(), "--appclassloader", "system", "GameMIDlet"});
    }

    public static void awaitCover() throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return screen() instanceof CoverScreen && Config.state == 0;
            }
        });
        idle();
    }

    /** A private field: static when owner is a Class. */
    public static Object get(Object owner, String name) throws Exception {
        Class type = owner instanceof Class ? (Class) owner : owner.getClass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    public static Object field(String name) throws Exception {
        return get(Config.class, name);
    }

    public static Object screen() throws Exception {
        return field("screen");
    }

    /** The menu item whose label is showing. */
    public static int item() throws Exception {
        return Config.menuItems[(Byte) field("menuPage")][(Byte) field("menuIndex")];
    }

    /** Moves right to the item on the current page, then selects it with fire. */
    public static void select(int item) throws Exception {
        for (int i = 0; i < 20 && item() != item; ++i) {
            key(-4);
        }
        key(-5);
    }

    public static void waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** Waits until no transition, loading or queued state is pending. */
    public static void idle() throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return Config.transitionMode == 0 && !Config.loading
                        && ((Integer) field("nextState")) < 0 && ((Integer) field("pendingSubState")) < 0;
            }
        });
        frames(2);
    }

    public static void frames(int n) throws Exception {
        final int end = GameUtil.frameCount + n;
        waitFor(new Condition() {
            public boolean holds() {
                return GameUtil.frameCount >= end;
            }
        });
    }

    /** A key tap once the game is idle; returns when two frames have seen it. */
    public static void key(int code) throws Exception {
        idle();
        Config.instance.keyPressed(code);
        Config.instance.keyReleased(code);
        frames(2);
    }

    public static void touch(int x, int y) throws Exception {
        idle();
        Config.instance.pointerPressed(x, y);
        Config.instance.pointerReleased(x, y);
        frames(2);
    }
}
