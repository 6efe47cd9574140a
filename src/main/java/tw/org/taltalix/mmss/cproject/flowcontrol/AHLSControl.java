/*
 * Serves adaptive HLS through the local pipe. A /init request fetches the given playlist, and each
 * variant of a master playlist becomes a Stream that fetches its own media list. The player gets
 * back a rewritten playlist whose segments point to /streaming with an index. Each /streaming
 * request picks the variant with the highest bandwidth not above the measured speed and fetches
 * that variant's segment at the same index. Other /init URLs are relayed unchanged.
 */
package tw.org.taltalix.mmss.cproject.flowcontrol;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpInetConnection;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import tw.org.taltalix.mmss.cproject.CLog;
import tw.org.taltalix.mmss.cproject.netapi.NetSpeedDetector;

public class AHLSControl extends PipeControl implements NetSpeedDetector.OnSpeedTickListener {
	/**
	 * Shared by every handler this control creates, so a /streaming request on any connection uses
	 * the variants from the latest m3u8 /init, which clears and refills it.
	 */
	private ArrayList<Stream> mStreams = new ArrayList<Stream>();
	private NetSpeedDetector mSpeedDetector;
	public AHLSControl(PipeCallback callback){
		super(callback);
		mSpeedDetector = new NetSpeedDetector(this);
		mSpeedDetector.start();
	}
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		mSpeedDetector.stop();
	}
	
	@Override
	public HttpRequestHandler createHttpRequestHandler(HttpParams params) {
		return new HttpRequestHandler() {
			// These three belong to the handler, and so to one connection; /init sets them and the
			// master playlist parse uses them to resolve relative entries.
			private String mRelativeURLPrefix;
			private String mHost;
			private int mLocalPort;

			@Override
			public void handle(HttpRequest request, HttpResponse response,
					HttpContext context) {
				try {
					String method = PipeControl.getMethod(request);
					if (!method.equals("GET") && !method.equals("HEAD")
							&& !method.equals("POST")) {
						// The catch below handles this, so an unsupported method ends as 400.
						throw new MethodNotSupportedException(method
								+ " method not supported");
					}
					Uri target = Uri.parse(request.getRequestLine().getUri());
					CLog.d(method + " " + target.toString());

					if ("/streaming".equals(target.getPath())) {
						// A missing or non-numeric seq throws here and also ends as 400.
						int seq = Integer.parseInt(target.getQueryParameter("seq"));
						handleStreamingRequest(seq, response);
					} else if("/init".equals(target.getPath())) { 
						String url = target.getQueryParameter("url");
						if (url == null) {
							CLog.e("No URL!");
							response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
						} else {
							// mRelativeURLPrefix drops the last path segment; mHost keeps the text
							// before the first slash found from index 9 on, and root-relative
							// entries are joined to it.
							mRelativeURLPrefix = url.substring(0, url.lastIndexOf("/"));
							mHost = url.substring(0, url.indexOf("/", 9));
							// This connection's local port goes into the rewritten playlist, so
							// segment requests return to this pipe.
							mLocalPort = ((HttpInetConnection) context.getAttribute(ExecutionContext.HTTP_CONNECTION)).getLocalPort();
							handleURLRequest(url, response);
						}
					}
				} catch (Exception e) {
					CLog.e("Error while handling request", e);
					response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
				}

			}

			private void handleStreamingRequest(int seq, HttpResponse response) {
				try {
					long currentSpeed = mSpeedDetector.getCurrentSpeed();
					Stream activeStream = null;
					// Picks the largest bandwidth not above currentSpeed: with variants of 200000,
					// 500000 and 1000000 and a speed of 600000, the 500000 variant wins.
					for(Stream s:mStreams){
						if(s.bandwidth <= currentSpeed){
							if(activeStream == null){
								activeStream = s;
							} else if ( s.bandwidth > activeStream.bandwidth){
								activeStream = s;
							}
						}
					}
					// When every variant exceeds the speed, falls back to the smallest; with a
					// speed of 100000 in the example above, that is 200000.
					if(activeStream == null){
						for(Stream s:mStreams){
							if(activeStream == null || s.bandwidth < activeStream.bandwidth){
								activeStream = s;
							}
						}
					}
					
					callback.writeLog("Act stream bandwidth is " + activeStream.bandwidth + " in seq #" + seq);
						
					HttpClient c = new DefaultHttpClient();
					// seq indexes the chosen variant's own media list at the same position the
					// virtual playlist took from the first variant.
					HttpGet get = new HttpGet(activeStream.getMedias().get(seq).url);

					HttpResponse resp = c.execute(get);
					response.setStatusCode(resp.getStatusLine().getStatusCode());
					response.setEntity(resp.getEntity());
				} catch (Exception e) {
					CLog.e("Error while streaming media", e);
					response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				}
			}

			private void handleURLRequest(String url, HttpResponse response) {
				try {
					HttpClient c = new DefaultHttpClient();
					HttpGet get = new HttpGet(url);
	
					HttpResponse remoteResponse = c.execute(get);
					if (url.toLowerCase().endsWith("m3u8")) { // Stream list
						StringBuilder playlist = new StringBuilder();
						BufferedReader in = new BufferedReader(
								new InputStreamReader(remoteResponse.getEntity()
										.getContent(), "UTF-8"));
						Stream s;
						mStreams.clear();
						for (String line = in.readLine(); line != null; line = in
								.readLine()) {
							playlist.append(line);
							playlist.append("\n");
							if (line.equals("#EXTM3U")) { // Actually a media list
								line = in.readLine();
								// A playlist whose second line is not a variant entry is itself a
								// media playlist, so it becomes the only Stream and reading stops.
								if(!line.startsWith("#EXT-X-STREAM-INF:")) {
									s = new Stream(0, 0, 0, 0, "", url);
									mStreams.add(s);
									CLog.d("SWITCH to stream " + url);
									break;
								}
							}
							// The line after #EXTM3U is a stream's own line, read on below.
							if (line.startsWith("#EXTINF:")) {
								s = new Stream(0, 0, 0, 0, "", url);
								mStreams.add(s);
								CLog.w("Should not ADD stream " + url);
							} else if (line.startsWith("#EXT-X-STREAM-INF:")) {
								// Attributes are split on commas:
								// PROGRAM-ID=1,BANDWIDTH=500000,RESOLUTION=640x360 gives id 1,
								// bandwidth 500000 and 640 by 360.
								String[] infos = line.substring(
										"#EXT-X-STREAM-INF:".length()).split(",");
								int id = 0;
								int w = 0, h = 0;
								int bandwidth = 0;
								String codec = "";
								for (String info : infos) {
									if (info.startsWith("PROGRAM-ID=")) {
										id = Integer.parseInt(info.split("=")[1]
												.trim());
									} else if (info.startsWith("BANDWIDTH=")) {
										bandwidth = Integer.parseInt(info
												.split("=")[1].trim());
									} else if (info.startsWith("RESOLUTION=")) {
										String[] res = info.split("=")[1].trim()
												.split("x");
										w = Integer.parseInt(res[0]);
										h = Integer.parseInt(res[1]);
									} else if (info.startsWith("CODECS=")) {
										codec = info.split("=")[1].trim();
									}
								}
								// The line after the variant entry is its URI; absolute URIs stay
								// as they are, root-relative ones get mHost, and others get
								// mRelativeURLPrefix.
								String infoUrl = in.readLine();
								if (!infoUrl.startsWith("http")) {
									if (infoUrl.startsWith("/")) {
										infoUrl = mHost
												+ infoUrl;
									} else {
										infoUrl = mRelativeURLPrefix
												+ "/" + infoUrl;
									}
								}
								// Building the Stream downloads and parses that variant's media
								// list right here, so /init waits for every variant.
								s = new Stream(id, bandwidth, w, h, codec,
										infoUrl);
								mStreams.add(s);
								CLog.d("ADD stream " + infoUrl);
							}
						}
						in.close();
						
						// The first variant is the template for the durations and segment count in
						// the playlist sent back.
						VirtualStream vs = new VirtualStream(mStreams.get(0), mLocalPort);
						response.setStatusCode(HttpStatus.SC_OK);
						response.setEntity(new StringEntity(vs.build()));
					} else {
						response.setStatusCode(remoteResponse.getStatusLine()
								.getStatusCode());
						response.setEntity(remoteResponse.getEntity());
					}
				} catch (Exception e) {
					CLog.e("Error while handling request", e);
					response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
				}
			}
		};
	}
	
	/**
	 * Speed ticks are ignored; the speed is read only when a segment is requested.
	 */
	@Override
	public void onTick(String speedString) {
	}

}
