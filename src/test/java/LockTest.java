import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LockTest {

	@Test
	public void theSwordInHandOpensTheBarrier() {
		ItemsTest.start();
		ItemsTest.walkTo(Canvas.KEY_NUM6, 11);
		Game.tap(Canvas.KEY_NUM5);
		Game.frames(20);
		Game.tap(-7);
		assertEquals(1, GameEngine.actors[0].ownerIndex);
		Actor p = GameEngine.actors[0];
		for (int i = 0; i < 40 && p.posX > 160 << 8; i++) {
			Game.hold(Canvas.KEY_NUM4, 6);
		}
		ItemsTest.walkTo(Canvas.KEY_NUM2, 13);
		Game.tap(Canvas.KEY_NUM5);
		Game.frames(20);
		assertTrue(Renderer.testBits(GameEngine.saveState, 1, 0, 1, 54));
		assertEquals(564, Renderer.dialogId);
	}
}
