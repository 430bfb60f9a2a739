/*
 * Computes one square logo edge in pixels: a quarter of the display's shorter side, clamped to the
 * range 96 to 192 px.
 */
package org.telvenia.firetv.branding;

/**
 * Sizes the logo as a fraction of the display's short edge, clamped to
 * absolute pixel bounds. Pure integer math over caller-supplied display
 * dimensions.
 */
public final class HomeLogoSizing {
    private HomeLogoSizing() {}

    // One fourth of the display's short edge.
    private static final int SHORT_EDGE_FRACTION = 4;

    // Clamp bounds in px.
    static final int MIN_PX = 96;
    static final int MAX_PX = 192;

    /**
     * Single square logo size (both width and height) for the given display.
     */
    public static int sizePx(int displayWidthPx, int displayHeightPx) {
        int shortEdgePx = Math.min(displayWidthPx, displayHeightPx);
        // Integer division truncates. A 1080x1920 display gives 1080/4 = 270, which is above
        // MAX_PX, so 192 is returned. A 720x1280 display gives 180, which is returned as is. A
        // 320x240 display gives 60, which becomes 96.
        int scaled = shortEdgePx / SHORT_EDGE_FRACTION;
        if (scaled < MIN_PX) {
            return MIN_PX;
        } else if (scaled > MAX_PX) {
            return MAX_PX;
        } else {
            return scaled;
        }
    }
}
