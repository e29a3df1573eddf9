package com.jalnozo.utils;

import android.os.Looper;

/** Guards UI-only code: views may be touched only from the main thread. */
public final class UiThread {
    private UiThread() {
    }

    public static void assertUi(String where) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException(where + " must run on the UI thread, not " + Thread.currentThread().getName());
        }
    }
}
