/*
 * One object holding a MainActivity serves as both a Task completion listener and a Boolean
 * activity-result callback, each forwarding to a static MainActivity method with that activity.
 */
package com.solrito.rewards;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/** This class implements the callbacks on the MainActivity. */
public final class MainActivityCallback implements OnCompleteListener,
        androidx.activity.result.ActivityResultCallback<Boolean> {
    public final MainActivity activity;

    public MainActivityCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task task) {
        MainActivity.onComplete(this.activity, task);
    }

    @Override
    public void onActivityResult(Boolean isAuthorizedResult) {
        MainActivity.onActivityResult(this.activity, isAuthorizedResult);
    }
}
