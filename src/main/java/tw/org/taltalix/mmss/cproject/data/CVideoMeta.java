/*
 * Descriptive metadata for a video parsed from JSON: duration, description, category, credits,
 * rating and popularity. toString puts these on one summary line with the description below.
 */
package tw.org.taltalix.mmss.cproject.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CVideoMeta  extends CDataObject {
	private long duration;
	private String description;
	private String category;
	private String director;
	private String author;
	private String actor;
	private String content_rating;
	private int popularity;

	@Override
	public String toString() {
		// Duration is divided by 60000 with integer division, so 5459999 prints as 90min.
		return String.format("%dmin %s %s %s %s %s pop%d\n%s",
				duration/60000,
				category,
				director,
				author,
				actor,
				content_rating,
				popularity,
				description
				);
	}
	
	public CVideoMeta(JSONObject json) {
		super(json);
		
		try {
			duration = json.getLong("duration");
			description = json.getString("description");
			category = json.getString("category");
			director = json.getString("director");
			author = json.getString("author");
			actor = json.getString("actor");
			content_rating = json.getString("content_rating");
			popularity = json.getInt("popularity");
		} catch (JSONException e) {
			buildError(json, e);
		}
		
	}
}
