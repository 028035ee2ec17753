/*
 * Shows a radio playlist in a RecyclerView whose play, pause, stop, previous and next controls
 * drive a bound AudioService, while a bound AudioCacheService tracks per-item downloads. onStart
 * binds both services and registers three local broadcast receivers. onStop saves an expandable
 * playlist, unbinds the services and unregisters the receivers. An expandable playlist is loaded
 * or expanded by Radio86460_PlaylistManager, which answers by broadcast and passes the result
 * through its static current playlist; PlaylistManagerReceiver adopts it and syncs it into the
 * service. Context-menu actions set ringtones through a permission chain, share text, fetch track
 * info behind dialogs 3 and 2, and manage cached files.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Registered as the click listener for the play, pause and stop buttons, and passed to
 * AudioListAdapter as both its item-click and context-menu listener, so row taps and long-presses
 * arrive in onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio86460 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean timeDisplayEnabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the key material.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it under StatusText. The Stopped and NOW_PLAYING_TEXT_CHANGED
     * handlers compare it with the no_track string before blanking the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and reset to null only in onDestroy, so it
     * outlives the unbind in onStop; most UI paths test it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created and run each time the cache service connects; onStop cancels it, and its loop stops
     * at the next item check.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info ScrollView: captured in onSaveInstanceState, reset to 0
     * for each new dialog, and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Track-info dialog texts, filled by applyStationInfo, restored from the saved bundle in
     * onCreate and read by onPrepareDialog for dialog 2; an empty or null string hides its
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched behind progress dialog 3. It is non-null from the
     * context-menu choice until showTrackInfo or a failure clears it, and is saved as
     * GettingTrackInfo so onCreate can tell that a fetch was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background fetch started by onPrepareDialog for dialog 3; cancelling the progress dialog or
     * destroying the activity cancels it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Live-stream uri compared by isNewHtml: when a stream item's uri equals it, onPrepareDialog
     * skips the network fetch and shows empty station info straight away. Persisted in the bundle
     * as LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Whether the resource track types allow expansion; selects the playlist-manager path in
     * onCreate, onRestart and onStop instead of building the list straight from resources.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts the spinner once it has found the refresh item. Saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshProgressRunning;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes the item
     * and drops refreshMenuItem.
     */
    private boolean playlistNeedsRefresh;
    /**
     * True while the track-info dialog is meant to be visible; its OK and cancel handlers clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list the adapter shows. It can be the very instance the service holds, because
     * onServiceConnected swaps in the service's copy when isSameAs matches, so index changes made
     * by either side are seen by both.
     */
    private Playlist playlist;
    private CacheLoader cacheServiceConnectionState;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves the default station id; the share paths pass it to
     * StationNameResolver for the fallback text when no track text is available.
     */
    int toolbarTheme = -1;
    /**
     * Ringtone request waiting on a permission step, or -1 for none. handleRingtonePermission and
     * requestWriteSettingsPermission set it together with pendingTrackIndex. Each dialog answer,
     * permission result or write-settings result then either resumes with both values or resets
     * both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    // 0xDFFFFFFF until a theme colour is resolved
    private int accentColor = -536870913;
    /**
     * Derived in applyColorTheme from the toolbar theme's secondary text colour; starts at the
     * same value as accentColor.
     */
    private int secondaryColor = -536870913;
    /**
     * Mirrors the audio ServiceConnection; onStop clears it after unbinding so the next onStart
     * binds again.
     */
    private boolean serviceBound = false;
    /**
     * Blocks a second bindService from onStart while one is still outstanding; cleared in onStop
     * together with serviceBound.
     */
    private boolean serviceBindPending = false;
    /**
     * These flags gate both the context-menu entries and their handling in onContextItemSelected;
     * ringtone entries additionally need a device with telephony.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Phase flag for timeBlinker: true means the next tick makes the time view visible.
     */
    private boolean timeBlinkOn = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from fetch callbacks
     * run on that thread's looper, where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Row to start playing, read from the AutoPlayTrack extra only on a fresh launch; -1 means
     * none. onServiceConnected or refreshList consumes it once, whichever first has both a service
     * and a playlist.
     */
    private int autoPlayTrack = -1;

    /**
     * Binds the activity to AudioService and reconciles playlists on connect. A non-empty service
     * playlist that isSameAs ours replaces our instance, and an empty or missing one is given
     * ours. A different non-empty one is left playing untouched.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            updateNowPlayingUi();
            // If the service is already paused on this playlist, resume the blinking time so the
            // paused state shows after a rotation or a return to the screen.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 is the value this screen uses everywhere for the service.
                        // Restoring is off so a play request still waiting for its playlist is dropped.
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        // The adapter is pointed at the same instance, so the rows and the service
                        // read one shared playlist object.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no playlist or an empty one, so ours becomes its playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);
                }
                // An explicit AutoPlayTrack wins over autoPlayPending, and returning skips the
                // track-0 fallback. When playlist is still null this whole block is skipped and
                // autoPlayTrack stays set for refreshList to use once the playlist arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its previous reference.
            serviceBound = false;
        }
    };

    /**
     * Binds AudioCacheService. Once connected it selects the shared cache file, merges this
     * screen's own cache file into it, and only after those calls starts CacheSyncTask, which
     * reads the item states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio86460_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio86460.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheServiceConnectionState = null;
        }
    };

    // Toggles the time display on and off while playback is paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView != null) {
                TextView timeView;
                int visibility;
                if (timeBlinkOn) {
                    timeView = timeCurrentView;
                    visibility = 0;
                } else {
                    timeView = timeCurrentView;
                    visibility = 4;
                }
                timeView.setVisibility(visibility);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Self-rescheduling one-second ticker. It reads the service position and reposts itself only
     * while the service reports playing, so pausing or stopping ends the chain without an explicit
     * removal. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the time view carries the
                // one-second chain instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    // Share text: title, optional "(artist, album, year)" and the URL for remote items
    private String buildNowPlayingText(AudioItem item) {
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
                // Details are joined with commas in artist, album, year order, skipping empty
                // ones: title Song with artist A and year 1999 gives Song (A, 1999), and album B
                // alone gives Song (B).
                if (hasArtist || hasAlbum || hasYear) {
                    String titleWithDetails = title + " (";
                    if (hasArtist) {
                        titleWithDetails = titleWithDetails + artist;
                        if (hasAlbum)
                            titleWithDetails = titleWithDetails + ", " + album;
                        if (hasYear)
                            titleWithDetails = titleWithDetails + ", " + year;
                    } else if (hasAlbum) {
                        titleWithDetails = titleWithDetails + album;
                        if (hasYear)
                            titleWithDetails = titleWithDetails + ", " + year;
                    } else if (hasYear) {
                        titleWithDetails = titleWithDetails + year;
                    }
                    title = titleWithDetails + ")";
                }
                // Link items append their uri after a space, as in Song (A, 1999) followed by the
                // uri; other items share just the title text.
                text = item.isLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // With no title the uri alone is used; with neither, the format below receives an
                // empty string.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        // Every result goes through the listening_to format string, including the null-item case.
        return getString(net.mivorio.dev260045.app439106.R.string.listening_to, text);
    }

    /**
     * Storage-permission step of setting a ringtone, reached once write-settings is allowed. It
     * records the request, then asks for storage permission, first showing a yes/no explanation
     * when the platform says a rationale is due. If permission is already granted it calls
     * setRingtone at once. Request codes 1, 2 and 3 map to types 1, 2 and 4, which
     * ringtoneTypeName names as ringtone, notification sound and alarm sound.
     */
    private void handleRingtonePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs while storage permission is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(net.mivorio.dev260045.app439106.R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // -2 is the negative button and -1 the positive one, and showConfirmDialog
                        // wires both buttons to this listener. Yes requests the permission with
                        // pendingRequestCode, so that onRequestPermissionsResult can finish the
                        // job. No, or any other button, forgets the request.
                        switch (which) {
                        case -2:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;

                        case -1:
                            ActivityCompat.requestPermissions(Radio86460.this, new String[] {
                                    "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, pendingRequestCode);
                            return;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
                return;
            }
            // No rationale is due, so request directly; the answer arrives in
            // onRequestPermissionsResult with the same code.
            ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestCode);
            return;
        }
        if (requestCode == 1)
            setRingtone(trackIndex, 1);
        else if (requestCode == 2)
            setRingtone(trackIndex, 2);
        else if (requestCode == 3)
            setRingtone(trackIndex, 4);
        // Cleared here only on the immediate path; the permission paths clear them when their
        // answer arrives.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Radio86460_PlaylistManager to load the saved JSON playlist and passes the maximum age
     * in milliseconds. Callers pass 0 or 0x5265c00, which is 86,400,000 ms or 24 hours.
     * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86460.PlaylistManager.action.LOAD", null, this, Radio86460_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86460_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument; cancelling
     * the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called when a track-info fetch finishes. It drops the task and the pending item at once,
     * then posts the dialog swap to the handler. The progress dialog 3 is removed, the texts are
     * stored, the scroll is reset and showingTrackInfo is raised before showDialog(2), because
     * onPrepareDialog for id 2 reads exactly those fields.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    applyStationInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * The test against StationInfo.empty() compares references, so only that exact instance counts
     * as no info. With info, the station title follows the item title after two line separators.
     * Five lines for status, current and unique listeners, peak, maximum and bitrate form the
     * shoutcast section. Artist, album and year are always reset to empty, which hides their
     * sections.
     */
    private void applyStationInfo(AudioItem item, StationInfo info) {
        String shoutcastInfo;
        if (info != null && info != StationInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(info.status != 0 ? net.mivorio.dev260045.app439106.R.string.metadata_status_online
                            : net.mivorio.dev260045.app439106.R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(net.mivorio.dev260045.app439106.R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(net.mivorio.dev260045.app439106.R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(net.mivorio.dev260045.app439106.R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(net.mivorio.dev260045.app439106.R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows pause instead of play only when the service is playing this playlist; a service
     * playing another list leaves the play button up. 8 is GONE and 0 VISIBLE, so exactly one of
     * the found buttons takes the slot.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(net.mivorio.dev260045.app439106.R.id.play);
        if (playButton != null)
            if (showPause)
                playButton.setVisibility(8);
            else
                playButton.setVisibility(0);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app439106.R.id.pause);
        if (pauseButton != null)
            if (showPause)
                pauseButton.setVisibility(0);
            else
                pauseButton.setVisibility(8);
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri counts as not new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Runs on CacheSyncTask's background thread. It returns false when the cache service is not
     * connected or the name is null or empty, and otherwise checks for the file inside the
     * service's directory.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getDirectory(), fileName).exists();
    }

    /**
     * Used when the app may not yet write system settings. After a yes it opens the system
     * MANAGE_WRITE_SETTINGS screen for this package with request code 50. onActivityResult then
     * rechecks canWriteSettings and continues with handleRingtonePermission using the stored
     * request and track, so both values must stay set until that result arrives.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(net.mivorio.dev260045.app439106.R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                case -2:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;

                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:net.mivorio.dev260045.app439106"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Null or empty messages are ignored; the single toast is created lazily with blank text and
     * then given each new message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Installs a new playlist into the service while keeping the playback position. The service's
     * list may differ in content from the activity's playlist field yet be isSameAs the new one;
     * then the current index is carried over. A different list altogether leaves the service
     * untouched. Whenever the service has a list, the new list inherits the service's player
     * state.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.hasSameContent(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while its item still matches the playing item;
                    // otherwise the playing item is searched in the new list, first by equality
                    // and then by uri. For example, service index -1 while item X plays, with X at
                    // position 2 in the new list, gives index 2.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.same(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached both after reconciling and when the service had no list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, which may be
     * separate objects, and stores the enum name under PLAYLIST_MODE. commit writes synchronously.
     * The options-menu path passes a null message and shows no toast; the shuffle indicator passes
     * one.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern for repeat: the service gets the mode through setRepeatMode, the activity list
     * gets it directly, and its name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * statusText is set before the view lookup, so the text reaches the saved bundle even when the
     * view is absent.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(net.mivorio.dev260045.app439106.R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Looks the time view up on first use; onStop does not clear this reference, unlike the title
     * and seek bar.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(net.mivorio.dev260045.app439106.R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Colours the control icons and texts. An argument of -1 means taking the text colour of the
     * toolbar_theme attribute; when that attribute is missing, accentColor keeps its previous
     * value. -1 is also opaque white in ARGB, so a white argument takes the theme path too. SRC_IN
     * fills each icon's shape with the accent.
     */
    private void applyColorTheme(int titleTextColor) {
        if (titleTextColor == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, net.mivorio.dev260045.app439106.R.attr.toolbar_theme);
            if (themeResId != 0) {
                titleTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                accentColor = titleTextColor;
            }
        } else {
            accentColor = titleTextColor;
        }
        // secondaryColor starts as the accent and is replaced by the theme's secondary text colour
        // when the toolbar theme resolves.
        secondaryColor = accentColor;
        int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, net.mivorio.dev260045.app439106.R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), accentColor);
        ImageView playView = (ImageView) findViewById(net.mivorio.dev260045.app439106.R.id.play);
        if (playView != null)
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(net.mivorio.dev260045.app439106.R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(net.mivorio.dev260045.app439106.R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(accentColor);
        TextView timeView = (TextView) findViewById(net.mivorio.dev260045.app439106.R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(accentColor);
        ImageView stopView = (ImageView) findViewById(net.mivorio.dev260045.app439106.R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and, for ringtone type 1 only, a device with telephony. If all pass, it starts
     * SetRingtoneService with the item, the playlist folder and the type; otherwise the failing
     * check shows a long toast.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(net.mivorio.dev260045.app439106.R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, net.mivorio.dev260045.app439106.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, net.mivorio.dev260045.app439106.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, net.mivorio.dev260045.app439106.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(net.mivorio.dev260045.app439106.R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the current index on the activity's list, then reads the row from the adapter; with no
     * adapter, item or service, the index change is all that happens. Otherwise the service gets
     * the list and a play command for the index. trackTitleView is cleared because
     * updateNowPlayingUi writes the title only while that reference is null.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setRestoreState(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            // If the service is not bound yet, bind with the same intent; onServiceConnected then
            // refreshes the now-playing view.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, 1);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Maps ringtone type 1, 2 or 4 to its display name, and any other value throws; every call
     * shown passes one of these three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
        case 1:
            nameResId = net.mivorio.dev260045.app439106.R.string.ringtone;
            break;

        case 2:
            nameResId = net.mivorio.dev260045.app439106.R.string.notification_sound;
            break;

        case 4:
            nameResId = net.mivorio.dev260045.app439106.R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return getString(nameResId);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. The template has the
     * same path and id as the resource-built list in onCreate, repeat OFF and the current shuffle
     * mode. It goes to the manager through its static setter before the service starts, with a
     * request to save after expanding. PlaylistManagerReceiver stops the spinner started here on
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86460.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio86460_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio86460/radio_playlist_15";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = resolvePlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio86460_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID", net.mivorio.dev260045.app439106.R.array.Radio86460_track_files);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID", net.mivorio.dev260045.app439106.R.array.Radio86460_track_titles);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", net.mivorio.dev260045.app439106.R.array.Radio86460_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID", net.mivorio.dev260045.app439106.R.array.Radio86460_track_types);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86460_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Binds the list to the adapter, creating the adapter on the first call, restores the saved
     * scroll position and then handles pending autoplay. Playback starts only when the service is
     * stopped, or paused on a different playlist, so active playback and this list's own pause are
     * not interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, net.mivorio.dev260045.app439106.R.layout.audio_list_row_radio86460));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                // autoPlayTrack is consumed even when playback was not started.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences file for playback modes, separate from the per-activity file used for scroll and
     * track state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app439106.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode resolvePlaylistMode() {
        Playlist.ShuffleMode mode = null;
        // The mode comes from the activity's list, then the service, and falls back to
        // SEQUENTIAL.
        if (mode == null)
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        return mode;
    }

    /**
     * Reads listIndex from this activity's private preferences, defaulting to 0; savePlaybackState
     * writes it.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Stores the first completely visible row, the playlist's player state and its current index
     * in the activity's preferences. The layout manager returns -1 when no row is fully visible,
     * and that becomes 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Forces the time view visible after stopping, so a stop during the invisible half of the
     * blink does not leave it hidden.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && timeCurrentView != null) {
            timeBlinker.stop();
            timeCurrentView.setVisibility(0);
        }
    }

    /**
     * True when the service holds a playlist isSameAs ours, whatever its play state; most UI
     * updates and broadcasts are gated on it so that playback of another list does not touch this
     * screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime grant for writing settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(net.mivorio.dev260045.app439106.R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having telephony; otherwise any phone type other than 0
     * (none) does.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Compares with Environment.MEDIA_MOUNTED, whose value is mounted; read-only storage fails
     * this test.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item exists, its action view is expanded now; otherwise the flag keeps the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        refreshProgressRunning = startWhenReady;
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshProgressRunning = false;
    }

    private void startTimeBlink() {
        if (timeBlinker != null)
            timeBlinker.start();
    }

    /**
     * Acts only while the service plays this playlist. It writes the title when trackTitleView is
     * null, shows the position or 0:00, starts the one-second progress loop if playing and sets
     * the play/pause buttons. With no current track only the time is reset.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the activity's list to the manager through its static setter and asks it to save the
     * JSON file; the reply is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86460.PlaylistManager.action.SAVE", null, this, Radio86460_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86460_playlist.json");
        Radio86460_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView's -1 for no position, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as item id and the action as group id, and
     * onContextItemSelected decodes them. The groups are 6 track info, 1 ringtone, 2 notification,
     * 3 alarm and 4 share, plus the cache actions 11, 12, 13, 18 and 19. Nothing is added for an
     * invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, net.mivorio.dev260045.app439106.R.string.audio_context_menu_track_info);
                // The cache actions that onContextItemSelected handles, offered by the item's
                // cache record.
                addCacheMenuItems(menu, position, item, cacheService, 13, 12, 11, 19, 18);
            } else {
                menu.setHeaderTitle(net.mivorio.dev260045.app439106.R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, net.mivorio.dev260045.app439106.R.string.audio_context_menu_ringtone);
            if (notificationSoundAllowed)
                menu.add(2, position, 0, net.mivorio.dev260045.app439106.R.string.audio_context_menu_notification_sound);
            if (alarmSoundAllowed)
                menu.add(3, position, 0, net.mivorio.dev260045.app439106.R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, net.mivorio.dev260045.app439106.R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(net.mivorio.dev260045.app439106.R.string.Radio86460_activity_title);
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
        return getResources().getStringArray(net.mivorio.dev260045.app439106.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If
        // writing is now allowed and a request is pending, continue to the storage step; otherwise
        // drop the request. Every result still reaches the superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    handleRingtonePermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the list to the service and starts its current index, or 0 without a list.
     * Previous and next go to the service when it plays this list; otherwise they move this list's
     * cursor and redraw the rows. Shuffle toggles. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, starting from OFF when there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == net.mivorio.dev260045.app439106.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == net.mivorio.dev260045.app439106.R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == net.mivorio.dev260045.app439106.R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (viewId == net.mivorio.dev260045.app439106.R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, net.mivorio.dev260045.app439106.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == net.mivorio.dev260045.app439106.R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, net.mivorio.dev260045.app439106.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == net.mivorio.dev260045.app439106.R.id.indicator_shuffle) {
            if (resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(net.mivorio.dev260045.app439106.R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(net.mivorio.dev260045.app439106.R.string.audio_shuffle_is_off));
        } else if (viewId == net.mivorio.dev260045.app439106.R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(net.mivorio.dev260045.app439106.R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(net.mivorio.dev260045.app439106.R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(net.mivorio.dev260045.app439106.R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * Decodes the group id and row position set in onCreateItemContextMenu; an id of -1 or an
     * unknown group goes to the superclass. Ringtone groups first make sure settings may be
     * written, then that storage permission is held, before setRingtone runs.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info only records the item and opens progress dialog 3; the fetch itself starts in
        // onPrepareDialog.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    pendingTrackInfoItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
        case 1:
            if (ringtoneAllowed)
                if (canWriteSettings())
                    handleRingtonePermission(1, position);
                else
                    requestWriteSettingsPermission(1, position);
            break;

        case 2:
            if (notificationSoundAllowed)
                if (canWriteSettings())
                    handleRingtonePermission(2, position);
                else
                    requestWriteSettingsPermission(2, position);
            break;

        case 3:
            if (alarmSoundAllowed)
                if (canWriteSettings())
                    handleRingtonePermission(3, position);
                else
                    requestWriteSettingsPermission(3, position);
            break;

        case 4:
            if (shareAllowed) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        String text = buildNowPlayingText(item);
                        String shareText = text.length() == 0
                                ? getString(net.mivorio.dev260045.app439106.R.string.listening_to, StationNameResolver.getStationName(this, toolbarTheme))
                                : text;
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                    } else {
                        Toast.makeText(this, net.mivorio.dev260045.app439106.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, net.mivorio.dev260045.app439106.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                    startActivity(intent);
            }
            break;

        // Download, then play. The play PendingIntent for AudioService carries the row, player
        // type, playlist id, manager prefix, title and a PendingIntent that reloads the playlist
        // file. Each PendingIntent gets a fresh request code from IdGenerator, since equal intents
        // with one code resolve to the same existing PendingIntent. A bound cache service receives
        // it directly; otherwise a DOWNLOAD intent with AUTOPLAY starts the cache service.
        case 11:
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    int requestCode = IdGenerator.nextId();
                    Playlist currentPlaylist = playlist;
                    String title = item.title;
                    Intent playIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", position);
                    playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null)
                        playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID", currentPlaylist.id);
                    playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX", Radio86460_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", title);
                    Intent loadIntent = Radio86460_PlaylistManager.createLoadIntent(this, "Radio86460_playlist.json");
                    playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (playPendingIntent != null) {
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, net.mivorio.dev260045.app439106.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Plain download without autoplay; live streams and items that are not downloadable are
        // skipped.
        case 12:
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    if (cacheService == null) {
                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        cacheService.download(item.uri);
                    }
                }
            }
            break;

        // Cancelling needs the bound service; without it this choice does nothing.
        case 13:
            if (playlist != null && cacheService != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                    cacheService.cancelDownload(item.uri);
            }
            break;

        case 14:
        case 15:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only on the row the service is currently on within this same list.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                audioService.playerType = 3;
                audioService.setRestoreState(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                audioService.playerType = 3;
                audioService.setRestoreState(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // Resets the stored progress to 0; if the row is the one the service is on, the player is
        // released first. The list redraws only when something was done.
        case 18:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);
                    audioService.releasePlayer();
                    if (cacheService != null)
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getItemUri(position), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        // Deletes the cached file through the bound service, or with a DELETE intent when the
        // service is unbound.
        case 19:
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    if (cacheService == null) {
                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    } else {
                        cacheService.delete(item.uri);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the screen in a fixed order: controls are inflated into the ViewStub and wired, the
     * recycler is set up, saved state is restored, autoplay is read, and then the playlist is
     * obtained. While the manager is already loading no new request is sent. An expandable list is
     * loaded from its JSON file; otherwise the list is built from resource arrays and shown at
     * once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(net.mivorio.dev260045.app439106.R.string.Radio86460_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(net.mivorio.dev260045.app439106.R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(net.mivorio.dev260045.app439106.R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id instead of taking the
            // stub's.
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(8);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(net.mivorio.dev260045.app439106.R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(net.mivorio.dev260045.app439106.R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(net.mivorio.dev260045.app439106.R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(net.mivorio.dev260045.app439106.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (toolbarTheme == -1)
            toolbarTheme = StationNameResolver.getDefaultStationId(this);
        boolean trackInfoActive = false;
        // Restores the track-info texts and menu flags; a pending fetch item also counts as active
        // track info.
        if (bundle != null) {
            trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoActive = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshProgressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            playlistNeedsRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch, so recreation with a bundle does not replay the
        // extra.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (Radio86460_PlaylistManager.isLoading(this)) {
            // The expandable flags are computed only on a fresh launch here; after recreation they
            // came from the bundle.
            if (bundle == null) {
                boolean expandable = Playlist.isExpandable(this, net.mivorio.dev260045.app439106.R.array.Radio86460_track_types, net.mivorio.dev260045.app439106.R.array.Radio86460_track_files);
                playlistExpandable = expandable;
                playlistNeedsRefresh = expandable;
            }
            if (Radio86460_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        } else {
            playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app439106.R.array.Radio86460_track_types, net.mivorio.dev260045.app439106.R.array.Radio86460_track_files);
            if (playlistExpandable) {
                playlistNeedsRefresh = true;
                long maxAgeMillis;
                // While track info is showing or being fetched, max age 0 is passed; otherwise
                // 0x5265c00, which is 86,400,000 ms or 24 hours.
                if (!showingTrackInfo && !trackInfoActive)
                    maxAgeMillis = 0x5265c00L;
                else
                    maxAgeMillis = 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio86460/radio_playlist_15";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, net.mivorio.dev260045.app439106.R.array.Radio86460_track_files, net.mivorio.dev260045.app439106.R.array.Radio86460_track_titles, net.mivorio.dev260045.app439106.R.array.Radio86460_track_descriptions, net.mivorio.dev260045.app439106.R.array.Radio86460_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = resolvePlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(net.mivorio.dev260045.app439106.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the accent colour from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyColorTheme(-1);
    }

    /**
     * Managed dialogs: id 2 shows track info, and id 3 is the indeterminate progress shown while
     * that info is fetched. OK and cancel on dialog 2 both clear showingTrackInfo, so
     * onSaveInstanceState no longer records the dialog as open.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case 2:
            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its child
            // views.
            trackInfoView = LayoutInflater.from(this).inflate(net.mivorio.dev260045.app439106.R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(net.mivorio.dev260045.app439106.R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(net.mivorio.dev260045.app439106.R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the progress stops the fetch with interruption and removes the
                    // dialog, so a later showDialog(3) builds a fresh one; with no task running,
                    // cancelling does nothing here.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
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
     * Pins the share item as always shown (2 is SHOW_AS_ACTION_ALWAYS) with a share icon, or
     * removes it. The refresh item is kept only when playlistNeedsRefresh, and a spinner request
     * made before the menu existed is honoured here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(net.mivorio.dev260045.app439106.R.menu.radio_list_options_menu, menu);
        if (shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(net.mivorio.dev260045.app439106.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(net.mivorio.dev260045.app439106.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(net.mivorio.dev260045.app439106.R.id.share);
        }
        if (playlistNeedsRefresh) {
            refreshMenuItem = menu.findItem(net.mivorio.dev260045.app439106.R.id.refresh);
            if (refreshProgressRunning)
                startRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(net.mivorio.dev260045.app439106.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(net.mivorio.dev260045.app439106.R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the service reference before the superclass tears the
     * activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // goto_current_track only reports that there is none, and refresh saves scroll and track
        // state before expanding from resources. Repeat items need a playlist. Share prefers the
        // service's now-playing text, unless it is the no_track string, plus the uri of a link
        // item. It then tries the list's current item and finally the station name.
        switch (item.getItemId()) {
        case net.mivorio.dev260045.app439106.R.id.goto_current_track:
            Toast.makeText(this, net.mivorio.dev260045.app439106.R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case net.mivorio.dev260045.app439106.R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case net.mivorio.dev260045.app439106.R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case net.mivorio.dev260045.app439106.R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case net.mivorio.dev260045.app439106.R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case net.mivorio.dev260045.app439106.R.id.share: {
            String text = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(net.mivorio.dev260045.app439106.R.string.no_track))) {
                    text = getString(net.mivorio.dev260045.app439106.R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isLink()) {
                    if (text.length() > 0)
                        text = text + " ";
                    text = text + currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildNowPlayingText(playlist.getCurrentItem());
            }
            String shareText = text.length() == 0
                    ? getString(net.mivorio.dev260045.app439106.R.string.listening_to, StationNameResolver.getStationName(this, toolbarTheme))
                    : text;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(intent);
            handled = true;
            break;
        }

        case net.mivorio.dev260045.app439106.R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case net.mivorio.dev260045.app439106.R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case net.mivorio.dev260045.app439106.R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position and track state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the stored fields, or starts the fetch for dialog 3, each time that
     * dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Artist, album, year, shoutcast and description each have a heading, a separator line
            // and a text. All three are shown when the section's string is non-empty and set GONE
            // otherwise. The title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app439106.R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(net.mivorio.dev260045.app439106.R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(net.mivorio.dev260045.app439106.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(net.mivorio.dev260045.app439106.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app439106.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(0);
                    if (artistLine != null)
                        artistLine.setVisibility(0);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(8);
                    if (artistLine != null)
                        artistLine.setVisibility(8);
                    if (artistText != null)
                        artistText.setVisibility(8);
                }
                View albumHeading = trackInfoView.findViewById(net.mivorio.dev260045.app439106.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(net.mivorio.dev260045.app439106.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app439106.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(0);
                    if (albumLine != null)
                        albumLine.setVisibility(0);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(8);
                    if (albumLine != null)
                        albumLine.setVisibility(8);
                    if (albumText != null)
                        albumText.setVisibility(8);
                }
                View yearHeading = trackInfoView.findViewById(net.mivorio.dev260045.app439106.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(net.mivorio.dev260045.app439106.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app439106.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(0);
                    if (yearLine != null)
                        yearLine.setVisibility(0);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(8);
                    if (yearLine != null)
                        yearLine.setVisibility(8);
                    if (yearText != null)
                        yearText.setVisibility(8);
                }
                View shoutcastHeading = trackInfoView.findViewById(net.mivorio.dev260045.app439106.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(net.mivorio.dev260045.app439106.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app439106.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(0);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(0);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(8);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(8);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(8);
                }
                View descriptionHeading = trackInfoView.findViewById(net.mivorio.dev260045.app439106.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(net.mivorio.dev260045.app439106.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(net.mivorio.dev260045.app439106.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(0);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(0);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(net.mivorio.dev260045.app439106.R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the new description text has
                            // been laid out.
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(8);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(8);
                    if (descriptionText != null)
                        descriptionText.setVisibility(8);
                }
                return;
            }
        } else if (id == 3) {
            // Picks a fetch by item kind. A live stream uses StreamInfoTask unless its uri equals
            // lastBadHtml, in which case empty station info is shown at once. An asset uses
            // AssetInfoTask on a file descriptor, and anything else uses UrlInfoTask with the uri.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.DownloadListener streamListener = new Radio86460$15(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                        return;
                    }
                    showTrackInfo(item, StationInfo.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                TrackInfoCallback infoListener = new Radio86460$16(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets are opened under the playlist folder when one is set: folder f
                        // with uri t.mp3 opens f/t.mp3, while a null or empty folder opens t.mp3.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the asset cannot be opened, the pending fetch state is cleared before
                        // the fallback is posted.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            // Fall back to the item's own title and description
                            handler.post(new Radio86460$17(this, item));
                        }
                        return;
                    }
                }
                UrlInfoTask urlTask = new UrlInfoTask(infoListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[] {item.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Radio86460$18(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Finishes a storage-permission request from handleRingtonePermission. grantResults can be
        // empty when the request is interrupted, hence the length test, and 0 means granted. Codes
        // 1, 2 and 3 map to types 1, 2 and 4, and the pending values are cleared for every code.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == 0)
                setRingtone(pendingTrackIndex, 1);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == 0)
                setRingtone(pendingTrackIndex, 2);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == 0)
                setRingtone(pendingTrackIndex, 4);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning from stopped with an expandable list: a stored EXPANDED status expands again,
        // while SAVED loads the file with a 24-hour limit; any other status changes nothing.
        if (playlistExpandable) {
            AdManager.resetContentAd();
            PlaylistStatus status = Radio86460_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(0x5265c00L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back. The track-info scroll is taken from the live view only while
     * the dialog is showing; otherwise TrackInfoScrollY is not written and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(net.mivorio.dev260045.app439106.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshProgressRunning);
        bundle.putBoolean("NeedRefreshAction", playlistNeedsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Each service is bound only when not already bound, or, for audio, not already pending.
        // Each local receiver is registered only while its field is null, and onStop unbinds,
        // unregisters and nulls them again. 1 is Context.BIND_AUTO_CREATE. The final UI refresh
        // can use an audioService kept from before, since onStop does not clear it.
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent intent = new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, 1);
        }
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, 1);
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app439106.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app439106.Radio86460.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app439106.Radio86460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app439106.Radio86460.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app439106.Radio86460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app439106.Radio86460.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        updateNowPlayingUi();
    }

    @Override
    public void onStop() {
        // Saves an expandable list unless the manager is busy, then cancels the cache sync and
        // unbinds both services. It unregisters the three receivers and forgets the cached title
        // and seek-bar views so they are looked up again. The refresh spinner is stopped and its
        // deferred request dropped.
        super.onStop();
        if (playlistExpandable && !Radio86460_PlaylistManager.isBusy(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        // -1 means no toolbar colour; the title colour then goes to applyColorTheme, where -1
        // again means taking it from the theme.
        if (toolbarColor != -1) {
            toolbarSwatchColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(net.mivorio.dev260045.app439106.R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarSwatchColor);
        }
        applyColorTheme(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(net.mivorio.dev260045.app439106.R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app439106.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED adopt the manager's current playlist with
     * repeat OFF and the current shuffle mode, sync it into the service and redraw. LOADED also
     * saves the list and restarts the blink if paused, while EXPANDED stops the spinner.
     * NOT_LOADED falls back to expanding from resources, and an ERROR_EXPANDING status stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "net.mivorio.dev260045.app439106.Radio86460.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // The service is set directly only if it exists and has no playlist or one that
                // isSameAs ours, so whenever updateService stays true below, audioService is
                // non-null.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before playlist is replaced, so the new list inherits the old list's
                // shuffle mode.
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                Playlist loadedPlaylist = Radio86460_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("net.mivorio.dev260045.app439106.Radio86460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("net.mivorio.dev260045.app439106.Radio86460.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = resolvePlaylistMode();
                Playlist expandedPlaylist = Radio86460_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopped even when the manager had no playlist to hand over.
                stopRefreshProgress();
                return;
            }
            if (!"net.mivorio.dev260045.app439106.Radio86460.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app439106.Radio86460.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is on this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button at once and zeroes progress. Stopped resets
                // progress and blanks the title unless statusText is null or already reads
                // no_track. Playing refreshes the whole now-playing view, and Paused shows play
                // and starts the blink. Every state change then redraws the rows.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null
                                && !statusText.equals(getString(net.mivorio.dev260045.app439106.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra reads as position 0.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A non-empty text that arrives while
                // the service is stopped is blanked, unless statusText is null or already reads
                // no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(net.mivorio.dev260045.app439106.R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(net.mivorio.dev260045.app439106.R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if (!"net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
                // An error message replaces the title text; a null message leaves the title as it
                // is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache service's item states with the files on disk and the current playback
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute; the task reads the activity's playlist,
         * services and files through it on the background thread.
         */
        Radio86460 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = NetworkState.isCachingEnabled();
                boolean downloadAllowed = NetworkState.isPreCachingEnabled();
                // With a service, the loop also aligns item states with playback; without one,
                // only the cached files are checked.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, samePlaylist is false, so the
                    // current-item block below is skipped for every row.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so onStop's cancel ends the loop
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached flag is cleared when NetworkState.isCachingEnabled() is
                                // false or the file is gone. A DOWNLOADED record without the flag
                                // becomes complete if its file exists and NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED items are downloaded only when
                                // NetworkState.isPreCachingEnabled() is true and the item is
                                // downloadable and not a live stream. PLAYING or STREAMING marks
                                // on rows other than the service's current item become STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item is marked STREAMING or PLAYING while the service
                            // plays and PAUSED while it is paused; in any other state it is left
                            // unchanged.
                            if (samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setComplete(uri, false);
                                } else {
                                    // Only the file checks run here, and changed is set only when
                                    // a record was actually updated.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the rows only for a run that was not cancelled and
         * changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
