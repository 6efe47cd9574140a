/*
 * Shows one channel program over the player and lets the remote browse, seek and play. mProgram is
 * the program on screen and mPlayingId is the id of the one the activity plays; the two differ
 * after Up or Down browses. show() redraws the whole view from these fields plus mPosition and
 * mChno. The activity pushes changes through updateProgram and updateCurrentPosition, which may
 * run before the view exists, so show() skips a null view and onCreateView later draws the stored
 * state.
 */
package tw.org.taltalix.mmss.cproject.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.org.taltalix.mmss.cproject.ChannelPlayActivity;
import tw.org.taltalix.mmss.cproject.R;
import tw.org.taltalix.mmss.cproject.data.CChannelContent;
import tw.org.taltalix.mmss.cproject.data.CProgram;
import tw.org.taltalix.mmss.cproject.data.CProgramMeta;
import tw.org.taltalix.mmss.cproject.data.singleton.SGContents;

/**
 * The program info overlay of ChannelPlayActivity. Arguments: "program", the playing program's
 * JSON (or a text when nothing plays), and "chno". Up and down browse the channel's programs, and
 * OK plays the one shown.
 */
public class ProgramInfoFragment extends Fragment {

	/**
	 * Milliseconds moved per Left or Right press: from 25000, Left seeks to 15000, and from 5000
	 * it clamps to 0.
	 */
	private static final int SEEK_STEP = 10000;

	private CProgram mProgram;
	/**
	 * Set only from a parsed argument or updateProgram. Comparing it with mProgram's id tells
	 * show() and onOKPressed whether the shown program is the one playing.
	 */
	private String mPlayingId;
	private String mChno;
	/**
	 * The last play position in ms, from the activity or from a seek; show() draws it only for the
	 * playing program.
	 */
	private int mPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the parse, so the channel number still shows when the program text isn't
		// JSON.
		mChno = getArguments().getString("chno");
		try {
			// A text that isn't a JSON object throws here, and mPlayingId then stays null.
			mProgram = new CProgram(new JSONObject(getArguments().getString("program")));
			mPlayingId = mProgram.getId();
		} catch (JSONException e) {
			// No program plays.
			mProgram = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.channel_info, container, false);
		show(v);
		return v;
	}

	/**
	 * Makes the given program both shown and playing and restarts the position at 0.
	 */
	public void updateProgram(CProgram program, String chno) {
		mProgram = program;
		mPlayingId = program.getId();
		mChno = chno;
		mPosition = 0;
		show(getView());
	}

	public void updateCurrentPosition(int ms) {
		mPosition = ms;
		show(getView());
	}

	/**
	 * The seek bar and timeline follow the play position only while the playing program is shown.
	 */
	private void show(View v) {
		// The view is null before onCreateView and after the view is destroyed; the fields still
		// hold the state for the next draw.
		if (v == null) {
			return;
		}
		((TextView) v.findViewById(R.id.chno)).setText(mChno);
		SeekBar seekbar = (SeekBar) v.findViewById(R.id.seekbar);
		TextView timeline = (TextView) v.findViewById(R.id.timeline);
		// With no program, the name field shows the raw argument text and the other fields are
		// cleared.
		if (mProgram == null) {
			((TextView) v.findViewById(R.id.name)).setText(getArguments().getString("program"));
			((TextView) v.findViewById(R.id.absinfo)).setText("");
			((TextView) v.findViewById(R.id.detail)).setText("");
			seekbar.setProgress(0);
			timeline.setText("");
			return;
		}
		// The duration is in ms and the minutes truncate, so 5430000 ms prints 90.
		CProgramMeta meta = mProgram.getMeta();
		((TextView) v.findViewById(R.id.name)).setText(mProgram.getTitle());
		((TextView) v.findViewById(R.id.absinfo)).setText(String.format(
				"%s | 導演：%s | 演員：%s | 分級：%s | %d 分鐘", meta.getCategory(), meta.getDirector(),
				meta.getActor(), meta.getContent_rating(), meta.getDuration() / 60000));
		((TextView) v.findViewById(R.id.detail)).setText(meta.getDescription());
		// A browsed program that isn't playing is drawn at position 0.
		int position = mProgram.getId().equals(mPlayingId) ? mPosition : 0;
		seekbar.setMax(meta.getDuration());
		seekbar.setProgress(position);
		timeline.setText(toTime(position) + " / " + toTime(meta.getDuration()));
	}

	/**
	 * Truncates to whole seconds before splitting: 3725999 ms is 3725 s, which prints 1:02:05.
	 */
	private static String toTime(int ms) {
		int s = ms / 1000;
		return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	public void onLeftPressed() {
		seek(Math.max(0, mPosition - SEEK_STEP));
	}

	public void onRightPressed() {
		seek(mPosition + SEEK_STEP);
	}

	/**
	 * Nothing is redrawn here; the next updateCurrentPosition call redraws.
	 */
	private void seek(int position) {
		((ChannelPlayActivity) getActivity()).seekTo(position);
		mPosition = position;
	}

	public void onUpPressed() {
		showNeighbour(-1);
	}

	public void onDownPressed() {
		showNeighbour(1);
	}

	/**
	 * Shows the channel's previous or next program; past either end nothing changes.
	 */
	private void showNeighbour(final int delta) {
		SGContents.requestContent(mChno, new SGContents.CBContentRequest() {
			@Override
			public void execute(CChannelContent content) {
				List<CProgram> programs = content.getPrograms();
				// indexOf relies on CProgram equality. A program missing from the list gives -1,
				// so Down lands on index 0 and Up on -2, which the bounds check drops.
				int idx = programs.indexOf(mProgram) + delta;
				if (idx >= 0 && idx < programs.size()) {
					mProgram = programs.get(idx);
					show(getView());
				}
			}
		});
	}

	/**
	 * Plays the program shown, unless it is the one playing.
	 */
	public void onOKPressed() {
		// Does nothing when no program parsed, or when the shown program is already playing.
		if (mProgram != null && !mProgram.getId().equals(mPlayingId)) {
			((ChannelPlayActivity) getActivity()).openChannel(mChno, mProgram.getId(), false);
		}
	}
}
