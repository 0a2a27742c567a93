import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Frame advance, loop and finish of LevelData on an in-memory animation file: one animation
 * of three frames with delays 2, 0 (every tick) and 1; frame f has body box x1 = f + 1.
 */
public class LevelDataTest {

	private static LevelData play(boolean loop) {
		int[] delays = { 2, 0, 1 };
		// A 4-byte header (data[3] holds the frame count), then 24 bytes per frame.
		byte[] data = new byte[4 + 24 * delays.length];
		data[0] = 1;
		data[2] = 3;
		data[3] = (byte) delays.length;
		for (int f = 0; f < delays.length; f++) {
			// Byte 0 of a frame is its delay; byte 6 is its body box x1.
			data[4 + 24 * f] = (byte) delays[f];
			data[4 + 24 * f + 6] = (byte) (f + 1);
		}
		LevelData a = new LevelData();
		a.imageData = data;
		a.setLoop(loop);
		a.setAnimation(0);
		return a;
	}

	/** Runs one tick and returns the frame then shown. */
	private static int step(LevelData a) {
		a.update();
		// x1 comes out in 8.8 fixed point: frame 2 has x1 = 3, so bounds[0] = 3 << 8 = 768.
		assertEquals((LevelData.getActionId(a) + 1) << 8, a.bounds[0]);
		return LevelData.getActionId(a);
	}

	@Test
	public void stopsOnLastFrameFinished() {
		LevelData a = play(false);
		assertEquals(0, LevelData.getActionId(a));
		assertFalse(LevelData.isIdle(a));
		assertEquals(0, step(a));
		assertEquals(1, step(a));
		assertEquals(2, step(a));
		assertFalse(LevelData.isIdle(a));
		// Without loop the last frame stays shown, and isIdle turns true only after its delay has
		// run.
		assertEquals(2, step(a));
		assertTrue(LevelData.isIdle(a));
		assertEquals(2, step(a));
		assertTrue(LevelData.isIdle(a));
	}

	@Test
	public void loopsBackToFirstFrame() {
		LevelData a = play(true);
		// After a wrap, frame 0 shows for two ticks (delay 2), frames 1 and 2 for one.
		int[] expected = { 0, 1, 2, 0, 0, 1, 2, 0 };
		for (int i = 0; i < expected.length; i++) {
			assertEquals("tick " + i, expected[i], step(a));
		}
		// Even when looping, isIdle is true just after the wrap; setAnimation clears it.
		assertTrue(LevelData.isIdle(a));
		a.setAnimation(0);
		assertFalse(LevelData.isIdle(a));
	}
}
