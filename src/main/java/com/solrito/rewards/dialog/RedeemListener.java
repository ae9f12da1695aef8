/*
 * Reports an AdsDialog outcome: onFailed with the dialog, or onRedeemed with points.
 */
package com.solrito.rewards.dialog;

public interface RedeemListener {
    void onFailed(AdsDialog dialog);
    void onRedeemed(int points, AdsDialog dialog);
}
