/*
 * Walks the leader to the old man, fires to open his three-page dialog, pages through it with the
 * right soft key, then fires again to reach the next line.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class TalkTest {

	@Test
	public void fireAtTheOldManPagesHisDialogWithTheSoftKeys() {
		assertTrue(Game.newGame());
		Game.tap(Canvas.KEY_NUM5);
		Actor leader = GameEngine.actors[0];
		for (int i = 0; i < 100 && leader.posX >> 8 > 90; i++) {
			Game.hold(Canvas.KEY_NUM4, 4);
		}
		for (int i = 0; i < 100 && Renderer.hotspot == -1; i++) {
			Game.hold(Canvas.KEY_NUM2, 4);
		}
		// The hotspot's low 12 bits hold the dialog id less 441, so 120 here means dialog 561.
		assertEquals(561 - 441, Renderer.hotspot & 0xfff);
		Game.tap(Canvas.KEY_NUM5);
		Game.frames(20);
		assertEquals(561, Renderer.dialogId);
		assertEquals(3, Renderer.dialogPages);
		assertEquals(2, Renderer.speaker);
		assertEquals(3, GameEngine.leftSoftKey);
		Game.tap(-7);
		Game.frames(10);
		assertEquals(1, Renderer.dialogPage);
		Game.tap(-7);
		Game.frames(10);
		// The last page has another speaker, and the left soft key is cleared to -1.
		assertEquals(18, Renderer.speaker);
		assertEquals(-1, GameEngine.leftSoftKey);
		Game.tap(-7);
		Game.frames(20);
		assertTrue(Renderer.dialogDone());
		assertEquals(23, AppState.screen);
		Game.tap(Canvas.KEY_NUM5);
		Game.frames(10);
		assertEquals(562, Renderer.dialogId);
	}
}
