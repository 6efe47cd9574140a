package tw.org.taltalix.mmss.cproject.start;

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
}
