/*
 * Chooses title row 6, waits for screen 11, and checks that the right soft key removes the
 * MIDlet's context.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitYesEndsTheMidlet() {
		Game.toTitle();
		Game.choose(6);
		assertTrue(Game.until(11, 10));
		assertNotNull(MIDletBridge.getMIDletContext(Probe.instance));
		Game.tap(-7);
		assertNull(MIDletBridge.getMIDletContext(Probe.instance));
	}
}
