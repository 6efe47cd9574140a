/*
 * Channel record built from one JSON object. The constructor reads number, thumbnail, category and
 * title, then builds a CChannelContent whose video list holds a CProgram for each highlight_videos
 * entry and whose schedule holds a CSchedule for each schedule entry. A JSON error stops parsing
 * at the failing key and is passed to buildError, so later fields keep their defaults.
 */
package tw.org.taltalix.mmss.cproject.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CChannel extends CDataObject {
	//tie with JSON channel object
	private String no = "";
	private String thumbnail;
	private String category;
	private String title;
	private CChannelContent hightlights;
	
	public CChannel(JSONObject json) {
		super(json);
		
		try {
			no = json.getString("no");
			thumbnail = json.getString("thumbnail");
			category = json.getString("category");
			title = json.getString("title");
			
			//videos
			hightlights = new CChannelContent();
			hightlights.videos = new ArrayList<CProgram>();
			JSONArray videoArray = json.getJSONArray("highlight_videos");
			for (int i = 0; i < videoArray.length(); i++) {
				hightlights.videos.add(new CProgram(videoArray.getJSONObject(i)));
			}
			
			//schedule
			JSONArray sch = json.getJSONArray("schedule"); 
			hightlights.schedule = new ArrayList<CSchedule>();
			for (int i = 0; i < sch.length(); i++) {
				hightlights.schedule.add(new CSchedule(sch.getJSONObject(i)));
			}
			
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
	
	@Override
	public String toString() {
		
		return String.format("%s%s", no, title);
	}
	
	public String getCategory() {
		return category;
	}

	public boolean isNo(String chno) {
		return no.equals(chno);
	}

	public String getNo() {
		return no;
	}

	public CChannelContent getHighlights() {
		return hightlights;
	}

}
