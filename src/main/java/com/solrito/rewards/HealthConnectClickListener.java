/*
 * Lets one View.OnClickListener type serve two buttons: mode, fixed at construction, picks which
 * static HealthConnectActivity handler receives the activity and the clicked view.
 */
package com.solrito.rewards;

import android.view.View;

/** This class implements the listener for button pressing events on the HealthConnectActivity. */
public final class HealthConnectClickListener implements View.OnClickListener {
  public final HealthConnectActivity activity;
  public final int mode;

  public HealthConnectClickListener(HealthConnectActivity activity, int mode) {
    this.mode = mode;
    this.activity = activity;
  }

  @Override
  public final void onClick(View view) {
    // Mode 0 routes to onInstallClick; any other value routes to onSyncClick.
    switch (mode){
      case 0:
        HealthConnectActivity.onInstallClick(this.activity, view);
        break;
      default:
        HealthConnectActivity.onSyncClick(this.activity, view);
    }
  }
}
