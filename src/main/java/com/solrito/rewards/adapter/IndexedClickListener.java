/*
 * Click listener holding a HealthRecordAdapter, one RecordHolder and an int selector. Each click
 * calls one of four static RecordHolder handlers with adapter, holder and clicked view: selectors
 * 0, 1 and 2 map to the first three, and every other value falls to onFourthClick.
 */
package com.solrito.rewards.adapter;

import android.view.View;

public final class IndexedClickListener implements View.OnClickListener {
    public final int selector;
    public final HealthRecordAdapter owner;
    public final HealthRecordAdapter.RecordHolder holder;

    public IndexedClickListener(HealthRecordAdapter owner, HealthRecordAdapter.RecordHolder holder, int kind) {
        this.selector = kind;
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {

        switch (this.selector) {
            case 0:
                HealthRecordAdapter.RecordHolder.onFirstClick(this.owner, this.holder, view);
                return;

            case 1:
                HealthRecordAdapter.RecordHolder.onSecondClick(this.owner, this.holder, view);
                return;

            case 2:
                HealthRecordAdapter.RecordHolder.onThirdClick(this.owner, this.holder, view);
                return;

            default:
                HealthRecordAdapter.RecordHolder.onFourthClick(this.owner, this.holder, view);
        }
    }
}
