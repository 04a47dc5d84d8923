/*
 * Shows a fixed list of audio tracks from array resources and plays them through a bound
 * AudioService, with transport buttons, shuffle and repeat indicators, a seek bar and times. The
 * playlist is built at once from the resources or, when Playlist.isExpandable says so, loaded or
 * expanded by Audio619659_PlaylistManager, which answers with local broadcasts. The playlist field
 * and the audioService reference are reconciled when the service connects, and
 * isPlayingThisPlaylist gates control updates so other playback leaves them alone. A row context
 * menu sets ringtones after permission prompts, shares a track or opens a metadata dialog.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as click listener for the transport and indicator buttons and as the TrackListAdapter
 * row-tap and context-menu listener, so the adapter calls back into onTrackSelected and
 * onCreateTrackContextMenu.
 */
public class Audio619659 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {
    /**
     * -1 until onCreate fills it from AppInfo.getAppId; later passed to AppInfo.getAppName to
     * build the fallback share text.
     */
    int themeResId = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, saved across
     * re-creation, and compared with the no_track string to decide whether a stopped player should
     * blank the title.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    private Playlist playlist;

    /**
     * When true, the next point where both the playlist and the service are ready (refreshAdapter
     * or onServiceConnected) plays track 0 and clears it.
     */
    private boolean pendingRefresh;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1; it is consumed once by
     * refreshAdapter or onServiceConnected and reset to -1 either way.
     */
    private int autoPlayTrack = -1;
    /**
     * Context-menu group of a sound request waiting on a permission prompt (1 ringtone, 2
     * notification, 3 alarm), also used as the request code passed to requestPermissions; -1 when
     * nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the row index of the track for the pending sound request, written together with
     * permissionRequestCode and cleared to -1 with it.
     */
    private int pendingRingtoneType = -1;
    /**
     * Set by startRefreshAnimation when the refresh menu item does not exist yet;
     * onCreateOptionsMenu then starts the spinner once the item is found. Saved across
     * re-creation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable,
     * so fixed playlists get no refresh action.
     */
    private boolean refreshNeeded;

    /**
     * Ids for the managed dialogs: showDialog with these builds them in onCreateDialog and fills
     * them or starts work in onPrepareDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * The scroll row key is stored, with the current track and player state, in the activity's own
     * preferences file from getPreferences, not in the named file returned by getPrefs.
     */
    private static final String PREF_SCROLL_POSITION = "listIndex";
    /**
     * Repeat and shuffle choices go into the named file returned by getPrefs, stored as enum names
     * and parsed back with valueOf.
     */
    private static final String PREF_SAVED_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_SAVED_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * Bundle key under which lastFailedUrl survives re-creation.
     */
    private static final String KEY_LAST_BAD_7HTML = "LastBad7Html";

    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;

    private int toolbarColor;
    /**
     * accentColor keeps this initial value only when the toolbar_theme attribute does not resolve
     * to a style; secondaryColor is overwritten on every applyToolbarTheme call.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    private int displayRotation = -1;
    /**
     * Live-stream URL whose metadata fetch last failed, written from the download error callback;
     * isNewFailedUrl returns false for it, so the next info request for that stream skips the
     * network and shows basic info. Volatile so that write is seen by later reads.
     */
    volatile String lastFailedUrl;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; control paths check it
     * for null because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;

    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop;
     * bindRequested covers the gap after bindService is called, so onStart does not bind twice and
     * onStop still unbinds a connection that has not reported yet.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop, so
     * the null checks in onStart prevent a double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Track whose info is being fetched for the progress dialog; parcelled into the saved state
     * and restored in onCreate, where its presence makes the playlist load request use a max age
     * of 0.
     */
    AudioItem trackInfoItem;
    /**
     * True while the track info dialog is open; its OK button or cancelling sets it false. Saved
     * so a re-created activity knows the dialog was up.
     */
    boolean showingTrackInfo;

    // cached track info
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the description in the info dialog; onSaveInstanceState reads it from the
     * live view and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;

    /**
     * Result of Playlist.isExpandable for the track arrays. When true the playlist goes through
     * the manager service: loaded on create and restart and saved on stop; when false it is built
     * directly from the resources.
     */
    private boolean playlistExpandable;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and populated in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Refresh menu item whose action view is swapped for a progress layout while expanding; null
     * before the menu is created or when the item was removed.
     */
    private MenuItem refreshMenuItem;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when the activity retains a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Switches for the row context menu entries and the toolbar share action; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Used to find the first fully visible row when saving the scroll position and to scroll back
     * when restoring it.
     */
    protected LinearLayoutManager layoutManager;
    private AudioCacheService audioCacheService;

    /**
     * Visibility to apply on the next blink tick of the elapsed time view.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the thread that creates the activity; task callbacks post dialog and toast
     * work through it.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheTask;
    TrackInfoTask trackInfoTask;
    private CacheBinding pendingProgressTracker;
    private static boolean sFirstRun = true;

    /**
     * Shared by all instances; isParentReachable asks it with the theme name "material".
     */
    private static MivorioActivity.ActivityHelper sThemeHelper = new MivorioActivity.ActivityHelper();

    /**
     * Produces "audio_event" by lowercasing the type name and adding a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio619659_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls before looking them up, restores saved state, then chooses how the
     * playlist is obtained; the order matters because restored flags such as showingTrackInfo
     * change the load request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio619659_activity_title);

        // The controls live in a ViewStub and must be inflated before the findViewById calls
        // below. An inflated id of -1 equals View.NO_ID, so the inflated root keeps the id from
        // its own layout.
        final ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(-1);
            if (controlStub.inflate() == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        View v = findViewById(R.id.prev);
        if (v != null) {
            v.setOnClickListener(this);
        }

        v = findViewById(R.id.next);
        if (v != null) {
            v.setOnClickListener(this);
        }

        v = findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setOnClickListener(this);
        }

        v = findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setOnClickListener(this);
        }

        // A fixed size lets the RecyclerView skip relayout of itself when the adapter contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only fills the id while it is still unset, so a value set earlier is kept.
        if (themeResId == -1) {
            themeResId = AppInfo.getAppId(this);
        }

        // Restores what onSaveInstanceState wrote, before the playlist decision below reads
        // showingTrackInfo and trackInfoItem.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString(KEY_LAST_BAD_7HTML);
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title is shown right away so the bar is not blank while the service
            // rebinds.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        // Launch extras are read only on first creation, so a rotation does not replay the
        // autoplay request.
        if (i != null && savedInstanceState == null) {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            i.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;

        // If the manager is idle, start the needed work now; if it is already loading or
        // expanding, wait for its broadcast instead of starting a second job.
        if (!Audio619659_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio619659_track_types, R.array.Audio619659_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 24 * 3600 * 1000 = 86,400,000 ms, sent to the manager as MAX_AGE_MILLISECS;
                // while an info dialog is open or pending, 0 is sent instead.
                long duration = 24 * 3600 * 1000L; // 1 day to millisecs
                if (showingTrackInfo || trackInfoItem != null) {
                    duration = 0;
                }
                loadPlaylistIfStale(duration);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio619659/playlist_4";
                Playlist.PlaylistExpander trackExpander = expander.loadTracks(this, R.array.Audio619659_track_files, R.array.Audio619659_track_titles, R.array.Audio619659_track_descriptions, R.array.Audio619659_track_types);
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = this.getShuffleMode();
                trackExpander.repeatMode = this.getRepeatMode();
                trackExpander.className = this.getClass().getName();
                this.playlist = trackExpander.build();
                refreshAdapter();
            }
        } else {
            // On first creation the expandable flag is recomputed; on re-creation the value
            // restored from the Bundle stands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio619659_track_types, R.array.Audio619659_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Resumes the spinner for an expansion already running; PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status stops it.
            if (Audio619659_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }
        // -1 asks applyToolbarTheme to take colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * -1 is the sentinel for resolving the accent from the toolbar_theme attribute's icon colour;
     * any other value becomes the accent, so an ARGB value of -1 cannot be passed explicitly. The
     * secondary colour comes from getSecondaryIconColor, or equals the accent when the attribute
     * is missing. The accent tints play, pause, previous, next and the title and time texts; the
     * secondary colour tints the shuffle and repeat indicators.
     */
    private void applyToolbarTheme(int toolbarAccentColor) {
        if (toolbarAccentColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getIconColor(ThemeUtils.resolveStyle(this, toolbarTheme));
            }
        } else {
            this.accentColor = toolbarAccentColor;
        }
        this.secondaryColor = this.accentColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.resolveStyle(this, toolbarTheme), this.accentColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * Formats a track as its title plus whichever of artist, album and year are non-empty in
     * parentheses, e.g. "Song", "Band", "", "1999" gives "Song (Band, 1999)"; a shareable URI is
     * appended after a space. Without a title only the URI is used. A non-empty result is wrapped
     * in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                // The URI is added only when the item reports it as shareable; the no-title branch
                // below uses the URI without that check.
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String localUrl = item.uri;
                if (localUrl != null && localUrl.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // An empty result stays empty instead of being wrapped, so callers can detect it and
        // substitute the app name.
        String header = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
        return header;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return sThemeHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * vibrantColor -1 means no palette colour, so the controls background is left as is; bestColor
     * is passed on and, if -1, again makes applyToolbarTheme fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int bestColor) {
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(bestColor);
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses for the system write-settings
     * page. On return, a pending sound request resumes with its stored group and row if write
     * access is now granted; otherwise the pending state is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
                    setAsSoundWithPermission(permissionRequestCode, pendingRingtoneType);
                }
            } else {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns true for items it counts as handled; the shuffle entries change the mode but leave
     * handled false, so the item also reaches super, and the repeat entries count as handled only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // Shows a toast saying there is no current track and does nothing else.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(Audio619659.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Share text prefers the service's now-playing text when the service is prepared,
            // skipping the no_track text and appending a shareable URI; otherwise it is built from
            // the playlist's current item, and if still empty it names the app.
            case R.id.share: {
                handled = true;
                String track = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            track = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (track.length() > 0) {
                            track += " ";
                        }
                        track += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    track = buildNowPlayingText(currentItem);
                }
                if (track.length() == 0) {
                    track = getString(R.string.listening_to, AppInfo.getAppName(this, themeResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(shareIntent);
                break;
            }
            // Stopping goes through a start-service intent carrying the service's stop action
            // rather than a direct call.
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // The scroll row is saved before expansion so refreshAdapter can restore it when
            // PLAYLIST_EXPANDED replaces the playlist.
            case R.id.refresh:
                handled = true;
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the options menu, shows share as an always-visible action when enabled, and keeps
     * refresh only for expandable playlists, starting its spinner if an expansion began before the
     * menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                int shareIcon = R.drawable.ic_share_black_24dp;
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(shareIcon);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured here so starting and stopping the spinner can swap its
        // action view later.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens;
     * getShuffleMode and getRepeatMode read the saved preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // OFF is the default, so any mode other than ONE_TRACK and ALL_TRACKS checks the
                // off entry.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the first fully visible row, current track and player state whenever the screen goes
     * to the background.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * Request codes 1 to 3 are the context-menu groups that setAsSoundWithPermission passed to
     * requestPermissions, mapped here to ringtone, notification and alarm types;
     * pendingRingtoneType supplies the row index. A denied or empty result does nothing. Both
     * pending fields are cleared afterwards in every case, including unrelated codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only expandable playlists are reworked on return: after an expansion the playlist is
     * expanded again, after a save it is reloaded with the one-day max age, and any other status
     * leaves the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio619659_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long duration = 24 * 3600 * 1000L; // 1 day to millisecs
                loadPlaylistIfStale(duration);
            }
        }
    }

    /**
     * Asks the manager service to load Audio619659_playlist.json with the given max age in ms; the
     * answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the
     * playlist instead.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent i = new Intent("com.mivorio.dev873048.app1064954.Audio619659.PlaylistManager.action.LOAD", null, this, Audio619659_PlaylistManager.class);
        i.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audio619659_playlist.json");
        i.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes every key onCreate reads back. The description scroll is taken from the live dialog
     * only while it is showing; otherwise the key is left out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_7HTML, lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a metadata task still running for the info dialog and forgets its item; the blink
     * timer is stopped and the service reference dropped, unbinding having happened in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        blinkController.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Reads the player type, binds AudioService unless a bind is done or pending, registers the
     * three local receivers and draws the controls; with no service connected yet,
     * refreshPlaybackUi shows the no-track state until onServiceConnected redraws.
     */
    @Override
    public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // BIND_AUTO_CREATE creates the service if needed; the START action and a player type
            // of 0 travel in the bind intent.
            Intent i = new Intent("com.mivorio.dev873048.app1064954.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev873048.app1064954.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev873048.app1064954.Audio619659.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev873048.app1064954.Audio619659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev873048.app1064954.Audio619659.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev873048.app1064954.Audio619659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev873048.app1064954.Audio619659.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels cache syncing, unbinds, unregisters the receivers, and drops the cached
     * title view and seek bar so they are looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio619659_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // bindRequested alone is enough to unbind, covering a bind whose connection never
        // reported; both flags are then reset so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies manager results. A loaded or expanded playlist replaces the current one but keeps
     * the current repeat and shuffle modes; a missing file triggers expansion; an ERROR broadcast
     * with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev873048.app1064954.Audio619659.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the swap, against the old playlist: the service is updated only
                // if it exists and holds no playlist or one matching the old list.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                // Read before replacing the playlist so the modes stored in the loaded file do not
                // override the current choice.
                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio619659_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;
                    // Reconciles the service's current track with the new list before the adapter
                    // and indicators are redrawn.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Hands the freshly loaded list back to the manager to be written to the same
                    // JSON file.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // A paused service on this playlist makes the elapsed time blink again after
                    // the redraw.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev873048.app1064954.Audio619659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resources through the
                // manager.
                expandPlaylist();
            } else if ("com.mivorio.dev873048.app1064954.Audio619659.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, but without a separate save, because the
                // expand request asked the manager to save after expanding.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio619659_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Stopped even when no playlist came back, so the spinner cannot stay on.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev873048.app1064954.Audio619659.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev873048.app1064954.Audio619659.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant; only ERROR_EXPANDING is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every action is ignored unless the
     * service is playing this screen's playlist, so playback started elsewhere does not move this
     * seek bar or change its title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.STATE");
                intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for a missing
                // or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing: show the service's title and the pause button, stop blinking, and
                    // zero the bar and time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop drops the cached seek bar, so it is looked up again before
                        // zeroing.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A stopped player blanks the title unless it already shows the no_track
                        // text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Playing: a full redraw sets max, position and times and schedules the
                    // one-second progress updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused: the play button returns and the elapsed time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only when a seek bar is cached; a missing extra
                // counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track. A real text received while the service is
                // stopped becomes blank unless the title already shows no_track, e.g. a stopped
                // player sending "Song" over a title of "Song" clears it.
                String title = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev873048.app1064954.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // True if the cache service reports a path for this file and the file exists there.
    private boolean isCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service holds something other than the current list, the new list must
                // match it or the service is left alone; in that case the service's track position
                // is carried over into the new list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item there is the one actually
                    // playing; otherwise the playing item is searched in the new list, first as an
                    // item and then by URI, e.g. a track at row 3 that moved to row 4 is found at
                    // 4.
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range for the new list, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whether or not the index step ran.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Called once the bind from onStart or playTrack completes; the steps below redraw first, then
     * reconcile playlists, then serve any queued play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds a reference to the service; later steps check audioService for null
            // in case it yields none.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // Reconciliation needs both a playlist and a service; without a playlist, queued
            // requests wait for refreshAdapter.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this screen's list without resuming; a service holding a
                // matching list is adopted instead, so the activity, adapter and service share one
                // instance and its current index.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                    TrackListAdapter adapter =  (TrackListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A queued autoplay row wins over a pending refresh; each is consumed after
                // playing.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at audio_cache.dat and merges in entries from this
     * screen's Audio619659_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio619659_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingProgressTracker = null;
        }
    };

    /**
     * Saved preference first; since loadSavedShuffleMode supplies SEQUENTIAL when nothing is
     * stored, the playlist, service and default fallbacks run only if it returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Named file holding this screen's mode settings, separate from the activity-private file that
     * getPreferences returns for the scroll row.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences storedPrefs = getSharedPreferences("com.mivorio.dev873048.app1064954.AudioActivity", MODE_PRIVATE);
        return storedPrefs;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            String name = prefs.getString(PREF_SAVED_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PREF_SAVED_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        int position = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            position = prefs.getInt(PREF_SCROLL_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // A partly visible top row is skipped; NO_POSITION, as in an empty list, is stored as
            // 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_SCROLL_POSITION, index);
                    // Player state and current track are written only when a playlist exists;
                    // commit writes synchronously before returning.
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True when a service is connected and this playlist matches the service's by
        // Playlist.matches.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Below Build.VERSION_CODES.M write-settings access needs no runtime grant, so it counts
        // as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        } else {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean hasTelephony() {
        // Assumes telephony when no TelephonyManager is available; PHONE_TYPE_NONE marks a device
        // without a phone radio, which hides the ringtone entry and makes setAsSound refuse
        // ringtones.
        boolean telephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            telephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return telephony;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean available = false;
        // Only MEDIA_MOUNTED counts; read-only mounts and other states make setAsSound refuse.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            available = true;
        }
        return available;
    }

    /**
     * Builds the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it, and dismissing it either way clears showingTrackInfo so a saved
     * state does not reopen it. Cancelling the progress dialog cancels the running fetch and
     * removes the dialog, so the next showDialog recreates it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog =  new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                break;

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * One listener serves both buttons; callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * ringtoneType is the group code 1 to 3 and trackIndex the row; both are stored so a
     * permission answer can resume. Without storage permission the group code becomes the
     * permission request code, after an explanatory dialog when the platform asks for a rationale.
     * With permission the sound is set at once and the pending state cleared.
     */
    private void setAsSoundWithPermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingRingtoneType = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored group code as request code so
                                        // onRequestPermissionsResult maps it back to a sound type.
                                        ActivityCompat.requestPermissions(Audio619659.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Stores the request, then, once the user agrees, opens the system write-settings page for
     * this package with request code 50, answered in onActivityResult; refusing or cancelling
     * clears the pending state.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        permissionRequestCode = ringtoneType;
        pendingRingtoneType = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev873048.app1064954"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * May be called from a task callback, so the dialog work is posted to the handler. The fetch
     * is marked finished first, so the progress dialog's cancel listener and the saved state no
     * longer refer to it. Artist, album and year are cleared, and stream statistics are added only
     * when Shoutcast info arrived.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        final AudioItem audioItem = item;
        final ShoutcastInfo info = shoutcastInfo;

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);

                    String shoutcast = "";
                    // Compared by reference: info counts as empty only when it is the object
                    // ShoutcastInfo.empty() returns. A non-empty stream title goes two line
                    // separators below the item title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = audioItem.title;
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle += newLine + newLine + info.getStreamTitle();
                        }
                        // Any non-zero status reads as online.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcast += newLine + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += newLine + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewFailedUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * One Toast is reused and its text replaced, so quick successive messages update a single
     * toast instead of queueing several; null or empty text is ignored.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * False for null and for the URL that failed last; true for any other URL.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills each section from the
     * cached fields; for the progress dialog it starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Fields are applied only while showingTrackInfo is set; otherwise the dialog
                // keeps whatever it showed before.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String title = getString(R.string.track_has_no_title);
                            // An empty title shows the track_has_no_title text.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                title = trackInfoTitle;
                            }
                            textView.setText(title);
                        }

                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each optional section (artist, album, year, stream statistics,
                        // description) shows its heading, divider and text only when the text is
                        // non-empty, and hides all three otherwise.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    final ScrollView sv = scrollView;
                                    // Posted so the scroll to the saved offset runs after the new
                                    // text has been laid out.
                                    sv.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            sv.scrollTo(0,trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case GETTING_TRACK_INFO_DIALOG:
                // Captured final for the listeners below; trackInfoItem itself is cleared when a
                // fetch finishes.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams query Shoutcast statistics, unless this URL failed last time,
                    // in which case the basic info is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isNewFailedUrl(item.uri)) {
                            trackInfoItem = item;
                            Downloader.ResultListener listener = new Downloader.ResultListener() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(final String html, int code) {
                                    // Records the URL so the next request for this stream skips
                                    // the network, then shows the basic info with empty
                                    // statistics.
                                    lastFailedUrl = item.uri;
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            };

                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null result is reported through onError with the generic
                                // unable_to_get_track_info message.
                                if (info == null) { onError(getString(R.string.unable_to_get_track_info)); return; }
                                showTrackInfo1(info);
                            }

                            // Clears the fetch state, then removes the progress dialog and shows
                            // the error, both on the handler.
                            public void onError(final String error) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            Toast.makeText(Audio619659.this, error, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                            // Prefers the metadata title over the item title when it is non-empty;
                            // artist, album and year come from the metadata, the description from
                            // the item.
                            private void showTrackInfo1(final TrackInfo audioInfo) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);

                                            trackInfoTitle = item.title;
                                            if (audioInfo.title != null && audioInfo.title.length() > 0) {
                                                trackInfoTitle = audioInfo.title;
                                            }
                                            trackInfoArtist = audioInfo.artist;
                                            trackInfoAlbum = audioInfo.album;
                                            trackInfoYear = audioInfo.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };

                        // Bundled tracks are read through an asset file descriptor; anything else
                        // is fetched as remote metadata by URI.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset path, e.g. folder
                                // "sounds" and uri "a.mp3" open "sounds/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(url)});
                            } catch (IOException x) {
                                x.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteMetadataTask metadataTask = new RemoteMetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed on the next handler
                    // turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * statusText is updated even when no title view exists; the view is looked up once and cached
     * until onStop or playTrack clears it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
     * for ringtones a phone radio; the first failure shows a toast naming the problem. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
     * reports through broadcasts registered for SetRingtoneReceiver.
     */
    private void setAsSound(final int trackIndex, final int type) {
        boolean hasExternalStorage = isExternalStorageMounted();
        if (hasExternalStorage) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // 1 is the value of Toast.LENGTH_LONG, passed as the toast duration here
                        // and in the other toasts of this form.
                        int resultCode = 1;
                        String typeName = getRingtoneTypeLabel(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(Audio619659.this, message, resultCode).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        int resultCode = 1;
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(Audio619659.this, message, resultCode).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    int resultCode = 1;
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(Audio619659.this, message, resultCode).show();
                }
            } else {
                int resultCode = 1;
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(Audio619659.this, message, resultCode).show();
            }
        } else {
            int resultCode = 1;
            String typeName = getRingtoneTypeLabel(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(Audio619659.this, message, resultCode).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display label; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Moves the seek bar and elapsed time once a second. It re-posts itself only while a service
     * exists, a seek bar is cached and the service is playing, so pausing, stopping or onStop ends
     * the loop; a position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        setCurrentTime(text);
                    } else {
                        seekBar.setProgress(position);
                        String text = "0:00";
                        setCurrentTime(text);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Routes the control buttons by view id. Play hands the current playlist to the service and
     * starts its current row, or row 0 without a playlist. Previous and next go to the service
     * only when it plays this list; otherwise they move the playlist's index locally and redraw
     * the rows without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            int resultCode;
            String message;
            if (id == R.id.play) {
                if (audioService != null) {
                    int index = 0;
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", index);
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
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    resultCode = 1;
                    message = getString(R.string.error_no_playlist);
                    Toast.makeText(Audio619659.this, message, resultCode).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                    playlist.next(reason);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    resultCode = 1;
                    message = getString(R.string.error_no_playlist);
                    Toast.makeText(Audio619659.this, message, resultCode).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF, each with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, persists the
     * name under PREF_SAVED_REPEAT_MODE and toasts a non-empty message; the options menu passes
     * null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SAVED_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on reorders the local playlist and, unless the service holds that same
     * instance, the service's playlist too, so one shared list is not shuffled twice. The mode is
     * then saved, shown on the indicator and toasted if a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SAVED_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE uses the accent colour; SEQUENTIAL uses the secondary colour with the plain shuffle
     * icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted with the
     * accent colour, OFF with the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stops blinking and leaves the elapsed time visible; does nothing until the time view has
     * been looked up.
     */
    private void resetBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the elapsed time between visible and invisible, which makes it blink while
     * playback is paused.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll row. A pending autoplay or refresh fires here only if the service is stopped,
     * or is paused on a different playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        int layoutResId = R.layout.audio_list_row_audio619659;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, layoutResId));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Pending play requests are served here only when the service already exists; otherwise
        // onServiceConnected serves them.
        if (playlist != null && audioService != null) {
            boolean updateService;
            if (autoPlayTrack >= 0) {
                updateService = playlist.matches(audioService.getPlaylist());
                // Both requests are cleared even when nothing was played, so each fires at most
                // once. For example, with the service paused on another list, updateService is
                // false and the row plays; paused on this list, nothing starts.
                if (audioService.isStopped() || audioService.isPaused() && !updateService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingRefresh = false;
            } else if (pendingRefresh) {
                updateService = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !updateService) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The playlist does not travel in the intent; it is handed over with setLoadedPlaylist before
     * the SAVE request starts.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev873048.app1064954.Audio619659.PlaylistManager.action.SAVE", null, this, Audio619659_PlaylistManager.class);
        i.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audio619659_playlist.json");
        Audio619659_PlaylistManager.setLoadedPlaylist(playlist);
        startService(i);
    }

    /**
     * Hands over an empty playlist carrying the name, source, current modes and class name, then
     * sends the resource array ids so the manager fills and saves it; the spinner runs until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev873048.app1064954.Audio619659.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio619659_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio619659/playlist_4";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = this.getClass().getName();
        Audio619659_PlaylistManager.setLoadedPlaylist(expander.build());

        i.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID", R.array.Audio619659_track_files);
        i.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio619659_track_titles);
        i.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio619659_track_descriptions);
        i.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio619659_track_types);
        i.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audio619659_playlist.json");
        i.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshAnimation();
    }

    /**
     * If the menu item exists the progress view goes in now; otherwise startProgressWhenReady
     * makes onCreateOptionsMenu start it.
     */
    private void startRefreshAnimation() {
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgress = false;
        }
        startProgressWhenReady = startProgress;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Selects the row and, if the adapter has an item there and a service is connected, gives the
     * service this playlist and starts that row. The title view cache is dropped so the next title
     * update looks it up again. If the service is not bound the play intent is reused to bind;
     * otherwise the controls redraw now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumeOnStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                titleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing and it is this screen's playlist; in every
        // other case play shows.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Redraws the controls from the service. With this playlist playing the bar is enabled, its
     * max set to the duration, the title filled if missing or showing no_track, the times set (-1
     * shows 0:00) and polling started; otherwise everything resets to the no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        text = TimeFormatter.format(totalTime);
                    } else {
                        text = "0:00";
                    }
                    setTotalTime(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this playlist is playing; the elapsed text
                // follows the thumb whenever a service exists.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String text = TimeFormatter.format(progress);
                            setCurrentTime(text);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Row taps from the adapter; a negative position is ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Reconciles the cache service's records with files on disk and with what the player is doing,
     * off the main thread. The activity field must be set before execute. doInBackground returns
     * whether any record changed, and onPostExecute then redraws the list unless cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio619659 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean doRefresh = false;
            // Needs both a playlist and a cache service; otherwise it reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // keepCache comes from network availability: when it is false every cached flag is
                // cleared, even for files still on disk.
                boolean keepCache = NetworkState.isAvailable();
                boolean allowDownloads = NetworkState.canDownload();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list is playing, AudioItem.none() is used as the current item
                    // so no row matches it.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.sameAs(currentItem);
                            // For an item with a cache record, a cached flag with no network or no
                            // file is cleared, and a DOWNLOADED record becomes cached if the file
                            // exists and the network is up, otherwise resets to NONE. Example: a
                            // file deleted while marked cached has its flag set false and a redraw
                            // is requested.
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!keepCache || !activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        doRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    doRefresh = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items start downloading when downloads are allowed,
                                // except live streams and non-downloadable items; a PLAYING or
                                // STREAMING mark on a row that is not the current one becomes
                                // STOPPED.
                                if (allowDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    doRefresh = true;
                                }
                            }
                            // The current item is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    doRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    doRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run; play-state marks are left as
                    // they are.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (keepCache && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                    doRefresh = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCache && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    doRefresh = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(doRefresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean doRefresh = ((Boolean) result).booleanValue();
            if (!isCancelled() && doRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Each entry's item id is the row position and its group id the action: 6 info (only when the
     * row has an item), 1 ringtone (only with a phone radio), 2 notification, 3 alarm, 4 share. An
     * invalid row gets an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The menu item id is the row position (see onCreateTrackContextMenu) and the group id selects the
     * action. An id of -1 means the item did not come from a row and goes straight to super.
     * Unknown groups also go to super; every handled group returns true, even when nothing was
     * done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int option = item.getItemId();
        int resultCode;
        String message;

        if (option == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        boolean shouldRefreshList;
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    // Groups 1 to 3 go through the write-settings page first when that access is
                    // missing, and through the storage permission otherwise.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, option);
                    } else {
                        requestWriteSettingsPermission(1, option);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, option);
                    } else {
                        requestWriteSettingsPermission(2, option);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, option);
                    } else {
                        requestWriteSettingsPermission(3, option);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    // Share text is built from this row's item with buildNowPlayingText, falling
                    // back to the app name when it is empty.
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(option);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            resultCode = 1;
                            message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(Audio619659.this, message, resultCode).show();
                        }
                    } else {
                        resultCode = 1;
                        message = getString(R.string.error_no_playlist);
                        Toast.makeText(Audio619659.this, message, resultCode).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Opening the progress dialog is what starts the fetch, in onPrepareDialog.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(option);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;

            // Downloads the row, then plays it: the PLAY intent is wrapped in a PendingIntent for
            // the cache service to fire once the download finishes, and a second PendingIntent
            // lets the service reload this playlist from its JSON file. RequestCodes.next gives
            // each PendingIntent its own request code so it is not matched to an earlier one.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(option);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int playCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev873048.app1064954.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", option);
                        playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_MANAGER_PREFIX", Audio619659_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio619659_PlaylistManager.createLoadIntent(this, "Audio619659_playlist.json");
                        playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, playCode, playIntent, 0);
                        if (pendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Without a bound cache service the same request goes out as a
                                // DOWNLOAD intent with autoplay.
                                Intent i = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", true);
                                i.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            resultCode = 1;
                            message = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(Audio619659.this, message, resultCode).show();
                        }
                    }
                }
                break;

            // Download only: no autoplay intent, through the bound cache service or a DOWNLOAD
            // intent.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(option);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent i;
                        if (this.audioCacheService == null) {
                            i = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", audioItem.uri);
                            i.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", false);
                            startService(i);
                        } else {
                            this.audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(option);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Both groups play the chosen row.
            case 14:
            case 15:
                playTrack(option);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                if (audioService != null && playlist != null) {
                    // Pause, stop and restart (groups 16 to 18) act only when the service is
                    // playing this playlist and the chosen row is its current track, so a row menu cannot
                    // control another screen's playback.
                    boolean playingSelectedTrack = playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(option);
                    if (playingSelectedTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean playingSelectedTrack = playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(option);
                    if (playingSelectedTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Restart seeks the current track to 0; the row's cached size is reset to 0 whenever a
            // cache service is bound, and the list is redrawn if either step ran.
            case 18:
                shouldRefreshList = false;
                if (audioService != null && playlist != null) {
                    boolean playingSelectedTrack = playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(option);
                    if (playingSelectedTrack) {
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getItemUri(option), 0);
                        }
                        shouldRefreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getItemUri(option), 0);
                        shouldRefreshList = true;
                    }
                    if (shouldRefreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deleting goes through the bound cache service, or through a DELETE intent when it is
            // not bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(option);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent i = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", audioItem.uri);
                            startService(i);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }
}
