package com.solrito.rewards.brain;

/**
 * Receives the direction of a down gesture as a string.
 */
public interface DownListener {
    void onDown(String direction);
}
