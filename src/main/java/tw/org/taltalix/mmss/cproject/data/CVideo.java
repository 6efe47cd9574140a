/*
 * Video record parsed from JSON, including a nested CVideoMeta and a CEvent for each entry in
 * events. Parsing follows key order, so a missing key leaves it and all later fields unset, and
 * the error goes to buildError. Identity for equals and hashCode is the id alone.
 */
package tw.org.taltalix.mmss.cproject.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CVideo extends CDataObject {
	// tie with JSON video object
	private String id;
	private String url;
	private String chno;
	private String thumbnail;
	private String title;
	private Calendar activated;
	private CVideoMeta metadata;
	private ArrayList<CEvent> events;

	@Override
	public String toString() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return String.format("#%s %s %s %d events\n%s\n%s", id, title,
				f.format(activated.getTime()), events.size(), url,
				metadata.toString());
	}

	public CVideo(JSONObject json) {
		super(json);

		try {
			id = json.getString("id");
			url = json.getString("url");
			// chno is optional; without it the field stays null and getChNo returns null.
			if (json.has("chno"))
				chno = json.getString("chno");
			thumbnail = json.getString("thumbnail");
			title = json.getString("title");
			activated = parseDate(json.getString("activated"));

			metadata = new CVideoMeta(json.getJSONObject("metadata"));

			events = new ArrayList<CEvent>();
			JSONArray eventArray = json.getJSONArray("events");
			for (int i = 0; i < eventArray.length(); i++) {
				events.add(new CEvent(eventArray.getJSONObject(i)));
			}
		} catch (JSONException e) {
			buildError(json, e);
		}
	}

	public String getTitle() {
		return title;
	}
	
	public String getId() {
		return id;
	}

	public String getThumbnailUrl() {
		return thumbnail;
	}

	public String getUrl() {
		return url;
	}

	public ArrayList<CEvent> getEvents() {
		return events;
	}

	public String getChNo() {
		return chno;
	}
	
	/**
	 * Two videos with the same id are equal whatever their other fields, so sets and map keys
	 * treat them as one entry.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CVideo))
			return false;
		return id.equals(((CVideo)o).id);
	}
	
	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
