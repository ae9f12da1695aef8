/*
 * Callback with no arguments, invoked through its single onPermissionGranted method.
 */
package com.solrito.rewards.adapter;

public interface PermissionGrantedListener {
    void onPermissionGranted();
}
