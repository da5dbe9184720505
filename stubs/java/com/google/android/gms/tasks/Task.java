// Stand-in for Google Play services' Task (not served here): a finished task whose result reaches
// its listeners on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final TResult _result;

    public Task(TResult result) {
        _result = result;
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(_result);
            }
        });
        return this;
    }
}
