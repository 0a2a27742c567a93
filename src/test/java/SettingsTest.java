import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class SettingsTest {

	@Test
	public void optionsSwitchSoundAndLanguageAndARestartKeepsThem() {
		Game.start();
		// Screen 5 is the language list; fire takes the highlighted entry.
		Game.until(5, 400);
		Game.tap(Canvas.KEY_NUM5);
		Game.until(20, 50);
		// Right soft key: no sound. The title names a track, but none plays.
		Game.tap(-7);
		assertTrue(Game.until(6, 50));
		Game.frames(8);
		assertFalse(BitStream.isSoundOn());
		assertNull(BitStream.player);
		// Item 2 is Options, screen 8.
		Game.choose(2);
		assertEquals(8, AppState.screen);
		// Right toggles sound; turning it off closes the player, so turning it on again makes a
		// new one.
		Game.tap(Canvas.KEY_NUM6);
		assertTrue(BitStream.isSoundOn());
		Player track = BitStream.player;
		assertEquals(Player.STARTED, track.getState());
		Game.tap(Canvas.KEY_NUM6);
		assertEquals(Player.CLOSED, track.getState());
		Game.tap(Canvas.KEY_NUM6);
		assertEquals(Player.STARTED, BitStream.player.getState());
		Game.tap(Canvas.KEY_NUM8);
		// Left steps the language down: 4, then 3.
		Game.tap(Canvas.KEY_NUM4);
		assertEquals(4, Renderer.language);
		assertEquals("Opzioni", Game.line(0));
		Game.tap(Canvas.KEY_NUM4);
		assertEquals(3, Renderer.language);
		Game.tap(-6);
		assertTrue(Game.until(6, 50));
		// A later run skips the language list (screen 5 would wait for a key) and keeps both.
		Game.restart();
		assertEquals(3, Renderer.language);
		assertTrue(Game.until(20, 300));
		assertTrue(BitStream.isSoundOn());
	}
}
