/*
 * Fetches the events of the type given in the ARG_TYPE argument in the background and lists each
 * with its thumbnail and text. The loaded list is kept in events, in row order, so a tapped
 * position maps straight to its event. A tap opens VoteActivity for that event's id and finishes
 * the hosting activity.
 */
package tw.org.taltalix.mmss.cproject.fragment;

import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import tw.org.taltalix.mmss.cproject.ProtoListAdapter;
import tw.org.taltalix.mmss.cproject.VoteActivity;
import tw.org.taltalix.mmss.cproject.data.CEvent;
import tw.org.taltalix.mmss.cproject.netapi.ApiRequest;

public class EventListFragment extends ListFragment
		implements LoaderManager.LoaderCallbacks<List<CEvent>> {
	
	/**
	 * Argument key read by loadInBackground, so it must be set in the fragment's arguments before
	 * the fragment starts.
	 */
	public static final String ARG_TYPE = "type";
	
	private List<CEvent> events;
	
	@Override
	public void onStart() {
		super.onStart();
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public Loader<List<CEvent>> onCreateLoader(int id, Bundle args) {
		return new AsyncTaskLoader<List<CEvent>>(getActivity()) {
			@Override
			public List<CEvent> loadInBackground() {
				return new ApiRequest().getEventList(getArguments().getString(ARG_TYPE));
			}
			
			@Override
			protected void onStartLoading() {
				super.onStartLoading();
				// forceLoad on each start fetches the events again.
				forceLoad();
			}
		};
	}
	
	@Override
	public void onLoadFinished(Loader<List<CEvent>> loader, List<CEvent> data) {
		events = data;
		MatrixCursor c = new MatrixCursor(new String[]{"_id", "image", "text"});
		for (CEvent ev : data) {
			// The _id is the event's index in the list, matching the position used on click.
			c.addRow(new Object[]{data.indexOf(ev), ev.getThumbnailUrl(), ev.toString()});
		}
		setListAdapter(new ProtoListAdapter(getActivity(), c));
	}

	@Override
	public void onLoaderReset(Loader<List<CEvent>> loader) {
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent it = new Intent(getActivity(), VoteActivity.class);
		it.putExtra(VoteActivity.EVENT_ID, events.get(position).getId());
		startActivity(it);
		// The host is finished, so leaving VoteActivity does not return to this list.
		getActivity().finish();
	}

}
