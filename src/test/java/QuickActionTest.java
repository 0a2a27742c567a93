/*
 * Opens the left soft key's quick menu in play and checks the dialog that up, right and left each
 * lead to.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class QuickActionTest {

	/**
	 * The left soft key opens the menu, key picks an entry, and 20 frames let it act.
	 */
	private static void quick(int key) {
		Game.tap(-6);
		Game.tap(key);
		Game.frames(20);
	}

	@Test
	public void leftSoftKeyLooksHintsAndOpensTheItems() {
		assertTrue(Game.newGame());
		Game.tap(Canvas.KEY_NUM5);
		Game.frames(20);
		quick(Canvas.KEY_NUM2);
		assertEquals(557, Renderer.dialogId);
		Game.tap(-7);
		Game.frames(20);
		quick(Canvas.KEY_NUM6);
		assertEquals(559, Renderer.dialogId);
		Game.tap(-7);
		Game.frames(20);
		quick(Canvas.KEY_NUM4);
		assertEquals(443, Renderer.dialogId);
		assertEquals(13, GameEngine.scene);
	}
}
