/*
 * Tests the channel list overlay in both ChannelPlayActivity and VideoPlayActivity, and the
 * program info panel of ChannelPlayActivity, all driven by D-pad keys. pickFromChannelList opens
 * the list, waits for the current channel's program strip, sets a program cursor and clicks a
 * channel row. The tests then check which media URL playback switches to, and that each overlay
 * closes after a choice, on back or on stop.
 */
package tw.org.taltalix.mmss.cproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import tw.org.taltalix.mmss.cproject.data.singleton.SGContents;
import tw.org.taltalix.mmss.cproject.fragment.ChannelListFragment;

/**
 * The channel list in both players and the program info of ChannelPlayActivity.
 */
public class OverlayTest extends AppTest {

	/** Opens the list, moves the program cursor to cursor (0 or 1) and clicks the channel at row. */
	private void pickFromChannelList(FragmentActivity a, int row, int cursor) throws Exception {
		// Right opens the channel list, whose program_list strip shows the current channel's two
		// programs.
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		ChannelListFragment f = (ChannelListFragment) a.getSupportFragmentManager().findFragmentById(R.id.channel_list);
		ViewGroup strip = a.findViewById(R.id.program_list);
		assertTrue(waitFor(() -> strip != null && strip.getChildCount() == 2));
		assertEquals("Morning News", ((TextView) strip.getChildAt(0).findViewById(R.id.name)).getText());
		assertTrue(waitFor(() -> SGContents.get("2") != null)); // the neighbour is preloaded
		// One right press moves the program cursor to index 1, the last program.
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT); // past the last program: stays
		// Left is pressed 1 - cursor times: once for cursor 0 and not at all for cursor 1.
		for (int i = cursor; i < 1; i++) {
			key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		}
		// Clicking a channel row plays that channel at the program under the cursor.
		click(f.getListView(), row);
	}

	@Test
	public void channelListOpensTheChannelAtTheProgramInChannelPlayActivity() throws Exception {
		ChannelPlayActivity a = player("1").get();
		playing(a, url("/media/101.mp4"));
		// Row 1 with cursor 0 gives channel 2's first program, 201, and the list closes.
		pickFromChannelList(a, 1, 0);
		assertEquals(url("/media/201.mp4"), playing(a, url("/media/201.mp4")));
		assertNull(a.getSupportFragmentManager().findFragmentById(R.id.channel_list));

		// Left opens the list as well, and back closes it.
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		assertNotNull(a.getSupportFragmentManager().findFragmentById(R.id.channel_list));
		a.onBackPressed();
		idle();
		assertNull(a.getSupportFragmentManager().findFragmentById(R.id.channel_list));
	}

	@Test
	public void channelListOpensAnUncachedChannelAndClosesOnAStopAfterTheStateIsSaved() throws Exception {
		ActivityController<ChannelPlayActivity> c = player("1");
		ChannelPlayActivity a = c.get();
		playing(a, url("/media/101.mp4"));
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		ListView list = ((ChannelListFragment) a.getSupportFragmentManager().findFragmentById(R.id.channel_list)).getListView();
		assertTrue(waitFor(() -> list.getCount() == 3));
		click(list, 2); // channel 8's programs are not loaded yet
		assertEquals(url("/media/801.mp4"), playing(a, url("/media/801.mp4")));

		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		c.pause().saveInstanceState(new Bundle()).stop(); // the order of older Android versions
		idle();
		// The list is gone after stop even though the state was saved first.
		assertNull(a.getSupportFragmentManager().findFragmentById(R.id.channel_list));
	}

	@Test
	public void channelListOpensTheChannelAtTheProgramInVideoPlayActivity() throws Exception {
		VideoPlayActivity a = older("1").get();
		playing(a, url("/media/101.mp4"));
		// Row 0 with cursor 1 gives channel 1's second program, 102.
		pickFromChannelList(a, 0, 1);
		assertEquals(url("/media/102.mp4"), playing(a, url("/media/102.mp4")));
	}

	@Test
	public void programInfoShowsBrowsesSeeksAndPlays() throws Exception {
		ChannelPlayActivity a = player("1").get();
		playing(a, url("/media/101.mp4"));
		// Center opens the program info for the program playing, 101.
		key(a, KeyEvent.KEYCODE_DPAD_CENTER);
		View info = a.findViewById(R.id.program_info);
		assertEquals("Morning News", text(a, R.id.name));
		assertEquals("1", ((TextView) info.findViewById(R.id.chno)).getText().toString());
		// The summary joins category, director, actor, rating and duration in minutes; 1800000 ms
		// is 30 minutes, which is also the seek bar's max.
		assertEquals("新聞 | 導演：王導 | 演員：李主播 | 分級：普 | 30 分鐘", text(a, R.id.absinfo));
		assertEquals("今日頭條與天氣", text(a, R.id.detail));
		assertEquals(1800000, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:00:00 / 0:30:00", text(a, R.id.timeline));

		// In the info panel right seeks 10000 ms forward and left 10000 ms back: 0 to 10000 and
		// back to 0.
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(10000, ((VideoView) a.findViewById(R.id.video)).getCurrentPosition());
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(0, ((VideoView) a.findViewById(R.id.video)).getCurrentPosition());

		key(a, KeyEvent.KEYCODE_DPAD_UP); // before the first program: stays
		assertEquals("Morning News", text(a, R.id.name));
		// Down browses to the next program without playing it; center then plays the browsed one.
		key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("Evening News", text(a, R.id.name));
		key(a, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(url("/media/102.mp4"), playing(a, url("/media/102.mp4")));
		a.onBackPressed();
		idle();
		assertNull(a.getSupportFragmentManager().findFragmentById(R.id.program_info));
	}

	@Test
	public void programInfoFollowsPlaybackOnAProgramWithoutAds() throws Exception {
		ChannelPlayActivity a = player("2").get();
		playing(a, url("/media/202.mp4"));
		VideoView v = a.findViewById(R.id.video);
		// Channel 2 has no ads, so the timeline follows the video itself: 600000 plus the 10000 of
		// the right press gives 610000, shown as 0:10:10 of 1:00:00.
		v.seekTo(600000);
		key(a, KeyEvent.KEYCODE_DPAD_CENTER);
		// The pauses give the panel time to refresh before the next step.
		pause(700);
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(610000, v.getCurrentPosition());
		pause(700);
		assertEquals("0:10:10 / 1:00:00", text(a, R.id.timeline));
	}
}
