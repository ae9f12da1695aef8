package com.solrito.rewards.dialog;

public interface DismissNameListener {
    /**
     * Reports dismissal together with the chosen objective string.
     */
    void onDismissListener(String objective);
}
