/*
 * Click listener holding a HistoryAdapter, one of its MissionViewHolder instances and an int
 * selector fixed at construction. Each click calls one of four static MissionViewHolder handlers
 * with that adapter, holder and the clicked view, and selectors 0, 1 and 2 pick the first three.
 */
package com.solrito.rewards.adapter;

import android.view.View;

public final class BoundClickListener implements View.OnClickListener {
    public final int selector;
    public final HistoryAdapter owner;
    public final HistoryAdapter.MissionViewHolder holder;

    public BoundClickListener(HistoryAdapter owner, HistoryAdapter.MissionViewHolder holder, int kind) {
        this.selector = kind;
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                HistoryAdapter.MissionViewHolder.onFirstMissionClick(this.owner, this.holder, view);
                return;

            case 1:
                HistoryAdapter.MissionViewHolder.onSecondMissionClick(this.owner, this.holder, view);
                return;

            case 2:
                HistoryAdapter.MissionViewHolder.onThirdMissionClick(this.owner, this.holder, view);
                return;

            // Any other value, such as 3 or -1, lands here and calls the fourth handler.
            default:
                HistoryAdapter.MissionViewHolder.onFourthMissionClick(this.owner, this.holder, view);
        }
    }
}
