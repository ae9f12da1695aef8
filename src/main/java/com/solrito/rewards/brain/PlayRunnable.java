/*
 * Runnable that uses the selector set at construction to call one of three static button methods
 * with the stored PlayView: 0 enables the keypad's next button, 1 the keypad's again button, and
 * anything else the timer's again button.
 */
package com.solrito.rewards.brain;

public final class PlayRunnable implements Runnable {
    public final int selector;
    public final PlayView view;

    public PlayRunnable(PlayView view, int kind) {
        this.selector = kind;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 0:
                PlayView.KeypadListener.enableNextButton(this.view);
                break;
            case 1:
                PlayView.KeypadListener.enableAgainButton(this.view);
                break;
            default:
                PlayView.GameTimer.enableAgainButton(this.view);
        }
    }
}
