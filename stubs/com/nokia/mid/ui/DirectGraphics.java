// Stand-in for the phone maker's UI API, which no registry serves: only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 1;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Draws img through the wrapped Graphics, mirrored left-right when manipulation asks for it. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            int w = img.getWidth(), h = img.getHeight();
            int[] pixels = new int[w * h], mirrored = new int[w * h];
            img.getRGB(pixels, 0, w, 0, 0, w, h);
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    mirrored[row * w + col] = pixels[row * w + w - 1 - col];
                }
            }
            img = Image.createRGBImage(mirrored, w, h, true);
        }
        g.drawImage(img, x, y, anchor);
    }
}
