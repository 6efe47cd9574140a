/*
 * One schedule entry parsed from JSON: the video id, a start time via parseDate, and a duration
 * read as a long. Getters expose the id and the start time.
 */
package tw.org.taltalix.mmss.cproject.data;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class CSchedule extends CDataObject {
	// tie with JSON schedule object
	private String video_id;
	private Calendar start_date;
	private long duration;

	public CSchedule(JSONObject json) {
		super(json);
		try {
			video_id = json.getString("video_id");
			start_date = parseDate(json.getString("start_date"));
			duration = json.getLong("duration");
		} catch (JSONException e) {
			buildError(json, e);
		}
	}

	public String getVideoId() {
		return video_id ;
	}
	
	public Calendar getStartDate() {
		return start_date;
	}
}
