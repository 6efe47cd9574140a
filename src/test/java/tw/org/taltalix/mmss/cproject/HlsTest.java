/*
 * Runs HLS playback end to end through the local StreamPipe proxy. The player is redirected to the
 * pipe's /init endpoint, which rewrites the master playlist so its segments are served from
 * /streaming?seq=n. The get helper reads any URL fully as UTF-8 text, so playlists and segment
 * bodies can be compared as strings.
 */
package tw.org.taltalix.mmss.cproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;
import org.junit.Test;

import tw.org.taltalix.mmss.cproject.flowcontrol.DebugControl;
import tw.org.taltalix.mmss.cproject.flowcontrol.PipeCallback;
import tw.org.taltalix.mmss.cproject.flowcontrol.StreamPipe;

public class HlsTest extends AppTest {

	/**
	 * The 10 s read timeout keeps a stalled pipe from hanging the test; the stream is closed
	 * before its bytes are decoded.
	 */
	private static String get(String url) throws Exception {
		URLConnection connection = new URL(url).openConnection();
		connection.setReadTimeout(10000);
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		in.close();
		return out.toString("UTF-8");
	}

	@Test
	public void m3u8ProgramPlaysThroughThePipeFromTheStreamThatFits() throws Exception {
		// The stored channel and program make player(null) start on 802, the m3u8 program.
		prefs().putString("last_ch", "8").putString("last_program_id", "802").commit();
		// With the first port taken, the pipe listens on the next one, and its playlist says so.
		try (ServerSocket taken = new ServerSocket(StreamPipe.START_PORT, 0, InetAddress.getByName("localhost"))) {
			ChannelPlayActivity a = player(null).get();
			String pipe = "http://localhost:" + (StreamPipe.START_PORT + 1);
			String redirected = pipe + "/init?url=" + Uri.encode(url("/hls/802/master.m3u8"));
			assertEquals(redirected, playing(a, redirected));

			String playlist = get(redirected);
			// The rewritten playlist keeps the target duration of 4, points each segment at the
			// pipe and ends after seq 2.
			assertTrue(playlist, playlist.startsWith("#EXTM3U\n#EXT-X-TARGETDURATION:4\n"));
			assertTrue(playlist.contains("#EXTINF:4,\n" + pipe + "/streaming?seq=2\n#EXT-X-ENDLIST"));
			// No speed is measured here, so the stream with the lowest bandwidth fits.
			assertEquals("segment 802/200000-1.ts", get(pipe + "/streaming?seq=1"));

			// A second playlist replaces the first one's streams.
			get(pipe + "/init?url=" + Uri.encode(url("/hls/803/master.m3u8")));
			// The segment name again carries 200000, the lowest-bandwidth stream, now under 803.
			assertEquals("segment 803/200000-1.ts", get(pipe + "/streaming?seq=1"));
			// A segment that cannot be fetched is an error, not an empty success.
			assertEquals(500, ((HttpURLConnection) new URL(pipe + "/streaming?seq=3").openConnection()).getResponseCode());
		}
	}

	@Test
	public void debugControlProxiesTheUrlItIsRedirected() throws Exception {
		// Every callback body is empty, since this test checks only the proxied bytes.
		StreamPipe pipe = new StreamPipe(new DebugControl(new PipeCallback() {
			public void writeLog(String msg) {
			}

			public void onPipeConnected(Socket socket) {
			}

			public void onHttpRequest(HttpRequest request, HttpContext context) {
			}

			public void onBufferExhausted() {
			}

			public void onBufferCharged() {
			}
		}));
		// start must come before redirect so the pipe is listening; finish stops it once the body
		// is read.
		pipe.start();
		assertEquals("bytes of /media/101.mp4", get(pipe.redirect(url("/media/101.mp4")).toString()));
		pipe.finish();
	}
}
