import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StoryTest {

	/** Walks until the leader faces item and takes it. */
	static void take(int key, int item) {
		// saveState[30 + item] turns nonzero once the item is taken; move mode 11 is when fire
		// takes it. At most 60 tries.
		for (int i = 0; i < 60 && GameEngine.saveState[30 + item] == 0; i++) {
			if (GameEngine.actors[0].moveMode == 11) {
				Game.tap(Canvas.KEY_NUM5);
			} else {
				Game.hold(key, 12);
			}
		}
		Game.frames(20);
	}

	/** Taps the right soft key until the dialog (and any action prompt) is closed. */
	static void close() {
		// scene 12 is the action prompt; both it and flag 0x80 must clear.
		for (int i = 0; i < 8 && ((GameEngine.flagsWord & 0x80) != 0 || GameEngine.scene == 12); i++) {
			Game.tap(-7);
			Game.frames(6);
		}
	}

	@Test
	public void talkingAndItemsMoveTheStepAndTheLastStepEndsTheGame() {
		Game.play();
		Actor p = GameEngine.actors[0];
		// Left to x 90, then up until a hotspot shows: the old man, as in TalkTest.
		for (int i = 0; i < 60 && p.posX > 90 << 8; i++) Game.hold(Canvas.KEY_NUM4, 6);
		for (int i = 0; i < 100 && Renderer.hotspot == -1; i++) Game.hold(Canvas.KEY_NUM2, 6);
		Game.tap(Canvas.KEY_NUM5);
		Game.frames(10);
		assertEquals(561, Renderer.dialogId);
		close();
		// Talking to him moves the story step, saveState[6], to 1; the next talk at that step
		// gives 562.
		assertEquals(1, GameEngine.saveState[6]);
		assertEquals(562, GameEngine.lookupTransition(2, 561));
		// Down to the key parts' row (y 305..321); the party glides a few px after the key is let go.
		Game.view.keyPressed(Canvas.KEY_NUM8);
		for (int i = 0; i < 200 && p.posY < 310 << 8; i++) Game.frames(1);
		Game.view.keyReleased(Canvas.KEY_NUM8);
		take(Canvas.KEY_NUM4, 3);
		close();
		// The two parts combine into the key (recipe 291): the parts are gone, the key is in slot 26.
		take(Canvas.KEY_NUM6, 4);
		byte[] s = GameEngine.saveState;
		// The parts' slots, 32 and 33, sum to zero once they are combined.
		assertEquals(0, s[30 + 2] + s[30 + 3]);
		assertEquals(4, s[26]);
		assertEquals(2, s[6]);
		// Right soft key until play is back (scene 1), at most 5 times.
		for (int i = 0; i < 5 && GameEngine.scene != 1; i++) { Game.tap(-7); Game.frames(10); }
		take(Canvas.KEY_NUM6, 1);
		Game.tap(-7);
		for (int i = 0; i < 40 && p.posX > 160 << 8; i++) Game.hold(Canvas.KEY_NUM4, 6);
		Game.walkTo(Canvas.KEY_NUM2, 13);
		Game.tap(Canvas.KEY_NUM5);
		Game.frames(20);
		close();
		// Up through the north door until the room leaves 0; it must arrive in room 4.
		for (int i = 0; i < 100 && GameEngine.saveState[4] == 0; i++) Game.hold(Canvas.KEY_NUM2, 6);
		Game.frames(40);
		assertEquals(4, GameEngine.saveState[4]);
		// Quick menu, left: the items.
		Game.tap(-6);
		Game.tap(Canvas.KEY_NUM4);
		Game.frames(10);
		close();
		// The item menu (quick menu, left): fire puts the key in hand.
		Game.tap(Canvas.KEY_NUM5);
		Game.frames(5);
		assertEquals(4, GameEngine.actors[0].heldItem);
		Game.tap(-7);
		Game.frames(5);
		Game.walkTo(Canvas.KEY_NUM2, 10);
		Game.tap(Canvas.KEY_NUM5);
		Game.frames(20);
		assertEquals(568, Renderer.dialogId);
		close();
		// Using the key in hand on hotspot 10 gives dialog 568 and moves the step to 3.
		assertEquals(3, GameEngine.saveState[6]);
		for (int i = 0; i < 100 && Renderer.hotspot == -1; i++) Game.hold(Canvas.KEY_NUM2, 6);
		Game.tap(Canvas.KEY_NUM5);
		Game.frames(20);
		// The last step's action ends the game on screen 22.
		assertTrue(Game.until(22, 200));
	}
}
