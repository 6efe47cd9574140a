/*
 * Drives ChannelPlayActivity through keys, touch strokes and playback callbacks against the
 * server's channel data. It checks the video URI, the on-screen texts, toasts, dialogs, started
 * activities and the stored history. key() calls onKeyDown and then idles the looper, and stroke()
 * feeds a touch sequence to onTouchEvent, so each check runs after the handlers' posted work.
 */
package tw.org.taltalix.mmss.cproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tw.org.taltalix.mmss.cproject.data.singleton.SGChannels;

public class ChannelPlayActivityTest extends AppTest {

	@Test
	public void watchesTheLastChannelAndStoresHistoryAndResumePoint() throws Exception {
		// With no channel extra the activity picks channel 1 here, whose first program is 101.
		ActivityController<ChannelPlayActivity> c = player(null);
		ChannelPlayActivity a = c.get();
		assertEquals(url("/media/101.mp4"), playing(a, url("/media/101.mp4")));
		assertEquals("1", text(a, R.id.chno));
		assertEquals("Morning News", text(a, R.id.program_name));
		assertEquals(View.VISIBLE, a.findViewById(R.id.ch_popup).getVisibility());

		((VideoView) a.findViewById(R.id.video)).seekTo(7000);
		// Pause and stop store the resume point of 7000 ms and add 101 to the played history.
		c.pause().stop();
		CDataBaseHelper db = new CDataBaseHelper(a);
		assertEquals(7000, db.getVideoResumePoint("101"));
		assertTrue(db.getLatestPlayedVideos().get(0).toString().contains("\"id\":\"101\""));
	}

	@Test
	public void switchesChannelsByDpadAndDigits() throws Exception {
		ChannelPlayActivity a = player("1").get();
		playing(a, url("/media/101.mp4"));
		key(a, KeyEvent.KEYCODE_DPAD_DOWN); // wraps from the first channel to the last
		assertEquals(url("/media/801.mp4"), playing(a, url("/media/801.mp4")));
		key(a, KeyEvent.KEYCODE_DPAD_UP); // wraps from the last to the first
		assertEquals(url("/media/101.mp4"), playing(a, url("/media/101.mp4")));
		key(a, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(url("/media/202.mp4"), playing(a, url("/media/202.mp4")));

		// A single digit first shows in the channel field, and Enter switches at once.
		key(a, KeyEvent.KEYCODE_1);
		assertEquals("1", text(a, R.id.chno));
		key(a, KeyEvent.KEYCODE_ENTER);
		assertEquals(url("/media/101.mp4"), playing(a, url("/media/101.mp4")));

		key(a, KeyEvent.KEYCODE_9);
		key(a, KeyEvent.KEYCODE_9);
		key(a, KeyEvent.KEYCODE_9); // a third digit switches at once
		// The three digits make 999, and since no such channel exists an alert shows.
		assertEquals("查無頻道 #999！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		key(a, KeyEvent.KEYCODE_2); // a single digit switches after 2 s
		assertEquals(url("/media/202.mp4"), playing(a, url("/media/202.mp4")));
	}

	@Test
	public void completionAndErrorsMoveToTheNextProgramWrapping() throws Exception {
		ChannelPlayActivity a = player("1").get();
		playing(a, url("/media/101.mp4"));
		VideoView v = a.findViewById(R.id.video);
		shadowOf(v).getOnCompletionListener().onCompletion(null);
		assertEquals(url("/media/102.mp4"), playing(a, url("/media/102.mp4")));
		// An error with what 1 also moves on, wrapping from 102 back to 101, and the wrap shows a
		// toast.
		shadowOf(v).getOnErrorListener().onError(null, 1, 0);
		// the error replaced the video view with a fresh one
		assertEquals(url("/media/101.mp4"), playing(a, url("/media/101.mp4")));
		assertEquals("播完最後一部節目，從頭播放", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void runningEventsToastAtOnceAndFutureOnesOnTime() throws Exception {
		// Channel 2 has one running event and one due soon; each toast is waited for up to 10 s.
		ChannelPlayActivity a = player("2").get();
		playing(a, url("/media/202.mp4"));
		assertTrue(waitFor(() -> "活動「Best Anchor」開始了！".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(waitFor(() -> "活動「Next Show」開始了！".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void showsTheSpeedTextInItsColour() throws Exception {
		ChannelPlayActivity a = player("1").get();
		TextView speed = a.findViewById(R.id.speed);
		// The first reading is 0kbps in green. onTick is then fed texts directly: 1Mbps turns the
		// text yellow and 10Mbps red.
		assertTrue(waitFor(() -> "0kbps".equals(speed.getText().toString())));
		assertEquals(Color.rgb(48, 238, 48), speed.getCurrentTextColor());
		a.onTick("1Mbps");
		idle();
		assertEquals(Color.rgb(238, 238, 48), speed.getCurrentTextColor());
		a.onTick("10Mbps");
		idle();
		assertEquals(Color.rgb(238, 48, 48), speed.getCurrentTextColor());
	}

	@Test
	public void networkDialogOnlyWhenTheCheckAddressRefuses() throws Exception {
		playing(player("1").get(), url("/media/101.mp4"));
		// The check port is the server's, which accepts connections, so no dialog shows.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Binding port 0 takes a free port, and closing it leaves nothing listening, so the check
		// is refused.
		ServerSocket closed = new ServerSocket(0);
		ChannelPlayActivity.NETWORK_CHECK_PORT = closed.getLocalPort();
		closed.close();
		ChannelPlayActivity a = player("1").get();
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals(a.getString(R.string.network_not_available),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/**
	 * xy holds x, y pairs. The first pair is the DOWN, the last the UP and the rest are MOVEs,
	 * each stamped i ms after the start.
	 */
	private static void stroke(ChannelPlayActivity a, float... xy) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			a.onTouchEvent(MotionEvent.obtain(t, t + i, action, xy[i], xy[i + 1], 0));
		}
		idle();
	}

	@Test
	public void gesturesBecomeKeys() throws Exception {
		ChannelPlayActivity a = player("1").get();
		playing(a, url("/media/101.mp4"));
		// DOWN at 100,100, then 300 px right and 10 px down gives R; the UP at the same point adds
		// nothing.
		stroke(a, 100, 100, 400, 110, 400, 110); // R: the channel list
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.channel_list) != null);
		a.onBackPressed();
		idle();
		// 300 px left and then 300 px right gives LR.
		stroke(a, 400, 100, 100, 100, 400, 100, 400, 100); // LR: the main menu
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.main_menu) != null);
		a.onBackPressed();
		// DOWN and UP at one point give the empty gesture string.
		stroke(a, 100, 100, 100, 100); // a tap: OK, the program info
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.program_info) != null);
		a.onBackPressed();
		// 300 px down and then 300 px right gives DR.
		stroke(a, 100, 100, 100, 400, 400, 400); // DR: the log view
		assertEquals(View.VISIBLE, a.findViewById(R.id.log).getVisibility());
	}

	@Test
	public void logToggleForceExpireEventPopupAndBack() throws Exception {
		ChannelPlayActivity a = player("8").get();
		playing(a, url("/media/801.mp4"));
		// The same key twice shows and then hides the log view.
		key(a, 186);
		assertEquals(View.VISIBLE, a.findViewById(R.id.log).getVisibility());
		key(a, 186);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.log).getVisibility());

		// F3 expires the channel list and reports the key as not handled.
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_F3, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F3)));
		assertFalse(SGChannels.isAvailable());

		// Channel 8 shows the event popup, and OK opens the event page with extra 10.
		assertEquals(View.VISIBLE, a.findViewById(R.id.dummy_event_popup).getVisibility());
		key(a, KeyEvent.KEYCODE_DPAD_CENTER);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(DummyImageActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(10, it.getIntExtra("no", 0));

		key(a, KeyEvent.KEYCODE_MENU);
		a.onBackPressed(); // closes the menu
		idle();
		assertNull(a.getSupportFragmentManager().findFragmentById(R.id.main_menu));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// With no menu open, Back asks before leaving; the message begins with the version and an
		// IP line.
		a.onBackPressed(); // asks before leaving
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(exit).getMessage().toString().startsWith("Version: 1.0\nIP: "));
		// Confirming finishes the activity.
		exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(a.isFinishing());
	}
}
