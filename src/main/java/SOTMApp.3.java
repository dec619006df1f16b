import java.io.DataInputStream;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class SOTMApp extends MIDlet implements Runnable {

    public static boolean active = false;
    public static int loopMode = 0;
    public static byte selection = -1;
    public static int simulatedLaunchY;
    public static int pendingRy;
    public byte state = 0;
    public static int shieldCount;
    public static Player[] nTiles = new Player[16];
    public static byte paused = 0;
    private static int counter;
    private static short[] mapData;
    private static int[][] objectData;
    public static TileMapRenderer renderer;
    private static GameCanvas canvas;
    public static int keyState;
    public static int currentRoom;

    // Ending cutscene: typed-out dialogue over the animated scene until done or skipped.
    private void playIntro() {
        canvas.visible = false;
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(getClass().getResourceAsStream("/8"));
            loadMap(dataInputStream);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        this.renderer.setTileGeometry(this.simulatedLaunchY, this.pendingRy, this.shieldCount);
        this.paused = (byte)22;
        int cx = 76;
        int cy = 128;
        int frameCount = 30;
        int n4 = this.shieldCount == 0 ? 16 : 32;
        this.renderer.setScroll(this.shieldCount == 0 ? 8 : 0, n4);
        if (this.keyState == 0 && this.loopMode == 0) {
            try {
                int n5 = 9;
                int n6 = 0;
                while (n6 < this.nTiles.length) {
                    this.nTiles[n6].stop();
                    ++n6;
                }
                this.nTiles[n5].setLoopCount(1);
                this.nTiles[n5].start();
            }
            catch (Exception exception) {
                System.out.println(new StringBuffer().append(" sound started error 7").append(exception).toString());
            }
        }
        Object o = null;
        int h = 410;
        int frameStart = 66;
        String[] p = {
            " ", "Loki! You", "have failed", "in your quest.", "But dad...",
            "You leave me", "with no choice.", "I must revoke", "your powers and",
            "banish you", "forever.", "Hey!!", "You're his father,",
            "and he's your son!", "There's nothing", "more important", "than family.",
            "Nothing...", "Hmmm... ", "You're right!", "Come on son,",
            "let's go home.", "Okay!"
        };
        int n = 0;
        while (n < h) {
            if (this.paused != '\u0016') {
                try {
                    int i = 0;
                    while (i < this.nTiles.length) {
                        this.nTiles[i].stop();
                        ++i;
                    }
                }
                catch (Exception exception) {}
                this.currentRoom = 9;
                break;
            }
            int n7 = this.shieldCount == 0 ? 8 : 0;
            this.renderer.clearQueue();
            int n2 = 0;
            if (n / 4 % 4 == 0) {
                n7 += 192;
                n2 = 3;
                this.renderer.queueSprite(frameStart + n7 + 30, cy - 72, 259 + (n & 1), 6, 0);
            }
            this.renderer.queueSprite(frameStart + n7, cy, n2 + 209, 6, 0);
            this.renderer.queueSprite(frameStart + n7, cy + 32, n2 + 210, 6, 0);
            this.renderer.queueSprite(frameStart + n7, cy + 64, n2 + 211, 6, 0);
            this.renderer.queueSprite(frameStart + n7 - 30, cy - 7 + 32 + 42, 46, 2, 0);
            this.renderer.queueSprite(frameStart + n7 + 45, cy + 40, 263, 6, 0);
            this.renderer.queueSprite(frameStart + n7 + 85, cy + 65, 167, 2, 4);
            this.renderer.queueSprite(frameStart + n7 + 60, cy + 60, 13, 2, 0);
            this.renderer.scrollTo(n7, n4);
            if (n <= 400) {
                // every 40 frames a new speaker and dialogue page
                int n8 = n / 40;
                if (n % 40 > 4) {
                    if (n8 == 0 || n8 == 2 || n8 == 3 || n8 == 7 || n8 == 8) {
                        this.renderer.queueSprite(n7 + 20, cy - 70, 209 + (n / 4 % 4 == 0 ? 3 : 0), 6, 0);
                    } else if (n8 == 1 || n8 == 9) {
                        this.renderer.queueSprite(n7 + 20, cy - 70, 252 + (n / 4 % 4 == 0 ? 1 : 0), 6, 0);
                    } else {
                        this.renderer.queueSprite(n7 + 20, cy - 70, 161, 3, 0);
                    }
                }
                int n9 = 0;
                int n10 = 0;
                int n11 = 0;
                int n12 = 0;
                if (n8 == 0) {
                    n9 = 1;
                    n10 = 2;
                    n11 = 3;
                } else if (n8 == 1) {
                    n10 = 4;
                } else if (n8 == 2) {
                    n9 = 5;
                    n10 = 6;
                } else if (n8 == 3) {
                    n9 = 7;
                    n10 = 8;
                    n11 = 9;
                    n12 = 10;
                } else if (n8 == 4) {
                    n10 = 11;
                } else if (n8 == 5) {
                    n9 = 12;
                    n10 = 13;
                } else if (n8 == 6) {
                    n9 = 14;
                    n10 = 15;
                    n11 = 16;
                    n12 = 17;
                } else if (n8 == 7) {
                    n9 = 18;
                    n10 = 19;
                } else if (n8 == 8) {
                    n9 = 20;
                    n10 = 21;
                } else if (n8 == 9) {
                    n10 = 22;
                }
                if (n % 40 > 7) {
                    try {
                        this.drawText(p[n9].length() > n % 40 - 7 ? p[n9].substring(0, n % 40 - 7) : p[n9], frameStart - 28, (this.pendingRy - 2 - 1 << 2) - 65, 0, 32);
                        this.drawText(p[n10].length() > n % 40 - 7 ? p[n10].substring(0, n % 40 - 7) : p[n10], frameStart - 28, (this.pendingRy - 2 - 1 << 2) - 53, 0, 32);
                        this.drawText(p[n11].length() > n % 40 - 7 ? p[n11].substring(0, n % 40 - 7) : p[n11], frameStart - 28, (this.pendingRy - 2 - 1 << 2) - 41, 0, 32);
                        this.drawText(p[n12].length() > n % 40 - 7 ? p[n12].substring(0, n % 40 - 7) : p[n12], frameStart - 28, (this.pendingRy - 2 - 1 << 2) - 29, 0, 32);
                    }
                    catch (Exception exception) {}
                }
            }
            this.drawText("SKIP", this.simulatedLaunchY - "SKIP".length() << 2, (this.pendingRy - 2 - 1 << 3) + 2, 0, 32);
            ++n;
            SOTMApp.canvas.repaint();
            SOTMApp.canvas.serviceRepaints();
            try {
                if (SOTMApp.canvas.keyRepeatPending.startsWith("SonyEricssonZ1010")) {
                    Thread.sleep(this.currentRoom == 2 ? 120L : 60L);
                    continue;
                }
                Thread.sleep(this.currentRoom == 2 ? 150L : 90L);
            }
            catch (Exception exception) {}
        }
        this.currentRoom = 9;
        try {
            int i = 0;
            while (i < this.nTiles.length) {
                this.nTiles[i].stop();
                ++i;
            }
        }
        catch (Exception exception) {}
    }

    // Cutscene for the current scene index; ends early when the state leaves 22.
    private void playScene() {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/8"));
            this.loadMap(dataInputStream);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        this.renderer.setTileGeometry(this.simulatedLaunchY, this.pendingRy, this.shieldCount);
        this.paused = (byte)22;
        int n2 = 76;
        int n3 = 128;
        int n4 = 30;
        int n5 = this.shieldCount == 0 ? 16 : 32;
        this.renderer.setScroll(this.currentRoom * 48 * 8 + (this.shieldCount == 0 ? 8 : 0), n5);
        if (this.keyState == 0 && this.loopMode == 0) {
            try {
                int n6 = this.currentRoom + 6;
                if (n6 > 9) {
                    n6 = 9;
                }
                int n7 = 0;
                while (n7 < this.nTiles.length) {
                    this.nTiles[n7].stop();
                    ++n7;
                }
                this.nTiles[n6].setLoopCount(1);
                this.nTiles[n6].start();
            }
            catch (Exception exception) {
                System.out.println(new StringBuffer().append(" sound started error 15").append(exception).toString());
            }
        }
        String[] p = null;
        if (this.currentRoom == 0) {
            n4 = 100;
            n2 = 66;
            p = new String[]{"Loookiiii!! ", "A child has", "been born of", "the Mask! ", "What did", "I do to ",
                    "deserve this?", "Grrrr..."};
        } else if (this.currentRoom == 1) {
            n3 = 170;
            n2 = 60;
            n4 = 20;
        } else if (this.currentRoom == 2) {
            n4 = 50;
            n3 = 42;
            p = new String[]{"Buckle up baby!!"};
        } else if (this.currentRoom == 3) {
            n4 = 35;
            n2 = 50;
            p = new String[]{"I'm Loki! ", "God of", "mischief! "};
        }
        int n8 = 0;
        while (n8 < n4) {
            if (this.paused != '\u0016') {
                this.paused = (byte)55;
                return;
            }
            int n9 = this.currentRoom * 48 * 8 + (this.shieldCount == 0 ? 8 : 0);
            this.renderer.clearQueue();
            if (this.currentRoom == 0) {
                int n10;
                if (n8 < 70) {
                    n10 = 0;
                    if (n8 / 2 % 2 == 0) {
                        n9 += 192;
                        n10 = 3;
                        this.renderer.queueSprite(n2 + n9 + 30, n3 - 72, 259 + (n8 & 1), 6, 0);
                    }
                    this.renderer.queueSprite(n2 + n9, n3, 209 + n10, 6, 0);
                    this.renderer.queueSprite(n2 + n9, n3 + 32, 210 + n10, 6, 0);
                    this.renderer.queueSprite(n2 + n9, n3 + 64, 211 + n10, 6, 0);
                    this.renderer.scrollTo(n9, n5);
                    if (n8 > 9) {
                        this.drawText(p[0].length() > n8 - 9 ? p[0].substring(0, n8 - 9) : p[0], n2 + 15, this.pendingRy - 2 - 1 << 2, 1, 32);
                    }
                    if (n8 > 20) {
                        this.drawText(p[1].length() > n8 - 20 ? p[1].substring(0, n8 - 20) : p[1], n2 + 15, (this.pendingRy - 2 - 1 << 2) + 12, 1, 32);
                    }
                    if (n8 > 31) {
                        this.drawText(p[2].length() > n8 - 31 ? p[2].substring(0, n8 - 31) : p[2], n2 + 15, (this.pendingRy - 2 - 1 << 2) + 24, 1, 32);
                    }
                    if (n8 > 43) {
                        this.drawText(p[3].length() > n8 - 43 ? p[3].substring(0, n8 - 43) : p[3], n2 + 15, (this.pendingRy - 2 - 1 << 2) + 36, 1, 32);
                    }
                } else {
                    n10 = n8 / 4 % 4;
                    int n11 = 0;
                    if (n10 == 2) {
                        n10 = 0;
                        n11 = 4;
                    }
                    if (n10 == 3) {
                        n10 = 1;
                        n11 = 0;
                    }
                    int n12 = 1536 + (this.shieldCount == 0 ? 0 : -8);
                    if (n8 % 10 < 5) {
                        this.renderer.queueSprite(n12 + 35 + n8 % 5 * 20, n3 + 55, n10 + 14, 2, n11);
                    }
                    this.renderer.queueSprite(n12 + 55, n3 + 40, 263, 6, 0);
                    this.renderer.queueSprite(n12 + 95, n3 + 55, 167, 2, 0);
                    if (n8 % 10 >= 5) {
                        this.renderer.queueSprite(n12 + 135 - n8 % 5 * 20, n3 + 57, n10 + 14, 2, n11);
                    }
                    this.renderer.scrollTo(n12, n5);
                    this.drawText(p[4], n2 - 50, this.pendingRy - 2 - 1 << 2, 1, 32);
                    this.drawText(p[5], n2 - 50, (this.pendingRy - 2 - 1 << 2) + 12, 1, 32);
                    this.drawText(p[6], n2 - 50, (this.pendingRy - 2 - 1 << 2) + 24, 1, 32);
                    this.drawText(p[7], n2 + 50, (this.pendingRy - 2 - 1 << 2) + 52, 1, 32);
                }
            } else if (this.currentRoom == 1) {
                if (n8 == 7 || n8 == 8 || n8 == 14 || n8 == 16) {
                    n9 += 192;
                }
                if (n8 < 9) {
                    this.renderer.queueSprite(n2 + n9 + 12, n3 - 28, 215, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 32, n3 - 28, 215, 6, 4);
                    this.renderer.queueSprite(n2 + n9 + 24, n3 + 4, 216, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 24, n3 + 4, 216, 6, 4);
                } else if (n8 == 9) {
                    this.renderer.queueSprite(n2 + n9 + 12, n3 - 80, 215, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 32, n3 - 80, 215, 6, 4);
                    this.renderer.queueSprite(n2 + n9 + 6, n3 + 4 - 56, 217, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 38, n3 + 4 - 56, 217, 6, 4);
                    this.renderer.queueSprite(n2 + n9 + 6, n3 + 4 + 32 - 56, 218, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 38, n3 + 4 + 32 - 56, 218, 6, 4);
                } else if (n8 == 10) {
                    this.renderer.queueSprite(n2 + n9 + 6, n3 + 4 - 120, 217, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 38, n3 + 4 - 120, 217, 6, 4);
                    this.renderer.queueSprite(n2 + n9 + 6, n3 + 4 + 32 - 120, 218, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 38, n3 + 4 + 32 - 120, 218, 6, 4);
                } else if (n8 == 12) {
                    this.renderer.queueSprite(n2 + n9 + 4 + 2, n3 - 80, 219, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 40 - 2, n3 - 80, 219, 6, 4);
                    this.renderer.queueSprite(n2 + n9 + 6, n3 + 4 - 56, 220, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 38, n3 + 4 - 56, 220, 6, 4);
                    this.renderer.queueSprite(n2 + n9 + 6, n3 + 4 + 32 - 56, 221, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 38, n3 + 4 + 32 - 56, 221, 6, 4);
                } else if (n8 == 13) {
                    this.renderer.queueSprite(n2 + n9 + 6, n3 - 28, 222, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 38, n3 - 28, 222, 6, 4);
                    this.renderer.queueSprite(n2 + n9 + 8, n3 + 4, 223, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 36, n3 + 4, 223, 6, 4);
                    this.renderer.queueSprite(n2 + n9 + 10, n3 + 4, 226, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 32 + 10, n3 + 4, 226, 6, 4);
                }
                if (n8 < 2) {
                    this.renderer.queueSprite(n2 + n9 + 40, n3, 232, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 32, n3, 230 + (n8 & 1), 6, 0);
                } else if (n8 < 8) {
                    this.renderer.queueSprite(n2 + n9 + 40, n3, 236, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 24, n3, 233 + (n8 & 1), 6, 0);
                    if (n8 > 5) {
                        this.renderer.queueSprite(n2 + n9 + 30, n3 - 72 - 42, 259 + (n8 + 1 & 1), 6, 0);
                    }
                } else if (n8 < 13) {
                    this.renderer.queueSprite(n2 + n9 + 40, n3, 236, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 24, n3, 233 + (n8 & 1), 6, 0);
                    if (n8 == 8 || n8 == 12) {
                        this.renderer.queueSprite(n2 + n9 + 10, n3 + 7, 226, 6, 0);
                        this.renderer.queueSprite(n2 + n9 + 32 + 10, n3 + 7, 226, 6, 4);
                    }
                    if (n8 == 9 || n8 == 11) {
                        this.renderer.queueSprite(n2 + n9 + 10 - 16, n3 + 7, 226, 6, 0);
                        this.renderer.queueSprite(n2 + n9 + 32 + 10 + 16, n3 + 7, 226, 6, 4);
                        this.renderer.queueSprite(n2 + n9 + 10, n3 + 7, 227, 6, 0);
                        this.renderer.queueSprite(n2 + n9 + 32 + 10, n3 + 7, 227, 6, 4);
                    }
                    if (n8 == 10) {
                        this.renderer.queueSprite(n2 + n9 + 10 - 32, n3 + 7, 228, 6, 0);
                        this.renderer.queueSprite(n2 + n9 + 32 + 10 + 32, n3 + 7, 228, 6, 4);
                        this.renderer.queueSprite(n2 + n9 + 10 - 5, n3 + 7, 229, 6, 0);
                        this.renderer.queueSprite(n2 + n9 + 32 + 10 + 5, n3 + 7, 229, 6, 4);
                    }
                } else if (n8 > 13) {
                    this.renderer.queueSprite(n2 + n9 + 40, n3, 232, 6, 0);
                    if (n8 == 14) {
                        this.renderer.queueSprite(n2 + n9 + 30, n3 - 72 - 42, 260, 6, 0);
                        this.renderer.queueSprite(n2 + n9 + 24, n3, 235, 6, 0);
                        this.renderer.queueSprite(n2 + n9 + 16, n3 - 32, 224, 6, 0);
                        this.renderer.queueSprite(n2 + n9 + 16, n3, 225, 6, 0);
                        this.renderer.queueSprite(n2 + n9 + 32, n3 - 32, 224, 6, 4);
                        this.renderer.queueSprite(n2 + n9 + 32, n3, 225, 6, 4);
                    } else {
                        this.renderer.queueSprite(n2 + n9 + 24, n3, 238 + (n8 & 1), 6, 0);
                    }
                }
                this.renderer.scrollTo(n9, n5);
            } else if (this.currentRoom == 2) {
                if (n8 < 11) {
                    this.renderer.queueSprite(n2 + n9 + 64, n3, 243 + n8 % 3, 6, 0);
                } else if (n8 < 16 && n8 > 10) {
                    n3 += 20;
                    this.renderer.queueSprite(n2 + n9 + 64, 170, 243, 6, 0);
                    this.renderer.queueSprite(n2 + n9 + 64, 174, 246, 6, 0);
                    if (n8 != 11) {
                        this.renderer.queueSprite(n2 + n9 + 64, n3, 249, 6, 0);
                    }
                } else if (n8 < 30) {
                    if (n8 > 18 && n8 < 30) {
                        this.renderer.queueSprite(n2 + n9 + 64 + 960, 166, 250, 6, n8 % 2 == 0 ? 0 : 7);
                    } else {
                        this.renderer.queueSprite(n2 + n9 + 64, 166, 250, 6, n8 % 2 == 0 ? 0 : 7);
                    }
                } else {
                    this.renderer.queueSprite(n9 + (n8 - 30) * 15 - 64, 160, 240, 6, 0);
                    this.renderer.queueSprite(n9 + (n8 - 30) * 15 - 32, 160, 241, 6, 0);
                    this.renderer.queueSprite(n9 + (n8 - 30) * 15, 160, 242, 6, 0);
                    this.renderer.queueSprite(n9 + (n8 - 30) * 15 - 32, 150, 251, 6, 0);
                }
                n3 += 12;
                if (n8 == 11) {
                    n3 = 30;
                }
                if (n8 > 18 && n8 < 30) {
                    this.renderer.scrollTo(n9 + 960, n5);
                } else {
                    this.renderer.scrollTo(n9, n5);
                }
                if (n8 > 30) {
                    this.drawText(p[0].length() > n8 - 30 ? p[0].substring(0, n8 - 30) : p[0], this.simulatedLaunchY - p[0].length() << 2, this.pendingRy - 2 - 1 << 2, 0, 32);
                }
            } else if (this.currentRoom == 3) {
                int n16 = 0;
                if (n8 > 2 && n8 < 28) {
                    n16 = n8 / 2 % 2;
                }
                if (n8 / 2 % 2 == 0) {
                    n9 += 192;
                }
                this.renderer.queueSprite(-32 + n2 + 32, n3, 262, 6, 0);
                this.renderer.queueSprite(-40 + n9 + 32, n3 + 32, 262, 6, 0);
                this.renderer.queueSprite(20 + n9, n3 + 20, 261, 6, 0);
                this.renderer.queueSprite(20 + n9 + 32, n3 + 20, 262, 6, 0);
                this.renderer.queueSprite(70 + n9, n3 + 40, 261, 6, 0);
                this.renderer.queueSprite(70 + n9 + 32, n3 + 40, 262, 6, 0);
                this.renderer.queueSprite(150 + n9, n3 + 30, 261, 6, 0);
                this.renderer.queueSprite(150 + n9 + 32, n3 + 30, 262, 6, 0);
                this.renderer.queueSprite(100 + n9, n3 - 10, 261, 6, 0);
                this.renderer.queueSprite(100 + n9 + 32, n3 - 10, 262, 6, 0);
                this.renderer.queueSprite(140 + n9, n3 + 10, 261, 6, 0);
                this.renderer.queueSprite(140 + n9 + 32, n3 + 10, 262, 6, 0);
                this.renderer.queueSprite(n2 + n9, n3 - 7, 252 + n16, 6, 0);
                this.renderer.queueSprite(n2 + n9 - 12, n3 + 12, 255 + ((n8 & 1) << 1), 6, 0);
                this.renderer.queueSprite(n2 + n9 + 20, n3 + 12, 256 + ((n8 & 1) << 1), 6, 0);
                this.renderer.queueSprite(n2 + n9, n3 + 12, 254, 6, 0);
                if (n8 / 2 % 2 == 0) {
                    this.renderer.queueSprite(n2 + n9 + 30, n3 - 72, 259 + (n8 & 1), 6, 0);
                }
                this.renderer.scrollTo(n9, n5);
                if (n8 > 2) {
                    this.drawText(p[0].length() > n8 - 2 ? p[0].substring(0, n8 - 2) : p[0], n2 + 20, this.pendingRy - 2 - 1 << 2, 1, 32);
                }
                if (n8 > 13) {
                    this.drawText(p[1].length() > n8 - 13 ? p[1].substring(0, n8 - 13) : p[1], n2 + 20, (this.pendingRy - 2 - 1 << 2) + 12, 1, 32);
                }
                if (n8 > 20) {
                    this.drawText(p[2].length() > n8 - 20 ? p[2].substring(0, n8 - 20) : p[2], n2 + 20, (this.pendingRy - 2 - 1 << 2) + 24, 1, 32);
                }
            } else {
                this.renderer.scrollTo(n9, n5);
            }
            this.drawText("SKIP", this.simulatedLaunchY - 4 << 2, (this.pendingRy - 2 - 1 << 3) + 2, 0, 32);
            ++n8;
            canvas.repaint();
            canvas.serviceRepaints();
            try {
                if (canvas.keyRepeatPending.startsWith("SonyEricssonZ1010")) {
                    Thread.sleep(this.currentRoom == 2 ? 180L : 60L);
                    continue;
                }
                Thread.sleep(this.currentRoom == 2 ? 210L : 90L);
            }
            catch (Exception exception) {}
        }
        this.paused = (byte)55;
    }

}
