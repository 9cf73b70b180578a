import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsIntroThenLoadsAndShowsTheCover() throws Exception {
        Emulator.start();
        assertTrue(Emulator.log.toString(), Emulator.screen() instanceof CoverScreen);
        assertEquals(100, GameUtil.loadTarget);
        assertNotNull(((CoverScreen) Emulator.screen()).cursorImage);
    }
}
