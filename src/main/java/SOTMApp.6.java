import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SOTMApp extends MIDlet implements Runnable {

	public static boolean paused = false;
	public static boolean music = false;
	public static int animState = 0;
	public static byte drawMode = 0;
	public static int loopMode = 0;
	public static int keysPressed = 0;
	public static boolean breakPending;
	public static byte facing = 0;
	public static byte upperAnim = -1;
	public byte animFrame = 0;
	public byte climbState = 0;
	public static int characterId;
	public static Player[] sounds = new Player[16];
	private static byte[] bytes;
	public boolean backwards = false;
	public static byte dirY = 0;
	public short diff = 0;
	public static byte jumpTimer = 0;
	private static short[][] levelData;
	public static long startTime = 0L;
	public static long frameTimeStamp = 0L;
	public static String[][] messages;
	public String[] lines;
	public long[] times;
	private static int[][] blockQueue;
	private static short[] wallChecks;
	private static byte[] cellFlags;
	private static int[][] objectStates;
	private static int[][] levelScores;
	private static int extraLives = 0;
	private static int bonusCount = 0;
	private static int savedLevel = 0;
	private static int[] highScores = new int[5];
	private static long lastUpdate = 0L;
	private static byte fireTimer;
	public static int[][] actors;
	private static int mapX;
	private final int viewHeight;
	private int objectCount;
	private int[] activeObjects;
	private static short[] sineTable;
	private static byte[] tileBytes;

	/**
	 * Quarter-wave table used by waveValue.
	 */
	private static final byte[] sinTable = { 0, 25, 51, 76, 100, 123, -112,
			-92, -74, -58, -44, -31, -21, -13, -7, -3 };

	private static Thread gameThread;
	public static TileMapRenderer renderer;
	private static GameCanvas canvas;

	// control vars
	private boolean running;
	public boolean loaded;

	public static String[][] labelSets;
	public static int keyState;
	private static int cameraX;
	private static Random random;
	public static String[] currentMenu;
	public static int bonusMode;
	private static int cameraY;
	public int backSprite;

	private void placeTile(int tilePixX, int tilePixY, int newTile) {
		renderer.tileMap[ tilePixX + tilePixY * mapX ] = (short) newTile;
		// The redraw starts eight pixels above the tile and covers two tile rows.
		renderer.drawRegion(tilePixX << 3, ( tilePixY << 3 ) - 8, 8, 16 );
		queueBlockEvent(3, random.nextInt() & 2, tilePixX << 3,
				( tilePixY << 3 ) + 16);
	}

	private void replaceTiles(int pixX, int pixY, int oldTile, int newTile) {

if (keyState == 0 && loopMode == 1)
	{
			try {
				// Every player is stopped before the level track starts, so only track 12 plays.
				for (int lm = 0; lm < sounds.length; lm++) 
				{
			sounds[lm].stop();
		}
		sounds[12].start(); //start the level itself
			} catch (Exception e) {
				System.out.println(new StringBuffer().append(" sound started error 4").append(e).toString());
			}
	}

int horzSlide;

		// Fills to the right from the hit tile for as long as the old tile repeats, and counts how
		// far it went.
		for (horzSlide = 0; renderer.tileMap[ (pixX >> 3) + (pixY >> 3) * mapX + horzSlide] == oldTile; horzSlide++) {
		renderer.tileMap[ (pixX >> 3) + (pixY >> 3) * mapX + horzSlide] = (short) newTile;
		queueBlockEvent(3, random.nextInt() & 3, pixX + (horzSlide << 3),
				pixY + 16);
	}
int horzSlide2;

		// Starts one to the left so the hit tile is not counted twice, then fills leftward.
		for (horzSlide2 = -1; renderer.tileMap[ (pixX >> 3) + (pixY >> 3) * mapX + horzSlide2] == oldTile; horzSlide2--) {
		renderer.tileMap[ (pixX >> 3) + (pixY >> 3) * mapX + horzSlide2] = (short) newTile;
		queueBlockEvent(3, random.nextInt() & 3, pixX + (horzSlide2 << 3),
				pixY + 16);
	}

			if(bonusMode == 1){
				// In bonus mode the leftmost replaced tile becomes tile 460.
				renderer.tileMap[ (pixX >> 3) + (pixY >> 3) * mapX + horzSlide2+1] = 460;
			}
	// The redraw spans both runs, and the rows above and below, so the whole changed strip is
	// repainted at once.
	renderer.drawRegion(pixX + (horzSlide2 << 3), pixY - 8, (Math.abs(horzSlide2) + horzSlide) << 3, 24);

breakPending = false;
	}

	private void allocObjectList() {
		activeObjects = new int[0x10];
	}

	// first quadrant of the sine, 65536 at the quarter turn
	private static int sineEntry(int index) {
		// Index 256 is the quarter turn itself, one past the 256-entry table, so it returns the
		// peak directly instead of reading out of range.
		if (index < 256) {
			// The mask treats table entries as unsigned, so values above 32767 stay positive up to
			// 65535.
			return sineTable[index] & 0xffff;
		}
		return 65536;
	}

	// angle in 1024 steps per full turn
	private static int sin(int angle) {
		// The angle is masked to 0..1023, so negative and large angles wrap; the top two bits of
		// that select the quadrant, for example 300 is in the second quadrant and reads entry 512
		// - 300 = 212.
		int wrapped = angle & 0x3ff;
		switch (wrapped & 0x300) {
		case 0:
			return sineEntry(wrapped);
		case 256:
			return sineEntry(512 - wrapped);
		case 512:
			return -sineEntry(wrapped - 512);
		case 768:
			return -sineEntry(1024 - wrapped);
		default:
			return 0;
		}
	}

	private static int cos(int angle) {
		// Cosine is sine shifted a quarter turn, which is 256 steps out of the 1024.
		return sin(angle + 256);
	}

	private int pixelHeight(int pixX, int pixY, int fromY) {
	    int i;
	    int type = getTile(pixX, pixY);

	    // The getTile values 65534 and 65535 are handled apart from the table and report a fixed
	    // height of 8.
	    if (type == 65535)
	      return 8; 
	    
	    if (type == 65534)
	      return 8;
	    else {
	      // A negative tile value marks a mirrored tile, so the column inside the tile is read
	      // from the right and the low 15 bits give the tile number.
	      if (type < 0) {
	        i = 7 - (pixX & 7);
	        i += ((type & Short.MAX_VALUE) << 3);
	      } else {
	        i = (pixX & 7);
	        i += (type << 3);
	      } 

	      // Each tile has eight one-byte height entries, one per pixel column, read as unsigned.
	      return tileBytes[i] & 0xff;

		}

	}

	private int checkSolid(int yPrev, int posX, int posY,
			int oneWay) {
		int type = getTile(posX, posY);
		// When oneWay is negative, tiles 507 and 508 report a full 8-pixel offset.
		if ((type == 507 || type == 508) && oneWay < 0)
			return 8;

		// Tiles 65534 and 65535 give no offset here.
		if ((type == 65534 || type == 65535))
			return 0;

		return groundOffset(yPrev, posX, posY, oneWay);
	}

	private int groundOffset(int yPrev, int posX, int posY, int oneWay) {
		int moving;

		// Moving objects are checked before the tile map, so a platform takes priority over the
		// ground under it.
		for (int i = 0; i < objectCount; i++) {
			int[] obj = objectStates[activeObjects[i]];
			switch (obj[0]) {

			case 3: // blue spring
				if (posX < obj[2] - 12 || posX > obj[2] + 12)
					break;

				if (posY >= obj[3] - 6 && posY <= obj[3] + 2) {
					if (oneWay < 0)
						return 8;
					else
						return obj[3] - posY;
				}
				break;


			case 4:
			case 14: // rising ground
				// The platform swings sideways by a triangle wave of yPrev using the object's
				// speed and phase fields.
				moving = triangle(yPrev, obj[5], obj[6]);
				if (posX >= obj[2] + moving - 14
						&& posX <= obj[2] + moving + 14
						&& posY >= obj[3] - 8 && posY <= obj[3])
					return obj[3] - posY;
				break;
			case 5: // lowering ground
				// This platform's wave moves it vertically instead of sideways.
				moving = triangle(yPrev, obj[5], obj[6]);
				if (posX >= obj[2] - 14 && posX <= obj[2] + 14
						&& posY >= obj[3] + moving - 8
						&& posY <= obj[3] + moving)
					return obj[3] + moving - posY;
				break;
			default:
				break;
			}
		}

		// The low four bits of a height entry give the surface row inside the tile and the high
		// four bits give a separate offset value.
		int h = pixelHeight(posX, posY, 0),
		bot = h >> 4;

		// If the point is at or below the surface row, the ground is measured from the tile below,
		// eight pixels further down.
		if ((posY & 7) >= (h & 0xF)) { // below ground
			// then find the ground below
			return 8 + (pixelHeight(posX, posY + 8, 1) >> 4) - (posY & 7);
		} else // above ground
		{
			// With no offset in this tile, the tile above is checked, and a full-height tile there
			// lifts the result above this tile.
			if (bot == 0) {
				h = pixelHeight(posX, posY - 8, 1);
				if ((h & 0xF) == 8)

					bot = (h >> 4) - 8;
			}
			return bot - (posY & 7);
		}

	}

	private int groundDistance(int yPrev, int posX, int posY) {
		return groundOffset(yPrev, posX, posY, 0);
	}

	private int slopeDirection(int slopeX, int slopeY) {
		int type = getTile(slopeX, slopeY);
		int val;

		switch (type & 0x7FFF) {
		case 444:
		case 457:
			val = 0;
			break;

		case 445:
		case 456:
			val = -1;
			break;

		default:
			// 3 is returned for any tile that is not one of the four slope tiles, and callers can
			// test it apart from the slope values 0 and -1.
			return 3; // not slope
		}

		// the high bit marks a mirrored tile
		return (type & 0x8000) == 0 ? val : -val;
	}

	private int waveSlope(int yPrev, int speed, int startingY) {
		// The change of the triangle wave between consecutive positions, so it is +1 while rising
		// and -1 while falling.
		return triangle(yPrev, speed, startingY) -

		triangle(yPrev - 1, speed, startingY);

	}   

	private int waveValue(int yPrev, int yCurr) {
		// One full wave spans 132 positions, halved into 66 steps; steps 0 to 15 rise, 16 and 17
		// hold the peak, 18 to 33 fall, and 34 to 65 repeat the shape negated.
		int i = (yPrev % 132) / 2;
		if (i < 16) // values from sinTable
			return sinTable[i] & 0xFF;
		if (i < 18)
			return 256;
		if (i < 34) // descending values from sinTable
			return sinTable[33 - i] & 0xFF;
		if (i < 49) // descending negative values from sinTable
			return -( sinTable[i - 33] & 0xFF );
		if (i < 51)
			return -256;
		return -( sinTable[66 - i] & 0xFF );
	}

	private int triangle(int xpos, int length, int startOffset) {
		// The period is twice the length, so the value climbs from 0 to length and then falls
		// back; with length 10, an input of 13 gives 20 - 13 = 7.
		int i = (xpos + startOffset) % (length << 1); // full up and down
		if (i < length) // ascending
			return i;
		// descending
		return (length << 1) - i;
	}

	// ===== Core =====

	public SOTMApp() {	
		viewHeight = 16;
		backSprite = 0;
		canvas = new GameCanvas(this);

		initStory();

		Display.getDisplay(this).setCurrent(canvas);
		loadResources();
		canvas.pendingText = System.getProperty("microedition.platform");
	}

	public void loadResources() {

		labelSets = new String[][] {
{"START","HELP","SETTINGS","HIGH SCORES","ABOUT","EXIT"},
{"CONTINUE GAME","NEW GAME","MAIN MENU"},
new String[] {}, new String[] {},

{"ALVEY'S WORLD","OTIS' WORLD","MASK'S WORLD","LOKI'S WORLD","ALVEY'S BONUS WORLD!","OTIS' BONUS WORLD!","MASK'S BONUS WORLD!","LOKI'S BONUS WORLD!"},
{"", "", "", "", "", "", "", "", ""},


{"SOUND SETTINGS","RESET SCORES","MAIN MENU"},

{"HELP","","Odin's furious with","Loki. Thanks to his","mischievousness, a","child has been born","of the Mask! Humans","are not capable of","controlling such","power. Loki's out on","the mission - he wants","his Mask back, and"},

{"HELP","","will stop at nothing,","not even kidnapping,","to get it back.\t","PLAY AS ALVEY AVERY","- THE SON OF THE MASK,","FACING TIM, LOKI AND ","A VARIETY OF","INTERESTING OBSTACLES","IN MAKE-BELIEVE","WORLDS."},

{"Help","","Controls","","/Up    - Jump        ","/Left  - Move left   ","/Right - Move right  ","/Down  - Break ground","5/D-Pad - Shoot       ","          gum-ball    ","right                 ","soft key- pause game  "},

{"Son of the Mask","v1.1.1","February 2005.","TM (05) Film Co.","Pictures Corp.","Copyright 2005,","Example Studio Ltd.","Licensed&Distributed","by Example Studio Ltd.", "support@studio", ".example","www.studio.example"},

{"Music only","Effects only","Mute","back"},
{"yes", "no"}

		};

		renderer = new TileMapRenderer(canvas);
		canvas.setSprites(renderer);

		try {
			renderer.sourceImage = Image
					.createImage("/til.png");
		} catch (Exception e) {

		}

		random = new Random();

		// Sixty levels, each with twelve scores and one extra entry for the bonus.
		levelScores = new int[60][12 + 1]; // levels, and an extra one for Bonus

			 try {
	for (int i = 0; i < sounds.length; i++) 
	{
		try {

			sounds[i] = Manager.createPlayer(
					 getClass().getResourceAsStream("thm" +i + ".mid"), "audio/midi");
			sounds[i].realize();

		}

		catch (Exception e) {
		}

	}

    DataInputStream in = new DataInputStream(getClass().getResourceAsStream(
					"/spr"));

				//sprites
				renderer.spriteData = new byte[264][];

				for (int i = 0; i < 264; i++) {

					int wid = in.readUnsignedByte();
					int hei = in.readUnsignedByte();
					// Each sprite is preceded by its width and height bytes and followed by 58
					// further bytes, so the buffer holds the 2 header bytes, the pixels and those
					// 58 bytes, wid * hei + 60 in all.
					renderer.spriteData[i] = new byte[wid * hei + 12 * 5];
					renderer.spriteData[i][0] = (byte) wid;
					renderer.spriteData[i][1] = (byte) hei;
					in.readFully(renderer.spriteData[i], 2, wid * hei + 58);

				}
				in.close();

				levelData = new short[6][3];
				levelData[0] = new short[45];
				in = new DataInputStream(getClass().getResourceAsStream("/data0"));
				levelData[0] = readShorts(in, levelData[0].length);
 
				levelData[1] = new short[51];
				in = new DataInputStream(getClass().getResourceAsStream("/data1"));
				levelData[1] = readShorts(in, levelData[1].length);

				levelData[2] = new short[108];
				in = new DataInputStream(getClass().getResourceAsStream("/data2"));
				levelData[2] = readShorts(in, levelData[2].length);


				levelData[3] = new short[36];
				in = new DataInputStream(getClass().getResourceAsStream("/data3"));
				levelData[3] = readShorts(in, levelData[3].length);

				levelData[4] = new short[48];
				in = new DataInputStream(getClass().getResourceAsStream("/data4"));
				levelData[4] = readShorts(in, levelData[4].length);

				levelData[5] = new short[24];
				in = new DataInputStream(getClass().getResourceAsStream("/data5"));
				levelData[5] = readShorts(in, levelData[5].length);


				in = new DataInputStream(getClass().getResourceAsStream("/pal"));
				renderer.paletteData = new byte[8][];
				for (int i = 0; i < 8; i++) {
					renderer.paletteData[i] = readBytes(in, 780);
				}
				in.close();

			 } catch (Exception e) {
				e.printStackTrace();

			 }
        		
		renderer.allocateTables();
        canvas.onResume(); 

		sineTable = loadShorts("/sin", 0x100);
		tileBytes = loadBytes("/alt", 0x1000);

	}

	/**
	 * This uses the record store to return *only* the high score saved.
	 *
	 *
	 * @return the value of the high score, if it is not found it returns the
	 *         number you sent.
	 */

	private int loadScore(String fileName, int defaultScore) {
try {
		RecordStore hi = RecordStore.openRecordStore(fileName, true);
		RecordEnumeration recEnum = hi.enumerateRecords(null, null, false);
		if (recEnum.hasNextElement()) {
			byte[] tempScr = recEnum.nextRecord();
			hi.closeRecordStore();
			// Only the first two bytes are read, big-endian and unsigned, so the result is 0 to
			// 65535; a saveScore value of 70000 (0x11170) comes back as 0x1170, which is 4464.
			return (tempScr[0] << 8) & 0xFF00 | (tempScr[1] & 0xFF);
		} else {
			hi.closeRecordStore();
		}
} catch (Exception e) {
  e.printStackTrace();
 }

		return defaultScore;
	}

	public static void saveGame() {
		ByteArrayOutputStream os = null;
		DataOutputStream out = null;
		try {
			os = new ByteArrayOutputStream();
			out = new DataOutputStream(os);

			// The field order here must match loadGame exactly, since the record has no tags or
			// version.
			out.writeShort(savedLevel);

			for (int k = 0; k < 60; k++) {
				for (int i = 0; i < 12 + 1; i++)
				{

					out.writeInt(levelScores[k][i]);
					
				}            
			}

			out.writeShort(extraLives);
			out.writeShort(bonusCount);

			for (int l = 0; l < 5; l++) {
				out.writeShort(highScores[l]);
				
			}

			out.writeLong(lastUpdate);

			byte[] data = os.toByteArray();

			RecordStore hi = RecordStore.openRecordStore("game", true);
			if (hi.getNumRecords() == 0) {
				hi.addRecord(data, 0, data.length);

			} else {
				// Record 1 is the one record ever added to this store, so it is overwritten in
				// place.
				int recordId = 1;        

				hi.setRecord(recordId, data, 0, data.length);
			}
			hi.closeRecordStore();
			out.close();
			out = null;
			os.close();
			os = null;
		} catch (Exception ex) {
		}
	}

	public boolean loadGame() {
		try {
			RecordStore hi = RecordStore.openRecordStore("game", true);
			if (hi.getNumRecords() > 0) {
				byte[] data = hi.getRecord(1);
				if (data != null) {
					ByteArrayInputStream is = new ByteArrayInputStream(data);
					DataInputStream in = new DataInputStream(is);

					// Fields are read in the same order saveGame writes them.
					savedLevel = in.readShort() ;

					for (int k = 0; k < 60; k++) {
						for (int i = 0; i < 12 + 1; i++)
							levelScores[k][i] = in.readInt();
					}

					extraLives = in.readShort();
					bonusCount = in.readShort();


					for (int l = 0; l < 5; l++) {
						highScores[l] = in.readShort();  
						
					}

					lastUpdate = in.readLong();

					in.close();
					in = null;
					is.close();
					is = null;
					hi.closeRecordStore();
					// The store is closed on the success path here, and on the path below when it
					// is empty; an exception skips both closes.
					return true;
				}
			}
			hi.closeRecordStore();
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * This will save only *one* value as the high score, it does not check
	 * whether the one being saved is the highest.
	 *
	 * @param fileName
	 *            the filename to save at, if the file doesn't exist it is
	 *            created.
	 * @param score
	 *            the score to use.
	 */

	private void saveScore(String fileName, int score) {
		byte[] tempScr = new byte[2];
		// Only the low 16 bits are kept, matching the two bytes loadScore reads back.
		tempScr[0] = (byte) (score >> 8);
		tempScr[1] = (byte) score;

try {
	RecordStore.deleteRecordStore(fileName);
 } catch(Exception e) {
  e.printStackTrace();
	}


try {
		RecordStore hi = RecordStore.openRecordStore(fileName, true);
		hi.addRecord(tempScr, 0, tempScr.length);
		// The store was deleted just before, so this add always creates the store's only record; a
		// failed delete leaves earlier records in place and loadScore still returns the first one
		// enumerated.
		hi.closeRecordStore();
} catch(Exception e) {
  e.printStackTrace();
 }

	}

	/**
	 * Convenience method for reading fixed-sized byte arrays from files.
	 *
	 * @param in
	 *            the DataInputStream to read from.
	 * @param n
	 *            the amount of bytes to read.
	 * @return the byte array contained within the input stream.
	 * @throws IOException
	 *             if input issues happen.
	 */

	private static byte[] readBytes(DataInputStream in, int n)
	throws IOException {
		byte[] data = new byte[n];
		in.readFully(data);
		return data;
	}

	public byte[] loadBytes(String fileName, int n) {
		byte[] result = null;
		try {
			DataInputStream in = new DataInputStream(getClass()
					.getResourceAsStream(fileName));
			result = readBytes(in, n);
			in.close();
		} catch (IOException ex) {
		}
		return result;
	}

	/**
	 * Convenience method for reading fixed-sized short arrays from files.
	 *
	 * @param in
	 *            the DataInputStream to read from.
	 * @param n
	 *            the amount of shorts to read.
	 * @return a short array contained within the input stream.
	 * @throws IOException
	 *             if input issues happen.
	 */

	private static short[] readShorts(DataInputStream in, int n)
	throws IOException {
		short[] result = new short[n];
		for (int i = 0; i < n; i++)
			result[i] = in.readShort();
		return result;
	}

	private short[] loadShorts(String fileName, int n) {
		short[] result = null;
		try {
			DataInputStream in = new DataInputStream(getClass()
					.getResourceAsStream(fileName));
			result = readShorts(in, n);
			in.close();
		} catch (IOException ex) {
		}
		return result;
	}

	public void startApp() throws MIDletStateChangeException {
		if (!running) {
			gameThread = new Thread(this);
			gameThread.start();
		}
		running = true;
	}

	public void pauseApp() {
		loaded = true;
	}

	public void destroyApp(boolean force)
	throws MIDletStateChangeException {
	}

	// one step of resource loading, with progress repaint every fourth step
	private void onKey(int keyCode, int gameAction) {

		if (keyCode == 79) 
		{
			dirY = 0x45;

			// Blocks the loading thread until dirY is changed to 0x46, repainting every 10 ms.
			while (dirY != 0x46) {
				try {

					Thread.sleep(10);

				} catch (Exception e) {
				}
				canvas.repaint();
				canvas.serviceRepaints();	
			}
		}

if (keyCode == 79)
try {
			GameCanvas.logoImage = Image.createImage("/fox.png");
		} catch (IOException e) {
			// skip
		}


if (keyCode ==  '\n')
try {
			GameCanvas.logoImage = Image.createImage("/indiagames.png");
		} catch (IOException e) {
			// skip
		}

// Key codes 18 to 21 and 104 to 151 build sprite images; any other code only waits a quarter
// second.
if((keyCode >= '\022' && keyCode <= '\025') || (keyCode >= 104 && keyCode <= 151) )
{
renderer.buildSpriteImage(keyCode, gameAction);
}
else {
try {

  Thread.sleep(250);

} catch (Exception ie) {}

}

		renderer.releaseSprite(keyCode );
		canvas.loadProgress++;
		// Repaints only on every fourth step, so progress is not redrawn after every sprite.
		if ( ( canvas.loadProgress & 3 ) == 0 ) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}

	/**
	 * Draws one character of the sprite font; unsupported characters are
	 * skipped.
	 */
	private void drawChar(int number, int pixX, int pixY, int flags) {

int rot = 0, index;

		// Letters take sprite slots 0 to 25 and digits 26 to 35; the symbols follow from 36.
		if (number >= 'A' && number <= 'Z') {
			index = number - 'A';
		} else if (number >= '0' && number <= '9') {
			index = number - '0' + 26;
		}
		else if (number == ':') {
			index = 36;
		} else if (number == '\'') {
			index = 37;
		} else if (number == '.') {
			index = 38;
		} else if (number == '/') {
			index = 39;
		} else if (number == '!') {
			index = 40;
		} else if (number == '?') {
			index = 41;
		} else if (number == '-') {
			index = 42;
		} else if (number == ',') {
			index = 43;
		} else if (number == '(') {
			index = 45;
		} else if (number == ')') {
			// A closing parenthesis reuses the opening one's sprite with flag 4, so it is shifted
			// eight pixels right below.
			index = 45;
			rot = 4;
		} else if (number == '&') {
			rot = 4;
			index = 46;
		} else {
			// Any character not listed is skipped, apart from '@', which has its own slot.
			if (number != '@')
				return;
			index = 44;
		}

		int xAdjust = pixX;

		if (rot != 0) {
			if (index == 45)
				xAdjust = pixX + 8;
			else
				xAdjust = pixX + 8;
		}

		renderer.queueSprite(renderer.viewX + xAdjust,
				renderer.viewY + pixY, 104 + index, flags, rot);

}

	/**
	 * Prints text in the fixed-width sprite font, eight pixels per character
	 * and ten per line; on the menus plain text is underlined on both sides.
	 */
	public void drawText(String text, int pixX, int pixY, int flags, int lim) {
		if (currentMenu == labelSets[0]) {
			if (!GameCanvas.softkeysVisible && dirY !=  0x14
			      && dirY !=  0x16 && dirY !=  0x37 && dirY != 0xD) 
			{
				if (flags != 0)
					return;
				// On the main menu in these states, only text with no flags is drawn, and it is
				// moved to a fixed row that depends on characterId.
				pixY = 190;
				switch (characterId) {
				case 1:
				case 2:
					pixY = 165;
					break;
				default:
					break;
				}
			}
		}
		int nextChar, i;
		int pixXExt = pixX;
		// Text is upper-cased first because the font has only capital letters.
		String upper = text.toUpperCase();

		for (i = 0; i < upper.length() && i < lim; i++) {
			nextChar = upper.charAt(i);

			// A newline returns to the starting column and moves down ten pixels.
			if (nextChar == '\n') {
				pixXExt = pixX;
				pixY += 10;
			}
			else {

drawChar(nextChar, pixXExt, pixY, flags);

			pixXExt += 8;
			}
		}

		if ((currentMenu == labelSets[0] || currentMenu == labelSets[12] ||
				currentMenu == labelSets[6] ||
				currentMenu == labelSets[4] || currentMenu == labelSets[1] || currentMenu == labelSets[11])
				&& flags == 0 && dirY != 0x16 && dirY != 0x14
				&& dirY != 0xC && dirY != 0xB && dirY != 0x37) {

			try {
				if ((actors[0][11] & 0x80) != 0) {
					return;
				}
			}
			catch (Exception e) {}

			if (upper.startsWith("D-PAD")) {
				return;
			}

			// On these menus, lines higher than y = 50 get no bracket sprites.
			if (((currentMenu == labelSets[6] || currentMenu == labelSets[11] )
					|| currentMenu == labelSets[12]) && pixY < 50) {
				return;
				}

			// Two copies of sprite 75 bracket the text, twenty pixels beyond each end; the right
			// one uses flag 4.
			renderer.queueSprite(renderer.viewX + pixX - 20,
					renderer.viewY + pixY + 18,
					75, 2, 0);

			renderer.queueSprite(renderer.viewX + pixX + upper.length() * 8 + 20,
					renderer.viewY + pixY + 18,
					75, 2, 4);
		}

	}

	public boolean hasFirstUnlock() {
		switch (characterId) {
		case 1:
			return canvas.keyStates[2];
		case 2:
			return canvas.keyStates[5];
		default:
			return canvas.keyStates[1];
		}
	}

	public boolean hasSecondUnlock() {
		switch (characterId) {
		case 1:
			return canvas.keyStates[1];
		case 2:
			return canvas.keyStates[6];
		default:
			return canvas.keyStates[5];
		}
	}

	public boolean hasThirdUnlock() {
		switch (characterId) {
		case 1:
			return canvas.keyStates[5];
		case 2:
			return canvas.keyStates[2];
		default:
			return canvas.keyStates[6];
		}
	}

}
