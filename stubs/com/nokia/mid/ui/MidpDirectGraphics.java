/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui) built on MIDP 2.0, not the original.
 * Written from the calls made by this project; only the members it uses are provided.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * DirectGraphics on plain MIDP 2.0: images go through Graphics.drawRegion with a Sprite
 * transform, polygons are filled scanline by scanline with Graphics.drawRGB.
 *
 * <p>How a manipulation becomes a Sprite transform. Sprite transforms are "mirror left-right
 * (TRANS_MIRROR*) first, then rotate clockwise by k". The Nokia value is a counter-clockwise
 * rotation d plus flips, and the flips are taken in the axes of the rotated image, i.e. the image
 * is rotated first and flipped afterwards. (This ordering is what the game's own tables imply:
 * for a rotated screen it pairs "game flip H, then screen rotation 90" with FLIP_VERTICAL +
 * ROTATE_90, and it builds a per-tile mirrored tile strip with FLIP_VERTICAL + ROTATE_90, which
 * only keeps the tiles in order if the flip happens after the rotation. Flip-then-rotate would
 * give every such image turned by an extra 180 degrees.) The result:
 *
 * <pre>
 *   0                     -> TRANS_NONE           FLIP_H                -> TRANS_MIRROR
 *   ROTATE_90             -> TRANS_ROT270         FLIP_H + ROTATE_90    -> TRANS_MIRROR_ROT90
 *   180                   -> TRANS_ROT180         FLIP_H + 180          -> TRANS_MIRROR_ROT180
 *   270                   -> TRANS_ROT90          FLIP_H + 270          -> TRANS_MIRROR_ROT270
 *   FLIP_V                -> TRANS_MIRROR_ROT180  FLIP_V + ROTATE_90    -> TRANS_MIRROR_ROT270
 *   FLIP_V + 180          -> TRANS_MIRROR         FLIP_V + 270          -> TRANS_MIRROR_ROT90
 *   FLIP_H + FLIP_V (+ d) -> rotation by 180 + d
 * </pre>
 * (Values used by the game: 8192 = FLIP_H, 16384 = FLIP_V, 8282 = FLIP_H+90, 8462 = FLIP_H+270,
 * 16474 = FLIP_V+90, 16654 = FLIP_V+270.)
 */
class MidpDirectGraphics implements DirectGraphics {

    private final Graphics g;

    MidpDirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = toSpriteTransform(manipulation);
        if (transform == Sprite.TRANS_NONE) {
            g.drawImage(img, x, y, anchor);
        } else {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }
    }

    /** Maps a Nokia manipulation value to a javax.microedition.lcdui.game.Sprite transform. */
    static int toSpriteTransform(int manipulation) {
        int ccw = (manipulation & 0x1FFF) % 360;
        // State: mirror flag m and clockwise angle r, meaning "mirror (if m), then rotate r".
        // Rotation first: a counter-clockwise d is a clockwise 360 - d.
        boolean m = false;
        int r = (360 - ccw) % 360;
        // Then a left-right flip: F o R(r) o M^m = R(-r) o F o M^m.
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            m = !m;
            r = (360 - r) % 360;
        }
        // Then a top-bottom flip, which is R(180) o F: gives R(180 - r) o F o M^m.
        if ((manipulation & FLIP_VERTICAL) != 0) {
            m = !m;
            r = (540 - r) % 360;
        }
        switch (r) {
            case 0:
                return m ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
            case 90:
                return m ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT90;
            case 180:
                return m ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            default:
                return m ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT270;
        }
    }

    /**
     * Even-odd scanline fill. A pixel is inside when its centre is; each horizontal run is
     * clipped to the current clip rectangle and drawn with drawRGB so the alpha byte is used.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
            int argbColor) {
        if (nPoints < 3 || (argbColor >>> 24) == 0) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipRight = clipX + g.getClipWidth();
        int clipBottom = clipY + g.getClipHeight();
        if (clipRight <= clipX || clipBottom <= clipY) {
            return;
        }

        int minY = yPoints[yOffset];
        int maxY = minY;
        for (int i = 1; i < nPoints; i++) {
            int py = yPoints[yOffset + i];
            if (py < minY) {
                minY = py;
            }
            if (py > maxY) {
                maxY = py;
            }
        }
        // Rows whose centre y + 0.5 lies in [minY, maxY).
        int firstRow = Math.max(minY, clipY);
        int lastRow = Math.min(maxY - 1, clipBottom - 1);
        if (firstRow > lastRow) {
            return;
        }

        int[] row = null;
        int[] cross = new int[nPoints];
        for (int y = firstRow; y <= lastRow; y++) {
            int n = 0;
            // Work in doubled coordinates so the pixel centre y + 0.5 is the integer 2y + 1.
            long cy2 = 2L * y + 1;
            for (int i = 0; i < nPoints; i++) {
                int j = (i + 1 == nPoints) ? 0 : i + 1;
                long x0 = xPoints[xOffset + i];
                long y0 = yPoints[yOffset + i];
                long x1 = xPoints[xOffset + j];
                long y1 = yPoints[yOffset + j];
                if (y0 == y1) {
                    continue;
                }
                if (y0 > y1) {
                    long t = x0; x0 = x1; x1 = t;
                    t = y0; y0 = y1; y1 = t;
                }
                // Half-open edge [y0, y1) so shared vertices are counted once.
                if (cy2 < 2 * y0 || cy2 >= 2 * y1) {
                    continue;
                }
                // Crossing at x = x0 + (y + 0.5 - y0) * (x1 - x0) / (y1 - y0). The first pixel
                // whose centre is at or right of x is ceil(x - 0.5) = ceil(num / den) below.
                long dy = y1 - y0;
                long num = (2 * x0 - 1) * dy + (cy2 - 2 * y0) * (x1 - x0);
                long den = 2 * dy;
                cross[n++] = (int) ceilDiv(num, den);
            }
            sort(cross, n);
            for (int k = 0; k + 1 < n; k += 2) {
                int from = Math.max(cross[k], clipX);
                int to = Math.min(cross[k + 1], clipRight);
                int w = to - from;
                if (w <= 0) {
                    continue;
                }
                if (row == null || row.length < w) {
                    row = new int[Math.min(clipRight - clipX, Math.max(w, 16))];
                    for (int p = 0; p < row.length; p++) {
                        row[p] = argbColor;
                    }
                }
                g.drawRGB(row, 0, w, from, y, w, 1, true);
            }
        }
    }

    private static long ceilDiv(long a, long b) {
        // b > 0
        if (a >= 0) {
            return (a + b - 1) / b;
        }
        return -((-a) / b);
    }

    private static void sort(int[] a, int n) {
        for (int i = 1; i < n; i++) {
            int v = a[i];
            int j = i - 1;
            while (j >= 0 && a[j] > v) {
                a[j + 1] = a[j];
                j--;
            }
            a[j + 1] = v;
        }
    }
}
