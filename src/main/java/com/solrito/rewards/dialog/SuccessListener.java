package com.solrito.rewards.dialog;

/**
 * Signals that an operation succeeded.
 */
public interface SuccessListener {
    void onSuccess();
}
