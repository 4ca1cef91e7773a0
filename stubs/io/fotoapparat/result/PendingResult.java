// Stand-in for Fotoapparat's PendingResult: a camera result handed to its callbacks on the main looper.
package io.fotoapparat.result;

import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class PendingResult<T> {
    /**
     * Null when the operation failed; the callbacks then get null.
     */
    private final T result;

    public PendingResult(T result) {
        this.result = result;
    }

    public void whenAvailable(final Function1<? super T, Unit> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.invoke(result);
            }
        });
    }

    public void whenDone(final WhenDoneListener<? super T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.whenDone(result);
            }
        });
    }
}
