/*
 * Shows a radio station's track list, plays tracks through a bound AudioService and tracks each
 * item's download state through a bound AudioCacheService. The playlist is built from resource
 * arrays, or loaded, expanded and saved by Radio86430_PlaylistManager. The activity passes the
 * playlist object through that manager's static current-playlist slot and learns of results from
 * local broadcasts handled by PlaylistManagerReceiver. Playback changes come back as local
 * broadcasts to AudioServiceReceiver, which updates the title, time, seek bar and play/pause
 * buttons. onStart binds both services and registers the receivers, and onStop undoes all of it;
 * when the cache service connects, CacheSyncTask matches cache records against files on disk.
 * Setting a track as ringtone, notification or alarm sound first passes the write-settings check
 * and then the storage permission check, carrying the request in two pending fields.
 */
package net.mivorio.dev260045.app439106;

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

public class Radio86430 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    /**
     * Obtained in onCreate; all three receivers below are registered and unregistered through this
     * local manager, so they see only broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, onStop unregisters it and sets it back to null, which stops a second registration on
     * repeated starts.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this id does more than show a spinner: onPrepareDialog reads trackInfoItem and
     * starts the task that fetches the track's details.
     */
    private static final int DIALOG_PROGRESS_GETTING_TRACK_INFO = 3;

    // Request codes for context menus
    private static final int SET_RINGTONE = 1;
    /**
     * These three values are used as context menu group ids, as the pendingRequestCode carried
     * through the write-settings dialog and as the requestCode for the storage permission request,
     * so onRequestPermissionsResult can map a grant back to a sound type.
     */
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;

    /**
     * Context menu group ids; each menu item's id carries the list position of the track it was
     * opened on, and onContextItemSelected switches on the group and reads the id.
     */
    private static final int CONTEXT_MENU_OPTION_SHARE = 4;
    private static final int CONTEXT_MENU_SHOW_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_PLAY_CACHED = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;

    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_TRACK = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Both fields are -1 when nothing is pending; pendingRingtoneType holds the track's list
     * position (the idx argument), not a RingtoneManager type, and is later passed to
     * setAsRingtone as the index.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Set by audioConnection.onServiceConnected and cleared only in onDestroy; null until the
     * first connection, so every use checks it.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection.onServiceConnected; while it is null, download and delete actions
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    // UI components
    private TextView trackTitleView;
    /**
     * View references looked up lazily with findViewById when null; onStop clears trackTitleView
     * and seekBar, so after a restart they are looked up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * Last toolbar swatch color other than -1; also painted onto the music controls layout.
     */
    private int toolbarColor;

    /**
     * One Toast is reused by showToast so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Starting tint for the controls until applyToolbarTheme replaces it with a theme or swatch
     * color.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private boolean cacheBound;

    // Service connection
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop; together with serviceBound it keeps
     * onStart from binding a second time while a connection is still pending.
     */
    private boolean bindingInProgress = false;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text given to setTrackTitle; saved in instance state and compared with the no_track
     * string to decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingRequest;
    private Playlist playlist;

    /**
     * Gates both the ringtone entry in the context menu and its handler; the notification, alarm
     * and share flags below work the same way for their entries.
     */
    private boolean ringtoneEnabled = false;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True while the track info dialog should be on screen; saved across recreation and cleared by
     * the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * When set, refreshAdapter or the service connection plays track 0 once both the playlist and
     * the service exist; onCreate sets it false.
     */
    private boolean playFirstOnConnect;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * The sync task started when the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;
    private int lastRotation = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation requested before the options menu created its refresh item;
     * onCreateOptionsMenu replays it, and it is saved in instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the item is
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * -1 means no station chosen; onCreate then fills in the default from StationNameResolver,
     * which the share actions use for their fallback text.
     */
    int stationId = -1;

    /**
     * True when the resource arrays describe a playlist that must be expanded through the playlist
     * manager; controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private SetRingtoneReceiver setRingtoneReceiver;

    private static String getEventName() {
        // Lower-cases "Radio", so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * A named preferences file for shuffle and repeat modes, separate from the per-activity
     * getPreferences file that holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        int sharedPreferencesMode = android.content.Context.MODE_PRIVATE;
        return getSharedPreferences("net.mivorio.dev260045.app439106.AudioActivity", sharedPreferencesMode);
    }

    private void savePlaylist() {
        // The save intent carries only the file name; the playlist itself goes to the manager
        // through setCurrentPlaylist, which must happen before startService so the manager can
        // find it.
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.action.SAVE", null, this,
                Radio86430_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86430_playlist.json");
        Radio86430_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
        // PlaylistManagerReceiver answers the second by expanding the playlist from resources.
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.action.LOAD", null, this,
                Radio86430_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86430_playlist.json");
        // Callers pass 24 hours (86,400,000 ms) for a normal start, or 0 when track info was
        // showing at recreation.
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shuffle mode precedence: the activity's playlist, then the service's current shuffle mode,
     * then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Starts a full rebuild of the playlist: an empty playlist carrying the path, id and modes is
     * placed in the manager's current slot, and the intent names the four resource arrays to build
     * it from.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio86430_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio86430/radio_playlist_4";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The shuffle mode is read before the new playlist replaces anything, so the user's
        // current choice carries over to the expanded list.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio86430_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio86430_track_files);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio86430_track_titles);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio86430_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio86430_track_types);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86430_playlist.json");
        // With this flag the manager saves after expanding, which is why the PLAYLIST_EXPANDED
        // handler does not call savePlaylist as the PLAYLIST_LOADED handler does.
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // PLAYLIST_EXPANDED and the ERROR_EXPANDING status both stop this animation.
        startRefreshAnimation();
    }

    /**
     * Expands the refresh action view if the menu item exists; otherwise only remembers the
     * request in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean delayStart = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            delayStart = false;
        }

        startProgressWhenReady = delayStart;
    }

    /**
     * Collapses the refresh action view if present and drops any remembered request so a later
     * menu build does not restart it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row plus, when a playlist exists, its player state name and
     * current index, in this activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION comes back when no row is fully visible, for example with an empty list, so
        // 0 is stored instead.
        if (firstItem == RecyclerView.NO_POSITION) {
            firstItem = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", firstItem);

                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before onPause returns.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Only the scroll index is read back here; the stored player state and current track are not
     * used by this method.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition;
            scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Attaches an adapter on the first call and afterwards swaps in the current playlist, then
     * restores scroll position and handles one pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86430);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Java precedence makes this isStopped() || (isPaused() && !samePlaylist): a
                // stopped service always starts the track, a paused one only when it holds another
                // playlist, and a playing service is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The auto-play request is consumed even when the check above chose not to play.
                autoPlayTrack = -1;
            } else {
                if (!playFirstOnConnect) {
                    return;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Reached only with both a playlist and a service; without them the playFirstOnConnect
            // request stays for audioConnection to handle.
            playFirstOnConnect = false;
        }
    }

    /**
     * Marks idx current, then asks the service to play it with the TRACK_INDEX extra; nothing is
     * sent when the adapter has no item at idx or the service is not connected, though the current
     * index has already moved.
     */
    private void playTrack(int idx) {
        if (playlist != null) {
            playlist.setCurrentIndex(idx);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(idx) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            // Player type 3 is the value every call site in this activity gives the service.
            audioService.playerType = 3;
            audioService.setRestoreState(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", idx);

            startService(intent);
            // Clearing the view reference makes updateNowPlaying set the title from the service
            // again, because it only writes the title when trackTitleView is null.
            trackTitleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                // When not bound yet, the same play intent is used to bind; onServiceConnected
                // then refreshes the display.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * True when the service's playlist isSameAs this activity's playlist, whatever the playback
     * state; false while either is missing.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            boolean isSame = playlist.isSameAs(audioService.getPlaylist());
            return isSame;
        }
        return false;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then stores its
     * name under PLAYLIST_MODE; a null or empty toastText changes the mode silently, as the
     * options menu does.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", newMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Ignores null or empty text; the single toast is created lazily with empty text and reused.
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

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless both the service and the new playlist exist; if the service has
        // no playlist yet, the new one is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist old = audioService.getPlaylist();
            if (old != null) {
                Playlist.isDebugEnabled();
                // This compares against the playlist field, which the broadcast handlers have
                // already set to newPlaylist, so in practice it asks whether the old and new lists
                // differ in content.
                if (!old.hasSameContent(playlist)) {
                    // A different playlist in the service is left untouched: the method returns
                    // without calling setPlaylist.
                    if (!old.isSameAs(newPlaylist)) {
                        return;
                    }
                    int idx = old.getCurrentIndex();
                    // The old current index is trusted only when its item still matches the
                    // service's current item; otherwise the current item is looked up in the new
                    // list, first as an item and then by URI. Example: old index -1 while the
                    // service plays X, found at position 5 of the new list, gives idx 5.
                    if (idx == -1 || !AudioItem.same(old.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem oldCurrentTrack = audioService.getCurrentItem();
                        if (oldCurrentTrack != null) {
                            idx = newPlaylist.indexOf(oldCurrentTrack);
                            if (idx == -1) {
                                idx = newPlaylist.indexOfUri(oldCurrentTrack.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    // An index not valid in the new list (such as -1 when nothing matched) leaves
                    // the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }
                // Copies the live playback state so the list rows show the same state after the
                // swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Runs off the UI thread to bring cache records in line with the files on disk and with the
     * service's playback; it returns Boolean true when any record changed, and onPostExecute then
     * redraws the list. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio86430 activity;

        @Override
        protected final void onPostExecute(Object result) {
            if (isCancelled()) {
                return;
            }

            boolean anyChanged = (Boolean) result;
            if (anyChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean stateChanged = false;

            // Without a playlist or a bound cache service there is nothing to compare, so the
            // result is false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }

                return Boolean.valueOf(stateChanged);
            }

            // Both settings are read once for the whole pass.
            boolean usesCache = NetworkState.isCachingEnabled();
            boolean preCache = NetworkState.isPreCachingEnabled();

            // Without the audio service only file presence is checked: a cached record whose file
            // is gone is marked incomplete, a DOWNLOADED record becomes complete or resets to NONE
            // depending on its file, and all other records are skipped.
            if (activity.audioService == null) {
                // Not connected to audio service
                int count = activity.playlist.size();
                for (int idx = 0; idx < count && !isCancelled(); ++idx) {
                    AudioItem item = activity.playlist.getItem(idx);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;
                    if (activity.audioCacheService.contains(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        // found also requires caching to be enabled, so with caching off every
                        // record marked cached is set incomplete on this pass. The code relies on
                        // getItem returning a record whenever contains is true.
                        boolean found = usesCache && activity.audioCacheService != null
                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                && new File(activity.audioCacheService.getDirectory(), cacheItem.fileName).exists();
                        if (cacheItem.cached) {
                            if (found) {
                                continue;
                            }
                            activity.audioCacheService.setComplete(url, false);
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }
                            if (found) {
                                activity.audioCacheService.setComplete(url, true);
                            } else {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                            }
                        }
                        stateChanged = true;
                    }
                }

            } else {
                // Connected to audio service
                boolean playingOurPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentTrack;
                if (playingOurPlaylist) {
                    currentTrack = activity.audioService.getCurrentItem();
                } else {
                    currentTrack = AudioItem.empty();
                }

                int count = activity.playlist.size();
                for (int idx = 0; idx < count && !isCancelled(); ++idx) {
                    AudioItem item = activity.playlist.getItem(idx);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;
                    boolean matchesCurrent = item.isSameTrack(currentTrack);

                    if (activity.audioCacheService.contains(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);

                        if (cacheItem.cached) {
                            boolean found = usesCache && activity.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    && new File(activity.audioCacheService.getDirectory(), cacheItem.fileName).exists();
                            if (!found) {
                                activity.audioCacheService.setComplete(url, false);
                                stateChanged = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean found = usesCache && activity.audioCacheService != null
                                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                    && new File(activity.audioCacheService.getDirectory(), cacheItem.fileName).exists();
                            if (found) {
                                activity.audioCacheService.setComplete(url, true);
                            } else {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                            }
                            stateChanged = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // With pre-caching on, queued items that are downloadable and not live
                        // streams are downloaded now; PLAYING or STREAMING marks left on any row
                        // other than the service's current track are reset to STOPPED.
                        if (preCache && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            if (!(playingOurPlaylist && matchesCurrent)) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                stateChanged = true;
                            }
                        }
                    }

                    // The current track's record is marked STREAMING or PLAYING while playing,
                    // PAUSED while paused, and left as is in any other state.
                    if (playingOurPlaylist && matchesCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                            }
                            stateChanged = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                            stateChanged = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(stateChanged);
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws if the STATE extra is missing or not a constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        // The blink timer may have left the time view invisible, so stopping it is
                        // always followed by forcing the view visible.
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // A track being prepared starts from zero: title from the service, pause
                    // button shown, seek bar and time reset.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                    }
                    break;
                    // A pause leaves the time view to the blink timer instead of showing a fixed
                    // time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;
                    case Stopped: {
                        if (seekBar == null) {
                            // onStop clears seekBar, so it is looked up again here before being
                            // reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null && timeCurrentView != null) {
                            blinkRunner.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    default:
                        break;
                }

                // Redraws all rows after any state change so each row's state shows the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string; a non-empty text arriving while the
                // service is stopped blanks the title, unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action)) {
                // An error replaces the track title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Handles the manager's results; LOADED and EXPANDED take the playlist from the manager's
     * static slot, since the broadcast carries no playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean samePlaylist;
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the one this activity had until now.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        samePlaylist = true;
                    } else {
                        samePlaylist = false;
                    }
                } else {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the field is replaced, so the shuffle choice of the previous
                // playlist carries over; repeat is always reset to OFF.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newValue = Radio86430_PlaylistManager.getCurrentPlaylist();
                if (newValue != null) {
                    playlist = newValue;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshAdapter();
                    // A playlist that came from a file is written back after refreshAdapter, which
                    // can change its current index through auto-play.
                    savePlaylist();

                    // updateServicePlaylist can return early without handing over the list, so a
                    // service that held the old list is given the new one here as well.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // After a reload while the service is paused on this list, the blink timer is
                    // restarted to show the paused time.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunner != null) {
                                blinkRunner.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading failed, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        samePlaylist = true;
                    } else {
                        samePlaylist = false;
                    }
                } else {
                    samePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newValue = Radio86430_PlaylistManager.getCurrentPlaylist();
                if (newValue != null) {
                    playlist = newValue;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Stopped even when the manager left no playlist in its slot, so the spinner never
                // keeps running.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status;
                String statusCode = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING triggers any action.
                    status = PlaylistStatus.valueOf(statusCode);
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container onCreate used.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, and callers only pass those three.
     */
    private String getSoundTypeName(int type) {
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
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * Before Android 6.0 apps cannot be denied this setting, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Yes and No share one click listener, which tells them apart by button id; dismissing with
     * Back or outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
        b.setMessage(msg)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = b.create();
        dialog.show();
    }

    /**
     * Saves the pending request, then asks the user to open the system write-settings screen for
     * this package with request code 50; onActivityResult picks it up from there, and No or cancel
     * clears the pending request.
     */
    private void requestWriteSettings(int type, int idx) {
        pendingRequestCode = type;
        pendingRingtoneType = idx;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app439106"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // User cancelled dialog without responding so clear flags
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(message, confirmListener, cancelListener);
    }

    private boolean hasCellularPhone() {
        // Assumes a phone when no TelephonyManager is returned; otherwise any phone type other
        // than PHONE_TYPE_NONE counts.
        boolean hasCellular = true;
        TelephonyManager teleManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (teleManager != null) {
            int type = teleManager.getPhoneType();
            hasCellular = type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasCellular;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only and other states are treated as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        }
        return mounted;
    }

    /**
     * Three paths: with storage permission granted the sound is set right away and the pending
     * request cleared; with a rationale due, a dialog comes first; otherwise the system request is
     * made directly. The last two finish in onRequestPermissionsResult, which needs the pending
     * fields set here.
     */
    private void checkStorageThenSet(int code, int idx) {
        pendingRequestCode = code;
        pendingRingtoneType = idx;

        int check = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (check != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener confirmListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio86430.this, new
                                                String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User cancelled dialog without responding so clear flags
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        };
                showConfirmDialog(message, confirmListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new
                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        } else {
            switch (code) {
                case SET_RINGTONE:
                    setAsRingtone(idx, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION:
                    setAsRingtone(idx, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM:
                    setAsRingtone(idx, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Checks in order: mounted storage, a playlist, an item at idx, not a live stream, then a
     * phone unless the type is not a ringtone; each failure shows a long toast. Example: a device
     * with PHONE_TYPE_NONE is refused TYPE_RINGTONE but may still set TYPE_ALARM.
     */
    private void setAsRingtone(int idx, int type) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (null != playlist) {
            AudioItem item = playlist.isValidIndex(idx) ? playlist.getItem(idx) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                if (hasCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                    // The actual work is done by SetRingtoneService, which receives the item, the
                    // playlist folder and the type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        // -1 means the swatch has no color; the previous toolbar color and controls background are
        // then kept.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarTheme(titleTextColor);
    }

    /**
     * A textColor of -1 asks for the toolbar theme's text color; if the theme attribute is
     * missing, the existing accent color stays. The accent then tints the play, pause and stop
     * icons and colors the title and time text.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                accentColor = textColor;
            }
        } else {
            accentColor = textColor;
        }

        secondaryColor = accentColor;

        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            // The secondary color starts equal to the accent and is replaced by the theme's
            // secondary text color when a toolbar theme exists.
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), accentColor);
        }

        {
            ImageView iv = (ImageView) findViewById(R.id.play);
            if (iv != null) {
                iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            ImageView iv = (ImageView) findViewById(R.id.pause);
            if (iv != null) {
                iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }

        {
            TextView tv = (TextView) findViewById(R.id.track_title);
            if (tv != null) {
                tv.setTextColor(accentColor);
            }
        }

        {
            TextView tv = (TextView) findViewById(R.id.time_current);
            if (tv != null) {
                tv.setTextColor(accentColor);
            }
        }

        {
            ImageView iv = (ImageView) findViewById(R.id.stop);
            if (iv != null) {
                iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored, so a click that reports no adapter position plays
        // nothing.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position leaves the menu empty; an item that is null still gets a generic
        // header and the sound and share entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                // The cache actions that onContextItemSelected handles, offered by the item's
                // cache record.
                addCacheMenuItems(menu, position, audioItem, audioCacheService, CONTEXT_MENU_CANCEL_DOWNLOAD, CONTEXT_MENU_DOWNLOAD, CONTEXT_MENU_PLAY_CACHED, CONTEXT_MENU_DELETE, CONTEXT_MENU_RESET_TRACK);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is also hidden on devices without a phone, matching the check in
            // setAsRingtone.
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_MENU_OPTION_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // An item id of -1 goes straight to the superclass; any group handled below returns true,
        // even when its enable flag stops the action.
        if (id != -1) {
            int group = item.getGroupId();
            switch (group) {
                case SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // Sound choices check write-settings permission first and storage
                        // permission second; requestWriteSettings resumes the chain through
                        // onActivityResult after the settings screen.
                        if (canWriteSettings()) {
                            checkStorageThenSet(SET_RINGTONE, id);
                        } else {
                            requestWriteSettings(SET_RINGTONE, id);
                        }
                    }
                    break;
                case SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStorageThenSet(SET_NOTIFICATION, id);
                        } else {
                            requestWriteSettings(SET_NOTIFICATION, id);
                        }
                    }
                    break;
                case SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStorageThenSet(SET_ALARM, id);
                        } else {
                            requestWriteSettings(SET_ALARM, id);
                        }
                    }
                    break;
                case CONTEXT_MENU_OPTION_SHARE:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                // The share text is the track description, with the station name
                                // as fallback, sent as plain text through ACTION_SEND.
                                String text = describeTrack(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, StationNameResolver.getStationName(this, stationId));
                                }
                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                String message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the chosen row is the current track of the
                        // playlist the service is playing.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                            audioService.playerType = 3;
                            audioService.setRestoreState(false);
                            Intent intent;
                            intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                            audioService.playerType = 3;
                            audioService.setRestoreState(false);
                            Intent intent;
                            intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Live streams and items that are not downloadable are skipped; a bound
                        // cache service downloads directly, otherwise an intent starts the
                        // download with AUTOPLAY false.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            Intent intent;
                            if (audioCacheService == null) {
                                intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY_TRACK:
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_PLAY_CACHED:
                {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own IdGenerator request code, so the
                            // play and load intents are not taken as matches of other pending
                            // intents with the same action.
                            int playIntentRequestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", id);
                            playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio86430_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio86430_PlaylistManager.createLoadIntent(this, "Radio86430_playlist.json");
                            playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            PendingIntent playIntentSender = PendingIntent.getService(this, playIntentRequestCode, playIntent, 0);
                            // A null PendingIntent means playback cannot be scheduled, so the user
                            // sees an error toast instead.
                            if (playIntentSender != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playIntentSender);
                                } else {
                                    Intent downloadIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT", playIntentSender);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                String message = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                case CONTEXT_MENU_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            Intent intent;
                            if (audioCacheService == null) {
                                intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.delete(audioItem.uri);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHOW_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Stores the item and shows the progress dialog; the fetch itself
                            // starts in onPrepareDialog for DIALOG_PROGRESS_GETTING_TRACK_INFO.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_RESET_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the track the service is playing from this list, the player is
                        // released and its saved progress set to 0; for any other track only the
                        // progress is reset, and only when the cache service is bound.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                            audioService.playerType = 3;
                            audioService.setRestoreState(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(id), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(id), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Applies the mode to the service and the activity's playlist, stores its name under
     * REPEAT_MODE and shows the toast when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", newMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Acts only while the service holds this activity's playlist; shows position as text (0:00
     * when -1 or no current track), sets the title only when trackTitleView was cleared, and
     * starts the one-second progress updates while playing.
     */
    private void updateNowPlaying() {

        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while playing this activity's playlist; in every other case play is
        // shown, so exactly one of the two is visible when both exist.
        boolean showPause = isPlaying && isCurrentPlaylistPlaying();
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

    private void setTrackTitle(String text) {
        // statusText is recorded even when no title view exists, so it still reaches
        // onSaveInstanceState.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the URI for
     * link items, falls back to the URI when there is no title, and wraps the result in the
     * listening_to string. Example: title "Song", album "A", year "1999", no artist gives "Song
     * (A, 1999)".
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String title = item.title;
                String year = item.year;
                String artist = item.artist;
                String album = item.album;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }

                if (item.isLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;

                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Contents of the track info dialog: filled by showTrackInfo, saved and restored with instance
     * state, and read by onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Clears the pending fetch state, then on the handler replaces the progress dialog with the
     * info dialog. With station info present, its title is added after a blank line, and status,
     * listeners, peak, maximum and bitrate become the Shoutcast section.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);

                    String shoutcastText = "";
                    if (info != null && info != StationInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        String infoTitle = item.title;
                        if (info.getTitle().length() > 0) {
                            infoTitle = item.title + lineSeparator + lineSeparator + info.getTitle();
                        }
                        trackInfoTitle = infoTitle;

                        // Any status other than 0 is shown as online.
                        String status = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
                                info.bitrate);

                        shoutcastText = status +
                                lineSeparator +
                                currentListeners +
                                lineSeparator +
                                peakListeners +
                                lineSeparator +
                                maxListeners +
                                lineSeparator +
                                bitrate;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml; a live stream whose URI equals
     * lastBadHtml gets empty station info instead of a new request.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio86430_activity_title);

        // The controls are inflated from radio_controls into the stub; with NO_ID the inflated
        // root keeps its own id, and a null result hides the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsLayout = controlsStub.inflate();
            if (controlsLayout == null) {
                controlsStub.setVisibility(View.GONE);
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

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; the code below uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNameResolver.getDefaultStationId(this);
        }

        // This local shadows the field and is also true when a fetch was in progress at save time
        // (trackInfoItem restored), which forces a fresh playlist load below.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {

            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;

            // Keys must match the ones written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not auto-play
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // If the manager is already loading, this activity waits for its broadcast and only
        // restarts the spinner when an expansion is running; otherwise an expandable list is
        // loaded from file and a fixed list is built from resources right away.
        if (!Radio86430_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio86430_track_types,
                    R.array.Radio86430_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, a one-day limit; 0 is used when track info
                // was showing at recreation.
                long maxAgeMilliSecs = 24 * 60 * 60 * 1000;
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMilliSecs = 0;
                }
                loadPlaylist(maxAgeMilliSecs);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio86430/radio_playlist_4";
                builder = builder.fromResources(this,
                        R.array.Radio86430_track_files,
                        R.array.Radio86430_track_titles,
                        R.array.Radio86430_track_descriptions,
                        R.array.Radio86430_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio86430_track_types,
                        R.array.Radio86430_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio86430_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wind = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wind.getDefaultDisplay();
        if (null != display) {
            lastRotation = display.getRotation();
        }

        // -1 makes the initial tint come from the toolbar theme until a swatch arrives.
        applyToolbarTheme(-1);
    }

    /**
     * Saved scroll offset of the track info dialog, restored by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Compared with a live stream's URI in isNewHtml; restored from instance state.
     */
    volatile String lastBadHtml;
    /**
     * List position to play once the service and playlist are ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Binds the audio service with a START intent and player type 3, binds the cache service,
     * registers the three receivers, then refreshes the display from any service reference still
     * held.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);

            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app439106.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateNowPlaying();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves scroll position and player state every time the activity leaves the foreground.
        saveListPosition();

        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable lists are written back to file on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Radio86430_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // The sync task reaches into this activity, so it is cancelled before the services it uses
        // are unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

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

        // Views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Writes the state onCreate reads back; the dialog scroll offset is taken from the live scroll
     * view only while track info is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    int pos = scroll.getScrollY();
                    trackInfoScrollY = pos;
                    outState.putInt("TrackInfoScrollY", pos);
                }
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
     * On connect, adopts the service's playlist object when it isSameAs this one, so the adapter
     * and service share one instance; gives this playlist to a service that has none or an empty
     * one; leaves a different non-empty one alone. Then any auto-play request runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;

            updateNowPlaying();

            if (null != audioService && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }
                }

            }

            if (playlist != null && audioService != null) {
                Playlist old = audioService.getPlaylist();
                if (old != null && old.size() != 0) {
                    if (playlist.isSameAs(old)) {
                        playlist = old;

                        audioService.playerType = 3;
                        audioService.setRestoreState(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(old);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.playerType = 3;
                    audioService.setRestoreState(false);
                }
                if (autoPlayTrack >= 0) {
                    // Unlike refreshAdapter, this plays the requested track without checking the
                    // service's playback state.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * On connect, sets the cache file, merges this station's cache file into it, then starts
     * CacheSyncTask so the sync sees the merged records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio86430_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio86430.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this playlist to the service and starts its current index, or 0 when
            // there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);

                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (null != audioService) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (null != audioService) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service when it plays this playlist; otherwise only
            // the list's own current index moves and the rows are redrawn.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The indicator toggles between sequential and shuffle; the repeat indicator cycles
            // OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                        break;
                }
        }
    }

    /**
     * Created with the track info dialog; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; a spinner requested before the
        // menu existed is started now that the item is known.
        if (needRefreshAction) {
            MenuItem refreshItem = menu.findItem(R.id.refresh);
            refreshMenuItem = refreshItem;
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        int id = item.getItemId();

        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            // The shuffle cases leave processed false, so the superclass also receives these
            // items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    processed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            case R.id.share:
                // Share text priority: the service's now playing text (unless it is no_track) plus
                // the link for link items, then the description of the list's current item, then
                // the station name.
                String shareSubject = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            shareSubject = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isLink()) {
                        String link = audioItem.uri;
                        if (shareSubject.length() > 0) {
                            shareSubject += " ";
                        }
                        shareSubject += link;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareSubject = describeTrack(playlist.getCurrentItem());
                }

                if (shareSubject.length() == 0) {
                    shareSubject = getString(R.string.listening_to, StationNameResolver.getStationName(this, stationId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareSubject);
                startActivity(sendIntent);

                processed = true;
        }

        if (processed) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Created with the activity; showTrackInfo and the track info callbacks post their UI work to
     * it.
     */
    private final Handler handler = new Handler();

    /**
     * trackInfoItem is non-null while a fetch for it is pending; it is saved across recreation so
     * the progress dialog can restart the fetch.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;

    /**
     * Each tick flips the time view between visible and invisible; the state handlers start it on
     * pause and stop it on play, prepare and stop.
     */
    private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                int visibility;
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }

                timeCurrentView.setVisibility(visibility);

                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    /**
     * Shows the service's position on the seek bar and time text and posts itself again after 1000
     * ms while playing; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_PROGRESS_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                String message = getString(R.string.getting_track_info);
                progress.setMessage(message);
                progress.setIndeterminate(true);
                // Cancelling the spinner cancels a running fetch and removes the dialog so the
                // next request builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The managed dialog is built once and kept until removeDialog, so later
                // showDialog calls only run onPrepareDialog to refill it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int buttonIdx) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, Shoutcast, description) is hidden with its
            // heading and divider when empty; the title falls back to track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        text = getString(R.string.track_has_no_title);
                    } else {
                        text = trackInfoTitle;
                    }
                    textView.setText(text);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it happens after the description text is laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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
        } else if (id == DIALOG_PROGRESS_GETTING_TRACK_INFO) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams fetch station info with StreamInfoTask unless their URI equals
                // lastBadHtml; other items read tags from an asset or a URL through one shared
                // callback.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask.DownloadListener delegate = new RadioDownloadListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(delegate);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StationInfo.empty());
                    }
                } else {
                    trackInfoItem = item;

                    TrackInfoCallback delegate = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            // A null result and a non-empty result both go to
                            // RadioTrackInfoCallback; only TrackInfo.empty() ends in an error
                            // toast.
                            if (result == null) {
                                new RadioTrackInfoCallback(Radio86430.this, item).onTrackInfo(result);
                            } else if (result == TrackInfo.empty()) {
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);

                                            String message = getString(R.string.error_finding_track_info, item.title);
                                            Toast.makeText(Radio86430.this,
                                                    message, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            } else {
                                new RadioTrackInfoCallback(Radio86430.this, item).onTrackInfo(result);
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(delegate);
                        trackInfoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A playlist folder is prepended to the asset path, so folder "music"
                            // and URI "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which lands in the error toast below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);

                                        String message = getString(R.string.error_error_opening_track, item.title);
                                        Toast.makeText(Radio86430.this,
                                                message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(delegate);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No item to fetch, as when state was restored without one, so the spinner is
                // replaced by an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                            String message = getString(R.string.error_getting_track_info);
                            Toast.makeText(Radio86430.this, message, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the code used by requestWriteSettings; the chain resumes only if permission is
            // now granted and both pending values are still set.
            case 50:
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        checkStorageThenSet(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code is the SET_* value, and pendingRingtoneType supplies the list position;
        // a denial does nothing.
        switch (requestCode) {
            case SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio86430_activity_title);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are rechecked on restart: an EXPANDED status runs a new expansion
        // and a SAVED status reloads the file with a one-day limit.
        if (playlistExpandable) {
            AdManager.resetContentAd();
            PlaylistStatus status = Radio86430_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMilliSecs);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // Cancels any running fetch and drops the item and service references so the callbacks
        // hold nothing from this activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }
}
