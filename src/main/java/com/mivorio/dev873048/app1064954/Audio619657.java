/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls that drive a
 * bound AudioService, and lets the user set a track as a ringtone, share it, view its details or
 * manage its cached copy. The playlist either comes straight from resource arrays or arrives by
 * intent from the Audio619657_PlaylistManager service. That service answers with local broadcasts,
 * which PlaylistManagerReceiver merges into the activity and the playback service. onStart binds
 * the player and registers the receivers, and onStop undoes both. The fields playlist and
 * audioService are the state that nearly every method reads. Shuffle and repeat modes are kept in
 * a named preferences file so they outlive the playlist. Setting a sound passes through a
 * write-settings step and a storage-permission step, with the request held in
 * pendingPermissionCode and pendingRingtoneType until it is granted.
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
 * The activity passes itself to TrackListAdapter three times, as click target, item-click listener
 * and context-menu listener, so row taps end in onTrackSelected and row long-presses end in
 * onCreateTrackContextMenu.
 */
public class Audio619657 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener, TrackListAdapter.ContextMenuListener {


    /**
     * Set from the binder in playerConnection.onServiceConnected and cleared in onDestroy, so it
     * is null before the first connection; almost every control path checks it before sending the
     * service an intent.
     */
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * serviceBinding is raised before bindService is called so that onStart and playTrack don't
     * bind a second time while a connection is pending; onStop unbinds when either flag is set and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Flipped on each blinkTimer tick to alternate the current-time text between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created with the thread that constructs the activity, which is the main thread, so runnables
     * posted here can touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * autoPlayIndex stays -1 when there is no request; on a fresh start it comes from the
     * launching intent's "AutoPlayTrack" extra and is used up by whichever of refreshList or
     * onServiceConnected first has both a playlist and a service.
     */
    private boolean autoPlayFirst;
    private boolean retainingConfig;
    private int autoPlayIndex = -1;
    /**
     * needRefreshAction decides whether the refresh menu item is kept; startProgressWhenReady
     * records a progress request made before the menu existed so that onCreateOptionsMenu can show
     * the spinner later.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * True when the track resource arrays call for expansion through the playlist manager; this
     * chooses between loading or expanding the playlist and building it directly, and it also
     * gates saving in onStop.
     */
    private boolean playlistExpandable;
    private Audio619657.CacheSyncTask cacheSyncTask;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private Audio619657.SetRingtoneReceiver ringtoneReceiver;
    /**
     * One Toast is kept and reused so rapid mode toggles replace the text on screen instead of
     * queuing one toast per tap.
     */
    private Toast toast = null;
    /**
     * applyThemeColors overwrites these at the end of onCreate (primaryColor only when the toolbar
     * theme attribute resolves) and again when onToolbarSwatchReady delivers a colour.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * These are all initialised true and are never changed here; onCreateTrackContextMenu and
     * onContextItemSelected read them to decide which menu entries exist and which actions run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The track-info dialog state is written to the bundle in onSaveInstanceState and read back in
     * onCreate, so dialog 2 can be rebuilt with the same text and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    int themeColor = -1;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingItem is the track whose details dialog 3 is fetching, and metadataTask is the running
     * fetch; both are cleared when the result is shown or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    /**
     * Holds the last stream URL whose metadata fetch reported an error, so isDifferentUrl can skip
     * asking that URL again; volatile makes a write from the result callback visible to other
     * threads.
     */
    volatile String lastBadUrl;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheBinding cacheLoadTask;
    /**
     * Both hold -1 when nothing is pending. pendingPermissionCode holds the menu action 1, 2 or 3
     * and is reused as the permission request code, while pendingRingtoneType holds the track
     * position that setSoundWithPermission received as index.
     */
    private int pendingPermissionCode = -1;
    private int pendingRingtoneType = -1;
    private static boolean firstLaunch = true;
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Builds a playlist with no tracks that carries only the name, source, current modes and
     * activity class, and places it in the manager's static slot. It then asks the manager to fill
     * it from the four parallel resource arrays and save the result. The answer comes back as a
     * PLAYLIST_EXPANDED or ERROR broadcast to PlaylistManagerReceiver, which hides the spinner
     * that this method starts.
     */
    private void expandPlaylist() {

        // The application context is used as the intent's package context here, while savePlaylist
        // and loadPlaylist use the activity.
        Intent expandIntent = new Intent("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio619657_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio619657/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.className = Audio619657.this.getClass().getName();

        // The playlist is not put in the intent; the manager receives it through this static
        // setter and hands a result back the same way through getLoadedPlaylist.
        Audio619657_PlaylistManager.setLoadedPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID", R.array.Audio619657_track_files);
        expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio619657_track_titles);
        expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio619657_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio619657_track_types);
        expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audio619657_playlist.json");
        expandIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Hands the current playlist to the manager through the static slot and asks it to write that
     * playlist to the same JSON file name that loadPlaylist reads, so a later start can reload it.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.action.SAVE", null, this, Audio619657_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audio619657_playlist.json");
        Audio619657_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Asks the manager to read the saved JSON file, passing maxAgeMillis as the accepted age.
     * onCreate passes 0 when track info was showing or being fetched. The result arrives as
     * PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED, which falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {

        Intent loadIntent = new Intent("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.action.LOAD", null, this, Audio619657_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audio619657_playlist.json");
        loadIntent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * When the refresh item exists, its action view is replaced by the progress layout at once;
     * otherwise the request is recorded and onCreateOptionsMenu replays it after inflating the
     * menu.
     */
    private void showRefreshProgress() {

        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and drops any deferred spinner request, so a menu created
     * later won't show progress for work that has already ended.
     */
    private void hideRefreshAction() {

        if(refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist on later calls, then
     * restores the saved scroll position. After that it honours a pending auto-play request when
     * both a playlist and a service are present.
     */
    private void refreshList() {

        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio619657));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreListPosition();

        if(playlist != null && audioService != null) {

            if(autoPlayIndex >= 0) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(currentPlaylist);

                // Because && binds tighter than ||, this reads as stopped, or paused on a
                // different list. A service paused on this same list is left alone, and so is one
                // that is playing anything. For example, if the service is playing another list,
                // nothing starts, but the request is still used up below.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    this.playTrack(autoPlayIndex);
                }

                // The request is cleared even when nothing was played, so auto-play fires at most
                // once per launch.
                autoPlayIndex = -1;
                autoPlayFirst = false;
            } else if(autoPlayFirst) {
                Playlist currentPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(currentPlaylist);

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }

                autoPlayFirst = false;
            }
        }
    }

    /**
     * Reads the first visible row stored by saveListPosition in the activity's own preferences,
     * defaulting to row 0, and scrolls there without animation.
     */
    private void restoreListPosition() {

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if(pref == null) {
            return;
        }
        int firstVisibleIndex = pref.getInt("listIndex", 0);
        if(layoutManager != null) {
            layoutManager.scrollToPosition(firstVisibleIndex);
        }
    }

    private void saveListPosition() {

        // Save the first visible item position in the list
        if(layoutManager == null) {
            return;
        }
        // The call returns -1 when no row is fully visible, such as with an empty list or a single
        // row taller than the screen; that case is stored as 0 so restoreListPosition never
        // scrolls to -1.
        int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisibleIndex == -1) {
            firstVisibleIndex = 0;
        }
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if(pref == null) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        if(editor == null) {
            return;
        }
        editor.putInt("listIndex", firstVisibleIndex);

        // Also save the current playlist state and the index of the current track within it
        if(playlist != null) {
            // The player state name and the cursor are written next to the scroll index; commit
            // writes them synchronously before onPause returns.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * Re-tints both mode indicators from the effective modes, which are read from preferences
     * first; it runs after the service connects and after a playlist arrives, because the
     * fallbacks depend on those objects.
     */
    private void refreshModeIcons() {
        updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * SEQUENTIAL and unknown modes restore the standard drawable in secondaryColor, while SHUFFLE
     * only re-tints the current drawable in primaryColor; a missing indicator view ends the call
     * with no effect.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton shuffleIcon = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if(shuffleIcon == null) {
            return;
        }

        switch(mode) {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }

    }

    /**
     * The stored preference wins. Because getStoredRepeatMode defaults a missing key to OFF, the
     * playlist, service and OFF fallbacks below are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = this.getStoredRepeatMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Uses the same precedence as getRepeatMode: a stored value or its SEQUENTIAL default comes
     * first, and the playlist, then the service, then SEQUENTIAL apply only when there are no
     * preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = this.getStoredShuffleMode();
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * This named file holds the shuffle and repeat modes for the whole app, unlike getPreferences,
     * which stores list position per activity.
     */
    private SharedPreferences getPrefs() {
        String prefsName = "com.mivorio.dev873048.app1064954.AudioActivity";
        return this.getSharedPreferences(prefsName, MODE_PRIVATE);
    }

    /**
     * Enum valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
     * constant name, so only mode.name() values should ever be written under this key.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {

        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode getStoredRepeatMode() {

        SharedPreferences prefs = this.getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Applies the mode to both the activity playlist and the service playlist, then updates the
     * icon, stores the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if(serviceList != null) {
            serviceList.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean haveCurrentList = playlist != null;
                // When the service holds this very instance, it was already shuffled above, so it
                // is not shuffled a second time. For example, after onServiceConnected has adopted
                // the service list, both references point to one object and only one shuffle
                // happens.
                boolean listChanged = !(haveCurrentList && serviceList.isSameInstance(playlist));
                if(listChanged) {
                    serviceList.shuffle();
                }
            }
        }
        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter, while the local playlist gets it as a field;
     * both are set so that whichever list plays next uses the same mode. The value is then stored
     * and shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if(audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, and ALL_TRACKS uses the normal drawable; both
     * are tinted with primaryColor. OFF and unknown modes keep the normal drawable in
     * secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if(repeatIcon == null) {
            return;
        }

        switch(mode) {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                repeatIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }

    }

    /**
     * The same listener handles both buttons and tells them apart through its which argument;
     * cancelListener covers dismissal by back press or touching outside.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this).setMessage(question).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A forceColor of -1 means the primary colour is taken from the toolbar theme; any other value
     * is used as given. The secondary colour starts equal to the primary and is then derived from
     * the theme when it resolves. Transport buttons and time texts get the primary colour; shuffle
     * and repeat start in the secondary colour until their update methods re-tint them.
     */
    private void applyThemeColors(int forceColor) {

        if(forceColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.primaryColor = ThemeUtils.getIconColor(ThemeUtils.resolveStyle(this, themeId));
            }
        } else {
            this.primaryColor = forceColor;
        }
        this.secondaryColor = primaryColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.resolveStyle(this, themeId), this.primaryColor);
        }
        ImageView playImage = (ImageView) this.findViewById(R.id.play);
        if(playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) this.findViewById(R.id.pause);
        if(pauseImage != null) {
            pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prevImage = (ImageView) this.findViewById(R.id.prev);
        if(prevImage != null) {
            prevImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) this.findViewById(R.id.next);
        if(nextImage != null) {
            nextImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if(shuffleImage != null) {
            shuffleImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) this.findViewById(R.id.indicator_repeat);
        if(repeatImage != null) {
            repeatImage.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    @Override
    public void onClick(View view) {

        if(view == null) {
            return;
        }

        int id = view.getId();
        if(id == R.id.play) {
            if(audioService != null) {
                // The whole playlist is pushed before the play intent so the service resolves
                // TRACK_INDEX against this list; with no playlist, index 0 is sent.
                this.audioService.setPlaylist(playlist);
                this.audioService.startPosition = 0;
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                this.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(this.audioService != null) {
                Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }

        } else if(id == R.id.stop) {
            if(this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

        } else if(id == R.id.prev) {
            // Only when the service is on this list does it move tracks; otherwise the local
            // cursor moves without starting playback, and the list is redrawn to show the new
            // current row.
            if (this.isPlayingThisPlaylist()) {
                Intent rewindIntent = new Intent(this.audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(rewindIntent);

            } else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if(id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                Intent rewindIntent = new Intent(this.audioService.getNextAction(), null, this, audioService.getClass());
                startService(rewindIntent);

            } else if(playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if(id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and announces the new state through the reused
            // toast.
            Playlist.ShuffleMode currentMode = this.getShuffleMode();
            if(currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }

        } else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentRepeatMode = this.getRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, so three taps return to the
            // starting mode.
            switch(currentRepeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
            }

        }
    }

    /**
     * Empty or null text is ignored; otherwise the single toast is created on first use and then
     * only has its text replaced.
     */
    private void showToast(String text) {

        if(text == null || text.length() <= 0) {
            return;
        }

        if(toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if(toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * On connection the activity takes the service from the binder, refreshes its controls, and
     * resumes blinking if this list is paused. It then reconciles playlists: a matching non-empty
     * service list replaces the local one so both share one instance, while an empty or absent
     * service list receives the local one. Any pending auto-play request runs last.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder)service;
            Audio619657.this.audioService = (AudioService) binder.serviceRef.get();
            Audio619657.this.serviceBound = true;
            Audio619657.this.updatePlayerControls();
            if(Audio619657.this.audioService != null && Audio619657.this.isPlayingThisPlaylist() && Audio619657.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        // Sharing one instance keeps the cursor moves and mode changes seen by
                        // both sides in step, and it is what the isSameInstance check in
                        // setShuffleMode detects.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeOnStart(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeOnStart(false);
                }

                // Unlike refreshList, this path plays without checking whether the service is
                // paused or already playing.
                if (autoPlayIndex >= 0) {
                    Audio619657.this.playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                } else if(autoPlayFirst) {
                    Audio619657.this.playTrack(0);
                    autoPlayFirst = false;
                }
            }
            Audio619657.this.refreshModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio619657.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ServiceBinder binder = (ServiceBinder)service;
            Audio619657.this.cacheService = (AudioCacheService) binder.serviceRef.get();
            Audio619657.this.cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio619657_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio619657.this.cacheServiceBound = false;
            cacheLoadTask = null;
        }


    };

    /**
     * Each tick toggles the visibility of the current-time text; startBlinking runs it while
     * paused and stopBlinking ends it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {

            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Forcing VISIBLE after stopping prevents the text from being left hidden if the timer stopped
     * on an invisible phase; nothing happens when the time view has not yet been found.
     */
    private void stopBlinking() {

        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {

        if(blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * From API 23, changing the default sounds requires the user-granted write-settings
     * permission; earlier versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {

        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A null manager is treated as a phone; PHONE_TYPE_NONE marks a device with no voice
        // radio, for which the ringtone option is hidden and refused.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {

        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * type is the menu action (1 ringtone, 2 notification, 3 alarm), and index is the track
     * position. The pair is recorded before anything else so the permission callback and the
     * settings return can finish the request later. Without storage permission, the method asks
     * for it, with an explanation first if the system wants one, and returns. With permission, it
     * sets the sound at once and clears the pending pair.
     */
    private void setSoundWithPermission(int type, int index) {

        pendingPermissionCode = type;
        pendingRingtoneType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Explain the request first when the system asks for a rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the action number, which
                                // onRequestPermissionsResult decodes with the same 1/2/3 mapping.
                                ActivityCompat.requestPermissions(Audio619657.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio619657.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            return;
        }

        // Maps menu actions to the sound types that getSoundTypeName accepts: 1 stays 1
        // (ringtone), 2 stays 2 (notification sound), and 3 becomes 4 (alarm sound).
        switch(type) {
            case 1:
                this.setRingtone(index, 1);
                break;
            case 2:
                this.setRingtone(index, 2);
                break;
            case 3:
                this.setRingtone(index, 4);
                break;
            default:
                break;
        }
        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * statusText is updated even when the view can't be found, because updatePlayerControls and
     * the service receiver compare it with the "no track" text and it is saved in the bundle.
     */
    private void setTrackTitle(String title) {

        statusText = title;

        if(trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {

        if(currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {

        if(totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Looks up the seek bar if onStop cleared it, then rewinds it and the current-time text to
     * zero.
     */
    private void resetProgress() {

        if(this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Uses matches rather than identity, so a service holding an equivalent list loaded separately
     * still counts as playing this playlist.
     */
    private boolean isPlayingThisPlaylist() {

        if(audioService == null || playlist == null) {
            return false;
        }

        Playlist lastPlaylist = audioService.getPlaylist();
        return playlist.matches(lastPlaylist);
    }

    /**
     * Pulls the position from the service once per second and reschedules itself only while the
     * service reports playing; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if(audioService == null || seekBar == null) {
                return;
            }

            int seekPosition = audioService.getCurrentPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                String currentTime = TimeFormatter.format(seekPosition);
                setCurrentTimeText(currentTime);
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Looks up the seek bar again on each call because onStop clears it. When the service is on
     * this list, it fills in the duration, position, title and play/pause state from the service
     * and starts the one-second updater if playing. Otherwise it disables seeking, zeroes both
     * times and shows the "no track" title.
     */
    private void updatePlayerControls() {

        String NO_TIME = "0:00";
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if(seekBar == null) {
            return;
        }

        if(audioService != null && this.isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                int maxPosition = audioService.getDuration();
                seekBar.setMax(maxPosition);
                // The service title overwrites the shown one only when the title view has not been
                // found or the current text is null or still "no track", so an error message set
                // by the receiver stays.
                if(trackTitleView == null || ((statusText == null || statusText.equals(getString(R.string.no_track))))) {
                    String currentTrackTitle = audioService.getNowPlayingText();
                    setTrackTitle(currentTrackTitle);
                }

                int seekPosition = audioService.getCurrentPosition();
                String currentTime = NO_TIME;
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    currentTime = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(currentTime);
                int total = audioService.getDuration();
                String strTotal = NO_TIME;
                // A duration of -1 leaves the total at 0:00, as happens with a stream whose length
                // is unknown.
                if(total != -1) {
                    strTotal = TimeFormatter.format(total);
                }
                setTotalTimeText(strTotal);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A seek moves the service only when it is on this list, but the time text follows the
            // thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String currentTime = TimeFormatter.format(progress);
                        setCurrentTimeText(currentTime);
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
            setCurrentTimeText(NO_TIME);
            setTotalTimeText(NO_TIME);
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Resolves the cache service's path for the file name and checks that it exists on disk; a
     * null service or a null or empty name yields false.
     */
    private boolean isCached(String fileName) {

        boolean exists = false;
        if(cacheService != null && fileName != null) {
            if(fileName != null && fileName.length() > 0) {
                if(fileName != null) {
                    File cachedFile = new File(cacheService.getItemPath(fileName));
                    exists = cachedFile.exists();
                }
            }
        }
        return exists;
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing is reported and the
     * service is on this list, so playback of another list still shows play. GONE lets the visible
     * button take the space.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean showPlay = true;

        if(isPlaying && isPlayingThisPlaylist()) {
            showPlay = false;
        }

        if(playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if(playButton != null) {
            int visible = showPlay ? View.VISIBLE : View.GONE;
            playButton.setVisibility(visible);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            int visible = showPlay ? View.GONE : View.VISIBLE;
            pauseButton.setVisibility(visible);
        }
    }

    /**
     * Request codes 1 to 3 are the menu actions passed to requestPermissions; they map to sound
     * types 1, 2 and 4 as in setSoundWithPermission, and pendingRingtoneType supplies the track
     * position. An empty grantResults array, as when the request is interrupted, counts as
     * refused. The pending pair is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
        case 1:

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(pendingRingtoneType, 1);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(pendingRingtoneType, 2);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setRingtone(pendingRingtoneType, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Accepts only sound types 1, 2 and 4, the values setRingtone receives in this class; any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {

        int nameRes;
        switch(soundType) {
            case 1:
                nameRes = R.string.ringtone;
                break;

            case 2:
                nameRes = R.string.notification_sound;
                break;

            case 4:
                nameRes = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return this.getString(nameRes);
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs checks in order and stops with a toast at the first failure: storage mounted, playlist
     * present, index valid, item not a live stream, and telephony present when the type is
     * ringtone. It then hands the item, the playlist folder and the sound type to
     * SetRingtoneService, whose broadcasts SetRingtoneReceiver is registered for in onStart.
     */
    private void setRingtone(int selectedIndex, int soundType) {

        if(!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if(playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if(playlist.isValidIndex(selectedIndex)) {
            audioItem = playlist.getItem(selectedIndex);
        }
        if(audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if(audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if(!this.hasTelephony() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_ITEM", audioItem);
        ringtoneIntent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(ringtoneIntent);
    }

    private String statusText;

    /**
     * Negative positions, which a RecyclerView reports for rows no longer bound, are ignored.
     */
    @Override
    public void onTrackSelected(int position) {

        if(position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The playlist cursor moves before the item is checked, so the cursor changes even when the
     * service is absent. The adapter lookup validates the position and returns silently on a null
     * item. The service receives the list with start position 0 and resume turned off, then a play
     * intent with the position; if not yet bound, the same intent is used to bind so the
     * connection callback can refresh the controls.
     */
    private void playTrack(int position) {

        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) ((TrackListAdapter) adapter).getItem(position);
        }

        if (item == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumeOnStart(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", position);

        startService(playIntent);
        // Clearing the cached title view makes setTrackTitle look it up again on its next call.
        trackTitleView = null;

        if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerControls();
        }
    }

    /**
     * The group id encodes the action and the item id encodes the track position, which is how
     * onContextItemSelected recovers both from a single MenuItem. The info entry is added only for
     * a real item, and the ringtone entry also requires telephony.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {

        if(playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if(audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if(ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if(notificationEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if(alarmEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if(this.shareContextEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the track position from the item id and the action from the group id; an id of -1 and
     * unknown groups go to the superclass, and every handled group returns true even when it did
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        Intent intent;
        if(position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if(ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(1, position);
                        } else {
                            // Without write-settings access, the user is sent to the system screen
                            // first; onActivityResult, request code 50, resumes the same request
                            // afterward.
                            this.requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if(notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(2, position);
                        } else {
                            this.requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if(alarmEnabled) {

                        if (this.canWriteSettings()) {
                            this.setSoundWithPermission(3, position);
                        } else {
                            this.requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if(shareContextEnabled) {

                        intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String sharedText = this.describeTrack(audioItem);
                                // describeTrack returns an empty string when the item has neither
                                // a title nor a URI, and in that case the share falls back to the
                                // app name.
                                if (sharedText.length() == 0) {
                                    sharedText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", sharedText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            this.pendingItem = audioItem;
                            // Dialog 3 is the progress dialog; its onPrepareDialog step starts the
                            // metadata fetch for pendingItem.
                            this.showDialog(3);
                        }
                    }
                    break;
                case 12:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Only downloadable, non-stream items are fetched; the bound cache service
                        // is called directly when present, otherwise the request goes by intent
                        // with autoplay off.
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if(cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", false);
                                this.startService(serviceIntent);
                            }
                        }
                    }
                    break;
                case 11:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Builds two nested PendingIntents, each with a fresh request code so
                            // the system doesn't merge them. The inner one reloads the saved
                            // playlist, and the outer one plays this track, so the download can
                            // start playback when it finishes.
                            int autoPlayCode = RequestCodes.next();
                            Playlist currentList = playlist;
                            String audioTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev873048.app1064954.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
                            if (currentList != null) {
                                playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_ID", currentList.id);
                            }
                            playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_MANAGER_PREFIX", Audio619657_PlaylistManager.getActionPrefix());
                            if (audioTitle != null && !audioTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TITLE", audioTitle);
                            }
                            Intent playlistIntent = Audio619657_PlaylistManager.createLoadIntent(this, "Audio619657_playlist.json");
                            PendingIntent loadRequest = PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0);
                            playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_LOAD_INTENT", loadRequest);
                            // The variable is reused and now holds the play PendingIntent that the
                            // download fires on completion.
                            loadRequest = PendingIntent.getService(this, autoPlayCode, playIntent, 0);
                            if (loadRequest != null) {
                                if(cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, loadRequest);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY_INTENT", loadRequest);
                                    this.startService(downloadIntent);
                                }
                                this.getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 13:
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if(audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 17:
                    if(audioService != null && playlist != null) {
                        // Stop and pause act only when the service is on this list and the
                        // position is its current track.
                        boolean isPlayingList = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if(isPlayingList) {
                            audioService.startPosition = 0;
                            audioService.setResumeOnStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 16:
                    if(audioService != null && playlist != null) {
                        // Uses the same current-track test as the stop case above.
                        boolean isPlayingList = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if(isPlayingList) {
                            audioService.startPosition = 0;
                            audioService.setResumeOnStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the current track of this list, playback rewinds to 0 and the cached size is
                // reset. For any other track, only the size is reset, and that requires the cache
                // service. The list redraws only if something changed.
                case 18:
                    if(audioService != null && playlist != null) {
                        boolean refreshNeeded = false;
                        boolean isPlayingList = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if(isPlayingList) {
                            audioService.startPosition = 0;
                            audioService.setResumeOnStart(false);
                            audioService.seekTo(0);
                            if(cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(position), 0);
                            }
                            refreshNeeded = true;
                        } else {
                            if(cacheService != null) {
                                cacheService.setItemSize(playlist.getItemUri(position), 0);
                                refreshNeeded = true;
                            }
                        }
                        if(refreshNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            if(cacheService != null) {
                                // Deletion goes to the bound cache service when present and
                                // otherwise by intent with the item URI.
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", audioItem.uri);
                                this.startService(serviceIntent);
                            }
                        }
                    }
                 break;
                case 14:
                case 15:
                    this.playTrack(position);
                    this.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the pending request, then offers the system write-settings screen for this package.
     * Request code 50 is matched in onActivityResult; declining or cancelling clears the pending
     * pair.
     */
    private void requestWriteSettings(int type, int index) {

        pendingPermissionCode = type;
        pendingRingtoneType = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev873048.app1064954"));
                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        },
       new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingRingtoneType = -1;
            }
       });
    }

    /**
     * Album, artist and year are always set to empty strings here, so onPrepareDialog hides those
     * rows. With stream data, the title is the item title, two line separators and the stream
     * title, for example "Jazz Radio", blank line, "Live Set". A block of status, listener counts
     * and bitrate is also built.
     */
    private void setTrackInfo(AudioItem audio, ShoutcastInfo shoutcastInfo) {

        String album = "";
        String artist = "";
        String year = "";
        // The empty check is an identity comparison, so only the object returned by
        // ShoutcastInfo.empty() counts as having no stream data.
        if(shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
            trackInfoTitle = audio.title;
            trackInfoShoutcast = "";
        } else {
            String nl = System.getProperty("line.separator");
            String streamTitle = shoutcastInfo.getStreamTitle();
            trackInfoTitle = streamTitle.length() > 0 ? audio.title + nl + nl + streamTitle : audio.title;
            StringBuilder shoutcastText = new StringBuilder();
            int statusResId = shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            shoutcastText.append(this.getString(statusResId));
            shoutcastText.append(nl);
            shoutcastText.append(this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)}));
            shoutcastText.append(nl);
            shoutcastText.append(this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(shoutcastInfo.peakListeners)}));
            shoutcastText.append(nl);
            shoutcastText.append(this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(shoutcastInfo.maxListeners)}));
            shoutcastText.append(nl);
            shoutcastText.append(this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(shoutcastInfo.bitrate)}));
            trackInfoShoutcast = shoutcastText.toString();
        }

        trackInfoAlbum = album;
        trackInfoArtist = artist;
        trackInfoYear = year;
        trackInfoDescription = audio.description;
    }

    /**
     * Clears the fetch state first so a later cancel or restore won't act on a finished fetch,
     * then posts the dialog switch to the handler. There it removes progress dialog 3 and shows
     * dialog 2 with its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem audio, final ShoutcastInfo shoutcastInfo) {

        this.metadataTask = null;
        this.pendingItem = null;
        if(handler != null) {

            handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                setTrackInfo(audio, shoutcastInfo);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isDifferentUrl(audio.uri);
            }
        });

        }
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, and appends the URI when the
     * item allows it. For example, title "Song", album "A", no artist, year "1999" gives "Song (A,
     * 1999)". Without a title, the URI alone is used. The text is wrapped in the listening_to
     * string, or "" when nothing is available.
     */
    private String describeTrack(AudioItem audioItem) {

        String shareText = "";
        if(audioItem != null) {
            if(audioItem.title != null && audioItem.title.length() > 0) {

                String type = "";
                String album = audioItem.album;
                String artist = audioItem.artist;
                String date = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if(hasAlbum || hasArtist || hasDate) {
                    type = type + " (";
                    if(hasAlbum) {
                        type = type + album;
                        if(hasArtist) {
                            type = type + ", " + artist;
                        }
                        if(hasDate) {
                            type = type + ", " + date;
                        }
                    } else if(hasArtist) {
                        type = type + artist;
                        if(hasDate) {
                            type = type + ", " + date;
                        }
                    } else if(hasDate) {
                        type = type + date;
                    }
                    type = type + ")";
                }

                shareText = audioItem.title;
                shareText = shareText + type;

                if(audioItem.hasShareableUri()) {
                    if(shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + audioItem.uri;
                }
            } else {
                if(audioItem.uri != null && audioItem.uri.length() > 0) {
                    shareText = audioItem.uri;
                }
            }
        }

        return shareText.length() > 0 ? getString(R.string.listening_to, shareText) : "";
    }

    /**
     * Pins the share action to the bar or removes it. The refresh item is kept only when
     * needRefreshAction is set, and any spinner requested before the menu existed is shown now;
     * otherwise refreshMenuItem is cleared so the progress helpers do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if(this.shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu opens, since the modes can change through the indicator buttons in between.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        SubMenu subMenu;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null) {

            subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int optionId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedOption = subMenu.findItem(optionId);
                if(selectedOption != null) {
                    selectedOption.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {

            subMenu = menuItem.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int optionId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        optionId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        optionId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem selectedOption = subMenu.findItem(optionId);
                if(selectedOption != null) {
                    selectedOption.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle items leave handled false, so the superclass also sees them and its result is
     * returned. Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Playlist.ShuffleMode shuffleMode;
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:

                // The scroll position is saved before expansion replaces the list, so refreshList
                // can restore it when PLAYLIST_EXPANDED arrives.
                this.saveListPosition();
                this.expandPlaylist();
                this.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String shareText = "";
                // A prepared service supplies the now-playing text and shareable URI, even if it
                // is playing another list; otherwise the local current item is described. The app
                // name is the final fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String currentAudioTitle = audioService.getNowPlayingText();
                    if (currentAudioTitle != null && currentAudioTitle.length() > 0 && !currentAudioTitle.equals(getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, currentAudioTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = this.describeTrack(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;

        }

        if(!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * True for a non-null URL other than the last one that failed, so a stream whose metadata
     * fetch failed is not queried again.
     */
    private boolean isDifferentUrl(String url) {

        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * These are managed dialogs: each id is created once until removeDialog and re-prepared on
     * every show. Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill
     * it. Cancelling dialog 3 cancels the running fetch and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.audio_context_menu_track_info);
                dialogBuilder.setView(this.trackInfoView);
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = dialogBuilder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if(metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * A swatch of -1 leaves the control bar's background unchanged; colorPrimary is passed on,
     * where -1 means the toolbar theme's own colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int colorPrimary) {

        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout topLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if(topLayout != null) {
                topLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(colorPrimary);
    }

    /**
     * The list position is saved on every pause so a later onCreate or refreshList restores it.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Reloads the banner into the content ad container after the superclass's delayed load step.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * For dialog 2, each detail row is shown only when its text is non-empty, and the scroll
     * offset is applied after layout through post. For dialog 3, the metadata fetch for
     * pendingItem starts here, so it runs each time the progress dialog is shown, including after
     * recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        TextView text;
        View heading;
        View line;
        String trackText;
        if(id == 2) {

            if(this.showingTrackInfo && this.trackInfoView != null) {
                text = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(text != null) {
                    trackText = this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0 ? this.getString(R.string.track_has_no_title) : this.trackInfoTitle;
                    text.setText(trackText);
                }
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

            }
        } else if(id == 3) {
            final AudioItem item = this.pendingItem;
            if(item == null) {

                // Without a pending item, the progress dialog removes itself through a posted
                // runnable, so removal happens after the current show completes.
                if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            } else {

                if(item.type.isLiveStream()) {

                    // A stream URL that already failed is not fetched again; the dialog shows the
                    // item's own fields with empty stream data instead.
                    if(isDifferentUrl(item.uri)) {
                        this.pendingItem = item;
                        Downloader.ResultListener callback = new Downloader.ResultListener() {

                            @Override
                            public void onResult(ShoutcastInfo shoutcastInfo) {
                                showTrackInfo(item, shoutcastInfo);
                            }

                            @Override
                            public void onError(String html, int code) {
                                lastBadUrl = item.uri;
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        };
                        this.metadataTask = new RemoteInfoTask(callback);
                        this.metadataTask.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoListener callback = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(TrackInfo trackInfo) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    };
                    if(item.isAsset()) {
                        try {
                            this.metadataTask = new AssetInfoTask(callback);
                            String srcUrl = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A playlist folder is prefixed to the asset path, so folder "music"
                            // and URI "a.mp3" open "music/a.mp3"; a null or empty folder leaves
                            // the URI as is.
                            if (folder != null && !"".equals(folder)) {
                                srcUrl = folder + "/" + srcUrl;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(srcUrl);
                            this.metadataTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }

                    this.metadataTask = new RemoteMetadataTask(callback);
                    this.metadataTask.execute(new String[]{item.uri});
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED installs the list, merges it into the
     * service, refreshes, saves and updates the controls. NOT_LOADED falls back to expansion.
     * EXPANDED installs the list like LOADED but doesn't save, then hides the spinner. SAVED is
     * ignored, and ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            PlaylistStatus status;
            Playlist savedPlaylist;
            boolean samePlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced: true when a service exists and holds no
                // list or one matching the old local list. With no service it is false, so the
                // setPlaylist call below is never reached with a null service.
                samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                savedPlaylist = Audio619657_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {

                    playlist = savedPlaylist;

                    // The current effective modes are copied onto the loaded list so a reload
                    // doesn't reset what the user picked.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    refreshModeIcons();
                    savePlaylist();
                    if(samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerControls();
                    if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                savedPlaylist = Audio619657_PlaylistManager.getLoadedPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    refreshModeIcons();
                    if(samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if(!"com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String statusName = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS");
                    if(statusName != null) {
                        // PlaylistStatus.valueOf throws if the extra holds a name that is not one
                        // of its constants.
                        status = PlaylistStatus.valueOf(statusName);
                        switch(status) {
                            case ERROR_EXPANDING:
                                hideRefreshAction();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands newList to the service and keeps the service's current track selected in it. If the
     * service list's cursor still points at the service's current item, that index is reused;
     * otherwise newList is searched by item, then by URI. For example, if the service cursor is 3
     * and item 3 is the playing X, newList gets cursor 3. If not, and X sits at 5 in newList, it
     * gets 5; if X is absent, the cursor is left unchanged.
     */
    private void mergePlaylist(Playlist newList) {

        if(audioService == null || newList == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist == null) {
        } else {
            Playlist.checkState();
            if(servicePlaylist.isEqualTo((Object) playlist)) {
            } else {
                // A service list of a different playlist is left in place and newList is not
                // pushed.
                if(!servicePlaylist.matches(newList)) {
                    return;
                }

                // Find the item that's currently playing in the old list and update the new list
                int currentIndex = servicePlaylist.getCurrentIndex();
                boolean currentIndexFound = false;
                if(currentIndex != -1) {
                    AudioItem currentItem = servicePlaylist.getItem(currentIndex);
                    AudioItem serviceCurrentItem = audioService.getCurrentItem();
                    if(AudioItem.same(currentItem, serviceCurrentItem)) {
                        currentIndexFound = true;
                    }
                }
                if(!currentIndexFound) {
                    currentIndex = -1;
                    AudioItem serviceCurrentItem = audioService.getCurrentItem();
                    if(serviceCurrentItem != null) {
                        currentIndex = newList.indexOf(serviceCurrentItem);
                        if(currentIndex == -1) {
                            currentIndex = newList.indexOf(serviceCurrentItem.uri);
                        }
                    }
                }
                if(newList.isValidIndex(currentIndex)) {
                    newList.setCurrentIndex(currentIndex);
                }
            }

            // The service's playback state is copied onto the list, which saveListPosition later
            // stores as playerState.
            newList.playerState = audioService.getState();
        }

        // Both a missing service list and a matching one end here, so the service always ends up
        // holding newList with start position 0.
        audioService.setPlaylist(newList);
        audioService.startPosition = 0;
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reconciles the cache service's records for every track with the files on disk and with the
     * service's playback state, stopping early if cancelled. The background step returns whether
     * any record changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio619657 activity;

        CacheSyncTask() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {

            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if(playlist != null && activity.cacheService != null) {
                // When isAvailable is false, every cached entry is treated as gone, so its flag is
                // cleared or its state reset.
                boolean cacheEnabled = NetworkState.isAvailable();
                boolean downloadAllowed = NetworkState.canDownload();
                if(activity.audioService != null) {

                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem audio = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.none();

                    int size = activity.playlist.size();
                    for(int i = 0; i < size && !isCancelled(); ++i) {

                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {

                            String url = item.uri;
                            boolean isCurrentTrack = item.sameAs(audio);
                            boolean removed;

                            if(activity.cacheService.hasItem(url)) {

                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A cached flag without a file clears the flag. A DOWNLOADED entry
                                // gets the flag when its file exists and is reset to NONE
                                // otherwise. In both checks, removed is true when caching is
                                // enabled and the file exists.
                                if(cacheItem.cached) {
                                    removed = (cacheEnabled && activity.isCached(cacheItem.fileName));
                                    if(!removed) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    removed = (cacheEnabled && activity.isCached(cacheItem.fileName));
                                    if(removed) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries start downloading only when downloads are allowed
                                // and the item is a downloadable non-stream.
                                if(downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if(!isCurrentPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if(isCurrentPlaylist && isCurrentTrack) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }

                        }
                    }

                } else {

                    // With no playback service, only the file-versus-record checks run; playback
                    // states are not touched.
                    int size = activity.playlist.size();

                    for(int i = 0; i < size && !isCancelled(); ++i) {

                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {

                            String url = item.uri;
                            if(activity.cacheService.hasItem(url)) {

                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if(cacheItem.cached) {
                                    boolean stillCached = cacheEnabled && activity.isCached(cacheItem.fileName);
                                    if(!stillCached) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stillCached = cacheEnabled && activity.isCached(cacheItem.fileName);
                                    if(stillCached) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object object) {

            Boolean changed = (Boolean)object;
            // Skips the redraw when cancelled, when nothing changed, or when the list view is
            // gone.
            if(!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Binds the player service with a START intent unless a binding already exists or is pending,
     * and registers three local receivers, each guarded so it is never registered twice; onStop
     * undoes each step. Controls are refreshed at the end, which shows the "no track" state until
     * the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !this.serviceBinding) {
            serviceBinding = true;
            Intent startServiceIntent = new Intent("com.mivorio.dev873048.app1064954.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not already running, so binding alone
            // brings it up.
            bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev873048.app1064954.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = this.new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = this.new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev873048.app1064954.Audio619657.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = this.new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        this.updatePlayerControls();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio619657_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Saves the playlist when it is expandable and the manager is idle, then cancels the cache
     * sync, unbinds, unregisters the receivers and stops blinking. Cached view references are
     * dropped so they are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(playlistExpandable && !Audio619657_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(serviceBound || serviceBinding) {
            // Unbinding also happens when only serviceBinding is set, so a connection requested
            // but not yet delivered is released too.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        stopBlinking();

        this.trackTitleView = null;
        this.seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels a running metadata fetch so its callback doesn't show a dialog on a destroyed
     * activity, and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 50 comes from requestWriteSettings. The result code is ignored; canWriteSettings
        // is checked again instead, and when access was granted the pending request continues to
        // the storage-permission step.
        switch(requestCode) {

            case 50:
                if(this.canWriteSettings()) {
                    if(pendingPermissionCode != -1 && pendingRingtoneType != -1) {
                        this.setSoundWithPermission(pendingPermissionCode, pendingRingtoneType);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingRingtoneType = -1;
                }
            break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The broadcast manager is created first because onStart registers receivers with it. The
     * control bar is inflated and wired to onClick, and bundle state is restored. Then the
     * playlist comes from the manager if it is already busy, from a load if the list is
     * expandable, or directly from the resource arrays otherwise. Colours are applied last, once
     * the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio619657_activity_title);


        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        if(themeColor == -1) {
            themeColor = AppInfo.getAppId(this);
        }

        boolean gettingInfo = false;
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState; a missing key reads
            // back as null, false or 0.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingInfo = (pendingItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                this.setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity doesn't
        // replay the track it was launched for.
        if(startIntent != null && savedInstanceState == null) {
            autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;

        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list, and only the spinner is restored here.
        if(Audio619657_PlaylistManager.isLoadingOrExpanding(this)) {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio619657_track_types, R.array.Audio619657_track_files);
                needRefreshAction = this.playlistExpandable;
            }

            if(Audio619657_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio619657_track_types, R.array.Audio619657_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // Zero is passed when track info was showing or being fetched, and a fixed maximum
                // age is passed otherwise.
                long maxAge = showingTrackInfo || gettingInfo ? 0L : 86400000L;
                this.loadPlaylist(maxAge);
            } else {

                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio619657/playlist_3";
                // A non-expandable list is built synchronously from the four parallel arrays, so
                // refreshList can show it at once without waiting for a broadcast.
                builder = builder.loadTracks(this, R.array.Audio619657_track_files, R.array.Audio619657_track_titles, R.array.Audio619657_track_descriptions, R.array.Audio619657_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.className = this.getClass().getName();
                playlist = builder.build();
                this.refreshList();
            }
        }

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * On return from the background, the manager's stored status chooses the next step: EXPANDED
     * runs expansion again, and SAVED reloads the saved file with a fixed maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio619657_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    /**
     * The scroll offset is read from the live view only while dialog 2 is showing; otherwise the
     * last stored value is kept. The keys here must match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Supplies the layout to the superclass's setContentView hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private int displayRotation = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if(!"com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is on this list. State changes update the title,
     * play/pause buttons, blinking and progress, then redraw the list. Position broadcasts move
     * the seek bar, text broadcasts set the title, and error broadcasts show the message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                return;
            }

            if("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.STATE");
                intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button, so the user can cancel before
                        // playback starts.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // When stopped, the title is blanked unless it already reads "no track".
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                        case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED".equals(action)) {

                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string; new text received while stopped is
                // blanked, unless "no track" is the current title.
                if(nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            } else if("com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED".equals(action)) {

            } else if("com.mivorio.dev873048.app1064954.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTrackTitle(message);
                }
            }

        }
    }

}
