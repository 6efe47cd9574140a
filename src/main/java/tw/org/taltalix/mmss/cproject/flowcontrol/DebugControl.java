/*
 * Relays each request to the URL in its url= parameter and counts the relayed requests. It signals
 * buffer exhaustion at the fourth and a recharge at the sixth to exercise the callback.
 */
package tw.org.taltalix.mmss.cproject.flowcontrol;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import tw.org.taltalix.mmss.cproject.CLog;

public class DebugControl extends PipeControl {
	/**
	 * Shared by every handler this control creates, so the count runs across connections.
	 */
	private int bufferCount = 0;

	public DebugControl(PipeCallback callback) {
		super(callback);
	}

	@Override
	public HttpRequestHandler createHttpRequestHandler(final HttpParams params) {
		return new HttpRequestHandler() {
			@Override
			public void handle(HttpRequest request, HttpResponse response, 
					HttpContext context)
					throws HttpException, IOException {
				
				callback.onHttpRequest(request, context);
				String url = DebugControl.extractUrl(request);
				// Without a URL, the response is left as created and nothing is counted.
				if (url.length() == 0) {
					CLog.e("No URL!");
				} else {
					HttpGet req = new HttpGet(url);
					req.setHeaders(request.getAllHeaders());
					// The client's headers are copied, but Host is dropped so the outgoing client
					// sets the one for the target.
					req.removeHeaders("Host");
					req.setParams(request.getParams());	
					HttpResponse resp = new DefaultHttpClient(params).execute(req);
					response.setEntity(resp.getEntity());
					// Counts 3 and 5 fire on the fourth and sixth relayed requests; later requests
					// fire nothing.
					if(bufferCount == 3){
						callback.onBufferExhausted();
					} else if (bufferCount == 5){
						callback.onBufferCharged();
					}
					bufferCount ++;
				}
			}
		};
	}

}
