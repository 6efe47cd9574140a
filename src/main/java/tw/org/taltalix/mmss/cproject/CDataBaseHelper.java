/*
 * Stores per-video playback state in a local SQLite database with two tables: resume positions
 * keyed by video id, and a play history holding each program's JSON and the time it was last
 * played. Each method opens the database through the helper, runs one statement or query, then
 * releases its reference. Writes use replace-on-conflict, so a video id has at most one row per
 * table and a later write overwrites the earlier one. Reading the history returns only entries
 * played within the last seven days.
 */
package tw.org.taltalix.mmss.cproject;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.org.taltalix.mmss.cproject.data.CProgram;

public class CDataBaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "cproject.db";
    /**
     * Schema version handed to SQLiteOpenHelper, which calls onUpgrade when the stored version is
     * lower than this one.
     */
    private static final int VERSION = 1;

    private static final String TABLE_VIDEO_RESUME = "video_resume";
    private static final String TABLE_VIDEO_HISTORY = "video_history";

    private static final String COL_VIDEO_ID = "video_id";
    private static final String COL_RESUME_POINT = "resume_point";
    private static final String COL_LAST_PLAYED = "last_played";
    private static final String COL_VIDEO_JSON = "json";

    /**
     * video_id is the primary key, which is what makes the CONFLICT_REPLACE inserts below act as
     * upserts.
     */
    private static final String CREATE_TABLE_VIDEO_RESUME = String.format(
            "CREATE TABLE %s(%s VARCHAR PRIMARY KEY, %s INT);", TABLE_VIDEO_RESUME,
            COL_VIDEO_ID, COL_RESUME_POINT);

    /**
     * Rows hold the program serialised as JSON plus last_played in epoch milliseconds, the column
     * getLatestPlayedVideos filters and sorts on.
     */
    private static final String CREATE_TABLE_VIDEO_HISTORY = String.format(
            "CREATE TABLE %s(%s VARCHAR PRIMARY KEY, %s VARCHAR, %s INT);",
            TABLE_VIDEO_HISTORY, COL_VIDEO_ID, COL_VIDEO_JSON, COL_LAST_PLAYED);

    public CDataBaseHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_VIDEO_HISTORY);
        db.execSQL(CREATE_TABLE_VIDEO_RESUME);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Remove resume point
     * 
     * @param videoId
     * @return true if a resume point is indeed removed, otherwise false
     */
    public boolean removeVideoResumePoint(String videoId) {
        SQLiteDatabase rwdb = getWritableDatabase();
        // delete returns the number of rows removed; because video_id is the primary key this is 0
        // or 1.
        int ret = rwdb.delete(TABLE_VIDEO_RESUME, COL_VIDEO_ID + "=?",
                new String[] { videoId });
        rwdb.releaseReference();
        return (ret > 0 ? true : false);
    }

    /**
     * Set video resume point
     * 
     * @param videoId
     * @return true if set successfully, otherwise false
     */
    public boolean setVideoResumePoint(String videoId, int position) {
        SQLiteDatabase rwdb = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put(COL_VIDEO_ID, videoId);
        v.put(COL_RESUME_POINT, position);
        // Replace on conflict overwrites an existing position for the same id;
        // insertWithOnConflict returns -1 on failure, which the check below turns into false.
        long ret = rwdb.insertWithOnConflict(TABLE_VIDEO_RESUME, null, v,
                SQLiteDatabase.CONFLICT_REPLACE);
        rwdb.releaseReference();
        return (ret >= 0 ? true : false);
    }

    /**
     * get video resume point
     * 
     * @param videoId
     * @return resume point or 0 if not exist
     */
    public int getVideoResumePoint(String videoId) {
        SQLiteDatabase rodb = getReadableDatabase();
        Cursor c = rodb.query(TABLE_VIDEO_RESUME, new String[] { COL_RESUME_POINT },
                COL_VIDEO_ID + "=?", new String[] { videoId }, null, null, null);
        // Stays 0 when no row matches the id.
        int ret = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                ret = c.getInt(0);
            }
            c.close();
        }
        rodb.releaseReference();
        return ret;
    }

    /**
     * Add a video to played history, kept for one week
     * 
     * @param video
     * @return true if push successfully, otherwise false
     */
    public boolean pushVideoPlayed(CProgram video) {
        SQLiteDatabase rwdb = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put(COL_VIDEO_ID, video.getId());
        v.put(COL_VIDEO_JSON, video.toJSONString());
        // Replacing the row refreshes last_played each time the same video is pushed again, which
        // moves it to the end of the history order.
        v.put(COL_LAST_PLAYED, System.currentTimeMillis());
        long ret = rwdb.insertWithOnConflict(TABLE_VIDEO_HISTORY, null, v,
                SQLiteDatabase.CONFLICT_REPLACE);
        rwdb.releaseReference();
        return (ret >= 0 ? true : false);
    }

    public List<JSONObject> getLatestPlayedVideos() {
        List<JSONObject> ret = new ArrayList<JSONObject>();
        SQLiteDatabase rodb = getReadableDatabase();
        // One week in milliseconds: 3600000 × 24 × 7 = 604800000, which fits in an int before it
        // is widened to long in the subtraction.
        long limit = System.currentTimeMillis() - (3600000 * 24 * 7);
        // Sorted by last_played ascending, so the oldest entry within the week comes first; a row
        // whose JSON fails to parse is logged and skipped instead of ending the loop.
        Cursor c = rodb.query(TABLE_VIDEO_HISTORY, new String[] { COL_VIDEO_JSON }, COL_LAST_PLAYED
                + ">=" + limit, null, null, null, COL_LAST_PLAYED);
        if (c != null) {
            CLog.d("get " + c.getCount() + "items");
            while (c.moveToNext()) {
                try {
                    ret.add(new JSONObject(c.getString(0)));
                } catch (JSONException e) {
                    CLog.e("Error while retrieving video history", e);
                }
            }
            c.close();
        }
        rodb.releaseReference();
        return ret;
    }
}
