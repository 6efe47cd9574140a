/*
 * Event record parsed from JSON: id, start and end dates via parseDate, thumbnail, title, state, a
 * list of link strings and popularity. toString formats the dates with the same pattern parseDate
 * reads, and reports the link count rather than the links.
 */
package tw.org.taltalix.mmss.cproject.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CEvent extends CDataObject {
	// tie with JSON event object
	private String id;
	private Calendar start_date;
	private Calendar end_date;
	private String thumbnail;
	private String title;
	private String current_state;
	private ArrayList<String> links;
	private int popularity;
	
	@Override
	public String toString() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The Chinese label marks the popularity count.
		return String.format("#%s %s %s-%s %s 人氣 %d %d links",
				id,
				title,
				f.format(start_date.getTime()),
				f.format(end_date.getTime()),
				current_state,
				popularity,
				links.size());
	}

	public CEvent(JSONObject json) {
		super(json);
		
		try {
			id = json.getString("id");
			start_date = parseDate(json.getString("start_date"));
			end_date = parseDate(json.getString("end_date"));
			thumbnail = json.getString("thumbnail");
			title = json.getString("title");
			current_state = json.getString("current_state");
			
			// The list is created before links is read, so a failure inside the array still leaves
			// a list; popularity is read after it and stays 0 if anything before it throws.
			links = new ArrayList<String>();
			JSONArray linkArray = json.getJSONArray("links");
			for (int i = 0; i < linkArray.length(); i++) {
				links.add(linkArray.getString(i));
			}

			popularity = json.getInt("popularity");
			
		} catch (JSONException e) {
			buildError(json, e);
		}
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getThumbnailUrl() {
		return thumbnail;
	}

	public String getId() {
		return id;
	}

	public Calendar getStartDate() {
		return start_date;
	}

	public Calendar getEndDate() {
		return end_date;
	}
}
