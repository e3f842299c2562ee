/*
 * Static helpers: converting an exception's stack trace to text, running a task once the main
 * thread goes idle, checking for null or empty strings, computing a hex MD5 digest, and reading
 * the clock in whole seconds. addIdleMainHandler posts to the main looper and registers its idle
 * handler from there.
 */
package com.ixtatro.toolkit;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
  private static final String TAG = "Utils";

  /**
   * printStackTrace writes through the PrintWriter into the StringWriter, so the returned text is
   * the full trace, including any causes.
   */
  public static String exceptionToStr(Exception e) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    e.printStackTrace(pw);
    return sw.toString();
  }

  public static void addIdleMainHandler(final Runnable handler) {
    new Handler(Looper.getMainLooper())
        .post(
            new Runnable() {
              @Override
              public void run() {
                // This runs inside the posted task because Looper.myQueue returns the calling
                // thread's queue, and here that is the main thread.
                Looper.myQueue()
                    .addIdleHandler(
                        new MessageQueue.IdleHandler() {
                          @Override
                          public boolean queueIdle() {
                            handler.run();
                            // Returning false removes the idle handler after its first call, so
                            // handler runs exactly once.
                            return false;
                          }
                        });
              }
            });
  }

  public static boolean isNullOrEmpty(final String s) {
    return s == null || s.length() == 0;
  }

  public static String md5(String text) {
    try {
      MessageDigest md5Obj = MessageDigest.getInstance("MD5");
      // A null text throws NullPointerException here, and NoSuchAlgorithmException is the only
      // exception caught below.
      md5Obj.update(text.getBytes());

      byte[] digestBytes = md5Obj.digest();
      StringBuffer strBuf = new StringBuffer();

      for (int i = 0; i < digestBytes.length; i++) {
        // Masking with 0xFF stops negative bytes from sign-extending, and the loop pads to two
        // digits: 0x0A gives "a" then "0a", and -1 gives "ff". The 16 digest bytes yield 32
        // characters.
        String tmpStr = Integer.toHexString(0xFF & digestBytes[i]);
        while (tmpStr.length() < 2) {
          tmpStr = "0" + tmpStr;
        }
        strBuf.append(tmpStr);
      }
      return strBuf.toString();
    } catch (NoSuchAlgorithmException ex) {
      Log.e(TAG, "md5: " + ex.getStackTrace().toString());
      // Callers receive an empty string instead of an exception when MD5 is unavailable.
      return "";
    }
  }

  public static int getTimestamp() {
    // Integer division truncates toward zero, so 5,999 ms becomes 5 seconds before the cast to
    // int.
    return (int)(System.currentTimeMillis() / 1000);
  }
}
