/*
 * s5.i callback that uses the selector fixed at construction to cast the stored target and the
 * result, then forwards them with the unchanged error. Selector 0 goes to PlayView.loadGameData, 1
 * to NewsFragment.onArticlesLoaded, and any other value to InboxDialog.onMessagesLoaded.
 */
package com.solrito.rewards.brain;

import com.solrito.rewards.fragment.NewsFragment;

import app.rewards.dialog.InboxDialog;

import s5.h;
import s5.i;
import s5.r_2;
import s5.z_2;

public final class PlayCallback implements i {
    public final int selector;
    public final Object target;

    public PlayCallback(Object declaration, int kind) {
        this.selector = kind;
        this.target = declaration;
    }

    @Override
    public final void a(Object result, r_2 error) {
        switch (this.selector) {
            case 0:
                PlayView.loadGameData((PlayView) this.target, (h) result, error);
                break;
            case 1:
                NewsFragment.onArticlesLoaded((NewsFragment) this.target, (z_2) result,  error);
                break;
            default:
                InboxDialog.onMessagesLoaded((InboxDialog) this.target, (z_2) result, error);
        }
    }
}
