// Helper of the stand-in for the androidjhlabs int[] filters, written for this app: runs a
// com.jhlabs.image filter on ARGB pixels through a TYPE_INT_ARGB BufferedImage.
package com.jabistudio.androidjhlabs.filter;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

class Pixels {
    private Pixels() {
    }

    static int[] filter(BufferedImageOp op, int[] pixels, int width, int height) {
        BufferedImage src = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        src.setRGB(0, 0, width, height, pixels, 0, width);
        BufferedImage dst = op.filter(src, null);
        int w = dst.getWidth();
        int h = dst.getHeight();
        return dst.getRGB(0, 0, w, h, null, 0, w);
    }
}
