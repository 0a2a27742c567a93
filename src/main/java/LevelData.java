import javax.microedition.lcdui.Graphics;

/**
 * A sprite playing one animation of an animation file (the byte[] of Renderer.resource), plus
 * the position and state fields that Actor and GameEngine keep on every actor. Frame record
 * (24 bytes): 0 delay, 1 flags, 2 w, 3 h, 4 ox, 5 oy, 6..17 three boxes, 18 attachX, 19 attachY,
 * 20..22 colour, 23 box height.
 */
public class LevelData {

	/** Map position, 8.8 fixed point. */
	public int posX;

	public int posY;

	public int actorFlags;

	/** Body, sense and attack boxes (x1, y1, x2, y2) of the current frame, 8.8, relative to pos. */
	public int[] bounds;

	public int kind;

	public int index;

	public int direction;

	public int facing;

	public int stance;

	public int speedX;

	public int speedY;

	public int repeat;

	public int health;

	/** 8.8 draw offsets. */
	public int offX;

	public int offY;

	/** Pixel draw offsets. */
	public int anchorX;

	public int anchorY;

	/** 8.8 view position, set by the caller each frame. */
	public int renderX;

	public int renderY;

	/** Transform of the drawn frame; 0x2 mirrors in x. */
	public int transform;

	public int layerMask;

	public int spawnIndex;

	/** Screen rectangle of the last drawn frame. */
	public int boxX;

	public int boxY;

	public int boxW;

	public int boxH;

	public byte[] imageData;

	/** Current animation id, -1 for none. */
	public int animIndex;

	/** Flags byte of the current frame. */
	public int poseFlags;

	/**
	 * Frame number within the animation, and the number of ticks it has been shown.
	 */
	private int frame;

	private int tick;

	private boolean loop;

	private boolean finished;

	private int colour;

	public LevelData() {
		bounds = new int[12];
		animIndex = -1;
	}

	/**
	 * Starts animation id at its first frame and makes the sprite visible (actorFlags 0x1).
	 */
	public void setAnimation(int id) {
		animIndex = id;
		frame = 0;
		tick = 0;
		finished = false;
		actorFlags |= 1;
		// Loads frame 0's boxes and flags at once, so they are correct before the first update.
		loadFrame();
	}

	/**
	 * Advances one tick: each frame is held for its delay; past the last frame the animation
	 * loops (marking one pass finished) or stops on the last frame, finished.
	 */
	public void update() {
		int count = imageData == null || animIndex < 0 ? 0 : Renderer.frameCount(animIndex, imageData);
		if (count <= 0) {
			finished = true;
			return;
		}
		int delay = Renderer.frameDelay(frame, animIndex, imageData);
		// A delay of -1 (zero byte or no frame) moves on every tick. A delay of 3 shows a frame
		// for three ticks.
		if (delay == -1 || ++tick >= delay) {
			tick = 0;
			if (++frame >= count) {
				finished = true;
				// Without loop the sprite stays on the last frame, and finished stays set until
				// setAnimation.
				frame = loop ? 0 : count - 1;
			}
		}
		loadFrame();
	}

	/**
	 * Draws the current frame with its anchor at view pixel (x, y) and records the drawn
	 * rectangle in screen pixels.
	 */
	public void render(Graphics g, int x, int y) {
		int p = Renderer.frameAt(imageData, animIndex, frame);
		if (p < 0) {
			boxW = boxH = 0;
			return;
		}
		Renderer.drawFrame(g, x, y, animIndex, frame, transform, true, colour, imageData);
		int w = imageData[p + 2] & 0xff;
		int ox = imageData[p + 4];
		if ((transform & 2) != 0) {
			// Mirrors about the anchor: ox -4 with w 10 spans -4..6, and mirrored spans -6..4.
			ox = -ox - w;
		}
		boxX = Renderer.left + x + ox;
		boxY = Renderer.top + y + imageData[p + 5];
		boxW = w;
		boxH = imageData[p + 3] & 0xff;
	}

	/**
	 * Attach point of the current frame in pixels, packed (dx << 16) | (dy & 0xffff). Frames
	 * have a single point, 0.
	 */
	public int attachPoint(int n) {
		int p = Renderer.frameAt(imageData, animIndex, frame);
		if (p < 0 || n != 0) {
			return 0;
		}
		int dx = imageData[p + 18];
		if ((transform & 2) != 0) {
			dx = -dx;
		}
		// dy is cut to 16 bits so a negative dy does not spill into dx. Readers must sign-extend
		// the low half.
		return dx << 16 | imageData[p + 19] & 0xffff;
	}

	/** The palette handed to Renderer.drawFrame with each frame. */
	public void setColor(int argb) {
		colour = argb;
	}

	public void setLoop(boolean on) {
		loop = on;
	}

	/**
	 * Releases the object before it is dropped.
	 */
	public void clear() {
		unload();
		loop = false;
		colour = 0;
	}

	/**
	 * Stops the animation and forgets its data (the caller releases or replaces it).
	 */
	public void unload() {
		// Cleared before loadFrame, so bounds and poseFlags come out zero.
		imageData = null;
		animIndex = -1;
		frame = 0;
		tick = 0;
		finished = false;
		boxW = boxH = 0;
		loadFrame();
	}

	/**
	 * Resets every field but index and imageData; the animation loops until setLoop(false).
	 */
	public void resetFields() {
		posX = posY = 0;
		actorFlags = 0;
		kind = 0;
		direction = facing = stance = 0;
		speedX = speedY = 0;
		repeat = health = 0;
		offX = offY = anchorX = anchorY = 0;
		renderX = renderY = 0;
		transform = 0;
		layerMask = 0;
		spawnIndex = 0;
		boxX = boxY = boxW = boxH = 0;
		animIndex = -1;
		frame = tick = 0;
		finished = false;
		// Loop is on by default here, unlike clear, which turns it off.
		loop = true;
		colour = 0;
		loadFrame();
	}

	/**
	 * True when nothing plays or the animation has run to its end (for a looping one: at least
	 * one full pass since setAnimation).
	 */
	public static boolean isIdle(LevelData a) {
		return a.finished || a.animIndex < 0 || a.imageData == null || Renderer.frameCount(a.animIndex, a.imageData) <= 0;
	}

	public static int getAnimState(LevelData a) {
		return a.animIndex;
	}

	/** True when the current frame carries a cue (flag 0x10). */
	public static boolean canAct(LevelData a) {
		return (flags(a) & 0x10) != 0;
	}

	/** The cue id: the number of the current frame. */
	public static int getActionId(LevelData a) {
		// Reordering frames in the file changes the ids.
		return a.frame;
	}

	/** True when the current frame may end the action (flag 0x20). */
	public static boolean needsInput(LevelData a) {
		return (flags(a) & 0x20) != 0;
	}

	/** Ends a hit-stun or pose freeze: clears the no-animate bit 0x4. */
	public static void resumeAnimation(LevelData a) {
		a.actorFlags &= ~4;
	}

	/** Frames have one part: its x offset from the anchor in pixels, mirrored with 0x2. */
	public static int partX(LevelData a, int n) {
		int p = Renderer.frameAt(a.imageData, a.animIndex, a.frame);
		if (p < 0) {
			return 0;
		}
		int ox = a.imageData[p + 4];
		return (a.transform & 2) != 0 ? -ox - (a.imageData[p + 2] & 0xff) : ox;
	}

	public static int partY(LevelData a, int n) {
		int p = Renderer.frameAt(a.imageData, a.animIndex, a.frame);
		return p < 0 ? 0 : a.imageData[p + 5];
	}

	public static int partCount(LevelData a) {
		return 1;
	}

	public static int partWidth(LevelData a, int i) {
		int p = Renderer.frameAt(a.imageData, a.animIndex, a.frame);
		return p < 0 ? 0 : a.imageData[p + 2] & 0xff;
	}

	public static int partHeight(LevelData a, int i) {
		int p = Renderer.frameAt(a.imageData, a.animIndex, a.frame);
		return p < 0 ? 0 : a.imageData[p + 3] & 0xff;
	}

	/** Replaces the layerMask bits in mask with those of bits. */
	public static void setLayerBits(LevelData a, int mask, int bits) {
		// In binary, layerMask 1010 with mask 0110 and bits 0100 gives 1100.
		a.layerMask = a.layerMask & ~mask | bits & mask;
	}

	private static int flags(LevelData a) {
		int p = Renderer.frameAt(a.imageData, a.animIndex, a.frame);
		return p < 0 ? 0 : a.imageData[p + 1] & 0xff;
	}

	/**
	 * Copies the current frame's boxes (pixels to 8.8, mirrored with 0x2) and flags.
	 */
	private void loadFrame() {
		int p = Renderer.frameAt(imageData, animIndex, frame);
		poseFlags = p < 0 ? 0 : imageData[p + 1] & 0xff;
		// transform is read only here. A new mirror takes effect at the next update or
		// setAnimation.
		boolean mirror = (transform & 2) != 0;
		for (int i = 0; i < 12; i += 2) {
			// Box bytes are signed pixels; << 8 turns them into 8.8, so -3 becomes -768.
			bounds[i] = p < 0 ? 0 : imageData[p + 6 + i] << 8;
			bounds[i + 1] = p < 0 ? 0 : imageData[p + 7 + i] << 8;
		}
		if (mirror) {
			// Swaps and negates x1 and x2 of each box so x1 stays the smaller: 2..8 becomes
			// -8..-2.
			for (int i = 0; i < 12; i += 4) {
				int x1 = bounds[i];
				bounds[i] = -bounds[i + 2];
				bounds[i + 2] = -x1;
			}
		}
	}
}
