/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui) built on MIDP 2.0, not the original.
 * Written from the calls made by this project; only the members it uses are provided.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that covers the whole screen. On MIDP 2.0 this is just a Canvas switched to
 * full-screen mode.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Unlike Nokia's FullCanvas, addCommand here does not throw.
     */
    protected FullCanvas() {
        super();
        setFullScreenMode(true);
    }
}
