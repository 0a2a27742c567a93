/*
 * Holds keys in a new game's first room and checks positions, kept in 8.8 fixed point, the camera
 * scroll in mapInfo[10], and one HUD pixel's colour.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WalkTest {

	@Test
	public void keysMoveTheLeaderUntilAWallTheCameraFollowsAndTheHudShows() {
		assertTrue(Game.newGame());
		Game.tap(Canvas.KEY_NUM5);
		Actor leader = GameEngine.actors[0];
		assertEquals(160, leader.posX >> 8);
		assertEquals(40, Renderer.mapInfo[10]);
		Game.hold(Canvas.KEY_NUM4, 300);
		// Walking left stops where the leader's left edge, posX plus bounds[0], meets x 16, and
		// the camera clamps at 0.
		assertEquals(16, leader.posX + leader.bounds[0] >> 8);
		assertEquals(0, Renderer.mapInfo[10]);
		int y = leader.posY >> 8;
		Game.hold(Canvas.KEY_NUM3, 10);
		assertTrue(leader.posX >> 8 > 22 && leader.posY >> 8 < y);
		int[] pip = new int[1];
		Game.screen.getRGB(pip, 0, 1, 229, 20, 1, 1);
		assertEquals(0xE62828, pip[0] & 0xFFFFFF);
	}
}
