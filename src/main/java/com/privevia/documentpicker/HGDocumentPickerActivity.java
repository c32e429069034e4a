/*
 * Opens a system document picker, copies the chosen document into an HGImports folder under
 * getFilesDir, and reports the outcome as one pipe-separated string through
 * HGDocumentPickerBridge.setResult. onCreate reads a comma-separated MIME list from the hg_mimes
 * extra, and openPicker tries up to three picker intents until one starts. onActivityResult then
 * names, sanitizes and de-duplicates the target file, streams the bytes across and sends OK,
 * CANCEL or ERROR before finishing. The launched flag, kept in the saved instance state, stops a
 * recreated activity from opening a second picker.
 */
package com.privevia.documentpicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public final class HGDocumentPickerActivity extends Activity {
    /**
     * Request code checked in onActivityResult, so results for any other request are ignored.
     */
    private static final int REQUEST = 47021;

    // Set once the picker has been started, so a recreated activity does not open it again.
    private boolean launched;
    /**
     * Comma-separated MIME list, left as any type when the extra is absent or empty.
     */
    private String mimeCsv = "*/*";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent input = getIntent();
        if (input != null) {
            String requested = input.getStringExtra("hg_mimes");
            if (!TextUtils.isEmpty(requested)) mimeCsv = requested;
        }
        // A fresh start has no saved state, so launched is false and the picker opens; after
        // recreation the saved true value suppresses a second launch.
        launched = savedInstanceState != null && savedInstanceState.getBoolean("hg_launched", false);
        if (!launched) openPicker();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("hg_launched", launched);
        super.onSaveInstanceState(outState);
    }

    private void openPicker() {
        launched = true;
        // A fallback is tried only when the previous start threw; if all three fail, the error is
        // reported and the activity closes.
        if (start(Intent.ACTION_OPEN_DOCUMENT, true)) return;
        if (start(Intent.ACTION_GET_CONTENT, true)) return;
        if (start(Intent.ACTION_GET_CONTENT, false)) return;
        send("ERROR|NoActivityCanHandleDocumentPicker");
        finish();
    }

    private boolean start(String action, boolean openable) {
        try {
            Intent intent = new Intent(action);
            if (openable) intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String[] mimes = splitMimes(mimeCsv);
            // setType takes one type covering every entry, while EXTRA_MIME_TYPES lists each entry
            // when there are several.
            intent.setType(primaryMime(mimes));
            if (mimes.length > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
            startActivityForResult(Intent.createChooser(intent, "Select file"), REQUEST);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Splits on commas, trims entries and drops blanks: "image/png, ,text/plain" yields two
     * entries, and an all-blank list becomes any type.
     */
    private static String[] splitMimes(String csv) {
        if (TextUtils.isEmpty(csv)) return new String[] { "*/*" };
        ArrayList<String> result = new ArrayList<String>();
        for (String item : csv.split(",")) if (item != null && !item.trim().isEmpty()) result.add(item.trim());
        return result.size() == 0 ? new String[] { "*/*" } : result.toArray(new String[result.size()]);
    }

    private static String primaryMime(String[] mimes) {
        if (mimes == null || mimes.length == 0) return "*/*";
        if (mimes.length == 1) return mimes[0];
        String root = null;
        for (String mime : mimes) {
            int slash = mime.indexOf('/');
            if (slash <= 0) return "*/*";
            String current = mime.substring(0, slash);
            if (root == null) root = current;
            else if (!root.equals(current))
                return "*/*";
        }
        return root + "/*";
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST) return;

        // A cancelled picker, or a result without a URI, is reported as CANCEL.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            send("CANCEL");
            finish();
            return;
        }

        try {
            Uri source = data.getData();
            ContentResolver resolver = getContentResolver();
            String displayName = queryName(resolver, source);
            if (TextUtils.isEmpty(displayName)) displayName = "imported_file";
            // Removes path separators and leading dots, so the name stays a single file inside the
            // import folder.
            displayName = sanitize(displayName);
            File importDir = new File(getFilesDir(), "HGImports");
            // Throws only when the folder is absent, cannot be made and is still not a directory
            // afterwards.
            if (!importDir.exists() && !importDir.mkdirs() && !importDir.isDirectory()) throw new IllegalStateException("CannotCreateImportDirectory");
            File target = unique(importDir, displayName);
            InputStream input = resolver.openInputStream(source);
            if (input == null) throw new IllegalStateException("OpenInputStreamReturnedNull");
            FileOutputStream output = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[32 * 1024];
                int count;
                while ((count = input.read(buffer)) != -1) if (count > 0) output.write(buffer, 0, count);
                output.flush();
            } finally {
                try { input.close(); } catch (Throwable ignored) {}
                try { output.close(); } catch (Throwable ignored) {}
            }
            String mime = resolver.getType(source);
            // Each field is URI-encoded, so a pipe inside a path, name or type cannot split the
            // message; a missing type becomes an empty field.
            send("OK|" + Uri.encode(target.getAbsolutePath()) + "|" + Uri.encode(displayName) + "|" + Uri.encode(mime == null ? "" : mime));
        } catch (Throwable error) {
            // Any failure, including a null stream or a missing folder, is reported with the
            // exception class and message.
            send("ERROR|Copy:" + Uri.encode(error.getClass().getSimpleName() + ":" + error.getMessage()));
        }
        finish();
    }

    /**
     * Swallows errors from the bridge, so reporting never keeps finish from running.
     */
    private void send(String value) {
        try { HGDocumentPickerBridge.setResult(value); } catch (Throwable ignored) {}
    }

    /**
     * Returns the display name from the first row, or null when the query throws, returns no row
     * or lacks that column.
     */
    private static String queryName(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) return cursor.getString(index);
            }
        } catch (Throwable ignored) {}
        finally { if (cursor != null) try { cursor.close(); } catch (Throwable ignored) {} }
        return null;
    }

    private static String sanitize(String value) {
        // ".notes" becomes "notes" and "a/b:c" becomes "a_b_c"; a name made only of dots becomes
        // imported_file.
        String safe = value.replace('/', '_').replace('\\', '_').replace(':', '_');
        while (safe.startsWith(".")) safe = safe.substring(1);
        return safe.length() == 0 ? "imported_file" : safe;
    }

    /**
     * Adds _1, _2 and so on before the extension, so a taken report.pdf gives report_1.pdf; a name
     * whose only dot is first gets no extension split, and after 9999 tries the suffix is the
     * current time in milliseconds.
     */
    private static File unique(File directory, String fileName) {
        File candidate = new File(directory, fileName);
        if (!candidate.exists()) return candidate;
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        for (int index = 1; index < 10000; index++) {
            File next = new File(directory, base + "_" + index + extension);
            if (!next.exists()) return next;
        }
        return new File(directory, base + "_" + System.currentTimeMillis() + extension);
    }
}
