/*
 * Loads a map from category name to channel list in the background and shows the category names,
 * with an "all" row always first. Tapping a category replaces the same list with that category's
 * channels, each row carrying a thumbnail URL and the channel text. The map from the last load is
 * kept in channels so the click handler can look up the tapped name, and level records that the
 * list has moved from categories to channels.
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
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import tw.org.taltalix.mmss.cproject.ProtoListAdapter;
import tw.org.taltalix.mmss.cproject.R;
import tw.org.taltalix.mmss.cproject.data.CChannel;
import tw.org.taltalix.mmss.cproject.netapi.ApiRequest;

public class CategoryListFragment extends ListFragment
		implements LoaderManager.LoaderCallbacks<HashMap<String, List<CChannel>>> {
	
	/**
	 * Last loaded map keyed by category name; null until the first load finishes.
	 */
	private HashMap<String, List<CChannel>> channels;
	/**
	 * 0 while categories are shown, 1 once a category's channels replace them.
	 */
	private int level = 0;

	@Override
	public void onStart() {
		super.onStart();
		// With id 0, later starts reuse the existing loader rather than building a new one.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public Loader<HashMap<String, List<CChannel>>> onCreateLoader(int id, Bundle args) {
		return new AsyncTaskLoader<HashMap<String, List<CChannel>>>(getActivity()) {
			@Override
			public HashMap<String, List<CChannel>> loadInBackground() {
				return new ApiRequest().getCategoryList();
			}
			
			@Override
			protected void onStartLoading() {
				super.onStartLoading();
				// AsyncTaskLoader does no work on start by itself, so forceLoad is what runs
				// loadInBackground, and it runs again on every start.
				forceLoad();
			}
		};
	}
	
	@Override
	public void onLoadFinished(Loader<HashMap<String, List<CChannel>>> loader,
			HashMap<String, List<CChannel>> data) {
		MatrixCursor c = new MatrixCursor(new String[]{"_id", "image", "text"});
		// The "all" row is fixed at _id 0, and a map key equal to that label is skipped below so
		// it is not listed twice; keys all, News, Music give rows 0 all, then News and Music as 1
		// and 2 in HashMap order.
		c.addRow(new Object[]{0, "", getString(R.string.all)});
		Integer id = 1;
		for (String key : data.keySet()) {
			if (key.equals(getString(R.string.all)))
				continue;
			c.addRow(new Object[]{id, "", key});
			id++;
		}
		channels = data;
		setListAdapter(new ProtoListAdapter(getActivity(), c));
	}

	@Override
	public void onLoaderReset(Loader<HashMap<String, List<CChannel>>> loader) {
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		switch (level) {
		case 0:
			// The category is read back from the row's text, so the shown label must equal the map
			// key.
			String category = ((TextView) v.findViewById(R.id.text)).getText().toString();
			List<CChannel> chs = channels.get(category);
			MatrixCursor c = new MatrixCursor(new String[]{"_id", "image", "text"});
			for (CChannel ch : chs) {
				// The _id is the channel's index in the category list, and the image column
				// carries its thumbnail URL.
				c.addRow(new Object[]{chs.indexOf(ch), ch.getThumbnailUrl(), ch.toString()});
			}
			setListAdapter(new ProtoListAdapter(getActivity(), c));
			level = 1;
			break;
		case 1:
			break;
		}
	}

}
