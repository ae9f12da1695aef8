package com.solrito.rewards.dialog;

/**
 * Reports the outcome of a redeem attempt from an ads dialog.
 */
public interface RedeemListener {
    void onFailed(AdsDialog description);
    /**
     * Reports how many points were redeemed.
     */
    void onRedeemed(int points, AdsDialog description);
}
