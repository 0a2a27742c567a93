/*
 * Runs a mobile game's menu screens and its in-world play from one static class, whose fields are
 * shared by every method. Menu screens are driven by the attributes block: enterScreen fills it
 * from screenBytes and screenInts, and then update, handleInput and paint each frame read and
 * change its flag word until leaveScreen releases what initSprites loaded. World play starts from
 * loadTables and initWorld. After that, updateGame steps a scene number: scene 0 builds a room one
 * phase per tick through runStateMachine, scenes 1, 9, 10 and 11 move actors, effects and the
 * camera, and other scenes run the item and action menus, room changes and exits. paintGame then
 * draws the frame that state describes. Progress lives in saveState, which transferSaveSlot copies
 * into saveBuffer behind a header and checksum that commitSave writes; music is queued by
 * requestTrack and started later by playRequestedTrack.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameEngine {

	/**
	 * Track id queued by requestTrack and read by playRequestedTrack. -1 means nothing was asked
	 * for, and stopMusic puts it back to -1.
	 */
	public static int requestedTrack = -1;

	/**
	 * Id of the track last handed to BitStream.playTrack. Setting it to -1 (requestTrack option 4,
	 * or stopMusic) makes the next request play even while BitStream.keepTrack is set.
	 */
	private static int loadedTrack = -1;

	/**
	 * Only bit 1 is used. requestTrack sets it, and playRequestedTrack or stopMusic clears it, so
	 * each request starts playback at most once.
	 */
	private static int requestFlags = 0;

	/**
	 * Rows of 18 bytes per screen, read by enterScreen. From byte 558 on it also holds the 15-byte
	 * item-list records that initSprites reads.
	 */
	public static byte[] screenBytes;

	/**
	 * Two ints per screen: the fill colour and the starting flag word. Index 62 holds the length
	 * of the key sequence stored from index 63, which onKeyEvent checks on screen 6.
	 */
	public static int[] screenInts;

	/**
	 * Three image slots for menu screens. Slot 0 points at spriteSets[1] for box and soft-key
	 * tiles, slot 1 holds the screen picture, and slot 2 holds the overlay loaded by
	 * playTransition.
	 */
	public static ImageSet[] layers;

	/**
	 * Per-screen state with a fixed meaning for each index. For example, 0 and 1 are the forward
	 * and back target screens, 3 the soft-key set, 14 the row count, 15 the visible rows, 19 the y
	 * of the first row and 20 the selected row.
	 */
	public static int[] attributes;

	/**
	 * Rows of the current menu. The low byte is the text id drawn for the row. The high byte is
	 * the screen that handleInput moves to when the row is confirmed; on screen 19 it is the
	 * on/off choice instead.
	 */
	public static short[] itemList;

	/**
	 * Screen text set by loadScreenText. Each charIndex entry keeps a line's length in its high 16
	 * bits and its offset into charTable in its low 16 bits, the same layout that appendText
	 * unpacks.
	 */
	public static char[] charTable;

	public static int[] charIndex;

	/**
	 * Spare copy of Renderer.chars, made only when the flag word has bit 0x80000000.
	 * swapCharBuffer uses it to restore the original lines after option lines are rewritten in
	 * place.
	 */
	public static char[] charBuffer;

	/**
	 * Box size worked out by layoutMenu for screens with flag 0x10000000. paintGame shrinks the
	 * view to this size before painting a screen over the world.
	 */
	public static int menuBoxWidth;

	public static int menuBoxHeight;

	/**
	 * Steps left in the title screen's load sequence, counted down by playTransition. While it is
	 * not 0, paint shows only a progress box and onKeyEvent ignores keys.
	 */
	public static int transitionCount;

	public static short[] iconTable;

	public static short[] transitionTable;

	/**
	 * Records of 13 shorts selected by the progress value in saveState[6]. triggerEvent reads
	 * fields 0..2 and 12, loadRoomPosition fields 6 and 7, initRoomState field 5, queueMenuAction
	 * field 8 and updatePartyIds fields 9..11.
	 */
	public static short[] levelTable;

	/**
	 * Three shorts per map type, which stepLoad passes to Renderer.loadMap in argBuffer.
	 */
	public static short[] typeTable;

	public static short[] spriteFiles;

	public static byte[] stanceTable;

	/**
	 * Records of 10 bytes per unit type: field 0 is the interaction kind, 1 the sprite id, 2 the
	 * health value added to the cap, and 7 a second unit type or -1.
	 */
	public static byte[] unitTable;

	/**
	 * Five ints per unit type. Field 2 is the damage that unit deals, and field 3 holds flags such
	 * as 0x4000 and 0x10, which scanMapObjects tests.
	 */
	public static int[] descTable;

	/**
	 * Per-unit speeds. loadTables rescales the first 25 entries in place, so the stored values are
	 * already halved and capped.
	 */
	public static int[] speedTable;

	/**
	 * Six bytes per object type: field 0 is the interaction kind and field 1 the sprite id.
	 */
	public static byte[] spriteTable;

	/**
	 * Six ints per object type. Field 0 holds flags such as 0x80, 0x80000 and 0x4000000, and
	 * fields 2..5 are read by attackKind.
	 */
	public static int[] objectFlags;

	public static byte[] recipeTable;

	/**
	 * For each action, the actionFlags bits that queueAction ORs in; paintTopBar reads them to
	 * decide which text pieces the prompt contains.
	 */
	public static int[] actionTable;

	/**
	 * 11 shorts per room counted from room 4. scanMapObjects takes field 1 as the sprite id for
	 * units whose descTable flag 0x10 is set.
	 */
	public static short[] weaponTable;

	/**
	 * Two shorts per room: field 0 is the room message id used by the quick menu, and field 1
	 * holds flag bits read by chooseScene, scanMapObjects and the dialog code.
	 */
	public static short[] roomTable;

	/**
	 * From index 16 there are six bytes per direction, starting with the x and y tile step. From
	 * index 40 there is one camera angle per focusMask value.
	 */
	public static byte[] moveTable;

	public static int[] sheetAttributes;

	/**
	 * Room-building step run by runStateMachine. It advances only when the current step reports
	 * done, so slow steps repeat over several ticks.
	 */
	public static int scenePhase;

	/**
	 * Frame counter for loading. paintGame increments it and uses its parity to blink the loading
	 * text.
	 */
	public static int phaseFrame;

	/**
	 * Resume point for work that is split over ticks: the next item index in loadItemAnimations
	 * and the first object record in scanMapObjects.
	 */
	public static int loadIndex;

	/**
	 * 19 actor slots. Slots 0..2 are the party, ordered by rotateParty, and slots 3..18 are a pool
	 * handed out by spawnFromPool.
	 */
	public static Actor[] actors;

	/**
	 * Three image sets loaded by loadSpriteSets. Set 1 is the strip of 12-pixel tiles used for
	 * boxes, soft keys and the status label.
	 */
	public static ImageSet[] spriteSets;

	/**
	 * Renderer handle per sprite id, or -1 when not loaded. Handles 0 and 1 survive resetActors;
	 * destroyActors releases every handle.
	 */
	public static int[] spriteHandles;

	/**
	 * Scratch arguments passed to Renderer.loadMap and Actor.loadState; resetActors zeroes it.
	 */
	public static int[] argBuffer;

	/**
	 * Effect pool, 15 entries made by createEffects. effectData packs frame, sheet, animation,
	 * delay counter and kind bits, and -1 marks a free slot.
	 */
	public static short[] effectX;

	public static short[] effectY;

	public static int[] effectData;

	/**
	 * packMotion word for effects whose kind has bit 2 or 4, and -1 in free slots.
	 */
	public static int[] effectMotion;

	/**
	 * Number of pool slots in use. addEffect adds nothing once it reaches the pool size.
	 */
	public static int effectCount;

	/**
	 * Spawn point positions in pixels. updateSpawns overwrites them with the actor's last position
	 * when the actor is despawned.
	 */
	public static short[] spawnX;

	public static short[] spawnY;

	/**
	 * Per spawn point: state bits and packed identity. scanMapObjects fills it, and updateSpawns
	 * and applyTransitions change it.
	 */
	public static int[] spawnState;

	/**
	 * Health kept for a spawn point while its actor is despawned, handed back on the next spawn.
	 */
	public static int[] spawnHealth;

	public static int[] spawnSaveBit;

	// HUD box positions derived from the view size
	public static int textWrapWidth = Renderer.width - 6 - 4;
	/**
	 * These widths and heights are computed once, when the class is initialised, from
	 * Renderer.width and height, so later setViewSize calls do not move them.
	 */
	public static int textBoxWidth = 10 + textWrapWidth;
	public static int textInnerWidth = textWrapWidth + 6;
	public static int textBoxBottom = Renderer.height - 12 - 6 - 4;
	public static int textInnerBottom = textBoxBottom + 2;
	public static int textBottom = textInnerBottom + 3;

	/**
	 * Left edge of the five-cell slot row (5 x 13 = 65 pixels) centered in the view. menuStartX
	 * centers the four-cell row (52 pixels) the same way.
	 */
	public static int menuLeftX = Renderer.width - 65 >> 1;
	public static int menuStartX = Renderer.width - 52 >> 1;
	/**
	 * Top of the slot row, 7 pixels above the view's middle. slotIconY is the icon center 7 pixels
	 * below it.
	 */
	public static int slotRowY = Renderer.height / 2 - 7;
	public static int slotIconY = slotRowY + 7;
	public static int descBoxBottom = Renderer.height - 12 - 6 - 2;
	public static int descInnerBottom = descBoxBottom + 1;
	public static int descWrapWidth = Renderer.width + 2 - 6 - 2;
	public static int descBottom = descInnerBottom + 3;
	public static int descBoxWidth = 8 + descWrapWidth;
	public static int descInnerWidth = descWrapWidth + 6;
	public static int menuCenterX = Renderer.width - 13 >> 1;

	/**
	 * World state bits tested all through the world code. For example, 4 means a menu screen is
	 * open over the world, 8 a room change is pending, 0x80 a dialog is running, and 0x40 tells
	 * paintGame the world was updated this tick.
	 */
	public static int flagsWord;

	/**
	 * Current world scene, set by chooseScene or directly; updateGame switches on it and paintGame
	 * picks what to draw from it.
	 */
	public static int scene;

	/**
	 * Frames left while flagsWord bit 0x10 is set; updateGame unpauses the actors when it reaches
	 * 0.
	 */
	public static int pauseTimer;

	/**
	 * Number of party members loaded into slots 0..2 by updatePartyMembers. rotateParty and the
	 * party loops stop at this count.
	 */
	public static int actorsInUse;

	/**
	 * Packed draw entries: id in bits 0..7 (actors below 19, effects 19..33), x in 8..17, y in
	 * 18..27 and effect kind in 28..31.
	 */
	public static int[] drawOrder;

	public static int drawCount;

	/**
	 * Indices of the actors that paintHighlights marks this frame. highlightCount is the last used
	 * index, and -1 means none.
	 */
	public static int[] highlightIds;

	public static int highlightCount;

	/**
	 * Dialog id to open once dialogDelay runs out; -1 means none. showPendingMessage resets it
	 * after use.
	 */
	public static int pendingMessageId;

	/**
	 * Hotspot that last opened a repeatable message. showMessage ignores the same hotspot again
	 * until something resets this to -1.
	 */
	public static int lastHotspot;

	/**
	 * Ticks before the pending message opens. It is decremented each tick and clamped at 0, so 0
	 * opens the message on the next tick.
	 */
	public static int dialogDelay;

	/**
	 * Ticks after a dialog ends (16, from endDialog) during which FIRE on a hotspot cannot queue a
	 * new message.
	 */
	public static int cooldownTicks;

	public static int wakeCooldown;

	/**
	 * Texts loaded by initWorld. Each char array and its line index must be passed together to
	 * Renderer.setText.
	 */
	public static char[] gameChars;

	public static int[] gameIndex;

	public static char[] speakerChars;

	public static int[] speakerIndex;

	public static char[] menuChars;

	public static int[] menuIndex;

	public static int roomCode;

	public static int idleTicks;

	public static int dialogStep;

	/**
	 * Fill colour for world clears. paintGame sets it before each fill.
	 */
	public static int clearColor;

	/**
	 * World tick counter. setCameraOffset uses its parity to flip the shake direction every tick.
	 */
	public static int tickCount;

	public static int spareFlag;

	public static int pendingChoice;

	/**
	 * View size saved by openScreen before a screen opens. paintGame restores the view to it after
	 * painting the screen in a smaller box.
	 */
	public static int savedViewWidth;

	public static int savedViewHeight;

	/**
	 * Quick menu bits: 1 requested, 2 open, 4 commit, 8 blink phase, 0x10/0x20/0x40 the chosen
	 * direction, and 0x80 just closed.
	 */
	public static int moveFlags;

	public static int moveTimer;

	/**
	 * Action prompt bits: 1 queued, 2 shown, 4 answered, 8 wait one tick, 0x10 rebuild text, 0x20
	 * redraw, 0x40 use, 0x80 cancel, 0x100/0x200 soft keys. Higher bits come from actionTable.
	 */
	public static int actionFlags;

	public static int selectedAction;

	public static int selectedGroup;

	public static char[] textBuffer;

	public static int[] textLength;

	public static int textPos;

	/**
	 * Item menu bits: 1 requested, 2 open, 4 close, 8 wait a tick, 0x10 picker, 0x20 offering,
	 * 0x40 redraw the menu, 0x80 redraw the world under it, 0x100 let one world tick run.
	 */
	public static int itemFlags;

	/**
	 * In the slot row, the cell index 0..4. In the picker, the selected item id 0..23.
	 */
	public static byte selectedSlot;

	/**
	 * Item waiting to be put into a quick slot while offering; -1 when none.
	 */
	public static int pendingItem;

	/**
	 * Text id of the label at the bottom of the HUD. Scene 13 sets it from the slot, and
	 * paintHudBar sets it otherwise.
	 */
	public static int statusText;

	/**
	 * Actor whose idle state scene 16 waits for; startRoom sets it to -1.
	 */
	public static int watchedActor;

	/**
	 * Item ids in the order shown on the picker's five-icon row, -1 for empty places.
	 * buildMenuOrder fills it.
	 */
	public static byte[] menuOrder;

	/**
	 * Number of owned items (non-zero saveState[30..53]), counted when the picker opens.
	 */
	public static byte ownedItemCount;

	/**
	 * Bit n is set when item n sits in one of the quick slots saveState[26..29]; rebuilt each tick
	 * in scene 15.
	 */
	public static int equippedMask;

	public static int cursorColumn;

	/**
	 * Sprite id set for dialog 556. endDialog finds the actor with that id and queues action 13
	 * for it.
	 */
	public static int resultCode;

	/**
	 * Extra animated object updated and drawn with the party while more than one member is loaded.
	 */
	public static LevelData levelData;

	public static int dialogSegment;

	public static int dialogEnd;

	/**
	 * Start of the dialog range for scene 9; startDialog passes dialogStart and dialogEnd minus
	 * dialogStart to Renderer.openDialog.
	 */
	public static int dialogStart;

	public static int dialogCue;

	public static int reviveCount;

	public static boolean lastMovedLeft;

	/**
	 * Icon index for the left soft key, or -1; updateSoftKeys sets it and handleGameKey checks it
	 * to decide what a key press means.
	 */
	public static int leftSoftKey;

	public static int rightSoftKey;

	/**
	 * Layout read from archive 72. After a 6-byte header it holds 16-bit bit bases per room for
	 * objects and then units, followed by one bit per message.
	 */
	public static byte[] saveLayout;

	/**
	 * Live game progress. Fixed bytes come first: 1 base health cap, 2 health, 4 room, 5 previous
	 * room, 6 progress step, 26..29 quick slots, 30..53 owned items. The bit ranges follow from
	 * byte 54.
	 */
	public static byte[] saveState;

	/**
	 * Stored record: a 9-byte header, an int at byte 9, then room for one slot of saveSize bytes
	 * from byte 13.
	 */
	public static byte[] saveBuffer;

	/**
	 * Bytes in one slot, set by loadSave. It is both saveState's length and the stride used by
	 * transferSaveSlot.
	 */
	public static int saveSize;

	public static int saveBufferSize;

	/**
	 * Slot index for transferSaveSlot and readSaveBits. Screen 17 sets it to 0, and saveBuffer has
	 * room for one slot.
	 */
	public static int saveSlot;

	/**
	 * Byte offsets in saveState where each bit range starts, laid out by loadSave and passed to
	 * Renderer.testBits and setBits.
	 */
	public static int saveOffsetMessages;

	public static int saveOffsetUnits;

	public static int saveOffsetFlags;

	public static int saveOffsetItems;

	/**
	 * Counts read from saveLayout's header. loadSave derives saveSize and the offsets from them.
	 */
	public static int roomCount;

	public static int itemBitCount;

	public static int messageBitCount;

	public static int objectBitCount;

	public static int unitBitCount;

	/**
	 * Byte stored in the save header. Bit 1 sends screen 4 on to screen 5 and is cleared on the
	 * title screen; bit 2 is set once a room starts.
	 */
	public static int saveFlags;

	public static int languageLine;

	/**
	 * Text from the settings resource when readSettings accepts it, otherwise null. Title-screen
	 * choices depend on whether it is set.
	 */
	public static String linkUrl;

	public static boolean invincible;

	/**
	 * Progress value last used to copy party ids. It starts at 0, loadRoomPosition sets it to -2,
	 * and action 12 sets it to -1.
	 */
	private static int lastPartyKey;

	/**
	 * Sprite ids of the three party slots, -1 for empty ones. rotateParty's new order is copied
	 * back into it.
	 */
	private static int[] partyIds = {
			-1, -1, -1
	};

	/**
	 * True when the level's party set equals partyIds regardless of order. updatePartyMembers
	 * refills health when it is false.
	 */
	private static boolean partyMatches;

	/**
	 * Party slot that runStateMachine loads next, 0..2.
	 */
	public static int partyStep;

	/**
	 * Health cap before the party is rebuilt. On the last step updatePartyMembers compares it with
	 * the new cap.
	 */
	public static int savedHealthCap;

	/**
	 * Shake offsets for the next world draw only; paintGame resets both to 0 after drawing the
	 * layer.
	 */
	public static int cameraX;

	public static int cameraY;

	/**
	 * Camera direction on a 256-step circle. updateCamera turns it toward the focus direction by
	 * 18 steps per tick.
	 */
	public static int cameraAngle;

	/**
	 * Actor the camera follows; -1 means a fixed point set by setCameraFocus.
	 */
	public static int focusActor;

	/**
	 * 1 shifted by the focus direction. moveTable[40 + focusMask] gives the target angle.
	 */
	public static int focusMask;

	/**
	 * True while positionCamera has not yet reached the focus actor. Dialog soft keys and the
	 * speaker stance wait for it to turn false.
	 */
	public static boolean cameraMoving;

	/**
	 * Current look-ahead offset in 1/256 pixels, added to the camera point when the layer is
	 * scrolled.
	 */
	private static int cameraOffX;

	private static int cameraOffY;

	/**
	 * Offset that updateCamera eases toward, a 12-pixel vector at the target angle.
	 */
	private static int cameraTargetX;

	private static int cameraTargetY;

	/**
	 * Camera point in 1/256 pixels, moved toward the focus actor by positionCamera.
	 */
	private static int cameraPosX;

	private static int cameraPosY;

	/**
	 * Resource read by readSettings. Its text must begin with one of the two header lines that
	 * follow.
	 */
	public static String settingsPath = "/gmg";

	public static String linkOnHeader = "t\r\n";

	public static String linkOffHeader = "f\r\n";

	public static String nullMarker = "Null";

	/**
	 * Queues a track for playRequestedTrack; -1 is rejected and returns false. Bit 1 of options
	 * sets BitStream.keepTrack, so a request for the track already loaded is then skipped; bit 2
	 * forgets the loaded track so the same id reloads anyway.
	 */
	public static boolean requestTrack(int trackId, int options) {
		if (trackId != -1) {
			requestedTrack = trackId;
			requestFlags |= 1;
			BitStream.keepTrack = (options & 2) != 0;
			if ((options & 4) != 0) {
				loadedTrack = -1;
			}
			return true;
		}
		return false;
	}

	/**
	 * Starts the queued track when allowed and returns whether it did, so callers can run it every
	 * frame at no cost.
	 */
	public static boolean playRequestedTrack() {
		// Runs only while a request is pending. With keepTrack set, asking again for the track
		// already loaded does nothing, so the running track is not restarted.
		if ((requestFlags & 1) != 0 && requestedTrack != -1 && (!BitStream.keepTrack || requestedTrack != loadedTrack)) {
			requestFlags &= ~1;
			loadedTrack = requestedTrack;
			BitStream.stopTrack();
			// The resource name is "/m" followed by the decimal track id, e.g. track 12 gives
			// "/m12".
			StringBuffer buffer = new StringBuffer(4).append("/m").append(loadedTrack);
			BitStream.playTrack(AppState.midlet, buffer.toString());
			return true;
		}
		return false;
	}

	/**
	 * Stops playback and forgets both the loaded and the requested track, so the next requestTrack
	 * always plays from the start.
	 */
	public static void stopMusic() {
		BitStream.stopTrack();
		BitStream.keepTrack = false;
		loadedTrack = -1;
		requestedTrack = -1;
		requestFlags &= ~1;
	}

	/**
	 * Loads the screen tables and makes the attribute block and layer slots; it must run before
	 * enterScreen, which indexes all of them.
	 */
	public static void allocateBuffers() {
		screenBytes = Renderer.loadBytes(302);
		screenInts = Renderer.loadInts(303);
		attributes = new int[47];
		layers = new ImageSet[3];
	}

	/**
	 * freeSprites runs before layers is dropped, since it walks that array.
	 */
	public static void releaseBuffers() {
		screenBytes = null;
		screenInts = null;
		attributes = null;
		freeSprites();
		layers = null;
	}

	/**
	 * Rebuilds the 47-slot attribute block for AppState.screen. Every screen owns an 18-byte row
	 * in screenBytes and two ints in screenInts; screen 3 reads bytes 54..71 and ints 6..7.
	 */
	public static void enterScreen() {
		transitionCount = 0;
		for (int i = 0; i < attributes.length; i++) {
			attributes[i] = 0;
		}
		int row = AppState.screen * 18;
		attributes[0] = screenBytes[row + 0];
		attributes[1] = screenBytes[row + 1];
		attributes[3] = screenBytes[row + 2];
		attributes[5] = screenBytes[row + 3];
		attributes[42] = screenBytes[row + 4];
		attributes[6] = screenBytes[row + 5];
		attributes[35] = screenBytes[row + 6];
		// Only this byte is read unsigned, so the frame countdown that update runs under flag
		// 0x80000 can start as high as 255.
		attributes[7] = screenBytes[row + 7] & 0xff;
		attributes[26] = screenBytes[row + 8];
		attributes[9] = screenBytes[row + 9];
		attributes[13] = screenBytes[row + 10];
		attributes[15] = screenBytes[row + 11];
		attributes[41] = screenBytes[row + 12];
		attributes[39] = screenBytes[row + 13];
		attributes[36] = screenBytes[row + 14];
		attributes[37] = screenBytes[row + 15];
		attributes[44] = screenBytes[row + 16];
		attributes[45] = screenBytes[row + 17];
		int offset = AppState.screen * 2;
		attributes[8] = screenInts[offset + 0];
		// attributes[2] is the screen's flag word, tested all through this class; the screen row
		// supplies its initial bits.
		attributes[2] = screenInts[offset + 1];
		attributes[4] = 0;
		// -1 marks that no animation handle is held; leaveScreen releases the handle only when this
		// slot is not -1.
		attributes[43] = -1;
		// Option 2 keeps the current track playing when the screen asks for the same track.
		requestTrack(attributes[26], 2);
		// initSprites reads the flag word and slots filled above, so it has to come last.
		initSprites();
	}

	/**
	 * Undoes enterScreen and initSprites. It points Renderer back at this screen's text before
	 * freeing it, drops the item list and loaded layers, clears the title map on screen 6, and
	 * releases the handle in slot 43 while refreshing actor 3.
	 */
	public static void leaveScreen() {
		Renderer.setText(charTable, charIndex);
		itemList = null;
		freeSprites();
		freeScreenText();
		if (AppState.screen == 6) {
			Renderer.clearScene();
		}
		if (attributes[43] != -1) {
			Renderer.release(attributes[43], 3);
			actors[3].refresh(true);
		}
	}

	/**
	 * Starts at 1 because layer 0 is spriteSets[1], which freeSpriteSets owns and frees.
	 */
	public static void freeSprites() {
		if (layers != null) {
			for (int i = 1; i < layers.length; i++) {
				BitStream.freeImages(layers[i]);
				layers[i] = null;
			}
		}
	}

	/**
	 * Loads the images, text and item list for the screen set up by enterScreen. It must run after
	 * enterScreen has filled attributes, and returns at once when attributes is null.
	 */
	public static void initSprites() {
		if (attributes == null) {
			return;
		}
		// 0x201000 tests 0x200000 and 0x1000 at once; either needs the tile strip. With 0x200000,
		// slots 34, 33 and 38 place 12-pixel soft-key icons 1 pixel in from the bottom corners.
		if ((attributes[2] & 0x201000) != 0) {
			layers[0] = spriteSets[1];
			if ((attributes[2] & 0x200000) != 0) {
				attributes[34] = Renderer.left + 1;
				attributes[33] = Renderer.left + Renderer.width - 1 - 12;
				attributes[38] = Renderer.top + Renderer.height;
			}
			if ((attributes[2] & 0x1000) != 0) {
				// Slots 31 and 32 are top and bottom margins; layoutMenu subtracts both from the
				// view height before fitting rows.
				attributes[31] = 28;
				attributes[32] = 12;
			} else if ((attributes[2] & 0x2000) != 0) {
				attributes[32] = 12;
			}
		}
		if ((attributes[2] & 8) != 0 && attributes[6] != -1) {
			if ((attributes[2] & 0x2000000) != 0) {
				// The low byte of slot 6 becomes the single character of the file name. For code
				// 118, the language index is added, so each language has its own picture.
				int code = attributes[6] & 0xff;
				if (code == 118) {
					code = 118 + Renderer.language;
				}
				String path = new StringBuffer().append("/").append((char) code).append(".png").toString();
				layers[1] = (ImageSet) BitStream.loadResource(AppState.midlet, path, 2);
			} else {
				layers[1] = BitStream.loadImages(attributes[6] & 0xff, 0);
			}
			// The picture height becomes the top margin. With 0x80, slot 10 starts at minus that
			// height, and paint raises it every frame up to 39936.
			attributes[31] = layers[1].images[0].getHeight();
			if ((attributes[2] & 0x80) != 0) {
				attributes[10] = -attributes[31];
			}
		}
		loadScreenText();
		int item = attributes[39];
		if (item != -1) {
			// Item-list records in screenBytes start at 558 and are 15 bytes long: a count n, then
			// n low bytes, then n high bytes.
			int base = 558 + resolveSceneTarget(item & 0xff) * 15;
			byte count = screenBytes[base + 0];
			// Example: count 2 at base, low bytes at base+1 and base+2, high bytes at base+3 and
			// base+4.
			itemList = new short[count];
			attributes[14] = itemList.length;
			for (int i = 0; i < itemList.length; i++) {
				itemList[i] = (short) (screenBytes[base + 1 + i + count] << 8 | screenBytes[base + 1 + i]);
			}
		} else if ((attributes[2] & 0x20000c00) != 0) {
			// Screens with 0x400, 0x800 or 0x20000000 but no item list still need
			// resolveSceneTarget's per-screen setup.
			resolveSceneTarget(-1);
		}
		if ((attributes[2] & 0x4000) != 0) {
			menuList(0, null);
		} else if ((attributes[2] & 0x8000) != 0) {
			scrollText(0, null);
		}
		// Bit 1 turns the screen on for update, paint and handleInput, and 0x40 makes paint draw
		// the whole screen on the first frame.
		attributes[2] |= 0x61;
		Renderer.resetKeys();
		// paint sets AppState flag 0x40 after drawing, and update waits for it before leaving, so
		// each screen shows at least one frame.
		AppState.flags &= ~0x40;
	}

	/**
	 * Runs one frame of the current screen and returns true when it is left. That happens either
	 * through handleInput's quit path, or when flag 2 (go to slot 0) or 4 (go to slot 1) is set
	 * after a frame was drawn.
	 */
	public static boolean update() {
		if (attributes == null) {
			return false;
		}
		// Option 6 also sets the reload bit, so the track restarts even if it is the same track.
		if ((AppState.flags & 0x40000) != 0 && requestTrack(attributes[26], 6)) {
			AppState.flags &= ~0x40000;
		}
		Renderer.setText(charTable, charIndex);
		if ((attributes[2] & 1) == 0) {
			return false;
		}
		if (handleInput()) {
			leaveScreen();
			AppState.flags |= 0x10a;
			return true;
		}
		if ((attributes[2] & 0x100000) != 0) {
			playTransition();
		}
		if ((attributes[2] & 0x80000) != 0) {
			// At 0, flag 0x10 sets bit 2, so timed screens move on to slot 0's target by
			// themselves.
			attributes[7]--;
			if (attributes[7] <= 0) {
				attributes[7] = 0;
				if ((attributes[2] & 0x10) != 0) {
					attributes[2] |= 2;
				}
			}
		}
		if ((AppState.flags & 0x40) != 0 && (attributes[2] & 6) != 0) {
			AppState.flags |= 0xa;
			attributes[2] &= ~1;
			if ((attributes[2] & 2) != 0) {
				AppState.nextScreen = attributes[0];
			} else {
				AppState.nextScreen = attributes[1];
			}
			leaveScreen();
			// A next screen of -1 adds 0x100, the same bit handleInput's quit path sets through
			// 0x10a.
			if (AppState.nextScreen == -1) {
				AppState.flags |= 0x100;
			}
			return true;
		}
		return false;
	}

	public static void paint(Graphics g) {
		if (attributes == null || (attributes[2] & 1) == 0) {
			return;
		}
		// 4 - transitionCount runs 0, 1, 2, 3 as the count drops from 4, measured against a
		// maximum of 3.
		if (transitionCount != 0) {
			g.setColor(0);
			g.fillRect(0, 0, Renderer.screenWidth, Renderer.screenHeight);
			paintLoading(g, 4 - transitionCount, 0, 3, true, 13);
			return;
		}
		Renderer.setText(charTable, charIndex);
		// This bit is what update waits for before it acts on a leave request.
		AppState.flags |= 0x40;
		if ((AppState.flags & 0x400000) != 0) {
			attributes[2] |= 0x60;
		}
		if ((attributes[2] & 0x40) != 0) {
			// Slot 12 shifts the whole screen vertically, for example -20 on screen 24.
			g.setColor(attributes[8]);
			g.fillRect(Renderer.left, Renderer.top + attributes[12], Renderer.width, Renderer.height);
			if ((attributes[2] & 0x1000000) != 0 && (attributes[2] & 0x800000) == 0) {
				g.setColor(16777215);
				g.fillRect(Renderer.left + 2, Renderer.top + 2 + attributes[12], Renderer.width - 4, Renderer.height - 4);
			}
			if ((attributes[2] & 0x200) == 0) {
				attributes[2] &= ~0x20;
			}
		}
		if ((attributes[2] & 0x40) == 0) {
			return;
		}
		if ((attributes[2] & 0x400) != 0) {
			paintScreenExtras(g);
		}
		if ((attributes[2] & 8) != 0 && attributes[6] != -1) {
			if ((attributes[2] & 0x80) != 0) {
				// Slot 11 is a speed that drops by 16 each frame and wraps back to 256 below 1.
				// Slot 10 adds it up to 39936, and the scaled draw uses 39936 - slot10 in whole
				// pixels (>> 8).
				attributes[11] -= 16;
				if (attributes[11] < 1) {
					attributes[11] = 256;
				}
				attributes[10] += attributes[11];
				if (attributes[10] > 39936) {
					attributes[10] = 39936;
				}
				int width = layers[1].images[0].getWidth();
				int drawY = Renderer.top;
				if ((attributes[6] & 0xff) == 118) {
					drawY += 16;
				}
				Renderer.drawScaled(g, Renderer.left + (Renderer.width - width >> 1), drawY, layers[1], 2, 39936 - attributes[10] >> 8, attributes[11] >> 2, 8);
			} else {
				Renderer.drawImage(g, layers[1], (byte) attributes[35]);
			}
		}
		if (attributes[5] != -1) {
			int textWidth = Renderer.textWidth(attributes[4], attributes[5]);
			if (attributes[42] == 15) {
				Renderer.drawText(g, attributes[5], Renderer.width >> 1, Renderer.height >> 1, 15, 0, 0, attributes[4]);
			} else if (attributes[42] == 11) {
				int centerX = Renderer.width >> 1;
				Renderer.drawText(g, attributes[5], centerX, 8, 11, 0x1000000 | Renderer.width, 0, attributes[4]);
			} else {
				// The title is centered in an 88-pixel field starting 107 pixels left of the right
				// edge. A 40-pixel title gets x = width - 107 + 24.
				int textX = Renderer.width - 107;
				if (88 > textWidth) {
					textX += 88 - textWidth >> 1;
				}
				Renderer.drawText(g, attributes[5], textX, 8, 0, 0, 0, attributes[4]);
			}
		}
		if ((attributes[2] & 0x4000) != 0) {
			menuList(2, g);
		} else if ((attributes[2] & 0x8000) != 0) {
			scrollText(2, g);
		}
		if ((attributes[2] & 0x800) != 0) {
			paintScreenExtras(g);
		}
		// Both 0x200000 and 0x400000 are needed. Slot 3 bit 1 draws the right icon (tile x 24),
		// and bits 4/8, 2 or 0x10 choose the left one.
		if ((attributes[2] & 0x600000) == 0x600000) {
			if ((attributes[3] & 1) != 0) {
				g.drawRegion(layers[0].images[0], 24, 0, 12, 12, 0, attributes[33], attributes[38] - 12, Graphics.TOP | Graphics.LEFT);
			}
			if ((attributes[3] & 0xc) != 0) {
				g.drawRegion(layers[0].images[0], 72, 0, 12, 12, 0, attributes[34], attributes[38] - 12, Graphics.TOP | Graphics.LEFT);
			} else if ((attributes[3] & 2) != 0) {
				g.drawRegion(layers[0].images[0], 36, 0, 12, 12, 0, attributes[34], attributes[38] - 12, Graphics.TOP | Graphics.LEFT);
			} else if ((attributes[3] & 0x10) != 0) {
				g.drawRegion(layers[0].images[0], 60, 0, 12, 12, 0, attributes[34], attributes[38] - 12, Graphics.TOP | Graphics.LEFT);
			}
		}
		// Without 0x100, the redraw request ends here, so later frames draw nothing until a key or
		// a flag asks again.
		if ((attributes[2] & 0x100) == 0) {
			attributes[2] &= ~0x40;
		}
		// Screens with 0x20000 move on to slot 0's target right after their first drawn frame.
		if ((attributes[2] & 0x20000) != 0) {
			attributes[2] |= 2;
		}
	}

	/**
	 * Consumes one key event. It returns true only when a screen handler (flag 0x40000) takes the
	 * key and sets nextScreen to -1. Otherwise it leaves flag 2 or 4 for update to act on, and
	 * always asks for a redraw.
	 */
	public static boolean handleInput() {
		if (!Renderer.keyEvent) {
			return false;
		}
		Renderer.keyEvent = false;
		if (attributes == null || (attributes[2] & 1) == 0) {
			return false;
		}
		if ((attributes[2] & 0x40000) != 0 && onKeyEvent(Renderer.keyCode, false, false)) {
			return AppState.nextScreen == -1;
		}
		boolean handled = false;
		if ((attributes[2] & 0x4000) != 0) {
			handled = menuList(3, null);
		} else if ((attributes[2] & 0x8000) != 0) {
			handled = scrollText(3, null);
		}
		if (!handled) {
			// The left soft key (-6) uses slot 3: bits 2/4 take the back exit, and bits 8/0x10 the
			// forward one through the selected row's target.
			if (Renderer.keyCode == -6) {
				if ((attributes[3] & 6) != 0) {
					attributes[2] |= 4;
				} else if ((attributes[3] & 0x18) != 0) {
					if (itemList != null) {
						// The selected row's high byte replaces slot 0, so confirming a row opens
						// that row's screen.
						attributes[0] = itemList[attributes[20]] >> 8;
					}
					attributes[2] |= 2;
				}
			} else if (Renderer.keyCode != -7 && Renderer.keyCode != Canvas.FIRE) {
				if (Renderer.keyState == 2) {
					if ((attributes[2] & 0x4000) != 0) {
						attributes[20]--;
						if (attributes[20] <= 0) {
							attributes[20] = 0;
						}
					}
				} else if (Renderer.keyState == 4 && (attributes[2] & 0x4000) != 0) {
					attributes[20]++;
					if (attributes[20] >= attributes[14]) {
						attributes[20] = attributes[14] - 1;
					}
				}
			} else if ((attributes[3] & 1) != 0) {
				if (itemList != null) {
					attributes[0] = itemList[attributes[20]] >> 8;
				}
				attributes[2] |= 2;
			}
		}
		attributes[2] |= 0x60;
		return false;
	}

	/**
	 * Draws a box 12 pixels high from 12-pixel tiles: a left cap, middle tiles, and the cap
	 * mirrored (transform 2). Width 50 rounds up to 5 tiles, so 3 middles. x -1 centers the
	 * 60-pixel box, and a selected box shifts right by 4 unless slot 15 is 1.
	 */
	public static void paintRowBox(Graphics g, int x, int y, int width, int height, boolean selected) {
		if (x == -1) {
			x = Renderer.left + (Renderer.width - (width + 12 - 1) / 12 * 12 >> 1);
		}
		int curX = x;
		if (selected && attributes[15] != 1) {
			curX += 4;
		}
		int middle = (width + 12 - 1) / 12 - 2;
		g.drawRegion(layers[0].images[0], 0, 0, 12, 12, 0, curX, y, Graphics.TOP | Graphics.LEFT);
		curX += 12;
		for (int i = 0; i < middle; i++) {
			g.drawRegion(layers[0].images[0], 12, 0, 12, 12, 0, curX, y, Graphics.TOP | Graphics.LEFT);
			curX += 12;
		}
		g.drawRegion(layers[0].images[0], 0, 0, 12, 12, 2, curX, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Runs per-screen setup for AppState.screen and returns the item-list record to load. Screens
	 * with a fixed or computed list replace target; all other screens pass it through.
	 */
	public static int resolveSceneTarget(int target) {
		switch (AppState.screen) {
		case 4:
			// Save flag 1 sends this screen on to screen 5, otherwise to screen 20.
			if ((saveFlags & 1) != 0) {
				attributes[0] = 5;
				break;
			}
			attributes[0] = 20;
			break;
		case 6:
			// The title screen picks one of four item lists (1..4) from two facts: whether
			// settings text was read (linkUrl) and save flag 2.
			if ((saveFlags & 1) != 0) {
				saveFlags &= ~1;
			}
			if (linkUrl != null) {
				if ((saveFlags & 2) != 0) {
					target = 4;
				} else {
					target = 3;
				}
			} else if ((saveFlags & 2) != 0) {
				target = 2;
			} else {
				target = 1;
			}
			// Start values for the title load sequence: slot 40 points at the first entry of the
			// key sequence, 0x100000 makes update call playTransition, and four steps are counted.
			attributes[11] = 2048;
			attributes[40] = 63;
			attributes[2] |= 0x100000;
			transitionCount = 4;
			attributes[12] = 0;
			break;
		case 8:
			target = 11;
			updateOptionLines(5, 1, 0);
			break;
		case 9:
			Renderer.setLine(0, 0, Renderer.readInt(saveBuffer, 9), null, 0, 0);
			break;
		case 22:
			if ((AppState.flags & 0x4000) != 0) {
				attributes[1] = 6;
				AppState.flags &= ~0x4000;
			}
			// falls through
		case 10: {
			String name = AppState.midlet.getAppProperty("MIDlet-Name");
			Renderer.setLine(0, 0, 0, name.toCharArray(), 0, name.length());
			String version = AppState.midlet.getAppProperty("MIDlet-Version");
			Renderer.setLine(0, 0, 0, version.toCharArray(), 0, version.length());
			String vendor = AppState.midlet.getAppProperty("MIDlet-Vendor");
			Renderer.setLine(0, 0, 0, vendor.toCharArray(), 0, vendor.length());
			// attributes[18] is the first text line shown by the scrolling credits in
			// paintScreenExtras.
			attributes[18] = 0;
			break;
		}
		case 17:
			saveSlot = 0;
			// Bit 1 of slot byte 0 marks a stored game. Without it a fresh state is written, and
			// save flag 2 is cleared; otherwise the slot is read into saveState.
			if ((readSaveBits(saveSlot, 0, 8) & 1) == 0) {
				saveFlags &= ~2;
				initSaveState();
				writeSaveState();
				break;
			}
			loadSaveSlot();
			break;
		case 19:
			updateSwitchLine(0);
			break;
		case 20:
			target = 23;
			break;
		case 24:
			target = 14;
			attributes[2] |= 0x10000000;
			attributes[12] = -20;
			break;
		case 27:
			target = 18;
			updateOptionLines(1, 0, 0);
			attributes[2] |= 0x10000000;
			break;
		default:
			// Screens above 23 use the boxed layout that layoutMenu sizes with setMenuBox.
			if (AppState.screen > 23) {
				attributes[2] |= 0x10000000;
			}
			break;
		}
		return target;
	}

	/**
	 * Screen-specific key handling. handleInput passes the real key with confirm and back false;
	 * menuList passes key 0 with -7/FIRE as confirm and -6 as back. It returns true when the key
	 * is fully handled.
	 */
	public static boolean onKeyEvent(int key, boolean confirm, boolean back) {
		if (transitionCount != 0) {
			return false;
		}
		switch (AppState.screen) {
		case 5:
			if (confirm) {
				// The selected row becomes the language index, and languageLine follows it before
				// all texts reload.
				Renderer.language = attributes[20];
				languageLine = 5 + Renderer.language;
				AppState.unloadTexts();
				AppState.loadTexts();
			}
			break;
		case 6:
			if (key == 0) {
				// screenInts[63..] holds a key-state sequence and screenInts[62] its length. A
				// wrong key restarts at 63; matching the whole sequence opens screen 19.
				if (Renderer.keyState != screenInts[attributes[40]]) {
					attributes[40] = 63;
				}
				if (Renderer.keyState == screenInts[attributes[40]]) {
					attributes[40]++;
					if (attributes[40] > 62 + screenInts[62]) {
						attributes[0] = 19;
						attributes[2] |= 2;
						return true;
					}
				}
			}
			// Only a -7 or FIRE key passed from handleInput, with settings text present and row 1
			// selected, leaves with nextScreen -1 and AppState flag 0x1000000.
			if (key != -7 && key != Canvas.FIRE || linkUrl == null || attributes[20] != 1) {
				break;
			}
			AppState.nextScreen = -1;
			AppState.flags |= 0x1000000;
			return true;
		case 8:
		case 27: {
			int optionsOnly;
			int base;
			int lines;
			if (AppState.screen == 8) {
				optionsOnly = 0;
				base = 1;
				lines = 5;
			} else {
				optionsOnly = 1;
				base = 0;
				lines = 1;
			}
			// Back on screen 27 restores the unmodified text, then both screens store the header
			// with the current flags and language.
			if (back) {
				if (optionsOnly != 0) {
					updateOptionLines(lines, base, 3);
				}
				commitSave();
				break;
			}
			// keyState bits 8 or 0x10, with neither 2 nor 4, change the selected option. Bit 8
			// steps the language backwards.
			if ((Renderer.keyState & 0x18) != 0 && (Renderer.keyState & 6) == 0) {
				attributes[2] |= 0x40;
				int choice = itemList[attributes[20]] & 0xff;
				int line = base + 2;
				if (choice == line++) {
					// When toggleSound returns false on screen 8, the screen's track is requested
					// again with reload. The line is then rewritten from the saved text and the
					// widths measured again.
					boolean playing = BitStream.toggleSound();
					if (optionsOnly == 0 && !playing) {
						requestTrack(attributes[26], 6);
					}
					updateOptionLines(lines, base, 2);
					menuList(4, null);
				}
				if (optionsOnly == 0 && choice == line++) {
					if ((Renderer.keyState & 8) != 0) {
						// languageLine cycles through 5..9 in both directions, and the language
						// index is languageLine - 5.
						languageLine--;
						if (languageLine < 5) {
							languageLine = 9;
						}
					} else {
						languageLine++;
						if (languageLine > 9) {
							languageLine = 5;
						}
					}
					// The screen text is freed and reloaded in the new language, so the option
					// lines are rebuilt from the fresh text.
					freeScreenText();
					Renderer.language = languageLine - 5;
					AppState.unloadTexts();
					AppState.loadTexts();
					loadScreenText();
					updateOptionLines(lines, base, 0);
					menuList(4, null);
					AppState.flags |= 0x100000;
				}
				return true;
			}
			break;
		}
		case 11:
		case 20:
		case 28:
			if (confirm) {
				if (AppState.screen == 20) {
					// Screen 20: confirm turns sound off and back turns it on. Screen 28's confirm
					// ends the game with scene 8 and flagsWord 0x8000.
					BitStream.setSound(false);
					AppState.confirm(true);
					break;
				}
				if (AppState.screen == 28) {
					scene = 8;
					flagsWord |= 0x8000;
				}
				break;
			}
			if (back && AppState.screen == 20) {
				BitStream.setSound(true);
			}
			break;
		case 16:
			if (key != -7 && key != Canvas.FIRE) {
				break;
			}
			// Clears the stored-game bit that screen 17 checks, then writes the state back.
			saveState[0] &= ~1;
			writeSaveState();
			break;
		case 19:
			if (back) {
				// The high byte of the first row holds the choice: 1 turns invincibility on,
				// anything else off.
				setInvincible((itemList[0] & 0xff00) >> 8 == 1);
				break;
			}
			if ((Renderer.keyState & 0x18) != 0 && (Renderer.keyState & 6) == 0) {
				attributes[2] |= 0x40;
				int index = attributes[20];
				itemList[index] = (short) ((((Renderer.keyState & 8) != 0 ? 0 : 1) << 8) + (itemList[index] & 0xff));
				updateSwitchLine(2);
			}
			break;
		case 29:
			if (confirm) {
				scene = 8;
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Spreads title-screen loading over frames. At count 3 it loads the language overlay and actor
	 * 3's animation; at count 2 it loads the map and scrolls its layers. Counts 4 and 1 only count
	 * down.
	 */
	public static void playTransition() {
		if (AppState.screen == 6 && transitionCount != 0) {
			if (transitionCount == 3) {
				layers[2] = (ImageSet) BitStream.loadResource(AppState.midlet,
						new StringBuffer().append("/").append((char) (104 + Renderer.language)).append(".png").toString(), 2);
				attributes[43] = Renderer.loadAnimation(71, -1, 3);
				actors[3].imageData = (byte[]) Renderer.resources[attributes[43]];
				actors[3].resetFields();
				actors[3].setAnimation(0);
			} else if (transitionCount == 2) {
				Renderer.loadMap(287, 0, 0, 0, null);
				if (Renderer.layerCount > 1) {
					Renderer.scrollLayer(Renderer.backLayer, 0, Renderer.mapInfo[30 * Renderer.backLayer + 5] - Renderer.height + Renderer.mapInfo[30 * Renderer.mainLayer + 5], true, true);
				}
				Renderer.scrollLayer(Renderer.mainLayer, Renderer.mapInfo[30 * Renderer.mainLayer + 4] >> 1, Renderer.mapInfo[30 * Renderer.mainLayer + 5] >> 1, false, false);
			}
			transitionCount--;
		}
	}

	public static void paintScreenExtras(Graphics g) {
		int textRow = Renderer.lineHeight(attributes[4]);
		switch (AppState.screen) {
		case 6:
			if (Renderer.layerCount > 1) {
				Renderer.drawLayer(Renderer.backLayer, g, 0, 0, false);
			}
			Renderer.drawLayer(Renderer.mainLayer, g, 0, 0, false);
			// Actor 3 is drawn 52 pixels above the bottom and advanced one step per painted frame.
			actors[3].render(g, Renderer.width >> 1, Renderer.height - 52);
			actors[3].update();
			Renderer.drawImage(g, layers[2], (byte) 11);
			break;
		case 9: {
			int y = attributes[19];
			paintRowBox(g, -1, Renderer.top + y, 50, 12, true);
			break;
		}
		case 10:
		case 22: {
			// One credits page runs from slot 18 up to the first line starting with '$'. Every 32
			// frames, slot 18 jumps past that marker; once it runs past the last line, the screen
			// takes its exit from slot 3.
			int start = attributes[18];
			if (start < 0) {
				start = 0;
			} else if (start >= Renderer.lines.length) {
				start = Renderer.lines.length - 1;
				if ((attributes[3] & 6) != 0) {
					attributes[2] |= 4;
				} else if ((attributes[3] & 0x18) != 0) {
					attributes[2] |= 2;
				}
			}
			int first = start;
			int len = 0;
			while (start < Renderer.lines.length && Renderer.chars[Renderer.lines[start] & 0xffff] != '$') {
				start++;
				len++;
			}
			if (Renderer.frame != 0 && Renderer.frame % 32 == 0) {
				attributes[18] = start + 1;
			}
			// The first call, with null graphics, only counts the page's wrapped lines so the
			// block can be centered vertically.
			int lines = Renderer.drawText(null, first, 0, 0, 11, len << 24 | Renderer.width, 0, 0);
			Renderer.drawText(g, first, Renderer.width >> 1, Renderer.height - textRow * lines >> 1, 11, len << 24 | Renderer.width, 0, 0);
			break;
		}
		default:
			break;
		}
	}

	public static void loadScreenText() {
		// Slot 9 is the screen's text resource, offset from 441; -1 means the screen has no text.
		if (attributes[9] == -1) {
			return;
		}
		Renderer.loadText((attributes[9] & 0xff) + 441);
		charTable = Renderer.chars;
		charIndex = Renderer.lines;
		if ((attributes[2] & 0x80000000) != 0) {
			charBuffer = new char[Renderer.chars.length];
		}
	}

	public static void freeScreenText() {
		Renderer.freeText();
		charTable = null;
		charIndex = null;
		charBuffer = null;
	}

	/**
	 * Resizes the view and recenters the soft-key positions. For a 176-pixel screen and a saved
	 * width of 120: x = 28, left icon at 29, right icon at 28 + 120 - 13 = 135.
	 */
	public static void setMenuBox(int width, int height, boolean flag) {
		Renderer.setViewSize(width, height, flag);
		int x = Renderer.screenWidth - savedViewWidth >> 1;
		attributes[34] = x + 1;
		attributes[33] = x + savedViewWidth - 1 - 12;
		attributes[38] = (Renderer.screenHeight - savedViewHeight >> 1) + savedViewHeight;
	}

	/**
	 * true copies Renderer.chars into charBuffer and false copies it back. charBuffer must exist
	 * (flag 0x80000000) and be as long as Renderer.chars.
	 */
	public static void swapCharBuffer(boolean save) {
		char[] target;
		char[] source;
		if (save) {
			target = charBuffer;
			source = Renderer.chars;
		} else {
			target = Renderer.chars;
			source = charBuffer;
		}
		for (int i = 0; i < Renderer.chars.length; i++) {
			target[i] = source[i];
		}
	}

	/**
	 * Mode 0 saves the text before rewriting. Other modes restore the saved text first, and mode 3
	 * stops there. Mask bit 1 writes the sound line at base+2 from text line base (sound off) or
	 * base+1 (on); bit 4 writes the language name on the next line.
	 */
	public static void updateOptionLines(int lines, int base, int mode) {
		if (mode == 0) {
			swapCharBuffer(true);
			if (mode == 1) {
				return;
			}
		} else {
			swapCharBuffer(false);
			if (mode == 3) {
				return;
			}
		}
		int line = base + 2;
		if ((lines & 1) != 0) {
			int idx = !BitStream.isSoundOn() ? base : base + 1;
			Renderer.setLine(line++, 0, 0, Renderer.chars, Renderer.lines[idx] & 0xffff, Renderer.lines[idx] >> 16);
		}
		if ((lines & 4) != 0) {
			Renderer.setLine(line++, 0, 0, Renderer.chars, Renderer.lines[languageLine] & 0xffff, Renderer.lines[languageLine] >> 16);
		}
	}

	public static void updateSwitchLine(int mode) {
		if (mode == 0) {
			swapCharBuffer(true);
		} else {
			swapCharBuffer(false);
		}
		int row = 0;
		int idx;
		if (itemList != null) {
			idx = (itemList[row] & 0xff00) >> 8 == 0 ? 1 : 2;
		} else {
			idx = 1;
		}
		Renderer.setLine(row, 0, 0, Renderer.chars, Renderer.lines[idx] & 0xffff, Renderer.lines[idx] >> 16);
	}

	/**
	 * Op 0 lays out a scrolling text, op 2 draws it with more-above and more-below arrows, and op
	 * 3 moves it one line. It always returns false, so handleInput still runs its own key
	 * handling.
	 */
	public static boolean scrollText(int op, Graphics g) {
		if (op == 0) {
			attributes[16] = 0;
			// Slot 17 is the wrap width: view width minus 12 minus padding on both sides. Slot 14
			// first gets the total line count, then only the lines that can scroll. Example: 20
			// lines with 8 visible lets slot 16 range over 0..12.
			attributes[17] = Renderer.width - 12 - attributes[36] * 2;
			int width = 0xff000000 | attributes[17];
			attributes[14] = Renderer.drawText(null, attributes[13], 0, 0, 11, width, 0, attributes[4]);
			int visible = layoutMenu(0);
			attributes[14] -= visible;
			// The visible line count goes into bits 16..23 of the width word passed to drawText.
			attributes[11] = 0xff000000 | (visible & 0xff) << 16 | attributes[17];
		} else if (op == 2) {
			Renderer.drawText(g, attributes[13], (Renderer.width >> 1) - 1, attributes[19], 11, attributes[11], attributes[16], attributes[4]);
			if (attributes[16] > 0) {
				Renderer.drawChar(g, '\u00b2', Renderer.width - attributes[44] - Renderer.drawChar(null, '\u00b2', 0, 0, attributes[4], -1), attributes[31] + attributes[45], attributes[4],
						-1);
			}
			if (attributes[16] < attributes[14]) {
				Renderer.drawChar(g, '\u00b0', Renderer.width - attributes[44] - Renderer.drawChar(null, '\u00b0', 0, 0, attributes[4], -1),
						Renderer.height - attributes[32] - attributes[45] - 6 - 1, attributes[4], -1);
			}
		} else if (op == 3) {
			if (Renderer.keyState == 2) {
				if (attributes[16] > 0) {
					attributes[16]--;
				}
			} else if (Renderer.keyState == 4 && attributes[16] < attributes[14]) {
				attributes[16]++;
			}
		}
		return false;
	}

	/**
	 * Op 0 resets the selection and lays out rows, op 4 only measures again after text changes, op
	 * 2 paints the rows, and op 3 hands the key to onKeyEvent.
	 */
	public static boolean menuList(int op, Graphics g) {
		int rowH = 2 * attributes[37] + Renderer.lineHeight(attributes[4]);
		if (op != 0 && op != 4) {
			if (op == 2) {
				int selectedY = 0;
				// The first shown row keeps the selection on the last visible line. With 4 visible
				// rows and selection 6, rows 3..6 are shown.
				int first = attributes[20] < attributes[15] ? 0 : attributes[20] - attributes[15] + 1;
				int w = attributes[17] + attributes[46];
				if ((attributes[2] & 0x10000000) != 0) {
					w += 4;
				}
				int x;
				int h;
				// Without 0x800000, rows are plain text lines. With it, each row is a tiled
				// 12-pixel box whose width is rounded up to whole tiles.
				if ((attributes[2] & 0x800000) == 0) {
					x = Renderer.width - w >> 1;
					h = rowH;
				} else {
					w = (w + 12 - 1) / 12 * 12;
					x = Renderer.width - w >> 1;
					h = 12;
					int y = attributes[19];
					int k = first;
					int n = 0;
					while (n < attributes[15] && k < itemList.length) {
						if (k == attributes[20]) {
							selectedY = y;
						} else {
							// The selected box is skipped here and drawn after the loop, so it
							// sits on top of its neighbours.
							paintRowBox(g, Renderer.left + x, Renderer.top + y, w, h, k == attributes[20]);
						}
						k++;
						n++;
						y += h + attributes[21];
					}
					paintRowBox(g, Renderer.left + x, Renderer.top + selectedY, w, h, true);
				}
				int y = attributes[19];
				int k = first;
				int n = 0;
				while (n < attributes[15] && k < itemList.length) {
					if (k == attributes[20]) {
						selectedY = y;
					} else {
						Renderer.drawText(g, itemList[k] & 0xff, (Renderer.width >> 1) - 1, y + attributes[37], 11, 0, 0, attributes[4]);
					}
					k++;
					n++;
					y += h + attributes[21];
				}
				int shift;
				if ((attributes[2] & 0x800000) != 0 && attributes[14] > 1) {
					shift = 4;
				} else {
					shift = 0;
				}
				// 0x4000000 draws one marker at the left. 0x8000000 draws two markers that shift
				// by 2 pixels every other pair of frames. Without either, a bar in slot 8's colour
				// marks the row when there is more than one.
				if ((attributes[2] & 0xc000000) != 0) {
					if ((attributes[2] & 0x4000000) != 0) {
						Renderer.drawChar(g, '\u00b1', x + shift + 1, selectedY + attributes[37], 0, -1);
					} else {
						int inset = attributes[46] >> 1;
						if ((attributes[2] & 0x10000000) != 0) {
							inset += 2;
						}
						Renderer.drawChar(g, '\u00b3', x + shift + inset - 5 + (Renderer.frame & 2), selectedY + attributes[37], 0, -1);
						Renderer.drawChar(g, '\u00b1', x + shift + w - inset - (Renderer.frame & 2), selectedY + attributes[37], 0, -1);
					}
				} else if (attributes[14] > 1) {
					g.setColor(attributes[8]);
					g.fillRect(Renderer.left + 2, Renderer.top + selectedY, Renderer.width - 4, h);
				}
				Renderer.drawText(g, itemList[attributes[20]] & 0xff, shift + (Renderer.width >> 1) - 1, selectedY + attributes[37], 11, 0, 0, attributes[4]);
				// The scroll arrows hide on one frame in 20 and appear only when not all rows fit.
				if (attributes[15] != itemList.length && Renderer.frame % 20 != 0) {
					if (first > 0) {
						Renderer.drawChar(g, '\u00b2', 0, attributes[19] - 7, 0, Renderer.width);
					}
					if (attributes[20] < itemList.length - 1) {
						Renderer.drawChar(g, '\u00b0', 0, y + attributes[45] - attributes[21], 0, Renderer.width);
					}
				}
			} else if (op == 3) {
				return onKeyEvent(0, Renderer.keyCode == -7 || Renderer.keyCode == Canvas.FIRE, Renderer.keyCode == -6);
			}
		} else {
			if (op == 0) {
				attributes[21] = (attributes[2] & 0x800000) != 0 ? 1 : 0;
				attributes[20] = 0;
				attributes[14] = itemList.length;
			}
			// Slot 17 becomes the widest row text plus padding on both sides, and slot 46 keeps 14
			// pixels for markers. Unboxed menus are capped at the view width minus padding.
			attributes[17] = 0;
			for (int i = 0; i < itemList.length; i++) {
				int textW = Renderer.textWidth(attributes[4], itemList[i] & 0xff);
				if (textW > attributes[17]) {
					attributes[17] = textW;
				}
			}
			attributes[17] += 2 * attributes[36];
			if ((attributes[2] & 0xc000000) != 0) {
				attributes[46] = 14;
			}
			if ((attributes[2] & 0x800000) == 0) {
				int maxW = Renderer.width - 2 * attributes[36];
				if (maxW < attributes[17]) {
					attributes[17] = maxW;
				}
			}
			layoutMenu(attributes[37]);
		}
		return false;
	}

	/**
	 * Sets slot 19, the y of the first row, and returns the visible row count. Example: view
	 * height 200, margins 28 and 12, give 160 free; 15 rows of 12 plus 1 spacing need 194. So pad
	 * 12 leaves (160 - 12) / 13 = 11 rows, and y = 6 + 28 + 3 + padding.
	 */
	public static int layoutMenu(int padding) {
		int rowHeight = 2 * padding + Renderer.lineHeight(attributes[4]);
		attributes[19] = 0;
		if (attributes[15] == 0) {
			// A visible row count of 0 means all rows.
			attributes[15] = attributes[14];
		}
		if ((attributes[2] & 0x10000000) != 0) {
			menuBoxWidth = attributes[17];
			// The box width is kept even, with room for markers and a 2-pixel border on each side,
			// so it centers evenly.
			if ((menuBoxWidth & 1) != 0) {
				menuBoxWidth++;
			}
			menuBoxWidth = menuBoxWidth + attributes[46] + 4 >> 1 << 1;
			menuBoxHeight = attributes[15] * rowHeight + 4;
			setMenuBox(menuBoxWidth, menuBoxHeight, false);
		}
		int rows = attributes[15];
		int stepH = (attributes[2] & 0x800000) != 0 ? 12 : rowHeight;
		int total = attributes[14] * (stepH + attributes[21]) - attributes[21];
		int avail = Renderer.height - attributes[31] - attributes[32];
		if (total > avail || attributes[14] > attributes[15]) {
			int pad;
			if (total > avail) {
				pad = 2 * (6 + 2 * attributes[45]);
				rows = (avail - pad) / (stepH + attributes[21]);
				if (rows > attributes[15]) {
					rows = attributes[15];
				} else {
					attributes[15] = rows;
				}
			} else {
				pad = 2 * (6 + 2 * attributes[45]);
				rows = attributes[15];
			}
			attributes[19] += 6 + 2 * attributes[45];
			total = pad + ((stepH + attributes[21]) * rows - attributes[21]);
		}
		// Slot 41 value 14 puts the rows at the bottom above the bottom margin instead of
		// centering them.
		if (attributes[41] == 14) {
			attributes[19] += Renderer.height - (attributes[32] + total);
		} else {
			attributes[19] += attributes[31] + (avail - total) / 2 + padding;
		}
		attributes[19] += attributes[12];
		return rows;
	}

	/**
	 * Draws a box with the text and a progress bar. Example: width 176 gives a 156-pixel bar, and
	 * value 3 of 7 fills 155 * 3 / 7 = 66 pixels.
	 */
	public static void paintLoading(Graphics g, int value, int min, int max, boolean showText, int textId) {
		if ((AppState.flags & 0x400000) != 0) {
			g.setColor(0);
			g.fillRect(Renderer.left, Renderer.top, Renderer.width, Renderer.height);
		}
		// For screens 23 and above, progress comes from the world loader: loadIndex out of 28 in
		// scene 14, scenePhase out of 7 in scene 0. Other scenes draw nothing.
		if (AppState.screen >= 23) {
			if (scene == 14) {
				value = loadIndex;
				max = 28;
			} else {
				if (scene != 0) {
					return;
				}
				value = scenePhase;
				max = 7;
			}
		}
		int yOff = -2 + (Renderer.lineHeight(attributes[4]) >> 1);
		paintRowBox(g, -1, (Renderer.height >> 1) - yOff, Renderer.textWidth(Renderer.messageFont, textId) + 10, 12, false);
		if (showText) {
			Renderer.drawText(g, textId, Renderer.width >> 1, Renderer.height >> 1, 15, 0, 0, 0);
		}
		int barX = Renderer.left + 10;
		int barY = Renderer.top + Renderer.height - 3 - 10;
		int barW = Renderer.width - 20;
		g.setColor(16777215);
		g.drawRect(barX, barY, barW, 10);
		g.setColor(16759552);
		int done = value - min;
		int range = max - min;
		g.fillRect(barX + 1, barY + 1, (barW - 1) * Math.min(done, range) / range, 9);
	}

	/**
	 * Loads every world table by resource id. createSpriteSets must run before loadSpriteSets,
	 * because it makes the arrays that loadSpriteSets fills.
	 */
	public static void loadTables() {
		iconTable = Renderer.loadShorts(306);
		typeTable = Renderer.loadShorts(307);
		transitionTable = Renderer.loadShorts(299);
		levelTable = Renderer.loadShorts(298);
		spriteFiles = Renderer.loadShorts(300);
		stanceTable = Renderer.loadBytes(292);
		unitTable = Renderer.loadBytes(295);
		descTable = Renderer.loadInts(296);
		speedTable = Renderer.loadInts(297);
		spriteTable = Renderer.loadBytes(304);
		objectFlags = Renderer.loadInts(305);
		recipeTable = Renderer.loadBytes(291);
		actionTable = Renderer.loadInts(309);
		weaponTable = Renderer.loadShorts(294);
		roomTable = Renderer.loadShorts(301);
		moveTable = Renderer.loadBytes(308);
		sheetAttributes = Renderer.loadInts(293);
		for (int i = 0; i < 25; i++) {
			// Speeds are halved (96/192) and capped at 768: 1000 becomes 500, and 2000 becomes
			// 768.
			int scaled = speedTable[i] * 96 / 192;
			if (scaled > 768) {
				scaled = 768;
			}
			speedTable[i] = scaled;
		}
		createSpriteSets();
		loadSpriteSets();
	}

	public static void freeTables() {
		freeSpriteSets();
		iconTable = null;
		levelTable = null;
		transitionTable = null;
		typeTable = null;
		spriteFiles = null;
		stanceTable = null;
		unitTable = null;
		descTable = null;
		speedTable = null;
		spriteTable = null;
		objectFlags = null;
		recipeTable = null;
		actionTable = null;
		weaponTable = null;
		roomTable = null;
		moveTable = null;
		sheetAttributes = null;
		destroyActors();
	}

	public static void loadSpriteSets() {
		spriteSets[0] = BitStream.loadImages(82, 0);
		spriteSets[2] = BitStream.loadImages(77, 0);
		spriteSets[1] = BitStream.loadImages(81, 0);
		int i = 0;
		int j = 0;
		while (i < 2) {
			// spriteFiles holds pairs of file and sheet ids per sprite. The first two sprites stay
			// loaded for the whole game; resetActors keeps handles 0 and 1.
			spriteHandles[i] = Renderer.loadAnimation(spriteFiles[j + 0], spriteFiles[j + 1], 3);
			i++;
			j += 2;
		}
	}

	/**
	 * Only handles 0 and 1 are released here; destroyActors and resetActors release the others.
	 */
	public static void freeSpriteSets() {
		if (spriteSets != null) {
			for (int i = 0; i < spriteSets.length; i++) {
				BitStream.freeImages(spriteSets[i]);
				spriteSets[i] = null;
			}
		}
		if (spriteHandles != null) {
			for (int i = 0; i < 2; i++) {
				Renderer.release(spriteHandles[i], 3);
				spriteHandles[i] = -1;
			}
		}
	}

	/**
	 * Creates the actor slots, 73 sprite handles set to -1, scratch buffers, and an effect pool of
	 * 15.
	 */
	public static void createSpriteSets() {
		spriteSets = new ImageSet[3];
		spriteHandles = new int[73];
		actors = new Actor[19];
		argBuffer = new int[8];
		menuOrder = new byte[24];
		for (int i = 0; i < actors.length; i++) {
			actors[i] = new Actor(i);
		}
		for (int i = 0; i < spriteHandles.length; i++) {
			spriteHandles[i] = -1;
		}
		createEffects(15);
	}

	public static void destroyActors() {
		freeEffects();
		if (spriteHandles != null) {
			for (int i = 0; i < spriteHandles.length; i++) {
				Renderer.release(spriteHandles[i], 3);
				spriteHandles[i] = -1;
			}
		}
		if (actors != null) {
			for (int i = 0; i < actors.length; i++) {
				if (actors[i] != null) {
					actors[i].release();
					actors[i] = null;
				}
			}
		}
		actors = null;
		spriteSets = null;
		argBuffer = null;
		spriteHandles = null;
		menuOrder = null;
	}

	/**
	 * Used between rooms. It keeps handles 0 and 1, and actors 0 and 1, untouched, clears pool and
	 * party slot 2 actors, releases other sprite handles and drops the spawn arrays.
	 */
	public static void resetActors() {
		if (argBuffer != null) {
			for (int i = 0; i < argBuffer.length; i++) {
				argBuffer[i] = 0;
			}
		}
		if (spriteHandles != null) {
			for (int i = 2; i < spriteHandles.length; i++) {
				Renderer.release(spriteHandles[i], 3);
				spriteHandles[i] = -1;
			}
		}
		if (actors != null) {
			for (int i = 2; i < 19; i++) {
				Actor actor = actors[i];
				if (actor != null) {
					actor.clearAction();
					actor.refresh(true);
				}
			}
		}
		freeSpawnPoints();
	}

	public static void setActorAnimation(int slot, int handle) {
		actors[slot].imageData = (byte[]) Renderer.resource(handle);
		actors[slot].setColor(-65536);
	}

	/**
	 * Builds a room over several ticks. Phases: 1 loads the map, 2 sizes spawn arrays, 3 loads one
	 * party member per call, 4 loads item animations, 5 loads object animations, 6 records spawns,
	 * 7 finishes and picks the scene.
	 */
	public static void runStateMachine() {
		boolean done = false;
		switch (scenePhase) {
		case 0:
			stepNone();
			done = true;
			break;
		case 1:
			resetEffects();
			stepLoad();
			done = true;
			break;
		case 2:
			stepInit();
			done = true;
			break;
		case 3:
			if (partyStep == 0) {
				updatePartyIds();
			}
			updatePartyMembers(partyStep);
			partyStep++;
			if (partyStep == 3) {
				done = true;
			}
			break;
		case 4:
			done = loadItemAnimations(false);
			if (done) {
				startCompanionAnimation();
			}
			break;
		case 5:
			done = scanMapObjects(2);
			break;
		case 6:
			done = scanMapObjects(3);
			break;
		case 7:
			applyTransitions();
			setCameraFocus(0, 0, 0, 0);
			startRoom();
			done = true;
			break;
		default:
			break;
		}
		// loadIndex and partyStep are reset on entry to the phases that resume from them.
		if (done) {
			scenePhase++;
			if (scenePhase == 3) {
				partyStep = 0;
			} else if (scenePhase == 5 || scenePhase == 6 || scenePhase == 4) {
				loadIndex = 0;
			}
		}
	}

	public static void stepNone() {
	}

	/**
	 * Room ids are stored minus 212 in saveState 4 and 5. Events of kind 3 and 4 run first because
	 * they can change saveState[6], which both lookupTransition and levelTable use.
	 */
	public static void stepLoad() {
		int room = saveState[4] + 212;
		int previousRoom = saveState[5] + 212;
		saveState[7] = 0;
		triggerEvent(3, room);
		triggerEvent(4, previousRoom);
		int type = lookupTransition(12, room);
		if (type < 0) {
			type = levelTable[saveState[6] * 13 + 4];
		}
		for (int i = 0; i < 3; i++) {
			argBuffer[i] = typeTable[type * 3 + i];
		}
		Renderer.loadMap(room, 0, 0, 0, argBuffer);
		Renderer.prepareLayer(Renderer.mainLayer);
		initRoomState();
	}

	public static void stepInit() {
		int count = 0;
		int idx = 0;
		// Counts the object records that scanMapObjects(3) can fill (kind 0x8000, or 0xC000
		// without 0x1000) so the arrays fit. Each record is 5 shorts.
		for (int i = 0; i < Renderer.objectCount; i++) {
			int kind = Renderer.objects[idx] & 0xe000;
			if (kind == 32768 || kind == 49152 && (Renderer.objects[idx] & 0x1000) == 0) {
				count++;
			}
			idx += 5;
		}
		spawnX = new short[count];
		spawnY = new short[count];
		spawnState = new int[count];
		spawnHealth = new int[count];
		spawnSaveBit = new int[count];
		for (int i = 0; i < count; i++) {
			// Every slot starts with the done bit; scanMapObjects(3) overwrites the slots it fills.
			spawnState[i] = 1;
		}
	}

	public static void freeSpawnPoints() {
		spawnX = null;
		spawnY = null;
		spawnState = null;
		spawnHealth = null;
		spawnSaveBit = null;
	}

	/**
	 * Moves every party member one slot toward 0 and puts actor 0 last: A, B, C becomes B, C, A.
	 * Each moved actor's index and party bit (0x100000 << slot) follow it. Nothing happens with
	 * one member or when actor 0 has 0x10000.
	 */
	public static void rotateParty() {
		if ((actors[0].actorFlags & 0x10000) != 0) {
			return;
		}
		if (actorsInUse <= 1) {
			return;
		}
		int last = actorsInUse - 1;
		int i;
		for (i = 0; i < last; i++) {
			Actor tmp = actors[i];
			actors[i] = actors[i + 1];
			actors[i].actorFlags &= ~(1048576 << i + 1);
			actors[i].actorFlags |= 1048576 << i;
			actors[i].index = i;
			actors[i + 1] = tmp;
		}
		actors[i].actorFlags &= ~0x100000;
		actors[i].actorFlags |= 1048576 << i;
		actors[i].index = i;
	}

	/**
	 * Walks map objects from loadIndex. Mode 2 loads their animations; mode 3 records spawn
	 * data (position, packed kind, health, save bit). Always returns true.
	 */
	public static boolean scanMapObjects(int mode) {
		int found = 0;
		int saveBit = -1;
		int type = -1;
		int category = -1;
		short sprite = -1;
		short sheet = -1;
		int health = 0;
		int out = 0;
		int idx = loadIndex;
		int rec = idx * 5;
		while (idx < Renderer.objectCount) {
			int blocked = 0;
			// Kind 0x8000 is a unit, with type in bits 7..12 and index in bits 0..6. Kind 0xC000
			// is an object, with type in bits 5..11 and index in bits 0..4.
			int low = Renderer.objects[rec] & 0x1fff;
			scan: {
				switch (Renderer.objects[rec] & 0xe000) {
				case 32768: {
					category = 0;
					type = (low & 0x1f80) >> 7;
					int replaced = lookupTransition(category, type);
					// Units with descTable flag 0x4000 appear only in the room their transition
					// names. Other types may be replaced by the transition value.
					if ((descTable[type * 5 + 3] & 0x4000) != 0) {
						if (replaced != -1 && 212 + saveState[4] != replaced) {
							blocked = 1;
						}
					} else if (replaced >= 0) {
						type = replaced;
					}
					int k = 0;
					// A unit type that is already a live party member is skipped, unless the
					// room's flag 0x10 is set.
					while (k < 3) {
						if ((actors[k].actorFlags & 8) == 0 || actors[k].spriteIndex != type) {
							k++;
							continue;
						}
						if ((roomTable[saveState[4] * 2 + 1] & 0x10) == 0) {
							blocked = 1;
						}
						break;
					}
					if (blocked != 0) {
						break scan;
					}
					saveBit = unitBitIndex(saveState[4] & 0xff, (low & 0x7f) >> 0);
					// A unit whose save bit is set is not spawned. It raises flagsWord 0x10000,
					// which startRoom turns into 0x40000.
					if (Renderer.testBits(saveState, saveBit, 0, 1, saveOffsetUnits)) {
						flagsWord |= 0x10000;
						break scan;
					}
					// Units with descTable flag 0x10 take their sprite from the room's weaponTable
					// record instead of their own.
					if ((descTable[type * 5 + 3] & 0x10) != 0) {
						sprite = weaponTable[(saveState[4] - 4) * 11 + 1];
					} else {
						sprite = unitTable[type * 10 + 1];
					}
					sheet = spriteFiles[sprite * 2 + 1];
					health = unitTable[type * 10 + 2];
					found = 1;
					break;
				}
				case 49152: {
					category = 1;
					type = (low & 0xfe0) >> 5;
					int replaced = lookupTransition(category, type);
					if ((objectFlags[type * 6 + 1] & 0x4000) != 0) {
						if (replaced != -1 && 212 + saveState[4] != replaced) {
							blocked = 1;
						}
					} else if (replaced >= 0) {
						type = replaced;
					}
					if (blocked != 0 || (Renderer.objects[rec] & 0x1000) != 0 || (objectFlags[type * 6 + 0] & 0x80) != 0) {
						break scan;
					}
					saveBit = objectBitIndex(saveState[4] & 0xff, (low & 0x1f) >> 0);
					// Object bits are tested from byte 54, where loadSave starts the object range.
					if (Renderer.testBits(saveState, saveBit, 0, 1, 54)) {
						break scan;
					}
					sprite = spriteTable[type * 6 + 1];
					sheet = spriteFiles[sprite * 2 + 1];
					health = 0;
					found = 1;
					break;
				}
				default:
					break;
				}
				if (found != 0) {
					found = 0;
					if (sprite == -1) {
						// A record with no sprite ends the whole scan early and still reports
						// done.
						return true;
					}
					switch (mode) {
					case 2:
						if (spriteHandles[sprite] == -1) {
							short file = spriteFiles[sprite * 2 + 0];
							spriteHandles[sprite] = Renderer.loadAnimation(file, sheet, 3);
						}
						// A unit can name a second unit type in field 7, and that type's animation
						// is loaded too.
						if (category == 0) {
							type = unitTable[type * 10 + 7];
							if (type != -1) {
								sprite = unitTable[type * 10 + 1];
								sheet = spriteFiles[sprite * 2 + 1];
								short file = spriteFiles[sprite * 2 + 0];
								spriteHandles[sprite] = Renderer.loadAnimation(file, sheet, 3);
							}
						}
						break;
					case 3: {
						// The spawn point is the middle of the object's x range and 1 pixel above
						// its bottom edge (record shorts 1..4 are x1, y1, x2, y2).
						int cx = Renderer.objects[rec + 1] + Renderer.objects[rec + 3] >> 1;
						int cy = Renderer.objects[rec + 4] - 1;
						spawnX[out] = (short) cx;
						spawnY[out] = (short) cy;
						// spawnState packs category in bits 24..31, type in 8..15 and the actor
						// slot in 16..23. Low bits: 1 done, 2 spawned, 4 in view, 0x10 hidden.
						spawnState[out] = (category & 0xff) << 24 | (type & 0xff) << 8 | 0;
						spawnHealth[out] = health;
						spawnSaveBit[out] = saveBit;
						out++;
						break;
					}
					default:
						break;
					}
				}
			}
			idx++;
			rec += 5;
		}
		return true;
	}

	/**
	 * Runs after each camera update. It first marks pending spawns inside area objects (kind 0)
	 * that overlap the view in mapInfo 10..13. Then it despawns idle actors that left view, saving
	 * their position and health, and spawns in-view entries from the pool, stopping when the pool
	 * is full.
	 */
	public static void updateSpawns() {
		int x1 = Renderer.mapInfo[10];
		int y1 = Renderer.mapInfo[11];
		int x2 = x1 + Renderer.mapInfo[12];
		int y2 = y1 + Renderer.mapInfo[13];
		for (int i = 0; i < spawnState.length; i++) {
			spawnState[i] &= ~4;
		}
		int rec = 0;
		for (int n = 0; n < Renderer.objectCount; n++) {
			if ((Renderer.objects[rec] & 0xe000) == 0) {
				rec++;
				short rx1 = Renderer.objects[rec++];
				short ry1 = Renderer.objects[rec++];
				short rx2 = Renderer.objects[rec++];
				short ry2 = Renderer.objects[rec++];
				if (x2 >= rx1 && y2 >= ry1 && x1 <= rx2 && y1 <= ry2) {
					for (int k = 0; k < spawnState.length; k++) {
						if ((spawnState[k] & 5) == 0 && spawnX[k] >= rx1 && spawnX[k] <= rx2 && spawnY[k] >= ry1 && spawnY[k] <= ry2) {
							spawnState[k] |= 4;
						}
					}
				}
			} else {
				rec += 5;
			}
		}
		for (int i = 0; i < spawnState.length; i++) {
			if ((spawnState[i] & 1) == 0) {
				int actorSlot = spawnState[i] >> 16 & 0xff;
				Actor actor = actors[actorSlot];
				// Only an actor that is spawned, out of view and not busy is despawned. If it
				// carries 0x10000, its spawn point is closed for good.
				if ((spawnState[i] & 2) != 0 && (spawnState[i] & 4) == 0 && !actor.isBusy()) {
					actor.clearAction();
					spawnX[i] = (short) (actor.posX >> 8);
					spawnY[i] = (short) (actor.posY >> 8);
					spawnHealth[i] = actor.health;
					spawnState[i] &= ~2;
					if ((actor.actorFlags & 0x10000) != 0) {
						markSpawnDone(actor);
					}
				}
			}
		}
		for (int i = 0; i < spawnState.length; i++) {
			if ((spawnState[i] & 1) == 0 && (spawnState[i] & 2) == 0 && (spawnState[i] & 4) != 0 && (spawnState[i] & 0x10) == 0) {
				int kind = spawnState[i] >> 24 & 0xff;
				int type = spawnState[i] >> 8 & 0xff;
				// Spawn points are stored in pixels, while the pool works in 1/256 pixels, hence
				// the shifts by 8.
				int slot = spawnFromPool(spawnX[i] << 8, spawnY[i] << 8, kind, -1, type, spawnSaveBit[i]);
				if (slot == -1) {
					return;
				}
				Actor actor = actors[slot];
				actor.spawnIndex = (byte) i;
				actor.saveBit = spawnSaveBit[i];
				actor.health = spawnHealth[i];
				spawnState[i] &= ~0xff0000;
				spawnState[i] |= (slot & 0xff) << 16;
				spawnState[i] |= 2;
			}
		}
	}

	public static void markSpawnDone(Actor actor) {
		if (actor.spawnIndex != -1) {
			spawnState[actor.spawnIndex] |= 1;
		}
	}

	/**
	 * Makes every live actor with attribute 0x200 start targeting slot 0 by setting 0x20.
	 */
	public static void wakeActors(int source) {
		for (int i = 0; i < 19; i++) {
			Actor actor = actors[i];
			if ((actor.actorFlags & 8) != 0 && (actor.attributes & 0x200) != 0) {
				actor.actorFlags |= 0x20;
				actor.targetIndex = 0;
			}
		}
	}

	/**
	 * The draw key is the y field (bits 18..27). Effects with kind bit 1 sort after every actor
	 * (1025 is above the largest 10-bit y), and those with bit 2 before every actor.
	 */
	public static int sortKeyOf(int packed) {
		if ((packed >> 0 & 0xff) >= 19 && (packed >> 0 & 0xff) < 34) {
			int flags = packed >> 28 & 0xf;
			if ((flags & 1) != 0) {
				return 1025;
			}
			if ((flags & 2) != 0) {
				return -1;
			}
		}
		return packed >> 18 & 0x3ff;
	}

	/**
	 * With two or more party members, levelData gets a looping animation that updateGame and
	 * paintGame then advance and draw.
	 */
	public static void startCompanionAnimation() {
		if (actorsInUse > 1) {
			levelData.imageData = (byte[]) Renderer.resource(Renderer.loadAnimation(26, -1, 3));
			levelData.transform = 0;
			levelData.setLoop(true);
			levelData.setAnimation(123);
		}
	}

	public static void freeLevelData() {
		if (levelData != null) {
			levelData.unload();
		}
	}

	/**
	 * Indices 0..3 load the items in the four quick slots. When picking, indices 4..27 load each
	 * owned item of the 24. It pauses whenever loadIndex reaches a multiple of 3, then resumes
	 * there, and returns true when done.
	 */
	public static boolean loadItemAnimations(boolean picking) {
		int idx = loadIndex;
		int limit = 4;
		if (picking) {
			limit += 24;
			if (Renderer.height > 240) {
				byte sprite = spriteTable[175];
				if (spriteHandles[sprite] == -1) {
					spriteHandles[sprite] = Renderer.loadAnimation(spriteFiles[2 * sprite + 0], spriteFiles[2 * sprite + 1], 3);
				}
			}
		}
		for (; idx < limit; idx++) {
			int slot;
			int empty;
			int item;
			if (idx < 4) {
				slot = 26 + idx;
				empty = -1;
				item = saveState[26 + idx];
			} else {
				item = idx - 4;
				slot = 30 + item;
				empty = 0;
			}
			if (saveState[slot] != empty) {
				byte sprite = spriteTable[item * 6 + 1];
				if (spriteHandles[sprite] == -1) {
					spriteHandles[sprite] = Renderer.loadAnimation(spriteFiles[2 * sprite + 0], spriteFiles[2 * sprite + 1], 3);
				}
				loadIndex = idx + 1;
				if (loadIndex % 3 == 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Steps up to steps tiles from (x, y). It stops at the map edge or at a tile whose low two
	 * bits are 1 or 2, and returns the last free tile as x << 16 | y. Direction 0 lowers y, 1
	 * raises x, 2 raises y, 3 lowers x.
	 */
	public static int traceLine(int x, int y, int targetX, int targetY, int direction, int steps) {
		int tx = 0;
		int ty = 0;
		int aligned = 1;
		int lastX = x;
		int lastY = y;
		byte stepX = moveTable[16 + direction * 6 + 0];
		byte stepY = moveTable[16 + direction * 6 + 1];
		if (stepX != 0) {
			if (y != targetY) {
				aligned = 0;
			}
		} else if (x != targetX) {
			aligned = 0;
		}
		int mapW = Renderer.mapInfo[1];
		int mapH = Renderer.mapInfo[2];
		for (int i = 0; i < steps; i++) {
			tx = x + stepX * i;
			ty = y + stepY * i;
			if (tx < 0 || ty < 0 || tx >= mapW || ty >= mapH) {
				break;
			}
			byte cell = Renderer.tiles[ty * mapW + tx];
			if ((cell & 3) == 1 || (cell & 3) == 2) {
				break;
			}
			lastX = tx;
			lastY = ty;
		}
		// -1 comes back only when the target is on the traced line and between the start and the
		// tile where the walk stopped. Example: from (2,5) right with a wall at x 5, target (4,5)
		// gives -1, but target (6,5) gives (4 << 16) + 5.
		if (aligned == 0) {
			return (lastX << 16) + (lastY & 0xffff);
		}
		switch (direction) {
		case 0:
			if (targetY >= ty && targetY <= y) {
				return -1;
			}
			break;
		case 1:
			if (targetX >= x && targetX <= tx) {
				return -1;
			}
			break;
		case 2:
			if (targetY >= y && targetY <= ty) {
				return -1;
			}
			break;
		case 3:
			if (targetX >= tx && targetX <= x) {
				return -1;
			}
			break;
		default:
			break;
		}
		return (lastX << 16) + (lastY & 0xffff);
	}

	/**
	 * Converts both positions to tiles, using cell size mapInfo 6 and 7; sharing a tile counts as
	 * seen. Otherwise it casts rays from the tile in front of the actor, spread across width tiles
	 * (width 3 gives offsets -1..1), and any ray that reaches the target succeeds.
	 */
	public static boolean canSeeTarget(Actor actor, int width, int range, int direction, int targetX, int targetY) {
		if (actor == null) {
			return false;
		}
		int cellW = Renderer.mapInfo[6];
		int cellH = Renderer.mapInfo[7];
		int cx = (actor.posX >> 8) / cellW;
		int cy = (actor.posY >> 8) / cellH;
		int tx = (targetX >> 8) / cellW;
		int ty = (targetY >> 8) / cellH;
		if (cx == tx && cy == ty) {
			return true;
		}
		byte stepX = moveTable[16 + direction * 6 + 0];
		byte stepY = moveTable[16 + direction * 6 + 1];
		int half = width / 2;
		for (int o = -half; o <= half; o++) {
			int px;
			int py;
			if (stepX != 0) {
				px = cx + stepX;
				py = cy + o;
			} else {
				px = cx + o;
				py = cy + stepY;
			}
			if (traceLine(px, py, tx, ty, direction, range) == -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tests actor actorId's box against every live actor, all in 1/256 pixels. Mode 0 only picks
	 * an interaction: a party member with layer bit 4 keeps the highest attackKind in lockIndex
	 * and moveMode. Mode 1, run by updateGame for each party member, applies hits and knock-back.
	 */
	public static void resolveCollisions(int x1, int y1, int x2, int y2, int actorId, int mode) {
		int pick = 0;
		Actor actor = actors[actorId];
		int grabbing = actor.stance == 8 ? 1 : 0;
		if (mode == 0 && (actor.actorFlags & 0x200) != 0 && grabbing == 0) {
			return;
		}
		// With flag 0x80, a lock from the last mode-0 pass limits mode 1 to that target. Flag
		// 0x800, set below once a hit lands, stops all further testing.
		if (actor.lockIndex >= 0 && actor.lockIndex < actors.length && grabbing == 0) {
			if ((actor.actorFlags & 0x800) != 0) {
				return;
			}
			if ((actor.actorFlags & 0x80) != 0) {
				pick = 1;
			}
		}
		if (grabbing != 0 && (mode == 0 || (actor.actorFlags & 0x800) != 0)) {
			grabbing = 0;
		}
		int prevTarget;
		if (pick != 0) {
			prevTarget = actor.lockIndex;
		} else {
			prevTarget = -1;
		}
		// lockIndex is cleared on every call and filled again only by a mode-0 pass.
		actor.lockIndex = -1;
		for (int j = 0; j < 19; j++) {
			int hitBack = 0;
			int hit = 0;
			Actor other = actors[j];
			if (actor != other && (other.actorFlags & 8) != 0 && (other.actorFlags & 1) != 0 && (other.actorFlags & 0x10010) == 0
					&& (actor.actorFlags & 0x10000000) == 0) {
				// side is attribute bit 0x8000. Actors interact across sides, or on the same side
				// only when the other has attribute 8; side 1 also needs the actor in the party,
				// the other flagged 0x20, or attribute 0x40000.
				int side = (actor.attributes & 0x8000) != 0 ? 1 : 0;
				if ((side != ((other.attributes & 0x8000) != 0 ? 1 : 0) || (other.attributes & 8) != 0)
						&& (side != 0 || (other.actorFlags & 0x80000) == 0)
						&& (side == 0 || (actor.actorFlags & 0x100000) != 0 || (other.actorFlags & 0x20) != 0 || (other.attributes & 0x40000) != 0)) {
					// Apart from mode 0, the box test needs the depth ranges (offY minus boxH <<
					// 8, up to offY) to overlap, a non-empty box, and a hittable layer on the
					// other actor.
					if (mode == 0 || (pick == 0 || prevTarget == j) && actor.offY - (actor.boxH << 8) <= other.offY
							&& actor.offY >= other.offY - (other.boxH << 8) && x1 != x2
							&& ((other.layerMask & 8) != 0 || (other.layerMask & 0x20) != 0 && (other.poseFlags & 4) != 0)) {
						int box = 0;
						// Layer bit 0x20 switches to the second box in bounds, entries 8..11.
						if ((other.layerMask & 0x20) != 0) {
							box = 8;
						}
						if (other.posX + other.bounds[2 + box] != other.posX + other.bounds[0 + box] && other.posX + other.bounds[2 + box] >= x1
								&& other.posY + other.bounds[3 + box] >= y1 && other.posX + other.bounds[0 + box] <= x2
								&& other.posY + other.bounds[1 + box] <= y2) {
							// Others with attribute 8 are counted in saveState[7] for actors
							// flagged 0x200 instead of being hit. Scenes 10 and 11 compare that
							// count with a transition value.
							if ((other.attributes & 8) != 0) {
								if ((actor.flags & 0x200) != 0) {
									saveState[7]++;
								}
								continue;
							}
							hit = 1;
						}
						if (mode == 0) {
							if (hit != 0) {
								if ((actor.actorFlags & 0x100000) != 0) {
									if ((actor.layerMask & 4) != 0) {
										int kind = attackKind(actor, other);
										if (kind > actor.moveMode) {
											actor.lockIndex = other.index;
											actor.moveMode = kind;
										}
									}
									continue;
								}
								if (other.kind == 0 && (flagsWord & 0x8000000) == 0) {
									if ((actor.flags & 0x28) != 0) {
										if ((other.flags & 0x200) == 0) {
											actor.actorFlags |= 0x40;
										}
										if ((actor.attributes & 0x200) != 0 && (other.flags & 0x200) == 0) {
											wakeActors(other.index);
										}
									}
									return;
								}
							}
							continue;
						}
					}
					// Separately, the other actor's attack box (layer bit 2, bounds 8..11)
					// overlapping this actor's body box marks a hit back.
					if (actor.offY - (actor.boxH << 8) <= other.offY && actor.offY >= other.offY - (other.boxH << 8)) {
						int bx1 = actor.posX + actor.bounds[0];
						int by1 = actor.posY + actor.bounds[1];
						int bx2 = actor.posX + actor.bounds[2];
						int by2 = actor.posY + actor.bounds[3];
						if ((other.layerMask & 2) != 0 && other.bounds[10] != other.bounds[8] && other.posX + other.bounds[10] >= bx1
								&& other.posY + other.bounds[11] >= by1 && other.posX + other.bounds[8] <= bx2 && other.posY + other.bounds[9] <= by2) {
							hitBack = 1;
						}
					}
					if (hit != 0) {
						if (other.kind != 1 && (other.flags & 0x80000000) == 0 && (other.flags & 0x200) == 0) {
							if ((actor.actorFlags & 0x800) == 0 && (flagsWord & 0x200000) != 0) {
								setActorsPaused(true, -1);
							}
							int damage;
							// Damage comes from descTable field 2 only for a party actor in
							// moveMode 13 or with flag 0x4000000. Other hits pass 0 damage to
							// takeHit.
							if (actor.moveMode != 13 && (actor.actorFlags & 0x4000000) == 0 || (actor.actorFlags & 0x100000) == 0) {
								damage = 0;
							} else {
								damage = descTable[actor.spriteIndex * 5 + 2];
							}
							other.takeHit(damage, true, 1024, actor.direction, actor.moveMode == 13 || (actor.actorFlags & 0x4000000) != 0);
							if ((other.attributes & 0x200) != 0) {
								other.actorFlags |= 0x20;
								other.targetIndex = 0;
							}
							actor.actorFlags |= 0x800;
						} else if (pick != 0 || grabbing != 0) {
							actor.actorFlags |= 0x800;
							actor.onCollide(other);
						}
					} else if (hitBack != 0 && other.kind == 0) {
						actor.takeHit(descTable[other.spriteIndex * 5 + 2], true, 1024, other.direction, true);
						other.actorFlags |= 0x800;
					}
				}
			}
		}
	}

	/**
	 * Counts pool actors with both live bit 8 and 0x100 (0x108 = 264).
	 */
	public static int countReadyActors() {
		int count = 0;
		for (int i = 3; i < 19; i++) {
			if ((actors[i].actorFlags & 0x108) == 264) {
				count++;
			}
		}
		return count;
	}

	public static int findActorSlot(int type) {
		for (int i = 0; i < actors.length; i++) {
			if ((actors[i].actorFlags & 8) != 0 && actors[i].spriteIndex == type) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Chooses the action for touching other. Items and locks are remapped by what the actor holds;
	 * a changed result resets lastHotspot.
	 */
	public static int attackKind(Actor actor, Actor other) {
		byte kind;
		if (other.kind == 1) {
			kind = spriteTable[other.spriteIndex * 6 + 0];
		} else {
			kind = unitTable[other.spriteIndex * 10 + 0];
		}
		byte original = kind;
		if (kind == 13) {
			// Kind 13 drops to 9 for a side-0x8000 actor that holds nothing or an item without
			// flag 0x80000.
			if ((actor.attributes & 0x8000) != 0 && (actor.heldItem == -1 || (objectFlags[actor.heldItem * 6 + 0] & 0x80000) == 0)) {
				kind = 9;
			}
		} else if (kind == 6) {
			// For kind 6, owner 512 matches any actor. With field 2 at -1 the kind becomes 7 or 0.
			// A held 0x80000 item gives 13 when the key is 128, and a held item equal to the key
			// gives 10; both need field 5 above -1 where tested.
			int rec = other.spriteIndex * 6;
			int held = actor.heldItem;
			int owner = objectFlags[rec + 4];
			int key = objectFlags[rec + 3];
			if (objectFlags[rec + 2] == -1) {
				if (owner != 512 && owner != actor.spriteIndex || objectFlags[rec + 5] <= -1) {
					kind = 0;
				} else {
					kind = 7;
				}
			} else if (key == 128 && held != -1 && (objectFlags[held * 6 + 0] & 0x80000) != 0 && (owner == 512 || owner == actor.spriteIndex)) {
				kind = 13;
			} else if (objectFlags[rec + 5] > -1 && held != -1 && key == held && (owner == 512 || owner == actor.spriteIndex)) {
				kind = 10;
			}
		} else if (kind == 8 && (flagsWord & 0x2000000) != 0) {
			kind = 0;
		}
		if (original != kind) {
			lastHotspot = -1;
		}
		return kind;
	}

	public static void createEffects(int size) {
		effectX = new short[size];
		effectY = new short[size];
		effectData = new int[size];
		effectMotion = new int[size];
		resetEffects();
	}

	public static void freeEffects() {
		effectMotion = null;
		effectX = null;
		effectY = null;
		effectData = null;
	}

	public static void resetEffects() {
		int length = effectData.length;
		effectCount = 0;
		for (int i = 0; i < length; i++) {
			effectData[i] = -1;
			effectMotion[i] = -1;
		}
	}

	/**
	 * Fills the first free slot (-1). Packing: frame bits 0..4, sheet 5..9, animation 10..18, low
	 * byte of motion 19..26 (the delay counter updateSprites uses), kind 27..31. Kind bits 2 or 4
	 * also keep the whole motion word.
	 */
	public static void addEffect(int x, int y, int sheet, int anim, int frame, int kind, int motion) {
		if (effectCount >= effectData.length) {
			return;
		}
		int slot = 0;
		for (int i = 0; i < effectData.length && effectData[slot] != -1; i++) {
			slot++;
			if (slot >= effectData.length) {
				slot = 0;
			}
		}
		if ((kind & 6) != 0) {
			effectMotion[slot] = motion;
		}
		effectX[slot] = (short) x;
		effectY[slot] = (short) y;
		effectData[slot] = (frame & 0x1f) << 0 | (sheet & 0x1f) << 5 | (anim & 0x1ff) << 10 | (kind & 0x1f) << 27 | (motion & 0xff) << 19;
		effectCount++;
	}

	/**
	 * Speeds are 9-bit two's complement and stepPhysics sign-extends them with << 23 >> 23, so -50
	 * is stored as 462 and read back as -50.
	 */
	public static int packMotion(int speedX, int speedY, int floorY, int bounces) {
		return (speedX & 0x1ff) << 0 | (speedY & 0x1ff) << 9 | (floorY & 0x3ff) << 18 | (bounces & 0xf) << 28;
	}

	public static void addPartyEffects() {
		for (int i = 0; i < actorsInUse; i++) {
			addEffect(actors[i].posX >> 8, actors[i].posY >> 8, 14, 6, 0, 18, 0);
		}
	}

	/**
	 * Adds a burst at the actor's center: the average of its part centers for multi-part actors
	 * (layer 0x20). Unless the actor has a party bit (0x700000), it also adds count pieces with x
	 * speed 35..50 and y speed -100..-120, a floor at the actor's y and 4 bounces.
	 */
	public static void spawnEffect(Actor actor, int mode, int count) {
		int offX;
		int offY;
		if ((actor.layerMask & 0x20) != 0) {
			int sumY = 0;
			int sumX = 0;
			int parts = Actor.partCount(actor);
			for (int i = 0; i < parts; i++) {
				sumX += Actor.partX(actor, i) + (Actor.partWidth(actor, i) >> 1);
				sumY += Actor.partY(actor, i) + (Actor.partHeight(actor, i) >> 1);
			}
			offX = sumX / parts;
			offY = sumY / parts;
		} else {
			offY = 0;
			offX = 0;
		}
		int baseX = offX + (Renderer.left + (actor.posX >> 8));
		int baseY = offY + (Renderer.top + (actor.posY >> 8));
		int sheet = 1;
		addEffect(baseX, baseY, sheet, 0, 0, 17, 0);
		if ((actor.actorFlags & 0x700000) == 0) {
			int dirSign = -1;
			if (mode == 1) {
				dirSign = 1;
			}
			for (int i = count - 1; i >= 0; i--) {
				// Modes 0 and 2 alternate right and left, starting right; mode 1 sends every piece
				// right, and other modes send them left.
				if (mode == 2 || mode == 0) {
					dirSign = dirSign == 1 ? -1 : 1;
				}
				int dx = Renderer.random(35, 50) * dirSign;
				int dy = -Renderer.random(100, 120);
				addEffect(baseX, baseY, sheet, Renderer.random(0, 1) == 1 ? 27 : 17, 0, 29, packMotion(dx, dy, actor.posY >> 8, 4));
			}
		}
	}

	/**
	 * Appends live effects after the actors with id 19 + slot, plus their kind bits for sortKeyOf,
	 * and stops once all 38 places are used.
	 */
	public static int appendEffects(int start) {
		for (int i = 0; i < effectData.length; i++) {
			if (effectData[i] != -1) {
				if (start >= drawOrder.length) {
					return start;
				}
				drawOrder[start++] = (effectX[i] & 0x3ff) << 8 | (effectY[i] & 0x3ff) << 18 | (i + 19 & 0xff) << 0
						| (effectData[i] >> 27 & 0xf) << 28;
			}
		}
		return start;
	}

	/**
	 * Advances each effect one frame. With kind bit 0x10, the counter in bits 19..26 first waits
	 * out the frame's delay from the animation data, and 0xf807ffff clears those bits. Past the
	 * last frame, kind bit 8 loops to 0; otherwise the slot is freed.
	 */
	public static void updateSprites() {
		int length = effectData.length;
		for (int i = 0; i < length; i++) {
			int packed = effectData[i];
			if (packed != -1) {
				int sheet = packed >> 5 & 0x1f;
				int frame = packed >> 0 & 0x1f;
				int anim = packed >> 10 & 0x1ff;
				int kind = packed >> 27 & 0x1f;
				int step = packed >> 19 & 0xff;
				if ((kind & 0x10) != 0) {
					int delay = Renderer.frameDelay(frame, anim, (byte[]) Renderer.resource(spriteHandles[sheet]));
					if (delay != -1) {
						if (++step < delay) {
							effectData[i] &= 0xf807ffff;
							effectData[i] |= (step & 0xff) << 19;
							continue;
						}
						effectData[i] &= 0xf807ffff;
					}
				}
				frame++;
				if (frame >= Renderer.frameCount(anim, (byte[]) Renderer.resource(spriteHandles[sheet]))) {
					if ((kind & 8) == 0) {
						effectData[i] = -1;
						effectMotion[i] = -1;
						effectCount--;
						continue;
					}
					frame = 0;
				}
				effectData[i] &= ~0x1f;
				effectData[i] |= (frame & 0x1f) << 0;
			}
		}
	}

	/**
	 * Moving effects (kind 4) add speed / 16 to their position. Friction then takes 4 off x speeds
	 * above 4 and 10 off y speeds above 10, smaller amounts from smaller speeds, and gravity adds
	 * 16: y speed -110 becomes -94. Kind 2 effects stay put but hit within 12 pixels.
	 */
	public static void stepPhysics() {
		int length = effectData.length;
		for (int i = 0; i < length; i++) {
			if (effectData[i] != -1) {
				int kind = effectData[i] >> 27 & 0x1f;
				boolean moving = (kind & 4) != 0;
				if (moving || (kind & 2) != 0) {
					int floorY;
					int bounces;
					int speedX;
					int speedY;
					int reach;
					int canHit;
					if (moving) {
						int packed = effectMotion[i];
						int rawX = packed >> 0 & 0x1ff;
						int rawY = packed >> 9 & 0x1ff;
						floorY = packed >> 18 & 0x3ff;
						bounces = packed >> 28 & 0xf;
						speedX = rawX << 23 >> 23;
						speedY = rawY << 23 >> 23;
						effectX[i] += speedX >> 4;
						effectY[i] += speedY >> 4;
						reach = 9;
						// Pieces start with 4 bounces, so they can hit actors only after their
						// first bounce.
						canHit = bounces < 4 ? 1 : 0;
					} else {
						bounces = 0;
						floorY = 0;
						speedY = 0;
						speedX = 0;
						reach = 12;
						canHit = 1;
					}
					short sx = effectX[i];
					short sy = effectY[i];
					if ((canHit == 0 || !hitActors(i, sx - reach << 8, sy - reach << 8, sx + reach << 8, sy + reach << 8, moving)) && moving) {
						int newSpeedY;
						// Falling below the floor bounces the piece with its y speed negated until
						// no bounces remain; then it is removed.
						if (effectY[i] > floorY && speedY > 0) {
							if (bounces <= 0) {
								effectData[i] = -1;
								effectMotion[i] = -1;
								effectCount--;
								continue;
							}
							newSpeedY = -speedY;
							bounces--;
						} else {
							if (speedX <= 4 && speedX >= -4) {
								if (speedX <= 1 && speedX >= -1) {
									speedX = 0;
								} else {
									speedX += speedX > 0 ? -1 : 1;
								}
							} else {
								speedX += speedX > 0 ? -4 : 4;
							}
							if (speedY <= 10 && speedY >= -10) {
								if (speedY <= 2 && speedY >= -2) {
									newSpeedY = 0;
								} else {
									newSpeedY = speedY + (speedY > 0 ? -2 : 2);
								}
							} else {
								newSpeedY = speedY + (speedY > 0 ? -10 : 10);
							}
							newSpeedY += 16;
						}
						effectMotion[i] = packMotion(speedX, newSpeedY, floorY, bounces);
					}
				}
			}
		}
	}

	/**
	 * Checks live kind-0 actors overlapping the box. A party member touched by a moving piece adds
	 * one to the int at saveState 15 and to health, capped by updateHealthCap. Other actors with
	 * flag 4 and no attribute 0x18000 face the box center and take a 0-damage hit. A moving piece
	 * is removed at its first contact.
	 */
	public static boolean hitActors(int slot, int x1, int y1, int x2, int y2, boolean fromMove) {
		for (int i = 0; i < 19; i++) {
			Actor actor = actors[i];
			if ((actor.actorFlags & 8) != 0 && actor.kind == 0 && actor.posX + actor.bounds[2] >= x1 && actor.posY + actor.bounds[3] >= y1
					&& actor.posX + actor.bounds[0] <= x2 && actor.posY + actor.bounds[1] <= y2) {
				if ((actor.actorFlags & 0x700000) != 0) {
					if (fromMove) {
						Renderer.writeInt(saveState, 15, Renderer.readInt(saveState, 15) + 1);
						saveState[2]++;
						if (saveState[2] > updateHealthCap()) {
							saveState[2] = updateHealthCap();
						}
					} else {
						actor.actorFlags |= 0x80000;
					}
				} else if ((actor.attributes & 0x18000) == 0 && (actor.flags & 0x80000000) == 0 && (actor.flags & 4) != 0) {
					int facing;
					if (actor.direction == 3) {
						// facing is the direction opposite the actor's old one: 3 gives 1, 1 gives
						// 3, 0 gives 2, and 2 gives 0.
						facing = 1;
					} else if (actor.direction == 1) {
						facing = 3;
					} else if (actor.direction == 0) {
						facing = 2;
					} else {
						facing = 0;
					}
					actor.direction = actor.directionTo(x1 + x2 >> 1, y1 + y2 >> 1);
					actor.takeHit(0, true, 1024, facing, false);
				}
				if (fromMove) {
					effectData[slot] = -1;
					effectMotion[slot] = -1;
					effectCount--;
					return true;
				}
			}
		}
		return false;
	}

	public static void drawEffect(Graphics g, int slot, int px, int py) {
		int packed = effectData[slot];
		if (packed == -1) {
			return;
		}
		int frame = packed >> 0 & 0x1f;
		int sheet = packed >> 5 & 0x1f;
		int anim = packed >> 10 & 0x1ff;
		Renderer.drawFrame(g, Renderer.toScreenX(0, px), Renderer.toScreenY(0, py), anim, frame, -1, true, 0, (byte[]) Renderer.resource(spriteHandles[sheet]));
	}

	public static void loadGame() {
		loadTables();
	}

	public static void shutdown() {
		disposeWorld();
		freeTables();
	}

	/**
	 * Each char array and line index is kept right after its own loadText, since the next loadText
	 * replaces Renderer.chars and lines. flagsWord 513 (0x201) makes startRoom reset keys once and
	 * paintGame clear the view.
	 */
	public static void initWorld() {
		Renderer.loadText(450);
		speakerChars = Renderer.chars;
		speakerIndex = Renderer.lines;
		Renderer.loadText(464);
		menuChars = Renderer.chars;
		menuIndex = Renderer.lines;
		Renderer.loadText(462);
		gameChars = Renderer.chars;
		gameIndex = Renderer.lines;
		highlightIds = new int[19];
		highlightCount = 0;
		drawOrder = new int[38];
		textBuffer = new char[1024];
		textLength = new int[1];
		AppState.flags &= ~0x4000;
		roomCode = 0;
		drawCount = 0;
		pendingMessageId = -1;
		flagsWord = 513;
		scene = 0;
		scenePhase = 0;
		phaseFrame = 0;
		levelData = new LevelData();
		loadRoomPosition();
	}

	public static void disposeWorld() {
		if (levelData != null) {
			levelData.clear();
			levelData = null;
		}
		resetWorld();
		gameChars = null;
		gameIndex = null;
		menuChars = null;
		menuIndex = null;
		speakerChars = null;
		speakerIndex = null;
		drawOrder = null;
		textBuffer = null;
		textLength = null;
		highlightIds = null;
	}

	public static void resetWorld() {
		freeLevelData();
		Renderer.clearScene();
		resetActors();
		// 0x200 makes paintGame clear the view on the next frame.
		flagsWord |= 0x200;
	}

	/**
	 * Resets per-room state and picks the room's scene with chooseScene.
	 */
	public static void startRoom() {
		// Clears 0x100, 0x40000, 0x100000 and 0x400000 (0x540100) left over from the last room.
		// 0x10000 from scanMapObjects becomes 0x40000, which requestRoom needs for codes with bit
		// 0x800.
		flagsWord &= ~0x540100;
		if ((flagsWord & 0x10000) != 0) {
			flagsWord &= ~0x10000;
			flagsWord |= 0x40000;
		}
		dialogStep = 0;
		drawCount = 0;
		dialogSegment = 0;
		dialogEnd = 0;
		dialogStart = 0;
		dialogCue = -1;
		resultCode = -1;
		idleTicks = 0;
		clearColor = 16777215;
		watchedActor = -1;
		actionFlags = 0;
		itemFlags = 0;
		moveFlags = 0;
		selectedAction = -1;
		lastHotspot = -1;
		resetEffects();
		if ((flagsWord & 1) != 0) {
			flagsWord &= ~1;
			Renderer.resetKeys();
		}
		// Option 2 keeps the current track when the new room uses the same one.
		if (Renderer.music != -1) {
			requestTrack(Renderer.music, 2);
		} else {
			stopMusic();
		}
		if (pendingMessageId != -1) {
			flagsWord |= 0x1000000;
		}
		scene = chooseScene();
		Renderer.resetKeys();
		saveFlags |= 2;
	}

	/**
	 * One world tick. While a screen is open (flagsWord 4) it only runs update and switches
	 * screens. Otherwise it handles keys and the dialog camera, runs the scene, then turns
	 * requests raised this tick into the next scene. Early exits return true; a normal tick
	 * returns false.
	 */
	public static boolean updateGame() {
		if ((flagsWord & 4) != 0) {
			update();
			if ((AppState.flags & 2) != 0) {
				setScreen(AppState.nextScreen);
			}
			Renderer.setText(gameChars, gameIndex);
			return false;
		}
		tickCount++;
		if ((AppState.flags & 0x40000) != 0 && requestTrack(Renderer.music, 6)) {
			AppState.flags &= ~0x40000;
		}
		// Every 16 frames, the int at saveState 11 goes up by one.
		if (Renderer.frame % 16 == 0) {
			Renderer.writeInt(saveState, 11, Renderer.readInt(saveState, 11) + 1);
		}
		handleGameKey();
		rightSoftKey = -1;
		leftSoftKey = -1;
		if ((flagsWord & 0x80) != 0) {
			if (Renderer.dialogDone()) {
				endDialog(true);
			}
			int speaker = Renderer.speaker;
			// Dialog flag 0x40 marks a new speaker. The camera moves to the first live unit with
			// that sprite (the last one when room flag 0x10 is set), and others turn to face it.
			// Speakers 19, 20 and -1 give the focus back to actor 0.
			if ((Renderer.dialogFlags & 0x40) != 0) {
				if (speaker != -1 && speaker != 19 && speaker != 20) {
					flagsWord &= 0xfeffffff;
					Renderer.dialogFlags &= ~0x40;
					Renderer.dialogFlags &= ~1;
					int found = -1;
					for (int i = 0; i < actors.length; i++) {
						if ((actors[i].actorFlags & 8) != 0 && actors[i].kind == 0 && actors[i].spriteIndex == speaker) {
							found = i;
							if ((roomTable[saveState[4] * 2 + 1] & 0x10) == 0) {
								break;
							}
						}
					}
					if (actors[focusActor].spriteIndex != 6 && actors[focusActor].spriteIndex != 9) {
						actors[focusActor].stance = 0;
					}
					if (found != -1) {
						focusActor = found;
						cameraMoving = true;
						for (int i = 0; i < actors.length; i++) {
							if (found != i && (actors[i].actorFlags & 8) != 0 && actors[i].kind == 0 && (actors[i].flags & 0x4000) == 0) {
								actors[i].direction = actors[i].directionTo(actors[found].posX, actors[found].posY);
							}
						}
					}
				} else if (focusActor != 0) {
					if (actors[focusActor].spriteIndex != 6 && actors[focusActor].spriteIndex != 9) {
						actors[focusActor].stance = 0;
					}
					focusActor = 0;
				}
			}
			// The speaker takes stance 1 only once the camera has arrived, and never for sprites 6
			// and 9.
			if (!cameraMoving && speaker != -1 && speaker != 19 && speaker != 20 && actors[focusActor].spriteIndex != 6 && actors[focusActor].spriteIndex != 9
					&& actors[focusActor].spriteIndex == speaker) {
				actors[focusActor].stance = 1;
			}
			if (Renderer.dialogState == 31) {
				Renderer.dialogState = 34;
			}
		}
		switch (scene) {
		case 0:
			runStateMachine();
			return true;
		case 16:
			// Scene 16 holds actor 0 with 0x20000000 until watchedActor goes idle, then releases
			// it and requests a fixed room.
			if (Actor.isIdle(actors[watchedActor])) {
				actors[0].actorFlags &= 0xdfffffff;
				flagsWord &= 0xfdffffff;
				requestRoom(284);
				break;
			}
			actors[0].actorFlags |= 0x20000000;
			// falls through
		case 10:
			// Scene 10 resets the count each tick, so resolveCollisions rebuilds it before the
			// check below.
			saveState[7] = 0;
			// falls through
		case 1:
		case 9:
		case 11:
			// 0x20000 is set only in scene 9; paintGame hides the HUD bar while it is set.
			if (scene == 9) {
				flagsWord |= 0x20000;
			} else {
				flagsWord &= ~0x20000;
			}
			// The world runs only when a dialog, item or action request is active or no screen
			// opens. KEY_STAR opens screen 26 and -7 opens screen 24, except in stance 12; the
			// screen checks are reached only when no request is active.
			if ((flagsWord & 4) == 0 && ((actionFlags & 1) != 0 || (flagsWord & 0x80) != 0 || (itemFlags & 1) != 0
					|| !openScreen(Renderer.keyCode == Canvas.KEY_STAR && actors[0].stance != 12, 26) && !openScreen(Renderer.keyCode == -7 && actors[0].stance != 12, 24))) {
				dialogDelay--;
				if (dialogDelay <= 0) {
					dialogDelay = 0;
					showPendingMessage();
				}
				// An open quick menu, or an item menu without 0x100, freezes the world. 0x100 lets
				// a single tick through.
				if ((moveFlags & 2) == 0 && ((itemFlags & 1) == 0 || (itemFlags & 0x100) != 0)) {
					if ((itemFlags & 0x100) != 0) {
						itemFlags &= ~0x100;
					}
					updateCamera(false);
					if (cooldownTicks > 0) {
						cooldownTicks--;
					}
					for (int i = 0; i < 19; i++) {
						actors[i].actorFlags &= ~0x80000;
					}
					stepPhysics();
					updateSprites();
					if ((flagsWord & 0x10) != 0) {
						pauseTimer--;
						if (pauseTimer == 0) {
							pauseTimer = 0;
							setActorsPaused(false, 0);
						}
					}
					drawCount = 0;
					for (int i = 0; i < 19; i++) {
						Actor actor = actors[i];
						if ((actor.actorFlags & 8) != 0) {
							if ((flagsWord & 0x80) == 0 && (actor.actorFlags & 2) == 0 && actor.kind != 1) {
								actor.applyMovement();
							}
							actor.renderX = Renderer.toFixedScreenX(0, actor.posX);
							actor.renderY = Renderer.toFixedScreenY(0, actor.posY);
							// Actors with drawDepth below 1024 are sorted into drawOrder. Sprite 9
							// in stance 7 sorts 42 pixels lower, and deeper actors are drawn after
							// the sorted ones.
							if (actor.drawDepth < 1024) {
								int py = actor.posY >> 8;
								if (actor.spriteIndex == 9 && actor.stance == 7) {
									py += 42;
								}
								drawOrder[drawCount++] = (actor.posX >> 8 & 0x3ff) << 8 | (py & 0x3ff) << 18 | (i & 0xff) << 0;
							}
						}
					}
					for (int i = 0; i < 19; i++) {
						Actor actor = actors[i];
						if ((actor.actorFlags & 8) != 0) {
							// Actors update unless paused (bit 2) or flagged 4. During a dialog,
							// sprites 9 and 29 are held still.
							if ((actor.actorFlags & 6) == 0 && ((flagsWord & 0x80) == 0 || actor.spriteIndex != 9 && actor.spriteIndex != 29)) {
								actor.update();
							}
							actor.updateState(false);
							if ((actor.actorFlags & 6) == 0 && (actor.actorFlags & 0x4000000) != 0 && actor.overlay.animIndex >= 0) {
								// The overlay follows attach point 0, whose high 16 bits are x and
								// low 16 bits a signed y, in pixels.
								actor.overlay.renderX = Renderer.toFixedScreenX(0, actor.posX + (actor.attachPoint(0) >> 16 << 8));
								actor.overlay.renderY = Renderer.toFixedScreenY(0, actor.posY + ((short) actor.attachPoint(0) << 8));
								actor.overlay.update();
							}
						}
					}
					if (actorsInUse > 1 && (actors[0].actorFlags & 6) == 0) {
						levelData.update();
					}
					if ((flagsWord & 0x80) == 0 && (itemFlags & 2) == 0 && (actionFlags & 2) == 0 && (moveFlags & 2) == 0 && scene != 16) {
						for (int i = 0; i < actorsInUse; i++) {
							resolveCollisions(actors[i].posX + actors[i].bounds[0 + actors[i].boxOffset], actors[i].posY + actors[i].bounds[1 + actors[i].boxOffset],
									actors[i].posX + actors[i].bounds[2 + actors[i].boxOffset], actors[i].posY + actors[i].bounds[3 + actors[i].boxOffset],
									i, 1);
						}
					}
					// The room's event fires once the count in saveState[7] equals the transition
					// value for kind 5 (scene 10) or 6 (scene 11).
					if (scene == 10 || scene == 11) {
						int type = scene == 10 ? 5 : 6;
						int room = 212 + (saveState[4] & 0xff);
						int needed = lookupTransition(type, room);
						if (saveState[7] == needed) {
							triggerEvent(type, room);
							applyTransitions();
							scene = chooseScene();
						}
					}
					flagsWord |= 0x40;
				}
			}
			break;
		case 4:
			// Sets a fixed progress step, saves and opens screen 22, freeing the world.
			saveState[6] = 78;
			writeSaveState();
			AppState.nextScreen = 22;
			AppState.flags |= 0x400a;
			disposeWorld();
			return true;
		case 5:
			// Restarts the current level at its start position: world reset, room from levelTable,
			// building from phase 1, health refilled.
			resetWorld();
			loadRoomPosition();
			scenePhase = 1;
			phaseFrame = 0;
			scene = 0;
			flagsWord &= ~0x10;
			saveState[2] = updateHealthCap();
			return true;
		case 7:
			flagsWord &= ~8;
			resetWorld();
			saveState[5] = saveState[4];
			// roomCode keeps the room in bits 0..8 and the entry point in bits 9..10.
			saveState[4] = (byte) ((roomCode & 0x1ff) - 212);
			scenePhase = 1;
			phaseFrame = 0;
			// Room value 72 goes to scene 14, the item picker, instead of building the room.
			if (saveState[4] == 72) {
				scene = 14;
				loadIndex = 0;
			} else {
				scene = 0;
			}
			return true;
		case 8:
			// Saves and returns to the title screen 6.
			writeSaveState();
			AppState.nextScreen = 6;
			AppState.flags |= 0xa;
			disposeWorld();
			return true;
		case 12:
			handleMenuAction();
			break;
		case 13: {
			pendingMessageId = 443;
			dialogDelay--;
			if (dialogDelay <= 0) {
				dialogDelay = 0;
				showPendingMessage();
			}
			if ((itemFlags & 4) != 0) {
				itemFlags = 0;
				selectedSlot = 0;
				Renderer.resetKeys();
				if ((actionFlags & 2) != 0) {
					actionFlags |= 1;
					break;
				}
				scene = chooseScene();
				break;
			}
			int previousLabel = statusText;
			// Cell 4 is not a quick slot: it shows 48 when something is held, otherwise 45.
			if (selectedSlot >= 4) {
				if (selectedSlot == 4) {
					if (actors[0].heldItem != -1) {
						statusText = 48;
						break;
					}
					statusText = 45;
				}
				break;
			}
			byte slotItem = saveState[26 + selectedSlot];
			// The label is 48 when offering or when the slot's item is already held, 47 for
			// another item, and 45 for an empty slot with nothing held. A change asks for a full
			// redraw (0xc0).
			if ((itemFlags & 0x20) != 0) {
				statusText = 48;
			} else if (slotItem != -1 && slotItem != actors[0].heldItem) {
				statusText = 47;
			} else if (actors[0].heldItem != -1) {
				statusText = 48;
			} else {
				statusText = 45;
			}
			if (statusText != previousLabel) {
				itemFlags |= 0xc0;
			}
			break;
		}
		case 14:
			// Once item animations are loaded, opens the picker (itemFlags 0x52) on the recipe
			// result, or on the item in the lowest filled quick slot, then counts owned items and
			// orders the row.
			if ((itemFlags & 2) == 0 && loadItemAnimations(true)) {
				phaseFrame = 0;
				itemFlags |= 0x52;
				selectedSlot = 0;
				if (selectedAction == 2) {
					selectedSlot = recipeTable[selectedGroup + 0];
				} else {
					for (int i = 29; i >= 26; i--) {
						if (saveState[i] != -1) {
							selectedSlot = saveState[i];
						}
					}
				}
				ownedItemCount = 0;
				for (int i = 0; i < 24; i++) {
					if (saveState[30 + i] != 0) {
						ownedItemCount++;
					}
				}
				for (int i = 0; i < menuOrder.length; i++) {
					menuOrder[i] = -1;
				}
				buildMenuOrder();
				if (ownedItemCount > 5) {
					cursorColumn = 2;
				} else {
					// cursorColumn places the cursor in the middle of the five-icon row, at most
					// index 2.
					cursorColumn = ownedItemCount >> 1;
				}
				scene = 15;
				pendingMessageId = 445;
				dialogDelay--;
				if (dialogDelay <= 0) {
					dialogDelay = 0;
					showPendingMessage();
				}
			}
			return true;
		case 15:
			equippedMask = 0;
			for (int i = 0; i < 4; i++) {
				byte slotItem = saveState[26 + i];
				if (slotItem != -1) {
					equippedMask += 1 << slotItem;
				}
			}
			if ((itemFlags & 4) != 0) {
				Renderer.resetKeys();
				itemFlags = 0;
				// Closing the picker returns to the previous room, kept in saveState[5].
				requestRoom(saveState[5] + 212);
				selectedSlot = 0;
				return true;
			}
			break;
		default:
			break;
		}
		// Requests raised this tick turn into scenes in priority order: room change, quick menu,
		// item menu, action. The 8 bits make a fresh item or action request wait one tick.
		if ((flagsWord & 8) != 0) {
			scene = 7;
		} else if ((moveFlags & 1) != 0) {
			moveFlags &= ~1;
			moveFlags |= 2;
			actors[0].moveMode = 5;
			setActorsPaused(true, -1);
		} else if ((itemFlags & 1) != 0) {
			if ((itemFlags & 8) != 0) {
				itemFlags &= ~8;
			} else if (saveState[4] == 72) {
				itemFlags &= ~0x81;
				itemFlags |= 0x42;
				scene = 15;
			} else {
				itemFlags &= ~1;
				itemFlags |= 0x42;
				scene = 13;
			}
		} else if ((actionFlags & 1) != 0) {
			if ((actionFlags & 8) != 0) {
				actionFlags &= ~8;
			} else {
				actionFlags &= ~1;
				actionFlags |= 0x12;
				scene = 12;
			}
		}
		// KEY_NUM0 in the item menu sets 0x800000. The party rotates once keyState bit 0x80 is
		// released, and partyIds takes the new order.
		if ((flagsWord & 0x800000) != 0 && (Renderer.keyState & 0x80) == 0) {
			rotateParty();
			flagsWord |= 2;
			itemFlags |= 0xc0;
			for (int i = 0; i < 3; i++) {
				partyIds[i] = actors[i].spriteIndex;
			}
			flagsWord &= ~0x800000;
			if ((itemFlags & 2) != 0) {
				itemFlags |= 0x40;
			}
		}
		// A set commit bit waits for keys 0x1b to be released. While open, bit 8 blinks every 4
		// frames, or every 2 once a direction is chosen, and the choice commits after the 8-tick
		// moveTimer.
		if ((moveFlags & 4) != 0) {
			if ((Renderer.keyState & 0x1b) == 0) {
				setActorsPaused(false, 0);
				queueMenuAction();
				moveFlags = 0;
				moveFlags |= 0x80;
			}
		} else if ((moveFlags & 2) != 0) {
			int period;
			if ((moveFlags & 0x70) != 0) {
				period = 2;
			} else {
				period = 4;
			}
			if (Renderer.frame % period == 0) {
				moveFlags ^= 8;
			}
			if ((moveFlags & 0x70) != 0) {
				if (moveTimer <= 0) {
					moveFlags |= 4;
				} else {
					moveTimer--;
				}
			}
		}
		updateSoftKeys();
		return false;
	}

	/**
	 * Sets the soft-key icons, each an index into the tile strip that paintSoftKeys draws at (2 +
	 * n) * 12; -1 means none.
	 */
	public static void updateSoftKeys() {
		rightSoftKey = -1;
		leftSoftKey = -1;
		if ((flagsWord & 4) != 0) {
			return;
		}
		if ((actionFlags & 2) != 0) {
			if ((actionFlags & 0x200) != 0) {
				leftSoftKey = 4;
			}
			if ((actionFlags & 0x100) != 0) {
				rightSoftKey = 0;
			}
		} else if ((flagsWord & 0x80) != 0) {
			if (!cameraMoving || (itemFlags & 2) != 0) {
				if ((Renderer.dialogFlags & 0x80) == 0 && Renderer.dialogPage < Renderer.dialogPages - 1) {
					leftSoftKey = 3;
				}
				rightSoftKey = 0;
			}
		} else if (scene == 9) {
			if ((roomTable[saveState[4] * 2 + 1] & 1) != 0
					&& (Renderer.dialogId != 526 || dialogSegment != 8 || Renderer.dialogState != 34 || Renderer.dialogPage < Renderer.dialogPages - 1)) {
				leftSoftKey = 3;
			}
			rightSoftKey = 2;
		} else if ((actionFlags & 1) == 0 && (flagsWord & 0x80) == 0 && (itemFlags & 1) == 0 && (actors[0].actorFlags & 0x10000) == 0
				&& (scene == 1 || scene == 10 || scene == 11)) {
			if (actors[0].stance != 4 && (moveFlags & 0x82) == 0) {
				leftSoftKey = 5;
			} else if ((moveFlags & 0x80) != 0) {
				moveFlags &= ~0x80;
			}
			rightSoftKey = 2;
		} else if ((itemFlags & 2) != 0 && ((itemFlags & 0x10) != 0 || (itemFlags & 0x20) == 0 || pendingItem < 0)) {
			rightSoftKey = 0;
		}
	}

	/**
	 * Puts selectedSlot at the cursor place and the following owned items after it, wrapping
	 * modulo ownedItemCount. Example: owned 2, 5, 9 with 5 selected gives idx 1 for 5, then 9 at
	 * 2, then 2 at 0.
	 */
	public static void buildMenuOrder() {
		int idx;
		if (ownedItemCount > 5) {
			idx = 2;
		} else {
			idx = ownedItemCount / 2;
		}
		menuOrder[idx++] = selectedSlot;
		for (int i = selectedSlot + 1; i != selectedSlot; i++) {
			// Past item 23 the index becomes -1, and the loop's ++ restarts it at 0.
			if (i >= 24) {
				i -= 25;
			} else if (saveState[30 + i] != 0 && ownedItemCount != 0) {
				menuOrder[idx % ownedItemCount] = (byte) i;
				idx++;
			}
		}
	}

	/**
	 * Consumes one key event and routes it by state: action prompt, dialog, item menu, quick menu,
	 * or free play in scenes 1, 10 and 11.
	 */
	public static void handleGameKey() {
		if (!Renderer.keyEvent) {
			return;
		}
		Renderer.keyEvent = false;
		// In scene 9 rooms with flag 1, the left soft key sets 0x4000000, and the dialog branch
		// then jumps to the last page.
		if (scene == 9 && (roomTable[saveState[4] * 2 + 1] & 1) != 0 && Renderer.keyCode == -6 && leftSoftKey == 3
				&& (Renderer.dialogId != 526 || dialogSegment != 8 || Renderer.dialogPage < Renderer.dialogPages - 1)) {
			flagsWord |= 0x4000000;
		}
		if ((actionFlags & 2) != 0) {
			// -7 or FIRE with right icon 0 answers "use" (0x44). -6 with left icon 4 answers
			// "cancel" (0x84). handleMenuAction reads both.
			if (Renderer.keyCode != -7 && Renderer.keyCode != Canvas.FIRE || rightSoftKey != 0) {
				if (Renderer.keyCode == -6 && leftSoftKey == 4) {
					actionFlags &= ~0x40;
					actionFlags |= 0x84;
				}
			} else {
				actionFlags &= ~0x80;
				actionFlags |= 0x44;
			}
		} else if ((flagsWord & 0x80) != 0) {
			if ((!cameraMoving || (itemFlags & 2) != 0) && rightSoftKey == 0) {
				if ((flagsWord & 0x4000000) != 0) {
					Renderer.dialogPage = Renderer.dialogPages;
					Renderer.dialogState = 35;
					Renderer.keyCode = -7;
				}
				Renderer.dialogKey(Renderer.keyCode);
			}
		} else if ((itemFlags & 2) != 0) {
			handleItemMenuKey(Renderer.keyCode);
		} else if ((moveFlags & 2) != 0) {
			handleQuickMenuKey(Renderer.keyCode);
		} else if (scene == 1 || scene == 10 || scene == 11) {
			if (Renderer.keyCode == -6 && leftSoftKey == 5 && (moveFlags & 2) == 0) {
				if ((actors[0].actorFlags & 0x10000) == 0 && actors[0].stance != 4) {
					moveFlags |= 1;
				}
			} else if (Renderer.keyCode == Canvas.FIRE && Renderer.hotspot != -1 && (flagsWord & 0x80) == 0 && (flagsWord & 0x80000) != 0 && cooldownTicks <= 0
					&& pendingMessageId == -1) {
				dialogDelay = 0;
				// FIRE on a hotspot queues message 441 plus its low 12 bits. A transition value of
				// -2, or a set message bit, cancels it, and another transition value replaces it.
				pendingMessageId = 441 + (Renderer.hotspot & 0xfff);
				int replaced = lookupTransition(2, pendingMessageId);
				if (replaced != -2 && !Renderer.testBits(saveState, pendingMessageId - 441, 0, 1, saveOffsetMessages)) {
					if (replaced > -1 && replaced != pendingMessageId) {
						lastHotspot = -1;
						pendingMessageId = replaced;
					}
				} else {
					pendingMessageId = -1;
				}
			}
		}
	}

	/**
	 * Only the first direction counts. FIRE commits now, while LEFT, RIGHT and UP choose the item
	 * menu, level message and room message and start the 8-tick delay.
	 */
	public static void handleQuickMenuKey(int key) {
		if ((moveFlags & 0x70) == 0) {
			if (key == Canvas.FIRE) {
				moveFlags |= 4;
			} else if (key == Canvas.LEFT) {
				moveFlags |= 0x40;
				moveTimer = 8;
			} else if (key == Canvas.RIGHT) {
				moveFlags |= 0x20;
				moveTimer = 8;
			} else if (key == Canvas.UP) {
				moveFlags |= 0x10;
				moveTimer = 8;
			}
		}
	}

	/**
	 * In picker mode (0x10), UP puts the selected owned item into a free quick slot (message 469
	 * when none) and DOWN takes it out and unequips holders. LEFT and RIGHT move the selection.
	 * FIRE in the slot row equips, or places the offered item. -7 closes unless an offer is
	 * pending.
	 */
	public static void handleItemMenuKey(int key) {
		int picking = (itemFlags & 0x10) != 0 ? 1 : 0;
		int offering = picking == 0 && (itemFlags & 0x20) != 0 ? 1 : 0;
		itemFlags |= 0xc0;
		int found = 0;
		int freeSlot = -1;
		int maxSlot;
		if (picking != 0) {
			maxSlot = 23;
			// The scan runs 29 down to 26, so freeSlot ends as the slot holding the selection or,
			// if none, the lowest empty slot.
			for (int i = 29; i >= 26; i--) {
				if (saveState[i] == selectedSlot) {
					freeSlot = i;
					found = 1;
					break;
				}
				if (saveState[i] == -1) {
					freeSlot = i;
				}
			}
		} else {
			maxSlot = 4;
		}
		if (offering != 0 && pendingItem >= 0 || key != -7) {
			if (picking != 0 && found == 0 && key == Canvas.UP) {
				if (freeSlot == -1) {
					pendingMessageId = 469;
				} else if (saveState[30 + selectedSlot] != 0) {
					saveState[freeSlot] = selectedSlot;
				}
			} else if (picking != 0 && found != 0 && key == Canvas.DOWN) {
				if (freeSlot != -1) {
					for (int i = 0; i < actorsInUse; i++) {
						if (actors[i].heldItem == saveState[freeSlot]) {
							actors[i].unequip();
						}
					}
					saveState[freeSlot] = -1;
				}
			} else {
				if (key == Canvas.RIGHT) {
					byte previous = selectedSlot;
					// In the picker, the selection wraps over 0..23 and skips unowned items,
					// stopping if it returns to the start. In the slot row it is clamped to 0..4.
					do {
						selectedSlot++;
						if (selectedSlot > maxSlot) {
							if (picking != 0) {
								selectedSlot = 0;
							} else {
								selectedSlot = (byte) maxSlot;
							}
						}
					} while (picking != 0 && previous != selectedSlot && saveState[30 + selectedSlot] == 0);
					if (picking != 0) {
						buildMenuOrder();
					}
					return;
				}
				if (key == Canvas.LEFT) {
					byte previous = selectedSlot;
					do {
						selectedSlot--;
						if (selectedSlot < 0) {
							if (picking != 0) {
								selectedSlot = (byte) maxSlot;
							} else {
								selectedSlot = 0;
							}
						}
					} while (picking != 0 && previous != selectedSlot && saveState[30 + selectedSlot] == 0);
					if (picking != 0) {
						buildMenuOrder();
					}
					return;
				}
				if (key == Canvas.KEY_NUM0) {
					flagsWord |= 0x800000;
				} else if (key == Canvas.FIRE && picking == 0) {
					itemFlags |= 0x40;
					if (offering == 0) {
						int slotIdx = selectedSlot;
						if (slotIdx < 0) {
							slotIdx += 5;
						}
						// Equips the slot's item when it differs from the held one and canEquip
						// allows it. Choosing the held item or an empty slot unequips.
						if (slotIdx < 4 && saveState[26 + slotIdx] != -1 && saveState[26 + slotIdx] != actors[0].heldItem) {
							actors[0].unequip();
							if (actors[0].canEquip(objectFlags[saveState[26 + slotIdx] * 6 + 0], true)) {
								byte picked = saveState[26 + slotIdx];
								actors[0].equip(picked);
							}
						} else {
							actors[0].unequip();
						}
					} else if (pendingItem != -1) {
						// The offered item goes into the selected quick slot, and anyone holding
						// the replaced item unequips. Action 7 is then queued with the displaced
						// item, or with the offered item when cell 4 is chosen.
						int slotItem;
						if (selectedSlot < maxSlot) {
							slotItem = saveState[26 + selectedSlot];
							for (int i = 0; i < actorsInUse; i++) {
								if (actors[i].heldItem == slotItem) {
									actors[i].unequip();
								}
							}
							saveState[26 + selectedSlot] = (byte) pendingItem;
						} else {
							slotItem = pendingItem;
						}
						queueAction(7, 256, slotItem);
						pendingItem = -1;
					}
				}
			}
		} else {
			itemFlags |= 4;
		}
	}

	/**
	 * Draws the world from the state updateGame left, then overlays HUD, menus, dialog and soft
	 * keys. It returns early while loading, or while a screen is open that asks for no redraw.
	 */
	public static void paintGame(Graphics g) {
		// AppState flag 0x400000 forces every layer to be redrawn on this frame.
		if ((AppState.flags & 0x400000) != 0 && !AppState.loading) {
			if ((itemFlags & 0x10) != 0) {
				flagsWord |= 0x200;
				itemFlags |= 0x40;
			} else {
				if ((actionFlags & 2) != 0) {
					actionFlags |= 0x20;
				}
				if ((itemFlags & 2) != 0) {
					itemFlags |= 0xc0;
				}
			}
		}
		if ((flagsWord & 0x200) != 0) {
			flagsWord &= ~0x200;
			clearColor = 0;
			g.setColor(clearColor);
			g.fillRect(Renderer.left, Renderer.top, Renderer.width, Renderer.height);
			flagsWord |= 0x80000;
		}
		Renderer.setText(gameChars, gameIndex);
		if (AppState.loading) {
			// The loading text blinks every other frame.
			paintLoading(g, 0, 0, 1, phaseFrame++ % 2 == 0, 1);
			return;
		}
		if ((flagsWord & 4) != 0) {
			if ((AppState.flags & 0x400000) == 0 && (attributes[2] & 0x40) == 0) {
				return;
			}
			Renderer.setViewSize(savedViewWidth, savedViewHeight, false);
		}
		// The world is redrawn only after updateGame has set 0x40 this tick.
		if ((scene == 1 || scene == 9 || scene == 11 || scene == 16 || scene == 12 && (actionFlags & 0x20) != 0 || scene == 13 && (itemFlags & 0x80) != 0
				|| scene == 10) && (flagsWord & 0x40) != 0) {
			if (scene == 13) {
				itemFlags &= ~0x80;
				itemFlags |= 0x40;
			}
			if (scene == 12) {
				actionFlags &= ~0x20;
			}
			// With 0x400000, only the first drawOrder entry is drawn on a white fill. With
			// 0x200000, the frame is cleared and the actors unpaused.
			if ((flagsWord & 0x400000) == 0) {
				if ((flagsWord & 0x200000) != 0) {
					flagsWord &= ~0x200000;
					setActorsPaused(false, 0);
					g.setColor(clearColor);
					g.fillRect(Renderer.left, Renderer.top, Renderer.width, Renderer.height);
				} else {
					flagsWord |= 2;
					Renderer.drawLayer(0, g, cameraX, cameraY, false);
					// Shake offsets apply to this layer draw only.
					cameraY = 0;
					cameraX = 0;
					drawCount = appendEffects(drawCount);
					paintSorted(g, drawCount);
					paintHighlights(g);
					for (int i = 0; i < 19; i++) {
						Actor actor = actors[i];
						if ((actor.actorFlags & 8) != 0 && actor.drawDepth >= 1024) {
							actor.render(g);
						}
					}
					if (actorsInUse > 1 && scene != 9) {
						levelData.render(g, actors[0].renderX >> 8, actors[0].boxY);
					}
				}
			} else {
				clearColor = 16777215;
				g.setColor(clearColor);
				g.fillRect(Renderer.left, Renderer.top, Renderer.width, Renderer.height);
				paintSorted(g, 1);
			}
			clearColor = 0;
			Renderer.drawFade(g, clearColor);
		}
		if ((flagsWord & 0x80) == 0 && (flagsWord & 0x20000) == 0 && (flagsWord & 2) != 0) {
			paintHudBar(g);
			flagsWord &= ~2;
		}
		if ((itemFlags & 2) != 0) {
			paintMenu(g);
		}
		// The dialog box appears once the camera has arrived (or over the item menu), with a
		// colour chosen by speaker and a name bar for speakers other than 19 and 20.
		if ((flagsWord & 0x80) != 0 && (Renderer.dialogFlags & 1) != 0 && (!cameraMoving || (itemFlags & 2) != 0)) {
			flagsWord &= ~2;
			int barY = Renderer.lineHeight(0) - 2 + 3;
			int speaker = Renderer.speaker;
			int color;
			if (speaker == 19) {
				color = 16312472;
			} else if (speaker == 20) {
				color = 16777215;
			} else {
				color = 16775384;
			}
			if (speaker != -1 && speaker != 19 && speaker != 20) {
				paintSpeakerName(g, barY);
			}
			if ((Renderer.dialogId == 529 || Renderer.dialogId == 534 || Renderer.dialogId == 540) && speaker == 20 && Renderer.frame % 20 != 0) {
				int iy = Renderer.top + Renderer.height - 12;
				int ix = Renderer.left + 12;
				g.drawRegion(spriteSets[1].images[0], 84, 0, 12, 12, 0, ix, iy, Graphics.TOP | Graphics.LEFT);
			}
			Renderer.drawDialog(g, Renderer.frame, 0, barY, 0, color);
		}
		if ((actionFlags & 2) != 0) {
			paintTopBar(g);
		}
		// An open screen is painted inside its menu box, then the view returns to the saved size
		// for the text box.
		if ((flagsWord & 4) != 0) {
			setMenuBox(menuBoxWidth, menuBoxHeight, false);
			paint(g);
			Renderer.setViewSize(savedViewWidth, savedViewHeight, false);
			paintText(g);
			Renderer.setText(gameChars, gameIndex);
		} else {
			paintSoftKeys(g, leftSoftKey, rightSoftKey);
		}
	}

	/**
	 * Right-aligned HUD: a frame at the top, the held item's icon, one pip per cap point 7 pixels
	 * apart (filled up to saveState[2]), party portraits 8 pixels apart, and blinking quick-menu
	 * arrows in the center.
	 */
	public static void paintHudBar(Graphics g) {
		int anim = 0;
		int transform = -1;
		int palette = 0;
		byte[] hudSprites = (byte[]) Renderer.resources[spriteHandles[0]];
		int x = Renderer.width;
		int y = 0;
		Renderer.drawFrame(g, x, y, anim, 9, transform, true, palette, hudSprites);
		if (actors[0].heldItem != -1) {
			Renderer.drawFrame(g, x - 9, y + 9, iconTable[actors[0].heldAnimBase], 0, transform, true, palette,
					(byte[]) Renderer.resources[spriteHandles[spriteTable[actors[0].heldItem * 6 + 1]]]);
		}
		if ((flagsWord & 0x8000000) == 0) {
			y += 19;
			byte max = updateHealthCap();
			int k = 0;
			while (k < max) {
				if (k < saveState[2]) {
					Renderer.drawFrame(g, x, y, anim, 10, transform, true, palette, hudSprites);
				} else {
					Renderer.drawFrame(g, x, y, anim, 11, transform, true, palette, hudSprites);
				}
				k++;
				y += 7;
			}
		}
		int partyX = Renderer.width - 18 - (actorsInUse - 1) * 8;
		int partyY = 0;
		int s = actorsInUse - 1;
		while (s >= 0) {
			Renderer.drawFrame(g, partyX, partyY, anim, 18 + actors[s].spriteIndex, transform, true, palette, hudSprites);
			s--;
			partyX += 8;
		}
		int centerX = Renderer.width >> 1;
		int centerY = Renderer.height >> 1;
		if ((moveFlags & 0x10) != 0) {
			if ((moveFlags & 8) != 0) {
				Renderer.drawFrame(g, centerX, centerY, anim, 8, transform, true, palette, hudSprites);
			}
		} else if ((moveFlags & 0x40) != 0) {
			if ((moveFlags & 8) != 0) {
				Renderer.drawFrame(g, centerX, centerY, anim, 2, transform, true, palette, hudSprites);
			}
		} else if ((moveFlags & 0x20) != 0) {
			if ((moveFlags & 8) != 0) {
				Renderer.drawFrame(g, centerX, centerY, anim, 5, transform, true, palette, hudSprites);
			}
		} else if ((moveFlags & 2) != 0) {
			int step = 9;
			for (int n = 0; n < step; n += 3) {
				Renderer.drawFrame(g, centerX, centerY, anim, n + ((moveFlags & 8) != 0 ? 1 : 0), transform, true, palette, hudSprites);
			}
		}
		int labelX = Renderer.width >> 1;
		int labelY = Renderer.height;
		// The status label is 45 + moveMode, adjusted for the held item. It is hidden for 45 and
		// 1; its box is 8 tiles (96 pixels) centered at the bottom.
		if (scene == 7) {
			statusText = 1;
		} else if (scene != 13) {
			statusText = 45 + actors[0].moveMode;
		}
		int hand = actors[0].heldItem;
		if (statusText == 45 && hand != -1 && (actors[0].actorFlags & 0x1200) == 0 && ((objectFlags[hand * 6 + 0] & 0x80000) != 0 || hand == 8)) {
			statusText = 58;
		}
		if (statusText == 58 && hand == 8) {
			statusText = 49;
		}
		if (scene == 16) {
			statusText = 45;
		}
		if ((flagsWord & 0x80) == 0 && statusText != 45 && statusText != 1) {
			int bx = labelX + (Renderer.left - 48);
			int by = labelY + (Renderer.top - 12);
			int c = 0;
			while (c < 8) {
				int srcCol;
				if (c != 0 && c != 7) {
					srcCol = 1;
				} else {
					srcCol = 0;
				}
				int flip;
				if (c == 7) {
					flip = 2;
				} else {
					flip = 0;
				}
				g.drawRegion(spriteSets[1].images[0], srcCol * 12, 0, 12, 12, flip, bx, by, Graphics.TOP | Graphics.LEFT);
				c++;
				bx += 12;
			}
			Renderer.drawText(g, statusText, Renderer.width >> 1, Renderer.height - 8, 15, 0, 0, 0);
		}
	}

	/**
	 * Redraws only when itemFlags 0x40 asks. It draws the slot row, a description band sized to
	 * its text, and in picker mode the five-icon row of owned items with equipped marks.
	 */
	public static void paintMenu(Graphics g) {
		int anim = 0;
		byte[] hudSprites = (byte[]) Renderer.resources[spriteHandles[0]];
		if ((itemFlags & 0x40) != 0) {
			itemFlags &= ~0x40;
			if ((actionFlags & 2) != 0) {
				actionFlags |= 0x10;
			}
			Renderer.setText(menuChars, menuIndex);
			int picking = (itemFlags & 0x10) != 0 ? 1 : 0;
			int offering = picking == 0 && (itemFlags & 0x20) != 0 ? 1 : 0;
			int hasSel = 0;
			int transform = -1;
			int palette = 0;
			if (picking != 0) {
				int ex = Renderer.left;
				int ey = Renderer.top;
				int ew = Renderer.width;
				int eh = Renderer.height;
				g.setColor(0);
				g.fillRect(ex, ey, ew, eh);
				int hb = Renderer.lineHeight(0) + 2;
				g.setColor(4204624);
				g.fillRect(ex, ey, ew, hb);
				ex++;
				ey++;
				ew -= 2;
				hb -= 2;
				g.setColor(16312472);
				g.fillRect(ex, ey, ew, hb);
				Renderer.drawText(g, 26, Renderer.width / 2, (Renderer.lineHeight(0) + 2) / 2, 15, 0, 0, 0);
			}
			int startX = picking != 0 ? menuStartX : menuLeftX;
			int dy = picking != 0 ? -18 : 0;
			int allFilled = 1;
			int shownNew = 0;
			int iconOffset = 7;
			Renderer.drawFrame(g, startX, slotRowY + dy, anim, 16, transform, true, palette, hudSprites);
			g.setColor(4204624);
			// The background behind the row is one 13-pixel cell per slot plus 2 pixels on each
			// side.
			g.fillRect(startX + Renderer.left - 2, Renderer.top + slotRowY + dy - 2, (picking != 0 ? 4 : 5) * 13 + 4, 17);
			int cells = picking != 0 ? 4 : 5;
			int ci = 0;
			while (ci < cells) {
				int bgColor;
				if (picking != 0 && saveState[26 + ci] == selectedSlot) {
					bgColor = 14313822;
				} else if (ci == 4) {
					bgColor = 14313822;
				} else if (ci % 2 == 0) {
					bgColor = 8475440;
				} else {
					bgColor = 7029566;
				}
				g.setColor(bgColor);
				g.fillRect(startX + Renderer.left, Renderer.top + slotRowY + dy, 13, 13);
				if (ci < 4) {
					if (saveState[26 + ci] != -1) {
						Renderer.drawFrame(g, startX + iconOffset, slotIconY + dy, iconTable[(saveState[26 + ci] + 4) * 4], 0, transform, true, palette,
								(byte[]) Renderer.resources[spriteHandles[spriteTable[saveState[26 + ci] * 6 + 1]]]);
						if (ci == selectedSlot) {
							hasSel = 1;
						}
					} else {
						allFilled = 0;
						// In the picker, the first empty slot previews the selected item when it
						// is owned and not yet in a slot.
						if (picking != 0 && shownNew == 0 && (equippedMask & 1 << selectedSlot) == 0) {
							shownNew = 1;
							if (saveState[30 + selectedSlot] != 0) {
								Renderer.drawFrame(g, startX + iconOffset, slotIconY + dy, iconTable[(4 + selectedSlot) * 4], 0, transform, true, palette,
										(byte[]) Renderer.resources[spriteHandles[spriteTable[selectedSlot * 6 + 1]]]);
								Renderer.drawFrame(g, startX + 7, slotIconY + dy, anim, 17, transform, true, palette, hudSprites);
							}
						}
					}
				} else if (offering != 0 && pendingItem >= 0) {
					Renderer.drawFrame(g, startX + iconOffset, slotIconY + dy, iconTable[(pendingItem + 4) * 4], 0, transform, true, palette,
							(byte[]) Renderer.resources[spriteHandles[spriteTable[pendingItem * 6 + 1]]]);
				}
				ci++;
				startX += 13;
			}
			if (picking != 0) {
				int firstX = menuStartX;
				int count = 4;
				for (int n = 0; n < count; n++) {
					if (saveState[26 + n] == selectedSlot) {
						Renderer.drawFrame(g, firstX + 7 + n * 13, slotIconY + dy, anim, 14, transform, true, palette, hudSprites);
						break;
					}
				}
			}
			int label;
			if (picking != 0) {
				// Item ids double as text ids for the description. 27 is used for an unowned pick
				// and 24 when nothing is chosen.
				label = saveState[30 + selectedSlot] == 0 ? 27 : selectedSlot;
			} else if (hasSel != 0) {
				label = saveState[26 + selectedSlot];
			} else if (offering != 0 && pendingItem >= 0) {
				label = pendingItem;
			} else {
				label = 24;
			}
			// At least 3 lines are reserved, and the band grows upward from descBoxBottom as the
			// text wraps.
			int lines = Renderer.drawText(null, label, 0, 0, 0, 0x1000000 | textWrapWidth, 0, 0);
			if (lines < 3) {
				lines = 3;
			}
			int bandH = lines * (Renderer.lineHeight(0) - 3);
			g.setColor(3342336);
			g.fillRect(Renderer.left - 1, Renderer.top + descBoxBottom - bandH, descBoxWidth, bandH + 8);
			g.setColor(16312472);
			g.fillRect(Renderer.left + 0, Renderer.top + descInnerBottom - bandH, descInnerWidth, bandH + 6);
			g.setColor(0);
			Renderer.drawText(g, label, 3, descBottom - bandH, 0, 0x1000000 | descWrapWidth, 0, 0);
			if (picking != 0) {
				int oy = descBoxBottom - bandH - 13;
				if (Renderer.height > 240) {
					Renderer.drawFrame(g, 24, oy, 0, 0, transform, true, palette, (byte[]) Renderer.resources[spriteHandles[spriteTable[175]]]);
				}
				g.setColor(8475440);
				g.fillRect(Renderer.left, Renderer.top + oy, Renderer.width, 13);
				int iconX = 7;
				int iconY = oy + 7;
				// rowX starts so the cursor column lands exactly at menuCenterX, with an extra 16
				// pixels on both sides of it.
				int rowX = menuCenterX - cursorColumn * 13 - 16;
				for (int slot = 0; slot < 5; slot++) {
					byte pick = menuOrder[slot];
					if (slot == cursorColumn) {
						rowX += 16;
					}
					if (pick != -1) {
						Renderer.drawFrame(g, rowX + iconX, iconY, iconTable[(4 + pick) * 4], 0, transform, true, palette,
								(byte[]) Renderer.resources[spriteHandles[spriteTable[pick * 6 + 1]]]);
						if ((equippedMask & 1 << pick) != 0) {
							g.setColor(16775384);
							g.fillRect(Renderer.left + rowX + iconX - 4, Renderer.top + iconY - 4 - 1, 9, 9);
							Renderer.drawText(g, 25, rowX + iconX, iconY - 1, 15, 0, 0, 0);
						}
					}
					if (slot == cursorColumn && saveState[30 + selectedSlot] != 0) {
						int cursor;
						if (allFilled == 0 && (equippedMask & 1 << pick) == 0) {
							cursor = 12;
						} else {
							cursor = 13;
						}
						Renderer.drawFrame(g, menuCenterX + 7, oy + 7, anim, cursor, transform, true, palette, hudSprites);
					}
					if (slot == cursorColumn) {
						rowX += 16;
					}
					rowX += 13;
				}
			} else {
				Renderer.drawFrame(g, menuLeftX + selectedSlot * 13 + 7, slotRowY + 7, anim, 15, transform, true, palette, hudSprites);
			}
			Renderer.setText(gameChars, gameIndex);
		}
	}

	public static void paintText(Graphics g) {
		int cur = attributes[20] & 0xff;
		if (AppState.screen == 24 && (cur == 1 || cur == 4) || AppState.screen == 28 || AppState.screen == 29) {
			Renderer.setText(textBuffer, textLength);
			textPos = 0;
			appendText(8, charTable, charIndex);
			int h = Renderer.drawText(null, 0, 5, 0, 0, 0x1000000 | textWrapWidth, 0, 0) * Renderer.lineHeight(0);
			g.setColor(4204624);
			g.fillRect(Renderer.left + 0, Renderer.top + textBoxBottom - h, textBoxWidth, h + 10);
			g.setColor(16312472);
			g.fillRect(Renderer.left + 2, Renderer.top + textInnerBottom - h, textInnerWidth, h + 6);
			Renderer.drawText(g, 0, 5, textBottom - h, 0, 0x1000000 | textWrapWidth, 0, 0);
		}
	}

	public static void paintTopBar(Graphics g) {
		int forceRedraw = (AppState.flags & 0x400000) != 0 ? 1 : 0;
		if ((actionFlags & 0x10) != 0) {
			forceRedraw = 1;
			actionFlags &= ~0x10;
			textPos = 0;
			if ((actionFlags & 0x2000) != 0) {
				appendText(4, gameChars, gameIndex);
			}
			if ((actionFlags & 0x400) != 0) {
				appendText(6 + selectedGroup, gameChars, gameIndex);
			}
			appendText(selectedAction + 30, gameChars, gameIndex);
			if ((actionFlags & 0x800) != 0) {
				appendText(6 + selectedGroup, gameChars, gameIndex);
			}
			if ((actionFlags & 0x4000) != 0) {
				int separator = 0;
				int group = selectedGroup;
				for (int m = 1; m <= 3; m++) {
					byte member = recipeTable[group + m];
					if (member != -1) {
						if (separator != 0) {
							appendText(3, gameChars, gameIndex);
						}
						appendText(6 + member, gameChars, gameIndex);
						separator = 1;
					}
				}
				appendText(5, gameChars, gameIndex);
				appendText(6 + recipeTable[group + 0], gameChars, gameIndex);
			}
			if ((actionFlags & 0x1000) != 0) {
				appendText(2, gameChars, gameIndex);
			} else if ((actionFlags & 0x8000) != 0) {
				appendText(2, gameChars, gameIndex);
			}
		}
		if (forceRedraw != 0) {
			Renderer.setText(textBuffer, textLength);
			int h = Renderer.drawText(null, 0, 5, 0, 0, 0x1000000 | textWrapWidth, 0, 0) * Renderer.lineHeight(0);
			g.setColor(4204624);
			g.fillRect(Renderer.left + 0, Renderer.top + textBoxBottom - h, textBoxWidth, h + 10);
			g.setColor(16312472);
			g.fillRect(Renderer.left + 2, Renderer.top + textInnerBottom - h, textInnerWidth, h + 6);
			Renderer.drawText(g, 0, 5, textBottom - h, 0, 0x1000000 | textWrapWidth, 0, 0);
			Renderer.setText(gameChars, gameIndex);
		}
	}

	public static void appendText(int id, char[] chars, int[] index) {
		int start = textPos;
		int len = index[id] >> 16;
		int off = index[id] & 0xffff;
		int i;
		for (i = 0; i < len; i++) {
			textBuffer[start + i] = chars[off + i];
		}
		textPos += i;
		textLength[0] = textPos << 16 | 0;
	}

	/**
	 * Icons come from the tile strip, 12 pixels per index. With no left icon, the picker blanks
	 * that corner, and the item menu asks to be redrawn.
	 */
	public static void paintSoftKeys(Graphics g, int left, int right) {
		int y = Renderer.top + Renderer.height - 12;
		if (right != -1) {
			int x = Renderer.left + Renderer.width - 13;
			g.drawRegion(spriteSets[1].images[0], (2 + right) * 12, 0, 12, 12, 0, x, y, Graphics.TOP | Graphics.LEFT);
		}
		if (left != -1) {
			g.drawRegion(spriteSets[1].images[0], (2 + left) * 12, 0, 12, 12, 0, Renderer.left, y, Graphics.TOP | Graphics.LEFT);
		} else if ((itemFlags & 0x10) != 0) {
			g.setColor(0);
			g.fillRect(Renderer.left, y, 12, 12);
		} else if ((itemFlags & 2) != 0) {
			itemFlags |= 0xc0;
		}
	}

	/**
	 * Exchange sort by sortKeyOf, ascending, with the higher id first on ties, then draws actors
	 * by id and effects by slot (id - 19).
	 */
	public static void paintSorted(Graphics g, int count) {
		for (int i = 0; i < count - 1; i++) {
			for (int j = i + 1; j < count; j++) {
				int swap = 0;
				int first = drawOrder[i];
				int second = drawOrder[j];
				int keyFirst = sortKeyOf(first);
				int keySecond = sortKeyOf(second);
				if (keyFirst == keySecond) {
					if ((first >> 0 & 0xff) < (second >> 0 & 0xff)) {
						swap = 1;
					}
				} else if (keyFirst > keySecond) {
					swap = 1;
				}
				if (swap != 0) {
					drawOrder[i] = second;
					drawOrder[j] = first;
				}
			}
		}
		for (int i = 0; i < count; i++) {
			int packed = drawOrder[i];
			int id = packed >> 0 & 0xff;
			int px = packed >> 8 & 0x3ff;
			int py = packed >> 18 & 0x3ff;
			if (id < 19) {
				actors[id].render(g);
			} else if (id < 34) {
				drawEffect(g, id - 19, px, py);
			}
		}
	}

	/**
	 * Level fields 6 and 7 hold room codes (212 + room) for the start room and previous room.
	 */
	public static void loadRoomPosition() {
		int base = saveState[6] * 13;
		if (levelTable != null) {
			saveState[4] = (byte) (levelTable[base + 6] - 212);
			saveState[5] = (byte) (levelTable[base + 7] - 212);
		}
		lastPartyKey = -2;
	}

	/**
	 * Screens other than 23 and -1 open over the world with music stopped. 23 and -1 close the
	 * screen, unpause actors and, unless the game is ending (scene 8), ask updateGame to restart
	 * the world track.
	 */
	public static void setScreen(int screenId) {
		AppState.flags &= ~0xa;
		AppState.screen = screenId;
		if (screenId != 23 && screenId != -1) {
			flagsWord |= 4;
			enterScreen();
			stopMusic();
		} else {
			flagsWord &= ~4;
			setActorsPaused(false, 0);
			leaveScreen();
			AppState.flags |= 0x100000;
			if (scene != 8) {
				AppState.flags |= 0x40000;
			}
			Renderer.resetKeys();
		}
	}

	public static boolean openScreen(boolean open, int screenId) {
		if ((flagsWord & 4) == 0 && open) {
			savedViewWidth = Renderer.width;
			savedViewHeight = Renderer.height;
			setActorsPaused(true, -1);
			setScreen((byte) screenId);
			return true;
		}
		return false;
	}

	/**
	 * Bit 0x800 applies the change only when flagsWord 0x40000 is set; otherwise it returns true
	 * and nothing moves. Example: code 0x2D4 is room 212 with entry 1. 0x208 marks the pending
	 * change and asks for a clear.
	 */
	public static boolean requestRoom(int code) {
		int once = (code & 0x800) != 0 ? 1 : 0;
		int entry = code >> 9 & 3;
		if (once != 0 && (flagsWord & 0x40000) == 0) {
			return true;
		}
		int replaced = lookupTransition(7, code & 0x1ff);
		if (replaced >= 0) {
			roomCode = replaced;
		} else {
			roomCode = code & 0x1ff;
		}
		roomCode |= (entry & 3) << 9;
		flagsWord |= 0x208;
		flagsWord &= ~0x41000;
		actors[0].actorFlags &= ~512;
		return false;
	}

	/**
	 * A pause request with mode 0 does nothing. Pausing and unpausing touch bit 2 of live actors
	 * only.
	 */
	public static void setActorsPaused(boolean paused, int mode) {
		if (paused && mode == 0) {
			return;
		}
		for (int i = 0; i < 19; i++) {
			Actor actor = actors[i];
			if ((actor.actorFlags & 8) != 0) {
				if (paused) {
					actor.actorFlags |= 2;
				} else {
					actor.actorFlags &= ~2;
				}
			}
		}
	}

	/**
	 * Hands out the first pool actor from slot 3 whose live bit 8 is clear, or -1 when all are
	 * live. Kinds 0..2 are placed there; other kinds get the index without placeAt.
	 */
	public static int spawnFromPool(int x, int y, int kind, int depth, int type, int saveBit) {
		int i = 0;
		while (3 + i < actors.length) {
			Actor actor = actors[3 + i];
			if ((actor.actorFlags & 8) != 0) {
				i++;
				continue;
			}
			switch (kind) {
			case 0:
			case 1:
			case 2:
				actor.placeAt(x, y, depth, kind, type, saveBit);
				break;
			default:
				break;
			}
			return 3 + i;
		}
		return -1;
	}

	/**
	 * Order of checks: pending room change gives 7, flagsWord 0x2000000 gives 16, then room flags:
	 * bits 1 or 2 give 9, 4 gives 10, 8 gives 11, and anything else 1.
	 */
	public static int chooseScene() {
		int idx = saveState[4] * 2 + 1;
		short flags = roomTable[idx];
		if ((flagsWord & 8) != 0) {
			return 7;
		}
		if ((flagsWord & 0x2000000) != 0) {
			return 16;
		}
		if ((flags & 3) != 0) {
			return 9;
		}
		if ((flags & 4) != 0) {
			return 10;
		}
		if ((flags & 8) != 0) {
			return 11;
		}
		return 1;
	}

	/**
	 * Resets stance and pose of live units outside the 0x10000 group (except sprites 6 and 9),
	 * then enters dialog mode with the camera moving. Scene 9 plays the stored range, and other
	 * scenes the whole dialog.
	 */
	public static void startDialog(int dialogId) {
		moveFlags = 0;
		pendingChoice = -1;
		for (int i = 0; i < actors.length; i++) {
			if ((actors[i].actorFlags & 8) != 0 && (actors[i].actorFlags & 0x10000) == 0 && actors[i].spriteIndex != 6 && actors[i].spriteIndex != 9
					&& actors[i].kind == 0) {
				actors[i].stance = 0;
				actors[i].resetPose();
			}
		}
		dialogStep = 0;
		actors[0].actorFlags &= ~512;
		flagsWord |= 0x80;
		cameraMoving = true;
		int start;
		int length;
		if (scene == 9) {
			start = dialogStart;
			length = dialogEnd - dialogStart;
		} else {
			length = -1;
			start = -1;
		}
		Renderer.openDialog(dialogId, start, length, Renderer.width, 0, 0, 0);
		if (dialogId != -1) {
			if (dialogId == 505) {
				flagsWord |= 0x20000000;
			} else if (dialogId == 556) {
				flagsWord |= 0x40000000;
				resultCode = 17;
			}
		}
	}

	/**
	 * Leaves dialog mode and blocks hotspot FIRE for 16 ticks. Outside the item menus, it clears
	 * 0x80000 until paintGame's next clear and runs follow-ups by dialog id and flags, and event
	 * kind 2 runs unless 0x100000 is set.
	 */
	public static void endDialog(boolean resetScene) {
		Renderer.resetKeys();
		flagsWord &= ~0x80;
		cooldownTicks = 16;
		if (scene != 15 && scene != 13) {
			flagsWord &= ~0x80000;
			flagsWord |= 0x200;
			if (resetScene) {
				scene = chooseScene();
			}
			actors[0].resetPose();
			focusActor = 0;
			if ((actors[0].actorFlags & 0x800) != 0) {
				actors[0].actorFlags &= ~0x800;
			}
			if (Renderer.dialogId == 452) {
				scene = 5;
			} else if (Renderer.dialogId == 504) {
				scene = 5;
			} else if ((flagsWord & 0x8000) != 0) {
				scene = 8;
				flagsWord &= ~0x8000;
			} else if ((flagsWord & 0x20000000) != 0) {
				saveState[10] = 1;
				flagsWord &= 0xdfffffff;
			} else if ((flagsWord & 0x40000000) != 0) {
				int slot = findActorSlot(resultCode);
				if (slot != -1) {
					queueAction(13, 256, slot);
				}
				flagsWord &= 0xbfffffff;
			}
			if ((flagsWord & 0x100000) == 0) {
				triggerEvent(2, Renderer.dialogId);
				applyTransitions();
			}
			return;
		}
		itemFlags |= 0xc0;
	}

	public static void requestScene(boolean done) {
		if (done) {
			pendingMessageId = 452;
		} else if ((flagsWord & 0x80) == 0) {
			scene = 5;
		}
	}

	/**
	 * LEFT requests the item menu, UP queues the room's message (518 under flagsWord 0x8000000),
	 * and RIGHT queues the level's message field 8, each possibly replaced by its transition.
	 */
	public static void queueMenuAction() {
		if ((moveFlags & 0x40) != 0) {
			itemFlags |= 1;
		} else if ((moveFlags & 0x10) != 0) {
			if ((flagsWord & 0x8000000) == 0) {
				pendingMessageId = roomTable[saveState[4] * 2 + 0];
			} else {
				pendingMessageId = 518;
			}
			int replaced = lookupTransition(2, pendingMessageId);
			if (replaced > 0) {
				pendingMessageId = replaced;
			}
			lastHotspot = -1;
		} else if ((moveFlags & 0x20) != 0) {
			pendingMessageId = levelTable[saveState[6] * 13 + 8];
			lastHotspot = -1;
		}
	}

	/**
	 * Ignored while an action is already queued, or when the same action is selected. options bits
	 * 0x300 pick the soft keys, and 9 marks it queued with a one-tick wait.
	 */
	public static void queueAction(int action, int options, int group) {
		flagsWord &= ~0x800000;
		if ((actionFlags & 1) == 0 && selectedAction != action) {
			int softKeys = options & 0x300;
			actionFlags &= ~0xfc00;
			actionFlags &= ~0x300;
			actionFlags |= 9 | softKeys;
			selectedAction = action;
			selectedGroup = group;
			actionFlags |= actionTable[selectedAction];
		}
	}

	/**
	 * Waits for an answer (actionFlags 4), then performs selectedAction with use (0x40) or cancel
	 * (0x80). It resets the action state, returns to the scene or item menu, and may queue a
	 * follow-up action.
	 */
	public static void handleMenuAction() {
		int usePressed = (actionFlags & 0x40) != 0 ? 1 : 0;
		int cancelPressed = (actionFlags & 0x80) != 0 ? 1 : 0;
		int reopen = 0;
		if ((actionFlags & 4) != 0) {
			int nextOptions = -1;
			int nextAction = -1;
			int nextGroup = -1;
			switch (selectedAction) {
			case 0:
				if (usePressed != 0) {
					requestRoom(284);
					nextAction = 2;
					nextOptions = 256;
					nextGroup = selectedGroup;
					clearActorAction(0);
				}
				break;
			case 1:
				if (usePressed != 0) {
					clearActorAction(0);
				}
				break;
			case 4:
				if (usePressed != 0) {
					actors[0].equip(actors[actors[0].carriedIndex].spriteIndex);
				}
				clearActorAction(0);
				break;
			case 5:
				if (usePressed != 0) {
					pendingMessageId = 470;
					itemFlags |= 0x129;
					pendingItem = selectedGroup;
				} else if (cancelPressed != 0) {
					reopen = 1;
					nextAction = 7;
					nextOptions = 256;
					nextGroup = selectedGroup;
					actors[0].stance = 0;
					actors[0].updateState(false);
				}
				clearActorAction(0);
				break;
			case 7:
				if (usePressed != 0) {
					itemFlags = 0;
				}
				break;
			case 11:
				if (usePressed != 0) {
					// The chosen actor becomes the sole party leader in slot 0, swapping places
					// with the old leader. It is raised 30 pixels (7680 / 256), and its unit value
					// becomes the base health cap.
					Actor picked = actors[selectedGroup];
					if ((picked.layerMask & 0x10) != 0) {
						Renderer.fillTiles(Renderer.mainLayer, picked.posX + picked.bounds[0], picked.posY + picked.bounds[1], picked.posX + picked.bounds[2], picked.posY + picked.bounds[3], (byte) 0);
					}
					actors[1].clearAction();
					actors[2].clearAction();
					actors[0].clearAction();
					actorsInUse = 1;
					markSpawnDone(actors[selectedGroup]);
					actors[selectedGroup] = actors[0];
					actors[0] = picked;
					actors[selectedGroup].resetPose();
					actors[selectedGroup].actorFlags &= ~0x100000;
					actors[selectedGroup].index = selectedGroup;
					actors[selectedGroup].clearAction();
					actors[0].actorFlags |= 0x100000;
					actors[0].index = 0;
					actors[0].posY -= 7680;
					saveState[1] = unitTable[actors[0].spriteIndex * 10 + 2];
					flagsWord |= 0x18000000;
				}
				break;
			case 12:
				if (usePressed != 0) {
					flagsWord &= 0xe7ffffff;
					saveState[5] = saveState[4];
					requestRoom(212 + saveState[4]);
					lastPartyKey = -1;
				}
				break;
			case 14:
				// Action 14 raises the bonus in saveState[8] and refills health, then continues as
				// 13.
				saveState[8] = 1;
				saveState[2] = updateHealthCap();
				// falls through
			case 13:
				if (usePressed != 0) {
					nextGroup = selectedGroup;
					actors[nextGroup].posX = actors[0].posX;
					actors[nextGroup].posY = actors[0].posY;
					flagsWord |= 0x80000000;
				}
				break;
			default:
				break;
			}
			if ((itemFlags & 2) != 0) {
				itemFlags |= 0x81;
			} else {
				scene = chooseScene();
			}
			selectedGroup = -1;
			selectedAction = -1;
			actionFlags = 0;
			Renderer.resetKeys();
			if (nextAction != -1) {
				queueAction(nextAction, nextOptions, nextGroup);
				if (reopen != 0) {
					actionFlags |= 0x20;
				}
			}
		}
	}

	/**
	 * The cap is the base in saveState[1] plus the bonus in 8, plus 1 when a party member holds an
	 * item with flag 0x4000000. Example: 5 + 1 + 1 = 7, and health above 7 is cut to 7.
	 */
	public static byte updateHealthCap() {
		saveState[9] = 0;
		for (byte b = 0; b < 3; b++) {
			if ((actors[b].actorFlags & 8) != 0) {
				int item = actors[b].heldItem;
				if (item >= 0 && (objectFlags[item * 6 + 0] & 0x4000000) != 0) {
					saveState[9] = 1;
				}
			}
		}
		byte cap = (byte) (saveState[1] + saveState[8] + saveState[9]);
		if (saveState[2] > cap) {
			saveState[2] = cap;
		}
		return cap;
	}

	public static void showPendingMessage() {
		if (pendingMessageId != -1) {
			showMessage(pendingMessageId);
			pendingMessageId = -1;
		}
	}

	/**
	 * While a screen is open the message is dropped, but it is kept in scene 9. Once-messages show
	 * only the first time, and repeatable ones are skipped for the same hotspot twice in a row.
	 */
	public static void showMessage(int messageId) {
		if ((flagsWord & 4) != 0) {
			actors[0].resetPose();
			actors[0].actorFlags &= ~0x800;
			if (scene != 9) {
				pendingMessageId = -1;
			}
			return;
		}
		int change = 1;
		if (messageId == 454) {
			int slot;
			// A filled slot jumps to 30 and the ++ ends the loop at 31, so message 454 shows only
			// when at least one quick slot holds an item.
			for (slot = 26; slot <= 29; slot++) {
				if (saveState[slot] != -1) {
					slot = 30;
				}
			}
			if (slot != 31) {
				return;
			}
		}
		if (isOnceMessage(messageId)) {
			if (Renderer.testBits(saveState, messageId - 441, 0, 1, saveOffsetMessages)) {
				change = 0;
			} else {
				Renderer.setBits(saveState, messageId - 441, 0, 1, saveOffsetMessages);
			}
		} else if (Renderer.hotspot != -1) {
			if (lastHotspot != Renderer.hotspot) {
				lastHotspot = Renderer.hotspot;
			} else {
				change = 0;
			}
		}
		if (change != 0) {
			startDialog(messageId);
		}
	}

	public static void paintSpeakerName(Graphics g, int bottom) {
		int speaker = Renderer.speaker;
		// Speaker 18 means actor 0's sprite. Out-of-range speakers draw no name bar.
		if (speaker == 18) {
			speaker = actors[0].spriteIndex;
		}
		if (speakerIndex != null && speaker < speakerIndex.length && speaker >= 0) {
			Renderer.setText(speakerChars, speakerIndex);
			int rowH = Renderer.lineHeight(0) - 2 + 3;
			int rowY = bottom - rowH;
			g.setColor(16312472);
			g.fillRect(Renderer.left, Renderer.top + rowY, Renderer.width, rowH);
			g.setColor(4204624);
			g.drawRect(Renderer.left, Renderer.top + rowY, Renderer.width - 1, rowH);
			Renderer.drawText(g, speaker, 8, rowY + 2, 0, 0, 0, 0);
			Renderer.setText(gameChars, gameIndex);
		}
	}

	/**
	 * Collects live actors with 0x1000000, and those with 0x20000000 only when actor 0 has 0x400
	 * or saveState[10] is set. It draws 10 short random lines per actor, at most 30 in all,
	 * cycling through them.
	 */
	public static void paintHighlights(Graphics g) {
		highlightCount = -1;
		for (int i = 0; i < actors.length; i++) {
			if ((actors[i].actorFlags & 8) != 0 && ((actors[i].flags & 0x20000000) == 0 || (actors[0].actorFlags & 0x400) != 0 || saveState[10] != 0)
					&& (actors[i].actorFlags & 0x1000000) != 0) {
				highlightIds[++highlightCount] = actors[i].index;
			}
		}
		if (highlightCount == -1) {
			return;
		}
		g.setColor(0);
		int count = (highlightCount + 1) * 10;
		int n;
		if (count < 30) {
			n = count;
		} else {
			n = 30;
		}
		int drawn = 0;
		int idx = 0;
		while (drawn < n) {
			if (idx > highlightCount) {
				idx = 0;
			}
			Actor actor = actors[highlightIds[idx]];
			if (actor.boxW > 0 && actor.boxH > 0) {
				int bx = actor.boxX;
				int by = actor.boxY;
				int bw = actor.boxW;
				int bh = actor.boxH;
				int x0 = bx + bw * Renderer.random(0, 5) / 10;
				int y0 = by + bh * Renderer.random(0, 7) / 10;
				g.drawLine(x0, y0, x0 + bw * 5 / 10, y0 + bh * 3 / 10);
			}
			drawn++;
			idx++;
		}
	}

	public static void clearActorAction(int slot) {
		if (actors[slot].carriedIndex != -1) {
			actors[actors[slot].carriedIndex].clearAction();
			actors[slot].carriedIndex = -1;
		}
	}

	/**
	 * recipeTable records: result id, then up to three part ids, -1 for none. Returns the record
	 * offset or -1.
	 */
	public static int combineItem(int part) {
		int length = recipeTable.length;
		int placed = 0;
		for (byte rec = 0; rec < length; rec += 4) {
			int matches = 0;
			byte first = recipeTable[rec + 1];
			byte second = recipeTable[rec + 2];
			byte third = recipeTable[rec + 3];
			if (part == first || part == second || part == third) {
				matches = 1;
			}
			// Swapping makes first the given part. Example: record 12, 3, 7, -1 with part 7 gives
			// first 7, second 3, and needs item 3 owned.
			if (part == second) {
				byte tmp = first;
				first = second;
				second = tmp;
			} else if (part == third) {
				byte tmp = first;
				first = third;
				third = tmp;
			}
			// Consumes every part and owns and selects the result, then fires event kind 1. It
			// clears quick slots holding parts, puts the result into the first empty one, and
			// unequips party members holding parts.
			if (matches != 0 && (second == -1 || saveState[30 + second] != 0) && (third == -1 || saveState[30 + third] != 0)) {
				saveState[30 + first] = 0;
				if (second != -1) {
					saveState[30 + second] = 0;
				}
				if (third != -1) {
					saveState[30 + third] = 0;
				}
				byte result = recipeTable[rec + 0];
				selectedSlot = result;
				saveState[30 + result] = 1;
				triggerEvent(1, result);
				applyTransitions();
				for (byte slot = 26; slot <= 29; slot++) {
					if (saveState[slot] == first || saveState[slot] == second || saveState[slot] == third) {
						saveState[slot] = -1;
					}
					if (saveState[slot] == -1 && placed == 0) {
						saveState[slot] = result;
						placed = 1;
					}
				}
				for (byte slot = 0; slot < 3; slot++) {
					byte held = (byte) actors[slot].heldItem;
					if (held == first || held == second || held == third) {
						actors[slot].unequip();
					}
				}
				return rec;
			}
		}
		return -1;
	}

	/**
	 * Reads rooms (8 bits), messages (8), objects (16) and units (16) from archive 72. saveState
	 * is then 54 fixed bytes followed by object, message, unit, room and 34 item bits, each range
	 * rounded up to bytes. Example: 100 object bits take 13 bytes, so messages start at 67.
	 */
	public static void loadSave() {
		Archive archive = BitStream.openArchive(72);
		if (archive != null) {
			saveLayout = BitStream.readEntry(archive, BitStream.entryLength(archive));
			archive.data = null;
			BitStream.setBuffer(saveLayout);
			roomCount = BitStream.readBits(8);
			messageBitCount = BitStream.readBits(8);
			objectBitCount = BitStream.readBits(16);
			unitBitCount = BitStream.readBits(16);
			itemBitCount = 34;
		}
		saveSize = 54 + (objectBitCount + 7 >> 3);
		saveOffsetMessages = saveSize;
		saveSize += messageBitCount + 7 >> 3;
		saveOffsetUnits = saveSize;
		saveSize += unitBitCount + 7 >> 3;
		saveOffsetFlags = saveSize;
		saveSize += roomCount + 7 >> 3;
		saveOffsetItems = saveSize;
		saveSize += itemBitCount + 7 >> 3;
		saveBufferSize = saveSize;
		saveBuffer = new byte[saveBufferSize + 13];
		saveState = new byte[saveSize];
		BitStream.loadRecord(saveBuffer);
		// A bad header or checksum falls back to default flags and language line 5 and an empty
		// record.
		if (!readSaveHeader()) {
			saveFlags = 5;
			languageLine = 5;
			saveBuffer = new byte[saveBufferSize + 13];
		}
		invincible = false;
		linkUrl = readSettings(AppState.midlet);
	}

	public static void unloadSave() {
		saveLayout = null;
		saveState = null;
		saveBuffer = null;
		linkUrl = null;
	}

	public static void loadSaveSlot() {
		BitStream.loadRecord(saveBuffer);
		transferSaveSlot(saveSlot, 0);
	}

	public static void writeSaveState() {
		Renderer.writeInt(saveBuffer, 9, Renderer.readInt(saveState, 15));
		transferSaveSlot(saveSlot, 1);
		commitSave();
	}

	/**
	 * The slot starts at byte 13 + slot * saveSize; shifting by 3 turns that into the bit position
	 * BitStream uses. Mode 0 reads and mode 1 writes.
	 */
	private static void transferSaveSlot(int slot, int mode) {
		BitStream.setBuffer(saveBuffer);
		BitStream.bitPos = 13 + slot * saveSize << 3;
		if (mode == 0) {
			for (int i = 0; i < saveSize; i++) {
				saveState[i] = (byte) BitStream.readBits(8);
			}
		} else if (mode == 1) {
			for (int i = 0; i < saveSize; i++) {
				BitStream.writeBits(saveState[i] & 0xff, 8);
			}
		}
	}

	public static int readSaveBits(int slot, int offset, int bits) {
		BitStream.setBuffer(saveBuffer);
		BitStream.bitPos = 13 + slot * saveSize + offset << 3;
		return BitStream.readBits(bits);
	}

	/**
	 * Header: three magic bytes, flags, language line, then a 32-bit checksum of the bytes after
	 * it.
	 */
	public static boolean readSaveHeader() {
		BitStream.setBuffer(saveBuffer);
		BitStream.bitPos = 0;
		byte magicA = (byte) BitStream.readBits(8);
		byte magicB = (byte) BitStream.readBits(8);
		byte magicC = (byte) BitStream.readBits(8);
		saveFlags = (byte) BitStream.readBits(8);
		languageLine = (byte) BitStream.readBits(8);
		int checksum = (BitStream.readBits(16) << 16) + BitStream.readBits(16);
		if (magicA == 6 && magicB == 13 && magicC == 1) {
			// The checksum covers byte 9 to the end, the stored int and the slot, saveBufferSize +
			// 4 bytes.
			return checksumBuffer(9, saveBufferSize + 4) == checksum;
		}
		return false;
	}

	/**
	 * Rewrites the header with the current flags and language, then the checksum, stores the
	 * record and reads the header back so saveFlags and languageLine match what was stored.
	 */
	public static void commitSave() {
		BitStream.setBuffer(saveBuffer);
		BitStream.bitPos = 0;
		BitStream.writeBits(6, 8);
		BitStream.writeBits(13, 8);
		BitStream.writeBits(1, 8);
		BitStream.writeBits(saveFlags, 8);
		BitStream.writeBits(languageLine, 8);
		int checksum = checksumBuffer(9, saveBufferSize + 4);
		BitStream.writeBits(checksum >> 16, 16);
		BitStream.writeBits(checksum & 0xffff, 16);
		BitStream.storeRecord(saveBuffer);
		readSaveHeader();
	}

	/**
	 * Adds the bytes as signed values, so 0xFF counts as -1.
	 */
	public static int checksumBuffer(int start, int length) {
		int sum = 0;
		for (int i = start; i < start + length; i++) {
			sum += saveBuffer[i];
		}
		return sum;
	}

	/**
	 * Message bits follow the two per-room tables, at bit (6 + roomCount * 4) * 8 + (id - 441).
	 */
	public static boolean isOnceMessage(int messageId) {
		BitStream.setBuffer(saveLayout);
		BitStream.bitPos = (6 + roomCount * 4 << 3) + (messageId - 441);
		return BitStream.readBits(1) != 0;
	}

	public static int objectBitIndex(int room, int index) {
		BitStream.setBuffer(saveLayout);
		// Example: room 3's object base is the 16-bit value at byte 6 + 6 = 12.
		BitStream.bitPos = 6 + room * 2 << 3;
		return index + BitStream.readBits(16);
	}

	public static int unitBitIndex(int room, int index) {
		BitStream.setBuffer(saveLayout);
		BitStream.bitPos = 6 + roomCount * 2 + room * 2 << 3;
		return index + BitStream.readBits(16);
	}

	/**
	 * A fresh game: the stored-game bit on, remembered equipment 19..25 and quick slots 26..29
	 * empty (-1), progress 0, the counter at 15 zeroed, and item 0 owned.
	 */
	public static void initSaveState() {
		int length = saveState.length;
		for (int i = 0; i < length; i++) {
			saveState[i] = 0;
		}
		saveState[0] = 1;
		saveState[1] = 0;
		saveState[19] = -1;
		saveState[20] = -1;
		saveState[21] = -1;
		saveState[22] = -1;
		saveState[23] = -1;
		saveState[24] = -1;
		saveState[25] = -1;
		saveState[26] = -1;
		saveState[27] = -1;
		saveState[28] = -1;
		saveState[29] = -1;
		saveState[6] = 0;
		Renderer.writeInt(saveState, 2, saveState[1] & 0xff);
		Renderer.writeInt(saveState, 15, 0);
		saveState[30] = 1;
	}

	public static void setInvincible(boolean enabled) {
		invincible = enabled;
	}

	/**
	 * The sets are compared ignoring order, so {5, 2, -1} matches {2, 5, -1}. partyIds is copied
	 * from the level when lastPartyKey is 0, or when the level changed and the sets differ, so a
	 * rotated order survives while the set stays the same.
	 */
	public static void updatePartyIds() {
		byte level = saveState[6];
		partyMatches = true;
		int countNew = 0;
		int countOld = 0;
		for (int i = 0; i < 3; i++) {
			if (partyIds[i] != -1) {
				countOld++;
			}
			if (levelTable[level * 13 + 9 + i] != -1) {
				countNew++;
			}
		}
		if (countOld != countNew) {
			partyMatches = false;
		}
		for (int i = 0; i < 3 && partyMatches; i++) {
			int found = 0;
			for (int j = 0; j < 3 && found == 0; j++) {
				if (levelTable[level * 13 + 9 + i] == partyIds[j]) {
					found = 1;
				}
			}
			if (found == 0) {
				partyMatches = false;
			}
		}
		if (lastPartyKey == 0 || lastPartyKey != level && !partyMatches) {
			for (int i = 0; i < 3; i++) {
				short id = levelTable[level * 13 + 9 + i];
				partyIds[i] = id;
			}
			lastPartyKey = level;
		}
	}

	/**
	 * Loads party slot step. Step 0 keeps the old cap and zeroes the base and count. flagsWord
	 * 0x8000000 leaves only sprite 6 in slot 0. A member re-equips its remembered item only when
	 * that item is in a quick slot.
	 */
	public static void updatePartyMembers(int step) {
		int escort = (flagsWord & 0x8000000) != 0 ? 1 : 0;
		int isFirst = step == 0 ? 1 : 0;
		int isLast = step == 2 ? 1 : 0;
		if (isFirst != 0) {
			savedHealthCap = updateHealthCap();
			saveState[1] = 0;
			actorsInUse = 0;
		}
		int slot = step;
		actors[slot].clearAction();
		int type;
		if (escort != 0) {
			if (slot == 0) {
				type = 6;
			} else {
				type = -1;
			}
		} else {
			type = partyIds[slot];
		}
		if (type == -1) {
			actors[slot].spriteIndex = -1;
		} else {
			argBuffer[0] = 0;
			argBuffer[1] = 0;
			argBuffer[2] = 0;
			argBuffer[3] = type;
			argBuffer[4] = 0;
			actors[slot].loadState(argBuffer);
			int sprite = actors[slot].handleIndex;
			int pos = 2 * sprite;
			spriteHandles[sprite] = Renderer.loadAnimation(spriteFiles[pos + 0], spriteFiles[pos + 1], 3);
			setActorAnimation(slot, spriteHandles[sprite]);
			actors[slot].actorFlags |= 1048576 << slot;
			actors[slot].initPosition();
			byte item = saveState[19 + type];
			if (type != -1 && item != -1) {
				for (int i = 26; i <= 29; i++) {
					if (saveState[i] == item) {
						actors[slot].equip(item);
						i = 29;
					}
				}
			}
			saveState[1] += unitTable[actors[slot].spriteIndex * 10 + 2];
			actorsInUse++;
		}
		// On the last step, health refills when the cap changed, health is 0 or below, or the
		// party set changed.
		if (isLast != 0 && (savedHealthCap != updateHealthCap() || saveState[2] <= 0 || !partyMatches)) {
			saveState[2] = updateHealthCap();
		}
	}

	/**
	 * The room's start message (offset 441) is cancelled by transition -2 or by its set message
	 * bit. Music comes from level field 5 unless transition kind 8 overrides it; -2 silences it,
	 * and -1 leaves it unchanged.
	 */
	public static void initRoomState() {
		dialogDelay = 0;
		if (Renderer.startMessage == -1) {
			pendingMessageId = -1;
		} else {
			pendingMessageId = Renderer.startMessage + 441;
		}
		int replaced = lookupTransition(2, pendingMessageId);
		if (replaced != -2 && !Renderer.testBits(saveState, Renderer.startMessage, 0, 1, saveOffsetMessages)) {
			if (replaced > -1 && replaced != pendingMessageId) {
				lastHotspot = -1;
				pendingMessageId = replaced;
			}
		} else {
			pendingMessageId = -1;
		}
		int music = levelTable[saveState[6] * 13 + 5];
		int musicOverride = lookupTransition(8, Renderer.music);
		if (musicOverride != -1) {
			music = musicOverride;
		}
		if (music > -1) {
			Renderer.music = music;
		} else if (music == -2) {
			Renderer.music = -1;
		}
	}

	/**
	 * Scans the 82 level records for a matching kind and id. The record at the current progress
	 * adds its delta to saveState[6] and stops the scan. Other matches with delta of 0 or less
	 * subtract it, so progress 10 with delta -3 becomes 13.
	 */
	public static void triggerEvent(int kind, int id) {
		for (int i = 0; i < 82; i++) {
			int rec = i * 13;
			short recKind = levelTable[rec];
			if (levelTable[rec + 1] == id && recKind == kind) {
				short delta = levelTable[rec + 2];
				if (saveState[6] == i) {
					saveState[6] += delta;
					if (levelTable[i * 13 + 12] == 1) {
						flagsWord |= 0x40000;
					}
					return;
				}
				if (delta <= 0) {
					saveState[6] -= delta;
					flagsWord |= 0x40000;
				}
			}
		}
	}

	/**
	 * transitionTable has 126 columns: row 0 kind, row 1 id, then one row per progress step. -1
	 * means no entry; callers treat -2 as hidden.
	 */
	public static int lookupTransition(int kind, int id) {
		short found = -1;
		for (int i = 0; i < 126; i++) {
			short entryKind = transitionTable[i];
			if (transitionTable[i + 126] == id && entryKind == kind) {
				// Reads row 2 + progress; with progress 3 that is index i + 630.
				found = transitionTable[i + (2 + saveState[6]) * 126];
				break;
			}
		}
		return found;
	}

	/**
	 * Pending spawns whose transition now reads -2 get the hidden bit, and others lose it. Pool
	 * actors at -2 without attribute 0x1000 stop being live and clear their tiles when they occupy
	 * some (layer 0x10).
	 */
	public static void applyTransitions() {
		int length = spawnState.length;
		for (int i = 0; i < length; i++) {
			if ((spawnState[i] & 1) == 0) {
				int kind = spawnState[i] >> 24 & 0xff;
				int id = spawnState[i] >> 8 & 0xff;
				if (kind == 0 || kind == 1) {
					int replaced = lookupTransition(kind, id);
					if (replaced == -2) {
						spawnState[i] |= 0x10;
					} else if (replaced == -1) {
						spawnState[i] &= ~0x10;
					} else {
						spawnState[i] &= ~0x10;
					}
				}
			}
		}
		for (int i = 3; i < 19; i++) {
			Actor actor = actors[i];
			if (lookupTransition(actor.kind, actor.spriteIndex) == -2 && (actor.attributes & 0x1000) == 0) {
				actor.actorFlags &= ~8;
				if ((actor.layerMask & 0x10) != 0) {
					Renderer.fillTiles(Renderer.mainLayer, actor.posX + actor.bounds[0], actor.posY + actor.bounds[1], actor.posX + actor.bounds[2], actor.posY + actor.bounds[3], (byte) 0);
				}
			}
		}
	}

	/**
	 * Follows an actor, or a fixed point when focus is -1. The direction picks a 12-pixel
	 * look-ahead (3072 / 256) and an angle on a 256 circle: 3 looks left, 1 right, 0 up, and
	 * others down. It ends with a snapped update.
	 */
	public static void setCameraFocus(int focus, int posX, int posY, int facing) {
		focusActor = focus;
		if (focusActor != -1) {
			cameraPosX = actors[focusActor].posX + cameraOffX;
			cameraPosY = actors[focusActor].posY + cameraOffY;
			focusMask = 1 << actors[focusActor].direction;
		} else {
			cameraPosX = posX;
			cameraPosY = posY;
			focusMask = 1 << facing;
		}
		if ((focusMask & 8) != 0) {
			cameraAngle = 128;
			cameraOffX = -3072;
			cameraTargetX = -3072;
			cameraOffY = 0;
			cameraTargetY = 0;
		} else if ((focusMask & 2) != 0) {
			cameraAngle = 0;
			cameraOffX = 3072;
			cameraTargetX = 3072;
			cameraOffY = 0;
			cameraTargetY = 0;
		} else if ((focusMask & 1) != 0) {
			cameraAngle = 192;
			cameraOffX = 0;
			cameraTargetX = 0;
			cameraOffY = -3072;
			cameraTargetY = -3072;
		} else {
			cameraAngle = 64;
			cameraOffX = 0;
			cameraTargetX = 0;
			cameraOffY = 3072;
			cameraTargetY = 3072;
		}
		updateCamera(true);
	}

	/**
	 * Eases the look-ahead toward 12 pixels at the target angle: each axis moves a quarter of the
	 * gap, at most 768, and snaps under 16. A gap of 2000 moves 500. The angle turns 18 steps the
	 * shorter way. Updates pause while dialogState is 30, except on snap.
	 */
	public static void updateCamera(boolean snap) {
		if (Renderer.dialogState == 30 && !snap) {
			return;
		}
		int targetAngle = moveTable[focusMask + 40] & 0xff;
		int step = 0;
		if (!snap) {
			positionCamera(snap);
		}
		if (targetAngle < 0) {
			targetAngle = 256 + targetAngle;
		}
		if (targetAngle > 256) {
			targetAngle -= 256;
		}
		cameraOffX = cameraTargetX;
		cameraOffY = cameraTargetY;
		int offsetX = BitStream.cos(3072L, targetAngle);
		int offsetY = BitStream.sin(3072L, targetAngle);
		if (snap) {
			cameraTargetX = offsetX;
		} else {
			step = BitStream.abs(cameraTargetX - offsetX >> 2);
			if (step > 768) {
				step = 768;
			}
			if (cameraOffX < offsetX) {
				cameraTargetX += step;
			} else if (cameraOffX > offsetX) {
				cameraTargetX -= step;
			}
		}
		if (step < 16) {
			cameraTargetX = offsetX;
		}
		if (snap) {
			cameraTargetY = offsetY;
		} else {
			step = BitStream.abs(cameraTargetY - offsetY >> 2);
			if (step > 768) {
				step = 768;
			}
			if (cameraOffY < offsetY) {
				cameraTargetY += step;
			} else if (cameraOffY > offsetY) {
				cameraTargetY -= step;
			}
		}
		if (step < 16) {
			cameraTargetY = offsetY;
		}
		int turn = 18;
		if (cameraAngle <= targetAngle + turn && cameraAngle >= targetAngle - turn) {
			cameraAngle = targetAngle;
		} else {
			int forward = targetAngle - cameraAngle;
			int backward = cameraAngle - targetAngle;
			if (forward < 0) {
				forward += 256;
			}
			if (backward < 0) {
				backward += 256;
			}
			if (forward < backward) {
				cameraAngle += turn;
			} else {
				cameraAngle -= turn;
			}
		}
		if (cameraAngle < 0) {
			cameraAngle = 256 + cameraAngle;
		}
		if (cameraAngle > 256) {
			cameraAngle -= 256;
		}
		if (snap) {
			cameraOffX = cameraTargetX;
			cameraOffY = cameraTargetY;
			positionCamera(snap);
		}
		updateSpawns();
	}

	/**
	 * Moves the camera point toward the focus actor by the gap capped at 768 (3 pixels) per tick,
	 * jumping when the gap is under 256 or on snap. It scrolls layer 0 to that point plus the
	 * look-ahead, 24 pixels higher.
	 */
	private static void positionCamera(boolean snap) {
		cameraMoving = false;
		if (focusActor != -1) {
			int actorX = actors[focusActor].posX;
			int actorY = actors[focusActor].posY;
			int absX = Math.abs(cameraPosX - actorX);
			if (absX >= 256 && !snap) {
				if (absX > 768) {
					absX = 768;
				}
				if (actorX > cameraPosX) {
					cameraPosX += absX;
				} else {
					cameraPosX -= absX;
				}
			} else {
				cameraPosX = actorX;
			}
			int absY = Math.abs(cameraPosY - actorY);
			if (absY >= 256 && !snap) {
				if (absY > 768) {
					absY = 768;
				}
				if (actorY > cameraPosY) {
					cameraPosY += absY;
				} else {
					cameraPosY -= absY;
				}
			} else {
				cameraPosY = actorY;
			}
			if (cameraPosX == actorX && cameraPosY == actorY) {
				cameraMoving = false;
			} else {
				cameraMoving = true;
			}
		}
		Renderer.scrollLayer(0, cameraPosX + cameraOffX >> 8, (cameraPosY + cameraOffY >> 8) - 24, false, true);
	}

	/**
	 * Even ticks negate the value, so repeated calls shake the view back and forth.
	 */
	public static void setCameraOffset(boolean setX, boolean setY, int value) {
		int v = value;
		if ((tickCount & 1) == 0) {
			v = -v;
		}
		if (setX) {
			cameraX = v;
		}
		if (setY) {
			cameraY = v;
		}
	}

	/**
	 * The text is decoded with the platform's default encoding. Both headers are three characters
	 * long, so one substring strips either; only the on header returns the rest, and not when it
	 * equals the null marker.
	 */
	public static String readSettings(MIDlet midlet) {
		byte[] data = (byte[]) BitStream.loadResource(midlet, settingsPath, 4);
		String text = new String(data);
		boolean linkOn;
		if ((linkOn = text.startsWith(linkOnHeader)) || text.startsWith(linkOffHeader)) {
			String value = text.substring(linkOnHeader.length(), text.length());
			if (linkOn && !value.equals(nullMarker)) {
				return value;
			}
		}
		return null;
	}

	/**
	 * Any exception from platformRequest, such as ConnectionNotFoundException for an unsupported
	 * URL, gives false.
	 */
	public static boolean openUrl(MIDlet midlet, String url) {
		try {
			midlet.platformRequest(url);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
