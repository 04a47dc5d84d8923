/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService instead of playing audio
 * itself. The playlist is either built directly from array resources in onCreate or loaded and
 * expanded by a separate playlist manager service, whose results come back as local broadcasts
 * handled by PlaylistManagerReceiver. Playback state, position and title updates reach the screen
 * the same way, through AudioServiceReceiver. Service binding and all three receivers are set up
 * in onStart and released in onStop, so broadcast-driven UI updates only arrive while the activity
 * is started. Shared state includes the playlist field, the audioService reference, the pending
 * sound type and index kept across permission prompts, and the shuffle and repeat modes stored in
 * shared preferences.
 */
package com.mivorio.dev873048.app1064954;

import android.Manifest;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click listener for the transport buttons and receives track taps and
 * context menu requests from TrackListAdapter. In the context menu, each item's id is the list
 * position and its group id selects the action.
 */
public class Audioplayer_1599571368_54759a08b0 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Registered in onStart for the STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED,
	 * TRACK_CHANGED and ERROR actions. Every broadcast is dropped unless the service is playing
	 * the same playlist as this screen, so playback started from another list never changes these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (!isPlayingThisPlaylist()) {
            	return;
            }
            
            if ("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.STATE");
                intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing, so the service must always send
                // a valid PlaybackState name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                // A new track is loading. The title is taken from the service, the pause button is
                // shown, and the position display is reset to zero before the new duration is
                // known.
                case Preparing:
                    if (audioService != null) {
                        String nowPlayingText = audioService.getNowPlayingText();
                        setTrackTitle(nowPlayingText);
                    }
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                    
                case Playing:
                	refreshPlayerUi();
                    updatePlayPauseButtons(true);
                    stopTitleBlink();
                    break;

                // The blink timer toggles the current-time view on each tick, which marks the
                // paused state until a later state calls stopTitleBlink.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                case Stopped:
                	// onStop sets seekBar to null, so it is looked up again here before it is
                	// reset.
                	if (seekBar == null) {
                		seekBar = (SeekBar)findViewById(R.id.seekbar);
                	}
                	if (seekBar != null) {
                        seekBar.setProgress(0);
                	}
                	setCurrentTime("0:00");
                	updatePlayPauseButtons(false);
                	stopTitleBlink();
                	// The title is cleared only when it does not already show the no_track text,
                	// so that placeholder survives a stop.
                	if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle("");
                	}
                	break;
                    
                default:
                	break;
                }
                
                // After any state change the whole list is redrawn, so rows bound from the
                // playlist pick up the new state. recyclerView is set in onCreate and is assumed
                // non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                
            } else if ("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // refreshPlayerUi sets from audioService.getDuration(). TimeFormatter turns it
                    // into the text shown next to the bar.
                    int position = intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                
            } else if ("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            	String text = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.NOW_PLAYING_TEXT");
            	// Empty or missing text falls back to no_track. When the service is stopped and
            	// the title shows real text, the new text is replaced by "". For example, a
            	// stopped service with the title "Song A" ends with an empty title rather than a
            	// stale one.
            	if (text == null || text.length() == 0) {
            		text = getString(R.string.no_track);
            	} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            		if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            			text = "";
            		}
            	}
            	setTrackTitle(text);
            	
            } else if (!"com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev873048.app1064954.broadcast.ERROR".equals(action)) {
                String errorInfo = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.ERROR_MESSAGE");
                if (errorInfo != null) { 
                    setTrackTitle(errorInfo);
                }
            }
        }
    }
    
    /**
     * Receives the results of setting an audio item as a system sound.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET".equals(action)) {
            	// no feedback on success
            } else if ("com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR".equals(action)) {
            	// no feedback on failure
            }
        }
    }

    /**
     * Handles results from the playlist manager service. LOADED and EXPANDED both adopt the
     * manager's static loaded playlist and give it this screen's current shuffle and repeat modes.
     * NOT_LOADED starts an expansion from the track resources, and ERROR stops the refresh spinner
     * for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571368_54759a08b0.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced. The service counts as playing
				// this list when it has no playlist yet or when its list matches the old one, and
				// only then is it moved to the new object below.
				boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// The modes are read before the field changes, so the adopted list takes the
				// current settings rather than whatever values the loaded object carries.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1599571368_54759a08b0_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service gets the new list first, keeping its current track where it can.
					// The list view and icons are then redrawn, and savePlaylistFile writes the
					// adopted list back through the manager.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylistFile();
				
					// Repoints the service at the new object and resets its start position to 0.
					// This only happens when the service was on the old list or had no list.
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					refreshPlayerUi();
					
		            // Restarts the blink after the reload, so a paused player still shows as
		            // paused.
		            if (audioService != null && isPlayingThisPlaylist()) {
		            	AudioService.PlaybackState state = audioService.getState();
		            	if (state == AudioService.PlaybackState.Paused) {
			                if (blinker != null) {
			                	blinker.start();
			                }
		            	}
		            }
				}
				
			} else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571368_54759a08b0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No stored list was available, so it is rebuilt from the resource arrays. The
				// reply then arrives as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			
			} else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571368_54759a08b0.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Follows the same adoption steps as LOADED. There is no save here, because
				// expandPlaylist asks the manager to save after expanding, and the player UI is
				// not refreshed.
				boolean playingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1599571368_54759a08b0_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
				
					if (playingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				
				// Runs even when no loaded playlist was available, so the spinner started by
				// expandPlaylist always stops.
				hideRefreshProgress();
			
			} else if (!"com.mivorio.dev873048.app1064954.Audioplayer_1599571368_54759a08b0.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev873048.app1064954.Audioplayer_1599571368_54759a08b0.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra(
						"com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
    }
    
	private static boolean optionalFeatureEnabled = true;

	/**
	 * -1 means not yet set. onCreate fills it from AppInfo.getAppId, and the value is passed to
	 * AppInfo.getAppName to build the fallback share text.
	 */
	int themeColor = -1;
	private int toolbarColor;

    protected RecyclerView recyclerView;
    
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Static, so one helper is shared by every instance of this activity. It is only used by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private AudioService audioService;
    private CacheBinding cacheBinding;
    /**
     * Created on first use by showToast and then reused, so each new message is set on the same
     * Toast object.
     */
    private Toast toast = null;

    /**
     * A sound request that is waiting on a permission, or -1 when none is waiting. pendingType
     * uses the context menu codes 1 to 3, and it also serves as the storage permission request
     * code, which onRequestPermissionsResult switches on.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    
    /**
     * Initial tints only. applyColors replaces both values in onCreate and again when the toolbar
     * swatch arrives.
     */
    private int accentColor = -536870913;
    private int indicatorColor = -536870913;
    
    /**
     * serviceBound is true between onServiceConnected and onStop or a disconnect. bindPending is
     * true from a bindService call until onStop. Together they stop onStart from binding twice and
     * tell onStop whether unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    
    protected LinearLayoutManager layoutManager;
    
    /**
     * Non-null only while the options menu keeps its refresh action. showRefreshProgress and
     * hideRefreshProgress swap its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set true when a configuration change retains this instance and set false again in onPause.
     */
    private boolean retained;
    /**
     * startProgressWhenReady records that a spinner was requested before the menu existed, and
     * onCreateOptionsMenu starts it then. needRefreshAction decides whether the refresh item
     * stays. playlistExpandable means the list comes from the playlist manager rather than being
     * built in place.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Feature switches. Each one decides whether its context menu entry is added in
     * onCreateTrackContextMenu and whether the matching group is acted on in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * When true and no specific track was requested, the first track is played once the list and
     * the service are both ready, and the flag is then cleared.
     */
    private boolean autoPlayFirst;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view is missing. It is
     * saved across recreation and compared with the no_track string to decide whether the title
     * may be overwritten.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Flipped by each blinker tick to alternate the current-time view between visible and
     * invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created on the thread that builds the activity, so posted runnables run there. This is used
     * to show and remove dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" extra on a fresh start, or -1 when there is none.
     * It is played once in refreshList or serviceBound and then reset to -1.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing the progress dialog
     * is what starts the track info fetch, in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1599571368_54759a08b0_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The binder is expected to be a ServiceBinder whose serviceRef yields the AudioService. On
     * disconnect only serviceBound is cleared, so audioService keeps its last reference until
     * onDestroy.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
        	// Restores the controls and reconciles the playlists with the service, as described at
        	// serviceBound().
        	serviceBound(); 
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	serviceBound = false;
        }
    };
    
    /**
     * When the cache service connects, it selects the shared cache file and merges in this
     * screen's own cache file. On disconnect, both cache flags are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        	cacheBound = true;
        	cacheService.setCurrentFile("audio_cache.dat");
        	cacheService.loadAndMerge("Audioplayer_1599571368_54759a08b0_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	cacheBound = false;
        	cacheBinding = null;
        }
    };
    
    /**
     * Creates the status message to share.
     * 
     * @param item    the audio item this message will relate to
     * @return        the status message
     */
    private String getListeningText(AudioItem item) {
    	// Builds "title (artist, album, year)" from whichever parts are non-empty and appends the
    	// URI when it can be shared. For example, title "Song", artist "A", no album and year
    	// "2001" give "Song (A, 2001)", and a shareable URI u gives "Song (A, 2001) u". An item
    	// without a title uses its URI alone. A null item or no usable text returns "".
    	String listeningTo = "";
    	if (item != null) {
    		String title = item.title;
    		if (title != null && title.length() > 0) {
	    		String artist = item.artist;
	    		String album = item.album;
	    		String year = item.year;
	    		boolean haveArtist = artist != null && artist.length() > 0;
	    		boolean haveAlbum = album != null && album.length() > 0;
	    		boolean haveYear = year != null && year.length() > 0;
	    		// The parentheses are added only when at least one of artist, album or year is
	    		// present, so a bare title stays "Song".
	    		if (haveArtist || haveAlbum || haveYear) {
	    			String trackInfo = title + " (";
	    			if (haveArtist) {
	    				trackInfo += artist;
	    				if (haveAlbum) {
	    					trackInfo += ", " + album;
	    				}
	    				if (haveYear) {
	    					trackInfo += ", " + year;
	    				}
	    			} else {
		    			if (haveAlbum) {
		    				trackInfo += album;
		    				if (haveYear) {
		    					trackInfo += ", " + year;
		    				}
		    			} else {
			    			if (haveYear) {
			    				trackInfo += year;
			    			}
		    			}
	    			}
	    			trackInfo += ")";
	    			title = trackInfo;
	    		}
	    		if (item.hasShareableUri()) {
	    			if (title.length() > 0) {
	    				title += " ";
	    			}
	    			title += item.uri;
	    		}
	    		listeningTo = title;
    		} else {
        		String trackUri = item.uri; 
        		if (trackUri != null && trackUri.length() > 0) {
        			listeningTo = item.uri;
            	}
    		}
    	}
		// Wraps the text in the listening_to format string. Callers treat "" as the signal to use
		// the app name instead.
		return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }
    
    /**
     * Sets the item as a sound once storage permission is granted.
     * Sound menu types: 1 = ringtone, 2 = notification, 3 = alarm.
     */
    private void setSoundWithPermission(int ringtoneType, int position) {
		// The request is stored first so the permission dialog, the permission result and the
		// write-settings result can all finish it later.
		pendingType = ringtoneType;
		pendingIndex = position;
		
		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request is made only if the user accepts the
			// explanation dialog. Declining or cancelling clears the pending request, so a later
			// permission result has nothing to act on.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is pendingType (1 to 3), which
									// onRequestPermissionsResult maps to a sound type.
									ActivityCompat.requestPermissions(Audioplayer_1599571368_54759a08b0.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingType = -1;
									pendingIndex = -1;
									break;
								default:
									pendingType = -1;
									pendingIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						});
				return;
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						ringtoneType);
				return;
			}
		} else {
			// Permission is already granted, so the request runs now. Menu type 3 (alarm) maps to
			// sound type 4, while 1 and 2 pass through. Any other type does nothing.
			switch (ringtoneType) {
			case 1:
				setAsSound(position, 1);
				break;
			case 2:
				setAsSound(position, 2);
				break;
			case 3:
				setAsSound(position, 4);
				break;
			default:
				break;
			}
			// Cleared because the request finished synchronously.
			pendingType = -1;
			pendingIndex = -1;
		}
    }

    /**
     * Asks the playlist manager to load the JSON playlist file, passing a maximum age in
     * milliseconds. onCreate passes 0 when restoring a track info request and 86400000 (24 hours)
     * otherwise, and onRestart passes 24 hours. Replies arrive as the PlaylistManager broadcasts
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571368_54759a08b0.PlaylistManager.action.LOAD", null, this, Audioplayer_1599571368_54759a08b0_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audioplayer_1599571368_54759a08b0_playlist.json");
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
    }

	/**
	 * Content of the track info dialog. showTrackInfo fills these fields, onPrepareDialog reads
	 * them, and onSaveInstanceState keeps them. showTrackInfo always sets artist, album and year
	 * to "", so those dialog sections stay hidden unless restored values are non-empty.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * The item whose info is being fetched. It is saved as a parcelable, and onCreate treats a
	 * restored non-null value as an interrupted fetch that needs a fresh playlist load.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Holds the URI of the last live stream whose info fetch failed, or "" after a success. It is
	 * volatile because the task callback writes it and isNewHtml reads it.
	 */
	volatile String lastHtml;

	/**
	 * Clears the task and the pending item at once, then posts the dialog work to the handler. The
	 * info dialog shows only after the progress dialog has been removed.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
					// The empty result is compared by reference with ShoutcastInfo.empty(), the same
					// call that is passed on the no-fetch path.
					if (result == null || result == ShoutcastInfo.empty()) {
						trackTitle = item.title;
						trackShoutcast = "";
					} else {
						// With a stream title, the dialog title becomes the item title, two line
						// separators and the stream title. For example, "Radio" and "Live Now"
						// give "Radio\n\nLive Now" on a system whose separator is "\n".
						String lineBreak = System.getProperty("line.separator");
						trackTitle = result.getStreamTitle().length() > 0
								? item.title + lineBreak + lineBreak + result.getStreamTitle()
								: item.title;
						// A non-zero status reads as online. The remaining lines give current and
						// unique listeners, peak listeners, maximum listeners and bitrate, one per
						// line.
						String status = getString(result.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						status += lineBreak
								+ getString(R.string.metadata_current_listeners,
																	result.currentListeners, result.uniqueListeners);
						status += lineBreak
								+ getString(R.string.metadata_peak_listeners, result.peakListeners);
						status += lineBreak
								+ getString(R.string.metadata_max_listeners, result.maxListeners);
						status += lineBreak
								+ getString(R.string.metadata_bitrate, result.bitrate);
						trackShoutcast = status;
					}

					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					
					// Resets the saved scroll so a new dialog starts at the top. onPrepareDialog
					// scrolls to trackInfoScrollY when it shows the description.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * @return <code>true</code> unless the device reports no phone radio
	 */
	private boolean hasPhoneService() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE reports
		// that there is no radio.
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts. A read-only mount reports a different state string, so it returns
	 * false.
	 */
	private static boolean isExternalStorageMounted() {
	    String state = Environment.getExternalStorageState();
	    if (android.os.Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    } else {
	        return false;
	    }
	}
	
	/**
	 * SEQUENTIAL and any unknown mode reset the drawable and use the indicator tint. SHUFFLE only
	 * changes the tint to the accent color and keeps the current drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton btnShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btnShuffle != null) {
			switch (mode) {
			case SEQUENTIAL:
				btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btnShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				btnShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btnShuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * The mode is applied to this screen's list and then to the service's list. When both are the
	 * same instance, that list is shuffled only once, through the first branch. The mode is
	 * committed synchronously to the shared mode preferences, and a toast is shown only for a
	 * non-empty message, so menu calls passing null stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist shufflePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (shufflePlaylist != null) {
			shufflePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Reshuffles the service's list only when it is a different object from this
				// screen's list, or when this screen has no list, so one shared instance is not
				// shuffled twice.
				boolean rebuildList = playlist == null || !shufflePlaylist.isSameInstance(playlist);
				if (rebuildList) {
					shufflePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences modePrefs = getModePrefs();
		if (modePrefs != null) {
			SharedPreferences.Editor editor = modePrefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREF, mode.name());
				editor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one drawable with the accent tint. ALL_TRACKS and OFF use
	 * the plain repeat drawable, with the accent tint for ALL_TRACKS and the indicator tint for
	 * OFF.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			switch (mode) {
			case OFF:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The SRC_IN filter on the next line replaces this one, so the accent color is the
				// one that shows.
				repeatImage.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
				repeatImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Updates the service first, then this screen's list, the icon and the stored preference. The
	 * service gets the mode even when this screen has no playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences modePrefs = getModePrefs();
		if (modePrefs != null) {
			SharedPreferences.Editor editor = modePrefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, mode.name());
				editor.commit();
			}
		}
		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}
	
	/**
	 * One listener serves both buttons and tells them apart by the which argument. Back or an
	 * outside tap goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
								DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Below API level 23 the WRITE_SETTINGS permission has no runtime check, so this always
	 * returns true there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Keeps the request pending and sends the user to the system write-settings screen for this
	 * package with request code 50. onActivityResult checks the permission again on return and
	 * continues the request if it was granted.
	 */
	private void showWriteSettingsDialog(final int ringtoneType, final int position) {
		pendingType = ringtoneType;
		pendingIndex = position;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev873048.app1064954"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;

							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
	}

    /**
     * Asks the ringtone service to set the item at the position as a sound.
     * Sound types: 1 = ringtone, 2 = notification, 4 = alarm.
     */
    private void setAsSound(int position, int type) {
    	// Checks run in order: external storage, playlist, a valid index, a live stream, and for
    	// ringtones (type 1) a phone radio. Each failure shows its own long toast.
    	// getSoundTypeName throws for any type other than 1, 2 or 4, so only those values may be
    	// passed.
    	if (isExternalStorageMounted()) {
        	if (playlist != null) {
            	AudioItem item = null; 
            	if (playlist.isValidIndex(position)) {
        			item = playlist.getItem(position);
            	}
            	if (item != null) {
            		if (item.type.isLiveStream()) {
            			Toast.makeText(Audioplayer_1599571368_54759a08b0.this, 
            				getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
            				Toast.LENGTH_LONG)
            				.show();
            		} else if (!hasPhoneService() && type == 1) {
            			Toast.makeText(Audioplayer_1599571368_54759a08b0.this, 
        					R.string.unable_to_set_ringtone_on_wifi,
        					Toast.LENGTH_LONG)
            					.show();
            		} else {
	        			// The item, its playlist folder and the sound type are handed to
	        			// SetRingtoneService. Its result broadcasts reach SetRingtoneReceiver,
	        			// which shows nothing either way.
	        			Intent intent = new Intent(Audioplayer_1599571368_54759a08b0.this, SetRingtoneService.class);
	        			intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_ITEM", item);
	        			intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	        			intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_TYPE", type);
	        			startService(intent);
            		}
        		} else {
            		Toast.makeText(Audioplayer_1599571368_54759a08b0.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            	}
    		} else {
        		Toast.makeText(Audioplayer_1599571368_54759a08b0.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        	}
    	} else {
    		Toast.makeText(Audioplayer_1599571368_54759a08b0.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    	}
    }

    private void setCurrentTime(String text) { 
    	// The view is looked up on first use and cached, and calls before the layout has the view
    	// do nothing.
    	if (timeCurrentView ==  null) {
    		timeCurrentView = (TextView)findViewById(R.id.time_current);
    	}
    	if (timeCurrentView != null) {
    		timeCurrentView.setText(text);
    	}
    }

    private void setTotalTime(String text) {
    	if (timeTotalView ==  null) {
    		timeTotalView = (TextView)findViewById(R.id.time_total);
    	}
    	if (timeTotalView != null) {
    		timeTotalView.setText(text);
    	}
    }
    
    private void setTrackTitle(String text) {
    	// Stored before the view check, so statusText keeps the last title even while the view
    	// cannot be found.
    	statusText = text;
    	if (titleView == null) {
    		titleView = (TextView)findViewById(R.id.track_title);
    	}
    	if (titleView != null) {
    		titleView.setText(text);
    	}
    }
    
    /**
     * Asks the playlist manager to expand the playlist from the track
     * resources and save it afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571368_54759a08b0.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1599571368_54759a08b0_PlaylistManager.class);
        // The expander has no tracks loaded here. It carries the name, source, modes and class
        // name, and it replaces the manager's static loaded playlist before the EXPAND request is
        // sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.name = "Audioplayer_1599571368_54759a08b0/playlist_21";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audioplayer_1599571368_54759a08b0_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1599571368_54759a08b0_track_files);
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1599571368_54759a08b0_track_titles);
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1599571368_54759a08b0_track_descriptions);
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1599571368_54759a08b0_track_types);
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audioplayer_1599571368_54759a08b0_playlist.json");
		// The manager is asked to save after expanding, which is why the EXPANDED branch of
		// PlaylistManagerReceiver does not save.
		intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows the spinner now, or defers it to onCreateOptionsMenu when the refresh item does
		// not exist yet.
		showRefreshProgress();
    }
    
    /**
     * Copies current playlist to the recycler view adapter,
     * creating the adapter if required.
     */
    private void refreshList() {
    	// With no recycler view nothing happens, including any pending autoplay.
    	if (recyclerView == null) {
    		return;
    	}
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, (TrackListAdapter.ItemClickListener)this, (TrackListAdapter.ContextMenuListener)this, playlist, R.layout.audio_list_row_audioplayer_1599571368_54759a08b0));
        } else {
        	TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        	if (adapter != null) {
        		adapter.setPlaylist(playlist);
        	}
        }
        
        restoreListPosition();
        // Autoplay only starts when the service is stopped, or paused on a different list, so
        // playback in progress is never interrupted. In both cases the request is used up. For
        // example, with the service paused on this same list, nothing plays and autoPlayTrack
        // still becomes -1.
        if (playlist != null && audioService != null) {
        	if (autoPlayTrack >= 0) {
                boolean newPlaylist = !playlist.matches(audioService.getPlaylist());
        		if (audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
        			playTrack(autoPlayTrack);
        		}
        		autoPlayTrack = -1;
        		autoPlayFirst = false;
        	} else if (autoPlayFirst) {
        		boolean newPlaylist = !playlist.matches(audioService.getPlaylist());
        		if (audioService.isStopped() || (audioService.isPaused() && newPlaylist)) {
        			playTrack(0);
        		}
        		autoPlayFirst = false;
        	}
        }
    }
    
    /**
     * Starts playing track at specific position
     * in the current playlist.
     * 
     * @param position  position of track to play in current playlist
     */
    private void playTrack(int position) {
        // The track is taken from the adapter rather than the list, so refreshList must have
        // created the adapter first. Without an item or a service, only the list's current index
        // changes.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    	if (item != null) {
    		if (audioService != null) {
    			audioService.setPlaylist(playlist);
    			audioService.startPosition = 0;
    			audioService.setResumeOnStart(false);
	            // The play action is sent as a started-service command with the track index.
	            // titleView is dropped so the next title update looks the view up again.
	            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", position);
	            startService(intent);
		    	titleView = null;
		    	// Binds when no connection exists yet. Otherwise the controls are refreshed at
		    	// once, because onServiceConnected will not run again.
		    	if (!serviceBound) {
		            bindPending = true;
		    		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		    	} else {
		    		refreshPlayerUi();
		    	}
	        }
    	}
    }
    
    private Playlist.RepeatMode getSavedRepeatMode() {
		// A missing entry falls back to OFF. valueOf throws if the stored string is not a
		// RepeatMode constant, and null is returned only when no preferences object is available.
		SharedPreferences modePrefs = getModePrefs();
		return modePrefs != null
				? Playlist.RepeatMode.valueOf(modePrefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()))
				: null;
    }
    
    private Playlist.ShuffleMode getSavedShuffleMode() {
		// A missing entry falls back to SEQUENTIAL, and the same valueOf rule as above applies.
		SharedPreferences modePrefs = getModePrefs();
		return modePrefs != null
				? Playlist.ShuffleMode.valueOf(modePrefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
    }
    
    private SharedPreferences getModePrefs() {
    	// A named preferences file, shared by every activity that uses the same name. The list
    	// position keys use the activity-private getPreferences instead.
    	return getSharedPreferences(PLAYLIST_PREFS, Context.MODE_PRIVATE);
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
    	// The saved preference wins. Only when it is unavailable does the mode come from this
    	// screen's list, then from the service, and finally SEQUENTIAL.
    	Playlist.ShuffleMode mode = getSavedShuffleMode();
    	if (mode == null) {
	    	if (playlist != null) {
	    		mode = playlist.shuffleMode;
	    	} else {
    			mode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
	    	}
    	}
    	return mode;
    }
    
    private Playlist.RepeatMode getRepeatMode() {
    	// Same precedence as getShuffleMode, with OFF as the last fallback.
    	Playlist.RepeatMode mode = getSavedRepeatMode();
    	if (mode == null) {
	    	if (playlist != null) {
	    		mode = playlist.repeatMode;
	    	} else {
    			mode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
	    	}
    	}
    	return mode;
    }
    
    /**
     * The first three keys live in this activity's private preferences, written by
     * saveListPosition. The two mode keys live in the shared PLAYLIST_PREFS file.
     */
    private final static String POSITION_PREF = "listIndex";
    private final static String STATE_PREF = "playerState";
    private final static String TRACK_PREF = "currentTrack";
    private final static String REPEAT_MODE_PREF = "REPEAT_MODE";
    private final static String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private final static String PLAYLIST_PREFS = "com.mivorio.dev873048.app1064954.AudioActivity";
    
    /**
     * Get the top visible track in the list and save it in shared prefs.
     */
	private void saveListPosition() {
    	// Without a layout manager nothing is saved. When no row is completely visible, for
    	// example in an empty list, index 0 is stored.
    	if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
            	firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
            	SharedPreferences.Editor editor = prefs.edit();
            	if (editor != null) {
            		editor.putInt(POSITION_PREF, firstVisible);
            		if (playlist != null) {
            			// The player state name and current track index are stored alongside the
            			// scroll position, and commit writes them synchronously.
            			String stateName = playlist.playerState.name();
            			editor.putString(STATE_PREF, stateName);
            			editor.putInt(TRACK_PREF, playlist.getCurrentIndex());
            		}
            		editor.commit();
            	}
            }
    	}
    }
    
    /**
     * Get the top visible track stored from last choice, or use first,
     * and set it as the top visible track in the list.
     */
    private void restoreListPosition() {
    	// Only the scroll position is read back here, with 0 when none was saved. The stored state
    	// and track keys are not used by this method.
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs != null) {
    		int pos = prefs.getInt(POSITION_PREF, 0);
	    	if (layoutManager != null) {
	    		layoutManager.scrollToPosition(pos);
	    	}
    	}
    }
    
    private boolean isPlayingThisPlaylist() {
        // False when either side is missing. Otherwise the lists are compared with matches(), not
        // by identity.
        return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed(); 
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Play hands the service this list and starts at its current index, or 0 without a list.
        // Pause and stop are forwarded as service commands.
        int id = view.getId();
        if (id == R.id.play) {
             if (audioService != null) {
            	audioService.setPlaylist(playlist);
            	audioService.startPosition = 0;
	            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
	            intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	            intent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
	            startService(intent);
	            
	            getEventName();
	    		getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
	            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	            startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
	            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(intent);
            }
        } else if (id == R.id.prev) {
        	// When the service is on this list, previous and next go to the service. Otherwise
        	// only the list's own current index moves and the rows are redrawn, with no playback
        	// started.
        	if (isPlayingThisPlaylist()) {
	            Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	            startService(intent);
	            
        	} else {
        		if (playlist != null) {
        			playlist.previous();
        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
        			if (adapter != null) {
        				adapter.notifyDataSetChanged();
        			}
        		} else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
        	}
        	
        } else if (id == R.id.next) {
        	if (isPlayingThisPlaylist()) {
	            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	            startService(intent);

        	} else {
        		if (playlist != null) {
        			playlist.next(Playlist.AdvanceReason.MANUAL);
        			RecyclerView.Adapter adapter = recyclerView.getAdapter();
        			if (adapter != null) {
        				adapter.notifyDataSetChanged();
        			}
        		} else {
        			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
        	}
        	
        } else if (id == R.id.indicator_shuffle) {
    		Playlist.ShuffleMode mode = getShuffleMode();
        	// Toggles between the two shuffle modes, starting from the effective mode that
        	// getShuffleMode reports.
        	if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        	} else {
        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        	}
        	
        } else if (id == R.id.indicator_repeat) {
        	Playlist.RepeatMode mode = getRepeatMode();
        	// Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with
        	// a toast for each step.
        	switch (mode) {
        	case OFF:
        		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        		break;
        	case ONE_TRACK:
        		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        		break;
        	case ALL_TRACKS:
        		setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        		break;
        	default:
        		break;
        	}
        }
    }
    
    private void savePlaylistFile() {
        // The list is handed over through the manager's static loaded playlist, which is set just
        // before the SAVE request starts.
        Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571368_54759a08b0.PlaylistManager.action.SAVE", null, this, Audioplayer_1599571368_54759a08b0_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audioplayer_1599571368_54759a08b0_playlist.json");
        Audioplayer_1599571368_54759a08b0_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);    	
    }
    
    /**
     * Hands the new playlist to the audio service, keeping the service's
     * current track selected when the service was playing an equivalent list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new list. When the service has no list yet, it
		// simply receives the new one at start position 0.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Must run before isEqualTo() and matches() below.
				Playlist.checkState();
				// The service list is compared with the playlist field, which callers have already
				// set to the new list. When the two are equal, the current index is left alone.
				// When the service list matches neither, the method returns early and the service
				// keeps its own list.
				if (!servicePlaylist.isEqualTo((Object) playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int oldPos = servicePlaylist.getCurrentIndex();
					// The service's index is stale when it is -1 or points at an item other than
					// the one playing. The playing item is then looked up in the new list, by item
					// first and then by URI. For example, a track at index 3 in the old list that
					// sits at index 5 in the new one makes 5 current.
					if (oldPos == -1 || !AudioItem.same(servicePlaylist.getItem(oldPos), audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							oldPos = newPlaylist.indexOf(playingItem);
							if (oldPos == -1) {
								oldPos = newPlaylist.indexOf(playingItem.uri);
							}
						} else {
							oldPos = -1;
						}
					}
					if (newPlaylist.isValidIndex(oldPos)) {
						newPlaylist.setCurrentIndex(oldPos);
					}
				}
				// Copies the service's playback state onto the new list before the service
				// receives it.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
    }
    
    /**
     * Context menu for track methods
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    	// The item id is the list position, and the group id selects the action: 6 track info, 1
    	// ringtone (only on devices with a phone radio), 2 notification sound, 3 alarm sound and 4
    	// share. An invalid position leaves the menu empty.
    	if (playlist != null && playlist.isValidIndex(position)) {
	    	AudioItem trackItem = playlist.getItem(position);
	        if (trackItem != null) {
	        	int contextMenuGroup = 6;
	        	menu.setHeaderTitle(trackItem.title);
	        	menu.add(contextMenuGroup, position, 0, R.string.audio_context_menu_track_info);
	        } else {
	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        if (ringtoneEnabled && hasPhoneService()) {
	        	int contextMenuGroup = 1;
	        	menu.add(contextMenuGroup, position, 0, R.string.audio_context_menu_ringtone);
	        }
	        if (notificationEnabled) {
	        	int contextMenuGroup = 2;
	        	menu.add(contextMenuGroup, position, 0, R.string.audio_context_menu_notification_sound);
	        }
	        if (alarmEnabled) {
	        	int contextMenuGroup = 3;
	        	menu.add(contextMenuGroup, position, 0, R.string.audio_context_menu_alarm_sound);
	        }
	        if (shareEnabled) {
	        	int contextMenuGroup = 4;
	        	menu.add(contextMenuGroup, position, 0, R.string.audio_context_menu_share);
	        }
    	}
    }
    
    /**
     * Context menu for item methods
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
    	// An id of -1 is left to the superclass. Otherwise the group picks the action, and unknown
    	// groups fall through to the superclass in the default case.
    	int itemId = menuItem.getItemId();	// the list position
    	if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
    	}
    	
        boolean handled = true;

        int groupId = menuItem.getGroupId();
        switch (groupId) {
	        // Groups 1 to 3 first need the write-settings permission. When it is missing, that
	        // screen is opened and the request resumes in onActivityResult; when it is present,
	        // the storage permission is checked next.
	        case 1:
	            if (ringtoneEnabled) {
		            boolean canWrite = canWriteSettings();
		            if (canWrite) {
			            setSoundWithPermission(1, itemId);
		            } else {
			            showWriteSettingsDialog(1, itemId);
		            }
	            }
	            break;
	        
	        case 2:
	            if (notificationEnabled) {
		            boolean canWrite = canWriteSettings();
		            if (canWrite) {
			            setSoundWithPermission(2, itemId);
		            } else {
			            showWriteSettingsDialog(2, itemId);
		            }

	            }
	            break;
	        
	        case 3:
	            if (alarmEnabled) {
		            boolean canWrite = canWriteSettings();
		            if (canWrite) {
			            setSoundWithPermission(3, itemId);
		            } else {
			            showWriteSettingsDialog(3, itemId);
		            }

	            }
	            break;
	        
	        case 4:
		        if (shareEnabled) {
	            	Intent shareIntent = null;
		        	if (playlist != null) {
		            	AudioItem item = playlist.getItem(itemId);
		            	if (item != null) {
		            		String title = getListeningText(item);
		            		// Falls back to the app name when the item yields no share text.
		            		if (title.length() == 0) {
		            			title = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
		                	}
		              
		                	shareIntent = new Intent(Intent.ACTION_SEND);
		                	shareIntent.setType("text/plain");
		                	shareIntent.putExtra(Intent.EXTRA_TEXT, title);
		                    
		            	} else {
		            		Toast.makeText(Audioplayer_1599571368_54759a08b0.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		            	}
		    		} else {
		        		Toast.makeText(Audioplayer_1599571368_54759a08b0.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	}
		        	
		            if (shareIntent != null) {
	                    startActivity(shareIntent);
		            }
		        }
	            break;
	        
	        // Only shows the progress dialog. onPrepareDialog then starts the fetch for
	        // pendingItem.
	        case 6:
	        	if (playlist != null) {	            	
	                AudioItem item = playlist.getItem(itemId);
	            	if (item != null) {
	            		pendingItem = item;
	            		showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
	            	}
	            }
	            break;
	        
	        case 11:
	        	if (playlist != null) {	            	
	                AudioItem item = playlist.getItem(itemId);
	            	if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
	            		// This request code and the second RequestCodes.next() below give the two
	            		// PendingIntents separate codes, so they do not collide with other pending
	            		// intents.
	            		int requestCode = RequestCodes.next();
	            		// A local copy of the field that the extras below read from.
	            		Playlist playlist = this.playlist;
	                    String title = item.title;
	            		Intent audioIntent = new Intent("com.mivorio.dev873048.app1064954.audio.action.PLAY", null, this, AudioService.class);
		            	audioIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", itemId);
		            	audioIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
		            	if (playlist != null) {
		            		audioIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_ID", playlist.id);
		            	}
		            	audioIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1599571368_54759a08b0_PlaylistManager.getActionPrefix());
		            	if (title != null && !title.isEmpty()) {
		                    audioIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TITLE", title);
		            	}
		            	// A load intent for the saved playlist file travels with the play request,
		            	// so the receiver of the play intent can reload the list first.
		            	Intent loadIntent = Audioplayer_1599571368_54759a08b0_PlaylistManager.createLoadIntent(this,
		            			"Audioplayer_1599571368_54759a08b0_playlist.json");
		            	PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(),
		            			loadIntent, 0); 
		            	audioIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_LOAD_INTENT", loadPending);

		            	PendingIntent audioPending = PendingIntent.getService(this, requestCode,
		            			audioIntent, 0);
		            	if (audioPending != null) {
			            	// The download is asked to start playback when done, through the bound
			            	// cache service when one exists, or otherwise through a DOWNLOAD
			            	// intent with AUTOPLAY set.
			            	if (cacheService != null) {
				                cacheService.download(item.uri, false, true, audioPending);
			            	} else {
					    	    Intent intent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					    	    intent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", item.uri);
					    	    intent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", true);
					    	    intent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY_INTENT", audioPending);
					            startService(intent);
			            	}
			            	getEventName();
			            	getActivityTitleForAnalytics();
		            	} else {
		            		Toast.makeText(this,
	            					R.string.error_unable_to_start_audio_service,
	            					Toast.LENGTH_LONG)
	            					.show();
		            	}
	            	}
	            }
	            break;
	        
	        // Downloads without autoplay. As with group 11, live streams and non-downloadable
	        // items are skipped.
	        case 12:
		        if (playlist != null) {
	                AudioItem item = playlist.getItem(itemId);
	            	if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
		            	if (cacheService == null) {
				    	    Intent intent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    	    intent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", item.uri);
				    	    intent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", false);
				            startService(intent);
		            	} else {
			                cacheService.downloadFile(item.uri);
		            	}
	            	}
		        }
	        	break;

	        // Cancelling needs the bound cache service, and without it nothing happens.
	        case 13:
	        	if (playlist != null && cacheService != null) {
		            AudioItem item = playlist.getItem(itemId); 
		            if (item != null) {
		            	cacheService.cancelDownload(item.uri);
		            }
	        	}
	        	break;

	        case 14:
	        case 15:	// context menu play
	        	playTrack(itemId);
	        	getEventName();
	        	getActivityTitleForAnalytics();
	        	break;
	        
	        // Pauses only when this row is the current track of the list the service is playing.
	        // Start position and resume-on-start are reset first.
	        case 16:
                if (audioService != null && playlist != null) {
                	boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                	if (isCurrentTrack) {
            			audioService.startPosition = 0;
            			audioService.setResumeOnStart(false);
	                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                    startService(intent);
                	}
                }
	        	break;
	        
	        // Same guard as the pause action, but sends the stop command.
	        case 17:
                if (audioService != null && playlist != null) {
                	boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                	if (isCurrentTrack) {
            			audioService.startPosition = 0;
            			audioService.setResumeOnStart(false);
	                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                    startService(intent);
                	}
                }
	        	break;
	        
	        // The current track is rewound to 0 and its cached size reset. For other rows only the
	        // size is reset, and only with a bound cache service. The list is redrawn only when
	        // something changed.
	        case 18:
	            if (audioService != null && playlist != null) {
	            	boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
	            	boolean listUpdated = false;
	            	if (isCurrentTrack) {
	        			audioService.startPosition = 0;
	        			audioService.setResumeOnStart(false);
	        			audioService.seekTo(0);
		            	if (cacheService != null) {
			                cacheService.setItemSize(playlist.getItemUri(itemId), 0);
		            	}
		            	listUpdated = true;
		            } else {
		            	if (cacheService != null) {
			                cacheService.setItemSize(playlist.getItemUri(itemId), 0);
			                listUpdated = true;
		            	}
		            }
	            	if (listUpdated) {
	                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                    if (adapter != null) {
	                        adapter.notifyDataSetChanged();
	                    }
	            	}
	            }
	        	break;
	        
	        // Deletes the cached copy, through the bound service when present or otherwise through
	        // a DELETE intent.
	        case 19:
		        if (playlist != null) {
		            AudioItem item = playlist.getItem(itemId); 
		            if (item != null) {

		            	if (cacheService == null) {
					    	Intent intent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					    	intent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", item.uri);
					        startService(intent);
		            	} else {
			                cacheService.deleteItem(item.uri);
		            	}
		            }
		        }
		        break;
	        
	        default:
	            handled = super.onContextItemSelected(menuItem);
	            break;
	    }	        
        return handled;
    }
   

    /**
     * The user just tapped a track in the list, so we should start play
     * on that position.  
     */
    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        
        playTrack(position);
        
        getEventName();
		getActivityTitleForAnalytics();
    }

    /**
     * Returns from the write settings screen; continues the pending
     * sound request if the permission was granted there.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
    	// Request code 50 comes from showWriteSettingsDialog. When the permission was granted, the
    	// stored request continues and may still stop to ask for storage access. When it was not,
    	// the request is dropped.
    	if (requestCode == 50) {
	        boolean canWrite = canWriteSettings();
	        if (canWrite) {
	        	if (pendingType != -1 && pendingIndex != -1) {
	    			setSoundWithPermission(pendingType, pendingIndex);
	        	}
	        } else {
	        	pendingType = -1;
	        	pendingIndex = -1;
	        }
    	}
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts connect this screen to the audio service, the ringtone service and the
        // playlist manager. The receivers are registered in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audioplayer_1599571368_54759a08b0_activity_title);
        
        // Inflates the music control bar into its stub. NO_ID keeps the id that the inflated
        // layout already has.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
    	
        // The layout must contain this recycler view, because it is used without a null check here
        // and in many other places.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

    	if (themeColor == -1) {
	    	themeColor = AppInfo.getAppId(this);
    	} 
        
    	boolean restored = false;
        // A non-null pendingItem means a track info fetch was under way before recreation.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastHtml = savedInstanceState.getString("LastBad7Html");
        	pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
        	restored = pendingItem != null;
        	trackTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackYear = savedInstanceState.getString("TrackInfoYear");
        	trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = this.getIntent();
        // Autoplay is read only on a fresh start, so a recreated activity does not replay the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        
        // When the manager is not already loading: expandable lists are loaded from file with a
        // maximum age of 0 when restoring track info, or 24 hours otherwise, and other lists are
        // built directly from the resource arrays. When it is loading, the flags are recomputed on
        // a fresh start and the spinner is shown if an expansion is running.
        if (!Audioplayer_1599571368_54759a08b0_PlaylistManager.isLoading(this)) {
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1599571368_54759a08b0_track_types, R.array.Audioplayer_1599571368_54759a08b0_track_files);
	        if (playlistExpandable) {
	        	needRefreshAction = true;
				loadPlaylist(restored || showingTrackInfo ? 0 : 86400000);
	        } else {
	    		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	    		expander.name = "Audioplayer_1599571368_54759a08b0/playlist_21";
	    		expander = expander.loadTracks(this, R.array.Audioplayer_1599571368_54759a08b0_track_files, R.array.Audioplayer_1599571368_54759a08b0_track_titles, R.array.Audioplayer_1599571368_54759a08b0_track_descriptions, R.array.Audioplayer_1599571368_54759a08b0_track_types);
	    		expander.source = Playlist.PlaylistSource.AUTOMATIC;
	    		expander.shuffleMode = getShuffleMode();
	    		expander.repeatMode = getRepeatMode();
	    		expander.className = getClass().getName();
	    		playlist = expander.build();
	            refreshList();
	        }
        } else {
        	if (savedInstanceState == null) {
		        playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1599571368_54759a08b0_track_types, R.array.Audioplayer_1599571368_54759a08b0_track_files);
		        needRefreshAction = playlistExpandable;
        	}
	        if (Audioplayer_1599571368_54759a08b0_PlaylistManager.isExpanding(this)) {
	        	showRefreshProgress();
	        }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add any ad views to the content
		LinearLayout containerView = (LinearLayout) findViewById(R.id.contentAdLayout); 
		AdHelper.loadBanner(this, containerView);
		
        // Determine initial orientation so we can tell whether it changed later
        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Records the rotation at creation time in lastRotation.
        if (display != null) { 
        	lastRotation = display.getRotation();
        }
	
		// -1 tells applyColors to derive the accent from the toolbar theme.
		applyColors(-1);
    }

    @Override
    protected android.app.Dialog onCreateDialog(int id) {
	    switch (id){
    	default:
            return super.onCreateDialog(id);
    	case TRACK_INFO_DIALOG_ID:
    		// The inflated view is kept in trackInfoView so that onPrepareDialog can fill it and
    		// onSaveInstanceState can read its scroll position.
    		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    		return new android.support.v7.app.AlertDialog.Builder(this)
    		.setTitle(R.string.audio_context_menu_track_info)
    		.setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            })
    		.create();
    	case TRACK_INFO_PROGRESS_DIALOG_ID:
    		// Cancelling the progress dialog stops a running fetch and forgets the pending item.
    		// Without a task, the cancel does nothing more.
    		ProgressDialog dialog = new ProgressDialog(this);
    		dialog.setMessage(getString(R.string.getting_track_info));
    		dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                    	removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
             });
            return dialog;
    	}
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // The share item is forced into the toolbar with an icon. The second call passes 2, the
        // value of SHOW_AS_ACTION_ALWAYS.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
            	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
	        menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only for lists the manager can expand. A spinner requested
        // earlier starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(menuInflater, menu, false); 
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    /**
     * @return <code>false</code> as this is not a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        // Add any ad views to the content
		LinearLayout containerView = (LinearLayout) findViewById(R.id.contentAdLayout); 
		AdHelper.loadBanner(this, containerView);
    }

    @Override
    public void onDestroy() {
    	// Stops the fetch, the blink timer and any use of the service reference before the
    	// activity goes away.
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	pendingItem = null;
    	blinker.stop();
    	audioService = null;
        super.onDestroy();
    }

    /**
     * Handle options item select -- returns true if handled 
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	// Shuffle choices leave handled false, so the superclass also sees them. Repeat choices
    	// count as handled only when a playlist exists.
    	switch (item.getItemId()) {
	    	// Only shows a toast and does not scroll the list.
	    	case R.id.goto_current_track:
	    		handled = true;
	            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            break;
	    	// The scroll position is saved first, so the rebuilt list can restore it in
	    	// refreshList.
	    	case R.id.refresh:
            	handled = true;
                // save current list position
            	saveListPosition();
                // refresh the playlist
                expandPlaylist();
            	getEventName();
        		getActivityTitleForAnalytics();
                break;
	    	case R.id.share: {
	    		handled = true;
	    		String title = "";
	    		// With a prepared service, the text comes from the now-playing text, unless it is
	    		// the no_track placeholder, plus the playing item's shareable URI. Otherwise it
	    		// comes from this list's current item, and the app name is the final fallback.
	    		if (audioService != null && audioService.isPrepared()) {
	            	String playingTitle = audioService.getNowPlayingText();
	            	if (playingTitle != null && playingTitle.length() > 0) {
	            		if (!playingTitle.equals(getString(R.string.no_track))) {
	            			title = getString(R.string.listening_to, playingTitle);
	            		}
	            	}
	            	
	            	AudioItem playingItem = audioService.getCurrentItem();
	            	if (playingItem != null) {
	            		if (playingItem.hasShareableUri()) {
	            			if (title.length() > 0) {
	            				title += " ";
	            			}
	            			title += playingItem.uri;
	                	}
	            	}
	    		} else if (playlist != null) {
	    			int selectedPosition = playlist.getCurrentIndex();
	    			if (selectedPosition != -1) {
		            	AudioItem selectedItem = playlist.getCurrentItem();
		            	title = getListeningText(selectedItem);
	    			}
	    		}
	    		
        		if (title.length() == 0) {
        			title = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
            	}

            	Intent shareIntent = new Intent(Intent.ACTION_SEND);
            	shareIntent.setType("text/plain");
            	shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                break;
	    	}
	    	case R.id.stop:
	    		handled = true;
	            if (audioService != null) {
		            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		            startService(intent);
	            }
	    		break;
            case R.id.shuffle_mode_off:
        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        		break;
            case R.id.shuffle_mode_on:
        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        		break;
            case R.id.repeat_mode_all:
            	if (playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            		handled = true;
            	}
            	break;
            case R.id.repeat_mode_off:
            	if (playlist != null) {
	            	setRepeatMode(Playlist.RepeatMode.OFF, null);
	            	handled = true;
            	}
            	break;
            case R.id.repeat_mode_single:
            	if (playlist != null) {
	            	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	            	handled = true;
            	}
            	break;
            default:
            	break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item); 
        }
        return handled;
    }
    
    @Override
    public void onPause() {
    	// Saves the scroll position and current track each time the screen leaves the foreground.
    	super.onPause();
    	
        // save current list position
    	saveListPosition();
    	
    	retained = false;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Fills the info dialog from the stored fields each time it is shown. Every section
		// (artist, album, year, stream status, description) is hidden when its text is empty.
		super.onPrepareDialog(id, dialog);
	    switch (id){
    	default:
    		break;
    	case TRACK_INFO_DIALOG_ID:
	        if (showingTrackInfo) {
	        	if (trackInfoView != null) {
			    	TextView trackTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
			        if (trackTextView != null) {
			        	trackTextView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle
				           : getString(R.string.track_has_no_title));
			    	}
			    	View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			    	View artistLine = trackInfoView.findViewById(R.id.artist_line);
			    	TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			        if (trackArtist != null && trackArtist.length() > 0) {
			               if (artistHeading != null) {
			            	   artistHeading.setVisibility(View.VISIBLE);
			               }
			               if (artistLine != null) {
			            	   artistLine.setVisibility(View.VISIBLE);
			               }
			               if (artistText != null) {
			            	   artistText.setText(trackArtist);
			            	   artistText.setVisibility(View.VISIBLE);
			               }
			        } else {
			               if (artistHeading != null) {
			            	   artistHeading.setVisibility(View.GONE);
			               }
			               if (artistLine != null) {
			            	   artistLine.setVisibility(View.GONE);
			               }
			               if (artistText != null) {
			            	   artistText.setVisibility(View.GONE);
			               }
			        }
			    	View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			    	View albumLine = trackInfoView.findViewById(R.id.album_line);
			    	TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			        if (trackAlbum != null && trackAlbum.length() > 0) {
			               if (albumHeading != null) {
			            	   albumHeading.setVisibility(View.VISIBLE);
			               }
			               if (albumLine != null) {
			            	   albumLine.setVisibility(View.VISIBLE);
			               }
			               if (albumText != null) {
			            	   albumText.setText(trackAlbum);
			            	   albumText.setVisibility(View.VISIBLE);
			               }
			        } else {
			               if (albumHeading != null) {
			            	   albumHeading.setVisibility(View.GONE);
			               }
			               if (albumLine != null) {
			            	   albumLine.setVisibility(View.GONE);
			               }
			               if (albumText != null) {
			            	   albumText.setVisibility(View.GONE);
			               }
			        }
			    	View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			    	View yearLine = trackInfoView.findViewById(R.id.year_line);
			    	TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			        if (trackYear != null && trackYear.length() > 0) {
			               if (yearHeading != null) {
			            	   yearHeading.setVisibility(View.VISIBLE);
			               }
			               if (yearLine != null) {
			            	   yearLine.setVisibility(View.VISIBLE);
			               }
			               if (yearText != null) {
			            	   yearText.setText(trackYear);
			            	   yearText.setVisibility(View.VISIBLE);
			               }
			        } else {
			               if (yearHeading != null) {
			            	   yearHeading.setVisibility(View.GONE);
			               }
			               if (yearLine != null) {
			            	   yearLine.setVisibility(View.GONE);
			               }
			               if (yearText != null) {
			            	   yearText.setVisibility(View.GONE);
			               }
			        }
			    	View streamingHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			    	View streamingLine = trackInfoView.findViewById(R.id.shoutcast_line);
			    	TextView streamingText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			        if (trackShoutcast != null && trackShoutcast.length() > 0) {
			               if (streamingHeading != null) {
			            	   streamingHeading.setVisibility(View.VISIBLE);
			               }
			               if (streamingLine != null) {
			            	   streamingLine.setVisibility(View.VISIBLE);
			               }
			               if (streamingText != null) {
			            	   streamingText.setText(trackShoutcast);
			            	   streamingText.setVisibility(View.VISIBLE);
			               }
			        } else {
			               if (streamingHeading != null) {
			            	   streamingHeading.setVisibility(View.GONE);
			               }
			               if (streamingLine != null) {
			            	   streamingLine.setVisibility(View.GONE);
			               }
			               if (streamingText != null) {
			            	   streamingText.setVisibility(View.GONE);
			               }
			        }
			    	View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			    	View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			    	TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			        if (trackDescription != null && trackDescription.length() > 0) {
			               if (descriptionHeading != null) {
			            	   descriptionHeading.setVisibility(View.VISIBLE);
			               }
			               if (descriptionLine != null) {
			            	   descriptionLine.setVisibility(View.VISIBLE);
			               }
			               if (descriptionText != null) {
			            	   descriptionText.setText(trackDescription);
			            	   descriptionText.setVisibility(View.VISIBLE);
							   // The scroll is posted so it runs after layout, restoring the
							   // position saved in onSaveInstanceState.
							   final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							   if (scrollView != null) {
								   scrollView.post(new Runnable() {
									   @Override
									   public void run()
									   {
										   scrollView.scrollTo(0, trackInfoScrollY);
									   }
								   });
							   }
			               }
			        } else {
			               if (descriptionHeading != null) {
			            	   descriptionHeading.setVisibility(View.GONE);
			               }
			               if (descriptionLine != null) {
			            	   descriptionLine.setVisibility(View.GONE);
			               }
			               if (descriptionText != null) {
			            	   descriptionText.setVisibility(View.GONE);
			               }
			        }
			    }
	        }
	        break;
		case TRACK_INFO_PROGRESS_DIALOG_ID: {
			// Showing the progress dialog starts the fetch. Live streams use RemoteInfoTask,
			// assets use AssetInfoTask and other items use RemoteMetadataTask, and each callback
			// ends in showTrackInfo.
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose last fetch failed is not fetched again and gets empty info at
					// once. For example, after stream X fails, lastHtml is X and a second request
					// for X skips the network. A success resets lastHtml to "", so any URI then
					// counts as new.
					if (isNewHtml(item.uri)) {
		        		pendingItem = item;
		        		final AudioItem copyOfItem = item;
					    TrackInfoTask.TrackInfoListener infoCallback = new TrackInfoTask.TrackInfoListener() {
							@Override
							public void onTaskComplete(String html, ShoutcastInfo result, boolean success, boolean cancelled) {
	        					lastHtml = success ? "" : copyOfItem.uri; // the marker of a stream that failed
	        					showTrackInfo(copyOfItem, result);
							}
					    }; 
					    
			            RemoteInfoTask task = new RemoteInfoTask(infoCallback);
				        trackInfoTask = task;
						task.execute(new String[]{item.uri});
			        } else {
		        		showTrackInfo(item, ShoutcastInfo.empty());
			        }
				} else {
					final AudioItem copyOfItem = item;
					TrackInfoTask.TrackInfoListener infoCallback = new TrackInfoTask.TrackInfoListener() {
						@Override
						public void onTaskComplete(String html, ShoutcastInfo result, boolean success, boolean cancelled) {
		        			showTrackInfo(copyOfItem, result);
						}
				    }; 
				    
					pendingItem = item;
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(infoCallback);
						trackInfoTask = task;
						try {
							String rawPath = item.uri;
							String mediaFolder = playlist != null ? playlist.folder : null;
							// Asset paths are prefixed with the playlist folder when one is set.
							// For example, folder "audio" and URI "a.mp3" give "audio/a.mp3".
							String path = mediaFolder != null && !"".equals(mediaFolder) ?
									mediaFolder + "/" + rawPath : rawPath;
				            AssetFileDescriptor afd = this.getAssets().openFd(path);
				            task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
				            // When the asset cannot be opened, empty info is posted so the
				            // progress dialog still closes.
				            e.printStackTrace();
				            trackInfoTask = null;
				            pendingItem = null;
			        		if (handler != null) {
			        			handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(copyOfItem, ShoutcastInfo.empty());
									}
			        			});
			        		}
			                return;
						}
					} else {
				        RemoteMetadataTask task = new RemoteMetadataTask(infoCallback);
				        trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
        		// There is no item, for example when a restored dialog has nothing pending, so the
        		// progress dialog is removed and an error toast shown.
        		if (handler != null) {
        			handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
							showToast(getString(R.string.error_could_not_get_selected_item));
						}
        			});
        		}
			}
			break;
		}
		}
	}

	/**
	 * Checks the menu entries that match the current shuffle and repeat modes.
     */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the submenu entries for the effective shuffle and repeat modes. The repeat entry
        // defaults to off for any mode other than ONE_TRACK or ALL_TRACKS.
        MenuItem shuffleToggle = menu.findItem(R.id.shuffle_mode);
        if (shuffleToggle != null) {
        	SubMenu menuShuffle = shuffleToggle.getSubMenu();
			if (menuShuffle != null) {
	        	Playlist.ShuffleMode mode = getShuffleMode();
	        	boolean modeChecked = mode == Playlist.ShuffleMode.SEQUENTIAL;
				MenuItem shuffleChoice = modeChecked ? menuShuffle.findItem(R.id.shuffle_mode_off) : menuShuffle.findItem(R.id.shuffle_mode_on);
				if (shuffleChoice != null) {
					shuffleChoice.setChecked(true);
				}
			}
        }
        
        MenuItem repeatToggle = menu.findItem(R.id.repeat_mode);
        if (repeatToggle != null) {
        	SubMenu menuRepeat = repeatToggle.getSubMenu();
			if (menuRepeat != null) {
	        	Playlist.RepeatMode mode = getRepeatMode();
	        	int id = R.id.repeat_mode_off;
	        	switch (mode) {
	        	case ONE_TRACK:
	        		id = R.id.repeat_mode_single;
	        		break;
	        	case ALL_TRACKS:
	        		id = R.id.repeat_mode_all;
	        		break;
	        	default:
	        		break;
	        	}
				MenuItem repeatChoice = menuRepeat.findItem(id);
				if (repeatChoice != null) {
					repeatChoice.setChecked(true);
				}
			}
        }
    	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks this instance as retained across the configuration change, and onPause resets the
        // flag.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Continues setting a sound once the storage permission request returns.
     */
	@Override
	public void onRequestPermissionsResult(int requestCode, 
	    String permissions[], int[] grantResults) {
	    // The request codes are the sound menu types 1 to 3, and 3 maps to sound type 4 (alarm).
	    // An empty result array, meaning a cancelled request, or a denial drops the request.
	    switch (requestCode) {
	    	case 1: {
		        // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	setAsSound(pendingIndex, 1);
		        }
		        break;
	    	}
	    	case 2: {
		        // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	setAsSound(pendingIndex, 2);
		        }
		        break;
	    	}
	    	case 3: {
		        // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	setAsSound(pendingIndex, 4);
		        }
		        break;
	    	}
	    	default: {
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		        break;
	    	}
	    }
	    // Always cleared afterwards, including for request codes handled by the superclass.
	    pendingType = -1;
	    pendingIndex = -1;
	}

    @Override
    protected void onRestart() {
    	super.onRestart();
        // Only lists managed by the playlist manager react on restart. EXPANDED status triggers a
        // fresh expansion, and SAVED status reloads the file with the 24-hour maximum age.
        if (playlistExpandable) {
        	AdHelper.refresh();
        	PlaylistStatus status = Audioplayer_1599571368_54759a08b0_PlaylistManager.getStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {
        		expandPlaylist();
        		
        	} else if (status == PlaylistStatus.SAVED) {
        		loadPlaylist(86400000);
        	}
        }
    }
    

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        // The pending item is saved only while a fetch is under way, so onCreate can tell whether
        // to restart it.
        if (pendingItem != null) {
        	savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo); 
        // The live scroll position is read only while the dialog shows. Otherwise the last stored
        // value is saved.
        if (showingTrackInfo) {
        	if (trackInfoView != null) {
        		View scrollView = trackInfoView.findViewById(R.id.scrollview);
        		if (scrollView != null) {
        			trackInfoScrollY = scrollView.getScrollY();
        			savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        		}
        	}
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle); 
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum); 
        savedInstanceState.putString("TrackInfoArtist", trackArtist); 
        savedInstanceState.putString("TrackInfoYear", trackYear); 
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast); 
        savedInstanceState.putString("TrackInfoDescription", trackDescription); 
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    /**
     * Becoming visible to the user 
     */
    @Override
    public void onStart() {
        // The player type is reread from preferences each time the screen becomes visible.
        super.onStart();
        
		playerType = PodcastPreferences.getPlayerType(this);
        
        // Binds with the START action unless a connection exists or is already pending.
        // onServiceConnected then finishes the setup.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev873048.app1064954.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null. onStop unregisters it and sets
        // it back to null, so every start registers it once.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev873048.app1064954.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.Audioplayer_1599571368_54759a08b0.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571368_54759a08b0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571368_54759a08b0.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571368_54759a08b0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571368_54759a08b0.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        
        // Shows the "nothing playing" state until the service connection refreshes it again.
        refreshPlayerUi();
    }
    
    private void refreshPlayerUi() {
        // The seek bar is looked up on every call because onStop drops the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service is playing this list, and otherwise they
            // are disabled and reset to the no_track state.
            if (audioService != null && isPlayingThisPlaylist()) {
            	seekBar.setEnabled(true);
	            
	            if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
	                // The title is overwritten only when the view is not found yet, no title
	                // exists or it shows no_track, so an error message set by the receiver stays
	                // visible.
	                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
	                	String nowPlayingText = audioService.getNowPlayingText();
	                    setTrackTitle(nowPlayingText);
	                }
	            	int position = audioService.getCurrentPosition();
	                if (position != -1) {
	                    seekBar.setProgress(position);
	                    setCurrentTime(TimeFormatter.format(position));
	                } else {
	                    seekBar.setProgress(0);
	                    setCurrentTime("0:00");
	                }
	                int duration = audioService.getDuration();
	                if (duration != -1) {
	                    setTotalTime(TimeFormatter.format(duration));
	                } else {
	                    setTotalTime("0:00");
	                }
	                if (audioService.isPlaying()) {
	                    // Starts the one-second progress loop only while audio is playing.
	                    seekBar.postDelayed(progressRunnable, 1000);
	                }
	            } else {
	            	seekBar.setProgress(0);
	            }
	            
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	                @Override
	                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                    // Only user drags act here. A drag seeks the service while it plays this
	                    // list, and the time label follows the thumb.
	                    if (fromUser && (audioService != null)) {
	                    	if (isPlayingThisPlaylist()) {
	                    		audioService.seekTo(progress);
	                    	}
	                        setCurrentTime(TimeFormatter.format(progress));
	                    }
	                }
	
	                @Override
	                public void onStartTrackingTouch(SeekBar seekBar) {
	                }
	
	                @Override
	                public void onStopTrackingTouch(SeekBar seekBar) {
	                }
	            });
	            
	            updatePlayPauseButtons(audioService.isPlaying());
            } else {
       			seekBar.setEnabled(false);
		        seekBar.setProgress(0);
		        updatePlayPauseButtons(false);
		        setCurrentTime("0:00");
		        setTotalTime("0:00");
	            setTrackTitle(getString(R.string.no_track));
	            stopTitleBlink();
            	
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
       }
    }
    
    /**
     * Restores the player state once the audio service is bound and
     * hands it the current playlist if it has none yet.
     */
    private void serviceBound() {
    	// Marks the connection as done, refreshes the controls and restarts the blink for a paused
    	// player.
    	serviceBound = true;

        refreshPlayerUi();
        if (audioService != null && isPlayingThisPlaylist()) {
        	AudioService.PlaybackState playerState = audioService.getState();
	        if (playerState == AudioService.PlaybackState.Paused) {
	                if (blinker != null) {
	                    blinker.start();
	                }
	            }
	    	}

        // When the service holds a matching non-empty list, this screen adopts the service's
        // object so both share one instance. When the service list is empty or missing, the
        // service gets this screen's list.
        if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (playlist.matches(servicePlaylist)) {
                	playlist = servicePlaylist;
                	audioService.startPosition = 0;
                	audioService.setResumeOnStart(false);
                    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                    	adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                audioService.setPlaylist(playlist);
            	audioService.startPosition = 0;
                audioService.setResumeOnStart(false);
            }
            // Unlike refreshList, autoplay here does not check whether the service is already
            // playing, and the request is used up once it runs.
            if (autoPlayTrack >= 0) {
        		playTrack(autoPlayTrack);
        		autoPlayTrack = -1;
        		autoPlayFirst = false;
            } else if (autoPlayFirst) {
        		playTrack(0);
        		autoPlayFirst = false;
            }
        }
        // The icons use the effective modes, which may come from preferences even when the service
        // was not changed.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
    
    /**
     * Each tick alternates the current-time view between visible and invisible. It is started when
     * playback pauses and stopped by stopTitleBlink, which also leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() { 
        @Override
        public void run()
        {
            if (timeCurrentView != null){
                if (titleBlinkOn) { 
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time label, then posts itself again after 1000 ms while audio
     * plays. The loop ends once playback stops, the service is gone or onStop clears seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        
    	// Expandable lists are saved through the manager unless a save is already running.
    	if (playlistExpandable && !Audioplayer_1599571368_54759a08b0_PlaylistManager.isSaving(this)) {
    		savePlaylistFile();
    	}
    	
    	if (cacheSyncTask != null) {
    		cacheSyncTask.cancel(true);
    		cacheSyncTask = null;
    	}
    	
        // Unbinds both a completed and a still-pending connection, then clears both flags so
        // onStart binds again.
        if (serviceBound || bindPending) {
        	// Detach our existing connection.
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
               
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Drops the cached views, so the next lookups find them again after a restart.
        titleView = null;
        seekBar = null;
        
        hideRefreshProgress();
    }
    
    private void showToast(String text) {
        // Null or empty text shows nothing.
        if ((text == null) || (text.length() <= 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void stopTitleBlink() {
        // Does nothing until the time view has been looked up, and the blink timer is left as it
        // is in that case.
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    private void updatePlayPauseButtons(boolean isPlaying) {
    	// The pause button shows only when audio plays from this list. For example, with the
    	// service playing another screen's list, the play button stays visible.
    	boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private void showRefreshProgress() {
        // Before the menu exists, the request is only recorded, and onCreateOptionsMenu starts the
        // spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }
	
	private static String getEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void applyColors(int swatchColor) {
	    // -1 derives the accent from the toolbar theme's icon color. If the theme attribute is
	    // missing, accentColor keeps its earlier value. The indicator color is then derived from
	    // the accent when the theme exists, and otherwise it equals the accent.
	    if (swatchColor == -1) {
	    	// derive the accent from the toolbar theme
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
	    		int actionColor = ThemeUtils.resolveStyle(this, theme);
	    		swatchColor = ThemeUtils.getIconColor(actionColor);
    			accentColor = swatchColor;
			}
	    } else {
			accentColor = swatchColor;
	    }
	    indicatorColor = accentColor;
		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
    		int actionColor = ThemeUtils.resolveStyle(this, theme);
    		indicatorColor = ThemeUtils.getSecondaryIconColor(actionColor, accentColor);
		}

	    // Transport icons and time labels get the accent color, while the shuffle and repeat
	    // indicators get the indicator color.
	    ImageView playImage = (ImageView)findViewById(R.id.play);
	    if (playImage != null) {
	    	playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
	    if (pauseImage != null) {
	    	pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	    }
	    TextView recentView = (TextView)findViewById(R.id.track_title);
	    if (recentView != null) {
	    	recentView.setTextColor(accentColor);
	    }
	    TextView currentView = (TextView)findViewById(R.id.time_current);
	    if (currentView != null) {
	    	currentView.setTextColor(accentColor);
	    }
	    ImageView prevImage = (ImageView)findViewById(R.id.prev);
	    if (prevImage != null) {
	    	prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView nextImage = (ImageView)findViewById(R.id.next);
	    if (nextImage != null) {
	    	nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
	    if (shuffleImage != null) {
	    	shuffleImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
	    }
	    ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
	    if (repeatImage != null) {
	    	repeatImage.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
	    }
	    TextView totalView = (TextView)findViewById(R.id.time_total);
	    if (totalView != null) {
	    	totalView.setTextColor(accentColor);
	    }
	}

	/**
	 * @param primary background color for the music controls, or -1 if none
	 * @param accent color for the player controls and texts
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int accent) {
    	// -1 leaves the control bar background unchanged, and the accent is applied either way.
    	if (primary != -1) {
    		toolbarColor = primary;
	        LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
	        if (controls != null) {
	        	controls.setBackgroundColor(toolbarColor);
	        }
    	}
	    applyColors(accent);
	}

	private String getSoundTypeName(int type) {
    	// Only sound types 1, 2 and 4 are valid, and any other value throws. Menu type 3 is mapped
    	// to 4 before it reaches here.
    	int nameId;
		switch (type) {
				case 1:
					nameId = R.string.ringtone;
					break;
				case 2:
					nameId = R.string.notification_sound;
					break;
				case 4:
					nameId = R.string.alarm_sound;
			        break;
				default:
					throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(nameId);
    }
    
	/**
	 * Brings the cache states of the playlist items in line with the
	 * cached files and the current playback.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute. doInBackground reads the activity's playlist, services and
		 * flags from the background thread.
		 */
		Audioplayer_1599571368_54759a08b0 activity;
		
		@Override
		protected Object doInBackground(Object[] params) {
			// Returns whether any cache entry changed, and onPostExecute redraws the list only
			// then.
			boolean foundAnyToUpdate = false;
			Playlist playlist = activity.playlist;
			if (playlist != null) {
				if (activity.cacheService != null) {
					// When cacheState is false, a completed entry loses its cached flag and a
					// DOWNLOADED entry falls back to NONE, because the file checks below are
					// skipped.
					boolean cacheState = NetworkState.isAvailable();
					boolean downloadState = NetworkState.canDownload();
					AudioService service = activity.audioService;
					if (service != null) {
						boolean playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
						AudioItem playingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
				        int count = activity.playlist.size();
			            // The loop stops early on cancellation. Items without a cache entry are
			            // only checked for the playing item marker below.
			            for (int position = 0; position < count && !isCancelled(); position++) {
			            	AudioItem item = activity.playlist.getItem(position);
			            	if (item != null) {
				            	String trackUri = item.uri;
				            	boolean isPlayingItem = item.sameAs(playingItem);
					            if (activity.cacheService.hasItem(trackUri)) {
					            	CacheItem cacheItem = activity.cacheService.getItem(trackUri);
						            // Keeps the cached flag only when the file still exists. For
						            // example, a deleted file clears the flag and marks the list
						            // for a redraw.
						            if (cacheItem.cached) {
										boolean cacheReady = false;
								        if (cacheState) {
								        	if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									        	String path = activity.cacheService.getItemPath(cacheItem.fileName);
									        	if (new File(path).exists()) {
									        		cacheReady = true;
				                                }
								        	}
								        }
							        	if (!cacheReady) {
								            // marked complete but the file is missing, so clear the flag
								            activity.cacheService.setItemFlag(trackUri, false);
							        		foundAnyToUpdate = true;										
							        	}
						            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								        if(cacheState) {
								        	boolean cacheReady = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
								        	if (cacheReady) {
									        	String path = activity.cacheService.getItemPath(cacheItem.fileName);
									        	cacheReady = new File(path).exists();
				                                if (cacheReady) {
			        	                            activity.cacheService.setItemFlag(trackUri, true);
				                                } else {
					        	            		activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
				                                }
								        	} else {
			        	            		activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
								        	}
								        } else {
				        	            	// caching is off, so the item no longer counts as downloaded
			        	            		activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
								        }
		        	            		foundAnyToUpdate = true;
						            }
						            CacheItem.CacheState newState = cacheItem.state;
				        			// Queued downloads start only when downloading is allowed, and
				        			// never for live streams or items that are not downloadable.
				        			if (downloadState && newState == CacheItem.CacheState.QUEUED) {
				        				if (item.isDownloadable()) {
				        					if (!item.type.isLiveStream()) {
						        				activity.cacheService.downloadFile(item.uri);
				        					}
				        				}
						            } else if (newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING) {
						            	// A PLAYING or STREAMING mark on any item other than the
						            	// one the service plays from this list becomes STOPPED.
						            	if (!playingThisPlaylist || !isPlayingItem) {
		        	            			activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
						                    foundAnyToUpdate = true;
						            	}
						            }
					            }
			                    // mark the item currently handled by the player
				            	if (playingThisPlaylist && isPlayingItem) {
			            			// The playing item is marked STREAMING or PLAYING, or PAUSED
			            			// when paused. In other states its mark is left alone.
			            			CacheItem.CacheState newCacheState = null;
			            	        if (activity.audioService.isPlaying()) {
			            	        	if (activity.audioService.isStreaming()) {
			            	        		newCacheState = CacheItem.CacheState.STREAMING;
			            	        	} else {
			            	        		newCacheState = CacheItem.CacheState.PLAYING;
			            	        	}
			            	        } else if (activity.audioService.isPaused()) {
			            	        	newCacheState = CacheItem.CacheState.PAUSED;
			            	        }
			            	        if (newCacheState != null) {
			                			activity.cacheService.setItemStatus(trackUri, newCacheState);
						                foundAnyToUpdate = true;
			            	        }
				            	}
					        }
			        	}
					} else {
				        // Without a bound audio service, only the file checks run and no playback
				        // marks change.
				        int count = activity.playlist.size();
			            for (int position = 0; position < count && !isCancelled(); position++) {
			            	AudioItem item = activity.playlist.getItem(position);
			            	if (item != null) {
				            	String trackUri = item.uri;
					            if (activity.cacheService.hasItem(trackUri)) {
					            	CacheItem cacheItem = activity.cacheService.getItem(trackUri);
						            if (cacheItem.cached) {
										boolean cacheReady = false;
								        if (cacheState) {
									        if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									        	String path = activity.cacheService.getItemPath(cacheItem.fileName);
									        	if (new File(path).exists()) {
									        		cacheReady = true;
				                                }
									        }
								        }
							        	if (!cacheReady) {
								            // marked complete but the file is missing, so clear the flag
								            activity.cacheService.setItemFlag(trackUri, false);
							        		foundAnyToUpdate = true;										
							        	}
						            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								        if(cacheState) {
								        	boolean cacheReady = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
								        	if (cacheReady) {
									        	String path = activity.cacheService.getItemPath(cacheItem.fileName);
									        	cacheReady = new File(path).exists();
				                                if (cacheReady) {
			        	                            activity.cacheService.setItemFlag(trackUri, true);
				                                } else {
					        	            		activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
				                                }
								        	} else {
			        	            		activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
								        	}
								        } else {
				        	            	// caching is off, so the item no longer counts as downloaded
			        	            		activity.cacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
								        }
		        	            		foundAnyToUpdate = true;
						            }
					            }
			        		}
			        	}
					}
				} else if (activity.playlist != null) {
					AudioCacheService cacheService = activity.cacheService;
				}
			}
			return foundAnyToUpdate;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean foundAnyToUpdate = (Boolean)result;
			// A cancelled task or a run with no changes leaves the list as it is.
			if (!isCancelled() && foundAnyToUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Sets the layout that onCreate's view lookups depend on.
		setContentView(R.layout.audio_main);
	}

	private boolean isNewHtml(String html) {
		// True for a non-null URI that differs from the last failed stream URI. With lastHtml null
		// or "", any non-null URI counts as new.
		String oldHtml = lastHtml;
		boolean newHtml = html != null && !html.equals(oldHtml);
		return newHtml;
	}
}
