/*
 * Lets tests and the example play the system's part of a pick with no real UI. serve registers
 * this provider under one fixed authority for a single file, the chooser entry makes
 * ACTION_CHOOSER resolvable, pick runs the bridge and builds the activity it launched, and answer
 * delivers the chosen result to that activity. The file, display name and type live in static
 * fields, so each serve replaces the previous document. Every URI is answered the same way: the
 * display name as the only column, the file opened read-only, the stored type, and writes ignored.
 */
package com.privevia.documentpicker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the system's side of a pick, for the tests and the example: the chooser that the
 * picker activity asks for, and a documents provider that serves one file under a display name
 * and type.
 */
public class DocumentsStandIn extends ContentProvider {
  /**
   * This must match the authority in the URI that serve returns, or the resolver will not route to
   * this provider.
   */
  static final String AUTHORITY = "com.privevia.documentpicker.standin";
  private static File file;
  private static String displayName;
  private static String mimeType;

  /** Serves the file under that name and type, and returns its content URI. */
  public static Uri serve(File source, String name, String type) {
    file = source;
    displayName = name;
    mimeType = type;
    // Creating the provider under the authority registers it with Robolectric's content resolver.
    Robolectric.buildContentProvider(DocumentsStandIn.class).create(AUTHORITY);
    return Uri.parse("content://" + AUTHORITY + "/document");
  }

  /** Makes the system's chooser resolvable, as it is on a device. */
  public static void installChooser() {
    ResolveInfo chooser = new ResolveInfo();
    chooser.activityInfo = new ActivityInfo();
    chooser.activityInfo.packageName = "android";
    // The "android" package name is what HGDocumentPickerTest uses to remove this entry again.
    chooser.activityInfo.name = "com.android.internal.app.ChooserActivity";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
  }

  /** The game's pick(), then the activity that it started, created as the system would. */
  public static HGDocumentPickerActivity pick(Activity game, String mimeCsv) {
    HGDocumentPickerBridge.pick(game, mimeCsv);
    // This takes the intent the bridge launched and builds that activity through setup, as the
    // system would.
    Intent started = shadowOf(game).getNextStartedActivity();
    return Robolectric.buildActivity(HGDocumentPickerActivity.class, started).setup().get();
  }

  /** The user's answer in the system picker: the request that the activity made, and its result. */
  public static Intent answer(HGDocumentPickerActivity picker, int resultCode, Uri chosen) {
    // This is the request the picker activity made. A null chosen URI sends a result with no data
    // intent, which the picker reports as CANCEL.
    ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
    shadowOf(picker).receiveResult(request.intent, resultCode, chosen == null ? null : new Intent().setData(chosen));
    // The wrapped intent is returned so that tests can check its action, type and MIME list.
    return request.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
  }

  @Override public boolean onCreate() {
    return true;
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // Only the display name is offered. A null name puts null in the row, which the import turns
    // into "imported_file".
    MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
    cursor.addRow(new Object[] { displayName });
    return cursor;
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public String getType(Uri uri) {
    return mimeType;
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
