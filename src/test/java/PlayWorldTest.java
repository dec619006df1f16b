/*
 * Plays one game session through world 0 by pressing and holding keys, then checks the game's
 * static fields, the hero array and object rows. Tests run in name order, and each starts where
 * the previous one left the hero; place and put move the hero directly between jobs. Every wait
 * polls its condition for up to 30 s and reports the hero state if it times out. Of the hero
 * array, field 0 is x, 1 is y, 3 is the vertical speed (negative upward), and HP, CANDY and GUM
 * index the counters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * START with no saved game, then play world 0 by its keys. The objects
 * are those of the map /0: candy, balloon head, gum pack, walker, checkpoint, collapsing step,
 * platform and Mask ahead of the spawn; health pack, trampoline, lift and platform behind it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayWorldTest {

    /**
     * Indexes into the hero array for the health, candy and gum-ball counts.
     */
    private static final int HP = 4, CANDY = 6, GUM = 7;

    private static short tile(int tx, int ty) throws Exception {
        // The map is stored row by row, so tile (tx, ty) sits at tx + ty * mapWidth.
        return SOTMApp.renderer.tileMap[tx + ty * MidletRun.getInt("mapWidth")];
    }

    private static void waitFor(String what, MidletRun.Condition c) throws Exception {
        try {
            MidletRun.waitFor(what, 30000, c);
        } catch (AssertionError e) {
            // Adds the hero array and two flags to the timeout message, so a failed wait shows
            // where the hero was.
            throw new AssertionError(e.getMessage() + " hero " + java.util.Arrays.toString(MidletRun.hero())
                    + " balloonHead " + SOTMApp.balloonHead + " refilling " + SOTMApp.refilling);
        }
    }

    /** Holds a direction until the hero's x passes the given one. */
    private static void walkTo(final int x) throws Exception {
        // The direction is chosen once from the start x. The wait then ends as soon as x reaches
        // or passes the target.
        final int key = MidletRun.hero()[0] < x ? MidletRun.RIGHT : MidletRun.LEFT;
        MidletRun.down(key);
        try {
            waitFor("x " + x, new MidletRun.Condition() {
                public boolean holds() {
                    return key == MidletRun.RIGHT ? MidletRun.hero()[0] >= x : MidletRun.hero()[0] <= x;
                }
            });
        } finally {
            // Releasing the key in finally keeps it from staying held into the next test when the
            // wait times out.
            MidletRun.up(key);
        }
        landed();
    }

    /** Waits until the hero stands still on something. */
    private static void landed() throws Exception {
        waitFor("the hero to stand", new MidletRun.Condition() {
            // still and lastY are fields of the anonymous class, so they carry over from one poll
            // to the next.
            int still;
            int lastY = -1;

            public boolean holds() throws Exception {
                int[] h = MidletRun.hero();
                // A poll counts as still only with zero vertical speed, an unchanged y and field 2
                // under 64 either way. Any other poll resets the count to 0.
                still = h[3] == 0 && h[1] == lastY && Math.abs(h[2]) < 64 ? still + 1 : 0;
                lastY = h[1];
                Thread.sleep(30);
                // Five still polls in a row, about 30 ms apart, are needed, so a jump's peak,
                // where the vertical speed passes zero for one frame, does not count as standing.
                return still > 4;
            }
        });
    }

    /** Puts the hero at a spot between two jobs (the route there is not the job under test). */
    private static void place(int x, int y) throws Exception {
        put(x, y);
        landed();
    }

    private static void put(int x, int y) throws Exception {
        // The position and zero speeds are written three times, 40 ms apart, so the frames that
        // run in between start from the new spot.
        for (int i = 0; i < 3; i++) {
            MidletRun.hero()[0] = x;
            MidletRun.hero()[1] = y;
            MidletRun.hero()[2] = 0;
            MidletRun.hero()[3] = 0;
            Thread.sleep(40);
        }
    }

    @Test
    public void a_startWithoutSaveShowsSceneStoryLoadingThenWorld0() throws Exception {
        MidletRun.startToMenu(MidletRun.RSK);
        MidletRun.press(MidletRun.FIRE);
        waitFor("the world-0 scene", new MidletRun.Condition() {
            public boolean holds() {
                return SOTMApp.screenState == 22;
            }
        });
        assertEquals("the menu faded out", 8, TileMapRenderer.canvas.fadeFrames);
        MidletRun.press(MidletRun.FIRE);
        waitFor("the story page", new MidletRun.Condition() {
            public boolean holds() {
                return SOTMApp.screenState == 55;
            }
        });
        // With no key pressed, the story page must still be showing after 300 ms.
        MidletRun.pause(300);
        assertEquals(55, SOTMApp.screenState);
        // FIRE is held, not pressed, and released only once world 0 is playing.
        MidletRun.down(MidletRun.FIRE);
        final boolean[] loading = new boolean[1];
        waitFor("world 0", new MidletRun.Condition() {
            public boolean holds() {
                // The loading screen (13) may last only a poll or two, so it is latched with |=
                // rather than waited for.
                loading[0] |= SOTMApp.screenState == 13;
                // 56 is the playing state, and x 32 is the spawn, at y 224 as checked below.
                return SOTMApp.screenState == 56 && MidletRun.hero()[0] == 32;
            }
        });
        MidletRun.up(MidletRun.FIRE);
        assertTrue("Loading.. shown", loading[0]);
        assertEquals(0, SOTMApp.bonusMode);
        assertEquals(224, MidletRun.hero()[1]);
        waitFor("hint 0", new MidletRun.Condition() {
            public boolean holds() {
                return GameCanvas.tutorialShown[0] == 1 && GameCanvas.flashIndex == 0;
            }
        });
    }

    @Test
    public void b_hudShowsTheThreeCounters() throws Exception {
        // canvasHeight - 22 + 11 is the middle row of the 22-px strip.
        int y = GameCanvas.canvasHeight - 22 + 11;   // the 22-px strip at the bottom
        Image shot = Image.createImage(GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        Graphics g = shot.getGraphics();
        TileMapRenderer.canvas.paint(g);
        int[] px = new int[1];
        // getRGB reads one pixel, and the mask drops alpha so only the colour is compared.
        shot.getRGB(px, 0, 1, 27, y, 1, 1);      // HP digits at x 23-38 of the 22-px strip
        assertEquals(0xFFFF00, px[0] & 0xFFFFFF);
        shot.getRGB(px, 0, 1, 99, y, 1, 1);      // candy digits at x 95-110
        assertEquals(0xFFFF00, px[0] & 0xFFFFFF);
        shot.getRGB(px, 0, 1, 170, y, 1, 1);     // gum-ball digits at x 158-173
        assertEquals(0xFFFF00, px[0] & 0xFFFFFF);
        shot.getRGB(px, 0, 1, 60, y, 1, 1);      // strip between the counters: bar.png
        assertEquals(0x404040, px[0] & 0xFFFFFF);
    }

    @Test
    public void c_trampolineBoostsOntoTheLift() throws Exception {
        walkTo(10);
        MidletRun.press(MidletRun.UP);
        waitFor("the trampoline boost", new MidletRun.Condition() {
            public boolean holds() {
                return MidletRun.hero()[3] < -1700;
            }
        });
        waitFor("the ride on the lift", new MidletRun.Condition() {
            public boolean holds() throws Exception {
                // Bit 1 of field 7 on object row 10, the lift, shows it is carrying the hero.
                return (MidletRun.obj(10)[7] & 1) != 0;
            }
        });
        final int y0 = MidletRun.hero()[1];
        assertTrue(y0 >= 152 && y0 <= 176);
        waitFor("the lift to move the hero", new MidletRun.Condition() {
            public boolean holds() {
                // A changed y with zero vertical speed means the lift moved the hero, not a fall.
                return MidletRun.hero()[1] != y0 && MidletRun.hero()[3] == 0;
            }
        });
    }

    @Test
    public void d_jumpOffTheLiftOntoTheHorizontalPlatform() throws Exception {
        waitFor("the lift near its top", new MidletRun.Condition() {
            public boolean holds() {
                // The jump starts only once the hero rests at y 155 or higher on the lift.
                return MidletRun.hero()[1] <= 155 && MidletRun.hero()[3] == 0;
            }
        });
        MidletRun.down(MidletRun.RIGHT);
        MidletRun.press(MidletRun.UP);
        waitFor("over the platform", new MidletRun.Condition() {
            public boolean holds() {
                return MidletRun.hero()[0] >= 44;
            }
        });
        MidletRun.up(MidletRun.RIGHT);
        waitFor("the ride on the platform", new MidletRun.Condition() {
            public boolean holds() throws Exception {
                // Standing at y 128 with bit 1 set on object row 11 shows the hero landed on the
                // platform.
                return MidletRun.hero()[1] == 128 && (MidletRun.obj(11)[7] & 1) != 0;
            }
        });
        final int x0 = MidletRun.hero()[0];
        waitFor("the platform to carry the hero", new MidletRun.Condition() {
            public boolean holds() {
                return MidletRun.hero()[0] != x0 && MidletRun.hero()[1] == 128;
            }
        });
    }

    @Test
    public void e_walkCollectsCandyThenRuns() throws Exception {
        place(32, 224);
        MidletRun.down(MidletRun.RIGHT);
        waitFor("the run", new MidletRun.Condition() {
            public boolean holds() throws Exception {
                // attackState 1 is the run. The hero must stop at x 75 to 79, short of tile 10,
                // which starts at 10 * 8 = 80.
                return SOTMApp.attackState == 1;
            }
        });
        MidletRun.up(MidletRun.RIGHT);
        assertEquals(1, MidletRun.hero()[CANDY]);
        assertTrue(MidletRun.hero()[0] >= 75 && MidletRun.hero()[0] <= 79);  // up to the step at tile 10
        waitFor("the run to end", new MidletRun.Condition() {
            public boolean holds() throws Exception {
                return SOTMApp.attackState == 0;
            }
        });
    }

    @Test
    public void f_jumpOverTheStep() throws Exception {
        // RIGHT stays held through the jump, and y below 190 confirms the hero is in the air.
        MidletRun.down(MidletRun.RIGHT);
        MidletRun.press(MidletRun.UP);
        waitFor("the jump", new MidletRun.Condition() {
            public boolean holds() {
                return MidletRun.hero()[1] < 190;
            }
        });
        waitFor("past the step", new MidletRun.Condition() {
            public boolean holds() {
                return MidletRun.hero()[0] > 92;
            }
        });
        MidletRun.up(MidletRun.RIGHT);
        landed();
    }

    @Test
    public void g_balloonHeadFliesAndDownEndsIt() throws Exception {
        walkTo(98);
        waitFor("the balloon head and hint 3", new MidletRun.Condition() {
            public boolean holds() throws Exception {
                return SOTMApp.balloonHead == 1 && GameCanvas.flashIndex == 3;
            }
        });
        int y0 = MidletRun.hero()[1];
        // Holding UP for 300 ms must raise the hero more than 10 px. With no key, y must then stay
        // the same for 300 ms.
        MidletRun.hold(MidletRun.UP, 300);
        assertTrue("floats up", MidletRun.hero()[1] < y0 - 10);
        final int y1 = MidletRun.hero()[1];
        MidletRun.pause(300);
        assertEquals("hovers", y1, MidletRun.hero()[1]);
        MidletRun.press(MidletRun.DOWN);
        assertEquals(0, SOTMApp.balloonHead);
        landed();
    }

    @Test
    public void h_gumPackAddsThreeAndShowsHint4() throws Exception {
        walkTo(126);                                 // past the balloon's reach
        waitFor("the gum-ball pack", new MidletRun.Condition() {
            public boolean holds() {
                return MidletRun.hero()[GUM] == 3;
            }
        });
        assertEquals(4, GameCanvas.flashIndex);
        // DOWN ends a returned balloon head, so the next test starts on foot.
        if (SOTMApp.balloonHead == 1) {    // the balloon came back on the way
            MidletRun.press(MidletRun.DOWN);
            landed();
        }
    }

    @Test
    public void i_fireShootsAGumBall() throws Exception {
        MidletRun.press(MidletRun.FIRE);
        waitFor("a shot", new MidletRun.Condition() {
            public boolean holds() {
                return MidletRun.hero()[GUM] == 2;
            }
        });
        int[][] shots = (int[][]) MidletRun.get("shots");
        boolean found = false;
        for (int i = 0; i < shots.length; i++) {
            // A gum-ball is a slot with kind 1 and field 6 at zero.
            found |= shots[i][0] == 1 && shots[i][6] == 0;
        }
        assertTrue("gum-ball in the shot queue", found);
    }

    @Test
    public void j_stompStunsTheWalkerThenBoosts() throws Exception {
        // obj(3) is the walker. Its row is read again on each pass, so changes show up in
        // walker[9].
        final int[] walker = MidletRun.obj(3);
        for (int i = 0; i < 5 && walker[9] == 0; i++) {
            // Drops the hero from y 180, 12 px from the walker's x (field 2 plus field 6): +12
            // when field 8 is 1, otherwise -12. It tries up to five times, 700 ms apart, until
            // field 9 turns nonzero.
            put(walker[2] + walker[6] + (walker[8] == 1 ? 12 : -12), 180);   // drop onto it
            MidletRun.pause(700);
        }
        assertTrue("stunned", walker[9] != 0);
        waitFor("the boost off the stunned walker", new MidletRun.Condition() {
            public boolean holds() {
                // Field 9 at 2 together with a vertical speed below -1500 marks the boost off the
                // stunned walker.
                return walker[9] == 2 && MidletRun.hero()[3] < -1500;
            }
        });
    }

    @Test
    public void k_downBreaksTheGround() throws Exception {
        // x 156 lies in tile 19, since 156 / 8 = 19, which is breakable tile 485 in floor row 28.
        place(156, 224);
        assertEquals(485, tile(19, 28));
        waitFor("hint 2", new MidletRun.Condition() {
            public boolean holds() {
                return GameCanvas.flashIndex == 2;
            }
        });
        MidletRun.press(MidletRun.DOWN);
        waitFor("the broken ground", new MidletRun.Condition() {
            public boolean holds() throws Exception {
                return tile(19, 28) == 20;
            }
        });
        // DOWN turns tiles 19 to 22 into 20 while 18 and 23 stay 400, so the break spans exactly
        // four tiles.
        for (int tx = 19; tx <= 22; tx++) {
            assertEquals(20, tile(tx, 28));
        }
        assertEquals(400, tile(18, 28));
        assertEquals(400, tile(23, 28));
        landed();
        // The hero lands one tile lower: 224 + 8 = 232.
        assertEquals(232, MidletRun.hero()[1]);
    }

    @Test
    public void l_collapsingStepDropsTheHero() throws Exception {
        put(280, 196);
        waitFor("the hero on the step", new MidletRun.Condition() {
            public boolean holds() {
                return MidletRun.hero()[1] == 208 && MidletRun.hero()[3] == 0;
            }
        });
        waitFor("the fall through the step", new MidletRun.Condition() {
            public boolean holds() throws Exception {
                // The hero reaches the floor at 224 once field 4 of the step's row turns positive.
                return MidletRun.hero()[1] == 224 && MidletRun.obj(5)[4] > 0;
            }
        });
    }

    @Test
    public void n_healthPackRefillsToFive() throws Exception {
        place(40, 224);
        // HP is set to 2 directly, so the refill to 5 can be seen.
        MidletRun.hero()[HP] = 2;                              // as after two hits
        walkTo(16);
        waitFor("the health pack", new MidletRun.Condition() {
            public boolean holds() {
                return MidletRun.hero()[HP] == 5;
            }
        });
        // Field 5 of the health pack's row at 1 shows it was used.
        assertEquals(1, MidletRun.obj(8)[5]);
        assertTrue("eat pose", SOTMApp.refilling);
    }
}
