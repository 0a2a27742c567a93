import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CombatTest {

	/** Steps towards the enemy and swings when it is close, until it is defeated. */
	private static void fight(Actor e) {
		Actor p = GameEngine.actors[0];
		// At most 150 rounds; the loop stops early once flag 8 clears or flag 0x10000 is set.
		for (int i = 0; i < 150 && (e.actorFlags & 8) != 0 && (e.actorFlags & 0x10000) == 0; i++) {
			// Fixed point to pixels: 0x2A00 >> 8 = 42 px.
			int dx = (e.posX - p.posX) >> 8;
			int dy = (e.posY - p.posY) >> 8;
			// Steps along the longer axis. On a tie (|dx| == |dy|) it moves vertically.
			int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4) : (dy > 0 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
			// Farther than 30 px (|dx| + |dy|) it walks in 6-frame steps. Nearer, a one-frame
			// press turns the leader to face the enemy and fire swings.
			if (Math.abs(dx) + Math.abs(dy) > 30) {
				Game.hold(key, 6);
			} else {
				// An enemy within reach must already be alerted, which shows it chased.
				assertTrue((e.actorFlags & 0x20) != 0);
				Game.hold(key, 1);
				Game.tap(Canvas.KEY_NUM5);
				Game.frames(6);
			}
		}
		// 80 frames let the defeat play out before flag 8 is checked.
		Game.frames(80);
		assertEquals(0, e.actorFlags & 8);
	}

	/** Holds key in steps until the leader is in room index r. */
	private static void walkToRoom(int key, int r) {
		// saveState[4] holds the leader's room index; at most 100 steps.
		for (int i = 0; i < 100 && GameEngine.saveState[4] != r; i++) {
			Game.hold(key, 6);
		}
		// 40 frames let the room change settle before the check.
		Game.frames(40);
		assertEquals(r, GameEngine.saveState[4]);
	}

	/** Walks the leader (x or y, as the keys say) until that coordinate is within 6 px of to. */
	private static void align(int to, int less, int more) {
		Actor p = GameEngine.actors[0];
		boolean x = less == Canvas.KEY_NUM4;
		// Past the target it presses less (left or up), otherwise more.
		int key = (x ? p.posX : p.posY) > to << 8 ? less : more;
		Game.view.keyPressed(key);
		// The key stays held, so the stop is coarse: within 6 px (6 << 8), or after 200 frames.
		for (int i = 0; i < 200 && Math.abs((x ? p.posX : p.posY) - (to << 8)) > 6 << 8; i++) {
			Game.frames(1);
		}
		Game.view.keyReleased(key);
		Game.frames(2);
	}

	@Test
	public void theAlertedEnemyChasesAndTheSwordDefeatsItAndTheBossStaysGone() {
		Game.play();
		Game.walkTo(Canvas.KEY_NUM6, 11);
		Game.tap(Canvas.KEY_NUM5);
		Game.frames(20);
		Game.tap(-7);
		Actor p = GameEngine.actors[0];
		Actor e = GameEngine.actors[4];
		// Item 1 in hand is the sword that the lock further on needs.
		assertEquals(1, p.heldItem);
		fight(e);
		assertEquals(449, Renderer.dialogId);
		StoryTest.close();
		// The sword in hand opens the lock, the barrier (object bit 1, message 564); north to the
		// treasure room, east to the lair (217).
		align(160, Canvas.KEY_NUM4, Canvas.KEY_NUM6);
		Game.walkTo(Canvas.KEY_NUM2, 13);
		Game.tap(Canvas.KEY_NUM5);
		Game.frames(20);
		assertTrue(Renderer.testBits(GameEngine.saveState, 1, 0, 1, 54));
		assertEquals(564, Renderer.dialogId);
		StoryTest.close();
		walkToRoom(Canvas.KEY_NUM2, 4);
		walkToRoom(Canvas.KEY_NUM6, 5);
		// The boss is looked up by its type, 24, not by a fixed slot.
		e = GameEngine.actors[GameEngine.findActorSlot(24)];
		fight(e);
		StoryTest.close();
		// The reward chain (type 24) hands the leader the heart (item 23) from its walled nook.
		assertEquals(1, GameEngine.saveState[30 + 23]);
		assertTrue(Renderer.testBits(GameEngine.saveState, 4, 0, 1, GameEngine.saveOffsetUnits));
		// Out and back in: the boss (unit bit 4) is not spawned again.
		align(160, Canvas.KEY_NUM2, Canvas.KEY_NUM8);
		walkToRoom(Canvas.KEY_NUM4, 4);
		walkToRoom(Canvas.KEY_NUM6, 5);
		assertEquals(-1, GameEngine.findActorSlot(24));
	}
}
