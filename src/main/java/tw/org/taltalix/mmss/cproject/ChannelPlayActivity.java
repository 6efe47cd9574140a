/*
 * Plays channel video full screen on a TV-style device. It picks a program from a channel's
 * content and schedule, resumes saved positions and interleaves VAST ads with the content. Key
 * presses and touch gestures go through the current Control object, which changeControl and
 * revertControl swap as the channel list, program info, main menu or an ad takes over the keys.
 * Playback runs from openChannel through openContent to delayedLaunchVideo, launchVideo and
 * playVideo, while VideoPlayTimer polls the position to start insertion ads at their bookmarks.
 * Default shared preferences keep the last channel and program, the last ad time, an interrupted
 * ad's VAST URL and the click-through flag across stops, and m3u8 streams play through a local
 * StreamPipe whose callbacks pause and resume the player.
 */
package tw.org.taltalix.mmss.cproject;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;

import tw.org.taltalix.mmss.cproject.data.CAd;
import tw.org.taltalix.mmss.cproject.data.CChannel;
import tw.org.taltalix.mmss.cproject.data.CChannelContent;
import tw.org.taltalix.mmss.cproject.data.CEvent;
import tw.org.taltalix.mmss.cproject.data.CProgram;
import tw.org.taltalix.mmss.cproject.data.CSchedule;
import tw.org.taltalix.mmss.cproject.data.singleton.SGChannels;
import tw.org.taltalix.mmss.cproject.data.singleton.SGContents;
import tw.org.taltalix.mmss.cproject.data.singleton.SGHightlights;
import tw.org.taltalix.mmss.cproject.flowcontrol.AHLSControl;
import tw.org.taltalix.mmss.cproject.flowcontrol.PipeCallback;
import tw.org.taltalix.mmss.cproject.flowcontrol.PipeControl;
import tw.org.taltalix.mmss.cproject.flowcontrol.StreamPipe;
import tw.org.taltalix.mmss.cproject.fragment.ChannelListFragment;
import tw.org.taltalix.mmss.cproject.fragment.MainMenuFragment;
import tw.org.taltalix.mmss.cproject.fragment.ProgramInfoFragment;
import tw.org.taltalix.mmss.cproject.gesture.ChannelControlGestureListener;
import tw.org.taltalix.mmss.cproject.gesture.GestureListener;
import tw.org.taltalix.mmss.cproject.netapi.ApiRequest;
import tw.org.taltalix.mmss.cproject.netapi.NetSpeedDetector;
import tw.org.taltalix.mmss.cproject.vast.VASTParser;

/**
 * Acts as the listener for speed ticks, gestures and pipe events, so those callbacks arrive here,
 * some on other threads, which is why they reach views through runOnUiThread.
 */
public class ChannelPlayActivity extends FragmentActivity
		implements NetSpeedDetector.OnSpeedTickListener, GestureListener.IROGestureCallback, PipeCallback {

	/**
	 * Read by checkUpdate: the response's first line must be an integer version code and, when it
	 * is newer than the installed one, the second line must be the APK URL.
	 */
	public static String CHECK_UPDATE_URL = "https://downloads.example/s/latestAPKURL.txt?dl=1&token_hash=YOUR_TOKEN_HASH";
	/**
	 * VAST document for the ad shown at start, before any channel opens.
	 */
	public static String PRELOAD_AD_URL = "http://downloads.example/CProjectTest/testadpreload";
	public static String NETWORK_CHECK_HOST = "8.8.8.8";
	public static int NETWORK_CHECK_PORT = 53;

	/**
	 * Two hours (7,200,000 ms), the period at which activatePlayer's timer refreshes the channel
	 * list.
	 */
	private static final long HIGHLIGHT_UPDATE_PERIOD = 1000 * 60 * 60 * 2;

	/**
	 * Positions below 5000 ms are not stored as resume points by onVideoStopping.
	 */
	private static final int RESUME_THRESHOLD = 5000;

	/**
	 * Holds the VAST URL of an ad cut off by onStop, so launchVideo replays it once before
	 * content. It is removed after that, on channel up or down, and when onStop finds no ad
	 * showing.
	 */
	private static final String LAST_AD_ID = "last_ad_id";
	/**
	 * Wall-clock ms when an ad last ended, failed or was skipped. onStart compares it with
	 * INSERT_PRELOAD_AD_THRESHOLD, and 0 forces the preload ad.
	 */
	private static final String LAST_AD_PLAYED = "last_ad_played";
	private static final String LAST_CH = "last_ch";
	private static final String LAST_VIDEO = "last_program_id";
	private static final String FLAG_AD_CLICKTHROUGH = "flag_ad_clickthrough";

	/**
	 * Ten minutes (600,000 ms): the preload ad plays on start only if the last ad ended longer ago
	 * than this.
	 */
	private static final long INSERT_PRELOAD_AD_THRESHOLD = 1000 * 60 * 10;

	/**
	 * Intent extra naming a channel to open in place of the saved one.
	 */
	public static final String EXTRA_CHANNEL_NO = "channel_no";
	private static final String DEFAULT_CH = "1";

	/**
	 * After each digit key, channel switching waits these 2000 ms for another digit.
	 */
	private static final long INPUT_CHNO_DELAY = 2000;

	private CDataBaseHelper mDbHelper;
	private NetSpeedDetector mSpeedDetector;
	private ClickThroughFlag mClickThroughFlag;
	/**
	 * Gets every key press through onKeyDown and is swapped only by changeControl and
	 * revertControl.
	 */
	private Control mControl;
	/**
	 * Control that revertControl restores. It may hold an AdPlayingControl queued while an overlay
	 * is open.
	 */
	private Control mLastControl;
	private GestureListener mGestureListener;

	private VideoView _video;
	private VideoView _adPlayer;
	private LinearLayout _chPopup;
	private TextView _chno;
	private TextView _programName;
	private TextView _log;
	private TextView _speed;
	private ImageView _loading;

	/**
	 * Local proxy for m3u8 streams. Only one exists at a time; it is finished before a new one is
	 * made and in onDestroy.
	 */
	private StreamPipe mPipe;

	/**
	 * True while channel 8's popup shows; OK then opens DummyImageActivity in place of program
	 * info.
	 */
	private boolean mDummyEventFlag;

	/**
	 * Ads for the current program, sorted ascending by bookmark, which VideoPlayTimer needs to end
	 * its scan early. It stays null until the first fetch returns.
	 */
	private ArrayList<CAd> mInsertionAds;
	private VideoPlayTimer mVideoPlayTimer;

	private ChannelListFragment mChannelListFragment;
	private ProgramInfoFragment mProgramInfoFragment;
	private MainMenuFragment mMainMenuFragment;

	private String mCurrentChannelNo;
	/**
	 * Digits typed for direct channel entry. Empty means no entry is in progress, and while it is
	 * not empty showChInfo shows it in place of the current channel.
	 */
	private String mSwitchToChannelNo = "";
	/**
	 * Hides the channel popup 5 s after the last showChInfo.
	 */
	private Timer mChnoTimer;

	private Timer mEventPopupTimer;

	private Timer mHighlightUpdateTimer;

	private CProgram mCurrentProgram;
	private CAd mCurrentAd;

	/**
	 * Pending 400 ms launch from delayedLaunchVideo. It is replaced on each call, so only the last
	 * request inside that delay plays.
	 */
	private Timer mOpenVideoTimer;
	private Timer mChnoInputTimer;
	/**
	 * Set while the start-up preload ad plays, so skipping it must also run activatePlayer.
	 */
	private boolean mPlayingPreloadAd;
	/**
	 * Set by launchVideo and cleared in onStop; onStart shows the preload ad only while it is
	 * false.
	 */
	private boolean mInitialAdChecked = false;

	/**
	 * Timers for future program events. The list is copy-on-write so a timer thread can remove its
	 * own entry while another thread loops over the list.
	 */
	private List<Timer> mEventTimers = new CopyOnWriteArrayList<Timer>();

	/**
	 * Download-complete receiver from checkUpdate, unregistered in onDestroy if it was registered.
	 */
	private BroadcastReceiver mUpdateBroadcastReceiver;

	/**
	 * Views are looked up before setupVideoPlayer attaches listeners to them. ClickThroughFlag is
	 * built here because onStart reads it. The network and update checks run in the background and
	 * do not hold up start-up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mControl = new VideoPlayingControl();

		mDbHelper = new CDataBaseHelper(this);
		mGestureListener = new ChannelControlGestureListener(this, this);

		setContentView(R.layout.channel_play);
		_video = (VideoView) findViewById(R.id.video);
		_adPlayer = (VideoView) findViewById(R.id.ad_player);
		_chPopup = (LinearLayout) findViewById(R.id.ch_popup);
		_chno = (TextView) findViewById(R.id.chno);
		_programName = (TextView) findViewById(R.id.program_name);
		_log = (TextView) findViewById(R.id.log);
		_speed = (TextView) findViewById(R.id.speed);
		_loading = (ImageView) findViewById(R.id.loading);

		setupVideoPlayer();

		mClickThroughFlag = new ClickThroughFlag();

		checkNetwork();
		checkUpdate();
	}

	private void checkNetwork() {
		// TCP connection to the check address (8.8.8.8:53 unless set) with a 15000 ms timeout. A
		// dialog appears only on failure.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					Socket soc = new Socket();
					soc.connect(new InetSocketAddress(NETWORK_CHECK_HOST, NETWORK_CHECK_PORT), 15 * 1000);
					soc.close();
					return true;
				} catch (IOException e) {
					CLog.e("Can't connect to " + NETWORK_CHECK_HOST, e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// False comes only from a connect or close that threw IOException.
				if (!result) {
					new AlertDialog.Builder(ChannelPlayActivity.this).setTitle(R.string.network_not_available)
							.setMessage(R.string.network_not_available_message)
							.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create().show();
				}
			}
		}.execute();
	}

	/**
	 * Runs on a plain thread, so all UI work goes through runOnUiThread. Any failure, such as a
	 * network error, a non-numeric first line or a missing second line, is caught and only logged.
	 */
	private void checkUpdate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpGet get = new HttpGet(CHECK_UPDATE_URL);
				get.addHeader(new BasicHeader("Cache-Control", "no-cache, no-store"));
				HttpResponse resp;
				try {
					resp = new DefaultHttpClient().execute(get);
					InputStream in = resp.getEntity().getContent();
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					// For example, a first line of 42 against installed code 41 starts a download;
					// an equal or lower code does nothing more.
					final int latestVerCode = Integer.parseInt(reader.readLine());
					final int currentVerCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							appendLog("Lastest ver " + latestVerCode + ", Current ver " + currentVerCode);
						}
					});
					if (latestVerCode > currentVerCode) {
						Uri apkUri = Uri.parse(reader.readLine());
						final DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
						DownloadManager.Request request = new DownloadManager.Request(apkUri);
						request.setTitle("APK Update");
						request.setDescription(apkUri.getPath());
						request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
						// The last path segment becomes the file name in the public Downloads
						// directory, so .../files/app.apk is saved as app.apk. localFile below
						// must point to that same place.
						String fname = apkUri.getPathSegments().get(apkUri.getPathSegments().size() - 1);
						request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fname);
						final long dlId = downloadManager.enqueue(request);
						final File localFile = new File(
								Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
										+ "/" + fname);
						final Uri localUri = Uri.fromFile(localFile);
						// The broadcast fires for every finished download, so the id check limits
						// it to this one. A file that fails isSignedAsThisApp is removed and the
						// installer never starts.
						mUpdateBroadcastReceiver = new BroadcastReceiver() {
							@Override
							public void onReceive(Context context, Intent intent) {
								long rcvId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
								if (rcvId == dlId) {
									if (!isSignedAsThisApp(localFile)) {
										CLog.w("Downloaded APK does not match this application's package and signature");
										downloadManager.remove(dlId);
										return;
									}
									Intent it = new Intent(Intent.ACTION_VIEW);
									it.setDataAndType(localUri, "application/vnd.android.package-archive");
									startActivity(it);
									downloadManager.remove(dlId);
									// The download entry is removed and the activity finished
									// right after the installer intent starts.
									finish();
								}
							}
						};
						registerReceiver(mUpdateBroadcastReceiver,
								new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(ChannelPlayActivity.this).setTitle("Update APK")
										.setMessage("正在下載程式更新檔……").create().show();
							}
						});
					}
					// Reader and stream are closed only on the path where nothing threw.
					reader.close();
					in.close();
				} catch (Exception e) {
					CLog.e("", e);
				}
			}
		}).start();
	}

	/**
	 * Returns true only when the archive parses, has this app's package name, carries at least one
	 * signature, and its signature array equals the installed one element by element in the same
	 * order. Any exception gives false.
	 */
	private boolean isSignedAsThisApp(File apk) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
			if (archive == null || !getPackageName().equals(archive.packageName)
					|| archive.signatures == null || archive.signatures.length == 0) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			CLog.e("", e);
			return false;
		}
	}

	/**
	 * Listeners belong to the VideoView instance, so this must run again for each new view, as the
	 * error handler does after it swaps views.
	 */
	private void setupVideoPlayer() {
		_video.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// A finished program loses its resume point, so a later visit starts at 0.
				mDbHelper.removeVideoResumePoint(mCurrentProgram.getId());
				nextProgram();
			}
		});
		_video.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				appendLog(String.format("Video stream prepared in %d ms, size=%dx%d", CLog.logInterval("video stream prepared"), mp.getVideoWidth(), mp.getVideoHeight()));
				_loading.setVisibility(View.GONE);
				mp.start();
			}
		});
		_video.setOnErrorListener(new OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Recovery replaces the failed VideoView. A fresh copy of the layout is inflated
				// only to borrow its video view, which is detached from that temporary parent so
				// it can be added to the live frame.
				Toast.makeText(ChannelPlayActivity.this, String.format("Video player error (%d, %d)", what, extra), Toast.LENGTH_SHORT).show();
				ViewGroup new_group = (ViewGroup) getLayoutInflater().inflate(R.layout.channel_play, null, false);
				VideoView new_video = (VideoView) new_group.findViewById(R.id.video);
				ViewGroup frame = (ViewGroup) new_group.findViewById(R.id.frame);
				frame.removeView(new_video);
				((ViewGroup) findViewById(R.id.frame)).removeView(_video);
				((ViewGroup) findViewById(R.id.frame)).addView(new_video);
				// addView puts the new view on top, so the log and every overlay are raised again
				// above it in this order. A view left out of the list would stay hidden behind the
				// video.
				_log.bringToFront();
				_video = new_video;
				findViewById(R.id.channel_list).bringToFront();
				findViewById(R.id.program_info).bringToFront();
				findViewById(R.id.main_menu).bringToFront();
				findViewById(R.id.dim_background).bringToFront();
				findViewById(R.id.mm_search).bringToFront();
				findViewById(R.id.mmf_search).bringToFront();
				findViewById(R.id.ch_popup).bringToFront();
				findViewById(R.id.speed).bringToFront();
				findViewById(R.id.loading).bringToFront();
				// Listeners go onto the new view before nextProgram opens the following program on
				// it.
				setupVideoPlayer();
				nextProgram();
				switch (what) {
					case MediaPlayer.MEDIA_ERROR_IO:
						appendLog("IO error, extra=" + extra);
						break;
					case MediaPlayer.MEDIA_ERROR_MALFORMED:
						appendLog("Malformed error, extra=" + extra);
						break;
					case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
						appendLog("Not valid for progressive playback, extra=" + extra);
						break;
					case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
						appendLog("Server died, extra=" + extra);
						break;
					case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
						appendLog("Timed out, extra=" + extra);
						break;
					case MediaPlayer.MEDIA_ERROR_UNKNOWN:
						appendLog("Unknown error, extra=" + extra);
						break;
					case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
						appendLog("Unsupported, extra=" + extra);
						break;
					default:
						appendLog("Uncased error " + what + ", extra=" + extra);
				}
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener, which would advance the program a second time.
				return true;
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A null callback only warms the channel number cache.
		SGChannels.requestChannelNoList(null); // prefetch
		mSpeedDetector = new NetSpeedDetector(this).start();
		long lastPlayed = preference().getLong(LAST_AD_PLAYED, 0);
		// For example, an ad 754,000 ms ago logs Δ12'34": 12 whole minutes, then 754 − 720 = 34
		// seconds.
		long interval = System.currentTimeMillis() - lastPlayed;
		appendLog(String.format("Last ad played at %s (Δ%d'%d\")", new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(new Date(lastPlayed)),
				TimeUnit.MILLISECONDS.toMinutes(interval),
				TimeUnit.MILLISECONDS.toSeconds(interval) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(interval))));
		// The preload ad plays only if the last ad is over ten minutes old, no launch has happened
		// since the last stop, and no click-through is live; otherwise the player starts at once.
		if (interval > INSERT_PRELOAD_AD_THRESHOLD && !mInitialAdChecked && !mClickThroughFlag.isValid()) {
			playPreloadAd();
		} else {
			activatePlayer();
		}
	}

	/**
	 * Chooses what to play: the current program again after a stop, else the channel in the intent
	 * extra, else the saved last channel or "1". Only that last case passes fromAppResume, so only
	 * it can resume the saved program. The highlight refresh timer is restarted on each call.
	 */
	private void activatePlayer() {
		mPlayingPreloadAd = false;
		if (mCurrentProgram != null) {
			delayedLaunchVideo(mCurrentProgram);
		} else if (getIntent().hasExtra(EXTRA_CHANNEL_NO)) {
			openChannel(getIntent().getStringExtra(EXTRA_CHANNEL_NO), null, false);
		} else {
			openChannel(preference().getString(LAST_CH, DEFAULT_CH), null, true);
		}
		if (mHighlightUpdateTimer != null) {
			mHighlightUpdateTimer.cancel();
		}
		mHighlightUpdateTimer = new Timer();
		mHighlightUpdateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				new ApiRequest().getChannelList();
			}
		}, HIGHLIGHT_UPDATE_PERIOD, HIGHLIGHT_UPDATE_PERIOD);
		showChInfo();
	}

	/**
	 * Checks chno against the channel number list before mCurrentChannelNo changes. An unknown
	 * number offers the first channel instead, and an empty list only shows a dialog. With
	 * programId null and highlights present, the highlights launch and the regular content loads
	 * without launching; otherwise the content load does the launch.
	 */
	public void openChannel(final String chno, final String programId, final boolean fromAppResume) {
		checkDummyEvent(chno);
		hideChannelList();
		// Playback stops only when moving to a different channel.
		if (mCurrentChannelNo != null && !mCurrentChannelNo.equals(chno)) {
			onLeaveChannel();
		}
		// A current program that does not match programId is dropped, which includes any program
		// when programId is null, so activatePlayer cannot resume it later.
		if (mCurrentProgram != null && !mCurrentProgram.getId().equals(programId)) {
			mCurrentProgram = null;
		}
		SGChannels.requestChannelNoList(new SGChannels.CBChannelNoListRequest() {
			@Override
			public void execute(final ArrayList<String> channelNos) {
				if (channelNos.size() == 0) {
					new AlertDialog.Builder(ChannelPlayActivity.this)
							.setMessage("無資料！")
							.show();
					return;
				}
				if (channelNos.indexOf(chno) < 0) {
					new AlertDialog.Builder(ChannelPlayActivity.this)
							.setMessage("查無頻道 #" + chno + "，改為開啟頻道 #" + channelNos.get(0))
							.setPositiveButton(android.R.string.ok, new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									openChannel(channelNos.get(0), null, false);
								}
							})
							.create().show();
					return;
				}
				mCurrentChannelNo = chno;
				showChInfo();
				boolean shouldLaunchVideo;
				if (programId == null) {
					boolean hasHighlights = SGHightlights.getHighlights(chno) != null;
					if (hasHighlights) {
						appendLog("Highlights got");
						openContent(SGHightlights.getHighlights(chno), null, fromAppResume, true);
					}
					shouldLaunchVideo = !hasHighlights;
				} else {
					shouldLaunchVideo = true;
				}
				CLog.logInterval("get channel program list start");
				appendLog("Getting ch #" + chno + " program list");
				final boolean launchVideo = shouldLaunchVideo;
				SGContents.requestContent(chno, new SGContents.CBContentRequest() {
					@Override
					public void execute(final CChannelContent content) {
						appendLog(String.format("Channel #%s got in %dms", mCurrentChannelNo, CLog.logInterval("open channel end")));
						openContent(content, programId, fromAppResume, launchVideo);
						// LAST_CH is written only after content arrives, so a channel that failed
						// the check above is never saved.
						preference().edit().putString(LAST_CH, mCurrentChannelNo).commit();
					}
				});
			}
		});
	}

	/**
	 * An empty program list falls back to the channel list. With launchVideo it offers the first
	 * channel or, if no channels came back, a retry that restarts the activity; without it, it
	 * only logs. With programs present and launchVideo false, nothing happens.
	 */
	private void openContent(final CChannelContent content, String launchVideoId, boolean fromAppResume, final boolean launchVideo) {
		if (content.getPrograms().size() == 0) {
			SGChannels.requestChannels(new SGChannels.CBChannelListRequest() {
				@Override
				public void execute(final ArrayList<CChannel> channels) {
					if (channels.size() == 0) {
						if (launchVideo) {
							new AlertDialog.Builder(ChannelPlayActivity.this)
									.setMessage("無法取得頻道列表，請檢查網路並稍後再試")
									.setPositiveButton("重試", new OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											finish();
											Intent it = new Intent(getApplicationContext(), ChannelPlayActivity.class);
											it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(it);
										}
									})
									.create().show();
						} else {
							CLog.w("No data for ch#" + mCurrentChannelNo);
						}
						return;
					}
					if (launchVideo) {
						new AlertDialog.Builder(ChannelPlayActivity.this)
								.setMessage("查無頻道 #" + mCurrentChannelNo + "，改為開啟頻道 #" + channels.get(0).getNo())
								.setPositiveButton(android.R.string.ok, new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										openChannel(channels.get(0).getNo(), null, false);
									}
								})
								.create().show();
					} else {
						CLog.w("No data for ch#" + mCurrentChannelNo);
					}
				}
			});
			return;
		} else if (launchVideo) {
			String videoId = launchVideoId;
			// On resume the saved program is used only if it exists in this content; otherwise the
			// schedule decides.
			if (videoId == null && fromAppResume) {
				videoId = preference().getString(LAST_VIDEO, null);
				boolean videoExists = false;
				for (CProgram program : content.getPrograms()) {
					if (program.getId().equals(videoId)) {
						videoExists = true;
						break;
					}
				}
				if (!videoExists) {
					videoId = null;
				}
			}
			if (videoId == null) {
				Calendar now = Calendar.getInstance();
				CSchedule last = null;
				// The scan stops at the first entry starting in the future, so with a list ordered
				// by start the running entry wins. For 10:00 A, 11:00 B, 12:00 C at 11:30, B
				// plays. If even the first entry starts later, the first program plays.
				for (CSchedule schedule : content.getSchedule()) {
					if (schedule.getStartDate().after(now)) {
						break;
					}
					last = schedule;
				}
				if (last == null) {
					videoId = content.getPrograms().get(0).getId();
				} else {
					videoId = last.getVideoId();
				}
			}
			CProgram videoToPlay = null;
			for (CProgram program : content.getPrograms()) {
				if (program.getId().equals(videoId)) {
					videoToPlay = program;
					break;
				}
			}
			// An id with no matching program also falls back to the first program.
			if (videoToPlay == null) {
				videoToPlay = content.getPrograms().get(0);
			}
			appendLog(String.format("Launch video #%s", videoToPlay.getId()));
			delayedLaunchVideo(videoToPlay);
		}
	}

	/**
	 * An earlier instance is removed in its own committed transaction before a new fragment with
	 * fresh arguments is added. Program info and the main menu follow the same pattern.
	 */
	private void showChannelList() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (mChannelListFragment != null) {
			transaction.remove(mChannelListFragment).commit();
			mChannelListFragment = null;
			transaction = getSupportFragmentManager().beginTransaction();
		}

		Bundle args = new Bundle();
		args.putString("chno", mCurrentChannelNo);
		if (mCurrentProgram != null) {
			args.putString("programId", mCurrentProgram.getId());
		}
		mChannelListFragment = (ChannelListFragment) Fragment.instantiate(this, ChannelListFragment.class.getName(), args);

		transaction.add(R.id.channel_list, mChannelListFragment);
		transaction.commit();
		changeControl(new ChannelListOpenedControl());
	}

	private void showProgramInfo() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (mProgramInfoFragment != null) {
			transaction.remove(mProgramInfoFragment).commit();
			mProgramInfoFragment = null;
			transaction = getSupportFragmentManager().beginTransaction();
		}

		Bundle args = new Bundle();
		if (mCurrentProgram != null) {
			// The fragment gets the program as JSON, or a placeholder text when none is playing.
			args.putString("program", mCurrentProgram.toJSONString());
		} else {
			args.putString("program", "無節目");
		}
		args.putString("chno", mCurrentChannelNo);
		mProgramInfoFragment = (ProgramInfoFragment) Fragment.instantiate(this, ProgramInfoFragment.class.getName(), args);

		transaction.add(R.id.program_info, mProgramInfoFragment);
		transaction.commit();
		changeControl(new ProgramInfoOpenedControl());
	}

	private void showMainMenu() {
		// The dim layer shows behind the main menu; hideMainMenu hides it along with both search
		// views.
		findViewById(R.id.dim_background).setVisibility(View.VISIBLE);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (mMainMenuFragment != null) {
			transaction.remove(mMainMenuFragment).commit();
			mMainMenuFragment = null;
			transaction = getSupportFragmentManager().beginTransaction();
		}

		Bundle args = new Bundle();
		mMainMenuFragment = (MainMenuFragment) Fragment.instantiate(this, MainMenuFragment.class.getName(), args);

		transaction.add(R.id.main_menu, mMainMenuFragment);
		transaction.commit();
		changeControl(new MainMenuControl());
	}

	private void hideChannelList() {
		if (mChannelListFragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// commitAllowingStateLoss is used because onStop calls this after the state may
			// already be saved.
			transaction.remove(mChannelListFragment).commitAllowingStateLoss();
			mChannelListFragment = null;
		}
		// revertControl acts only if the channel list control is current, so calling this with
		// nothing open leaves the keys alone.
		revertControl(ChannelListOpenedControl.class);
	}

	private void hideProgramInfo() {
		if (mProgramInfoFragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.remove(mProgramInfoFragment).commitAllowingStateLoss();
			mProgramInfoFragment = null;
		}
		revertControl(ProgramInfoOpenedControl.class);
	}

	private void hideMainMenu() {
		findViewById(R.id.dim_background).setVisibility(View.INVISIBLE);
		findViewById(R.id.mm_search).setVisibility(View.INVISIBLE);
		findViewById(R.id.mmf_search).setVisibility(View.INVISIBLE);

		if (mMainMenuFragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.remove(mMainMenuFragment).commit();
			mMainMenuFragment = null;
		}
		revertControl(MainMenuControl.class);
	}

	/**
	 * A new timer also starts with lastTriggeredAt at 0, so the ad scan begins again from the new
	 * position.
	 */
	private void setupVideoPlayTimer() {
		if (mVideoPlayTimer != null) {
			mVideoPlayTimer.cancel();
		}
		mVideoPlayTimer = new VideoPlayTimer();
		mVideoPlayTimer.start();
	}

	/**
	 * The label shows, in order of priority: the ad text while the ad player is visible, then
	 * digits being typed, then the current channel and program title. Each call restarts the 5000
	 * ms hide timer, which also clears digits not yet confirmed.
	 */
	private void showChInfo() {
		if (_adPlayer.getVisibility() == View.VISIBLE) {
			_chno.setText("廣告");
			_programName.setText("");
		} else if (mSwitchToChannelNo.length() > 0) {
			_chno.setText(mSwitchToChannelNo);
			_programName.setText("");
		} else {
			_chno.setText(mCurrentChannelNo);
			if (mCurrentProgram != null) {
				_programName.setText(mCurrentProgram.getTitle());
			} else {
				_programName.setText("");
			}
		}
		_chPopup.setVisibility(View.VISIBLE);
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
						_chPopup.setVisibility(View.INVISIBLE);
						mSwitchToChannelNo = "";
						mChnoTimer = null;
					}
				});
			}
		}, 5000);
	}

	private void onLeaveChannel() {
		if (_video.isPlaying()) {
			_video.stopPlayback();
		}
	}

	/**
	 * Stores the position only once it reaches 5000 ms, so 4800 ms stores nothing and the program
	 * later starts from 0. mCurrentProgram must be set whenever the position reaches that
	 * threshold. Pending event timers are cancelled here.
	 */
	private void onVideoStopping() {
		int pos = _video.getCurrentPosition();
		if (pos >= RESUME_THRESHOLD) {
			mDbHelper.setVideoResumePoint(mCurrentProgram.getId(), pos);
		}

		for (Timer timer : mEventTimers) {
			timer.cancel();
		}
	}

	@Override
	protected void onStop() {
		_video.pause();
		if (mCurrentProgram != null) {
			// The last program and channel are saved before onVideoStopping, so a later start with
			// fromAppResume can find them.
			preference().edit().putString(LAST_VIDEO, mCurrentProgram.getId()).putString(LAST_CH, mCurrentChannelNo).commit();
		}
		onVideoStopping();
		// Cleared so the next onStart may show the preload ad again.
		mInitialAdChecked = false;
		// With an ad on screen and no live click-through, an insertion ad's URL is kept for replay
		// on return. With no current ad, LAST_AD_PLAYED drops to 0, so the next onStart sees an
		// interval above the threshold and plays the preload ad again.
		if (_adPlayer.getVisibility() == View.VISIBLE) {
			if (!mClickThroughFlag.isValid()) {
				if (mCurrentAd != null) {
					preference().edit().putString(LAST_AD_ID, mCurrentAd.getVASTUrl()).commit();
				} else {
					preference().edit().putLong(LAST_AD_PLAYED, 0).commit();
				}
			}
		} else {
			preference().edit().remove(LAST_AD_ID).commit();
		}
		if (mVideoPlayTimer != null) {
			mVideoPlayTimer.cancel();
		}
		if (mHighlightUpdateTimer != null) {
			mHighlightUpdateTimer.cancel();
		}
		hideProgramInfo();
		hideChannelList();
		// Overlays close and the keys go back to video play before the next start.
		changeControl(new VideoPlayingControl());
		mSpeedDetector.stop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		onLeaveChannel();
		if (mUpdateBroadcastReceiver != null) {
			unregisterReceiver(mUpdateBroadcastReceiver);
		}
		if (mPipe != null) {
			mPipe.finish();
		}
		super.onDestroy();
	}

	/**
	 * Stores the outgoing program's position only while it plays, stops it, then makes program
	 * current and sets up events, ads and the info display at once. The stream itself opens 400 ms
	 * later on the UI thread, and a newer call in that window cancels the older launch.
	 */
	private void delayedLaunchVideo(final CProgram program) {
		if (mCurrentProgram != null && _video.isPlaying()) {
			onVideoStopping();
		}
		if (_video.isPlaying()) {
			_video.stopPlayback();
		}
		mCurrentProgram = program;
		mDbHelper.pushVideoPlayed(program);
		setupEventTriggers();
		setupInsertionAds();
		showChInfo();
		if (mProgramInfoFragment != null) {
			mProgramInfoFragment.updateProgram(program, mCurrentChannelNo);
		}
		if (mOpenVideoTimer != null) {
			mOpenVideoTimer.cancel();
			mOpenVideoTimer = null;
		}
		mOpenVideoTimer = new Timer();
		mOpenVideoTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						launchVideo(program);
					}
				});
			}
		}, 400);
	}

	/**
	 * A stored ad VAST URL means an ad was interrupted by onStop. That ad is replayed first, once,
	 * and content then resumes at seekTo.
	 */
	private void launchVideo(CProgram program) {
		int seekTo = mDbHelper.getVideoResumePoint(program.getId());
		String lastPlayedAdVASTUrl = preference().getString(LAST_AD_ID, null);
		if (lastPlayedAdVASTUrl != null) {
			preference().edit().remove(LAST_AD_ID).commit();
			playAd(lastPlayedAdVASTUrl, seekTo);
		} else {
			playVideo(program, seekTo);
		}
		// Marks that a launch has happened, which keeps onStart from showing the preload ad until
		// the next onStop clears it.
		mInitialAdChecked = true;
	}

	/**
	 * Requests the content and plays the program after the current one, wrapping from the last to
	 * the first. A current program not in the list gives index -1, so cur + 1 picks the first
	 * program.
	 */
	private void nextProgram() {
		SGContents.requestContent(mCurrentChannelNo, new SGContents.CBContentRequest() {
			@Override
			public void execute(CChannelContent content) {
				if (content == null) {
					Toast.makeText(ChannelPlayActivity.this, "無節目資訊！", Toast.LENGTH_SHORT).show();
				} else {
					int cur = content.getPrograms().indexOf(mCurrentProgram);
					if (cur == content.getPrograms().size() - 1) {
						Toast.makeText(ChannelPlayActivity.this, "播完最後一部節目，從頭播放", Toast.LENGTH_SHORT).show();
						changeVideo(content.getPrograms().get(0));
					} else {
						changeVideo(content.getPrograms().get(cur + 1));
					}
				}
			}
		});
	}

	private void changeVideo(CProgram video) {
		delayedLaunchVideo(video);
	}

	/**
	 * m3u8 URLs go through a new StreamPipe, and the VideoView opens the URI its redirect returns.
	 * If the pipe cannot be made, the video is left unchanged and only a log line is written.
	 */
	private void playVideo(CProgram video, int seekTo) {
		String url = video.getUrl();
		if (url.endsWith("m3u8")) {
			CLog.d("Go to create pipe");
			if (mPipe != null) {
				mPipe.finish();
				mPipe = null;
				CLog.d("Previous pipe closed");
			}
			try {
				mPipe = new StreamPipe(new AHLSControl(this));
				CLog.d("Pipe created");
			} catch (IOException e) {
				appendLog("Error when creating pipe");
				return;
			}
			mPipe.start();
			CLog.d("Pipe start");
			_video.setVideoURI(mPipe.redirect(url));
		} else {
			_video.setVideoURI(Uri.parse(url));
		}
		// Undoes the ad layout: the ad player is hidden and the content view moves back from the
		// off-screen offset set by playAd.
		_adPlayer.setVisibility(View.INVISIBLE);
		_video.setY(0);
		_loading.setVisibility(View.VISIBLE);
		appendLog(String.format("Open %s at %d", video.getUrl(), seekTo));
		// Only positive positions seek, so both -1 from the skip key and 0 start at the beginning.
		if (seekTo > 0) {
			_video.seekTo(seekTo);
		}
		setupVideoPlayTimer();
	}

	/**
	 * Fetches off the UI thread for whichever program is current when the task runs. The list is
	 * replaced only in onPostExecute, so ticks before that still see the previous program's ads.
	 */
	private void setupInsertionAds() {
		if (mCurrentProgram != null) {
			new AsyncTask<Void, Void, List<CAd>>() {
				@Override
				protected List<CAd> doInBackground(Void... params) {
					return new ApiRequest().getAdList(mCurrentProgram.getId());
				}

				@Override
				protected void onPostExecute(List<CAd> ads) {
					mInsertionAds = new ArrayList<>(ads);
					Collections.sort(mInsertionAds, new Comparator<CAd>() {
						@Override
						public int compare(CAd lhs, CAd rhs) {
							return (int) (lhs.getBookmark() - rhs.getBookmark());
						}
					});
				}
			}.execute();
		}
	}

	/**
	 * Old timers are cancelled and replaced. An event already running fires at once, a future one
	 * gets a timer at its start date that removes itself after firing, and one already over is
	 * skipped.
	 */
	private void setupEventTriggers() {
		if (!mEventTimers.isEmpty()) {
			for (Timer timer : mEventTimers) {
				timer.cancel();
			}
		}
		mEventTimers = new CopyOnWriteArrayList<Timer>();
		ArrayList<CEvent> events = mCurrentProgram.getEvents();
		Calendar now = Calendar.getInstance();
		for (final CEvent ev : events) {
			if (ev.getStartDate().before(now) && ev.getEndDate().after(now)) {
				triggerEvent(ev);
			} else if (ev.getStartDate().after(now)) {
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						triggerEvent(ev);
						mEventTimers.remove(timer);
					}
				}, ev.getStartDate().getTime());
				mEventTimers.add(timer);
			}
		}
	}

	private void triggerEvent(final CEvent ev) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ChannelPlayActivity.this, "活動「" + ev.getTitle() + "」開始了！", Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Gets the media file of the VAST document off the UI thread. With none, the ad control is
	 * reverted and the content is left as it was. Otherwise the content pauses and moves out of
	 * view, and both completion and error store the time and call playVideo at contentSeekTo,
	 * reopening the content there.
	 */
	private void playAd(final String vastUrl, final int contentSeekTo) {
		appendLog("Play ad@" + vastUrl);
		// If an overlay is open, changeControl only queues the ad control here.
		changeControl(new AdPlayingControl());
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return VASTParser.getFirstMediaFile(vastUrl);
			}

			@Override
			protected void onPostExecute(String adUrl) {
				if (adUrl != null) {
					_adPlayer.setVisibility(View.VISIBLE);
					_video.pause();
					showChInfo();
					appendLog("Video paused by ad");
					// move the content video off screen while the ad plays
					_video.setY(3000);
					_adPlayer.setOnPreparedListener(new OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							_loading.setVisibility(View.GONE);
							mp.start();
						}
					});
					_adPlayer.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							preference().edit().putLong(LAST_AD_PLAYED, System.currentTimeMillis()).commit();
							playVideo(mCurrentProgram, contentSeekTo);
							showChInfo();
							revertControl(AdPlayingControl.class);
						}
					});
					_adPlayer.setOnErrorListener(new OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							preference().edit().putLong(LAST_AD_PLAYED, System.currentTimeMillis()).commit();
							showChInfo();
							playVideo(mCurrentProgram, contentSeekTo);
							revertControl(AdPlayingControl.class);
							return true;
						}
					});
					_adPlayer.setVideoURI(Uri.parse(adUrl));
					_loading.setVisibility(View.VISIBLE);
				} else {
					revertControl(AdPlayingControl.class);
				}
			}
		}.execute();
	}

	/**
	 * Works like playAd but with no content behind it. When the ad ends, fails or has no media
	 * file, activatePlayer opens the channel.
	 */
	private void playPreloadAd() {
		mPlayingPreloadAd = true;
		final String vastUrl = PRELOAD_AD_URL;
		appendLog("Play preload ad @ " + vastUrl);
		changeControl(new AdPlayingControl());
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return VASTParser.getFirstMediaFile(vastUrl);
			}

			@Override
			protected void onPostExecute(String adUrl) {
				if (adUrl != null) {
					_adPlayer.setVisibility(View.VISIBLE);
					showChInfo();
					_video.setY(3000);
					_adPlayer.setOnPreparedListener(new OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							_loading.setVisibility(View.GONE);
							mp.start();
						}
					});
					_adPlayer.setOnCompletionListener(new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							preference().edit().putLong(LAST_AD_PLAYED, System.currentTimeMillis()).commit();
							_adPlayer.setVisibility(View.INVISIBLE);
							revertControl(AdPlayingControl.class);
							activatePlayer();
							showChInfo();
						}
					});
					_adPlayer.setOnErrorListener(new OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							preference().edit().putLong(LAST_AD_PLAYED, System.currentTimeMillis()).commit();
							revertControl(AdPlayingControl.class);
							_adPlayer.setVisibility(View.INVISIBLE);
							activatePlayer();
							showChInfo();
							return true;
						}
					});
					_adPlayer.setVideoURI(Uri.parse(adUrl));
					_loading.setVisibility(View.VISIBLE);
				} else {
					revertControl(AdPlayingControl.class);
					activatePlayer();
				}
			}
		}.execute();
	}

	@Override
	public void onBackPressed() {
		// Back closes whichever overlay owns the keys; only during video or ad play does it ask
		// whether to leave.
		if (mControl instanceof ChannelListOpenedControl) {
			hideChannelList();
		} else if (mControl instanceof ProgramInfoOpenedControl) {
			hideProgramInfo();
		} else if (mControl instanceof MainMenuControl) {
			hideMainMenu();
		} else {
			String verName = "Unknown version";
			try {
				verName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			new AlertDialog.Builder(this)
					.setTitle("是否要離開 C Project Client？")
					.setMessage(String.format("Version: %s\nIP: %s", verName, CUtils.getIPAddress(true)))
					.setPositiveButton(android.R.string.yes, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ChannelPlayActivity.super.onBackPressed();
						}
					})
					.setNegativeButton(android.R.string.no, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.setNeutralButton("完全關閉", new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// System.exit ends the whole process at once, without onStop or
							// onDestroy running.
							System.exit(0);
						}
					})
					.show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys the current control does not handle go to the default handling.
		return mControl.dispatchKeyEvent(keyCode, event) ? true : super.onKeyDown(keyCode, event);
	}

	private SharedPreferences preference() {
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}

	/**
	 * Channel "8" shows the dummy popup for 9000 ms, and any other channel hides it at once. An
	 * earlier hide timer is cancelled first so it cannot hide a popup shown later.
	 */
	private void checkDummyEvent(String chno) {
		if (mEventPopupTimer != null) {
			mEventPopupTimer.cancel();
			mEventPopupTimer = null;
		}
		final View v = findViewById(R.id.dummy_event_popup);
		if (chno.equals("8")) {
			v.setVisibility(View.VISIBLE);
			mDummyEventFlag = true;
			mEventPopupTimer = new Timer();
			mEventPopupTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							v.setVisibility(View.GONE);
							mDummyEventFlag = false;
						}
					});
				}
			}, 9000);
		} else {
			v.setVisibility(View.GONE);
			mDummyEventFlag = false;
		}
	}

	/**
	 * Keeps at most 20 lines: with 20 or more present the oldest is dropped, and empty lines are
	 * skipped. The new line is prefixed with the clock in ms modulo 100,000 as seconds.ms, so
	 * 1234567 becomes "34.567: ".
	 */
	private void appendLog(String log) {
		String[] cur = _log.getText().toString().split("\n");
		int start;
		if (cur.length >= 20) {
			start = 1;
		} else {
			start = 0;
		}
		final StringBuilder b = new StringBuilder();
		for (int j = start; j < cur.length; j++) {
			if (cur[j].length() > 0) {
				b.append(cur[j]);
				b.append("\n");
			}
		}
		long nowtail = System.currentTimeMillis() % 100000;
		b.append(String.format("%02d.%03d: %s", nowtail / 1000, nowtail % 1000, log));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_log.setText(b.toString());
			}
		});
	}

	@Override
	public void onTick(final String speedString) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_speed.setText(speedString);
				if (speedString.contains("Mbps")) {
					if (speedString.length() > 5) {
						_speed.setTextColor(Color.rgb(238, 48, 48));
					} else {
						_speed.setTextColor(Color.rgb(238, 238, 48));
					}
				} else {
					_speed.setTextColor(Color.rgb(48, 238, 48));
				}
			}
		});
	}

	public void seekTo(int position) {
		_video.seekTo(position);
	}

	public String getCurrentChannelNo() {
		return mCurrentChannelNo;
	}

	/**
	 * Returns true when the key was consumed, so onKeyDown skips the default handling.
	 */
	public abstract class Control {
		public abstract boolean dispatchKeyEvent(int keyCode, KeyEvent event);
	}

	/**
	 * Left and right move within the channel list and other keys fall through. The fragment is
	 * found by its container id, so it must already be attached.
	 */
	public class ChannelListOpenedControl extends Control {

		@Override
		public boolean dispatchKeyEvent(int keyCode, KeyEvent event) {
			boolean handled = true;
			ChannelListFragment f = (ChannelListFragment) getSupportFragmentManager().findFragmentById(R.id.channel_list);
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
					f.prevProgram();
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					f.nextProgram();
					break;
				default:
					handled = false;
			}
			return handled;
		}
	}

	/**
	 * D-pad and OK keys go to the program info fragment found in its container.
	 */
	public class ProgramInfoOpenedControl extends Control {

		@Override
		public boolean dispatchKeyEvent(int keyCode, KeyEvent event) {
			boolean handled = true;
			ProgramInfoFragment frag = (ProgramInfoFragment) getSupportFragmentManager().findFragmentById(R.id.program_info);
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_UP:
					frag.onUpPressed();
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					frag.onDownPressed();
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					frag.onLeftPressed();
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					frag.onRightPressed();
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					frag.onOKPressed();
					break;
				default:
					handled = false;
			}
			return handled;
		}
	}

	/**
	 * Uses the mMainMenuFragment field directly. The menu key closes the menu, and OK acts on the
	 * selection and then closes it.
	 */
	public class MainMenuControl extends Control {

		@Override
		public boolean dispatchKeyEvent(int keyCode, KeyEvent event) {
			boolean handled = true;
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_UP:
					mMainMenuFragment.onUpPressed();
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					mMainMenuFragment.onDownPressed();
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					mMainMenuFragment.onLeftPressed();
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					mMainMenuFragment.onRightPressed();
					break;
				case KeyEvent.KEYCODE_MENU:
				case KeyEvent.KEYCODE_F5:
					hideMainMenu();
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					mMainMenuFragment.onOKPressed();
					hideMainMenu();
					break;
				default:
					handled = false;
			}
			return handled;
		}
	}

	public class VideoPlayingControl extends Control {
		@Override
		public boolean dispatchKeyEvent(int keyCode, KeyEvent event) {
			boolean handled = true;
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_UP:
					SGChannels.requestChannelNoList(new SGChannels.CBChannelNoListRequest() {
						@Override
						public void execute(ArrayList<String> channelNoList) {
							// Up moves to the next number and wraps from the last to the first. A
							// channel not in the list gives -1, so cur + 1 opens the first.
							// Clearing LAST_AD_ID keeps an interrupted ad from replaying on the
							// new channel.
							int cur = channelNoList.indexOf(mCurrentChannelNo);
							String newChNo;
							if (cur == channelNoList.size() - 1) {
								newChNo = channelNoList.get(0);
							} else {
								newChNo = channelNoList.get(cur + 1);
							}
							preference().edit().remove(LAST_AD_ID).commit();
							openChannel(newChNo, null, false);
						}
					});
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					SGChannels.requestChannelNoList(new SGChannels.CBChannelNoListRequest() {
						@Override
						public void execute(ArrayList<String> channelNoList) {
							int cur = channelNoList.indexOf(mCurrentChannelNo);
							String newChNo;
							// Down goes to the previous channel and wraps from the first to the
							// last. A current channel not in the list also gives the last.
							if (cur <= 0) {
								newChNo = channelNoList.get(channelNoList.size() - 1);
							} else {
								newChNo = channelNoList.get(cur - 1);
							}
							preference().edit().remove(LAST_AD_ID).commit();
							openChannel(newChNo, null, false);
						}
					});
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					showChannelList();
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					// OK is checked in this order: the dummy popup, then program info when no
					// digits are typed, else the typed digits are confirmed at once.
					if (mDummyEventFlag) {
						Intent it = new Intent(ChannelPlayActivity.this, DummyImageActivity.class);
						it.putExtra("no", 10);
						ChannelPlayActivity.this.startActivity(it);
						break;
					}
					if (mSwitchToChannelNo.length() == 0) {
						showProgramInfo();
						break;
					}
					if (mChnoInputTimer != null) {
						mChnoInputTimer.cancel();
						mChnoInputTimer = null;
					}
					fireChannelSwitchByNumbers();
					break;
				case KeyEvent.KEYCODE_MENU:
				case KeyEvent.KEYCODE_F5:
					showMainMenu();
					break;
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
					// Key codes 0 to 9 are consecutive, so the offset from KEYCODE_0 is the digit.
					// Pressing 1 and then 2 shows "12" and switches 2000 ms after the last key
					// unless OK comes first; a third digit switches right away.
					mSwitchToChannelNo += String.valueOf(keyCode - KeyEvent.KEYCODE_0);
					showChInfo();
					if (mSwitchToChannelNo.length() == 3) {
						if (mChnoInputTimer != null) {
							mChnoInputTimer.cancel();
							mChnoInputTimer = null;
						}
						fireChannelSwitchByNumbers();
						break;
					}
					mChnoInputTimer = new Timer();
					mChnoInputTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									fireChannelSwitchByNumbers();
								}
							});
						}
					}, INPUT_CHNO_DELAY);
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					if (_video.isPlaying()) {
						_video.pause();
					} else {
						_video.start();
					}
					break;
				case KeyEvent.KEYCODE_MEDIA_REWIND:
					// Jumps 10,000 ms back; a paused video is started and paused again, so it
					// stays paused at the new position.
					_video.seekTo(_video.getCurrentPosition() - 10000);
					if (!_video.isPlaying()) {
						_video.start();
						_video.pause();
					}
					break;
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					// Jumps 10,000 ms forward, with the same handling for a paused video as
					// rewind.
					_video.seekTo(_video.getCurrentPosition() + 10000);
					if (!_video.isPlaying()) {
						_video.start();
						_video.pause();
					}
					break;
				case KeyEvent.KEYCODE_F3:
				case KeyEvent.KEYCODE_PROG_YELLOW:
					appendLog("Data force expired");
					SGChannels.forceExpire();
					SGContents.forceExpire();
					// the key is still reported as unhandled
					handled = false;
					break;
				case KeyEvent.KEYCODE_PROG_BLUE:
				case KeyEvent.KEYCODE_F2:
					// Toggles the on-screen log between visible and invisible.
					switch (_log.getVisibility()) {
						case View.INVISIBLE:
						case View.GONE:
							_log.setVisibility(View.VISIBLE);
							break;
						case View.VISIBLE:
							_log.setVisibility(View.INVISIBLE);
							break;
					}
					break;
				default:
					handled = false;
			}
			return handled;
		}

		/**
		 * Takes and clears the typed digits and hides the popup before checking them, so a wrong
		 * number leaves no partial entry. An unknown number shows a dialog and playback goes on.
		 */
		private void fireChannelSwitchByNumbers() {
			SGChannels.requestChannelNoList(new SGChannels.CBChannelNoListRequest() {
				@Override
				public void execute(ArrayList<String> channelNos) {
					String switchTo = mSwitchToChannelNo;
					mSwitchToChannelNo = "";
					_chPopup.setVisibility(View.INVISIBLE);
					if (channelNos.indexOf(switchTo) < 0) {
						new AlertDialog.Builder(ChannelPlayActivity.this)
								.setMessage("查無頻道 #" + switchTo + "！")
								.setPositiveButton(android.R.string.ok, null)
								.create().show();
					} else {
						openChannel(switchTo, null, false);
					}
				}
			});
		}
	}

	public class AdPlayingControl extends Control {

		@Override
		public boolean dispatchKeyEvent(int keyCode, KeyEvent event) {
			boolean handled = true;
			switch (keyCode) {
				// The skip key raises the click-through flag and returns to content from the
				// start, since -1 means no seek. For the preload ad, activatePlayer sets up the
				// channel first, and opens it itself while no program is known yet.
				case KeyEvent.KEYCODE_F1:
				case KeyEvent.KEYCODE_PROG_RED:
					mClickThroughFlag.raise();
					if (mPlayingPreloadAd) {
						activatePlayer();
					}
					preference().edit().putLong(LAST_AD_PLAYED, System.currentTimeMillis()).commit();
					if (mCurrentProgram != null) {
						playVideo(mCurrentProgram, -1);
					}
					showChInfo();
					revertControl(AdPlayingControl.class);
					break;
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					// OK counts as a click-through: the ad is marked played, and its stored URL is
					// cleared, since putting null removes the key. With a current program, its
					// position is stored as a resume point, so after DummyImageActivity returns,
					// launchVideo resumes there.
					mClickThroughFlag.raise();
					preference().edit().putLong(LAST_AD_PLAYED, System.currentTimeMillis()).putString(LAST_AD_ID, null).commit();
					if (mCurrentProgram != null) {
						mDbHelper.setVideoResumePoint(mCurrentProgram.getId(), _video.getCurrentPosition());
					}
					appendLog("Clickthrough, video paused at " + _video.getCurrentPosition());
					_adPlayer.stopPlayback();
					_adPlayer.setVisibility(View.INVISIBLE);
					Intent it = new Intent(ChannelPlayActivity.this, DummyImageActivity.class);
					it.putExtra("no", 9);
					ChannelPlayActivity.this.startActivity(it);
					break;
				case KeyEvent.KEYCODE_PROG_BLUE:
				case KeyEvent.KEYCODE_F2:
					switch (_log.getVisibility()) {
						case View.INVISIBLE:
						case View.GONE:
							_log.setVisibility(View.VISIBLE);
							break;
						case View.VISIBLE:
							_log.setVisibility(View.INVISIBLE);
							break;
					}
					break;
				default:
					handled = false;
			}
			return handled;
		}

	}

	/**
	 * Every 500 ms, after a 10 ms delay, reports the position to program info on the UI thread and
	 * checks the insertion ads. The first tick with ads only records the position. After that, the
	 * first ad whose bookmark lies in [lastTriggeredAt, cur] plays; for last 12000, cur 12500 and
	 * bookmark 12300, the ad starts and content later resumes at 12500. A live click-through flag
	 * is consumed in place of one ad.
	 */
	class VideoPlayTimer extends Timer {

		private int lastTriggeredAt = 0;

		void start() {
			schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							int cur = _video.getCurrentPosition();
							if (mProgramInfoFragment != null) {
								mProgramInfoFragment.updateCurrentPosition(cur);
							}
							if (mInsertionAds == null || mInsertionAds.isEmpty()) {
								return;
							}
							// A position of 0 is taken as not yet recorded, so ticks keep
							// resetting the baseline until playback moves.
							if (lastTriggeredAt == 0) {
								lastTriggeredAt = cur;
								return;
							}
							for (CAd ad : mInsertionAds) {
								int bookmark = (int) ad.getBookmark();
								if (lastTriggeredAt <= bookmark && bookmark <= cur) {
									appendLog("lastTri=" + lastTriggeredAt + ", book=" + bookmark + ", cur=" + cur);
									if (mClickThroughFlag.isValid()) {
										appendLog("ClickThrough consumed");
										mClickThroughFlag.consume();
										break;
									}
									mCurrentAd = ad;
									appendLog("Play ad");
									playAd(mCurrentAd.getVASTUrl(), cur);
									break;
								} else if (bookmark > cur) {
									// In the sorted list every later ad is also ahead of cur, so
									// the scan stops.
									break;
								}
							}
							lastTriggeredAt = cur;
						}
					});
				}
			}, 10, 500);
		}
	}

	/**
	 * Lives in memory as the time it was raised or read, and in preferences as a boolean. The
	 * constructor turns a stored true into a five-minute window from now and clears the stored
	 * value, so it carries over only to the next creation. consume zeroes the time, which leaves
	 * the flag expired.
	 */
	class ClickThroughFlag {
		/**
		 * Five minutes, 300,000 ms.
		 */
		static final long EXPIRE_TIME = 1000 * 60 * 5;

		private long flagReadTime = 0;

		ClickThroughFlag() {
			SharedPreferences p = preference();
			if (p.getBoolean(FLAG_AD_CLICKTHROUGH, false)) {
				flagReadTime = System.currentTimeMillis();
			}
			p.edit().putBoolean(FLAG_AD_CLICKTHROUGH, false).commit();
		}

		void raise() {
			flagReadTime = System.currentTimeMillis();
			preference().edit().putBoolean(FLAG_AD_CLICKTHROUGH, true).commit();
		}

		void consume() {
			flagReadTime = 0;
		}

		boolean isValid() {
			return System.currentTimeMillis() - flagReadTime < EXPIRE_TIME;
		}
	}

	/**
	 * An ad control that arrives while an overlay is current is only queued as mLastControl, so
	 * the overlay keeps the keys and its revert hands them to the ad. In any other case the
	 * current control becomes the one to revert to. For example, if an ad starts while the channel
	 * list is open, keys stay with the list until hideChannelList, then go to the ad control.
	 */
	private void changeControl(Control newControl) {
		if (newControl instanceof AdPlayingControl && !(mControl instanceof VideoPlayingControl)) {
			mLastControl = newControl;
		} else {
			mLastControl = mControl;
			mControl = newControl;
		}
	}

	/**
	 * Acts only if the current control is of clazz, so a stale revert does nothing. It falls back
	 * to VideoPlayingControl when nothing is stored.
	 */
	private void revertControl(Class<?> clazz) {
		if (clazz.isInstance(mControl)) {
			if (mLastControl != null) {
				mControl = mLastControl;
			} else {
				mControl = new VideoPlayingControl();
			}
			mLastControl = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches go to the gesture listener with a null view, and its results come back through
		// onGestureDone.
		return mGestureListener.onTouch(null, event);
	}

	@Override
	public void onGestureDone(String gestureString) {
		// Each gesture becomes a key press through onKeyDown, as from a remote. Back-and-forth
		// strokes open the main menu, DR toggles the log, and UL is the ad skip key; unmatched
		// strings do nothing.
		if (gestureString.equals("")) { // Tap
			onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		} else if (gestureString.equals("D")) { // Down
			onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		} else if (gestureString.equals("U")) { // Up
			onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		} else if (gestureString.equals("L")) { // Left
			onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		} else if (gestureString.equals("R")) { // Right
			onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		} else if (gestureString.equals("LR") || gestureString.equals("RL")) {
			onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		} else if (gestureString.equals("UD") || gestureString.equals("DU")) {
			onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		} else if (gestureString.equals("DR")) {
			onKeyDown(KeyEvent.KEYCODE_PROG_BLUE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_BLUE));
		} else if (gestureString.equals("UL")) {
			onKeyDown(KeyEvent.KEYCODE_PROG_RED, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED));
		}
	}

	@Override
	public void onGestureCancel() {
	}

	@Override
	public void onBufferExhausted() {
		// Called when the pipe's buffer runs dry; the video stays paused until onBufferCharged
		// starts it again.
		appendLog("Buffer exhausted, stop playing");
		_video.pause();
	}

	@Override
	public void onBufferCharged() {
		appendLog("Buffer charged, resume playing");
		_video.start();
	}

	@Override
	public void onHttpRequest(HttpRequest request, HttpContext context) {
		// Logs the method and URL of each request that passes through the pipe.
		appendLog(PipeControl.getMethod(request) + " " + PipeControl.extractUrl(request));
	}

	@Override
	public void onPipeConnected(Socket socket) {
		appendLog("Pipe connected");
	}

	@Override
	public void writeLog(String log) {
		appendLog(log);
	}

}
