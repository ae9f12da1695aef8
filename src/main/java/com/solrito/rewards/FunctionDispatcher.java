/*
 * One Function1 object wraps a target and a mode, and invoke forwards its argument to a static
 * method picked by mode.
 */
package com.solrito.rewards;

import com.solrito.rewards.fragment.HomeFragment;

import kotlin.jvm.functions.Function1;

/** This class dispatches function calls to the MainActivity or the HomeFragment. */
public final class FunctionDispatcher implements Function1 {
    public final int mode;
    public final Object target;

    public FunctionDispatcher(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke(Object o) {
        // Mode 0 expects a MainActivity target and a Boolean argument, every other mode a
        // HomeFragment and an Integer; wrong types throw ClassCastException.
        switch (mode) {
            case 0:
                return MainActivity.invoke((MainActivity) this.target, (Boolean) o);
            default:
                return HomeFragment.updateStepView((HomeFragment) this.target, (Integer) o);
        }
    }
}
