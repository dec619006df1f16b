import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class SOTMApp extends MIDlet implements Runnable {

    /** Set when a saved game is being continued. */
    public static boolean paused = false;

    /** Whether the reset-scores question is shown on the scores screen. */
    public static boolean confirmReset = false;

    /** Option picked on the sound settings screen (0 or 1). */
    public static int loopMode = 0;

    public static boolean attacking;

    public static byte facing = 0;

    public static int blinkTimer = 0;                  // Blink timer of the sound settings menu

    public static byte currentRoom = -1;               // High score row being edited, -1 when none

    public static int centerX;                  // Screen centre, in 4-pixel units

    public static int centerY;                  // Screen centre, in 4-pixel units

    public static int cursorBlink;              // Blink counter of the name cursor

    public static int confirmChoice = 0;          // 0 = Yes / 1 = No

    public byte animFrame = 0;

    public byte climbState = 0;

    public static int characterId;

    public static Player[] sounds = new Player[16]; // Sound player handles

    private static byte[] cachedBytes;

    public static byte dirX = 0;

    public static byte dirY = 0;

    public static int lastSelection = 0;

    public static byte difficulty = 0;

    public static long startTime = 0L;

    public String[] highScoreNames;

    public long[] timestamps;

    public int menuIndex = 0;                  // Cursor position in the name being edited

    private static int cameraY;

    private static int shootCooldown;

    private static int savedLevel = 0;             // Level to resume from

    private static byte debugSkip;

    public static TileMapRenderer renderer;

    private static GameCanvas canvas;

    public static String[][] levelData2;         // Menu screens

    public static int muted;                      // 1 when sound is switched off

    private static int rngSeedA;

    private static int headMoveCooldown;

    /** Items of the menu on screen. */
    public static String[] currentMenu;

    private static int itemCount;               // Number of items in current menu

    public static int bonusMode;

    private static int selectPhase;

    /** Runs the menu screens until a game is started or the app exits. */
    private void gameLoop() {

        int frameIdx = 0;              // Animation frame cycle counter
        int endOfShift = 0;            // Selected menu row
        int restartWorld = 0;          // Set once a game is to start

        boolean r1Toggle = false;      // Previous UpHeld state
        boolean r2Toggle = false;      // Previous DownHeld state
        boolean prevFireDir = false;   // Previous LeftHeld state
        boolean wasFireHeld = false;   // Previous RightHeld state
        boolean wasPaused = false;     // Previous PausedHeld2 state

        renderer.setScroll(0, 0);

        // The loop keeps running after a game is chosen until the fade reaches 8 frames, so the
        // screen fades out before the method returns; bonusMode 100 is set just before
        // notifyDestroyed.
        while (restartWorld == 0 || canvas.fadeFrames < 8 && bonusMode != 100 && restartWorld == 0) {
            long frameStartTime = System.currentTimeMillis();
            System.currentTimeMillis();
            frameIdx++;
            renderer.clearQueue();
            // Handle input until a game is starting
            if (restartWorld == 0) {
                Object shoot1 = null;

                boolean UpHeld = hasFirstUnlock();
                boolean DownHeld = hasThirdUnlock();
                boolean LeftHeld = canvas.keyStates[8];
                boolean RightHeld = isPanelVisible();
                boolean PausedHeld2 = hasSecondUnlock();

                if (confirmReset && currentMenu == levelData2[5]) {

                    if (UpHeld && !r1Toggle) confirmChoice = 1 - confirmChoice;
                    if (DownHeld && !r2Toggle) confirmChoice = 1 - confirmChoice;

                    if (LeftHeld && !prevFireDir) {

                        if (confirmChoice == 0) {
                            // YES clicked
                            try {
                                initHighScores();
                                RecordStore.deleteRecordStore("scores");
                            } catch (Exception e) {}
                            confirmReset = false;
                        } else {
                            currentMenu = levelData2[6];
                            itemCount = currentMenu.length;
                            confirmReset = false;
                        }

                        LeftHeld = false;
                        canvas.keyStates[8] = LeftHeld;   // FIRE only once
                    }
                } else if (currentRoom != -1 && currentMenu == levelData2[5]) {

                    if (UpHeld && !r1Toggle) {
                        // Score rows start at menu row 3, so currentRoom - 3 is the index into
                        // highScoreNames; currentRoom must be in 3..7 while a name is edited.
                        StringBuffer edited = new StringBuffer(highScoreNames[currentRoom - 3]);

                        // Up steps the letter back and wraps A to Z; the code assumes names hold
                        // only capital letters, since any other character is just shifted by one.
                        if (edited.charAt(menuIndex) != 'A') {
                            edited.setCharAt(menuIndex, (char) (edited.charAt(menuIndex) - 1));
                        } else {
                            edited.setCharAt(menuIndex, 'Z');
                        }

                        highScoreNames[currentRoom - 3] = new String(edited);
                    }

                    if (DownHeld && !r2Toggle) {
                        StringBuffer edited = new StringBuffer(highScoreNames[currentRoom - 3]);

                        // Down steps the letter forward and wraps Z to A, the mirror of the Up
                        // case.
                        if (edited.charAt(menuIndex) != 'Z') {
                            edited.setCharAt(menuIndex, (char) (edited.charAt(menuIndex) + 1));
                        } else {
                            edited.setCharAt(menuIndex, 'A');
                        }

                        highScoreNames[currentRoom - 3] = new String(edited);
                    }

                    if (PausedHeld2 && !wasPaused) {
                        // The cursor wraps from the last character to the first; with a
                        // five-letter name it runs 0..4 and then back to 0.
                        if (menuIndex < highScoreNames[currentRoom - 3].length() - 1) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                    }

                    if (RightHeld && !wasFireHeld) {
                        // The opposite key moves the cursor left, wrapping from 0 to the last
                        // character.
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = highScoreNames[currentRoom - 3].length() - 1;
                        }
                    }
                } else if (UpHeld && !r1Toggle && endOfShift > 0) {
                    // Credit pages and the scores screen have no selectable rows, so the selection
                    // is left at 0 on them.
                    if (currentMenu != levelData2[7] && currentMenu != levelData2[8] && currentMenu != levelData2[9] && currentMenu != levelData2[5]) endOfShift--;
                } else if (UpHeld && !r1Toggle && currentMenu != levelData2[7] && currentMenu != levelData2[8] && currentMenu != levelData2[9] && currentMenu != levelData2[5]) {
                    if (currentMenu == levelData2[4]) {
                        // On the level picker only itemCount rows are live (rngSeedA + 1), not the
                        // whole array, so wrapping up lands on the last unlocked level.
                        endOfShift = itemCount - 1;
                    } else {
                        endOfShift = currentMenu.length - 1;
                    }
                }

                // Down wraps from the last row to row 0; the bound is itemCount, so on the level
                // picker locked levels past rngSeedA are never reached.
                if (DownHeld && !r2Toggle && endOfShift < itemCount - 1) {
                    if (currentMenu != levelData2[7] && currentMenu != levelData2[8] && currentMenu != levelData2[9] && currentMenu != levelData2[5]) {
                        endOfShift++;
                    }
                } else if (DownHeld && !r2Toggle && endOfShift == itemCount - 1 && currentMenu != levelData2[7] && currentMenu != levelData2[8] && currentMenu != levelData2[9] && currentMenu != levelData2[5]) {
                    endOfShift = 0;
                }

                // Fire pressed: act on the selected item
                if (LeftHeld && !prevFireDir) {

                    if (currentMenu == levelData2[11]) {
                        switch (endOfShift) {
                            // continue skips the edge-state update at the end of this block, so
                            // Fire still reads as held next frame and the same row is not acted on
                            // again until the key is released.
                            case 0: saveScore("zz", loopMode); loopMode = 0; muted = 0; continue;
                            case 1: loopMode = 1; saveScore("zz", loopMode); muted = 0; continue;
                            case 2: // mute
                                    try {
                                        // Each player is stopped in turn; one failing stop (such
                                        // as an empty slot) ends the loop through the catch, so
                                        // later sounds may keep playing.
                                        for (int i = 0; i < sounds.length; i++) {
                                            sounds[i].stop();
                                        }
                                    } catch (Exception e) {}
                                    muted = 1; continue;
                            case 3: currentMenu = levelData2[6]; itemCount = currentMenu.length; break;
                        }

                    } else if (currentMenu == levelData2[0]) {
                        switch (endOfShift) {
                            case 0:
                                paused = false;
                                initObjects();
                                // A saved game routes to the continue question; with none saved,
                                // the level picker appears only if any level past the first is
                                // unlocked, otherwise play starts at level 0 at once.
                                if (loadGame()) {
                                    // Save exists – go to confirm screen
                                    currentMenu = levelData2[1];
                                    itemCount = currentMenu.length;
                                    break;
                                }
                                if (rngSeedA > 0) {
                                    currentMenu = levelData2[4];
                                    itemCount = rngSeedA + 1;
                                    break;
                                }
                                bonusMode = 0;
                                currentMenu = levelData2[4];
                                itemCount = rngSeedA + 1;
                                // continue skips the reset of the selection below and the
                                // edge-state update, so the loop moves straight on to the
                                // fade-out.
                                restartWorld = 1;
                                continue;
                            case 1: currentMenu = levelData2[7]; itemCount = currentMenu.length; break;
                            case 2: currentMenu = levelData2[6]; itemCount = currentMenu.length;
                                break;
                            case 3: currentMenu = levelData2[5];
                                confirmReset = false;
                                itemCount = currentMenu.length;
                                break;
                            case 4: currentMenu = levelData2[10]; itemCount = currentMenu.length; break;
                            case 5:
                                try {
                                    for (int i = 0; i < sounds.length; i++) {
                                        sounds[i].stop();
                                    }
                                } catch (Exception e) { }
                                // The value 100 ends the loop condition even though no fade has
                                // run.
                                bonusMode = 100;
                                notifyDestroyed();
                                // Returning here skips the rest of the frame, including the
                                // repaint.
                                return;
                        }
                    } else if (currentMenu == levelData2[1]) {
                        if (endOfShift == 0) {
                            bonusMode = savedLevel;
                            // Saved levels above 3 also set climbState to the level minus 4 and
                            // animFrame to 1 before play resumes.
                            if (bonusMode > 3) {
                                climbState = (byte) (bonusMode - 4);
                                animFrame = 1;
                            }
                            restartWorld = 1;
                            paused = true;
                        } else if (endOfShift == 1) {
                            currentMenu = levelData2[12]; itemCount = currentMenu.length;
                        } else {
                            currentMenu = levelData2[0]; itemCount = currentMenu.length;
                        }
                    } else if (currentMenu == levelData2[12]) {
                        if (endOfShift == 0) {
                            if (rngSeedA > 0) {
                                currentMenu = levelData2[4];
                                itemCount = rngSeedA + 1;
                            } else {
                                restartWorld = 1;
                            }
                        } else {
                            currentMenu = levelData2[1]; itemCount = currentMenu.length;
                        }
                    } else if (currentMenu == levelData2[4]) {
                        dirX = 0;
                        // The selected row is the level number, because row 0 of the level list is
                        // the first level.
                        bonusMode = endOfShift;
                        restartWorld = 1;
                    } else if (currentMenu == levelData2[5]) {
                        // Fire on the scores screen stores the names and ends any edit.
                        saveScores();
                        currentRoom = -1;
                        currentMenu = levelData2[0];
                        itemCount = currentMenu.length;
                    } else if (currentMenu == levelData2[6]) {
                        if (endOfShift == 0) {
                            currentMenu = levelData2[11];
                            itemCount = currentMenu.length;
                        } else if (endOfShift == 1) {
                            confirmChoice = 0;
                            confirmReset = true;
                            currentMenu = levelData2[5];
                            itemCount = currentMenu.length;
                        } else {
                            currentMenu = levelData2[0];
                            itemCount = currentMenu.length;
                        }
                    } else if (currentMenu == levelData2[7]) {
                        currentMenu = levelData2[8];
                        itemCount = currentMenu.length;
                    } else if (currentMenu == levelData2[8]) {
                        currentMenu = levelData2[9];
                        itemCount = currentMenu.length;
                    } else {
                        currentMenu = levelData2[0];
                        itemCount = currentMenu.length;
                    }
                    // A new screen always opens with its first row selected, but the row is kept
                    // when a game is starting so the level chosen stays in lastSelection.
                    if (restartWorld == 0) endOfShift = 0;
                }

                // These previous states turn held keys into single presses: each action above
                // needs the key down now and up last frame.
                r1Toggle = UpHeld;
                r2Toggle = DownHeld;
                prevFireDir = LeftHeld;
                wasFireHeld = RightHeld;
                wasPaused = PausedHeld2;
            }

            // Draw menu screens
            renderer.scrollTo(0, 0);

            // Whether the menu needs vertical offset
            int hasOffset = (currentMenu == levelData2[0] || currentMenu == levelData2[1] || currentMenu == levelData2[2] || currentMenu == levelData2[4] || currentMenu == levelData2[11] || currentMenu == levelData2[6] || currentMenu == levelData2[7] || currentMenu == levelData2[8] || currentMenu == levelData2[9] || currentMenu == levelData2[5] || currentMenu == levelData2[12]) ? 1 : 0;

            int menuBaseY;
            if (hasOffset != 0) {
                // centerY is in 4-pixel units, so shifting left by 2 gives pixels; listed screens
                // start 50 pixels above the centre.
                menuBaseY = (centerY << 2) - 50;
            } else {
                // Other screens are centred by height: 12 pixels per row less the last 4-pixel
                // gap, for example 5 rows give 56 and start 28 pixels above centre.
                int visibleHeight = itemCount * 12 - 4;
                menuBaseY = (centerY << 2) - (visibleHeight >> 1);
            }

            dirY = 1;
            if (currentMenu == levelData2[7] || currentMenu == levelData2[8] || currentMenu == levelData2[9]) {
                menuBaseY = 0;
                if (characterId == 0) {
                    menuBaseY = 20;
                }
            }
            if (currentMenu == levelData2[5]) {

                menuBaseY = 0;
                if (characterId == 0) {
                    menuBaseY = 16;
                }
                cursorBlink++;
                // The counter runs 0..4, and the cursor letter is blanked for 2 frames of each 5.
                if (cursorBlink > 4) cursorBlink = 0;

                for (int i = 0; i < itemCount; i++) {
                    // Create a separate display string so don't touch the global data
                    StringBuffer displayStr = new StringBuffer(currentMenu[i]);

                    if (i == 0) {
                        if (currentRoom > -1) {
                            displayStr.append("Enter High Score");
                        } else {
                            displayStr.append("High Scores");
                        }
                    }

                    // Rows 3..7 show the five names with their scores, matching the currentRoom -
                    // 3 mapping used while editing.
                    if (i > 2 && i < 8) {
                        displayStr.append(highScoreNames[i - 3] + " " + timestamps[i - 3]);
                    }

                    if (i == 0) {
                        //Draw row
                        drawText(new String(displayStr), (currentMenu == levelData2[8] ? 1 : 1) * (centerX - displayStr.length() << 2), menuBaseY + i * 12 + (hasOffset != 0 ? 32 : 0) + (6 - currentMenu.length) * 4, hasOffset != 0 && !(i == endOfShift) ? 0 : 0, 32);
                    } else if (currentRoom == i) {
                        // Replacing the letter under the cursor with a space makes the edit
                        // position blink.
                        if (cursorBlink < 2) displayStr.setCharAt(menuIndex, ' ');
                        //Draw row
                        drawText(new String(displayStr), (currentMenu == levelData2[8] ? 1 : 1) * (centerX - 9 << 2), menuBaseY + i * 12 + (hasOffset != 0 ? 32 : 0) + (6 - currentMenu.length) * 4, hasOffset != 0 && !(i == endOfShift) ? 0 : 0, 32);
                    } else {
                        //Draw row
                        drawText(new String(displayStr), (currentMenu == levelData2[8] ? 1 : 1) * (centerX - 9 << 2), menuBaseY + i * 12 + (hasOffset != 0 ? 32 : 0) + (6 - currentMenu.length) * 4, hasOffset != 0 && !(i == endOfShift) ? 1 : 0, 32);
                    }
                }
            }
            if (currentMenu == levelData2[10]) {
                drawText("ABOUT", (centerX - 5) << 2, 10, 0, 32);
                menuBaseY = 50;
                if (characterId == 0) {
                    menuBaseY = 66;
                }
                for (int i = 0; i < itemCount; i++) {
                    drawText(currentMenu[i], (centerX - currentMenu[i].length()) << 2, menuBaseY + i * 12 + (hasOffset != 0 ? 32 : 0) + (6 - currentMenu.length) * 4, 1, 32);
                }
            }

            if (currentMenu == levelData2[12]) {
                drawText("Starting a new game", (centerX - 19) << 2, 10, 1, 32);
                drawText("will update the", (centerX - 15) << 2, 22, 1, 32);
                drawText("saved game!", (centerX - 11) << 2, 34, 1, 32);
                drawText("Continue ?", (centerX - 10) << 2, 46, 0, 32);
            }

            if (currentMenu == levelData2[6]) {
                drawText("SETTINGS", (centerX - 8) << 2, 32, 0, 32);

                for (int i = 0; i < itemCount; i++) {
                    String displayStr = currentMenu[i];

                    drawText(displayStr, (currentMenu == levelData2[8] ? 1 : 1) * (centerX - displayStr.length() << 2), menuBaseY + i * 12 + (hasOffset != 0 ? 32 : 0) + (6 - currentMenu.length) * 4, hasOffset != 0 && !(i == endOfShift) ? 1 : 0, 32);
                }
            }
            if (currentMenu == levelData2[11]) {
                blinkTimer++;

                if (blinkTimer > 100) {
                    blinkTimer = 0;
                }
                // Draw menu
                drawText("SOUND SETTINGS", (centerX - 14) << 2, 32, 0, 32);

                for (int i = 0; i < itemCount; i++) {
                    // Create a separate display string so don't touch the global data
                    String displayStr = currentMenu[i];
                    if (i == 0 && muted == 0 && loopMode == 0) {
                        // The chosen sound option alternates between bracketed and padded every 2
                        // frames; padding with spaces keeps the same length so the centred text
                        // does not shift.
                        if (((blinkTimer / 2) % 2) == 0) {
                            displayStr = "(" + displayStr + ")";
                        } else {
                            displayStr = " " + displayStr + " ";  // keeps spacing stable
                        }
                    }

                    if (i == 1 && muted == 0 && loopMode == 1) {
                        if (((blinkTimer / 2) % 2) == 0) {
                            displayStr = "(" + displayStr + ")";
                        } else {
                            displayStr = " " + displayStr + " ";  // keeps spacing stable
                        }
                    }
                    if (i == 2 && muted == 1) {
                        if (((blinkTimer / 2) % 2) == 0) {
                            displayStr = "(" + displayStr + ")";
                        } else {
                            displayStr = " " + displayStr + " ";
                        }
                    }
                    drawText(displayStr, (currentMenu == levelData2[8] ? 1 : 1) * (centerX - displayStr.length() << 2), menuBaseY + i * 12 + (hasOffset != 0 ? 32 : 0) + (6 - currentMenu.length) * 4, hasOffset != 0 && !(i == endOfShift) ? 1 : 0, 32);
                }
            }

            lastSelection = endOfShift;

            // Draw menus (skip special ones)
            if (currentMenu == levelData2[11] || currentMenu == levelData2[6] || currentMenu == levelData2[10] || currentMenu == levelData2[5]) {
                // Drawn above
            } else {
                // Text x is centreX minus the length, in 4-pixel units, which centres text of
                // 8-pixel characters; for example 5 letters start 20 pixels left of centre.
                for (int i = 0; i < itemCount; i++) {
                    drawText(currentMenu[i], (currentMenu == levelData2[8] ? 1 : 1) * (centerX - currentMenu[i].length() << 2), menuBaseY + i * 12 + (hasOffset != 0 ? 32 : 0) + (6 - currentMenu.length) * 4, hasOffset != 0 && !(i == endOfShift) ? 1 : 0, 32);
                }
            }
            if (currentMenu == levelData2[7] && currentMenu == levelData2[8] && currentMenu == levelData2[9]) {

            }

            if (currentMenu == levelData2[7] || currentMenu == levelData2[12] || currentMenu == levelData2[8] || currentMenu == levelData2[9] || currentMenu == levelData2[5] || currentMenu == levelData2[6] || currentMenu == levelData2[1] || currentMenu == levelData2[4] || currentMenu == levelData2[10] || currentMenu == levelData2[11]) {
                int textY = 190;
                // characterId 1 and 2 put the help line at 165; other values use 190.
                switch (characterId) {
                    case 1: {
                        textY = 165;
                        break;
                    }
                    case 2: {
                        textY = 165;
                        break;
                    }
                }
                String helpText = "d-pad";
                if (currentRoom > -1 && currentMenu == levelData2[5]) {
                    helpText = "SAVE";
                }
                // The help line is hidden while the reset question is shown, because the No option
                // is drawn on the same line.
                if (!(confirmReset && currentMenu == levelData2[5])) {
                    drawText(helpText, (currentMenu == levelData2[7] ? 1 : 1) * (centerX - helpText.length() << 2), textY, 0, 32);
                }
                if (confirmReset && currentMenu == levelData2[5]) {

                    String resetTitle = "Reset Scores?";
                    drawText(resetTitle, (currentMenu == levelData2[7] ? 1 : 1) * (centerX - resetTitle.length() << 2), textY - 24, 0, 32);

                    String optYes = "Yes";
                    drawText(optYes, (currentMenu == levelData2[7] ? 1 : 1) * (centerX - optYes.length() << 2), textY - 12, confirmChoice == 0 ? 0 : 1, 32);

                    String optNo = "No";
                    drawText(optNo, (currentMenu == levelData2[7] ? 1 : 1) * (centerX - optNo.length() << 2), textY, confirmChoice == 1 ? 0 : 1, 32);
                }
            }

            if (currentMenu == levelData2[0]) {
                // frameIdx is also raised at the top of the frame, so the title animation steps by
                // two per frame; the sequence walks to 100, idles to 300, poses to 500, then
                // restarts.
                if (++frameIdx < 100) {
                    int rawX;

                    // The x offset goes 0 to -24, -25 to -1, 0 to 24 and 25 down to 1, so the
                    // sprite walks left and back, then right and back.
                    if (frameIdx < 25) {
                        rawX = -frameIdx;
                    } else if (frameIdx < 50) {
                        rawX = frameIdx - 50;
                    } else if (frameIdx < 75) {
                        rawX = frameIdx - 50;
                    } else {
                        rawX = 100 - frameIdx;
                    }

                    int animRow = frameIdx / 4 % 4;
                    int renderFacing = 0;

                    // Frames 2 and 3 of the four-frame walk reuse frames 0 and 1, frame 2 flipped
                    // by facing value 4.
                    if (animRow == 2) {
                        animRow = 0;
                        renderFacing = 4;
                    }
                    if (animRow == 3) {
                        animRow = 1;
                        renderFacing = 0;
                    }

                    // Sprite rendering
                    renderer.queueSprite(
                        renderer.viewX + (centerX << 2) + rawX,
                        renderer.viewY + menuBaseY + 60 - 60,
                        14 + animRow,
                        2,
                        renderFacing
                    );
                } else if (frameIdx < 300) {
                    int animCycle = frameIdx / 2;
                    renderer.queueSprite(renderer.viewX + (centerX << 2), renderer.viewY + menuBaseY + 60 - 60, 11 + (animCycle / 4) % 3, 2, 0);
                } else if (frameIdx < 500) {
                    // The eight steps map to poses 0,1,0f,2,0,1,0f,2f, where f marks the flip
                    // value 4.
                    int pose = frameIdx / 2 / 4 % 8;
                    int poseFlip = 0;
                    if (pose == 2) {
                        pose = 0;
                        poseFlip = 4;
                    }
                    if (pose == 3) {
                        pose = 2;
                    }
                    if (pose == 4) {
                        pose = 0;
                    }
                    if (pose == 5) {
                        pose = 1;
                    }
                    if (pose == 6) {
                        pose = 0;
                        poseFlip = 4;
                    }
                    if (pose == 7) {
                        pose = 2;
                        poseFlip = 4;
                    }
                    renderer.queueSprite(renderer.viewX + (centerX << 2), renderer.viewY + menuBaseY + 60 - 60, 8 + pose, 2, poseFlip);
                } else {
                    frameIdx = 0;
                }
            }

            if (currentMenu[0].startsWith("YOU")) {
                renderer.queueSprite(
                    renderer.viewX + (centerX << 2),
                    renderer.viewY + menuBaseY + 60,
                    0,
                    2,
                    0
                );
            }

            // Handle fade on transition
            if (restartWorld != 0) {
                if (canvas.fadeFrames < 8) {
                    canvas.fadeFrames++;
                }
            } else if (canvas.fadeFrames > 0) {
                canvas.fadeFrames--;
            }

            // Render and display
            canvas.repaint();
            canvas.serviceRepaints();

            // Frame rate limiting
            long FRAME_TIME_MS = 35L;
            // Each frame lasts at least 35 milliseconds, about 28 frames a second; slower frames
            // are not made up.
            while (System.currentTimeMillis() - frameStartTime < FRAME_TIME_MS) {
                Thread.yield();
            }
        }
    }
}
