package tw.org.taltalix.mmss.cproject.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.org.taltalix.mmss.cproject.ChannelPlayActivity;
import tw.org.taltalix.mmss.cproject.ItemDetailActivity;
import tw.org.taltalix.mmss.cproject.R;

/**
 * The main menu of ChannelPlayActivity: one row per entry of R.array.features. The activity hands
 * it the remote's keys, and OK opens the selected list screen in ItemDetailActivity.
 */
public class MainMenuFragment extends Fragment {

	/**
	 * The list screens, in the order of R.array.features.
	 */
	private static final Class<?>[] FEATURES = { CategoryListFragment.class,
			VideoListFragment.class, LastestVideoListFragment.class, EventListFragment.class,
			SearchVideoListFragment.class, VideoHistoryFragment.class };

	private LinearLayout mList;
	private int mSelected = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mList = new LinearLayout(getActivity());
		mList.setOrientation(LinearLayout.VERTICAL);
		mList.setBackgroundColor(Color.argb(200, 0, 0, 0));
		for (String feature : getResources().getStringArray(R.array.features)) {
			TextView row = new TextView(getActivity());
			row.setText(feature);
			row.setTextSize(24);
			row.setTextColor(Color.WHITE);
			row.setPadding(32, 16, 32, 16);
			mList.addView(row);
		}
		select(mSelected);
		return mList;
	}

	public void onUpPressed() {
		select(mSelected - 1);
	}

	public void onLeftPressed() {
		select(mSelected - 1);
	}

	public void onDownPressed() {
		select(mSelected + 1);
	}

	public void onRightPressed() {
		select(mSelected + 1);
	}

	/**
	 * Moves the highlight; the search box shows while the search entry is selected. A move past
	 * either end is ignored.
	 */
	private void select(int position) {
		if (position < 0 || position >= FEATURES.length) {
			return;
		}
		mList.getChildAt(mSelected).setBackgroundColor(Color.TRANSPARENT);
		mSelected = position;
		mList.getChildAt(mSelected).setBackgroundColor(Color.argb(200, 42, 110, 187));
		int search = FEATURES[mSelected] == SearchVideoListFragment.class ? View.VISIBLE : View.INVISIBLE;
		getActivity().findViewById(R.id.mm_search).setVisibility(search);
		getActivity().findViewById(R.id.mmf_search).setVisibility(search);
	}

	/**
	 * Opens the selected screen with the arguments it reads.
	 */
	public void onOKPressed() {
		Bundle args = new Bundle();
		if (FEATURES[mSelected] == VideoListFragment.class) {
			args.putString("channel_no", ((ChannelPlayActivity) getActivity()).getCurrentChannelNo());
		} else if (FEATURES[mSelected] == SearchVideoListFragment.class) {
			args.putString(SearchVideoListFragment.ARG_TERM,
					((EditText) getActivity().findViewById(R.id.mm_search)).getText().toString());
		} else if (FEATURES[mSelected] == EventListFragment.class) {
			args.putString(EventListFragment.ARG_TYPE, "vote");
		}
		Intent it = new Intent(getActivity(), ItemDetailActivity.class);
		it.putExtra(ItemDetailActivity.EXTRA_FRAGMENT, FEATURES[mSelected].getName());
		it.putExtra(ItemDetailActivity.EXTRA_ARGS, args);
		startActivity(it);
	}
}
