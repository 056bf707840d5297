// Stand-in for androidjhlabs' GrayscaleFilter, written for this app: turns ARGB pixels grey
// with com.jhlabs.image.GrayscaleFilter.
package com.jabistudio.androidjhlabs.filter;

public class GrayscaleFilter {
    private final com.jhlabs.image.GrayscaleFilter filter = new com.jhlabs.image.GrayscaleFilter();

    public int[] filter(int[] pixels, int width, int height) {
        return Pixels.filter(filter, pixels, width, height);
    }
}
