/*
 * Plays a new game with no input until the enemy's hits bring up message 452, then dismisses it
 * and expects scene 1 again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DefeatTest {

	@Test
	public void theEnemyHurtsUntilTheDefeatMessageThenTheRoomRestarts() {
		Game.play();
		int full = GameEngine.saveState[2];
		for (int i = 0; i < 200 && Renderer.dialogId != 452; i++) {
			Game.frames(10);
		}
		assertEquals(452, Renderer.dialogId);
		assertEquals(12, GameEngine.actors[0].stance);
		for (int i = 0; i < 5 && GameEngine.scene == 1; i++) {
			Game.tap(-7);
		}
		for (int i = 0; i < 100 && GameEngine.scene != 1; i++) {
			Game.frames(1);
		}
		assertEquals(1, GameEngine.scene);
		// Health returns to its value at game start, and the leader to (160, 320) in 8.8 fixed
		// point.
		assertEquals(full, GameEngine.saveState[2]);
		assertEquals(160 << 8, GameEngine.actors[0].posX);
		assertEquals(320 << 8, GameEngine.actors[0].posY);
	}
}
