/*
 * Holds the two launcher icon ids, 2131755008 and 2131755009.
 */
package com.solrito.rewards;

public final class MipmapRes {
    public static int ic_launcher = 2131755008;
    public static int ic_launcher_round = 2131755009;

    private MipmapRes() {
    }
}
