/*
 * Builds a program record from a JSON object. The constructor reads id, url, thumbnail, title,
 * activation time and a nested metadata object, plus an optional channel number and event list,
 * and turns the metadata and each event into their own data objects. Equality and hashing rest on
 * id alone.
 */
package tw.org.taltalix.mmss.cproject.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CProgram extends CDataObject {
	private String id;
	private String url;	
	private String chno;
	private String thumbnail;
	private String title;
	private Calendar activated;
	private CProgramMeta metadata;
	private ArrayList<CEvent> events;
	
	@Override
	public String toString() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return String.format("#%s %s %s %d events\n%s\n%s", id, title, f.format(activated.getTime()), events.size(), url, metadata.toString());
	}
	
	public CProgram(JSONObject json) {
		super(json);
		try {
			id = json.getString("id");
			url = json.getString("url");
			// chno is optional; when the key is absent it stays null rather than empty.
			if (json.has("chno"))
				chno = json.getString("chno");
			thumbnail = json.getString("thumbnail");
			// A literal "null" text is stored as an empty string, so getThumbnailUrl returns empty
			// instead of that word.
			if (thumbnail == null || thumbnail.equals("null"))
				thumbnail = "";
			title = json.getString("title");
			activated = this.parseDate(json.getString("activated"));
			metadata = new CProgramMeta(json.getJSONObject("metadata"));
			events = new ArrayList<CEvent>(); 
			if (json.has("events")) {
				JSONArray eventArray = json.getJSONArray("events");
				for(int i=0; i < eventArray.length(); i++) {
					events.add(new CEvent(eventArray.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			// A missing required key stops parsing here, so every field after the failing key
			// keeps its default (null) and the exception goes to buildError.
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
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CProgram)) {
			return false;
		}
		// Two programs are equal when their ids match, whatever their other fields hold.
		return id.equals(((CProgram)o).id);
	}
	
	@Override
	public int hashCode() {
		return id.hashCode();
	}

	public CProgramMeta getMeta() {
		return metadata;
	}

}
