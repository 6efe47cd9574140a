/*
 * Base for the handlers the pipe installs. StreamPipe asks a subclass for a handler per connection
 * and passes the connection event to the callback.
 */
package tw.org.taltalix.mmss.cproject.flowcontrol;

import android.net.Uri;

import java.net.Socket;
import java.util.Locale;

import org.apache.http.HttpRequest;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpRequestHandler;

public abstract class PipeControl {
    protected PipeCallback callback;
    public PipeControl(PipeCallback callback) {
        this.callback = callback;
    }
    
    public void onPipeConnected(Socket socket) {
        callback.onPipeConnected(socket);
    }
    
    public abstract HttpRequestHandler createHttpRequestHandler(HttpParams params);
    
    public static String getMethod(HttpRequest request) {
        // The English locale keeps upper-casing stable under locales such as Turkish, where i maps
        // to a dotted capital.
        return request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
    }
    
    public static String extractUrl(HttpRequest request) {
        String target = request.getRequestLine().getUri();
        int prefix = target.indexOf("url=");
        // Everything after the first url= is decoded as the URL, so /init?url=abc%2Fd yields
        // abc/d; with no url= the result is empty.
        return prefix < 0 ? "" : Uri.decode(target.substring(prefix + 4));
    }
}
