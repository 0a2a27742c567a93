import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstRunGoesThroughLanguageAndSoundToTheTitle() {
		Game.start();
		// A first run goes from screen 0 to 4 and then to the language list, 5.
		assertEquals(0, AppState.screen);
		assertTrue(Game.until(4, 100));
		assertTrue(Game.until(5, 100));
		// One step down from the first entry, then fire, picks language 1.
		Game.tap(Canvas.KEY_NUM8);
		Game.tap(Canvas.KEY_NUM5);
		assertEquals(1, Renderer.language);
		assertTrue(Game.until(20, 50));
		// The chosen language's text replaces the rest.
		assertEquals("Ton? Links: ja, rechts: nein", Game.line(3));
		// Left soft key: yes, sound on; the title names a track, which then plays.
		Game.tap(-6);
		assertTrue(BitStream.isSoundOn());
		assertTrue(Game.until(6, 50));
		// Eight frames let the title name its track before it is checked.
		Game.frames(8);
		assertEquals("Neues Spiel", Game.line(0));
		assertEquals(Player.STARTED, BitStream.player.getState());
	}
}
