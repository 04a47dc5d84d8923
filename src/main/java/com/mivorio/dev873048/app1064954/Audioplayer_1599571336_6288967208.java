/*
 * Shows a track list and drives playback through a bound AudioService, with extra actions for
 * track info, sharing, setting sounds and caching. In onCreate the playlist is either built at
 * once from resource arrays or requested from the playlist manager service; that service answers
 * with local broadcasts, and PlaylistManagerReceiver then replaces the playlist field, merges it
 * into the audio service and refreshes the adapter. onStart binds to AudioService and registers
 * three local receivers, and onStop undoes both. Playback commands go out as startService intents,
 * and the service's broadcasts update the seek bar, title and buttons only while the service holds
 * a playlist matching this one. Shuffle and repeat choices are stored in shared preferences, and
 * those stored values win whenever the modes are read back.
 */
package com.mivorio.dev873048.app1064954;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity handles its own control-button clicks and the adapter's row-click and context-menu
 * callbacks, which is why refreshPlaylistAdapter passes this three times to TrackListAdapter.
 */
public class Audioplayer_1599571336_6288967208 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * One helper shared by every instance; isParentReachable asks it whether the parent screen can
	 * be reached with the material theme.
	 */
	private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();
	
	private int swatchColor;
	private String statusText;
	/**
	 * Null until playbackConnection connects, and cleared again in onDestroy, so nearly every
	 * method null-checks it before sending commands or reading state.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set only by cacheConnection; when it is null, the cache actions in onContextItemSelected
	 * fall back to starting AudioCacheService with an explicit intent.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop, so no reconciliation pass outlives the visible activity.
	 */
	private PlaylistCacheTask cacheTask;
	/**
	 * Inflated when dialog 2 is first created, then filled on every showing by onPrepareDialog;
	 * onSaveInstanceState also reads its scroll view.
	 */
	private View trackInfoView;
	/**
	 * The track-info fields below are written into the saved-state bundle and read back in
	 * onCreate, so an open info dialog survives a configuration change with its text and scroll
	 * offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; it is non-null while dialog 3 is pending and is saved
	 * as a Parcelable, so onCreate can tell that a fetch was underway.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the uri of the last live stream whose info lookup came back null or empty;
	 * isNewBadHtml compares against it so the same stream is not queried again. It is written from
	 * a task listener callback, and volatile makes that write visible to other threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist the manager must expand; it decides
	 * whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 starts as soon as both the service and the playlist are ready; both
	 * places that act on it clear it so playback starts only once.
	 */
	private boolean autoPlayFirstTrack;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null before the menu is built or when the refresh action was removed; startRefreshAnimation
	 * then sets startProgressWhenReady so onCreateOptionsMenu can start the spinner later.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set in onCreate when the
	 * playlist is expandable and kept across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is on screen; the dialog's OK and cancel handlers clear it, and
	 * onSaveInstanceState only reads the scroll offset while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist on screen; on service connect it may be replaced by the service's own instance
	 * so both sides share one current index and shuffle order.
	 */
	private Playlist playlist;
	private CacheBinding cacheListener;
	
	private SeekBar seekBar;
	private TextView timeCurrentTextView;
	private TextView timeTotalTextView;
	private TextView trackTitleTextView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * -1 until onCreate resolves it through AppInfo.getAppId.
	 */
	int sourceId = -1;
	/**
	 * Pending sound request while permission dialogs or the settings screen are open: the menu
	 * type (1 ringtone, 2 notification, 3 alarm) and the row index. Both are -1 when nothing is
	 * pending and are reset on every cancel or completion path.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Reused by showToast so a new message replaces the text of the one on screen instead of
	 * queueing another toast.
	 */
	private Toast toast = null;
	
	/**
	 * Defaults until applyThemeColors runs at the end of onCreate and again when the toolbar
	 * swatch arrives.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * bindRequested is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds if either is set, so a bind still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags decide which context-menu and options entries exist and whether the matching
	 * handlers act.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareTrackEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Flipped on every blink tick, so the current-time text alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity;
	 * callbacks from info tasks post their dialog work through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Row to play, taken from the "AutoPlayTrack" extra only on a fresh start; -1 means none, and
	 * whichever of playbackConnection or refreshPlaylistAdapter acts first consumes it.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; a value is restored only if both use
	 * the same key.
	 */
	private static final String SAVED_INSTANCE_TRACK_INFO_TASK = "GettingTrackInfo";
	private static final String SAVED_INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_INSTANCE_TASK_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_INSTANCE_LAST_BAD_HTML = "LastBad7Html";
	private static final String SAVED_INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_INSTANCE_PROGRESS_STATE = "StartProgressWhenActionReady";
	private static final String SAVED_INSTANCE_REFRESH_STATE = "NeedRefreshAction";
	private static final String SAVED_INSTANCE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String SAVED_INSTANCE_STATUS_TEXT = "StatusText";
	
	/**
	 * Once bound, this connection reconciles the activity's playlist with the service's and then
	 * handles any pending autoplay request.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder wraps a reference to the service; the null checks on audioService below
			// cover a reference that yields nothing.
			audioService = ((ServiceBinder<AudioService>) service).serviceRef.get();
			serviceBound = true;
			
			// Runs first so the seek bar, times and buttons reflect what the service is doing
			// before any playlist swap.
			refreshPlaybackUi();
			
			// Picks the pause blink back up when the service was already paused on this playlist,
			// for example after returning to the screen.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that matches this one replaces the local instance,
				// so the adapter and the service work on the same object. A non-empty playlist
				// that does not match is left alone, and only an empty or missing one is
				// overwritten with ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumeOnStart(false);
						
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);
				}
				
				// A requested row wins over the first-track request; both flags are cleared so
				// refreshPlaylistAdapter cannot start the same playback again.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirstTrack = false;
				}
				else if (autoPlayFirstTrack)
				{
					playTrackAt(0);
					autoPlayFirstTrack = false;
				}
			}
			
			updateModeIndicators();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = ((ServiceBinder<AudioCacheService>) service).serviceRef.get();
			cacheServiceBound = true;
			
			// Selects the working cache file and merges this screen's own cache file into it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Audioplayer_1599571336_6288967208_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			// Dropping the listener together with the binding leaves no callback pointing at a
			// dead service.
			cacheListener = null;
		}
	};
	
	// Toggles the current time text on and off while playback is paused
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (timeCurrentTextView != null)
			{
				// Applies the current phase and then flips it, so consecutive ticks alternate; it
				// does nothing before the time view has been looked up.
				timeCurrentTextView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Polls the service once a second and reschedules itself only while the service reports
	 * playing, so pausing or stopping ends the loop without an explicit cancel.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the bar then gets -1 and the
					// text shows "0:00".
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(formatTime(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getAnalyticsEventName() 
	{ 
		return "Audio".toLowerCase() + "_event"; 
	}
	
	/**
	 * The share item is pinned to the action bar when sharing is enabled and removed otherwise.
	 * The refresh item is kept only when needRefreshAction is set, and refreshMenuItem captures it
	 * so a spinner requested before the menu existed can start now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareEnabled)
		{
			// Set up the share menu item as an action
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) 
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (share != null) 
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else 
		{
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) 
		{
			// Add the refresh action
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) 
			{
				startRefreshAnimation();
			}
		} 
		else 
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	/**
	 * Checks the submenu entries that match the current modes; any shuffle mode other than
	 * SEQUENTIAL checks the "on" entry, and a repeat mode outside ONE_TRACK and ALL_TRACKS leaves
	 * the "off" entry checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		int menuItemId;
		
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null)
		{
			SubMenu sm = shuffleMode.getSubMenu();
			if (sm != null)
			{
				menuItemId = R.id.shuffle_mode_off;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				if (shuffle != Playlist.ShuffleMode.SEQUENTIAL)
				{
					menuItemId = R.id.shuffle_mode_on;
				}
				MenuItem mi = sm.findItem(menuItemId);
				if (mi != null)
				{
					mi.setChecked(true);
				}
			}
		}
		
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null)
		{
			SubMenu sm = repeatMode.getSubMenu();
			if (sm != null)
			{
				menuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat)
				{
					case ONE_TRACK:
					{
						menuItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						menuItemId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}
				MenuItem mi = sm.findItem(menuItemId);
				if (mi != null)
				{
					mi.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// handle item selection
		boolean handled = false;
		switch (item.getItemId()) 
		{
			// With a prepared service, the text is "listening to <title>" plus the current item's
			// shareable uri, joined by a space. Without one, describeTrack formats the playlist's
			// current item. If both give nothing, the app name fills the same template.
			case R.id.share:
			{
				String message = "";
				
				if (audioService != null && audioService.isPrepared()) 
				{
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is not a real title, so it is left out of the
					// message.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) 
					{
						message = getString(R.string.listening_to, title);
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) 
					{
						if (message.length() > 0) 
						{
							message += " ";
						}
						message += audioItem.uri;
					}
					
				}
				else 
				{
					if (playlist != null && playlist.getCurrentIndex() != -1) 
					{
						message = describeTrack(playlist.getCurrentItem());
					}
				}
				
				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
				}
				
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				// Stores the scroll position before the reload so restoreListPosition can return
				// to it when the new playlist arrives.
				saveListPosition();
				expandPlaylist();
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast toast = Toast.makeText(Audioplayer_1599571336_6288967208.this, R.string.no_current_track, Toast.LENGTH_LONG);
				toast.show();
				
				handled = true;
				break;
			}
			// The shuffle and repeat entries only change modes; the resulting checked state is
			// shown the next time onPrepareOptionsMenu runs.
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffle, null);
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffle, null);
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
					handled = true;
				}
				break;
			}
			// Stop goes through startService with the service's own stop action, so the command
			// reaches the service even while it is not bound.
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
			default:
			{
				break;
			}
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Dialog 2 is the track-info alert and dialog 3 the indeterminate progress shown while info
	 * loads. Both are managed dialogs: they are created once here, refilled in onPrepareDialog on
	 * each showDialog, and discarded with removeDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch(id)
		{
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				android.support.v7.app.AlertDialog ad = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Clearing the flag keeps onSaveInstanceState from recording a
								// scroll offset for a dialog that is gone.
								Audioplayer_1599571336_6288967208.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								Audioplayer_1599571336_6288967208.this.showingTrackInfo = false;
							}
						}).create();
				
				dialog = ad;
				break;
			}
			case 3:
			{
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog stops the running fetch, forgets the item
						// and discards the dialog, so a later request builds a fresh one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							Audioplayer_1599571336_6288967208.this.removeDialog(3);
						}
					}
				});
				
				dialog = pd;
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// For dialog 2 each optional field shows its heading, divider and text only when the value
		// is non-empty; otherwise all three are GONE so no empty section remains.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView tv = null;
				
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					String titleData = trackInfoTitle;
					// A missing or empty title is replaced by the track_has_no_title string, so
					// the title row is never blank.
					if (titleData == null || titleData.length() == 0)
					{
						titleData = getString(R.string.track_has_no_title);
					}
					tv.setText(titleData);
				}
				
				View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				String tagData = trackInfoArtist;
				if (tagData != null && tagData.length() > 0)
				{
					if (artistHeader != null) artistHeader.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(tagData);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeader != null) artistHeader.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				
				View albumHeader = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				tagData = trackInfoAlbum;
				if (tagData != null && tagData.length() > 0)
				{
					if (albumHeader != null) albumHeader.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(tagData);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeader != null) albumHeader.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				
				View yearHeader = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				tagData = trackInfoYear;
				if (tagData != null && tagData.length() > 0)
				{
					if (yearHeader != null) yearHeader.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(tagData);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeader != null) yearHeader.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				
				View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				tagData = trackInfoShoutcast;
				if (tagData != null && tagData.length() > 0)
				{
					if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(tagData);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeader != null) shoutcastHeader.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				
				View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				tagData = trackInfoDescription;
				if (tagData != null && tagData.length() > 0)
				{
					if (descriptionHeader != null) descriptionHeader.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(tagData);
						descriptionView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posting defers the scroll until the view has been laid out; it
							// restores the offset saved before a configuration change, which is 0
							// for a fresh dialog.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, Audioplayer_1599571336_6288967208.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeader != null) descriptionHeader.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionView != null) descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// The item is copied to a final local so the listeners below keep the right track even
			// if the field is cleared meanwhile.
			final AudioItem infoItem = trackInfoItem;
			if (infoItem != null)
			{
				// Live streams need a stream-info lookup, but only when the uri differs from
				// lastBadHtml; a stream that already failed goes straight to the dialog with empty
				// info.
				if (infoItem.type.isLiveStream())
				{
					if (isNewBadHtml(infoItem.uri))
					{
						trackInfoItem = infoItem;
						
						TrackInfoTask.TrackInfoListener listener = new TrackInfoTask.TrackInfoListener()
						{
							@Override
							public void onTaskComplete(String html, ShoutcastInfo result, boolean success, boolean cancelled)
							{
								// A null result, or one identical to the shared
								// ShoutcastInfo.empty() instance, marks this uri as bad so the
								// next request skips the network.
								if (result == null || result == ShoutcastInfo.empty())
								{
									lastBadHtml = infoItem.uri;
								}
								showTrackInfo(infoItem, result);
							}
						};
						
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[] { infoItem.uri });
						// Each branch returns after starting its work so the error toast at the
						// end of this block runs only when there is no item.
						return;
					}
					
					showTrackInfo(infoItem, ShoutcastInfo.empty());
					return;
				}
				
				trackInfoItem = infoItem;
				
				// For files and assets the listener clears the task state and posts the dialog
				// switch to the handler. A non-null result fills the title, album, artist and year
				// tags, while a null result only shows an error toast.
				TrackInfoListener listener = new TrackInfoListener()
				{
					@Override
					public void onTrackInfo(final TrackInfo result)
					{
						trackInfoTask = null;
						trackInfoItem = null;
						
						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									
									if (result != null)
									{
										trackInfoTitle = result.title;
										trackInfoAlbum = result.album;
										trackInfoArtist = result.artist;
										trackInfoYear = result.year;
										// An empty stream-info section keeps that block hidden for
										// ordinary tracks.
										trackInfoShoutcast = "";
										trackInfoDescription = infoItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
									else
									{
										Toast toast = Toast.makeText(Audioplayer_1599571336_6288967208.this, R.string.error_audio_information_not_available, Toast.LENGTH_LONG);
										toast.show();
									}
								}
							});
						}
					}
				};
				
				// Assets are opened from the playlist folder when it is set: with folder "music"
				// and uri "a.mp3" the path is "music/a.mp3", and with no or empty folder the uri
				// is used unchanged.
				if (infoItem.isAsset())
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					trackInfoTask = assetInfoTask;
					try {
						String fileName = infoItem.uri;
						String assetsFolder = (playlist != null) ? playlist.folder : null;
						String filePath = (assetsFolder != null && !"".equals(assetsFolder)) ? assetsFolder + "/" + fileName : fileName;
						assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3);
									Toast toast = Toast.makeText(Audioplayer_1599571336_6288967208.this, R.string.error_audio_information_not_available, Toast.LENGTH_LONG);
									toast.show();
								}
							});
						}
						return;
					}
				}
				
				// Anything that is neither a live stream nor an asset has its metadata read from
				// the uri by a remote task.
				RemoteMetadataTask metadataTask = new RemoteMetadataTask(listener);
				trackInfoTask = metadataTask;
				metadataTask.execute(new String[] { infoItem.uri });
				return;
			}
			
			// Reached only when dialog 3 was shown with no item, for example when no fetch was
			// pending after recreation.
			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
						Toast toast = Toast.makeText(Audioplayer_1599571336_6288967208.this, R.string.error_audio_information_not_available, Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}
		}
	}
	
	/**
	 * May be called from a task callback, so the task fields are cleared at once and all dialog
	 * work is posted to the handler.
	 */
	void showTrackInfo(final AudioItem infoItem, final ShoutcastInfo shoutcastInfo)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(infoItem, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(infoItem.uri);
				}
			});
		}
	}
	
	/**
	 * With real stream info the title becomes the item title, two line separators and the stream
	 * title; the stream section lists online or offline status, current and unique listeners,
	 * peak, maximum and bitrate, one per line. Artist, album and year are blanked because streams
	 * supply none.
	 */
	private void fillTrackInfo(AudioItem infoItem, ShoutcastInfo info)
	{
		String shoutcast;
		
		if (info != null && info != ShoutcastInfo.empty())
		{
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getStreamTitle().length() > 0 ? infoItem.title + separator + separator + info.getStreamTitle() : infoItem.title;
			
			// Any non-zero status counts as online.
			String statusString = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
			statusString = statusString + separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			statusString = statusString + separator + getString(R.string.metadata_peak_listeners, info.peakListeners);
			statusString = statusString + separator + getString(R.string.metadata_max_listeners, info.maxListeners);
			statusString = statusString + separator + getString(R.string.metadata_bitrate, info.bitrate);
			shoutcast = statusString;
		}
		else
		{
			trackInfoTitle = infoItem.title;
			shoutcast = "";
		}
		
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = infoItem.description;
	}
	
	/**
	 * Reads the row stored by saveListPosition from this activity's private preferences,
	 * defaulting to the top row 0.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// When no row is fully visible the result is -1, which is stored as 0 so a restore
			// scrolls to the top instead of an invalid position.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					
					// Player state and current index are stored next to the scroll row; commit
					// writes them synchronously before onPause returns.
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	@Override
	public final void onTrackSelected(int itemIndex)
	{
		// Negative indexes, such as a row that is no longer bound, are ignored.
		if (itemIndex < 0)
		{
			return;
		}
		
		playTrackAt(itemIndex);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * The group id of each entry encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share,
	 * 6 info) and the item id carries the row index, which onContextItemSelected decodes. The
	 * ringtone entry appears only on devices with a phone radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int itemIndex)
	{
		if (playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && hasPhoneService())
			{
				contextMenu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationSoundEnabled)
			{
				contextMenu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmSoundEnabled)
			{
				contextMenu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareTrackEnabled)
			{
				contextMenu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem contextMenuItem)
	{
		// The context menu stores the track index as the item id and the action as the group id
		// (see onCreateTrackContextMenu). An id of -1 means the item is not a track row.
		int itemIndex = contextMenuItem.getItemId();
		if (itemIndex == -1)
		{
			return super.onContextItemSelected(contextMenuItem);
		}
		
		int groupId = contextMenuItem.getGroupId();
		
		switch(groupId)
		{
			// Groups 1 to 3 first need the system write-settings permission on Android M and
			// later, then storage permission; both steps keep the sound type and row in the
			// pending fields.
			case 1:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestStorageAndSet(1, itemIndex);
					}
					else
					{
						requestWriteSettingsAndSet(1, itemIndex);
					}
				}
				break;
			}
			case 2:
			{
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestStorageAndSet(2, itemIndex);
					}
					else
					{
						requestWriteSettingsAndSet(2, itemIndex);
					}
				}
				break;
			}
			case 3:
			{
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestStorageAndSet(3, itemIndex);
					}
					else
					{
						requestWriteSettingsAndSet(3, itemIndex);
					}
				}
				break;
			}
			case 4:
			{
				if (shareTrackEnabled)
				{
					// The row's description is sent as plain text, or "listening to" with the app
					// name when the row has no title or uri.
					Intent sendIntent = null;
					
					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null)
						{
							String message = describeTrack(audioItem);
							if (message.length() == 0)
							{
								message = getString(R.string.listening_to, AppInfo.getAppName(this, sourceId));
							}
							
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
						{
							Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
							toast.show();
						}
					}
					else
					{
						Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
						toast.show();
					}
					
					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			}
			case 6:
			{
				// Storing the item and then showing dialog 3 makes onPrepareDialog pick it up and
				// start the fetch.
				if (playlist != null)
				{
					final AudioItem infoItem = playlist.getItem(itemIndex);
					if (infoItem != null)
					{
						Audioplayer_1599571336_6288967208.this.trackInfoItem = infoItem;
						showDialog(3);
					}
				}
				break;
			}
			// Download and then play: a PendingIntent aimed at AudioService carries the row,
			// playlist id, manager prefix, title and a nested PendingIntent that reloads the saved
			// playlist JSON, so the cache service can start playback once the file is local. Each
			// PendingIntent gets its own RequestCodes.next() code so one does not replace another.
			case 11:
			{
				if (playlist != null)
				{
					final AudioItem item = playlist.getItem(itemIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						
						Playlist currentPlaylist = playlist;
						String trackTitle = item.title;
						
						Intent autoPlayIntent = new Intent("com.mivorio.dev873048.app1064954.audio.action.PLAY", null, this, AudioService.class);
						autoPlayIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", itemIndex);
						autoPlayIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							autoPlayIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						autoPlayIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1599571336_6288967208_PlaylistManager.getPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
						{
							autoPlayIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TITLE", trackTitle);
						}
						
						Intent refreshPlaylistIntent = Audioplayer_1599571336_6288967208_PlaylistManager.createLoadIntent(this, "Audioplayer_1599571336_6288967208_playlist.json");
						autoPlayIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), refreshPlaylistIntent, 0));
						
						PendingIntent intent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
						if (intent != null)
						{
							// A bound cache service is called directly; otherwise the same
							// request, with autoplay on, is sent as a start intent.
							if (audioCacheService != null)
							{
								audioCacheService.download(item.uri, false, true, intent);
							}
							else
							{
								Intent serviceIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", item.uri);
								serviceIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY_INTENT", intent);
								startService(serviceIntent);
							}
							
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
				break;
			}
			case 12:
			{
				// Download only: the same two routes as above, but with autoplay off; live streams
				// and items that are not downloadable are skipped.
				if (playlist != null)
				{
					final AudioItem item = playlist.getItem(itemIndex);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							Intent serviceIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", item.uri);
							serviceIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
						else
						{
							audioCacheService.downloadFile(item.uri);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancelling is possible only through the bound cache service.
				if (playlist != null && audioCacheService != null)
				{
					final AudioItem item = playlist.getItem(itemIndex);
					if (item != null)
					{
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			case 14:
			case 15:
			{
				playTrackAt(itemIndex);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing; startPosition and resume are reset first so a later start begins
			// at the top.
			case 16:
			{
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
				{
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);
					
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}
			case 17:
			{
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
				{
					audioService.startPosition = 0;
					audioService.setResumeOnStart(false);
					
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			// Rewinds the row if it is the one playing and resets its cached size to 0 either way,
			// provided the cache service is bound; rows are redrawn only when something changed.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
					{
						audioService.startPosition = 0;
						audioService.setResumeOnStart(false);
						audioService.seekTo(0);
						
						if (audioCacheService != null)
						{
							audioCacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
						changed = true;
					}
					
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 19:
			{
				if (playlist != null)
				{
					final AudioItem item = playlist.getItem(itemIndex);
					if (item != null)
					{
						// Deletion uses the bound cache service or, failing that, a DELETE start
						// intent with the item's uri.
						if (audioCacheService == null)
						{
							Intent serviceIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", item.uri);
							startService(serviceIntent);
						}
						else
						{
							audioCacheService.deleteItem(item.uri);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(contextMenuItem);
			}
		}
		
		// Every listed group, even one whose conditions were not met, reports the item as
		// consumed.
		return true;
	}
	
	@Override
	public void onClick(View v) 
	{
		if (v == null) 
		{
			return;
		}
		int id = v.getId();
		
		if (id == R.id.play) 
		{
			// Play pushes this playlist to the service and plays its current index, or index 0
			// when there is no playlist, with player type 0.
			if (audioService != null) 
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} 
		else if (id == R.id.pause) 
		{
			if (audioService != null) 
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} 
		else if (id == R.id.stop) 
		{
			if (audioService != null) 
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} 
		else if (id == R.id.prev) 
		{
			// While the service plays this playlist, previous goes through the service; otherwise
			// only the local selection moves and the rows are redrawn, with no playback.
			if (isPlayingCurrentPlaylist()) 
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} 
			else if (playlist != null) 
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) 
				{
					adapter.notifyDataSetChanged();
				}
			} 
			else 
			{
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		} 
		else if (id == R.id.next) 
		{
			if (isPlayingCurrentPlaylist()) 
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} 
			else if (playlist != null) 
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) 
				{
					adapter.notifyDataSetChanged();
				}
			} 
			else 
			{
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode shuffle = getShuffleMode();
			if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
			{
				shuffle = Playlist.ShuffleMode.SHUFFLE;
				String message = getString(R.string.audio_shuffle_is_on);
				setPlaylistMode(shuffle, message);
			}
			else
			{
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
				String message = getString(R.string.audio_shuffle_is_off);
				setPlaylistMode(shuffle, message);
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeat = getRepeatMode();
			
			// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
			// with a toast at each step.
			switch (repeat)
			{
				case OFF:
				{
					repeat = Playlist.RepeatMode.ONE_TRACK;
					String message = getString(R.string.repeating_current_song);
					setRepeatMode(repeat, message);
					break;
				}
				case ONE_TRACK:
				{
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					String message = getString(R.string.repeating_all_songs);
					setRepeatMode(repeat, message);
					break;
				}
				case ALL_TRACKS:
				{
					repeat = Playlist.RepeatMode.OFF;
					String message = getString(R.string.repeat_is_off);
					setRepeatMode(repeat, message);
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}
	
	/**
	 * Hands the manager a playlist template (name, source, modes, class) through its static
	 * current-playlist slot, then asks it to expand the tracks from the four resource arrays and
	 * save the result as JSON. The answer arrives as PLAYLIST_EXPANDED or ERROR, and both stop the
	 * spinner started here.
	 */
	private void expandPlaylist() 
	{
		Intent expandIntent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571336_6288967208.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1599571336_6288967208_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audioplayer_1599571336_6288967208/playlist_20";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = this.getClass().getName();
		
		Audioplayer_1599571336_6288967208_PlaylistManager.setCurrentPlaylist(expander.build());
		
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1599571336_6288967208_track_files);
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1599571336_6288967208_track_titles);
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1599571336_6288967208_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1599571336_6288967208_track_types);
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audioplayer_1599571336_6288967208_playlist.json");
		expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		
		startRefreshAnimation();
	}

	// Hands the newly loaded playlist to the service, keeping its current track where possible
	private void mergeServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or new playlist nothing changes, and a service with no playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				// When the service still holds the old playlist, its index is kept as is; when it
				// holds an unrelated playlist the method returns and the service is left
				// untouched.
				if (!servicePlaylist.isEqualTo(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the item the
					// service is playing; otherwise the new list is searched by item and then by
					// uri, so a reordered or reloaded list keeps the same track selected.
					if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the player state lets the new playlist report the same playing or paused
				// state to its rows.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * The manager reuses the saved JSON if it is younger than the limit: 86400000 ms is 24 hours,
	 * and onCreate passes 0 when track-info state is pending. The outcome arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis) 
	{
		Intent loadIntent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571336_6288967208.PlaylistManager.action.LOAD", null, this, Audioplayer_1599571336_6288967208_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audioplayer_1599571336_6288967208_playlist.json");
		loadIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}
	
	private static boolean isExternalStorageMounted() 
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private void savePlaylistToFile() 
	{
		Intent saveIntent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571336_6288967208.PlaylistManager.action.SAVE", null, this, Audioplayer_1599571336_6288967208_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audioplayer_1599571336_6288967208_playlist.json");
		
		// The playlist is handed over through the manager's static slot before the service starts,
		// because the save intent itself carries only the file name.
		Audioplayer_1599571336_6288967208_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(saveIntent);
	}
	
	/**
	 * Without the menu item yet, the request is remembered in startProgressWhenReady and
	 * onCreateOptionsMenu starts the spinner.
	 */
	private void startRefreshAnimation() 
	{
		boolean retry;
		
		if (refreshMenuItem != null) 
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			retry = false;
		}
		else
		{
			retry = true;
		}
		
		startProgressWhenReady = retry;
	}
	
	private void stopRefreshAnimation() 
	{
		if (refreshMenuItem != null) 
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll row.
	 */
	private void refreshPlaylistAdapter() 
	{
		if (recyclerView == null) 
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null) 
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1599571336_6288967208));
		} 
		else 
		{
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) 
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListPosition();
		
		// A pending autoplay starts only when the service is stopped or paused on a different
		// playlist, so a running track is not interrupted; the request is consumed whether or not
		// it played.
		if (playlist != null && audioService != null) 
		{
			if (autoPlayTrack >= 0) 
			{
				boolean playTrack = false;
				
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()) 
				{
					// nothing is playing:
					// start it
					playTrack = true;
				}
				else if (audioService.isPaused() && !samePlaylist) 
				{
					// we are paused on a different playlist:
					// play this track anyways
					playTrack = true;
				}
				
				if (playTrack) 
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirstTrack = false;
			} 
			else if (!autoPlayFirstTrack) 
			{
				// nothing to do
			} 
			else 
			{
				boolean playTrack = false;
				
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped()) 
				{
					// nothing is playing:
					// start it
					playTrack = true;
				} 
				else if (audioService.isPaused() && !samePlaylist) 
				{
					// we are paused on a different playlist:
					// play this track anyways
					playTrack = true;
				}
				
				if (playTrack) 
				{
					playTrackAt(0);
				}
				autoPlayFirstTrack = false;
			}
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Setup order matters: controls and list first, then saved state, then loading the
		// playlist, and theme colors last so they reach the inflated views.
		super.onCreate(savedInstanceState);

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audioplayer_1599571336_6288967208_activity_title);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1, View.NO_ID, makes the inflated controls keep their own id,
			// which onToolbarSwatchReady looks up as music_controls.
			stub.setInflatedId(-1);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		
		// Later code uses recyclerView without null checks, so the audio_main layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (sourceId == -1)
		{
			sourceId = AppInfo.getAppId(this);
		}
		
		boolean haveTrackInfoState;
		
		if (savedInstanceState != null)
		{
			haveTrackInfoState = savedInstanceState.getBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO);
			showingTrackInfo = haveTrackInfoState;
			lastBadHtml = savedInstanceState.getString(SAVED_INSTANCE_LAST_BAD_HTML);
			// A pending info item counts as track-info state even if the dialog was not showing,
			// which makes the playlist load below pass 0 as its age limit.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_INSTANCE_TRACK_INFO_TASK);
			if (trackInfoItem != null)
			{
				haveTrackInfoState = true;
			}

			trackInfoTitle = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION);
			
			trackInfoScrollY = savedInstanceState.getInt(SAVED_INSTANCE_TASK_SCROLL_Y, 0);
			
			statusText = savedInstanceState.getString(SAVED_INSTANCE_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean(SAVED_INSTANCE_PROGRESS_STATE);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_INSTANCE_REFRESH_STATE);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_INSTANCE_PLAYLIST_EXPANDABLE);
		}
		else
		{
			haveTrackInfoState = false;
		}
		
		Intent intent = getIntent();
		// Autoplay is read only on a fresh start, so a rotation does not restart the requested
		// track.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayFirstTrack = false;
		
		// If the manager is idle, an expandable playlist is loaded from its saved JSON and a fixed
		// one is built right away from the resource arrays and shown. If the manager is busy, only
		// the refresh flag is set on a fresh start and the spinner resumes while expanding.
		if (!Audioplayer_1599571336_6288967208_PlaylistManager.isLoadingOrExpanding(this)) 
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1599571336_6288967208_track_types, R.array.Audioplayer_1599571336_6288967208_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				
				long maxAge = (!showingTrackInfo && !haveTrackInfoState) ? 86400000L : 0L;
				loadPlaylistWithMaxAge(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.name = "Audioplayer_1599571336_6288967208/playlist_20";
				Playlist.PlaylistExpander withTracks = expander.loadTracks(this, R.array.Audioplayer_1599571336_6288967208_track_files, R.array.Audioplayer_1599571336_6288967208_track_titles, R.array.Audioplayer_1599571336_6288967208_track_descriptions, R.array.Audioplayer_1599571336_6288967208_track_types);
				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.className = this.getClass().getName();
				
				playlist = withTracks.build();
				refreshPlaylistAdapter();
			}
		} 
		else 
		{
			if (savedInstanceState == null) 
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1599571336_6288967208_track_types, R.array.Audioplayer_1599571336_6288967208_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if (Audioplayer_1599571336_6288967208_PlaylistManager.isExpanding(this)) 
			{
				startRefreshAnimation();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		// The rotation at creation time is recorded in lastRotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		
		// -1 tells applyThemeColors to take its colors from the toolbar theme.
		applyThemeColors(-1);
	}
	
	@Override
	public void onStart() 
	{
		super.onStart();
		
		playMode = PodcastPreferences.getPlayerType(this);
		
		// Binding is requested only once per start; the START action with player type 0 and
		// BIND_AUTO_CREATE create the service if needed.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev873048.app1064954.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered with the local broadcast manager only if it is not already,
		// and onStop unregisters and nulls it, keeping registrations paired.
		if (audioServiceReceiver == null) 
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev873048.app1064954.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) 
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) 
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) 
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.Audioplayer_1599571336_6288967208.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571336_6288967208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571336_6288967208.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571336_6288967208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571336_6288967208.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) 
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Syncs the controls with whatever the service was doing while the activity was hidden.
		refreshPlaybackUi();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		
		// Saving the scroll row on every pause gives restoreListPosition a current value after any
		// interruption.
		saveListPosition();
		
		retainingInstance = false;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// On return, an expandable playlist is refreshed based on the manager's last status:
		// EXPANDED means expand again, SAVED means reload with the 24-hour limit.
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audioplayer_1599571336_6288967208_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}
	
	/**
	 * Stores the pending request and asks for confirmation; OK opens the system write-settings
	 * screen for this package with request code 50, which onActivityResult handles, and any other
	 * outcome clears the request.
	 */
	private void requestWriteSettingsAndSet(final int ringtoneType, int itemIndex)
	{
		permissionRequestCode = ringtoneType;
		permissionTrackIndex = itemIndex;
		
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev873048.app1064954"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					}
				}
			}
		};
		
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};
		
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, clickListener, cancelListener);
	}
	
	/**
	 * Once storage permission is granted the sound is set at once; the menu types map to 1
	 * ringtone, 2 notification and 4 for alarm, which is RingtoneManager.TYPE_ALARM as
	 * getSoundTypeName expects.
	 */
	private void requestStorageAndSet(final int ringtoneType, int itemIndex)
	{
		permissionRequestCode = ringtoneType;
		permissionTrackIndex = itemIndex;
		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android advises explaining the request, a confirmation dialog comes first;
			// otherwise the system prompt is shown straight away.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								// The menu type doubles as the permission request code, so
								// onRequestPermissionsResult can tell which sound was requested.
								ActivityCompat.requestPermissions(Audioplayer_1599571336_6288967208.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;
							}
							default:
							{
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							}
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};
				
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, clickListener, cancelListener);
				return;
			}
			
			ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			return;
		}
		
		switch (ringtoneType)
		{
			case 1:
			{
				setSoundFromMenu(itemIndex, 1);
				break;
			}
			case 2:
			{
				setSoundFromMenu(itemIndex, 2);
				break;
			}
			case 3:
			{
				setSoundFromMenu(itemIndex, 4);
				break;
			}
			default:
			{
				break;
			}
		}
		
		// Clearing the pending fields prevents a stale row from being reused by a later permission
		// result.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// An empty result array, as when the request is interrupted, counts as denied;
				// menu type 3 is turned into sound type 4 here as well.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromMenu(permissionTrackIndex, 1);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromMenu(permissionTrackIndex, 2);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundFromMenu(permissionTrackIndex, 4);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				// The settings screen reports no useful result code, so permission is checked
				// again; if it was granted, the storage step continues with the pending type and
				// row.
				if (canWriteSettings())
				{
					if (permissionRequestCode != -1 && permissionTrackIndex != -1)
					{
						requestStorageAndSet(permissionRequestCode, permissionTrackIndex);
					}
				}
				else
				{
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
			}
			default:
			{
				break;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding, so the JSON holds the latest current track and modes.
		if (playlistExpandable && !Audioplayer_1599571336_6288967208_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistToFile();
		}
		
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbinding also covers a bind still in flight, and both flags are reset so the next
		// onStart binds again.
		if (serviceBound || bindRequested) 
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (audioServiceReceiver != null) 
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) 
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Dropping the cached views forces fresh lookups after restart; refreshPlaybackUi and
		// setTrackTitle look them up again when needed.
		trackTitleTextView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	public void onDestroy() 
	{
		// Cancelling here keeps a late task result from touching a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		
		blinkHelper.stop();
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() 
	{
		// Marks that a configuration change is retaining this instance; onPause clears the mark
		// again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		
		// The pending item is stored only when a fetch is underway; onCreate treats its presence
		// as track-info state.
		if (trackInfoItem != null)
		{
			outState.putParcelable(SAVED_INSTANCE_TRACK_INFO_TASK, trackInfoItem);
		}
		
		outState.putString(SAVED_INSTANCE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
		
		// Save the scroll position of the track info
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_INSTANCE_TASK_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(SAVED_INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		// Save the state of the progress and refresh action objects
		
		outState.putBoolean(SAVED_INSTANCE_PROGRESS_STATE, startProgressWhenReady);
		outState.putBoolean(SAVED_INSTANCE_REFRESH_STATE, needRefreshAction);
		outState.putBoolean(SAVED_INSTANCE_PLAYLIST_EXPANDABLE, playlistExpandable);
		
		outState.putString(SAVED_INSTANCE_STATUS_TEXT, statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Receives the two SetRingtoneService results, registered from onStart to onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET".equals(action)) 
			{
			}
			else if ("com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR".equals(action)) 
			{
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571336_6288967208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
			{
				// Whether the service follows this screen's list is decided before the playlist is
				// replaced: no service playlist, or one matching the old list, counts as the same.
				boolean sameAsCurrent = false;
				
				if (audioService != null) 
				{
					if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) 
					{
						sameAsCurrent = true;
					}
				}
				
				// The modes are read before the swap so the loaded list takes the user's saved
				// modes rather than those stored in the file.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				
				Playlist loadedPlaylist = Audioplayer_1599571336_6288967208_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) 
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					
					mergeServicePlaylist(playlist);
					refreshPlaylistAdapter();
					
					updateModeIndicators();
					
					// Saving right after loading writes the merged current track and modes back to
					// the JSON.
					savePlaylistToFile();
					
					if (sameAsCurrent) 
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					refreshPlaybackUi();
					
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571336_6288967208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) 
			{
				// No usable saved playlist means it must be built, so an expand request follows.
				expandPlaylist();
			}
			else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571336_6288967208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
			{
				boolean sameAsCurrent = false;
				
				if (audioService != null) 
				{
					if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) 
					{
						sameAsCurrent = true;
					}
				}
				
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				
				Playlist loadedPlaylist = Audioplayer_1599571336_6288967208_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) 
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					
					mergeServicePlaylist(playlist);
					refreshPlaylistAdapter();
					
					updateModeIndicators();
					
					if (sameAsCurrent) 
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// Expansion ends the spinner even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571336_6288967208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) 
			{
			}
			else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571336_6288967208.PlaylistManager.broadcast.ERROR".equals(action)) 
			{
				String status = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS");
				if (status != null) 
				{
					// The status string must name a PlaylistStatus constant, since valueOf throws
					// IllegalArgumentException for any other value; only ERROR_EXPANDING stops the
					// spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) 
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Every service broadcast is dropped unless the service's playlist matches this screen's, so
	 * updates about another playlist never touch these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}
			
			if ("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.STATE");
				intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
				
				// The state extra must name an AudioService.PlaybackState constant, since valueOf
				// throws on a null or unknown value.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
				switch (playerState)
				{
					// Preparing shows the pause button, ends any blink and zeroes the position
					// until the new track reports one.
					case Preparing:
					{
						// A new track is being prepared
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop, a real title is blanked, while the no_track placeholder is left
						// as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					case Playing:
					{
						// refreshPlaybackUi sets the duration and restarts the one-second progress
						// updater for the new playback.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}
					default:
					{
						break;
					}
				}
				
				// Rows are redrawn on every state change so each row's play state indicator stays
				// in step.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(formatTime(seekPosition));
				}
			}
			else if ("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder; while the service is stopped and a
				// real title is on screen, the title is blanked instead of showing the new text.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev873048.app1064954.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.ERROR_MESSAGE");
				// Errors reuse the title line, so the message stays until the next state or text
				// broadcast replaces it.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	private void startBlinking()
	{
		if (blinkHelper != null)
		{
			blinkHelper.start();
		}
	}
	
	/**
	 * Stopping also forces the time text visible so it cannot stay hidden mid-blink; without the
	 * view nothing is stopped.
	 */
	private void stopBlinking()
	{
		if (blinkHelper != null && timeCurrentTextView != null)
		{
			blinkHelper.stop();
			timeCurrentTextView.setVisibility(View.VISIBLE);
		}
	}
	
	private static String formatTime(int milliseconds)
	{
		return TimeFormatter.format(milliseconds);
	}
	
	/**
	 * Re-looks-up the seek bar because onStop nulls it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Looks the seek bar up fresh each time, since onStop clears it, and does nothing if the
	 * layout has no seek bar. With this playlist in the service it syncs duration, position, title
	 * and buttons; otherwise it resets every control to idle.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}
		
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			seekBar.setEnabled(true);
			
			if (audioService.isPrepared())
			{
				// The maximum is the duration in milliseconds, so positions from the service and
				// from POSITION_CHANGED map straight onto the bar.
				seekBar.setMax(audioService.getDuration());
				
				// An existing real title, such as an error message, is kept; only a missing view,
				// missing text or the placeholder is replaced.
				if (trackTitleTextView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int currentPosition = audioService.getCurrentPosition();
				String text;
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					text = TimeFormatter.format(currentPosition);
				}
				else
				{
					seekBar.setProgress(0);
					text = "0:00";
				}
				setCurrentTimeText(text);
				
				int duration = audioService.getDuration();
				setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
				
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
				{
					// Only user drags seek, and only while the service plays this playlist; the
					// time text follows the thumb in either case.
					if (fromUser && audioService != null)
					{
						if (isPlayingCurrentPlaylist())
						{
							audioService.seekTo(progress);
						}
						setCurrentTimeText(formatTime(progress));
					}
				}
				
				@Override
				public final void onStartTrackingTouch(SeekBar bar)
				{
				}
				
				@Override
				public final void onStopTrackingTouch(SeekBar bar)
				{
				}
			});
			
			updatePlayPauseButtons(audioService.isPlaying());
			return;
		}
		
		// Idle state: the bar is disabled and zeroed, both times read "0:00" and the title shows
		// the placeholder.
		seekBar.setEnabled(false);
		seekBar.setProgress(0);
		updatePlayPauseButtons(false);
		setCurrentTimeText("0:00");
		setTotalTimeText("0:00");
		setTrackTitle(getString(R.string.no_track));
		stopBlinking();
		
		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}
	
	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
	
	private void setCurrentTimeText(String text)
	{
		if (timeCurrentTextView == null)
		{
			timeCurrentTextView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentTextView != null)
		{
			timeCurrentTextView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text)
	{
		if (timeTotalTextView == null)
		{
			timeTotalTextView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalTextView != null)
		{
			timeTotalTextView.setText(text);
		}
	}
	
	/**
	 * The text is also kept in statusText so it is saved across recreation and can be compared
	 * with the placeholder.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		
		if (trackTitleTextView == null)
		{
			trackTitleTextView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleTextView != null)
		{
			trackTitleTextView.setText(text);
		}
	}
	
	/**
	 * A null url counts as not new; any other url is new unless it equals lastBadHtml. With
	 * lastBadHtml "a" and url "a" the result is false, so the lookup is skipped.
	 */
	private boolean isNewBadHtml(String url)
	{
		boolean isNew = true;
		
		if (url == null)
		{
			isNew = false;
		}
		else
		{
			String compareString = lastBadHtml;
			
			if (url.equals(compareString))
			{
				isNew = false;
			}
		}
		
		return isNew;
	}
	
	private boolean isCachedFileAvailable(String fileName)
	{
		// True only with a bound cache service, a non-empty file name and an existing file at the
		// path the service reports.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getItemPath(fileName)).exists();
	}
	
	/**
	 * The local current index changes even without a service, so the list highlights the row.
	 * Playback needs both an adapter item and a service: the playlist is handed over and a PLAY
	 * intent with the row is sent.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumeOnStart(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			
			// Clearing the cached title view makes the next setTrackTitle look it up again.
			trackTitleTextView = null;
			
			// If not bound yet, the same PLAY intent is used to bind; the connection callback then
			// finishes the UI sync.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}
	
	private void showToast(String s)
	{
		if (s != null && s.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(s);
				toast.show();
			}
		}
	}
	
	/**
	 * The checks run in order: external storage mounted, a playlist, a valid row, not a live
	 * stream, and for ringtones a phone radio. Each failure ends in its own toast, and the sound
	 * itself is set by SetRingtoneService from the item, folder and type.
	 */
	private void setSoundFromMenu(int itemIndex, int ringtoneType)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				
				if (playlist.isValidIndex(itemIndex))
				{
					item = playlist.getItem(itemIndex);
				}
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
					}
					else
					{
						if (hasPhoneService() || ringtoneType != 1)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
							toast.show();
						}
					}
				}
				else
				{
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else
			{
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else
		{
			Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/**
	 * Accepts the sound type codes 1, 2 and RingtoneManager.TYPE_ALARM (4); any other value
	 * throws, so callers must map menu type 3 to 4 first.
	 */
	private String getSoundTypeName(int ringtoneType)
	{
		int resourceId = R.string.ringtone;
		
		switch (ringtoneType)
		{
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
			case 1:
			{
				resourceId = R.string.ringtone;
				break;
			}
			case 2:
			{
				resourceId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resourceId = R.string.alarm_sound;
				break;
			}
		}
		
		return getString(resourceId);
	}
	
	private void updatePlayPauseButtons(boolean playing)
	{
		
		// Pause shows only when playing and this playlist is the service's; otherwise play shows.
		// Exactly one of the two buttons is visible whenever both exist.
		playing = (playing && isPlayingCurrentPlaylist());
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle)
	{
		ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iv != null)
		{
			switch (shuffle)
			{
				case SEQUENTIAL:
				{
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				// SHUFFLE keeps whatever icon is set and only switches the tint to the primary
				// color; every other mode restores the normal icon with the accent tint.
				case SHUFFLE:
				{
					iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeat)
	{
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			// ONE_TRACK swaps in the single-repeat icon, and both repeating modes use the primary
			// tint while OFF uses the accent tint.
			switch (repeat)
			{
				case OFF:
				{
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}
	
	/**
	 * Sets the mode on the local and the service playlists and shuffles each once when turning
	 * shuffle on; when both names refer to the same instance, it is shuffled only once. The mode
	 * name is stored under PLAYLIST_MODE so getShuffleMode picks it up.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffle, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		
		Playlist serviceList = null;
		if (audioService != null)
		{
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffle;
			if (shuffle == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					if (!serviceList.isSameInstance(playlist))
					{
						serviceList.shuffle();
					}
				}
				else
				{
					serviceList.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(shuffle);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffle.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	private SharedPreferences getPrefs()
	{
		// This named preference file holds the modes; the scroll row is kept apart in the
		// activity's own getPreferences file.
		return this.getSharedPreferences("com.mivorio.dev873048.app1064954.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Sets the repeat mode on the service and the local playlist, updates the icon, stores the
	 * name under REPEAT_MODE and toasts when a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeat, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeat);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeat;
		}
		
		updateRepeatIndicator(repeat);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeat.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * True whenever the bound service holds a playlist that matches() accepts, whether it
	 * is playing, paused or stopped. Every UI update that comes from the service is gated on this,
	 * so broadcasts about another playlist never touch this screen.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean playing = false;
		
		if (audioService != null)
		{
			if (playlist != null)
			{
				if (playlist.matches(audioService.getPlaylist()))
				{
					playing = true;
				}
			}
		}
		
		return playing;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() 
	{ 
		return getString(R.string.Audioplayer_1599571336_6288967208_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() 
	{ 
		return "Audio"; 
	}
	
	private Playlist.RepeatMode readSavedRepeatMode() 
	{
		Playlist.RepeatMode res = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) 
		{
			// Absent keys default to OFF, so the result is null only when no preferences are
			// returned; a stored name that is not a constant makes valueOf throw.
			res = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return res;
	}
	
	private Playlist.ShuffleMode readSavedShuffleMode() 
	{
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) 
		{
			String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffle = Playlist.ShuffleMode.valueOf(s);
		}
		return shuffle;
	}
	
	private Playlist.ShuffleMode getShuffleMode() 
	{
		// The stored preference wins; the playlist's mode, then the service's, then SEQUENTIAL are
		// used only when nothing could be read.
		Playlist.ShuffleMode shuffle = readSavedShuffleMode();
		if (shuffle == null) 
		{
			if (playlist != null)
			{
				shuffle = playlist.shuffleMode;
			} 
			else if (audioService != null) 
			{
				shuffle = audioService.getShuffleMode();
			} 
			else 
			{
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffle;
	}
	
	private Playlist.RepeatMode getRepeatMode() 
	{
		// Same order as getShuffleMode: the stored value first, then the playlist, the service,
		// and finally OFF.
		Playlist.RepeatMode repeat = readSavedRepeatMode();
		if (repeat == null) 
		{
			if (playlist != null)
			{
				repeat = playlist.repeatMode;
			} 
			else if (audioService != null) 
			{
				repeat = audioService.getRepeatMode();
			} 
			else 
			{
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}
	
	/**
	 * Album, artist and year are added in parentheses: title "Song", album "A" and year "1999"
	 * give "Song (A, 1999)". A shareable uri follows after a space, and the whole text fills the
	 * listening_to template. With no title the uri is used alone, and with neither the result is
	 * "".
	 */
	private String describeTrack(AudioItem item)
	{
		String titleText = "";
		
		if (item != null)
		{
			String trackName = item.title;
			if (trackName != null && trackName.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean haveAlbum = false;
				boolean haveArtist = false;
				boolean haveYear = false;
				
				if (album != null && album.length() > 0) {
					haveAlbum = true;
				}
				if (artist != null && artist.length() > 0) {
					haveArtist = true;
				}
				if (year != null && year.length() > 0) {
					haveYear = true;
				}
				
				if (haveAlbum || haveArtist || haveYear) {
					trackName += " (";
					
					if (haveAlbum) {
						trackName += album;
						if (haveArtist) {
							trackName += ", " + artist;
						}
						if (haveYear) {
							trackName += ", " + year;
						}
					} else {
						if (haveArtist) {
							trackName += artist;
							if (haveYear) {
								trackName += ", " + year;
							}
						} else {
							if (haveYear) {
								trackName += year;
							}
						}
					}
					trackName += ")";
				}
				
				if (item.hasShareableUri()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}
				
				titleText = trackName;
			} else {
				String streamUri = item.uri;
				if (streamUri != null && streamUri.length() > 0) {
					titleText = item.uri;
				}
			}
		}
		
		return (titleText.length() > 0) ? getString(R.string.listening_to, titleText) : "";
	}
	
	// Brings the cache state of each track in line with the cached files and the player state
	final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * doInBackground and onPostExecute both dereference owner, so it must be assigned before
		 * execute.
		 */
		Audioplayer_1599571336_6288967208 owner;
		
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			
			if (owner.playlist != null && owner.audioCacheService != null) {
				boolean netWork = NetworkState.isAvailable();
				boolean offlineDownload = NetworkState.canDownload();
				
				if (owner.audioService != null) {
					boolean samePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					// Using AudioItem.none() when the service plays another playlist means sameAs
					// cannot mark any row here as the current track.
					AudioItem currentAudioItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.none();
					int trackCount = owner.playlist.size();
					
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						
						String uri = audioItem.uri;
						// When the service plays another playlist, currentAudioItem is
						// AudioItem.none(). currentTrack is only acted on together with
						// samePlaylist.
						boolean currentTrack = audioItem.sameAs(currentAudioItem);
						if (owner.audioCacheService.hasItem(uri)) {
							CacheItem itemCache = owner.audioCacheService.getItem(uri);
							if (itemCache.cached) {
								// A cached flag is kept only when the network is available and the
								// file exists; otherwise the flag is cleared.
								if (!(netWork && owner.isCachedFileAvailable(itemCache.fileName))) {
									owner.audioCacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (itemCache.state == CacheItem.CacheState.DOWNLOADED) {
								if (netWork && owner.isCachedFileAvailable(itemCache.fileName)) {
									owner.audioCacheService.setItemFlag(uri, true);
								} else {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							
							CacheItem.CacheState cacheState = itemCache.state;
							// Queued items start downloading once NetworkState allows it, skipping
							// live streams and items that are not downloadable.
							if (offlineDownload && cacheState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									owner.audioCacheService.downloadFile(audioItem.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !currentTrack)) {
								owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						
						// The current track mirrors the service: STREAMING or PLAYING while
						// playing, PAUSED while paused, and otherwise no change.
						if (samePlaylist && currentTrack) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
								} else {
									owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (owner.audioService.isPaused()) {
								owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service only the cached-flag repair runs, since no row can
					// be current.
					int trackCount = owner.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (owner.audioCacheService.hasItem(uri)) {
								CacheItem itemCache = owner.audioCacheService.getItem(uri);
								if (itemCache.cached) {
									if (!(netWork && owner.isCachedFileAvailable(itemCache.fileName))) {
										owner.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (itemCache.state == CacheItem.CacheState.DOWNLOADED) {
									if (netWork && owner.isCachedFileAvailable(itemCache.fileName)) {
										owner.audioCacheService.setItemFlag(uri, true);
									} else {
										owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else {
				if (owner.playlist != null) {
					AudioCacheService audioCacheService = owner.audioCacheService;
				}
			}
			
			return changed;
		}
		
		@Override
		protected final void onPostExecute(Boolean updated) {
			// Rows are redrawn only for a pass that finished and changed something.
			if (!isCancelled() && updated && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
	}

	@Override
	protected void setContentView() 
	{
		// Called by the base activity to supply audio_main as the layout.
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isToolbarEnabled() { return true; }
	
	@Override
	public String[] getParentClassNamesArray() 
	{
		// The parent activity class names come from the activity_000_classes resource array.
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}
	
	@Override
	protected boolean isDetailActivity() 
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable() 
	{
		return themeChecker.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() 
	{
		return false;
	}
	
	/**
	 * A color of -1 means the primary color comes from the toolbar theme's icon color; any other
	 * value is used directly. The accent is the theme's secondary icon color for that primary, or
	 * the primary itself when there is no toolbar theme.
	 */
	private void applyThemeColors(int color) 
	{
		if (color == -1) 
		{
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) 
			{
				color = ThemeUtils.getIconColor(ThemeUtils.resolveStyle(this, toolbarTheme));
				primaryColor = color;
			}
		} 
		else 
		{
			primaryColor = color;
		}
		
		accentColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) 
		{
			accentColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.resolveStyle(this, toolbarTheme), primaryColor);
		}
		
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) 
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) 
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) 
		{
			tv.setTextColor(primaryColor);
		}
		
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) 
		{
			tv.setTextColor(primaryColor);
		}
		
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) 
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) 
		{
			iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) 
		{
			// The shuffle and repeat indicators take the accent tint, while the playback buttons
			// and time texts take the primary color.
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) 
		{
			iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) 
		{
			tv.setTextColor(primaryColor);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int dominantColor, int foregroundColor) 
	{
		// A dominant color of -1 means no swatch, and the controls background stays as it is; the
		// foreground color is applied either way, and -1 there falls back to the theme.
		if (dominantColor != -1) 
		{
			swatchColor = dominantColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) 
			{
				musicControlsLayout.setBackgroundColor(swatchColor);
			}
		}
		
		applyThemeColors(foregroundColor);
	}
	
	@Override
	public void onDelayedAdLoad() 
	{
		super.onDelayedAdLoad();
		
		// Loads the banner again into the same container once the delayed ad load fires.
		AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onUserLeaveHint() 
	{
	}
	
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		
		// Write-settings permission exists only from Android M on; earlier versions report true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;
	}
	
	private boolean hasPhoneService()
	{
		boolean hasPhone = true;
		
		// Without a TelephonyManager the device counts as having a phone; only PHONE_TYPE_NONE
		// returns false.
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null)
		{
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			{
				hasPhone = false;
			}
		}
		
		return hasPhone;
	}
}
