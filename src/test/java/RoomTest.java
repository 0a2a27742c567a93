import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RoomTest {

	private static void walk(int key, int room) {
		// saveState[4] is the current room; each try holds the key 20 frames, with at most 100
		// tries.
		for (int i = 0; i < 100 && GameEngine.saveState[4] != room; i++) {
			Game.hold(key, 20);
		}
		Game.frames(20);
	}

	@Test
	public void theNorthDoorLeadsToTheTreasureRoomAndBack() {
		assertTrue(Game.newGame());
		Game.tap(Canvas.KEY_NUM5);
		// The barrier in the corridor is broken (object bit 1 of room 212), saved, continued.
		Renderer.setBits(GameEngine.saveState, 1, 0, 1, 54);
		Game.tap(-7);
		Game.tap(Canvas.KEY_NUM8);
		Game.tap(Canvas.KEY_NUM5);
		Game.tap(Canvas.KEY_NUM5);
		assertTrue(Game.until(6, 100));
		Game.tap(Canvas.KEY_NUM5);
		assertTrue(Game.until(23, 100));
		walk(Canvas.KEY_NUM2, 4);
		Actor leader = GameEngine.actors[0];
		assertEquals(4, GameEngine.saveState[4]);
		// Coming in through the south door puts the leader at x 160, low in the room.
		assertEquals(160, leader.posX >> 8);
		assertTrue(leader.posY >> 8 > 300);
		walk(Canvas.KEY_NUM8, 0);
		leader = GameEngine.actors[0];
		assertEquals(0, GameEngine.saveState[4]);
		assertEquals(160, leader.posX >> 8);
		assertEquals(72, leader.posY >> 8);
		assertEquals(2, leader.direction);
		// Back in 212, the spawn points are counted again (stepInit) and filled (scanMapObjects 3).
		// A copy of the sword's record with the 0x1000 bit is no spawn point.
		short[] objects = java.util.Arrays.copyOf(Renderer.objects, Renderer.objects.length + 5);
		System.arraycopy(objects, 40, objects, objects.length - 5, 5);
		objects[objects.length - 5] |= 0x1000;
		Renderer.objects = objects;
		Renderer.objectCount++;
		assertEquals(1, spawns(1));
		// The sword's type made room-bound (0x4000) to 216 by a transition (column 2): not here.
		GameEngine.objectFlags[1 * 6 + 1] |= 0x4000;
		GameEngine.transitionTable[2] = 1;
		GameEngine.transitionTable[2 + 126] = 1;
		// Rows are 126 wide and the room row is picked by the story step: at step 0 the cell is 2
		// + 2 * 126 = 254.
		GameEngine.transitionTable[2 + (2 + GameEngine.saveState[6]) * 126] = 216;
		assertEquals(0, spawns(1));
	}

	/** Recounts and fills the room's spawn points; returns how many hold object type. */
	private static int spawns(int type) {
		// stepInit recounts the spawn points, and loadIndex goes back to 0 so scanMapObjects
		// starts at the first record.
		GameEngine.stepInit();
		GameEngine.loadIndex = 0;
		GameEngine.scanMapObjects(3);
		int n = 0;
		for (int i = 0; i < GameEngine.spawnState.length; i++) {
			// A hit has bit 0 clear, top byte 1 and the type in bits 8..15; 0x01000100 counts for
			// type 1.
			if ((GameEngine.spawnState[i] & 1) == 0 && GameEngine.spawnState[i] >> 24 == 1 && (GameEngine.spawnState[i] >> 8 & 0xff) == type) {
				n++;
			}
		}
		return n;
	}
}
