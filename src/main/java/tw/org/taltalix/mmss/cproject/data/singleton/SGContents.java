package tw.org.taltalix.mmss.cproject.data.singleton;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import tw.org.taltalix.mmss.cproject.data.CChannelContent;
import tw.org.taltalix.mmss.cproject.netapi.ApiRequest;

public class SGContents {
	private static HashMap<String, CChannelContent> contentMap = new HashMap<String, CChannelContent>();
	private static CopyOnWriteArrayList<OnContentChangeListener> listeners = new CopyOnWriteArrayList<OnContentChangeListener>();
	
	public static interface OnContentChangeListener {
		public void onContentChange(String chno, CChannelContent content);
	}
	
	/**
	 * A second put for the same chno replaces the first.
	 */
	public static void put(String chno, CChannelContent content) {
		// Stored before notifying, so listeners that call get see the new content.
		contentMap.put(chno, content);
		
		// Listeners run synchronously on the caller's thread, and one may remove itself mid-loop.
		for (OnContentChangeListener lis :listeners)
			lis.onContentChange(chno, content);
	}
	
	public static CChannelContent get(String chno) {
		return contentMap.get(chno);
	}
	
	public static void addOnContentChangeListener(OnContentChangeListener lis) {
		listeners.add(lis);
	}
	
	public static void removeOnContentChangeListener(OnContentChangeListener lis) {
		listeners.remove(lis);
	}

	public static interface CBContentRequest {
		public void execute(CChannelContent content);
	}

	/**
	 * Hands over the cached content at once. Otherwise it is fetched off the UI thread, put() on
	 * the UI thread so the listeners hear of it, and handed over there.
	 */
	public static void requestContent(final String chno, final CBContentRequest cb) {
		CChannelContent content = get(chno);
		if (content != null) {
			cb.execute(content);
			return;
		}
		new AsyncTask<Void, Void, CChannelContent>() {
			@Override
			protected CChannelContent doInBackground(Void... params) {
				return new ApiRequest().getVideoList(chno);
			}

			@Override
			protected void onPostExecute(CChannelContent result) {
				put(chno, result);
				cb.execute(result);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Drops the cached contents, so the next request fetches them again.
	 */
	public static void forceExpire() {
		contentMap.clear();
	}
}
