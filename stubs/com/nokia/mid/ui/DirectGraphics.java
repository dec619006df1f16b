/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui) built on MIDP 2.0, not the original.
 * Written from the calls made by this project; only the members it uses are provided.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Extra drawing operations on top of a MIDP Graphics. Obtain one with
 * {@link DirectUtils#getDirectGraphics(javax.microedition.lcdui.Graphics)}.
 *
 * <p>The manipulation argument of drawImage is the sum of at most one rotation
 * (0, 90, 180 or 270 degrees counter-clockwise) and any of the two flips.
 */
public interface DirectGraphics {

    /** Mirror left-right. */
    int FLIP_HORIZONTAL = 0x2000;
    /** Mirror top-bottom. */
    int FLIP_VERTICAL = 0x4000;
    /** Rotate 90 degrees counter-clockwise. */
    int ROTATE_90 = 90;

    /**
     * Draws img rotated and/or flipped. The anchor (as in Graphics.drawImage) refers to the
     * bounding box of the manipulated image.
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /**
     * Fills a polygon with an ARGB colour, honouring its alpha byte. Point i is
     * (xPoints[xOffset + i], yPoints[yOffset + i]); the polygon is closed automatically.
     */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
            int argbColor);
}
