import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class SOTMApp extends MIDlet implements Runnable {

	public static boolean paused = false;

	public static int animState = 0;

	public static byte attackState = 0;

	public static byte bonusState = 0;

	public static int loopMode = 0;

	public static int bonusScore = 0;

	public static boolean bossDefeated;

	public static boolean attacking;

	public static byte facing = 0;

	public static byte currentRoom = -1;

	public static int centerX;

	public static int centerY;

	public byte animFrame = 0;

	public byte climbState = 0;

	public byte frozen = 0;

	public static int characterId;

	public static Player sounds[] = new Player[16];

	private static byte cachedBytes[];

	public boolean inputLocked = false;

	public static byte dirX = 0;

	public static byte dirY = 0;

	public short exitTimer = 0;

	public static byte difficulty = 0;

	public static long pausedAt = 0L;

	private static short levelData[][];

	public static long startTime = 0L;

	public static short pendingAction = -1;

	public static String currentMessage;

	public static String labelSets[][];

	public long timestamps[];

	public int menuIndex = 0;

	private static int blockQueue[][];

	private static int animFrame2;

	private static int blockTail;

	private static int mapWidth2;

	private static int mapHeight;

	private static short[] cellHead;

	private static short[] cellNext;

	private static byte[] cellFlags;

	private static int objectStates[][];

	private static int extraLives = 0;

	private static byte debugSkip;

	private static int enemyCount;

	private static int currentRoomIndex;

	public static int actors[][];

	private static Thread gameThread;

	public static TileMapRenderer renderer;

	private static GameCanvas canvas;

	public boolean loaded;

	public static String levelData2[][];

	public static int soundState;

	private static int unlockedLevel;

	private static int savedScore;

	private static Random gameRandom;

	public static String currentMenu[];

	private static int itemCount;

	public static int bonusMode;

	private static int spawnX;

	private static int spawnY;

	public static int boundsLeft;

	public static int boundsTop;

	public static int boundsRight;

	public static int boundsBottom;

	private static String hudText;

	private static int lastX;

	private static int lastY;

	private static int frameHeader[];

	public boolean isPanelVisible() {
		switch (characterId) {
		case 1:
			return canvas.keyStates[6];

		case 2:
			return canvas.keyStates[1];

		default:
			return canvas.keyStates[2];
		}
	}

	public boolean isHintShown() {
		return canvas.keyStates[8];
	}

	/**
	 * A set loaded flag counts once as a press and is then cleared.
	 */
	public boolean wasActionPressed() {
		if (loaded) {
			loaded = false;
			return true;
		} else {
			return canvas.keyStates[13];
		}
	}

	/**
	 * Returns 0 during boss defeat, pending actions, freezes, exit countdown, locked input or when
	 * actor flag 8 is set, so no input is taken then.
	 */
	private int getInputMask() {
		if (bossDefeated || pendingAction > -1 || frozen == 1
				|| exitTimer > 0 || inputLocked
				|| (actors[0][11] & 8) != 0) {
			return 0;
		}

		int flags = 0;

		if (hasFirstUnlock()) {
			flags |= 1;
		}

		if (hasSecondUnlock()) {
			flags |= 2;
		}

		if (hasThirdUnlock()) {
			flags |= 4;
		}

		if (isPanelVisible()) {
			flags |= 8;
		}

		if (isHintShown()) {
			flags |= 16;
		}

		// Checked last since wasActionPressed clears the loaded flag as a side effect.
		if (wasActionPressed()) {
			flags |= 32;
		}

		return flags;
	}

    public void initialize() {
        canvas.loadProgress++;

        int i;
        for(i = 0; i < 80; ++i) {
            this.onKey(i, 2);
        }

        for(i = 80; i < 90; ++i) {
            this.onKey(i, 2);
        }

        try {
            canvas.logoImage = Image.createImage("/title.png");
        } catch (IOException e) {
        }

        unlockedLevel = loadScore("l", 0);
        savedScore = loadScore("s", 0);
        loopMode = loadScore("zz", 0);
        this.initHighScores();
        this.loadScores();
        this.allocObjectList();
        dirY = 7;

        // wait until the sound option has been chosen
        while (bonusMode != 100) {
            if (dirY != 8) {
                canvas.repaint();
                canvas.serviceRepaints();
                continue;
            }

            if (canvas.soundOption == 0) {
                soundState = 0;
            } else {
                soundState = 1;
            }

            canvas.soundOption = 0;
            break;
        }

        if (bonusMode != 100) {
            for (i = 207; i <= '\u00d0'; ++i) {
                onKey(i, 7);
            }
            for (i = '\u0068'; i < 151; ++i) {
                onKey(i, 1);
            }
            onKey('\u00fc', 6);
            for (i = '^'; i < 96; ++i) {
                onKey(i, 5);
            }
            for (i = '`'; i < '\u0068'; ++i) {
                onKey(i, 4);
            }
            for (i = '\u0099'; i < '\u00bd'; ++i) {
                onKey(i, 3);
            }
            dirY = 9;
            canvas.soundOption = 0;
            dirY = 9;
            characterId = 0;
            centerX = canvas.canvasWidth >> 3;
            centerY = canvas.canvasHeight >> 3;
            canvas.keyPressed(53);
        }

        // wait until the character has been chosen
        while (bonusMode != 100) {
            if (dirY != 10) {
                canvas.repaint();
                canvas.serviceRepaints();
                continue;
            }

            switch (canvas.soundOption) {
                case 0:
                    characterId = 0;
                    break;
                case 1:
                    characterId = 1;
                    break;
                case 2:
                    characterId = 2;
                    break;
            }

            switch (characterId) {
                case 0:
                    centerX = canvas.canvasWidth >> 3;
                    centerY = canvas.canvasHeight >> 3;
                    break;
                case 1:
                case 2:
                    // Characters 1 and 2 swap width and height for the grid centre.
                    centerX = canvas.canvasHeight >> 3;
                    centerY = canvas.canvasWidth >> 3;
                    break;
            }
            break;
        }

        currentMenu = levelData2[0];
        itemCount = currentMenu.length;
    }

	public void run() {
		this.initialize();

		while (bonusMode != 100) {
			if (bonusMode == 0) {
				try {
                            DataInputStream in = new DataInputStream(this
                                            .getClass().getResourceAsStream("/0"));

                            this.loadMap(in);
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (bonusMode == 0) {
				canvas.rebuildHud();
			}

			if (bonusMode == 0) {
				renderer.initBuffers(centerX, centerY, characterId);
			}

			dirY = 15;
			System.gc();

			canvas.gameRunning = true;
			canvas.softkeysVisible = false;

			bonusMode = 0;
			enemyCount = 1;
			currentRoomIndex = 0;

			this.gameLoop();

			// A fixed seed gives the same random offsets and directions for the objects each time
			// a map loads.
			gameRandom = new Random(42L);
			frameHeader = new int[2];
			this.initObjects();

			dirY = 100;
			loaded = false;

			while (bonusMode != 100) {
				if (dirY == 12 && bonusMode >= 9) {
					menuIndex = 0;
					currentMenu = levelData2[5];

					itemCount = currentMenu.length;
					dirX = 0;
					break;
				}

				if (dirY == 11 || dirY == 12) {
					continue;
				}

				if (dirX == 1) {
					renderer.setTileGeometry(centerX, centerY,
							characterId);

					if (canvas.cursor == 1) {
						currentMenu = levelData2[0];
					} else {
						menuIndex = 0;
						currentMenu = levelData2[5];
					}

					itemCount = currentMenu.length;
					dirX = 0;
					break;
				}

				canvas.softkeysVisible = false;

				while (bonusMode != 100 && !paused && bonusMode < 4) {
					this.playScene();

					if (dirY != 22) {
						dirY = 55;
						break;
					}
				}

				renderer.clearQueue();

				while (bonusMode != 100 && dirY == 55 && bonusMode < 4) {
					if (labelSets == null) {
						this.initStory();
					}

					// Text rows are centred vertically; centerY is in 8-pixel units, so the shift
					// by 2 gives a 4-pixel base.
					int y = (centerY - labelSets[bonusMode].length - 5) << 2;

					renderer.clearQueue();

					if (isHintShown()) {
						loaded = false;
						dirY = 56;
						break;
					}

					for (byte i = 0; i < labelSets[bonusMode].length; ++i) {
						try {
							drawText(labelSets[bonusMode][i],
									(centerX - labelSets[bonusMode][i]
											.length()) << 2,
									y + 12 * i,
									1, 32);
						} catch (Exception ex) {
							System.out.println("error " + ex);
						}
					}

                   drawText("d-pad", (centerX << 2) * (currentMenu == levelData2[7] ? 1 : 1) - (2 << 2), ((centerY - 2) << 3) + 2, 0, 32);
					canvas.repaint();
					canvas.serviceRepaints();
				}

				if (dirX == 1) {
					renderer.setTileGeometry(centerX, centerY,
							characterId);

					if (canvas.cursor == 1) {
						currentMenu = levelData2[0];
					} else {
						menuIndex = 0;
						currentMenu = levelData2[5];
					}

					itemCount = currentMenu.length;
					dirX = 0;
					break;
				}

				int prevCamX = 0;

				this.initSoundQueue();
				this.initBlockQueue();

				if (paused || bonusMode < 4) {
					byte previousState = dirY;

					for (int i = 0; i < 5; ++i) {
						canvas.softkeysVisible = false;

						dirY = 13;
						renderer.clearQueue();
						drawText("Loading..", (centerX - 9) << 2, (centerY - 2 - 1) << 2, 1, 32);
						canvas.repaint();
						canvas.serviceRepaints();

						try {
							Thread.sleep(60L);
						} catch (Exception exception) {
						}
					}

					dirY = previousState;
				}

				canvas.softkeysVisible = true;

				try {
					DataInputStream dis = new DataInputStream(
							this.getClass().getResourceAsStream(
									"/" + Integer.toHexString(bonusMode)));

					this.loadMap(dis);

					if (bonusMode < 4) {
						// Reaching a main stage (bonusMode below 4) raises the saved unlock level
						// only if it grows, so replaying an earlier stage never lowers it.
						if (unlockedLevel < bonusMode) {
							unlockedLevel = bonusMode;
							this.saveScore("l", unlockedLevel);
						}

						pausedAt = System.currentTimeMillis();
					}

					this.resetState();

					// The header is read in a fixed order: spawn point, four bounds, HUD text,
					// object count, then the object records; changing any read shifts every later
					// field.
					spawnX = dis.readShort() << 3;
					spawnY = dis.readShort() << 3;

					boundsLeft = dis.readShort() << 3;
					boundsTop = dis.readShort() << 3;
					boundsRight = dis.readShort() << 3;
					boundsBottom = dis.readShort() << 3;

					if (animFrame == 1) {
						this.resetState();
						animFrame = 0;
					}

					hudText = dis.readUTF();

					int objCount = dis.readUnsignedByte();
					this.initMapCells();

					int cellIndex = 0;

					for (int objIndex = 0; objIndex < objCount; ++objIndex) {
						int obj[] = objectStates[objIndex];
						int type = dis.readUnsignedByte();
						int x = dis.readShort();
						int y = dis.readShort();

						obj[0] = type;

						// Other types read positions in map units and store them times 8; for
						// example x = 12 gives obj[2] = 96.
						if (type != 3) {
							obj[2] = x << 3;
							obj[3] = y << 3;
						} else {
							obj[2] = x;
							obj[3] = y;
							x >>= 3;
							y >>= 3;
						}

						int x1 = 0;
						int y1 = 0;
						int x2 = 0;
						int y2 = 0;

						switch (type) {
						case 0:
							obj[4] = dis.readUnsignedByte();
							x1 = x - 1;
							y1 = y - 1;
							x2 = x + 0;
							y2 = y + 0;
							break;

						case 1: {
							int w = dis.readUnsignedByte();
							int h = dis.readUnsignedByte();

							obj[5] = w << 4;
							obj[6] = h << 4;
							// Masking off the sign bit keeps the random value non-negative, so the
							// remainder lies in 0..obj[5] and cannot be negative.
							obj[7] = (gameRandom.nextInt() & 2147483647) % (obj[5] + 1);
							obj[8] = (gameRandom.nextInt() & 2147483647) % (obj[6] + 1);

							x1 = x - 1 - 16 - 8;
							y1 = y - 1;
							x2 = x + w + 16 + 8;
							y2 = y + h + 16 + 8;
						}
							break;

						case 2:
						case 12:
						case 20:
						case 27:
						case 29: {
							int speed = dis.readUnsignedByte();

							obj[5] = speed << 3;
							obj[6] = (gameRandom.nextInt() & 2147483647) % (obj[5] + 1);
							obj[8] = gameRandom.nextInt() & 1;

							x1 = x - 7;
							y1 = y - 4;
							x2 = x + 0 + speed + 6;
							y2 = y + 0 - 1;
						}
							break;

						case 3:
						case 28: {
							x1 = x - 2;
							y1 = y;
							x2 = x + 1;
							y2 = y + 3;
						}
							break;

						case 4: {
							int w = dis.readUnsignedByte();
							int h = dis.readUnsignedByte();

							obj[5] = w << 3;
							obj[6] = h << 3;

							x1 = x - 2;
							y1 = y;
							x2 = x + 0 + w + 1;
							y2 = y + 0;
						}
							break;

						case 5: {
							int w = dis.readUnsignedByte();
							int h = dis.readUnsignedByte();

							obj[5] = w << 3;
							obj[6] = h << 3;

							x1 = x - 2;
							y1 = y;
							x2 = x + 0 + 1;
							y2 = y + 0 + w;
						}
							break;

						case 6: {
							obj[5] = dis.readUnsignedByte();

							x1 = x - 2;
							y1 = y - 3;
							x2 = x + 0 + 1;
							y2 = y + 0 - 1;
						}
							break;

						case 9: {
							int w = dis.readUnsignedByte();

							// The width is scaled by 2048 here, unlike the times-8 scaling of the
							// other types.
							obj[5] = w << 11;
							obj[6] = (gameRandom.nextInt() & 2147483647) % (obj[5] + 1);
							obj[10] = gameRandom.nextInt() & 1;

							x1 = x - 4;
							y1 = y - 4;
							x2 = x + 0 + w + 3;
							y2 = y + 0 + 6;
						}
							break;

						case 7: {
							int w = dis.readUnsignedByte();
							int h = dis.readUnsignedByte();

							obj[5] = w << 3;
							obj[6] = (gameRandom.nextInt() & 2147483647) % (obj[5] + 1);
							obj[8] = gameRandom.nextInt() & 1;
							obj[10] = h;

							x1 = x - 6;
							y1 = y - 4;
							x2 = x + 0 + w + 6;
							y2 = y + 0 - 1;
						}
							break;

						case 11:
						case 21: {
							x1 = x - 1;
							y1 = y;
							x2 = x + 0;
							y2 = y + 2;
						}
							break;

						case 13: {
							int moveType = dis.readUnsignedByte();

							// Type 13 positions are moved 4 units in each direction after scaling,
							// i.e. half of the 8-unit step.
							obj[2] += 4;
							obj[3] += 4;
							obj[5] = moveType;

							x1 = x - 10;
							y1 = y - 2;
							x2 = x + 10;
							y2 = y + 10;
						}
							break;

						case 14: {
							int w = dis.readUnsignedByte();
							int h = dis.readUnsignedByte();

							obj[5] = w << 3;
							obj[6] = h << 3;

							x1 = x - 2;
							y1 = y;
							x2 = x + 0 + w + 1;
							y2 = y + 0;
						}
							break;

						case 16: {
							obj[4] = dis.readUnsignedByte();

							x1 = x - 1;
							y1 = y - 1;
							x2 = x + 0;
							y2 = y + 8;
						}
							break;

						case 17: {
							obj[11] = dis.readUnsignedByte();

							x1 = x - 1;
							y1 = y - 1;
							x2 = x + 0;
							y2 = y + 0;
						}
							break;

						case 19: {
							int range = dis.readUnsignedByte();

							obj[10] = 0;
							obj[6] = obj[2] - 50;
							obj[7] = obj[3] - 50;

							x1 = x - 6;
							y1 = y - 6;
							x2 = x + 0 + range + 5;
							y2 = y + 0 + 3;
						}
							break;

						case 24:
						case 25: {
							obj[4] = dis.readUnsignedByte();
							obj[6] = -40;
							obj[7] = -40;

							x1 = x - 1;
							y1 = y - 1;
							x2 = x + 0;
							y2 = y + 0;
						}
							break;

						case 23: {
							int w = dis.readUnsignedByte();

							obj[5] = w << 3;
							obj[6] = (gameRandom.nextInt() & 2147483647) % (obj[5] + 1);
							obj[8] = gameRandom.nextInt() & 1;

							x1 = x + 0;
							y1 = y - 4;
							x2 = x + 0 + w + 6;
							y2 = y + 0 - 1;
						}
							break;

						case 26: {
							int w = dis.readUnsignedByte();

							obj[10] = 1;
							obj[6] = obj[2] + 50;
							obj[7] = obj[3] - 50;

							x1 = x - 6 - 5;
							y1 = y - 6;
							x2 = x + 0 + w + 5 + 16;
							y2 = y + 0 + 3;
						}
							break;
						}

						// Tile coordinates come from an arithmetic shift, so a negative padded
						// edge such as -1 becomes tile -1 and is then clamped to 0.
						int tileX1 = x1 >> 3;
						int tileY1 = y1 >> 3;
						int tileX2 = x2 >> 3;
						int tileY2 = y2 >> 3;

						if (tileX1 < 0) {
							tileX1 = 0;
						}

						if (tileY1 < 0) {
							tileY1 = 0;
						}

						// The far edges are clamped to the last column and row; a box lying wholly
						// off the map leaves tileX1 above tileX2, and the loops then link nothing.
						if (tileX2 >= mapWidth2) {
							tileX2 = mapWidth2 - 1;
						}

						if (tileY2 >= mapHeight) {
							tileY2 = mapHeight - 1;
						}

						int baseIndex = tileX1 + tileY1 * mapWidth2;
						int count = 0;

						// link the object into the list of every map cell it covers
						for (int ty = tileY1; ty <= tileY2; ++ty, baseIndex += mapWidth2
								- (tileX2 - tileX1 + 1)) {
							for (int tx = tileX1; tx <= tileX2; ++tx, ++baseIndex) {
								++count;
								// cellFlags stores the object index as a byte, so objects past
								// index 127 read back negative unless masked.
								cellFlags[cellIndex] = (byte) objIndex;
								cellNext[cellIndex] = cellHead[baseIndex];
								// Each cell list is built by pushing onto its head, so objects
								// appear in reverse load order when a cell's list is walked.
								cellHead[baseIndex] = (short) cellIndex++;
							}
						}
					}

					// When resuming, the saved game is loaded after the map objects are built, so
					// restored state overwrites the freshly loaded defaults.
					if (paused) {
						this.loadGame();
						this.restoreState();
					}

					this.resetObjects();

					if (paused) {
						paused = false;
					}

					this.snapshotState(spawnX, spawnY);
					saveGame();

					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				renderer.setTileGeometry(centerX, centerY - 2, characterId);

				lastX = 0;
				lastY = 0;

				int prevCamY = -16;

				renderer.setScroll(actors[currentRoomIndex][0] - (centerX << 2),
						actors[currentRoomIndex][1] - ((centerY - 2) << 2) - 16);

				if (soundState == 0) {
					if (loopMode == 0) {
						try {
							// Music uses sounds[bonusMode + 1], capped at 5, so every mode from 4
							// on shares one track; sounds[0] is never started here.
							int id = bonusMode + 1;

							if (id > 4) {
								id = 5;
							}

							// Every player is stopped first so only one track plays; a null entry
							// throws and is swallowed by the catch below.
							for (int a = 0; a < sounds.length; ++a) {
								sounds[a].stop();
							}

							if (loopMode == 0) {
								sounds[id].setLoopCount(-1);
							} else {
								sounds[id].setLoopCount(1);
							}

							sounds[id].start();
						} catch (Exception ex) {
							System.out
									.println(" sound started error 5" + ex);
						}
					}
				}

				int actor[] = actors[currentRoomIndex];

				this.inputLocked = false;

				// The loop goes on until input locks and the fade passes 8 frames, but keeps
				// running while the exit timer counts between 1 and 59.
				while ((!this.inputLocked || canvas.fadeFrames < 8 || exitTimer < 60
						&& exitTimer > 0)
						&& bonusMode != 100
						&& dirY != 1) {
					if (dirY == 11 || dirY == 12) {
						// Dialog states 11 and 12 spin on repaint until another thread changes
						// dirY; loaded is cleared so a queued press is not taken as action.
						while (dirY == 11 || dirY == 12) {
							loaded = false;
							canvas.repaint();
							canvas.serviceRepaints();
						}
						continue;
					}

					ScrollPos pos = this.renderFrame(prevCamX, prevCamY);
					prevCamX = pos.x;
					prevCamY = pos.y;
				}

				// A non-zero actor field 5 means the stage ended in a way that moves to another
				// mode; otherwise the outer stage loop is left.
				if (actors[currentRoomIndex][5] != 0) {
					if (animFrame == 1) {
						bonusMode = 4 + bonusMode;
						continue;
					}

					if (animFrame == 2) {
						bonusMode = climbState;
						continue;
					}

					// Finishing a mode between 4 and 6 moves to the main stage after the one it
					// followed, e.g. 5 becomes 2.
					if (bonusMode >= 4 && bonusMode != 7 && this.inputLocked) {
						bonusMode -= 4;
						bonusMode++;
					}

					if (bonusMode == 7 && this.inputLocked) {
						bonusMode = 8;
					}

					while (bonusMode == 8 && dirX == 0 && bonusMode != 100) {
						this.playIntro();

						if (dirY != 22) {
							bonusMode = 9;
							break;
						}
					}

					// Mode 9 spins redrawing state 12 until another thread changes bonusMode.
					while (bonusMode == 9) {
						dirY = 12;
						canvas.repaint();
						canvas.serviceRepaints();
					}
				} else
					break;
			}

			if (dirX == 1) {
				renderer.setTileGeometry(centerX, centerY, characterId);
				currentMenu = levelData2[0];
				itemCount = currentMenu.length;
			}
		}
	}

}
