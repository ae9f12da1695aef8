/*
 * Maps five style names to ids; AppTheme 2132017163 sits apart from the consecutive 2132017440 to
 * 2132017443.
 */
package com.solrito.rewards;

public final class StyleRes {
    public static int AppTheme = 2132017163;
    public static int DialogAnimation = 2132017440;
    public static int FloatScreen = 2132017441;
    public static int FullScreen = 2132017442;
    public static int GameTheme = 2132017443;

    private StyleRes() {
    }
}
