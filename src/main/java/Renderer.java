import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing and data helpers for GameEngine and Actor: view geometry, key state, text,
 * resources and animation frames, tile maps with collision and zones, dialogs and save bits.
 * Coordinates given to drawText, drawChar, drawFrame and drawDialog are relative to the view
 * (left, top); world maps are drawn as flat coloured tiles.
 */
public class Renderer {

	// View: the current (possibly pop-up) view and the whole canvas.
	public static int width;

	public static int height;

	/**
	 * Canvas offset of the current view; every draw adds left and top to view coordinates.
	 */
	public static int left;

	public static int top;

	public static int screenWidth;

	public static int screenHeight;

	// Running frame counter; the start advances it once per tick.
	public static int frame;

	// Keys, set by the Canvas.
	public static int keyCode;

	public static int keyState;

	public static boolean keyEvent;

	public static int repeatCount;

	// Current text: lines[i] = length << 16 | offset into chars.
	public static char[] chars;

	/**
	 * lines[i] = 5 << 16 | 12 is a 5-char line starting at chars[12].
	 */
	public static int[] lines;

	public static int language;

	public static int messageFont;

	// Animation handles.
	public static Object[] resources = new Object[32];

	/**
	 * The file number of each handle, so a second load of the same file shares it.
	 */
	private static int[] resFile = new int[32];

	/**
	 * How many loadAnimation calls still hold the handle; release frees it at 0.
	 */
	private static int[] resRefs = new int[32];

	// Map.
	public static int layerCount;

	public static int mainLayer;

	public static int backLayer;

	/**
	 * 30 ints per layer: 1 cols, 2 rows, 4 and 5 size in px, 6 and 7 tile size, 10 and 11 view
	 * top-left, 12 and 13 view size.
	 */
	public static int[] mapInfo;

	public static byte[] tiles;

	private static byte[][] layerTiles;

	/**
	 * objectCount records of 5 shorts each: word0, x1, y1, x2, y2 in world px.
	 */
	public static short[] objects;

	public static int objectCount;

	public static int music;

	public static int startMessage;

	public static int hotspot;

	public static int sweepType;

	public static int sweepHotspot;

	public static int sweepDoor;

	// Dialog.
	public static int dialogId = -1;

	/**
	 * 31 while a dialog runs, 36 once it has ended.
	 */
	public static int dialogState;

	/**
	 * 1 means the box is shown; 0x40 means the speaker changed with this page.
	 */
	public static int dialogFlags;

	public static int dialogPage;

	public static int dialogPages;

	/**
	 * -1 means no speaker. openDialog sets -2 so a first page with no speaker (-1) still counts as
	 * a change.
	 */
	public static int speaker = -1;

	private static char[] dlgChars;

	private static int[] dlgLines;

	private static int[] dlgSpeakers;

	private static int dlgWidth;

	private static int dlgTicks;

	private static Random rnd = new Random();

	private static Font[] fonts = new Font[2];

	// Text colour; outlined text reads on dark and light backgrounds, dialog text is plain.
	private static int ink = 0xFFFFFF;

	private static boolean plain;

	// Text read by readText; read position of loadMap.
	private static char[] textChars;

	private static int[] textLines;

	private static int pos;

	static {
		// Gives mapInfo and the tile arrays a valid 1 x 1 scene before any map is loaded.
		clearScene();
	}

	/** Sets the full view to the canvas size; called by the start before GameEngine is used. */
	public static void init(int w, int h) {
		screenWidth = w;
		screenHeight = h;
		setViewSize(w, h, false);
	}

	/** Centres a w x h view on the canvas (pop-up boxes) or restores the full view. */
	public static void setViewSize(int w, int h, boolean f) {
		width = w;
		height = h;
		// With a canvas 240 wide and a view 200 wide, left is 20. The subtraction binds before >>.
		left = screenWidth - w >> 1;
		top = screenHeight - h >> 1;
	}

	public static void resetKeys() {
		keyCode = 0;
		keyEvent = false;
		repeatCount = 0;
	}

	public static int random(int lo, int hi) {
		if (hi <= lo) {
			return lo;
		}
		// >>> 1 drops the sign so % is never negative: random(1, 6) gives 1..6.
		return lo + (rnd.nextInt() >>> 1) % (hi - lo + 1);
	}

	// ---------------------------------------------------------------- resources

	public static byte[] loadBytes(int id) {
		byte[] b = BitStream.readResource("/" + id);
		return b == null ? new byte[0] : b;
	}

	public static short[] loadShorts(int id) {
		byte[] b = loadBytes(id);
		// A trailing odd byte is ignored.
		short[] s = new short[b.length >> 1];
		for (int i = 0; i < s.length; i++) {
			// Big-endian and signed: bytes 0xFF 0xFE give -2.
			s[i] = (short) (b[2 * i] << 8 | b[2 * i + 1] & 0xff);
		}
		return s;
	}

	public static int[] loadInts(int id) {
		byte[] b = loadBytes(id);
		int[] v = new int[b.length >> 2];
		for (int i = 0; i < v.length; i++) {
			v[i] = readInt(b, 4 * i);
		}
		return v;
	}

	/** Loads animation file `/file` (the sheet has no art) and returns a handle; shared per file. */
	public static int loadAnimation(int file, int sheet, int kind) {
		int free = -1;
		// One pass finds either a handle already holding this file (shared and counted) or the
		// first free slot.
		for (int h = 0; h < resources.length; h++) {
			if (resources[h] == null) {
				if (free == -1) {
					free = h;
				}
			} else if (resFile[h] == file) {
				resRefs[h]++;
				return h;
			}
		}
		if (free == -1) {
			// All three tables grow together, from 32 to 64, so existing handles keep their slots.
			free = resources.length;
			Object[] r = new Object[free * 2];
			int[] f = new int[free * 2];
			int[] c = new int[free * 2];
			System.arraycopy(resources, 0, r, 0, free);
			System.arraycopy(resFile, 0, f, 0, free);
			System.arraycopy(resRefs, 0, c, 0, free);
			resources = r;
			resFile = f;
			resRefs = c;
		}
		byte[] data = BitStream.readResource("/" + file);
		// A missing file still takes a slot; its single zero byte reads as no animations.
		resources[free] = data == null ? new byte[1] : data;
		resFile[free] = file;
		resRefs[free] = 1;
		return free;
	}

	public static Object resource(int handle) {
		return handle < 0 || handle >= resources.length ? null : resources[handle];
	}

	public static void release(int handle, int kind) {
		if (handle < 0 || handle >= resources.length || resources[handle] == null) {
			return;
		}
		// The slot is freed only when the last holder releases it.
		if (--resRefs[handle] <= 0) {
			resources[handle] = null;
		}
	}

	/** Offset of animation `anim`'s record (frame count byte), or -1 when absent. */
	private static int animAt(byte[] d, int anim) {
		// Layout: byte 0 is the animation count, followed by a big-endian 2-byte offset per
		// animation. Offset 0 means absent.
		if (d == null || d.length < 1 || anim < 0 || anim >= (d[0] & 0xff) || 2 * anim + 2 >= d.length) {
			return -1;
		}
		int o = (d[1 + 2 * anim] & 0xff) << 8 | d[2 + 2 * anim] & 0xff;
		return o == 0 || o >= d.length ? -1 : o;
	}

	/** Offset of frame `frame` of animation `anim` (24 bytes), or -1. */
	static int frameAt(byte[] d, int anim, int frame) {
		int o = animAt(d, anim);
		if (o < 0 || frame < 0 || frame >= (d[o] & 0xff)) {
			return -1;
		}
		// Frame records follow the count byte: frame 2 of an animation at offset 100 starts at
		// 149.
		o += 1 + 24 * frame;
		return o + 24 <= d.length ? o : -1;
	}

	public static int frameCount(int anim, byte[] data) {
		int o = animAt(data, anim);
		return o < 0 ? 0 : data[o] & 0xff;
	}

	public static int frameDelay(int frame, int anim, byte[] data) {
		int f = frameAt(data, anim, frame);
		// A zero delay is returned as -1, which makes LevelData.update move on every tick.
		if (f < 0 || data[f] == 0) {
			return -1;
		}
		return data[f] & 0xff;
	}

	/**
	 * Fills the frame's rectangle at view-relative (x, y); transform bit 2 mirrors it in x. The
	 * frames are flat placeholders with their own colour, so there is no sheet palette to apply.
	 */
	public static void drawFrame(Graphics g, int x, int y, int anim, int frame, int transform, boolean b, int palette, byte[] data) {
		int f = frameAt(data, anim, frame);
		if (f < 0 || g == null) {
			return;
		}
		int w = data[f + 2] & 0xff;
		int h = data[f + 3] & 0xff;
		if (w == 0 || h == 0) {
			return;
		}
		// Mirrors about the anchor, as LevelData.render does for its box.
		int rx = transform > 0 && (transform & 2) != 0 ? x - data[f + 4] - w : x + data[f + 4];
		int ry = y + data[f + 5];
		int rgb = (data[f + 20] & 0xff) << 16 | (data[f + 21] & 0xff) << 8 | data[f + 22] & 0xff;
		g.setColor(rgb);
		g.fillRect(left + rx, top + ry, w, h);
		if (w > 2 && h > 2) {
			// Half-bright outline. The mask keeps a shifted bit out of the next channel: 0xFF00FF
			// gives 0x7F007F.
			g.setColor(rgb >> 1 & 0x7f7f7f);
			g.drawRect(left + rx, top + ry, w - 1, h - 1);
		}
	}

	/** Draws the first image of the set inside the view: anchor 2 centres in x, 4 in y. */
	public static void drawImage(Graphics g, ImageSet img, byte anchor) {
		if (img == null || img.images == null || img.images[0] == null) {
			return;
		}
		Image i = img.images[0];
		int x = left;
		int y = top;
		if ((anchor & 2) != 0) {
			// Half of the view width minus the image width.
			x += width - i.getWidth() >> 1;
		}
		if ((anchor & 4) != 0) {
			y += height - i.getHeight() >> 1;
		}
		g.drawImage(i, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Zoom-in of a header picture at canvas (x, y): it slides up by the remaining distance. */
	public static void drawScaled(Graphics g, int x, int y, ImageSet img, int a, int dist, int step, int b) {
		if (img == null || img.images == null || img.images[0] == null) {
			return;
		}
		g.drawImage(img.images[0], x, y + dist, Graphics.TOP | Graphics.LEFT);
	}

	/** No fade is ever started by the callers, so the overlay draws nothing. */
	public static void drawFade(Graphics g, int color) {
	}

	// ---------------------------------------------------------------- text

	private static Font font(int f) {
		// Any non-zero f selects the bold font; both fonts are created once and cached.
		f = f == 0 ? 0 : 1;
		if (fonts[f] == null) {
			fonts[f] = Font.getFont(Font.FACE_SYSTEM, f == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, Font.SIZE_SMALL);
		}
		return fonts[f];
	}

	/** Reads `/id_L` (or `/id_0`) into textChars / textLines. */
	private static void readText(int id) {
		byte[] b = BitStream.readResource("/" + id + "_" + language);
		if (b == null) {
			// Falls back to language 0 when the language has no file.
			b = BitStream.readResource("/" + id + "_0");
		}
		String s = "";
		if (b != null) {
			try {
				s = new String(b, "UTF-8");
			} catch (Exception e) {
				// Uses the platform's default encoding when UTF-8 is not supported.
				s = new String(b);
			}
		}
		char[] src = s.toCharArray();
		int n = 0;
		for (int i = 0; i < src.length; i++) {
			if (src[i] == '\n') {
				n++;
			}
		}
		// A last line without a newline still counts.
		if (src.length > 0 && src[src.length - 1] != '\n') {
			n++;
		}
		// Sized to src; the skipped \r and BOM chars leave an unused tail.
		char[] c = new char[src.length];
		int[] l = new int[n];
		int p = 0;
		int start = 0;
		n = 0;
		for (int i = 0; i < src.length; i++) {
			char ch = src[i];
			if (ch == '\n') {
				// Offset and length refer to c, after \r and BOM removal, and each must fit in 16
				// bits.
				l[n++] = p - start << 16 | start;
				start = p;
			} else if (ch != '\r' && ch != '\uFEFF') {
				c[p++] = ch;
			}
		}
		// Only taken when the last line has no newline.
		if (n < l.length) {
			l[n] = p - start << 16 | start;
		}
		textChars = c;
		textLines = l;
	}

	public static void loadText(int id) {
		readText(id);
		chars = textChars;
		lines = textLines;
	}

	public static void freeText() {
		chars = null;
		lines = null;
	}

	public static void setText(char[] c, int[] l) {
		chars = c;
		lines = l;
	}

	/**
	 * Writes a number (src == null) or src[off..off+len) into line `line` in place, after the
	 * line's last non-space char (with a space between), never past the line's length. Target
	 * lines are placeholders of spaces; callers restore them before rewriting.
	 */
	public static void setLine(int line, int a, int number, char[] src, int off, int len) {
		if (chars == null || lines == null || line < 0 || line >= lines.length) {
			return;
		}
		if (src == null) {
			src = String.valueOf(number).toCharArray();
			off = 0;
			len = src.length;
		}
		int lo = lines[line] & 0xffff;
		int end = lo + (lines[line] >> 16 & 0xffff);
		int p = end;
		// Example: "Score:    " (10 chars) with 42 becomes "Score: 42 ". A line with no trailing
		// spaces gets nothing written.
		while (p > lo && chars[p - 1] == ' ') {
			p--;
		}
		// An all-space line gets the text from its start, with no leading space.
		if (p > lo && p < end) {
			chars[p++] = ' ';
		}
		for (int i = 0; i < len && p < end; i++) {
			chars[p++] = src[off + i];
		}
	}

	public static int lineHeight(int f) {
		return font(f).getHeight();
	}

	private static int trimEnd(int start, int end) {
		while (end > start && chars[end - 1] == ' ') {
			end--;
		}
		return end;
	}

	public static int textWidth(int f, int id) {
		if (lines == null || id < 0 || id >= lines.length) {
			return 0;
		}
		int o = lines[id] & 0xffff;
		int e = trimEnd(o, o + (lines[id] >> 16 & 0xffff));
		return font(f).charsWidth(chars, o, e - o);
	}

	/**
	 * Lays out text lines id.. (packed: bits 24..31 line count, 0 = 1, 0xff = to the end; bits
	 * 16..23 max rows drawn, 0 = all; bits 0..15 wrap width, 0 = no wrap) and draws rows from
	 * firstRow at view-relative (x, y). align 2 centres rows on x, 4 centres the block on y.
	 * Returns the total row count; a null Graphics only counts.
	 */
	public static int drawText(Graphics g, int id, int x, int y, int align, int packed, int firstRow, int f) {
		if (lines == null || chars == null) {
			return 0;
		}
		Font fn = font(f);
		// The first pass only counts rows, for centring and clamping; the second pass draws.
		int total = layout(null, fn, id, packed, 0, 0, 0, 0, 0);
		if (g == null) {
			return total;
		}
		// A firstRow past the end leaves shown at 0 or below, so nothing is drawn.
		int shown = total - firstRow;
		int max = packed >> 16 & 0xff;
		if (max > 0 && shown > max) {
			shown = max;
		}
		if ((align & 4) != 0) {
			// Centres on y: 3 rows of 12 px move y up by 18.
			y -= shown * fn.getHeight() >> 1;
		}
		g.setFont(fn);
		layout(g, fn, id, packed, x, y, align, firstRow, shown);
		return total;
	}

	private static int layout(Graphics g, Font fn, int id, int packed, int x, int y, int align, int firstRow, int shown) {
		// >>> makes a count of 0xff read as 255, which the loop cuts off at the last line.
		int n = packed >>> 24;
		if (n == 0) {
			n = 1;
		}
		int wrap = packed & 0xffff;
		int lh = fn.getHeight();
		int row = 0;
		// Stops at the last line, so "to the end" needs no separate case.
		for (int l = id; l < id + n && l >= 0 && l < lines.length; l++) {
			int p = lines[l] & 0xffff;
			int end = p + (lines[l] >> 16 & 0xffff);
			// do-while, so an empty line still takes one row.
			do {
				int rowEnd = end;
				int next = end;
				if (wrap > 0) {
					int w = 0;
					int space = -1;
					for (int i = p; i < end; i++) {
						if (chars[i] == ' ') {
							space = i;
						}
						w += fn.charWidth(chars[i]);
						// i > p keeps at least one char per row, so a char wider than the wrap
						// width cannot stall the loop.
						if (w > wrap && i > p) {
							// Breaks at the last space and drops that space. A row without a space
							// is split mid-word at i.
							if (space > p) {
								rowEnd = space;
								next = space + 1;
							} else {
								rowEnd = i;
								next = i;
							}
							break;
						}
					}
				}
				if (g != null && row >= firstRow && row < firstRow + shown) {
					// Trailing spaces are neither drawn nor measured for centring.
					int e = trimEnd(p, rowEnd);
					int rx = x;
					if ((align & 2) != 0) {
						rx -= fn.charsWidth(chars, p, e - p) >> 1;
					}
					drawChars(g, p, e - p, left + rx, top + y + (row - firstRow) * lh);
				}
				row++;
				p = next;
			} while (p < end);
		}
		return row;
	}

	private static void drawChars(Graphics g, int off, int len, int x, int y) {
		if (len <= 0) {
			return;
		}
		int a = Graphics.TOP | Graphics.LEFT;
		// Outline: the text is drawn four times in black, each offset by one pixel, then in ink on
		// top.
		if (!plain) {
			g.setColor(0);
			g.drawChars(chars, off, len, x - 1, y, a);
			g.drawChars(chars, off, len, x + 1, y, a);
			g.drawChars(chars, off, len, x, y - 1, a);
			g.drawChars(chars, off, len, x, y + 1, a);
		}
		g.setColor(ink);
		g.drawChars(chars, off, len, x, y, a);
	}

	/**
	 * Draws one glyph at view-relative (x, y), centred in boxW when boxW >= 0, and returns its
	 * width. U+00B0..U+00B3 are arrows (down, right, up, left) drawn as triangles.
	 */
	public static int drawChar(Graphics g, char c, int x, int y, int f, int boxW) {
		Font fn = font(f);
		boolean arrow = c >= '\u00b0' && c <= '\u00b3';
		// Arrows are 7 px wide whatever the font.
		int w = arrow ? 7 : fn.charWidth(c);
		if (g == null) {
			return w;
		}
		if (boxW >= 0) {
			x += boxW - w >> 1;
		}
		x += left;
		y += top;
		if (!arrow) {
			g.setFont(fn);
			int a = Graphics.TOP | Graphics.LEFT;
			g.setColor(0);
			// A shadow one pixel down-right, then the glyph.
			g.drawChar(c, x + 1, y + 1, a);
			g.setColor(ink);
			g.drawChar(c, x, y, a);
			return w;
		}
		int cy = y + (fn.getHeight() >> 1);
		for (int pass = 0; pass < 2; pass++) {
			// Pass 0 draws a black shadow shifted by 1; pass 1 draws the arrow in ink.
			int s = 1 - pass;
			g.setColor(pass == 0 ? 0 : ink);
			switch (c) {
			case '\u00b0':
				g.fillTriangle(x + s, cy - 2 + s, x + 6 + s, cy - 2 + s, x + 3 + s, cy + 2 + s);
				break;
			case '\u00b1':
				g.fillTriangle(x + 1 + s, cy - 3 + s, x + 1 + s, cy + 3 + s, x + 5 + s, cy + s);
				break;
			case '\u00b2':
				g.fillTriangle(x + s, cy + 2 + s, x + 6 + s, cy + 2 + s, x + 3 + s, cy - 2 + s);
				break;
			default:
				g.fillTriangle(x + 5 + s, cy - 3 + s, x + 5 + s, cy + 3 + s, x + 1 + s, cy + s);
				break;
			}
		}
		return w;
	}

	// ---------------------------------------------------------------- maps

	/** Empty scene: one 1 x 1 layer of 16 px tiles, no objects. */
	public static void clearScene() {
		layerCount = 1;
		mainLayer = 0;
		backLayer = 0;
		mapInfo = new int[30];
		mapInfo[1] = mapInfo[2] = 1;
		// One 16 px tile. Indexes 4..7 give the map and tile size, so probe, cell and drawLayer
		// never divide by zero.
		mapInfo[4] = mapInfo[5] = mapInfo[6] = mapInfo[7] = 16;
		tiles = new byte[1];
		layerTiles = new byte[][] { tiles };
		objects = new short[0];
		objectCount = 0;
		music = -1;
		startMessage = -1;
		hotspot = -1;
		sweepType = sweepHotspot = sweepDoor = -1;
	}

	private static int readShort(byte[] b) {
		// Past the end it reads -1 but still advances, so a truncated file gives -1 fields.
		int v = pos + 1 < b.length ? (short) (b[pos] << 8 | b[pos + 1] & 0xff) : -1;
		pos += 2;
		return v;
	}

	/**
	 * Loads map `/id` (big-endian shorts): layerCount; per layer cols, rows, tileW, tileH, then
	 * cols * rows tile bytes; music, startMessage, objectCount, then 5 shorts per object (word0,
	 * x1, y1, x2, y2). Slots and a, b, c are not needed.
	 */
	public static void loadMap(int id, int a, int b, int c, int[] slots) {
		clearScene();
		byte[] d = BitStream.readResource("/" + id);
		if (d == null) {
			return;
		}
		pos = 0;
		int n = readShort(d);
		if (n < 1) {
			return;
		}
		layerCount = n;
		// The last layer is the back layer, drawn over black.
		backLayer = n > 1 ? n - 1 : 0;
		mapInfo = new int[30 * n];
		layerTiles = new byte[n][];
		for (int l = 0; l < n; l++) {
			int k = 30 * l;
			int cols = readShort(d);
			int rows = readShort(d);
			int tw = readShort(d);
			int th = readShort(d);
			mapInfo[k + 1] = cols;
			mapInfo[k + 2] = rows;
			mapInfo[k + 4] = cols * tw;
			mapInfo[k + 5] = rows * th;
			mapInfo[k + 6] = tw;
			mapInfo[k + 7] = th;
			// The view size at load time; scrollLayer updates it.
			mapInfo[k + 12] = width;
			mapInfo[k + 13] = height;
			byte[] t = new byte[cols * rows];
			// Tile bytes missing from a short file stay 0.
			System.arraycopy(d, pos, t, 0, Math.min(t.length, Math.max(0, d.length - pos)));
			pos += t.length;
			layerTiles[l] = t;
		}
		// tiles is layer 0's own array, not a copy.
		tiles = layerTiles[0];
		music = readShort(d);
		startMessage = readShort(d);
		int count = readShort(d);
		if (count < 0) {
			count = 0;
		}
		objects = new short[5 * count];
		for (int i = 0; i < objects.length; i++) {
			objects[i] = (short) readShort(d);
		}
		objectCount = count;
	}

	/** Puts the layer's view at its top-left corner before the camera moves it. */
	public static void prepareLayer(int layer) {
		scrollLayer(layer, 0, 0, true, true);
	}

	private static int clampView(int v, int size, int view) {
		if (size <= view) {
			// A smaller map is centred: a 160 px map in a 240 px view gives -40, so the map starts
			// 40 px in.
			return size - view >> 1;
		}
		return v < 0 ? 0 : v > size - view ? size - view : v;
	}

	/**
	 * Scrolls a layer: (x, y) is the view's top-left when corner is true, else its centre, in
	 * world px; clamp keeps the view inside the map (a map smaller than the view is centred).
	 * Updates the view rectangle mapInfo[10..13].
	 */
	public static void scrollLayer(int layer, int x, int y, boolean corner, boolean clamp) {
		if (layer < 0 || layer >= layerCount) {
			return;
		}
		int k = 30 * layer;
		if (!corner) {
			// (x, y) is the centre, so the view starts half a view up and to the left.
			x -= width >> 1;
			y -= height >> 1;
		}
		if (clamp) {
			x = clampView(x, mapInfo[k + 4], width);
			y = clampView(y, mapInfo[k + 5], height);
		}
		mapInfo[k + 10] = x;
		mapInfo[k + 11] = y;
		mapInfo[k + 12] = width;
		mapInfo[k + 13] = height;
	}

	/** Draws a layer's tiles as flat rectangles; the back layer first clears the view to black. */
	public static void drawLayer(int layer, Graphics g, int dx, int dy, boolean b) {
		if (layer < 0 || layer >= layerCount) {
			return;
		}
		int k = 30 * layer;
		int cols = mapInfo[k + 1];
		int rows = mapInfo[k + 2];
		int tw = mapInfo[k + 6];
		int th = mapInfo[k + 7];
		byte[] t = layerTiles[layer];
		int sx = mapInfo[k + 10] - dx;
		int sy = mapInfo[k + 11] - dy;
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		// Clipped to the view while drawing; the caller's clip is restored at the end.
		g.clipRect(left, top, width, height);
		if (layer == backLayer) {
			g.setColor(0);
			g.fillRect(left, top, width, height);
		}
		if (tw > 0 && th > 0) {
			// Only visible cells are drawn: with 16 px tiles and sx 40, columns start at 2.
			int c0 = Math.max(0, sx / tw);
			int c1 = Math.min(cols - 1, (sx + width) / tw);
			int r0 = Math.max(0, sy / th);
			int r1 = Math.min(rows - 1, (sy + height) / th);
			for (int r = r0; r <= r1; r++) {
				int c = c0;
				while (c <= c1) {
					// The top 6 bits of a tile are its colour; the low 2 bits are its collision.
					int ci = (t[r * cols + c] & 0xff) >> 2;
					int run = c + 1;
					// A run of equal colours becomes one fillRect.
					while (run <= c1 && (t[r * cols + run] & 0xff) >> 2 == ci) {
						run++;
					}
					// Colour 0 is not drawn, leaving what is below (black on the back layer).
					if (ci != 0) {
						// 2 bits per channel, times 85: colour 0x2D gives 0xAAFF55.
						g.setColor(((ci >> 4) & 3) * 85 << 16 | ((ci >> 2) & 3) * 85 << 8 | (ci & 3) * 85);
						g.fillRect(left + c * tw - sx, top + r * th - sy, (run - c) * tw, th);
					}
					c = run;
				}
			}
		}
		g.setClip(cx, cy, cw, ch);
	}

	public static int toScreenX(int layer, int px) {
		return px - mapInfo[30 * layer + 10];
	}

	public static int toScreenY(int layer, int py) {
		return py - mapInfo[30 * layer + 11];
	}

	public static int toFixedScreenX(int layer, int fx) {
		// The same for 8.8: the view offset is shifted up 8 bits.
		return fx - (mapInfo[30 * layer + 10] << 8);
	}

	public static int toFixedScreenY(int layer, int fy) {
		return fy - (mapInfo[30 * layer + 11] << 8);
	}

	/** Tile value at cell (c, r) of a layer; outside the map counts as a wall (1). */
	private static int cell(int layer, int c, int r) {
		int k = 30 * layer;
		// Off the map or on a missing layer, the cell is a wall (1).
		if (layer < 0 || layer >= layerCount || c < 0 || r < 0 || c >= mapInfo[k + 1] || r >= mapInfo[k + 2]) {
			return 1;
		}
		return layerTiles[layer][r * mapInfo[k + 1] + c];
	}

	private static boolean blocked(int v) {
		// Low 2 bits: 1 and 2 block; 0 and 3 do not.
		v &= 3;
		return v == 1 || v == 2;
	}

	/** Sets the low 2 bits of every cell under the inclusive 8.8 world rectangle to v. */
	public static void fillTiles(int layer, int x1, int y1, int x2, int y2, byte v) {
		if (layer < 0 || layer >= layerCount) {
			return;
		}
		int k = 30 * layer;
		int cols = mapInfo[k + 1];
		int rows = mapInfo[k + 2];
		// Converts 8.8 to px, then to cells: x1 0x2800 is 40 px, which is column 2 with 16 px
		// tiles.
		int c0 = Math.max(0, (x1 >> 8) / mapInfo[k + 6]);
		int c1 = Math.min(cols - 1, (x2 >> 8) / mapInfo[k + 6]);
		int r0 = Math.max(0, (y1 >> 8) / mapInfo[k + 7]);
		int r1 = Math.min(rows - 1, (y2 >> 8) / mapInfo[k + 7]);
		byte[] t = layerTiles[layer];
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				// Keeps the colour bits; only the collision bits change.
				t[r * cols + c] = (byte) (t[r * cols + c] & ~3 | v & 3);
			}
		}
	}

	/** 1 when the 8.8 point lies in a blocking cell (or off the map), else 0. */
	public static int probe(int layer, int fx, int fy) {
		int k = 30 * layer;
		return blocked(cell(layer, (fx >> 8) / mapInfo[k + 6], (fy >> 8) / mapInfo[k + 7])) ? 1 : 0;
	}

	/**
	 * Bit 1 << d for each blocked neighbour cell of the 8.8 point (d: 0 up, 1 right, 2 down,
	 * 3 left), plus 0x10000 when all four are blocked.
	 */
	public static int collisionMask(int layer, int fx, int fy, boolean b) {
		int k = 30 * layer;
		int c = (fx >> 8) / mapInfo[k + 6];
		int r = (fy >> 8) / mapInfo[k + 7];
		int m = 0;
		if (blocked(cell(layer, c, r - 1))) {
			m |= 1;
		}
		if (blocked(cell(layer, c + 1, r))) {
			m |= 2;
		}
		if (blocked(cell(layer, c, r + 1))) {
			m |= 4;
		}
		if (blocked(cell(layer, c - 1, r))) {
			m |= 8;
		}
		// When all four are blocked the result is 15 | 0x10000.
		return m == 15 ? m | 0x10000 : m;
	}

	/** Draw depth of pixel row py: the row itself, kept below 0x400 (on-top depths). */
	public static int depthAt(int layer, int py) {
		// Clamped to 0..0x3ff.
		return py < 0 ? 0 : py > 0x3ff ? 0x3ff : py;
	}

	/** Nearest multiple of half a tile, in 8.8. */
	public static int snapX(int layer, int fx) {
		// Half a tile in 8.8: 16 px tiles give 16 << 7 = 2048, which is 8 px.
		return snap(fx, mapInfo[30 * layer + 6] << 7);
	}

	public static int snapY(int layer, int fy) {
		return snap(fy, mapInfo[30 * layer + 7] << 7);
	}

	private static int snap(int v, int step) {
		if (step <= 0) {
			return v;
		}
		// Rounds to the nearest step: with step 2048, 3000 gives 2048 and 3100 gives 4096.
		int q = (v + (step >> 1)) / step;
		if (v + (step >> 1) < 0) {
			q--;
		}
		return q * step;
	}

	/**
	 * Tests the 8.8 rectangle against the map's zones: 0x2000 hotspot -> sweepHotspot (and
	 * hotspot for the player), 0x4000 without 0x1000 door -> sweepDoor = index << 16 |
	 * room code, 0x6000 typed zone -> sweepType. Returns 1 when any zone matched.
	 */
	public static int sweep(int x1, int y1, int x2, int y2, boolean isPlayer) {
		sweepType = sweepHotspot = sweepDoor = -1;
		int hit = 0;
		// Zones are in pixels, so the rectangle is compared in whole pixels.
		x1 >>= 8;
		y1 >>= 8;
		x2 >>= 8;
		y2 >>= 8;
		for (int i = 0; i < objectCount; i++) {
			int w = objects[5 * i] & 0xffff;
			int kind = w & 0xe000;
			// Only hotspots, doors without 0x1000 and typed zones count.
			if (kind != 0x2000 && kind != 0x6000 && (kind != 0x4000 || (w & 0x1000) != 0)) {
				continue;
			}
			// Inclusive overlap: touching edges count.
			if (x2 < objects[5 * i + 1] || x1 > objects[5 * i + 3] || y2 < objects[5 * i + 2] || y1 > objects[5 * i + 4]) {
				continue;
			}
			// The first zone of each kind wins; later matches only add to hit.
			if (kind == 0x2000 && sweepHotspot == -1) {
				sweepHotspot = w & 0x1fff;
			} else if (kind == 0x4000 && sweepDoor == -1) {
				// Object 3 with room code 0x12 gives 0x30012.
				sweepDoor = i << 16 | w & 0xfff;
			} else if (kind == 0x6000 && sweepType == -1) {
				sweepType = w & 0x1fff;
			}
			hit = 1;
		}
		if (isPlayer) {
			// Only the player's sweep changes hotspot.
			hotspot = sweepHotspot;
		}
		return hit;
	}

	// ---------------------------------------------------------------- dialogs

	/**
	 * Opens dialog `id`: text `/id_L`, one `S|text` page per line; pages start..start+len-1
	 * (start < 0: from 0; len <= 0: to the end), wrapped to w - 8 px.
	 */
	public static void openDialog(int id, int start, int len, int w, int a, int b, int c) {
		dialogId = id;
		// A 4 px margin on each side; drawDialog draws the text at x 4.
		dlgWidth = w - 8;
		readText(id);
		int n = textLines.length;
		if (start < 0) {
			start = 0;
		}
		// start and len are clamped, so an oversized range shows only the pages that exist.
		if (start > n) {
			start = n;
		}
		if (len <= 0 || start + len > n) {
			len = n - start;
		}
		dlgChars = textChars;
		dlgLines = new int[len];
		dlgSpeakers = new int[len];
		for (int i = 0; i < len; i++) {
			int e = textLines[start + i];
			int o = e & 0xffff;
			int end = o + (e >> 16 & 0xffff);
			int sp = -1;
			for (int p = o; p < end; p++) {
				if (dlgChars[p] == '|') {
					try {
						// The number before '|' is the speaker. Without '|', or with a bad number,
						// the speaker is -1 and the whole line is text.
						sp = Integer.parseInt(new String(dlgChars, o, p - o).trim());
					} catch (Exception ex) {
						sp = -1;
					}
					o = p + 1;
					break;
				}
			}
			dlgLines[i] = end - o << 16 | o;
			dlgSpeakers[i] = sp;
		}
		dialogPages = len;
		dialogPage = -1;
		dialogFlags = 0;
		speaker = -2;
		dialogState = 31;
		// Opens at page 0.
		nextPage();
	}

	private static void nextPage() {
		dialogPage++;
		if (dialogPage >= dialogPages) {
			// Kept at dialogPages, so further keys or calls leave it ended.
			dialogPage = dialogPages;
			dialogState = 36;
			dialogFlags = 0;
			speaker = -1;
			return;
		}
		int sp = dlgSpeakers[dialogPage];
		dialogFlags |= 1;
		if (sp != speaker) {
			dialogFlags |= 0x40;
		}
		speaker = sp;
		dlgTicks = 0;
	}

	/** Right soft key or fire: next page (closing after the last); left soft key: skip to the end. */
	public static void dialogKey(int key) {
		if (dialogState == 36) {
			return;
		}
		if (key == -7 || key == Canvas.FIRE) {
			nextPage();
		} else if (key == -6) {
			// Skipping jumps to the end; nextPage then ends the dialog.
			dialogPage = dialogPages;
			nextPage();
		}
	}

	/**
	 * Called every tick while the dialog runs: true once it has ended (dialogId stays valid).
	 * Shows the box again after GameEngine has handled a new speaker.
	 */
	public static boolean dialogDone() {
		if (dialogState == 36) {
			return true;
		}
		// nextPage zeroes dlgTicks, so 0x40 survives the first call after a page change and is
		// cleared by the second.
		if (++dlgTicks > 1) {
			dialogFlags = dialogFlags & ~0x40 | 1;
		}
		return false;
	}

	/** Draws the current page in a box of colour `color` from view row y. */
	public static void drawDialog(Graphics g, int frameNo, int a, int y, int b, int color) {
		if (dialogState == 36 || dialogPage < 0 || dialogPage >= dialogPages) {
			return;
		}
		// Borrows chars and lines for the dialog text; both are restored before returning.
		char[] oc = chars;
		int[] ol = lines;
		chars = dlgChars;
		lines = dlgLines;
		int lh = lineHeight(0);
		// One line per page, wrapped at dlgWidth.
		int packed = 0x1000000 | dlgWidth & 0xffff;
		int rows = drawText(null, dialogPage, 0, 0, 0, packed, 0, 0);
		int h = rows * lh + 6;
		g.setColor(color);
		g.fillRect(left, top + y, width, h);
		g.setColor(0x402850);
		g.drawRect(left, top + y, width - 1, h - 1);
		// Plain dark text inside the box; the outlined white default is restored below.
		plain = true;
		ink = 0x202020;
		drawText(g, dialogPage, 4, y + 3, 0, packed, 0, 0);
		// Blinks: bit 2 of frameNo shows the arrow for 4 frames, then hides it for 4.
		if (dialogPage < dialogPages - 1 && (frameNo & 4) != 0) {
			drawChar(g, '\u00b0', width - 10, y + h - lh - 2, 0, -1);
		}
		plain = false;
		ink = 0xFFFFFF;
		chars = oc;
		lines = ol;
	}

	// ---------------------------------------------------------------- save bits

	/** Bit `bit` (LSB first) of the bit section starting at byte byteOff; out of range is false. */
	public static boolean testBits(byte[] buf, int bit, int a, int n, int byteOff) {
		// LSB first, unlike BitStream: byteOff 2 with bit 11 is byte 3, mask 0x08.
		int p = (byteOff << 3) + bit;
		return buf != null && p >= 0 && p >> 3 < buf.length && (buf[p >> 3] & 1 << (p & 7)) != 0;
	}

	public static void setBits(byte[] buf, int bit, int a, int n, int byteOff) {
		int p = (byteOff << 3) + bit;
		if (buf != null && p >= 0 && p >> 3 < buf.length) {
			// Only sets bits; nothing here clears one.
			buf[p >> 3] |= 1 << (p & 7);
		}
	}

	public static int readInt(byte[] b, int off) {
		// Big-endian; the top byte keeps its sign.
		return b[off] << 24 | (b[off + 1] & 0xff) << 16 | (b[off + 2] & 0xff) << 8 | b[off + 3] & 0xff;
	}

	public static void writeInt(byte[] b, int off, int v) {
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}
}
