import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet, and the application state GameEngine shares with the main loop (GameView).
 */
public class AppState extends MIDlet {

	/**
	 * Set on the first startApp; GameView uses it to destroy the application and to open links.
	 */
	public static MIDlet midlet;

	/** Current screen row (0..30); 23 is the game. */
	public static int screen;

	/** Target of a pending screen change; -1 means none (leave the application at top level). */
	public static int nextScreen;

	/**
	 * 0x2|0x8 screen change pending, 0x40 painted since the screen started, 0x100 no next screen,
	 * 0x4000 credits after the ending, 0x40000 restart the music, 0x400000 repaint everything
	 * (set by the loop, cleared after one paint), 0x1000000 open GameEngine.linkUrl on leaving.
	 */
	public static int flags;

	/** The world is loading: paintGame draws only the loading box. */
	public static boolean loading;

	private GameView view;

	protected void startApp() {
		// startApp runs again on every resume after pauseApp. Only the first call builds the view
		// and starts the loop thread, so only one loop ever runs.
		if (view == null) {
			midlet = this;
			view = new GameView();
			Display.getDisplay(this).setCurrent(view);
			new Thread(view).start();
		} else {
			// Back from pauseApp: the screen and the music have to be restored.
			flags |= 0x400000 | 0x40000;
			Display.getDisplay(this).setCurrent(view);
		}
	}

	protected void pauseApp() {
		// stopTrack also forgets the track, so the resume branch of startApp asks for the music
		// again with flag 0x40000.
		BitStream.stopTrack();
	}

	protected void destroyApp(boolean unconditional) {
		if (view != null) {
			view.stop();
		}
		BitStream.stopTrack();
	}

	/**
	 * GameEngine loads every text it shows itself (screen texts, the game's sets, dialogs), in
	 * Renderer.language; nothing else depends on the language, so there is nothing to load here.
	 */
	public static void loadTexts() {
	}

	public static void unloadTexts() {
	}

	/**
	 * Called when the sound question (screen 20) is answered with confirm, after the sound was
	 * switched off; the screen's own exit then goes on to the next screen, so nothing is left to
	 * do.
	 */
	public static void confirm(boolean yes) {
	}
}
