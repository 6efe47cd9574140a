/*
 * Events the pipe reports to its owner: log lines, a new connection, each request and buffer state
 * changes.
 */
package tw.org.taltalix.mmss.cproject.flowcontrol;

import java.net.Socket;

import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;

public interface PipeCallback {
	void writeLog(String msg);
	void onPipeConnected(Socket socket) ;
	void onHttpRequest(HttpRequest request, HttpContext context);
	void onBufferExhausted();
	void onBufferCharged();
}
