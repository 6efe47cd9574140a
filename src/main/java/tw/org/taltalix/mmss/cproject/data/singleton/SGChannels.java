package tw.org.taltalix.mmss.cproject.data.singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tw.org.taltalix.mmss.cproject.data.CChannel;
import tw.org.taltalix.mmss.cproject.data.CChannelContent;

public class SGChannels {
	private static ArrayList<CChannel> channels;
	private static ArrayList<String> channelNoList;
	/**
	 * Copy-on-write so listeners can be added or removed during iteration.
	 */
	private static CopyOnWriteArrayList<OnChannelListChangeListener> listeners = new CopyOnWriteArrayList<OnChannelListChangeListener>();
	
	public static interface OnChannelListChangeListener {
		public void onContentChange(String chno, CChannelContent content);
	}
	
	/**
	 * Replaces both lists; channelNoList holds each channel's number at the same index.
	 */
	public static void set(List<CChannel> newChannels) {
		channels = new ArrayList<CChannel>();
		channelNoList = new ArrayList<String>();
		for (CChannel c : newChannels) {
			channels.add(c);
			channelNoList.add(c.getNo());
		}
		
	}
	/**
	 * Returns the live list, or null before set is called.
	 */
	public static ArrayList<CChannel> get() {
		return channels;
	}
	/**
	 * position must between 0~N-1; negative positions return null
	 */
	public static CChannel get(int position) {
		// Requires set first, and positions at or past the size throw IndexOutOfBoundsException.
		return position < 0 ? null : channels.get(position);
	}

	public static ArrayList<String> getChannelNoList() {
		return channelNoList;
	}
	
	public static boolean isAvailable() {
		return channels != null;
	}
	
	public static void addOnContentChangeListener(OnChannelListChangeListener lis) {
		listeners.add(lis);
	}
	
	public static void removeOnContentChangeListener(OnChannelListChangeListener lis) {
		listeners.remove(lis);
	}
}
