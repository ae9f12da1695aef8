/*
 * Single callback, onReady, that passes a NetworkDialog to the implementer.
 */
package com.solrito.rewards.dialog;

public interface ReadyListener {
    void onReady(NetworkDialog dialog);
}
