/*
 * Shows the stations of one playlist in a RecyclerView and controls their playback through a bound
 * AudioService, with AudioCacheService handling downloads and Radio86442_PlaylistManager loading,
 * expanding and saving the playlist in the background. onCreate either builds the playlist
 * directly from resource arrays or asks the manager service to load it; onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes all of that. Results
 * come back through the service connections and the receivers, which replace the playlist field,
 * call setupAdapter and refresh the now-playing controls. The track info feature runs in a fixed
 * order: showDialog(3) shows a progress dialog, onPrepareDialog starts a fetch task, and its
 * callback fills the trackInfo fields before calling showDialog(2). The ringtone flow keeps its
 * request in pendingRequestCode and pendingRingtoneType while the activity waits on system
 * permission screens.
 */
package net.mivorio.dev260045.app439106;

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
 * Activity that lists the radio stations of a playlist and controls playback.
 */
public class Radio86442 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Checks whether the parent activity is reachable.
     */
    private static ParentChecker parentResolver = new ParentChecker();

    /**
     * -1 means no station yet; onCreate replaces it with StationNameResolver.getDefaultStationId.
     * The station name is used as share text when no track text can be built, so it must be set
     * before any share action runs.
     */
    int stationId = -1;

    /* ========== Playlist ========== */

    private Playlist playlist;                  /* The playlist for this activity */

    /* ========== States ========== */

    private boolean serviceBinding;
    /**
     * Set true in playlistConnection.onServiceConnected and false on disconnect or in onStop.
     * Together with serviceBinding it stops onStart from binding a second time while a bind is
     * still pending. playTrack binds again only when this is false.
     */
    private boolean serviceBound;
    /**
     * True from cacheConnection.onServiceConnected until onStop unbinds or the service
     * disconnects; onStart binds the cache service only while this is false.
     */
    private boolean cacheBound;
    private CacheLoader cacheConnectionState;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and reset to false in onPause.
     */
    private boolean resumingFromConfig;
    /**
     * startRefreshAnimation sets this when refreshMenuItem does not exist yet; onCreateOptionsMenu
     * checks it after it finds the item and starts the animation then. It is saved as
     * "StartProgressWhenActionReady", so an expansion that is still running survives recreation.
     */
    private boolean refreshStarted;             /* Start refresh progress once the menu item exists */
    /**
     * True only when the playlist is expandable. When it is false, onCreateOptionsMenu removes the
     * refresh item and leaves refreshMenuItem null, so startRefreshAnimation can only set
     * refreshStarted.
     */
    private boolean needRefreshAction;          /* Whether to preserve the refresh action */
    /**
     * Written by setTrackTitle even when the title view is missing, so onSaveInstanceState can
     * store it. The Stopped and NOW_PLAYING_TEXT_CHANGED branches compare it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;                  /* Current track title string */
    /**
     * Set true just before showDialog(2) and false when that dialog's OK button is pressed or the
     * dialog is cancelled. When it is true at creation, onCreate passes a maximum age of 0 to
     * loadPlaylist.
     */
    boolean showingTrackInfo;                   /* Showing the track info dialog */
    /**
     * isNewHtml treats a URL equal to this value as already seen. For such a live stream,
     * onPrepareDialog shows dialog 2 with StationInfo.empty() instead of starting a
     * StreamInfoTask. The value is saved and restored as "LastBad7Html".
     */
    volatile String lastBad7Html;
    /**
     * Non-null only while a fetch for dialog 3 is pending. onSaveInstanceState stores it as the
     * "GettingTrackInfo" parcelable, so after recreation onCreate can tell that a fetch was
     * interrupted. It is cleared when the result arrives, when the fetch fails, when dialog 3 is
     * cancelled and in onDestroy.
     */
    AudioItem trackInfoItem;                    /* Track being processed for info */

    /**
     * Computed by Playlist.isExpandable from the track types and files arrays. It decides whether
     * the playlist goes through the manager service (load, expand, save) or is built directly in
     * onCreate. It also controls the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;         /* Playlist can be expanded from res array */
    /**
     * onCreate resets this to false. Where it is true, setupAdapter or the service connection
     * plays track 0 and then clears it.
     */
    private boolean autoPlayPending;            /* Playlist should start auto-play when ready */

    /* ========== Services ========== */

    private AudioService audioService;
    /**
     * Null until cacheConnection connects. The context-menu cache actions fall back to
     * startService intents addressed to AudioCacheService while it is null, except cancel, which
     * then does nothing.
     */
    private AudioCacheService audioCacheService;
    /**
     * Obtained in onCreate. The lifecycle runs onCreate before onStart, so it is set before
     * onStart registers the receivers through it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The three receivers are created and registered in onStart only when their field is null, and
     * unregistered and nulled in onStop. The null check is what prevents a double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created each time cacheConnection connects and cancelled in onStop, so a sync cannot update
     * the list after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;

    /**
     * Gets the analytics event name for this screen.
     * <p/>
     * Returns the string "radio_event".
     */
    private static String getEventName() {
        //noinspection StringBufferReplaceableByString
        StringBuilder bldr = new StringBuilder();
        bldr.append("Radio".toLowerCase());
        bldr.append("_event");
        return String.valueOf(bldr);
    }

    /** Sound type for a pending permission request */
    private int pendingRequestCode = -1;

    /** Track index for a pending permission request */
    private int pendingRingtoneType = -1;

    /* ========== Swatch ========== */

    private int swatchColor;
    /**
     * applyThemeColor, called at the end of onCreate, replaces this initial value with a theme or
     * swatch color. accentColor is then set to primaryColor or to the theme's secondary text
     * color.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;

    // Custom apps

    private boolean showRingtoneOption = false;         /* Show "Set as ringtone" */
    /**
     * Each of these option flags is checked twice: in onCreateItemContextMenu, which decides
     * whether the entry is added, and again in onContextItemSelected, before the action runs. The
     * ringtone entry also requires hasTelephony().
     */
    private boolean showNotificationOption = false;     /* Show "Set as notification sound" */
    private boolean showAlarmOption = false;            /* Show "Set as alarm sound" */
    private boolean showShareOption = true;             /* Show "Share to..." */

    /**
     * When true, onCreateOptionsMenu keeps the share item and sets its icon; when false, it
     * removes the item from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Created lazily by showToast and then reused. A new shuffle or repeat message replaces the
     * text of the toast already on screen instead of queuing a second one.
     */
    private Toast toast = null;

    /* ========== Toolbar progress states ========== */

    private MenuItem refreshMenuItem;               /* The refresh item on the options menu */

    /* ========== Widgets ========= */

    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to store and restore the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The buttons are looked up lazily: onCreate and updatePlayPauseButtons call findViewById only
     * while a field is null. Play and pause are shown alternately, never both.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * onStop sets this to null, and only the Stopped broadcast looks it up again. progressUpdater
     * and POSITION_CHANGED update only the time text while it is null.
     */
    private SeekBar seekBar;
    /**
     * Looked up by setCurrentTime on first use. blinkTimer toggles its visibility, and
     * progressUpdater posts itself on this view when there is no seek bar.
     */
    private TextView currentTimeView;
    /**
     * playTrack and onStop set this to null on purpose. updateNowPlayingUi writes the service's
     * now-playing text only while this field is null, so nulling it forces the next update to
     * refresh the title.
     */
    private TextView trackTitleView;

    /* ========== Track Info Dialog ========== */

    private View trackInfoView;
    /**
     * Captured from the dialog's scroll view in onSaveInstanceState while dialog 2 is showing,
     * restored in onCreate and applied by a posted scrollTo in onPrepareDialog. Code that builds
     * new info resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * These strings are filled by showTrackInfoDialog, ShowTrackInfoRunnable or
     * TrackInfoLoadedCallback, and each is saved and restored across recreation. onPrepareDialog
     * hides the heading, rule and text of every field that is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info fetch. It is cancelled by cancelling dialog 3 or in onDestroy, and cleared
     * when its result is delivered.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The blink timer object used to manage timing and firing of events.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between VISIBLE and INVISIBLE. The state broadcasts start
        // the timer for Preparing, Stopped and Playing, and stop it for Paused.
        @Override
        public final void run() {
            // Ticks that arrive before setCurrentTime has looked up the view change nothing, and
            // titleBlinkOn keeps its value.
            if (currentTimeView != null) {
                // The old flag value chooses the visibility and then the flag flips. Starting from
                // false, the ticks give INVISIBLE, VISIBLE, INVISIBLE, and so on.
                final boolean on = titleBlinkOn;
                currentTimeView.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !on;
            }
        }
    });

    /**
     * Only the blinkTimer runnable reads and flips this.
     */
    private boolean titleBlinkOn;                     /* Whether blink marque is on */

    /* ========== Misc ========== */

    private final Handler handler = new Handler();
    /**
     * Recorded from the default display at the end of onCreate.
     */
    private int lastRotation = -1;                  /* Rotation when last checked */

    /** Track index to autoplay at next reactivation */
    private int autoPlayTrack = -1;

    /* ========== MainActivity methods ========== */

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio86442_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /* ========== Event routing methods ========== */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the result of the MANAGE_WRITE_SETTINGS screen opened by
        // requestWriteSettings. The result code is not consulted; the permission is read again
        // through canWriteSettings.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values are set only by requestWriteSettings or
                // checkPermissionAndSetAsSound. Retrying continues with the storage permission
                // check, using the stored sound type (1 to 3) and the track index.
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    checkPermissionAndSetAsSound(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                // The user left the settings screen without granting, so the stored request is
                // dropped, and a later permission result cannot act on a stale track.
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        // Every request code, including 50, is also passed on to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Only the ids tested below react. A view with any other id, or a null view, is ignored.
        if (view == null) {
            return;
        }

        // Main buttons

        final int viewId = view.getId();

        // Play hands this playlist to the service before sending the play action with the current
        // index, or 0 when there is no playlist. While the service is not yet bound, a tap does
        // nothing.
        if (viewId == R.id.play) {

            // Play
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {

            // Pause
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }

        } else if (viewId == R.id.stop) {

            // Stop
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }

        } else if (viewId == R.id.prev) {

            // Prev
            if (isPlayingPlaylist()) {
                // When the service is playing this playlist, Prev and Next go through the service.
                // Otherwise only the local current index moves, and the list is redrawn so that
                // the highlighted row follows.
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {

            // Next
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                // MANUAL tells Playlist.next that the user asked for the step, as opposed to an
                // automatic advance.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {

            // Shuffle mode
            Playlist.ShuffleMode mode = getDefaultPlaylistMode();
            // The toggle reads the mode through getDefaultPlaylistMode, which prefers the
            // activity's own playlist. For example, SEQUENTIAL becomes SHUFFLE with the "shuffle
            // is on" toast, and any other mode becomes SEQUENTIAL.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {

            // Repeat mode
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. With no playlist the cycle
            // starts from OFF, so the first tap selects ONE_TRACK.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
            }

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // The refresh item is kept only when needRefreshAction is true. Its MenuItem is kept in
        // refreshMenuItem so that startRefreshAnimation and stopRefreshAnimation can expand and
        // collapse its action view later.
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // Mode 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar
                // instead of in the overflow menu.
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // If an expansion began before the menu existed, refreshStarted is still set, and the
        // animation starts now that the item has been found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshStarted) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class overload that takes the inflater and a false flag; its result is
        // the result of this method.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The items below either set handled or leave it false, and only unhandled items reach the
        // base class at the end.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first because the expansion result replaces the
            // playlist, and setupAdapter restores that position when the result arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items only act when a playlist exists; otherwise they report unhandled
            // and fall through to the base class. A null message means no toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // The share text is chosen in order. First comes the service's now-playing text as
            // "listening to" plus the URI when the current item is a link; for example, title T
            // and link u give the listening_to text for T, a space, then u. Next comes
            // getShareText for the local current item. Last comes "listening to" with the station
            // name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The placeholder no_track string is not shared as a title.
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no current track but the local playlist has a
                    // current index.
                    text = getShareText(playlist.getCurrentItem());
                }
                // An empty result falls back to the station name resolved from stationId.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, StationNameResolver.getStationName(this, stationId))
                        : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items set the mode without a toast and return false, so
            // super.onOptionsItemSelected also receives these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop sends the service's stop action, but only when the service is bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The base class sees the item only when no case above handled it.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position set in onCreateItemContextMenu. An id of -1 means the item
        // does not come from the track menu.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id chooses the action and the item id carries the playlist position. Both are
        // set by menu.add in onCreateItemContextMenu.
        final int group = item.getGroupId();

        // Cases 12, 16, 17 and 19 may fill in this intent, and it is started once after the
        // switch.
        Intent intent = null;
        // onCreateItemContextMenu adds groups 1 to 4 and 6, and the cache groups 11, 12, 13, 18 and
        // 19 for downloadable items. Groups 14 to 17 are handled here as well.
        switch (group) {
            // Track info stores the item and shows progress dialog 3. onPrepareDialog then starts
            // the matching fetch task, and its callback later shows dialog 2.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 1 to 3 map to ringtone, notification and alarm. Where system settings may be
            // written, the request goes straight to the storage check; otherwise the user is sent
            // to the write-settings screen first. The group number is passed along as the request
            // code, which checkPermissionAndSetAsSound and onRequestPermissionsResult later map to
            // RingtoneManager types.
            case 1:
                // Set as ringtone
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetAsSound(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                // Set as notification sound
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetAsSound(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                // Set as alarm sound
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetAsSound(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                // Share
                if (showShareOption) {
                    // Stays null when the item or the playlist is missing, so only the error toast
                    // appears.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = getShareText(audioItem);
                            // An empty share text is replaced by "listening to" with the station
                            // name.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to,
                                    StationNameResolver.getStationName(this, stationId)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download-and-play applies only to downloadable items that are not live
                    // streams; other items are silently skipped.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The PendingIntent request code comes from IdGenerator.nextId(), so each
                        // download-and-play keeps its own PendingIntent. Reusing a code with the
                        // same intent would return an existing PendingIntent instead of a new one.
                        int requestCode = IdGenerator.nextId();
                        final Playlist p = playlist;
                        final String title = audioItem.title;
                        // The play intent addresses AudioService by class and carries the track
                        // index, the player type, the playlist id, the manager's action prefix and
                        // the title when one exists. It also carries a PendingIntent that loads
                        // "Radio86442_playlist.json", the same file that loadPlaylist and
                        // savePlaylist use.
                        Intent playIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID", p.playlistId);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio86442_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio86442_PlaylistManager.createLoadIntent(this,
                                "Radio86442_playlist.json");
                        // The load PendingIntent gets its own id from IdGenerator, so it stays
                        // distinct from the play PendingIntent created next.
                        playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download starts directly with the
                            // autoplay PendingIntent. Otherwise a DOWNLOAD intent carries the URI,
                            // AUTOPLAY true and the same PendingIntent as AUTOPLAY_INTENT.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download now
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Same filter as download-and-play: only downloadable, non-live items.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // The unbound fallback builds a DOWNLOAD intent with AUTOPLAY false, which
                        // is started after the switch.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs a bound cache service; unlike download and delete, there is
                    // no intent fallback.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 take the same path as tapping a row in onItemClick.
            case 14:
            case 15:
                // Play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                    }
                }
                break;
            // For the current track, deactivating releases the player and resets the cache
            // progress to 0. For any other track, it resets only the progress, and only while the
            // cache service is bound. The list is redrawn only if one of these happened.
            case 18:
                // Deactivate
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean deactivated = false;
                    if (isCurrentPlaylist && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        deactivated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        deactivated = true;
                    }
                    if (deactivated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Delete works like download: it calls the bound service directly or falls
                        // back to a DELETE intent with the URI, which is started after the switch.
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", audioItem.uri);
                        }
                    }
                }
                break;
            // Groups not listed here go to the base class, and the pending intent is skipped.
            default:
                return super.onContextItemSelected(item);
        }

        // One startService call here serves every case that built an intent.
        if (intent != null) {
            startService(intent);
        }

        // Any handled group returns true, even when its guard skipped the action.
        return true;
    }

    /* ========== MivorioActivity life cycle ========== */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers all three receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio86442_activity_title);

        // The stub is swapped for the radio_controls layout. An inflated id of -1 (View.NO_ID)
        // lets the inflated root keep the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // Replace layout
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Get views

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
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up RecyclerView and LayoutManager.

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a full relayout when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get station id, used for the name when sharing the station

        if (stationId == -1) {
            // Set only while the field still holds -1.
            stationId = StationNameResolver.getDefaultStationId(this);
        }

        // Retrieve saved state

        boolean gettingTrackInfo = false;
        // The track info state is restored first. gettingTrackInfo is true when a
        // "GettingTrackInfo" item was saved, which means a fetch was interrupted by recreation.
        if (savedInstanceState != null) {
            // Showing track info (has to be re-initialized after recreation)
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Read before the playlist load below, so isNewHtml compares against the saved value.
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            // Getting track info (has to be re-initialized after recreation)
            gettingTrackInfo = (trackInfoItem = savedInstanceState
                    .getParcelable("GettingTrackInfo")) != null;
            // Track info data
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Status text
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on screen; a null title leaves the view untouched.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Progress states
            refreshStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Restoring the refresh flags here keeps the refresh menu item, and a pending
            // animation, across rotation.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get resume info from intent

        Intent intent = getIntent();
        // Auto-play is read only on a fresh start. The intent survives recreation, so reading it
        // again after rotation would replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Starts cleared; only setupAdapter and onServiceConnected consume it.
        autoPlayPending = false;

        // If the manager is already loading or expanding, no new request is sent. Its result
        // arrives through PlaylistManagerReceiver after onStart registers it. The flags are
        // recomputed only on a fresh start, because a recreated activity already restored them.
        if (Radio86442_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.
                        isExpandable(this, R.array.Radio86442_track_types,
                                R.array.Radio86442_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio86442_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }

        } else {

            playlistExpandable = Playlist.
                    isExpandable(this, R.array.Radio86442_track_types,
                            R.array.Radio86442_track_files);
            // An expandable playlist is loaded from the saved file with a maximum age of
            // 24*60*60*1000 = 86,400,000 ms, one day. A maximum age of 0 is passed instead while
            // the track info dialog or its fetch is being restored.
            if (playlistExpandable) {
                needRefreshAction = true;
                // Get saved track titles to avoid time-consuming expansion
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays and shown at once, without the manager service.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio86442/radio_playlist_5";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio86442_track_files,
                        R.array.Radio86442_track_titles,
                        R.array.Radio86442_track_descriptions,
                        R.array.Radio86442_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getDefaultPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // Uses the activity's class name as the playlist id; expandPlaylist gives its
                // playlist the same id.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                setupAdapter();
            }
        }

        // Volume keys control the music stream while this activity is shown
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // This is the initial ad load; onDelayedAdLoad loads the ad again later.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Stores the rotation at creation time in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the colors from the toolbar theme, because no swatch is
        // ready yet.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it on
        // every show. Dialog 3 is an indeterminate progress dialog that aborts the fetch when
        // cancelled.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clearing the flag stops onSaveInstanceState from marking the
                                // dialog as showing after it has been dismissed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progDlg = new ProgressDialog(this);
                progDlg.setMessage(getString(R.string.getting_track_info));
                progDlg.setIndeterminate(true);
                progDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the task and clears the item, so
                        // a late result cannot open dialog 2. removeDialog discards the managed
                        // dialog instead of only hiding it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progDlg;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the ad again after the base class's delayed load.
        super.onDelayedAdLoad();

        // Initial load is done in onCreate

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled here so that its callback cannot show dialogs on a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the scroll position, the player state name and the current index in the
        // activity's private preferences.
        saveListPosition();

        resumingFromConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the trackInfo fields. An empty title becomes track_has_no_title.
        // Artist, album, year, shoutcast and description each show their heading, rule and text
        // only when the value is non-empty, and hide all three otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so that it runs after the dialog's content
                        // has been laid out; a scrollTo before layout has nothing to scroll.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts a fetch chosen by the kind of item. A live stream uses
            // StreamInfoTask unless its URI equals lastBad7Html. An asset uses AssetInfoTask on
            // its file descriptor, and anything else uses UrlInfoTask. Each task reports through a
            // callback that clears trackInfoTask.
            final AudioItem item;
            if ((item = trackInfoItem) != null) {
                if (item.type.isLiveStream()) {
                    // For a URI already recorded in lastBad7Html, no download starts and the
                    // dialog shows only the item's own title and description.
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoDownloadListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, StationInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String url;
                            // Asset paths are joined with the playlist folder when it is set. For
                            // example, folder "radio" and URI "a.mp3" open "radio/a.mp3"; a null
                            // or empty folder opens the URI as it stands.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder == null || "".equals(folder)) {
                                url = item.uri;
                            } else {
                                url = folder + "/" + item.uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(callback);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no stored item there is nothing to fetch, so TrackInfoErrorRunnable is
                // posted instead.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types passed to requestPermissions, and each maps
        // to a RingtoneManager type. The track comes from the index stored in pendingRingtoneType.
        // A denial or an empty result array sets nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including codes passed on to the base
        // class.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on restart, according to the manager's stored
        // status: EXPANDED runs the expansion again, SAVED reloads the saved file with a one-day
        // maximum age, and any other status leaves the playlist as it is.
        super.onRestart();

        // Reload or expand the playlist depending on its stored status
        if (playlistExpandable) {
            AdManager.resetContentAd();
            PlaylistStatus status = Radio86442_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        resumingFromConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is saved only while a fetch is pending; on restore, its presence is what sets
        // gettingTrackInfo.
        AudioItem item;
        if ((item = trackInfoItem) != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", item);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while dialog 2 is showing; otherwise the last stored
        // offset is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshStarted);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bind to the audio service

        playbackType = PodcastPreferences.getPlayerType(this);
        // serviceBinding is set before bindService so that a second onStart before the connection
        // arrives does not bind again. The bind intent uses the START action with player type 3.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app439106.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // BIND_AUTO_CREATE creates the cache service if it is not running; the connection then
            // loads cache data and starts a sync.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receiver for Audio Service status

        if (audioServiceReceiver == null) {
            // The audio receiver listens for state, now-playing text, position, track change and
            // error broadcasts, all delivered through the local broadcast manager.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register receiver for ringtone setting from SetRingtoneService

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register receiver for loading and saving tracks for playlist

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app439106.Radio86442.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.Radio86442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.Radio86442.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.Radio86442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.Radio86442.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Returns at once while the audio service is not connected yet; onServiceConnected calls
        // it again after binding.
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding, so two writes to the same file do not overlap.
        if (playlistExpandable && !Radio86442_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop task that syncs UI data with AudioCache data

        if (cacheSyncTask != null) {
            // Cancelled before unbinding, because the task reads audioCacheService and
            // audioService from this activity.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service

        if (serviceBound) {
            unbindService(playlistConnection);
            // Both flags are reset so that the next onStart binds again.
            serviceBound = serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister receivers

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are dropped so they are looked up again: the title by updateNowPlayingUi,
        // the seek bar by the next Stopped broadcast.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh item and clears refreshStarted, so a restarted activity does not
        // resume an old animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColorVal) {
        // -1 means the swatch has no toolbar color, and the controls keep their background. The
        // accent value is applied either way.
        if (toolbarColor != -1) {
            swatchColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(accentColorVal);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /* ========== Custom Radio methods ========== */

    /**
     * Expands the playlist from the resource arrays.
     */
    private void expandPlaylist() {
        // Hands the manager a new playlist object built with the same path, modes and id as
        // onCreate uses, then requests expansion of the four resource arrays into
        // "Radio86442_playlist.json", saving it afterwards. The result comes back as a
        // PLAYLIST_EXPANDED or ERROR broadcast.
        Intent expandIntent = new Intent("net.mivorio.dev260045.app439106.Radio86442.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio86442_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio86442/radio_playlist_5";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getDefaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The playlist is passed to the manager through its static setter rather than through the
        // intent, so it must be set before startService.
        Radio86442_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio86442_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio86442_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio86442_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio86442_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME",
                "Radio86442_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Loads the current playlist from local files.
     *
     * @param maxAgeMillis The saved playlist is valid for this many milliseconds
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver start an expansion instead.
        Intent loadIntent = new Intent("net.mivorio.dev260045.app439106.Radio86442.PlaylistManager.action.LOAD",
                null, this, Radio86442_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME",
                "Radio86442_playlist.json");
        // The maximum age, in milliseconds, is passed to the manager with the load request.
        loadIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Saves the current playlist to local file.
     */
    private void savePlaylist() {
        // The SAVE intent carries only the file name; the playlist itself goes through the static
        // setter on the next line.
        Intent saveIntent = new Intent("net.mivorio.dev260045.app439106.Radio86442.PlaylistManager.action.SAVE",
                null, this, Radio86442_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME",
                "Radio86442_playlist.json");
        Radio86442_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /* Event listeners */

    @Override
    public final void onItemClick(int selection) {
        // Negative positions are ignored; valid taps play through playTrack.
        if (selection < 0) {
            return;
        }
        playTrack(selection);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private boolean isPlayingPlaylist() {
        // True only when both objects exist and the service's playlist isSameAs this one.
        // Broadcast handling and now-playing updates depend on this check.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /* Configuration */

    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        // The mode comes from the activity's playlist first, then from the service, and otherwise
        // defaults to SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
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
     * The mode is applied to the activity's playlist and to the service's playlist, which may be
     * the same object. It is stored as the enum name under "PLAYLIST_MODE" in the app preferences,
     * and a toast appears only when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit writes synchronously, so the stored mode is on disk before the method
                // returns.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode reaches the service through its setter and the local playlist directly, and is
     * stored as its enum name under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean canWriteSettings() {
        final boolean writable;
        // From API 23, writing system settings is a special permission checked with
        // Settings.System.canWrite; below that it is treated as granted.
        if (Build.VERSION.SDK_INT >= 23) {
            writable = Settings.System.canWrite(this);
        } else {
            writable = true;
        }
        return writable;
    }

    /* Context menu */

    /**
     * Adds menu items to the track context menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position produces an empty menu. Each entry uses its action as the group and
        // the position as the item id, and onContextItemSelected decodes that pair.
        final Playlist playlist = this.playlist;
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        final AudioItem item = playlist.getItem(position);
        if (item != null) {
            // Set title to track title
            menu.setHeaderTitle(item.title);
            // Group 6 is track info; the cache entries come next, and onContextItemSelected
            // handles groups 11 to 13, 18 and 19.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            // The cache actions that onContextItemSelected handles, offered by the item's cache
            // record.
            addCacheMenuItems(menu, position, item, audioCacheService, 13, 12, 11, 19, 18);
        } else {
            // A missing item still gets the sound and share entries, under a generic header.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a telephony-capable device; notification and alarm do not.
        if (showRingtoneOption && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the share text for a track: title, details in parentheses and, where shareable, the url.
     */
    private String getShareText(AudioItem item) {
        // Builds "title (details)", where details joins artist, album and year with ", ". For
        // example, title "Song", artist "A" and year "2000" give "Song (A, 2000)"; only album "B"
        // gives "Song (B)". Links append " " and the URI. Without a title the URI is used, and the
        // result is wrapped in listening_to.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Without artist, album or year, the bare title is used with no parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Here the title is non-empty, so a link always gives title, space, URI.
                text = item.isLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Even an empty text is wrapped, so the result contains at least the listening_to
        // template.
        return getString(R.string.listening_to, text);
    }

    /* ========== Permissions ========== */

    private void checkPermissionAndSetAsSound(int requestCode, int trackIndex) {
        // The request is stored before the storage permission check, so onRequestPermissionsResult
        // can finish it after the system dialog, and the rationale dialog can ask again with
        // pendingRequestCode.
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        // A value other than 0 (PERMISSION_GRANTED) means external storage is not writable yet.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // If a rationale should be shown, the explanation comes first, and the system request
            // follows only after the user confirms.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                // -1 is BUTTON_POSITIVE and asks for the permission. -2,
                                // BUTTON_NEGATIVE, and any other button drop the pending request.
                                switch (button) {
                                    case -1:
                                        ActivityCompat.requestPermissions(Radio86442.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        return;
                                    case -2:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            // The request code is the sound type, 1 to 3, which onRequestPermissionsResult maps
            // back to a RingtoneManager type.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // With the permission granted, the sound type maps directly to a RingtoneManager type; any
        // other value does nothing.
        switch (requestCode) {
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
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void requestWriteSettings(int requestCode, int trackIndex) {
        // Stored before the dialog, so onActivityResult for code 50 knows what to retry.
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case -1: {
                                // Opens the system screen where the user can allow this package to
                                // write settings; the return arrives in onActivityResult with code
                                // 50.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI limits the settings screen to this application.
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app439106"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            case -2:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the button value.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /* ========== Services methods ========== */

    private void updatePlayPauseButtons(boolean playing) {

        // Pause is shown only while playing this activity's playlist; in every other case play is
        // shown. The two buttons swap between VISIBLE and GONE.
        boolean enablePause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // The text is kept in statusText even when the view cannot be found, so it is still saved
        // and restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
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

    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set before the checks below, so it moves even when playback cannot
            // start.
            playlist.setCurrentIndex(trackIndex);
        }
        // The row must be present in the adapter; a null item or an unbound service ends the
        // method without playing.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ?
                (AudioItem) adapter.getItem(trackIndex) : null;

        if (selectedItem == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setRestoreState(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Nulling the title view makes updateNowPlayingUi write the new now-playing text.
        trackTitleView = null; // force initialization

        // If the service is not bound, it is bound with the same play intent, and the connection
        // callback updates the UI. Otherwise the UI updates right away.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateNowPlayingUi();
        }
    }

    /**
     * Hands the playback state of the service's playlist over to a newly loaded playlist.
     */
    private void transferPlaybackState(Playlist newPlaylist) {
        // Moves the service onto newPlaylist. If the service's playlist has other content than
        // this.playlist, it must be the same playlist as newPlaylist, or nothing changes. The
        // playing index is then looked up again. The player state is copied over, and the service
        // gets the new object.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.hasSameContent(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item being
                    // played. Otherwise the item is searched in the new list by identity and then
                    // by URI; for example, a track moved from index 3 to index 5 is found at 5.
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    if (playingIndex == -1 ||
                            !AudioItem.same(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playingIndex = newPlaylist.indexOf(item);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index that was not found, -1, leaves the new playlist's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        // Restore playing (or paused) position
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean cacheFileExists(String path) {
        // File names are relative to the cache directory; a null or empty name, or an unbound
        // cache service, counts as missing.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getDirectory(), path).exists();
    }

    /* ========== Track Info ========== */

    void showTrackInfoDialog(final AudioItem item, final StationInfo info) {
        // The pending fetch is cleared at once, but the dialog work is posted to the handler,
        // which was created with the activity, so removeDialog and showDialog run on that
        // handler's thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                @SuppressWarnings("deprecation")
                public void run() {
                    removeDialog(3);
                    String title;
                    String shoutcast = "";
                    // StationInfo.empty() is compared by reference and means no station data, in
                    // which case only the item title is shown.
                    if (info != null && info != StationInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        // A station title is added after a blank line; for example, "Station", two
                        // line separators, then "Song title".
                        if (info.getTitle().length() > 0) {
                            title = item.title + eol + eol + info.getTitle();
                        } else {
                            title = item.title;
                        }
                        // A non-zero status shows "online". The shoutcast block lists status,
                        // listener counts and bitrate on separate lines.
                        int online = info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        String status = getString(online);
                        String listeners = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) +
                                eol + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) +
                                eol + getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcast = status + eol + listeners + eol + bitrate;
                    } else {
                        title = item.title;
                    }
                    // Artist, album and year are set empty, so onPrepareDialog hides those rows
                    // for streams.
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void applyThemeColor(int toolbarColorAccentVal) {
        // -1 means the color comes from the toolbar theme's text color. If the theme attribute is
        // missing, primaryColor keeps its previous value.
        if (toolbarColorAccentVal == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                toolbarColorAccentVal = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                primaryColor = toolbarColorAccentVal;
            }
        } else {
            primaryColor = toolbarColorAccentVal;
        }
        // The accent defaults to the primary color and becomes the theme's secondary text color
        // when the theme attribute exists.
        accentColor = primaryColor;

        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), primaryColor);
        }

        // Apply theme colors to UI components

        ImageView img = (ImageView) findViewById(R.id.play);
        // Play, pause and stop are tinted with SRC_IN, which keeps the icon shapes and replaces
        // their color; the title and time texts take the same color.
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
        img = (ImageView) findViewById(R.id.stop);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isNewHtml(String url) {
        // A null URL is never new. While lastBad7Html is null, every non-null URL counts as new.
        return url != null && !url.equals(lastBad7Html);
    }

    private void setAsSound(int trackIndex, int ringtoneType) {
        // Checks are made in order: external storage mounted, a valid item, not a live stream, and
        // telephony for ringtones. Only then is the job handed to SetRingtoneService.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // An out-of-range index gives a null item and the "could not get selected item" toast.
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item != null) {
                // Live streams cannot be set as a sound, and the toast names the requested sound
                // type.
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Without telephony only the ringtone type is refused; notification and alarm
                // sounds continue.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The service receives the item, the playlist folder used to find assets and
                    // the RingtoneManager type. Its outcome comes back as RINGTONE_SET or ERROR
                    // broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String getSoundTypeLabel(int ringtoneType) {
        final int labelResId;
        // Only the three RingtoneManager types used by setAsSound have labels.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                labelResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                labelResId = R.string.alarm_sound;
                break;
            }
            default: {
                // Any other type throws, which ends the caller's toast.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(labelResId);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text; each call then replaces its text and
            // shows it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Updates the current position once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The updater runs once a second while the service is playing. It writes the position
            // to the seek bar, when present, and to the time text, with -1 shown as "0:00". It
            // reposts itself only while isPlaying() is true, so the loop ends on pause or stop.
            if (audioService == null) {
                return;
            }
            final int progress;
            if (seekBar != null) {
                // A position of 65000 is formatted by TimeFormatter.format for display.
                progress = audioService.getPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTime("0:00");
                }
                // Posting on the seek bar ties the next run to that view's message queue.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            } else {
                // Without a seek bar the loop runs on the time view instead.
                progress = audioService.getPosition();
                if (progress != -1) {
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * UI manipulation.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Reads the index that saveListPosition stored in the activity's private preferences,
            // defaulting to 0 at the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and it is stored as
            // 0.
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisible == -1) {
                firstCompletelyVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisible);
                    if (playlist != null) {
                        // The player state name and current index go into the same
                        // activity-private file as the list position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /* ========== Methods related to overall system ========== */

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE means no telephony.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. A pending auto-play runs
     * only while the service is stopped, or while it is paused on a different playlist. It is
     * consumed in either case.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later playlists are swapped into the same adapter, which
        // keeps the RecyclerView's scroll machinery.
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86442);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is applied after the adapter has the new playlist.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // For example, with autoPlayTrack 2 and the service paused on another playlist, track
            // 2 plays. Paused on this playlist, nothing plays, but the request is still consumed.
            // With no service, nothing is consumed, and onServiceConnected handles it later.
            if (autoPlayTrack >= 0) {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !playlistMatches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Pending auto-play uses the same state test and starts from track 0.
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !playlistMatches) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getAppPreferences() {
        // This shared file holds the shuffle and repeat modes. It is separate from the
        // activity-private file used for list position and player state.
        return getSharedPreferences(
                "net.mivorio.dev260045.app439106.AudioActivity", MODE_PRIVATE);
    }

    private void startRefreshAnimation() {
        // Expanding the refresh item's action view shows the progress, and the deferred flag is
        // cleared.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshStarted = false;
        } else {
            // Without the menu item, the request is remembered until onCreateOptionsMenu runs.
            refreshStarted = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapsing needs the item; the flag is cleared in both cases.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshStarted = false;
    }

    private void updateNowPlayingUi() {

        // Nothing is updated while the service is unbound or playing another playlist.
        if (audioService == null) {
            return;
        }
        if (!isPlayingPlaylist()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {

            // The title is set only when the view field is null, which playTrack and onStop
            // arrange.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Set initial time

            final int currentPosition = audioService.getPosition();
            // -1 from getPosition means no position, which is shown as "0:00".
            setCurrentTime(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");

            // Start current position updates if playing

            if (audioService.isPlaying() && currentTimeView != null) {
                // The first update runs 1000 ms later; progressUpdater then keeps reposting itself
                // while playing.
                currentTimeView.postDelayed(progressUpdater, 1000);
            }

        } else {

            // Set initial time

            setCurrentTime("0:00");

        }

        // Buttons follow the service's playing state, combined in updatePlayPauseButtons with the
        // playlist check.
        updatePlayPauseButtons(audioService.isPlaying());

    }

    /**
     * Syncs cache entry states with the playlist and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it. The task reconciles cache records with the files on disk and with the player state,
         * returns a Boolean saying whether anything changed, and onPostExecute redraws the list.
         */
        Radio86442 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {

            // Stays false when nothing was changed, so onPostExecute skips the redraw.
            boolean updateUi = false;

            Playlist p = activity.playlist;
            // Without a playlist or a bound cache service there is nothing to reconcile.
            if (p == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService s = activity.audioCacheService;
                }
                return updateUi;
            }
            // The first flag controls whether cached files count as complete, and the second
            // controls whether queued items start downloading.
            boolean isWifi = NetworkState.isCachingEnabled();
            boolean isOnline = NetworkState.isPreCachingEnabled();

            int n;

            if (activity.audioService != null) {
                // When the service plays another playlist, AudioItem.empty() stands in for the
                // current item, so no row is treated as the current track.
                boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // isSameTrack on this item selects the row that mirrors the service's state below.
                AudioItem currentItem = playing ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                n = activity.playlist.size();
                for (int i = 0; i < n && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    final String url = item.uri;
                    boolean trackIsCurrent = item.isSameTrack(currentItem);

                    // Cached

                    if (activity.audioCacheService.contains(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        // A record marked cached loses that mark unless caching is enabled and its
                        // file exists. A DOWNLOADED record becomes complete when its file exists
                        // and goes back to NONE otherwise.
                        if (cacheItem.cached) {
                            if (!(isWifi && activity.cacheFileExists(cacheItem.fileName))) {
                                activity.audioCacheService.setComplete(url, false);
                                updateUi = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            // In both outcomes the DOWNLOADED record has changed, so the list
                            // needs a redraw.
                            if (isWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                activity.audioCacheService.setComplete(url, true);
                            } else {
                                activity.audioCacheService.setState(
                                        url, CacheItem.CacheState.NONE);
                            }
                            updateUi = true;
                        }

                        // Cache order

                        CacheItem.CacheState state = cacheItem.state;
                        // QUEUED records start downloading when the flag allows it, but only for
                        // downloadable, non-live items. PLAYING or STREAMING records that are not
                        // the current track become STOPPED.
                        if (isOnline && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.uri);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) && (!playing || !trackIsCurrent)) {
                            // STOPPED replaces a stale playing or streaming state left on a track
                            // that is no longer current.
                            activity.audioCacheService.setState(url,
                                    CacheItem.CacheState.STOPPED);
                            updateUi = true;
                        }

                    }

                    // Playing and streaming

                    if (playing && trackIsCurrent) {
                        // The current track mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED while paused. Any other state leaves its record
                        // unchanged.
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setState(url,
                                        CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setState(url,
                                        CacheItem.CacheState.PLAYING);
                            }
                            updateUi = true;
                        } else if (activity.audioService.isPaused()) {
                            // Paused tracks get the PAUSED state and a redraw.
                            activity.audioCacheService.setState(url,
                                    CacheItem.CacheState.PAUSED);
                            updateUi = true;
                        }
                    }
                }
            } else {
                n = activity.playlist.size();
                // Without the audio service, only cache completeness is reconciled; the continue
                // statements skip records that need no change.
                for (int i = 0; i < n && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    final String url = item.uri;

                    // Cached

                    if (activity.audioCacheService.contains(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        // A complete record whose file still exists is left alone; otherwise it is
                        // marked incomplete.
                        if (cacheItem.cached) {
                            if (isWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                continue;
                            }
                            activity.audioCacheService.setComplete(url, false);
                        } else {
                            // Records that are not cached and not DOWNLOADED need no
                            // reconciliation.
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (isWifi && activity.cacheFileExists(cacheItem.fileName)) {
                                activity.audioCacheService.setComplete(url, true);
                            } else {
                                activity.audioCacheService.setState(
                                        url, CacheItem.CacheState.NONE);
                            }
                        }
                        // Reached only after a record was changed.
                        updateUi = true;
                    }
                }
            }

            return updateUi;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean update = (Boolean) result;
            // Skips the redraw when the task was cancelled, for example by onStop, or when nothing
            // changed.
            if (!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /* ========== Service connections ========== */

    private ServiceConnection playlistConnection = new ServiceConnection() {
        /**
         * Connects to the AudioService instance, syncs the UI and the playlists
         * and starts auto-play if requested.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // Get service

            ServiceBinder binder = (ServiceBinder) service;
            // The service instance comes from the binder's reference. The null checks below cover
            // the case where get() yields null.
            audioService = (AudioService) binder.reference.get();
            // Marks the bind as complete; serviceBinding stays true until onStop resets both
            // flags.
            serviceBound = true;

            // Synch button states

            updateNowPlayingUi();

            // Blinking stops when this playlist is paused, matching the Paused branch of the state
            // broadcast.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that isSameAs this one, the
                // activity adopts the service's object so both share one state. A null or empty
                // service playlist is filled with this one. A non-empty, different playlist is
                // left as it is.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Activity gets playlist state from service
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // No service playlist, fill it
                    audioService.setPlaylist(playlist);
                    // Player type 3 and restore false are set on every path where this activity
                    // hands its playlist to the service.
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);
                }

                // Unlike setupAdapter, the connection plays the requested track without checking
                // the service state, then consumes both auto-play requests.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Plays the first track when only a pending auto-play is set.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Loads the shared cache file "audio_cache.dat", then merges "Radio86442_cache.dat"
            // into it. The sync task starts only after the merge, so it sees the merged records.
            audioCacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio86442_cache.dat");

            // A new task is created for each connection, because an AsyncTask can be executed only
            // once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio86442.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheBound false lets the next onStart bind again.
            cacheBound = false;
            cacheConnectionState = null;
        }
    };

    /**
     * Handles AudioService broadcasts, but only while the service plays this playlist; broadcasts
     * for other playlists are ignored entirely. State changes update the title, buttons, blink and
     * time, and then redraw the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action)) {

                // Updates title, buttons, and indicators on state change

                final String playbackStateName = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 0);

                // valueOf throws on a null or unknown state name, so the service must send one of
                // the enum names.
                switch (AudioService.PlaybackState.valueOf(playbackStateName)) {
                    // Preparing shows the pause button and resets the time so that loading a
                    // stream already looks like playback.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the progress. It blanks the title unless the title is the
                    // no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the full now-playing UI, which also starts
                    // progressUpdater.
                    case Playing:
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused stops blinking and shows the play button again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    default:
                        break;
                }

                // Redrawn after every state change so the rows reflect the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing, and is formatted with
                    // TimeFormatter like the updater's value.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. While the service is stopped and a
                // real title is shown, the title is blanked instead of replaced.
                final String text = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");

                String title;
                if (text != null && text.length() != 0) {
                    title = text;
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
            } else if ("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message changes nothing.
                final String message = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }

            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app439106.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the manager's results. LOADED and EXPANDED install the manager's playlist and move
     * playback state onto it. NOT_LOADED starts an expansion, and an ERROR with status
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // LOADED installs the playlist, moves playback state onto it, saves it and refreshes
            // the UI.
            if ("net.mivorio.dev260045.app439106.Radio86442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean haveCurrentPlaylist = true;
                // Computed before the playlist field is replaced, because isSameAs must compare
                // against the old playlist. A null service or a service holding another playlist
                // gives false; a service without a playlist gives true.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    haveCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getDefaultPlaylistMode();
                Playlist p = Radio86442_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // The loaded playlist replaces the activity's own, and its modes are reset
                    // before it is shown.
                    playlist = p;
                    // A loaded playlist always starts with repeat off and the default shuffle
                    // mode.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Runs before setupAdapter so that a pending auto-play sees the transferred
                    // state.
                    transferPlaybackState(playlist);

                    // Fill the view with the current station information

                    setupAdapter();

                    // Saved at once, which also hands the playlist to the manager through its
                    // static setter.
                    savePlaylist();

                    // Only a service that held this playlist, or none, is given the new object.
                    if (haveCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update now playing UI elements

                    updateNowPlayingUi();

                    // A paused playback of this playlist stops the blink, as after binding.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }

            } else if ("net.mivorio.dev260045.app439106.Radio86442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                // No usable saved playlist exists, so it is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("net.mivorio.dev260045.app439106.Radio86442.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same steps as LOADED, but without the save, because the expansion was requested
                // with SAVE_AFTER_EXPANDING.
                boolean haveCurrentPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    haveCurrentPlaylist = false;
                }

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getDefaultPlaylistMode();
                Playlist p = Radio86442_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // The new playlist is installed before setupAdapter, as in the LOADED branch.
                    transferPlaybackState(playlist);

                    // Fill the view with the current station information

                    setupAdapter();

                    // Updates the service only when it held this playlist or had none.
                    if (haveCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when the manager returned no playlist.
                stopRefreshAnimation();

            } else if ("net.mivorio.dev260045.app439106.Radio86442.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("net.mivorio.dev260045.app439106.Radio86442.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A status string must be a PlaylistStatus name; only ERROR_EXPANDING changes
                // anything here.
                final String status = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on an unknown status name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Shows dialog 2 with only the item's title and description. Fields from fetched metadata are
     * set empty, so their rows stay hidden.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        ShowTrackInfoRunnable(Radio86442 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed and the pending fetch cleared before dialog 2 opens, so the
            // progress dialog is not recreated after rotation.
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.trackInfoItem = null;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }

        private final Radio86442 owner;
        private final AudioItem item;
    }

    /**
     * The callback that onPrepareDialog passes to AssetInfoTask and UrlInfoTask. It closes the
     * progress dialog, copies the fetched artist, album and year, and opens dialog 2.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {

        TrackInfoLoadedCallback(Radio86442 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Clearing the task and item first stops a later recreation from starting the fetch
            // again.
            owner.removeDialog(3);
            owner.trackInfoTask = null;
            owner.trackInfoItem = null;
            owner.trackInfoTitle = item.title;
            // A null result leaves artist, album and year empty, so only the title and description
            // appear.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // File and URL tracks have no station data, so the shoutcast row is hidden.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }

        private final Radio86442 owner;
        private final AudioItem item;
    }
}
