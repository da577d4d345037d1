/*
 * Robolectric tests that launch MainActivity, take the object it registers under the JavaScript
 * name BluetoothPrinter from its WebView, and call it the way the page's script would. setUp gives
 * each test an enabled adapter with one bonded printer. start launches a fresh activity and
 * returns its bridge. connected grants BLUETOOTH_CONNECT before starting, so connect can succeed.
 * The printing test checks output by reading raw UTF-8 bytes from an RFCOMM socket's output sink.
 */
package com.dravirel.shop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.UUID;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Starts MainActivity and drives the bridge that it registers, as the page does. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPrinterBridgeTest {
  private static final String ADDRESS = "00:11:22:33:AA:BB";
  private BluetoothDevice printer;
  private Activity activity;

  @Before
  public void setUp() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    printer = adapter.getRemoteDevice(ADDRESS);
    // A non-ASCII name checks that listDevices puts the characters into its JSON unescaped, since
    // the assertion compares raw text.
    shadowOf(printer).setName("票据打印机");
    shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
  }

  private BluetoothPrinterBridge start() {
    // Each call builds a new activity, so a bridge from an earlier call is no longer the one on
    // screen.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    WebView webView = (WebView) content.getChildAt(0);
    assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
    return (BluetoothPrinterBridge) shadowOf(webView).getJavascriptInterface("BluetoothPrinter");
  }

  private BluetoothPrinterBridge connected() {
    // The permission must be granted before start, because connect checks it when it is called.
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothPrinterBridge bridge = start();
    assertTrue(bridge.connect(ADDRESS));
    return bridge;
  }

  private BluetoothSocket sppSocket() throws IOException {
    return printer.createRfcommSocketToServiceRecord(UUID.randomUUID());
  }

  private static String base64(String text) {
    return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
  }

  private static String read(InputStream sink, String expected) throws IOException {
    // The buffer is sized in UTF-8 bytes, not chars: "小票 No.1\n" is 8 chars but 12 bytes, since
    // each CJK character takes 3.
    byte[] printed = new byte[expected.getBytes(StandardCharsets.UTF_8).length];
    // This blocks until that many bytes arrive and throws EOFException if the stream ends first.
    new DataInputStream(sink).readFully(printed);
    return new String(printed, StandardCharsets.UTF_8);
  }

  @Test
  public void startsPageAndListsPairedPrinters() throws Exception {
    BluetoothPrinterBridge bridge = start();
    try (InputStream page = activity.getAssets().open("index.html")) {
      assertTrue(page.read() > 0);
    }
    assertTrue(bridge.hasBluetooth());
    assertEquals(
        "[{\"name\":\"票据打印机\",\"address\":\"" + ADDRESS + "\"}]", bridge.listDevices());
    // With a null name, the bridge is expected to report a fixed placeholder name instead.
    shadowOf(printer).setName(null);
    assertEquals("[{\"name\":\"未知设备\",\"address\":\"" + ADDRESS + "\"}]", bridge.listDevices());
  }

  @Test
  public void reportsNoBluetoothWhenAdapterIsOffOrMissing() {
    // With the adapter off, the bonded printer must not be listed.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    assertEquals("[]", start().listDevices());
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    BluetoothPrinterBridge bridge = start();
    assertFalse(bridge.hasBluetooth());
    assertEquals("[]", bridge.listDevices());
    assertFalse(bridge.connect(ADDRESS));
  }

  @Test
  public void connectAsksForPermissionFirst() {
    BluetoothPrinterBridge bridge = start();
    assertFalse(bridge.connect(ADDRESS));
    PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    // The bridge is expected to request BLUETOOTH_CONNECT from the activity with request code 200
    // and return false without connecting.
    assertEquals(200, request.requestCode);
    assertArrayEquals(
        new String[] {Manifest.permission.BLUETOOTH_CONNECT}, request.requestedPermissions);

    bridge = connected();
    assertTrue(bridge.isConnected());
    assertEquals("票据打印机", bridge.getDeviceName());
  }

  @Test
  public void connectFallsBackToChannelOne() throws Exception {
    // A socket to the printer is opened and closed before connecting, and connect is still
    // expected to succeed.
    sppSocket().close();
    BluetoothPrinterBridge bridge = connected();
    assertTrue(bridge.isConnected());
  }

  @Test
  public void printsDecodedBytesUntilDisconnected() throws Exception {
    BluetoothPrinterBridge bridge = connected();
    InputStream sink = shadowOf(sppSocket()).getOutputStreamSink();
    // Invalid input must write nothing; any stray bytes would land ahead of the receipt and break
    // the exact-length read below.
    bridge.printBase64("@@not base64@@");
    String receipt = "小票 No.1\n";
    bridge.printBase64(base64(receipt));
    assertEquals(receipt, read(sink, receipt));

    // Receipts printed in quick succession come out whole and in order.
    StringBuilder receipts = new StringBuilder();
    for (char c = 'a'; c <= 'c'; c++) {
      // This is 2000 copies of c, so the three writes total 6000 bytes, expected back as a run of
      // a's, then b's, then c's.
      String part = new String(new char[2000]).replace('\0', c);
      bridge.printBase64(base64(part));
      receipts.append(part);
    }
    assertEquals(receipts.toString(), read(sink, receipts.toString()));

    bridge.disconnect();
    assertFalse(bridge.isConnected());
    bridge.printBase64(base64("lost"));
    // -1 means end of stream: the sink is closed and "lost" never reaches it.
    assertEquals(-1, sink.read());
  }
}
