/*
 * Holds three consecutive raw-resource ids, 2131886083 through 2131886085, one per sound_ name.
 */
package com.solrito.rewards;

public final class RawRes {
    public static int sound_button = 2131886083;
    public static int sound_correct = 2131886084;
    public static int sound_wrong = 2131886085;

    private RawRes() {
    }
}
