/*
 * Three static int fields map animation names to ids, and the private constructor blocks
 * instantiation.
 */
package com.solrito.rewards;

/** Animation resource ids. */
public final class AnimRes {
    public static int shake = 2130772012;
    public static int slide_in = 2130772013;
    public static int slide_out = 2130772014;

    private AnimRes() {
    }
}
