import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

	@Test
	public void theOptionsSoundRowStopsAndStartsTheTrack() {
		Game.start();
		assertTrue(Game.until(5, 400));
		Game.tap(Canvas.KEY_NUM5);
		assertTrue(Game.until(20, 50));
		Game.tap(-6); // sound on
		assertTrue(Game.until(6, 50));
		Game.tap(Canvas.KEY_NUM8);
		Game.tap(Canvas.KEY_NUM8);
		Game.tap(Canvas.KEY_NUM5);
		assertTrue(Game.until(8, 50));
		Player track = BitStream.player;
		assertEquals(Player.STARTED, track.getState());
		Game.tap(Canvas.KEY_NUM6);
		assertEquals(Player.CLOSED, track.getState());
		assertNull(BitStream.player);
		Game.tap(Canvas.KEY_NUM6);
		assertEquals(Player.STARTED, BitStream.player.getState());
	}
}
