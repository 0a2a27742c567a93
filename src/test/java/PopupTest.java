/*
 * Drives the pause menu from play: the right soft key opens screen 24, and from there down twice
 * and fire open 27, fire returns to 23 and star opens 26. Save and quit then leads through the
 * title back into play.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PopupTest {

	@Test
	public void pauseMenuAndStarOpenTheirScreensAndSaveAndQuitKeepsTheShownWelcome() {
		assertTrue(Game.newGame());
		assertEquals(565, Renderer.dialogId);
		Game.tap(Canvas.KEY_NUM5);
		Game.frames(20);
		Game.tap(-7);
		assertEquals(24, AppState.screen);
		Game.tap(Canvas.KEY_NUM8);
		Game.tap(Canvas.KEY_NUM8);
		Game.tap(Canvas.KEY_NUM5);
		assertEquals(27, AppState.screen);
		Game.tap(-6);
		assertEquals(24, AppState.screen);
		Game.tap(Canvas.KEY_NUM5);
		assertEquals(23, AppState.screen);
		Game.tap(Canvas.KEY_STAR);
		assertEquals(26, AppState.screen);
		Game.tap(-6);
		assertEquals(23, AppState.screen);
		Game.tap(-7);
		Game.tap(Canvas.KEY_NUM8);
		Game.tap(Canvas.KEY_NUM5);
		assertEquals(29, AppState.screen);
		Game.tap(Canvas.KEY_NUM5);
		assertTrue(Game.until(6, 100));
		Game.tap(Canvas.KEY_NUM5);
		assertTrue(Game.until(23, 100));
		Game.frames(60);
		// After the room loads, scene 1 is running and the 0x80 bit of flagsWord, which marks an
		// open dialog, is clear.
		assertEquals(1, GameEngine.scene);
		assertEquals(0, GameEngine.flagsWord & 0x80);
	}
}
