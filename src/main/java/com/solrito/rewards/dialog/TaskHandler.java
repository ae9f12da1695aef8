/*
 * One class serves five callbacks, and its four untyped fields mean different things per use; each
 * method casts them back to what its constructor stored. The ReferralDialog constructor feeds
 * onUserEarnedReward, the OpenService constructor feeds onFailure, and the generic constructor
 * feeds onComplete, onFirstResult and get. A field holding another type fails its cast with
 * ClassCastException. get records pending changes in SQLite tables and an overlay store, and
 * onFirstResult completes a task at most once.
 */
package com.solrito.rewards.dialog;

import R5.t0_2;
import R5.w0_2;

import android.content.Context;
import android.database.sqlite.SQLiteStatement;

import com.google.android.gms.internal.ads.zzbxp;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.protobuf.C0_2;
import com.google.protobuf.D_2;
import com.solrito.rewards.service.OpenService;

import f5.c_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import o6.F1_2;

import s5.G_2;

import t5.d_2;

import y5.n_2;

public final class TaskHandler implements OnCompleteListener, V2.r_2, OnFailureListener, C5.p_2 {
    public final Object payload;
    public final Object state;
    public final Object context;
    public final Object callback;

    /**
     * The uid argument sits in state, where onUserEarnedReward reads it back as the current
     * version string.
     */
    public TaskHandler(Context context, ReferralDialog dialog, f5.l_2 user, String uid) {
        this.payload = user;
        this.state = uid;
        this.context = context;
        this.callback = dialog;
    }

    public TaskHandler(OpenService service, f5.l_2 user, s5.g_2 reference, G_2 battery) {
        this.context = battery;
        this.state = reference;
        this.callback = service;
        this.payload = user;
    }

    /**
     * Arguments fill context, state, payload and callback in that order; onComplete, onFirstResult
     * and get each expect different types in these slots.
     */
    public TaskHandler(Object target, Object data, Object doc, Object result) {
        this.context = target;
        this.state = data;
        this.payload = doc;
        this.callback = result;
    }

    public void onFirstResult(d_2 event) {
        u5.l_2 client = (u5.l_2) this.context;

        AtomicBoolean done = (AtomicBoolean) this.state;
        // compareAndSet lets only the first call, across threads, complete the source;
        // TaskCompletionSource.setResult throws if called twice, so later events take the other
        // path.
        boolean success = done.compareAndSet(false, true);

        if (success) {
            TaskCompletionSource<d_2> source = (TaskCompletionSource<d_2>) this.payload;
            Task<d_2> sink = source.getTask();
            h2.i.f(!sink.isComplete(), "Already fulfilled first user task");
            source.setResult(event);
            return;
        }

        // Every later call wraps the client and event, with the constant 7, in a k2.j_2 and hands
        // it to the executor held in callback.
        k2.j_2 task = new k2.j_2(7, client, event);
        C5.g_2 executor = (C5.g_2) this.callback;
        executor.b(task);
    }

    // Stores the pending writes as a new batch in the local database.
    @Override
    public Object get() {
        x5.f_2 target = (x5.f_2) this.context;
        HashSet execution = (HashSet) this.state;

        // Keys whose entry passes w.h.a(…b, 1) are remembered in set, so their overlay mask is
        // dropped further down.
        HashMap mutationTable = target.e.j(execution);
        HashSet set = new HashSet<>();

        for (Map.Entry data : (Set<Map.Entry>) mutationTable.entrySet()) {
            if (w.h.a(((y5.k_2) data.getValue()).b, 1)) {
                set.add((y5.h) data.getKey());
            }
        }

        F1_2 holder = target.f;
        HashMap overlayMap = new HashMap<>();
        holder.u(overlayMap, mutationTable.keySet());
        // localCache maps each key to an x5.l_2 and serves both the base-value pass and the
        // overlay pass below.
        HashMap localCache = holder.d(mutationTable, overlayMap, new HashSet<>());

        ArrayList changes = new ArrayList<>();
        List pendingList = (List) this.payload;
        Iterator iterator = pendingList.iterator();

        while (iterator.hasNext()) {
            z5.h write = (z5.h) iterator.next();
            y5.l_2 baseValues = null;
            y5.k_2 document = ((x5.l_2) localCache.get(write.a)).a;

            // pendingField.b.c is applied to the document's current value at each path; only
            // non-null results are kept, and baseValues is created on the first one.
            for (z5.g_2 pendingField : (List<z5.g_2>) write.c) {
                y5.j_2 fieldPath = pendingField.a;
                t0_2 fieldValue = document.e.f(fieldPath);
                t0_2 transformed = pendingField.b.c(fieldValue);

                if (transformed != null) {
                    if (baseValues == null) {
                        baseValues = new y5.l_2();
                    }
                    baseValues.g(transformed, pendingField.a);
                }
            }

            // A write whose fields all gave null adds nothing to changes.
            if (baseValues != null) {
                z5.f_2 mask = y5.l_2.c(baseValues.b().N());
                z5.m_2 precondition = z5.m_2.a(true);
                changes.add(new z5.l_2(write.a, baseValues, mask, precondition));
            }
        }

        androidx.recyclerview.widget.b_2 queue = target.c;
        Z4.p_2 writeTime = (Z4.p_2) this.callback;
        // Takes the next id and advances the counter: if a_4 is 5, this batch gets id 5 and the
        // next batch 6.
        int id = queue.a_4;
        queue.a_4 = id + 1;
        z5.i batch = new z5.i(id, writeTime, changes, pendingList);

        h3.e_2 serializer = (h3.e_2) queue.c;
        D_2 builder = A5.k_2.F();
        builder.d();
        A5.k_2.v((A5.k_2) builder.b, batch.a);

        A1.e_2 encoder = (A1.e_2) serializer.b;
        C0_2 encodedTime = A1.e_2.r(batch.b);
        builder.d();
        A5.k_2.y((A5.k_2) builder.b, encodedTime);

        // Base-value changes (batch.c) and the original writes (batch.d) are appended through
        // A5.k_2.w and A5.k_2.x respectively, keeping list order.
        for (z5.h mutation : (ArrayList<z5.h>) batch.c) {
            w0_2 encoded = encoder.o(mutation);
            builder.d();
            A5.k_2.w((A5.k_2) builder.b, encoded);
        }

        for (z5.h mutation : (List<z5.h>) batch.d) {
            w0_2 encoded = encoder.o(mutation);
            builder.d();
            A5.k_2.x((A5.k_2) builder.b, encoded);
        }

        Object[] params = new Object[3];
        com.google.protobuf.a_2 message = (A5.k_2) builder.b();
        byte[] bytes = message.d();
        String uid = (String) queue.e;
        params[0] = uid;
        params[1] = id;
        params[2] = bytes;

        x5.u_2 database = (x5.u_2) queue.b;
        // One row per batch holds the uid, the id and the serialized bytes of the whole message.
        database.b("INSERT INTO mutations (uid, batch_id, mutations) VALUES (?, ?, ?)", params);

        HashSet insertedKeys = new HashSet<>();
        SQLiteStatement statement = database.g.compileStatement("INSERT INTO document_mutations (uid, path, batch_id) VALUES (?, ?, ?)");

        for (z5.h mutation : (List<z5.h>) pendingList) {
            y5.h key = mutation.a;
            // HashSet.add returns false for a key already seen, so writes A, B, A give two
            // document_mutations rows, and each distinct key's parent reaches queue.d once.
            if (!insertedKeys.add(key)) {
                continue;
            }

            Object[] row = {uid, a.a_2.k(key.a), id};
            // The compiled statement is reused, so earlier bindings are cleared before each row.
            statement.clearBindings();
            x5.u_2.a(statement, row);
            statement.executeUpdateDelete();

            y5.m_2 parent = key.d();
            ((x5.p_2) queue.d).a(parent);
        }

        HashMap overlays = new HashMap<>();

        for (y5.h key : (HashSet<y5.h>) batch.b()) {
            y5.k_2 document = ((x5.l_2) localCache.get(key)).a;
            z5.f_2 mask = batch.a(document, ((x5.l_2) localCache.get(key)).b);

            // For keys flagged at the start, the batch's mask is discarded and z5.h.c receives
            // null.
            if (set.contains(key)) {
                mask = null;
            }

            z5.h overlay = z5.h.c(document, mask);
            if (overlay != null) {
                overlays.put(key, overlay);
            }

            if (w.h.a(document.b, 1)) {
                document.b(n_2.b);
            }
        }

        F1_2 overlayStore = target.d;
        int batchId = batch.a;
        // Overlays are stored under the same id written to the mutations table, and the result
        // pairs that id with localCache.
        overlayStore.B(batchId, overlays);

        return x5.d_2.a(batchId, localCache);
    }

    @Override
    public void onComplete(Task task) {
        Context context = (Context) this.context;
        LoginDialog dialog = (LoginDialog) this.state;
        f5.l_2 user = (f5.l_2) this.payload;
        c_2 callback = (c_2) this.callback;

        LoginDialog.handleLinkResult( context, dialog, user, callback, task);
    }

    @Override
    public void onFailure(Exception error) {
        G_2 batch = (G_2) this.context;
        s5.g_2 reference = (s5.g_2) this.state;
        OpenService service = (OpenService) this.callback;
        f5.l_2 user = (f5.l_2) this.payload;

        OpenService.onMilestoneLoadFailed( batch, reference, service, user, error);
    }

    @Override
    public void onUserEarnedReward(q3.b_2 reward) {
        String currentVersion = (String) this.state;
        // The cast to zzbxp means another q3.b_2 implementation throws ClassCastException here.
        zzbxp awarded = (zzbxp) reward;

        ReferralDialog.RewardedAdLoadCallback.onRewardEarned(
                (f5.l_2) this.payload,
                currentVersion,
                (Context) this.context,
                (ReferralDialog) this.callback,
                awarded
        );
    }
}
