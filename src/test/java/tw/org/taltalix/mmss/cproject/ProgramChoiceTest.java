/*
 * Checks how the player chooses what to play and what it stores. The channel comes from the intent
 * or from the saved last_ch and last_program_id preferences, with fallbacks when those are
 * unknown; a server with nothing listening gives empty results; and CDataBaseHelper keeps resume
 * points and play history. The server data is edited in place and the SGChannels and SGContents
 * caches are force-expired so that later players see the change.
 */
package tw.org.taltalix.mmss.cproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.VideoView;

import java.net.ServerSocket;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.org.taltalix.mmss.cproject.data.CProgram;
import tw.org.taltalix.mmss.cproject.data.singleton.SGChannels;
import tw.org.taltalix.mmss.cproject.data.singleton.SGContents;
import tw.org.taltalix.mmss.cproject.fragment.ChannelListFragment;
import tw.org.taltalix.mmss.cproject.netapi.ApiRequest;

public class ProgramChoiceTest extends AppTest {

	@Test
	public void resumeThenScheduleThenFirstProgram() throws Exception {
		prefs().putString("last_ch", "2").putString("last_program_id", "203").commit();
		// The saved channel 2 and program 203 are resumed.
		assertEquals(url("/media/203.mp4"), playing(player(null).get(), url("/media/203.mp4")));
		// The intent's channel comes before the last one.
		assertEquals(url("/media/801.mp4"), playing(player("8").get(), url("/media/801.mp4")));

		prefs().putString("last_ch", "2").putString("last_program_id", "999").commit();
		// A saved program id that channel 2 does not list falls back within the channel, here to
		// 202.
		assertEquals(url("/media/202.mp4"), playing(player(null).get(), url("/media/202.mp4")));

		JSONArray videos = server.data().getJSONArray("channels").getJSONObject(1).getJSONArray("videos");
		for (int i = 0; i < videos.length(); i++) {
			// Channel 2's videos get start values of 600, 1200, 1800 and so on.
			videos.getJSONObject(i).put("start", 600 * (i + 1));
		}
		// Both caches are expired so the next player reads the edited start values; the choice
		// then becomes 201.
		SGChannels.forceExpire();
		SGContents.forceExpire();
		assertEquals(url("/media/201.mp4"), playing(player(null).get(), url("/media/201.mp4")));
	}

	@Test
	public void unknownChannelOffersTheFirstOne() throws Exception {
		ChannelPlayActivity a = player("5").get();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("查無頻道 #5，改為開啟頻道 #1", shadowOf(offer).getMessage().toString());
		// No channel is open yet: the channel list shows with none chosen, and down gives the last.
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		ListView list = ((ChannelListFragment) a.getSupportFragmentManager().findFragmentById(R.id.channel_list)).getListView();
		assertTrue(waitFor(() -> list.getCount() == 3));
		a.onBackPressed();
		key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(url("/media/801.mp4"), playing(a, url("/media/801.mp4")));
		// Accepting the offer opens channel 1.
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(url("/media/101.mp4"), playing(a, url("/media/101.mp4")));
	}

	@Test
	public void unreachableServerGivesEmptyListsAndNoData() throws Exception {
		// Binding port 0 and then closing the socket gives a port with nothing listening, so every
		// request fails to connect.
		ServerSocket closed = new ServerSocket(0);
		ApiRequest.SERVER_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/CProjectTest/";
		closed.close();
		// Each API call returns an empty list or null instead of throwing.
		assertEquals(0, new ApiRequest().getChannelList().size());
		assertEquals(0, new ApiRequest().getVideoList("1").getPrograms().size());
		assertEquals(null, new ApiRequest().getEventInfo("e1"));
		assertEquals(0, new ApiRequest().getAdList("101").size());

		player("1");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The player then shows the no-data alert.
		assertEquals("無資料！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void resumePointFromFiveSecondsAndClearedOnCompletion() throws Exception {
		CDataBaseHelper db = new CDataBaseHelper(RuntimeEnvironment.getApplication());
		ActivityController<ChannelPlayActivity> c = player("1");
		VideoView v = c.get().findViewById(R.id.video);
		playing(c.get(), url("/media/101.mp4"));
		// 4999 ms is under five seconds, so stopping stores no resume point and the lookup gives
		// 0.
		v.seekTo(4999);
		c.pause().stop();
		assertEquals(0, db.getVideoResumePoint("101"));

		// A stored 9000 makes the next player start there; completion clears the point to 0.
		db.setVideoResumePoint("101", 9000);
		c = player("1");
		v = c.get().findViewById(R.id.video);
		playing(c.get(), url("/media/101.mp4"));
		assertEquals(9000, v.getCurrentPosition());
		shadowOf(v).getOnCompletionListener().onCompletion(null);
		assertEquals(0, db.getVideoResumePoint("101"));
	}

	@Test
	public void historyKeepsOneRowPerProgramLatestLast() throws Exception {
		CDataBaseHelper db = new CDataBaseHelper(RuntimeEnvironment.getApplication());
		List<CProgram> programs = new ApiRequest().getVideoList("2").getPrograms();
		db.pushVideoPlayed(programs.get(0));
		// The sleeps keep the pushes from sharing a timestamp.
		Thread.sleep(5);
		db.pushVideoPlayed(programs.get(1));
		Thread.sleep(5);
		db.pushVideoPlayed(programs.get(0));
		List<JSONObject> history = db.getLatestPlayedVideos();
		// Three pushes over two programs leave two rows, one per id, and the repeated program,
		// 201, comes last.
		assertEquals(2, history.size());
		assertEquals("202", history.get(0).getString("id"));
		assertEquals("201", history.get(1).getString("id"));
	}
}
