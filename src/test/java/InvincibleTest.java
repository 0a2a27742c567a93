/*
 * Enables the invincible flag by tapping left, right, left, right on the title, which opens screen
 * 19, then switching its option. It then starts a game and checks health over 2000 frames.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InvincibleTest {

	@Test
	public void theHiddenSwitchKeepsHealthFull() {
		Game.start();
		assertTrue(Game.until(5, 400));
		Game.tap(Canvas.KEY_NUM5);
		assertTrue(Game.until(20, 50));
		Game.tap(-7);
		assertTrue(Game.until(6, 50));
		Game.frames(10);
		int[] keys = { Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM4, Canvas.KEY_NUM6 };
		for (int i = 0; i < keys.length; i++) {
			Game.tap(keys[i]);
		}
		assertTrue(Game.until(19, 20));
		Game.tap(Canvas.KEY_NUM6);
		Game.tap(-6);
		assertTrue(Game.until(6, 20));
		assertTrue(GameEngine.invincible);
		Game.tap(Canvas.KEY_NUM5);
		assertTrue(Game.until(23, 100));
		Game.frames(60);
		Game.tap(-7);
		int full = GameEngine.saveState[2];
		int hurt = 0;
		for (int i = 0; i < 2000; i++) {
			Game.frames(1);
			// Stance 11 frames are counted so the test proves health stayed full through at least
			// one of them.
			if (GameEngine.actors[0].stance == 11) {
				hurt++;
			}
			assertEquals(full, GameEngine.saveState[2]);
		}
		assertTrue(hurt > 0);
	}
}
