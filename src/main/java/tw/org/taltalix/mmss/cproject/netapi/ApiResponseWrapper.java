/*
 * Turns a server JSON reply into a success flag and a detail message: success only when "Result"
 * is exactly "Success", otherwise "Detail" is read, and a missing field yields a fixed
 * connection-error message.
 */
package tw.org.taltalix.mmss.cproject.netapi;

import android.os.Parcel;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponseWrapper{
	
	public boolean isSucceed(){
		return mSucceed;
	}
	
	protected boolean mSucceed;
	public String detail="";
	
	protected ApiResponseWrapper(){
		mSucceed=false;
		detail="No Data";
	}
	
	/**
	 * Marks success without reading anything from the parcel.
	 */
	public ApiResponseWrapper(Parcel parcel){
		mSucceed=true;
		
	}
	
	public ApiResponseWrapper(JSONObject response){
		try{
			mSucceed="Success".equals(response.getString("Result"));
			if(!mSucceed){
				detail=response.getString("Detail");
			}
		}catch(JSONException e){
			// Network error
			mSucceed=false;
			detail="連線錯誤，請檢查您的網路連線！";
		}
	}
	
	
}
