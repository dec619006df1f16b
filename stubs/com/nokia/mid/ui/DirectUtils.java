/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui) built on MIDP 2.0, not the original.
 * Written from the calls made by this project; only the members it uses are provided.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/** Entry point for the DirectGraphics extension. */
public class DirectUtils {

    private DirectUtils() {
    }

    /**
     * Returns a DirectGraphics that draws through g. The wrapper keeps no state of its own, so
     * it always uses g's current clip and translation.
     */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new MidpDirectGraphics(g);
    }
}
