/*
 * Lists the participants of one event and casts a vote when one is tapped. On start a loader
 * fetches the event and its participants in the background, using the event id from the launching
 * intent; onLoadFinished keeps the result in data and turns the participants into a cursor for
 * ProtoListAdapter. A click reads that stored result to send the vote on a new thread, so a tap
 * relies on the load having finished.
 */
package tw.org.taltalix.mmss.cproject;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Loader;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.util.List;

import tw.org.taltalix.mmss.cproject.data.CEvent;
import tw.org.taltalix.mmss.cproject.data.CParticipant;
import tw.org.taltalix.mmss.cproject.netapi.ApiRequest;

public class VoteActivity extends ListActivity implements
        LoaderManager.LoaderCallbacks<Pair<CEvent, List<CParticipant>>> {

    public static final String EVENT_ID = "event_id";

    Pair<CEvent, List<CParticipant>> data;

    @Override
    public void onStart() {
        super.onStart();
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Pair<CEvent, List<CParticipant>>> onCreateLoader(int id, Bundle bundle) {
        return new AsyncTaskLoader<Pair<CEvent, List<CParticipant>>>(this) {
            @Override
            public Pair<CEvent, List<CParticipant>> loadInBackground() {
                return new ApiRequest().getEventInfo(getIntent().getStringExtra(EVENT_ID));
            }

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                // Starts a fetch each time loading starts, since AsyncTaskLoader does not begin
                // loadInBackground on its own.
                forceLoad();
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Pair<CEvent, List<CParticipant>>> loader,
            Pair<CEvent, List<CParticipant>> data) {
        this.data = data;
        MatrixCursor c = new MatrixCursor(new String[] {
                "_id", "image", "text"
        });
        for (CParticipant par : data.second) {
            // The _id is the participant's index in the list, and rows are added in list order, so
            // a clicked position maps back to the same entry of data.second.
            c.addRow(new Object[] {
                    data.second.indexOf(par), par.getThumbnailUrl(), par.toString()
            });
        }
        setListAdapter(new ProtoListAdapter(this, c));
    }

    @Override
    public void onLoaderReset(Loader<Pair<CEvent, List<CParticipant>>> loader) {
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The vote request runs off the main thread, and the toast below appears without waiting
        // for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                new ApiRequest().vote(data.first.getId(), data.second.get(position).getId());
            }
        }).start();
        Toast.makeText(this, "你已投票給" + data.second.get(position).getName() + "！",
                Toast.LENGTH_LONG).show();
    }

}
