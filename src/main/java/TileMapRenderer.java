/*
 * Renders a scrolling tile map and a queue of sprites into off-screen images for a MIDP canvas, in
 * one upright and two rotated screen orientations. Map tiles are cut from an 8-pixel-wide vertical
 * strip image and drawn into a wrapping ring buffer two tiles larger than the view. setScroll
 * fills that buffer whole, and scrollTo then redraws only the cells that scrolling uncovers,
 * spreading the redraw of each new column or row over the pixel steps within a tile. paint copies
 * the ring buffer into a view-sized image with wraparound, adds overlays and queued sprites (their
 * images are assembled as PNG data on first use), then blits the result. initBuffers needs
 * sourceImage set first, and allocateTables must run before sprites are queued or built.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMapRenderer {
  
  /**
   * Ring buffer size in tiles (bufferColumns, bufferRows) and in pixels; orientation 0 draws
   * upright, while 1 and 2 draw into a buffer with width and height swapped.
   */
  private int bufferColumns;
  private int bufferRows;
  private int bufferWidth;
  private int bufferHeight;
  private int orientation;
  
  /**
   * tileBuffer holds the wrapping ring of map tiles; scrollBuffer is 16 pixels smaller each way
   * and collects the view, overlays and sprites before paint copies it to the screen.
   */
  private Image tileBuffer;
  private Image scrollBuffer;
  private Graphics tileBufferGraphics;
  private Graphics scrollBufferGraphics;
  private DirectGraphics directScrollGraphics;
  
  /**
   * Map pixel position of the ring buffer's first tile; setScroll sets it 8 pixels behind viewX
   * and viewY except where the map edge clamps it.
   */
  private int scrollX;
  private int scrollY;
  
  /**
   * Top-left of the visible view in map pixels; paint draws sprites relative to it.
   */
  public int viewX;
  public int viewY;
  
  /**
   * Vertical strip of 8 by 8 tiles, tile n starting at pixel row n * 8.
   */
  public Image sourceImage;
  public byte[][] spriteData;
  public byte[][] paletteData;
  /**
   * Row-major with mapWidthTiles entries per row; bit 15 picks the mirrored strip and the low 15
   * bits give the tile number.
   */
  public short[] tileMap;
  
  public int mapWidthTiles;
  public int mapHeightTiles;
  public int mapPixelWidth;
  public int mapPixelHeight;
  
  /**
   * Transformed copies of sourceImage that initBuffers builds for the current orientation:
   * flippedImageA for orientation 0, the rotated pair for 1 and 2.
   */
  private Image flippedImageA;
  private Image rotatedImageA;
  private Image rotatedImageB;
  
  /**
   * Indexed [palette][sprite] and filled on demand by buildSpriteImage.
   */
  public Image[][] spriteImages;
  /**
   * Five shorts per entry (x, y, sprite, palette, orientation code); its 1055 slots hold 211
   * entries between clears.
   */
  private short[] spriteQueue;
  public int spriteQueueLength;
  
  /**
   * Static, so every renderer uses the canvas passed to the most recent constructor.
   */
  public static GameCanvas canvas;
  
    private static final byte[] pngSignature = {(byte)0x89, (byte)'P', (byte)'N', (byte)'G', (byte)'\r', (byte)'\n', (byte)'\032', (byte)'\n'};
  
  // tRNS chunk with length, type, data, and CRC
    private static final byte[] trnsChunk = {(byte)0, (byte)0, (byte)0, (byte)1, (byte)'t', (byte)'R', (byte)'N', (byte)'S', (byte)0, (byte)64, (byte)230, (byte)216, (byte)102};
  
  // IEND chunk with length, type, and CRC
    private static final byte[] iendChunk = {(byte)0, (byte)0, (byte)0, (byte)0, (byte)'I', (byte)'E', (byte)'N', (byte)'D', (byte)174, (byte)'B', (byte)'`', (byte)130};
  
  public TileMapRenderer(GameCanvas gc) {
    this.canvas = gc;
  }
  
  /**
   * Requires paletteData and spriteData to be set; the table starts with every entry null.
   */
  public void allocateTables() {
    this.spriteImages = new Image[this.paletteData.length][this.spriteData.length];
    this.spriteQueue = new short[1055];
  }
  
  public void releaseSprite(int i) {
    byte[] srcBytes = this.spriteData[i];
    srcBytes = null;
    System.gc();
  }
  
  /**
   * Sets the same geometry fields as initBuffers but leaves the images untouched.
   */
  public void setTileGeometry(int w, int h, int orient) {
    this.bufferColumns = w + 2;
    this.bufferRows = h + 2;
    // The buffer is two tiles wider and taller than the visible area, measured in 8-pixel tiles.
    // Example: w = 20 gives bufferColumns 22 and bufferWidth 176.
    this.bufferWidth = w + 2 << 3;
    this.bufferHeight = h + 2 << 3;
    this.orientation = orient;
  }
  
  /**
   * References to the old images are cleared and System.gc is requested before the new images are
   * allocated, so the old ones can be reclaimed first.
   */
  public void initBuffers(int w, int h, int orient) {
    this.bufferColumns = w + 2;
    this.bufferRows = h + 2;
    this.bufferWidth = w + 2 << 3;
    this.bufferHeight = h + 2 << 3;
    this.orientation = orient;
    
    this.tileBuffer = null;
    this.scrollBuffer = null;
    this.tileBufferGraphics = null;
    this.scrollBufferGraphics = null;
    this.directScrollGraphics = null;
    this.flippedImageA = null;
    this.rotatedImageA = null;
    this.rotatedImageB = null;
    System.gc();
    
    // Rotated orientations swap the buffer's width and height; the scroll buffer drops the
    // two-tile margin, 16 pixels each way.
    switch (this.orientation) {
      case 0:
        this.tileBuffer = Image.createImage(this.bufferWidth, this.bufferHeight);
        this.scrollBuffer = Image.createImage(this.bufferWidth - 16, this.bufferHeight - 16);
        break;
      case 1:
      case 2:
        this.tileBuffer = Image.createImage(this.bufferHeight, this.bufferWidth);
        this.scrollBuffer = Image.createImage(this.bufferHeight - 16, this.bufferWidth - 16);
        break;
    }
    // Builds the mirrored strips used by tiles with bit 15 set. Transforms are DirectGraphics
    // constants: 8192 is FLIP_HORIZONTAL, 90 and 270 are rotations, and 16474 and 16654 add
    // FLIP_VERTICAL (16384) to them; anchor 20 is TOP|LEFT. In orientations 1 and 2 the strip
    // becomes sourceHeight wide and 8 tall.
    switch (this.orientation) {
      case 0:
        Image tmpA = Image.createImage(8, this.sourceImage.getHeight());
        DirectUtils.getDirectGraphics(tmpA.getGraphics()).drawImage(this.sourceImage, 0, 0, 20, 8192);
        this.flippedImageA = Image.createImage(tmpA);
        break;
      case 1:
        Image tmpB = Image.createImage(this.sourceImage.getHeight(), 8);
        DirectUtils.getDirectGraphics(tmpB.getGraphics()).drawImage(this.sourceImage, 0, 0, 20, 90);
        this.rotatedImageA = Image.createImage(tmpB);
        Image tmpC = Image.createImage(this.sourceImage.getHeight(), 8);
        DirectUtils.getDirectGraphics(tmpC.getGraphics()).drawImage(this.sourceImage, 0, 0, 20, 16474);
        this.rotatedImageB = Image.createImage(tmpC);
        break;
      case 2:
        Image tmpD = Image.createImage(this.sourceImage.getHeight(), 8);
        DirectUtils.getDirectGraphics(tmpD.getGraphics()).drawImage(this.sourceImage, 0, 0, 20, 270);
        this.rotatedImageA = Image.createImage(tmpD);
        Image tmpE = Image.createImage(this.sourceImage.getHeight(), 8);
        DirectUtils.getDirectGraphics(tmpE.getGraphics()).drawImage(this.sourceImage, 0, 0, 20, 16654);
        this.rotatedImageB = Image.createImage(tmpE);
        
        break;
    }
    // These Graphics objects are kept and reused by drawTileStrip and paint.
    this.tileBufferGraphics = this.tileBuffer.getGraphics();
    this.scrollBufferGraphics = this.scrollBuffer.getGraphics();
    this.directScrollGraphics = DirectUtils.getDirectGraphics(this.scrollBufferGraphics);
  }
  
  /**
   * Draws the tiles covering a rectangle of buffer pixels starting at (screenX, screenY), in
   * pieces that never cross a tile boundary, wrapping at the buffer edges. Each piece's buffer
   * cell is mapped back to a map tile from scrollX and scrollY; a nonzero skipMask skips tiles
   * equal to the map entry skipMask places away.
   */
  private void drawTileStrip(int screenX, int screenY, int totalW, int totalH, int skipMask) {
    // These values wrap the scroll position into the ring buffer. The tile offsets are the buffer
    // cell that currently holds the map's first visible column or row. Example: scrollX = 100 with
    // bufferColumns = 24 gives column 12, and 12 % 24 = 12.
    int horizontalTileOffset = (scrollX >> 3) % this.bufferColumns;
    
    int verticalTileOffset = (scrollY >> 3) % this.bufferRows;
    
    // The sub-tile remainder tells how much of the incoming column or row scrollTo has already
    // redrawn.
    int horizontalWrapThreshold = scrollX & 0x7;
    int verticalWrapThreshold = scrollY & 0x7;
    
    // Rows of the boundary column already holding the next map column: remainder times bufferRows,
    // divided by 8. Example: remainder 2 with bufferRows 28 gives 7 rows; columns of the boundary
    // row are counted the same way.
    int horizontalWrapAdjust = horizontalWrapThreshold * this.bufferRows;
    horizontalWrapAdjust >>= 3;
    int verticalWrapAdjust = verticalWrapThreshold * this.bufferColumns;
    verticalWrapAdjust >>= 3;
    
    int stripHeightPixels = scrollX >> 3;
    // Map column that lines up with buffer column 0. Buffer columns before the wrap offset lie one
    // full buffer width further into the map, and the strip loop adds that back.
    int stripTopCol = stripHeightPixels - horizontalTileOffset;
    stripHeightPixels = scrollY >> 3;
    
    int stripTopRow = stripHeightPixels - verticalTileOffset;
    
    int y = screenY;
    
    // The buffer is a torus: x and y wrap at bufferWidth and bufferHeight, so a region that crosses
    // the edge continues from 0.
    for (int rows = totalH; rows > 0; rows -= stripHeightPixels) {
      // The first piece only reaches the next 8-pixel boundary, so each piece stays within one
      // tile row. Example: y = 13 gives 3 pixels, then pieces of 8.
      stripHeightPixels = 8 - (y & 0x7);
      if (stripHeightPixels > rows)
        stripHeightPixels = rows;
      // The whole strip image is drawn offset so the wanted tile falls in the cell, and this clip
      // keeps the rest of the strip out; case 2 mirrors y across the transposed buffer.
      switch (this.orientation) {
        case 0:
          this.tileBufferGraphics.setClip(0, y, this.bufferWidth, stripHeightPixels);
          break;
        case 1:
          this.tileBufferGraphics.setClip(y, 0, stripHeightPixels, this.bufferWidth);
          break;
        case 2:
          this.tileBufferGraphics.setClip(this.bufferHeight - y - stripHeightPixels, 0, stripHeightPixels, this.bufferWidth);
          break;
      }
      int x = screenX;
      
      int colWidth;
      for (int cols = totalW; cols > 0; cols -= colWidth) {
        colWidth = 8 - (x & 0x7);
        if (colWidth > cols)
          colWidth = cols;
        int mapCol = stripTopCol + (x >> 3);
        int mapRow = stripTopRow + (y >> 3);
        
        // Cells of the boundary column above horizontalWrapAdjust were already refilled for the
        // next pass, so they also map one buffer width further.
        if ((x >> 3 < horizontalTileOffset) || (x >> 3 == horizontalTileOffset && y >> 3 < horizontalWrapAdjust))
        {
          mapCol += this.bufferColumns;
        }
        
        // Same rule for rows: cells of the boundary row left of verticalWrapAdjust already hold
        // the next pass.
        if ((y >> 3 < verticalTileOffset) || (y >> 3 == verticalTileOffset && x >> 3 < verticalWrapAdjust))
        {
          mapRow += this.bufferRows;
        }
        
        int mapIndex = mapCol + mapRow * this.mapWidthTiles;
        short tile = this.tileMap[mapIndex];
        
        // a tile equal to the one at the given map offset is already in the buffer
        if (skipMask != 0 && tile == this.tileMap[mapIndex + skipMask])
        
        {
          
          x += colWidth;
          if (x >= this.bufferWidth)
            x -= this.bufferWidth;
        } else {
          switch (this.orientation) {
            case 0:
              // The strip is shifted up by tile number times 8 so tile n lands in the cell; (tile
              // << 3 & 0x3FFF8) is the low 15 bits times 8, dropping the mirror bit.
              this.tileBufferGraphics.drawImage((tile & 0x8000) == 0 ? this.sourceImage : this.flippedImageA, x & 0xFFFFFFF8, (y & 0xFFFFFFF8) - ((tile << 3 & 0x3FFF8) & 0xFFFFFFF8), 20);
              break;
            
            case 1:
              // Rotated orientations draw into a transposed buffer, so buffer x comes from map y
              // and buffer y is mirrored from bufferWidth.
              this.tileBufferGraphics.drawImage((tile & 0x8000) == 0 ? this.rotatedImageA : this.rotatedImageB, (y & 0xFFFFFFF8) - ((tile << 3 & 0x3FFF8) & 0xFFFFFFF8), this.bufferWidth - 8 - (x & 0xFFFFFFF8), 20);
              break;
            
            case 2:
              // Here the strip runs mirrored across bufferHeight, so the tile offset is added and
              // the strip's full height subtracted.
              this.tileBufferGraphics.drawImage((tile & 0x8000) == 0 ? this.rotatedImageA : this.rotatedImageB, this.bufferHeight - (y & 0xFFFFFFF8) - this.sourceImage.getHeight() + ((tile << 3 & 0x3FFF8) & 0xFFFFFFF8), x & 0xFFFFFFF8, 20);
              break;
            
          }
          
          x += colWidth;
          if (x >= this.bufferWidth) {
            x -= this.bufferWidth;
          }
        }
      }
      y += stripHeightPixels;
      if (y >= this.bufferHeight)
        y -= this.bufferHeight;
    }
  }
  
  /**
   * Forces a redraw (skipMask 0) of a map pixel rectangle after trimming it to viewX - 16 up to
   * viewX + bufferWidth, and likewise in y. Example: viewX 100, bufferWidth 176, x 50, w 100 trims
   * to x 84, w 66. Nothing is drawn when the trimmed width or height is zero or less.
   */
  public void drawRegion(int x, int y, int w, int h) {
    if (x < this.viewX - 16) {
      w -= this.viewX - 16 - x;
      x = this.viewX - 16;
    }
    if (x + w > this.viewX + this.bufferWidth) {
      w = this.viewX + this.bufferWidth - x;
    }
    if (w <= 0)
      return;
    if (y < this.viewY - 16) {
      h -= this.viewY - 16 - y;
      y = this.viewY - 16;
    }
    if (y + h > this.viewY + this.bufferHeight) {
      h = this.viewY + this.bufferHeight - y;
    }
    if (h <= 0)
      return;
    // Map pixels fall on buffer pixels modulo the buffer size, as drawTileStrip's wrapping
    // expects.
    drawTileStrip(x % this.bufferWidth, y % this.bufferHeight, w, h, 0);
  }
  
  private int clamp(int val, int min, int max) {
    if (val < min)
      return min;
    if (val > max) {
      return max;
    }
    return val;
  }
  
  /**
   * Jumps without incremental scrolling: viewX is clamped to [0, mapPixelWidth - bufferWidth + 16]
   * and scrollX to x - 8 within [0, mapPixelWidth - bufferWidth], then the whole ring buffer is
   * redrawn. Example: x = 4 gives viewX 4 and scrollX 0.
   */
  public void setScroll(int x, int y) {
    this.viewX = (short)clamp(x, 0, this.mapPixelWidth - this.bufferWidth + 16);
    this.viewY = (short)clamp(y, 0, this.mapPixelHeight - this.bufferHeight + 16);
    this.scrollX = (short)clamp(x - 8, 0, this.mapPixelWidth - this.bufferWidth);
    this.scrollY = (short)clamp(y - 8, 0, this.mapPixelHeight - this.bufferHeight);
    drawTileStrip(0, 0, this.bufferWidth, this.bufferHeight, 0);
  }
  
  /**
   * Moves the view toward (x, y) in steps that each stop at the next multiple of 8, so a step
   * changes scrollX within one tile column. A step moves scrollX or scrollY and redraws only while
   * the view lies inside the interior band; near the map edges only viewX and viewY move, matching
   * the clamps in setScroll. Horizontal movement finishes before vertical movement starts.
   */
  public void scrollTo(int x, int y) {
    int delta;
    x = clamp(x, 0, this.mapPixelWidth - this.bufferWidth + 16);
    while (this.viewX > x) {
      // Example: viewX 21 gives (20 & ~7) = 16 and delta 5; viewX 16 gives delta 8.
      delta = this.viewX - (this.viewX - 1 & 0xFFFFFFF8);
      if (delta > this.viewX - x) {
        delta = this.viewX - x;
      }
      this.viewX -= delta;
      // Moving left, scrollX is lowered first, and the redraw covers the rows between the new and
      // old fill levels of the column.
      if (this.viewX >= 8 && this.viewX < this.mapPixelWidth - this.bufferWidth + 8) {
        this.scrollX -= delta;
        // Fill levels are pixel heights rounded down to whole tiles, matching horizontalWrapAdjust
        // in drawTileStrip; skipMask +bufferColumns compares each tile with the column the cell
        // held before.
        int horizontalWrapThreshold = (this.scrollX & 0x7) * this.bufferRows & 0xFFFFFFF8;
        
        int horizontalWrapAdjust = ((this.scrollX & 0x7) + delta) * this.bufferRows & 0xFFFFFFF8;
        
        drawTileStrip((this.scrollX & 0xFFFFFFF8) % this.bufferWidth, horizontalWrapThreshold, 8, horizontalWrapAdjust - horizontalWrapThreshold, this.bufferColumns);
      }
    }
    
    while (this.viewX < x) {
      // Example: viewX 21 gives 24 - 21 = 3.
      delta = (this.viewX + 8 & 0xFFFFFFF8) - this.viewX;
      if (delta > x - this.viewX) {
        delta = x - this.viewX;
      }
      this.viewX += delta;
      if (this.viewX <= 8 || this.viewX > this.mapPixelWidth - this.bufferWidth + 8) continue;
      int horizontalWrapThreshold = (this.scrollX & 0x7) * this.bufferRows & 0xFFFFFFF8;
      
      int horizontalWrapAdjust = ((this.scrollX & 0x7) + delta) * this.bufferRows & 0xFFFFFFF8;
      
      // Fill levels and the buffer column come from scrollX before the step, and skipMask
      // -bufferColumns compares with the cell's previous tile. Example: scrollX 98, bufferRows 28,
      // delta 6 draws from 56 to 224 pixels, finishing the column.
      int oldScrollX = this.scrollX;
      this.scrollX += delta;
      drawTileStrip((oldScrollX & 0xFFFFFFF8) % this.bufferWidth, horizontalWrapThreshold, 8, horizontalWrapAdjust - horizontalWrapThreshold, -this.bufferColumns);
    }
    
    // y is clamped inside the loop condition; repeating the clamp leaves it unchanged.
    while (this.viewY > (y = clamp(y, 0, this.mapPixelHeight - this.bufferHeight + 16))) {
      delta = this.viewY - (this.viewY - 1 & 0xFFFFFFF8);
      if (delta > this.viewY - y) {
        delta = this.viewY - y;
      }
      this.viewY -= delta;
      if (this.viewY < 8 || this.viewY >= this.mapPixelHeight - this.bufferHeight + 8) continue;
      this.scrollY -= delta;
      int verticalWrapThreshold = (this.scrollY & 0x7) * this.bufferColumns & 0xFFFFFFF8;
      
      int verticalWrapAdjust = ((this.scrollY & 0x7) + delta) * this.bufferColumns & 0xFFFFFFF8;
      
      // A vertical step skips by whole map rows, that is mapWidthTiles times bufferRows.
      drawTileStrip(verticalWrapThreshold, (this.scrollY & 0xFFFFFFF8) % this.bufferHeight, verticalWrapAdjust - verticalWrapThreshold, 8, this.mapWidthTiles * this.bufferRows);
    }
    
    // Moving down mirrors the rightward case with rows and columns swapped.
    while (this.viewY < y) {
      delta = (this.viewY + 8 & 0xFFFFFFF8) - this.viewY;
      if (delta > y - this.viewY) {
        delta = y - this.viewY;
      }
      this.viewY += delta;
      if (this.viewY <= 8 || this.viewY > this.mapPixelHeight - this.bufferHeight + 8) continue;
      int verticalWrapThreshold = (this.scrollY & 0x7) * this.bufferColumns & 0xFFFFFFF8;
      
      int verticalWrapAdjust = ((this.scrollY & 0x7) + delta) * this.bufferColumns & 0xFFFFFFF8;
      
      int oldScrollY = this.scrollY;
      this.scrollY += delta;
      drawTileStrip(verticalWrapThreshold, (oldScrollY & 0xFFFFFFF8) % this.bufferHeight, verticalWrapAdjust - verticalWrapThreshold, 8, -this.mapWidthTiles * this.bufferRows);
    }
  }
  
  /**
   * Assembles a palette-indexed PNG in memory from a sprite record and a palette, then decodes it
   * into spriteImages[paletteIndex][index]. Record bytes 0 and 1 give row length and row count,
   * bytes 4 to 28 are copied after the signature, 29 to 43 precede the pixel rows, the rows start
   * at 44, and 8 more bytes follow them.
   */
  public void buildSpriteImage(int index, int paletteIndex) {
    SOTMApp sotm = canvas.app;
    if (index == 264) {
      System.out.println(" SPRITE " + index + " PAL " + paletteIndex);
    }
    
    byte[] srcBytes = this.spriteData[index];
    byte[] paletteBytes = this.paletteData[paletteIndex];
    
    byte[] imgBytes = null;

    
    // 44 = 4 leading bytes + 25 copied header bytes + 15 bytes before the rows.
    int startOffset = 44;          


      
    // Each row gains one byte and 15 bytes precede the rows. Example: 16 by 10 gives 17 * 10 + 15
    // = 185.
    int pixelCount = (srcBytes[0] + 1) * srcBytes[1] + 15;
      
      // assemble a PNG from the sprite header, the palette and the pixel rows
      imgBytes = new byte[826 + pixelCount + 20];
      
      // Layout: 8 signature bytes, 25 header bytes, 780 palette bytes and the 13-byte tRNS chunk
      // end at offset 826, then pixelCount bytes, 8 trailing bytes and the 12-byte IEND chunk.
      for (int i = 0; i < 8; i++) {
        imgBytes[i] = pngSignature[i];
      }
      
      for (int i = 0; i < 25; i++) {
        imgBytes[i + 8] = srcBytes[i + 4];
      }
      
      for (int i = 0; i < 780; i++) {
        imgBytes[i + 33] = paletteBytes[i];
      }
      
      for (int i = 0; i < 13; i++) {
        imgBytes[i + 813] = trnsChunk[i];
      }
      
      for (int i = 0; i < 15; i++) {
        imgBytes[i + 826] = srcBytes[i + 29];
      }
      
      // Rows go to a stride one byte longer than the record's, so the byte before each row, from
      // offset 841 on, stays zero.
      for (int y = 0; y < srcBytes[1]; y++) {
        for (int x = 0; x < srcBytes[0]; x++) {
          imgBytes[x + y * (srcBytes[0] + 1) + 842] = srcBytes[x + startOffset + y * srcBytes[0]];
        }
      }
      
      // The 8 bytes after the record's pixels are placed right after the last row.
      for (int i = 0; i < 8; i++) {
        imgBytes[i + 826 + pixelCount] = srcBytes[i + startOffset + srcBytes[0] * srcBytes[1]];
      }
      
      for (int i = 0; i < 12; i++) {
        imgBytes[i + 826 + pixelCount + 8] = iendChunk[i];
      }
    
    
    // create the image
    this.spriteImages[paletteIndex][index] = Image.createImage(imgBytes, 0, imgBytes.length);
  }
  
  /**
   * Appends one five-short entry; synchronized with paint and clearQueue, so paint never sees a
   * half-written entry.
   */
  public synchronized void queueSprite(int x, int y, int index, int palette, int orient) {
    this.spriteQueue[this.spriteQueueLength++] = (short)x;
    this.spriteQueue[this.spriteQueueLength++] = (short)y;
    this.spriteQueue[this.spriteQueueLength++] = (short)index;
    this.spriteQueue[this.spriteQueueLength++] = (short)palette;
    this.spriteQueue[this.spriteQueueLength++] = (short)orient;
  }
  
  public synchronized void clearQueue() {
    this.spriteQueueLength = 0;
  }
  
  /**
   * Composes one frame into scrollBuffer in order: the ring buffer, any menu overlay and overlay
   * polygons, then queued sprites; copies it to g at (startX, startY) and masks a screen edge in
   * states 11 and 12. Does nothing until initBuffers has created scrollBuffer.
   */
  public synchronized void paint(Graphics g, int startX, int startY) {
    int paintLoopX;
    int paintLoopY;
    if (this.scrollBuffer != null) {
      SOTMApp sotm = canvas.app;
      if (sotm.screenState == 12 && sotm.screenState == 11) {
        
      } else {
        // Starting at -viewY % bufferHeight (zero or negative) and stepping by the buffer size
        // draws the ring buffer once or twice per axis so its seam lands in place. Example: viewY
        // 50, bufferHeight 224 draws at -50 and 174.
        for (paintLoopY = -this.viewY % this.bufferHeight; paintLoopY < this.bufferHeight - 16; paintLoopY += this.bufferHeight) {
          
          for (paintLoopX = -this.viewX % this.bufferWidth; paintLoopX < this.bufferWidth - 16; paintLoopX += this.bufferWidth)
            switch (this.orientation) {
              case 0:
                this.scrollBufferGraphics.drawImage(this.tileBuffer, paintLoopX, paintLoopY, 20);
                break;
              
              case 1:
                // Map y becomes screen x and map x is mirrored: the scroll buffer is bufferWidth -
                // 16 tall here, so (bufferWidth - 16) - (paintLoopX + bufferWidth) = -paintLoopX -
                // 16.
                this.scrollBufferGraphics.drawImage(this.tileBuffer, paintLoopY, -paintLoopX - 16, 20);
                break;
              
              case 2:
                this.scrollBufferGraphics.drawImage(this.tileBuffer, -paintLoopY - 16, paintLoopX, 20);
                break;
            }
        }
      } 
      // The menu overlay shows for the listed menus while softkeys are hidden and the state is not
      // 20, 22 or 23, and in states 11 to 13 regardless.
      if (((sotm.currentMenu == sotm.menuTexts[0] || 
        sotm.currentMenu == sotm.menuTexts[6] || 
        sotm.currentMenu == sotm.menuTexts[5] || 
        sotm.currentMenu == sotm.menuTexts[7] || 
        sotm.currentMenu == sotm.menuTexts[1] || 
        sotm.currentMenu == sotm.menuTexts[7 + 1] || 
        sotm.currentMenu == sotm.menuTexts[4] || 
        sotm.currentMenu == sotm.menuTexts[7 + 2] || 
        sotm.currentMenu == sotm.menuTexts[10] || 
        sotm.currentMenu == sotm.menuTexts[11] || 
        sotm.currentMenu == sotm.menuTexts[12]) && 
        
        !canvas.softkeysVisible && sotm.screenState != 22 && sotm.screenState != 23 && sotm.screenState != 20) || 
        sotm.screenState == 11 || sotm.screenState == 12 || sotm.screenState == 13) {
        
        paintLoopY = 0;
        paintLoopX = 0;
        int orient = 0;
        
        // paintLoopY and paintLoopX are reused as the area whose centre places the logo; anchor 3
        // is HCENTER|VCENTER, and rotated orientations turn the logo by 90 or 270 degrees.
        switch (this.orientation) {
          
          case 0:
            paintLoopY = 176;
            paintLoopX = 240;
            orient = 0;
            break;
          
          case 1:
            paintLoopY = 208;
            paintLoopX = 208;
            orient = 90;
            break;
          
          case 2:
            paintLoopY = 150;
            paintLoopX = 208;
            orient = 270;
            break;
        } 
        
        this.scrollBufferGraphics.setClip(0, 0, 176, 208);
        this.scrollBufferGraphics.setColor(0, 0, 0);
        this.scrollBufferGraphics.fillRect(0, 0, 176, 208);
        if (orient == 0) {
          this.scrollBufferGraphics.drawImage(canvas.logoImage, paintLoopY / 2, paintLoopX / 2, 3);
        } else if (orient == 90) {
          this.directScrollGraphics.drawImage(canvas.logoImage, paintLoopY / 2, paintLoopX / 2, 3, orient);
        } else {
          this.directScrollGraphics.drawImage(canvas.logoImage, paintLoopY / 2, paintLoopX / 2, 3, orient);
        } 

        // Every menu except menuTexts[0] gets a polygon over the full 176 by 208 area on top of
        // the logo, filled with the ARGB colour passed to fillPolygon.
        if (sotm.currentMenu != sotm.menuTexts[0]) {
          int[] sux = new int[5];
          int[] suy = new int[5];
          
          sux[0] = 0;
          sux[1] = 176;
          sux[2] = 176;
          sux[3] = 0;
          sux[4] = 0;
          
          suy[0] = 0;
          suy[1] = 0;
          suy[2] = 208;
          suy[3] = 208;
          suy[4] = 0;
          
          this.directScrollGraphics.fillPolygon(sux, 0, suy, 0, sux.length, -1728053248);
        } 
      } 

      // A second full-area polygon is drawn when softkeys are visible and bit 0x80 of
      // actors[0][11] is set, or in state 55.
      if ((canvas.softkeysVisible || sotm.screenState == 55) && (((sotm.actors[0][11] & 0x80) != 0) || sotm.screenState == 55)) {

        int[] sux = new int[5];
        int[] suy = new int[5];
        
        sux[0] = 0;
        sux[1] = 176;
        sux[2] = 176;
        sux[3] = 0;
        sux[4] = 0;
        
        suy[0] = 0;
        suy[1] = 0;
        suy[2] = 208;
        suy[3] = 208;
        suy[4] = 0;
        
        this.scrollBufferGraphics.setClip(0, 0, 208, 208);
        this.directScrollGraphics.fillPolygon(sux, 0, suy, 0, sux.length, -1728053214);
      } 

      int i = 0;
      // Entries are drawn in queue order, so later ones appear on top; a missing image for a
      // sprite and palette pair is built here first.
      while (i < this.spriteQueueLength) {

        short x = this.spriteQueue[i++];
        short y = this.spriteQueue[i++];
        short index = this.spriteQueue[i++];
        short palette = this.spriteQueue[i++];
        short orient = this.spriteQueue[i++];
        
        byte[] spriteBytes = this.spriteData[index];
        
        if (this.spriteImages[palette][index] == null)
          buildSpriteImage(index, palette); 
        int transform;
        switch (this.orientation) {
          case 0:
            // Record bytes 2 and 3 are the hotspot, subtracted so (x, y) marks that point.
            if (orient == 0) {
              this.scrollBufferGraphics.drawImage(this.spriteImages[palette][index], x - this.viewX - spriteBytes[2], y - this.viewY - spriteBytes[3], 20);
              break;
            }
            paintLoopY = 0;
            paintLoopX = 0;
            transform = 0;
            
            // Codes 1 to 7, written as char literals, pick a DirectGraphics transform; the offsets
            // move the hotspot to where the transform puts it. Example: code 2 rotates 180, so
            // hotspot (hx, hy) in a w by h image ends at (w - hx, h - hy), with w and h from bytes
            // 0 and 1.
            switch (orient) {
              
              case '\001':
                paintLoopY = spriteBytes[1] - spriteBytes[3];
                paintLoopX = spriteBytes[2];
                transform = 270;
                break;
              
              case '\002':
                paintLoopY = spriteBytes[0] - spriteBytes[2];
                paintLoopX = spriteBytes[1] - spriteBytes[3];
                transform = 180;
                break;
              
              case '\003':
                paintLoopY = spriteBytes[3];
                paintLoopX = spriteBytes[0] - spriteBytes[2];
                transform = 90;
                break;
              
              case '\004':
                paintLoopY = spriteBytes[0] - spriteBytes[2];
                paintLoopX = spriteBytes[3];
                transform = 8192;
                break;
              
              case '\005':
                paintLoopY = spriteBytes[2];
                paintLoopX = spriteBytes[1] - spriteBytes[3];
                transform = 16384;
                break;
              
              case '\006':
                paintLoopY = spriteBytes[3];
                paintLoopX = spriteBytes[2];
                transform = 16474;
                break;
              
              case '\007':
                paintLoopY = spriteBytes[1] - spriteBytes[3];
                paintLoopX = spriteBytes[0] - spriteBytes[2];
                transform = 8282;
                break;
            } 
            
            this.directScrollGraphics.drawImage(this.spriteImages[palette][index], x - this.viewX - paintLoopY, y - this.viewY - paintLoopX, 20, transform);
            break;
          
          // Each code's transform is its orientation-0 transform turned a further 90 degrees,
          // because the whole screen is rotated.
          case 1:
            paintLoopY = 0;
            paintLoopX = 0;
            transform = 0;
            switch (orient) {
              
              case '\000':
                paintLoopY = spriteBytes[2] - spriteBytes[0];
                paintLoopX = spriteBytes[3];
                transform = 90;
                break;
              case '\001':
                paintLoopY = -spriteBytes[3];
                paintLoopX = spriteBytes[2];
                transform = 0;
                break;
              
              case '\002':
                paintLoopY = -spriteBytes[2];
                paintLoopX = spriteBytes[1] - spriteBytes[3];
                transform = 270;
                break;
              
              case '\003':
                paintLoopY = spriteBytes[3] - spriteBytes[1];
                paintLoopX = spriteBytes[0] - spriteBytes[2];
                transform = 180;
                break;
              
              case '\004':
                paintLoopY = -spriteBytes[2];
                paintLoopX = spriteBytes[3];
                transform = 16474;
                break;
              
              case '\005':
                paintLoopY = spriteBytes[2] - spriteBytes[0];
                paintLoopX = spriteBytes[1] - spriteBytes[3];
                transform = 8282;
                break;
              
              case '\006':
                paintLoopY = spriteBytes[3] - spriteBytes[1];
                paintLoopX = spriteBytes[2];
                transform = 16384;
                break;
              
              case '\007':
                paintLoopY = -spriteBytes[3];
                paintLoopX = spriteBytes[0] - spriteBytes[2];
                transform = 8192;
                break;
            } 
            
            // As with the ring buffer, map y becomes screen x and map x is mirrored from
            // bufferWidth - 16.
            this.directScrollGraphics.drawImage(this.spriteImages[palette][index], y - this.viewY - paintLoopX, this.bufferWidth - 16 - (x - this.viewX - paintLoopY), 20, transform);
            break;
          
          // Here transforms are turned a further 270 degrees; map y is mirrored from bufferHeight
          // - 16 and map x becomes screen y.
          case 2:
            paintLoopY = 0;
            paintLoopX = 0;
            transform = 0;
            switch (orient) {
              
              case '\000':
                paintLoopY = spriteBytes[2];
                paintLoopX = spriteBytes[3] - spriteBytes[1];
                transform = 270;
                break;
              
              case '\001':
                paintLoopY = spriteBytes[1] - spriteBytes[3];
                paintLoopX = spriteBytes[2] - spriteBytes[0];
                transform = 180;
                break;
              
              case '\002':
                paintLoopY = spriteBytes[0] - spriteBytes[2];
                paintLoopX = -spriteBytes[3];
                transform = 90;
                break;
              
              case '\003':
                paintLoopY = spriteBytes[3];
                paintLoopX = -spriteBytes[2];
                transform = 0;
                break;
              
              case '\004':
                paintLoopY = spriteBytes[0] - spriteBytes[2];
                paintLoopX = spriteBytes[3] - spriteBytes[1];
                transform = 16654;
                break;
              
              case '\005':
                paintLoopY = spriteBytes[2];
                paintLoopX = -spriteBytes[3];
                transform = 8462;
                break;
              
              case '\006':
                paintLoopY = spriteBytes[3];
                paintLoopX = spriteBytes[2] - spriteBytes[0];
                transform = 8192;
                break;
              
              case '\007':
                paintLoopY = spriteBytes[1] - spriteBytes[3];
                paintLoopX = -spriteBytes[2];
                transform = 16384;
                break;
            } 
            
            this.directScrollGraphics.drawImage(this.spriteImages[palette][index], this.bufferHeight - 16 - (y - this.viewY - paintLoopX), x - this.viewX - paintLoopY, 20, transform);
            break;
        } 
      } 
      g.drawImage(this.scrollBuffer, startX, startY, 20);
      // In states 11 and 12 a black bar covers the screen edge chosen by screenLayout.
      if (sotm.screenState == 12 || sotm.screenState == 11) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        switch (sotm.screenLayout) {
          case 0:
            g.fillRect(0, 186, 176, 208);
            break;
          
          case 1:
            g.fillRect(154, 0, 22, 208);
            break;
          
          case 2:
            g.fillRect(0, 0, 22, 208);
            break;
        } 
        
      } 
    } 
  }
}
