/*
 * Shows a radio station playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps records of downloaded copies of list items.
 * The playlist is either built straight from string-array resources in onCreate or loaded and
 * expanded by the Radio86433_PlaylistManager service, which hands it back through a static shared
 * slot plus a local broadcast caught by PlaylistManagerReceiver. Commands go out as intents
 * started on the services, and playback state comes back as local broadcasts that
 * AudioServiceReceiver turns into title, time, seek bar and play/pause button updates. onStart
 * binds both services and registers three receivers, and onStop undoes all of it, so service
 * references and receivers only work between those two calls. Setting a ringtone, notification or
 * alarm sound passes through a write-settings check and then a storage permission check, carrying
 * the request across the asynchronous dialogs and callbacks in two pending fields.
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

public class Radio86433 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * -1 means no station chosen yet; onCreate replaces it with
     * StationNameResolver.getDefaultStationId, and share text falls back to that station's name
     * when no track text can be built.
     */
    int stationIndex = -1;

    @Override
    public String[] getParentClassNamesArray() {
        // Supplies the base activity with the class names listed in the activity_000_classes
        // string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Posted through the handler by onPrepareDialog when progress dialog 3 is prepared but no
     * trackInfoItem is set, so the progress dialog does not stay on screen with nothing loading.
     */
    static class ResetTrackInfoRunnable implements Runnable {
        private final Radio86433 radio86433;

        public ResetTrackInfoRunnable(Radio86433 radio86433) {
            this.radio86433 = radio86433;
        }

        @Override
        public void run() {
            // removeDialog also discards the dialog instance, so the next showDialog(3) builds it
            // again and runs onPrepareDialog from scratch.
            radio86433.removeDialog(3);
            radio86433.showingTrackInfo = false;
        }
    }

    /**
     * Holds the requested sound type (1 ringtone, 2 notification, 3 alarm) while permission
     * dialogs are open; the same value doubles as the runtime permission request code, and -1
     * means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    /**
     * Row position of the item the pending sound request is for; it is always set and cleared
     * together with pendingPermissionCode.
     */
    private int pendingItemId = -1;
    /**
     * Set when audioConnection connects and cleared in onDestroy; every use checks for null
     * because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    /**
     * True between cacheConnection connecting and onStop unbinding; onStart only binds again when
     * it is false.
     */
    private boolean cacheBound;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists, saved in the
     * instance state and compared against the no_track string to decide whether to clear the
     * title.
     */
    private String statusText;

    /**
     * On API 23 and later the write-settings grant can be withdrawn by the user, so it is read
     * from Settings.System.canWrite each time; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The pending pair is stored before the dialog opens so that onActivityResult can replay the
     * request after the user comes back from the system settings screen; every way of declining
     * clears it.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        pendingPermissionCode = type;
        pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancelled
                            pendingPermissionCode = -1;
                            pendingItemId = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // This action string is the system screen for granting write-settings
                            // access; the package Uri opens it on this app's entry, and request
                            // code 50 is the one onActivityResult waits for.
                            Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            settingsIntent.setData(Uri.parse("package:net.mivorio.dev260045.app439106"));
                            startActivityForResult(settingsIntent, 50);
                            break;
                        default:
                            // Cancelled
                            pendingPermissionCode = -1;
                            pendingItemId = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelled
                    pendingPermissionCode = -1;
                    pendingItemId = -1;
                }
            }
        );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not consulted; whether access was granted is read again from
        // canWriteSettings, and only a fully set pending pair is replayed into the storage
        // permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingItemId != -1)
                    applySoundWithPermission(pendingPermissionCode, pendingItemId);
            } else {
                pendingPermissionCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second gate after write settings: the sound is only handed to startSetRingtoneService once
     * storage write permission is held, otherwise the permission is requested with the sound type
     * as request code and the work resumes in onRequestPermissionsResult.
     */
    private void applySoundWithPermission(int type, int itemId) {
        pendingPermissionCode = type;
        pendingItemId = itemId;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // Asking user if explanation is needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously*. After the
                // user sees the explanation, try again to request the permission.

                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancelled
                                    pendingPermissionCode = -1;
                                    pendingItemId = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending sound type, 1 to 3, which
                                    // onRequestPermissionsResult switches on to know which sound
                                    // to set.
                                    ActivityCompat.requestPermissions(Radio86433.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionCode);
                                    break;
                                default:
                                    // Cancelled
                                    pendingPermissionCode = -1;
                                    pendingItemId = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelled
                            pendingPermissionCode = -1;
                            pendingItemId = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        } else {
            // Already have permission
            switch (type) {
                // Menu codes map onto the ringtone type values the service and getSoundTypeName
                // use: 1 to 1, 2 to 2 and 3 to 4, so an alarm request for row 7 starts the service
                // with (7, 4).
                case 1:
                    startSetRingtoneService(itemId, 1);
                    break;
                case 2:
                    startSetRingtoneService(itemId, 2);
                    break;
                case 3:
                    startSetRingtoneService(itemId, 4);
                    break;
                default:
                    break;
            }
            // The pending pair is cleared here only on this direct path; on the request path it
            // must survive until onRequestPermissionsResult reads pendingItemId.
            pendingPermissionCode = -1;
            pendingItemId = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type passed to requestPermissions, mapped again 1 to 1, 2
        // to 2 and 3 to 4; pendingItemId still holds the row position from
        // applySoundWithPermission.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted - start service
                    startSetRingtoneService(pendingItemId, 1);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted - start service
                    startSetRingtoneService(pendingItemId, 2);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted - start service
                    startSetRingtoneService(pendingItemId, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reached for every request code, including those forwarded to super, so any pending sound
        // request is dropped once a permission result arrives.
        pendingPermissionCode = -1;
        pendingItemId = -1;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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

    /**
     * Registered with the local broadcast manager in onStart and unregistered in onStop, so it
     * only sees playback broadcasts while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored entirely, so playback started from
            // elsewhere does not rewrite this screen's title, time or buttons.
            if (!isPlayingThisPlaylist()) return;

            if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf needs the exact constant name in the STATE extra; an
                // unknown name throws IllegalArgumentException and a missing extra throws
                // NullPointerException.
                AudioService.PlaybackState trackState = AudioService.PlaybackState.valueOf(state);

                // Preparing resets the time to 0:00 and shows the pause button with the service's
                // now-playing text; Stopped resets progress and blanks the title unless it already
                // shows the no_track text; Playing refreshes from the service; Paused shows play
                // and starts the time text blinking.
                switch (trackState) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so per-row playback and cache indicators
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra feeds both the seek bar progress and the formatted time
                // text, so both use the same unit; the seek bar reference may be null after onStop
                // cleared it, in which case only the text is updated.
                int position;
                if (seekBar != null) {
                    position = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    position = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string; a real text that arrives
                // while the service is stopped and the title shows something other than no_track
                // becomes an empty title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action)) {
                // A null ERROR_MESSAGE leaves the title unchanged; otherwise the message replaces
                // the track title and statusText.
                String message = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }

    /**
     * Obtained in onCreate; all three receivers are registered through it, so they only receive
     * broadcasts sent inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Looks the view up again by id whenever the cached reference is null, which happens after
     * onStop or before the controls are first touched.
     */
    private void setCurrentTimeText(String currentTime) {
        // Cached View reference went null
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(currentTime);
    }

    /**
     * Inflated by onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState; null
     * until the info dialog has been created once.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView, saved in onSaveInstanceState and reapplied
     * by onPrepareDialog so the dialog reopens at the same place after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields are filled by fillTrackInfo, read by onPrepareDialog(2) and saved
     * in and restored from the instance state, so the info dialog can be redrawn after recreation
     * without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while info for this item is being fetched; it is saved under GETTING_TRACK_INFO,
     * and onCreate treats its presence as an unfinished fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running info loader; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item uri by isNewBadHtml and carried through the instance state under
     * LAST_BAD_HTML.
     */
    volatile String lastBadHtml;

    /**
     * The playlist is placed in the manager's shared slot before the SAVE intent is started, so
     * the slot already holds it when the intent goes out; the file name matches the one
     * loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("net.mivorio.dev260045.app439106.Radio86433.PlaylistManager.action.SAVE", null, this,
            Radio86433_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86433_playlist.json");
        Radio86433_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Background pass that reconciles AudioCacheService records with the files on disk, the
     * caching settings and the current playback state, returning whether any record changed so
     * onPostExecute knows to redraw; cacheConnection starts it with radio already set, and onStop
     * cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio86433 radio;

        @Override
        protected final Object doInBackground(Object[] objs) {
            Playlist playlist = radio.playlist;
            boolean dirty = false;

            if (playlist != null && radio.cacheService != null) {
                // wifi holds NetworkState.isCachingEnabled() and gates whether finished downloads
                // count as cached; metered holds isPreCachingEnabled() and gates starting queued
                // downloads.
                boolean wifi = NetworkState.isCachingEnabled();
                boolean metered = NetworkState.isPreCachingEnabled();

                if (radio.audioService != null) {
                    boolean trackPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item, so item.isSameTrack is expected to be false for every row.
                    AudioItem currentItem = (trackPlaying) ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = radio.playlist.size();
                    dirty = false;
                    // The loop checks isCancelled on every row so onStop's cancel ends it early;
                    // null items are skipped without touching the cache.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = radio.playlist.getItem(index);
                        if (item == null) continue;

                        String url = item.uri;
                        boolean trackIsCurrent = item.isSameTrack(currentItem);

                        if (radio.cacheService.contains(url)) {
                            CacheItem cacheItem = radio.cacheService.getItem(url);
                            // A pinned entry stays pinned only while caching is on and while its cache
                            // file is still on disk. Otherwise it is unpinned and the list is
                            // marked for redraw.
                            if (cacheItem.cached) {
                                if (!(wifi && radio.cacheFileExists(cacheItem.fileName))) {
                                    radio.cacheService.setComplete(url, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifi && radio.cacheFileExists(cacheItem.fileName)) {
                                    radio.cacheService.setComplete(url, true);
                                } else {
                                    radio.cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                            // This reads the state captured by getItem above. If the calls above
                            // changed the entry, this snapshot may be out of date.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads are started here only when pre-caching is on, and
                            // only for cacheable, non-live items.
                            if (metered && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) radio.cacheService.download(item.uri);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!trackPlaying || !trackIsCurrent)) {
                                radio.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                dirty = true;
                            }
                        }
                        // The current row's record is rewritten from the live service state even
                        // if it had no record before: playing and streaming gives STREAMING,
                        // playing otherwise PLAYING, paused PAUSED; a stopped service leaves it
                        // untouched through continue.
                        if (trackPlaying && trackIsCurrent) {
                            CacheItem.CacheState state;

                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!radio.audioService.isPaused()) continue;
                                state = CacheItem.CacheState.PAUSED;
                            }
                            radio.cacheService.setState(url, state);
                            dirty = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the cached and DOWNLOADED reconciliation
                    // runs; playback states are left as they are.
                    int count = radio.playlist.size();
                    dirty = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = radio.playlist.getItem(index);
                        if (item == null) continue;

                        String url = item.uri;

                        if (radio.cacheService.contains(url)) {
                            CacheItem cacheItem = radio.cacheService.getItem(url);
                            if (cacheItem.cached) {
                                // A complete entry whose file is still present with caching on
                                // needs no change; otherwise it is unpinned and, like the
                                // DOWNLOADED cases, marks the list dirty.
                                if (wifi && radio.cacheFileExists(cacheItem.fileName)) continue;
                                radio.cacheService.setComplete(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                if (wifi && radio.cacheFileExists(cacheItem.fileName)) {
                                    radio.cacheService.setComplete(url, true);
                                } else {
                                    radio.cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            dirty = true;
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }
            // True when any record changed during the pass, which decides whether the list is
            // redrawn.
            return dirty;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // doInBackground always returns a Boolean, so the cast holds; the list is redrawn only
            // if the task was not cancelled, something changed and the RecyclerView still exists.
            Boolean dirty = (Boolean) obj;
            if (!isCancelled() && dirty && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Set and executed when the cache service connects, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Null or empty messages show nothing; one Toast is created lazily and reused, so quick
     * successive toggles update its text instead of building a new toast each time.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) return;

        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Created on the first showToast call and kept for the activity's lifetime.
     */
    private Toast toast = null;

    /**
     * The activity's playlist and the service's playlist can be different objects, so the mode is
     * set on both and then written synchronously under PLAYLIST_MODE; a null or empty message
     * skips the toast, which the options menu relies on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) playlist.shuffleMode = mode;
        Playlist svcPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) svcPlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * The repeat mode reaches the service through its setter rather than a playlist field, is set
     * on the activity's playlist and is stored under REPEAT_MODE; a null message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * The control views are cached lazily and looked up again when null; onStop clears
     * trackTitleView and seekBar, and playTrack clears trackTitleView.
     */
    private ImageButton stopButton;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private AudioCacheService cacheService;
    /**
     * On connect the cache service is set before the sync task starts, because the task reads
     * radio.cacheService on its background thread.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service through its reference field. A null result from get()
            // would fail at the setCurrentFile call below.
            cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;

            // The cache service is pointed at its current data file and then given this screen's
            // own cache file through loadAndMerge before any reconciliation runs.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio86433_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.radio = Radio86433.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flags are cleared on disconnect; cacheService keeps its old reference.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Negative positions such as RecyclerView's -1 for a row without a position are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The pause button is shown only when asked and the service holds this playlist; exactly one
     * of play and pause is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

        showPause = showPause && isPlayingThisPlaylist();

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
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
     * Play, pause and stop are sent as intents to the service's own class using the action strings
     * it reports; prev and next only go to the service when it plays this playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        if (id == R.id.play) {
            // Play
            if (audioService != null) {
                // The service is given this playlist before the play intent, and the track index
                // comes from the playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", index);
                intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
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
            // When the service is busy with another list, prev and next only move this playlist's
            // current index and redraw the rows, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            boolean isShuffle = (getPlaylistMode() != Playlist.ShuffleMode.SEQUENTIAL);

            if (!isShuffle) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Toggle repeat mode
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            // Each press moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no
            // playlist the mode reads as OFF, so the first press selects ONE_TRACK.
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

    /**
     * Every menu entry carries the action in its group id and the row position in its item id;
     * onContextItemSelected decodes both, so groups 1 to 4, 6 and the cache codes 11 to 19 must
     * match its switch.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position leaves the menu empty, with no title and no entries.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            // The cache actions that onContextItemSelected handles, offered by the item's cache
            // record.
            addCacheMenuItems(menu, position, item, cacheService, 13, 12, 11, 19, 18);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone, notification and alarm entries are off by default through their flags, and the
        // ringtone entry additionally needs telephony; sharing is on by default.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds the share text for an item: with title Song, artist A and year 1999 but no album the
     * inner text is Song (A, 1999); link items append their uri after a space; an item without a
     * title uses its uri alone; a null item yields an empty inner text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";

        if (item != null) {
            String url;
            String nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String nowArtist = item.artist;
                String nowAlbum = item.album;
                String nowYear = item.year;
                boolean hasArtist = (nowArtist != null && nowArtist.length() > 0);
                boolean hasAlbum = (nowAlbum != null && nowAlbum.length() > 0);
                boolean hasYear = (nowYear != null && nowYear.length() > 0);

                title = nowPlaying;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += nowArtist;
                        if (hasAlbum) title += ", " + nowAlbum;
                        if (hasYear) title += ", " + nowYear;
                    } else if (hasAlbum) {
                        title += nowAlbum;
                        if (hasYear) title += ", " + nowYear;
                    } else if (hasYear) {
                        title += nowYear;
                    }
                    title += ")";
                }

                url = item.uri;
                if (item.isLink()) {
                    if (title.length() > 0) title += " ";
                    title += url;
                }
            } else {
                url = item.uri;
                if (url != null && url.length() > 0) title = url;
            }
        }

        // The inner text is always wrapped in the listening_to format string, even when it is
        // empty.
        return getString(R.string.listening_to, title);
    }

    /**
     * Takes the ringtone type values 1, 2 and 4, not the menu codes 1 to 3; any other value throws
     * IllegalArgumentException, so callers must map alarm code 3 to 4 first.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Compares the storage state with MEDIA_MOUNTED, the read-write mounted state, so read-only or
     * removed storage counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The item id is the row position set by onCreateItemContextMenu and the group id the action;
     * unknown groups and an id of -1 fall through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int id;
        AudioItem currentItem;
        String title;
        RecyclerView.Adapter adapter;

        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
            // Each sound entry re-checks its feature flag, then goes straight to the storage check
            // when settings are writable, or first asks for write-settings access, which resumes
            // through onActivityResult.
            case 1:
                // Set ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        applySoundWithPermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                // Set notification sound
                if (notificationEnabled) {
                    if (canWriteSettings())
                        applySoundWithPermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                // Set alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings())
                        applySoundWithPermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                }
                break;
            // The share text is built from the chosen row, with the station name as fallback; a
            // missing playlist or item shows an error toast and nothing is shared.
            case 4:
                // Share audio item
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            title = buildNowPlayingText(currentItem);
                            if (title.length() == 0) {
                                String name = StationNameResolver.getStationName(this, stationIndex);
                                title = getString(R.string.listening_to, name);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            id = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        id = R.string.error_no_playlist;
                        Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                }
                break;
            // trackInfoItem must be set before showDialog(3), because onPrepareDialog(3) reads it
            // to decide which loader to start.
            case 6:
                // Show track info
                if (playlist != null) {
                    currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        trackInfoItem = currentItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and play only applies to downloadable items that are not live streams;
            // other rows are ignored without a message.
            case 11:
                // Download and play
                if (playlist != null) {
                    currentItem = playlist.getItem(position);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator request code, so it is not
                        // matched with an earlier PendingIntent for the same service and action.
                        int requestCode = IdGenerator.nextId();

                        Playlist svcPlaylist = playlist;
                        title = currentItem.title;

                        // When fired, this intent starts AudioService playing this row with player
                        // type 3, identifies the playlist and manager prefix, and carries a nested
                        // PendingIntent for loading the same playlist file.
                        Intent activateIntent = new Intent(
                            "net.mivorio.dev260045.app439106.audio.action.PLAY", null, this, AudioService.class);
                        activateIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", position);
                        activateIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                        if (svcPlaylist != null)
                            activateIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID", svcPlaylist.id);
                        activateIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio86433_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            activateIntent.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", title);

                        Intent loadIntent = Radio86433_PlaylistManager
                            .createLoadIntent(this, "Radio86433_playlist.json");
                        activateIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, activateIntent, 0);
                        // With the cache service bound the download starts directly with the play
                        // PendingIntent; otherwise a DOWNLOAD intent with AUTOPLAY true carries
                        // the same PendingIntent to the unbound service.
                        if (pendingIntent != null) {
                            if (cacheService != null)
                                cacheService.startDownload(currentItem.uri, false, true, pendingIntent);
                            else {
                                intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            id = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, id, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download uses the same eligibility rule as download and play but sends
            // AUTOPLAY false, or calls download on the bound service.
            case 12:
                // Download
                if (playlist != null) {
                    currentItem = playlist.getItem(position);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", currentItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(currentItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    currentItem = playlist.getItem(position);
                    if (currentItem != null) cacheService.cancelDownload(currentItem.uri);
                }
                break;
            // Both play codes start the row through playTrack, the same path as a tap on the row.
            case 14:
            case 15:
                // Play
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if (audioService != null) {
                    boolean trackPlaying = false;
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))
                            trackPlaying = true;
                    }
                    if (trackPlaying) {
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null) {
                    boolean trackPlaying = false;
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))
                            trackPlaying = true;
                    }
                    if (trackPlaying) {
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Skip the track if it is playing and reset its cache priority
                if (audioService != null && playlist != null) {
                    boolean trackPlaying = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position))
                        trackPlaying = true;
                    boolean dirty = false;
                    if (trackPlaying) {
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        audioService.releasePlayer();
                        if (cacheService != null) cacheService.setProgress(playlist.getItemUri(position), 0);
                        dirty = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                        dirty = true;
                    }
                    if (dirty) {
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Remove
                if (playlist != null) {
                    currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", currentItem.uri);
                            startService(intent);
                        } else {
                            cacheService.delete(currentItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every recognised group returns true, even when its guards skipped the action.
        return true;
    }

    /**
     * Used for the control icons and texts until applyToolbarColor replaces it.
     */
    private int primaryColor = 0xdfffffff;

    /**
     * A value of -1 takes the text color of the toolbar_theme attribute; if that attribute is not
     * set, the previous primaryColor is kept; any other value is used as given.
     */
    private void applyToolbarColor(int newColor) {
        int theme;
        Context themeColor;

        if (newColor == -1) {
            theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.createThemedContext(this, theme);
                primaryColor = ThemeUtils.getTextColor(themeColor);
            }
        } else {
            primaryColor = newColor;
        }

        // The secondary color is the theme's secondary text color, if it has one. Without a theme
        // it equals the primary color.
        secondaryColor = primaryColor;
        theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            themeColor = ThemeUtils.createThemedContext(this, theme);
            secondaryColor = ThemeUtils.getSecondaryTextColor(themeColor, primaryColor);
        }

        // Play, pause, stop, the title and the time text all get the primary color; the icons are
        // tinted with SRC_IN so only their shape keeps its alpha.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) title.setTextColor(primaryColor);
        title = (TextView) findViewById(R.id.time_current);
        if (title != null) title.setTextColor(primaryColor);
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Background color of the music_controls layout, taken from the toolbar swatch.
     */
    private int controlsColor;

    /**
     * A primary swatch of -1 leaves the controls background as it is; the secondary swatch becomes
     * the control color, and -1 there falls back to the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            controlsColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(controlsColor);
        }
        applyToolbarColor(secondaryColor);
    }

    /**
     * statusText is recorded before the view is touched, so the title is still saved in the
     * instance state when the view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        // Cached View reference went null
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * The playlist's current index moves first, even if no playback can start; the item is read
     * from the adapter, and with no adapter item or no service nothing is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
            (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setRestoreState(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the title view makes updatePlaybackUi read the service's now-playing text
            // again, because it only sets the title while trackTitleView is null.
            trackTitleView = null;
            // When the service is not yet bound, the play intent is also used to bind it, and
            // audioConnection refreshes the UI once connected; otherwise the UI is refreshed right
            // away.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private static String getEventName() {
        // Returns radio_event, the lowercased word followed by _event.
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio86433_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Unlike onCreate, the builder is not filled from resources: it only carries the path, modes
     * and id, and the EXPAND intent passes the resource array ids so the manager builds the items
     * and saves the file afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86433.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio86433_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio86433/radio_playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio86433_PlaylistManager.setSharedPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86433_track_files);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86433_track_titles);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86433_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86433_track_types);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86433_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives,
        // or until onStop collapses it.
        startRefreshProgress();
    }

    private boolean autoPlayFirst;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Replaced whole by playlist loads and expansions, and by the service's own playlist object
     * when the service already holds the same list.
     */
    private Playlist playlist;

    /**
     * maxAge is in milliseconds; onCreate passes 86400000, which is 24 hours, or 0 while a track
     * info dialog is being restored, and onRestart passes 86400000.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86433.PlaylistManager.action.LOAD", null,
            this, Radio86433_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86433_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Static, so every instance of this activity shares the same checker.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    private static boolean firstLaunch = true;

    /**
     * The first call creates the adapter with this activity in its three listener roles; later
     * calls only swap the playlist into it.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        AudioListAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new AudioListAdapter(
                this, this, this, playlist, R.layout.audio_list_row_radio86433);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // The saved scroll position is reapplied on every refresh, including after loads and
        // expansions.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // A track requested by the launching intent starts only when the service is stopped,
            // or paused on another playlist; the request is consumed either way, so it runs at
            // most once.
            if (autoPlayTrack >= 0) {
                boolean trackPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !trackPlaying))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) return;
                boolean trackPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !trackPlaying))
                    playTrack(0);
            }
            autoPlayFirst = false;
        }
    }

    private boolean playlistExpandable;

    /**
     * Reads the first fully visible row saved by saveListState from this activity's private
     * preferences, defaulting to the top.
     */
    private void restoreListPosition() {
        int listIndex;
        SharedPreferences prefs;
        prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    private void saveListState() {
        if (layoutManager == null) return;

        // -1 means no row is fully visible, which is stored as 0 so the list reopens at the top.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) listIndex = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(KEY_LIST_INDEX, listIndex);
                // The playlist's player state name and current index are saved next to the scroll
                // position.
                if (playlist != null) {
                    editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the
     * activity-private preferences used for the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        SharedPreferences preferences =
            getSharedPreferences("net.mivorio.dev260045.app439106.AudioActivity", MODE_PRIVATE);
        return preferences;
    }

    /**
     * The shuffle mode comes from this playlist first, then from the service, and is SEQUENTIAL
     * when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        // The mode comes from the playlist or the service.
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * id is a row position and ringtoneType one of 1, 2 or 4; the checks run in order: storage
     * mounted, playlist present, valid index, not a live stream, and telephony for ringtones, each
     * failure showing its own toast.
     */
    private void startSetRingtoneService(int id, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(id)) item = playlist.getItem(id);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The service gets the item itself, the playlist's folder and the ringtone
                    // type.
                    intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private CacheLoader cacheBinding;

    /**
     * Set from the AutoPlayTrack extra on a fresh launch only; whichever of refreshList or
     * audioConnection first has both a playlist and a service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Feature switches for the context menu and the share action; only sharing is on by default.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Handles the playlist manager's results; LOADED and EXPANDED install the shared playlist,
     * NOT_LOADED falls back to expanding from resources, and an ERROR status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app439106.Radio86433.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should get the new playlist is decided against the old one:
                // false when there is no service, or when it holds a different non-null playlist.
                boolean updateService = true;
                if (audioService == null
                    || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }

                // The new playlist always starts with repeat OFF and inherits the shuffle mode
                // read before the replacement, that is, from the old playlist.
                Playlist.RepeatMode svcRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio86433_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = svcRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current position over before the
                    // list is shown, and savePlaylist writes the loaded list back to the file.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // updatePlaybackUi shows the state; a paused service on this playlist also
                    // restarts the blinking time text.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev260045.app439106.Radio86433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources through the
                // manager.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app439106.Radio86433.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision and installation as LOADED, except the file is not saved here,
                // since the expand request asked the manager to save, and the spinner stops even
                // when no shared playlist arrived.
                boolean updateService = true;
                if (audioService == null
                    || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode svcRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio86433_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = svcRepeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("net.mivorio.dev260045.app439106.Radio86433.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app439106.Radio86433.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus constant name; valueOf throws on
                // anything else.
                String extra = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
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

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * startProgressWhenReady is saved in the instance state, so a deferred spinner is started
     * again after recreation once onCreateOptionsMenu runs.
     */
    private void startRefreshProgress() {
        // Menu not created yet; start once the refresh item is ready
        boolean defer = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            defer = false;
        }
        startProgressWhenReady = defer;
    }

    /**
     * Also clears the deferred flag, so a spinner stopped before the menu exists is not started
     * later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Rotation of the default display captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Each tick flips the visibility of the time text, not the title, and only while that view is
     * cached.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    private boolean titleBlinkOn = false;

    /**
     * Started when a paused state is reported; the ticks make the time text flash.
     */
    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Only stops when the time view is cached; the view is left visible so the timer cannot leave
     * it hidden.
     */
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar again if onStop cleared it, then sets progress and time text back to the
     * start.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Set by applyToolbarColor from the toolbar theme's secondary text color, or equal to
     * primaryColor without a theme.
     */
    private int secondaryColor = 0xdfffffff;

    /**
     * audioServiceBinding is true from bindService until onStop, so onStart does not bind twice
     * while the first bind is pending; audioServiceBound turns true only in onServiceConnected.
     */
    private boolean audioServiceBinding = false;
    private boolean audioServiceBound = false;
    /**
     * On connect the service is adopted, the UI refreshed, and any pending autoplay request
     * carried out.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            audioServiceBound = true;

            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist with the same identity, the
                // activity switches to that object so both share one current index and state; an
                // empty or missing service playlist gets this one instead; a different one is left
                // alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);
                }

                // A requested track takes precedence over playing from the first row, and either
                // request is cleared once used.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps pointing at the old object until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * True whenever the service holds a playlist matching this one, whatever its playback state.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The name is resolved inside the cache service's directory; a null or empty name or an
     * unbound cache service gives false.
     */
    private boolean cacheFileExists(String file) {
        return cacheService != null && file != null && file.length() > 0
            && new File(cacheService.getDirectory(), file).exists();
    }

    // Moves the current position of the service's playlist into the given one and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens; a service with no playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.isDebugEnabled();
                // The comparison is against the activity's current playlist, not newPlaylist. When
                // the service's playlist has the same items, the position-transfer block is
                // skipped and only the playback state is copied.
                if (!svcPlaylist.hasSameContent(playlist)) {
                    // The service is left alone when its list differs in content and is not the
                    // same playlist as the new one.
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it points at the item the service is
                    // actually playing; otherwise the new list is searched for that item, first by
                    // the item and then by its uri.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found stays -1 and leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever it has a playlist, even when the
                // index transfer above was skipped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Only acts for this playlist; the title is taken from the service only while the title view
     * is not cached, that is, after playTrack or onStop.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) return;

        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
            int seconds = audioService.getPosition();
            // A position of -1 from the service shows as 0:00.
            setCurrentTimeText((seconds != -1) ? TimeFormatter.format(seconds) : "0:00");
            // While playing, progressUpdater is scheduled one second later and keeps rescheduling
            // itself as long as the service plays.
            if (audioService.isPlaying() && currentTimeView != null) currentTimeView.postDelayed(progressUpdater, 1000);
        } else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Each run reads the service position into the seek bar and time text, then reposts itself one
     * second later through whichever view exists, while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Created with the activity on its thread, and used to run dialog changes from loader
     * callbacks there.
     */
    private final Handler handler = new Handler();

    /**
     * Decides whether the options menu keeps the refresh item; set for expandable playlists and
     * saved in the instance state.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;

    /**
     * True while info dialog 2 is open; saved across recreation, and together with a pending fetch
     * it makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Clears the loading state at once, then on the handler's thread replaces progress dialog 3
     * with info dialog 2, filling its fields first and scrolling it back to the top.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real station info the title becomes the item title, a blank line and the station title,
     * for example Song, blank, Station; details list status, listeners, peak, maximum and bitrate
     * one per line.
     */
    private void fillTrackInfo(AudioItem item, StationInfo info) {
        String details;
        if (info != null && info != StationInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getTitle().length() > 0 ? item.title + separator + separator + info.getTitle() : item.title;

            // Any non-zero status reads as online.
            String status = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String current = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String max = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
            details = status + separator + current + separator + peak + separator + max + separator + bitrate;
        } else {
            trackInfoTitle = item.title;
            details = "";
        }
        trackInfoShoutcast = details;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a live stream whose uri equals it
     * skips the stream fetch and shows empty station info.
     */
    private boolean isNewBadHtml(String badUrl) {
        return (badUrl != null && !badUrl.equals(lastBadHtml));
    }

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Yes and no share one listener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; dismissing with back goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio86433_activity_title);

        // The controls ViewStub is swapped for radio_controls; an inflated id of -1 is View.NO_ID,
        // so the inflated layout keeps its own id.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view, since it is used without a null check; the
        // list keeps a fixed size and a vertical linear layout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationIndex == -1) {
            stationIndex = StationNameResolver.getDefaultStationId(this);
        }
        boolean gettingTrackInfo;
        // A saved trackInfoItem means an info fetch was still running, which counts as getting
        // track info for the playlist load below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so recreation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(KEY_FROM_NOTIFICATION, false);
        }
        autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file and
        // otherwise built directly from resources; when it is busy, its result arrives later as a
        // broadcast, and only the spinner is restored.
        if (!Radio86433_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio86433_track_types, R.array.Radio86433_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 milliseconds is 24 hours; 0 is passed while an info dialog is shown or
                // being fetched.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio86433/radio_playlist_1";
                builder = builder.fromResources(this,
                    R.array.Radio86433_track_files, R.array.Radio86433_track_titles, R.array.Radio86433_track_descriptions, R.array.Radio86433_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Recomputed only on a fresh start; after recreation both flags come from the
                // saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio86433_track_types, R.array.Radio86433_track_files);
            }
            if (Radio86433_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) lastRotation = display.getRotation();

        // -1 makes the controls take the toolbar theme's text color.
        applyToolbarColor(-1);
    }

    /**
     * Keys for the instance state Bundle written in onSaveInstanceState and read in onCreate; they
     * must stay the same in both places.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_HTML = "LastBad7Html";

    private static final String STATUS_TEXT = "StatusText";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";
    private static final String KEY_FROM_NOTIFICATION = "fromNotification";

    /**
     * Dialog 2 is the track info view, inflated on each creation into trackInfoView; dialog 3 is
     * an indeterminate progress dialog shown while info loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            // Closing the info dialog either way clears showingTrackInfo, so it is
                            // not reopened after recreation.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the loader and removes the dialog,
                        // so the next request builds and prepares it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced to always show as an action with its icon when enabled, and
        // removed otherwise.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; a spinner deferred by
        // startRefreshProgress starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any info loader and drops the service reference; unbinding has already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first so refreshList can restore it after the expanded
            // playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat options are handled only with a playlist; otherwise they go to super.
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
            case R.id.share: {
                String text = "";
                // While the service has a current track, its now-playing text is shared unless it
                // is the no_track placeholder, and link items add their uri; otherwise the
                // activity playlist's current row is used, and the station name is the final
                // fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isLink()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                    ? getString(R.string.listening_to, StationNameResolver.getStationName(this, stationIndex)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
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
        // Items not handled here are passed to super.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and player state are written every time the activity leaves the
        // foreground.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the loader that fits the item
     * in trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, station details and description each show their heading,
                // divider and text only when non-empty, and are hidden otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posting runs the scroll after the pending layout, when the ScrollView
                        // can honour the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams use StreamInfoTask unless the uri matches lastBadHtml, in which
                // case the dialog opens at once with empty station info.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new StationDownloadListener(this, item));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, StationInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
                // Bundled assets are read through an asset file descriptor; any other item is
                // fetched by UrlInfoTask from its uri.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is the playlist folder plus the uri, for example folder
                        // radio and uri a.mp3 give radio/a.mp3; a null or empty folder uses the
                        // uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                UrlInfoTask urlTask = new UrlInfoTask(callback);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to load, the progress dialog is removed through ResetTrackInfoRunnable.
            if (handler != null) {
                handler.post(new ResetTrackInfoRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an EXPANDED status expands again and a SAVED
        // status reloads with a one-day max age; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.resetContentAd();
            PlaylistStatus status = Radio86433_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the instance is being kept across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while its info is loading, which is how onCreate tells that a
        // fetch was in progress.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is shown; otherwise no
        // offset is stored and onCreate uses 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on each start.
        playbackSource = PodcastPreferences.getPlayerType(this);
        // Binds with a START action and player type 3 unless a bind is already done or pending.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when null, and onStop unregisters and
        // clears them, so a receiver is never registered twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app439106.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.Radio86433.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86433.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86433.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86433.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86433.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Returns early until the audio service has connected; audioConnection refreshes the UI
        // again then.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved only when it is expandable and the manager is not already saving
        // or expanding.
        if (playlistExpandable && !Radio86433_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the cache service is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // The cached views are dropped so they are found again on the next start, and
        // stopRefreshProgress also clears any deferred spinner.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * The base class calls this to set the audio_main layout, which holds the ViewStub, list and
     * ad container that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
