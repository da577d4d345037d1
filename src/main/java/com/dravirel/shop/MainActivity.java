package com.dravirel.shop;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Shows the shop page in a WebView, with the Bluetooth printer bridge open to its JavaScript. */
public class MainActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(new BluetoothPrinterBridge(this), "BluetoothPrinter");
    setContentView(webView);
    webView.loadUrl("file:///android_asset/index.html");
  }
}
