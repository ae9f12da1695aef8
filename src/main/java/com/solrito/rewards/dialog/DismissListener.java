/*
 * Callback with no arguments, reported through its single onDismiss method.
 */
package com.solrito.rewards.dialog;

public interface DismissListener {
    void onDismiss();
}
