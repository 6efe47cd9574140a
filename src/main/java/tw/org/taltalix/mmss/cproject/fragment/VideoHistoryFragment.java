/*
 * Reads the recently played videos from the local database in the background, turns each stored
 * JSON row into a CProgram, and lists them with thumbnail and text. No network call is made. The
 * loader runs again on every start, and taps do nothing beyond the default handling.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tw.org.taltalix.mmss.cproject.CDataBaseHelper;
import tw.org.taltalix.mmss.cproject.ProtoListAdapter;
import tw.org.taltalix.mmss.cproject.data.CProgram;

public class VideoHistoryFragment extends ListFragment
		implements LoaderManager.LoaderCallbacks<List<CProgram>> {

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
				List<CProgram> ret = new ArrayList<CProgram>();
				// getContext here is the loader's context, not the activity.
				List<JSONObject> jsons = 
						new CDataBaseHelper(getContext())
							.getLatestPlayedVideos();
				for (JSONObject json : jsons) {
					// Each stored JSON row becomes a CProgram, and the order from
					// getLatestPlayedVideos is kept.
					ret.add(new CProgram(json));
				}
				return ret;
			}
			
			@Override
			protected void onStartLoading() {
				super.onStartLoading();
				// forceLoad on each start rereads the database, so videos played since the last
				// visit show up.
				forceLoad();
			}
		};
	}
	
	@Override
	public void onLoadFinished(Loader<List<CProgram>> loader, List<CProgram> data) {
		MatrixCursor c = new MatrixCursor(new String[]{"_id", "image", "text"});
		for (CProgram video : data) {
			// The _id is the video's index in the list.
			c.addRow(new Object[]{data.indexOf(video), video.getThumbnailUrl(),
					video.toString()});
		}
		setListAdapter(new ProtoListAdapter(getActivity(), c));
	}

	@Override
	public void onLoaderReset(Loader<List<CProgram>> loader) {
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Only the default handling runs; a tap opens nothing.
		super.onListItemClick(l, v, position, id);
	}

}
