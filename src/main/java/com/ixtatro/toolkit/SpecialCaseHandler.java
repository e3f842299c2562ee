/*
 * Two start-up helpers for the system WebView. preloadWebView uses Utils.addIdleMainHandler to
 * wait until the main thread first goes idle, then calls the WebView provider's engine start
 * through reflection and finally runs an optional completion. fixGoogleWebviewCrash reads the
 * installed Google WebView package's version code. When it falls inside a fixed inclusive range,
 * it deletes two variations seed files from the app's webview data directory.
 */
package com.ixtatro.toolkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;

public class SpecialCaseHandler {
  private static final String TAG = "UniToolkit";
  private static final String WEBVIEW_FACTORY_CLSNAME = "android.webkit.WebViewFactory";
  private static final String WEBVIEW_FACTORY_PROVIDER = "getProvider";
  private static final String WEBVIEW_PACKAGE = "com.google.android.webview";

  public static void preloadWebView() {
    preloadWebView(null);
  }

  /**
   * The completion runs in finally, so it fires whether or not the engine start threw; like the
   * engine start, it runs on the main thread once that thread's message queue is idle.
   */
  public static void preloadWebView(final Runnable completion) {
    Utils.addIdleMainHandler(
        new Runnable() {
          @Override
          public void run() {
            try {
              startChromiumEngine();
            } catch (Throwable e) {
              Log.e(TAG, "Oops!", e);
            } finally {
              if (completion != null) {
                completion.run();
              }
            }
          }
        });
  }

  private static void startChromiumEngine() {
    try {
      // The uptime clock is used only to log elapsed milliseconds and is unaffected by wall-clock
      // changes.
      long t = SystemClock.uptimeMillis();
      // WebViewFactory.getProvider is called statically, then startYourEngines(true) on the
      // provider it returns. Any failure, such as a missing class or method, is caught below and
      // only logged.
      Class<?> factoryClass = Class.forName(WEBVIEW_FACTORY_CLSNAME);
      Object provider = Reflection.invokeStaticMethod(factoryClass, WEBVIEW_FACTORY_PROVIDER);
      Reflection.invokeMethod(
          provider, "startYourEngines", new Class[] {boolean.class}, new Object[] {true});
      Log.i(TAG, "Start chromium engine complete: " + (SystemClock.uptimeMillis() - t) + " ms");
    } catch (Throwable e) {
      Log.e(TAG, "Start chromium engine error", e);
    }
  }

  public static void fixGoogleWebviewCrash(final Context context) {
    PackageManager pm = context.getPackageManager();
    try {
      PackageInfo info = pm.getPackageInfo(WEBVIEW_PACKAGE, 0);
      // getLongVersionCode exists only from API 28, so older releases read the int versionCode
      // field; both branches use the same inclusive bounds.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        if (438908603 <= info.getLongVersionCode()
            && info.getLongVersionCode() <= 438910534) {
          removeWebviewSeedFiles(context);
        }
      } else {
        if (438908603 <= info.versionCode && info.versionCode <= 438910534) {
          removeWebviewSeedFiles(context);
        }
      }
    } catch (PackageManager.NameNotFoundException e) {
      // When the package is absent, only a log line is written and no files are touched.
      Log.e(TAG, "Android System WebView is not found");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void removeWebviewSeedFiles(Context context) {
    // getFilesDir().getParent() is the app's data directory, so both paths point into its
    // app_webview folder. The results of delete are ignored, so missing files cause no error.
    File seed = new File(context.getFilesDir().getParent() + "/app_webview/variations_seed");
    seed.delete();

    File seedNew = new File(context.getFilesDir().getParent() + "/app_webview/variations_seed_new");
    seedNew.delete();
  }
}
