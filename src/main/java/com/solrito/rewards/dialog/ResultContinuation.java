/*
 * Tasks continuation that, once a Void task finishes, returns the DocumentReference given at
 * construction. Because task.getResult() rethrows a failed task's exception, a failure propagates
 * instead of yielding the reference.
 */
package com.solrito.rewards.dialog;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;

public final class ResultContinuation implements Continuation<Void, DocumentReference> {
    public final DocumentReference source;

    public ResultContinuation(DocumentReference source) {
        this.source = source;
    }

    @Override
    public DocumentReference then(Task<Void> task) {
        task.getResult();
        return this.source;
    }
}
