import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The full-screen canvas and the main loop. GameEngine draws only what changed, so it paints
 * into GameCanvas's persistent buffer, which is flushed once per frame.
 */
public class GameView extends GameCanvas implements Runnable {

	/** About 16 frames a second: GameEngine counts play time once every 16 frames. */
	private static final int FRAME_MS = 62;

	private static final int FIRST_SCREEN = 0;

	private static final int GAME_SCREEN = 23;

	private volatile boolean running = true;

	/**
	 * True from the change to screen 23 until the game raises flag 2. While true, the loop uses
	 * updateGame and paintGame instead of update and paint.
	 */
	private boolean inGame;

	/** Key events waiting for the next tick: code << 1 | 1 for a press, code << 1 for a release. */
	private final int[] queue = new int[64];

	private int queueHead;

	private int queueSize;

	public GameView() {
		// false: keyPressed and keyReleased are delivered.
		super(false);
		setFullScreenMode(true);
	}

	public void stop() {
		running = false;
	}

	public void run() {
		try {
			begin();
			Graphics g = getGraphics();
			while (running) {
				long start = System.currentTimeMillis();
				step(g);
				// quit may have run during the step and destroyed the MIDlet, so nothing more is
				// flushed.
				if (!running) {
					break;
				}
				flushGraphics();
				// Sleeps only for the rest of the frame; a step longer than 62 ms starts the next
				// frame at once.
				long wait = start + FRAME_MS - System.currentTimeMillis();
				if (wait > 0) {
					Thread.sleep(wait);
				}
			}
		} catch (Throwable e) {
			// Any Throwable stops the loop and destroys the MIDlet.
			e.printStackTrace();
			running = false;
			AppState.midlet.notifyDestroyed();
		}
	}

	/**
	 * The start: the save and settings, the texts, the tables, then the first screen.
	 */
	void begin() {
		Renderer.init(getWidth(), getHeight());
		GameEngine.loadSave();
		// Language 0 corresponds to languageLine 5. It is set before anything loads texts.
		Renderer.language = GameEngine.languageLine - 5;
		AppState.loadTexts();
		GameEngine.allocateBuffers();
		GameEngine.loadGame();
		AppState.screen = FIRST_SCREEN;
		GameEngine.enterScreen();
		AppState.flags |= 0x400000;
	}

	/**
	 * One frame: the logic step, the music, then the paint into g.
	 */
	void step(Graphics g) {
		tick();
		if (!running) {
			return;
		}
		GameEngine.playRequestedTrack();
		if (inGame) {
			GameEngine.paintGame(g);
		} else {
			GameEngine.paint(g);
		}
		AppState.flags &= ~0x400000;
		Renderer.frame++;
	}

	/**
	 * One logic step: keys, then the menu screen or the game, then a pending screen change.
	 */
	private void tick() {
		applyKeys();
		if (!inGame) {
			GameEngine.update();
			if ((AppState.flags & 2) == 0) {
				return;
			}
			// 0xa clears both pending bits, 2 and 8.
			AppState.flags &= ~0xa;
			int next = AppState.nextScreen;
			if (next == -1) {
				quit();
				return;
			}
			AppState.screen = next;
			// Screen 23 skips enterScreen. initWorld starts the world, and paintGame shows the
			// loading box until updateGame returns false.
			if (next == GAME_SCREEN) {
				inGame = true;
				GameEngine.initWorld();
				AppState.loading = true;
			} else {
				GameEngine.enterScreen();
			}
		} else {
			// updateGame runs the open pop-up itself; flag 2 afterwards means the game has
			// ended (to 22) or was left (to 6), and the world is already disposed.
			AppState.loading = GameEngine.updateGame();
			if ((AppState.flags & 2) != 0) {
				AppState.flags &= ~0xa;
				inGame = false;
				AppState.loading = false;
				AppState.screen = AppState.nextScreen;
				GameEngine.enterScreen();
			}
		}
	}

	private void quit() {
		running = false;
		if ((AppState.flags & 0x1000000) != 0) {
			GameEngine.openUrl(AppState.midlet, GameEngine.linkUrl);
		}
		GameEngine.stopMusic();
		GameEngine.shutdown();
		GameEngine.releaseBuffers();
		GameEngine.unloadSave();
		AppState.unloadTexts();
		AppState.midlet.notifyDestroyed();
	}

	protected void keyPressed(int keyCode) {
		// The shift keeps the sign: soft key -6 becomes -11, and event >> 1 gives -6 back.
		queueKey(keyCode << 1 | 1);
	}

	protected void keyReleased(int keyCode) {
		queueKey(keyCode << 1);
	}

	/**
	 * Key callbacks come on the UI thread and applyKeys runs on the loop thread, so both are
	 * synchronized.
	 */
	private synchronized void queueKey(int event) {
		// When the queue is full, the event is dropped.
		if (queueSize < queue.length) {
			queue[(queueHead + queueSize) % queue.length] = event;
			queueSize++;
		}
	}

	/**
	 * Applies queued key events in order: at most one press per tick, and no release in the
	 * tick of a press, so a short tap is still held for one tick.
	 */
	private synchronized void applyKeys() {
		boolean pressed = false;
		// A release queued after a press waits for the next tick, so every press is seen as held
		// for at least one tick.
		while (queueSize > 0 && !pressed) {
			int event = queue[queueHead];
			queueHead = (queueHead + 1) % queue.length;
			queueSize--;
			int key = event >> 1;
			int code = gameCode(key);
			int bit = keyBit(code, key);
			if ((event & 1) != 0) {
				Renderer.keyState |= bit;
				Renderer.keyCode = code;
				Renderer.keyEvent = true;
				pressed = true;
			} else {
				Renderer.keyState &= ~bit;
			}
		}
	}

	/**
	 * The game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8) when the key has one, keypad
	 * 2/4/6/8/5 included; else the raw code (-6/-7 soft keys, 42 '*', 48 '0').
	 */
	private int gameCode(int key) {
		switch (key) {
		case Canvas.KEY_NUM2:
			return Canvas.UP;
		case Canvas.KEY_NUM4:
			return Canvas.LEFT;
		case Canvas.KEY_NUM6:
			return Canvas.RIGHT;
		case Canvas.KEY_NUM8:
			return Canvas.DOWN;
		case Canvas.KEY_NUM5:
			return Canvas.FIRE;
		}
		// Digits, star, pound and the soft keys keep their raw code, so getGameAction cannot turn
		// them into directions.
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9 || key == Canvas.KEY_STAR || key == Canvas.KEY_POUND || key == -6 || key == -7) {
			return key;
		}
		int action = 0;
		try {
			action = getGameAction(key);
		} catch (IllegalArgumentException e) {
		}
		switch (action) {
		case Canvas.UP:
		case Canvas.LEFT:
		case Canvas.RIGHT:
		case Canvas.DOWN:
		case Canvas.FIRE:
			return action;
		}
		return key;
	}

	/**
	 * Renderer.keyState bit of a key: 1 fire, 2 up, 4 down, 8 left, 0x10 right, 0x80 '0',
	 * 0x100 '1', 0x200 '3', 0x400 '7', 0x800 '9'.
	 */
	private static int keyBit(int code, int key) {
		switch (code) {
		case Canvas.FIRE:
			return 1;
		case Canvas.UP:
			return 2;
		case Canvas.DOWN:
			return 4;
		case Canvas.LEFT:
			return 8;
		case Canvas.RIGHT:
			return 0x10;
		}
		switch (key) {
		case Canvas.KEY_NUM0:
			return 0x80;
		case Canvas.KEY_NUM1:
			return 0x100;
		case Canvas.KEY_NUM3:
			return 0x200;
		case Canvas.KEY_NUM7:
			return 0x400;
		case Canvas.KEY_NUM9:
			return 0x800;
		}
		// Keys without a bit still set keyCode and keyEvent when pressed.
		return 0;
	}
}
