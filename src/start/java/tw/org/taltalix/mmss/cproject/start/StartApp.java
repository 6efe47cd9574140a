/*
 * Runs the app's screens once under Robolectric and prints what they show. main() passes the
 * nested Screens class to JUnitCore, because Robolectric builds its Android environment only
 * inside its test runner. Screens.run starts the server and opens the launcher activity. It lets
 * any preload ad finish, then opens VideoPlayActivity and prints both screens.
 */
package tw.org.taltalix.mmss.cproject.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;
import tw.org.taltalix.mmss.cproject.R;
import tw.org.taltalix.mmss.cproject.VideoPlayActivity;

/**
 * The start: runs the app in Robolectric, which plays the device, against the stand-in server,
 * and prints what its screens show. ChannelPlayActivity is started through the manifest's launcher
 * intent, VideoPlayActivity with the extra channel_no as another app would start it.
 */
public class StartApp {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Screens.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// The exit status is 0 only when the run passed, and 1 on any failure, whose trace is
		// printed just above.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Screens {

		@Test
		public void run() throws Exception {
			ApiServer server = StandIn.start();
			System.out.println("Stand-in server at " + server.base());
			Context context = RuntimeEnvironment.getApplication();

			// The manifest decides which activity starts. Its class is loaded by name, and setup()
			// takes it through create, start and resume.
			Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Activity player = Robolectric.buildActivity(
					Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
					.setup().get();
			System.out.println("== " + launcher.getComponent().getShortClassName() + " (the launcher)");
			VideoView ad = player.findViewById(R.id.ad_player);
			// The ad player shows only when a preload ad is due; otherwise this waits the full 10
			// s and moves on.
			if (waitFor(() -> ad.getVisibility() == View.VISIBLE)) {
				System.out.println("ad player: " + shadowOf(ad).getVideoURIString());
				print(player);
				System.out.println("-- the device finishes the ad");
				// The shadow VideoView never finishes by itself, so the run calls its completion
				// listener as the device would.
				shadowOf(ad).getOnCompletionListener().onCompletion(null);
			}
			VideoView video = player.findViewById(R.id.video);
			// The result is ignored, so the screen prints even when no URI arrived within 10 s.
			waitFor(() -> shadowOf(video).getVideoURIString() != null);
			print(player);

			Intent it = new Intent(context, VideoPlayActivity.class).putExtra(VideoPlayActivity.EXTRA_CHANNEL_NO, "2");
			Activity older = Robolectric.buildActivity(VideoPlayActivity.class, it).setup().get();
			System.out.println("== VideoPlayActivity (channel_no 2)");
			VideoView olderVideo = older.findViewById(R.id.video);
			waitFor(() -> shadowOf(olderVideo).getVideoURIString() != null);
			print(older);
			server.stop();
		}

		/**
		 * program_name can be absent from a layout, and then only the channel number prints.
		 */
		private static void print(Activity a) {
			TextView name = a.findViewById(R.id.program_name);
			System.out.println("channel popup: " + ((TextView) a.findViewById(R.id.chno)).getText()
					+ (name == null ? "" : " " + name.getText()));
			System.out.println("video view URI: " + shadowOf((VideoView) a.findViewById(R.id.video)).getVideoURIString());
			// Each log line is indented two spaces under its heading.
			System.out.println("log view:\n  " + ((TextView) a.findViewById(R.id.log)).getText().toString().replace("\n", "\n  "));
		}

		private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
			return StandIn.waitFor(condition, 10000);
		}
	}
}
