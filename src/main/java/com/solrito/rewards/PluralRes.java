/*
 * Holds two plural-resource ids, consecutive at 2131820545 and 2131820546.
 */
package com.solrito.rewards;

public final class PluralRes {
    public static int step_count = 2131820545;
    public static int step_count_horizontal = 2131820546;

    private PluralRes() {
    }
}
