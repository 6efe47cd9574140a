/*
 * Base of the JSON-backed data records: it keeps the source JSON text for toJSONString, logs build
 * failures through buildError, and parses date strings for subclasses.
 */
package tw.org.taltalix.mmss.cproject.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

import tw.org.taltalix.mmss.cproject.CLog;

public abstract class CDataObject {
	private String jsonString;
	
	protected CDataObject() {
		
	}
	
	protected CDataObject(JSONObject json) {
		jsonString = json.toString();
	}

	protected void buildError(JSONObject json, Exception e) {
		CLog.e(String.format("Error while building data object %s, json=%s",
				this.getClass().getName(), json.toString()),
				e);
	}
	
	/**
	 * Parses the yyyy-MM-dd HH:mm:ss pattern; on a ParseException it logs and returns the Calendar
	 * still set to the current time.
	 */
	public static Calendar parseDate(String dateString) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			cal.setTime(sdf.parse(dateString));
		} catch (ParseException e) {
			CLog.e("Parse date error: " + dateString, e);
		}
		return cal;
	}
	
	public String toJSONString() {
		return jsonString;
	}
}
