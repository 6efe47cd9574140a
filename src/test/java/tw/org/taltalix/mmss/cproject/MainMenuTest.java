/*
 * Drives the main menu of ChannelPlayActivity with key events and checks each screen it launches.
 * A menu choice starts ItemDetailActivity with the fragment's class name and its arguments as
 * extras, and open builds that host activity from the started intent to reach the list fragment.
 * rows waits for the adapter and reads column 2 of each cursor row, the text the assertions
 * compare. The vote test starts VoteActivity directly with an event id and checks both the toast
 * and the votes the test server records.
 */
package tw.org.taltalix.mmss.cproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import tw.org.taltalix.mmss.cproject.fragment.CategoryListFragment;
import tw.org.taltalix.mmss.cproject.fragment.EventListFragment;
import tw.org.taltalix.mmss.cproject.fragment.LastestVideoListFragment;
import tw.org.taltalix.mmss.cproject.fragment.SearchVideoListFragment;
import tw.org.taltalix.mmss.cproject.fragment.VideoHistoryFragment;
import tw.org.taltalix.mmss.cproject.fragment.VideoListFragment;

/**
 * The main menu, the list screens it opens, and voting.
 */
public class MainMenuTest extends AppTest {

	@Test
	public void menuMovesShowsSearchAndOpensTheSelectedScreen() throws Exception {
		ChannelPlayActivity a = player("1").get();
		// The menu is opened only once playback of 101 is confirmed.
		playing(a, url("/media/101.mp4"));
		key(a, KeyEvent.KEYCODE_MENU);
		assertEquals(View.VISIBLE, a.findViewById(R.id.dim_background).getVisibility());
		// The support library wraps the fragment's view in a frame of its own.
		ViewGroup rows = (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.main_menu)).getChildAt(0)).getChildAt(0);
		String[] features = a.getResources().getStringArray(R.array.features);
		// There are six rows, one per entry of the features array; the last row's text must equal
		// features[5].
		assertEquals(6, rows.getChildCount());
		assertEquals(features[5], ((TextView) rows.getChildAt(5)).getText());
		key(a, KeyEvent.KEYCODE_DPAD_UP); // before the first entry: stays
		// Right moves like down here: from entry 0, four presses reach entry 4, the search entry,
		// where mm_search becomes visible.
		for (int i = 0; i < 4; i++) {
			key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		}
		assertEquals(View.VISIBLE, a.findViewById(R.id.mm_search).getVisibility());
		// Left steps back to entry 3 and hides the field; down then returns to entry 4 so ENTER
		// submits the typed term.
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(View.INVISIBLE, a.findViewById(R.id.mm_search).getVisibility());
		key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		((EditText) a.findViewById(R.id.mm_search)).setText("News");
		key(a, KeyEvent.KEYCODE_ENTER);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(ItemDetailActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(SearchVideoListFragment.class.getName(), it.getStringExtra(ItemDetailActivity.EXTRA_FRAGMENT));
		assertEquals("News", it.getBundleExtra(ItemDetailActivity.EXTRA_ARGS).getString(SearchVideoListFragment.ARG_TERM));
		// After the launch the menu fragment is removed and the dim background is hidden again.
		assertNull(a.getSupportFragmentManager().findFragmentById(R.id.main_menu));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.dim_background).getVisibility());
	}

	/** Opens entry n of the menu in its host activity. */
	private ListFragment open(ChannelPlayActivity a, int n) {
		// F5 opens the menu as the menu key does; each down press then moves one entry on from the
		// first.
		key(a, KeyEvent.KEYCODE_F5);
		for (int i = 0; i < n; i++) {
			key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		}
		((EditText) a.findViewById(R.id.mm_search)).setText("News");
		key(a, KeyEvent.KEYCODE_DPAD_CENTER);
		// The started intent is replayed into a real ItemDetailActivity so the fragment in
		// item_detail_container can be read.
		ItemDetailActivity host = Robolectric.buildActivity(ItemDetailActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		return (ListFragment) host.getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
	}

	/** Waits for the screen's list and returns the rows' texts. */
	private static List<String> rows(ListFragment f) throws InterruptedException {
		// The null check in the loop still holds if the wait ends without an adapter, giving an
		// empty list.
		waitFor(() -> f.getListAdapter() != null);
		List<String> ret = new ArrayList<String>();
		ListAdapter adapter = f.getListAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// Column 2 of the cursor holds a row's displayed text.
			ret.add(((Cursor) adapter.getItem(i)).getString(2));
		}
		return ret;
	}

	@Test
	public void eachListScreenShowsItsData() throws Exception {
		ChannelPlayActivity a = player("1").get();
		playing(a, url("/media/101.mp4"));

		ListFragment f = open(a, 0);
		assertTrue(f instanceof CategoryListFragment);
		List<String> categories = rows(f);
		// Categories begin with the 全部 entry; clicking 新聞 reloads the same fragment with only the
		// channel in that category.
		assertEquals("全部", categories.get(0));
		assertEquals(4, categories.size());
		click(f.getListView(), categories.indexOf("新聞"));
		assertEquals("[1新聞台]", rows(f).toString());

		f = open(a, 1);
		assertTrue(f instanceof VideoListFragment);
		List<String> videos = rows(f);
		assertEquals(2, videos.size());
		assertTrue(videos.get(0).startsWith("#101 Morning News"));
		// Each video row ends with a newline and a yyyy-MM-dd HH:mm:ss timestamp.
		assertTrue(videos.get(0).matches("(?s).*\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		f = open(a, 2);
		assertTrue(f instanceof LastestVideoListFragment);
		List<String> latest = rows(f);
		// The latest list spans channels: seven rows, 202 first and 201 last.
		assertEquals(7, latest.size());
		assertTrue(latest.get(0).startsWith("#202 Vote Night"));
		assertTrue(latest.get(6).startsWith("#201 Old Movie"));

		f = open(a, 4);
		assertTrue(f instanceof SearchVideoListFragment);
		List<String> found = rows(f);
		assertEquals(2, found.size());
		assertTrue(found.get(1).startsWith("#102 Evening News"));

		f = open(a, 5);
		assertTrue(f instanceof VideoHistoryFragment);
		List<String> history = rows(f);
		// History holds only 101, the program played at the start of this test.
		assertEquals(1, history.size());
		assertTrue(history.get(0).startsWith("#101 Morning News"));

		// Events are opened last because clicking one finishes its host activity.
		f = open(a, 3);
		assertTrue(f instanceof EventListFragment);
		List<String> events = rows(f);
		assertEquals(2, events.size());
		assertTrue(events.get(0).startsWith("#e1 Best Anchor"));
		// Clicking the first event starts VoteActivity with the id e1 and finishes the host.
		click(f.getListView(), 0);
		Intent vote = shadowOf(f.getActivity()).getNextStartedActivity();
		assertEquals(VoteActivity.class.getName(), vote.getComponent().getClassName());
		assertEquals("e1", vote.getStringExtra(VoteActivity.EVENT_ID));
		assertTrue(f.getActivity().isFinishing());
	}

	@Test
	public void voteSendsTheChoiceAndSaysSo() throws Exception {
		Intent it = new Intent().putExtra(VoteActivity.EVENT_ID, "e1");
		// ANDROID_ID is set so the vote is recorded under a known device id, tv-1.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "tv-1");
		ActivityController<VoteActivity> c = Robolectric.buildActivity(VoteActivity.class, it).setup();
		VoteActivity a = c.get();
		// Two candidates load; each row's text starts with the candidate's id and name.
		assertTrue(waitFor(() -> a.getListAdapter() != null && a.getListAdapter().getCount() == 2));
		assertTrue(((Cursor) a.getListAdapter().getItem(0)).getString(2).startsWith("id:p1 李主播"));
		click(a.getListView(), 0);
		assertEquals("你已投票給李主播！", ShadowToast.getTextOfLatestToast());
		// The vote reaches the server asynchronously, so the count is awaited rather than read at
		// once.
		assertTrue(waitFor(() -> server.votesFor("p1") == 1));
		assertEquals(0, server.votesFor("p2"));
		assertEquals("tv-1", server.votersOf("p1").get(0)); // each device votes as itself
	}
}
