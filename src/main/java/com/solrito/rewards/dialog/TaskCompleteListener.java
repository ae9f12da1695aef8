/*
 * OnCompleteListener that forwards the completed Task, with the BusinessDialog captured at
 * construction, to BusinessDialog.onPostDirectsComplete.
 */
package com.solrito.rewards.dialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class TaskCompleteListener implements OnCompleteListener {
    public final BusinessDialog owner;

    public TaskCompleteListener(BusinessDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onComplete(Task task) {
        BusinessDialog.onPostDirectsComplete(this.owner, task);
    }
}
