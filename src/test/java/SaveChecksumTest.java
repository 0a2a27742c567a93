import static org.junit.Assert.*;

import org.junit.Test;

public class SaveChecksumTest {

	/**
	 * The checksum is a signed byte sum written as two 16-bit halves: a negative one (low half
	 * 0x8000 and up) must read back equal, or the record is taken for damaged.
	 */
	@Test
	public void aRecordWithANegativeChecksumLoadsBack() {
		Game.start();
		GameEngine.languageLine = 7;
		// 0x80 is -128 as a signed byte, which drives the byte sum toward a negative checksum.
		GameEngine.saveState[54] = (byte) 0x80;
		GameEngine.writeSaveState();
		GameEngine.loadSave();
		// The line is only kept if the record was read as intact.
		assertEquals(7, GameEngine.languageLine);
	}
}
