/*
 * Click listener whose selector, set at construction, decides how the two untyped objects are cast
 * and which static holder handler receives them with the clicked view. Selectors 0 to 3 cover the
 * feature, inbox, item and voucher lists, and any other value goes to the keypad handler.
 */
package com.solrito.rewards.adapter;

import android.view.View;

import com.solrito.rewards.brain.KeypadAdapter;

// Routes a click to one of several handlers, chosen by the selector.
public final class DispatchClickListener implements View.OnClickListener {
    public final int selector;
    public final Object v1;
    public final Object v2;

    public DispatchClickListener(int kind, Object left, Object right) {
        this.selector = kind;
        this.v1 = left;
        this.v2 = right;
    }

    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                // Here v1 is cast to the holder and v2 to the adapter, the reverse of the other
                // cases; the wrong order throws ClassCastException on click.
                FeatureAdapter.FeatureHolder.onFeatureClick( (FeatureAdapter.FeatureHolder) this.v1, (FeatureAdapter) this.v2, view);
                return;

            case 1:
                InboxAdapter.InboxHolder.onInboxClick( (InboxAdapter) this.v1, (InboxAdapter.InboxHolder) this.v2, view);
                return;

            case 2:
                ItemAdapter.ItemHolder.onItemClick( (ItemAdapter) this.v1, (ItemAdapter.ItemHolder) this.v2, view);
                return;

            case 3:
                VoucherAdapter.VoucherHolder.onVoucherClick( (VoucherAdapter) this.v1, (VoucherAdapter.VoucherHolder) this.v2, view);
                return;

            default:
                KeypadAdapter.KeyViewHolder.onKeyClick( (KeypadAdapter) this.v1, (KeypadAdapter.KeyViewHolder) this.v2, view);
        }
    }
}
