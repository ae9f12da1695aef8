/*
 * Implements s5.i for four uses picked by the selector, and argument and caller change type with
 * it. Selectors 0 and 1 cast the result to s5.h and forward it, the error and both stored objects
 * to ClaimDialog or RankData. Selector 2 and any other value convert a C_2 result and pass it to
 * the s5.i held in caller. In those branches an error is passed on with a null result and nothing
 * is built.
 */
package com.solrito.rewards.dialog;

import com.google.firebase.firestore.FirebaseFirestore;

import com.solrito.rewards.adapter.DataAdapter;

import k5.c_2;

import app.data.RankData;

import s5.x_2;
import s5.z_2;

import u5.C_2;

public final class ResultCallback implements s5.i {
    public final int selector;
    public final Object argument;
    public final Object caller;

    public ResultCallback(int kind, Object target, Object origin) {
        this.selector = kind;
        this.argument = target;
        this.caller = origin;
    }

    @Override
    public final void a(Object result, s5.r_2 error) {
        switch (this.selector) {
            case 0:
                s5.h snapshot = (s5.h) result;
                ClaimDialog.onProfileLoaded((ClaimDialog) this.argument, (f5.l_2) this.caller, snapshot, error);
                return;

            case 1:
                s5.h data = (s5.h) result;
                RankData.onExtract((RankData) this.argument, (DataAdapter) this.caller, data, error);
                return;

            case 2:
                C_2 document = (C_2) result;
                s5.g_2 msgEndpoint = (s5.g_2) this.argument;
                s5.i callback = (s5.i) this.caller;

                if (error != null) {
                    callback.a(null, error);
                    return;
                }

                // Past the error check, a null document fails the first check; a query matching
                // zero documents still passes the second, since size 0 is at most 1.
                h2.i.f(document != null, "Got event without value or error set");
                h2.i.f(document.b.a.size() <= 1, "Too many documents returned on a document query");

                c_2 documents = document.b.a;
                y5.h key = msgEndpoint.a;
                y5.k_2 doc = (y5.k_2) documents.i(key);
                FirebaseFirestore firestore = msgEndpoint.b;
                boolean viewFlag = document.e;

                s5.h snapshot1;
                // When the key is absent from the returned documents, the value is built from the
                // stored key with a null document and false instead of the membership test.
                if (doc != null) {
                    boolean keyListed = document.f.a.h(doc.a);
                    snapshot1 = new s5.h(firestore, doc.a, doc, viewFlag, keyListed);
                } else {
                    snapshot1 = new s5.h(firestore, key, null, viewFlag, false);
                }
                callback.a(snapshot1, null);
                break;

            default:
                C_2 data1 = (C_2) result;
                x_2 query = (x_2) this.argument;
               s5.i listner = (s5.i) this.caller;

                if (error != null) {
                    listner.a(null, error);
                    return;
                }

                h2.i.f(data1 != null, "Got event without value or error set");
                z_2 snapshotEvent = new z_2(query, data1, query.b);
                listner.a(snapshotEvent, null);
        }
    }
}
