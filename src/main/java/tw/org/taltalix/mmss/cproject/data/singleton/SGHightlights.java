/*
 * Static map from channel number to that channel's highlight content. add keys entries by getNo,
 * so a later channel with the same number replaces the earlier entry.
 */
package tw.org.taltalix.mmss.cproject.data.singleton;

import java.util.HashMap;

import tw.org.taltalix.mmss.cproject.data.CChannel;
import tw.org.taltalix.mmss.cproject.data.CChannelContent;

public class SGHightlights {
	private static HashMap<String, CChannelContent> highlights;
	
	static {
		highlights = new HashMap<String, CChannelContent>();
	}
	public static void clear() {
		highlights.clear();
	}
	
	public static void add(CChannel ch) {
		highlights.put(ch.getNo(),ch.getHighlights());
	}

	public static CChannelContent getHighlights(String chno) {
		return highlights.containsKey(chno) ? highlights.get(chno) : null;
	}
	
}
