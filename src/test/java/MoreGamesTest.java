/*
 * Collects MicroEmulator's message texts, chooses title row 1, then checks the text ends with the
 * link and the MIDlet context is gone.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest {

	@Test
	public void theLinkRowOpensTheLinkAndEndsTheMidlet() {
		// MicroEmulator reports a platformRequest as a message.
		final StringBuffer messages = new StringBuffer();
		// Registered before the title loads, so the message from the choice is caught.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable e) {
				messages.append(text);
			}
		});
		Game.toTitle();
		Game.choose(1);
		assertTrue(messages.toString().endsWith(": http://www.example.com/games"));
		assertNull(MIDletBridge.getMIDletContext(Probe.instance));
	}
}
