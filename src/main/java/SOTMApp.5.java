import java.util.Random;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class SOTMApp extends MIDlet implements Runnable {
    public static boolean paused = false;
    public static boolean confirmReset = false;
    public static int phase = 0;
    public static int health = 0;
    public static int animState = 0;
    public static byte attackState = 0;
    public static byte bonusState = 0;
    public static int loopMode = 0;
    public static int checkpoint = -1;
    public static int bonusScore = 0;
    public static boolean bossDefeated;
    public static boolean attacking;
    public static int levelIndex = 0;
    public static byte facing = 0;
    public static int centerX;
    public static int centerY;
    public static int visitCount;
    public byte subState = 0;
    public byte frozen = 0;
    public static Player[] sounds = new Player[16];
    private static int[][] enemies;
    public boolean inputLocked = false;
    public static byte difficulty = 0;
    private static short[][] levelData;
    public static short pendingAction = -1;
    public static long frameTimeStamp = 0L;
    public static String[][] labelSets;
    public String[] dialogue;
    private static int mapWidth2;
    private static short[] cellHead;
    private static short[] cellNext;
    private static byte[] cellFlags;
    private static int[][] objectStates;
    private static long lastUpdate = 0L;
    private static byte debugSkip;
    public static byte climbing;
    public static short shakeTimer = -1;
    private final byte[] dirOffsets = {0, 1, 1, 2, 2, 2, 1, 1, 0, -1, -1, -2, -2, -2, -1, -1};
    private static int enemyCount;
    public static int[][] actors;
    private static int levelHeight;
    private int activeCount;
    private int[] activeObjects;
    public static TileMapRenderer renderer;
    private static GameCanvas canvas;
    public static int soundState;
    private static int cameraY;
    private static Random random;
    private static Random gameRandom;
    public static int bonusMode;
    private static int spawnX;
    private static int spawnY;
    public static int targetX;
    public static int targetY;

    /**
     * Walks the map cells in view, updates each object once per frame and queues its sprites.
     */
    private Object updateSprites(final int frame, final int context) {
        // Visible range in 64-pixel map cells
        int startCol = renderer.viewX >> 6;
        int startRow = renderer.viewY >> 6;
        // centerX * 8 is the view width in pixels. For example, with centerX = 30 and viewX = 100,
        // the last column is (100 + 239) >> 6 = 5.
        int endCol = renderer.viewX + (centerX * 8 - 1) >> 6;
        // The bottom two centerY units are left out of the walked area, so objects under that
        // strip are not visited.
        int endRow = renderer.viewY + ((centerY - 2) * 8 - 1) >> 6;
        // The cell index is row-major, with mapWidth2 cells per row.
        int cell = startCol + startRow * mapWidth2;
        visitCount = 0;
        // The checkpoint is cleared every frame. It stays set only while a qualifying type 7
        // object is in view this frame.
        checkpoint = -1;
        int row = startRow;
        while (row <= endRow) {
            int col = startCol;
            while (col <= endCol) {
                // Each cell holds a singly linked list of entries in short arrays. The values are
                // masked to unsigned, so 65535 (0xffff) marks the end of a list and entries up to
                // 65534 can be addressed.
                for (int entry = cellHead[cell] & 0xffff; entry != 65535; entry = cellNext[entry] & 0xffff) {
                    visitCount++;
                    int objIndex = cellFlags[entry] & 0xff;
                    int[] obj = objectStates[objIndex];
                    // Objects of type 24 and 25 keep running while an action is pending or the
                    // scene is frozen. Every other type pauses then. Writing the frame into obj[1]
                    // is what stops a second visit from another cell in the same walk.
                    if ((pendingAction <= -1 && frozen != 1 || obj[0] == 25 || obj[0] == 24) && obj[1] != frame) {
                        obj[1] = frame;
                        int hit = 0;
                        int left = obj[2];
                        int top = obj[3];
                        int right = obj[2];
                        int bottom = obj[3];
                        switch (obj[0]) {
                            case 1:
                                if (obj[9] != 5) {
                                    left += (obj[7] >> 1) - 8;
                                    top += (obj[8] >> 1) - 8;
                                    right += (obj[7] >> 1) + 8;
                                    bottom += (obj[8] >> 1) + 20;
                                }
                                break;
                            case 2:
                            case 20:
                                left += obj[6] - 8;
                                top -= 24;
                                right += obj[6] + 8;
                                break;
                            case 7:
                                if (obj[9] != 3 && obj[9] != 6) {
                                    left += obj[6] - 8;
                                    top -= 24;
                                    right += obj[6] + 8;
                                }
                                break;
                            case 23:
                                left += obj[6] - 8;
                                top -= 24;
                                right += obj[6] + 8;
                                bottom += 16;
                                break;
                            case 29:
                                left += obj[6] - 8;
                                top -= 24;
                                bottom += 16;
                                right += obj[6] + 8;
                                break;
                            default:
                                break;
                        }
                        int shot = 0;
                        // This loop body runs once. It exists so that "break dispatch" can leave
                        // from inside the nested switches and skip the shared tail of types
                        // 2/20/23/29 and 27.
                        dispatch: while (true) {
                            // Find the first active shot inside the object's box
                            if (shot < 8) {
                                int[] shotState = enemies[shot];
                                if (shotState[0] != 1) {
                                    shot++;
                                    continue;
                                }
                                // Shot positions are 8.8 fixed point, so the shift gives whole
                                // pixels.
                                int shotX = shotState[2] >> 8;
                                int shotY = shotState[3] >> 8;
                                // The bounds are strict, so a shot lying exactly on an edge
                                // misses.
                                if (shotX <= left || shotX >= right || shotY <= top || shotY >= bottom) {
                                    shot++;
                                    continue;
                                }
                                // A shot in states 4 and 6 still reaches queueSoundId below, but
                                // it does not set hit.
                                if (obj[9] != 4 && obj[9] != 6) {
                                    hit = 1;
                                }
                                attacking = false;
                                // Once a shot has matched, the scan goes no further. The type
                                // switch handles the object using hit from that single shot.
                                queueSoundId(shot);
                            }
                            switch (obj[0]) {
                                case 0:
                                    // The post-increment means obj[11] is compared before it is
                                    // bumped. The reset happens on the 41st frame after it starts
                                    // counting.
                                    if (obj[5] == 1 && obj[4] == 1 && obj[11]++ >= 40) {
                                        obj[11] = 0;
                                        obj[5] = 0;
                                        if (bonusMode == 0 && actors[0][0] < 700) {
                                            objectStates[1][5] = 0;
                                        }
                                    }
                                    if (obj[5] == 0) {
                                        // obj[11] cycles through 0..6, so the wave below only ever
                                        // uses its first few steps.
                                        if (obj[11] < 6) {
                                            obj[11]++;
                                        } else {
                                            obj[11] = 0;
                                        }
                                        // This is a triangle wave. For example, obj[11] = 6 gives
                                        // 6 % 10 = 6, then 10 - 6 = 4, then 4 - 5 = -1. The offset
                                        // stays within -5..0.
                                        int bob = obj[11] % 10;
                                        if (bob > 5) {
                                            bob = 10 - bob;
                                        }
                                        bob -= 5;
                                        if (obj[4] == 3) {
                                            bob = 0;
                                        }
                                        int frameOffset = 0;
                                        int flip = 0;
                                        int lift = 0;
                                        if (obj[4] == 3) {
                                            // For type 3, obj[11] sets the frame: 0..1 gives 0,
                                            // 2..3 gives 1, and 4..6 gives the lifted, flipped
                                            // pose.
                                            if (obj[11] < 2) {
                                                frameOffset = 0;
                                            } else if (obj[11] >= 2 && obj[11] < 4) {
                                                frameOffset = 1;
                                            } else {
                                                frameOffset = 2;
                                            }
                                            if (frameOffset == 2) {
                                                lift = 33;
                                                frameOffset = 0;
                                                flip = 5;
                                            }
                                        }
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            int dx = obj[2] - actor[0];
                                            int dy = obj[3] - actor[1];
                                            // Climbing makes the reach taller upward, from -32 to
                                            // -47 pixels.
                                            int reachTop = climbing == 1 ? -47 : -32;
                                            // Pickups of kind 4 and 5 are only drawn and are never
                                            // collected here. Bit 8 of actor[11] blocks
                                            // collection. Only an uncollected object (obj[5] != 1)
                                            // can trigger.
                                            if (obj[4] != 4 && obj[4] != 5 && actor[4] > 0 && dx > -18 && dx < 18
                                                    && dy > reachTop && dy < 8 && obj[5] != 1 && (actor[11] & 8) == 0) {
                                                queueBlockEvent(9, 0, obj[2], obj[3] + 16, 0, 0);
                                                switch (obj[4]) {
                                                    case 0:
                                                        if (actor[4] < 5) {
                                                            attacking = false;
                                                            actor[10] = 0;
                                                            attackState = 0;
                                                            climbing = 0;
                                                            levelIndex = 0;
                                                            bossDefeated = true;
                                                            actor[4] = 5;
                                                            break;
                                                        }
                                                        // A continue here goes to the next actor. This skips
                                                        // both the sound and the obj[5] = 1 mark, so the
                                                        // pickup stays available while the actor's value is
                                                        // already 5 or more.
                                                        continue;
                                                    case 1:
                                                        if (climbing == 0) {
                                                            attacking = false;
                                                            attackState = 0;
                                                            if (bonusMode == 0 && actors[0][0] < 400) {
                                                                GameCanvas.flashIndex = 3;
                                                                GameCanvas.flashState = 1;
                                                                objectStates[1][5] = 1;
                                                            }
                                                            climbing = 1;
                                                            levelIndex = 0;
                                                            shakeTimer = 0;
                                                            break;
                                                        }
                                                        // A continue when the actor is already climbing
                                                        // leaves the pickup uncollected.
                                                        continue;
                                                    case 2:
                                                        // Kind 2 adds 3 to actor[7] every time it is
                                                        // collected. The flash is shown only under the
                                                        // listed mode and position conditions.
                                                        actor[7] += 3;
                                                        if (bonusMode == 0 && actors[0][0] < 700) {
                                                            GameCanvas.flashIndex = 4;
                                                            GameCanvas.flashState = 1;
                                                            objectStates[2][5] = 1;
                                                            break;
                                                        }
                                                        if (bonusMode == 0 && objectStates[2][5] != 1) {
                                                            GameCanvas.flashIndex = 4;
                                                            GameCanvas.flashState = 1;
                                                        }
                                                        break;
                                                    case 3:
                                                        actor[6]++;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // All 16 players are stopped before one is started,
                                                // so only one effect sound plays at a time. Any
                                                // failure is ignored.
                                                if (soundState == 0 && loopMode == 1) {
                                                    try {
                                                        // This loop needs every slot of sounds to be
                                                        // non-null. An exception here only skips the sound.
                                                        for (int s = 0; s < sounds.length; s++) {
                                                            sounds[s].stop();
                                                        }
                                                        sounds[14].start();
                                                    } catch (Exception e) {}
                                                }
                                                obj[5] = 1;
                                            }
                                        }
                                        if (obj[4] == 4) {
                                            renderer.queueSprite(obj[2], obj[3] + 16 + bob - lift, 75, 2, 1);
                                        } else if (obj[4] == 5) {
                                            renderer.queueSprite(obj[2], obj[3] + 16 + bob - lift, 75, 2, 3);
                                        } else {
                                            // Sprite frames 18, 19 and 20 follow obj[4]. For kind
                                            // 3, frameOffset is added on top.
                                            renderer.queueSprite(obj[2], obj[3] + 16 + bob - lift, frameOffset + 18 + obj[4], 2, flip);
                                        }
                                        if (obj[4] != 3 && obj[4] != 4 && obj[4] != 5) {
                                            for (int k = 0; k < 3; k++) {
                                                // nextInt() % 3 can be negative, so the jitter falls
                                                // in -2..2.
                                                int jitterX = random.nextInt() % 3;
                                                int jitterY = random.nextInt() % 3;
                                                renderer.queueSprite(obj[2] + jitterX, obj[3] + 8 + jitterY, 204 + obj[11] % 3, 7, flip);
                                            }
                                        }
                                    }
                                    break;
                                case 1:
                                    if (obj[9] != 5) {
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            // obj[7] and obj[8] are offsets at double resolution.
                                            // Halving them gives pixels from the object's anchor.
                                            int dx = obj[2] + (obj[7] >> 1) - actor[0];
                                            int dy = obj[3] - 8 + (obj[8] >> 1) - actor[1];
                                            int duckOffset = climbing == 1 ? -23 : 0;
                                            // Bit 8 is tested on actor 0 only, not on the actor
                                            // being checked.
                                            if (actor[4] > 0 && dx > -16 && dx < 16 && dy > -40 + duckOffset && dy < 0
                                                    && (actors[0][11] & 8) == 0) {
                                                // Hitting the object needs a falling actor (actor[3]
                                                // > 0) whose feet are low, or bonusState 1.
                                                // Otherwise, contact in the narrower ±12 band hurts
                                                // the actor.
                                                if (dy > -12 && actor[3] > 0 || bonusState == 1) {
                                                    hit = 1;
                                                    if (bonusState != 1) {
                                                        // Bit 0x20 on actor[11] is set only outside
                                                        // bonusState 1.
                                                        actor[11] |= 0x20;
                                                    }
                                                } else if (dx > -12 && dx < 12) {
                                                    hitPlayer(n, frame, dx < 0);
                                                }
                                            }
                                        }
                                        // If no actor is alive, nearestDx and nearestDy stay 0 and
                                        // nearestDist stays at MAX_VALUE.
                                        int nearestDx = 0;
                                        int nearestDy = 0;
                                        int nearestDist = Integer.MAX_VALUE;
                                        for (int n = 0; n < actors.length; n++) {
                                            if (actors[n][4] > 0) {
                                                int dx = obj[2] + (obj[7] >> 1) - actors[n][0];
                                                int dy = obj[3] + (obj[8] >> 1) - actors[n][1];
                                                // This is the Manhattan distance. For example, dx =
                                                // -3 and dy = 4 give 7.
                                                int dist = (dx >= 0 ? dx : -dx) + (dy >= 0 ? dy : -dy);
                                                if (dist < nearestDist) {
                                                    nearestDx = dx;
                                                    nearestDy = dy;
                                                    nearestDist = dist;
                                                }
                                            }
                                        }
                                        if (hit != 0) {
                                            // State 5 falls outside the states handled below, and
                                            // the checks above skip it, so the object is done.
                                            obj[9] = 5;
                                            if (soundState == 0 && loopMode == 1) {
                                                try {
                                                    for (int s = 0; s < sounds.length; s++) {
                                                        sounds[s].stop();
                                                    }
                                                    sounds[11].start();
                                                } catch (Exception e) {
                                                    System.out.println(new StringBuffer()
                                                            .append(" sound started error 2").append(e).toString());
                                                }
                                            }
                                            // Addition binds tighter than <<, so the whole pixel
                                            // sum becomes 8.8 fixed point. The direction comes
                                            // from the nearest actor, and -320 is the upward
                                            // speed.
                                            queueBlockEvent(6, 0, obj[2] + (obj[7] >> 1) << 8, obj[3] + 16 + (obj[8] >> 1) << 8,
                                                    nearestDx > 0 ? 1 : 0, -320);
                                            for (int k = 0; k < 3; k++) {
                                                queueBlockEvent(10, 0, obj[2] + (obj[7] >> 1) << 8, obj[3] + 16 + (obj[8] >> 1) << 8,
                                                        (random.nextInt() & 0x1ff) - 256, -256 - (random.nextInt() & 0xff));
                                            }
                                        }
                                        switch (obj[9]) {
                                            case 0:
                                                // obj[4] counts 0..11 and drives the wing frame
                                                // below.
                                                if (++obj[4] == 12) {
                                                    obj[4] = 0;
                                                }
                                                // The object drifts toward the nearest actor inside
                                                // the range 0..obj[5], one half-pixel per frame.
                                                if (obj[7] >= 0 && (nearestDx >= 0 || obj[7] >= obj[5])) {
                                                    if (obj[7] > obj[5] || nearestDx > 0 && obj[7] > 0) {
                                                        obj[7]--;
                                                    }
                                                } else {
                                                    obj[7]++;
                                                }
                                                if (obj[8] >= 0 && (nearestDy >= 0 || obj[8] >= obj[6])) {
                                                    if (obj[8] > obj[6] || nearestDy > 0 && obj[8] > 0) {
                                                        obj[8]--;
                                                    }
                                                } else {
                                                    obj[8]++;
                                                }
                                                // The table gives a 16-step wobble. Scaling
                                                // cellFlags[entry] by 5 and 7 sets each object's
                                                // phase, and & 0xf keeps the index in range.
                                                renderer.queueSprite(obj[2] + (obj[7] >> 1) + dirOffsets[frame + cellFlags[entry] * 5 & 0xf],
                                                        obj[3] + 16 + (obj[8] >> 1)
                                                        + dirOffsets[(5 * frame >> 2) + cellFlags[entry] * 7 & 0xf],
                                                        60 + (100 >> (obj[4] / 3 << 1) & 3), 2, nearestDx > 0 ? 4 : 0);
                                                if (obj[7] >= 0 && obj[7] <= obj[5] && obj[8] >= 0 && obj[8] <= obj[6]
                                                        && (gameRandom.nextInt() & 0x3f) == 0) {
                                                    obj[9] = nearestDx > 0 ? 1 : 3;
                                                    obj[7] += dirOffsets[frame + cellFlags[entry] * 5 & 0xf] << 1;
                                                    obj[8] += dirOffsets[(5 * frame >> 2) + cellFlags[entry] * 7 & 0xf] << 1;
                                                }
                                                break;
                                            case 1:
                                            case 3:
                                                // This converges to 2048. The fixed point of x =
                                                // 3x/4 + 512 is 2048, so the speed ramps up toward 8
                                                // half-pixels per frame.
                                                obj[10] = (obj[10] * 3 >> 2) + 512;
                                                // obj[9] - 2 is -1 for state 1 and +1 for state 3,
                                                // which sets the horizontal sign.
                                                obj[7] += (obj[9] - 2) * obj[10] >> 8;
                                                obj[8] += obj[10] >> 8;
                                                renderer.queueSprite(obj[2] + (obj[7] >> 1), obj[3] + 16 + (obj[8] >> 1), 63, 2,
                                                        obj[9] == 3 ? 0 : 4);
                                                if (collisionAt(frame, obj[2] + (obj[7] >> 1), obj[3] + (obj[8] >> 1) + 24) < 0) {
                                                    // When collisionAt is negative, the dive moves on to
                                                    // the glide-back state, 2 or 4, which is the next
                                                    // number up.
                                                    obj[9]++;
                                                }
                                                break;
                                            case 2:
                                            case 4:
                                                // The speed decays by a quarter each frame. Below
                                                // 128 the object returns to hovering.
                                                obj[10] = obj[10] * 3 >> 2;
                                                // obj[9] - 3 is -1 for state 2 and +1 for state 4,
                                                // which reverses the dive direction.
                                                obj[7] += (obj[9] - 3) * obj[10] >> 8;
                                                obj[8] += obj[10] >> 8;
                                                renderer.queueSprite(obj[2] + (obj[7] >> 1), obj[3] + 16 + (obj[8] >> 1), 61, 2,
                                                        obj[9] == 4 ? 0 : 4);
                                                if (obj[10] < 128) {
                                                    obj[9] = 0;
                                                    // This undoes the wobble offset that was added when
                                                    // the dive started.
                                                    obj[7] -= dirOffsets[frame + cellFlags[entry] * 5 & 0xf];
                                                    obj[8] -= dirOffsets[(5 * frame >> 2) + cellFlags[entry] * 7 & 0xf];
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 2:
                                case 20:
                                case 23:
                                case 29:
                                    {
                                        int baseFrame = 54;
                                        if (obj[0] == 20) {
                                            baseFrame = 167;
                                        } else if (obj[0] == 23) {
                                            baseFrame = 179;
                                        } else if (obj[0] == 29) {
                                            baseFrame = 49;
                                        }
                                        int layer = 2;
                                        if (obj[0] == 20 || obj[0] == 23) {
                                            layer = 3;
                                        }
                                        switch (obj[9]) {
                                            case 0:
                                                // Type 29 animates at half speed, dividing by 6
                                                // instead of 3.
                                                renderer.queueSprite(obj[2] + obj[6], obj[3], baseFrame + obj[4] / (obj[0] == 29 ? 6 : 3), layer,
                                                        obj[8] == 0 ? 4 : 0);
                                                if (++obj[4] >= 12) {
                                                    obj[4] = 0;
                                                }
                                                // While an actor is within 70×40, type 23 counts
                                                // obj[11] through 0..39. At 20 it switches to attack
                                                // state 3.
                                                if (obj[0] == 23) {
                                                    for (int n = 0; n < actors.length; n++) {
                                                        if (actors[n][4] > 0 && (actors[0][11] & 8) == 0) {
                                                            int dx = obj[2] + obj[6] - actors[n][0];
                                                            int dy = obj[3] - actors[n][1];
                                                            if (Math.abs(dx) < 70 && Math.abs(dy) < 40) {
                                                                obj[11]++;
                                                                if (obj[11] == 40) {
                                                                    obj[11] = 0;
                                                                }
                                                                if (obj[11] == 20) {
                                                                    obj[4] = 0;
                                                                    obj[9] = 3;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                // obj[8] is the direction. It flips at the patrol
                                                // range bounds 0 and obj[5].
                                                if (obj[8] == 0) {
                                                    if (obj[6] < 0) {
                                                        obj[8] = 1;
                                                    }
                                                } else if (obj[6] > obj[5]) {
                                                    obj[8] = 0;
                                                }
                                                // The velocity in 8.8 decays by 1/16 and is pushed
                                                // by ±40. Its steady state is ±640, about 2.5 pixels
                                                // per frame.
                                                obj[7] = (obj[7] * 15 >> 4) + obj[8] * 80 - 40;
                                                // Adding 128 before the shift rounds to the nearest
                                                // pixel.
                                                obj[6] += obj[7] + 128 >> 8;
                                                for (int n = 0; n < actors.length; n++) {
                                                    int[] actor = actors[n];
                                                    int dx = obj[2] + obj[6] - actor[0];
                                                    int yOffset = obj[0] == 20 ? 8 : -16;
                                                    if (obj[0] == 23) {
                                                        yOffset = 16;
                                                    } else if (obj[0] == 29) {
                                                        yOffset = 0;
                                                    }
                                                    int dy = obj[3] + yOffset - actor[1];
                                                    int duckOffset = climbing == 1 ? -30 : 0;
                                                    if (actor[4] > 0 && dx > -16 && dx < 20 && dy >= -16 + duckOffset
                                                            && dy <= 16 && (actors[0][11] & 8) == 0) {
                                                        // This is a stomp: the actor is falling with its
                                                        // feet 8..16 pixels below the anchor, or bonusState
                                                        // is 1.
                                                        if (dy >= 8 && dy <= 16 && actor[3] > 0 || bonusState == 1) {
                                                            attacking = false;
                                                            hit = 1;
                                                            if (bonusState != 1) {
                                                                actor[11] |= 0x20;
                                                            }
                                                            if (bonusMode == 0 && actors[0][0] < 1300) {
                                                                GameCanvas.flashIndex = 1;
                                                                GameCanvas.flashState = 1;
                                                            }
                                                            if (soundState == 0 && loopMode == 1) {
                                                                try {
                                                                    for (int s = 0; s < sounds.length; s++) {
                                                                        sounds[s].stop();
                                                                    }
                                                                    sounds[11].start();
                                                                } catch (Exception e) {}
                                                            }
                                                        } else {
                                                            // Only type 2 lowers actor[4], and it never takes it
                                                            // below 1. hitPlayer is then called for every type.
                                                            if (obj[0] == 2 && actor[4] > 1) {
                                                                actor[4]--;
                                                            }
                                                            hitPlayer(n, frame, dx < 0);
                                                        }
                                                    }
                                                }
                                                if (hit != 0) {
                                                    obj[4] = 0;
                                                    obj[9] = 1;
                                                }
                                                // Leaving dispatch here skips the shared stunned
                                                // tail below, because the patrolling state has
                                                // already drawn and moved the object.
                                                break dispatch;
                                            case 1:
                                                if (hit != 0) {
                                                    obj[4] = 0;
                                                }
                                                // obj[4] reaches 75 in the tail, so sparks show for
                                                // the whole stun unless a new hit resets obj[4].
                                                if (obj[4] < 75 && obj[0] != 29) {
                                                    int sparkY = 4;
                                                    if (obj[0] == 23) {
                                                        sparkY = 20;
                                                    }
                                                    renderer.queueSprite(obj[2] + obj[6] + obj[8] * 16 - 8, obj[3] + sparkY,
                                                            84 + (frame >> 1 & 3), 2, 0);
                                                }
                                                break;
                                            case 2:
                                                break;
                                            case 3:
                                                for (int n = 0; n < actors.length; n++) {
                                                    int[] actor = actors[n];
                                                    int dx = obj[2] + obj[6] - actor[0];
                                                    int yOffset = obj[0] == 20 ? 8 : -16;
                                                    if (obj[0] == 23) {
                                                        yOffset = 16;
                                                    } else if (obj[0] == 29) {
                                                        // In state 3, type 29 uses -8 here where state 0
                                                        // uses 0.
                                                        yOffset = -8;
                                                    }
                                                    int dy = obj[3] + yOffset - actor[1];
                                                    int duckOffset = climbing == 1 ? -30 : 0;
                                                    if (actor[4] > 0 && dx > -16 && dx < 20 && dy >= -16 + duckOffset
                                                            && dy <= 16 && (actors[0][11] & 8) == 0) {
                                                        // dy >= -16 always holds once inside the box, so any
                                                        // falling actor counts as a stomp in this state.
                                                        if (dy >= -16 && actor[3] > 0 || bonusState == 1) {
                                                            attacking = false;
                                                            hit = 1;
                                                            if (bonusState != 1) {
                                                                actor[11] |= 0x20;
                                                            }
                                                            if (soundState == 0 && loopMode == 1) {
                                                                try {
                                                                    for (int s = 0; s < sounds.length; s++) {
                                                                        sounds[s].stop();
                                                                    }
                                                                    sounds[11].start();
                                                                } catch (Exception e) {}
                                                            }
                                                        } else {
                                                            if (obj[0] == 2 && actor[4] > 1) {
                                                                actor[4]--;
                                                            }
                                                            hitPlayer(n, frame, dx < 0);
                                                        }
                                                    }
                                                }
                                                renderer.queueSprite(obj[2] + obj[6], obj[3], baseFrame + (obj[4] <= 15 ? 7 : 8), layer,
                                                        obj[8] == 0 ? 4 : 0);
                                                // The shot is fired at obj[4] = 20. It starts 16
                                                // pixels to the facing side, moves at ±1536 in 8.8
                                                // (6 pixels per frame), and counts up in steps of 2.
                                                if (obj[4] == 20) {
                                                    queueSoundEventShort(6, obj[8], obj[2] + obj[6] + (obj[8] * 32 - 16) << 8, obj[3] << 8,
                                                            obj[8] * 3072 - 1536, 0);
                                                }
                                                // obj[4] steps by 2 from 0, so it lands exactly on
                                                // 30.
                                                if (obj[4] == 30) {
                                                    obj[4] = 0;
                                                    obj[9] = 0;
                                                } else {
                                                    obj[4] += 2;
                                                }
                                                if (hit != 0) {
                                                    obj[4] = 0;
                                                    obj[9] = 1;
                                                }
                                                break dispatch;
                                            default:
                                                break dispatch;
                                        }
                                        // This shared tail runs for states 1 and 2 only.
                                        if (obj[0] == 29) {
                                            renderer.queueSprite(obj[2] + obj[6], obj[3], baseFrame + 2 + obj[4] / 8, layer, obj[8] == 0 ? 4 : 0);
                                        } else {
                                            renderer.queueSprite(obj[2] + obj[6], obj[3], baseFrame + (obj[9] == 1 ? 4 : 5), layer,
                                                    obj[8] == 0 ? 4 : 0);
                                        }
                                        obj[4]++;
                                        // Type 29 goes to state 4 after five ticks. Later frames
                                        // then leave dispatch at the default case.
                                        if (obj[0] == 29 && obj[4] == 5) {
                                            obj[9] = 4;
                                        }
                                        // State 1 lasts 75 ticks and drops to 0. State 2 lasts 8
                                        // ticks and drops to 1, so a re-stomp extends the stun.
                                        if (obj[9] == 1 && obj[4] == 75 || obj[9] == 2 && obj[4] == 8) {
                                            obj[4] = 0;
                                            obj[9]--;
                                        }
                                        obj[7] = obj[7] * 15 >> 4;
                                        // Type 29 stops here, so it neither slides nor responds to
                                        // a stomp.
                                        if (obj[0] == 29) {
                                            break;
                                        }
                                        obj[6] += obj[7] + 128 >> 8;
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            int dx = obj[2] + obj[6] - actor[0];
                                            int yOffset = obj[0] == 20 ? 8 : -8;
                                            if (obj[0] == 23) {
                                                yOffset = 16;
                                            }
                                            int dy = obj[3] + yOffset - actor[1];
                                            // A stomp during the stun needs a falling actor 4..16
                                            // pixels below the anchor. Type 23 sets bit 0x20 and
                                            // the others set 0x40.
                                            if (actor[4] > 0 && dx > -16 && dx < 16 && dy > 4 && dy < 16 && actor[3] > 0
                                                    && (actors[0][11] & 8) == 0) {
                                                obj[4] = 0;
                                                obj[9] = 2;
                                                attacking = false;
                                                if (soundState == 0 && loopMode == 1) {
                                                    try {
                                                        for (int s = 0; s < sounds.length; s++) {
                                                            sounds[s].stop();
                                                        }
                                                        sounds[11].start();
                                                    } catch (Exception e) {}
                                                }
                                                if (obj[0] == 23) {
                                                    actor[11] |= 0x20;
                                                } else {
                                                    actor[11] |= 0x40;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                case 3:
                                    // Only the first six ticks register the object in
                                    // activeObjects, and activeCount is never reset in this
                                    // method.
                                    if (obj[4] < 6) {
                                        activeObjects[activeCount++] = objIndex;
                                    }
                                    if (obj[4] < 25) {
                                        // Up to three stacked segments are drawn, each capped at
                                        // frame 89 + 4.
                                        if (obj[4] / 3 + 2 < 5) {
                                            renderer.queueSprite(obj[2], obj[3] - 8 + 10 + obj[6], 89 + obj[4] / 3 + 2, 1, 0);
                                        }
                                        if (obj[4] / 3 + 1 < 5) {
                                            renderer.queueSprite(obj[2], obj[3] - 8 + 6 + obj[6] / 2, 89 + obj[4] / 3 + 1, 1, 0);
                                        }
                                        if (obj[4] / 3 < 5) {
                                            if (obj[4] / 3 < 2) {
                                                renderer.queueSprite(obj[2], obj[3] - 8 + obj[6] / 3, 89, 1, 0);
                                            } else {
                                                renderer.queueSprite(obj[2], obj[3] - 8 + obj[6] / 3, 89 + obj[4] / 3, 1, 0);
                                            }
                                        }
                                    }
                                    // obj[5] chooses rising or falling. It rises by 1 while idle
                                    // and by 8 once triggered, and only idle rising flips it at 9.
                                    if (obj[5] == 0) {
                                        if (obj[4] < 1) {
                                            obj[6]++;
                                        } else {
                                            obj[6] += 8;
                                        }
                                        if (obj[6] >= 9 && obj[4] < 1) {
                                            obj[5] = 1;
                                        }
                                    } else {
                                        if (obj[6] <= 0) {
                                            obj[5] = 0;
                                        }
                                        obj[6]--;
                                    }
                                    if (obj[4] == 0) {
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            int dx = obj[2] - actor[0];
                                            int dy = obj[3] - actor[1];
                                            // Standing means on the same y (dy == 0) and not
                                            // falling (actor[3] == 0). More than ten frames of
                                            // that starts the sequence.
                                            if (actor[4] > 0 && dx >= -12 && dx <= 12 && dy == 0 && actor[3] == 0) {
                                                obj[11]++;
                                                if (obj[11] > 10) {
                                                    obj[11] = 0;
                                                    obj[4]++;
                                                }
                                                // The break leaves the actor loop on the first
                                                // standing actor. Any actor before it resets the
                                                // counter, so the order matters.
                                                break;
                                            }
                                            obj[11] = 0;
                                        }
                                        break;
                                    }
                                    // Once started, the cycle runs to 51 ticks and then clears
                                    // obj[4..6].
                                    obj[4]++;
                                    if (obj[4] > 50) {
                                        obj[4] = 0;
                                        obj[5] = 0;
                                        obj[6] = 0;
                                    }
                                    break;
                                case 4:
                                    {
                                        activeObjects[activeCount++] = objIndex;
                                        // Carry the actors standing on the platform
                                        for (int n = 0; n < enemyCount; n++) {
                                            // obj[7] is a bitmask with bit n set for each actor
                                            // standing on it. It must be set again each frame
                                            // because it is cleared below, and n must stay under
                                            // 32.
                                            if ((obj[7] & 1 << n) != 0) {
                                                // Carried actors move by the same delta the platform
                                                // moves this frame, so they ride along.
                                                actors[n][0] += platformDelta(frame, obj[5], obj[6]);
                                            }
                                        }
                                        obj[7] = 0;
                                        int offset = platformOffset(frame, obj[5], obj[6]);
                                        renderer.queueSprite(obj[2] + offset, obj[3], 94, 5, 0);
                                        break;
                                    }
                                case 5:
                                    {
                                        activeObjects[activeCount++] = objIndex;
                                        for (int n = 0; n < enemyCount; n++) {
                                            if ((obj[7] & 1 << n) != 0) {
                                                actors[n][1] += platformDelta(frame, obj[5], obj[6]);
                                            }
                                        }
                                        obj[7] = 0;
                                        int flip = obj[6];
                                        // Any positive obj[6] mirrors the sprites, and 0 or
                                        // negative leaves them unmirrored.
                                        if (flip > 0) {
                                            flip = 4;
                                        }
                                        int offset = platformOffset(frame, obj[5], obj[6]);
                                        renderer.queueSprite(obj[2], obj[3] + offset, 99, 4, flip);
                                        renderer.queueSprite(obj[2], obj[3] + offset - 30, 96, 4, flip);
                                        renderer.queueSprite(obj[2], obj[3] + offset - 30 - 9, 98, 4, (frame & 1) == 0 ? 0 : 4);
                                        break;
                                    }
                                case 6:
                                    {
                                        int baseFrame = 67;
                                        int layer = 2;
                                        // When actor 0 is more than 120 pixels away, the timer is
                                        // held at 0, so the emitter fires only near the player.
                                        if (Math.abs(obj[2] - actors[0][0]) > 120) {
                                            obj[4] = 0;
                                        }
                                        if (obj[4] == 52) {
                                            obj[4] = 0;
                                        }
                                        // The cycle is 52 ticks. The shot fires at tick 33, and
                                        // only when bit 2 of obj[5] is set. Bit 1 picks the side:
                                        // 12 * bit - 6 gives ±6 pixels.
                                        if (++obj[4] == 33 && (obj[5] & 2) != 0) {
                                            int originX = obj[2] + (obj[5] & 1) * 12 - 6;
                                            int originY = obj[3] - 17;
                                            if (obj[0] == 6) {
                                                queueSoundEventShort(2, 0, originX + (obj[5] != 3 && obj[5] != 1 ? 0 : 8) << 8, originY + 16 << 8,
                                                        (obj[5] & 1) * 2800 - 1200, -2200);
                                            } else {
                                                queueSoundEventShort(2, 0, originX << 8, originY << 8, (obj[5] & 1) * 3584 - 1792, -1792);
                                            }
                                            spawnEffect(3, 0, originX, originY + (obj[0] == 22 ? 25 : 17));
                                        }
                                        // Bit 5 of the tick switches the pose at 32, so pose 1
                                        // covers ticks 32..51.
                                        int pose = obj[4] >> 5 & 1;
                                        if (obj[5] != 0 && obj[5] != 2) {
                                            renderer.queueSprite(obj[2], obj[3] + (pose == 1 && obj[0] == 18 ? -20 : 0), baseFrame + pose, layer,
                                                    0);
                                            break;
                                        }
                                        renderer.queueSprite(obj[2], obj[3] + (pose == 1 && obj[0] == 18 ? -20 : 0), baseFrame + pose, layer, 4);
                                        break;
                                    }
                                case 7:
                                    // In mode 3 this enemy stays parked at its range end until
                                    // actor 0 passes x 1920.
                                    if (bonusMode == 3 && obj[12] == 0) {
                                        obj[6] = obj[5];
                                        if (actors[0][0] > 1920) {
                                            obj[12] = 1;
                                        }
                                        break;
                                    }
                                    if (obj[10] == 1 && bonusMode == 7) {
                                        checkpoint = obj[11];
                                    }
                                    if (obj[10] == 1 && bonusMode == 3) {
                                        checkpoint = obj[11];
                                    }
                                    if (obj[9] != 3) {
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            if (actor[4] > 0 && (actors[0][11] & 8) == 0) {
                                                int dx = obj[2] + obj[6] - actor[0];
                                                int dy = obj[3] - 16 - actor[1];
                                                if (dx > -16 && dx < 16 && dy > -24 && dy < 16) {
                                                    // A stomp needs a falling actor with its feet more
                                                    // than 4 pixels below, or bonusState 1. State 4
                                                    // cannot be stomped, and states 2 and 6 neither hurt
                                                    // nor take hits.
                                                    if (obj[9] != 4 && dy > 4 && actor[3] > 0 || bonusState == 1) {
                                                        if (obj[9] != 6 && obj[9] != 4) {
                                                            attacking = false;
                                                            hit = 1;
                                                            if (bonusState != 1) {
                                                                actor[11] |= 0x20;
                                                            }
                                                        }
                                                    } else if (obj[9] != 2 && obj[9] != 6 && bonusState == 0) {
                                                        hitPlayer(n, frame, dx < 0);
                                                    }
                                                }
                                            }
                                        }
                                        if (hit != 0) {
                                            // With obj[10] = 1 the enemy takes several hits. In
                                            // mode 3 two are needed, and elsewhere eight. The last
                                            // hit sets targetX (and targetY in mode 3) and goes to
                                            // state 5.
                                            if (obj[10] == 1) {
                                                obj[11]++;
                                                if (bonusMode == 3) {
                                                    if (obj[11] == 1) {
                                                        obj[4] = 0;
                                                        obj[9] = 6;
                                                    } else if (obj[11] == 2) {
                                                        targetX = 2016;
                                                        targetY = 104;
                                                        obj[8] = 1;
                                                        obj[4] = 0;
                                                        obj[9] = 5;
                                                    }
                                                } else if (obj[11] < 8) {
                                                    obj[4] = 0;
                                                    obj[9] = 6;
                                                } else {
                                                    targetX = 456;
                                                    obj[4] = 0;
                                                    obj[9] = 5;
                                                }
                                            } else {
                                                obj[4] = 0;
                                                obj[9] = 5;
                                            }
                                        }
                                        switch (obj[9]) {
                                            case 0:
                                                renderer.queueSprite(obj[2] + obj[6], obj[3], 43 + obj[4] / 3, 2, obj[8] == 0 ? 4 : 0);
                                                if (obj[8] == 0) {
                                                    if (obj[6] < 0) {
                                                        obj[8] = 1;
                                                    }
                                                } else if (obj[6] > obj[5]) {
                                                    obj[8] = 0;
                                                }
                                                // Halving plus ±256 gives a steady velocity of ±512
                                                // in 8.8, that is 2 pixels per frame, halved in mode
                                                // 2.
                                                obj[7] = (obj[7] >> 1) + obj[8] * 512 - 256;
                                                if (bonusMode == 2) {
                                                    obj[6] += (obj[7] + 128 >> 8) / 2;
                                                } else {
                                                    obj[6] += obj[7] + 128 >> 8;
                                                }
                                                if (++obj[4] >= 8) {
                                                    obj[4] = 0;
                                                    int canFire = 1;
                                                    if (bonusMode == 3 && Math.abs(obj[2] - actors[0][0]) > 60) {
                                                        canFire = 0;
                                                    }
                                                    // Each 8-tick step has a 1-in-4 chance to attack. In
                                                    // mode 3 the attack is allowed only within 60 pixels
                                                    // of actor 0.
                                                    if ((gameRandom.nextInt() & 3) == 0 && canFire != 0) {
                                                        obj[9] = 1;
                                                        break;
                                                    }
                                                    // & 5 is zero when bits 0 and 2 are both clear, a
                                                    // 1-in-4 chance. Only obj[10] = 0 enemies dash.
                                                    if (obj[10] == 0 && (gameRandom.nextInt() & 5) == 0) {
                                                        obj[4] = 0;
                                                        obj[9] = 4;
                                                    }
                                                }
                                                break;
                                            case 1:
                                                renderer.queueSprite(obj[2] + obj[6], obj[3], 46 + obj[4] / 6, 2, obj[8] == 0 ? 4 : 0);
                                                obj[7] = obj[7] * 7 >> 3;
                                                obj[6] += obj[7] + 128 >> 8;
                                                // The shot fires on tick 12 at ±6 pixels per frame.
                                                // On tick 16 the state returns to patrol with obj[4]
                                                // = 4, so the first patrol step is shorter.
                                                switch (++obj[4]) {
                                                    case 12:
                                                        queueSoundEventShort(3, obj[8], obj[2] + obj[6] + (obj[8] * 32 - 16) << 8,
                                                                obj[3] - 16 + 10 << 8, obj[8] * 3072 - 1536, 0);
                                                        break;
                                                    case 16:
                                                        obj[4] = 4;
                                                        obj[9] = 0;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            case 2:
                                                renderer.queueSprite(obj[2] + obj[6], obj[3], 43, 2, obj[8] == 0 ? 4 : 0);
                                                if (++obj[4] == 64) {
                                                    obj[4] = 0;
                                                    obj[9] = 0;
                                                }
                                                break;
                                            case 4:
                                                if (obj[4] > 0) {
                                                    obj[4]++;
                                                }
                                                if (obj[8] == 0) {
                                                    if (obj[6] < 0) {
                                                        obj[8] = 1;
                                                    }
                                                } else if (obj[6] > obj[5]) {
                                                    obj[8] = 0;
                                                }
                                                obj[7] = (obj[7] >> 1) + obj[8] * 512 - 256;
                                                if (bonusMode == 2) {
                                                    obj[6] += obj[7] + 128 >> 8;
                                                } else {
                                                    // The dash doubles the patrol step outside mode 2,
                                                    // and mode 2 uses the normal step.
                                                    obj[6] += (obj[7] + 128 >> 8) * 2;
                                                }
                                                renderer.queueSprite(obj[2] + obj[6], obj[3], 14 + obj[4] / 4 % 2, 2, obj[8] == 0 ? 4 : 0);
                                                // The post-increment compares the old value, so the
                                                // dash ends once 30 has been seen.
                                                if (obj[4]++ == 30) {
                                                    obj[4] = 0;
                                                    obj[9] = 0;
                                                    obj[4] = 0;
                                                }
                                                break;
                                            case 5:
                                                // State 5 plays three frames over 12 ticks and then
                                                // goes to state 3, which the code above skips
                                                // entirely.
                                                if (++obj[4] >= 12) {
                                                    obj[4] = 0;
                                                    obj[9] = 3;
                                                    break;
                                                }
                                                renderer.queueSprite(obj[2] + obj[6], obj[3], 51 + obj[4] / 4, 2, obj[8] == 0 ? 4 : 0);
                                                break;
                                            case 6:
                                                // State 6 shows sparks for 20 ticks, then goes to
                                                // the dash state.
                                                if (++obj[4] >= 20) {
                                                    obj[4] = 0;
                                                    obj[9] = 4;
                                                    break;
                                                }
                                                renderer.queueSprite(obj[2] + obj[6], obj[3] + 4 - 10, 84 + (frame >> 1 & 3), 2, 0);
                                                renderer.queueSprite(obj[2] + obj[6], obj[3], 43, 2, obj[8] == 0 ? 4 : 0);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                case 9:
                                    {
                                        int pose = 0;
                                        int layer = 2;
                                        int flip = 0;
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            // obj[6] is an 8.8 offset, so >> 8 gives whole pixels.
                                            int dx = obj[2] + (obj[6] >> 8) - actor[0];
                                            if (actor[4] > 0 && dx > -40 && dx < 40) {
                                                pose = 2;
                                                obj[12]++;
                                                // obj[12] counts 0..60 while an actor is near, and
                                                // the drop fires at 55.
                                                if (obj[12] == 61) {
                                                    obj[12] = 0;
                                                }
                                                if (obj[11] == 0) {
                                                    obj[4] = 0;
                                                }
                                                obj[11] = 1;
                                            } else {
                                                obj[11] = 0;
                                                if (obj[4] > 0) {
                                                    pose = 2;
                                                    obj[4]--;
                                                } else {
                                                    pose = 1;
                                                    obj[4]++;
                                                    if (obj[4] > 10) {
                                                        obj[4] = 10;
                                                    }
                                                }
                                            }
                                            // obj[4] is a vertical offset kept in -20..20. It
                                            // drifts down while an actor is near and up otherwise.
                                            if (obj[11] == 1 && obj[4] < 20) {
                                                obj[4]++;
                                            }
                                            if (obj[11] == 0 && obj[4] > -20) {
                                                obj[4]--;
                                            }
                                            // Past 150 pixels this actor forces pose 0, and later
                                            // actors can overwrite that.
                                            if (Math.abs(dx) > 150) {
                                                pose = 0;
                                            }
                                        }
                                        if (obj[12] == 55 && pose == 2) {
                                            queueSoundEventShort(4, 0, obj[2] - 16 + (obj[6] >> 8) << 8, renderer.viewY + 30 + obj[4] << 8, obj[8],
                                                    obj[9] + 2304);
                                        }
                                        renderer.queueSprite(obj[2] + (obj[6] >> 8), renderer.viewY + 20 + obj[4], 76 + pose, layer, 0);
                                        if (pose != 2) {
                                            renderer.queueSprite(obj[2] + (obj[6] >> 8) + 30, renderer.viewY + 20 + obj[4], 76 + pose, layer, 4);
                                        }
                                        if (obj[10] == 0) {
                                            if (obj[6] < 0) {
                                                obj[10] = 1;
                                            }
                                        } else if (obj[6] > obj[5]) {
                                            obj[10] = 0;
                                        }
                                        // The velocity decays by 1/32 and is pushed by ±8. Its
                                        // steady state is ±256 in 8.8, or 1 pixel per frame.
                                        obj[8] = obj[8] * 31 >> 5;
                                        obj[8] += obj[10] * 16 - 8;
                                        // obj[9] decays by 1/64 each frame and adds to the drop's
                                        // vertical speed over 2304.
                                        obj[9] = obj[9] * 63 >> 6;
                                        obj[6] += obj[8];
                                        break;
                                    }
                                case 11:
                                    if (obj[5] == 0) {
                                        int shake = 0;
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            if (actor[4] > 0) {
                                                int dx = obj[2] - actor[0];
                                                int dy = obj[3] - actor[1];
                                                // The object notices an actor under it up to 110
                                                // pixels below and within ±32. It drops only within
                                                // ±16 and shakes otherwise.
                                                if (dy < 0 && dx > -32 && dx < 32 && dy > -110) {
                                                    if (dx > -16 && dx < 16) {
                                                        queueSoundEventShort(5, 0, obj[2] << 8, obj[3] + 24 << 8, 0, 0);
                                                        obj[5] = 1;
                                                    }
                                                    // nextInt() % 2 is -1, 0 or 1.
                                                    shake = random.nextInt() % 2;
                                                }
                                            }
                                        }
                                        renderer.queueSprite(obj[2] + shake, obj[3] + 24, 88, 2, 0);
                                    }
                                    break;
                                case 12:
                                    renderer.queueSprite(obj[2] + obj[6], obj[3], 80 + obj[4] / 3, 2, obj[8] == 0 ? 4 : 0);
                                    if (++obj[4] >= 6) {
                                        obj[4] = 0;
                                    }
                                    if (obj[8] == 0) {
                                        if (obj[6] < 0) {
                                            obj[8] = 1;
                                        }
                                    } else if (obj[6] > obj[5]) {
                                        obj[8] = 0;
                                    }
                                    obj[7] = (obj[7] * 15 >> 4) + obj[8] * 80 - 40;
                                    obj[6] += obj[7] + 128 >> 8;
                                    for (int n = 0; n < actors.length; n++) {
                                        int[] actor = actors[n];
                                        int dx = obj[2] - 8 + obj[6] - actor[0];
                                        int dy = obj[3] - actor[1];
                                        // The hit box is off-center, dx -25..3, matching the
                                        // sprite drawn 8 pixels left of the offset.
                                        if (actor[4] > 0 && dx > -25 && dx < 4 && dy > -16 && dy <= 8) {
                                            hitPlayer(n, frame, dx < 0);
                                        }
                                    }
                                    break;
                                case 13:
                                    {
                                        // Swinging chain: positions along the angle in 16.16 fixed point
                                        int angle = pendulumAngle(frame, obj[5]);
                                        int cosValue = cosine(angle);
                                        int sinValue = sine(angle);
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            int dx = obj[2] + (68 * cosValue >> 16) - actor[0];
                                            int dy = obj[3] + (68 * sinValue >> 16) - actor[1];
                                            int duckOffset = climbing == 1 ? -16 : 0;
                                            // Only the ball end is tested, not the chain links.
                                            if (actor[4] > 0 && dx > -16 && dx < 16 && dy > -16 + duckOffset && dy < 32) {
                                                hitPlayer(n, frame, dx < 0);
                                            }
                                        }
                                        renderer.queueSprite(obj[2], obj[3], 66, 2, 0);
                                        renderer.queueSprite(obj[2], obj[3], 65, 2, 0);
                                        renderer.queueSprite(obj[2] + (8 * cosValue >> 16), obj[3] + (8 * sinValue >> 16), 65, 2, 0);
                                        renderer.queueSprite(obj[2] + (16 * cosValue >> 16), obj[3] + (16 * sinValue >> 16), 65, 2, 0);
                                        renderer.queueSprite(obj[2] + (24 * cosValue >> 16), obj[3] + (24 * sinValue >> 16), 65, 2, 0);
                                        renderer.queueSprite(obj[2] + (32 * cosValue >> 16), obj[3] + (32 * sinValue >> 16), 65, 2, 0);
                                        renderer.queueSprite(obj[2] + (40 * cosValue >> 16), obj[3] + (40 * sinValue >> 16), 65, 2, 0);
                                        renderer.queueSprite(obj[2] + (48 * cosValue >> 16), obj[3] + (48 * sinValue >> 16), 65, 2, 0);
                                        renderer.queueSprite(obj[2] + (56 * cosValue >> 16), obj[3] + (56 * sinValue >> 16), 65, 2, 0);
                                        renderer.queueSprite(obj[2] + (68 * cosValue >> 16), obj[3] + (68 * sinValue >> 16), 64, 2, 0);
                                        break;
                                    }
                                case 14:
                                    {
                                        activeObjects[activeCount++] = objIndex;
                                        for (int n = 0; n < enemyCount; n++) {
                                            if ((obj[7] & 1 << n) != 0) {
                                                actors[n][0] += platformDelta(frame, obj[5], 0);
                                            }
                                        }
                                        obj[7] = 0;
                                        int offset = platformOffset(frame, obj[5], 0);
                                        renderer.queueSprite(obj[2] + offset, obj[3] - 32, 100, 4, 0);
                                        renderer.queueSprite(obj[2] + offset, obj[3], 101, 4, 0);
                                        break;
                                    }
                                case 16:
                                    {
                                        // The range masks need height + 1 to be a power of two: 16
                                        // or 32.
                                        int height = 31;
                                        if (obj[4] == 0) {
                                            height = 15;
                                        }
                                        int base = 0;
                                        int extent;
                                        if (height != 15) {
                                            // extent cycles through 0..height. Mode 0 moves at
                                            // half speed, shifting by 2 instead of 1.
                                            extent = frame + obj[2] >> 1 & height;
                                        } else {
                                            extent = frame + obj[2] >> 2 & height;
                                        }
                                        // In the first half of the cycle the bar extends downward
                                        // by extent segments of 8 pixels. In the second half it
                                        // retracts.
                                        if (extent < height / 2) {
                                            for (byte seg = 0; seg < extent; seg++) {
                                                renderer.queueSprite(obj[2], obj[3] + (seg << 3), 153, 3, 0);
                                            }
                                            if (extent > height / 6) {
                                                renderer.queueSprite(obj[2] - 10, obj[3] + (height / 6 << 3), 155, 3, 0);
                                                renderer.queueSprite(obj[2] + 10, obj[3] + (height / 6 << 3), 155, 3, 4);
                                            }
                                            if (extent > height * 2 / 6) {
                                                renderer.queueSprite(obj[2] - 10, obj[3] + (height * 2 / 6 << 3), 155, 3, 0);
                                                renderer.queueSprite(obj[2] + 10, obj[3] + (height * 2 / 6 << 3), 155, 3, 4);
                                            }
                                            // The hit and tip are skipped on the ticks just past
                                            // each side bracket, so the tip does not overlap the
                                            // bracket sprites.
                                            if (extent != height * 2 / 6 + 1 && extent != height / 6 + 1) {
                                                for (int n = 0; n < actors.length; n++) {
                                                    int[] actor = actors[n];
                                                    int dx = obj[2] - 10 - actor[0];
                                                    int dy = obj[3] + (extent << 3) - actor[1];
                                                    int duckOffset = climbing == 1 ? -23 : 0;
                                                    if (actor[4] > 0 && dx > -32 && dx < 16 && dy > -32 + duckOffset
                                                            && dy <= 16) {
                                                        hitPlayer(n, frame, dx < 0);
                                                    }
                                                }
                                                renderer.queueSprite(obj[2] - 10, obj[3] + (extent << 3), 154, 3, 0);
                                                renderer.queueSprite(obj[2] + 10, obj[3] + (extent << 3), 154, 3, 4);
                                            }
                                            break;
                                        }
                                        for (byte seg = 0; seg <= height - extent; seg++) {
                                            renderer.queueSprite(obj[2], obj[3] + (height * 4 - 6) - (height / 2 - seg << 3), 153, 3, 0);
                                        }
                                        if (height - extent > height / 6) {
                                            renderer.queueSprite(obj[2] - 10, obj[3] + (height / 6 << 3), 155, 3, 0);
                                            renderer.queueSprite(obj[2] + 10, obj[3] + (height / 6 << 3), 155, 3, 4);
                                        }
                                        if (height - extent > height * 2 / 6) {
                                            renderer.queueSprite(obj[2] - 10, obj[3] + (height * 2 / 6 << 3), 155, 3, 0);
                                            renderer.queueSprite(obj[2] + 10, obj[3] + (height * 2 / 6 << 3), 155, 3, 4);
                                        }
                                        if (extent != height * 2 / 6 && extent != height / 6 + 1) {
                                            for (int n = 0; n < actors.length; n++) {
                                                int[] actor = actors[n];
                                                int dx = obj[2] - 10 - actor[0];
                                                int dy = obj[3] + (height - extent << 3) - actor[1];
                                                int duckOffset = climbing == 1 ? -23 : 0;
                                                if (actor[4] > 0 && dx > -32 && dx < 16 && dy > -32 + duckOffset && dy <= 16) {
                                                    hitPlayer(n, frame, dx < 0);
                                                }
                                            }
                                            renderer.queueSprite(obj[2] - 10, obj[3] + (height - extent << 3), 154, 3, 0);
                                            renderer.queueSprite(obj[2] + 10, obj[3] + (height - extent << 3), 154, 3, 4);
                                        }
                                        break;
                                    }
                                case 17:
                                    {
                                        int spare = 0;
                                        obj[4]++;
                                        // The cycle is 50 ticks: windup 8..14, strike 15..17, shot
                                        // at 16.
                                        if (obj[4] == 50) {
                                            obj[4] = 0;
                                        }
                                        int pose;
                                        if (obj[4] < 8) {
                                            pose = 0;
                                        } else if (obj[4] >= 8 && obj[4] < 15) {
                                            pose = 1;
                                        } else if (obj[4] >= 15 && obj[4] < 18) {
                                            pose = 2;
                                        } else {
                                            pose = 0;
                                        }
                                        int facingDir = obj[11];
                                        // obj[11] is 0 or 4, and 4 - facingDir mirrors the sprite
                                        // opposite to facing.
                                        renderer.queueSprite(obj[2], obj[3], 156 + pose, 3, 4 - facingDir);
                                        if (obj[4] == 16) {
                                            // With facing 4 the shot moves right at +1792 (7
                                            // px/frame). Otherwise it moves left, with an upward
                                            // speed of -1200 in 8.8.
                                            queueSoundEventShort(7, 0, obj[2] + (facingDir == 4 ? 24 : -24) << 8, obj[3] << 8,
                                                    (facingDir == 4 ? 1 : 0) * 3584 - 1792, -1200);
                                        }
                                        break;
                                    }
                                case 19:
                                    {
                                        if (obj[11] == 0) {
                                            if (obj[10] == 0) {
                                                // The object moves diagonally toward obj[2], pauses
                                                // 10 ticks, backs off 50 pixels, and repeats. The
                                                // pause is held while obj[11] is nonzero.
                                                if (obj[6] < obj[2]) {
                                                    obj[6]++;
                                                    obj[7]++;
                                                } else if (obj[6] == obj[2]) {
                                                    obj[4]++;
                                                    if (obj[4] == 10) {
                                                        obj[4] = 0;
                                                        obj[10] = 1;
                                                    }
                                                }
                                            } else if (obj[6] > obj[2] - 50) {
                                                obj[6]--;
                                                obj[7]--;
                                            } else {
                                                obj[10] = 0;
                                            }
                                        }
                                        int flip = 0;
                                        renderer.queueSprite(obj[6], obj[7], 163, 3, 0);
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            int dx = obj[6] - actor[0];
                                            int dy = obj[7] - actor[1];
                                            // A grab is only triggered when the actor is to the
                                            // right, but a grab already in progress continues on
                                            // either side.
                                            if (obj[6] <= actor[0] || obj[11] != 0) {
                                                if (dx > -40 && dx < 40 && dy > -60 && dy < -30) {
                                                    obj[11]++;
                                                    int grabX1 = 16;
                                                    int grabY1 = 32;
                                                    int grabX2 = 40;
                                                    int grabY2 = 46;
                                                    if (flip == 4) {
                                                        grabX1 = -grabX1;
                                                        grabX2 = -grabX2;
                                                    }
                                                    // Setting actor[4] to 0 removes the actor from every
                                                    // other check this frame.
                                                    actor[4] = 0;
                                                    switch (obj[11]) {
                                                        case 1:
                                                        case 2:
                                                        case 3:
                                                        case 4:
                                                        case 5:
                                                        case 6:
                                                            debugSkip = 0;
                                                            renderer.queueSprite(obj[6] + grabX1 + 10, grabY1 + obj[7], 165, 3, flip);
                                                            renderer.queueSprite(obj[6] + grabX2 + 10, grabY2 + obj[7], 166, 3, flip);
                                                            break;
                                                        case 7:
                                                        case 8:
                                                        case 9:
                                                        case 10:
                                                        case 11:
                                                        case 12:
                                                            debugSkip = 0;
                                                            renderer.queueSprite(obj[6] + grabX1 + 5, Math.abs(grabX1) + 7 + obj[7], 166, 3,
                                                                    flip);
                                                            break;
                                                        case 13:
                                                        case 14:
                                                        case 15:
                                                        case 16:
                                                        case 17:
                                                            debugSkip = 0;
                                                            break;
                                                        default:
                                                            debugSkip = 1;
                                                            // After 17 frames the actor is placed one pixel
                                                            // below the last 8-pixel row of the level.
                                                            actor[1] = levelHeight * 8 - 8 + 1;
                                                            break;
                                                    }
                                                } else {
                                                    obj[11] = 0;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                case 21:
                                    {
                                        renderer.queueSprite(obj[2], obj[3], 176, 3, frame & 3);
                                        int spare = 0;
                                        int spareY = -10;
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            int dx = obj[2] - actor[0];
                                            int dy = obj[3] + 16 - actor[1];
                                            // Actors who stay within 20 pixels for 10 frames are
                                            // warped. Any actor outside the box resets the count,
                                            // so the actor order matters.
                                            if (actor[4] > 0 && dx > -20 && dx < 20 && dy > -20 && dy < 20
                                                    && !this.inputLocked) {
                                                if (++obj[4] >= 10) {
                                                    switch (bonusMode) {
                                                        case 0:
                                                            spawnX = 624;
                                                            spawnY = 136;
                                                            break;
                                                        case 1:
                                                            spawnX = 216;
                                                            spawnY = 312;
                                                            break;
                                                        case 2:
                                                            spawnX = 648;
                                                            spawnY = 80;
                                                            break;
                                                        case 3:
                                                            spawnX = 768;
                                                            spawnY = 120;
                                                            break;
                                                        default:
                                                            break;
                                                    }
                                                    // The spawn depends on bonusMode. Each actor is
                                                    // placed 32 pixels further right, and an unlisted
                                                    // mode reuses the last spawn.
                                                    actor[0] = spawnX + n * 32;
                                                    actor[1] = spawnY;
                                                    // The view is centered on the actor, using half of
                                                    // the widths that were walked above.
                                                    renderer.setScroll(actor[0] - centerX * 4, actor[1] - (centerY - 2) * 4 - 16);
                                                    bonusScore = 100;
                                                    // resetState runs before bonusState and phase are
                                                    // set, so these two values come after whatever it
                                                    // resets.
                                                    resetState();
                                                    bonusState = 1;
                                                    phase = 1;
                                                }
                                            } else {
                                                obj[4] = 0;
                                            }
                                        }
                                        break;
                                    }
                                case 24:
                                    {
                                        // Once obj[11] reaches 20 the object is neither drawn nor
                                        // updated again.
                                        if (obj[11] >= 20) {
                                            break;
                                        }
                                        int wobble = obj[11] % 10;
                                        if (wobble > 5) {
                                            wobble = 10 - wobble;
                                        }
                                        wobble -= 5;
                                        int shakeX = wobble * 2 + 10;
                                        int shakeY = wobble * 3;
                                        if (obj[11] == 0) {
                                            if (obj[6] > -40) {
                                                frozen = 1;
                                                renderer.queueSprite(obj[2] + obj[6] - 12, obj[3] + obj[7] + 10, 177, 3, 0);
                                            }
                                        } else {
                                            renderer.queueSprite(obj[2] + obj[6] - 12 + shakeX, obj[3] + obj[7] + 10 + shakeY, 177, 3, 0);
                                        }
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            int dx = obj[2] - actor[0];
                                            int dy = obj[3] - actor[1];
                                            if (actor[4] > 0 && dx > -90 && dx < 90 && !this.inputLocked) {
                                                facing = (byte) obj[4];
                                                // The entry steps in over 5 frames. At step 4 it
                                                // requests action 0, and frozen holds the scene.
                                                // Step 19 of the shake releases it.
                                                if (obj[6] < 5) {
                                                    if (obj[6] == 4) {
                                                        pendingAction = 0;
                                                    }
                                                    frozen = 1;
                                                    obj[6]++;
                                                    obj[7]++;
                                                } else if (obj[11] <= 30) {
                                                    if (obj[11] == 19) {
                                                        frozen = 0;
                                                    }
                                                    obj[11]++;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                case 25:
                                    {
                                        if (obj[11] >= 20) {
                                            break;
                                        }
                                        int wobble = obj[11] % 10;
                                        if (wobble > 5) {
                                            wobble = 10 - wobble;
                                        }
                                        wobble -= 5;
                                        int shakeX = wobble * 2 + 10;
                                        int shakeY = wobble * 3;
                                        if (obj[11] == 0) {
                                            if (obj[6] > -40) {
                                                frozen = 1;
                                                renderer.queueSprite(obj[2] + obj[6] - 12, obj[3] + obj[7] + 10, 173, 3, 0);
                                            }
                                        } else {
                                            renderer.queueSprite(obj[2] + obj[6] - 12 + shakeX, obj[3] + obj[7] + 10 + shakeY, 173, 3, 0);
                                        }
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            int dx = obj[2] - actor[0];
                                            int dy = obj[3] - actor[1];
                                            int allowed = 1;
                                            // In mode 2, the type 25 object at x 1720 ignores
                                            // actors to its left unless they are more than 60
                                            // pixels above.
                                            if (bonusMode == 2 && obj[2] == 1720 && dx > 0 && dy > -60) {
                                                allowed = 0;
                                            }
                                            if (actor[4] > 0 && dx > -90 && dx < 90 && !this.inputLocked && allowed != 0) {
                                                facing = (byte) obj[4];
                                                if (obj[6] < 5) {
                                                    if (obj[6] == 4) {
                                                        pendingAction = 0;
                                                    }
                                                    frozen = 1;
                                                    obj[6]++;
                                                    obj[7]++;
                                                } else if (obj[11] <= 30) {
                                                    if (obj[11] == 19) {
                                                        frozen = 0;
                                                    }
                                                    obj[11]++;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                case 26:
                                    {
                                        if (obj[11] == 0) {
                                            if (obj[10] == 0) {
                                                if (obj[6] > obj[2]) {
                                                    obj[6]--;
                                                    obj[7]++;
                                                } else if (obj[6] == obj[2]) {
                                                    obj[4]++;
                                                    if (obj[4] == 10) {
                                                        obj[4] = 0;
                                                        obj[10] = 1;
                                                    }
                                                }
                                            } else if (obj[6] < obj[2] + 50) {
                                                obj[6]++;
                                                obj[7]--;
                                            } else {
                                                obj[10] = 0;
                                            }
                                        }
                                        int spare = 0;
                                        renderer.queueSprite(obj[6], obj[7], 163, 3, 4);
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            int dx = obj[6] - actor[0];
                                            int dy = obj[7] - actor[1];
                                            // This is the mirror of type 19: it moves left toward
                                            // obj[2], backs off 50 pixels to the right, and grabs
                                            // only actors to its left.
                                            if (obj[6] >= actor[0] || obj[11] != 0) {
                                                if (dx > -40 && dx < 40 && dy > -60 && dy < -30) {
                                                    obj[11]++;
                                                    int grabX1 = 16;
                                                    int grabY1 = 32;
                                                    int grabX2 = 40;
                                                    int grabY2 = 46;
                                                    int flip = 4;
                                                    if (flip == 4) {
                                                        grabX1 = -grabX1;
                                                        grabX2 = -grabX2;
                                                    }
                                                    actor[4] = 0;
                                                    switch (obj[11]) {
                                                        case 1:
                                                        case 2:
                                                        case 3:
                                                        case 4:
                                                        case 5:
                                                        case 6:
                                                            debugSkip = 0;
                                                            renderer.queueSprite(obj[6] + grabX1 - 11, grabY1 + obj[7], 165, 3, flip);
                                                            renderer.queueSprite(obj[6] + grabX2 - 11, grabY2 + obj[7], 166, 3, flip);
                                                            break;
                                                        case 7:
                                                        case 8:
                                                        case 9:
                                                        case 10:
                                                        case 11:
                                                        case 12:
                                                            debugSkip = 0;
                                                            renderer.queueSprite(obj[6] + grabX1 - 5, Math.abs(grabX1) + obj[7] + 7, 166, 3,
                                                                    flip);
                                                            break;
                                                        case 13:
                                                        case 14:
                                                        case 15:
                                                        case 16:
                                                        case 17:
                                                            debugSkip = 0;
                                                            break;
                                                        default:
                                                            debugSkip = 1;
                                                            // This matches type 19: after 17 frames the actor
                                                            // goes below the bottom row.
                                                            actor[1] = levelHeight * 8 - 8 + 1;
                                                            break;
                                                    }
                                                } else {
                                                    obj[11] = 0;
                                                }
                                            }
                                        }
                                        break;
                                    }
                                case 27:
                                    // In mode 2 the object at x 1216 stays hidden until
                                    // objectStates[56] has counted to 20.
                                    if (bonusMode == 2 && objectStates[56][11] < 20 && obj[2] == 1216) {
                                        break;
                                    }
                                    switch (obj[9]) {
                                        case 0:
                                            renderer.queueSprite(obj[2] + obj[6], obj[3], 189, 3, 0);
                                            if (++obj[4] >= 12) {
                                                obj[4] = 0;
                                            }
                                            if (obj[8] == 0) {
                                                if (obj[6] < 0) {
                                                    obj[8] = 1;
                                                }
                                            } else if (obj[6] > obj[5]) {
                                                obj[8] = 0;
                                            }
                                            // The slide state is zeroed every frame, so this
                                            // object stays put.
                                            obj[7] = 0;
                                            obj[6] = 0;
                                            for (int n = 0; n < actors.length; n++) {
                                                int[] actor = actors[n];
                                                int dx = obj[2] + obj[6] - actor[0];
                                                int dy = obj[3] + 0 - actor[1];
                                                if (actor[4] > 0 && dx > -16 && dx < 16 && dy >= -16 && dy <= 16
                                                        && dy >= -16 && actor[3] > 0) {
                                                    hit = 1;
                                                    actor[11] |= 0x40;
                                                }
                                            }
                                            if (hit != 0) {
                                                obj[4] = 0;
                                                obj[9] = 1;
                                            }
                                            // State 0 leaves dispatch and skips the stunned tail
                                            // below.
                                            break dispatch;
                                        case 1:
                                            if (hit != 0) {
                                                obj[4] = 0;
                                            }
                                            if (obj[4] < 75) {
                                                renderer.queueSprite(obj[2] + obj[6], obj[3] + 4, 84 + (frame >> 1 & 3), 2, 0);
                                            }
                                            break;
                                        case 2:
                                            break;
                                        default:
                                            break dispatch;
                                    }
                                    renderer.queueSprite(obj[2] + obj[6], obj[3], 190, 3, 0);
                                    obj[4]++;
                                    // The stun lasts 10 ticks in state 1 and 8 ticks in state 2
                                    // before stepping down.
                                    if (obj[9] == 1 && obj[4] == 10 || obj[9] == 2 && obj[4] == 8) {
                                        obj[4] = 0;
                                        obj[9]--;
                                    }
                                    obj[7] = obj[7] * 15 >> 4;
                                    obj[6] += obj[7] + 128 >> 8;
                                    for (int n = 0; n < actors.length; n++) {
                                        int[] actor = actors[n];
                                        int dx = obj[2] + obj[6] - actor[0];
                                        int dy = obj[3] + 5 - actor[1];
                                        if (actor[4] > 0 && dx > -16 && dx < 16 && dy > 4 && dy < 16 && actor[3] > 0) {
                                            obj[4] = 0;
                                            obj[9] = 2;
                                            actor[11] |= 0x40;
                                        }
                                    }
                                    break;
                                case 28:
                                    {
                                        // A used checkpoint that no one is touching shows the idle
                                        // flag.
                                        if (obj[5] == 1 && obj[4] == 0) {
                                            renderer.queueSprite(obj[2], obj[3] - 5, 192, 3, 0);
                                            renderer.queueSprite(obj[2], obj[3], 191, 3, 0);
                                            break;
                                        }
                                        if (obj[4] != 0) {
                                            if (obj[4] == 0) {
                                                obj[11]++;
                                            } else {
                                                obj[11] += 2;
                                            }
                                        }
                                        // bob is a triangle wave over 20 ticks in -10..0, lowered
                                        // by 15 while active.
                                        int bob = obj[11] % 20;
                                        if (bob > 10) {
                                            bob = 20 - bob;
                                        }
                                        bob -= 10;
                                        int idleFrame = 162;
                                        int bodyFrame;
                                        if (obj[11] < 10 && obj[4] != 0) {
                                            bodyFrame = 178;
                                        } else {
                                            bodyFrame = 191;
                                        }
                                        int flip = 0;
                                        if (obj[4] != 0) {
                                            bob -= 15;
                                            for (int k = 0; k < 3; k++) {
                                                int jitterX = random.nextInt() % 20 - 2;
                                                int jitterY = random.nextInt() % 20 + 8;
                                                if (obj[11] % 2 == 0) {
                                                    renderer.queueSprite(obj[2] + jitterX, obj[3] - 10 + jitterY, 204 + obj[11] % 3, 7, 0);
                                                }
                                            }
                                            renderer.queueSprite(obj[2], obj[3] + bob + 16, 192, 3, 0);
                                            renderer.queueSprite(obj[2], obj[3], bodyFrame, 3, flip);
                                        } else {
                                            renderer.queueSprite(obj[2], obj[3], 162, 3, 0);
                                        }
                                        for (int n = 0; n < actors.length; n++) {
                                            int[] actor = actors[n];
                                            int dx = obj[2] - actor[0];
                                            int dy = obj[3] - actor[1];
                                            if (actor[4] > 0 && dx > -20 && dx < 20 && dy >= -26 && dy <= 6) {
                                                if (bonusMode == 0 && actors[0][0] < 700) {
                                                    GameCanvas.flashIndex = 5;
                                                    GameCanvas.flashState = 1;
                                                }
                                                // The first touch snapshots the position, saves, and
                                                // marks the checkpoint used. Staying on it refills
                                                // health to at least 100 each frame.
                                                if (obj[4] == 0) {
                                                    snapshotState(obj[2], obj[3]);
                                                    saveGame();
                                                    obj[4] = 1;
                                                    obj[5] = 1;
                                                }
                                                if (health < 100) {
                                                    health = 100;
                                                }
                                            } else {
                                                // Any actor outside the box clears obj[4]. With more
                                                // than one actor, this undoes the touch state of an
                                                // earlier actor.
                                                if (bonusMode == 0) {
                                                    GameCanvas.flashFlags[5] = 1;
                                                }
                                                obj[4] = 0;
                                            }
                                        }
                                        break;
                                    }
                                default:
                                    break;
                            }
                            break;
                        }
                    }
                }
                col++;
                cell++;
            }
            row++;
            // After the inner loop, cell points one past endCol. This skips to startCol on the
            // next row. For example, with width 40 and columns 3..6, it moves ahead 40 - 4 = 36.
            cell += mapWidth2 - (endCol - startCol + 1);
        }
        return new Object() {
            public int frameNumber = frame;
            public int contextValue = context;
        };
    }
}
