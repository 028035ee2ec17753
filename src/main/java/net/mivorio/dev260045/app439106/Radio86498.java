/*
 * Drives an audio playlist screen: a RecyclerView of rows, playback controls that send intents to
 * a bound AudioService, and per-row context actions for track info, cache downloads, sharing and
 * ringtones. The playlist comes either straight from resource arrays or from
 * Radio86498_PlaylistManager, which loads, expands and saves a JSON file and answers with local
 * broadcasts that replace the playlist field and the adapter's data. The service reports player
 * state, position and now-playing text as broadcasts, which drive the title, the elapsed time, its
 * blink and the play/pause buttons. onStart binds the player and cache services and registers the
 * receivers, and onStop releases them; the cache connection starts a background pass that
 * reconciles cache records with files and playback.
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
import android.support.v4.content.ContextCompat;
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

public class Radio86498 extends MivorioActivity
                    implements View.OnClickListener,
                               AudioListAdapter.ItemClickListener,
                               AudioListAdapter.ContextMenuListener {
    /**
     * Bundle keys for the track info dialog state and the title text; onSaveInstanceState writes
     * them and onCreate reads them back when the activity is recreated.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACKINFO = "ShowingTrackInfo";
    private static final String KEY_PENDING_TRACKINFO = "GettingTrackInfo";
    private static final String KEY_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Bundle keys for the playlist and refresh-menu flags, written in onSaveInstanceState and
     * restored in onCreate, so a pending refresh spinner and the Refresh action survive
     * recreation.
     */
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Keys in the activity's private preferences written by saveListPosition; restoreListPosition
     * reads KEY_LIST_INDEX to scroll the list back to the saved row.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK_INDEX = "currentTrack";

    /**
     * Station used for the share fallback text; -1 means unset, and onCreate replaces it with
     * StationNameResolver's default id.
     */
    int stationId = -1;

    /**
     * Texts shown in the track info dialog (id 2); setTrackInfo fills them, onPrepareDialog copies
     * them into the view and hides any section whose text is null or empty, and the bundle carries
     * them across recreation.
     */
    String trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoTitle, trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView: captured from the live view in
     * onSaveInstanceState, reapplied after layout in onPrepareDialog, and reset to 0 for each
     * newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is meant to be visible; its OK button and cancel clear it,
     * and onPrepareDialog fills the view only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and reused by onPrepareDialog and
     * onSaveInstanceState; null until that dialog is first created.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched: set by the Track Info context action, read when the
     * progress dialog (id 3) is prepared, saved as a Parcelable, and cleared when the result is
     * shown, the fetch is cancelled or the activity is destroyed.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background fetch currently running for the track info; kept so the progress dialog's cancel
     * handler and onDestroy can stop it with cancel(true).
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isDifferentFromLastHtml before a live stream is read again; restored from
     * and saved to the bundle. Being volatile, a write made on one thread is visible to reads on
     * other threads.
     */
    volatile String lastBadHtml;

    /**
     * Current playlist, or null if none has been loaded yet
     */
    private Playlist playlist;

    /**
     * True if the playlist is expanded and saved by the playlist manager.
     */
    private boolean playlistExpandable;

    /**
     * When set, track 0 starts once both the playlist and the audio service are available;
     * onCreate clears it, and refreshPlaylistAdapter and the service connection clear it after
     * acting on it.
     */
    private boolean autoPlayPending;

    /**
     * Track index to start playing once the playlist and the audio
     * service are ready, or -1.
     */
    private int autoPlayTrack = -1;

    /** True while the instance is retained for a configuration change. */
    private boolean activityRetained;

    // The list of audio files
    protected RecyclerView recyclerView;
    /**
     * Layout manager whose first fully visible row is saved on pause and before a refresh, and
     * scrolled back to whenever the adapter is refreshed.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu, or null before the menu exists or when Refresh was
     * removed; the spinner helpers expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was requested before refreshMenuItem existed; onCreateOptionsMenu then
     * starts it, and both spinner helpers clear the flag once handled.
     */
    private boolean progressStartPending;
    /**
     * Whether the options menu keeps the Refresh action; set for expandable playlists in onCreate
     * and carried in the bundle.
     */
    private boolean needRefresh;

    /**
     * Player type preference, reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    // Listen to actions the AudioService sends
    private AudioServiceReceiver audioServiceReceiver;

    // Listen for a ringtone set action
    private SetRingtoneReceiver setRingtoneReceiver;

    // Listen for playlist loaded action
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * All three receivers register through this manager, so only broadcasts sent inside this
     * process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last text passed to setTrackTitle, kept even when the view is absent so it can be saved and
     * restored; the receivers compare it with the no_track string before clearing the title.
     */
    private String statusText;
    /**
     * Created on first use and reused, so a new message replaces the text of the toast already
     * showing instead of queuing another one.
     */
    private Toast toast = null;

    /**
     * Background color delivered by onToolbarSwatchReady and painted behind the playback controls.
     */
    private int toolbarSwatchColor;
    /**
     * Tint for play, pause, stop, title and time; applyToolbarTheme overwrites this start value
     * with the swatch or the toolbar theme's text color.
     */
    private int primaryColor = -536870913;
    /**
     * Derived from primaryColor by applyToolbarTheme through the toolbar theme.
     */
    private int secondaryColor = -536870913;

    /**
     * True from onServiceConnected until onStop or a lost connection; playTrackAt binds only while
     * it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
     * while the first connection is still on its way.
     */
    private boolean bindRequested = false;

    // Permission request codes, which also select the ringtone type
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;

    // Request code handled in onActivityResult after the
    // write settings screen is closed.
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Ringtone request and row waiting on a permission dialog or the write settings screen; -1
     * means nothing is pending, and the dialog, permission and settings callbacks reset both when
     * they finish or are refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Gates for the context menu entries and for their handlers; the ringtone, notification and
     * alarm gates start false and the share gate starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /** True if menu should show an action to share the current track */
    private boolean showShareAction = true;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    private static boolean firstRun = true;

    private TextView currentTimeView;

    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Cleared when the cache service connection is lost.
     */
    private CacheLoader pendingPlayer;

    /**
     * True while cacheConnection is bound; onStart binds only when false and onStop unbinds only
     * when true.
     */
    private boolean cacheBound;

    private TextView trackTitleView;
    /**
     * Phase of the elapsed-time blink; each blink tick applies it to the time view and then flips
     * it.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread, where dialog calls must be made.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Reconciles cache records once the cache service connects; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Builds the share text for one item: the title, then whichever of artist, album and year are
     * present, in that order, inside parentheses, then the URI for link items; without a title the
     * URI alone is used. For title Song, artist Band, no album and year 1999 the inner text is
     * Song (Band, 1999). The result always passes through R.string.listening_to, even for a null
     * item or empty inner text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String titleText = "";

        if (item != null) {
            String itemFrom = item.title;
            if (itemFrom != null && itemFrom.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    titleText = itemFrom + " (";
                    if (hasArtist) {
                        titleText += artist;
                        if (hasAlbum)
                            titleText += ", " + album;
                        if (hasYear)
                            titleText += ", " + year;
                    } else if (hasAlbum) {
                        titleText += album;
                        if (hasYear)
                            titleText += ", " + year;
                    } else if (hasYear) {
                        titleText += year;
                    }
                    titleText += ")";
                } else {
                    titleText = itemFrom;
                }
                if (item.isLink()) {
                    // Append the track link
                    if (titleText.length() > 0)
                        titleText += " ";
                    titleText += item.uri;
                }
            } else {
                // No item title.  Use the track link if present
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    titleText = item.uri;
                }
            }
        }

        String title = getString(R.string.listening_to, titleText);
        return title;
    }

    /**
     * Starts setting a row as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * held. The request code and row are stored first because the rationale dialog and the
     * permission request finish later, in the click listener or in onRequestPermissionsResult.
     * With the permission already granted it calls setRingtone at once and clears the pending
     * pair.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Is the WRITE_EXTERNAL_STORAGE permission granted?
        int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (perm != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for an explanation, the request is deferred to the Yes button;
            // No, any other button and cancel drop the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                int id = which;
                                switch(id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code comes back in
                                        // onRequestPermissionsResult, which picks the ringtone
                                        // type from it and uses pendingTrackIndex as the row.
                                        ActivityCompat.requestPermissions(Radio86498.this, new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // WRITE_EXTERNAL_STORAGE permission is not yet granted
            ActivityCompat.requestPermissions(this, new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Permission was previously granted
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_REQUEST_CODE:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_REQUEST_CODE:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86498.PlaylistManager.action.LOAD", null, this,
                Radio86498_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86498_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows a Yes/No dialog; both buttons share one listener, which tells them apart by its which
     * argument, and the cancel listener covers dismissal by back or an outside touch.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
               .setPositiveButton(android.R.string.yes, listener)
               .setNegativeButton(android.R.string.no, listener)
               .setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Show Track Info dialog with title, album, and artist
     */
    void showTrackInfoDialog(final AudioItem item, final StationInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog texts. Null info or the StationInfo.empty() instance (compared by identity)
     * gives only the item title and no station block. Otherwise the station title follows the item
     * title after a blank line, and the station block lists status (online when status is
     * non-zero), current and unique listeners, peak, maximum and bitrate, one per line. Artist,
     * album and year are always blanked, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, StationInfo info) {
        if (info == null || info == StationInfo.empty()) {
            // Unable to get StationInfo
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            // Platform line separator, used for the blank line in the title and between the
            // station lines.
            String lf = System.getProperty("line.separator");
            final String status = (info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoTitle = (info.getTitle().length() > 0) ? item.title + lf + lf + info.getTitle() : item.title;
            trackInfoShoutcast = status + lf +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lf +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lf +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lf +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the one the service holds, which
     * may be a different object, stores its name under PLAYLIST_MODE with a synchronous commit,
     * and shows the message only when it is non-empty; the options menu passes null to stay
     * silent.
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
        SharedPreferences preferences = getSettingsPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode for the repeat mode: the service is told through
     * setRepeatMode, the local playlist field is set, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSettingsPreferences();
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

    /** Update play and pause buttons.  Only enable buttons if current
     * queue is playlist
     *
     * @param isPlaying true if queue is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is shown: pause when playing and the service holds this
        // playlist, play otherwise, so playback of another playlist leaves the play button
        // visible. Buttons are looked up lazily and skipped when the layout lacks them.
        boolean enable = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enable)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enable)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null URI; otherwise true unless it equals lastBadHtml, which may itself be null.
     */
    private boolean isDifferentFromLastHtml(String html) {
        // Return true if different from prior HTML
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file of that name
     * exists in the service's directory.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getDirectory(), fileName).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Ignores null or empty messages; the toast is made with empty text once and afterwards only
     * its text changes.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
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
     * Offers to open the system screen that lets this package modify system settings; the choice
     * returns through onActivityResult with WRITE_SETTINGS_REQUEST_CODE, which resumes the stored
     * request. No, other buttons and cancel drop the pending pair.
     */
    private void setWriteSettingsWithPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int which) {
                        int id = which;
                        switch(id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app439106"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Fixed switches for this screen: no seek bar here, and the next methods fix elapsed time and
     * now-playing text on, caching off and the default repeat mode OFF.
     */
    private static boolean showsSeekBar() {
        return false;
    }

    private static boolean showsElapsedTime() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Finds the elapsed-time view on first use and skips the update when the layout has none.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Colors the playback controls. A swatch of -1 means take the text color of the toolbar_theme
     * attribute; if that attribute is unset, primaryColor keeps its previous value. secondaryColor
     * is then derived from the same theme, while the views below are tinted with primaryColor
     * only.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            // Take the color from the toolbar theme
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                primaryColor = swatchColor;
            }
        } else {
            primaryColor = swatchColor;
        }

        secondaryColor = primaryColor;
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), primaryColor);
        }

        // Set up the main screen colors
        ImageView imageView;
        TextView textView;
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    // Set the ringtone and reset the permissions
    private void setRingtone(int position, int type) {
        // Checks, in order, mounted external storage, a loaded playlist, a valid row, a non-live
        // item and, for the ringtone type only, telephony; each failure shows a long toast and
        // stops. On success the item, the playlist folder and the type go to SetRingtoneService in
        // one intent, and its broadcasts come back to SetRingtoneReceiver.
        if (!isExternalStorageMounted()) {
            // Unable to set ringtone, so provide status to user
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            // Unable to set live stream ringtone, so provide status to user
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        // Devices without telephony can still take notification and alarm sounds; only the
        // ringtone type is refused.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // Launch SetRingtoneService to save the ringtone and set it.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void setTrackTitle(String text) {
        // The text is stored before the view is touched, so statusText is kept for the bundle even
        // when the layout has no title view.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /** Play track and start audio service */
    private void playTrackAt(int index) {
        // Marks the row as current, takes its item from the adapter and stops if the adapter has
        // none. Playback is started through startService with the row index, so the service keeps
        // running when this screen unbinds. While audioService is null a tap only moves the
        // playlist's current index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the AudioItem to play
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item == null) {
            return;
        }

        // Initiate playback via the AudioService
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // Same player type value that the play and START intents send as PLAYER_TYPE.
            audioService.playerType = 3;
            audioService.setRestoreState(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached title view makes updatePlaybackUi reread the now-playing text,
            // since it only sets the title while trackTitleView is null.
            trackTitleView = null;
            if (! serviceBound) {
                // Bind to the AudioService
                bindRequested = true;
                // Binding with the same play intent delivers the service instance to
                // playerConnection, which then refreshes the controls.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String name = getString(stringResId);
        return name;
    }

    private static String getAnalyticsEventName() {
        // Yields radio_event.
        String event = "Radio".toLowerCase() + "_event";
        return event;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio86498_activity_title);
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
        // Determine if parent activity is reachable
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs when the write settings screen returns: if writing is now allowed and a request is
        // pending, the flow continues with the storage permission check; otherwise the pending
        // pair is dropped. Other request codes pass straight to the superclass.
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches the playback controls. Play, pause and stop become intents to the bound
        // service and do nothing while audioService is null.
        if (view != null) {
            int id = view.getId();

            // Determine if it is a View with a Click listener
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // Starts from the playlist's current row, or row 0 when no playlist is loaded.
                    int track = 0;
                    if (playlist != null) {
                        track = playlist.getCurrentIndex();
                    }
                    intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", track);
                    intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getAnalyticsEventName();

                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlaylistPlaying guarantees audioService is non-null here; while the service
                // holds another playlist, only the local current index moves and the rows are
                // redrawn.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Toggles between sequential and shuffle, taking the present mode from the
                // playlist, then the service, then SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Advance repeat mode
                Playlist.RepeatMode mode;
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, OFF, starting from the playlist's mode or OFF
                // when no playlist is loaded.
                switch (mode = (playlist != null ? playlist.repeatMode : getDefaultRepeatMode())) {
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        return;

                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Determine which ContextMenuItem was selected
        int position = item.getItemId();
        // Context items carry the row position as item id and the action as group id, as added in
        // onCreateItemContextMenu. Id -1 and unknown groups go to the superclass; every handled
        // group returns true.
        if (position == -1) {
            // Do the default menu handling
            return super.onContextItemSelected(item);
        }

        // Get the context menu's ID
        int contextMenuId = item.getGroupId();
        switch (contextMenuId) {
            default:
                return super.onContextItemSelected(item);

            case 1:
                // save as ringtone
                if (ringtoneAllowed) {
                    int requestCode = RINGTONE_REQUEST_CODE;

                    // If the app may already modify system settings, go straight to the storage
                    // permission check; otherwise ask for the settings permission first.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(requestCode, position);
                    } else {
                        setWriteSettingsWithPermission(requestCode, position);
                    }
                }
                break;

            case 2:
                // save as notification sound
                if (notificationAllowed) {
                    int requestCode = NOTIFICATION_REQUEST_CODE;

                    if (canWriteSettings()) {
                        setRingtoneWithPermission(requestCode, position);
                    } else {
                        setWriteSettingsWithPermission(requestCode, position);
                    }
                }
                break;

            case 3:
                // save as alarm sound
                if (alarmAllowed) {
                    int requestCode = ALARM_REQUEST_CODE;

                    if (canWriteSettings()) {
                        setRingtoneWithPermission(requestCode, position);
                    } else {
                        setWriteSettingsWithPermission(requestCode, position);
                    }
                }
                break;

            case 4:
                // Share the selected track's title
                if (shareAllowed) {
                    // Shares the row's text as text/plain; a missing playlist or item gives a
                    // toast instead and nothing is started.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            String message = buildNowPlayingText(trackItem);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, StationNameResolver.getStationName(this, stationId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                }
                break;

            case 6: {
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // actual fetch.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        pendingTrackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 11: {
                // Builds a PLAY intent for AudioService carrying the row, playlist id, manager
                // prefix and title, plus a PendingIntent that reloads the playlist file, then
                // wraps it as a PendingIntent handed to the download as its autoplay intent. Fresh
                // request codes from IdGenerator keep each PendingIntent distinct, since
                // PendingIntents differing only in extras are treated as the same one.
                if (playlist != null) {
                    // Download and play from cache, not stream
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // Prepare to play the item after caching if needed.
                        int serviceRequestCode = IdGenerator.nextId();
                        Playlist newPlaylist = playlist;
                        String title = item1.title;

                        Intent intent = new Intent("net.mivorio.dev260045.app439106.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", position);
                        intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                        if (newPlaylist != null)
                            intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID", newPlaylist.id);
                        intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX", Radio86498_PlaylistManager.getActionPrefix());

                        if (title != null && ! title.isEmpty()) {
                            intent.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio86498_PlaylistManager.createLoadIntent(this, "Radio86498_playlist.json");
                        PendingIntent pendingLoad = PendingIntent.getService(this, IdGenerator.nextId(),
                                loadIntent, 0);
                        intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
                        int flags = 0;

                        PendingIntent pending =
                                PendingIntent.getService(this, serviceRequestCode, intent, flags);
                        if (pending != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent with AUTOPLAY true carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item1.uri, false, true, pending);
                            } else {
                                // Download and cache the item so it can be played.
                                Intent downloadIntent = new Intent(
                                        "net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();

                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                // Same checks as the play-cached action, but downloads without autoplay, through
                // the bound service or a DOWNLOAD intent with AUTOPLAY false.
                if (playlist != null) {
                    // Download only
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item1.uri);
                        } else {
                            // Download and cache the item.
                            Intent downloadIntent = new Intent(
                                    "net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", item1.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case 13:
                // Cancelling needs the bound cache service; without it this does nothing.
                if (playlist != null && audioCacheService != null) {
                    // Cancel active download
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;

            case 14:
            // Groups 14 and 15 both play the row, as a tap on it does.
            case 15: {
                // Play (download if needed)
                playTrackAt(position);

                getAnalyticsEventName();

                getActivityTitleForAnalytics();
                break;
            }

            case 16:
                // Pause (if playing)
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case 17:
                // Stop (if playing)
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case 18: {
                // Resets the row's stored progress to 0. For the current track of the service's
                // playlist the player is released first; otherwise only the cache record changes,
                // which needs the bound cache service. Rows are redrawn only when one of these
                // happened.
                boolean updated = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            AudioItem item1 = playlist.getItem(position);
                            audioCacheService.setProgress(item1.uri, 0);
                        }
                        updated = true;
                    } else {
                        if (audioCacheService != null) {
                            AudioItem item1 = playlist.getItem(position);
                            audioCacheService.setProgress(item1.uri, 0);
                            updated = true;
                        }
                    }
                    if (updated) {
                        // Update the view
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
                break;

            case 19: {
                // Delete
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", item1.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(item1.uri);
                        }
                    }
                }
                break;
            }
        }

        // We have handled the action; return true
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen: inflates the radio controls into the stub, wires the buttons, sets up
        // the list, restores dialog and flag state, reads an auto-play request on a fresh start
        // only, then gets the playlist. With the playlist manager idle, an expandable playlist is
        // requested from it and arrives later by broadcast, while a fixed one is built from
        // resource arrays at once. With the manager busy no new request is sent. Binding and
        // receivers are left to onStart.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio86498_activity_title);

        // Show the playback controls in a ViewStub
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            int layoutId = R.layout.radio_controls;
            View inflated;
            // Set before inflate, as ViewStub requires; NO_ID lets the inflated layout keep its
            // own id.
            stub.setLayoutResource(layoutId);
            stub.setInflatedId(View.NO_ID);
            inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set callbacks for media playback buttons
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
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its rows, so adapter changes need not
        // re-measure it.
        recyclerView.setHasFixedSize(true);

        // Set up list layout
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNameResolver.getDefaultStationId(this);
        }

        // Local copy that also turns true when a pending fetch was restored, while the field keeps
        // only the saved flag; both are checked when choosing the playlist age limit.
        boolean showingTrackInfo;

        if (savedInstanceState != null) {
            // Determine if we are showing track info
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACKINFO);
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

            // pendingTrackInfoItem identifies the audio item for which
            // track info is being loaded.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_PENDING_TRACKINFO);
            if (pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACKINFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // Restores the title only when one was saved; null leaves the layout's default text.
            if (statusText != null) {
                // Restore the status text
                setTrackTitle(statusText);
            }
            this.progressStartPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            this.needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            showingTrackInfo = false;
        }

        // Check if we have an intent indicating a track to play
        Intent intent = getIntent();
        // Read only on a fresh start, so recreation after a rotation does not replay the requested
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;

        // Skipped while the manager is loading or expanding, so a second request does not run
        // alongside the first; its broadcast will deliver the playlist.
        if (!Radio86498_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio86498_track_types, R.array.Radio86498_track_files);

            if (this.playlistExpandable) {
                // Expandable playlists always show an action bar Refresh action.
                this.needRefresh = true;

                // Maximum age passed for the saved playlist: one day, 24 × 60 × 60 × 1000 =
                // 86,400,000 ms.
                long maxAge = (86400000L);
                if (this.showingTrackInfo || showingTrackInfo) {
                    // Track info is being shown, so use any
                    // previously saved playlist regardless of its age.
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            } else {
                // Load playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Fixed playlist: titles, files, descriptions and types come from parallel
                // resource arrays; shuffle follows the stored mode and repeat starts OFF.
                builder.path = "Radio86498/radio_playlist_13";
                builder = builder.fromResources(this,
                        R.array.Radio86498_track_files,
                        R.array.Radio86498_track_titles,
                        R.array.Radio86498_track_descriptions,
                        R.array.Radio86498_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                // Creates the adapter now, because this branch sends no load request and so no
                // broadcast will follow.
                refreshPlaylistAdapter();
            }
        } else {
            // On recreation the flags came from the bundle; only a fresh start works them out
            // again.
            if (savedInstanceState == null) {
                // This is a new activity; determine if the playlist is expandable.
                this.playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio86498_track_types, R.array.Radio86498_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // Shows the spinner, or defers it until the menu exists, while an expansion is in
            // progress.
            if (Radio86498_PlaylistManager.isExpanding(this)) {
                // We are currently expanding the playlist.
                showRefreshSpinner();
            }
        }

        // We are playing media.  In this activity,
        // use music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ads
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);

        // Records the current display rotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
            this.lastRotation = display.getRotation();

        // Initial tint from the toolbar theme, before any swatch arrives in onToolbarSwatchReady.
        applyToolbarTheme(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the managed dialogs: id 2 is the track info dialog, id 3 the indeterminate
        // progress shown while info is fetched, and other ids go to the superclass. Both are shown
        // with showDialog, and onPrepareDialog refreshes them before each show.
        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder builder;

        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case 2:
                // Use the Builder class for convenient dialog construction
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the text
                // views and the scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Set Track Info as dialog title
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                       .setView(trackInfoView)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // User clicked OK button
                            showingTrackInfo = false;
                        }
                       }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                       }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Install cancel handler
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the running fetch and removes the dialog, so
                                // the next showDialog(3) builds a fresh one; with no task running,
                                // cancel only dismisses it.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, pins the share action with its icon or removes it, and keeps
        // Refresh only when needRefresh is set. A spinner requested before the menu existed is
        // started here, once refreshMenuItem is known.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            // Refresh is allowed if we can expand and save
            // the playlist to Internal Storage.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                // We had planned to start it but did not.
                showRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adView);
    }

    @Override
    public void onDestroy() {
        // Stops any track info fetch and drops the service reference; binding and receivers are
        // released in onStop.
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
        // Handle item selection
        boolean handled;
        // Handles the options menu. The shuffle items return false even after acting, so the
        // superclass also sees them; the repeat items count as handled only with a loaded
        // playlist.
        switch (item.getItemId()) {
            case R.id.refresh:
                // Save the current list position before proceeding;
                // the list contents will be replaced.
                saveListPosition();

                // Starts a fresh expansion; the spinner runs until PLAYLIST_EXPANDED or an
                // ERROR_EXPANDING status arrives.
                loadExpandedPlaylist();

                getAnalyticsEventName();

                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Set repeat mode to OFF
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                // Set repeat mode to SINGLE
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                // Set repeat mode to ALL
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.share:
                // Share the current track:
                String text = "";
                // Prefers the service's now-playing text unless it is the no_track placeholder,
                // and appends the link of the service's current item; without a current track in
                // the service, the local current row is described instead, and an empty result
                // falls back to the station name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    // Append the track link if available
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isLink()) {
                        if (text.length() > 0)
                            text += " ";
                        text += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    text = buildNowPlayingText(item1);
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, StationNameResolver.getStationName(this, stationId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll row and player state each time the screen leaves the foreground.
        saveListPosition();

        activityRetained = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Refreshes a managed dialog before every show. For id 2 each section (artist, album,
        // year, station block, description) shows its heading, rule and text only when its text is
        // non-empty. For id 3 it starts the fetch for pendingTrackInfoItem with a task that
        // matches the item's kind.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView;
                View headingLine;

                // The title section is always shown, with a placeholder when the title is empty.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                headingLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                headingLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                headingLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                headingLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when the restored
                            // offset has content to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The description is the last section, so returning here skips nothing.
                        return;
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (headingLine != null)
                        headingLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            if (pendingTrackInfoItem != null) {
                // Retrieve the info and update the dialog
                AudioItem itemToGetInfoFor = pendingTrackInfoItem;
                // Live streams are read only when their URI differs from lastBadHtml; otherwise
                // the dialog opens at once with the empty station info, which shows just the
                // title.
                if (itemToGetInfoFor.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(itemToGetInfoFor.uri)) {
                        // Read the station info from the stream
                        this.pendingTrackInfoItem = itemToGetInfoFor;
                        Radio86498$15 callback = new Radio86498$15(this, itemToGetInfoFor);

                        StreamInfoTask streamInfoTask =
                            new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        String[] urls = new String[1];
                        urls[0] = itemToGetInfoFor.uri;
                        streamInfoTask.execute(urls);
                    } else {
                        // No need to read the stream
                        showTrackInfoDialog(itemToGetInfoFor, StationInfo.empty());
                    }
                } else {
                    // Get the info from the file
                    this.pendingTrackInfoItem = itemToGetInfoFor;
                    TrackInfoCallback callback = new Radio86498$16(this, itemToGetInfoFor);

                    final AudioItem item = itemToGetInfoFor;
                    
                    // Asset items are opened from the app's assets, prefixed by the playlist
                    // folder when one is set: folder radio with uri a.mp3 opens radio/a.mp3.
                    if (item.isAsset()) {
                        // Asset files are read through an AssetFileDescriptor.
                        AssetInfoTask assetInfoTask =
                            new AssetInfoTask(callback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String uriText = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                uriText = folder + "/" + uriText;
                            AssetFileDescriptor afd =
                                getAssets().openFd(uriText);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is dropped and the dialog
                            // shows the title only, through null info.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other files are read from their URI by UrlInfoTask.
                        UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                        trackInfoTask = urlInfoTask;
                        String[] urls = new String[1];
                        urls[0] = item.uri;
                        urlInfoTask.execute(urls);
                    }
                }
            } else {
                // Not downloading metadata
                if (mainHandler != null) {
                    // Without a pending item no fetch starts; a runnable is posted to mainHandler
                    // instead.
                    mainHandler.post(new Radio86498$18(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);

        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Completes a storage permission request from setRingtoneWithPermission: a grant sets the
        // pending row for the type named by the code, a denial does nothing, and the pending pair
        // is cleared afterwards in every case, including codes passed to the superclass.
        switch (requestCode) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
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

        // Runs when the stopped screen comes back. For expandable playlists the content ad is
        // reset and the playlist reloaded by manager status: EXPANDED re-expands, SAVED loads the
        // saved file with the one-day age limit, and any other status leaves it alone.
        if (playlistExpandable) {
            AdManager.resetContentAd();

            // Select or expand a new playlist
            PlaylistStatus status = Radio86498_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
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
        // Marks that this instance is handed over across a configuration change; onPause clears
        // the flag.
        this.activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    // Save UI state changes to the savedInstanceState.
    // This bundle will be passed to onCreate if the process is
    // killed and restarted.
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored only while a fetch is pending, so a restore without one reads null.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable(KEY_PENDING_TRACKINFO, pendingTrackInfoItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACKINFO, showingTrackInfo);
        // The scroll is read from the live view only while the dialog is shown; otherwise none is
        // saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview;
            scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt(KEY_TRACKINFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACKINFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACKINFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACKINFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACKINFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACKINFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, this.progressStartPending);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, this.needRefresh);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);

        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }
    
    @Override
    public void onStart() {
        // Binds both services and registers the three receivers, each only if not already done,
        // then refreshes the controls from any service reference kept from before; the new service
        // instance arrives later in playerConnection.
        super.onStart();

        // Get the PlayerType preference
        this.playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to the playlist player service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // START action with the player type extra; BIND_AUTO_CREATE creates the service if it
            // is not running.
            Intent intent = new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind to the audio cache service
        if (!cacheBound) {
            // Once bound, cacheConnection loads the cache records and starts the sync pass.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts of player state changes
        if (audioServiceReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED");
            actionFilter.addAction("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionFilter.addAction("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED");
            actionFilter.addAction("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED");
            actionFilter.addAction("net.mivorio.dev260045.app439106.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, actionFilter);
            }
        }

        // Register to receive ringtone updates
        if (setRingtoneReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET");
            actionFilter.addAction("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, actionFilter);
            }
        }

        // Register to receive playlist loaded updates
        if (playlistManagerReceiver == null) {
            IntentFilter actionFilter = new IntentFilter("net.mivorio.dev260045.app439106.Radio86498.PlaylistManager.broadcast.PLAYLIST_LOADED");
            actionFilter.addAction("net.mivorio.dev260045.app439106.Radio86498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actionFilter.addAction("net.mivorio.dev260045.app439106.Radio86498.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actionFilter.addAction("net.mivorio.dev260045.app439106.Radio86498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionFilter.addAction("net.mivorio.dev260045.app439106.Radio86498.PlaylistManager.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, actionFilter);
            }
        }

        // With no service reference yet this does nothing; playerConnection repeats it on connect.
        updatePlaybackUi();
    }

    @Override 
    public void onStop() {
        // Undoes onStart: saves an expandable playlist unless the manager is already saving or
        // expanding, cancels the cache sync, unbinds both services, unregisters every receiver and
        // nulls its field so onStart registers again, drops cached views so they are looked up
        // afresh, and hides the spinner. audioService keeps its reference until onDestroy.
        super.onStop();

        // Save the playlist if it has not been saved.
        if (playlistExpandable) {
            if (!Radio86498_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            // bindRequested is reset with serviceBound so the next onStart binds again.
            bindRequested = false;
        }
        // Unbind from the audio cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Stop receiving audio service player state changes
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop receiving ringtone set success or error messages
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        // Stop receiving playlist loaded or error messages
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Release artifacts
        trackTitleView = null;

        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int textColor) {
        // Paints the controls bar with the toolbar swatch when one exists and retints the
        // controls; a text color of -1 makes applyToolbarTheme use the toolbar theme.
        if (toolbarSwatchColor != -1) {
            // Colorize the playback controls
            this.toolbarSwatchColor = toolbarSwatchColor;
            LinearLayout bottomLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (bottomLayout != null) {
                bottomLayout.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Left empty, so leaving the screen triggers nothing here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings the cache service's records for this playlist in line with files
     * on disk and player state; owner must be set before execute. Rows absent from the cache are
     * skipped. A record marked cached whose file is gone, or any while caching is off, becomes
     * incomplete; a DOWNLOADED record becomes complete or NONE by the same test. With the player
     * bound, queued downloads resume when pre-caching is on, stale PLAYING or STREAMING marks
     * become STOPPED, and the playing row gets STREAMING, PLAYING or PAUSED. The result says
     * whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio86498 owner;

        @Override
        protected void onCancelled() {}

        @Override
        protected final Boolean doInBackground(Object[] noParams) {
            Playlist currentPlaylist = owner.playlist;
            boolean cacheUpdated = false;

            if (currentPlaylist != null && owner.audioCacheService != null) {
                // connected holds NetworkState.isCachingEnabled(); while it is false every cached
                // file counts as unavailable.
                boolean connected = NetworkState.isCachingEnabled();
                boolean downloading = NetworkState.isPreCachingEnabled();

                if (owner.audioService != null) {
                    // Get the playing track and state
                    boolean isServicePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // Outside the service's playlist the comparison item is AudioItem.empty(), and
                    // the playing-row update below is skipped.
                    AudioItem currentItem = isServicePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();
                    cacheUpdated = false;
                    // isCancelled is checked on each row, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameTrack(currentItem);

                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem item1 = owner.audioCacheService.getItem(uri);
                                if (item1.cached) {
                                    // Permanently cached items must still have their file
                                    if (!(connected && owner.isCachedFileAvailable(item1.fileName))) {
                                        owner.audioCacheService.setComplete(uri, false);
                                        cacheUpdated = true;
                                    }
                                } else if (item1.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && owner.isCachedFileAvailable(item1.fileName)) {
                                        // Cached file is available
                                        owner.audioCacheService.setComplete(uri, true);
                                    } else {
                                        // Cached file is not available
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    cacheUpdated = true;
                                }
                                CacheItem.CacheState state = item1.state;
                                if (downloading && state == CacheItem.CacheState.QUEUED) {
                                    // Continue the queued download
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isPlayingItem)) {
                                    // It shouldn't be playing.
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    cacheUpdated = true;
                                }
                            }
                            // The playing row gets the player's state written on every pass while
                            // it plays or pauses, so cacheUpdated is then always set.
                            if (isServicePlaylist && isPlayingItem) {
                                // Update cache for playing item
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        service = owner.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = owner.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        // A stopped player leaves the row's record as it is.
                                        continue;
                                    }
                                    service = owner.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                cacheUpdated = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the file checks run; queued and playing states are
                    // left alone.
                    int count = owner.playlist.size();
                    cacheUpdated = false;
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem item1 = owner.audioCacheService.getItem(uri);
                                if (item1.cached) {
                                    if (connected && owner.isCachedFileAvailable(item1.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setComplete(uri, false);
                                } else {
                                    if (item1.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (connected && owner.isCachedFileAvailable(item1.fileName)) {
                                        owner.audioCacheService.setComplete(uri, true);
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheUpdated = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }

            return Boolean.valueOf(cacheUpdated);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Runs on the UI thread; redraws rows only when the pass changed something and was not
            // cancelled.
            if (! isCancelled() && result.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the playlist with the
     * manager's, reset repeat to the default, keep the shuffle mode, remap the service's current
     * track, refresh the list, and give the playlist to the service only when it holds none or the
     * same one. NOT_LOADED falls back to expansion, an ERROR with status ERROR_EXPANDING hides the
     * spinner, and SAVED changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isLoaded = "net.mivorio.dev260045.app439106.Radio86498.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            // True if the service should switch to the new playlist
            boolean updateService = true;
            if (isLoaded) {
                // updateService ends false when no service is bound, which also keeps the
                // setPlaylist call below from using a null reference.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                // Read before the field is replaced, so the new playlist inherits the previous
                // playlist's shuffle mode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio86498_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    // Update our playlist
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    onNewPlaylistRestored(playlist);

                    refreshPlaylistAdapter();
                    savePlaylist();

                    // Ensure the service is using the same playlist
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    showsSeekBar();
                    showsElapsedTime();
                    updatePlaybackUi();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A paused player on this playlist gets the blinking time at once.
                        startTimeBlink();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("net.mivorio.dev260045.app439106.Radio86498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                loadExpandedPlaylist();
                return;
            }
            if ("net.mivorio.dev260045.app439106.Radio86498.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist loaded = Radio86498_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    // Update our playlist
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    onNewPlaylistRestored(playlist);

                    refreshPlaylistAdapter();

                    // Ensure the service is using the same playlist
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }

                // Expansion has finished either way, so the spinner is hidden even when no
                // playlist came back.
                hideRefreshSpinner();
                return;
            }
            // Matches only ERROR; valueOf throws IllegalArgumentException for a status string that
            // is not a PlaylistStatus name.
            if (!"net.mivorio.dev260045.app439106.Radio86498.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app439106.Radio86498.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusEnumName = intent.getStringExtra(
                        "net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");
                if (statusEnumName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusEnumName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Hide the ProgressBar
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the set-ringtone service's RINGTONE_SET and ERROR broadcasts while the screen is
     * started.
     */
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
     * Follows the audio service's broadcasts and ignores all of them while the service holds
     * another playlist. STATE_CHANGED drives the title, play/pause buttons, time and blink, then
     * redraws the rows; POSITION_CHANGED updates the time; NOW_PLAYING_TEXT_CHANGED sets the
     * title; ERROR shows its message as the title; TRACK_CHANGED changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                // Not currently playing this playlist
                return;
            }

            // Handle actions
            if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr =
                        intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name; valueOf throws otherwise.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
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

                        // The placeholder stays; any other title is cleared when playback stops.
                        if (statusText != null && ! statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        showsSeekBar();
                        showsElapsedTime();
                        // Rereads the position and, while playing, schedules progressUpdater.
                        updatePlaybackUi();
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

                // Rows are redrawn on every state change so the list reflects the new player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action)) {
                // Position changed, so update the seek position indicator
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTime(position));
                    return;
                }
                showsElapsedTime();
                int position = intent.getIntExtra(
                        "net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                setTimeText(formatTime(position));
                return;
            }
            if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String trackTitle = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; a real text is blanked while the
                // service is stopped and the title is not already the placeholder.
                if (trackTitle != null && trackTitle.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && ! statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                } else {
                    trackTitle = getString(R.string.no_track);
                }
                setTrackTitle(trackTitle);
                return;
            }
            if (!"net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Service instance from the player binder; kept after unbinding in onStop and dropped in
     * onDestroy, so callers test it for null rather than serviceBound.
     */
    private AudioService audioService;

    private android.content.ServiceConnection playerConnection = new ServiceConnection() {
        /** 
         * This is called when the connection with the service has been made 
         */
        @Override 
        public void onServiceConnected(ComponentName className, IBinder rawBinder) { 
            // On connect the binding is marked, the controls refreshed and the playlists
            // reconciled: a non-empty service playlist equal to ours replaces our object, so both
            // share one current index and state; an empty or absent one receives ours; a different
            // one is left as it is. Then a requested track, or track 0 when auto-play is pending,
            // starts.
            audioService =
                (AudioService) ((ServiceBinder) rawBinder).reference.get();
            serviceBound = true;

            showsElapsedTime();
            updatePlaybackUi();

            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();

                // See if the new/restored playlist matches the service's playlist
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.isSameAs(oldPlaylist)) {
                        // Keep using the service's playlist
                        playlist = oldPlaylist;
                        audioService.playerType = 3;
                        audioService.setRestoreState(isCacheEnabled());
                        isCacheEnabled();

                        AudioListAdapter adapter =
                            (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            // The adapter is pointed at the service's instance as well, so the
                            // rows show the shared state.
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                } else {
                    // Update the service's playlist with
                    // the new playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setRestoreState(isCacheEnabled());
                }
                isCacheEnabled();

                // An explicit track wins over auto-play and clears both requests.
                if (autoPlayTrack >= 0) {
                    // Play the track index passed with the intent
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        /** 
         * This is called when the connection with the service has been lost 
         */
        @Override
        public void onServiceDisconnected(ComponentName arg0) { 
            // Only the flag changes; audioService still points at the old instance.
            serviceBound = false;
        } 
    };

    private AudioCacheService audioCacheService;

    private android.content.ServiceConnection cacheConnection = new ServiceConnection() {
        /** 
         * This is called when the connection with the service has been made 
         */
        @Override 
        public void onServiceConnected(ComponentName className, IBinder rawBinder) { 
            // On connect the cache service gets its file names and merges this screen's cache
            // file, then a CacheSyncTask runs against this activity; a disconnect clears
            // pendingPlayer.
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).reference.get();

            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio86498_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, since doInBackground reads everything through it.
            cacheSyncTask.owner = Radio86498.this;
            cacheSyncTask.execute();

            isCacheEnabled();
        } 

        /** 
         * This is called when the connection with the service has been lost 
         */
        @Override
        public void onServiceDisconnected(ComponentName arg0) { 
            cacheBound = false;
            pendingPlayer = null;
            isCacheEnabled();
        } 
    };

    private boolean isPlaylistPlaying() {
        // True whenever the service holds this playlist, whether playing, paused or stopped; false
        // when either side is null.
        boolean isPlaying = audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());

        return isPlaying;
    }

    /**
     * Each tick flips the elapsed time: the first tick after start hides it, because
     * timeBlinkVisible starts false, the next shows it, and so on. Ticks do nothing until the time
     * view has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                // Toggle the elapsed time visibility
                if (currentTimeView != null) {
                    if (timeBlinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    timeBlinkVisible = ! timeBlinkVisible;
                }
            }
        });

    /**
     * Updates the elapsed time from the service and reposts itself every 1000 ms while the service
     * plays; once playback stops the chain ends. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        // Get the new position and update
                        int pos = audioService.getPosition();
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setTimeText(formatTime(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setTimeText("0:00");
                        }
                        
                        // Call this again after 1 second
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                        return;
                    }
                    // No seek bar
                    showsElapsedTime();
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(formatTime(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    // Call this again after 1 second
                    if (audioService.isPlaying()) {
                        // Without a seek bar the repost goes through the time view.
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };

    private void stopTimeBlink() {
        // Stops blinking and forces the time visible; needs the time view to have been looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetProgress() {
        // Zeroes the seek bar, if the layout has one, and the time text.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        // Play the item, start the service
        playTrackAt(position);

        getAnalyticsEventName();

        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds a row's context menu: the group id is the action and the item id the row, as
        // onContextItemSelected expects. Nothing is added for an invalid row, and the ringtone
        // entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // The cache actions that onContextItemSelected handles (11 play cached, 12
                // download, 13 cancel, 18 reset, 19 delete), offered by the item's cache record.
                addCacheMenuItems(menu, position, item, audioCacheService, 13, 12, 11, 19, 18);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(1, position, 0,  R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed)
                menu.add(2, position, 0,  R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0,  R.string.audio_context_menu_alarm_sound);
            if (shareAllowed) {
                menu.add(4, position, 0,  R.string.audio_context_menu_share);
            }
        }
    }

    private void restoreListPosition() {
        // Scrolls to the saved first visible row, or row 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) { 
            int id = prefs.getInt(KEY_LIST_INDEX, 0);
            
            if (layoutManager != null) {
                layoutManager.scrollToPosition(id);
            }
        }
    }
    
    private void saveListPosition() {
        // Saves the first fully visible row, storing 0 when no row is fully visible, together with
        // the player state name and current index; commit writes synchronously.
        if (layoutManager != null) {
            int  index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(KEY_LIST_INDEX, index);

                    // Save the playlist state
                    if (playlist != null) {
                        prefsEditor.putString(KEY_PLAYER_STATE,
                                playlist.playerState.name());
                        prefsEditor.putInt(KEY_CURRENT_TRACK_INDEX,
                                playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }
    }

    private void loadExpandedPlaylist() {
        // Requests a fresh expansion: seeds the manager with a playlist built from only this
        // screen's path, modes and id, then sends EXPAND with the four resource arrays and the
        // file name, asking for a save afterwards. The spinner runs until PLAYLIST_EXPANDED or an
        // expansion error arrives.
        Intent expandIntent = new Intent("net.mivorio.dev260045.app439106.Radio86498.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio86498_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio86498/radio_playlist_13";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio86498_PlaylistManager.setLoadedPlaylist(builder.build());

        expandIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio86498_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio86498_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio86498_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio86498_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86498_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshSpinner();
    }
    
    private void refreshPlaylistAdapter() {
        // Creates the list adapter on the first call and afterwards only swaps its playlist, then
        // restores the scroll row. With both playlist and service present, a requested track
        // starts only if the player is stopped, or paused on another playlist, and the request is
        // cleared either way: with the service playing another playlist, autoPlayTrack 2 is
        // dropped without playing.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // Create the adapter
            AudioListAdapter adapter = new AudioListAdapter(
                    this, this /* itemClickListener */, this /* contextMenuListener */,
                    playlist, R.layout.audio_list_row_radio86498);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Start playing the requested track if the player is idle
            if (autoPlayTrack >= 0) {
                boolean isOldPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! isOldPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isOldPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! isOldPlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getSettingsPreferences() {
        // Settings stored under a fixed file name; shuffle and repeat modes are kept here.
        return getSharedPreferences("net.mivorio.dev260045.app439106.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Set the shuffle mode, if specified
        Playlist.ShuffleMode shuffleMode = null;

        // Source order: the loaded playlist, then the service, then SEQUENTIAL.
        if (shuffleMode == null) {
            // Determine whether to shuffle the playlist
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        
        return shuffleMode;
    }

    private void onNewPlaylistRestored(Playlist newPlaylist) {
        // Keep the current track of the service in the new playlist
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.isDebugEnabled();
                // At the receiver's call sites the field already refers to newPlaylist, since it
                // is assigned before this call.
                if (!oldPlaylist.hasSameContent(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Get the index of the previous item
                    int newIndex = oldPlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.same(oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        // Look up the service's current item in the new playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) {
                                // Try to match by URI
                                newIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index of -1 leaves the new playlist's own current row.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none.
        boolean hasTelephony = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasTelephony;
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android 6.0 (API 23) there is no runtime check, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /** Make the refresh menu item show an indeterminate progress spinner */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            // start the progressbar
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            this.progressStartPending = false;
        } else {
            // No refreshMenuItem yet; it is started in onCreateOptionsMenu
            this.progressStartPending = true;
        }
    }
    
    private void hideRefreshSpinner() {
        // Hide the ProgressBar if it is visible
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        this.progressStartPending = false;
    }

    /** Initialize the UI based on the currently playing track */
    private void updatePlaybackUi() {
        // Acts only while the service holds this playlist. The title is set from the service only
        // when trackTitleView is null, as on first use, after playTrackAt and after onStop;
        // setTrackTitle then caches the view. Position -1 shows 0:00, and while playing
        // progressUpdater is scheduled one second later.
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                // Use the cached values showing the current title and time.
                if (trackTitleView == null) {
                    String statusText = audioService.getNowPlayingText();
                    setTrackTitle(statusText);
                }

                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                
                // Call this again after 1 second
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            // Determine the playstate and show the current play setting
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }    

    private void savePlaylist() {
        // Asks the manager to save to the JSON file. The intent carries only the file name; the
        // playlist object is handed over through setLoadedPlaylist just before the service is
        // started.
        Intent savePlaylistIntent = new Intent(
                "net.mivorio.dev260045.app439106.Radio86498.PlaylistManager.action.SAVE", null, this,
                Radio86498_PlaylistManager.class);
        
        String fileName = "Radio86498_playlist.json";

        savePlaylistIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME",
                fileName);

        Radio86498_PlaylistManager.setLoadedPlaylist(playlist);

        startService(savePlaylistIntent);
    }
}
