import static org.junit.Assert.*;

import org.junit.Test;

public class SaveRecordTest {

	@Test
	public void aDamagedRecordFallsBackToAFreshStart() throws Exception {
		// Header of a later run in German with sound off and a save, but a wrong checksum.
		byte[] record = new byte[300];
		byte[] header = { 6, 13, 1, 2, 6, 0, 0, 0, 0 };
		System.arraycopy(header, 0, record, 0, header.length);
		record[20] = 1;
		Game.frames(0); // boots the emulator
		BitStream.storeRecord(record);
		Game.start();
		assertEquals(0, Renderer.language);
		assertTrue(BitStream.isSoundOn());
		assertTrue(Game.until(5, 300));
	}
}
