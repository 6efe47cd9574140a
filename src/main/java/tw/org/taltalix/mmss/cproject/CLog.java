/*
 * Wraps android.util.Log with a changeable tag and a debuggable switch, and mirrors each gated
 * message to a timestamped text file in external storage. Each level method checks sDebuggable,
 * sends the text to logcat and then to appendLog, which opens, appends and closes the file on
 * every call under the class lock. Separately, s() collects lines in an in-memory buffer that
 * hasLogToSend, getSendLog and clearSendLog expose, and that buffer ignores sDebuggable.
 * logInterval keeps a per-thread timestamp map for timing, and nodeToString renders a DOM node as
 * indented XML.
 */
package tw.org.taltalix.mmss.cproject;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class CLog {
    // 類別的標籤設定。
    private static String TAG = "CProject";

    // Log 內容暫存，供例外訊息送出。
    private static StringBuilder sLogForSend = new StringBuilder();

    /**
     * Resolved once when the class loads; every appendLog call reopens this file in append mode.
     */
    private static File sExternalLogFile = new File(Environment.getExternalStorageDirectory().getPath() + "/CLog.txt");

    /**
     * When false, the level methods, currentMethod and logInterval skip both logcat and the file;
     * s() still buffers.
     */
    private static boolean sDebuggable = true;

    /**
     * Maps a thread id to the time, in milliseconds, of that thread's last logInterval call.
     */
    static HashMap<Long, Long> sIntervals = new HashMap<Long, Long>();

    public static void setTag(String tag) {
        TAG = tag;
    }

    public static String getTag() {
        return TAG;
    }

    public static void setDebuggable(boolean debuggable) {
        sDebuggable = debuggable;
    }

    public static void e(String msg) {
        if (sDebuggable) {
            Log.e(TAG, msg);
            appendLog(msg);
        }
    }

    public static void e(Object msg, Throwable tr) {
        if (sDebuggable) {
            String text;
            if (msg == null) {
                text = "null";
                Log.e(TAG, text, tr);
                appendLog(text, tr);
            } else {
                // Logcat gets the message with a trailing space, while the file line gets the bare
                // toString.
                text = msg.toString() + " ";
                Log.e(TAG, text, tr);
                appendLog(msg.toString(), tr);
            }
        }
    }

    public static void w(Object msg) {
        if (sDebuggable) {
            String text;
            if (msg == null) {
                text = "null";
                Log.w(TAG, text);
                appendLog(text);
            } else {
                text = msg.toString() + " ";
                Log.w(TAG, text);
                appendLog(msg.toString());
            }
        }
    }

    public static void w(Object msg, Throwable tr) {
        if (sDebuggable) {
            String text;
            if (msg == null) {
                text = "null";
                Log.w(TAG, text, tr);
                appendLog(text, tr);
            } else {
                text = msg.toString() + " ";
                Log.w(TAG, text, tr);
                appendLog(msg.toString(), tr);
            }
        }
    }

    public static void i(String msg) {
        if (sDebuggable) {
            Log.i(TAG, msg);
            appendLog(msg);
        }
    }

    public static void i(Object msg, Throwable tr) {
        if (sDebuggable) {
            String text;
            if (msg == null) {
                text = "null";
                Log.i(TAG, text, tr);
                // Passes the original msg, so a null message still reaches the file as the word
                // null through string concatenation in appendLog.
                appendLog(msg, tr);
            } else {
                text = msg.toString() + " ";
                Log.i(TAG, text, tr);
                appendLog(msg, tr);
            }
        }
    }

    public static void d(Object msg) {
        if (sDebuggable) {
            String text;
            if (msg == null) {
                text = "null";
                Log.d(TAG, text);
                appendLog(msg);
            } else {
                text = msg.toString() + " ";
                Log.d(TAG, text);
                appendLog(msg);
            }
        }
    }

    public static void d(Object msg, Throwable tr) {
        if (sDebuggable) {
            String text;
            if (msg == null) {
                text = "null";
                Log.d(TAG, text, tr);
                appendLog(msg, tr);
            } else {
                text = msg.toString() + " ";
                Log.d(TAG, text, tr);
                appendLog(msg, tr);
            }
        }
    }

    public static void v(Object msg) {
        if (sDebuggable) {
            String text;
            if (msg == null) {
                text = "null";
                Log.v(TAG, text);
                appendLog(msg);
            } else {
                text = msg.toString() + " ";
                Log.v(TAG, text);
                appendLog(msg);
            }
        }

    }

    public static void v(Object msg, Throwable tr) {
        if (sDebuggable) {
            String text;
            if (msg == null) {
                text = "null";
                Log.v(TAG, text, tr);
                appendLog(msg, tr);
            } else {
                text = msg.toString() + " ";
                Log.v(TAG, text, tr);
                appendLog(msg, tr);
            }
        }
    }

    /**
     * Buffers the line whatever sDebuggable is; a null message is stored as null followed by a
     * newline.
     */
    public static void s(Object msg) {
        String text;
        if (msg == null) {
            text = "null";
            sLogForSend.append(text + "\n");
        } else {
            text = msg.toString() + "\n";
            sLogForSend.append(text);
        }
    }

    /**
     * 印出現在的位置在哪
     */
    public static void currentMethod() {
        if (sDebuggable) {
          // Index 0 of the new throwable's stack trace is this method, so index 1 is the caller
          // whose class and method are printed.
          Throwable ex = new Throwable();
          Log.v(TAG,"==== " + ex.getStackTrace()[1].getClassName()
              + "#" + ex.getStackTrace()[1].getMethodName() + " ====");
        }
      }

    /**
     * 紀錄自己上次進入點的時間差
     * @param info 想要外顯的字眼
     * @return long 時間差
     */
    public static synchronized Long logInterval(String info) {
        // Returned as -1 when logging is off or when this is the calling thread's first call.
        Long interval = -1L;
        if (sDebuggable) {
            Long id = Thread.currentThread().getId();
            // Example: a thread's first call stores the time and logs Interval start; a call 250
            // ms later logs "info - 250 ms.", returns 250 and makes that moment the new start.
            if (sIntervals.containsKey(id)) {
                interval = System.currentTimeMillis() - sIntervals.get(id);
                Log.d(TAG,info + " - " + interval + " ms.");
                sIntervals.put(id, System.currentTimeMillis());
            }
            else {
                Log.d(TAG,info + " - " + "Interval start.");
                sIntervals.put(id, System.currentTimeMillis());
            }
        }
        return interval;
    }

    public static boolean hasLogToSend() {
        return (sLogForSend.length() > 0);
    }

    public static void clearSendLog() {
        // Replaces the buffer rather than emptying it, so a string already taken from getSendLog
        // is unaffected.
        sLogForSend = new StringBuilder();
    }

    public static String getSendLog() {
        return sLogForSend.toString();
    }

    /**
     * SimpleDateFormat is not thread-safe; here it is used only inside the synchronized appendLog.
     */
    private static SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS | ");

    private static void appendLog(Object text) {
        appendLog(text, null);
    };

    /**
     * Appends a stamped line, and the throwable's stack trace when there is one, to
     * sExternalLogFile. A failure to write is only reported to logcat.
     */
    private static synchronized void appendLog(Object text, Throwable ex) {
        try {
            // Opened with append set so earlier lines are kept; closing right after writing
            // flushes each line to the file.
            PrintWriter out = new PrintWriter(new FileWriter(sExternalLogFile, true));
            out.println(sFormat.format(new Date()) + text);
            if (ex != null) {
                ex.printStackTrace(out);
            }
            out.close();
        } catch (IOException e) {
            Log.w(TAG, "Can't write " + sExternalLogFile, e);
        }
  }
  
  /**
   * Serialises the node without the XML declaration and with indentation; on a transform failure
   * it prints to standard output and returns whatever was written so far, possibly an empty
   * string.
   */
  public static String nodeToString(Node node) {
      StringWriter sw = new StringWriter();
      try {
          Transformer t = TransformerFactory.newInstance().newTransformer();
          t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
          t.setOutputProperty(OutputKeys.INDENT, "yes");
          t.transform(new DOMSource(node), new StreamResult(sw));
      } catch (TransformerException te) {
          System.out.println("nodeToString Transformer Exception");
      }
      return sw.toString();
  }
}
