package com.solrito.rewards.dialog;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

public final class ResultContinuation implements Continuation {
    public final s5.g_2 source;

    public ResultContinuation(s5.g_2 source) {
        this.source = source;
    }

    @Override
    public Object then(Task task) {
        // getResult throws if the task failed, so a failure propagates instead of yielding the
        // source.
        task.getResult();
        return this.source;
    }
}
