/*
 * Runs each title entry as its own test, all sharing one started emulator; every test leaves by
 * returning to screen 6 and waits 8 frames so the next one finds the title settled.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Each test starts and ends on the title of a first run (no save; /gmg holds a link). */
public class TitleMenuTest {

	/**
	 * Static, so Game.toTitle runs only before the first test; later tests depend on the previous
	 * one ending on the title, which title() asserts.
	 */
	private static boolean started;

	@Before
	public void title() {
		if (!started) {
			Game.toTitle();
			started = true;
		}
		assertEquals(6, AppState.screen);
	}

	@Test
	public void upDownSelectAndFireOrRightSoftKeyOpens() {
		// No save: New game first; the link adds More games.
		assertEquals(7, GameEngine.itemList.length);
		assertEquals("New game", Game.line(0));
		assertEquals("More games", Game.line(GameEngine.itemList[1] & 0xff));
		Game.tap(Canvas.KEY_NUM8);
		Game.tap(Canvas.KEY_NUM8);
		Game.tap(Canvas.KEY_NUM2);
		// attributes[20] holds the highlighted entry: down, down, up leaves it at 1.
		assertEquals(1, GameEngine.attributes[20]);
		Game.tap(Canvas.KEY_NUM8);
		Game.tap(-7);
		assertTrue(Game.until(8, 10));
		Game.tap(-6);
		assertTrue(Game.until(6, 10));
		Game.frames(8);
	}

	@Test
	public void recordsShowTheStoredCounter() {
		Renderer.writeInt(GameEngine.saveBuffer, 9, 1234);
		Game.choose(3);
		assertEquals(9, AppState.screen);
		assertEquals("1234", Game.line(0));
		Game.tap(-6);
		assertTrue(Game.until(6, 10));
		Game.frames(8);
	}

	@Test
	public void aboutShowsTheMidletAndPagesTheCreditsBackToTheTitle() {
		Game.choose(5);
		assertEquals(10, AppState.screen);
		assertEquals("Game 1.0.0 Game", Game.line(0));
		// The first line of each shown '$' block, until the credits close.
		String blocks = "";
		for (int i = 0; i < 200 && AppState.screen == 10; i++) {
			// attributes[18] is appended only when it changes, so each credits block is recorded
			// once as it shows.
			if (!blocks.endsWith(" " + GameEngine.attributes[18])) {
				blocks += " " + GameEngine.attributes[18];
			}
			Game.frames(1);
		}
		assertEquals(" 0 2 4 6", blocks);
		assertTrue(Game.until(6, 10));
		Game.frames(8);
	}

	@Test
	public void helpScrollsLineByLine() {
		Game.choose(4);
		assertEquals(12, AppState.screen);
		assertTrue(GameEngine.attributes[14] > 0);
		Game.tap(Canvas.KEY_NUM8);
		Game.tap(Canvas.KEY_NUM8);
		// attributes[16] is the help's scroll line: two downs give 2, one up 1.
		assertEquals(2, GameEngine.attributes[16]);
		Game.tap(Canvas.KEY_NUM2);
		assertEquals(1, GameEngine.attributes[16]);
		Game.tap(-6);
		assertTrue(Game.until(6, 10));
		Game.frames(8);
	}

	@Test
	public void theKeySequenceOpensTheInvincibilitySwitch() {
		Game.tap(Canvas.KEY_NUM4);
		Game.tap(Canvas.KEY_NUM6);
		Game.tap(Canvas.KEY_NUM4);
		Game.tap(Canvas.KEY_NUM6);
		// Left, right, left, right on the title opens screen 19; right then turns invincibility on
		// and the left soft key closes it.
		assertTrue(Game.until(19, 10));
		Game.tap(Canvas.KEY_NUM6);
		Game.tap(-6);
		assertTrue(GameEngine.invincible);
		assertTrue(Game.until(6, 10));
		Game.frames(8);
	}
}
