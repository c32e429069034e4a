/*
 * Runs a document import and a Bluetooth round trip the way the game would, printing each outcome.
 * The document half must finish first: the file is served, the chooser made resolvable, the picker
 * started and answered, and consumeResult polled until the result appears. The link half then
 * grants BLUETOOTH_CONNECT, enables the adapter with one bonded peer, and attaches an echo thread
 * to that peer's socket before the bridge starts. Only once isConnected reports true is a Base64
 * frame sent and its echo polled for.
 */
package com.privevia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.net.Uri;

import com.privevia.direct.HGDirectBridge;
import com.privevia.documentpicker.DocumentsStandIn;
import com.privevia.documentpicker.HGDocumentPickerActivity;
import com.privevia.documentpicker.HGDocumentPickerBridge;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Unity game's part, with Robolectric as Android: imports the document named by -Ddoc and
 * sends the text named by -Dsay over the direct link to a paired Bluetooth peer, which sends it back.
 * The documents provider and the Bluetooth peer are stand-ins. It asserts nothing: it prints.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
  @Test public void run() throws Exception {
    Activity game = Robolectric.buildActivity(Activity.class).setup().get();

    // The property defaults to README.md and is resolved against the JVM's working directory.
    File doc = new File(System.getProperty("doc", "README.md")).getAbsoluteFile();
    // Files.probeContentType returns null when it cannot tell the type, so the generic binary type
    // is used and the picker still gets a MIME type.
    String type = Files.probeContentType(doc.toPath());
    if (type == null) type = "application/octet-stream";
    // The provider must be registered before the picker copies from the returned content URI.
    Uri chosen = DocumentsStandIn.serve(doc, doc.getName(), type);
    DocumentsStandIn.installChooser();
    HGDocumentPickerActivity picker = DocumentsStandIn.pick(game, type);
    DocumentsStandIn.answer(picker, Activity.RESULT_OK, chosen);
    // consumeResult gives null until the picker has posted its outcome, so this loop spins without
    // sleeping.
    String result = null;
    while (result == null) result = HGDocumentPickerBridge.consumeResult();
    System.out.println("document: " + result);

    // Without this permission the bridge only asks for it and never links, as HGDirectBridgeTest
    // shows.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:44:55");
    // The single bonded device is the one that the bridge's client path connects to.
    shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
    // The echo must be wired to that socket before start(), because the bridge's client receives
    // this same socket; the random UUID does not change which socket is returned.
    echo(shadowOf(peer.createRfcommSocketToServiceRecord(UUID.randomUUID())));

    HGDirectBridge.initialize(game);
    HGDirectBridge.start();
    while (!HGDirectBridge.isConnected()) Thread.sleep(50);
    // Robolectric hands every client the same socket: a fresh one keeps the live link's socket open.
    ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", (BluetoothSocket) null);
    System.out.println("link: " + HGDirectBridge.transportName());
    String say = System.getProperty("say", "hello");
    // Frames carry raw bytes, so the text is UTF-8 encoded and then Base64 encoded for the
    // bridge's API.
    HGDirectBridge.sendBase64(Base64.getEncoder().encodeToString(say.getBytes(StandardCharsets.UTF_8)));
    String frame = null;
    // pollBase64 gives null until a whole frame has arrived, so this checks every 20 ms.
    while (frame == null) {
      Thread.sleep(20);
      frame = HGDirectBridge.pollBase64();
    }
    System.out.println("received: " + new String(Base64.getDecoder().decode(frame), StandardCharsets.UTF_8));
    HGDirectBridge.stop();
  }

  /** The peer: sends every frame that reaches it back. */
  private static void echo(final ShadowBluetoothSocket socket) {
    Thread peer = new Thread(new Runnable() {
      public void run() {
        try {
          // The sink holds what the bridge wrote and the feeder is what it reads. Frames are a
          // 4-byte big-endian length and then the payload, so "hello" travels as 00 00 00 05
          // followed by five bytes.
          DataInputStream in = new DataInputStream(socket.getOutputStreamSink());
          DataOutputStream out = new DataOutputStream(socket.getInputStreamFeeder());
          // The loop ends only when a read or write throws, for example once the socket closes,
          // and the exception is swallowed.
          while (true) {
            byte[] frame = new byte[in.readInt()];
            in.readFully(frame);
            out.writeInt(frame.length);
            out.write(frame);
            out.flush();
          }
        } catch (Exception ended) {
        }
      }
    }, "Bluetooth peer");
    // As a daemon it cannot keep the JVM alive while it sits blocked in readInt.
    peer.setDaemon(true);
    peer.start();
  }
}
