/*
 * Runs a small HTTP server on loopback that the player is redirected to. The constructor binds the
 * first free port from START_PORT up. run hands each accepted connection to a pool thread, which
 * serves it through the PipeControl's handler until the connection closes or the thread is
 * interrupted. finish stops accepting and interrupts the workers.
 */
package tw.org.taltalix.mmss.cproject.flowcontrol;

import android.net.Uri;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

import tw.org.taltalix.mmss.cproject.CLog;

public class StreamPipe extends Thread {

	/**
	 * Submitted to the executor as a Runnable, so its run executes on a pool thread rather than
	 * starting a thread of its own.
	 */
	class PipeThread extends Thread {
		private Socket socket;
		private BasicHttpParams httpParams;

		public PipeThread(Socket socket) {
			this.socket = socket;

			httpParams = new BasicHttpParams();
			// Sets a read timeout of 5000 ms and an 8 KiB socket buffer; the same params go to the
			// handler.
			httpParams.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
					.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE,8 * 1024)
					.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
					.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
					.setParameter(CoreProtocolPNames.ORIGIN_SERVER,"HttpComponents/1.1");
		}

		@Override
		public void run() {
			DefaultHttpServerConnection conn;

			try {
				conn = new DefaultHttpServerConnection();
				conn.bind(socket, httpParams);

				control.onPipeConnected(socket);
				
				HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
				// Each connection gets a fresh handler, so handler fields are per connection while
				// the PipeControl is shared.
				registry.register("*", control.createHttpRequestHandler(httpParams));

				BasicHttpProcessor httpproc = new BasicHttpProcessor();
				httpproc.addInterceptor(new ResponseDate());
				httpproc.addInterceptor(new ResponseServer());
				httpproc.addInterceptor(new ResponseContent());
				httpproc.addInterceptor(new ResponseConnControl());

				HttpService httpService = new HttpService(httpproc,
						new DefaultConnectionReuseStrategy(),
						new DefaultHttpResponseFactory());
				httpService.setParams(httpParams);
				httpService.setHandlerResolver(registry);

				// Keeps serving keep-alive requests on one connection; shutdownNow in finish
				// interrupts the pool thread, which ends the loop.
				while (!Thread.interrupted() && conn.isOpen()) {
					httpService.handleRequest(conn, new BasicHttpContext(null));
				}
			} catch (Exception e) {
				// Errors whose message mentions ECONNRESET go unlogged; String.valueOf turns a
				// null message into text so the check cannot throw.
				if (!String.valueOf(e.getMessage()).contains("ECONNRESET")) {
					CLog.e(
							"Error while piping: " + e.getMessage(), e);
				}
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
					CLog.w("Exception while closing pipe socket", e);
				}
			}
		}
	}

	public static final int START_PORT = 5510;
	private ServerSocket serverSocket;
	private PipeControl control;
	private int port;
	private boolean running;
	private ExecutorService executor;

	public StreamPipe(PipeControl control) throws IOException {
		this.control = control;
		port = START_PORT;
		InetAddress loopback = InetAddress.getByName("localhost");
		// Tries ports 5510 through 5540, 31 in all; a failure on 5540 is rethrown.
		do {
			try {
				serverSocket = new ServerSocket(port, 0, loopback);
				break;
			} catch (IOException e) {
				port++;
				if (port > START_PORT + 30) {
					throw e;
				}
			}
		} while (true);
		CLog.v("Pipe listening at port " + port);
	}

	public Uri redirect(String originURL) {
		// The source URL is encoded into the url parameter that /init reads.
		return Uri.parse(String.format("http://localhost:%d/init?url=%s", port,
				Uri.encode(originURL)));
	}

	@Override
	public void run() {
		try {
			serverSocket.setReuseAddress(true);
			running = true;
			executor = Executors.newFixedThreadPool(15);
			while (running) {
				Socket socket = serverSocket.accept();
				CLog.v("Request accept");
				executor.submit(new PipeThread(socket));
			}
		} catch (IOException e) {
			// finish closes the server socket, which makes accept throw; that expected message is
			// not logged.
			if (!"Socket closed".equals(e.getMessage())) {
				CLog.e("Error while accepting", e);
			}
		}
	}

	public void finish() {
		running = false;
		try {
			serverSocket.close();
			// shutdown refuses new tasks, and shutdownNow interrupts the running ones.
			executor.shutdown();
			executor.shutdownNow();
			CLog.v("Pipe closed");
		} catch (IOException e) {
			CLog.w("Exception while finishing pipe", e);
		}
	}
}
