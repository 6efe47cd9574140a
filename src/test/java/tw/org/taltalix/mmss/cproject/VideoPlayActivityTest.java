/*
 * Exercises VideoPlayActivity through keys and direct calls. It covers program navigation with its
 * toasts, play/pause and fast-forward, digit keys that switch channel and record history, the
 * fallback for an unknown channel, two quick switches, a program removed from the server, and the
 * opening ad followed by resuming the last channel.
 */
package tw.org.taltalix.mmss.cproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import tw.org.taltalix.mmss.cproject.data.singleton.SGContents;

/**
 * The older player screen.
 */
public class VideoPlayActivityTest extends AppTest {

	@Test
	public void playsTheGivenChannelAndAnswersItsKeys() throws Exception {
		VideoPlayActivity a = older("2").get();
		assertEquals(url("/media/202.mp4"), playing(a, url("/media/202.mp4")));
		assertEquals("2", text(a, R.id.chno));
		// Channel 2's event is announced by a toast once it loads.
		assertTrue(waitFor(() -> "活動「Best Anchor」開始了！".equals(ShadowToast.getTextOfLatestToast())));

		// Down steps from 202 to 203, then past the last it wraps to 201 with a toast; up on the
		// first stays with another toast.
		key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(url("/media/203.mp4"), playing(a, url("/media/203.mp4")));
		key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(url("/media/201.mp4"), playing(a, url("/media/201.mp4")));
		assertEquals("撥完最後一部影片，從頭播放", ShadowToast.getTextOfLatestToast());
		key(a, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals("已在第一部影片", ShadowToast.getTextOfLatestToast());

		VideoView v = a.findViewById(R.id.video);
		key(a, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertEquals(ShadowVideoView.PAUSE, shadowOf(v).getCurrentVideoState());
		// Fast-forward moves the position from 0 to 10000.
		key(a, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
		assertEquals(10000, v.getCurrentPosition());

		// A digit key switches to that channel number, updates chno, plays 801 and adds it to the
		// played history.
		key(a, KeyEvent.KEYCODE_8);
		assertEquals("8", text(a, R.id.chno));
		assertEquals(url("/media/801.mp4"), playing(a, url("/media/801.mp4")));
		assertTrue(new CDataBaseHelper(a).getLatestPlayedVideos().toString().contains("\"id\":\"801\""));
	}

	@Test
	public void unknownChannelOpensTheFirstChannel() throws Exception {
		VideoPlayActivity a = older("99").get();
		assertEquals(url("/media/101.mp4"), playing(a, url("/media/101.mp4")));
		assertTrue(ShadowToast.showedToast("無此頻道！"));
		assertEquals("1", text(a, R.id.chno));
	}

	@Test
	public void aSecondQuickSwitchDropsTheFirstChannelsList() throws Exception {
		VideoPlayActivity a = older("1").get();
		playing(a, url("/media/101.mp4"));
		// Two openChannel calls in a row: after the pause, split giving two parts means "Channel
		// #8 got" appears exactly once in the log.
		a.openChannel("2", null, false);
		a.openChannel("8", null, false);
		assertEquals(url("/media/801.mp4"), playing(a, url("/media/801.mp4")));
		pause(1000);
		assertEquals(2, text(a, R.id.log).split("Channel #8 got").length);
	}

	@Test
	public void upOnAVideoNoLongerListedGoesToTheFirstOne() throws Exception {
		VideoPlayActivity a = older(null).get(); // with the channel list come its highlights
		playing(a, url("/media/101.mp4"));
		server.data().getJSONArray("channels").getJSONObject(0).getJSONArray("videos").remove(0);
		key(a, KeyEvent.KEYCODE_1); // the cached highlights still hold 101
		// Switching to channel 1 refetches its videos, leaving only 102.
		assertTrue(waitFor(() -> SGContents.get("1").videos.size() == 1));
		// Up from 101, which is no longer listed, plays the first listed video, 102.
		key(a, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(url("/media/102.mp4"), playing(a, url("/media/102.mp4")));
	}

	@Test
	public void openingAdThenTheLastChannelResumed() throws Exception {
		new CDataBaseHelper(RuntimeEnvironment.getApplication()).setVideoResumePoint("801", 45000);
		// With channel 8 saved and the app recorded as closed three hours earlier, the opening ad
		// plays first.
		prefs().putString("last_ch", "8").putLong("last_app_closed", System.currentTimeMillis() - 3 * 3600 * 1000).commit();
		ActivityController<VideoPlayActivity> c = older(null);
		VideoPlayActivity a = c.get();
		VideoView ad = a.findViewById(R.id.ad_player);
		assertTrue(waitFor(() -> ad.getVisibility() == View.VISIBLE));
		assertEquals(url("/media/ad-opening.mp4"), shadowOf(ad).getVideoURIString());
		// While the ad plays, chno shows AD.
		assertEquals("AD", text(a, R.id.chno));

		// Ad completion hides the ad player and starts 801 at its stored 45000.
		shadowOf(ad).getOnCompletionListener().onCompletion(null);
		VideoView v = a.findViewById(R.id.video);
		assertEquals(View.INVISIBLE, ad.getVisibility());
		assertEquals(url("/media/801.mp4"), shadowOf(v).getVideoURIString());
		assertEquals(45000, v.getCurrentPosition());
		assertEquals(ShadowVideoView.START, shadowOf(v).getCurrentVideoState());

		v.seekTo(29999); // under 30 s: the stored point stays
		c.pause().stop();
		assertEquals(45000, new CDataBaseHelper(a).getVideoResumePoint("801"));
	}
}
