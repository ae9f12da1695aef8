/*
 * Maps seven color names to ids whose consecutive values, 2131099700 to 2131099706, follow name
 * order; the private constructor blocks instantiation.
 */
package com.solrito.rewards;

public final class ColorRes {
    public static int colorAchieved = 2131099700;
    public static int colorBackground = 2131099701;
    public static int colorGame = 2131099702;
    public static int colorPrimary = 2131099703;
    public static int colorSubtitle = 2131099704;
    public static int colorTitle = 2131099705;
    public static int color_navigation = 2131099706;

    private ColorRes() {
    }
}
