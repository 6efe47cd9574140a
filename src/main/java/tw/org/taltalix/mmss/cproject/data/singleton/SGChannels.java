/*
 * Process-wide cache of the channel list and a parallel list of channel numbers. Callers ask
 * through requestChannels or requestChannelNoList. When nothing is cached, the list is loaded with
 * ApiRequest on a background thread and stored through set, and the callback then runs on the UI
 * thread. forceExpire empties the cache so the next request loads again.
 */
package tw.org.taltalix.mmss.cproject.data.singleton;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tw.org.taltalix.mmss.cproject.data.CChannel;
import tw.org.taltalix.mmss.cproject.data.CChannelContent;
import tw.org.taltalix.mmss.cproject.netapi.ApiRequest;

public class SGChannels {
	private static ArrayList<CChannel> channels;
	private static ArrayList<String> channelNoList;
	private static CopyOnWriteArrayList<OnChannelListChangeListener> listeners = new CopyOnWriteArrayList<OnChannelListChangeListener>();
	
	public static interface OnChannelListChangeListener {
		public void onContentChange(String chno, CChannelContent content);
	}
	
	/**
	 * Builds fresh lists on each call, so channelNoList index i always holds the number of the
	 * channel at index i.
	 */
	public static void set(List<CChannel> newChannels) {
		channels = new ArrayList<CChannel>();
		channelNoList = new ArrayList<String>();
		for (CChannel c : newChannels) {
			channels.add(c);
			channelNoList.add(c.getNo());
		}
		
	}
	public static ArrayList<CChannel> get() {
		return channels;
	}
	/**
	 * position must between 0~N-1; negative positions return null
	 */
	public static CChannel get(int position) {
		// A position at or past the size makes ArrayList.get throw IndexOutOfBoundsException.
		return position < 0 ? null : channels.get(position);
	}

	public static ArrayList<String> getChannelNoList() {
		return channelNoList;
	}
	
	/**
	 * Both lists are set and cleared together, so a non-null channel list means the number list is
	 * ready too.
	 */
	public static boolean isAvailable() {
		return channels != null;
	}
	
	/**
	 * The copy-on-write list lets listeners be added or removed from any thread without extra
	 * locking.
	 */
	public static void addOnContentChangeListener(OnChannelListChangeListener lis) {
		listeners.add(lis);
	}
	
	public static void removeOnContentChangeListener(OnChannelListChangeListener lis) {
		listeners.remove(lis);
	}

	public static interface CBChannelListRequest {
		public void execute(ArrayList<CChannel> channels);
	}

	public static interface CBChannelNoListRequest {
		public void execute(ArrayList<String> channelNos);
	}

	public static void requestChannels(final CBChannelListRequest cb) {
		request(new Runnable() {
			@Override
			public void run() {
				if (cb != null)
					cb.execute(channels);
			}
		});
	}

	public static void requestChannelNoList(final CBChannelNoListRequest cb) {
		request(new Runnable() {
			@Override
			public void run() {
				if (cb != null)
					cb.execute(channelNoList);
			}
		});
	}

	/**
	 * Runs the callback at once when the lists are cached. Otherwise the channel list is fetched
	 * off the UI thread, kept with set(), and the callback runs on the UI thread.
	 */
	private static void request(final Runnable callback) {
		// With a cached list the callback runs at once on the calling thread.
		if (isAvailable()) {
			callback.run();
			return;
		}
		new AsyncTask<Void, Void, List<CChannel>>() {
			@Override
			protected List<CChannel> doInBackground(Void... params) {
				return new ApiRequest().getChannelList();
			}

			@Override
			protected void onPostExecute(List<CChannel> result) {
				set(result);
				callback.run();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Drops the cached lists, so the next request fetches them again.
	 */
	public static void forceExpire() {
		channels = null;
		channelNoList = null;
	}
}
