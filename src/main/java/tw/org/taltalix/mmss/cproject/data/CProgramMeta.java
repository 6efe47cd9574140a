/*
 * Parses a program's metadata JSON into text fields and two numbers. Duration, description and
 * category are required; the rest are optional and keep their initial empty or zero values when
 * absent.
 */
package tw.org.taltalix.mmss.cproject.data;

import org.json.JSONException;
import org.json.JSONObject;

public class CProgramMeta extends CDataObject {
	private String description = "";
	private String category = "";
	private String director = "";
	private String author = "";
	private String actor = "";
	private String content_rating = "";
	private int popularity = 0;
	private int duration;
	
	public CProgramMeta(JSONObject json) {
		super(json);
		try {
			duration = json.getInt("duration");
			description = json.getString("description");
			category = json.getString("category");
			if (json.has("director"))
				director = json.getString("director");
			if (json.has("author"))
				author = json.getString("author");
			if (json.has("actor"))
				actor = json.getString("actor");
			if (json.has("content_rating"))
				content_rating = json.getString("content_rating");
			if (json.has("popularity"))
				popularity = json.getInt("popularity");

		} catch (JSONException e) {
			// A missing required key stops parsing at that point, and every later field keeps its
			// initial value.
			buildError(json, e);
		}
	}
	
	@Override
	public String toString() {
		// Integer division shows whole minutes: a duration of 5400000 prints as 90min, and
		// anything below 60000 prints as 0min.
		return String.format("%dmin %s %s %s %s %s pop%d\n%s", (duration / 60000), category, director, author, actor, content_rating, popularity, description);
	}

	public int getDuration() {
		return duration;
	}
	public String getDescription() {
		return description;
	}
	public String getCategory() {
		return category;
	}
	public String getDirector() {
		return director;
	}
	public String getAuthor() {
		return author;
	}
	public String getActor() {
		return actor;
	}
	public String getContent_rating() {
		return content_rating;
	}
	public int getPopularity() {
		return popularity;
	}

}
