/*
 * Fetches the latest videos through the network API in the background each time the fragment
 * starts and lists each with its thumbnail and text. Every row gets the same second line, as no
 * schedule is read here, and taps get no handling of their own.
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

public class LastestVideoListFragment extends ListFragment
		implements LoaderManager.LoaderCallbacks<List<CProgram>> {

	@Override
	public void onStart() {
		super.onStart();
		// Id 0 lets later starts reuse the existing loader.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public Loader<List<CProgram>> onCreateLoader(int id, Bundle args) {
		return new AsyncTaskLoader<List<CProgram>>(getActivity()) {
			@Override
			public List<CProgram> loadInBackground() {
				return new ApiRequest().getLastestVideoList();
			}
			
			@Override
			protected void onStartLoading() {
				super.onStartLoading();
				// forceLoad makes each start fetch the list again.
				forceLoad();
			}
		};
	}
	
	@Override
	public void onLoadFinished(Loader<List<CProgram>> loader, List<CProgram> data) {
		MatrixCursor c = new MatrixCursor(new String[]{"_id", "image", "text"});
		for (CProgram video : data) {
			// Every row shows this fixed label on its second line.
			String startAt = "Not scheduled";
			// The _id is the video's index in the loaded list.
			c.addRow(new Object[]{data.indexOf(video), video.getThumbnailUrl(),
					video.toString()+"\n"+startAt});
		}
		setListAdapter(new ProtoListAdapter(getActivity(), c));
	}

	@Override
	public void onLoaderReset(Loader<List<CProgram>> loader) {
	}

}
