// Stand-in for androidjhlabs' QuantizeFilter, written for this app: reduces ARGB pixels to a
// palette of at most numColors colours with com.jhlabs.image.QuantizeFilter.
package com.jabistudio.androidjhlabs.filter;

public class QuantizeFilter {
    private final com.jhlabs.image.QuantizeFilter filter = new com.jhlabs.image.QuantizeFilter();

    public void setNumColors(int numColors) {
        filter.setNumColors(numColors);
    }

    public void setDither(boolean dither) {
        filter.setDither(dither);
    }

    public int[] filter(int[] pixels, int width, int height) {
        return Pixels.filter(filter, pixels, width, height);
    }
}
