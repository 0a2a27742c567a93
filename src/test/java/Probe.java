import javax.microedition.midlet.MIDlet;

/**
 * A test MIDlet: MicroEmulator constructs it, so the game gets a real MIDlet context while the
 * test drives the frames itself.
 */
public class Probe extends MIDlet {

	public static Probe instance;

	protected void startApp() {
		// Kept so the tests can reach the instance MicroEmulator constructed.
		instance = this;
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
