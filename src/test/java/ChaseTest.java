import static org.junit.Assert.*;

import org.junit.Test;

public class ChaseTest {

	/**
	 * The alerted goblin in the corridor above the barrier, the leader below it: down (the
	 * barrier) and right (the wall) are shut, so it turns left, the next turn on its list.
	 */
	@Test
	public void aChaserShutOffFromItsTargetTakesItsNextTurn() {
		Game.play();
		Actor e = GameEngine.actors[4];
		Actor p = GameEngine.actors[0];
		// Bit 0x20 is set by hand, so the goblin starts alerted, and target 0 aims it at the
		// leader in slot 0.
		e.actorFlags |= 0x20;
		e.targetIndex = 0;
		// Positions are 8.8 fixed point: 168 << 8 = 43008 is 168 px. Position and grid are set
		// equal, so it starts on a cell.
		e.posX = e.gridX = 168 << 8;
		e.posY = e.gridY = 24 << 8;
		p.gridX = 168 << 8;
		p.gridY = 160 << 8;
		e.pathCount = 0;
		e.chooseDirection();
		assertEquals(8, e.facing);
	}
}
