/*
 * Exercises HGDirectBridge over Bluetooth as client and as server, over a USB accessory, and as
 * USB host switching a device, and also tests frame size limits, the permission request, which
 * transport wins, and stop. Robolectric is extended with shadows that record what the bridge opens
 * and asks for, hand out a new Bluetooth socket on every client call, and play the far USB device.
 * All shadow state is static and is touched by the bridge's own threads. For that reason setUp
 * clears it, and tearDown stops the bridge and joins its loops before the next test. Tests reach
 * the bridge only through its static calls, and they wait with await, which also runs the main
 * looper.
 */
package com.privevia.direct;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HGDirectBridgeTest.Listener.class, HGDirectBridgeTest.Peer.class, HGDirectBridgeTest.FarDevice.class, HGDirectBridgeTest.Asked.class })
public class HGDirectBridgeTest {
  // 8 × 1024 × 1024 = 8,388,608 bytes. A frame of this size is still accepted, and one byte more
  // is refused.
  private static final int MAX_FRAME = 8 * 1024 * 1024;
  private Activity game;
  private BluetoothAdapter adapter;
  private BluetoothDevice peer;

  /** Robolectric's adapter, which also keeps the listener that the bridge opened last. */
  @Implements(BluetoothAdapter.class)
  public static class Listener extends ShadowBluetoothAdapter {
    /**
     * These are volatile because the bridge's thread writes them and the test thread reads them.
     */
    static volatile String name;
    static volatile UUID uuid;
    static volatile BluetoothServerSocket server;

    @Implementation protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String serviceName, UUID serviceUuid) throws IOException {
      name = serviceName;
      uuid = serviceUuid;
      // Delegating to Robolectric keeps a real shadowed server socket, so tests can call
      // deviceConnected on it.
      return server = super.listenUsingRfcommWithServiceRecord(serviceName, serviceUuid);
    }
  }

  /** Robolectric's USB manager, which also keeps the names of the devices whose permission was asked for. */
  @Implements(UsbManager.class)
  public static class Asked extends ShadowUsbManager {
    /**
     * This is a synchronized list because the bridge's threads add to it while the test reads it.
     */
    static final List<String> devices = Collections.synchronizedList(new ArrayList<String>());

    @Implementation protected void requestPermission(UsbDevice device, PendingIntent pi) {
      // This only records the device's name. Whether permission is held stays with the flag the
      // test passes to addOrUpdateUsbDevice.
      devices.add(device.getDeviceName());
    }
  }

  /** Plays the far USB device: answers AOA requests, keeps what the host writes, serves what it reads. */
  @Implements(UsbDeviceConnection.class)
  public static class FarDevice {
    /**
     * Each request is recorded as text. Request 52 also records its index and its buffer without
     * the last byte: index 0 with a 9-byte buffer holding "PriveVia" plus one more byte gives
     * "52:0:PriveVia".
     */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    static final List<Integer> writes = Collections.synchronizedList(new ArrayList<Integer>());
    static final ByteArrayOutputStream written = new ByteArrayOutputStream();
    static final LinkedBlockingDeque<byte[]> toHost = new LinkedBlockingDeque<>();
    static volatile boolean unplugged;

    @Implementation protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
      requests.add(request == 52 ? request + ":" + index + ":" + new String(buffer, 0, length - 1) : String.valueOf(request));
      // Request 51 gets 2 written into its first byte. Every control request reports its full
      // length as transferred.
      if (request == 51) buffer[0] = 2;
      return length;
    }

    @Implementation protected boolean claimInterface(UsbInterface intf, boolean force) {
      return true;
    }

    /**
     * Direction 0 is the host-to-device endpoint (address 0x01 in device()); the 0x81 endpoint has
     * the direction bit set and reads.
     */
    @Implementation protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) throws InterruptedException {
      // Once unplugged, every transfer fails with -1 in both directions.
      if (unplugged) return -1;
      if (endpoint.getDirection() == 0) {
        writes.add(length);
        synchronized (written) {
          written.write(buffer, 0, length);
        }
        return length;
      }
      // A read waits up to the bridge's timeout for the next chunk. If none comes, it returns -1
      // just as a failure does.
      byte[] chunk = toHost.poll(timeout, TimeUnit.MILLISECONDS);
      if (chunk == null) return -1;
      int n = Math.min(length, chunk.length);
      System.arraycopy(chunk, 0, buffer, 0, n);
      // Bytes that did not fit go back to the front of the queue, so order is kept: a 20-byte
      // chunk read with length 16 yields 16 bytes now and the remaining 4 on the next read.
      if (n < chunk.length) toHost.offerFirst(Arrays.copyOfRange(chunk, n, chunk.length));
      return n;
    }
  }

  /** Robolectric's device, but each client socket is a new one, as on a device. */
  @Implements(BluetoothDevice.class)
  public static class Peer extends ShadowBluetoothDevice {
    /**
     * Sockets are kept in creation order, so live() finds the earliest one that is still
     * connected.
     */
    static final List<BluetoothSocket> sockets = Collections.synchronizedList(new ArrayList<BluetoothSocket>());

    @Implementation protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
      // Shadow.newInstanceOf gives a fresh socket each call, instead of the one socket Robolectric
      // shares between all clients.
      BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
      sockets.add(socket);
      return socket;
    }

    /** The first socket handed out that is still connected: the live link's; later ones are refused. */
    static BluetoothSocket live() {
      synchronized (sockets) {
        // Iterating a Collections.synchronizedList needs the list's own lock, or an add from the
        // bridge's thread could interleave.
        for (BluetoothSocket socket : sockets) if (socket.isConnected()) return socket;
      }
      return null;
    }
  }

  // Statics survive between tests, so everything a shadow recorded is cleared before the bridge is
  // initialized again.
  @Before public void setUp() {
    Listener.server = null;
    Peer.sockets.clear();
    FarDevice.requests.clear();
    FarDevice.writes.clear();
    FarDevice.written.reset();
    FarDevice.toHost.clear();
    FarDevice.unplugged = false;
    Asked.devices.clear();
    game = Robolectric.buildActivity(Activity.class).setup().get();
    adapter = BluetoothAdapter.getDefaultAdapter();
    peer = adapter.getRemoteDevice("00:11:22:33:44:55");
    HGDirectBridge.initialize(game);
  }

  /** Stops the bridge and waits its loops out, so that none runs into the next test. */
  @After public void tearDown() throws Exception {
    HGDirectBridge.stop();
    // A connection is fed to the last listener so that a loop still waiting on accept returns and
    // can see that it was stopped.
    if (Listener.server != null) shadowOf(Listener.server).deviceConnected(peer);
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      // Each bridge thread named HGDirect-, other than the HGDirect-RX ones, gets up to 5 s to
      // end.
      if (t.getName().startsWith("HGDirect-") && !t.getName().startsWith("HGDirect-RX")) t.join(5000);
    }
    await(() -> !HGDirectBridge.isConnected());
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // The deadline is 10 s. Each pass runs whatever is posted to the main looper, such as
    // permission requests and broadcasts, and then sleeps 20 ms.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
  }

  private static String b64(String text) {
    // NO_WRAP keeps the Base64 on one line, without line breaks.
    return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
  }

  private static String text(String b64) {
    return new String(Base64.decode(b64, Base64.NO_WRAP), StandardCharsets.UTF_8);
  }

  private static byte[] frame(String text) {
    byte[] data = text.getBytes(StandardCharsets.UTF_8);
    // ByteBuffer is big-endian by default, so "one" becomes 00 00 00 03 6F 6E 65, the same layout
    // DataInputStream.readInt reads.
    return ByteBuffer.allocate(4 + data.length).putInt(data.length).put(data).array();
  }

  private static String nextFrame() throws InterruptedException {
    // A one-element array lets the lambda hand the polled value back, because captured locals must
    // be effectively final.
    String[] frame = new String[1];
    await(() -> (frame[0] = HGDirectBridge.pollBase64()) != null);
    return text(frame[0]);
  }

  private static String readFrame(DataInputStream in) throws IOException {
    byte[] data = new byte[in.readInt()];
    in.readFully(data);
    return new String(data, StandardCharsets.UTF_8);
  }

  private void bluetoothOn(boolean granted) {
    // Passing false leaves BLUETOOTH_CONNECT ungranted while the adapter is still enabled.
    if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    shadowOf(adapter).setEnabled(true);
  }

  /** Links as the client to the paired peer and returns the socket of the live link. */
  private BluetoothSocket bluetoothLink() throws Exception {
    bluetoothOn(true);
    shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
    HGDirectBridge.start();
    await(HGDirectBridge::isConnected);
    // This returns the socket that actually connected, not simply the last one created.
    return Peer.live();
  }

  /** A named pipe where Robolectric opens an accessory, so that the accessory's link stays open. */
  private static File accessoryPipe() throws Exception {
    File pipe = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").resolve("usb-accessory-file").toFile();
    // mkfifo must exit with 0, so these tests need a host that has that command.
    assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
    return pipe;
  }

  private static UsbAccessory accessory(String manufacturer, String model) {
    // Only manufacturer and model vary between accessories. The tests show that "Other" is ignored
    // even when permitted, while "PriveVia" links.
    return new UsbAccessory(manufacturer, model, "", "1", "", "1");
  }

  private static UsbDevice device(String name, int vendor, int product) {
    // The interface has one bulk pair: 0x81 reads toward the host and 0x01 writes toward the
    // device, each with 512-byte packets.
    UsbInterface bulk = new UsbInterface(0, 0, "", 255, 255, 0);
    bulk.setEndpoints(new UsbEndpoint[] { new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x01, 2, 512, 0) });
    UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 0);
    configuration.setInterfaces(new UsbInterface[] { bulk });
    return new UsbDevice.Builder(name, vendor, product, 0, 0, 0, "", "", "1", new UsbConfiguration[] { configuration }, "", false, false, false, false, false)
        .build(new IUsbSerialReader.Default());
  }

  // Frames are delivered in the order they arrive, and each sent frame reaches the peer as its own
  // length-prefixed frame.
  @Test public void bluetoothClientLinksToAPairedDevice() throws Exception {
    BluetoothSocket socket = bluetoothLink();
    assertEquals("Bluetooth RFCOMM", HGDirectBridge.transportName());
    OutputStream fromPeer = shadowOf(socket).getInputStreamFeeder();
    fromPeer.write(frame("one"));
    fromPeer.write(frame("two"));
    assertEquals("one", nextFrame());
    assertEquals("two", nextFrame());
    assertTrue(HGDirectBridge.sendBase64(b64("three")));
    assertTrue(HGDirectBridge.sendBase64(b64("four")));
    DataInputStream toPeer = new DataInputStream(shadowOf(socket).getOutputStreamSink());
    assertEquals("three", readFrame(toPeer));
    assertEquals("four", readFrame(toPeer));
  }

  // With no bonded device the bridge only listens, and the link comes from the peer that connects
  // to that listener.
  @Test public void bluetoothServerTakesTheLinkThatAPeerOpens() throws Exception {
    bluetoothOn(true);
    HGDirectBridge.start();
    await(() -> Listener.server != null);
    assertEquals("CU-HG-Direct-v10.7", Listener.name);
    assertEquals(UUID.fromString("4e2a1f18-5867-4ba6-a12b-cd4819571070"), Listener.uuid);
    BluetoothSocket socket = shadowOf(Listener.server).deviceConnected(peer);
    await(HGDirectBridge::isConnected);
    assertEquals("Bluetooth RFCOMM", HGDirectBridge.transportName());
    shadowOf(socket).getInputStreamFeeder().write(frame("hi"));
    assertEquals("hi", nextFrame());
  }

  // Each 2 s sleep gives the bridge time to link wrongly: first to an accessory that is not its
  // own, then to its own accessory before permission is granted.
  @Test public void usbAccessoryOfThisGameBecomesTheLinkOncePermitted() throws Exception {
    File pipe = accessoryPipe();
    UsbManager usb = game.getSystemService(UsbManager.class);
    UsbAccessory other = accessory("Other", "CasualtiesUnknown");
    shadowOf(usb).setAttachedUsbAccessory(other);
    shadowOf(usb).grantPermission(other);
    HGDirectBridge.start();
    Thread.sleep(2000);
    assertFalse(HGDirectBridge.isConnected());
    UsbAccessory ours = accessory("PriveVia", "CasualtiesUnknown");
    shadowOf(usb).setAttachedUsbAccessory(ours);
    Thread.sleep(2000);
    assertFalse(HGDirectBridge.isConnected());
    shadowOf(usb).grantPermission(ours);
    await(HGDirectBridge::isConnected);
    assertEquals("USB Accessory", HGDirectBridge.transportName());
    // Opening the FIFO as a writer pairs with the bridge's reader, and closing it after the frame
    // has been written is fine because the bytes are already in the pipe.
    try (FileOutputStream host = new FileOutputStream(pipe)) {
      host.write(frame("usb"));
    }
    assertEquals("usb", nextFrame());
  }

  // The first device has permission and the second does not. After request 53, the first device is
  // removed and a device with other ids appears, as a switched device does, and that new device
  // becomes the link.
  @Test public void usbHostSwitchesADeviceToAccessoryModeAndOpensIt() throws Exception {
    UsbManager usb = game.getSystemService(UsbManager.class);
    UsbDevice phone = device("/dev/bus/usb/001/002", 0x04E8, 0x6860);
    shadowOf(usb).addOrUpdateUsbDevice(phone, true);
    shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/004", 0x046D, 0xC31C), false);
    HGDirectBridge.start();
    await(() -> FarDevice.requests.contains("53"));
    // Only the first eight requests are compared, because later attempts may append more.
    assertEquals(Arrays.asList("51", "52:0:PriveVia", "52:1:CasualtiesUnknown", "52:2:CU HG direct multiplayer", "52:3:10.7.0",
        "52:4:https://example.invalid/cu-hg-direct", "52:5:CUHG107", "53"), FarDevice.requests.subList(0, 8));
    shadowOf(usb).removeUsbDevice(phone);
    shadowOf(usb).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x18D1, 0x2D01), true);
    await(HGDirectBridge::isConnected);
    assertEquals("USB Host/AOA", HGDirectBridge.transportName());
    FarDevice.toHost.add(frame("from device"));
    assertEquals("from device", nextFrame());
    // Setting the last byte to a nonzero value makes any lost tail show up in the byte comparison.
    byte[] big = new byte[20000];
    big[19999] = 7;
    assertTrue(HGDirectBridge.sendBase64(Base64.encodeToString(big, Base64.NO_WRAP)));
    // A 20,004-byte frame must be split into writes of at most 16,384 bytes whose concatenation
    // equals the frame exactly.
    assertTrue(FarDevice.writes.contains(16384));
    assertTrue(Collections.max(FarDevice.writes) <= 16384);
    assertArrayEquals(ByteBuffer.allocate(20004).putInt(20000).put(big).array(), FarDevice.written.toByteArray());
    // While unplugged, every transfer fails, so the link drops. Once plugged back, the bridge
    // links again without any new permission request.
    FarDevice.unplugged = true;
    await(() -> !HGDirectBridge.isConnected());
    FarDevice.unplugged = false;
    await(HGDirectBridge::isConnected);
    // Only the device that lacked permission was ever asked for, and only once, even across the
    // reconnect.
    assertEquals(Collections.singletonList("/dev/bus/usb/001/004"), Asked.devices);
  }

  @Test public void framesOutsideOneByteToEightMebibytesAreRefusedOrDropTheLink() throws Exception {
    BluetoothSocket socket = bluetoothLink();
    // Outgoing frames that are empty or over the limit are refused, and the link stays up.
    assertFalse(HGDirectBridge.sendBase64(""));
    assertFalse(HGDirectBridge.sendBase64(Base64.encodeToString(new byte[MAX_FRAME + 1], Base64.NO_WRAP)));
    assertTrue(HGDirectBridge.isConnected());
    // An incoming header of 0 drops the link. The bridge then relinks on a new socket, so the
    // oversize header is written through Peer.live().
    new DataOutputStream(shadowOf(socket).getInputStreamFeeder()).writeInt(0);
    await(() -> !HGDirectBridge.isConnected());
    await(HGDirectBridge::isConnected);
    new DataOutputStream(shadowOf(Peer.live()).getInputStreamFeeder()).writeInt(MAX_FRAME + 1);
    await(() -> !HGDirectBridge.isConnected());
  }

  // The request goes through the game activity. No client socket is ever created while the
  // permission is missing.
  @Test public void withoutBluetoothConnectItAsksForItAndDoesNotLink() throws Exception {
    bluetoothOn(false);
    HGDirectBridge.start();
    await(() -> shadowOf(game).getLastRequestedPermission() != null);
    assertArrayEquals(new String[] { Manifest.permission.BLUETOOTH_CONNECT }, shadowOf(game).getLastRequestedPermission().requestedPermissions);
    Thread.sleep(2000);
    assertFalse(HGDirectBridge.isConnected());
    assertTrue(Peer.sockets.isEmpty());
  }

  // USB closes an existing Bluetooth link. A Bluetooth peer that connects later is closed instead,
  // and a new listener replaces the old one.
  @Test public void usbDisplacesBluetoothButNotTheReverse() throws Exception {
    accessoryPipe();
    BluetoothSocket bluetooth = bluetoothLink();
    UsbManager usb = game.getSystemService(UsbManager.class);
    UsbAccessory ours = accessory("PriveVia", "CasualtiesUnknown");
    shadowOf(usb).setAttachedUsbAccessory(ours);
    shadowOf(usb).grantPermission(ours);
    await(() -> HGDirectBridge.transportName().equals("USB Accessory"));
    assertFalse(bluetooth.isConnected());
    BluetoothServerSocket listening = Listener.server;
    BluetoothSocket late = shadowOf(listening).deviceConnected(peer);
    await(() -> Listener.server != listening);
    assertFalse(late.isConnected());
    assertEquals("USB Accessory", HGDirectBridge.transportName());
  }

  // Starting and stopping once first checks that a restart still leaves exactly one USB loop and
  // one Bluetooth client loop.
  @Test public void stopClosesTheLinkDropsQueuedFramesUnregistersAndEndsTheLoops() throws Exception {
    HGDirectBridge.start();
    HGDirectBridge.stop();
    BluetoothSocket socket = bluetoothLink();
    await(() -> loops("HGDirect-USB") == 1 && loops("HGDirect-BT-Client") == 1);
    Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(attached));
    shadowOf(socket).getInputStreamFeeder().write(frame("left"));
    // Zero available bytes means the bridge has read the whole frame off the socket. The 200 ms
    // sleep then lets it be queued before stop.
    await(() -> available(socket) == 0);
    Thread.sleep(200);
    HGDirectBridge.stop();
    assertFalse(HGDirectBridge.isConnected());
    assertFalse(socket.isConnected());
    // stop discards frames that were received but not yet polled.
    assertNull(HGDirectBridge.pollBase64());
    assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(attached));
  }

  private static long loops(String name) {
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name)).count();
  }

  private static int available(BluetoothSocket socket) {
    try {
      return socket.getInputStream().available();
    } catch (IOException e) {
      // -1 on failure keeps await waiting rather than ending early.
      return -1;
    }
  }
}
