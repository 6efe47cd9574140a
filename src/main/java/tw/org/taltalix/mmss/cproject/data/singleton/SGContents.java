package tw.org.taltalix.mmss.cproject.data.singleton;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import tw.org.taltalix.mmss.cproject.data.CChannelContent;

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
}
