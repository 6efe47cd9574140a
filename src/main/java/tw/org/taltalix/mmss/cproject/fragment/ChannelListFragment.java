/*
 * Shows the channel list next to a strip of program thumbnails for the selected channel, inside
 * either player activity. The channel list comes from the SGChannels singleton when it is
 * available, otherwise from the network API, which is then stored there. Program lists are cached
 * per channel number in SGContents, filled by loadPrograms' task and by preload threads for the
 * neighbouring channels. Selecting a row moves the strip beside it and redraws it, prevProgram and
 * nextProgram move mProgramCursor along the strip, and a click opens the channel on the program
 * under the cursor.
 */
package tw.org.taltalix.mmss.cproject.fragment;

import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import tw.org.taltalix.mmss.cproject.ApplicationInstance;
import tw.org.taltalix.mmss.cproject.CLog;
import tw.org.taltalix.mmss.cproject.ChannelListAdapter;
import tw.org.taltalix.mmss.cproject.ChannelPlayActivity;
import tw.org.taltalix.mmss.cproject.R;
import tw.org.taltalix.mmss.cproject.VideoPlayActivity;
import tw.org.taltalix.mmss.cproject.data.CChannel;
import tw.org.taltalix.mmss.cproject.data.CChannelContent;
import tw.org.taltalix.mmss.cproject.data.CProgram;
import tw.org.taltalix.mmss.cproject.data.singleton.SGChannels;
import tw.org.taltalix.mmss.cproject.data.singleton.SGContents;
import tw.org.taltalix.mmss.cproject.netapi.ApiRequest;

public class ChannelListFragment extends ListFragment
		implements LoaderManager.LoaderCallbacks<List<CChannel>> {

	/**
	 * Volley loader for all program thumbnails, with decoded bitmaps held in a BitmapLruCache.
	 */
	ImageLoader imageLoader;
	/**
	 * Index of the highlighted program in the strip; loadPrograms resets it to 0 and
	 * moveProgramCursor keeps it below the strip's child count.
	 */
	private int mProgramCursor = 0;
	
    public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.channel_list, null, false);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	ImageLoader.ImageCache imageCache = new BitmapLruCache();
    	imageLoader = new ImageLoader(ApplicationInstance.sRequestQueue, imageCache);
    	// The loader starts in onCreate here, so it is set up once per fragment instance.
    	getLoaderManager().initLoader(0, null, this);
    }
    
    @Override
    public Loader<List<CChannel>> onCreateLoader(int arg0, Bundle arg1) {
		return new AsyncTaskLoader<List<CChannel>>(getActivity()) {
			@Override
			public List<CChannel> loadInBackground() {
				List<CChannel> ret;
				// Rows are later looked up by position in SGChannels.get(), so loading and storing
				// the same list keeps positions in step.
				if (SGChannels.isAvailable())
					ret = SGChannels.get();
				else {
					ret = new ApiRequest().getChannelList();
					SGChannels.set(ret);
				}
				return ret;
			}
			
			@Override
			protected void onStartLoading() {
				super.onStartLoading();
				forceLoad();
			}
		};
    }
    
    @Override
    public void onLoadFinished(Loader<List<CChannel>> loader, List<CChannel> data) {
    	MatrixCursor c = new MatrixCursor(new String[]{"_id", "text"});
    	// The "chno" argument names the channel to preselect; if no channel number matches it,
    	// moveTo stays -1 and no selection is made.
    	String chno = getArguments().getString("chno");
    	int moveTo = -1;
    	for (CChannel ch : data) {
			c.addRow(new Object[]{data.indexOf(ch), ch.toString()});
			if (ch.getNo().equals(chno))
				moveTo = data.indexOf(ch);
		}
		setListAdapter(new ChannelListAdapter(getActivity(), c));
		// A selection change, such as from key navigation, moves the strip beside the new row and
		// loads that channel's programs.
		getListView().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {
				setProgramsPosition(view);
				loadPrograms(SGChannels.get().get(position).getNo());
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		if (moveTo >= 0)
			this.setSelection(moveTo);
		// Programs are drawn only if chno is also the selected row, as loadPrograms checks.
		loadPrograms(chno);
		// The list takes focus so key presses move its selection.
		this.getListView().requestFocus();
	}
	
	@Override
	public void onLoaderReset(Loader<List<CChannel>> loader) {
		
	}

	/**
	 * The single pending program fetch; a new one cancels the previous so only the latest request
	 * can redraw.
	 */
	private AsyncTask<Void, Void, CChannelContent> loadProgramTask;
	
	private void loadPrograms(final String chno) {
		CLog.d("load programs of ch#" + chno);
		// The strip is rebuilt below, so the cursor goes back to its first program.
		mProgramCursor = 0;
		// Only the currently selected channel's programs are drawn. A result that arrives after
		// the user has moved to another channel, or while none is selected, is dropped here.
		CChannel selected = SGChannels.get(this.getListView().getSelectedItemPosition());
		if (selected == null || !selected.getNo().equals(chno))
			return;
		LinearLayout plist = (LinearLayout)getView().findViewById(R.id.program_list);
		plist.removeAllViews();
		
		CChannelContent content = SGContents.get(chno);
		if (content != null) {
			// preload the neighbouring channels
			ArrayList<String> chNoList = SGChannels.getChannelNoList();
			// For numbers 5, 7, 9 and chno 7, idx is 1, so 5 and 9 are preloaded; at either end
			// only one neighbour is. A number missing from the list gives -1, which preloads only
			// the first channel.
			int idx = chNoList.indexOf(chno);
			if (idx >= 1)
				preload(chNoList.get(idx-1));
			if (idx < chNoList.size()-1)
				preload(chNoList.get(idx+1));
			SimpleDateFormat fmt = new SimpleDateFormat("HH:mm");
			for (CProgram v : content.videos) {
				View p = getLayoutInflater(null).inflate(R.layout.li_program, null, false);
				NetworkImageView img = (NetworkImageView)p.findViewById(R.id.image);
				img.setDefaultImageResId(R.drawable.ic_launcher);
				img.setImageUrl(v.getThumbnailUrl(), imageLoader);
				((TextView)p.findViewById(R.id.time)).setText("XX:XX");
				((TextView)p.findViewById(R.id.name)).setText(v.getTitle());
				plist.addView(p);
			}
			// Highlights the first program; skipped for an empty strip, since focus reads child 0.
			if (content.videos.size() > 0)
				focus(0);
			return;
		}
		if (loadProgramTask != null) {
			loadProgramTask.cancel(true);
			loadProgramTask = null;
		}
		loadProgramTask =
			new AsyncTask<Void, Void, CChannelContent>() {
				@Override
				protected CChannelContent doInBackground(Void... params) {
					// The result is cached before onPostExecute, so the call to loadPrograms there
					// finds it in SGContents and draws it by the cached path.
					CChannelContent ret = new ApiRequest().getVideoList(chno);
					SGContents.put(chno, ret);
					return ret;
				}
				
				@Override
				protected void onPostExecute(CChannelContent result) {
					// The list may have been closed while the programs were loading.
					if (getView() != null)
						loadPrograms(chno);
				}
			};
		loadProgramTask.execute();
	}
	
	/**
	 * Fills the cache for a channel on a plain thread with no UI work, so a later loadPrograms for
	 * it draws at once.
	 */
	private void preload(final String preloadChno) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				CChannelContent content = new ApiRequest().getVideoList(preloadChno);
				SGContents.put(preloadChno, content);
			}
		}).start();
	}
	
	private void setProgramsPosition(View view) {
		LinearLayout plist = (LinearLayout)getView().findViewById(R.id.program_list);
		// Centres the strip one and a half row heights below the selected row's top: a row top of
		// 200 with row height 60 and strip height 100 gives 200 + 90 - 50 = 240.
		int offset =
			view.getTop() + getResources().getDimensionPixelSize(R.dimen.chlist_height)*3/2
				- getResources().getDimensionPixelSize(R.dimen.plist_height)/2;
		RelativeLayout.LayoutParams params =
				(RelativeLayout.LayoutParams)plist.getLayoutParams();
		// Only the top margin moves; side margins are kept and the bottom one is zeroed.
		params.setMargins(params.leftMargin, offset, params.rightMargin, 0);
		plist.setLayoutParams(params);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// mProgramCursor picks the program from this channel's videos. A channel whose programs are
		// not cached, or a cursor past its videos, opens the channel with no program chosen.
		CChannel ch = SGChannels.get().get(position);
		String no = ch.getNo();
		CChannelContent content = SGContents.get(no);
		List<CProgram> videos = content == null ? new ArrayList<CProgram>() : content.videos;
		CProgram video = mProgramCursor < videos.size() ? videos.get(mProgramCursor) : null;
		String videoId = video == null ? null : video.getId();
		// Either player may host this list, and both open a channel the same way.
		if (getActivity() instanceof ChannelPlayActivity)
			((ChannelPlayActivity)getActivity()).openChannel(no, videoId, false);
		else
			((VideoPlayActivity)getActivity()).openChannel(no, videoId, false);
		// Redraws the strip for the clicked channel, which also puts the cursor back on its first
		// program.
		loadPrograms(no);
	}
	
	public void prevProgram() {
		// Moves the highlight one program back; nothing happens at the first one.
		moveProgramCursor(-1);
	}
	
	public void nextProgram() {
		// Moves the highlight one program forward; nothing happens at the last one.
		moveProgramCursor(1);
	}

	private void moveProgramCursor(int delta) {
		ViewGroup list = (ViewGroup)getView().findViewById(R.id.program_list);
		// With three programs and the cursor at 2, a step of +1 gives 3, which is not below 3, so
		// it is ignored.
		if (mProgramCursor+delta < 0
				|| mProgramCursor+delta >= list.getChildCount())
			return;

		// focus and unfocus both act on mProgramCursor, so the old item must be unfocused before
		// the cursor changes.
		unfocus(mProgramCursor);
		mProgramCursor += delta;
		focus(mProgramCursor);
	}
	
	/**
	 * Highlights the program at mProgramCursor by dropping its outer padding and widening the
	 * inner frame by the margin on each side, so a width of 160 with margin 8 becomes 176, on a
	 * mostly opaque blue.
	 */
	private void focus(int programCursor) {
		ViewGroup list = (ViewGroup)getView().findViewById(R.id.program_list);
		int margin = getResources().getDimensionPixelSize(R.dimen.plist_margin);
		list.getChildAt(mProgramCursor).findViewById(R.id.outer_frame)
			.setPadding(0, 0, 0, 0);
		View v = list.getChildAt(mProgramCursor).findViewById(R.id.inner_frame);
		v.setBackgroundColor(Color.argb(200, 42, 110, 187));
		FrameLayout.LayoutParams nowParams = (FrameLayout.LayoutParams)v.getLayoutParams();
		nowParams.width = getResources().getDimensionPixelSize(R.dimen.plist_width) + margin*2;
		nowParams.height = getResources().getDimensionPixelSize(R.dimen.plist_height) + margin*2;
		v.setLayoutParams(nowParams);
	}
	
	/**
	 * Undoes focus for the program at mProgramCursor: the outer padding is back to the margin, the
	 * inner frame to the plain strip size, on a translucent black.
	 */
	private void unfocus(int programCursor) {
		ViewGroup list = (ViewGroup)getView().findViewById(R.id.program_list);
		int margin = getResources().getDimensionPixelSize(R.dimen.plist_margin);
		list.getChildAt(mProgramCursor).findViewById(R.id.outer_frame)
			.setPadding(margin, margin, margin, margin);
		View v = list.getChildAt(mProgramCursor).findViewById(R.id.inner_frame);
		v.setBackgroundColor(Color.argb(160, 0, 0, 0));
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)v.getLayoutParams();
		params.width = getResources().getDimensionPixelSize(R.dimen.plist_width);
		params.height = getResources().getDimensionPixelSize(R.dimen.plist_height);
		v.setLayoutParams(params);
	}
}
