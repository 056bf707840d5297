// Stand-in for androidjhlabs' DiffusionFilter, written for this app: error-diffusion dithering
// of ARGB pixels to a number of levels with com.jhlabs.image.DiffusionFilter.
package com.jabistudio.androidjhlabs.filter;

public class DiffusionFilter {
    private final com.jhlabs.image.DiffusionFilter filter = new com.jhlabs.image.DiffusionFilter();

    public void setColorDither(boolean colorDither) {
        filter.setColorDither(colorDither);
    }

    public void setLevels(int levels) {
        filter.setLevels(levels);
    }

    public int[] filter(int[] pixels, int width, int height) {
        return Pixels.filter(filter, pixels, width, height);
    }
}
