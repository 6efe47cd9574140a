package tw.org.taltalix.mmss.cproject;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ApiServer;
import tw.org.taltalix.mmss.cproject.start.StandIn;

/**
 * Runs each test against a fresh stand-in server. The update file names this version and the last
 * ad played just now, so no update and no preload ad get in the way unless a test asks for them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected ApiServer server;

	@Before
	public void startStandIn() throws Exception {
		server = StandIn.start();
		server.data().getJSONObject("update").put("version", 1);
		prefs().putLong("last_ad_played", System.currentTimeMillis()).commit();
	}

	@After
	public void stopStandIn() {
		server.stop();
	}

	protected static android.content.SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	protected String url(String path) {
		return server.base() + path;
	}

	protected static ActivityController<ChannelPlayActivity> player(String chno) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ChannelPlayActivity.class);
		if (chno != null) {
			it.putExtra(ChannelPlayActivity.EXTRA_CHANNEL_NO, chno);
		}
		return Robolectric.buildActivity(ChannelPlayActivity.class, it).setup();
	}

	protected static ActivityController<VideoPlayActivity> older(String chno) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class);
		if (chno != null) {
			it.putExtra(VideoPlayActivity.EXTRA_CHANNEL_NO, chno);
		}
		return Robolectric.buildActivity(VideoPlayActivity.class, it).setup();
	}

	/** Waits until the activity's video view has been given a URI and returns it. */
	protected static String playing(Activity a, String expected) throws InterruptedException {
		VideoView v = a.findViewById(R.id.video);
		waitFor(() -> expected.equals(shadowOf(v).getVideoURIString()));
		return shadowOf((VideoView) a.findViewById(R.id.video)).getVideoURIString();
	}

	protected static void key(Activity a, int keyCode) {
		a.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks a list row as a user would, with the view the adapter makes for it. */
	protected static void click(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper and the app's timers for the given time. */
	protected static void pause(long ms) throws InterruptedException {
		StandIn.waitFor(() -> false, ms);
	}

	protected static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		return StandIn.waitFor(condition, 10000);
	}
}
