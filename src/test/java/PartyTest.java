import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PartyTest {

	/** The HUD icon at x (the leader's is drawn rightmost, at 210..216). */
	private static int icon(int x) {
		int[] rgb = new int[1];
		Game.screen.getRGB(rgb, 0, 1, x, 5, 1, 1);
		return rgb[0];
	}

	@Test
	public void companionsFollowZeroRotatesTheLeaderAndTheCameraEasesAfterIt() {
		assertTrue(Game.newGame());
		Game.tap(-6); // closes the welcome message
		Actor first = GameEngine.actors[0];
		Actor second = GameEngine.actors[1];
		int x = second.posX;
		// Right a little: the leader glides on to x ~184, where the camera (room 320 wide) is still free.
		Game.view.keyPressed(Canvas.KEY_NUM6);
		// posX is fixed point with 8 fraction bits, so 176 << 8 is 176 px; the 100-frame cap ends
		// the loop even if the leader never gets there.
		for (int i = 0; i < 100 && first.posX < 176 << 8; i++) Game.frames(1);
		Game.view.keyReleased(Canvas.KEY_NUM6);
		Game.frames(20);
		// Over 10 px moved shows the second actor followed; a gap under 24 px shows it stayed
		// close behind.
		assertTrue(second.posX - x > 10 << 8);
		assertTrue(first.posX - second.posX < 24 << 8);
		// The camera looks 12 px ahead of the leader (the view is 240 wide).
		assertEquals((first.posX >> 8) + 12 - 120, Renderer.mapInfo[10]);
		// 213 falls in the leader's icon range; 205 is the next icon to the left.
		int firstIcon = icon(213);
		int secondIcon = icon(205);
		assertTrue(firstIcon != secondIcon);

		// Key 0 puts the second actor in slot 0, making it the leader, and swaps the HUD icons to
		// match.
		Game.tap(Canvas.KEY_NUM0);
		assertSame(second, GameEngine.actors[0]);
		assertSame(first, GameEngine.actors[1]);
		assertEquals(secondIcon, icon(213));
		assertEquals(firstIcon, icon(205));

		// Walking up: the old leader follows; the camera turns its look-ahead from right to up
		// at most 3 px a frame.
		Game.frames(20);
		int y = first.posY;
		Game.view.keyPressed(Canvas.KEY_NUM2);
		int scroll = Renderer.mapInfo[10];
		for (int i = 0; i < 30; i++) {
			Game.frames(1);
			assertTrue(Math.abs(Renderer.mapInfo[10] - scroll) <= 3);
			scroll = Renderer.mapInfo[10];
		}
		Game.view.keyReleased(Canvas.KEY_NUM2);
		// By now the look-ahead points up, so the horizontal scroll is the leader's x minus half
		// the 240 view.
		assertEquals((second.posX >> 8) - 120, scroll);
		assertTrue(first.posY < y);
	}
}
