/*
 * Searches videos through the network API for the term given in the ARG_TERM argument, in the
 * background each time the fragment starts. Each result is shown with its thumbnail, its text and
 * a fixed second line, and taps get no handling of their own.
 */
package tw.org.taltalix.mmss.cproject.fragment;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import java.util.List;

import tw.org.taltalix.mmss.cproject.ProtoListAdapter;
import tw.org.taltalix.mmss.cproject.data.CProgram;
import tw.org.taltalix.mmss.cproject.netapi.ApiRequest;

public class SearchVideoListFragment extends ListFragment
		implements LoaderManager.LoaderCallbacks<List<CProgram>> {

	/**
	 * Argument key read by loadInBackground, so it must be set in the fragment's arguments before
	 * the fragment starts.
	 */
	public static final String ARG_TERM = "query";
	
	@Override
	public void onStart() {
		super.onStart();
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public Loader<List<CProgram>> onCreateLoader(int id, Bundle args) {
		return new AsyncTaskLoader<List<CProgram>>(getActivity()) {
			@Override
			public List<CProgram> loadInBackground() {
				return new ApiRequest().searchVideo(getArguments().getString(ARG_TERM));
			}
			
			@Override
			protected void onStartLoading() {
				super.onStartLoading();
				// forceLoad makes each start run the search again.
				forceLoad();
			}
		};
	}
	
	@Override
	public void onLoadFinished(Loader<List<CProgram>> loader, List<CProgram> data) {
		MatrixCursor c = new MatrixCursor(new String[]{"_id", "image", "text"});
		for (CProgram video : data) {
			// Results carry no schedule here, so each row shows this fixed label.
			String startAt = "Not scheduled";
			// The _id is the result's index in the loaded list.
			c.addRow(new Object[]{data.indexOf(video), video.getThumbnailUrl(),
					video.toString()+"\n"+startAt});
		}
		setListAdapter(new ProtoListAdapter(getActivity(), c));
	}

	@Override
	public void onLoaderReset(Loader<List<CProgram>> loader) {
	}

}
