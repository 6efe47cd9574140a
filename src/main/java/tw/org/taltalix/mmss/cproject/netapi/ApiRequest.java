/*
 * Sends form-encoded POST requests to SERVER_URL plus a command name and turns each JSON reply
 * into the app's data objects. Each public request method sets command, appends its form fields
 * through putParameter and then calls connect. connect blocks until the server answers and returns
 * an empty JSONObject when the network call or the JSON parse fails. Callers read one array key
 * and build one object per element, skipping elements that fail to parse. A failed request
 * therefore yields an empty list, except getEventInfo, which returns null. The command and the
 * parameter list belong to the instance and nothing here removes parameters, so one instance is
 * meant for one request.
 */
package tw.org.taltalix.mmss.cproject.netapi;

import android.provider.Settings;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.org.taltalix.mmss.cproject.ApplicationInstance;
import tw.org.taltalix.mmss.cproject.CLog;
import tw.org.taltalix.mmss.cproject.R;
import tw.org.taltalix.mmss.cproject.data.CAd;
import tw.org.taltalix.mmss.cproject.data.CChannel;
import tw.org.taltalix.mmss.cproject.data.CChannelContent;
import tw.org.taltalix.mmss.cproject.data.CEvent;
import tw.org.taltalix.mmss.cproject.data.CParticipant;
import tw.org.taltalix.mmss.cproject.data.CProgram;
import tw.org.taltalix.mmss.cproject.data.CSchedule;
import tw.org.taltalix.mmss.cproject.data.singleton.SGHightlights;

public class ApiRequest{
	@SuppressWarnings("unused")
	private final static boolean DEBUG = false;
	
	/**
	 * The command is appended directly to this base, so the base must end with a slash for the
	 * path to come out as base plus "GetChannelList".
	 */
	public static String SERVER_URL="https://files.example/CProjectTest/";
	
	
	/**
	 * Every putParameter call adds another form field and none are removed, so a second request on
	 * the same instance would also send the fields of the first.
	 */
	protected ArrayList<NameValuePair> parameters=new ArrayList<NameValuePair>();
	private String command;

	/**
	 * Returns this so that several fields can be chained before a request method runs.
	 */
	public ApiRequest putParameter(String name,String value){
		parameters.add(new BasicNameValuePair(name,value));
		return this;
	}

	/**
	 * Every failure ends in an empty JSONObject rather than an exception, so callers detect
	 * failure only when a key they expect is missing.
	 */
	protected JSONObject connect(){
		HttpPost hp=new HttpPost(SERVER_URL+command);
		try {
			hp.setEntity(new UrlEncodedFormEntity(parameters));
			HttpClient httpClient=new DefaultHttpClient();
			HttpResponse response=httpClient.execute(hp);
			String json=EntityUtils.toString(response.getEntity(), "UTF-8");
			// A body that does not start with a brace is only logged; it is still handed to the
			// JSON parser, which then throws and leads to the empty-object fallback.
			if(!json.startsWith("{")){
				CLog.w("Not JSON: "+json);
			}
			return new JSONObject(json);
		} catch (IOException e){
			CLog.w("Error when connecting to server", e);
		} catch (JSONException e){
			CLog.w("Error for non-JSON response", e);
		}
		return new JSONObject();
	}

	public List<CChannel> getChannelList(){
		command="GetChannelList";
		JSONObject resp=connect();
		List<CChannel> ret=new ArrayList<CChannel>();
		// The highlights singleton is emptied after the request and before parsing, so a failed
		// request leaves it empty; otherwise it receives the same channels as the returned list.
		SGHightlights.clear();
		try{
			JSONArray chs=resp.getJSONArray("channels");
			for(int i=0;i<chs.length();i++){
				try{
					CChannel ch=new CChannel(chs.getJSONObject(i));
					ret.add(ch);
					SGHightlights.add(ch);
				}catch(JSONException e){
					CLog.e("", e);
				}
			}
		}catch(JSONException e){
			CLog.e("Error while parsing response: "+resp.toString(), e);
		}
		return ret;
	}

	public CChannelContent getVideoList(String channelNo){
		command="GetVideoList";
		putParameter("channel_no", channelNo);
		// This overwrites the command set just above, so the request path carries the channel
		// number (channel "7" gives "GetVideoList7") while channel_no is also sent as a form
		// field.
		command="GetVideoList"+channelNo;
		JSONObject resp=connect();
		CChannelContent ret=new CChannelContent();

		List<CProgram> videos=new ArrayList<CProgram>();
		try{
			JSONArray videoArr=resp.getJSONArray("videos");
			for(int i=0;i<videoArr.length();i++){
				try{
					videos.add(new CProgram(videoArr.getJSONObject(i)));
				}catch(JSONException e){
					CLog.e("", e);
				}
			}
		}catch(JSONException e){
			CLog.e("Error while parsing response: "+resp.toString(), e);
		}
		ret.videos=videos;

		// The schedule is parsed separately from the videos, so a reply without "schedule" still
		// returns its videos with an empty schedule list.
		List<CSchedule> schedules=new ArrayList<CSchedule>();
		try{
			JSONArray schArr=resp.getJSONArray("schedule");
			for(int i=0;i<schArr.length();i++){
				try{
					schedules.add(new CSchedule(schArr.getJSONObject(i)));
				}catch(JSONException e){
					CLog.e("", e);
				}
			}
		}catch(JSONException e){
			CLog.e("Error while parsing response: "+resp.toString(), e);
		}
		ret.schedule=schedules;

		return ret;
	}
	
	public HashMap<String, List<CChannel>> getCategoryList(){
		// The catch-all key comes from a string resource, so its text follows the device language.
		String all=ApplicationInstance.sContext.getString(R.string.all);
		
		HashMap<String, List<CChannel>> ret=new HashMap<String, List<CChannel>>();
		ret.put(all, new ArrayList<CChannel>());
		List<CChannel> chs=getChannelList();
		
		// Each channel goes into its own category list and into the catch-all list; channels
		// A(news), B(sports), C(news) give all=[A,B,C], news=[A,C], sports=[B].
		for(CChannel ch:chs){
			String c=ch.getCategory();
			if(!ret.containsKey(c)){
				ret.put(c, new ArrayList<CChannel>());
			}
			ret.get(c).add(ch);
			ret.get(all).add(ch);
		}
		
		return ret;
	}
	
	public List<CProgram> getLastestVideoList(){
		command="GetLatestVideoList";
		JSONObject resp=connect();
		
		List<CProgram> videos=new ArrayList<CProgram>();
		try{
			JSONArray videoArr=resp.getJSONArray("videos");
			for(int i=0;i<videoArr.length();i++){
				try{
					videos.add(new CProgram(videoArr.getJSONObject(i)));
				}catch(JSONException e){
					CLog.e("", e);
				}
			}
		}catch(JSONException e){
			CLog.e("Error while parsing response: "+resp.toString(), e);
		}
		
		return videos;
	}

	public List<CEvent> getEventList(String type){
		command="GetEventList";
		putParameter("type", type);
		
		JSONObject resp=connect();
		
		List<CEvent> events=new ArrayList<CEvent>();
		try{
			JSONArray eventArr=resp.getJSONArray("events");
			for(int i=0;i<eventArr.length();i++){
				try{
					events.add(new CEvent(eventArr.getJSONObject(i)));
				}catch(JSONException e){
					CLog.e("", e);
				}
			}
		}catch(JSONException e){
			CLog.e("Error while parsing response: "+resp.toString(), e);
		}
		
		return events;
	}

	public List<CProgram> searchVideo(String queryTerm){
		command="SearchVideo";
		putParameter("query", queryTerm);
		
		JSONObject resp=connect();
		
		List<CProgram> videos=new ArrayList<CProgram>();
		try{
			JSONArray videoArr=resp.getJSONArray("videos");
			for(int i=0;i<videoArr.length();i++){
				try{
					videos.add(new CProgram(videoArr.getJSONObject(i)));
				}catch(JSONException e){
					CLog.e("", e);
				}
			}
		}catch(JSONException e){
			CLog.e("Error while parsing response: "+resp.toString(), e);
		}
		
		return videos;
	}
	
	public List<CChannel> getGoodieList(){
		command="getGoodieList";
		JSONObject resp=connect();
		List<CChannel> ret=new ArrayList<CChannel>();
		try{
			JSONArray chs=resp.getJSONArray("channels");
			for(int i=0;i<chs.length();i++){
				try{
					ret.add(new CChannel(chs.getJSONObject(i)));
				}catch(JSONException e){
					CLog.e("", e);
				}
			}
		}catch(JSONException e){
			CLog.e("Error while parsing response: "+resp.toString(), e);
		}
		return ret;
	}
	
	public Pair<CEvent, List<CParticipant>> getEventInfo(String eventId){
		command="getEventInfo";
		putParameter("event_id", eventId);
		
		JSONObject resp=connect();
		
		CEvent ev;
		List<CParticipant> pars=new ArrayList<CParticipant>();
		try{
			// A missing "event" object or "participants" array sends control to the outer catch,
			// which returns null; a single bad participant is only skipped.
			ev=new CEvent(resp.getJSONObject("event"));
			
			JSONArray parArr=resp.getJSONArray("participants");
			for(int i=0;i<parArr.length();i++){
				try{
					pars.add(new CParticipant(parArr.getJSONObject(i)));
				}catch(JSONException e){
					CLog.e("", e);
				}
			}
		}catch(JSONException e){
			CLog.e("Error while parsing response: "+resp.toString(), e);
			return null;
		}
		
		return Pair.create(ev, pars);
	}
	
	public void vote(String eventId, String participantId){
		command="Vote";
		// The device's Android ID serves as the voter identity.
		putParameter("user_id", Settings.Secure.getString(ApplicationInstance.sContext.getContentResolver(), Settings.Secure.ANDROID_ID));
		putParameter("event_id", eventId);
		putParameter("participant_id", participantId);
		// The reply is discarded, so the caller cannot tell whether the vote was recorded.
		connect();
	}
	
	public List<CAd> getAdList(String videoId){
		command="GetAdList";
		putParameter("video_id", videoId);
		
		JSONObject resp=connect();
		List<CAd> ret=new ArrayList<CAd>();
		try{
			JSONArray ads=resp.getJSONArray("ads");
			for(int i=0;i<ads.length();i++){
				try{
					ret.add(new CAd(ads.getJSONObject(i)));
				}catch(JSONException e){
					CLog.e("", e);
				}
			}
		}catch(JSONException e){
			CLog.e("Error while parsing response: "+resp.toString(), e);
		}
		return ret;
	}
}
