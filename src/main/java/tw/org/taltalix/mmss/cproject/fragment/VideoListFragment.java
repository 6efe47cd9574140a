/*
 * Loads the program list and schedule of the channel named by the "channel_no" argument in the
 * background, then lists each program with its thumbnail, text and start time. Times are matched
 * by scanning the schedule for the program's video id, and the loaded content is kept in
 * channelContent.
 */
package tw.org.taltalix.mmss.cproject.fragment;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import java.text.SimpleDateFormat;

import tw.org.taltalix.mmss.cproject.ProtoListAdapter;
import tw.org.taltalix.mmss.cproject.data.CChannelContent;
import tw.org.taltalix.mmss.cproject.data.CSchedule;
import tw.org.taltalix.mmss.cproject.data.CProgram;
import tw.org.taltalix.mmss.cproject.netapi.ApiRequest;

public class VideoListFragment extends ListFragment
		implements LoaderManager.LoaderCallbacks<CChannelContent> {

	/**
	 * Content from the last load, set in onLoadFinished.
	 */
	private CChannelContent channelContent;
	
	@Override
	public void onStart() {
		super.onStart();
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public Loader<CChannelContent> onCreateLoader(int id, Bundle args) {
		return new AsyncTaskLoader<CChannelContent>(getActivity()) {
			@Override
			public CChannelContent loadInBackground() {
				// "channel_no" must be in the arguments before the fragment starts, as it is read
				// here.
				return new ApiRequest().getVideoList(getArguments().getString("channel_no"));
			}
			
			@Override
			protected void onStartLoading() {
				super.onStartLoading();
				forceLoad();
			}
		};
	}
	
	@Override
	public void onLoadFinished(Loader<CChannelContent> loader, CChannelContent data) {
		channelContent = data;
		MatrixCursor c = new MatrixCursor(new String[]{"_id", "image", "text"});
		for (CProgram video : data.videos) {
			String startAt = "Not scheduled";
			// The first schedule entry whose video id matches gives the time, and later entries
			// for that video are ignored; a program with no entry keeps "Not scheduled". The time
			// is written as year-month-day, then hours, minutes and seconds.
			for (CSchedule sch : data.schedule) {
				if (sch.getVideoId().equals(video.getId())) {
					startAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
							sch.getStartDate().getTime());
					break;
				}
			}
			// The _id is the program's index in the channel's videos.
			c.addRow(new Object[]{data.videos.indexOf(video), video.getThumbnailUrl(),
					video.toString()+"\n"+startAt});
		}
		setListAdapter(new ProtoListAdapter(getActivity(), c));
	}

	@Override
	public void onLoaderReset(Loader<CChannelContent> loader) {
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Only the default handling runs; a tap opens nothing.
		super.onListItemClick(l, v, position, id);
	}

}
