import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ItemsTest {

	/** Walks (key held in steps) until the leader faces something with interaction mode. */
	static void walkTo(int key, int mode) {
		for (int i = 0; i < 60 && GameEngine.actors[0].moveMode != mode; i++) {
			Game.hold(key, 12);
		}
		assertEquals(mode, GameEngine.actors[0].moveMode);
	}

	static void start() {
		assertTrue(Game.newGame());
		Game.frames(10);
		Game.tap(-7);
	}

	@Test
	public void partsCombineIntoTheKeyAndTheItemMenuPutsItInHand() {
		start();
		walkTo(Canvas.KEY_NUM4, 11);
		Game.tap(Canvas.KEY_NUM5);
		Game.frames(20);
		assertEquals(1, GameEngine.saveState[30 + 2]);
		Game.tap(-7);
		walkTo(Canvas.KEY_NUM4, 11);
		Game.tap(Canvas.KEY_NUM5);
		Game.frames(20);
		byte[] s = GameEngine.saveState;
		assertEquals(1, s[30 + 4]);
		assertEquals(0, s[30 + 2] + s[30 + 3]);
		assertEquals(4, s[26]);
		for (int i = 0; i < 5 && GameEngine.scene != 1; i++) {
			Game.tap(-7);
			Game.frames(10);
		}
		Game.tap(-6);
		Game.tap(Canvas.KEY_NUM4);
		Game.frames(10);
		Game.tap(-7);
		Game.tap(Canvas.KEY_NUM5);
		assertEquals(4, GameEngine.actors[0].ownerIndex);
	}
}
