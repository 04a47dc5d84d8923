/*
 * Drives a screen that lists one playlist's tracks and controls playback through a bound
 * AudioService. onCreate either builds the playlist from resource arrays or asks the playlist
 * manager service to load or expand it. PlaylistManagerReceiver then installs the result, hands it
 * to the service through syncServicePlaylist and refreshes the RecyclerView adapter. onStart binds
 * the service and registers three local receivers; onStop undoes both and saves the playlist.
 * Playback state reaches the controls through AudioServiceReceiver and a one-second progress
 * runnable, while shuffle and repeat modes live in shared preferences and are mirrored into both
 * the local and the service playlist.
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

import com.mivorio.dev873048.app1064954.AudioService.PlaybackState;
import com.mivorio.dev873048.app1064954.CacheItem.CacheState;
import com.mivorio.dev873048.app1064954.Playlist.AdvanceReason;
import com.mivorio.dev873048.app1064954.Playlist.RepeatMode;
import com.mivorio.dev873048.app1064954.Playlist.ShuffleMode;
import com.mivorio.dev873048.app1064954.TrackListAdapter.ContextMenuListener;
import com.mivorio.dev873048.app1064954.TrackListAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1599571599_595538f06a extends MivorioActivity implements View.OnClickListener, ItemClickListener, ContextMenuListener
{

  /**
   * Background colour for the music controls layout, stored in onToolbarSwatchReady and only
   * replaced when the swatch is not -1.
   */
  private int toolbarSwatchColor;

  /**
   * A context menu item's group id selects the action in onContextItemSelected, and its item id
   * carries the track position. onCreateTrackContextMenu adds groups 6, 1, 2, 3 and 4. The
   * download, cancel, play, pause, stop, refresh and delete groups are also handled there whenever
   * a menu item carries them.
   */
  private static final int MENUGROUP_RINGTONE = 1;
  private static final int MENUGROUP_NOTIFICATION = 2;
  private static final int MENUGROUP_ALARM = 3;
  private static final int MENUGROUP_SHARE = 4;
  private static final int MENUGROUP_INFO = 6;
  private static final int MENUGROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int MENUGROUP_DOWNLOAD = 12;
  private static final int MENUGROUP_CANCEL = 13;
  private static final int MENUGROUP_PLAY_FILE = 14;
  private static final int MENUGROUP_PLAY_STREAM = 15;
  private static final int MENUGROUP_PAUSE = 16;
  private static final int MENUGROUP_STOP = 17;
  private static final int MENUGROUP_REFRESH = 18;
  private static final int MENUGROUP_DELETE = 19;

  /**
   * Codes 1 to 3 serve both as permission request codes and as the which values that
   * requestRingtonePermissionThenSet maps to RingtoneManager types, so they must stay equal to the
   * cases in that switch and in onRequestPermissionsResult. Code 50 marks the return from the
   * system write-settings screen in onActivityResult.
   */
  private static final int REQUEST_SET_RINGTONE = 1;
  private static final int REQUEST_SET_NOTIFICATION = 2;
  private static final int REQUEST_SET_ALARM = 3;
  private static final int REQUEST_ACCESS_WRITE_SETTINGS = 50;

  final static String ANALYTICS_ACTIVITY_TYPE = "Audio";
  private static boolean firstLaunch = true;
  /**
   * Shared by every instance of this screen; isParentReachable delegates to it.
   */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

  /**
   * Lower-cases the analytics type and appends a suffix, so "Audio" becomes "audio_event".
   */
  private static String getAnalyticsEventName()
  {
    return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
  }

  /**
   * True when the resource arrays describe a playlist that the manager service must expand. It
   * decides whether onCreate loads a saved playlist or builds one directly, whether onRestart
   * reloads and whether onStop saves. It survives recreation through the saved instance state.
   */
  private boolean playlistExpandable;
  /**
   * When true and no autoplay track is pending, refreshPlaylistView and the service connection
   * callback start track 0, and each clears it once it acts.
   */
  private boolean needsRefresh;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Starts at -1 and is filled once in onCreate from AppInfo.getAppId. Both share actions pass it
   * to AppInfo.getAppName for their fallback text.
   */
  int pendingScrollIndex = -1;
  private MenuItem refreshMenuItem;
  /**
   * Remembers a request to show the refresh spinner that arrived before the options menu existed,
   * so onCreateOptionsMenu can replay it. It is kept across recreation under
   * StartProgressWhenActionReady.
   */
  private boolean progressIndicatorOn;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it when the playlist
   * is expandable.
   */
  private boolean needRefreshAction;
  // Track info dialog values kept across orientation/rotation changes
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll of the info sheet's ScrollView. onSaveInstanceState captures it and
   * onPrepareDialog reapplies it through a posted scroll.
   */
  int trackInfoScrollY;
  /**
   * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog.
   */
  private View trackInfoView;
  /**
   * Track whose details are being fetched while progress dialog 3 is up. onSaveInstanceState
   * stores it as a parcelable. After recreation its presence makes onCreate load the playlist with
   * a zero max age.
   */
  AudioItem pendingItem;
  /**
   * Fetch running for the info sheet. Cancelling dialog 3 or destroying the activity cancels it.
   */
  TrackInfoTask infoTask;
  /**
   * Uri of the last live stream whose remote info fetch failed. While it matches, hasNewBad7Html
   * returns false and dialog 3 shows the track without stream details instead of fetching again. A
   * successful fetch resets it to null.
   */
  volatile String lastBad7Html;
  /**
   * Kind of sound to set (1 ringtone, 2 notification, 3 alarm) and the track position. Both are
   * held across the confirm dialog, the write-settings screen and the permission result. -1 in
   * either means nothing is pending; the dialog, grant and result paths reset both.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionType = -1;
  private Playlist playlist;
  /**
   * Cancelled and dropped in onStop.
   */
  private PlaylistCacheTask cacheTask;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheBinding pendingAdapterItem;
  /**
   * Registers and unregisters the three receivers in onStart and onStop.
   */
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * Set from the binder in the connection callback and nulled in onDestroy. It is absent until
   * binding completes, which is why most UI paths check it for null.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Read again from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private SeekBar seekBar;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Created on first use by showToast, so repeated messages go through a single Toast instance.
   */
  private Toast statusToast = null;
  /**
   * Last text given to setTrackTitleText, kept even when the view is missing. Comparisons with the
   * no_track string decide whether later updates may overwrite it. onCreate puts the restored
   * value back into the title view.
   */
  private String statusText;

  /**
   * Primary tint for playback controls and secondary tint for the shuffle and repeat indicators.
   * applyThemeColors replaces both starting values.
   */
  private int shuffleColor = -536870913;
  private int accentColor = -536870913;
  /**
   * serviceBound is set once the connection arrives. bindRequested is set as soon as bindService
   * is called, so onStart does not bind twice while a connection is pending. onStop unbinds when
   * either is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Gates for the context menu entries. Each is checked both when the menu is built and when a
   * selection is handled. showShareMenu decides in onCreateOptionsMenu whether the share action
   * stays.
   */
  private boolean showRingtoneOption = true;
  private boolean showNotificationOption = true;
  private boolean showAlarmOption = true;
  private boolean showShareOption = true;
  private boolean showShareMenu = true;

  /**
   * Toggled on each blink tick so the current time view alternates between visible and invisible.
   */
  private boolean blinkVisible = false;

  /**
   * Handler on the thread that creates the activity. Info callbacks post through it before
   * touching dialogs and fields.
   */
  private final Handler uiHandler = new Handler();

  /**
   * Track index from the AutoPlayTrack extra on a fresh start; -1 means none. refreshPlaylistView
   * or the service connection callback consumes it once.
   */
  private int autoPlayTrack = -1;
  /**
   * Display rotation read in onCreate.
   */
  private int displayRotationValue = -1;

  /**
   * True while the cache service connection is live.
   */
  private boolean cacheServiceBound;

  /**
   * Builds share text. For title "T", artist "A" and album "B" it is "T (A, B)". With only album
   * and year it is "T (B, Y)". Remote items add a space and the URL. Without a title only the URL
   * is used. A non-empty result passes through R.string.listening_to.
   */
  private String getNowPlayingText(final AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean showArtist = (artist != null && artist.length() > 0);
        boolean showAlbum = (album != null && album.length() > 0);
        boolean showYear = (year != null && year.length() > 0);
        if (showArtist || showAlbum || showYear)
        {
          title = title + " (";
          // Artist leads when present, and album and year follow with comma separators. So artist
          // plus year without an album gives "T (A, Y)", and a year alone gives "T (Y)".
          if (showArtist)
          {
            title = title + artist;
            if (showAlbum)
            {
              title = title + ", " + album;
            }
            if (showYear)
            {
              title = title + ", " + year;
            }
          }
          else if (showAlbum)
          {
            title = title + album;
            if (showYear)
            {
              title = title + ", " + year;
            }
          }
          else if (showYear)
          {
            title = title + year;
          }
          title = title + ")";
        }
        text = title;
        // The URL is appended only for items that report a shareable uri. text holds the non-empty
        // title here, so the space separator is always added.
        if (item.hasShareableUri())
        {
          if (text.length() > 0)
          {
            text = text + " ";
          }
          text = text + item.uri;
        }
      }
      else
      {
        // Without a title the uri is used, even when hasShareableUri would be false.
        String url = item.uri;
        if (url != null && url.length() > 0)
        {
          text = item.uri;
        }
      }
    }
    // A null item, or one with neither title nor uri, yields the empty string. Both share actions
    // replace that with an app-name fallback.
    return text.length() > 0 ? getString(R.string.listening_to, text) : "";
  }

  /**
   * Second step of setting a sound, reached once write-settings access is confirmed. It records
   * which (1 to 3) and the track position. It then either explains and asks for storage
   * permission, or asks directly. When permission is already granted, it maps which to a
   * RingtoneManager type and calls setRingtoneForItem. A request made here returns to
   * onRequestPermissionsResult with which as the request code, and that method finishes the job.
   */
  private void requestRingtonePermissionThenSet(final int which, final int i)
  {
    pendingPermissionRequest = which;
    pendingPermissionType = i;
    int permission = ContextCompat.checkSelfPermission(Audioplayer_1599571599_595538f06a.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permission != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(Audioplayer_1599571599_595538f06a.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                // Inside this listener the parameter which is the dialog button and shadows the
                // outer one. The stored pendingPermissionRequest therefore supplies the request
                // code.
                ActivityCompat.requestPermissions(Audioplayer_1599571599_595538f06a.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE:
              default:
              {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
          }
        });
      }
      else
      {
        ActivityCompat.requestPermissions(Audioplayer_1599571599_595538f06a.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
      }
    }
    else
    {
      // Values outside 1 to 3 leave the type at -1. Nothing is set, but the pending state is still
      // cleared.
      int ringtoneType = -1;
      switch (which)
      {
        case 1:
        {
          ringtoneType = RingtoneManager.TYPE_RINGTONE;
          break;
        }
        case 2:
        {
          ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
          break;
        }
        case 3:
        {
          ringtoneType = RingtoneManager.TYPE_ALARM;
          break;
        }
      }
      if (ringtoneType != -1)
      {
        setRingtoneForItem(pendingPermissionType, ringtoneType);
      }
      pendingPermissionRequest = -1;
      pendingPermissionType = -1;
    }
  }

  /**
   * delay is sent as the MAX_AGE_MILLISECS extra for the saved playlist file. onCreate passes 0
   * when info sheet state is being restored and 24 hours otherwise: 1000 × 60 × 60 × 24 =
   * 86,400,000 ms, the same value onRestart uses.
   */
  private void startPlaylistLoad(long delay)
  {
    Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571599_595538f06a.PlaylistManager.action.LOAD", null, this, Audioplayer_1599571599_595538f06a_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audioplayer_1599571599_595538f06a_playlist.json");
    intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.MAX_AGE_MILLISECS", delay);
    startService(intent);
  }

  /**
   * Receives finished live-stream info. It clears the fetch state, then on the UI thread removes
   * progress dialog 3, fills the info fields and shows dialog 2. Stream details appear only when
   * info is not the shared empty instance; identity is compared, not content. Artist, album and
   * year are blanked for streams.
   */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
  {
    infoTask = null;
    pendingItem = null;
    if (uiHandler != null)
    {
      uiHandler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);
          String shoutcast = "";
          if (info != null && (info != ShoutcastInfo.empty()))
          {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getStreamTitle().length() > 0)
            {
              // With a stream title, the sheet title becomes the item title, two line separators,
              // then the stream title. For example, "Radio", a blank line, then "Song".
              trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getStreamTitle();
            }
            else
            {
              trackInfoTitle = item.title;
            }
            // A non-zero status reads as online. Current and unique listeners, peak, maximum and
            // bitrate follow, one per line.
            String status = info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            shoutcast = status + lineSeparator;
            shoutcast = shoutcast + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
            shoutcast = shoutcast + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
            shoutcast = shoutcast + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
            shoutcast = shoutcast + getString(R.string.metadata_bitrate, info.bitrate);
          }
          else
          {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewBad7Html(item.uri);
        }
      });
    }
  }

  /**
   * SEQUENTIAL and unknown modes show the plain shuffle icon tinted with accentColor. SHUFFLE
   * keeps the current drawable and switches to shuffleColor, so the active state stands out in the
   * primary tint.
   */
  private void updateShuffleIndicator(final ShuffleMode mode)
  {
    ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null)
    {
      int color;
      switch (mode)
      {
        case SEQUENTIAL:
        {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = accentColor;
          break;
        }
        case SHUFFLE:
        {
          color = shuffleColor;
          break;
        }
        default:
        {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          return;
        }
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the local playlist and to the service's playlist, shuffling each when
   * switching to SHUFFLE. When both references are the same instance, isSameInstance prevents a
   * second shuffle of the same list. Afterwards it updates the indicator, persists the name under
   * PLAYLIST_MODE and toasts text when non-empty; the options menu passes null.
   */
  private void setShuffleMode(final ShuffleMode mode, final String text)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    Playlist last = null;
    if (audioService != null)
    {
      last = audioService.getPlaylist();
    }
    if (last != null)
    {
      last.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE)
      {
        if (playlist != null)
        {
          if (!last.isSameInstance(playlist))
          {
            last.shuffle();
          }
        }
        else
        {
          last.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // getShuffleMode reads this key before any playlist field, so the stored value is what
        // later toggles and menu checks compare against.
        editor.commit();
      }
    }
    if (text != null && text.length() > 0)
    {
      showToast(text);
    }
  }

  /**
   * OFF and unknown modes show the plain repeat icon in accentColor. ONE_TRACK shows the
   * repeat-one icon and ALL_TRACKS the plain icon. Both of those end with the shuffleColor tint
   * from the final setColorFilter call.
   */
  private void updateRepeatIndicator(final RepeatMode mode)
  {
    ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null)
    {
      int color = shuffleColor;
      switch (mode)
      {
        default:
        case OFF:
        {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = accentColor;
          break;
        }
        case ONE_TRACK:
        {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          break;
        }
        case ALL_TRACKS:
        {
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
          break;
        }
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Pushes the mode to the service, then to the local playlist, refreshes the indicator and
   * persists the name under REPEAT_MODE, which getRepeatMode reads first. The onClick cycle and
   * the options menu both come through here.
   */
  private void setRepeatMode(final RepeatMode mode, final String text)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (text != null && text.length() > 0)
    {
      showToast(text);
    }
  }

  /**
   * The same listener receives OK and Cancel, so callers switch on the button constant. Dismissing
   * with back goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * A playing service only counts when it plays this screen's playlist; otherwise the play button
   * shows. When both buttons exist, exactly one is visible afterwards. Views are looked up lazily
   * and cached.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    playing = playing && isPlayingCurrentPlaylist();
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

  /**
   * False for a null url or for the uri whose last fetch failed. Any other uri means a fresh fetch
   * is worth trying.
   */
  private boolean hasNewBad7Html(String url)
  {
    return (url != null && !url.equals(lastBad7Html));
  }

  /**
   * First step of setting a sound when writing system settings is not yet allowed. OK opens the
   * system write-settings screen for this package, and onActivityResult continues with
   * requestRingtonePermissionThenSet if access was granted. Cancel or dismiss clears the pending
   * state.
   */
  private void requestWriteSettingsThenSet(final int which, final int i)
  {
    pendingPermissionRequest = which;
    pendingPermissionType = i;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev873048.app1064954"));
            startActivityForResult(intent, REQUEST_ACCESS_WRITE_SETTINGS);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default:
          {
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
      }
    });
  }

  // Restores the service playlist state into the given playlist and hands it to the service
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Returns without handing over only when the service's playlist differs from both the field
    // playlist and newPlaylist. Otherwise, when the service is on another instance, the current
    // index is carried over from the service's own index. If that index is -1 or no longer points
    // at the playing item, the playing item's position in newPlaylist is used, found by item and
    // then by uri. newPlaylist also takes the service's playback state before the service adopts
    // it with start position 0.
    if (audioService != null && newPlaylist != null)
    {
      Playlist lastPlaylist = audioService.getPlaylist();
      if (lastPlaylist != null)
      {
        Playlist.checkState();
        if (!lastPlaylist.isEqualTo((Object)playlist))
        {
          if (!lastPlaylist.matches(newPlaylist))
          {
            return;
          }
          int index = lastPlaylist.getCurrentIndex();
          if ((index == -1) || !AudioItem.same(lastPlaylist.getItem(index), audioService.getCurrentItem()))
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
          // An index of -1 or out of range leaves newPlaylist's own current index untouched.
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Null or empty text shows nothing. Otherwise the single cached Toast gets the text and is
   * shown.
   */
  private void showToast(String text)
  {
    if (text != null && text.length() > 0)
    {
      if (statusToast == null)
      {
        statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (statusToast != null)
      {
        statusToast.setText(text);
        statusToast.show();
      }
    }
  }

  /**
   * Checks run in order: external storage mounted, a playlist exists, the position is valid, and
   * the item is not a live stream. Ringtones also need a phone radio, while notification and alarm
   * sounds do not. Each failure shows a long toast. On success SetRingtoneService receives the
   * item, the playlist folder and the type. SetRingtoneReceiver is registered for its RINGTONE_SET
   * and ERROR broadcasts.
   */
  private void setRingtoneForItem(int position, int ringtoneType)
  {
    if (isExternalStorageMounted())
    {
      AudioItem item = null;
      if (playlist != null)
      {
        if (playlist.isValidIndex(position))
        {
          item = playlist.getItem(position);
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
          else
          {
            if (!isCellularPhone())
            {
              if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
              {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
              }
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      String format = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
      Toast.makeText(this, format, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * color -1 means no explicit colour. The icon colour of the toolbar theme attribute becomes the
   * primary tint; if that attribute is 0, the previous shuffleColor stays. accentColor is the
   * theme's secondary icon colour derived from the primary, or the primary itself without a theme.
   * The primary tints play, pause, previous, next and the three text views; the accent tints the
   * shuffle and repeat indicators.
   */
  private void applyThemeColors(int color)
  {
    if (color == -1)
    {
      int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
      {
        color = ThemeUtils.getIconColor(ThemeUtils.resolveStyle(this, toolbarTheme));
        shuffleColor = color;
      }
    }
    else
    {
      shuffleColor = color;
    }
    accentColor = shuffleColor;
    int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0)
    {
      accentColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.resolveStyle(this, toolbarTheme), shuffleColor);
    }
    ImageView view = (ImageView)findViewById(R.id.play);
    if (view != null)
    {
      view.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.pause);
    if (view != null)
    {
      view.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
    }
    TextView txt = (TextView)findViewById(R.id.track_title);
    if (txt != null)
    {
      txt.setTextColor(shuffleColor);
    }
    txt = (TextView)findViewById(R.id.time_current);
    if (txt != null)
    {
      txt.setTextColor(shuffleColor);
    }
    view = (ImageView)findViewById(R.id.prev);
    if (view != null)
    {
      view.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.next);
    if (view != null)
    {
      view.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.indicator_shuffle);
    if (view != null)
    {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    txt = (TextView)findViewById(R.id.time_total);
    if (txt != null)
    {
      txt.setTextColor(shuffleColor);
    }
  }

  /**
   * The view is looked up on first use and cached for later calls.
   */
  private void setTotalTimeText(String time)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(time);
    }
  }

  /**
   * Moves the playlist cursor, then plays only when the adapter has an item at index and the
   * service is bound. The service gets this playlist from the start with no resume, plus a play
   * intent carrying the index. trackTitleView is dropped so the next updatePlaybackUi treats the
   * title as stale and reads the service's now-playing text. If the service is not yet bound, the
   * same intent binds it and the connection callback refreshes the UI.
   */
  private void playTrackAt(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }
    AudioItem item = null;
    // The item comes from the adapter rather than the playlist, and recyclerView must be non-null
    // here.
    TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
    if (adapter != null)
    {
      item = (AudioItem)adapter.getItem(index);
    }
    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setResumeOnStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound)
      {
        bindRequested = true;
        bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
      }
      else
      {
        updatePlaybackUi();
      }
    }
  }

  private void setCurrentTimeText(String time)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(time);
    }
  }

  /**
   * Maps the three RingtoneManager types to their display strings; any other value throws
   * IllegalArgumentException. The callers in this class pass only those three types.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    int nameResour = -1;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
      {
        nameResour = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION:
      {
        nameResour = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM:
      {
        nameResour = R.string.alarm_sound;
        break;
      }
      default:
      {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return getString(nameResour);
  }

  /**
   * statusText is updated even when the view cannot be found. Later comparisons and the saved
   * state therefore still see the latest text.
   */
  private void setTrackTitleText(String text)
  {
    statusText = text;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }

  /**
   * Hands a template playlist to the manager through its static setter before starting it; the
   * manager fills it from the resource arrays. The name must match the one used in onCreate. The
   * result arrives as PLAYLIST_EXPANDED, and the manager saves afterwards.
   */
  private void startPlaylistExpand()
  {
    // Ask the playlist manager service to expand the playlist
    Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571599_595538f06a.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1599571599_595538f06a_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audioplayer_1599571599_595538f06a/playlist_26";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    // Passing this playlist to the manager.
    Audioplayer_1599571599_595538f06a_PlaylistManager.setCurrentPlaylist(expander.build());
    // The manager receives the resource array ids for files, titles, descriptions and types, the
    // file to save to, and a flag to save once expanded. onStop skips its own save while
    // isExpanding reports true.
    intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1599571599_595538f06a_track_files);
    intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1599571599_595538f06a_track_titles);
    intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1599571599_595538f06a_track_descriptions);
    intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1599571599_595538f06a_track_types);
    intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audioplayer_1599571599_595538f06a_playlist.json");
    intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
    showRefreshProgress();
  }

  /**
   * Creates the adapter on the first call, or gives the existing one the current playlist, then
   * restores the saved scroll. With a bound service, a pending autoPlayTrack wins over
   * needsRefresh. Either one starts playback only when the service is stopped, or paused on a
   * different playlist, so an active track keeps playing. autoPlayTrack is consumed even when
   * nothing starts. Without a bound service neither flag is consumed, and the connection callback
   * handles both.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null)
    {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1599571599_595538f06a);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    restoreScrollPosition();
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
        {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (needsRefresh)
      {
        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
        {
          playTrackAt(0);
        }
      }
      else
      {
        // Nothing to do
        return;
      }
      needsRefresh = false;
    }
  }

  /**
   * One preferences file (mode 0 is private) holding REPEAT_MODE and PLAYLIST_MODE. It is separate
   * from the activity-level file that getPreferences uses for the scroll position.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.mivorio.dev873048.app1064954.AudioActivity", 0);
  }

  private RepeatMode getRepeatMode()
  {
    // Preferences come first. loadRepeatMode defaults to OFF whenever preferences exist, so the
    // playlist and service fallbacks apply only when getPrefs returns null.
    RepeatMode repeatMode = loadRepeatMode();
    if (repeatMode == null)
    {
      if (playlist != null)
      {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        repeatMode = audioService.getRepeatMode();
      }
      else
      {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private ShuffleMode getShuffleMode()
  {
    ShuffleMode shuffleMode = loadShuffleMode();
    if (shuffleMode == null)
    {
      if (playlist != null)
      {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        shuffleMode = audioService.getShuffleMode();
      }
      else
      {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private RepeatMode loadRepeatMode()
  {
    SharedPreferences prefs = getPrefs();
    RepeatMode repeatMode = null;
    if (prefs != null)
    {
      String defaultMode = RepeatMode.OFF.name();
      // Enum.valueOf throws IllegalArgumentException if the stored string names no RepeatMode
      // constant.
      repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defaultMode));
    }
    return repeatMode;
  }

  private ShuffleMode loadShuffleMode()
  {
    // Same scheme as loadRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
    SharedPreferences prefs = getPrefs();
    ShuffleMode shuffleMode = null;
    if (prefs != null)
    {
      String defaultMode = ShuffleMode.SEQUENTIAL.name();
      shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defaultMode));
    }
    return shuffleMode;
  }

  private void restoreScrollPosition()
  {
    // Scrolls to the index stored by saveScrollPosition, or to 0 when none was stored.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveScrollPosition()
  {
    // Stores the first fully visible row, or 0 when no row is fully visible. It also stores the
    // player state name and current track index when a playlist exists. It runs on pause and
    // before a manual refresh, so refreshPlaylistView can return the list to the same place.
    if (layoutManager != null)
    {
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == RecyclerView.NO_POSITION)
      {
        firstVisibleItem = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisibleItem);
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

  private void resetProgress()
  {
    // Used when playback stops: zero progress and a 0:00 current time.
    if (seekBar == null)
    {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  /**
   * Class for interacting with the main interface of the service.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection()
  {
    // Once bound, this refreshes the controls and resumes blinking if this playlist is paused,
    // then reconciles playlists. A missing or empty service playlist gets ours, with start
    // position 0 and no resume. A matching one replaces our field so both sides share one
    // instance, and the adapter is pointed at it. A different non-empty playlist is left alone.
    // Finally a pending autoplay track, or needsRefresh, starts playback, here without the
    // stopped-or-paused check that refreshPlaylistView applies.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // This is called when the connection with the service has been
      // established, giving us the service object we can use to
      // interact with the service.
      audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        PlaybackState state = audioService.getState();
        if (state == PlaybackState.Paused)
        {
          if (blinkController != null)
          {
            blinkController.start();
          }
        }
      }
      if (playlist != null && audioService != null)
      {
        Playlist lastPlaylist = audioService.getPlaylist();
        if (lastPlaylist == null || lastPlaylist.size() == 0)
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setResumeOnStart(false);
        }
        else
        {
          boolean isSamePlaylist = playlist.matches(lastPlaylist);
          if (isSamePlaylist)
          {
            playlist = lastPlaylist;
            audioService.startPosition = 0;
            audioService.setResumeOnStart(false);
            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(lastPlaylist);
            }
          }
        }
        if (autoPlayTrack >= 0)
        {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          needsRefresh = false;
        }
        else if (needsRefresh)
        {
          playTrackAt(0);
          needsRefresh = false;
        }
      }
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      // Only the flag changes; audioService keeps its last reference until onDestroy nulls it.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    // On connect the service is pointed at audio_cache.dat and merges in this screen's own cache
    // file. On disconnect the pending adapter binding is dropped.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // This is called when the connection with the service has been
      // established, giving us the service object we can use to
      // interact with the service.
      audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
      cacheServiceBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audioplayer_1599571599_595538f06a_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
      cacheServiceBound = false;
      pendingAdapterItem = null;
    }
  };

  /**
   * Blinks the current time view.
   */
  private BlinkTimer blinkController = new BlinkTimer(new Runnable()
  {
    // Each tick shows the view if blinkVisible is set and hides it otherwise, then flips the flag,
    // so consecutive ticks alternate. stopBlinking stops the timer and forces the view visible.
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        if (blinkVisible)
        {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  private boolean isPlayingCurrentPlaylist()
  {
    // True only when the service is bound, a playlist exists and the service's playlist matches
    // it. Broadcast handling, seeking and the previous and next buttons all key off this.
    if ((audioService != null) && (playlist != null))
    {
      return (playlist.matches(audioService.getPlaylist()));
    }
    return false;
  }

  private Runnable progressRunnable = new Runnable()
  {
    // Polls the service position once a second while it plays. It reschedules itself on the seek
    // bar only when isPlaying is true, so the chain ends by itself after a pause or stop. A
    // position of -1 is passed to the seek bar as is and shown as 0:00.
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int pos = audioService.getCurrentPosition();
          if (pos != -1)
          {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          }
          else
          {
            seekBar.setProgress(pos);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  private boolean canWriteSettings()
  {
    // Settings.System.canWrite exists from API level M; on earlier versions the answer stays true.
    boolean answer = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      answer = android.provider.Settings.System.canWrite(this);
    }
    return answer;
  }

  private boolean isCellularPhone()
  {
    // Devices with PHONE_TYPE_NONE count as not phones. If the telephony service is unavailable,
    // the device is assumed to be a phone.
    boolean result = true;
    TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephony != null)
    {
      result = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    return result;
  }

  /**
   * Returns true if the external storage is mounted.
   *
   * @return true if the external storage is mounted
   */
  private static boolean isExternalStorageMounted()
  {
    String state = Environment.getExternalStorageState();
    return (Environment.MEDIA_MOUNTED.equals(state));
  }

  private void showRefreshProgress()
  {
    // When the refresh item exists, its action view becomes the progress layout. Before the menu
    // exists, the request is recorded in progressIndicatorOn for onCreateOptionsMenu to replay.
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      progressIndicatorOn = false;
    }
    else
    {
      progressIndicatorOn = true;
    }
  }

  private void hideRefreshProgress()
  {
    // Clears the action view if the item exists, and drops any recorded request.
    if (refreshMenuItem != null)
    {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    progressIndicatorOn = false;
  }

  private void updatePlaybackUi()
  {
    // The seek bar is looked up again on every call because onStop clears it. When the service
    // plays this playlist the bar is enabled. If the player is also prepared, the bar's maximum
    // becomes the duration, position and total time are shown, and polling starts while it plays.
    // Otherwise every control returns to the idle state, blinking stops and the list is redrawn.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService != null && isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only when there is no cached view, no text yet, or
          // the no-track placeholder. A stream title or error message set by broadcasts is
          // therefore not overwritten.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitleText(audioService.getNowPlayingText());
          }
          int pos = audioService.getCurrentPosition();
          if (pos != -1)
          {
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormatter.format(pos));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1)
          {
            setTotalTimeText(TimeFormatter.format(duration));
          }
          else
          {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // Only user drags act. Seeking reaches the service only while it plays this playlist, but
        // the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if (fromUser)
            {
              if (audioService != null)
              {
                if (isPlayingCurrentPlaylist())
                {
                  audioService.seekTo(progress);
                }
                String text = TimeFormatter.format(progress);
                setCurrentTimeText(text);
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void savePlaylist()
  {
    // The playlist is handed over through the manager's static setter before the SAVE intent
    // starts the service, the same order startPlaylistExpand uses.
    Intent intent = new Intent("com.mivorio.dev873048.app1064954.Audioplayer_1599571599_595538f06a.PlaylistManager.action.SAVE", null, this, Audioplayer_1599571599_595538f06a_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.FILENAME", "Audioplayer_1599571599_595538f06a_playlist.json");
    Audioplayer_1599571599_595538f06a_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void stopBlinking()
  {
    // Does nothing until the current time view has been looked up; otherwise it stops the timer
    // and leaves the view visible.
    if (blinkController != null && currentTimeView != null)
    {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Negative positions are ignored. Any other position goes to playTrackAt, which checks it
   * against the adapter.
   */
  @Override
  public final void onTrackSelected(int position)
  {
    if (position < 0)
    {
      return;
    }
    playTrackAt(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Builds the long-press menu for one row: every entry's item id is the row position, and its
   * group id picks the action. Nothing is added for an invalid position. The ringtone entry also
   * requires a phone radio, matching the check in setRingtoneForItem.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(MENUGROUP_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (showRingtoneOption)
      {
        boolean isCellularPhone = isCellularPhone();
        if (isCellularPhone)
        {
          menu.add(MENUGROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
      }
      if (showNotificationOption)
      {
        menu.add(MENUGROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmOption)
      {
        menu.add(MENUGROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareOption)
      {
        menu.add(MENUGROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audioplayer_1599571599_595538f06a_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return ANALYTICS_ACTIVITY_TYPE;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return activityHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Only the write-settings round trip is handled here. If access was granted and a request is
   * pending, the flow continues to the storage permission step; otherwise the pending state is
   * cleared. Every result still reaches the superclass.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case REQUEST_ACCESS_WRITE_SETTINGS:
      {
        boolean canWriteSettings = canWriteSettings();
        if (canWriteSettings)
        {
          if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1))
          {
            requestRingtonePermissionThenSet(pendingPermissionRequest, pendingPermissionType);
          }
        }
        else
        {
          pendingPermissionRequest = -1;
          pendingPermissionType = -1;
        }
        break;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play hands this playlist to the service and asks it to play the playlist's current index, or 0
   * without a playlist. Previous and next go to the service when it plays this playlist. Otherwise
   * only the local cursor moves and the list redraws, and the next play starts from the moved
   * cursor. Shuffle toggles between its two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
   * back to OFF, each with a toast.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      final int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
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
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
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
          playlist.next(AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        ShuffleMode mode = getShuffleMode();
        if (mode == ShuffleMode.SEQUENTIAL)
        {
          setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        RepeatMode mode = getRepeatMode();
        switch (mode)
        {
          case OFF:
          {
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK:
          {
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS:
          {
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
        }
      }
    }
  }

  /*
   * Context menu button callbacks
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    // The group id selects the action and the item id is the track position; an id of -1 falls
    // through to the superclass. Every handled group returns true, even when its checks fail and
    // nothing happens.
    final int id = item.getItemId();
    if (id != -1)
    {
      final int which = item.getGroupId();
      switch (which)
      {
        case MENUGROUP_INFO:
        {
          if (playlist != null)
          {
            AudioItem trackItem = playlist.getItem(id);
            if (trackItem != null)
            {
              pendingItem = trackItem;
              // Dialog 3 is the progress dialog. onPrepareDialog sees pendingItem and starts the
              // matching info fetch.
              showDialog(3);
            }
          }
          break;
        }
        case MENUGROUP_RINGTONE:
        {
          if (showRingtoneOption)
          {
            // Setting a sound runs in stages: write-settings access first, then storage
            // permission, then SetRingtoneService.
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings)
            {
              requestRingtonePermissionThenSet(REQUEST_SET_RINGTONE, id);
            }
            else
            {
              requestWriteSettingsThenSet(REQUEST_SET_RINGTONE, id);
            }
          }
          break;
        }
        case MENUGROUP_NOTIFICATION:
        {
          if (showNotificationOption)
          {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings)
            {
              requestRingtonePermissionThenSet(REQUEST_SET_NOTIFICATION, id);
            }
            else
            {
              requestWriteSettingsThenSet(REQUEST_SET_NOTIFICATION, id);
            }
          }
          break;
        }
        case MENUGROUP_ALARM:
        {
          if (showAlarmOption)
          {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings)
            {
              requestRingtonePermissionThenSet(REQUEST_SET_ALARM, id);
            }
            else
            {
              requestWriteSettingsThenSet(REQUEST_SET_ALARM, id);
            }
          }
          break;
        }
        case MENUGROUP_SHARE:
        {
          if (showShareOption)
          {
            String text = "";
            int errorId = 0;
            Intent shareIntent = null;
            if (playlist != null)
            {
              AudioItem trackItem = playlist.getItem(id);
              if (trackItem != null)
              {
                text = getNowPlayingText(trackItem);
                if (text.length() == 0)
                {
                  // When the track has neither title nor uri, the share text falls back to the app
                  // name.
                  text = getString(R.string.listening_to, AppInfo.getAppName(this, pendingScrollIndex));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
              }
              else
              {
                errorId = R.string.error_could_not_get_selected_item;
              }
            }
            else
            {
              errorId = R.string.error_no_playlist;
            }
            if (errorId != 0)
            {
              Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
            }
            else if (shareIntent != null)
            {
              startActivity(shareIntent);
            }
          }
          break;
        }
        case MENUGROUP_DOWNLOAD_AND_PLAY:
        {
          if (playlist != null)
          {
            AudioItem trackItem = playlist.getItem(id);
            if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
            {
              // The play intent is wrapped in a PendingIntent so the cache service can start
              // playback once the download finishes. It carries the track index, playlist id,
              // manager prefix, title, and a second PendingIntent that reloads the saved playlist
              // file. Each PendingIntent gets its own request code from RequestCodes.next(). With
              // flags 0, a matching earlier PendingIntent would otherwise be returned with its old
              // extras.
              int requestCode = RequestCodes.next();
              Playlist currentPlaylist = playlist;
              String title = trackItem.title;
              Intent playIntent = new Intent("com.mivorio.dev873048.app1064954.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TRACK_INDEX", id);
              playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
              if (currentPlaylist != null)
              {
                playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1599571599_595538f06a_PlaylistManager.getPrefix());
              if (title != null && !title.isEmpty())
              {
                playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.TITLE", title);
              }
              Intent loadIntent = Audioplayer_1599571599_595538f06a_PlaylistManager.createLoadIntent(this, "Audioplayer_1599571599_595538f06a_playlist.json");
              playIntent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
              PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (autoplayIntent != null)
              {
                // A bound cache service is called directly. Otherwise the same request goes as a
                // DOWNLOAD intent that starts the service.
                if (audioCacheService != null)
                {
                  audioCacheService.download(trackItem.uri, false, true, autoplayIntent);
                }
                else
                {
                  Intent cacheIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  cacheIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", trackItem.uri);
                  cacheIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", true);
                  cacheIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(cacheIntent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
              }
              else
              {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }
        case MENUGROUP_DOWNLOAD:
        {
          if (playlist != null)
          {
            AudioItem trackItem = playlist.getItem(id);
            if (trackItem != null)
            {
              if (trackItem.isDownloadable())
              {
                // Live streams and non-downloadable items are skipped without feedback.
                if (!trackItem.type.isLiveStream())
                {
                  if (audioCacheService == null)
                  {
                    // The cache service isn't bound - start the cache service
                    Intent cacheIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", trackItem.uri);
                    cacheIntent.putExtra("com.mivorio.dev873048.app1064954.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                  }
                  else
                  {
                    audioCacheService.downloadFile(trackItem.uri);
                  }
                }
              }
            }
          }
          break;
        }
        case MENUGROUP_CANCEL:
        {
          // Cancelling needs a bound cache service; without one the selection does nothing.
          if (playlist != null && audioCacheService != null)
          {
            AudioItem trackItem = playlist.getItem(id);
            if (trackItem != null)
            {
              audioCacheService.cancelDownload(trackItem.uri);
            }
          }
          break;
        }
        case MENUGROUP_PLAY_FILE:
        case MENUGROUP_PLAY_STREAM:
        {
          playTrackAt(id);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        }
        case MENUGROUP_PAUSE:
        {
          // Pause and stop apply only when the service plays this playlist and the selected row is
          // its current track.
          if (audioService != null)
          {
            if (playlist != null)
            {
              if (playlist.matches(audioService.getPlaylist()))
              {
                if (playlist.isCurrentIndex(id))
                {
                  audioService.startPosition = 0;
                  audioService.setResumeOnStart(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
                }
              }
            }
          }
          break;
        }
        case MENUGROUP_STOP:
        {
          if (audioService != null)
          {
            if (playlist != null)
            {
              if (playlist.matches(audioService.getPlaylist()))
              {
                if (playlist.isCurrentIndex(id))
                {
                  audioService.startPosition = 0;
                  audioService.setResumeOnStart(false);
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
                }
              }
            }
          }
          break;
        }
        case MENUGROUP_REFRESH:
        {
          if (audioService != null)
          {
            if (playlist != null)
            {
              // For the current track of the playing playlist, the player rewinds to 0. A bound
              // cache service also gets the item's recorded size reset to 0. The list redraws
              // whenever either happened.
              boolean playerStopped = false;
              boolean isPlayableAt = false;
              if (playlist.matches(audioService.getPlaylist()))
              {
                isPlayableAt = playlist.isCurrentIndex(id);
                if (isPlayableAt)
                {
                  audioService.startPosition = 0;
                  audioService.setResumeOnStart(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null)
                  {
                    audioCacheService.setItemSize(playlist.getItemUri(id), 0);
                  }
                  playerStopped = true;
                }
              }
              if (!playerStopped)
              {
                if (audioCacheService != null)
                {
                  audioCacheService.setItemSize(playlist.getItemUri(id), 0);
                  isPlayableAt = true;
                }
              }
              if (isPlayableAt)
              {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                  adapter.notifyDataSetChanged();
                }
              }

            }
          }
          break;
        }
        case MENUGROUP_DELETE:
        {
          if (playlist != null)
          {
            AudioItem trackItem = playlist.getItem(id);
            if (trackItem != null)
            {
              // Deletion goes straight to a bound cache service, or otherwise through a DELETE
              // intent that starts it.
              if (audioCacheService == null)
              {
                // The cache service isn't bound - start the cache service
                Intent cacheIntent = new Intent("com.mivorio.dev873048.app1064954.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev873048.app1064954.extra.FROM_URI", trackItem.uri);
                startService(cacheIntent);
              }
              else
              {
                audioCacheService.deleteItem(trackItem.uri);
              }
            }
          }
          break;
        }
        default:
        {
          return super.onContextItemSelected(item);
        }
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audioplayer_1599571599_595538f06a_activity_title);

    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null)
    {
      // View.NO_ID keeps the inflated root's own layout id instead of replacing it with a
      // stub-assigned one.
      viewStub.setLayoutResource(R.layout.music_controls);
      viewStub.setInflatedId(View.NO_ID);
      View layout = viewStub.inflate();
      if (layout == null)
      {
        // Hide the controls if the layout could not be inflated
        viewStub.setVisibility(View.GONE);
      }
    }

    // Every control button routes clicks to onClick; missing views are tolerated.
    if (playButton == null)
    {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null)
    {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null)
    {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null)
    {
      button.setOnClickListener(this);
    }

    // The layout must provide R.id.recycler; it is used without null checks here and elsewhere.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Filled only while still -1, so a value that is already set is kept.
    if (pendingScrollIndex == -1)
    {
      pendingScrollIndex = AppInfo.getAppId(this);
    }

    // Restores the info sheet state, the title text, the spinner request and the playlist flags
    // after recreation. A restored pendingItem means a fetch was in progress, which later makes
    // the playlist load use a zero max age.
    boolean restoredGettingTrackInfo = false;
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBad7Html = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null)
      {
        restoredGettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitleText(statusText);
      }

      progressIndicatorOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Intent extras are read only on a fresh start, so recreation does not replay the autoplay
    // request.
    Intent intent = getIntent();
    if (intent != null && savedInstanceState == null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    needsRefresh = false;
    // If the manager is idle, an expandable playlist is loaded from the saved file and arrives by
    // broadcast. That load uses a zero max age when info sheet state was restored, and 24 hours
    // otherwise. A non-expandable playlist is built here from the four resource arrays with the
    // stored modes and shown at once. If the manager is busy, expandability is recomputed only on
    // a fresh start, and the spinner shows while it expands.
    if (!Audioplayer_1599571599_595538f06a_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1599571599_595538f06a_track_types, R.array.Audioplayer_1599571599_595538f06a_track_files);
      if (playlistExpandable)
      {
        // Load the saved playlist
        needRefreshAction = true;
        startPlaylistLoad((showingTrackInfo || restoredGettingTrackInfo) ? 0 : (1000L * 60L * 60L * 24));
      }
      else
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Must equal the name used in startPlaylistExpand.
        expander.name = "Audioplayer_1599571599_595538f06a/playlist_26";
        Playlist.PlaylistExpander tracks = expander.loadTracks(this, R.array.Audioplayer_1599571599_595538f06a_track_files,
            R.array.Audioplayer_1599571599_595538f06a_track_titles, R.array.Audioplayer_1599571599_595538f06a_track_descriptions, R.array.Audioplayer_1599571599_595538f06a_track_types);
        tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.className = getClass().getName();
        playlist = tracks.build();
        refreshPlaylistView();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1599571599_595538f06a_track_types, R.array.Audioplayer_1599571599_595538f06a_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audioplayer_1599571599_595538f06a_PlaylistManager.isExpanding(this))
      {
        showRefreshProgress();
      }
    }

    // Volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
    {
      int rotation = display.getRotation();
      displayRotationValue = rotation;
    }
    // -1 derives the tints from the toolbar theme until onToolbarSwatchReady supplies a colour.
    applyThemeColors(-1);
  }

  /**
   * Dialog 2 is the track info sheet; its OK and cancel clear showingTrackInfo. Dialog 3 is the
   * indeterminate progress shown during a fetch, and cancelling it cancels the running task.
   * Managed dialogs are created once and prepared on each showDialog, so their contents are filled
   * in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
        final ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            if (infoTask != null)
            {
              infoTask.cancel(true);
              infoTask = null;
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
   * The share item either stays as an always-visible action with its icon or is removed. The
   * refresh item is kept only when needRefreshAction is set, and a spinner request recorded before
   * the menu existed is replayed onto it. Otherwise refreshMenuItem is cleared, so later spinner
   * calls only record the request.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareMenu)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressIndicatorOn)
      {
        showRefreshProgress();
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
   * Reloads the banner into the same container onCreate uses.
   */
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running info fetch, stops blinking and drops the service reference before the
   * superclass tears down.
   */
  @Override
  public void onDestroy()
  {
    if (infoTask != null)
    {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    blinkController.stop();
    audioService = null;

    super.onDestroy();
  }

  /**
   * Shuffle choices leave handled false, so after applying the mode the item also reaches the
   * superclass. Repeat choices act only when a playlist exists. Refresh saves the scroll position
   * and then re-expands the playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    switch (item.getItemId())
    {
      case R.id.shuffle_mode_on:
      {
        ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;
      }
      case R.id.shuffle_mode_off:
      {
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;
      }
      case R.id.repeat_mode_off:
      {
        if (playlist != null)
        {
          RepeatMode repeatMode = RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if (playlist != null)
        {
          RepeatMode repeatMode = RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all:
      {
        if (playlist != null)
        {
          RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.stop:
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        saveScrollPosition();
        startPlaylistExpand();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      // Prefers the service's now-playing text when its player is prepared, appending the current
      // item's uri when it is shareable. Otherwise it uses the playlist's current item through
      // getNowPlayingText. An empty result falls back to the app name.
      case R.id.share:
      {
        String contentText = "";
        if (audioService != null && audioService.isPrepared())
        {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
          {
            contentText = contentText + getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasShareableUri())
          {
            if (contentText.length() > 0)
            {
              contentText += " ";
            }
            contentText += currentItem.uri;
          }
        }
        else if (playlist != null && (playlist.getCurrentIndex() != -1))
        {
          AudioItem trackItem = playlist.getCurrentItem();
          contentText = getNowPlayingText(trackItem);
        }
        if (contentText.length() == 0)
        {
          contentText = getString(R.string.listening_to, AppInfo.getAppName(this, pendingScrollIndex));
        }
        Intent shareIntentnsp = new Intent(Intent.ACTION_SEND);
        shareIntentnsp.setType("text/plain");
        shareIntentnsp.putExtra(Intent.EXTRA_TEXT, contentText);
        startActivity(shareIntentnsp);
        handled = true;
        break;
      }
    }
    if (handled)
    {
      return true;
    }
    else
    {
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Saves the list position on every pause, so restoreScrollPosition can return to it.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveScrollPosition();
    retainingInstance = false;
  }

  /**
   * For dialog 2, fills the title, using a placeholder when it is empty. Artist, album, year,
   * stream details and description each show with their heading and divider only when non-empty;
   * otherwise all three views are hidden. For dialog 3, starts the fetch for pendingItem, or posts
   * the dialog's removal when there is none.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if (showingTrackInfo && trackInfoView != null)
      {
        TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (text != null)
        {
          text.setText((trackInfoTitle != null && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View header = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        text = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && (trackInfoArtist.length() > 0))
        {
          if (header != null)
          {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null)
          {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null)
          {
            text.setText(trackInfoArtist);
            text.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (header != null)
          {
            header.setVisibility(View.GONE);
          }
          if (line != null)
          {
            line.setVisibility(View.GONE);
          }
          if (text != null)
          {
            text.setVisibility(View.GONE);
          }
        }
        header = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        text = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && (trackInfoAlbum.length() > 0))
        {
          if (header != null)
          {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null)
          {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null)
          {
            text.setText(trackInfoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (header != null)
          {
            header.setVisibility(View.GONE);
          }
          if (line != null)
          {
            line.setVisibility(View.GONE);
          }
          if (text != null)
          {
            text.setVisibility(View.GONE);
          }
        }
        header = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        text = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && (trackInfoYear.length() > 0))
        {
          if (header != null)
          {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null)
          {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null)
          {
            text.setText(trackInfoYear);
            text.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (header != null)
          {
            header.setVisibility(View.GONE);
          }
          if (line != null)
          {
            line.setVisibility(View.GONE);
          }
          if (text != null)
          {
            text.setVisibility(View.GONE);
          }
        }
        header = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && (trackInfoShoutcast.length() > 0))
        {
          if (header != null)
          {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null)
          {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null)
          {
            text.setText(trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (header != null)
          {
            header.setVisibility(View.GONE);
          }
          if (line != null)
          {
            line.setVisibility(View.GONE);
          }
          if (text != null)
          {
            text.setVisibility(View.GONE);
          }
        }
        header = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        text = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && (trackInfoDescription.length() > 0))
        {
          if (header != null)
          {
            header.setVisibility(View.VISIBLE);
          }
          if (line != null)
          {
            line.setVisibility(View.VISIBLE);
          }
          if (text != null)
          {
            text.setText(trackInfoDescription);
            text.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the dialog has laid out its text.
            final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null)
            {
              scroller.post(new Runnable()
              {
                @Override
                public void run()
                {
                  scroller.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (header != null)
          {
            header.setVisibility(View.GONE);
          }
          if (line != null)
          {
            line.setVisibility(View.GONE);
          }
          if (text != null)
          {
            text.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Live streams use RemoteInfoTask unless their uri failed last time, in which case the sheet
      // shows at once without stream details. Other tracks use AssetInfoTask for bundled assets
      // and RemoteMetadataTask otherwise.
      if (pendingItem != null)
      {
        if (pendingItem.type.isLiveStream())
        {
          final AudioItem item = pendingItem;
          if (hasNewBad7Html(item.uri))
          {
            pendingItem = item;
            TrackInfoTask.TrackInfoListener listener = new TrackInfoTask.TrackInfoListener()
            {
              @Override
              public void onTaskComplete(String html, ShoutcastInfo shoutcast, boolean success, boolean cancelled)
              {
                // A failure records the uri, so the next request for this stream skips the fetch;
                // success clears the record. Either way the progress dialog is swapped for the
                // info sheet, with the empty info on failure.
                if (!success)
                {
                  lastBad7Html = item.uri;
                }
                else
                {
                  lastBad7Html = null;
                }
                ShoutcastInfo info = ShoutcastInfo.empty();
                if (success)
                {
                  info = shoutcast;
                }
                infoTask = null;
                pendingItem = null;
                removeDialog(3);
                showTrackInfo(item, info);
              }
            };
            RemoteInfoTask infoTask = new RemoteInfoTask(listener);
            this.infoTask = infoTask;
            infoTask.execute(item.uri);
          }
          else
          {
            showTrackInfo(item, ShoutcastInfo.empty());
          }

        }
        else
        {
          final AudioItem item = pendingItem;
          pendingItem = item;
          TrackInfoListener listener = new TrackInfoListener()
          {
            // Fetched fields replace the item's own values only where non-null. A null result
            // falls back entirely to the item's fields. Both paths post to the UI thread before
            // changing fields and showing dialog 2.
            @Override
            public void onTrackInfo(final TrackInfo results)
            {
              infoTask = null;
              removeDialog(3);
              if (results != null)
              {
                  if (uiHandler != null)
                  {
                    uiHandler.post(new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        String album = results.album != null ? results.album : item.album;
                        String artist = results.artist != null ? results.artist : item.artist;
                        String year = results.year != null ? results.year : item.year;
                        trackInfoTitle = results.title != null ? results.title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        pendingItem = null;
                        showingTrackInfo = true;
                        showDialog(2);
                      }
                    });
                  }
                  return;
              }
              pendingItem = null;
              if (uiHandler != null)
              {
                uiHandler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    trackInfoTitle = item.title;
                    trackInfoAlbum = item.album;
                    trackInfoArtist = item.artist;
                    trackInfoYear = item.year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    pendingItem = null;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          };
          if (item.isAsset())
          {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            infoTask = assetTask;
            try
            {
              // A playlist folder is prefixed to the asset path, so folder "music" and uri "a.mp3"
              // open "music/a.mp3". An empty or missing folder leaves the uri as is.
              String trackFile = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              if ((folder != null) && (!"".equals(folder)))
              {
                trackFile = folder + "/" + trackFile;
              }
              AssetFileDescriptor afd = getAssets().openFd(trackFile);
              assetTask.execute(afd);
            }
            catch (IOException e)
            {
              // If the asset cannot be opened, the sheet still appears, filled from the item's own
              // fields.
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (uiHandler != null)
              {
                uiHandler.post(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    removeDialog(3);
                    trackInfoTitle = item.title;
                    trackInfoAlbum = item.album;
                    trackInfoArtist = item.artist;
                    trackInfoYear = item.year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    pendingItem = null;
                    showingTrackInfo = true;
                    showDialog(2);
                  }
                });
              }
            }
          }
          else
          {
            RemoteMetadataTask metadataTask = new RemoteMetadataTask(listener);
            infoTask = metadataTask;
            metadataTask.execute(item.uri);
          }
        }
      }
      else
      {
        if (uiHandler != null)
        {
          uiHandler.post(new Runnable()
          {
            @Override
            public void run()
            {
              removeDialog(3);
            }
          });
        }
      }
    }
  }

  /**
   * Each time the menu is shown, checks the submenu entries that match the stored shuffle and
   * repeat modes; unknown repeat modes check OFF.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null)
    {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null)
      {
        ShuffleMode shuffleMode = getShuffleMode();
        int id = (shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = subMenu.findItem(id);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null)
    {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null)
      {
        RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case ONE_TRACK:
          {
            id = R.id.repeat_mode_single;
            break;
          }
          case ALL_TRACKS:
          {
            id = R.id.repeat_mode_all;
            break;
          }
          default:
          {
            break;
          }
        }
        MenuItem item = subMenu.findItem(id);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 correspond to ringtone, notification and alarm. When the first result is granted,
   * the stored position gets that sound. The pending state is cleared afterwards for every code,
   * including ones passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case REQUEST_SET_RINGTONE:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneForItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case REQUEST_SET_NOTIFICATION:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneForItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case REQUEST_SET_ALARM:
      {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setRingtoneForItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
      {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingPermissionRequest = -1;
    pendingPermissionType = -1;
  }

  /**
   * On returning to a stopped screen with an expandable playlist, an EXPANDED status triggers a
   * fresh expansion and a SAVED status a reload with a 24-hour max age. Other statuses do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdHelper.refresh();
      PlaylistStatus status = Audioplayer_1599571599_595538f06a_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        startPlaylistExpand();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        startPlaylistLoad(1000L * 60L * 60L * 24);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state)
  {
    super.onRestoreInstanceState(state);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  /**
   * Marks that the instance is being retained; onPause sets the flag back to false.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the fetch in progress, the failed-stream uri, the info sheet fields and current scroll,
   * the title text and the menu flags, under the keys onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBad7Html);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      final View scroller = trackInfoView.findViewById(R.id.scrollview);
      if (scroller != null)
      {
        trackInfoScrollY = scroller.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressIndicatorOn);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the service once per start with player type 0, and registers each receiver only if it is
   * not already registered, so repeated starts do not duplicate them. Ends by syncing the controls
   * with whatever the service currently reports.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    // Bind to the service
    if (!serviceBound && !bindRequested)
    {
      bindRequested = true;
      Intent intent = new Intent("com.mivorio.dev873048.app1064954.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev873048.app1064954.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev873048.app1064954.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev873048.app1064954.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null)
      {
        broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev873048.app1064954.Audioplayer_1599571599_595538f06a.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571599_595538f06a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571599_595538f06a.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571599_595538f06a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev873048.app1064954.Audioplayer_1599571599_595538f06a.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    updatePlaybackUi();
  }

  /**
   * Saves the playlist unless an expansion is running, cancels the cache task, and unbinds when
   * bound or a bind is pending. It also unregisters the receivers and drops the cached views and
   * the spinner. Clearing bindRequested lets the next onStart bind again.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if (playlistExpandable)
    {
      boolean isExpanding = Audioplayer_1599571599_595538f06a_PlaylistManager.isExpanding(this);
      if (!isExpanding)
      {
        savePlaylist();
      }
    }
    if (cacheTask != null)
    {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound || bindRequested)
    {
      unbindService(audioServiceConnection);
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
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  /**
   * A swatch of -1 leaves the controls background untouched. The toolbar text colour is always
   * passed on to applyThemeColors, where -1 means derive it from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor)
  {
    if (swatchColor != -1)
    {
      toolbarSwatchColor = swatchColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null)
      {
        layout.setBackgroundColor(toolbarSwatchColor);
      }
    }
    applyThemeColors(toolbarTextColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Listens for the service's local broadcasts and ignores every action unless the service plays
   * this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {

    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist())
      {
        // This message is not for this playlist
        return;
      }

      // STATE_CHANGED carries the state name. Each state adjusts the title, buttons, progress and
      // blinking, and the list always redraws afterwards.
      if ("com.mivorio.dev873048.app1064954.broadcast.STATE_CHANGED".equals(action))
      {
        String stateStr = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.STATE");
        int playerType = intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.PLAYER_TYPE", 0);
        PlaybackState state = PlaybackState.valueOf(stateStr);
        switch (state)
        {
          case Preparing:
          {
            if (audioService != null)
            {
              String title = audioService.getNowPlayingText();
              setTrackTitleText(title);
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
            // A stopped player clears the title to empty, unless it already shows the no-track
            // placeholder.
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitleText("");
            }
            break;
          }
          case Playing:
          {
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          }
          case Paused:
          {
            updatePlayPauseButtons(false);
            if (blinkController != null)
            {
              blinkController.start();
            }
            break;
          }
          default:
          {
            break;
          }
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev873048.app1064954.broadcast.POSITION_CHANGED".equals(action))
      {
        // Position
        if (seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev873048.app1064954.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          String timeText = TimeFormatter.format(position);
          setCurrentTimeText(timeText);
        }
      }
      else if ("com.mivorio.dev873048.app1064954.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        // Station title
        String nowPlaying = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.NOW_PLAYING_TEXT");
        // An empty update shows the placeholder. While the player is stopped and some other text
        // is showing, the update blanks the title instead of replacing it.
        if (nowPlaying == null || nowPlaying.length() == 0)
        {
          nowPlaying = getString(R.string.no_track);
        }
        else if (statusText != null)
        {
          if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped))
          {
            if (!statusText.equals(getString(R.string.no_track)))
            {
              nowPlaying = "";
            }
          }
        }
        setTrackTitleText(nowPlaying);
      }
      else if ("com.mivorio.dev873048.app1064954.broadcast.TRACK_CHANGED".equals(action))
      {
      }
      else if ("com.mivorio.dev873048.app1064954.broadcast.ERROR".equals(action))
      {
        String text = intent.getStringExtra("com.mivorio.dev873048.app1064954.extra.ERROR_MESSAGE");
        if (text != null)
        {
          setTrackTitleText(text);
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

  /**
   * Handles playlist manager results. LOADED and EXPANDED both take the manager's current
   * playlist, apply the stored modes, sync it to the service and refresh the list. LOADED also
   * saves it and resumes blinking if paused, while EXPANDED hides the spinner. NOT_LOADED starts
   * an expansion, and an ERROR with status ERROR_EXPANDING hides the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571599_595538f06a.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before playlist is replaced. It is true when the service has no playlist or its
        // playlist matches the old one, and in that case the service is later switched to the new
        // instance.
        boolean wasPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        RepeatMode repeat = getRepeatMode();
        ShuffleMode shuffle = getShuffleMode();
        Playlist savedPlaylist = Audioplayer_1599571599_595538f06a_PlaylistManager.getCurrentPlaylist();
        if (savedPlaylist != null)
        {
          playlist = savedPlaylist;
          if (playlist != null)
          {
            playlist.repeatMode = repeat;
            playlist.shuffleMode = shuffle;
          }
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The playlist is saved again once the stored modes have been applied to it.
          savePlaylist();
          if (wasPlayingPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlaybackUi();
          if (audioService != null && isPlayingCurrentPlaylist())
          {
            PlaybackState state = audioService.getState();
            if (state == PlaybackState.Paused)
            {
              if (blinkController != null)
              {
                blinkController.start();
              }
            }
          }
        }
      }
      else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571599_595538f06a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        startPlaylistExpand();
      }
      else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571599_595538f06a.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same order as LOADED: decide whether the service followed the old playlist before
        // replacing it.
        boolean wasPlayingPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        RepeatMode repeat = getRepeatMode();
        ShuffleMode shuffle = getShuffleMode();
        Playlist savedPlaylist = Audioplayer_1599571599_595538f06a_PlaylistManager.getCurrentPlaylist();
        if (savedPlaylist != null)
        {
          playlist = savedPlaylist;
          if (playlist != null)
          {
            playlist.repeatMode = repeat;
            playlist.shuffleMode = shuffle;
          }
          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (wasPlayingPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        hideRefreshProgress();
      }
      else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571599_595538f06a.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
      }
      else if ("com.mivorio.dev873048.app1064954.Audioplayer_1599571599_595538f06a.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusName = intent.getStringExtra("com.mivorio.dev873048.app1064954.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
            case ERROR_EXPANDING:
            {
              hideRefreshProgress();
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

  /**
   * Background pass that reconciles each playlist item's cache record with the files on disk and
   * the player's state. It returns whether anything changed, so onPostExecute can redraw the list.
   * player supplies the playlist and both services and must be set before execute. The loops check
   * isCancelled before each item.
   */
  final class PlaylistCacheTask extends AsyncTask
  {
    Audioplayer_1599571599_595538f06a player;

    @Override
    protected Object doInBackground(Object[] paramsin)
    {
      boolean changed = false;
      if (player.playlist != null && player.audioCacheService != null)
      {
        // File checks run only when autoDownload is true; otherwise hasFile stays false for every
        // item.
        boolean autoDownload = NetworkState.isAvailable();
        boolean autoQueue = NetworkState.canDownload();
        if (player.audioService != null)
        {
          AudioItem currentItem = null;
          boolean isPlayingPlaylist = player.playlist.matches(player.audioService.getPlaylist());
          if (isPlayingPlaylist)
          {
            currentItem = player.audioService.getCurrentItem();
          }
          else
          {
            // An empty item stands in when the service plays another playlist, so sameAs
            // matches nothing.
            currentItem = AudioItem.none();
          }
          int count = player.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = player.playlist.getItem(i);
            if (item == null)
            {
              continue;
            }
            String url = item.uri;
            boolean isCurrentItem = item.sameAs(currentItem);
            if (player.audioCacheService.hasItem(url))
            {
              CacheItem cacheItem = player.audioCacheService.getItem(url);
              // A cached record whose file is missing loses its cached flag. A DOWNLOADED record
              // without the flag gains it when the file exists, and otherwise falls back to NONE.
              if (cacheItem.cached)
              {
                boolean hasFile = false;
                if (autoDownload)
                {
                  if ((player.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                  {
                    String path = player.audioCacheService.getItemPath(cacheItem.fileName);
                    File file = new File(path);
                    hasFile = file.exists();
                  }
                }
                if (!hasFile)
                {
                  player.audioCacheService.setItemFlag(url, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheState.DOWNLOADED)
              {
                boolean hasFile = false;
                if (autoDownload)
                {
                  if ((player.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                  {
                    String path = player.audioCacheService.getItemPath(cacheItem.fileName);
                    File file = new File(path);
                    hasFile = file.exists();
                  }
                }
                if (hasFile)
                {
                  player.audioCacheService.setItemFlag(url, true);
                }
                else
                {
                  player.audioCacheService.setItemStatus(url, CacheState.NONE);
                }
                changed = true;
              }
              CacheState state = cacheItem.state;
              // Queued items that are downloadable and not live start downloading when
              // NetworkState.canDownload allows. A PLAYING or STREAMING record on any item other
              // than the one the service plays becomes STOPPED.
              if (autoQueue && state == CacheState.QUEUED)
              {
                if (item.isDownloadable())
                {
                  if (!item.type.isLiveStream())
                  {
                    player.audioCacheService.downloadFile(item.uri);
                  }
                }
              }
              else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
              {
                boolean isChangingTracks = false;
                if (isPlayingPlaylist)
                {
                  if (isCurrentItem)
                  {
                    isChangingTracks = false;
                  }
                  else
                  {
                    isChangingTracks = true;
                  }
                }
                else
                {
                  // Not playing this item
                  isChangingTracks = true;
                }
                if (isChangingTracks)
                {
                  player.audioCacheService.setItemStatus(url, CacheState.STOPPED);
                  changed = true;
                }
              }
            }
            // Handle current track if playlist is playing
            if (isPlayingPlaylist)
            {
              // The service's current item is marked STREAMING or PLAYING while it plays and
              // PAUSED while paused; other states leave its record alone.
              if (isCurrentItem)
              {
                if (player.audioService.isPlaying())
                {
                  if (player.audioService.isStreaming())
                  {
                    player.audioCacheService.setItemStatus(url, CacheState.STREAMING);
                  }
                  else
                  {
                    player.audioCacheService.setItemStatus(url, CacheState.PLAYING);
                  }
                  changed = true;
                }
                else if (player.audioService.isPaused())
                {
                  player.audioCacheService.setItemStatus(url, CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // Just handle downloaded items and playing flag
          int count = player.playlist.size();
          // Without a bound player, only the file reconciliation runs. continue skips the change
          // flag for records that are already consistent or in other states.
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = player.playlist.getItem(i);
            if (item == null)
            {
              continue;
            }
            String url = item.uri;
            if (player.audioCacheService.hasItem(url))
            {
              CacheItem cacheItem = player.audioCacheService.getItem(url);
              if (cacheItem.cached)
              {
                boolean hasFile = false;
                if (autoDownload)
                {
                  if ((player.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                  {
                    String path = player.audioCacheService.getItemPath(cacheItem.fileName);
                    File file = new File(path);
                    hasFile = file.exists();
                  }
                }
                if (!hasFile)
                {
                  player.audioCacheService.setItemFlag(url, false);
                }
                else
                {
                  continue;
                }
              }
              else if (cacheItem.state == CacheState.DOWNLOADED)
              {
                boolean hasFile = false;
                if (autoDownload)
                {
                  if ((player.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                  {
                    String path = player.audioCacheService.getItemPath(cacheItem.fileName);
                    File file = new File(path);
                    hasFile = file.exists();
                  }
                }
                if (hasFile)
                {
                  player.audioCacheService.setItemFlag(url, true);
                }
                else
                {
                  player.audioCacheService.setItemStatus(url, CacheState.NONE);
                }
              }
              else
              {
                continue;
              }
              // A change occurred if the code did not continue
              changed = true;
            }
          }
        }
      }

      return Boolean.valueOf(changed);
    }

    @Override
    protected void onPostExecute(final Object result)
    {
      // Redraws only when something changed and the task was not cancelled.
      boolean changed = (Boolean)result;
      if (!isCancelled())
      {
        if (changed && (player.recyclerView != null))
        {
          RecyclerView.Adapter adapter = player.recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled()
    {
    }
  }
}
