/*
 * Actor keeps the per-actor state of a game character or object on top of LevelData: position,
 * speed, stance, flags and a held-item overlay. placeAt packs its arguments into
 * GameEngine.argBuffer and calls loadState, which fills the fields from the GameEngine tables by
 * kind. It then calls initPosition, which places the actor by its role bits and runs
 * updateState(true) once. Each frame, updateState handles timers and stance, steers through
 * updateMovement and chooseDirection, starts actions through updateAction and tryAttack, and picks
 * an animation with nextAnimId. applyMovement then applies speed with friction, clamps to the
 * world and solid tiles, and tracks grid cells. onCollide, takeHit, startDefeat and endAction
 * change shared GameEngine state and Renderer tile layers, and render draws the shadow, the sprite
 * and the overlay.
 */
import javax.microedition.lcdui.Graphics;

public class Actor extends LevelData {
	/**
	 * Row index into the per-kind GameEngine tables (spriteTable and objectFlags for kind 1;
	 * descTable, unitTable and speedTable for kind 0).
	 */
	public int spriteIndex;
	public int saveBit;
	/**
	 * Per-type bits copied from a table row in loadState; attributes is its second table word.
	 */
	public int flags;
	public int attributes;
	public int maxHealth;
	public int drawDepth;
	/**
	 * Index into GameEngine.actors of the actor that chooseDirection's search mode heads for;
	 * initPosition sets -1 for attributes bit 0x200 and updateMovement sets 0 for attributes bit
	 * 0x40000.
	 */
	public int targetIndex;
	/**
	 * Snapped cell coordinates from Renderer.snapX/snapY, in the same fixed-point scale as
	 * posX/posY. prevGrid holds the cell left most recently, and target is where AI steering
	 * heads.
	 */
	public int gridX;
	public int gridY;
	public int prevGridX;
	public int prevGridY;
	public int targetX;
	public int targetY;
	/**
	 * Remaining dash steps of 1024 units each, used while actorFlags bit 0x10000000 is set.
	 */
	public int stepsLeft;
	public int cooldown;
	/**
	 * Largest absolute axis speed after applyMovement's clamp; updateState uses it to choose the
	 * idle, walk or run stance.
	 */
	public int speedMagnitude;
	public int statIndex;
	/**
	 * Action code that indexes stanceTable pairs and must match GameEngine.attackKind in
	 * onCollide.
	 */
	public int moveMode;
	public int boxOffset;
	/**
	 * Queue of search directions packed one per byte, with the current one in the low byte.
	 * pathCount is 8 times the number of queued entries.
	 */
	public int pathBits;
	public int pathCount;
	/**
	 * Hit-recovery countdown in frames. Positive values count down with the animation optionally
	 * frozen, and negative values count up to zero.
	 */
	public int waitTimer;
	/**
	 * Second drawable that shows the held item; equip fills its image and unequip clears it.
	 */
	public LevelData overlay;
	/**
	 * Position along a door edge scaled to 0..255, set by handleCollision and read by initPosition
	 * to place the actor at the matching point of the entrance.
	 */
	public int fracX;
	public int fracY;
	public int lockIndex;
	/**
	 * Item id held, or -1; heldAnimBase is its iconTable block start, or -1.
	 */
	public int heldItem;
	public int heldAnimBase;
	/**
	 * Index of the actor being carried, or -1. While carrying, the idle stance draws as stance 4.
	 */
	public int carriedIndex;
	public int animBase;
	/**
	 * Index into GameEngine.spriteHandles that placeAt gives to setActorAnimation.
	 */
	public int handleIndex;

	/**
	 * The overlay is created here. refresh, equip, unequip, updateState's overlay animation and
	 * render all use it, so they belong between construction and release.
	 */
	public Actor(int index)
	{
		this.index = index;
		overlay = new LevelData();
	}

	public void release()
	{
		clear();
		if (overlay != null)
		{
			overlay.clear();
			overlay = null;
		}
	}

	/**
	 * Unloads both the actor and its overlay; the argument does not change what happens.
	 */
	public void refresh(boolean full)
	{
		unload();
		overlay.unload();
	}

	/**
	 * args holds x, y, kind, spriteIndex and saveBit, in that order, as placeAt packs them. Every
	 * call starts from resetFields, so nothing from an earlier use of this actor survives.
	 */
	public void loadState(int[] args)
	{
		resetFields();
		posX = args[0];
		posY = args[1];
		kind = args[2];
		spriteIndex = args[3];
		saveBit = args[4];
		// Bit 8 is needed by render at all and bit 1 makes the actor visible. clearAction later
		// removes bit 8 to hide it.
		actorFlags = 9;
		if (saveBit == -1)
		{
			// A saveBit of -1 sets 0x100, which makes endAction and startDefeat leave
			// spawnState and markSpawnDone alone.
			actorFlags |= 0x100;
			spawnIndex = -1;
		}
		flags = attributes = 0;
		if (kind == 1)
		{
			// Row strides: spriteTable and objectFlags use 6 entries, descTable 5, unitTable 10.
			handleIndex = GameEngine.spriteTable[spriteIndex * 6 + 1] & 0xFF;
			flags = GameEngine.objectFlags[spriteIndex * 6 + 0];
			attributes = GameEngine.objectFlags[spriteIndex * 6 + 1];
			animBase = 4 * (GameEngine.spriteTable[spriteIndex * 6 + 2] & 0xFF);
			setLayerBits(this, 31, GameEngine.spriteTable[spriteIndex * 6 + 4] & 0xFF);
		}
		else if (kind == 0)
		{
			flags = GameEngine.descTable[spriteIndex * 5 + 4];
			attributes = GameEngine.descTable[spriteIndex * 5 + 3];
			// statIndex comes from speedTable at offset 25 + spriteIndex and later picks a
			// five-entry row (statIndex * 5) of the same table.
			statIndex = GameEngine.speedTable[5 * 5 + spriteIndex];
			if ((attributes & 16) != 0)
			{
				// With attributes bit 16 the handle comes from the weaponTable row chosen by
				// saveState[4] - 4 (stride 11) and not from the unit's own row.
				handleIndex = GameEngine.weaponTable[(GameEngine.saveState[4] - 4) * 11 + 1];
			}
			else
			{
				handleIndex = GameEngine.unitTable[spriteIndex * 10 + 1];
			}
			setLayerBits(this, 31, GameEngine.unitTable[spriteIndex * 10 + 4] & 0xFF);
			maxHealth = (GameEngine.unitTable[spriteIndex * 10 + 2] & 0xFF);
			animBase = 4 * GameEngine.descTable[spriteIndex * 5 + 0];
		}
		// health starts at maxHealth. takeHit subtracts damage from it, and 0 or below counts as
		// defeated.
		health = maxHealth;
		// The starting direction comes from attributes bits 0x40 → 0 (up), 0x80 → 3 (left), 0x100
		// → 1 (right), otherwise 2 (down). facing is the one-hot form, for example direction 3
		// gives facing 8.
		if ((attributes & 0x40) != 0)
		{
			direction = 0;
		}
		else if ((attributes & 0x80) != 0)
		{
			direction = 3;
		}
		else if ((attributes & 0x100) != 0)
		{
			direction = 1;
		}
		else
		{
			direction = 2;
		}
		facing = 1 << direction;
		// Only flags bit 8 starts a cooldown, of 16 frames per unit of unitTable column 3;
		// initPosition uses it as the lower bound of the first random wait.
		if ((flags & 8) != 0) cooldown = 16 * (GameEngine.unitTable[spriteIndex * 10 + 3] & 0xFF);
	}

	public void initPosition()
	{
		// Room direction from bits 9..10 of roomCode, compared with each entrance's own direction
		// bits.
		int dir = GameEngine.roomCode >> 9 & 3;
		int entranceType = GameEngine.saveState[5];
		// The mask clears bits 0x10, 0x20, 0x200, 0x10000, 0x4000000, 0x8000000 and 0x40000000,
		// which are the hit, alert, action, defeat, overlay, one-time-alert and blocked states, so
		// a placed actor starts clear of them.
		actorFlags &= 0xb3fefdcf;
		// Bit 0x100000 marks the input-driven actor; 0x200000 and 0x400000 mark actors that follow
		// actor 0 and actor 1.
		if ((actorFlags & 0x100000) == 0x100000)
		{
			actorFlags |= 9;
			repeat = 0;
			offX = 0;
			offY = 0;
			anchorX = 0;
			anchorY = 0;
			stance = 0;
			int entry = 0, found = -1;
			int offset = 0;
			// Renderer.objects holds five shorts per entry: a header followed by two corner
			// points. The search wants a header whose type bits are 0x4000, with flag 0x1000, and
			// whose low 9 bits equal entranceType + 212.
			while (entry < Renderer.objectCount)
			{
				int entFlags = Renderer.objects[offset] & 0x1FFF;
				if ((Renderer.objects[offset] & 0xE000) == 0x4000)
				{
					if ((entFlags & 0x1000) != 0)
					{
						if ((entFlags & 0x1FF) == (entranceType + 212))
						{
							found = entry;
							break;
						}
					}
				}
				entry++;
				offset += 5;
			}
			if (found != -1)
			{
				int entryBase = found * 5;
				int entryDir = Renderer.objects[entryBase++] >> 9 & 3;
				int entryX1 = Renderer.objects[entryBase++];
				int entryY1 = Renderer.objects[entryBase++];
				int entryX2 = Renderer.objects[entryBase++];
				int entryY2 = Renderer.objects[entryBase++];
				// When the entrance faces a different way than the room, the actor goes to its
				// midpoint (128/256). Otherwise fracX or fracY, kept from the door used, places it
				// at the same relative point. Example: entryX1 100, entryX2 140, fracX 64 → 100 +
				// (40 * 64 >> 8) = 110.
				if (entryDir != dir)
				{
					posX = entryX1 + ((entryX2 - entryX1) * 128 >> 8);
					posY = entryY1 + ((entryY2 - entryY1) * 128 >> 8);
				}
				else if (dir == 0 || dir == 2)
				{
					posX = entryX1 + ((entryX2 - entryX1) * fracX >> 8);
					posY = entryY1 + ((entryY2 - entryY1) * 128 >> 8);
				}
				else
				{
					posX = entryX1 + ((entryX2 - entryX1) * 128 >> 8);
					posY = entryY1 + ((entryY2 - entryY1) * fracY >> 8);
				}
			}
			direction = dir;
			// In this branch position is handled as whole units and converted here to 8-bit fixed
			// point. This also happens when no entrance matched, in which case the loaded position
			// is shifted unchanged.
			posX <<= 8;
			posY <<= 8;
			gridX = prevGridX = targetX = Renderer.snapX(0, posX);
			gridY = prevGridY = targetY = Renderer.snapY(0, posY);
		}
		else if ((actorFlags & 0x200000) == 0x200000)
		{
			// Followers start on their leader's spot and cell.
			direction = GameEngine.actors[0].direction;
			posX = GameEngine.actors[0].posX;
			posY = GameEngine.actors[0].posY;
			gridX = prevGridX = targetX = Renderer.snapX(0, posX);
			gridY = prevGridY = targetY = Renderer.snapY(0, posY);
		}
		else if ((actorFlags & 0x400000) == 0x400000)
		{
			direction = GameEngine.actors[1].direction;
			posX = GameEngine.actors[1].posX;
			posY = GameEngine.actors[1].posY;
			gridX = prevGridX = targetX = Renderer.snapX(0, posX);
			gridY = prevGridY = targetY = Renderer.snapY(0, posY);
		}
		else
		{
			// Other actors wait a random repeat between cooldown and cooldown + 16 frames. Bit
			// 0x800000 makes updateMovement pick a fresh direction on its next pass.
			repeat = Renderer.random(cooldown, cooldown + 16);
			actorFlags |= 0x800000;
			speedY = speedX = 0;
			stance = 0;
			if ((flags & 0x2000000) != 0)
			{
				// Bit 0x40000 makes render skip the actor, so these actors start undrawn until
				// something clears it, as carrying does.
				actorFlags |= 0x00040000;
			}
		}
		if ((attributes & 0x200) != 0)
		{
			targetIndex = -1;
		}
		boxOffset = 8;
		lockIndex = carriedIndex = heldItem = heldAnimBase = -1;
		speedMagnitude = 0;
		// Run once with skipMovement so stance and animation are set up without steering or
		// moving.
		updateState(true);
		// With layerMask bit 16 the actor's box is written as solid (1) into the main tile layer.
		// endAction and dash later write 0 over the same box. Defeated actors, and those with
		// flags sign bit while flagsWord bit 0x8000000 is set, are not written.
		if ((layerMask & 16) != 0)
		{
			if ((actorFlags & 0x10000) != 0) return;
			if ((GameEngine.flagsWord & 0x8000000) != 0)
			{
				if ((flags & 0x80000000) != 0)
				{
					return;
				}
			}
			Renderer.fillTiles(Renderer.mainLayer, posX + bounds[0], posY + bounds[1], posX + bounds[2], posY
					+ bounds[3], (byte) 1);
		}
	}

	public void updateMovement()
	{
		if ((actorFlags & 0x100000) == 0x100000)
		{
			// Input is ignored while actor 0's bit 0x20000000 (set during dialog) is set or the
			// camera is moving.
			if ((actorFlags & 0x20000000) == 0 && !GameEngine.cameraMoving)
			{
				int dashSpeed = GameEngine.speedTable[statIndex * 5 + 0];
				// Below dashSpeed on an axis, the actor accelerates by dashSpeed. At or above it,
				// the smaller step from speedTable column 3 is used.
				int xSpeed = speedX < dashSpeed && speedX > -dashSpeed ? dashSpeed : GameEngine.speedTable[statIndex * 5 + 3];
				int ySpeed = speedY < dashSpeed && speedY > -dashSpeed ? dashSpeed : GameEngine.speedTable[statIndex * 5 + 3];
				// Each case group turns a key combination into a push on speed and a focusMask of
				// 1 up, 2 right, 4 down, 8 left, with diagonals as sums, for example 9 for
				// up-left. Key states that match no case add no speed this frame.
				switch (Renderer.keyState)
				{
				case 2:
				case 770:
					GameEngine.focusMask = 1;
					speedY -= ySpeed;
					break;
				case 4:
				case 3076:
					GameEngine.focusMask = 4;
					speedY += ySpeed;
					break;
				case 8:
				case 1288:
					GameEngine.focusMask = 8;
					speedX -= xSpeed;
					break;

				case 10:
				case 256:
				case 258:
				case 264:
				case 266:
					GameEngine.focusMask = 9;
					speedX -= xSpeed;
					speedY -= ySpeed;
					break;

				case 12:
				case 1024:
				case 1028:
				case 1032:
				case 1036:
					GameEngine.focusMask = 12;
					speedX -= xSpeed;
					speedY += ySpeed;
					break;

				case 16:
				case 2576:
					GameEngine.focusMask = 2;
					speedX += xSpeed;
					break;

				case 18:
				case 512:
				case 514:
				case 528:
				case 530:
					GameEngine.focusMask = 3;
					speedX += xSpeed;
					speedY -= ySpeed;
					break;

				case 20:
				case 2048:
				case 2052:
				case 2064:
				case 2068:
					GameEngine.focusMask = 6;
					speedX += xSpeed;
					speedY += ySpeed;
					break;

				default:
					break;
				}
			}
		}
		else if ((actorFlags & 0x200000) == 0x200000)
		{
			// Followers aim at the leader's previous cell, so they trail one cell behind instead
			// of stepping onto it.
			targetX = GameEngine.actors[0].prevGridX;
			targetY = GameEngine.actors[0].prevGridY;
		}
		else if ((actorFlags & 0x400000) == 0x400000)
		{
			targetX = GameEngine.actors[1].prevGridX;
			targetY = GameEngine.actors[1].prevGridY;
		}
		else
		{
			if ((attributes & 0x200) != 0)
			{
				if ((actorFlags & 0x20) == 0)
				{
					Actor player = GameEngine.actors[0];
					// Seeing actor 0 wakes actors unless actor 0 has bit 0x1000000 or flagsWord
					// bit 0x8000000 is set. Actors with bit 0x20 skip this check.
					if ((player.actorFlags & 0x1000000) == 0 && (GameEngine.flagsWord & 0x8000000) == 0)
					{
						if (GameEngine.canSeeTarget(this, 10 - 3, 20 - 10, direction, player.posX, player.posY))
						{
							GameEngine.wakeActors(0);
						}
					}
				}
			}
			else if ((attributes & 0x40000) != 0)
			{
				targetIndex = 0;
			}
			if ((flags & 2) != 0)
			{
				// prevGrid equals grid just after initPosition and after a search gives up in
				// chooseDirection, so both cases count as needing a new direction.
				if (((actorFlags & 0x800000) != 0 || (prevGridX == gridX && prevGridY == gridY)))
				{
					chooseDirection();
					actorFlags &= ~0x800000;
				}
			}
			// The steering target is set 1536 units (6 whole units after >> 8) ahead of the
			// current cell along facing; updateState then accelerates toward it.
			targetX = gridX;
			targetY = gridY;
			switch (facing)
			{
			case 1:
				targetY -= 1536;
				break;
			case 2:
				targetX += 1536;
				break;
			case 4:
				targetY += 1536;
				break;
			case 8:
				targetX -= 1536;
				break;
			}
		}
	}

	public void chooseDirection()
	{
		// Search mode, used for alerted actors (bit 0x20) or attributes bit 0x40000, heads for
		// actors[targetIndex]. Otherwise the actor wanders using moveTable preferences.
		boolean forceSearch = (actorFlags & 0x20) != 0 || (attributes & 0x40000) != 0;
		// Maps the one-hot facing (1, 2, 4, 8) to 0..3. Times 4, it selects a row of four
		// preferred directions in moveTable. Example: facing 4 → row starting at index 8.
		int dirIndex = (facing & 0x01) != 0 ? 0 : ((facing & 0x02) != 0 ? 1 : ((facing & 0x04) != 0 ? 2 : 3));
		dirIndex *= 4;
		int newDir = -1;
		int collisionFlags = 0;
		if ((attributes & 0x2000) == 0)
		{
			// collisionMask reports one bit per blocked direction (bit n for direction n) plus
			// 0x10000 in some cases; actors with attributes bit 0x2000 skip it and keep their
			// direction.
			collisionFlags = Renderer.collisionMask(0, posX, posY, forceSearch && (attributes & 0x01) == 0);
		}
		if ((attributes & 0x2000) != 0)
		{
			newDir = direction;
		}
		else
		{
			if (!forceSearch)
			{
				// try the preferred directions for the current facing in order
				int first = GameEngine.moveTable[dirIndex + 0];
				int second = GameEngine.moveTable[dirIndex + 1];
				int third = GameEngine.moveTable[dirIndex + 2];
				int fourth = GameEngine.moveTable[dirIndex + 3];
				if ((collisionFlags & (0x01 << first)) == 0)
				{
					newDir = first;
				}
				else if ((collisionFlags & (0x01 << second)) == 0)
				{
					newDir = second;
				}
				else if ((collisionFlags & (0x01 << third)) == 0)
				{
					newDir = third;
				}
				else if ((collisionFlags & (0x01 << fourth)) == 0)
				{
					newDir = fourth;
				}
				else
				{
					newDir = -1;
					// With every preference blocked and bit 0x10000 reported, bit 0x40000000 stops
					// the actor. updateState's steering does nothing while that bit is set.
					if ((collisionFlags & 0x10000) != 0)
					{
						actorFlags |= 0x40000000;
						speedMagnitude = speedY = speedX = 0;
					}
				}
			}
			else
			{
				// Cell coordinates are whole-unit positions divided by the tile size in mapInfo[6]
				// and mapInfo[7].
				int targetCellX = (GameEngine.actors[targetIndex].gridX >> 8) / Renderer.mapInfo[6];
				int targetCellY = (GameEngine.actors[targetIndex].gridY >> 8) / Renderer.mapInfo[7];
				int startX = (posX >> 8) / Renderer.mapInfo[6];
				int startY = (posY >> 8) / Renderer.mapInfo[7];
				int xDistance = BitStream.abs(startX - targetCellX);
				int yDistance = BitStream.abs(startY - targetCellY);
				if (xDistance == 0 && yDistance == 0)
				{
					newDir = directionTo(GameEngine.actors[targetIndex].gridX, GameEngine.actors[targetIndex].gridY);
				}
				else
				{
					// With a single queued step, that step is dropped once its axis is done: a
					// vertical step (0 or 2) when already level in Y, a horizontal one when level
					// in X. The queue is then rebuilt from the remaining distance.
					if (pathCount == 8)
					{
						int queued = pathBits & 0xFF;
						if (queued == 2 || queued == 0)
						{
							if (yDistance == 0)
							{
								pathBits >>= 8;
								pathCount -= 8;
							}
						}
						else
						{
							if (xDistance == 0)
							{
								pathBits >>= 8;
								pathCount -= 8;
							}
						}
					}
					// Axis choice: X is preferred when the actor is already level with the target
					// in Y, or when yDistance < xDistance. Directions are 0 up, 1 right, 2 down,
					// 3 left.
					if (pathCount <= 8)
					{
						if (xDistance != 0 && (yDistance == 0 || yDistance < xDistance))
						{
							pathBits = (startX < targetCellX) ? 1 : 3;
						}
						else
						{
							pathBits = (startY < targetCellY) ? 2 : 0;
						}
						pathCount = 8;
					}
					boolean finished = false;
					// Each pass tries the low-byte direction. It is accepted if it is not blocked
					// and does not lead back into prevGrid. On failure the queue moves up a byte
					// and a fallback is appended: toward the target on the other axis, then the
					// opposite of that, then away from the target on the first axis, and after
					// four failures the search gives up.
					while (!finished)
					{
						newDir = pathBits & 0xFF;
						int nextX = gridX, nextY = gridY;
						switch (newDir)
						{
						case 0:
							nextY -= 1536;
							break;
						case 1:
							nextX += 1536;
							break;
						case 2:
							nextY += 1536;
							break;
						case 3:
							nextX -= 1536;
							break;
						}
						if ((collisionFlags & (0x01 << newDir)) == 0 && (nextX != prevGridX || nextY != prevGridY))
						{
							// Once the detour has moved the actor, the direction queued under it
							// (the one that failed earlier) is taken back if it is now free, which
							// drops the detour.
							if (pathCount > 8)
							{
								int queued = pathBits >> 8 & 0xFF;
								if ((collisionFlags & (0x01 << queued)) == 0 && (nextX != prevGridX || nextY != prevGridY))
								{
									newDir = queued;
									pathBits >>= 8;
									pathCount -= 8;
								}
							}
							finished = true;
						}
						else
						{
							// Example: the primary right (1) is blocked, pathCount is 8 and the
							// target lies above, so the fallback is up (0). pathBits becomes
							// 0x100, pathCount becomes 16, and the next pass tries up.
							pathBits <<= 8;
							switch (pathCount)
							{
							case 8:
							{
								if (newDir == 0 || newDir == 2)
								{
									if ((targetCellX - startX) < 0)
									{
										newDir = 3;
									}
									else
									{
										newDir = 1;
									}
								}
								else
								{
									if ((targetCellY - startY) < 0)
									{
										newDir = 0;
									}
									else
									{
										newDir = 2;
									}
								}
								break;
							}

							case 16:
							{
								switch (newDir)
								{
								case 0:
									newDir = 2;
									break;
								case 1:
									newDir = 3;
									break;
								case 2:
									newDir = 0;
									break;
								case 3:
									newDir = 1;
									break;
								}
								break;
							}

							case 24:
							{
								if (newDir == 0 || newDir == 2)
								{
									if ((targetCellX - startX) < 0)
									{
										newDir = 1;
									}
									else
									{
										newDir = 3;
									}
								}
								else
								{
									if ((targetCellY - startY) < 0)
									{
										newDir = 2;
									}
									else
									{
										newDir = 0;
									}
								}
								break;
							}

							case 32:
							{
								// Giving up sets prevGrid to the current cell so no direction is
								// refused for leading back, and pathCount ends at 0 after the += 8
								// below, so the next call rebuilds the queue.
								prevGridX = gridX;
								prevGridY = gridY;
								pathCount = -8;
								finished = true;
								break;
							}

							}
							pathCount += 8;
							pathBits |= newDir;
						}
					}
				}
			}
		}
		// No free direction: repeat gets a random wait from random(0, 16) before the next
		// attempt.
		if (newDir == -1)
		{
			repeat = Renderer.random(0, 16);
		}
		else
		{
			int dir = 1 << newDir;
			// facing is compared as a byte, so only a real change of direction counts as a turn.
			if ((byte) dir != facing)
			{
				if (!forceSearch && (attributes & 0x2000) == 0)
				{
					// A wandering actor that turns waits unitTable column 5 frames before steering
					// again, unless a wait is already running.
					if (repeat <= 0)
					{
						repeat = GameEngine.unitTable[spriteIndex * 10 + 5];
					}
				}
				facing = (byte) dir;
			}
		}
	}

	/**
	 * The iconTable offsets are stance slots, since nextAnimId reads animBase + direction + stance
	 * * 4: offset 40 is stance 10 (the shooting stance handled in updateState) and offset 32 is
	 * stance 8. An entry of -1 means no animation, so no attack. Returns true when moveMode was
	 * set.
	 */
	public boolean tryAttack()
	{
		boolean attackStarted = false;
		moveMode = 0;
		if ((flags & 8) != 0 && GameEngine.countReadyActors() < 1 && (actorFlags & 0x8000) == 0 && cooldown <= 0)
		{
			if (GameEngine.iconTable[animBase + 40 + direction] != -1)
			{
				moveMode = 4;
				attackStarted = true;
			}
		}
		else if ((flags & 0x20) != 0 && GameEngine.iconTable[animBase + 32 + direction] != -1)
		{
			// moveMode 9 is used when the actor has attributes bit 0x8000 and holds nothing or an
			// item without objectFlags bit 0x80000; otherwise moveMode is 13.
			if ((attributes & 0x8000) != 0 && (heldItem == -1 || (GameEngine.objectFlags[heldItem * 6 + 0] & 0x80000) == 0))
			{
				moveMode = 9;
			}
			else
			{
				moveMode = 13;
			}
			attackStarted = true;
		}
		return attackStarted;
	}

	/**
	 * Picks the dominant axis of speed: 0 up, 1 right, 2 down, 3 left. Equal magnitudes, including
	 * zero speed, return defaultValue. Example: speedX -300, speedY 100 → 3.
	 */
	public int directionFromVelocity(int defaultValue)
	{
		int dir = defaultValue;
		boolean mostlyHorizontal = Math.abs(speedX) > Math.abs(speedY);
		boolean mostlyVertical = Math.abs(speedX) < Math.abs(speedY);
		if (mostlyVertical && speedY < 0)
		{
			dir = 0;
		}
		else if (mostlyVertical && speedY > 0)
		{
			dir = 2;
		}
		if (mostlyHorizontal && speedX < 0)
		{
			dir = 3;
		}
		else if (mostlyHorizontal && speedX > 0)
		{
			dir = 1;
		}
		return dir;
	}

	/**
	 * Returns the direction from this actor toward (x, y), choosing the larger axis and going
	 * horizontal on ties. Example: pos (1000, 1000), target (1100, 500): dx -100, dy 500 → 0 (up).
	 */
	public int directionTo(int x, int y)
	{
		int dx = posX - x;
		int dy = posY - y;
		if (Math.abs(dx) < Math.abs(dy))
		{
			return dy > 0 ? 0 : 2;
		}
		return dx > 0 ? 3 : 1;
	}

	public void updateState(boolean skipMovement)
	{
		boolean actionDone = true;
		// Bits 0x40 and 0x80 only last for the frame that sets them; 0x80 is an action request
		// from a key press or tryAttack.
		actorFlags &= ~0xC0;
		moveMode = 0;
		// A break from this label skips the rest of the stance handling, movement and action code,
		// but the animation selection after the block still runs.
		update:
		{
			if ((attributes & 0x10) != 0)
			{
				// While this dialog-driven actor's animation runs, each new action id from canAct
				// advances dialogSegment and moves the window [dialogStart, dialogEnd) forward by
				// the amount in weaponTable column 2 + segment. Messages are queued only for
				// segments 0..8.
				if (!isIdle(this) && (GameEngine.flagsWord & 0x4000000) == 0)
				{
					if (canAct(this) && (GameEngine.flagsWord & 0x80) == 0 && getActionId(this) != GameEngine.dialogCue)
					{
						GameEngine.dialogCue = getActionId(this);
						int row = GameEngine.saveState[4] - 4;
						int amount = GameEngine.weaponTable[row * 11 + 2 + GameEngine.dialogSegment];
						if (amount > 0)
						{
							GameEngine.dialogStart = GameEngine.dialogEnd;
							GameEngine.dialogEnd += amount;
							int messageId = GameEngine.weaponTable[row * 11 + 0];
							if (GameEngine.dialogSegment < 9)
							{
								GameEngine.pendingMessageId = messageId;
								actorFlags |= 4;
							}
							GameEngine.dialogSegment += 1;
						}
					}
					else
					{
						if ((GameEngine.flagsWord & 0x80) == 0)
						{
							actorFlags &= ~4;
							// Bit 0x20000000 on actor 0 holds back its input and the steering of
							// other actors until the dialog ends.
							GameEngine.actors[0].actorFlags |= 0x20000000;
						}
					}
				}
				else
				{
					// When the dialog is finished, the end event fires with id 212 + the low byte
					// of saveState[4], and actor 0 is released again (bit 29 is 0x20000000).
					GameEngine.flagsWord &= ~0x4000000;
					GameEngine.triggerEvent(11, 212 + (GameEngine.saveState[4] & 0xFF));
					GameEngine.actors[0].actorFlags &= ~(1 << 29);
					if (Renderer.dialogId == 526)
					{
						GameEngine.scene = 4;
					}
				}
			}
			else if ((GameEngine.flagsWord & 0x80) == 0)
			{
				if ((actorFlags & 0x100000) != 0 && (actorFlags & 0x10000) == 0
						&& (actorFlags & 0x20000000) == 0 && !GameEngine.cameraMoving && (GameEngine.actionFlags & 1) == 0)
				{
					// Key bit 1, or a request stored in the sign bit of flagsWord, asks for an
					// action; the stored request is used up here.
					if ((Renderer.keyState & 1) != 0 || (GameEngine.flagsWord & 0x80000000) != 0)
					{
						actorFlags |= 0x80;
						GameEngine.flagsWord &= ~0x80000000;
					}
					else if ((Renderer.keyState & 0x80) != 0)
					{
						GameEngine.flagsWord |= 0x800000;
					}
				}
				// Defeated actors (bit 0x10000, set by startDefeat) are forced into stance 12.
				// Actors of kind other than 1 push against the others through resolveCollisions
				// using bounds 4..7.
				if ((actorFlags & 0x10000) != 0)
				{
					stance = 12;
				}
				else if (kind != 1)
				{
					GameEngine.resolveCollisions(posX + bounds[4], posY + bounds[5], posX + bounds[6], posY + bounds[7],
							index, 0);
				}
				if (waitTimer <= 0 || stance == 12)
				{
					resumeAnimation(this);
					// Resetting offX when waitTimer is exactly 0 removes any offset left by
					// toggleShake.
					if (waitTimer == 0)
					{
						offX = 0;
					}
				}
				else
				{
					if (waitTimer > 0)
					{
						// During recovery, attribute bit 0x100000 (65536 << 4) freezes the
						// animation, and stance 11 shakes the sprite each frame.
						setAnimationFrozen((attributes & (65536 << 4)) != 0);
						waitTimer--;
						if (stance == 11)
						{
							toggleShake();
						}
					}
				}
				if (waitTimer < 0)
				{
					waitTimer++;
				}
				switch (stance)
				{
				case 4:
				case 9:
				case 10:
					if (stance == 10)
					{
						if (canAct(this))
						{
							shootAtTarget();
						}
						break;
					}
					// While carrying, the carried actor is drawn at depth 1024 at attachPoint(0):
					// the high 16 bits are x and the signed low 16 bits are y, in whole units
					// shifted to fixed point. Clearing its bit 0x40000 lets render draw it.
					if (stance == 4 && carriedIndex != -1)
					{
						GameEngine.actors[carriedIndex].drawDepth = 1024;
						GameEngine.actors[carriedIndex].posX = posX + (attachPoint(0) >> 16 << 8);
						GameEngine.actors[carriedIndex].posY = posY + ((short) attachPoint(0) << 8);
						GameEngine.actors[carriedIndex].renderX = Renderer.toFixedScreenX(0, GameEngine.actors[carriedIndex].posX);
						GameEngine.actors[carriedIndex].renderY = Renderer.toFixedScreenY(0, GameEngine.actors[carriedIndex].posY);
						if ((GameEngine.actors[carriedIndex].actorFlags & 0x40000) != 0)
						{
							GameEngine.actors[carriedIndex].actorFlags &= ~0x40000;
						}
					}
					break;
				case 6:
					// Stance 6 (iconTable offset 24) lasts until its animation finishes, then
					// returns to 0. break update skips movement and actions until then.
					if (getAnimState(this) == GameEngine.iconTable[animBase + direction + 24] && isIdle(this))
					{
						stance = 0;
					}
					break update;
				case 7:
					if (getAnimState(this) == GameEngine.iconTable[animBase + direction + 28] && isIdle(this))
					{
						// Revivable actors (attributes 0x20000) get up again for the first two
						// revivals counted in reviveCount; the third resets the count and ends the
						// actor. Each revival also moves posY down by 10752 (42 whole units).
						if ((attributes & 0x20000) != 0)
						{
							GameEngine.reviveCount += 1;
							if (GameEngine.reviveCount < 3)
							{
								stance = 0;
							}
							else
							{
								if ((attributes & 0x20000) != 0)
								{
									GameEngine.reviveCount = 0;
								}
								this.endAction(false, false);
							}
							posY += 10 * 1024 + 512;
							renderX = Renderer.toFixedScreenX(0, posX);
							renderY = Renderer.toFixedScreenY(0, posY);
							actorFlags &= ~0x10;
						}
						else
						{
							stance = 0;
						}
					}
					break update;
				case 11:
					// Hit stun ends when recovery is over. Actors without a role bit (0x700000 =
					// 0x100000 | 0x200000 | 0x400000) are asked to choose a new direction.
					if (waitTimer == 0 && (actorFlags & 0x10000) == 0)
					{
						if ((actorFlags & 0x700000) == 0)
						{
							actorFlags |= 0x800000;
						}
						stance = 0;
						actorFlags &= ~0x10;
					}
					break update;
				case 12:
					// Bit 0x10 stays set during defeat, and takeHit refuses hits while it is set.
					actorFlags |= 0x10;
					resetPose();
					if ((actorFlags & 0x100000) == 0)
					{
						// repeat counts down from 32 or 64, set in startDefeat, once per frame. At
						// zero or below, a revivable actor goes to stance 7 and others end with
						// message 449. Before that, actors with attributes 0x80000 spawn an effect
						// at a random point in their box every third frame.
						if (repeat <= 0)
						{
							if ((attributes & 0x80000) != 0)
							{
								GameEngine.actors[0].actorFlags &= ~(1 << 29);
							}
							if ((attributes & 0x20000) != 0)
							{
								if ((actorFlags & 0x100) == 0) GameEngine.spawnState[spawnIndex] &= ~0x10;
								resetPose();
								GameEngine.flagsWord &= ~0x10;
								repeat = 0;
								actorFlags &= ~0x10000;
								stance = 7;
							}
							else
							{
								this.endAction(false, false);
								GameEngine.pendingMessageId = 449;
								if (spriteIndex == 24)
								{
									int slot = GameEngine.findActorSlot(23);
									if (slot != -1)
									{
										GameEngine.queueAction(0x06 | 0x08, 0x100, slot);
									}
									GameEngine.flagsWord |= 0x40000;
								}
							}
						}
						else if ((attributes & 0x80000) != 0 && (repeat % 3) == 0)
						{
							int rx, ry;
							int srcx, srcy;
							rx = boxX - Renderer.left;
							ry = boxY - Renderer.top;
							srcx = Renderer.left + Renderer.mapInfo[10] + Renderer.random(rx,
									rx + boxW);
							srcy = Renderer.top + Renderer.mapInfo[11] + Renderer.random(ry,
									ry + boxH);
							GameEngine.addEffect(srcx, srcy, 1, 0, 0, 17, 0);
						}
					}
					else
					{
						// For the input-driven actor, defeat raises flagsWord bit 0x400000 and
						// requests a scene once repeat runs out; the argument is true only on the
						// frame repeat is exactly 0.
						if ((GameEngine.flagsWord & 0x400000) == 0)
						{
							GameEngine.flagsWord |= 0x400000;
						}
						if (repeat <= 0)
						{
							GameEngine.requestScene(repeat == 0);
						}
					}
					repeat--;
					break update;
				default:
					break;
				}
				actorFlags &= ~0x10;
				// An alerted actor (bit 0x20) plays stance 6 once; bit 27 records that it did, and
				// initPosition clears it.
				if ((actorFlags & 0x20) != 0 && (actorFlags & (1 << 27)) == 0)
				{
					stance = 6;
					actorFlags |= 1 << 27;
				}
				else
				{
					// Movement runs only for kind 0 actors that are not dashing (0x10000000) and
					// have no action running (0x200).
					if (kind == 0 && (actorFlags & 0x10000000) == 0 && (actorFlags & 0x200) == 0)
					{
						if (!skipMovement)
						{
							updateMovement();
							if ((actorFlags & 0x100000) != 0)
							{
								// Direction follows cameraAngle in quarters, shifted by 32 and
								// rotated by one. Example: cameraAngle 100 → 132 >> 6 = 2, + 1 =
								// 3. Angle 200 → 232 → 3 → 4, which wraps to 0. A negative angle
								// always gives 1.
								int dir = (GameEngine.cameraAngle + 32);
								if (dir > 256)
								{
									dir -= 256;
								}
								direction = dir >> 6;
								direction += 1;
								if (direction > 3)
								{
									direction = 0;
								}
								if (GameEngine.cameraAngle < 0)
								{
									direction = 1;
								}
							}
							else if ((flags & 0x4000) == 0)
							{
								direction = directionFromVelocity(direction);
							}
						}
						if ((actorFlags & 0x100000) == 0 && (GameEngine.actors[0].actorFlags & 0x20000000) == 0
								&& !GameEngine.cameraMoving)
						{
							// The AI does one thing per frame, in this order: attack cooldown (bit
							// 0x40), hit recovery, the repeat wait, then steering toward
							// targetX/targetY.
							if (cooldown < 0)
							{
								cooldown = 0;
							}
							if ((actorFlags & 0x40) != 0)
							{
								cooldown--;
								if (cooldown <= 0 && tryAttack())
								{
									actorFlags |= 0x80;
									cooldown = 16 * GameEngine.unitTable[spriteIndex * 10 + 3];
								}
							}
							else if (waitTimer > 0)
							{
								// still recovering from a hit
							}
							else if (repeat > 0)
							{
								repeat--;
							}
							else
							{
								if ((flags & 2) != 0
										&& (actorFlags & 0x40000000) == 0)
								{
									int dashSpeed = GameEngine.speedTable[statIndex * 5 + 0];
									int xspeed = speedX < dashSpeed && speedX > -dashSpeed ? dashSpeed : GameEngine.speedTable[statIndex
											* 5 + 3];
									int yspeed = speedY < dashSpeed && speedY > -dashSpeed ? dashSpeed : GameEngine.speedTable[statIndex
											* 5 + 3];
									// Steering accelerates by a full step while the target is more
									// than a step away, otherwise it sets speed to exactly the
									// remaining distance so the actor lands on the target.
									// Example: posX 5000, targetX 4800, xspeed 256 → minimumX 4744
									// is not above 4800, so speedX = -200.
									int minimumX = posX - xspeed, maximumX = posX + xspeed;
									if (posX > targetX)
									{
										if (minimumX > targetX)
										{
											speedX -= xspeed;
										}
										else
										{
											speedX = targetX - posX;
										}
									}
									else if (posX < targetX)
									{
										if (maximumX < targetX)
										{
											speedX += xspeed;
										}
										else
										{
											speedX = targetX - posX;
										}
									}
									int minimumY = posY - yspeed, maximumY = posY + yspeed;
									if (posY > targetY)
									{
										if (minimumY > targetY)
										{
											speedY -= yspeed;
										}
										else
										{
											speedY = targetY - posY;
										}
									}
									else if (posY < targetY)
									{
										if (maximumY < targetY)
										{
											speedY += yspeed;
										}
										else
										{
											speedY = targetY - posY;
										}
									}
								}
							}
						}
					}
					if ((actorFlags & 0x10000000) == 0 && ((actorFlags & 0x80) != 0 || (actorFlags & 0x200) != 0)
							&& kind == 0)
					{
						actionDone = updateAction();
					}
					if (actionDone)
					{
						// Releasing key bit 1 clears 0x1000, which updateAction needs clear (with
						// 0x200) before a new action can start.
						if ((Renderer.keyState & 1) == 0)
						{
							actorFlags &= ~0x1000;
						}
						// With no action running, stance comes from speed: 0 idle (2 for actor 0
						// while flagsWord bit 0x8000000 is set), up to speedTable column 0 walk
						// (2), above it run (3).
						if (speedMagnitude == 0)
						{
							if ((GameEngine.flagsWord & 0x8000000) != 0 && index == 0)
							{
								stance = 2;
							}
							else
							{
								stance = 0;
							}
						}
						else
						{
							if (speedMagnitude <= GameEngine.speedTable[statIndex * 5 + 0]) stance = 2;
							else stance = 3;
						}
					}
				}
			}
		}
		int animId = nextAnimId();
		// The first four iconTable entries hold one frame setting per direction.
		transform = (byte) GameEngine.iconTable[0 + direction];
		// Sprite 6 facing up keeps transform 2 after its last horizontal move was to the left.
		if (spriteIndex == 6 && direction == 0 && GameEngine.lastMovedLeft) transform = 2;
		if (isIdle(this))
		{
			actorFlags &= ~(1 << 11);
		}
		if (animId >= 0)
		{
			// The animation and the overlay's animation are only reset when the chosen id changes,
			// so running animations are not restarted each frame.
			if (getAnimState(this) != animId)
			{
				setAnimation(animId);
				if ((actorFlags & 0x4000000) != 0)
				{
					int frameIdx;
					// A power item (objectFlags bit 0x80000) used with moveMode 13 takes its
					// overlay frames from spriteTable column 3; other items use heldAnimBase.
					if (moveMode == 13 && (GameEngine.objectFlags[heldItem * 6 + 0] & 0x80000) != 0)
					{
						frameIdx = 4 * GameEngine.spriteTable[heldItem * 6 + 3] + direction;
					}
					else
					{
						frameIdx = heldAnimBase + direction;
					}
					overlay.transform = (byte) GameEngine.iconTable[0 + direction];
					overlay.setAnimation(GameEngine.iconTable[frameIdx]);
				}
			}
		}
	}

	/**
	 * Works on a local copy of stance, so substitutions change only the animation chosen and not
	 * the field. Stun or defeat stances with the matching attribute bit, and stance 1 for sprite
	 * 9, fall back to the idle slot.
	 */
	public int nextAnimId()
	{
		int stance = this.stance;
		if (((attributes & (65536 << 4)) != 0 && stance == 11)
				|| ((attributes & (65536 << 5)) != 0 && stance == 12)
				|| (spriteIndex == 9 && stance == 1))
		{
			if (stance == 12)
			{
				// Substituting idle for defeat freezes the animation through bit 2, as
				// setAnimationFrozen does.
				actorFlags |= 1 << 2;
			}
			stance = 0;
		}
		if (carriedIndex != -1)
		{
			if (stance == 0)
			{
				stance = 4;
			}
		}
		// iconTable holds four directions per stance, starting at animBase. Example: animBase 8,
		// stance 3, direction 2 → 8 + 12 + 2 = 22.
		return GameEngine.iconTable[animBase + direction + stance * 4];
	}

	/**
	 * Returns true when nothing is carried, after unpausing actors. Otherwise it queues one action
	 * for the carried item and returns false, so updateAction keeps the action running. Nothing is
	 * done while GameEngine.actionFlags bit 1 is set.
	 */
	public boolean tryAcquireTarget()
	{
		boolean acquired = false;
		int type = -1, item = -1, ability = -1;
		if (carriedIndex == -1)
		{
			GameEngine.setActorsPaused(false, 0);
			acquired = true;
		}
		else if ((GameEngine.actionFlags & 1) == 0)
		{
			boolean inSlot = false;
			int itemIndex = GameEngine.actors[carriedIndex].spriteIndex;
			// Slots 26..29 are scanned in order, and the scan stops at the first empty (-1) slot,
			// which is claimed, or at the first slot already holding this id. If all four hold
			// other ids, inSlot stays false.
			for (int l = 26; l <= 29; l++)
			{
				if (GameEngine.saveState[l] == -1)
				{
					inSlot = true;
					GameEngine.saveState[l] = (byte) itemIndex;
					break;
				}
				if (GameEngine.saveState[l] == itemIndex)
				{
					inSlot = true;
					break;
				}
			}
			// A successful combineItem queues type 0 for the result. Otherwise: no free slot gives
			// type 5, a free hand and an equippable item give type 4, anything else gives type 1.
			int idx = GameEngine.combineItem(itemIndex);
			if (idx != -1)
			{
				type = 0;
				ability = 0x100;
				item = idx;
			}
			else
			{
				if (!inSlot)
				{
					type = 5;
					ability = 0x300;
					item = itemIndex;
				}
				else if (heldItem == -1 && canEquip(GameEngine.actors[carriedIndex].flags, false))
				{
					if ((GameEngine.actionFlags & 1) == 0)
					{
						type = 4;
						ability = 0x300;
						item = GameEngine.actors[carriedIndex].spriteIndex;
					}
				}
				else if ((GameEngine.actionFlags & 1) == 0)
				{
					type = 1;
					ability = 0x100;
					item = GameEngine.actors[carriedIndex].spriteIndex;
				}
			}
			if (type != -1) GameEngine.queueAction(type, ability, item);
			acquired = false;
		}
		return acquired;
	}

	public int applyMovement()
	{
		// The input-driven actor in flagsWord 0x8000000 mode skips tile collision and takes a
		// fixed draw depth.
		boolean escortLeader = (GameEngine.flagsWord & 0x8000000) != 0
				&& (actorFlags & 0x100000) != 0;
		// The box edges are taken before the move; corner resolution compares them with tile
		// edges.
		int minimumX = posX + bounds[0];
		int maximumX = posX + bounds[2];
		if ((actorFlags & 0x10000000) == 0)
		{
			// Friction moves each axis toward zero and stops at zero instead of crossing it.
			// Example: friction 40 turns speed 100 into 60, and speed 30 into 0.
			int friction = GameEngine.speedTable[statIndex * 5 + 2];
			if (speedX - friction > 0)
			{
				speedX -= friction;
			}
			else
			{
				if (speedX + friction < 0)
				{
					speedX += friction;
				}
				else
				{
					speedX = 0;
				}
			}
			if (speedY - friction > 0)
			{
				speedY -= friction;
			}
			else
			{
				if (speedY + friction < 0)
				{
					speedY += friction;
				}
				else
				{
					speedY = 0;
				}
			}
			int maxSpeed = GameEngine.speedTable[statIndex * 5 + 1];
			// Actors with attributes 0x200 move at half the top speed until they are alerted (bit
			// 0x20).
			if ((actorFlags & 0x20) == 0 && (attributes & 0x200) != 0)
			{
				maxSpeed >>= 1;
			}
			// while recovering from a hit the limit is fixed, but the clamp still uses the normal speed
			int limit = waitTimer == 0 ? maxSpeed : 768;
			if (speedX > limit)
			{
				speedX = maxSpeed;
			}
			else if (speedX < -limit)
			{
				speedX = -maxSpeed;
			}
			if (speedY > limit)
			{
				speedY = maxSpeed;
			}
			else if (speedY < -limit)
			{
				speedY = -maxSpeed;
			}
			int dxa = Math.abs(speedX), dya = Math.abs(speedY);
			// Largest axis speed. updateState compares it with speedTable column 0 to choose walk
			// (stance 2) or run (stance 3).
			speedMagnitude = dxa > dya ? dxa : dya;
			int newX = posX + speedX;
			int newY = posY + speedY;
			if (spriteIndex == 6)
			{
				if (speedX < 0)
				{
					GameEngine.lastMovedLeft = true;
				}
				else if (speedX > 0)
				{
					GameEngine.lastMovedLeft = false;
				}
			}
			if ((actorFlags & 0x100000) == 0)
			{
				if (speedX != 0 || speedY != 0)
				{
					// A non-player actor moving vertically (facing 1 or 4) is nudged 64 units per
					// frame toward its snapped X, and one moving horizontally toward its snapped
					// Y, which keeps it centred in its lane.
					if ((facing & 0x05) != 0)
					{
						int offset = posX - Renderer.snapX(0, posX);
						if (offset > 0)
						{
							newX -= 256 >> 2;
						}
						else if (offset < 0)
						{
							newX += 256 >> 2;
						}
					}
					if ((facing & 0x0A) != 0)
					{
						int offset = posY - Renderer.snapY(0, posY);
						if (offset > 0)
						{
							newY -= 256 >> 2;
						}
						else if (offset < 0)
						{
							newY += 256 >> 2;
						}
					}
				}
				// The move is cut at the target along the dominant axis, and that axis's speed
				// drops to 0, so the actor stops on the target cell.
				if (Math.abs(speedX) > Math.abs(speedY))
				{
					if (posX <= targetX && newX >= targetX || posX >= targetX && newX <= targetX)
					{
						newX = targetX;
						speedX = 0;
					}
				}
				else
				{
					if (posY <= targetY && newY >= targetY || posY >= targetY && newY <= targetY)
					{
						newY = targetY;
						speedY = 0;
					}
				}
			}
			int left = newX + bounds[0];
			int top = newY + bounds[1];
			int right = newX + bounds[2];
			int bottom = newY + bounds[3];
			int cols = Renderer.mapInfo[30 * Renderer.mainLayer + 1];
			int rows = Renderer.mapInfo[30 * Renderer.mainLayer + 2];
			int w = Renderer.mapInfo[30 * Renderer.mainLayer + 6];
			int h = Renderer.mapInfo[30 * Renderer.mainLayer + 7];
			int worldX = 0;
			int worldY = 0;
			int worldW = cols * w << 8;
			int worldH = rows * h << 8;
			// The box is shifted back inside the world, which spans 0..cols * tileW and 0..rows *
			// tileH in whole units, shifted to fixed point.
			if (left < worldX)
			{
				int shift = left - worldX;
				newX -= shift;
				left -= shift;
				right -= shift;
			}
			else if (right >= worldW)
			{
				// The +1 keeps the right edge at worldW - 1, inside the last column. Example: 10
				// columns 16 wide gives worldW 40960, so the largest allowed right edge is 40959.
				int shift = (right - worldW) + 1;
				newX -= shift;
				left -= shift;
				right -= shift;
			}
			if (top < worldY)
			{
				int shift = top - worldY;
				newY -= shift;
				top -= shift;
				bottom -= shift;
			}
			else if (bottom >= worldH)
			{
				int shift = (bottom - worldH) + 1;
				newY -= shift;
				top -= shift;
				bottom -= shift;
			}
			if ((speedX != 0 || speedY != 0) && !escortLeader)
			{
				int col1 = (left >> 8) / w;
				int row1 = (top >> 8) / h;
				int col2 = (right >> 8) / w;
				int row2 = (bottom >> 8) / h;
				// bit per blocked corner: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right
				int blocked = 0;
				// Tile values 1 and 2 (low two bits) count as solid at each box corner.
				int tile = Renderer.tiles[row1 * cols + col1] & 3;
				if (tile == 1 || tile == 2)
				{
					blocked |= 1;
				}
				tile = Renderer.tiles[row1 * cols + col2] & 3;
				if (tile == 1 || tile == 2)
				{
					blocked |= 2;
				}
				tile = Renderer.tiles[row2 * cols + col1] & 3;
				if (tile == 1 || tile == 2)
				{
					blocked |= 4;
				}
				tile = Renderer.tiles[row2 * cols + col2] & 3;
				if (tile == 1 || tile == 2)
				{
					blocked |= 8;
				}
				int pushY = 0;
				int pushX = 0;
				if (blocked != 0)
				{
					// With one blocked corner, the pre-move box decides the push: if it already
					// overlapped the tile's column, the push is vertical, otherwise horizontal.
					// Example for bottom-right with h 16, row2 5 and bottom 20864 (81.5 units):
					// pushY = 20864 - (79 << 8) = 640, so the bottom moves to 79.
					if (blocked == 8)
					{
						if (maximumX > (col2 * w << 8))
						{
							pushY = bottom - (row2 * h - 1 << 8);
						}
						else
						{
							pushX = right - (col2 * w - 1 << 8);
						}
					}
					else if (blocked == 4)
					{
						if (minimumX < (col1 * w + w - 1 << 8))
						{
							pushY = bottom - (row2 * h - 1 << 8);
						}
						else
						{
							pushX = left - (col1 * w + w << 8);
						}
					}
					else if (blocked == 2)
					{
						if (maximumX > (col2 * w << 8))
						{
							pushY = top - (row1 * h + h << 8);
						}
						else
						{
							pushX = right - (col2 * w - 1 << 8);
						}
					}
					else if (blocked == 1)
					{
						if (minimumX < (col1 * w + w - 1 << 8))
						{
							pushY = top - (row1 * h + h << 8);
						}
						else
						{
							pushX = left - (col1 * w + w << 8);
						}
					}
					else if (blocked == 12)
					{
						pushY = bottom - (row2 * h - 1 << 8);
					}
					else if (blocked == 10)
					{
						pushX = right - (col2 * w - 1 << 8);
					}
					else if (blocked == 5)
					{
						pushX = left - (col1 * w + w << 8);
					}
					else if (blocked == 3)
					{
						pushY = top - (row1 * h + h << 8);
					}
					else if (blocked == 11)
					{
						pushY = top - (row1 * h + h << 8);
						pushX = right - (col2 * w - 1 << 8);
					}
					else if (blocked == 14)
					{
						pushY = bottom - (row2 * h - 1 << 8);
						pushX = right - (col2 * w - 1 << 8);
					}
					else if (blocked == 13)
					{
						pushY = bottom - (row2 * h - 1 << 8);
						pushX = left - (col1 * w + w << 8);
					}
					else
					{
						// The remaining patterns (6 and 9 diagonals, 15 all four) return at once
						// without moving. That also skips the depth, collision and cell updates
						// below for this frame.
						if (blocked != 7)
						{
							return 0;
						}
						pushY = top - (row1 * h + h << 8);
						pushX = left - (col1 * w + w << 8);
					}
				}
				newY -= pushY;
				newX -= pushX;
			}
			posX = newX;
			posY = newY;
		}
		else
		{
			// A dash moves 1024 units per step along facing. Three steps cover the 3072 units that
			// dash probed. At the end the box is written back as solid in the tile layer.
			if (stepsLeft > 0)
			{
				switch (facing)
				{
				case 1:
					posY -= 1024;
					break;
				case 2:
					posX += 1024;
					break;
				case 4:
					posY += 1024;
					break;
				case 8:
					posX -= 1024;
					break;
				}
				stepsLeft -= 1;
			}
			else
			{
				actorFlags &= ~0x10000000;
				Renderer.fillTiles(Renderer.mainLayer, posX + bounds[0], posY + bounds[1], posX + bounds[2], posY
						+ bounds[3], (byte) 1);
			}
		}
		if (!escortLeader)
		{
			drawDepth = Renderer.depthAt(0, posY >> 8);
		}
		else
		{
			drawDepth = 0x401;
		}
		if ((actorFlags & 0x100000) != 0)
		{
			// Only the input-driven actor that is not defeated goes through the player side of
			// handleCollision (hotspots and doors).
			handleCollision(posX, posY, posX, posY, (actorFlags & 0x10000) == 0);
		}
		else
		{
			handleCollision(posX, posY, posX, posY, false);
		}
		int cellX = Renderer.snapX(0, posX);
		int cellY = Renderer.snapY(0, posY);
		// Entering a new cell records the old one in prevGrid and asks an actor without a role bit
		// to choose a new direction.
		if (cellX != gridX || cellY != gridY)
		{
			prevGridX = gridX;
			prevGridY = gridY;
			gridX = cellX;
			gridY = cellY;
			if ((actorFlags & 0x700000) == 0)
			{
				actorFlags |= 0x800000;
			}
			if ((actorFlags & 0x2000000) != 0)
			{
				// wakeCooldown is a shared countdown reset to 16 and decremented only on the frames
				// when actors with bit 0x100000 run this method. It limits these spawns to one per
				// 16 of those frames.
				if (GameEngine.wakeCooldown <= 0)
				{
					GameEngine.wakeCooldown = 16;
					GameEngine.wakeActors(index);
					GameEngine.addEffect(cellX >> 8, cellY >> 8, 1, 114, 0, 17, 0);
				}
			}
		}
		if ((actorFlags & 0x100000) != 0)
		{
			GameEngine.wakeCooldown--;
		}
		return 0;
	}

	/**
	 * Clearing bit 8 makes render skip the actor.
	 */
	public void clearAction()
	{
		actorFlags &= ~8;
		stance = 0;
		layerMask &= ~0x1F;
	}

	public boolean isBusy()
	{
		if ((attributes & 0x1000) == 0 && (actorFlags & 0x20) == 0) return false;
		return true;
	}

	public void onCollide(Actor actor)
	{
		// linked makes the animation swap depend on a saveState entry named by objectFlags column
		// 3.
		boolean linked = (actor.flags & 0x100) != 0;
		boolean showMessage = false;
		boolean swapAnim = false;
		boolean updateMap = false;
		int column = -1;
		// Nothing happens unless attackKind agrees with the current moveMode.
		if (moveMode != GameEngine.attackKind(this, actor)) return;
		// moveMode 11 picks the actor up: its save bit is set, event 1 fires, and it becomes
		// carriedIndex with saveState[30 + spriteIndex] set to 1.
		if (moveMode == 11)
		{
			if (actor.saveBit != -1)
			{
				Renderer.setBits(GameEngine.saveState, actor.saveBit, 0, 1, 0x36);
			}
			GameEngine.triggerEvent(1, actor.spriteIndex);
			GameEngine.applyTransitions();
			carriedIndex = actor.index;
			GameEngine.saveState[30 + actor.spriteIndex] = 1;
		}
		else if (moveMode == 9)
		{
			if ((actor.actorFlags & 0x10000000) == 0)
			{
				// moveMode 9 makes the other actor dash one step in this actor's direction, unless
				// it is already dashing.
				actor.dash((byte) (1 << direction));
			}
		}
		else if (moveMode == 14)
		{
			if ((actor.flags & 0x80000000) != 0)
			{
				moveMode = 0;
				GameEngine.queueAction(11, 0x300, actor.index);
				return;
			}
		}
		else if (moveMode == 8)
		{
			// moveMode 8 on an actor with flags bit 0x1000000 makes it the watched actor, swaps
			// its animation to the spriteTable column 5 block and changes scene. Other actors get
			// the animation swap and tile update below.
			if ((actor.flags & 0x1000000) != 0)
			{
				moveMode = 0;
				GameEngine.watchedActor = actor.index;
				byte idx = GameEngine.spriteTable[GameEngine.actors[GameEngine.watchedActor].spriteIndex * 6 + 5];
				GameEngine.actors[GameEngine.watchedActor].animBase = idx * 4;
				GameEngine.actors[GameEngine.watchedActor].setAnimation(GameEngine
						.iconTable[GameEngine.actors[GameEngine.watchedActor].animBase]);
				GameEngine.flagsWord |= 0x2000000;
				GameEngine.scene = GameEngine.chooseScene();
				return;
			}
			swapAnim = true;
			updateMap = true;
		}
		else if (moveMode != 10 && moveMode != 7)
		{
			if (moveMode == 6)
			{
				column = 2;
				showMessage = true;
			}
			else if (moveMode == 13 && (actor.flags & 0x10000) != 0)
			{
				if (actor.saveBit != -1)
				{
					Renderer.setBits(GameEngine.saveState, actor.saveBit, 0, 1, 0x36);
				}
				actor.endAction(true, false);
				column = 5;
				showMessage = true;
			}
		}
		else
		{
			column = 5;
			showMessage = true;
			// moveMode 10 takes back an item listed in objectFlags column 3 if that item has bit
			// 28: it is removed from saveState[30 + item], from slots 26..29, and from every actor
			// holding it.
			if (moveMode == 10)
			{
				int item = GameEngine.objectFlags[actor.spriteIndex * 6 + 3];
				if (item != -1 && (GameEngine.objectFlags[item * 6 + 0] & (1 << 28)) != 0)
				{
					GameEngine.saveState[30 + item] = 0;
					for (int l = 26; l < 30; l++)
					{
						if (GameEngine.saveState[l] == item)
						{
							GameEngine.saveState[l] = -1;
						}
					}
					for (int l = 0; l < GameEngine.actorsInUse; l++)
					{
						if (GameEngine.actors[l].heldItem == item)
						{
							GameEngine.actors[l].unequip();
						}
					}
				}
				swapAnim = GameEngine.spriteTable[actor.spriteIndex * 6 + 5] != -1;
			}
		}
		if (swapAnim)
		{
			if (linked)
			{
				column = GameEngine.objectFlags[actor.spriteIndex * 6 + 3];
			}
			byte rid = GameEngine.spriteTable[actor.spriteIndex * 6 + 5];
			if (!linked || column != -1)
			{
				// A linked swap whose saveState entry is 0 does not swap. It clears
				// pendingMessageId instead, which lets the message step below choose one.
				if (linked && GameEngine.saveState[column] == 0)
				{
					column &= 0xFF;
					GameEngine.pendingMessageId = -1;
				}
				else if (rid != -1 && getAnimState(actor) != (rid & 0xFF))
				{
					actor.animBase = rid * 4;
					// The swapped object is cleared from the tile layer only when posY is at least
					// 1536.
					if (updateMap && actor.posY >= 1536)
					{
						Renderer.fillTiles(Renderer.mainLayer, actor.posX + actor.bounds[0], actor.posY
								+ actor.bounds[1], actor.posX + actor.bounds[2], actor.posY + actor.bounds[3],
								(byte) 0);
					}
				}
			}
		}
		// The message comes from objectFlags column 2 for moveMode 6 and column 5 otherwise, and
		// is shown only when no message is already pending.
		if (showMessage)
		{
			if (GameEngine.pendingMessageId == -1)
			{
				int message = GameEngine.objectFlags[actor.spriteIndex * 6 + column];
				int replaced = GameEngine.lookupTransition(2, message);
				if (message != replaced)
				{
					GameEngine.lastHotspot = -1;
				}
				// lookupTransition returning -1 uses the raw entry. -2 leaves pendingMessageId at
				// -1.
				if (replaced == (-1))
				{
					GameEngine.pendingMessageId = message;
				}
				else
				{
					if (replaced != (-2))
					{
						GameEngine.pendingMessageId = replaced;
					}
				}
			}
		}
	}

	public void endAction(boolean notify, boolean reducePotential)
	{
		// Defeats of kind 0 actors without attributes 0x8000 in scene 11 are counted in
		// saveState[7].
		if (GameEngine.scene == 11 && kind == 0
				&& (attributes & 0x8000) == 0)
		{
			GameEngine.saveState[7] += 1;
		}
		if (notify) GameEngine.spawnEffect(this, 0, 1);
		if ((actorFlags & 0x100) == 0)
		{
			GameEngine.markSpawnDone(this);
		}
		if ((layerMask & 16) != 0)
		{
			Renderer.fillTiles(Renderer.mainLayer, posX + bounds[0], posY + bounds[1], posX + bounds[2], posY
					+ bounds[3], (byte) 0);
		}
		// Kind 1 actors fire event 9 and others event 10, with spriteIndex as id. clearAction then
		// hides the actor.
		GameEngine.triggerEvent(kind == 1 ? 9 : 10, spriteIndex);
		GameEngine.applyTransitions();
		clearAction();
	}

	public void placeAt(int x, int y, int depth, int kind, int spriteIndex, int saveBit)
	{
		waitTimer = 0;
		GameEngine.argBuffer[0] = x;
		GameEngine.argBuffer[1] = y;
		GameEngine.argBuffer[2] = kind;
		GameEngine.argBuffer[3] = spriteIndex;
		GameEngine.argBuffer[4] = saveBit;
		loadState(GameEngine.argBuffer);
		GameEngine.setActorAnimation(index, GameEngine.spriteHandles[handleIndex]);
		initPosition();
		// Depths of 0x400 and above are used as given; lower values are replaced by the depth of
		// the row under the actor.
		if (depth >= 0x400)
		{
			drawDepth = depth;
		}
		else
		{
			drawDepth = Renderer.depthAt(Renderer.mainLayer, posY >> 8);
		}
	}

	/**
	 * Starts the defeat stance 12 that updateState counts down: 64 frames for attributes 0x80000,
	 * 32 otherwise. Bit 0x10000 marks the actor as defeated, and spawnState bit 0x10 records it
	 * unless saveBit was -1.
	 */
	public void startDefeat()
	{
		GameEngine.clearColor = 0xFFFFFF;
		GameEngine.flagsWord |= 0x200000;
		if ((actorFlags & 0x100) == 0)
		{
			GameEngine.spawnState[spawnIndex] |= 0x10;
		}
		moveMode = 0;
		resetPose();
		GameEngine.flagsWord |= 0x10;
		if ((attributes & 0x80000) != 0)
		{
			repeat = 64;
		}
		else
		{
			repeat = 32;
		}
		actorFlags |= 0x10000;
		stance = 12;
	}

	public boolean takeHit(int damage, boolean knockback, int force, int hitDirection, boolean notify)
	{
		// Returns false and changes nothing for immune actors: negative maxHealth, attributes
		// 0x400, followers, any of 0x10000/0x10/0x4 (defeated, stunned, frozen), or while carrying
		// (stance 4).
		if (maxHealth < 0 || (attributes & 0x400) != 0 || (actorFlags & 0x200000) != 0
				|| (actorFlags & 0x400000) != 0) return false;
		if ((actorFlags & 0x10014) != 0 || stance == 4) return false;
		if ((actorFlags & 0x100000) != 0)
		{
			// The input-driven actor gets bit 0x10, so no further hit lands until stance 11 ends.
			actorFlags |= 0x10;
		}
		speedY = speedX = 0;
		GameEngine.setCameraOffset(true, false, 1);
		// Stun length: 4 frames for the input-driven actor, 32 for sprites 17 and 18, 8 for
		// others.
		stance = 11;
		if ((actorFlags & 0x100000) != 0)
		{
			waitTimer = 4;
		}
		else if (spriteIndex == 17 || spriteIndex == 18)
		{
			waitTimer = 0x20;
		}
		else
		{
			waitTimer = 8;
		}
		resetPose();
		if ((actorFlags & ((1 << 21) | (1 << 22))) == 0)
		{
			if ((actorFlags & 0x100000) != 0)
			{
				// Actors with bit 0x100000 lose damage from saveState[2], truncated to a byte.
				// Others lose it from health unless attributes bit 0x10000 is set.
				GameEngine.saveState[2] -= damage;
			}
			else if ((attributes & 0x10000) == 0)
			{
				health -= damage;
			}
		}
		if (GameEngine.invincible && damage > 0)
		{
			if ((actorFlags & 0x100000) != 0)
			{
				GameEngine.saveState[2] = GameEngine.updateHealthCap();
			}
			else if ((attributes & 0x10000) == 0 && !GameEngine.invincible)
			{
				health = 0;
			}
		}
		if (health <= 0 || GameEngine.saveState[2] <= 0)
		{
			// An actor with attributes 0x80000 takes all kind 0 actors down with it; for sprite 24
			// their save bits are also set.
			if ((attributes & 0x80000) != 0)
			{
				GameEngine.actors[0].actorFlags |= 1 << 29;
				// Indices 0..2 are skipped. Only kind-0 actors from index 3 up are defeated.
				for (int i = 3; i < GameEngine.actors.length; i++)
				{
					Actor enemy = GameEngine.actors[i];
					if (enemy.kind == 0)
					{
						if (spriteIndex == 24)
						{
							Renderer.setBits(GameEngine.saveState, enemy.saveBit, 0, 1, GameEngine.saveOffsetUnits);
						}
						enemy.startDefeat();
					}
				}
			}
			else
			{
				startDefeat();
			}
			// A defeating hit always uses the largest knockback, 768.
			force = 768;
		}
		if (notify)
		{
			// Effect kind: 1 for kind other than 0; for kind 0, 4 if defeated, 2 for a normal
			// actor, 0 if alerted or with attributes 0x10000.
			GameEngine.spawnEffect(this, hitDirection, kind == 0 ? ((actorFlags & 0x10000) != 0 ? 4
					: ((actorFlags & 0x20) == 0 && (attributes & 0x10000) == 0 ? 2
							: 0)) : 1);
		}
		// Knockback applies only to actors with flags bit 4, capped at 768, along hitDirection (0
		// up, 1 right, 2 down, 3 left).
		if (knockback && (flags & 4) != 0)
		{
			if (force > 768) force = 768;
			switch (hitDirection)
			{
			case 0:
				speedY -= force;
				break;
			case 1:
				speedX += force;
				break;
			case 2:
				speedY += force;
				break;
			case 3:
				speedX -= force;
				break;
			}
		}
		return true;
	}

	/**
	 * dir is a one-hot facing (1 up, 2 right, 4 down, 8 left). The spot three steps ahead must be
	 * clear. The actor's own box is then cleared from the tile layer so it does not block itself,
	 * and applyMovement restores it after the last step.
	 */
	public void dash(int dir)
	{
		int xx = posX, yy = posY;
		switch (dir)
		{
		case 1:
			yy -= 3072;
			break;
		case 2:
			xx += 3072;
			break;
		case 4:
			yy += 3072;
			break;
		case 8:
			xx -= 3072;
			break;
		}
		if (Renderer.probe(Renderer.mainLayer, xx, yy) == 0)
		{
			facing = dir;
			stepsLeft = 3;
			actorFlags |= 0x10000000;
			Renderer.fillTiles(Renderer.mainLayer, posX + bounds[0], posY + bounds[1], posX + bounds[2], posY
					+ bounds[3], (byte) 0);
		}
		else
		{
			GameEngine.pendingMessageId = 444;
		}
	}

	/**
	 * Returns a clamped world coordinate on one axis. A negative dir uses the unit's offset from
	 * unitTable column 8 (x) or 9 (y), measured from the box centre for kind 0 actors with a box.
	 * Any other dir asks partX/partY. Example: offset 4, box 0..0, posX 2560 → 1024 + 2560 = 3584.
	 */
	public int edgeCoord(boolean xAxis, int dir)
	{

		boolean negative = dir < 0;
		int bias;
		if (negative)
		{
			bias = GameEngine.unitTable[spriteIndex * 10 + (xAxis ? 8 : 9)];
		}
		else
		{
			bias = xAxis ? partX(this, dir) : partY(this, dir);
		}
		bias <<= 8;
		// When transform bit 2 is set, the offset is mirrored.
		if (xAxis && negative && (transform & 0x2) != 0)
		{
			bias = -bias;
		}
		if (kind == 0 && bounds[0] != bounds[2] && negative)
		{
			bias += (bounds[xAxis ? 0 : 1] + bounds[xAxis ? 2 : 3]) >> 1;
		}
		bias += xAxis ? posX : posY;
		// The coordinate is clamped to 0..mapInfo[4] or mapInfo[5] in whole units, shifted to
		// fixed point.
		int maximum = Renderer.mapInfo[0 + (xAxis ? 4 : 5)] << 8;
		if (bias < 0)
		{
			bias = 0;
		}
		else if (bias >= maximum)
		{
			bias = maximum;
		}
		return bias;
	}

	public void unequip()
	{
		// Clears this actor's equipment slot saveState[19 + spriteIndex] and bit 0x400, which
		// render checks on actor 0 to show objects with flags bit 0x20000000.
		if (spriteIndex != -1)
		{
			GameEngine.saveState[19 + spriteIndex] = -1;
		}
		heldItem = -1;
		heldAnimBase = -1;
		overlay.imageData = null;
		actorFlags &= ~(1 << 10);
		resetPose();
	}

	public void equip(int item)
	{
		// Only actors 0..2 with a sprite can hold an item.
		if (this.index < 3)
		{
			if (spriteIndex == -1) return;
		}
		else
		{
			return;
		}
		// Actors 1 and 2 lose the item first if they hold it, unless their spriteIndex is -1.
		if (GameEngine.actors[1].heldItem == item)
		{
			if (GameEngine.actors[1].spriteIndex != -1)
			{
				GameEngine.actors[1].unequip();
			}
		}
		if (GameEngine.actors[2].heldItem == item)
		{
			if (GameEngine.actors[2].spriteIndex != -1)
			{
				GameEngine.actors[2].unequip();
			}
		}
		// An item is held by only one slot. Any other slot in 19..24, or actor 1 or 2, that
		// already holds it is cleared first.
		for (int l = 19; l <= 24; l++)
		{
			if (GameEngine.saveState[l] == (byte) item)
			{
				GameEngine.saveState[l] = -1;
			}
		}
		// The slot index is 19 + spriteIndex, so only sprites 0..5 map into slots 19..24.
		GameEngine.saveState[19 + spriteIndex] = (byte) item;
		heldItem = item;
		if (heldItem != -1)
		{
			// Example: heldItem 2 → heldAnimBase 24, the start of that item's four-direction
			// block in iconTable.
			heldAnimBase = (heldItem + 4) * 4;
			byte imageId = GameEngine.spriteTable[heldItem * 6 + 1];
			int boxId = 2 * imageId;
			// spriteFiles holds two entries per image id, passed together to loadAnimation. The
			// loaded handle replaces spriteHandles[imageId], and its data becomes the overlay
			// image.
			GameEngine.spriteHandles[imageId] = Renderer.loadAnimation(GameEngine.spriteFiles[boxId + 0], GameEngine.spriteFiles[boxId
					+ 1], 3);
			overlay.imageData = (byte[]) Renderer.resource(GameEngine.spriteHandles[imageId]);
			overlay.setColor(~0x00FFFF);
			int itemFlags = GameEngine.objectFlags[heldItem * 6 + 0];
			if ((itemFlags & (1 << 26)) != 0)
			{
				if ((GameEngine.itemFlags & 2) != 0) GameEngine.itemFlags |= 0x80;
			}
			// Items with objectFlags bit 30 set bit 0x400 on the holder, which render reads on
			// actor 0 to reveal objects with flags bit 0x20000000.
			if ((itemFlags & (1 << 30)) != 0)
			{
				actorFlags |= 0x0400;
			}
		}
	}

	/**
	 * Spawns the unit's unitTable column 7 id at the point from edgeCoord with dir -1, only while
	 * countReadyActors reports fewer than one.
	 */
	public void shootAtTarget()
	{
		if (GameEngine.countReadyActors() < 1)
		{
			int xx = this.edgeCoord(true, -1);
			int yy = this.edgeCoord(false, -1);
			int spawnId = GameEngine.unitTable[spriteIndex * 10 + 7];
			GameEngine.spawnFromPool(xx, yy, 0, -1, spawnId, -1);
		}
	}

	public void toggleShake()
	{
		// offX alternates +512 and -512, so it returns to its starting value after every second
		// call.
		actorFlags ^= 0x4000;
		if ((actorFlags & 0x4000) != 0)
		{
			offX += 512;
		}
		else
		{
			offX -= 512;
		}
	}

	/**
	 * An actor can equip an item that has objectFlags bit 0x80000 if it has flags bit 18, or an
	 * item with any of bits 21..23 if it has flags bit 20. On refusal with engage set, action 6 is
	 * queued.
	 */
	public boolean canEquip(int itemFlags, boolean engage)
	{
		if ((this.flags & 1 << 18) != 0 && (itemFlags & 0x80000) != 0) return true;
		if ((this.flags & (128 << 13)) != 0 && (itemFlags & (7 << 21)) != 0) return true;
		if (engage)
		{
			GameEngine.queueAction(6, 0x100, 0);
		}
		return false;
	}

	public void resetPose()
	{
		boxOffset = 8;
		moveMode = 0;
		// Clears bits 0x80, 0x200 and 0x4000000 (the complement is 0x04000280). These bits start an
		// action and drive overlay animation.
		actorFlags &= 0xfbfffd7f;
	}

	/**
	 * Returns true when no action is pending or the running one has finished, after resetting
	 * pose, stance and moveMode. Scene 9 returns false without changes.
	 */
	public boolean updateAction()
	{
		boolean done = false;
		boolean hasPowerItem = heldItem != -1 && (GameEngine.objectFlags[heldItem * 6 + 0] & 0x80000) != 0;
		// autoUse starts moveMode 13 on its own when a power item is held and no action is
		// running.
		boolean autoUse = hasPowerItem && (actorFlags & (4096 | 512)) == 0;
		if (GameEngine.scene == 9) return done;
		// The input-driven actor holding item 8 turns an action press into bit 0x20000 and uses up
		// key bit 1 and its repeat count.
		if ((actorFlags & 0x100000) != 0 && (actorFlags & 0x80) != 0 && (actorFlags & 0x200) == 0 && heldItem == 8)
		{
			actorFlags |= 1 << 17;
			Renderer.keyState &= ~1;
			Renderer.repeatCount = 0;
		}
		if (moveMode == 0 && (actorFlags & 0x20200) == 0 && (!autoUse || moveMode != 0))
		{
			done = true;
		}
		else
		{
			// A running action (bit 0x1000) ends when the animation is idle or waits for input. A
			// carrying action ends through tryAcquireTarget.
			if ((actorFlags & 4096) != 0 && (isIdle(this) || needsInput(this)))
			{
				if (stance == 4)
				{
					done = tryAcquireTarget();
				}
				else
				{
					done = true;
				}
			}
			// An action starts when none is running, when bit 0x20000 asks for one, or on autoUse.
			// It marks 0x1000 | 0x200 as running.
			if ((actorFlags & (4096 | 512)) == 0 || (actorFlags & 0x20000) != 0 || autoUse && moveMode == 0)
			{
				if ((actorFlags & 0x20000) != 0)
				{
					actorFlags &= ~0x20000;
					if (moveMode == 0)
					{
						moveMode = 13;
						GameEngine.addPartyEffects();
						done = false;
					}
				}
				if (autoUse && moveMode == 0)
				{
					moveMode = 13;
				}
				if (hasPowerItem && moveMode == 13)
				{
					actorFlags |= 1 << 26;
				}
				// stanceTable holds a (stance, boxOffset) pair per moveMode.
				stance = GameEngine.stanceTable[moveMode * 2 + 0];
				actorFlags |= 4096 | 512;
				boxOffset = GameEngine.stanceTable[moveMode * 2 + 1];
			}
		}
		if (done)
		{
			boxOffset = 8;
			resetPose();
			stance = 0;
			moveMode = 0;
		}
		return done;
	}

	public void setAnimationFrozen(boolean frozen)
	{
		if (frozen)
		{
			actorFlags |= 1 << 2;
		}
		else
		{
			actorFlags &= ~(1 << 2);
		}
	}

	/**
	 * Bits 24 and 25 are cleared first and set again only by this sweep's result. isPlayer enables
	 * hotspot messages and doors.
	 */
	public void handleCollision(int x1, int y1, int x2, int y2, boolean isPlayer)
	{
		actorFlags &= ~(3 << 24);
		if (Renderer.sweep(x1, y1, x2, y2, isPlayer) != 0)
		{
			if (Renderer.sweepType != -1)
			{
				switch (Renderer.sweepType)
				{
				// Sweep types 1, 2 and 6 set bit 24, except type 2 and the player in flagsWord
				// 0x8000000 mode, and set bit 25 on the input-driven actor, except type 1.
				case 1:
				case 2:
				case 6:
					if ((!isPlayer || (GameEngine.flagsWord & 0x8000000) == 0) && Renderer.sweepType != 2)
					{
						actorFlags |= 1 << 24;
					}
					if (Renderer.sweepType != 1 && (actorFlags & 0x100000) != 0)
					{
						actorFlags |= 1 << 25;
					}
					break;

				case 3:
					// Type 3 queues action 12 once. flagsWord bit 0x10000000 blocks repeats until
					// a sweep with no hit, and a type other than 3, clears it.
					if (isPlayer && (GameEngine.flagsWord & 0x8000000) != 0
							&& (GameEngine.flagsWord & 0x10000000) == 0)
					{
						GameEngine.flagsWord |= 0x10000000;
						GameEngine.queueAction(12, 0x300, 0);
					}
					break;

				case 4:
					if ((GameEngine.flagsWord & 0x8000000) != 0)
					{
						isPlayer = false;
					}
					break;

				case 5:
					if ((attributes & 0x20000) != 0 && stance == 11 && (actorFlags & 0x10000) == 0)
					{
						startDefeat();
					}
					break;

				default:
					break;
				}
			}
			if (isPlayer)
			{
				// A hotspot with bit 0x1000 shows message 441 + its low 12 bits, or its
				// transition. A message already marked in saveState at saveOffsetMessages, or a
				// transition result of -2, leaves no message pending.
				if (Renderer.sweepHotspot == -1)
				{
					GameEngine.lastHotspot = -1;
				}
				else if ((GameEngine.flagsWord & 0x80) == 0
						&& (Renderer.sweepHotspot & 0x1000) != 0)
				{
					GameEngine.dialogDelay = 0;
					GameEngine.pendingMessageId = (Renderer.sweepHotspot & 0xFFF) + 441;
					int replaced = GameEngine.lookupTransition(2, GameEngine.pendingMessageId);
					if (replaced != (-2) && !Renderer.testBits(GameEngine.saveState,
							GameEngine.pendingMessageId - 441, 0, 1, GameEngine.saveOffsetMessages))
					{
						if (replaced != (-1) && replaced != GameEngine.pendingMessageId)
						{
							GameEngine.lastHotspot = -1;
							GameEngine.pendingMessageId = replaced;
						}
					}
					else
					{
						GameEngine.pendingMessageId = -1;
					}
				}
				// sweepDoor holds the room code in its low 16 bits (-1 for none) and the door's
				// entry index in Renderer.objects in its high 16 bits. If requestRoom returns
				// true, the door coordinates are not read.
				short roomCode = (short) (Renderer.sweepDoor & 0xFFFF);
				if (roomCode != (-1))
				{
					if (GameEngine.requestRoom(roomCode))
					{
						return;
					}
					// Each objects entry is five shorts; the + 1 skips the header and reaches the
					// corner points.
					int k = 5 * (short) ((Renderer.sweepDoor >> 16) & 0xFFFF);
					k++;
					short doorX1 = Renderer.objects[k++];
					short doorY1 = Renderer.objects[k++];
					short doorX2 = Renderer.objects[k++];
					short doorY2 = Renderer.objects[k++];
					// Position along the edge scaled to 0..255. Example: doorX1 = 100,
					// doorX2 = 140, actor at 110 gives (10 << 8) / 40 = 64. It is clamped below
					// because the actor may lie past either end.
					this.fracX = ((this.posX >> 8) - doorX1 << 8) / (doorX2 - doorX1);
					this.fracY = ((this.posY >> 8) - doorY1 << 8) / (doorY2 - doorY1);
					if (this.fracY > 255)
					{
						this.fracY = 255;
					}
					else if (this.fracY < 0)
					{
						this.fracY = 0;
					}
					if (this.fracX > 255)
					{
						this.fracX = 255;
					}
					else if (this.fracX < 0)
					{
						this.fracX = 0;
					}
				}
			}
		}
		else
		{
			if (isPlayer)
			{
				GameEngine.lastHotspot = -1;
				if ((GameEngine.flagsWord & 0x8000000) != 0 && Renderer.sweepType != 3)
				{
					GameEngine.flagsWord &= ~0x10000000;
				}
			}
			actorFlags &= ~(3 << 24);
		}
	}

	public void render(Graphics g)
	{
		// Nothing is drawn without bit 8 or while bit 0x40000 is set.
		if ((actorFlags & 8) == 0) return;
		if ((actorFlags & 0x040000) != 0) return;
		boolean visible = (actorFlags & 1) != 0;
		// Objects with flags bit 0x20000000 are hidden while saveState[10] is 0, unless actor 0
		// has bit 0x400 from its held item.
		if (visible && (flags & 0x20000000) != 0 && (GameEngine.actors[0].actorFlags & 0x400) == 0)
		{
			if (GameEngine.saveState[10] == 0)
			{
				visible = false;
			}
		}
		int x = 0, y = 0;
		// In scene 9 actors with a role bit are drawn only if they have attributes bit 0x10.
		if (GameEngine.scene == 9 && (actorFlags & 0x700000) != 0)
		{
			if ((attributes & 0x0010) == 0) return;
		}
		if (visible)
		{
			if ((flags & 0x0400) != 0)
			{
				if (health > 0)
				{
					int shadowIndex = 0, shadowWidth = 0, shadowHeight = 0;
					// The shadow is 32×14 from sprite set 2 with attributes bit 0x400000 (65536 <<
					// 6), otherwise 8×4 from set 0. It is centred under the midpoint of bounds
					// 8..11.
					if ((attributes & (65536 << 6)) != 0)
					{
						shadowIndex = 2;
						shadowWidth = (8 * 4);
						shadowHeight = (8 + 6);
					}
					else
					{
						shadowIndex = 0;
						shadowWidth = 8 * 1;
						shadowHeight = 8 / 2;
					}
					x = Renderer.left + ((((bounds[8] + bounds[10]) >> 1) + renderX) >> 8) - (shadowWidth >> 1);
					y = Renderer.top + ((((bounds[9] + bounds[11]) >> 1) + renderY) >> 8) - (shadowHeight >> 1);
					if ((attributes & (1 << 17)) != 0
							&& (stance == 7 || stance == 12))
					{
						// hidden while the death animation plays
					}
					else
					{
						g.drawImage(GameEngine.spriteSets[shadowIndex].images[0], x + GameEngine.cameraX, y
								+ GameEngine.cameraY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
		if (visible)
		{
			// Positions are fixed point, so offX and renderX are added before the >> 8, and the
			// whole-unit anchor and camera offsets after it.
			x = (renderX + offX) >> 8;
			y = (renderY + offY) >> 8;
			x += anchorX;
			y += anchorY;
			x += GameEngine.cameraX;
			y += GameEngine.cameraY;
			render(g, x, y);
			// The overlay is drawn after the sprite so the held item shows on top. It needs
			// overlay bit 0x4000000 on this actor and a held item.
			if ((actorFlags & 0x04000000) != 0)
			{
				if ((overlay.actorFlags & 1) != 0)
				{
					if (heldItem != -1)
					{
						x = (overlay.renderX + overlay.offX) >> 8;
						y = (overlay.renderY + overlay.offY) >> 8;
						x += overlay.anchorX;
						y += overlay.anchorY;
						x += GameEngine.cameraX;
						y += GameEngine.cameraY;
						overlay.render(g, x, y);
					}
				}
			}
		}
	}
}
