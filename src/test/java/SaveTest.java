import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {

	/** Pause menu, "Save and quit", yes: back on the title. */
	private static void saveAndQuit() {
		Game.tap(-7);
		Game.tap(Canvas.KEY_NUM8);
		Game.tap(Canvas.KEY_NUM5);
		Game.tap(Canvas.KEY_NUM5);
		assertTrue(Game.until(6, 100));
	}

	@Test
	public void continueAfterARestartReturnsToTheSavedSlotAndADamagedRecordStartsFresh() throws Exception {
		assertTrue(Game.newGame());
		Game.tap(-6); // closes the welcome message
		Game.hold(Canvas.KEY_NUM6, 60);
		saveAndQuit();
		// Cloned now, because Game.start replaces the buffers with ones read from the record
		// store.
		byte[] saved = GameEngine.saveState.clone();

		// The MIDlet's start again (new buffers from the record store): sound question, title
		// with Continue first.
		Game.start();
		// Screen 20 is the sound question; the right soft key answers no and moves on to the
		// title.
		assertTrue(Game.until(20, 400));
		Game.tap(-7);
		assertTrue(Game.until(6, 50));
		Game.tap(Canvas.KEY_NUM5);
		assertTrue(Game.until(23, 100));
		assertArrayEquals(saved, GameEngine.saveState);
		Game.frames(40); // the room loads
		saveAndQuit();

		RecordStore store = RecordStore.openRecordStore("save", false);
		byte[] record = store.getRecord(1);
		// The play time's low byte (slot bytes 11..14, the slot from byte 13).
		record[13 + 14] ^= 0x40;
		store.setRecord(1, record, 0, record.length);
		store.closeRecordStore();
		// A first run again (language, sound, New game first): the play time starts over.
		assertTrue(Game.newGame());
		// A fresh start counts play time from zero, so it is below the saved value.
		assertTrue(Renderer.readInt(GameEngine.saveState, 11) < Renderer.readInt(saved, 11));
	}
}
