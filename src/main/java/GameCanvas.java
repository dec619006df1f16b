/*
 * Draws every screen of the game and turns key events into entries of a shared key-state array.
 * paint chooses what to draw from the static SOTMApp.screenState: an intro animation, a sound
 * prompt, a screen-mode chooser, settings and options menus, a loading bar, level and life
 * summaries, and the running tile map, which the TileMapRenderer passed to setSprites draws. The
 * HUD is an off-screen strip that rebuildHud creates for the current screenLayout and that
 * drawDigit and its callers update between frames; paint copies it beside the map while
 * softkeysVisible is set. keyPressed changes screenState and menu selections for menu screens and
 * otherwise hands keys to setKeyState, which fills keyStates. The tile-map branches of paint use
 * tileRenderer, so setSprites has to run before them, and the HUD copy uses hudBuffer, so
 * rebuildHud has to run before softkeysVisible is set in the running game.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * FullCanvas gives paint the whole display, and softkeys reach keyPressed as plain key codes,
 * which this class reads as -6 and -7.
 */
public class GameCanvas extends FullCanvas{

    /**
     * Both values are shared by several screens with different meanings: soundOption is sound on
     * or off on screens 7 and 15, the screen-mode index on screen 9 and the highlighted entry on
     * screen 17, while cursor is the chosen screen mode on screen 15 and the Yes/No row (7 or 8)
     * on screen 11.
     */
    public static int soundOption=0,cursor=0;
    /**
     * The constructor rounds both sizes down to a multiple of 8, so 176 by 208 stays as it is and
     * a width of 180 becomes 176.
     */
    public static int canvasWidth,canvasHeight;
    private TileMapRenderer tileRenderer;
    /**
     * On screen 15 rows 0 and 1 are sound On and Off and rows 2 to 4 are the three screen modes.
     */
    public static int selectedItem=0;
    /**
     * The off-screen HUD strip: canvasWidth by 22 in layout 0, or 26 by canvasHeight in layouts 1
     * and 2; hudGraphics and directGraphics both draw into it.
     */
    private Image hudBuffer;
    private Graphics hudGraphics;
    private DirectGraphics directGraphics;
    /**
     * The bar background: the loaded bar image itself in layout 0, or a rotated copy of it in
     * layouts 1 and 2.
     */
    private Image hudImage;
    public  Image beatThisImage,arrowsImage;
    /**
     * Fourteen slots: 0 to 12 are indexed by the game action of a key, and 13 holds either
     * softkey.
     */
    public boolean keyStates[];
    /**
     * The constructor sets it to 8, and paint ends by setting needsRedraw while it is above zero.
     */
    public byte fadeFrames;
    public boolean gameRunning;
    public static boolean softkeysVisible;
    public boolean needsRedraw;
    public static Image logoImage;
    public static SOTMApp app;
    /**
     * The loading branch of paint reads it as a progress count: below 10 an empty bar, 11 to 80
     * the first bar, 90 and above the second bar, and above 176 nothing is drawn.
     */
    public int loadProgress;
    /**
     * flashState is 1 while a hint is up, flashFrame counts its frames, and flashIndex picks its
     * row in tutorialTexts; on the intro screen flashFrame holds an x position instead.
     */
    public static byte flashState=0,flashFrame=0,flashIndex=0;
    public String platformName = "";
    /**
     * One flag per hint; triggerFlash reads and writes it, so it has to be assigned before the
     * hint part of paint runs.
     */
    public static byte []tutorialShown;
    /**
     * One row per hint, picked by flashIndex; drawTutorial draws each string as its own line, 10
     * pixels below the one before.
     */
    public static String tutorialTexts[][] = {
        {
            "Jump onto others", "to stun them."
        },
        {
            "Jump on a stunned", "character to get", "a boost!"
        },
        {
            "Press down to break", "the ground."
        },
        {
            "Balloon head! Use", "direction keys to", "navigate through", "the air!",
            "Use down key", "to disable."
        },
        {
            "Press fire key to", "shoot a gum-ball."
        },
        {"Check Point!"},
        {"Invincible!"}
    };

    /**
     * Stores this canvas in the renderer's static canvas field as well as keeping the renderer for
     * paint.
     */
    public void setSprites(TileMapRenderer sprites_) {
        TileMapRenderer.canvas = this;
        tileRenderer = sprites_;
    }

    public GameCanvas(SOTMApp mainApp) {
        // Masking with ~7 clears the low three bits.
        canvasWidth  = GameCanvas.this.getWidth() & (~7);
        canvasHeight  = GameCanvas.this.getHeight() & (~7);
        app = mainApp;
        try {
            // An IOException here is swallowed, so logoImage stays null if the resource can't be
            // read.
            logoImage   = Image.createImage("/indiagames.png");
        }catch(IOException ex) {

        }
        // Fourteen slots match the 0 to 12 range of game actions plus the softkey slot 13 used by
        // setKeyState.
        keyStates = new boolean[14];
        fadeFrames = 8;
        loadProgress = 0;
    }

    /**
     * The platform calls this when the canvas leaves the screen.
     */
    @Override
    public void hideNotify() {
        // The try wraps the whole loop, so an exception from one stop call ends the loop and is
        // ignored.
        try {
            for(int i = 0; i < app.sounds.length; i++)  {
                app.sounds[i].stop();
            }
        }catch(Exception e){}
        // This sets pausePending and then repaints right away, so the canvas is drawn once before it is
        // hidden.
        app.pausePending = true;
        repaint(0, 0, canvasWidth, canvasHeight);
        serviceRepaints();

    }

    public void onResume() {
    }

    /**
     * This rebuilds the HUD strip for the current screenLayout: case 0 makes a horizontal strip
     * canvasWidth wide and 22 high, and cases 1 and 2 make a vertical strip 26 wide and
     * canvasHeight high, with the bar image rotated by 90 or 270 degrees.
     */
    public void rebuildHud() {
        // Dropping the old strip before System.gc lets it be collected before the new images are
        // allocated.
        hudBuffer = null;
        System.gc();
        Image source = null;
        System.gc();
        try {
        // A failed load is ignored and leaves source null.
        source = Image.createImage("/bar.png");
        }catch(IOException ex) {

        }
        // Any screenLayout other than 0, 1 or 2 leaves hudBuffer null, and the getGraphics call
        // below then throws.
        switch(SOTMApp.screenLayout) {
            case 0:
                hudImage = source;
                hudBuffer = Image.createImage(canvasWidth, 22);
                break;
            case 1:
                hudImage = Image.createImage(26, canvasHeight);
                hudBuffer = Image.createImage(26, canvasHeight);
                // ROTATE_90 turns the horizontal bar image on its side into the 26-wide column.
                DirectUtils.getDirectGraphics(hudImage.getGraphics()).drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90);
                break;
            case 2:
                hudImage = Image.createImage(26, canvasHeight);
                hudBuffer = Image.createImage(26, canvasHeight);
                // The manipulation value 270 is passed as a plain number; it equals
                // DirectGraphics.ROTATE_270.
                DirectUtils.getDirectGraphics(hudImage.getGraphics()).drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT, 270);
                break;
        }

        hudGraphics = hudBuffer.getGraphics();
        directGraphics = DirectUtils.getDirectGraphics(hudGraphics);
        // fillHudRect takes coordinates along and across the bar, so layouts 1 and 2 pass
        // canvasHeight as the length. In layout 1, fillHudRect(0, 0, canvasHeight, 22) becomes
        // fillRect(0, 0, 22, canvasHeight), a black column the full height.
        switch(SOTMApp.screenLayout) {
            case 0:
                fillHudRect(0, 0, canvasWidth, 22);
                break;
            case 1:
                fillHudRect(0, 0, canvasHeight, 22);
                break;
            case 2:
                fillHudRect(0, 0, canvasHeight, 22);
                break;
        }
        // The bar picture is drawn over the black fill at the top-left corner of the strip.
        hudGraphics.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * This dispatches on SOTMApp.screenState to draw the current screen. Every branch except the
     * loading and tile-map branches returns early, so needsRedraw at the end only gets set after
     * those two.
     */
    public void paint(Graphics g) {
        // Intro screen 69: each paint advances phase by one, and after phase 20 the screen
        // switches to 70.
        if(SOTMApp.screenState == 69) {
            // The animation moves one step per paint, so its speed follows how often the canvas is
            // repainted.
            SOTMApp.phase++;
            // The two images are loaded on the first intro paint only, and a load failure is
            // ignored.
            if(beatThisImage == null) {
                try {
                    beatThisImage = Image.createImage("/beatthis.png");
                    arrowsImage = Image.createImage("/arrows.png");
                }catch(Exception ex) {

                }
            }
            // On the paint that makes phase 21, the positions are reset and nothing is drawn.
            if(SOTMApp.phase > 20) {
                SOTMApp.screenState = 70;
                SOTMApp.phase = 0;
                SOTMApp.levelIndex = 0;
                SOTMApp.arrowX = 0;
                SOTMApp.confirmChoice  =0;
                flashFrame = 0;
                return;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(logoImage, (getWidth()/2), (getWidth()/2), Graphics.HCENTER | Graphics.VCENTER);

            if(SOTMApp.phase >= 0) {
                // The 55 by 11 clip starts where the image is drawn, so it shows columns 0 to 54
                // of beatThisImage at x = levelIndex.
                g.setClip(SOTMApp.levelIndex, 143, 55, 11);
                g.drawImage(beatThisImage, SOTMApp.levelIndex, 143, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, canvasWidth, canvasHeight);
            }
            if(SOTMApp.phase > 3) {
                // The 33 by 15 window shows columns 0 to 32 of arrowsImage at x = arrowX.
                g.setClip(SOTMApp.arrowX, 157, 33, 15);
                g.drawImage(arrowsImage, SOTMApp.arrowX, 157, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, canvasWidth, canvasHeight);
            }
            if(SOTMApp.phase > 9) {
                g.setClip(SOTMApp.confirmChoice, 143, 55, 11);
                // Here confirmChoice holds an x position. The image is drawn 55 pixels left of the
                // clip window, so the window shows columns 55 to 109 of beatThisImage.
                g.drawImage(beatThisImage, SOTMApp.confirmChoice - 55, 143, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, canvasWidth, canvasHeight);
            }
            if(SOTMApp.phase > 14) {
                g.setClip( flashFrame, 157, 33, 15);
                // As above, the image is shifted left by 33, so the window shows columns 33 to 65
                // of arrowsImage.
                g.drawImage(arrowsImage,   flashFrame - 33, 157, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, canvasWidth, canvasHeight);
            }
            // The drawing above uses the positions set on the previous paint, so each case sets
            // what the next frame draws. For example, phase 1 sets levelIndex to 16 and phase 2
            // draws the first strip at x 16, while confirmChoice runs 148, 128, 108, 98, 88 and
            // settles back at 98.
            switch(SOTMApp.phase) {
                case 0:
                    SOTMApp.levelIndex = 0;
                    break;
                case 1:
                    SOTMApp.levelIndex = 16;
                    break;
                case 2:
                    SOTMApp.levelIndex = 32;
                    break;
                case 3:
                    SOTMApp.arrowX = 0;
                    break;
                case 4:
                    SOTMApp.arrowX = 23;
                    break;
                case 5:
                    SOTMApp.arrowX = 63;
                    break;
                case 6:
                    SOTMApp.arrowX = 103;
                    break;
                case 7:
                    SOTMApp.arrowX = 123;
                    break;
                case 8:
                    SOTMApp.confirmChoice = 148;
                    break;
                case 9:
                    SOTMApp.confirmChoice = 128;
                    break;
                case 10:
                    SOTMApp.confirmChoice = 108;
                    break;
                case 11:
                    SOTMApp.confirmChoice = 98;
                    break;
                case 12:
                    SOTMApp.confirmChoice = 88;
                    break;
                case 13:
                    SOTMApp.confirmChoice = 98;
                    break;
                case 14:
                    flashFrame = 0;
                    break;
                case 15:
                    flashFrame = 19 ;
                    break;
                case 16:
                    flashFrame = 49 ;
                    break;
                case 17:
                    flashFrame = 99 ;
                    break;
                case 18:
                    flashFrame = 119 ;
                    break;
                case 19:
                    flashFrame = 122;
                    break;
                case 20:
                    flashFrame = 119 ;
                    break;
            }
            return;
        }
        // While the game runs on screen 1, only the tile map is drawn, with no HUD, hints or boss
        // meter.
        if(gameRunning && SOTMApp.screenState == 1) {
            g.setClip(0, 0, canvasWidth, canvasHeight);
            switch(SOTMApp.screenLayout) {

                case 0:
                    // When softkeysVisible is set, 22 pixels are kept free for the HUD: at the
                    // bottom in layout 0, on the right in layout 1 and on the left in layout 2,
                    // where the map is also shifted 22 pixels right.
                    g.clipRect(0, 0, canvasWidth, canvasHeight - (softkeysVisible ? 22 : 0));
                    tileRenderer.paint(g, 0, 0);
                    break;
                case 1:
                    g.clipRect(0, 0, canvasWidth - (softkeysVisible ? 22 : 0), canvasHeight);
                    tileRenderer.paint(g, 0, 0);
                    break;
                case 2:
                    g.clipRect((softkeysVisible ? 22 : 0), 0, canvasWidth - (softkeysVisible ? 22 : 0), canvasHeight);
                    tileRenderer.paint(g, (softkeysVisible ? 22 : 0), 0);
                    break;
            }
            return;
        }else if(SOTMApp.screenState == 12) {
            // Screen 12 is the summary shown after a level; layout 0 spaces rows 15 apart from y
            // 40, the other layouts 12 apart from y 30.
            int lineGap=12,offset=0;
            String score[] = new String[10];
            // The renderer's queue is cleared before any drawText call below, and the tile map is
            // painted last in this branch.
            SOTMApp.renderer.clearQueue();
            switch(SOTMApp.screenLayout) {
                case 0:
                    lineGap = 15;
                    offset = 40;
                    break;
                case 1:
                case 2:
                    lineGap = 12;
                    offset = 30;
                    break;
            }
            // bonusMode 9 and above gives the game-over title, and lower values give the level-up
            // title.
            String title = SOTMApp.bonusMode >= 9 ? "Game over!" : "Level up!";
            // Subtraction binds tighter than the shift, so x is (centerX - length) * 4. With
            // centerX 22, "Level up!" (9 characters) starts at (22 - 9) * 4 = 52.
            app.drawText(title, SOTMApp.centerX - title.length() << 2, 10, 0, 32);
            // 500 minus the time stamp difference divided by 1000, clamped at zero; a difference
            // of 125000 gives 500 - 125 = 375.
            int timeBonus = (int)(500L-(SOTMApp.frameTimeStamp - SOTMApp.pausedAt)/1000L);
            if(timeBonus < 0) {
                timeBonus = 0;
            }
            // The level score is the time bonus plus 100 per unit of actors[0][6], plus
            // bonusScore, plus 100 per unit of actors[0][4]. For example 375 + 3*100 + 200 + 4*100
            // = 1275.
            int levelScore = timeBonus + (SOTMApp.actors[0][6]*100 + SOTMApp.bonusScore + SOTMApp.actors[0][4]*100);
            score[0] = new String("Time taken    :"+SOTMApp.currentMessage);
            score[1] = new String("Time bonus    :"+ timeBonus);
            score[2] = new String("Candy bonus   :"+(SOTMApp.actors[0][6]*100));
            // Rows 3 and 4 together make up one two-line label, with the value on row 4.
            score[3] = new String("invincibility");
            score[4] = new String("bonus         :"+SOTMApp.bonusScore);
            score[5] = new String("Health bonus  :"+(SOTMApp.actors[0][4]*100));
            score[6] = new String("Level Score   :"+levelScore);
            score[7] =  "";
            score[8] = new String("Score     :"+SOTMApp.actors[0][8]);
            score[9] = new String("d-pad") ;
            // Rows 0 to 5 start at the fixed x (centerX - 20) * 4 in style 1, rows 6 to 8 are
            // centred on their own length in style 1, and row 9 is centred in style 0.
            for(int i = 0; i < score.length; i++) {
                if(i < 6) {
                    app.drawText(score[i], SOTMApp.centerX - 20 << 2, offset+lineGap*i, 1, 32);
                }else if( i < 9) {
                    app.drawText(score[i], SOTMApp.centerX - score[i].length() << 2, offset+lineGap*i, 1, 32);
                }else {
                    app.drawText(score[i], SOTMApp.centerX - score[i].length() << 2, offset+lineGap*i, 0, 32);
                }
            }
            g.setClip(0, 0, canvasWidth, canvasHeight);
            switch(SOTMApp.screenLayout) {

                case 0:
                    g.clipRect(0, 0, canvasWidth, canvasHeight - (softkeysVisible ? 22 : 0));
                    tileRenderer.paint(g, 0, 0);
                    break;
                case 1:
                    g.clipRect(0, 0, canvasWidth - (softkeysVisible ? 22 : 0), canvasHeight);
                    tileRenderer.paint(g, 0, 0);
                    break;
                case 2:
                    g.clipRect((softkeysVisible ? 22 : 0), 0, canvasWidth - (softkeysVisible ? 22 : 0), canvasHeight);
                    tileRenderer.paint(g, (softkeysVisible ? 22 : 0), 0);
                    break;
            }
            return;
        }else if(SOTMApp.screenState == 11) {
            // Screen 11 follows a lost life: with confirmChoice 0 it asks whether to continue, and
            // with 1 it shows the score rows.
            int lineGap=12,offset=0;
            String score[] = new String[10];
            SOTMApp.renderer.clearQueue();
            switch(SOTMApp.screenLayout) {
                case 0:
                    lineGap = 15;
                    offset = 40;
                    break;
                case 1:
                case 2:
                    lineGap = 12;
                    offset = 30;
                    break;
            }


            if(SOTMApp.confirmChoice==0) {
                // Raising the rows by 50 keeps the prompt near the top: in layout 0 offset becomes
                // -10, so "Continue?" (row 7) lands at y 95, Yes at 110 and No at 125.
                offset -= 50;
                app.drawText("Life Lost!", SOTMApp.centerX - 10 << 2, 10, 0, 32);
            }else {
                app.drawText("Your SCore!", SOTMApp.centerX - 11 << 2, 10, 0, 32);
            }
            int levelScore = 0;

            // This score has no time or health bonus, and row 5 adds it to the running total in
            // actors[0][8].
            levelScore += (SOTMApp.actors[0][6]*100 + SOTMApp.bonusScore );
            score[0] = new String("Candy bonus   :"+(SOTMApp.actors[0][6]*100));
            score[1] = new String("invincibility");
            score[2] = new String("bonus         :"+SOTMApp.bonusScore);
            score[3] = new String("Health bonus  :0");
            score[4] = new String("Level Score   :"+levelScore);
            score[5] = new String("Score         :"+(SOTMApp.actors[0][8]+levelScore));
            score[6] =  "";
            score[7] = new String("Continue?");
            score[8] = new String("Yes");
            score[9] = new String("No") ;
            for(int i = 0; i < score.length; i++) {
                // The chain below is followed by a separate if, not an else if, so row 8 can also
                // get the "d-pad" line when confirmChoice is 1. That line is centred on the length
                // of "Yes".
                if(i < 6&&SOTMApp.confirmChoice==1) {
                    app.drawText(score[i], SOTMApp.centerX - 20 << 2, offset+lineGap*i, 1, 32);
                }
                else if( i >5&& i < 8&&SOTMApp.confirmChoice==0) {
                    app.drawText(score[i], SOTMApp.centerX - score[i].length() << 2, offset+lineGap*i, 1, 32);
                }else if(i>7&&SOTMApp.confirmChoice==0) {
                    // A row is drawn in style 0 when cursor equals i - 1, so cursor 7 marks Yes
                    // (row 8) and cursor 8 marks No (row 9).
                    app.drawText(score[i], SOTMApp.centerX - score[i].length() << 2, offset+lineGap*i, (cursor==i-1?0:1), 32);
                }if(i==8&&SOTMApp.confirmChoice==1) {
                  app.drawText("d-pad", SOTMApp.centerX - score[i].length() << 2, offset+lineGap*i, 0, 32);
              }
            }
            g.setClip(0, 0, canvasWidth, canvasHeight);
            switch(SOTMApp.screenLayout) {
                case 0:
                    g.clipRect(0, 0, canvasWidth, canvasHeight - (softkeysVisible ? 22 : 0));
                    tileRenderer.paint(g, 0, 0);
                    break;
                case 1:
                    g.clipRect(0, 0, canvasWidth - (softkeysVisible ? 22 : 0), canvasHeight);
                    tileRenderer.paint(g, 0, 0);
                    break;
                case 2:
                    g.clipRect((softkeysVisible ? 22 : 0), 0, canvasWidth - (softkeysVisible ? 22 : 0), canvasHeight);
                    tileRenderer.paint(g, (softkeysVisible ? 22 : 0), 0);
                    break;
            }
            return;
        }else	if(SOTMApp.screenState == 7) {
            // Screen 7 draws on a fixed 176 by 208 area. Yes sits over the left softkey and No
            // over the right, matching keyPressed, where -6 turns sound on and -7 turns it off.
            g.setColor(0);
            g.fillRect(0,0,176,208);
            g.setColor(0xffffff);
            g.drawString("Do you want to enable sound?",88,60,Graphics.TOP | Graphics.HCENTER);
            g.drawString("Yes",2,190,Graphics.TOP | Graphics.LEFT);
            g.drawString("No",174,190,Graphics.TOP | Graphics.RIGHT);
            return;
        } else if(SOTMApp.screenState == 9) {
            // Screen 9 previews the three screen modes, with soundOption as the mode index: 0
            // draws the logo and two sprites upright, 1 draws them rotated 90 degrees, and 2 draws
            // them rotated 270.
            g.setColor(0);
            g.fillRect(0,0,176,208);
            g.setColor(0xff00);
            String choice[] = {"Standard", "Left Handed", "Right Handed"};

            if(soundOption == 0) {
                g.drawImage(logoImage, (getWidth()/2), (getHeight()/2) + 5, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(tileRenderer.spriteImages[2][32], (getWidth()/2)-(30),
                    (getHeight()/2) + 5, Graphics.HCENTER | Graphics.VCENTER );
                // Further down, FLIP_VERTICAL on ROTATE_90 and on 270 adds a vertical flip on top
                // of the rotation.
                DirectUtils.getDirectGraphics(g).drawImage(tileRenderer.spriteImages[2][47], (getWidth()/2)+(30),(getHeight()/2)+5,
                    Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.FLIP_HORIZONTAL);
                // cursor runs from 0 to 10, so the arrow shows on 5 of every 11 paints. Each arrow
                // is five lines, 10, 8, 6, 4 and 2 pixels wide; drawn widest-first from y 195, it
                // points down.
                if(cursor < 5) {
                    int x = 83, y = 195;
                    g.drawLine(x, y, x + 9, y);
                    g.drawLine(x + 1, y + 1, x + 1 + 7, y + 1);
                    g.drawLine(x + 2, y + 2, x + 2 + 5, y + 2);
                    g.drawLine(x + 3, y + 3, x + 3 + 3, y + 3);
                    g.drawLine(x + 4, y + 4, x + 4 + 1, y + 4);
                }
            } else if(soundOption == 1){
                DirectUtils.getDirectGraphics(g).drawImage(logoImage, (getWidth()/2), (getHeight()/2) + 5, Graphics.HCENTER | Graphics.VCENTER, DirectGraphics.ROTATE_90);
                DirectUtils.getDirectGraphics(g).drawImage(tileRenderer.spriteImages[2][32], (getWidth()/2), (getHeight()/2)+5+(30),
                    Graphics.HCENTER | Graphics.VCENTER ,DirectGraphics.ROTATE_90);
                DirectUtils.getDirectGraphics(g).drawImage(tileRenderer.spriteImages[2][47], (getWidth()/2), (getHeight()/2)+5+(-30),
                     Graphics.HCENTER | Graphics.VCENTER,DirectGraphics.ROTATE_90+DirectGraphics.FLIP_VERTICAL);
                // Mode 1 lies between the other two, so it draws both an up arrow at y 185 and a
                // down arrow at y 195.
                if(cursor < 5) {
               int x = 83, y = 185;
              g.drawLine(x, y + 4, x + 9, y + 4);
              g.drawLine(x + 1, y + 3, x + 1 + 7, y + 3);
              g.drawLine(x + 2, y + 2, x + 2 + 5, y + 2);
              g.drawLine(x + 3, y + 1, x + 3 + 3, y + 1);
              g.drawLine(x + 4, y, x + 4 + 1, y);
                    x = 83;
                    y = 195;
              g.drawLine(x, y, x + 9, y);
              g.drawLine(x + 1, y + 1, x + 1 + 7, y + 1);
              g.drawLine(x + 2, y + 2, x + 2 + 5, y + 2);
              g.drawLine(x + 3, y + 3, x + 3 + 3, y + 3);
              g.drawLine(x + 4, y + 4, x + 4 + 1, y + 4);
                }
            }else {
                // Mode 2 can only move back up, so only the up arrow is drawn.
                if(cursor < 5) {
               int x = 83, y = 195;
              g.drawLine(x, y + 4, x + 9, y + 4);
              g.drawLine(x + 1, y + 3, x + 1 + 7, y + 3);
              g.drawLine(x + 2, y + 2, x + 2 + 5, y + 2);
              g.drawLine(x + 3, y + 1, x + 3 + 3, y + 1);
              g.drawLine(x + 4, y, x + 4 + 1, y);
                }

                DirectUtils.getDirectGraphics(g).drawImage(logoImage, (getWidth()/2), (getHeight()/2) + 5, Graphics.HCENTER | Graphics.VCENTER, 270);
                DirectUtils.getDirectGraphics(g).drawImage(tileRenderer.spriteImages[2][32], (getWidth()/2), (getHeight()/2)+5+(-30),
                 Graphics.HCENTER | Graphics.VCENTER   ,270);
                DirectUtils.getDirectGraphics(g).drawImage(tileRenderer.spriteImages[2][47], (getWidth()/2), (getHeight()/2)+5+(30),
                     Graphics.HCENTER | Graphics.VCENTER,270+DirectGraphics.FLIP_VERTICAL);


    }
            // The parts from here on are drawn for every mode.
            g.setColor(0xff00);
            g.drawString("Select screen mode", 88,  4,Graphics.TOP | Graphics.HCENTER);
            g.drawString("d-pad", 3,  192, Graphics.TOP | Graphics.LEFT);
            // cursor is used here as a blink counter, even though the screenState 15 and 11 screens
            // use it as a selection.
            cursor++;
            if(cursor > 10) {
                cursor = 0;
            }
            // Only the chosen mode's name is drawn, in white at y 19.
            for(int i = 0; i < 3; i++) {
                if(i == soundOption) {
                    g.setColor(0xffffff);
                    g.drawString(choice[i], 88, 19, Graphics.TOP | Graphics.HCENTER);
                }
            }
            return;
        }else if(SOTMApp.screenState == 15) {
            // Screen 15 has two groups. The on/off entry equal to soundOption and the mode equal
            // to cursor are drawn in red, and a 5-pixel white square marks the row at
            // selectedItem.
            String choice[] = {"On", "Off","Pertrait", "Landscape", "Sea Scape"};
            g.setColor(0);
            g.fillRect(0,0,176,208);
            g.setColor(0xffffff);
            g.drawString("Acivate Sound", 88,  40, Graphics.TOP | Graphics.HCENTER);
            for(int i = 0; i < 2; i++) {
                if(i == soundOption) {
                    g.setColor(0xff0000);
                }else {
                    g.setColor(0xff00);
                }
                g.drawString(choice[i], 88,  60+15*i, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffff);
                if(selectedItem == i) {
                    // The marker sits 2 pixels below the top of its row, at x 32.
                    g.fillRect(32, 60+15*i+2, 5, 5);
                }
            }
            g.setColor(0xffffff);
            g.drawString("Screen Mode", 88,  90, Graphics.TOP | Graphics.HCENTER);
            for(int i = 0; i < 3; i++) {
                if(i == cursor) {
                    g.setColor(0xff0000);
                }else {
                    g.setColor(0xff00);
                }
                g.drawString(choice[i+2], 88,  110+15*i, Graphics.TOP | Graphics.HCENTER);
                g.setColor(0xffffff);
                if(selectedItem == i+2) {
                    g.fillRect(32, 110+15*i+2, 5, 5);
                }
            }
            return;
        } else if(SOTMApp.screenState == 17) {
            // Screen 17 lists two entries and draws the one equal to soundOption in red.
            String choice[] = {"Continue Game", "Menu"};
            g.setColor(0);
            g.fillRect(0,0,176,208);
            g.setColor(0xffffff);
            g.drawString("Options", 88,  40, Graphics.TOP | Graphics.HCENTER);
            for(int i = 0; i < 2; i++) {
                if(i == soundOption) {
                    g.setColor(0xff0000);
                }else {
                    g.setColor(0xff00);
                }
                g.drawString(choice[i], 88,  60+15*i, Graphics.TOP | Graphics.HCENTER);
            }
            return;

        } else if(!gameRunning && SOTMApp.backToMenu != 1) {
            // Above 176 this returns at once, so the last loading frame stays on screen.
            if(loadProgress > 176) {
                    return;
            }
            if(loadProgress < 10) {
                g.setColor(0);
                g.fillRect(0,0,canvasWidth,canvasHeight);
                g.drawImage(logoImage, (getWidth()/2), (getHeight()/2), Graphics.HCENTER | Graphics.VCENTER);
                // i runs 0 to 78 in steps of 2, and i/6 groups three values per block, so 14
                // blocks are drawn from x 39 to 39 + 13*7 = 130.
                for(int i = 0; i < 80; i += 2) {
                    g.setColor(0xffffff);
                    g.fillRect(39+(i/6)*7,163, 5,6);
                }
                return;
            }
            g.setColor(0);
            g.fillRect(0,0,canvasWidth,canvasHeight);
            g.setColor(0xffffff);
            g.drawImage(logoImage, (getWidth()/2), (getHeight()/2), Graphics.HCENTER | Graphics.VCENTER);
            // From 81 to 89 neither bar nor text is drawn, only the black screen and the logo.
            if(loadProgress <= 80 && loadProgress > 10) {
                String text = "";
                int lprg = loadProgress;
                if(lprg < 7) {
                    lprg = 7;
                }
                // Each block is drawn up to three times, and the last draw (i = 6k + 4) decides
                // its colour. At loadProgress 40, block k is red while 6k + 4 < 40, so blocks 0 to
                // 5 are red.
                for(int i = 0; i < 80; i += 2) {
                    if(i < lprg) {
                        g.setColor(0xff0000);
                    }else {
                        g.setColor(0xffffff);
                    }
                    g.fillRect(39+(i/6)*7,163, 5,6);
                }
                g.setColor(0xffffff);
                text = "Loading";
                Font currentFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                g.setFont(currentFont);
                // loadProgress % 3 adds zero, one or two dots, and x is centred on the text
                // without the dots.
                g.drawString((text+(new String("...")).substring(0,(loadProgress%3))) , 88 - currentFont.stringWidth(text) / 2, 188, Graphics.TOP | Graphics.LEFT);
            }
            if(loadProgress >= 90) {
                // The second bar has 15 blocks from x 34 to 132 and fills green as loadProgress -
                // 90 grows.
                for(int i = 0; i < 86; i+=2) {
                    if(i < (loadProgress-90)) {
                        g.setColor(0xff00);
                    }else {
                        g.setColor(0xffffff);
                    }
                    g.fillRect(34+(i/6)*7,173, 5,6);
                }
                g.setColor(0xffffff);
                String text = "";
                // The label changes at 125 and 150.
                if(loadProgress < 125) {
                    text = "Loading Graphics";
                }else if(loadProgress < 150) {
                    text = "Loading Sounds";
                }else {
                  text = "Loading Levels";
                }
                Font currentFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                g.setFont(currentFont);
                g.drawString((text+(new String("...")).substring(0,(loadProgress%3))) , 88 - currentFont.stringWidth(text) / 2, 188, Graphics.TOP | Graphics.LEFT);
            }
        } else if(gameRunning && SOTMApp.backToMenu != 1) { // Draw tileMap
            int inset=0;
            // inset is 0, so the clip is the whole canvas.
            g.setClip(inset, 0, canvasWidth - (inset+inset), canvasHeight);
            // tutorial hints
            if(SOTMApp.bonusMode == 0 && (SOTMApp.actors[0][11]&0x80) == 0) {
                // triggerFlash may start hint 0 before the check below.
                triggerFlash();
                // A hint stays up for 80 frames. Index 6 jumps straight to frame 80 when
                // invincible is 0, so it is shown for only one frame.
                if(flashState == 1 && flashFrame < 80 && softkeysVisible) {
                    drawTutorial(g, flashIndex);
                    flashFrame++;
                    if(flashIndex == 6 && SOTMApp.invincible == 0) {
                        flashFrame = 80;
                    }
                }else {
                    flashFrame = 0;
                    flashState = 0;
                }
            }

            // The map clip and offset are the same as in the screen 1 branch.
            switch(SOTMApp.screenLayout) {

                case 0:
                    g.clipRect(0, 0, canvasWidth, canvasHeight - (softkeysVisible ? 22 : 0));
                    tileRenderer.paint(g, 0, 0);
                    break;
                case 1:
                    g.clipRect(0, 0, canvasWidth - (softkeysVisible ? 22 : 0), canvasHeight);
                    tileRenderer.paint(g, 0, 0);
                    break;
                case 2:
                    g.clipRect((softkeysVisible ? 22 : 0), 0, canvasWidth - (softkeysVisible ? 22 : 0), canvasHeight);
                    tileRenderer.paint(g, (softkeysVisible ? 22 : 0), 0);
                    break;
            }
            // The strip is copied to the 22 pixels kept free above. In layouts 1 and 2 the buffer
            // is 26 wide, but the clip shows only 22 of its columns.
            if(softkeysVisible) {
                g.setClip(inset, 0, canvasWidth - (inset+inset), canvasHeight);
                switch(SOTMApp.screenLayout) {

                    case 0:
                        g.clipRect(0, canvasHeight-22, canvasWidth, 22);
                        g.drawImage(hudBuffer, 0, canvasHeight-22, Graphics.TOP | Graphics.LEFT );
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                        break;
                    case 1:
                        g.clipRect(canvasWidth-22, 0, 22, canvasHeight);
                        g.drawImage(hudBuffer, canvasWidth-22, 0, Graphics.TOP | Graphics.LEFT );
                        break;
                    case 2:
                        g.clipRect(0, 0, 22, canvasHeight);
                        g.drawImage(hudBuffer, 0, 0, Graphics.TOP | Graphics.LEFT );
                        break;
                }
            }

            if(softkeysVisible) {
                // The softkey icons are sprites 18, 21 and 20 of bank 2. In layouts 1 and 2 they
                // are drawn through directGraphics, which wraps hudGraphics, so they go into
                // hudBuffer and reach the screen when the strip is next copied.
                g.setClip(0, 0, 176, 208);
                switch(SOTMApp.screenLayout) {

                    case 0:
                        g.drawImage(tileRenderer.spriteImages[2][18], 4,
                            getHeight() - 18, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(tileRenderer.spriteImages[2][21], 70,
                            getHeight() - 16, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(tileRenderer.spriteImages[2][20], 139,
                           getHeight() - 19, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 1:
                        directGraphics.drawImage(tileRenderer.spriteImages[2][18], 4, getHeight() - 20,
                            Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90);
                        directGraphics.drawImage(tileRenderer.spriteImages[2][21], 6,
                            getHeight() - 91 - 16, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90);
                        directGraphics.drawImage(tileRenderer.spriteImages[2][20], 4,
                            getHeight() - 186, Graphics.TOP | Graphics.LEFT, DirectGraphics.ROTATE_90);

                        break;
                    case 2:
                        directGraphics.drawImage(tileRenderer.spriteImages[2][18], 4,
                            3, Graphics.TOP | Graphics.LEFT, 270);
                        directGraphics.drawImage(tileRenderer.spriteImages[2][21], 6,
                            getHeight() - 91 - 49 + 16, Graphics.TOP | Graphics.LEFT, 270);
                        directGraphics.drawImage(tileRenderer.spriteImages[2][20], 4,
                            getHeight() - 13 - 19-8, Graphics.TOP | Graphics.LEFT, 270);
                        break;
                }
            }

            // While frozen is 1 or pendingAction is 0 or more, black bars cover 40 pixels at the
            // top and bottom in layout 0. In the other layouts they cover the left 22 columns and
            // 40 columns from x 154.
            if(softkeysVisible && (app.frozen == 1||SOTMApp.pendingAction > -1)) {
                        g.setColor(0);

                        switch (SOTMApp.screenLayout) {
                            case 0:
                                g.fillRect(0, 0, this.getWidth(), 40);
                                g.fillRect(0, this.getHeight() - 40, this.getWidth(), 40);
                                break;
                            case 1:
                            case 2:
                               g.fillRect(0, 0, 22, this.getHeight());
                               g.fillRect(176-22 , 0, 40, this.getHeight());
                                break;
                        }

            }

            // The meter has 10 slots, and the green fill is 10-bossHits in bonusMode 3 and
            // 8-bossHits in bonusMode 7. For example, 2 boss hits in mode 7 fill 6 slots.
            if(SOTMApp.bossHits > -1 && SOTMApp.bossHits < 8 &&
                    (SOTMApp.bonusMode == 7 || SOTMApp.bonusMode == 3)) {
                if(softkeysVisible) {
                        g.setColor(0xffffff);
                        switch(SOTMApp.screenLayout) {

                            case 0:
                                g.drawImage(tileRenderer.spriteImages[6][252], 80, 10, Graphics.TOP | Graphics.LEFT );
                                // All 10 slots are drawn white first, and then the first count
                                // slots are drawn green over them.
                                for(int j = 0; j < 10; j++) {
                                    g.fillRect(110+j*6,26, 5,4);
                                }
                                g.setColor(0xff00);
                                int count = 0;
                                if(SOTMApp.bonusMode == 3) {
                                    count = 10-SOTMApp.bossHits;
                                }else {
                                    count = 8-SOTMApp.bossHits;
                                }
                                for(int j = 0; j < count; j++) {
                                    g.fillRect(110+j*6,26, 5,4);

                                }
                                break;
                            case 1:
                                DirectUtils.getDirectGraphics(g).drawImage(tileRenderer.spriteImages[6][252], 12, 97,
                                    Graphics.VCENTER | Graphics.HCENTER, DirectGraphics.ROTATE_90);
                                for(int j = 0; j < 10; j++) {
                                    // In layout 1 the slots stack upward from y 73 to y 19. In
                                    // layout 2 they run downward from y 129 to y 183.
                                    g.fillRect(12,73-j*6, 4,5);
                                }
                                g.setColor(0xff00);
                                count = 0;
                                if(SOTMApp.bonusMode == 3) {
                                    count = 10-SOTMApp.bossHits;
                                }else {
                                    count = 8-SOTMApp.bossHits;
                                }
                                for(int j = 0; j < count; j++) {
                                    g.fillRect(12,73-j*6, 4,5);
                                }
                                break;
                            case 2:
                                DirectUtils.getDirectGraphics(g).drawImage(tileRenderer.spriteImages[6][252], 160, 111,
                                    Graphics.VCENTER | Graphics.HCENTER, 270);
                                for(int j = 0; j < 10; j++) {
                                    g.fillRect(156,129+j*6,4,5);
                                }
                                g.setColor(0xff00);
                                count = 0;
                                if(SOTMApp.bonusMode == 3) {
                                    count = 10-SOTMApp.bossHits;
                                }else {
                                    count = 8-SOTMApp.bossHits;
                                }
                                for(int j = 0; j < count; j++) {
                                    g.fillRect(156,129+j*6,4,5);
                                }
                                break;
                        }
                }
            }
        }

        // Only the loading and running-game branches reach this line; every other branch returns
        // earlier.
        needsRedraw = (fadeFrames > 0);
    }

    public void setKeyState(int keyCode, boolean ispressed) {
        // Both softkeys share slot 13, so the game loop can't tell them apart through keyStates.
        if(keyCode == -6 || keyCode == -7) {
                    keyStates[13] = ispressed;
                    return;
        }
        try {
            // getGameAction throws IllegalArgumentException for a code that isn't a valid key,
            // which the catch ignores. Keys with no game action map to 0.
            int index = getGameAction(keyCode);
            // A key event taken while attackState is 0 and input is not locked sets
            // SOTMApp.idleTimer to 0.
            if(SOTMApp.attackState == 0 && app.inputLocked == false) {
                SOTMApp.idleTimer = 0;
            }
            // Game actions run from 1 (UP) to 12 (GAME_D), so each valid key fits slots 0 to 12.
            // FIRE, for example, is 8.
            if (index < 13) {
                keyStates[index] = ispressed;
            }
        }catch(Exception ex)
            {}
    }

    public void keyPressed(int keyCode) {
        // Every key is ignored on screen 13.
        if(SOTMApp.screenState == 13) {
            return;
        }
        // Key code -10 is dropped before any screen sees it.
        if(keyCode == -10) {
            return;
        }
        // On screen 7 the left softkey turns sound on and plays sound 0 once, and the right
        // softkey turns it off; both lead to screen 8, and other keys do nothing.
        if(SOTMApp.screenState == 7) {
               if(keyCode==-6) {
                soundOption=0;
                if(soundOption == 0)  {
                    try {
                    app.sounds[0].setLoopCount(1);
                    app.sounds[0].start();
                    }catch(Exception ex) {

                    }
                }
                SOTMApp.screenState = 8;
              } else if(keyCode == -7) {
                   soundOption=1;
                   SOTMApp.screenState = 8;
              }
              return;
        }
        if(SOTMApp.screenState == 9) {
           // Down (raw -2 or key 8) moves to the next mode, up to 2. Up (raw -1 or key 2) moves
           // back, down to 0.
           if(keyCode == -2 || keyCode == KEY_NUM8) {
                        if(soundOption<2)
                               soundOption++;
            }
            else if(keyCode == -1 || keyCode == KEY_NUM2) {
                        if(soundOption>0)
                               soundOption--;
            }
            // Key 5, raw -5 or the left softkey confirms the mode. For example, mode 1 turns an
            // entry "X" in menuTexts[9][4] into "4X".
            if(keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -6) {

                // Each row holds four single-digit prefixes for the selected screen mode. They are
                // prepended to menuTexts[9][4..7], so choosing this more than once stacks the
                // prefixes.
                int mat[][]=new int[][] {{2,4,6,8},{4,8,2,6},{6,2,8,4}};
                SOTMApp.menuTexts[9][4]=""+mat[soundOption][0]+SOTMApp.menuTexts[9][4];
                SOTMApp.menuTexts[9][5]=""+mat[soundOption][1]+SOTMApp.menuTexts[9][5];
                SOTMApp.menuTexts[9][6]=""+mat[soundOption][2]+SOTMApp.menuTexts[9][6];
                SOTMApp.menuTexts[9][7]=""+mat[soundOption][3]+SOTMApp.menuTexts[9][7];
                // Mode 0 leaves menuTexts[10] as it is; the other modes replace entries 9 and 10
                // with fixed contact text and blank entry 11.
                switch(soundOption) {
                    case 0:
                        break;
                    default:
                        SOTMApp.menuTexts[10][9]="support@studio.example";
                        SOTMApp.menuTexts[10][10]="www.studio.example";
                        SOTMApp.menuTexts[10][11]="";
                        break;
                }
               SOTMApp.screenState =  10;
            }
            return;
        }
        else if(SOTMApp.screenState == 15) {
           // On screen 15 selectedItem moves from 0 to 4. Confirming copies rows 0 and 1 into
           // soundOption, or rows 2 to 4 into cursor as 0 to 2.
           if(keyCode == -2 || keyCode == KEY_NUM8) {
                        if(selectedItem<4)
                               selectedItem++;
            }
            else if(keyCode == -1 || keyCode == KEY_NUM2) {
                        if(selectedItem>0)
                               selectedItem--;
            }
            if(keyCode == KEY_NUM5 || keyCode == -5) {
                if(selectedItem<2)
                    soundOption = selectedItem;
                else
                    cursor = selectedItem-2;
            }
            // The left softkey leaves for screen 16, playing sound 4 if sound is on. This branch
            // doesn't return, so other keys go on to the checks below and reach setKeyState at the
            // end.
            if(keyCode == -6) {
                if(soundOption == 0) {
                  try {
                    app.sounds[4].start();
                  }catch(Exception ex) {

                  }
                }
              SOTMApp.screenState = 16;
            }
        }

        else if(SOTMApp.screenState == 17) {
             if(keyCode == -2 || keyCode == KEY_NUM8) {
                        soundOption = 1-soundOption;
            }
            else if(keyCode == -1 || keyCode == KEY_NUM2) {
                        soundOption = 1-soundOption;
            }
            if(keyCode == KEY_NUM5 || keyCode == -5) {
                if(soundOption == 1) {
                     SOTMApp.screenState =  16;
                }else {
                     SOTMApp.screenState =  25;
                }
            }
        }

        // Screen 12: the key is recorded first, so isFireHeld can see it.
        if(SOTMApp.screenState == 12) {
            setKeyState(keyCode, true);
            // Keys are ignored unless Fire is held. Only then does a key leave the summary.
            if(app.isFireHeld() == false) {
                    return;
            }
            // After a game over, the game goes back toward the menu, and the player names a high
            // score if findScoreRank finds a place. Otherwise screen 100 follows.
            if(SOTMApp.bonusMode == 9) {
                    softkeysVisible = false;
                    SOTMApp.bonusMode = 10;
                                                // A place stores the score at menuIndex with the
                                                // placeholder name "NAME", puts the naming row at 3
                                                // + menuIndex and sets cursor to 0. Without a place
                                                // cursor becomes 1.
                                                if(app.findScoreRank()>0) {
                                                    SOTMApp.namingRow = (byte)(3+app.menuIndex);
                                                    cursor = 0;
                                                    app.highScoreNames[app.menuIndex] = "NAME";
                                                    app.highScores[app.menuIndex] = SOTMApp.actors[0][8];
                                                }else {
                                                    cursor = 1;
                                                }
                                                SOTMApp.backToMenu = 1;
                                                // Clears the fire slot that setKeyState has just
                                                // set.
                                                keyStates[FIRE] = false;
                } else {
                  SOTMApp.screenState = 100;
                }
            return ;
        }

        if(SOTMApp.screenState == 11) {
            setKeyState(keyCode, true);

                // While Up or Down is held, every key just flips the Yes/No cursor between 7 and
                // 8 and nothing else happens.
                if (app.isUpHeld() || app.isDownHeld()) {
                    cursor = cursor == 7 ? 8 : 7;
                    return;
                }

            if(app.isFireHeld() == false) {
                    return;
            }

                // With the score rows showing, Fire ends the game: bonusMode becomes 1, the score
                // is updated and the same high-score steps as on screen 12 run.
                if(SOTMApp.confirmChoice == 1) {
                                    SOTMApp.screenState = 1;
                                    softkeysVisible = false;
                                    SOTMApp.bonusMode = 1;
                                                app.updateScore(false);
                                                if(app.findScoreRank() > 0) {
                                                        SOTMApp.namingRow = (byte)(3 + app.menuIndex);
                    cursor = 0;
                    app.highScoreNames[app.menuIndex] = "NAME";
                    app.highScores[app.menuIndex] = SOTMApp.actors[0][8];
                                                }else {
                                                    cursor = 1;
                                                }
                                                SOTMApp.backToMenu = 1;
                                                keyStates[FIRE] = false;
                } else {
                                    // cursor 7 is Yes and restarts the level. With No chosen while
                                    // the prompt is showing, confirmChoice becomes 1, so the next
                                    // paint shows the score rows.
                                    if(cursor == 7) { // RESTART LEVEL
                    // resuming is raised around resetActors so the game loop does not run partway
                    // through the reset. Health is then refilled to 5.
                    app.restoreState();
                    SOTMApp.resuming = true;
                    app.resetActors();
                    SOTMApp.resuming = false;
                    SOTMApp.actors[0][4] = 5;
                    if(SOTMApp.muted == 0 && SOTMApp.soundMode == 0) {
                        try  {
                            // The music index is bonusMode + 1, capped at 5. bonusMode 2 plays
                            // sound 3, and bonusMode 6 plays sound 5.
                            int sound = SOTMApp.bonusMode+1;
                            if(sound > 4) {
                                sound = 5;
                            }
                            for(int i = 0; i < app.sounds.length; i++)  {
                                app.sounds[i].stop();
                            }
                            if(SOTMApp.soundMode == 0) {
                                // setLoopCount(-1) makes the player repeat until it is stopped.
                                app.sounds[sound].setLoopCount(-1);
                            }else {
                                app.sounds[sound].setLoopCount(1);
                            }
                            app.sounds[sound].start();
                        }catch(Exception ex) {
                            System.out.println(" sound started error 8"+ex);
                        }
                    }
                                    SOTMApp.screenState = 100;
                                    return;
                                } else if(SOTMApp.confirmChoice == 0) {
                                    SOTMApp.confirmChoice = 1;
                                    return;
                                }
                }
                return ;
        }

        // On screen 22 the select key clears the renderer's queue and moves to screen 55.
        if(keyCode == -5  && SOTMApp.screenState == 22 ) {
            tileRenderer.clearQueue();
            SOTMApp.screenState = 55;
            return;
        } else if(keyCode == -6 || keyCode == -5) {
            if( SOTMApp.screenState == 13) {
                SOTMApp.bonusMode = 9;
                return;
            }
        }
        // In layout 0 the left softkey toggles between screens 22 and 23. Each branch returns, so
        // one press flips the screen once.
        if(keyCode == -6 ) {
            if(SOTMApp.screenState == 22 && SOTMApp.screenLayout == 0) {
                    SOTMApp.screenState = 23;
                return;
            }
        }
        if(keyCode == -6 ) {
            if(SOTMApp.screenState == 23 && SOTMApp.screenLayout == 0) {
                SOTMApp.screenState = 22;
                return;
            }
        }
        // The right softkey leaves screen 22 or 23 for screen 20 in layout 0.
        if( keyCode  == -7) {
            if((SOTMApp.screenState == 22 || SOTMApp.screenState == 23)
                    && SOTMApp.screenLayout == 0) {
                SOTMApp.screenState = 20;
                return;
            }
        }
        // Any left-softkey press not handled above is dropped. Among softkey presses, only the
        // right softkey reaches slot 13 through this method.
        if(keyCode == -6) {
            return;
        }
        setKeyState(keyCode, true);
    }

    /**
     * Releases always go through setKeyState, even on screens where keyPressed returned early, so
     * held slots are cleared.
     */
    public void keyReleased(int keyCode) {
        setKeyState(keyCode, false);
    }

    /**
     * Only hint 0 is started here, and only while its flag in tutorialShown is 0.
     */
    public void triggerFlash() {
        // This starts hint 0 once, while actor slot 0 is between 1 and 99 and tutorialShown[0] has
        // not yet been marked.
        if(SOTMApp.actors[0][0] > 0 && SOTMApp.actors[0][0] < 100 && tutorialShown[0] == 0) {
            flashIndex = 0;
            flashState = 1;
            tutorialShown[flashIndex] = 1;
        }
    }
    /**
     * The hint text is centred on the long side of the current layout. Its first line goes at y
     * 130 while actors[0][1] is below 100, and at y 20 otherwise.
     */
    public void drawTutorial(Graphics g, int indexInInfoStrings) {
        int wd = 0, ht = 0;
        switch(SOTMApp.screenLayout) {

            case 0:
                wd =  176;
                ht =  208;
                break;
            case 1:
            case 2:
                wd =  208;
                ht =  176;
                break;
        }
        int overrideFlashFrameLowerBound = 40;


        g.setColor(0);
        Font currentFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(currentFont);
        int ind;
        switch (indexInInfoStrings) {
            case 3:
                if (flashFrame < overrideFlashFrameLowerBound) {
                    for (byte i = 0; i < 3 ; i++) {
                        // x assumes 8 pixels per character: in layout 0, a 12-character line
                        // starts at 88 - 48 = 40.
                        app.drawText(tutorialTexts[indexInInfoStrings][i], (wd / 2) - (tutorialTexts[indexInInfoStrings][i].length() * 8) / 2,
                            ((SOTMApp.actors[0][1]<100?130:20))+10*i, 1, 32);
                    }
                } else {
                    ind = 0;
                    for (byte i = 3; i < tutorialTexts[indexInInfoStrings].length; i++) {
                        app.drawText(tutorialTexts[indexInInfoStrings][i], (wd / 2) - (tutorialTexts[indexInInfoStrings][i].length() * 8) / 2,
                            ((SOTMApp.actors[0][1]<100?130:20))+10*ind++, 1, 32);
                    }
                }
                return;
            default:
                break;

        }

        for (byte i = 0; i < tutorialTexts[indexInInfoStrings].length; i++) {
            app.drawText(tutorialTexts[indexInInfoStrings][i], (wd / 2) - (tutorialTexts[indexInInfoStrings][i].length() * 8) / 2,
                ((SOTMApp.actors[0][1]<100?130:20))+10*i, 1, 32);
        }
    }

    /**
     * Takes a rectangle in bar coordinates, with x along the bar and y across its 22 pixels, and
     * maps it to the strip's orientation. For x 10, y 0, width 20 and height 5, layout 2 fills
     * (17, 10, 5, 20) and layout 1 fills (0, canvasHeight - 30, 5, 20).
     */
    public void fillHudRect(int x, int y, int wd, int ht) {
        hudGraphics.setColor(0);
        switch(SOTMApp.screenLayout) {
            case 0:
                    hudGraphics.setClip(0, 0, canvasWidth, 22);
                    hudGraphics.fillRect(x, y, wd, ht);
            break;
            case 1:
                hudGraphics.setClip(0, 0, 22, canvasHeight);
                hudGraphics.fillRect(y, canvasHeight-x-wd, ht, wd);
                break;
            case 2:
                hudGraphics.setClip(0, 0, 22, canvasHeight);
                hudGraphics.fillRect(22-y-ht, x, ht, wd);
                break;

        }
    }

    /**
     * index is the position along the bar. The 8 by 8 cell is cleared black and the glyph is drawn
     * from bank 1 at sprite 130 + digit, so digits 0 to 9 use sprites 130 to 139.
     */
    private void drawDigit(int digit, int index) {
        try {
            switch(SOTMApp.screenLayout) {

                case 0:
                    hudGraphics.setColor(0);
                    hudGraphics.fillRect(index, 8, 8, 8);
                    hudGraphics.drawImage(tileRenderer.spriteImages[1][104 + digit + 26], index, 8, Graphics.TOP | Graphics.LEFT);
                    break;
                case 1:
                    hudGraphics.setColor(0);
                    // Layout 1 counts positions up from the bottom of the strip, and layout 2
                    // counts down from the top.
                    hudGraphics.fillRect(8, canvasHeight-index-7, 8, 8);
                    directGraphics.drawImage(tileRenderer.spriteImages[1][104 + digit + 26],
                        8, canvasHeight-index-7, Graphics.LEFT | Graphics.TOP,90);
                    break;
                case 2:
                    hudGraphics.setColor(0);
                     hudGraphics.fillRect(6, index, 8, 8);
                    directGraphics.drawImage(tileRenderer.spriteImages[1][104 + digit + 26],
                        6, index, Graphics.LEFT | Graphics.TOP,270);
                    break;
            }
        }catch(Exception ex) {

        }
        // The flag is set even when the try above failed.
        needsRedraw = true;
    }

    public void drawLives(int lives) {
        // Values of 5 and above show as 05, so the first digit is 0 for any value up to 5.
        if (lives >= 5) {
            lives = 5;
        }
        drawDigit(lives / 10, 23);
        drawDigit(lives % 10, 31);
    }

    /**
     * Only the two digits of a value from 0 to 99 map to digit glyphs. In layout 0 they go at 95
     * and 103, and in the other layouts at 111 and 119.
     */
    public void drawScoreDigits(int score) {
        switch(SOTMApp.screenLayout) {
            case 0:
                drawDigit(score / 10, 96 - 1);
                drawDigit(score % 10, 104 - 1);
                break;
            case 1:
                drawDigit(score / 10, 104 - 1+8);
                drawDigit(score % 10, 112 - 1+8);
                break;
            case 2:
                drawDigit(score / 10, 104 - 1+8);
                drawDigit(score % 10, 112 - 1+8);
                break;
        }
    }

    /**
     * The two digits sit at the far end of the bar: on a 176-wide layout 0 strip they go at 158
     * and 166.
     */
    public void drawCounter(int newCount) {
        switch(SOTMApp.screenLayout) {
            case 0:
                drawDigit(newCount / 10, canvasWidth - 17 - 1);
                drawDigit(newCount % 10, canvasWidth - 9 - 1);
                break;
            case 1:
            case 2:
                drawDigit(newCount / 10, canvasHeight - 17 - 1);
                drawDigit(newCount % 10, canvasHeight - 9 - 1);
                break;
        }
    }
}
