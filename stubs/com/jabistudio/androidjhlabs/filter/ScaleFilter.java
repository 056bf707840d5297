// Stand-in for androidjhlabs' ScaleFilter, written for this app: scales ARGB pixels to the
// given size with com.jhlabs.image.ScaleFilter.
package com.jabistudio.androidjhlabs.filter;

public class ScaleFilter {
    private final com.jhlabs.image.ScaleFilter filter;

    public ScaleFilter(int width, int height) {
        filter = new com.jhlabs.image.ScaleFilter(width, height);
    }

    public int[] filter(int[] pixels, int width, int height) {
        return Pixels.filter(filter, pixels, width, height);
    }
}
