/*
 * Checks the ad flow of both players against the server data. It covers the preload ad at start,
 * insertion ads at bookmarks, the replay of an unfinished ad, click-through and failed lookups.
 * AppTest marks an ad as just played, so tests that want the preload ad remove last_ad_played
 * first. ad() waits for the ad player, and playTo() walks the content through positions, giving
 * the app's timers time after each one. The end of either video is triggered by hand through its
 * shadow's completion listener.
 */
package tw.org.taltalix.mmss.cproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import tw.org.taltalix.mmss.cproject.data.singleton.SGChannels;

public class AdsTest extends AppTest {

	private static String ad(ChannelPlayActivity a) throws InterruptedException {
		VideoView ad = a.findViewById(R.id.ad_player);
		// Waits up to 10 s; a null result means no ad showed in that time.
		waitFor(() -> ad.getVisibility() == View.VISIBLE);
		return ad.getVisibility() == View.VISIBLE ? shadowOf(ad).getVideoURIString() : null;
	}

	/** Playback moves to each position in turn, each held for a tick of the ad timer. */
	private static void playTo(ChannelPlayActivity a, int... positions) throws InterruptedException {
		for (int position : positions) {
			((VideoView) a.findViewById(R.id.video)).seekTo(position);
			// pause() runs the looper in 50 ms steps, so 700 ms is 14 steps per position.
			pause(700);
		}
	}

	@Test
	public void preloadAdPlaysFirstAndSkipReturnsToContent() throws Exception {
		prefs().remove("last_ad_played").commit();
		ChannelPlayActivity a = player("1").get();
		assertEquals(url("/media/ad-preload.mp4"), ad(a));
		assertEquals("廣告", text(a, R.id.chno));
		SGChannels.forceExpire(); // the channel list has not arrived yet
		// F1 skips the running ad, and content comes back on channel 1's first program.
		key(a, KeyEvent.KEYCODE_F1);
		assertEquals(url("/media/101.mp4"), playing(a, url("/media/101.mp4")));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.ad_player).getVisibility());
	}

	@Test
	public void insertionAdFiresAtItsBookmarkThenContentResumes() throws Exception {
		ChannelPlayActivity a = player("1").get();
		playing(a, url("/media/101.mp4"));
		// The window from 1000 to 61000 holds ad1's bookmark, so the ad fires at the second
		// position.
		playTo(a, 1000, 61000);
		assertEquals(url("/media/ad-ad1.mp4"), ad(a));
		VideoView adPlayer = a.findViewById(R.id.ad_player);
		shadowOf(adPlayer).getOnCompletionListener().onCompletion(null);
		idle();
		assertEquals(View.INVISIBLE, adPlayer.getVisibility());
		assertEquals("1", text(a, R.id.chno));
		// Content reopens at the position where the ad fired.
		assertTrue(text(a, R.id.log).contains("Open " + url("/media/101.mp4") + " at 61000"));
	}

	@Test
	public void anAdStoppedMidwayReplaysOnceOnReturn() throws Exception {
		// A stored last_ad_id makes the start replay that ad. After it ends and one program
		// completes, no ad shows again.
		prefs().putString("last_ad_id", url("/vast/ad2")).commit();
		ChannelPlayActivity a = player("1").get();
		assertEquals(url("/media/ad-ad2.mp4"), ad(a));
		shadowOf((VideoView) a.findViewById(R.id.ad_player)).getOnCompletionListener().onCompletion(null);
		VideoView v = a.findViewById(R.id.video);
		playing(a, url("/media/101.mp4"));
		shadowOf(v).getOnCompletionListener().onCompletion(null); // on to the next program
		assertEquals(url("/media/102.mp4"), playing(a, url("/media/102.mp4")));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.ad_player).getVisibility());
	}

	@Test
	public void bookmarkWindowIsFromTheLastPositionToTheCurrentOne() throws Exception {
		ChannelPlayActivity a = player("1").get();
		playing(a, url("/media/101.mp4"));
		// The first position is only recorded, a backward seek crosses nothing.
		playTo(a, 70000, 80000, 50000);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.ad_player).getVisibility());
		playTo(a, 60000); // both ends count
		assertEquals(url("/media/ad-ad1.mp4"), ad(a));
	}

	@Test
	public void clickThroughOpensThePageAndUsesUpTheNextAd() throws Exception {
		ActivityController<ChannelPlayActivity> c = player("1");
		ChannelPlayActivity a = c.get();
		playing(a, url("/media/101.mp4"));
		playTo(a, 1000, 61000);
		ad(a);
		// OK during the ad opens the click-through page with extra 9, and the resume point 61000
		// is saved before leaving.
		key(a, KeyEvent.KEYCODE_DPAD_CENTER);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(DummyImageActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(9, it.getIntExtra("no", 0));
		assertEquals(61000, new CDataBaseHelper(a).getVideoResumePoint("101"));

		// Leaving and returning restores playback at 61000. Crossing the bookmark again then plays
		// no ad, because the click-through used it up.
		c.pause().stop().restart().start().resume();
		pause(1000);
		assertEquals(61000, ((VideoView) a.findViewById(R.id.video)).getCurrentPosition());
		playTo(a, 61000, 600500);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.ad_player).getVisibility());
		assertTrue(text(a, R.id.log).contains("ClickThrough consumed"));
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void failedAdLookupsGiveChannelPlayActivityItsChannelAndKeysBack() throws Exception {
		prefs().remove("last_ad_played").commit();
		// Without the preload and ad1 entries every ad lookup fails. The channel number and the Up
		// key must still work, and Up moves from channel 1 to channel 2's 202.
		server.data().getJSONObject("ads").remove("preload");
		server.data().getJSONObject("ads").remove("ad1");
		ChannelPlayActivity a = player("1").get();
		assertEquals(url("/media/101.mp4"), playing(a, url("/media/101.mp4")));
		assertEquals("1", text(a, R.id.chno));
		playTo(a, 1000, 61000, 61500);
		key(a, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(url("/media/202.mp4"), playing(a, url("/media/202.mp4")));
	}

	@Test
	public void failedOpeningAdLookupStartsTheContentInVideoPlayActivity() throws Exception {
		// The app closed 3 × 3600 × 1000 = 10800000 ms ago. With no opening entry,
		// VideoPlayActivity still reaches START with 101.
		prefs().putLong("last_app_closed", System.currentTimeMillis() - 3 * 3600 * 1000).commit();
		server.data().getJSONObject("ads").remove("opening");
		VideoView v = older("1").get().findViewById(R.id.video);
		assertTrue(waitFor(() -> shadowOf(v).getCurrentVideoState() == ShadowVideoView.START));
		assertEquals(url("/media/101.mp4"), shadowOf(v).getVideoURIString());
	}
}
