import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One run, in name order: new game, in-game options, back to the title, continue, the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

	/** Runs frames until the world has loaded; returns whether the loading box was up. */
	private static boolean enterWorld() {
		boolean loading = false;
		for (int i = 0; i < 100 && (AppState.screen != 23 || AppState.loading || GameEngine.scene == 0); i++) {
			Game.frames(1);
			// Loading is sampled on every frame because the box is up only for part of the load.
			loading |= AppState.loading;
		}
		assertEquals(23, AppState.screen);
		return loading;
	}

	@Test
	public void a_newGameCreatesTheSlotAndEntersTheWorldWithTheLoadingBar() {
		Game.toTitle();
		Game.choose(0);
		assertTrue(enterWorld());
		// Bit 0 of saveState[0] is set once the slot exists.
		assertEquals(1, GameEngine.saveState[0] & 1);
		assertEquals(Player.STARTED, BitStream.player.getState());
	}

	@Test
	public void b_inGameOptionsSwitchTheSoundOff() {
		// Fire closes the room's welcome message; then the right soft key opens the pause menu.
		Game.tap(Canvas.KEY_NUM5);
		Game.tap(-7);
		assertEquals(24, AppState.screen);
		Game.choose(2);
		assertEquals(27, AppState.screen);
		Game.tap(Canvas.KEY_NUM6);
		assertFalse(BitStream.isSoundOn());
		Game.tap(-6);
		assertEquals(24, AppState.screen);
		Game.tap(Canvas.KEY_NUM5);
		Game.frames(5);
		// After resuming with sound off, no player is left.
		assertNull(BitStream.player);
	}

	@Test
	public void c_overASaveNewGameAsksFirstAndContinueLoadsTheSlot() {
		// 7 at offset 15 marks this save, so the later check can tell whether Continue loaded it.
		Renderer.writeInt(GameEngine.saveState, 15, 7);
		Game.tap(-7);
		Game.choose(4);
		Game.tap(Canvas.KEY_NUM5);
		assertTrue(Game.until(6, 20));
		Game.frames(8);
		// With a save present, the top row reads Continue.
		assertEquals("Continue", Game.line(GameEngine.itemList[0] & 0xff));
		Game.choose(2);
		// New game over a save asks first (screen 16) instead of starting.
		assertEquals(16, AppState.screen);
		Game.tap(-6);
		assertTrue(Game.until(6, 10));
		Game.frames(8);
		// Memory is cleared, so a 7 read after Continue can only come from the stored slot.
		Renderer.writeInt(GameEngine.saveState, 15, 0);
		Game.choose(0);
		enterWorld();
		assertEquals(7, Renderer.readInt(GameEngine.saveState, 15));
	}

	@Test
	public void d_theEndingCreditsReturnToTheTitle() {
		// The game's completion step (scene 4) saves and shows the credits.
		GameEngine.scene = 4;
		// The credits screen (22) comes within 5 frames, then the title within 200.
		assertTrue(Game.until(22, 5));
		assertTrue(Game.until(6, 200));
	}
}
