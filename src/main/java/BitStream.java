import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Bit fields over a byte[] (MSB first), the save record, resources and images, music, and the
 * camera's trigonometry. All members are static.
 */
public class BitStream {

	/**
	 * Next bit to read or write. setBuffer resets it to 0, and each call advances it by n.
	 */
	public static int bitPos;

	public static boolean keepTrack;

	private static byte[] buffer;

	private static final String RECORD_STORE = "save";

	static Player player;

	/** The last track asked for while no stopTrack followed, so switching sound on can start it. */
	private static String track;

	public static void setBuffer(byte[] data) {
		buffer = data;
		bitPos = 0;
	}

	/**
	 * Reads n bits (n <= 31) at bitPos, most significant bit first, zero-extended.
	 */
	public static int readBits(int n) {
		int value = 0;
		for (int i = 0; i < n; i++) {
			// Byte bitPos >> 3, bit 7 - (bitPos & 7) counted from the right: bit position 10 is
			// byte 1, mask 0x20. Reading past the buffer's end throws.
			int bit = buffer[bitPos >> 3] >> (7 - (bitPos & 7)) & 1;
			value = value << 1 | bit;
			bitPos++;
		}
		return value;
	}

	/**
	 * Writes the low n bits of value at bitPos, most significant bit first.
	 */
	public static void writeBits(int value, int n) {
		for (int i = n - 1; i >= 0; i--) {
			// Each bit is set or cleared on its own, so the other bits of a shared byte keep their
			// value.
			int mask = 0x80 >> (bitPos & 7);
			if ((value >> i & 1) != 0) {
				buffer[bitPos >> 3] |= mask;
			} else {
				buffer[bitPos >> 3] &= ~mask;
			}
			bitPos++;
		}
	}

	/**
	 * Copies the game's single record into data (as many bytes as both hold). Leaves data as it
	 * is when there is no record or it cannot be read.
	 */
	public static boolean loadRecord(byte[] data) {
		RecordStore store = null;
		try {
			// false means a missing store throws, which counts as no record.
			store = RecordStore.openRecordStore(RECORD_STORE, false);
			// Only the first record is used; storeRecord overwrites that same one.
			int id = firstRecordId(store);
			if (id < 0) {
				return false;
			}
			byte[] record = store.getRecord(id);
			if (record == null) {
				return false;
			}
			System.arraycopy(record, 0, data, 0, Math.min(record.length, data.length));
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			closeStore(store);
		}
	}

	/**
	 * Writes data as the game's single record.
	 */
	public static boolean storeRecord(byte[] data) {
		RecordStore store = null;
		try {
			// true creates the store on the first save.
			store = RecordStore.openRecordStore(RECORD_STORE, true);
			int id = firstRecordId(store);
			if (id < 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(id, data, 0, data.length);
			}
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			closeStore(store);
		}
	}

	private static int firstRecordId(RecordStore store) throws Exception {
		RecordEnumeration records = store.enumerateRecords(null, null, false);
		try {
			return records.hasNextElement() ? records.nextRecordId() : -1;
		} finally {
			// In finally, so the enumeration is released even when nextRecordId throws.
			records.destroy();
		}
	}

	private static void closeStore(RecordStore store) {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Type 2: the ImageSet of the PNG at path (null when missing). Type 4: the file's bytes (an
	 * empty array when missing, so readSettings sees "no settings").
	 */
	public static Object loadResource(MIDlet midlet, String path, int type) {
		if (type == 2) {
			return loadImageSet(path);
		}
		if (type == 4) {
			byte[] data = readResource(path);
			return data != null ? data : new byte[0];
		}
		return null;
	}

	/**
	 * The ImageSet of numbered picture id, the file "/id.png".
	 */
	public static ImageSet loadImages(int id, int unused) {
		return loadImageSet("/" + id + ".png");
	}

	private static ImageSet loadImageSet(String path) {
		try {
			ImageSet set = new ImageSet();
			set.images = new Image[] { Image.createImage(path) };
			return set;
		} catch (Exception e) {
			System.out.println("missing image " + path);
			return null;
		}
	}

	/**
	 * Drops the set's images; null is ignored.
	 */
	public static void freeImages(ImageSet set) {
		if (set != null && set.images != null) {
			for (int i = 0; i < set.images.length; i++) {
				set.images[i] = null;
			}
		}
	}

	/**
	 * The archive of numbered resource id (file "/id"), or null when it is missing. It holds one
	 * entry: the whole file.
	 */
	public static Archive openArchive(int id) {
		byte[] data = readResource("/" + id);
		if (data == null) {
			return null;
		}
		Archive archive = new Archive();
		archive.data = data;
		return archive;
	}

	public static int entryLength(Archive archive) {
		return archive.data.length;
	}

	public static byte[] readEntry(Archive archive, int length) {
		byte[] entry = new byte[length];
		System.arraycopy(archive.data, 0, entry, 0, length);
		return entry;
	}

	/**
	 * The bytes of the resource at path, or null when it is missing or cannot be read.
	 */
	static byte[] readResource(String path) {
		InputStream in = null;
		try {
			in = BitStream.class.getResourceAsStream(path);
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int n;
			// Copies until read reports the end of the stream.
			while ((n = in.read(chunk)) > 0) {
				out.write(chunk, 0, n);
			}
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Plays the MIDI resource at path in a loop, replacing the current track. While sound is off
	 * it only remembers the track, which setSound(true) then starts.
	 */
	public static boolean playTrack(MIDlet midlet, String path) {
		// Closes the old Player before a new one is made. stopTrack also clears track, which the
		// next line sets again.
		stopTrack();
		track = path;
		// track is remembered before this test, so setSound(true) can start it later.
		if (!isSoundOn()) {
			return false;
		}
		return startTrack();
	}

	private static boolean startTrack() {
		try {
			InputStream in = BitStream.class.getResourceAsStream(track);
			if (in == null) {
				return false;
			}
			Player p = Manager.createPlayer(in, "audio/midi");
			p.realize();
			// -1 repeats the track without end.
			p.setLoopCount(-1);
			p.start();
			// Set only after start succeeded, so a failure leaves player null and toggleSound
			// reports no track.
			player = p;
			return true;
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * Stops and releases the current track, and forgets it.
	 */
	public static void stopTrack() {
		track = null;
		// Cleared before close, so player is null even if close throws.
		Player p = player;
		player = null;
		if (p != null) {
			try {
				p.close();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * The options screens' sound row (GameEngine.onKeyEvent, screens 8 and 27) calls only this,
	 * then restarts the screen's track when it returns false and redraws the row from isSoundOn:
	 * so it switches the sound over and tells whether a track is now playing.
	 */
	public static boolean toggleSound() {
		setSound(!isSoundOn());
		return player != null;
	}

	/**
	 * Sound on or off. The setting is bit 0x4 of GameEngine.saveFlags, which the save record
	 * keeps (the default version 5 has it set: sound on). Off stops the track; on starts the
	 * remembered one.
	 */
	public static void setSound(boolean on) {
		if (on) {
			GameEngine.saveFlags |= 4;
			if (player == null && track != null) {
				startTrack();
			}
		} else {
			GameEngine.saveFlags &= ~4;
			// stopTrack forgets the track. It is put back here so switching the sound on resumes
			// the same music.
			String remembered = track;
			stopTrack();
			track = remembered;
		}
	}

	public static boolean isSoundOn() {
		return (GameEngine.saveFlags & 4) != 0;
	}

	/**
	 * r * cos of angle on a 256-step circle (0 = +x, 64 = +y on the y-down screen): the camera's
	 * x offset (GameEngine.setCameraFocus gives 0 for right, 64 for down, 128 left, 192 up).
	 */
	public static int cos(long r, int angle) {
		// angle & 0xff wraps any int onto one turn: 256 acts as 0, and -64 acts as 192. cos(100,
		// 128) is -100; the cast truncates toward zero.
		return (int) (r * Math.cos((angle & 0xff) * Math.PI / 128));
	}

	/**
	 * r * sin of angle on the same circle: the camera's y offset.
	 */
	public static int sin(long r, int angle) {
		return (int) (r * Math.sin((angle & 0xff) * Math.PI / 128));
	}

	public static int abs(int value) {
		return value < 0 ? -value : value;
	}
}
