/*
 * Plays one channel's video list full screen, fetching the channel's content in the background and
 * choosing the video from an explicit id, the last video played, or the schedule. launchVideo is
 * the single entry point for starting a video: it saves resume points, re-arms event timers, loads
 * insertion ads and decides whether a VAST ad plays before the content. VideoPlayTimer polls the
 * playback position twice a second and plays the first insertion ad whose bookmark was just
 * passed. Default shared preferences carry the last channel, video, pending ad and close time
 * across stops, and onStop writes the values that launchVideo later reads. Remote-control keys are
 * routed by mControlMode and by whether the ad player is visible.
 */
package tw.org.taltalix.mmss.cproject;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import tw.org.taltalix.mmss.cproject.data.CAd;
import tw.org.taltalix.mmss.cproject.data.CChannel;
import tw.org.taltalix.mmss.cproject.data.CChannelContent;
import tw.org.taltalix.mmss.cproject.data.CEvent;
import tw.org.taltalix.mmss.cproject.data.CProgram;
import tw.org.taltalix.mmss.cproject.data.CSchedule;
import tw.org.taltalix.mmss.cproject.data.singleton.SGChannels;
import tw.org.taltalix.mmss.cproject.data.singleton.SGContents;
import tw.org.taltalix.mmss.cproject.data.singleton.SGHightlights;
import tw.org.taltalix.mmss.cproject.fragment.ChannelListFragment;
import tw.org.taltalix.mmss.cproject.netapi.ApiRequest;
import tw.org.taltalix.mmss.cproject.netapi.NetSpeedDetector;
import tw.org.taltalix.mmss.cproject.vast.VASTParser;

public class VideoPlayActivity extends FragmentActivity implements NetSpeedDetector.OnSpeedTickListener {
	
	/**
	 * Persisted copy of the click-through flag, read and cleared when ClickThroughFlag is
	 * constructed so a new activity instance still skips the next ad.
	 */
	private static final String FLAG_AD_CLICKTHROUGH = "flag_ad_clickthrough";
	
	private static final String LAST_VIDEO = "last_program_id";
	private static final String LAST_CH = "last_ch";
	
	private static final String LAST_AD_ID = "last_ad_id";
	private static final String LAST_APP_CLOSED = "last_app_closed";

	/**
	 * Two hours in ms (2 * 60 * 60 * 1000 = 7,200,000); used as both the first delay and the
	 * period of the channel list refresh timer.
	 */
	private static final long HIGHLIGHT_UPDATE_PERIOD = 2 * 60 * 60 * 1000;
	/**
	 * Time since LAST_APP_CLOSED after which launchVideo plays the opening ad; storing 0 there
	 * makes the gap larger than this, so the ad plays.
	 */
	private static final long INSERT_OPENING_AD_THRESHOLD = 2 * 60 * 60 * 1000;

	/**
	 * Wait after the last digit before a one- or two-digit channel number is opened.
	 */
	private static final long INPUT_CHNO_DELAY = 2000;
	
	/**
	 * Positions below 30,000 ms are not stored as resume points, so a video stopped at 12 s starts
	 * from the beginning next time.
	 */
	private static final int RESUME_THRESHOLD = 30000;
	
	private static final String DEFAULT_CH = "1";
	
	public static final String EXTRA_CHANNEL_NO = "channel_no";
	public static final String EXTRA_CHANNEL_NO_LIST = "channel_no_list";
	
	public static String OPENING_AD_URL = "http://ads.example/CProjectTest/testad1";
	
	private CDataBaseHelper mDbHelper;
	
	//////////////////////////////////////////////////////////////
	//// Fields
	//////////////////////////////////////////////////////////////
	private String mCurrentChannelNo;
	/**
	 * Digits typed so far for a channel switch; cleared after opening and when the channel number
	 * overlay hides.
	 */
	private String mSwitchToChannelNo = "";
	private Timer mChnoTimer;
	private Timer mChnoInputTimer;
	
	private CProgram mCurrentVideo;
	
	/**
	 * Set after the first launchVideo so the opening ad is only considered once until onStop
	 * resets it.
	 */
	private boolean mInitialAdChecked = false;
	
	private CAd mCurrentAd;
	
	private ClickThroughFlag mClickThroughFlag;
	
	private ArrayList<CAd> mInsertionAds;
	
	/**
	 * Copy-on-write so timer threads can remove themselves while other code iterates the list to
	 * cancel it.
	 */
	private List<Timer> mEventTimers = new CopyOnWriteArrayList<Timer>();
	
	private Timer mHighlightUpdateTimer;
	
	//////////////////////////////////////////////////////////////
	//// Views
	//////////////////////////////////////////////////////////////
	private VideoView _video;
	private VideoView _adPlayer;
	private TextView _chno;
	private TextView _log;
	private TextView _speed;
	
	//////////////////////////////////////////////////////////////
	//// UI state
	//////////////////////////////////////////////////////////////
	private ControlMode mControlMode = ControlMode.VIDEO_PLAYING;
	
	/////////////////////////////////////////////////////////////////
	//// Fragments
	/////////////////////////////////////////////////////////////////
	private Fragment mChannelListFragment;
	
	/////////////////////////////////////////////////////////////////
	//// Tasks
	/////////////////////////////////////////////////////////////////
	class GetChannelListTask extends AsyncTask<Void, Void, CChannelContent> {
		String openChannelNo;
		String launchVideoId;
		boolean fromAppResume;
		boolean launchVideoAfterOpen;
		
		/**
		 * videoId and launchVideoAfterOpen are passed through unchanged to openContent once the
		 * list has been fetched.
		 */
		public GetChannelListTask(String chno, String videoId, 
				boolean fromAppResume, boolean launchVideoAfterOpen) {
			openChannelNo = chno;
			launchVideoId = videoId;
			this.fromAppResume = fromAppResume;
			this.launchVideoAfterOpen = launchVideoAfterOpen;
		}
		
		@Override
		protected void onPreExecute() {
			CLog.logInterval("get channel video list start");
			appendLog("Getting ch #" + openChannelNo + " video list");
		}
		
		@Override
		protected CChannelContent doInBackground(Void... params) {
			return (new ApiRequest()).getVideoList(openChannelNo);
		}
		
		@Override
		protected void onPostExecute(CChannelContent result) {
			// openContent runs here on the UI thread; a task cancelled by a later openChannel does
			// not reach this method.
			appendLog(String.format("Channel #%s got in %dms", mCurrentChannelNo, CLog.logInterval("open channel end")));
			openContent(result, launchVideoId, fromAppResume, launchVideoAfterOpen);
		}
	}
	private GetChannelListTask mOpenChannelTask;

	//////////////////////////////////////////////////////////////
	//// Activity life cycle
	//////////////////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Stores and reads per-video resume points and the play history.
		mDbHelper = new CDataBaseHelper(this);
		
		setContentView(R.layout.play_channel);
		_video = (VideoView) findViewById(R.id.video);
		_adPlayer = (VideoView) findViewById(R.id.ad_player);
		_chno = (TextView) findViewById(R.id.chno);
		_log = (TextView) findViewById(R.id.log);
		_speed = (TextView) findViewById(R.id.speed);
		
		setupVideoPlayer();
		
		//initial click through flag, don't remove unless you know it.
		mClickThroughFlag = new ClickThroughFlag();
		
		getLayoutInflater().inflate(R.layout.channel_info, null);
	}
	
	/**
	 * Wires the completion, prepared and error listeners; it is called again on each replacement
	 * view created by the error listener.
	 */
	private void setupVideoPlayer() {
		_video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// A finished video drops its resume point so it starts from zero when played
				// again.
				mDbHelper.removeVideoResumePoint(mCurrentVideo.getId());
				nextVideo();
			}
		});
		_video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				appendLog(String.format("Video stream prepared in %d ms, size=%dx%d", 
						CLog.logInterval("video stream prepared"), 
						mp.getVideoWidth(),
						mp.getVideoHeight()));
			}
		});
		_video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// On any playback error the VideoView is swapped for a fresh one inflated from the
				// same layout, detached from its temporary parent first so it can be added to the
				// live frame.
				ViewGroup new_group = (ViewGroup) getLayoutInflater().inflate(R.layout.play_channel, null, false);
				VideoView new_video = (VideoView) new_group.findViewById(R.id.video);
				((ViewGroup) new_group.findViewById(R.id.frame)).removeView(new_video);
				((ViewGroup) findViewById(R.id.frame)).removeView(_video);
				((ViewGroup) findViewById(R.id.frame)).addView(new_video);
				
				// The new view is added last and would otherwise cover the channel number and log
				// overlays.
				_chno.bringToFront();
				_log.bringToFront();
				
				_video = new_video;
				setupVideoPlayer();
				
				// Reuses the current video, so launchVideo reads its resume point and runs the ad
				// decision again.
				launchVideo(mCurrentVideo);
				
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_IO: {
					appendLog("IO error, extra=" + extra);
				} break;
				case MediaPlayer.MEDIA_ERROR_MALFORMED: {
					appendLog("Malformed error, extra=" + extra);
				} break;
				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK: {
					appendLog("Not valid for progressive playback, extra=" + extra);
				} break;
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED: {
					appendLog("Server died, extra=" + extra);
				} break;
				case MediaPlayer.MEDIA_ERROR_TIMED_OUT: {
					appendLog("Timed out, extra=" + extra);
				} break;
				case MediaPlayer.MEDIA_ERROR_UNKNOWN: {
					appendLog("Unknown error, extra=" + extra);
				} break;
				case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: {
					appendLog("Unsupported, extra=" + extra);
				} break;
				default: {
					appendLog("Uncased error " + what + ", extra=" + extra);
				} break;
				}
				return false;
			}
		});
	}
	
	private NetSpeedDetector mSpeedDetector;
	@Override
	protected void onStart() {
		super.onStart();
		
		// prepare bit rate monitoring
		mSpeedDetector = new NetSpeedDetector(this).start();
		
		// Restarting an existing instance relaunches the same video; otherwise the intent's
		// channel is opened, or, when it has none, the channel list is loaded and the last stored
		// channel opened as an app resume (default "1").
		if (mCurrentVideo != null) {
			launchVideo(mCurrentVideo);
		} else if (getIntent().hasExtra(EXTRA_CHANNEL_NO)){
			// From channel list
			mCurrentChannelNo = getIntent().getStringExtra(EXTRA_CHANNEL_NO);
			
			openChannel(mCurrentChannelNo, null, false);
		} else {
			// from app resume
			new AsyncTask<Void, Void, List<CChannel>>() {
				@Override
				protected List<CChannel> doInBackground(Void... params) {
					return new ApiRequest().getChannelList();
				}
				
				@Override
				protected void onPostExecute(List<CChannel> channels) {
					appendLog("Retreived channel list");
					SGChannels.set(channels);
					
					mCurrentChannelNo = preference().getString(LAST_CH, DEFAULT_CH);
					openChannel(mCurrentChannelNo, null, true);
				}
			}.execute();
		}
		
		if (mHighlightUpdateTimer != null) {
			mHighlightUpdateTimer.cancel();
		}
		// Refreshes the channel list every two hours; the result is discarded here.
		mHighlightUpdateTimer = new Timer();
		mHighlightUpdateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				(new ApiRequest()).getChannelList();
			}
		}, HIGHLIGHT_UPDATE_PERIOD, HIGHLIGHT_UPDATE_PERIOD); 
	}
	
	/**
	 * Hides the channel list, drops any fetch still running for an earlier switch, and stops
	 * playback when the channel actually changes.
	 */
	public void openChannel(String chno, String videoId, boolean fromAppResume) {
		closeChannelList();
		// A list still loading for an earlier switch is dropped, so only this channel opens.
		if (mOpenChannelTask != null) {
			mOpenChannelTask.cancel(true);
		}
		
		// close current one
		if (mCurrentChannelNo != null && !mCurrentChannelNo.equals(chno)) {
			onLeaveChannel();
		}
		
		mCurrentChannelNo = chno;
		showChNo(chno);
		
		// With cached highlights a video starts at once from them, and the full list is still
		// fetched only to refresh SGContents, not to launch again.
		if (videoId == null) {
			boolean hasHighlights = SGHightlights.getHighlights(chno) != null;
			if (hasHighlights) {
				appendLog("Highlights got");
				openContent(SGHightlights.getHighlights(chno), null, fromAppResume, true);
			}
			// Without highlights the fetched list must launch the video, so launchVideoAfterOpen
			// is true.
			mOpenChannelTask = new GetChannelListTask(chno, videoId, fromAppResume, !hasHighlights);
		} else {
			mOpenChannelTask = new GetChannelListTask(chno, videoId, fromAppResume, true);
		}
		mOpenChannelTask.execute();
	}
	
	/**
	 * Picks the video in order: given id, then on resume the last stored id if still listed, then
	 * the schedule, then the first video.
	 */
	private void openContent(CChannelContent content, String launchVideoId, boolean fromAppResume, boolean launchVideo) {
		// An empty list shows a toast and opens the first channel number from SGChannels;
		// mOpenChannelTask is left set in that case.
		if (content.videos.size() == 0) {
			CLog.w("ch=" + mCurrentChannelNo);
			Toast.makeText(this, "無此頻道！", Toast.LENGTH_LONG).show();
			SGChannels.requestChannelNoList(new SGChannels.CBChannelNoListRequest() {
				@Override
				public void execute(ArrayList<String> channelNos) {
					openChannel(channelNos.get(0), null, false);
				}
			});
		} else {
			// Cached under the current channel so nextVideo and the up key can walk the same list.
			SGContents.put(mCurrentChannelNo, content);
			mOpenChannelTask = null;
			
			if (launchVideo) {
				
				// Check video to play
				String videoId = launchVideoId;
				if (videoId == null && fromAppResume) {
					// the video played when the app was last closed, if it is still listed
					videoId = preference().getString(LAST_VIDEO, null);
					boolean videoExists = false;
					for (CProgram v : content.videos) {
						if (v.getId().equals(videoId)) {
							videoExists = true;
							break;
						}
					}
					if (!videoExists) {
						videoId = null;
					}
				}
				// The loop assumes schedule entries are in start order: it keeps the last one
				// already started and stops at the first future one, e.g. starts 10:00, 11:00,
				// 12:00 at 11:30 pick the 11:00 entry.
				if (videoId == null) {
					// find in the schedule
					Calendar now = Calendar.getInstance();
					CSchedule last = null;
					for (CSchedule c : content.schedule) {
						if (c.getStartDate().after(now)) {
							break;
						}
						last = c;
					}
					// Every entry still in the future means nothing has started yet, so the first
					// video is used.
					if (last == null) {
						videoId = content.videos.get(0).getId();
					} else {
						videoId = last.getVideoId();
					}
				}
				CProgram videoToPlay = null;
				for (CProgram v : content.videos) {
					if (v.getId().equals(videoId)) {
						videoToPlay = v;
						break;
					}
				}
				// A scheduled or stored id missing from the list falls back to the first video.
				if (videoToPlay == null) {
					videoToPlay = content.videos.get(0);
				}
				
				appendLog(String.format("Launch video #%s", videoToPlay.getId()));
				
				launchVideo(videoToPlay);
			}
		}
	}
	
	/**
	 * Also resets the key mode so onKeyDown treats keys as video control again.
	 */
	private void closeChannelList() {
		// stop and remove in-channel fragment
		if (mChannelListFragment != null){
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.remove(mChannelListFragment).commit();
			mChannelListFragment = null;
		}
		mControlMode = ControlMode.VIDEO_PLAYING;
	}
	
	private VideoPlayTimer mVideoPlayTimer;
	private void setupVideoPlayTimer() {
		if (mVideoPlayTimer != null) {
			mVideoPlayTimer.cancel();
		}
		mVideoPlayTimer = new VideoPlayTimer();
		mVideoPlayTimer.start();
	}
	
	/**
	 * Each call restarts the 5,000 ms hide timer; when it fires on the UI thread it also discards
	 * any half-typed channel digits.
	 */
	private void showChNo(String chno) {
		_chno.setVisibility(View.VISIBLE);
		_chno.setText(chno);
		if (mChnoTimer != null) {
			mChnoTimer.cancel();
		}
		mChnoTimer = new Timer();
		mChnoTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_chno.setVisibility(View.INVISIBLE);
						mSwitchToChannelNo = "";
						mChnoTimer = null;
					}
				});
			}
		}, 5000);
	}
	
	/**
	 * Only stops a playing view; a paused one is left as it is.
	 */
	private void onLeaveChannel() {
		if (_video.isPlaying()) {
			_video.stopPlayback();
		}
	}
	
	/**
	 * Saves the resume point and cancels pending event timers; called before switching videos and
	 * on stop.
	 */
	private void onVideoStopping() {
		int pos = _video.getCurrentPosition();
		if (pos >= RESUME_THRESHOLD) {
			// Record current position
			mDbHelper.setVideoResumePoint(mCurrentVideo.getId(), pos);
		}
		
		//stop timers
		for (Timer t : mEventTimers) {
			t.cancel();
		}
	}
	
	@Override
	protected void onStop() {
		// Paused before onVideoStopping so the stored position matches where playback halted.
		_video.pause();
		if (mCurrentVideo != null) {
			preference()
				.edit()
				.putString(LAST_VIDEO, mCurrentVideo.getId())
				.putString(LAST_CH, mCurrentChannelNo)
				.commit();
		}
		onVideoStopping();
		// Lets the next launchVideo consider the opening ad again.
		mInitialAdChecked = false;
		// A visible ad player means an ad was interrupted; unless a click-through happened within
		// five minutes, the ad is marked to be replayed.
		if (_adPlayer.getVisibility() == View.VISIBLE) {
			// on clickthrough the closing time is recorded in onKeyDownWhenAdPlaying
			if (!mClickThroughFlag.isValid()) {
				if (mCurrentAd != null) {
					preference().edit()
						.putString(LAST_AD_ID, mCurrentAd.getVASTUrl())
						.commit();
				} else { /* Opening Ad */
					// An interrupted opening ad sets the close time to 0, so the next launch finds
					// more than two hours elapsed and plays the opening ad again.
					preference().edit()
						.putLong(LAST_APP_CLOSED, 0)
						.commit();
				}
			}
		} else {
			// Leaving during content clears any pending ad so it is not replayed.
			preference().edit().remove(LAST_AD_ID).commit();
		}
		
		// stop video play timer
		if (mVideoPlayTimer != null) {
			mVideoPlayTimer.cancel();
		}
		
		// stop highlights update timer
		if (mHighlightUpdateTimer != null) {
			mHighlightUpdateTimer.cancel();
		}
		
		mSpeedDetector.stop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		onLeaveChannel();
		super.onDestroy();
	}
	
	//////////////////////////////////////////////////////////////
	//// VOD Control
	//////////////////////////////////////////////////////////////
	
	private void launchVideo(CProgram video) {
		// The outgoing video's position is saved only while it is still playing.
		if (mCurrentVideo != null && _video.isPlaying()) {
			onVideoStopping();
		}
		// Read before stopPlayback, and handed to whichever of playAd or playVideo starts the
		// content.
		int seekTo = mDbHelper.getVideoResumePoint(video.getId());
		
		_video.stopPlayback();
		_video.setVideoURI(Uri.parse(video.getUrl()));
		appendLog(String.format("Open %s at %d", video.getUrl(), seekTo));
		
		// Must be set before the event and ad setup below, which both read mCurrentVideo.
		mCurrentVideo = video;
		
		// add to DB play history
		mDbHelper.pushVideoPlayed(video);
		
		// set event triggers
		setupEventTriggers();

		// prepare ad cue points
		setupInsertionAds();
		
		// check and manage for opening ad
		// Defaults to now when never stored, so the very first launch gives 0 ms elapsed and no
		// opening ad.
		long lastClosed = preference().getLong(LAST_APP_CLOSED, System.currentTimeMillis());
		String lastPlayedAdVASTUrl = preference().getString(LAST_AD_ID, null);
		
		// Priority: a pending interrupted ad, then the opening ad when over two hours have passed,
		// this is the first launch since start, and no click-through is valid, otherwise the
		// content directly.
		if (lastPlayedAdVASTUrl != null) {
			//reopen a closed ad
			appendLog("Play closed ad");
			preference().edit().remove(LAST_AD_ID).commit();
			playAd(lastPlayedAdVASTUrl, seekTo);
		} else if (System.currentTimeMillis() - lastClosed > INSERT_OPENING_AD_THRESHOLD 
				&& !mInitialAdChecked
				&& !mClickThroughFlag.isValid()) {
			appendLog("Play reload ad");
			playAd(OPENING_AD_URL, seekTo);
		} else {
			playVideo(video, seekTo);
		}
		
		// Set after the decision so only the first launch can play the opening ad.
		mInitialAdChecked = true;
	}
	
	/**
	 * Wraps to the first video after the last; a video not found in the list (index -1) also
	 * yields index 0, e.g. size 5 and index 4 go to index 0.
	 */
	private boolean nextVideo() {
		CChannelContent content = SGContents.get(mCurrentChannelNo);
		int cur = content.videos.indexOf(mCurrentVideo);
		if (cur == content.videos.size() - 1) {
			Toast.makeText(this, "撥完最後一部影片，從頭播放", Toast.LENGTH_SHORT).show();
			changeVideo(content.videos.get(0));
		} else {
			changeVideo(content.videos.get(cur + 1));
		}
		return true;
	}
	
	private void changeVideo(CProgram video) {
		launchVideo(video);
	}

	private void playVideo(CProgram video, int seekTo) {
		// Hides the ad player and moves the content view back from the offset playAd gives it.
		_adPlayer.setVisibility(View.INVISIBLE);
		_video.setY(0);
		_video.start();
		appendLog("Video start() called");
		CLog.logInterval("video start() called");
		// Seeking happens after start; playAd passes -1 for insertion ads, which skips the seek so
		// the paused content continues where it stopped.
		if (seekTo > 0) {
			_video.seekTo(seekTo);
		}
		// Restarts bookmark polling with a fresh VideoPlayTimer.
		setupVideoPlayTimer();
	}
	
	private void setupInsertionAds() {
		// Get ad list
		new AsyncTask<Void, Void, List<CAd>>() {
			@Override
			protected List<CAd> doInBackground(Void... params) {
				return new ApiRequest().getAdList(mCurrentVideo.getId());
			}
			
			@Override
			protected void onPostExecute(List<CAd> ads) {
				// Replaces the previous video's ads only when this result arrives, so polling uses
				// the old list until then.
				mInsertionAds = new ArrayList<CAd>(ads);
				// sort by bookmark
				Collections.sort(mInsertionAds, new Comparator<CAd>() {
					@Override
					public int compare(CAd lhs, CAd rhs) {
						// Ascending bookmark order is required because VideoPlayTimer stops
						// scanning at the first bookmark past the current position.
						return (int) (lhs.getBookmark() - rhs.getBookmark());
					}
				});
			}
		}.execute();
	}
	
	//////////////////////////////////////////////////////////////
	//// Event setup
	//////////////////////////////////////////////////////////////
	private void setupEventTriggers() {
		// Pending timers from the previous video are cancelled and a new list is started.
		if (!mEventTimers.isEmpty()) {
			for (Timer t : mEventTimers) {
				t.cancel();
			}
		}
		mEventTimers = new CopyOnWriteArrayList<Timer>();
		ArrayList<CEvent> events = mCurrentVideo.getEvents();
		Calendar now = Calendar.getInstance();
		for (final CEvent ev : events) {
			// An event already running shows its toast now, a future one gets a timer for its
			// start time, and an ended one is ignored.
			if (ev.getStartDate().before(now) && ev.getEndDate().after(now)) {
				triggerEvent(ev);
			} else if (ev.getStartDate().after(now)) {
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						triggerEvent(ev);
						// A fired timer removes itself, so onVideoStopping only cancels the ones
						// still pending.
						mEventTimers.remove(timer);
					}
				}, ev.getStartDate().getTime());
				mEventTimers.add(timer);
			}
		}
	}
	/**
	 * Timers call this from their own thread, so the toast is posted to the UI thread.
	 */
	private void triggerEvent(final CEvent ev) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(VideoPlayActivity.this,
						"活動「" + ev.getTitle() + "」開始了！", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	//// AD control
	private void playAd(final String vastUrl, final int contentSeekTo) {
		appendLog("Play ad@" + vastUrl);
		
		(new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				return VASTParser.getFirstMediaFile(vastUrl);
			}
			
			protected void onPostExecute(String adUrl) {
				if (adUrl != null) {
					showChNo("AD");
					_adPlayer.setVisibility(View.VISIBLE);
					_video.pause();
					appendLog("Video paused by ad");
					// Pushes the content view 3000 px down so the ad player in front of it is
					// seen.
					_video.setY(3000);
					_adPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							// A finished ad counts as the new close time, so the opening ad waits
							// another two hours.
							preference().edit().putLong(LAST_APP_CLOSED, System.currentTimeMillis()).commit();
							showChNo(mCurrentChannelNo);
							playVideo(mCurrentVideo, contentSeekTo); 
						}
					});
					_adPlayer.setVideoURI(Uri.parse(adUrl));
					_adPlayer.start();
				} else {
					playVideo(mCurrentVideo, contentSeekTo);
				}
			};
		}).execute();
	}
	
	//////////////////////////////////////////////////////////////
	//// Control callbacks
	//////////////////////////////////////////////////////////////
	
	@Override
	public void onBackPressed() {
		// Back closes the channel list first, and only leaves the activity while a video is shown.
		if (mControlMode == ControlMode.CHANNEL_LISTING) {
			closeChannelList();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (mControlMode) {
		case VIDEO_PLAYING:
			// While an ad is visible only ad keys are handled, and anything else goes to the
			// default handling.
			handled = _adPlayer.getVisibility() == View.VISIBLE ?  
					onKeyDownWhenAdPlaying(keyCode, event) : 
						onKeyDownWhenVideoPlaying(keyCode, event);
			if (!handled) {
				handled = super.onKeyDown(keyCode, event);
			}
			break;
		case CHANNEL_LISTING:
			FragmentManager fragmentManager = getSupportFragmentManager();  
			ChannelListFragment f = (ChannelListFragment) fragmentManager  
					.findFragmentById(R.id.channel_list);
			switch (keyCode) {
			// Left and right step through the listed fragment's programs instead of opening a new
			// list.
			case KeyEvent.KEYCODE_DPAD_LEFT:
				f.prevProgram();
				handled = true;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				f.nextProgram();
				handled = true;
				break;
			default:
				handled = super.onKeyDown(keyCode, event);
				break;
			}
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}
	
	private boolean onKeyDownWhenVideoPlaying(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			{
				CChannelContent content = SGContents.get(mCurrentChannelNo);
				int cur = content.videos.indexOf(mCurrentVideo);
				// Index 0 is the first video, so up stays put and shows a toast.
				if (cur == 0) {
					Toast.makeText(this, "已在第一部影片", Toast.LENGTH_SHORT).show();
					handled = true;
				} else {
					// A manual switch drops any remembered ad so it is not replayed on the new
					// video. A video not in the list (-1) goes to the first one, as in nextVideo.
					preference().edit().remove(LAST_AD_ID).commit();
					changeVideo(SGContents.get(mCurrentChannelNo).videos.get(Math.max(cur - 1, 0)));
					handled = true;
				}
			}
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			preference().edit().remove(LAST_AD_ID).commit();
			nextVideo();
			handled = true;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_LEFT:
			{
				FragmentManager fragmentManager = getSupportFragmentManager();  
				FragmentTransaction transaction = fragmentManager.beginTransaction();
				if (mChannelListFragment != null) {
					transaction.remove(mChannelListFragment).commit();
					}
				Bundle args = new Bundle();
				args.putString("chno", mCurrentChannelNo);
				mChannelListFragment = Fragment.instantiate(this, ChannelListFragment.class.getName(), args);
				transaction.add(R.id.channel_list, mChannelListFragment);
				transaction.commit();
				mControlMode = ControlMode.CHANNEL_LISTING;
				handled = true;
			}
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			if (_video.isPlaying()) {
				_video.pause();
			} else {
				_video.start();
			}
			handled = true;
			break;
		case KeyEvent.KEYCODE_MEDIA_REWIND:
			// Moves 10,000 ms back, or forward below; a paused video is started and paused again
			// so it stays paused.
			_video.seekTo(_video.getCurrentPosition() - 10000);
			if (!_video.isPlaying()) {
				_video.start();
				_video.pause();
			}
			handled = true;
			break;
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			_video.seekTo(_video.getCurrentPosition() + 10000);
			if (!_video.isPlaying()) {
				_video.start();
				_video.pause();
			}
			handled = true;
			break;
		//// digit
		case KeyEvent.KEYCODE_0:
		case KeyEvent.KEYCODE_1:
		case KeyEvent.KEYCODE_2:
		case KeyEvent.KEYCODE_3:
		case KeyEvent.KEYCODE_4:
		case KeyEvent.KEYCODE_5:
		case KeyEvent.KEYCODE_6:
		case KeyEvent.KEYCODE_7:
		case KeyEvent.KEYCODE_8:
		case KeyEvent.KEYCODE_9:
			if (mChnoInputTimer != null) {
				mChnoInputTimer.cancel();
				mChnoInputTimer = null;
			}
			// The key code offset gives the digit, e.g. KEYCODE_7 - KEYCODE_0 = 7.
			mSwitchToChannelNo += String.valueOf(keyCode - KeyEvent.KEYCODE_0);
			showChNo(mSwitchToChannelNo);
			// A third digit opens the channel at once, e.g. 1, 0, 5 opens "105"; shorter input
			// waits for the 2,000 ms timer.
			if (mSwitchToChannelNo.length() == 3) {
				openChannel(mSwitchToChannelNo, null, false);
				mSwitchToChannelNo = "";
			} else {
				// Each digit cancels and restarts this timer, so "12" opens two seconds after the
				// second key.
				mChnoInputTimer = new Timer();
				mChnoInputTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// open channel
								openChannel(mSwitchToChannelNo, null, false);
								mSwitchToChannelNo = "";
							}
						});
					}
				}, INPUT_CHNO_DELAY);
				}
			handled = true;
			break;
		case KeyEvent.KEYCODE_PROG_BLUE: // toggle the log view
			// Switches the log overlay between visible and invisible.
			switch (_log.getVisibility()) {
			case View.INVISIBLE:
			case View.GONE:
				_log.setVisibility(View.VISIBLE);
				break;
			case View.VISIBLE:
				_log.setVisibility(View.INVISIBLE);
				break;
			}
			handled = true;
			break;
		}
		return handled;
	}
	
	private boolean onKeyDownWhenAdPlaying(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			//// Ad clickthrough
			mClickThroughFlag.raise();
			// Raising the flag makes onStop leave the ad prefs alone; storing null for LAST_AD_ID
			// removes the key, so the ad is not replayed.
			preference().edit()
				.putLong(LAST_APP_CLOSED, System.currentTimeMillis())
				.putString(LAST_AD_ID, null)
				.commit();
			// Stored even below RESUME_THRESHOLD, so the content returns to this exact spot.
			mDbHelper.setVideoResumePoint(mCurrentVideo.getId(), _video.getCurrentPosition());
			appendLog("Clickthrough, video paused at " + _video.getCurrentPosition());
			// Stops content playback before handing off to the browser.
			onLeaveChannel();
			
			String clickThroughURL = "http://24h.pchome.com.tw/";
			Intent it = new Intent(Intent.ACTION_VIEW);
			it.setData(Uri.parse(clickThroughURL));
			startActivity(it);
			
			handled = true;
			break;
		}
		return handled;
	}
	
	//////////////////////////////////////////////////////////////
	//// Log view
	//////////////////////////////////////////////////////////////
	private SharedPreferences preference() {
		return PreferenceManager.getDefaultSharedPreferences(
				getApplicationContext());
	}
	private void appendLog(String log) {
		String[] cur = _log.getText().toString().split("\n");
		// Keeps at most 20 lines: with 20 or more the oldest is dropped, and blank lines are
		// skipped.
		int start = cur.length < 20 ? 0 : 1;
		StringBuilder b = new StringBuilder();
		for (int j = start; j < cur.length; ++j) {
			if (cur[j].length() > 0) {
				b.append(cur[j]);
				b.append("\n");
			}
		}
		// Milliseconds modulo 100,000 shown as seconds.millis, e.g. 12345 prints "12.345".
		long nowtail = System.currentTimeMillis() % 100000;
		b.append(String.format("%02d.%03d: %s", 
				(nowtail / 1000), nowtail % 1000, log));
		_log.setText(b.toString());
	}
	
	// Logic
	class ClickThroughFlag {
		/**
		 * A click-through is honoured for 5 minutes (300,000 ms).
		 */
		static final long EXPIRE_TIME = 5 * 60 * 1000;
		private long flagReadTime = 0;
		/**
		 * Built in onCreate; a persisted flag counts as raised now and is cleared at once, so only
		 * one instance sees it.
		 */
		ClickThroughFlag() {
			SharedPreferences prefs = preference();
			if (prefs.getBoolean(FLAG_AD_CLICKTHROUGH, false)) {
				flagReadTime = System.currentTimeMillis();
			}
			prefs.edit().putBoolean(FLAG_AD_CLICKTHROUGH, false).commit();
		}
		void raise() {
			flagReadTime = System.currentTimeMillis();
			preference().edit().putBoolean(FLAG_AD_CLICKTHROUGH, true).commit();
		}
		/**
		 * Resetting to 0 makes isValid false, so one click-through skips exactly one bookmark ad.
		 */
		void consume() {
			flagReadTime = 0;
		}
		boolean isValid() {
			// With flagReadTime 0 the elapsed time is the whole epoch time, which is always over
			// the limit.
			return System.currentTimeMillis() - flagReadTime < EXPIRE_TIME;
		}
	}
	
	////////////////////////////////////////////
	//// Video Play Timer
	////////////////////////////////////////////
	class VideoPlayTimer extends Timer {
		/**
		 * Playback position at the previous tick; while it is 0 each tick only records the
		 * position.
		 */
		private int lastTriggeredAt = 0;
		
		void start() {
			// Runs every 500 ms after a 10 ms delay, handing each tick to the UI thread to read
			// the player.
			schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Nothing is checked until the ad list from setupInsertionAds has
							// arrived and is non-empty.
							if (mInsertionAds != null 
									&& !mInsertionAds.isEmpty()) {
								// first time when player is prepared
								if (lastTriggeredAt == 0) {
									lastTriggeredAt = _video.getCurrentPosition();
									return;
								}
								
								int cur = _video.getCurrentPosition();
								// detect ad
								for (CAd ad : mInsertionAds) {
									int bookmark = (int)ad.getBookmark();
									// An ad fires when its bookmark lies between the last and
									// current positions in ms, e.g. last 59,800, bookmark 60,000,
									// current 60,300.
									if (lastTriggeredAt <= bookmark && bookmark <= cur) {
										appendLog("lastTri=" + lastTriggeredAt 
												+ ", book=" + bookmark
												+ ", cur=" + cur);
										// A recent click-through skips this ad instead of playing
										// it.
										if (mClickThroughFlag.isValid()) {
											appendLog("ClickThrough consumed");
											mClickThroughFlag.consume();
										} else {
											mCurrentAd = ad;
											appendLog("Play ad");
											playAd(mCurrentAd.getVASTUrl(), -1);
										}
										// At most one ad per tick; the scan also stops at the
										// first bookmark beyond the current position, which relies
										// on the sorted list.
										break;
									} else if (bookmark > cur) {
										break;
									}
								}
								
								// Advancing the baseline keeps a passed bookmark from firing again
								// on later ticks.
								lastTriggeredAt = cur;
							}
						}
					});
				}
			}, 10, 500);
		}
	}
	
	class VODPlayer { 
	}

	@Override
	public void onTick(final String speedString) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_speed.setText(speedString);
				// A "Mbps" string longer than 5 chars (e.g. "12.5Mbps") is red, a shorter one
				// yellow, and any other unit green.
				if (speedString.contains("Mbps")) {
					if (speedString.length() > 5) {
						_speed.setTextColor(Color.rgb(0xee, 0x30, 0x30));
					} else {
						_speed.setTextColor(Color.rgb(0xee, 0xee, 0x30));
					}
				} else {
					_speed.setTextColor(Color.rgb(0x30, 0xee, 0x30));
				}
			}
		});
	}
}
