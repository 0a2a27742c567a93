import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Boots MicroEmulator headless in this JVM and runs the game's own start and frames
 * (GameView.begin and step) on an off-screen image, one frame per call.
 */
public class Game {

	public static GameView view;

	public static Image screen;

	static {
		// The system class loader lets the game's statics (GameEngine, AppState) be read directly
		// by the tests. The 240x320 device matches the off-screen image.
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "game.jad",
				"--resizableDevice", "240", "320", "Probe" });
		AppState.midlet = Probe.instance;
		view = new GameView();
		Display.getDisplay(Probe.instance).setCurrent(view);
		// Frames are drawn here, not to the device, at the same 240x320 size.
		screen = Image.createImage(240, 320);
	}

	public static void start() {
		view.begin();
	}

	public static void frames(int n) {
		// One Graphics is reused for all n frames.
		Graphics g = screen.getGraphics();
		for (int i = 0; i < n; i++) {
			view.step(g);
		}
	}

	/** A tap: pressed for one frame, released, then a few frames to react. */
	public static void tap(int key) {
		view.keyPressed(key);
		frames(1);
		view.keyReleased(key);
		frames(3);
	}

	/** Holds a key for n frames. */
	public static void hold(int key, int n) {
		view.keyPressed(key);
		frames(n);
		view.keyReleased(key);
		frames(2);
	}

	/** Runs frames until the screen is s (at most n frames); returns whether it got there. */
	public static boolean until(int s, int n) {
		// The screen is checked before each frame, so this returns at once if already there, and
		// with n = 0 it only reports.
		for (int i = 0; i < n && AppState.screen != s; i++) {
			frames(1);
		}
		return AppState.screen == s;
	}

	/** A first run up to the title: the first language, sound on, the title's loading done. */
	public static void toTitle() {
		start();
		until(5, 400);
		tap(Canvas.KEY_NUM5);
		until(20, 50);
		// -6 here chooses sound on; newGame uses -7 for sound off.
		tap(-6);
		until(6, 50);
		frames(8);
	}

	/** Moves the menu selection down from the top to row and confirms with fire. */
	public static void choose(int row) {
		for (int i = 0; i < row; i++) {
			tap(Canvas.KEY_NUM8);
		}
		tap(Canvas.KEY_NUM5);
	}

	/** Line i of the current text, without trailing spaces. */
	public static String line(int i) {
		// lines[i] packs the start offset in the low 16 bits and the length above them: 0x00050003
		// gives start 3, length 5.
		return new String(Renderer.chars, Renderer.lines[i] & 0xffff, Renderer.lines[i] >> 16).trim();
	}

	/** Starts the game again on a new canvas (the record store keeps the save). */
	public static void restart() {
		// Only the canvas is new; static game state and the record store carry over.
		view = new GameView();
		Display.getDisplay(Probe.instance).setCurrent(view);
		start();
	}

	/** From the start: English, sound off, New game; runs until the first room is up (true if it got there). */
	public static boolean newGame() {
		start();
		until(5, 400);
		tap(Canvas.KEY_NUM5);
		until(20, 50);
		tap(-7);
		until(6, 50);
		tap(Canvas.KEY_NUM5);
		// Screen 23 alone is not enough: loading must be done and the scene nonzero; at most 200
		// frames.
		for (int i = 0; i < 200 && (AppState.screen != 23 || AppState.loading || GameEngine.scene == 0); i++) {
			frames(1);
		}
		return AppState.screen == 23 && GameEngine.scene != 0;
	}

	/** A new game with the welcome message closed. */
	public static void play() {
		org.junit.Assert.assertTrue(newGame());
		frames(10);
		tap(-7);
	}

	/** Walks (key held in steps) until the leader faces something with interaction mode. */
	public static void walkTo(int key, int mode) {
		// At most 60 holds of 12 frames.
		for (int i = 0; i < 60 && GameEngine.actors[0].moveMode != mode; i++) {
			hold(key, 12);
		}
		org.junit.Assert.assertEquals(mode, GameEngine.actors[0].moveMode);
	}
}
