/*
 * Checks the self-update flow of ChannelPlayActivity against Robolectric's DownloadManager shadow.
 * A higher server version queues the APK download, a finished download not signed as this app is
 * removed rather than installed, and an equal version queues nothing.
 */
package tw.org.taltalix.mmss.cproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;

public class UpdateTest extends AppTest {

	/**
	 * Shadow of the activity's DownloadManager, used to count and inspect queued requests.
	 */
	private static ShadowDownloadManager downloads(ChannelPlayActivity a) {
		return shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	@Test
	public void newerVersionIsDownloadedButNotInstalledUnlessSignedAsThisApp() throws Exception {
		server.data().getJSONObject("update").put("version", 2);
		ChannelPlayActivity a = player("1").get();
		assertTrue(waitFor(() -> downloads(a).getRequestCount() == 1));
		assertEquals(url("/files/cproject.apk"), shadowOf(downloads(a).getRequest(0)).getUri().toString());

		// The downloaded file is no APK of this app: it is removed, not installed.
		a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		idle();
		assertEquals(0, downloads(a).getRequestCount());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void sameVersionIsNotDownloaded() throws Exception {
		ChannelPlayActivity a = player("1").get();
		// Waiting for the version log line ensures the check ran before it asserts that nothing
		// was queued.
		assertTrue(waitFor(() -> text(a, R.id.log).contains("Lastest ver 1, Current ver 1")));
		assertEquals(0, downloads(a).getRequestCount());
	}
}
