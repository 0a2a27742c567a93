import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CombatTest {

	@Test
	public void theAlertedEnemyChasesAndTheSwordDefeatsIt() {
		ItemsTest.start();
		ItemsTest.walkTo(Canvas.KEY_NUM6, 11);
		Game.tap(Canvas.KEY_NUM5);
		Game.frames(20);
		Game.tap(-7);
		Actor p = GameEngine.actors[0];
		Actor e = GameEngine.actors[4];
		assertEquals(1, p.ownerIndex);
		// Step towards the enemy and swing when it is close.
		for (int i = 0; i < 150 && (e.actorFlags & 8) != 0; i++) {
			int dx = (e.posX - p.posX) >> 8;
			int dy = (e.posY - p.posY) >> 8;
			int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4) : (dy > 0 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
			if (Math.abs(dx) + Math.abs(dy) > 30) {
				Game.hold(key, 6);
			} else {
				assertTrue((e.actorFlags & 0x20) != 0);
				Game.hold(key, 1);
				Game.tap(Canvas.KEY_NUM5);
				Game.frames(6);
			}
		}
		assertEquals(0, e.actorFlags & 8);
		Game.frames(40);
		assertEquals(449, Renderer.dialogId);
		assertEquals(0, e.actorFlags & 8);
	}
}
