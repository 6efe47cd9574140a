package tw.org.taltalix.mmss.cproject.start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import tw.org.taltalix.mmss.cproject.ChannelPlayActivity;
import tw.org.taltalix.mmss.cproject.VideoPlayActivity;
import tw.org.taltalix.mmss.cproject.data.singleton.SGChannels;
import tw.org.taltalix.mmss.cproject.data.singleton.SGContents;
import tw.org.taltalix.mmss.cproject.data.singleton.SGHightlights;
import tw.org.taltalix.mmss.cproject.netapi.ApiRequest;

import stubs.ApiServer;

/**
 * Starts the stand-in server of stubs/ on a free loopback port and points every address setting
 * of the app at it, with the app's caches emptied. Used by the start and the tests.
 */
public class StandIn {

	public static ApiServer start() throws Exception {
		ApiServer server = new ApiServer(0);
		ApiRequest.SERVER_URL = server.base() + ApiServer.API_PATH;
		ChannelPlayActivity.CHECK_UPDATE_URL = server.base() + "/update";
		ChannelPlayActivity.PRELOAD_AD_URL = server.base() + "/vast/preload";
		ChannelPlayActivity.NETWORK_CHECK_HOST = "127.0.0.1";
		ChannelPlayActivity.NETWORK_CHECK_PORT = Integer.parseInt(server.base().replaceAll(".*:", ""));
		VideoPlayActivity.OPENING_AD_URL = server.base() + "/vast/opening";
		SGChannels.forceExpire();
		SGContents.forceExpire();
		SGHightlights.clear();
		return server;
	}

	/**
	 * Runs the main looper, and lets the app's threads and timers run, until the condition holds
	 * or ms have passed.
	 */
	public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
		for (int i = 0; i < ms / 50 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}
}
