/*
 * Holds the latest picker result in one static atomic reference shared with
 * HGDocumentPickerActivity. pick clears it and starts the activity on the UI thread, results
 * arrive through setResult, and consumeResult returns the value once, with null meaning still
 * pending.
 */
package com.privevia.documentpicker;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicReference;

public final class HGDocumentPickerBridge {
    private static final AtomicReference<String> RESULT = new AtomicReference<String>(null);

    private HGDocumentPickerBridge() {}

    public static void pick(final Activity activity, final String mimeCsv) {
        // Cleared first so a stale result from an earlier pick is not read as this one's.
        RESULT.set(null);
        if (activity == null) {
            setResult("ERROR|NoUnityActivity");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    Intent intent = new Intent(activity, HGDocumentPickerActivity.class);
                    intent.putExtra("hg_mimes", mimeCsv == null ? "*/*" : mimeCsv);
                    activity.startActivity(intent);
                } catch (Throwable error) {
                    setResult("ERROR|LaunchActivity:" + error.getClass().getSimpleName());
                }
            }
        });
    }

    public static void setResult(String value) {
        // A null value is stored as an error, so a poller never mistakes it for pending.
        RESULT.set(value == null ? "ERROR|EmptyNativeResult" : value);
    }

    public static String consumeResult() {
        return RESULT.getAndSet(null);
    }

    public static void cancelPending() {
        RESULT.set("CANCEL");
    }
}
