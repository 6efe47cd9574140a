/*
 * Ad record read from a JSON object: the constructor pulls a numeric bookmark and a VAST URL, and
 * the getters return them.
 */
package tw.org.taltalix.mmss.cproject.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CAd extends CDataObject {
	private long bookmark;
	private String vast_url;

	public CAd(JSONObject json) {
		super(json);
		try {
			bookmark = json.getLong("bookmark");
			vast_url = json.getString("vast_url");
		} catch (JSONException e) {
			buildError(json, e);
		}
	}

	public long getBookmark() {
		return bookmark;
	}

	public String getVASTUrl() {
		return vast_url;
	}
}
