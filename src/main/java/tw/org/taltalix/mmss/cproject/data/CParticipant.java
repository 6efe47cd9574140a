/*
 * Participant record parsed from JSON: id, thumbnail, name, current state and a list of link
 * strings, with toString printing only the number of links. A JSON error stops at the failing key
 * and goes to buildError, leaving later fields null.
 */
package tw.org.taltalix.mmss.cproject.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CParticipant extends CDataObject {
	private String id;
	private String thumbnail;
	private String name;
	private String current_state;
	private ArrayList<String> links;
	
	public CParticipant(JSONObject json) {
		super(json);
		
		try {
			id = json.getString("id");
			thumbnail = json.getString("thumbnail");
			name = json.getString("name");
			current_state = json.getString("current_state");
			
			// Created before the array is read, so links is non-null once the earlier keys parse.
			links = new ArrayList<String>();
			JSONArray linkArray = json.getJSONArray("links");
			for (int i = 0; i < linkArray.length(); i++) {
				links.add(linkArray.getString(i));
			}
		} catch (JSONException e) {
			buildError(json, e);
		}
		
	}
	
	public String getThumbnailUrl() {
		return thumbnail;
	}

	@Override
	public String toString() {
		return String.format("id:%s %s %s %d",
				id,
				name,
				current_state,
				links.size());
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
