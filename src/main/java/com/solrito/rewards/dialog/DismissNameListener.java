package com.solrito.rewards.dialog;

public interface DismissNameListener {
    /**
     * Reports dismissal together with the signed-in user's name.
     */
    void onDismiss(String username);
}
