package com.privevia.documentpicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    DocumentsStandIn.installChooser();
  }

  private Uri document(String name, String type, byte[] bytes) throws Exception {
    File source = File.createTempFile("source", ".bin");
    Files.write(source.toPath(), bytes);
    return DocumentsStandIn.serve(source, name, type);
  }

  @Test public void importsTheChosenDocument() throws Exception {
    byte[] bytes = "id,name\n1,Ada\n".getBytes(StandardCharsets.UTF_8);
    Uri chosen = document("people.csv", "text/csv", bytes);

    HGDocumentPickerActivity picker = DocumentsStandIn.pick(game, "text/plain,text/csv");
    DocumentsStandIn.answer(picker, Activity.RESULT_OK, chosen);

    String[] fields = HGDocumentPickerBridge.consumeResult().split("\\|");
    assertEquals("OK", fields[0]);
    File copy = new File(Uri.decode(fields[1]));
    assertEquals(new File(game.getFilesDir(), "HGImports/people.csv"), copy);
    assertEquals("people.csv", Uri.decode(fields[2]));
    assertEquals("text/csv", Uri.decode(fields[3]));
    assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
  }
}
