import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

	@Test
	public void firstRunGoesThroughLanguageAndSoundToTheTitle() {
		Game.start();
		assertEquals(0, AppState.screen);
		assertTrue(Game.until(5, 400));
		Game.tap(Canvas.KEY_NUM8);
		Game.tap(Canvas.KEY_NUM5);
		assertEquals(1, Renderer.language);
		assertTrue(Game.until(20, 50));
		Game.tap(-6);
		assertTrue(Game.until(6, 50));
	}
}
