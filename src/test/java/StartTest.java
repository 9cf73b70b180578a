import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1, 4 (the restore) and 8: a start with a stored settings record, then Exit. */
public class StartTest {
    @Test
    public void startRestoresTheSettingsShowsTheCoverAndExitDestroysTheMIDlet() throws Exception {
        Emulator.launch();
        assertTrue(Emulator.screen() == null || Emulator.screen() instanceof IntroScreen);
        // A stored volume level past 3 is kept within 0..3.
        GameUtil.saveRecord(0, new byte[]{7, 0, 0});
        Emulator.awaitCover();
        assertEquals(100, GameUtil.loadTarget);
        assertEquals(8 + 3, Config.menuItems[1][0]);
        assertEquals(3, GameUtil.loadRecord(0)[0]);

        Emulator.key(50);
        Emulator.select(2);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return Config.finished && MIDletBridge.getCurrentMIDlet() != GameUtil.midlet;
            }
        });
    }
}
