/*
 * Lets a WebView page drive a paired classic Bluetooth printer through methods exposed to
 * JavaScript. The page lists bonded devices, calls connect with an address, then sends Base64
 * print jobs. connect opens an RFCOMM socket on a worker thread and stores the socket, its output
 * stream, the device name and the connected flag; isConnected, getDeviceName, printBase64 and
 * closeQuietly read or reset that shared state. Print data is decoded on the calling thread and
 * written on a shared single-thread queue, and a write error closes the link, so the page has to
 * connect again before printing more.
 */
package com.dravirel.shop;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.app.ActivityCompat;

import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 蓝牙打印桥 - 经典蓝牙 SPP 串口协议，暴露给 WebView 调用，用于向打印机发送数据
 */
public class BluetoothPrinterBridge {
  private static final String TAG = "BluePrinter";
  private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  /** One thread writes every print, so that each is sent whole and in the order JS sends them. */
  private static final Executor PRINT_QUEUE = Executors.newSingleThreadExecutor();

  private final Activity activity;
  private BluetoothAdapter adapter;
  private BluetoothSocket socket;
  private OutputStream out;
  /**
   * Volatile because the flag and name are written on the connect thread and read from the JS
   * thread.
   */
  private volatile boolean connected = false;
  private volatile String deviceName = "";

  public BluetoothPrinterBridge(Activity activity) {
    this.activity = activity;
    try {
      // If this throws, adapter stays null, and every exposed method then returns an empty list,
      // false, or does nothing.
      this.adapter = BluetoothAdapter.getDefaultAdapter();
    } catch (Exception e) {
      this.adapter = null;
    }
  }

  private boolean hasConnectPerm() {
    // Below API 31 there is no BLUETOOTH_CONNECT runtime permission to check.
    if (Build.VERSION.SDK_INT < 31) return true;
    return ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
        == PackageManager.PERMISSION_GRANTED;
  }

  /** JS 调用：查询已配对的经典蓝牙设备列表（JSON数组字符串） */
  @JavascriptInterface
  public String listDevices() {
    JSONArray arr = new JSONArray();
    try {
      // A missing or disabled adapter yields the text "[]" rather than an error.
      if (adapter == null) return "[]";
      if (!adapter.isEnabled()) return "[]";
      Set<BluetoothDevice> bonded = adapter.getBondedDevices();
      for (BluetoothDevice d : bonded) {
        JSONObject o = new JSONObject();
        o.put("name", d.getName() == null ? "未知设备" : d.getName());
        o.put("address", d.getAddress());
        arr.put(o);
      }
    } catch (Exception e) {
      // Devices added before the exception are still returned.
      Log.e(TAG, "listDevices err", e);
    }
    return arr.toString();
  }

  /** JS 调用：连接指定 MAC 地址，返回是否成功 注意：此方法在 WebView JS 线程调用，阻塞 */
  @JavascriptInterface
  public boolean connect(final String address) {
    if (adapter == null || address == null) return false;
    // A live connection is reused as is, even when a different address is passed.
    if (connected && socket != null && socket.isConnected()) return true;
    if (!hasConnectPerm()) {
      // Only requests the permission; the page must call connect again once it is granted.
      ActivityCompat.requestPermissions(
          activity, new String[] {Manifest.permission.BLUETOOTH_CONNECT}, 200);
      return false;
    }
    // One-element array so the anonymous worker can hand its result back to this thread.
    final boolean[] ok = {false};
    final CountDownLatch latch = new CountDownLatch(1);
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                BluetoothSocket s = null;
                try {
                  BluetoothDevice dev = adapter.getRemoteDevice(address);
                  s = dev.createRfcommSocketToServiceRecord(SPP_UUID);
                  s.connect();
                  // Fields are set only after connect succeeds, so a failed attempt leaves no
                  // half-open state.
                  socket = s;
                  out = socket.getOutputStream();
                  deviceName = dev.getName() == null ? "" : dev.getName();
                  connected = true;
                  ok[0] = true;
                } catch (Exception e) {
                  Log.e(TAG, "connect fail, try fallback", e);
                  try {
                    if (s != null) s.close();
                  } catch (Exception ignored) {}
                  // 兼容部分设备用通道1
                  try {
                    BluetoothDevice dev2 = adapter.getRemoteDevice(address);
                    BluetoothSocket s2 =
                        (BluetoothSocket)
                            dev2.getClass().getMethod("createRfcommSocket", int.class).invoke(dev2, 1);
                    s2.connect();
                    socket = s2;
                    out = socket.getOutputStream();
                    deviceName = dev2.getName() == null ? "" : dev2.getName();
                    connected = true;
                    ok[0] = true;
                  } catch (Exception e2) {
                    Log.e(TAG, "fallback fail", e2);
                    // Clears socket, stream and flag so isConnected reports false.
                    closeQuietly();
                    ok[0] = false;
                  }
                } finally {
                  // Releases the waiting caller on success and on both failure paths.
                  latch.countDown();
                }
              }
            })
        .start();
    try {
      // Waits at most 12 seconds; if the worker has not finished by then, ok[0] is still false and
      // that is returned.
      latch.await(12, TimeUnit.SECONDS);
    } catch (Exception ignored) {}
    return ok[0];
  }

  @JavascriptInterface
  public void disconnect() {
    closeQuietly();
  }

  @JavascriptInterface
  public boolean isConnected() {
    return connected && socket != null && socket.isConnected();
  }

  @JavascriptInterface
  public String getDeviceName() {
    return deviceName;
  }

  /**
   * JS 调用：发送 Base64 编码的打印数据，本地 decode 再写入流
   */
  @JavascriptInterface
  public void printBase64(final String base64) {
    // Print data is dropped silently while there is no live connection.
    if (!isConnected()) return;
    final byte[] data;
    try {
      // Malformed Base64 makes decode throw, and the job is skipped.
      data = Base64.decode(base64, Base64.DEFAULT);
    } catch (Exception e) {
      return; // 把错误吞掉不弹窗
    }
    PRINT_QUEUE.execute(
            new Runnable() {
              @Override
              public void run() {
                try {
                  // Reads the field once, so a concurrent closeQuietly cannot null it between the
                  // check and the write.
                  OutputStream o = out;
                  if (o != null) {
                    o.write(data);
                    o.flush();
                  }
                } catch (Exception e) {
                  Log.e(TAG, "print err", e);
                  // The broken connection is closed, so a new connect starts from a clean state.
                  closeQuietly();
                }
              }
            });
  }

  /* JS 调用：设备是否支持蓝牙 */
  @JavascriptInterface
  public boolean hasBluetooth() {
    return adapter != null;
  }

  private void closeQuietly() {
    // The flag is cleared before closing, so isConnected reports false while the streams are being
    // shut.
    connected = false;
    try {
      if (out != null) out.close();
    } catch (Exception ignored) {}
    try {
      if (socket != null) socket.close();
    } catch (Exception ignored) {}
    // Nulling both lets the next connect start over and makes queued prints skip their write.
    out = null;
    socket = null;
  }
}
