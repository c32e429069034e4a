/*
 * Checks what HGDocumentPickerBridge.consumeResult hands the game: "OK|path|name|type" with each
 * field Uri-encoded, "CANCEL", or "ERROR|reason". Each test serves a temporary file through
 * DocumentsStandIn, runs pick, answers the activity's request, and then takes the single pending
 * result. setUp installs the chooser and makes unresolvable activities fail, so one test can
 * remove the chooser to reach the missing-picker error.
 */
package com.privevia.documentpicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HGDocumentPickerTest {
  private Activity game;

  @Before public void setUp() {
    game = Robolectric.buildActivity(Activity.class).setup().get();
    // With activity checking on, starting an intent that nothing resolves throws, as it would on a
    // device.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    DocumentsStandIn.installChooser();
  }

  private Uri document(String name, String type, byte[] bytes) throws Exception {
    File source = File.createTempFile("source", ".bin");
    Files.write(source.toPath(), bytes);
    // The content bytes come from the temporary file, while the name and type come from the
    // provider.
    return DocumentsStandIn.serve(source, name, type);
  }

  @Test public void importsTheChosenDocument() throws Exception {
    byte[] bytes = "id,name\n1,Ada\n".getBytes(StandardCharsets.UTF_8);
    Uri chosen = document("people.csv", "text/csv", bytes);

    HGDocumentPickerActivity picker = DocumentsStandIn.pick(game, "text/plain,text/csv");
    DocumentsStandIn.answer(picker, Activity.RESULT_OK, chosen);

    // split takes a regex, so the bar is escaped. Because fields are Uri-encoded, a bar inside a
    // name does not add a field.
    String[] fields = HGDocumentPickerBridge.consumeResult().split("\\|");
    assertEquals("OK", fields[0]);
    File copy = new File(Uri.decode(fields[1]));
    // The copy lands under filesDir/HGImports with the display name as its file name.
    assertEquals(new File(game.getFilesDir(), "HGImports/people.csv"), copy);
    assertEquals("people.csv", Uri.decode(fields[2]));
    assertEquals("text/csv", Uri.decode(fields[3]));
    assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
  }

  /** Imports a document of that display name and returns the result. */
  private String importAs(String name) throws Exception {
    Uri chosen = document(name, "text/plain", new byte[] { 1 });
    DocumentsStandIn.answer(DocumentsStandIn.pick(game, "text/plain"), Activity.RESULT_OK, chosen);
    return HGDocumentPickerBridge.consumeResult();
  }

  @Test public void outcomesOtherThanACopy() throws Exception {
    HGDocumentPickerActivity picker = DocumentsStandIn.pick(game, "*/*");
    DocumentsStandIn.answer(picker, Activity.RESULT_CANCELED, null);
    assertEquals("CANCEL", HGDocumentPickerBridge.consumeResult());
    assertTrue(picker.isFinishing());

    // A result of OK with no URI is also CANCEL. After that nothing is pending, because each
    // result is handed out only once.
    DocumentsStandIn.answer(DocumentsStandIn.pick(game, "*/*"), Activity.RESULT_OK, null);
    assertEquals("CANCEL", HGDocumentPickerBridge.consumeResult());
    assertNull(HGDocumentPickerBridge.consumeResult());

    // A null activity gives an error straight away, and nothing is started.
    HGDocumentPickerBridge.pick(null, "*/*");
    assertEquals("ERROR|NoUnityActivity", HGDocumentPickerBridge.consumeResult());

    // cancelPending yields CANCEL even when no pick is running.
    HGDocumentPickerBridge.cancelPending();
    assertEquals("CANCEL", HGDocumentPickerBridge.consumeResult());
  }

  @Test public void noPickerOnTheDeviceGivesAnError() {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeResolveInfosForIntent(new Intent(Intent.ACTION_CHOOSER), "android");
    HGDocumentPickerActivity picker = DocumentsStandIn.pick(game, "*/*");
    assertEquals("ERROR|NoActivityCanHandleDocumentPicker", HGDocumentPickerBridge.consumeResult());
    assertTrue(picker.isFinishing());
  }

  @Test public void namesStayUniqueAndInsideTheImportFolder() throws Exception {
    File imports = new File(game.getFilesDir(), "HGImports");
    importAs("notes.txt");
    // The first "notes.txt" takes that name, so the second becomes notes_1.txt, and "../a.txt" is
    // stored as "_a.txt" inside the folder.
    assertEquals(Uri.encode(new File(imports, "notes_1.txt").getAbsolutePath()), importAs("notes.txt").split("\\|")[1]);
    assertEquals(Uri.encode(new File(imports, "_a.txt").getAbsolutePath()), importAs("../a.txt").split("\\|")[1]);
    assertEquals("imported_file", Uri.decode(importAs(null).split("\\|")[2]));
    String[] fields = importAs("a|b.txt").split("\\|");
    // The name "a|b.txt" still gives exactly four fields and decodes back intact.
    assertEquals(4, fields.length);
    assertEquals("a|b.txt", Uri.decode(fields[2]));
  }

  @Test public void typesAskForTheirCommonRoot() {
    Intent asked = DocumentsStandIn.answer(DocumentsStandIn.pick(game, "image/png, image/jpeg"), Activity.RESULT_CANCELED, null);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.getAction());
    assertEquals("image/*", asked.getType());
    assertArrayEquals(new String[] { "image/png", "image/jpeg" }, asked.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

    for (String mixed : new String[] { "image/png,text/plain", "", " , " }) {
      asked = DocumentsStandIn.answer(DocumentsStandIn.pick(game, mixed), Activity.RESULT_CANCELED, null);
      assertEquals("*/*", asked.getType());
    }
  }
}
