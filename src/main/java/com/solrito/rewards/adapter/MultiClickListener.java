/*
 * Click listener storing a selector, two untyped objects and a view. On click it casts the objects
 * to the types the chosen static handler expects and passes them, the stored view and the clicked
 * view along. Selectors 0 to 2 go to the challenge, walking-history and business-submit handlers,
 * and other values reach the feedback send handler.
 */
package com.solrito.rewards.adapter;

import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.solrito.rewards.dialog.BusinessDialog;
import com.solrito.rewards.dialog.FeedbackDialog;

// Routes a click to one of several handlers, chosen by the selector.
public final class MultiClickListener implements View.OnClickListener {
    public final int selector;
    public final Object target;
    public final View view;
    public final Object argument;

    /**
     * Fixes the selector at 3, which no case matches, so clicks reach the default
     * FeedbackDialog.onSendClick branch with the field as target and the dialog as argument.
     */
    public MultiClickListener(AppCompatEditText emailField, View loading, FeedbackDialog dialog) {
        this.selector = 3;
        this.target = emailField;
        this.view = loading;
        this.argument = dialog;
    }

    public MultiClickListener(Object origin, Object item, View target, int kind) {
        this.selector = kind;
        this.target = origin;
        this.argument = item;
        this.view = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                ChallengeAdapter.ChallengeHolder.onItemClick( (ChallengeAdapter) this.target, (ChallengeAdapter.ChallengeHolder) this.argument, this.view, view);
                return;

            case 1:
                HistoryAdapter.WalkingViewHolder.onPointClick( (HistoryAdapter) this.target, (HistoryAdapter.WalkingViewHolder) this.argument, this.view, view);
                return;

            case 2:
                BusinessDialog.onSubmitClick( (BusinessDialog) this.target, (AppCompatEditText) this.argument, this.view, view);
                return;

            default:
                FeedbackDialog.onSendClick( (AppCompatEditText) this.target, this.view, (FeedbackDialog) this.argument, view);
        }
    }
}
