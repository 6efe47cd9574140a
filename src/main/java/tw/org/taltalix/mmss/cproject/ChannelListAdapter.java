/*
 * Shows a cursor's text column in the text view of each li_chlist row; the cursor also needs an
 * _id column, as CursorAdapter requires.
 */
package tw.org.taltalix.mmss.cproject;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.SimpleCursorAdapter;

public class ChannelListAdapter extends SimpleCursorAdapter{

    public ChannelListAdapter(Context context, Cursor c) {
        super(context, R.layout.li_chlist, c, new String[] { "text" },
                new int[] { R.id.text }, 0);
    }

}
