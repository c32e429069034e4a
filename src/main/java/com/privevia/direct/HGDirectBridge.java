/*
 * Carries length-prefixed binary frames between two devices over one link at a time, using either
 * Bluetooth RFCOMM or USB. After initialize() and start(), three daemon threads keep looking for a
 * peer: a USB poller that tries the accessory side and then the host side, a Bluetooth listener,
 * and a Bluetooth client that dials paired devices. Each stream pair they open goes through
 * offer(), which may install it as the shared active link and starts a reader thread for it.
 * Callers exchange frames as Base64 strings: sendBase64 writes to the active link, and received
 * frames queue up for pollBase64. A USB link replaces a Bluetooth one; otherwise the first link
 * stays until it fails, and then the loops search again.
 */
package com.privevia.direct;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/** Direct link between devices over Bluetooth RFCOMM or USB (accessory side or host side via AOA). */
public final class HGDirectBridge {
  /**
   * Name of the service record that the Bluetooth server publishes. Peers find it through UUID_CU,
   * which both the server and the client side use.
   */
  private static final String SERVICE = "CU-HG-Direct-v10.7";
  private static final UUID UUID_CU = UUID.fromString("4e2a1f18-5867-4ba6-a12b-cd4819571070");
  private static final String USB_PERMISSION = "com.privevia.casualtiesunknown.USB_DIRECT_PERMISSION";
  /**
   * Upper bound of 8388608 bytes per frame. It is checked both before sending and on each length
   * read, so a corrupt length cannot trigger a huge allocation.
   */
  private static final int MAX_FRAME = 8 * 1024 * 1024;
  /**
   * Filled by the reader threads and drained by pollBase64. stop() clears it, so frames still
   * waiting there are lost.
   */
  private static final LinkedBlockingQueue<String> incoming = new LinkedBlockingQueue<>();
  /**
   * Guards every swap of active, so two threads offering links at the same time cannot both
   * install theirs.
   */
  private static final Object gate = new Object();
  private static volatile boolean started;
  private static volatile boolean stop;
  /** Counts start() calls. A worker thread also ends once a later start() has begun. */
  private static volatile int generation;
  /** Names of the USB devices whose permission was already asked for, so each is asked once. */
  private static final Set<String> asked = Collections.synchronizedSet(new HashSet<String>());
  /**
   * The one current link, or null. Readers copy it into a local first, so that the null check and
   * the later use see the same link.
   */
  private static volatile Link active;
  private static Activity activity;
  private static BroadcastReceiver usbReceiver;

  public static void initialize(Activity a) {
    activity = a;
  }

  /**
   * Does nothing while already started or before initialize(). The three worker threads are
   * daemons and exit on their next turn after stop(), even when start() is called again first.
   */
  public static void start() {
    if (started || activity == null) return;
    started = true;
    stop = false;
    // Each worker thread keeps this value. When a later start() bumps generation, the old threads
    // leave their loops even if stop was reset to false in between.
    final int g = ++generation;
    installUsbReceiver();
    thread("HGDirect-USB", new Runnable() {
      public void run() {
        usbLoop(g);
      }
    });
    thread("HGDirect-BT-Server", new Runnable() {
      public void run() {
        btServerLoop(g);
      }
    });
    thread("HGDirect-BT-Client", new Runnable() {
      public void run() {
        // The client loop begins 1400 ms after the other two loops.
        sleep(1400);
        btClientLoop(g);
      }
    });
  }

  public static boolean isConnected() {
    Link c = active;
    return c != null && c.alive.get();
  }

  public static String transportName() {
    Link c = active;
    return c == null ? "" : c.kind;
  }

  public static String pollBase64() {
    // Does not block; returns null when no frame is queued.
    return incoming.poll();
  }

  /**
   * Decodes the string and writes a 4-byte big-endian length followed by the payload. For example,
   * "AQID" decodes to bytes 1,2,3 and goes out as 00 00 00 03 01 02 03. An empty payload, an
   * oversized payload, a null string or a missing link returns false without writing anything.
   */
  public static boolean sendBase64(String b64) {
    final Link c = active;
    if (c == null || !c.alive.get() || b64 == null) return false;
    try {
      byte[] data = Base64.decode(b64, Base64.NO_WRAP);
      if (data.length <= 0 || data.length > MAX_FRAME) return false;
      // outLock keeps the length and the payload of one frame together when several threads send
      // at once.
      synchronized (c.outLock) {
        c.out.writeInt(data.length);
        c.out.write(data);
        c.out.flush();
      }
      return true;
    } catch (Throwable ignored) {
      // Any write or decode failure drops the link. Its reader thread then ends, and the search
      // loops are free to open a new link.
      closeActive(c);
      return false;
    }
  }

  public static void stop() {
    stop = true;
    // Clearing started lets a later start() run again. The workers notice stop on their next check
    // and exit.
    started = false;
    Link c = active;
    if (c != null) closeActive(c);
    incoming.clear();
    if (activity != null && usbReceiver != null) {
      try {
        activity.unregisterReceiver(usbReceiver);
      } catch (Throwable ignored) {
      }
    }
    usbReceiver = null;
  }

  /**
   * Priority rule: an empty or dead slot takes the new link, and a USB link displaces a non-USB
   * one. In every other case the new link is closed at once, which also closes its owner, the
   * socket or USB connection. This is how the duplicate is dropped when both devices' server and
   * client sides connect at the same moment.
   */
  private static void offer(InputStream in, OutputStream out, String kind, Closeable owner) throws IOException {
    final Link c = new Link(in, out, kind, owner);
    Link old = null;
    synchronized (gate) {
      if (active == null || !active.alive.get()) {
        active = c;
      } else if (kind.startsWith("USB") && !active.kind.startsWith("USB")) {
        old = active;
        active = c;
      } else {
        c.close();
        return;
      }
    }
    // The displaced link is closed after gate is released, so its stream and socket shutdown
    // happens outside the lock.
    if (old != null) old.close();
    thread("HGDirect-RX-" + kind, new Runnable() {
      public void run() {
        try {
          // The reader stops when stop is set, when the link dies, or when it is no longer the
          // active link. Closing a link's streams makes a blocked readInt fail, which ends the
          // loop.
          while (!stop && c.alive.get() && active == c) {
            int n = c.in.readInt();
            // A length of zero, a negative length or one over MAX_FRAME means the stream is out of
            // step, so the link is dropped instead of resynchronised.
            if (n <= 0 || n > MAX_FRAME) throw new IOException("bad frame");
            byte[] data = new byte[n];
            c.in.readFully(data);
            incoming.offer(Base64.encodeToString(data, Base64.NO_WRAP));
          }
        } catch (Throwable ignored) {
        }
        closeActive(c);
      }
    });
  }

  /**
   * Clears active only if it still holds this exact link, so a stale reader or sender cannot
   * remove a newer link.
   */
  private static void closeActive(Link c) {
    synchronized (gate) {
      if (active == c) active = null;
    }
    try {
      c.close();
    } catch (Throwable ignored) {
    }
  }

  private static boolean btAllowed() {
    if (activity == null) return false;
    // From API 31 on, BLUETOOTH_CONNECT must be granted at run time. The request is posted to the
    // UI thread, and callers keep getting false and retrying until it is granted.
    if (Build.VERSION.SDK_INT >= 31 && activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
      activity.runOnUiThread(new Runnable() {
        public void run() {
          try {
            activity.requestPermissions(new String[] { Manifest.permission.BLUETOOTH_CONNECT }, 7107);
          } catch (Throwable ignored) {
          }
        }
      });
      return false;
    }
    return true;
  }

  /**
   * Accepts one connection per round. The server socket is closed in finally and opened again on
   * the next round, while the accepted socket passes to the link.
   */
  private static void btServerLoop(int g) {
    while (!stop && g == generation) {
      BluetoothServerSocket server = null;
      try {
        if (!btAllowed()) {
          sleep(1200);
          continue;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
          sleep(1500);
          continue;
        }
        server = adapter.listenUsingRfcommWithServiceRecord(SERVICE, UUID_CU);
        BluetoothSocket s = server.accept();
        if (s != null) offer(s.getInputStream(), s.getOutputStream(), "Bluetooth RFCOMM", s);
      } catch (Throwable ignored) {
        sleep(900);
      } finally {
        close(server);
      }
    }
  }

  private static void btClientLoop(int g) {
    while (!stop && g == generation) {
      try {
        // While a USB link is up, dialing is skipped, since a Bluetooth link could not displace it
        // anyway.
        if (isConnected() && transportName().startsWith("USB")) {
          sleep(1400);
          continue;
        }
        if (!btAllowed()) {
          sleep(1200);
          continue;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
          sleep(1500);
          continue;
        }
        Set<BluetoothDevice> paired = adapter.getBondedDevices();
        if (paired != null) {
          // Tries each bonded device in turn and stops at the first one that leaves a live link. A
          // device that fails to connect just moves the loop on to the next one.
          for (BluetoothDevice d : paired) {
            if (stop || isConnected() && transportName().startsWith("USB")) break;
            BluetoothSocket s = null;
            try {
              s = d.createRfcommSocketToServiceRecord(UUID_CU);
              s.connect();
              offer(s.getInputStream(), s.getOutputStream(), "Bluetooth RFCOMM", s);
              // The offered link now owns the socket.
              s = null;
              if (isConnected()) break;
            } catch (Throwable ignored) {
            } finally {
              close(s);
            }
          }
        }
      } catch (Throwable ignored) {
      }
      sleep(2200);
    }
  }

  private static void installUsbReceiver() {
    if (activity == null || usbReceiver != null) return;
    // The receiver only lets the permission and attach broadcasts be delivered; the polling in
    // usbLoop does the actual work.
    usbReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
      }
    };
    IntentFilter f = new IntentFilter();
    f.addAction(USB_PERMISSION);
    f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
    f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    f.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
    f.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
    try {
      if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(usbReceiver, f, Context.RECEIVER_NOT_EXPORTED);
      else activity.registerReceiver(usbReceiver, f);
    } catch (Throwable ignored) {
    }
  }

  private static PendingIntent usbPi() {
    // From API 31 on, the PendingIntent must be mutable so UsbManager can add its extras to the
    // permission broadcast.
    int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
    return PendingIntent.getBroadcast(activity, 7107, new Intent(USB_PERMISSION).setPackage(activity.getPackageName()), flags);
  }

  private static void usbLoop(int g) {
    while (!stop && g == generation) {
      try {
        UsbManager m = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // Polls every 850 ms, but only while no USB link is active. A Bluetooth link does not stop
        // the search, so USB can take over from it.
        if (m != null && (!isConnected() || !transportName().startsWith("USB"))) {
          // Try the accessory side first; host discovery only runs if no accessory link was opened.
          if (!openAccessorySide(m)) openHostSide(m);
        }
      } catch (Throwable ignored) {
      }
      sleep(850);
    }
  }

  private static boolean openAccessorySide(UsbManager m) {
    try {
      UsbAccessory[] list = m.getAccessoryList();
      if (list == null) return false;
      for (UsbAccessory a : list) {
        // Only an accessory reporting the same manufacturer and model strings that switchAoa
        // announces is opened.
        if (a == null || !"PriveVia".equals(a.getManufacturer()) || !"CasualtiesUnknown".equals(a.getModel())) continue;
        if (!m.hasPermission(a)) {
          m.requestPermission(a, usbPi());
          // Returning false after asking lets the host side be tried in the same round. The
          // accessory is checked again on the next round.
          return false;
        }
        ParcelFileDescriptor pfd = m.openAccessory(a);
        if (pfd != null) {
          offer(new FileInputStream(pfd.getFileDescriptor()), new FileOutputStream(pfd.getFileDescriptor()), "USB Accessory", pfd);
          return true;
        }
      }
    } catch (Throwable ignored) {
    }
    return false;
  }

  private static void openHostSide(UsbManager m) {
    Collection<UsbDevice> devices = m.getDeviceList().values();
    if (devices == null) return;
    for (UsbDevice d : devices) {
      if (d == null) continue;
      if (!m.hasPermission(d)) {
        try {
          // The asked set means each device name prompts the user only once. A device still
          // without permission is skipped on every later round.
          if (asked.add(d.getDeviceName())) m.requestPermission(d, usbPi());
        } catch (Throwable ignored) {
        }
        continue;
      }
      if (isAoa(d)) {
        if (openAoa(m, d)) return;
      } else {
        // A device that is not yet in accessory mode is only asked to switch here. If it then
        // reports the ids isAoa accepts, a later round opens it.
        switchAoa(m, d);
      }
    }
  }

  private static boolean isAoa(UsbDevice d) {
    int vid = d.getVendorId();
    int pid = d.getProductId();
    return vid == 0x18D1 && (pid == 0x2D00 || pid == 0x2D01 || pid == 0x2D04 || pid == 0x2D05);
  }

  private static void switchAoa(UsbManager m, UsbDevice d) {
    UsbDeviceConnection c = null;
    try {
      c = m.openDevice(d);
      if (c == null) return;
      byte[] proto = new byte[2];
      int got = c.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, 51, 0, 0, proto, 2, 500);
      // Request 51 returns a 2-byte version with the low byte first. For example, {2,0} gives 2
      // and goes on, while {0,0} gives 0 and makes the method return without sending anything.
      if (got < 2 || ((proto[1] & 255) << 8 | proto[0] & 255) < 1) return;
      aoaString(c, 0, "PriveVia");
      aoaString(c, 1, "CasualtiesUnknown");
      aoaString(c, 2, "CU HG direct multiplayer");
      aoaString(c, 3, "10.7.0");
      aoaString(c, 4, "https://example.invalid/cu-hg-direct");
      aoaString(c, 5, "CUHG107");
      // Request 53 follows the six identification strings and carries no data.
      c.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, 53, 0, 0, null, 0, 500);
    } catch (Throwable ignored) {
    } finally {
      close(c);
    }
  }

  private static void aoaString(UsbDeviceConnection c, int id, String text) {
    // Each string is sent NUL-terminated in UTF-8, with the string index in the control transfer's
    // index field. For example, "10.7.0" goes out as 7 bytes.
    byte[] b = (text + "\0").getBytes(StandardCharsets.UTF_8);
    c.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_VENDOR, 52, 0, id, b, b.length, 500);
  }

  private static boolean openAoa(UsbManager m, UsbDevice d) {
    UsbDeviceConnection conn = null;
    try {
      conn = m.openDevice(d);
      if (conn == null) return false;
      // Uses the first interface that has both a bulk IN and a bulk OUT endpoint. If an interface
      // has several of either, the last one found wins.
      for (int i = 0; i < d.getInterfaceCount(); i++) {
        UsbInterface intf = d.getInterface(i);
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int e = 0; e < intf.getEndpointCount(); e++) {
          UsbEndpoint ep = intf.getEndpoint(e);
          if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
          if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
          else out = ep;
        }
        if (in != null && out != null && conn.claimInterface(intf, true)) {
          // From here on, the connection belongs to the UsbOwner inside the link. Even if offer
          // closes the link because another USB link holds the slot, the method still returns
          // true.
          offer(new BulkIn(conn, in), new BulkOut(conn, out), "USB Host/AOA", new UsbOwner(conn, intf));
          return true;
        }
      }
      close(conn);
    } catch (Throwable ignored) {
      close(conn);
    }
    return false;
  }

  private static void thread(String n, Runnable r) {
    Thread t = new Thread(r, n);
    t.setDaemon(true);
    t.start();
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException ignored) {
    }
  }

  /**
   * Accepts either a Closeable or a UsbDeviceConnection and ignores any other type. Errors during
   * close are swallowed.
   */
  private static void close(Object o) {
    if (o == null) return;
    try {
      if (o instanceof Closeable) ((Closeable) o).close();
      else if (o instanceof UsbDeviceConnection) ((UsbDeviceConnection) o).close();
    } catch (Throwable ignored) {
    }
  }

  private static final class Link implements Closeable {
    final DataInputStream in;
    final DataOutputStream out;
    final String kind;
    final Closeable owner;
    final AtomicBoolean alive = new AtomicBoolean(true);
    final Object outLock = new Object();

    Link(InputStream i, OutputStream o, String kind, Closeable owner) {
      this.in = new DataInputStream(i);
      this.out = new DataOutputStream(o);
      this.kind = kind;
      this.owner = owner;
    }

    public void close() {
      // getAndSet makes close idempotent: the reader thread, a failed send and offer may all call
      // it, but only the first call releases the streams and the owner.
      if (!alive.getAndSet(false)) return;
      try {
        in.close();
      } catch (Throwable ignored) {
      }
      try {
        out.close();
      } catch (Throwable ignored) {
      }
      HGDirectBridge.close(owner);
    }
  }

  private static final class UsbOwner implements Closeable {
    final UsbDeviceConnection connection;
    final UsbInterface usbInterface;

    UsbOwner(UsbDeviceConnection c, UsbInterface i) {
      connection = c;
      usbInterface = i;
    }

    public void close() {
      try {
        // The claimed interface is released before the connection itself is closed.
        connection.releaseInterface(usbInterface);
      } catch (Throwable ignored) {
      }
      try {
        connection.close();
      } catch (Throwable ignored) {
      }
    }
  }

  private static final class BulkIn extends InputStream {
    final UsbDeviceConnection connection;
    final UsbEndpoint endpoint;

    BulkIn(UsbDeviceConnection c, UsbEndpoint e) {
      connection = c;
      endpoint = e;
    }

    public int read() throws IOException {
      byte[] one = new byte[1];
      // DataInputStream.readInt reads through this method one byte at a time, so each byte of a
      // frame length costs its own bulk transfer.
      return read(one, 0, 1) <= 0 ? -1 : one[0] & 255;
    }

    public int read(byte[] b, int off, int len) throws IOException {
      if (len <= 0) return 0;
      // bulkTransfer fills its buffer from index 0. When the target slice does not start at the
      // array's beginning, a temporary buffer is used and then copied in. For example, read(b, 4,
      // 6) fills a 6-byte buffer and copies it into b[4..9].
      byte[] tmp = off == 0 && len == b.length ? b : new byte[len];
      // Empty transfers and timeouts of 1000 ms are retried. -1 comes back once stop is set, or
      // when a transfer fails well before its timeout: the device is gone or the connection closed.
      while (!stop) {
        long began = System.nanoTime();
        int n = connection.bulkTransfer(endpoint, tmp, len, 1000);
        if (n > 0) {
          if (tmp != b) System.arraycopy(tmp, 0, b, off, n);
          return n;
        }
        if (n < 0 && System.nanoTime() - began < 500000000L) return -1;
      }
      return -1;
    }
  }

  private static final class BulkOut extends OutputStream {
    final UsbDeviceConnection connection;
    final UsbEndpoint endpoint;

    BulkOut(UsbDeviceConnection c, UsbEndpoint e) {
      connection = c;
      endpoint = e;
    }

    public void write(int b) throws IOException {
      byte[] one = new byte[1];
      one[0] = (byte) b;
      write(one, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
      int done = 0;
      while (done < len && !stop) {
        // Sends at most 16384 bytes per transfer and advances by the count actually sent. For
        // example, 40000 bytes go out as 16384, 16384 and 7232.
        int n = Math.min(16384, len - done);
        byte[] chunk = new byte[n];
        System.arraycopy(b, off + done, chunk, 0, n);
        int sent = connection.bulkTransfer(endpoint, chunk, n, 1500);
        // A failed or empty transfer raises an error, which sendBase64 turns into closing the
        // link.
        if (sent <= 0) throw new IOException("USB write");
        done += sent;
      }
    }
  }
}
