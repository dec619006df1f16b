import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SOTMApp extends MIDlet implements Runnable {

	public static boolean paused = false;

	private static GameCanvas canvas;

	public static int phase = 0;

	public static int health = 0;

	public static TileMapRenderer renderer;

	public final static String[] pauseMenuItems = { "GAME PAUSED", "", "", "RESUME", "SOUND", "MENU", };

	public static int keyState;

	public static int bonusMode;

	public static int loopMode = 0;

	public static boolean bossDefeated;

	public static boolean attacking;

	public static int levelIndex = 0;

	public static byte scriptIndex = 0;

	public static int centerX;

	public static int centerY;

	public static int confirmChoice = 0;

	private static int extraLives = 0;

	private static int bonusCount = 0;

	public static int animState = 0;

	public static byte attackState = 0;

	public static byte bonusState = 0;

	public static byte climbing;

	public static byte exitRequest = 0;

	public static byte screenState = 0;

	private static byte reloadFlag;

	public static int boundsLeft;

	public static int boundsTop;

	public static int boundsRight;

	public static int boundsBottom;

	public static long pauseOffset = 0L;

	public static String currentMessage;

	private static int pauseMode;

	public static short shakeTimer = -1;

	public static long frameTimeStamp = 0L;

	public String[] highScoreNames;

	public long[] timestamps;

	public static int characterId;

	private static int currentRoomIndex;

	public static int[][] actors;

	private static int levelHeight;

	public static Player[] sounds = new Player[16];

	private int activeObjectCount;

	public byte animFrame = 0;

	public byte climbState = 0;

	public byte frozen = 0;

	private static int characterLives;

	private static int[][] objectStates;

	private static int cameraY;

	private static int scrollX;

	public static int lastAnimState = 8;

	public boolean inputLocked = false;

	public short exitTimer = 0;

	private int[] activeObjects;

	private static short[][] levelData;

	private static int[][] blockQueue;

	private static short[] cellHead;

	public static byte difficulty = 0;

	public static long pausedAt = 0L;

	public static short pendingAction = -1;

	private static String hudText;

	private static Random random;

	private static int[][] enemies; // 8 enemy slots

	private static int queueHold;

	private static int scrollOffsetY;

	private static int[] frameHeader; // [0] = input mask of the current frame

	private static byte[] cachedBytes;

	private static Thread gameThread;

	private FrameState renderFrame(int frame, int startFrame) {
		int px, py;
		if (exitTimer > 0) {
			exitTimer++;
			if (exitTimer >= 60 && bonusMode >= 4 && bonusMode != 7) {
				screenState = 12;
			}
		}
		if (shakeTimer >= 0) {
			shakeTimer++;
			if (shakeTimer > 200) {
				shakeTimer = 100;
			}
		}

		long frameStart = System.currentTimeMillis();
		frame++;

		renderer.clearQueue();

		frameHeader[0] = getInputMask();
		actors[currentRoomIndex][12] = frameHeader[0];

		// The camera centres on the followed actor, offset by the horizontal lead queueHold and
		// the vertical scrollOffsetY. centerX and centerY are in 4-pixel units.
		int cameraX = actors[currentRoomIndex][0] + queueHold - centerX * 4;

		int cameraYAdj = actors[currentRoomIndex][1] + scrollOffsetY - (centerY - 2) * 4 - 16;

		// Camera shake during the first frames after startFrame
		if (frame < startFrame + 8) {
			cameraX += (random.nextInt() % 3);
			cameraYAdj += (random.nextInt() % 3);
		}

		renderer.scrollTo(cameraX, cameraYAdj);

		for (int slot = 0; slot < 8; slot++) {
			// Enemy slots are frozen entirely while a script is running or frozen is 1, so they
			// neither move nor draw.
			if (pendingAction > -1 || frozen == 1) {
				continue;
			}
			if (enemies[slot][0] == 0) {
				continue;
			}
			// Enemy positions and speeds are 8.8 fixed point; shifting right by 8 gives pixels.
			int px1 = enemies[slot][2] >> 8;
			int py1 = enemies[slot][3] >> 8;
			boolean movedAway = true;
			// movedAway becomes true when the enemy's probe point is inside solid ground, and the
			// checks below can also set it on contact with a live actor. True means the enemy is
			// removed with a burst effect.
			if (groundDistance(frame, px1, py1) < 0) {
				movedAway = true;
			} else {
				movedAway = false;
			}
			if (enemies[slot][0] == 5) {
				if (groundDistance(frame, px1, (enemies[slot][3] - 24) >> 8) < 0) {
					movedAway = true;
				} else {
					movedAway = false;
				}
			}
			if (enemies[slot][0] == 1) {
				if (groundDistance(frame, px1, (enemies[slot][3] >> 8) - 8) < 0) {
					movedAway = true;
				} else {
					movedAway = false;
				}
			}
			switch (enemies[slot][0]) {
				case 1: {
					if (movedAway) {
						queueBlockEventShort(2, 0, px1, (py1 - 8));
						queueSoundId(slot);
					} else {
						enemies[slot][5] += 32;
						enemies[slot][2] += enemies[slot][4];
						enemies[slot][3] += enemies[slot][5];
						renderer.queueSprite(enemies[slot][2] >> 8, enemies[slot][3] >> 8, 17, 2, enemies[slot][1] == 0 ? 4 : 0);
					}
					break;
				}
				case 2:
				case 4:
				case 7: {
					for (int actor = 0; actor < actors.length; actor++) {
						px = actors[actor][0];
						py = actors[actor][1];
						int dx = (enemies[slot][2] >> 8) - px;
						int dy = (enemies[slot][3] >> 8) - (py + 10);
						if (enemies[slot][0] == 7) {
							dy += 10;
						}
						// While climbing, the vertical hit window reaches 23 px higher, matching
						// the taller climbing pose.
						int clAdj = climbing == 1 ? -(16 + 7) : 0;
						if (actors[actor][4] > 0 && dx > -12 && dx < 12 && dy > -28 + clAdj && dy < 0) {
							hitPlayer(actor, frame, dx < 0);
							movedAway = true;
						}
					}
					if (movedAway) {
						if (enemies[slot][0] == 7) {
							queueBlockEventShort(5, 0, (enemies[slot][2] >> 8), (enemies[slot][3] >> 8));
						} else {
							queueBlockEventShort(3, 0, (enemies[slot][2] >> 8), (enemies[slot][3] >> 8) + 8);
						}
						queueSoundId(slot);
					} else {
						if (enemies[slot][0] == 2 || enemies[slot][0] == 7) {
							enemies[slot][5] += (2 << 8) / 4;
						}
						enemies[slot][2] += enemies[slot][4];
						enemies[slot][3] += enemies[slot][5] / 2;
						if (enemies[slot][0] == 2) {
							renderer.queueSprite(enemies[slot][2] >> 8, (enemies[slot][3] >> 8) + 8, 69 + (frame & 1), 2, 0);
							break;
						}
						if (enemies[slot][0] == 4) {
							renderer.queueSprite(enemies[slot][2] >> 8, (enemies[slot][3] >> 8), 79, 2, 0);
							break;
						}
						renderer.queueSprite(enemies[slot][2] >> 8, (enemies[slot][3] >> 8), 159 + ((frame / 2) & 1), 3, enemies[slot][4] > 0 ? 0 : 4);
					}
					break;
				}
				case 3:
				case 6: {
					for (int actor = 0; actor < actors.length; actor++) {
						px = actors[actor][0];
						py = actors[actor][1];
						int dx = (enemies[slot][2] >> 8) - px;
						int dy = (enemies[slot][3] >> 8) - (py);
						if (actors[actor][4] > 0 && dx > -12 && dx < 12 && dy > -28 && dy < 0) {
							hitPlayer(actor, frame, dx < 0);
							movedAway = true;
						}
					}
					if (movedAway) {
						queueBlockEventShort(2, 0, (enemies[slot][2] >> 8), (enemies[slot][3] >> 8));
						queueSoundId(slot);
					} else {
						enemies[slot][2] += enemies[slot][4];
						enemies[slot][3] += enemies[slot][5];
						if (enemies[slot][0] == 3) {
							renderer.queueSprite(enemies[slot][2] >> 8, (enemies[slot][3] >> 8) - (128 / 8), 194, 3, enemies[slot][1] == 0 ? 4 : 0);
						} else {
							renderer.queueSprite(enemies[slot][2] >> 8, (enemies[slot][3] >> 8), 188, 3, enemies[slot][1] == 0 ? 4 : 0);
						}
					}
					break;
				}
				case 5: {
					for (int actor = 0; actor < actors.length; actor++) {
						px = (actors[actor][0]);
						py = (actors[actor][1]);
						int dx = (enemies[slot][2] >> 8) - px;
						int dy = (enemies[slot][3] >> 8) - 24 - py;
						if (actors[actor][4] > 0 && dx > -12 && dx < 12 && dy > -28 && dy < 16) {
							hitPlayer(actor, frame, dx < 0);
							movedAway = true;
						}
					}
					if (movedAway) {
						queueBlockEventShort(2, 0, (enemies[slot][2] >> 8), (enemies[slot][3] >> 8));
						// A hit by this enemy type resets startFrame, which restarts the 8-frame
						// camera shake.
						startFrame = frame;
						queueSoundId(slot);
					} else {
						enemies[slot][5] += 96;
						enemies[slot][3] += enemies[slot][5] / 2;
						renderer.queueSprite(enemies[slot][2] >> 8, (enemies[slot][3] >> 8), 88, 2, 0);
					}
					break;
				}
				default:
					break;
			}
		}

		activeObjectCount = 0;

		FrameState state = updateSprites(frame, startFrame);
		px = state.x;
		py = state.y;

		// The block queue has exactly 32 entries. entry[0] is the effect type and entry[1] its age
		// in frames; the age is advanced for every entry after the switch, including empty ones.
		for (int block = 0; block < 32; block++) {
			int[] entry = blockQueue[block];
			switch (entry[0]) {
				case 10: {
					entry[4] += (random.nextInt() & 127) - 64;
					entry[5] += 16;
					entry[2] += entry[4];
					entry[3] += entry[5];
					int dmg = groundDistance(px, entry[2] >> 8, entry[3] >> 8);
					if (dmg < 0 || entry[3] >> 8 > renderer.viewY + (centerY - 2) * 8 + 32) {
						queueBlockId(block);
						break;
					}
					renderer.queueSprite(entry[2] >> 8, entry[3] >> 8, 207 + ((px + block) >> 2 & 1), 7, (((px + block) >> 2 & 3) == 2 ? 4 : 0));
					break;
				}
				case 9: {
					int phase1 = entry[1] / 3;
					if (entry[1] >= 6) {
						queueBlockId(block);
						break;
					}
					renderer.queueSprite(entry[2], entry[3], 23 + phase1, 2, 0);
					break;
				}
				case 8: {
					// Falling debris uses the same gravity and 31/32 damping as actors, and is
					// removed once it drops 4 tiles below the level bottom (8 px tiles in 8.8
					// fixed point, hence << 11).
					entry[5] = ((entry[5] + 80) * 31) >> 5;
					entry[3] += entry[5];
					if (entry[3] > (levelHeight + 4) << 11) {
						queueBlockId(block);
						break;
					}
					renderer.queueSprite(entry[2] >> 8, entry[3] >> 8, 193, 3, ((px & 4) == 0 ? 4 : 0));
					break;
				}
				case 7: {
					entry[5] += 60;
					entry[3] += entry[5];
					if (entry[3] > levelHeight + 4 << 11) {
						queueBlockId(block);
						break;
					}
					renderer.queueSprite(entry[2] >> 8, entry[3] >> 8, 53, 2, (px & 4) == 0 ? 4 : 0);
					break;
				}
				case 6: {
					entry[5] += 60;
					entry[3] += entry[5];
					if (entry[3] > (levelHeight << 11)) {
						queueBlockId(block);
						break;
					}
					renderer.queueSprite(entry[2] >> 8, entry[3] >> 8, 61, 2, entry[4] != 0 ? 4 : 0);
					break;
				}
				case 5: {
					if (entry[1] >= 6) {
						queueBlockId(block);
						break;
					}
					renderer.queueSprite(entry[2] - 4, entry[3] + 8 + 4, 16, 2, 0);
					break;
				}
				case 3: {
					if (entry[1] >= 8) {
						queueBlockId(block);
						break;
					}
					renderer.queueSprite(entry[2], entry[3], 71 + (entry[1] >> 1), 2, 0);
					break;
				}
				case 2: {
					if (entry[1] >= 3) {
						queueBlockId(block);
						break;
					}
					renderer.queueSprite(entry[2], entry[3], 201 + entry[1], 0, 0);
					break;
				}
			}
			entry[1]++;
		}

		for (int actor = 0; actor < actors.length; actor++) {
			int[] d = actors[actor];
			int x = d[0];
			int y = d[1];
			int xp = d[2];
			int yp = d[3];
			int f = d[9];
			int g = d[10];
			boolean left = (d[11] & (1 << 0)) != 0;
			boolean right = (d[11] & (1 << 1)) != 0;
			boolean up = (d[11] & (1 << 2)) != 0;
			boolean jump = (d[11] & (1 << 3)) != 0;
			boolean vac = (d[11] & (1 << 4)) != 0;
			boolean slw = (d[11] & (1 << 5)) != 0;
			boolean lid = (d[11] & (1 << 6)) != 0;

			boolean out = (d[11] & (1 << 7)) != 0;
			boolean tick = (d[11] & (1 << 8)) != 0;
			int key = d[12];

			// Bit 5 of the input mask opens the pause, and the check right after repeats the same
			// test. Stopping sounds can throw on null or closed players, and the empty catch then
			// skips the remaining stops.
			if ((key & (1 << 5)) != 0) {
				try {
					for (int s = 0; s < sounds.length; s++) {
						sounds[s].stop();
					}
				} catch (Exception E) {
				}
				out = true;
				tick = true;
				pauseOffset = System.currentTimeMillis() - pausedAt;
			}
			if (out == false) {
				if ((key & (1 << 5)) != 0) {
					try {
						for (int s = 0; s < sounds.length; s++) {
							sounds[s].stop();
						}
					} catch (Exception E) {
					}
					out = true;
					tick = true;
					pauseOffset = System.currentTimeMillis() - pausedAt;
				}
			}

			int le;

			if (d[4] != 0) {

				le = 0;
				try {
					le = checkSolid(px, x, y, yp);
				} catch (Exception e) {
				}

				if (getTile(x, y) == 485) {

					if (bonusMode == 0) {
						GameCanvas.flashIndex = 2;
						GameCanvas.flashState = 1;
					}
				}

				int nat = getTile(x, y) & 4095;

				// Tiles 228 to 231 kill a living actor through the same path as falling out of the
				// level, using input bit 6.
				if (nat >= 228 && nat <= 231) {
					if (d[4] > 0) {
						key |= 1 << 6;
						bonusState = 0;
						d[4] = 0;
					}
				}

				if (le > 0) {
					health = 0;
				}
				if (le == 0 && !up && vac) {
					if ((key & (1 << 4)) != 0 && d[7] > 0 && !bossDefeated && climbing == 0) {
						g = 0;
						attackState = 0;
						up = true;
					} else if ((key & (1 << 2)) != 0 && !bossDefeated && climbing == 0 && attacking == false) {
						attackState = 0;
						g = 0;
						up = true;
					}
				}

				if (slw) {
					yp = (-5 << 8);
					slw = false;
				}

				if (lid) {
					yp = (-8 << 8);
					lid = false;
				}

				if (climbing == 1) {
					if (!up && vac && (key & (1 << 2)) != 0) {
						climbing = 0;
					} else if (!up && vac && (key & (1 << 0)) != 0) {
						if (checkSolid(px, x, y - 40, yp) > 0) {
							yp = (-5 << 8);
						} else {
							climbing = 0;
						}
					} else {
						vac = true;
						yp = 0;
					}
				} else {
					if (yp >= 0 && le <= 0) {

						if (!up && vac && (key & (1 << 0)) != 0) {
							health = 0;
							if (attackState == 1) {
								canvas.setKeyState(-1, false);
								canvas.setKeyState(50, false);
								attackState = 0;
							} else {
								yp = (-5 << 8);
							}

						} else {
							vac = true;
							yp = 0;
						}
					} else {
						// Adds gravity (56/256 px per frame) and then damps by 31/32. Starting
						// from rest, yp goes to 54 after one frame, and this slows the growth
						// toward a terminal speed.
						yp = ((yp + 56) * 31) >> 5;
					}

					// Falling fast onto breakable tiles while attacking breaks them
					if ((getTile(x, y + 8)) == 485 && yp > 100 && attacking) {
						py = px;
						replaceTiles(x, y + 8, 485, 20);
						if (bonusMode == 0) {
							objectStates[0][5] = 1;
						}
					}
					if ((getTile(x, y + 8)) == 509 && yp > 100 && attacking) {
						py = px;
						if (bonusMode == 7) {
							replaceTiles(x, y + 8, 509, 86);
						} else if (bonusMode != 3) {
							replaceTiles(x, y + 8, 509, 118);
						} else {
							replaceTiles(x, y + 8, 509, 294);
						}
					}
				}

				// Rounds the 8.8 fixed-point vertical speed to whole pixels. For example yp = 384
				// (1.5 px) gives (384 + 128) >> 8 = 2.
				int yi = (yp + (1 << 8) / 2) >> 8;

				int pkb = 0;

				if (climbing == 1 && (key & (1 << 2)) != 0) {
					if (yi >= 0) {
						int yv = 1;
						if (attacking) {
							yv = 2;
						}
						if (yi * yv > le) {
							yi = le;
						}
						y += yi * yv;
						le -= yi * yv;
					}
				} else if (yi < 0) {
					if (climbing == 0) {
						if (bonusMode == 2 && (x <= 923) && (x >= 871)) {
							y += yi;
						} else if (y > (32)) {
							y += yi;
						} else {
							attacking = false;
						}
					} else {
						if (y > (48)) {
							y += yi;
						} else {
							climbing = 0;
							attacking = false;
						}
					}
					int zw = 32;
					if (climbing != 0) {
						zw = 40;
					}
					// Pushes the actor down one pixel at a time while the head probe (32 px above
					// the feet, 40 when climbing) is inside something solid, cancelling attack and
					// climb and releasing that character's direction keys.
					while ((le = checkSolid(px, x, y - (zw), yi)) < 0) {
						y += 1;
						attacking = false;
						climbing = 0;
						if (characterId == 0) {
							canvas.keyStates[1] = false;
							canvas.keyStates[6] = false;
						} else {
							canvas.keyStates[2] = false;
							canvas.keyStates[5] = false;
						}
					}
				} else {
					int yv = 1;
					if (attacking) {
						yv = 2;
					}
					if ((getTile(x, y) & 4095) >= 487 && (getTile(x, y) & 4095) <= 498) {
						pkb = 1;
					}
					if ((getTile(x, y) & 4095) == 507 || (getTile(x, y) & 4095) == 508) {
						pkb = 1;
					}
					int groundOffset = 1;
					if (groundDistance(px, x, y + groundOffset * 2) != 0 && groundDistance(px, x, y + groundOffset) != 0 && pkb == 0) {
						pkb = 0;
					} else {
						pkb = 1;
					}
					if (pkb != 0 && attacking) {
						if (attacking) {
							attacking = false;
						}
						attackState = 0;
						yi = le;
						yv = 1;
					}
					if (yi * yv > le) {
						if (attacking) {
							attacking = false;
						}
						attackState = 0;
						yi = le;
					}
					y += yi * yv;
					le -= yi * yv;
				}
				// Death when the actor is below the last 8-px row or bit 6 is set. The actor
				// becomes a falling body queued as type 8, and f records the death frame that
				// respawn timing counts from.
				if (y > (levelHeight * 8) - 8 || (key & (1 << 6)) != 0) {
					d[4] = 0;

					try {
						for (int v = 0; v < sounds.length; v++) {
							sounds[v].stop();
						}
					} catch (Exception eh) {
					}

					queueBlockEvent(8, 0, (x << 8), (y - 32) << 8, actor, (key & (1 << 6)) != 0 ? -1280 : yp);
					if ((key & (1 << 6)) != 0) {
						d[5] = 1;
					}
					f = px;
				}

				if (actor == currentRoomIndex) {
					canvas.drawLives(d[4]);
					canvas.drawScoreDigits(d[6]);
					canvas.drawCounter(d[7]);
				}

				int yinto = le;

				int to = pixelHeight(x, y);

				if (vac) {
					if (le > 0 || to == 3) {
						xp = xp * 23 >> 5;
					} else {
						xp = (xp * 61 >> 6) + to * 24;
					}
				}
				boolean l = false;
				boolean r = false;
				if (!up && vac && (key & (1 << 3)) != 0) {
					l = true;
				}
				if (!up && vac && (key & (1 << 1)) != 0) {
					r = true;
				}
				if (l ^ r) {
					if (le == 0 && climbing == 1) {
						climbing = 0;
					}
					if (getTile(x, y) == 210 && r && y < 44) {
						r = false;
						l = true;
					} else if ((getTile(x, y) & 4095) == 210 && getTile(x, y) != 210 && l && y < 44) {
						l = false;
						r = true;
					}
					if (attacking) {
						attacking = false;
					}
					if (bossDefeated || climbing == 1 || le > 0) {
						levelIndex = 0;
					}
					if (attackState == 0) {
						levelIndex++;
					} else {
						levelIndex = 0;
					}
					if (levelIndex > 20 && attackState == 0) {
						attackState = 1;
					}
					health = 0;
					if (!right && !up && !bossDefeated) {
						g = 0;
					}
					if (l) {
						if (le > 0 && climbing == 1) {
							xp -= (12 * 24) + ((12 * 24) * attackState);
						} else if (le > 0) {
							xp -= ((12 * 24) + ((12 * 24) * attackState)) / 2;
						} else if (le > 0 || to == 3) {
							xp -= ((12 * 24) + ((12 * 24) * attackState));
						} else {
							xp -= 36 + (36 * attackState);
						}
						left = true;
					} else {
						if (le > 0 && climbing == 1) {
							xp += (12 * 24) + ((12 * 24) * attackState);
						} else if (le > 0) {
							xp += ((12 * 24) + ((12 * 24) * attackState)) / 2;
						} else if (le > 0 || to == 3) {
							xp += (12 * 24) + ((12 * 24) * attackState);
						} else {
							xp += 36 + (36 * attackState);
						}
						left = false;
					}
					right = true;
				} else {
					levelIndex = 0;
					if (attackState == 1) {
						attackState = 0;
					}
					right = false;
				}

				// Rounds the horizontal speed to whole pixels the same way as yi. The loop below
				// then moves one pixel at a time so a wall check happens at every step.
				int xi = (xp + (1 << 8) / 2) >> 8;
				int xo = 1;
				if (xi > 0) {
					xo = 1;
				} else {
					xo = -1;
				}

				// Step horizontally one pixel at a time, stopping at walls
				while (xi != 0) {
					int iy = -8;
					if (r) {
						iy = 8;
					}
					int mgr = groundDistance(px, x + xo, y - 1);
					int mb = groundDistance(px, x + xo, y - 8);
					groundDistance(px, x + xo, y - 16);
					int md = groundDistance(px, x + xo, y - 24);
					int me = groundDistance(px, x + xo, y - 28);
					int mf = groundDistance(px, x + xo, y - 40);
					int mh = groundDistance(px, x + iy, y - 8 - 1);
					// The probe 40 px up only counts while climbing, since the taller climbing
					// pose is the only one that reaches that height.
					if (climbing == 0) mf = 1;
					if (me < 0 || mgr < 0 || mb < 0 || mf < 0 || md < 0 || me < 0 || mh < 0) {
						xp = 0;
						climbing = 0;
						break;
					} else {
						x += xo;
						// Ground within 2 px of the feet is climbed or stepped down smoothly.
						// Anything higher leaves le as the remaining gap, so the actor ends up
						// airborne.
						if (mgr < 3) {
							y += (mgr - 1);
							le = 0;
						} else {
							le = mgr - 1;
						}
					}
					xi -= xo;
				}
				// Walking off an edge this frame (was grounded, now not, with no vertical speed)
				// starts a small upward speed of -640, which is -2.5 px in 8.8.
				if (yinto == 0 && le != 0 && yp == 0) {
					yp = -5 * 128;
				}

				// Drifts the camera lead queueHold toward the direction of fast movement, one
				// pixel per frame, clamped to the range -32 to 32.
				if (xp <= -(32 * 8) && queueHold > -(4 * 8)) {
					queueHold--;
				}
				if (xp >= +(32 * 8) && queueHold < (4 * 8)) {
					queueHold++;
				}

				// Standing on a moving platform marks it as carrying this actor
				if (le == 0 && yp >= 0) {
					for (int o = 0; o < activeObjectCount; o++) {
						int[] d1 = objectStates[activeObjects[o]];
						switch (d1[0]) {
							case 14:
							case 4: {
								int loc = triangle(px, d1[5], d1[6]);
								if (x >= d1[2] + loc - 10 - 4 && x <= d1[2] + loc + 10 + 4 && y == d1[3]) {
									d1[7] |= 1 << actor;
								}
								break;
							}
							case 5: {
								int loc = triangle(px, d1[5], d1[6]);
								if (x >= d1[2] - 10 - 4 && x <= d1[2] + 10 + 4 && y == d1[3] + loc) {
									d1[7] |= 1 << actor;
								}
								break;
							}
						}
					}
				}

				g++;
				if (up && (key & (1 << 2)) != 0 && (key & (1 << 3)) == 0 && (key & (1 << 1)) == 0) {
					int tile = getTile(x, y) & 4095;
					if ((tile > 200 && tile <= 335 || tile >= 340 && tile <= 367 || tile > 372) && tile != 362) {
						attackState = 1;
						yp = -1280;
						attacking = true;
					}
					up = false;
					switch (characterId) {
						case 0:
							canvas.setKeyState(-2, false);
							canvas.setKeyState(56, false);
							break;
						case 1:
							canvas.setKeyState(-4, false);
							canvas.setKeyState(54, false);
							break;
						case 2:
							canvas.setKeyState(-3, false);
							canvas.setKeyState(52, false);
							break;
						default:
							break;
					}
				} else if (up && (key & (1 << 2)) != 0) {
					up = false;
				} else if (up && !attacking) {
					if (g == 6 && (key & (1 << 4)) == 0) {
						if (vac) {
							queueSoundEvent(1, left ? 0 : 1,
								(x + (left ? -16 : 16)) << 8,
								y - 14 + 12 << 8,
								left ? -(3 << 9) : (3 << 9),
								-192,
								actor);
							d[7]--;
						}
						g = 9;
					} else if (g == 9) {
						if (vac) {
							queueSoundEvent(1, left ? 0 : 1,
								(x + (left ? -16 : 16)) << 8,
								y - 14 + 12 << 8,
								left ? -(3 << 10) : (3 << 10),
								-192,
								actor);
							d[7]--;
						}
					} else if (g == 12) {
						g = 0;
						up = false;
					}
				} else if (bossDefeated) {
					if (g < 12) {
						g = 12;
					}
					g++;
					if (g >= 55) {
						g = 0;
						bossDefeated = false;
					}
				} else if (right) {
					if (g == 14) {
						g = 0;
					}
				} else {
					if (g == 128) {
						g = 0;
					}
				}
				if (jump && px > f + 64 && d[4] == 6) {
					d[4] = 5;
					jump = false;
				} else if (jump && px > f + (12 * 3)) {
					if (d[4] != 6) {
						jump = false;
					}
				}
				if (!vac && px > f + (12 * 2)) {
					vac = true;
				}
				// Reaching the exit area ends the level
				if (x >= boundsLeft - (10) && x <= boundsLeft + boundsRight && y >= boundsTop && y <= boundsTop + boundsBottom && !inputLocked) {
					if (bonusMode >= 4) {
						if (inputLocked == false) {
							if (bonusMode == 7) {
								try {
									// On the final stage (bonusMode 7) finishing removes the
									// "game" record store before the score is saved.
									RecordStore.deleteRecordStore("game");
								} catch (Exception s) {
									s.printStackTrace();
								}
							}
							frameTimeStamp = System.currentTimeMillis();
							saveScore(true);
						}
					} else {
						animFrame = 1;
						climbState = (byte) bonusMode;
					}
					inputLocked = true;
					bossDefeated = false;
					climbing = 0;
					attackState = 0;
					exitTimer = 1;
					animState = 8;
				}

				int spryte;

				int flip;
				if (vac == false) {
					spryte = 6;
					flip = xp > 0 ? 4 : 0;
				} else {
					if (!up || attacking) {
						if (bossDefeated) {
							spryte = (g / 12);
							if (spryte > 2) {
								spryte = 1;
							}
							spryte = spryte + (28);
						} else if (yp >= 0 && le <= 0) {
							// The constant is a table of 2-bit walk frames indexed by g. Walking g
							// wraps at 14 below, which keeps the shift inside the int.
							spryte = right ? 1 + (267031808 >> (g << 1) & 3) : 0;
						} else if (yp <= -(128)) {
							spryte = 5;
						} else if (yp < (128)) {
							spryte = 6;
						} else {
							spryte = 7;
						}
					} else {
						spryte = (g / 4) + (31);
					}
					flip = left ? (1 << 2) : 0;
				}

				if (exitTimer < 5) {
					for (int sl = 0; sl < 2; sl++) {
						int one = random.nextInt() % 10;
						int two = random.nextInt() % 10;

						if (sl == 1) {
							renderer.queueSprite(boundsLeft + one, boundsTop + two, 204 + ((px - f) % 3), 7, flip);

						}
					}
					renderer.queueSprite(boundsLeft, boundsTop, 174, 3, 0);
				} else if (exitTimer < 15) {
					renderer.queueSprite(boundsLeft, boundsTop, 175, 3, 0);
				}

				if (attacking) {
					int ply = (((px / 4) % 4));
					int fci = 0;
					if (ply == 2) {
						ply = 0;
						fci = 4;
					}
					if (ply == 3) {
						ply = 1;
						fci = 0;
					}
					renderer.queueSprite(x, y, ply + (0) + 14, 2, fci);
				} else if (attackState == 0) {
					if (health >= 100 && up == false) {
						if (health < 300) {
							lastAnimState = animState;
							if ((jump && (px & 1) != 0) || animState != 11) {
								if ((jump == false || (px & 1) == 0) && animState == 8) {
									// Idle animation steps every 8 frames across 8 phases, using
									// health as a frame counter from 100 up to 300, where it
									// resets.
									int an = ((health / (1 << 3))) % 8;
									int flp = 0;
									if (an == 0) {
										health++;
									} else if (an == 1) {
										health++;
									} else if (an == 2) {
										health++;
										an = 0;
										flp = 4;
									} else if (an == 3) {
										an = 2;
									} else if (an == 4) {
										health++;
										an = 0;
									} else if (an == 5) {
										health++;
										an = 1;
									} else if (an == 6) {
										health++;
										an = 0;
										flp = 4;
									} else if (an == 7) {
										an = 2;
										flp = 4;
									}
									renderer.queueSprite(x, y, 0 + animState + an, 2 + actor, flp);
								}
							} else {
								renderer.queueSprite(x, y, 0 + animState + (((health / 4) % 3)), 2 + actor, flip);
							}
						} else {
							health = 0;
						}
					} else {
						if (exitTimer > 0) {
							health = 100;
						}
						if (!inputLocked) {
							if (lastAnimState == 8) {
								animState = 11;
							} else {
								animState = 8;
							}
						}
						if (climbing == 1) {
							if (shakeTimer < 5) {
								renderer.queueSprite(x, y, 25, 2 + actor, 0);
							} else if (shakeTimer < 10) {
								renderer.queueSprite(x, y, 27, 2 + actor, 0);
								renderer.queueSprite(x, y - (16), 26, 2 + actor, 0);
							} else if (shakeTimer < 15) {
								renderer.queueSprite(x, y, 27, 2 + actor, 0);
								renderer.queueSprite(x, y - (16), 26, 2 + actor, 0);
							} else {
								int fr = shakeTimer % 10;
								if (fr > 5) {
									fr = 10 - fr;
								}
								fr = fr - 5;
								renderer.queueSprite(x, y + fr, 27, 2 + actor, 0);
								renderer.queueSprite(x, y - 16 + fr, 26, 2 + actor, 0);
							}
						} else if (jump && d[4] == 6) {
							px += 3;
							for (int sp = 0; sp < 4; sp++) {
								int one = random.nextInt() % 10;
								int two = random.nextInt() % 10;
								renderer.queueSprite(x + one, y - 10 + two, 204 + (px - f) % 3, 7, flip);
							}
							renderer.queueSprite(x, y, 34 + (px - f) / 14, 2 + actor, flip);
						} else if (jump) {
							if (px % 2 == 0) {

								renderer.queueSprite(x, y, spryte, 2 + actor, flip);
							}
						} else {
							if (bossDefeated) {
								int boy = (d[10] / 12);
								if (boy > 3) {
									boy = 3;
								}
								int ix = 16;
								if (flip > 0) {
									ix *= -1;
								}
								renderer.queueSprite(x + ix, y - 8, 39 + boy, 2 + actor, flip);
							}
							renderer.queueSprite(x, y, spryte, 2 + actor, flip);
						}
					}
				} else {
					int ply = (((px / 4) % 4));
					int fci = 0;
					if (ply == 2) {
						ply = 0;
						fci = 4;
					}
					if (ply == 3) {
						ply = 1;
						fci = 0;
					}
					renderer.queueSprite(x, y, ply + (0) + 14, 2, fci);
				}

				if (bonusState == 1) {
					if (bonusMode == 0) {
						GameCanvas.flashIndex = 6;
						GameCanvas.flashState = 1;
					}
					int vgh = 0;
					int v = -20;
					if (climbing == 1 && shakeTimer > 5) {
						v = -20 - 16;
					}
					switch ((px / 3) % 4) {
						case 0:
							vgh = 80 + 2;
							break;
						case 1:
							vgh = 80 + 3;
							break;
						case 2:
							vgh = 28;
							break;
						case 3:
							vgh = 39;
							break;
					}
					int ll = px % ((3) * 2);
					if (ll > 3) {
						ll = (2 * 3) - ll;
					}
					renderer.queueSprite(x, y + v + (ll) - 2, vgh, 2, 0);
				}
				if (phase > 0) {
					if (frozen == 0) {
						phase++;
					}
					if (phase > 250) {
						phase = 0;
						bonusState = 0;
					}
				}

				health++;
				// Scripted sequence: one (a, b, c) triple per frame, then a short tail
				if (pendingAction > -1) {
					// The current script holds flat (a, b, c) triples, and pendingAction indexes
					// triples. After the last one it keeps counting 10 more frames before clearing
					// to -1.
					if (pendingAction < levelData[scriptIndex].length / 3) {
						executeScriptStep(levelData[scriptIndex][pendingAction * 3], levelData[scriptIndex][pendingAction * 3 + 1],
							levelData[scriptIndex][pendingAction * 3 + 2]);
					}
					// Ends at length/3 - 1 + 10, so a script of n triples stays active for n + 10
					// frames.
					if (++pendingAction > levelData[scriptIndex].length / 3 - 1 + 10) {
						pendingAction = -1;
					}
				}

			} else {
				// Respawn
				if (px == f + (60) || reloadFlag == 1) {
					try {
						loadMap(new DataInputStream(getClass().getResourceAsStream("/" + Integer.toHexString(bonusMode))));
					} catch (Exception rf) {
					}
					loadGame();
					// Each additional actor spawns 32 px to the right of the previous one.
					x = extraLives + actor * ((2 * 8) * 2);
					y = bonusCount;
					xp = 0;
					yp = 0;
					d[4] = 6;
					f = px;
					g = 0;
					if (bonusMode == 3) {
						boundsLeft = 452 * 8;
						boundsTop = 13 * 8;
					}
					if (bonusMode == 7) {
						boundsLeft = 157 * 8;
						boundsTop = 56 * 8;
					}
					left = false;
					right = false;
					up = false;
					jump = true;
					vac = true;
					slw = false;
					lid = false;
					bossDefeated = false;
					queueHold = 0;
					scrollOffsetY = 0;
					health = 0;
					resetState();
					if (actor == currentRoomIndex) {
						renderer.setScroll(x - centerX * 4, y - (centerY - 2) * 4 - 16);
					}

					try {
						for (int v = 0; v < sounds.length; v++) {
							sounds[v].stop();
						}
					} catch (Exception fg) {
					}

					loopMode = 0;
					GameCanvas.cursor = 7;
					screenState = 11;
					GameCanvas.cursor = 7;

				}
				if (actor == currentRoomIndex) {
					canvas.drawLives(d[4]);
					canvas.drawScoreDigits(d[6]);
					canvas.drawCounter(d[7]);
				}
			}
			// Writes the locals back into the actor's slots. Every branch above works on copies,
			// so an early exit from this loop body would lose the frame's movement.
			d[0] = x;
			d[1] = y;
			d[2] = xp;
			d[3] = yp;
			d[9] = f;
			d[10] = g;
			// Packs the booleans back into d[11] with the same bit layout they were read from: bit
			// 0 left through bit 8 tick. A new flag needs a bit both here and at the unpacking
			// above.
			d[11] = (left ? 1 : 0)
				+ (right ? 1 << 1 : 0)
				+ (up ? 1 << 2 : 0)
				+ (jump ? 1 << 3 : 0)
				+ (vac ? 1 << 4 : 0)
				+ (slw ? 1 << 5 : 0)
				+ (lid ? 1 << 6 : 0)
				+ (out ? 1 << 7 : 0)
				+ (tick ? 1 << 8 : 0);
		}

		if (actors[currentRoomIndex][5] == 0) {
			return new FrameState(0, 0);
		}
		// Fades the screen out over at most 8 frames while the followed actor has been dead for
		// more than 48 frames or input is locked, and fades back in otherwise.
		if ((actors[currentRoomIndex][4] == 0 && px > actors[currentRoomIndex][9] + (6 * 8)) || inputLocked) {
			if (canvas.fadeFrames < 8) {
				canvas.fadeFrames++;
			}
		} else {
			if (canvas.fadeFrames > 0) {
				canvas.fadeFrames--;
			}
		}

		boolean out = (actors[currentRoomIndex][11] & (1 << 7)) != 0;

		if (px < 16 * 8 && !out) {
			drawText(hudText, (centerX - hudText.length()) * 4, (centerY - 2 - 1) * 4, 1, 32);
		}
		canvas.repaint();
		canvas.serviceRepaints();

		// Pause menu: runs its own loop until resumed or left
		if (out && pauseMode == 1) {

			boolean past = false;

			int hl = 3;

			boolean ou = false;
			boolean saved = true;
			while (bonusMode != 100) {
				long st = System.currentTimeMillis();
				int ehj = renderer.commandCount;

				boolean mun = hasFirstUnlock();
				boolean muc = hasThirdUnlock();
				boolean nuc = canvas.keyStates[8];

				// Menu rows 3 to 5 are selectable (RESUME, SOUND, MENU). Each press edge of the
				// first unlock moves up and of the third moves down, wrapping from 3 to 5 and from
				// 5 to 3.
				if (mun && !past && hl > 3) {
					hl--;
				} else if (mun && !past) {
					hl = 5;
				} else if (muc && !ou && hl < 5) {
					hl++;

				} else if (muc && !ou) {
					hl = 3;

				}

				// Acts only on the edge where key 8 goes from released to pressed; saved holds
				// last iteration's state and starts true, so a key still held when the menu opens
				// is ignored.
				if ((nuc && (!saved))) {
					if (hl == 3) {
						if (keyState == 0 && confirmChoice == 0) {
							try {
								// Music track index is bonusMode + 1, clamped to 5, so every
								// bonusMode of 4 or above shares track 5.
								int q = (bonusMode + 1);
								if (q > 4) {
									q = 5;
								}
								for (int s = 0; s < sounds.length; s++) {
									sounds[s].stop();
								}
								if (confirmChoice == 0) {
									sounds[q].setLoopCount(-1);
								} else {
									sounds[q].setLoopCount(1);
								}
								sounds[q].start();
							} catch (Exception k) {
								System.out.println(" sound started error 1" + k);
							}
						}
						canvas.keyStates[2] = false;
						canvas.keyStates[5] = false;
						canvas.keyStates[1] = false;
						canvas.keyStates[6] = false;
						canvas.keyStates[8] = false;
						canvas.keyStates[13] = false;
						// Clears key states 0 through 13 so no key held in the menu carries over
						// into gameplay on resume.
						for (int iiori = 0; iiori < 13 + 1; iiori++) {
							canvas.keyStates[iiori] = false;
						}
						int ut = 0;
						// Sets pausedAt relative to the offset taken when the pause began, so
						// elapsed time measured from pausedAt leaves out the time spent in the
						// menu.
						pausedAt = System.currentTimeMillis() - pauseOffset;

						break;
					} else if (hl != 4) {
						inputLocked = true;
						GameCanvas.softkeysVisible = false;
						try {
							for (int s = 0; s < sounds.length; s++) {
								sounds[s].stop();
							}
						} catch (Exception h) {
						}
						GameCanvas.cursor = 1;
						exitRequest = 1;
						canvas.keyStates[8] = false;
						canvas.keyStates[13] = false;
						break;
					} else {
						if (keyState == 0) {
							keyState = 1;
						} else {
							keyState = 0;
						}
						saveScore("a", keyState);
						canvas.keyStates[8] = false;
						canvas.keyStates[13] = false;
					}
				}
				saved = nuc;

				past = mun;
				ou = muc;

				int mnuy = (centerY << 2) - (pauseMenuItems.length * 6) - 2;
				for (int hjs = 0; hjs < pauseMenuItems.length; hjs++) {
					String s = new String(pauseMenuItems[hjs]);

					if (hjs == 4) {
						if (keyState == 0) {
							s = s + " On";
						} else {
							s = s + " Off";
						}
					}

					try {
						drawText(s, (centerX - s.length()) * 4, mnuy + hjs * 12, hjs < 3 ? 0 : (hjs == hl ? 0 : 1), 32);
					} catch (Exception pooy) {
					}
				}

				if (canvas.fadeFrames > 0) {
					canvas.fadeFrames--;
				}
				canvas.repaint();
				canvas.serviceRepaints();

				// Busy-waits with Thread.yield until at least 35 ms have passed since this menu
				// frame began, which caps the pause loop at roughly 28 frames per second.
				while (System.currentTimeMillis() - st < 35) {
					Thread.yield();
				}
				// Rewinds the renderer's command count to its value at the start of this menu
				// iteration, so the text queued for this frame does not pile up over the frozen
				// game frame.
				renderer.commandCount = ehj;
			}

			// Clears the pause bit (bit 7 of the flags) on actor 0 only, so the menu does not
			// reopen on the next frame.
			actors[0][11] &= ~(1 << 7);
		}
		// Holds each game frame to at least 35 ms measured from frameStart, using the same
		// busy-wait as the menu.
		while (System.currentTimeMillis() - frameStart < 35) {
			Thread.yield();
		}

		final int stateX = px;
		final int stateY = py;
		return new FrameState(stateX, stateY);

	}

	final class FrameState {

		public int x;
		public int y;

		FrameState(int x, int y) {
			this.x = x;
			this.y = y;
		}

	}

}
