package com.solrito.rewards.brain;

/**
 * Receives the key pressed on the game's keypad.
 */
public interface DownListener {
    void onDown(String key);
}
