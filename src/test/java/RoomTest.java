import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RoomTest {

	private static void walk(int key, int room) {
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
		assertEquals(160, leader.posX >> 8);
		assertTrue(leader.posY >> 8 > 300);
		walk(Canvas.KEY_NUM8, 0);
		leader = GameEngine.actors[0];
		assertEquals(0, GameEngine.saveState[4]);
		assertEquals(160, leader.posX >> 8);
		assertEquals(72, leader.posY >> 8);
		assertEquals(2, leader.direction);
	}
}
