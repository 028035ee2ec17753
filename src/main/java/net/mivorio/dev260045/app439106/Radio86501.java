/*
 * Runs a radio playlist screen: it gets a playlist either by building it at once from resource
 * arrays or by asking a background playlist manager service to load, expand and save a JSON copy,
 * shows it in a RecyclerView, and binds to an audio playback service and an audio cache service.
 * Buttons, list clicks and both menus become intents or direct calls to those services, and local
 * broadcasts from the services and the manager update the title, time, seekbar, play/pause toggle
 * and list. Binding and receiver registration happen in onStart and are undone in onStop. Ringtone
 * actions pass through a WRITE_SETTINGS check and then a storage-permission check, with two
 * pending fields carrying the request between the asynchronous steps.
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

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for AudioListAdapter. onCreateItemContextMenu packs the row position into
 * each menu item's id and the action into its group id, and onContextItemSelected unpacks both.
 */
public class Radio86501 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing. It is
     * saved and restored with the instance state, and the receivers compare it with the no_track
     * string to decide whether the status line should be cleared.
     */
    private String statusText;
    /**
     * Stored only when onToolbarSwatchReady receives a value other than -1, and then used as the
     * background of the controls layout.
     */
    private int toolbarColor;
    /**
     * -1 means no station has been chosen. onCreate replaces it with StationNameResolver's
     * default, and the share actions use it to name the station when there is no track text.
     */
    int themeIndex = -1;

    /**
     * A single static checker shared by every instance of this activity; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean enabled = true;


    /**
     * Returns OFF whatever the current state is. The repeat indicator uses it only when there is
     * no playlist, and both playlist receivers copy its result onto every newly loaded playlist.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Writes the mode to three places in turn: the bound service, the activity's playlist, and the
     * player preferences under "REPEAT_MODE" as the enum name. commit() writes synchronously on
     * the calling thread. A null or empty message skips the toast; the options-menu items pass
     * null, while the repeat indicator passes the text for the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Pass command to service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Save command
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save shared preference
        SharedPreferences audioPrefs = getPlayerPreferences();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Notify user if needed
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    private int rotation = -1;

    /**
     * Picks the first source that exists: the activity's playlist, then the bound service's own
     * setting, then SEQUENTIAL. The local starts as null, so the outer check always passes and the
     * fallback chain always runs.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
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

    /**
     * Unlike setRepeatMode, this sets the shuffleMode field directly on the playlist object the
     * service returns instead of calling a service setter. After onServiceConnected adopts the
     * service's instance, both assignments touch the same object. The mode is then saved under
     * "PLAYLIST_MODE" as the enum name.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Save command
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // Apply to the service's playlist too
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Save shared preference
        SharedPreferences audioPrefs = getPlayerPreferences();
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Notify user if needed
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra on a fresh start, with -1
     * meaning none. Whichever of refreshPlaylistList or onServiceConnected first has both a
     * playlist and a service uses it, then resets it to -1 so it is played at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the text shared for one item and always passes it through the listening_to format
     * string, even when the part built here is empty because the item is null or has neither a
     * title nor a uri.
     */
    private String describeNowPlaying(AudioItem item) {
        // Get current track details for share.
        String nowPlaying = "";
        String baseMessage = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Add track title and metadata.
                nowPlaying = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of album, artist or year is
                // non-empty, and commas go only between the parts that are present. For example,
                // title "Song" with an empty album, artist "Band" and year "1999" gives "Song
                // (Band, 1999)".
                if ( hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlaying += artist;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }
                // Link items get their uri appended after a space, so the shared text also carries
                // the stream address, as in "Song (Band) " followed by the uri.
                if (item.isLink()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // An item without a title is described by its bare uri, with no metadata in
                // parentheses.
                String streamUrl = item.uri;
                if (streamUrl != null && streamUrl.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        baseMessage = getString(R.string.listening_to, nowPlaying);
        return baseMessage;
    }

    /**
     * Stores the request code and track index in the pending fields first, because the rationale
     * dialog's listener and onRequestPermissionsResult read them later, after this method has
     * returned. With the permission already granted, it maps the request code straight to a
     * ringtone type and clears the pending pair. Otherwise it either explains first or asks
     * directly, passing the request code so the result can be routed back.
     */
    private void checkStoragePermissionAndSetRingtone(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionType = trackIndex;

        // Make sure we have the WRITE_EXTERNAL_STORAGE permission before starting service
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True when the user has refused before. The rationale dialog comes first, and only
            // its positive button goes on to the system prompt, using the stored
            // pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio86501.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            // A negative answer, any other button, or cancelling the dialog clears
                            // the pending pair, so a later onActivityResult or permission result
                            // cannot replay a request the user turned down.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Here we have permission to save the file.
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Used when canWriteSettings fails. The positive button opens the system write-settings screen
     * for this app with REQUEST_WRITE_SETTINGS. onActivityResult then checks the permission again
     * and, if it is now allowed, continues into checkStoragePermissionAndSetRingtone with the
     * pending pair stored here.
     */
    private void requestWriteSettingsAndSetRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionType = trackIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ask the system settings screen for the WRITE_SETTINGS permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI tells the settings screen which app's write-settings
                        // switch to show.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app439106"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * The REQUEST_SET_* values serve as permission request codes and are matched again in
     * onRequestPermissionsResult and checkStoragePermissionAndSetRingtone, so the three must stay
     * distinct. The MENU_GROUP_* constants reuse 1 to 3, but those ids live in a separate
     * namespace.
     */
    private static final int REQUEST_SET_RINGTONE = 1;

    private static final int REQUEST_SET_NOTIFICATION = 2;

    private static final int REQUEST_SET_ALARM = 3;

    /**
     * These flags gate the ringtone, notification, alarm and share context-menu entries and their
     * handlers in onContextItemSelected. shareMenuEnabled decides whether the toolbar Share item
     * is kept or removed.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    /**
     * Managed dialog ids passed to showDialog and removeDialog. onCreateDialog builds each dialog
     * once, and onPrepareDialog fills it or starts work every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GET_TRACK_INFO = 3;


    /**
     * Request code for the write-settings screen; onActivityResult matches it to resume the
     * ringtone flow.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;


    /**
     * Asks the playlist manager service to load the saved JSON copy, passing a maximum age in
     * milliseconds. onCreate passes 0 or DAY_MILLISEC, and onRestart passes DAY_MILLISEC. The
     * outcome comes back asynchronously as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMS) {
        // Load playlist from file in background
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86501.PlaylistManager.action.LOAD", null, this, Radio86501_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86501_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. Back
     * presses and taps outside the dialog go to the separate cancel listener, so callers must
     * clear their pending state in both.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Creates one Toast lazily with empty text and then only replaces its text, so a new message
     * reuses the same toast instead of creating another. Null or empty messages are ignored.
     */
    private void showToast(String message) {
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
     * Called with the result of a background track-info lookup. The task and pendingItem are
     * cleared at once so onSaveInstanceState no longer saves a lookup that has finished. All view
     * and dialog work is posted to handler, which was created with the activity and so runs on the
     * thread that built it.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info) {
        // Close out task
        trackInfoTask = null;
        pendingItem = null;

        // Update UI
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss dialog
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    // Show retrieved info
                    String metadata = "";
                    // Station info is compared with StationInfo.empty() by reference. With real
                    // info, the station title is added below the track title after two line
                    // breaks; for example, track "Jazz" and station title "Live" give "Jazz", a
                    // blank line, then "Live". The listener, peak, maximum and bitrate lines
                    // follow in the metadata.
                    if (info != null && info != StationInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        trackInfoTitle = info.getTitle().length() > 0 ? item.title + lineBreak + lineBreak + info.getTitle() : item.title;
                        metadata = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Album, artist and year are cleared, so onPrepareDialog hides those rows and
                    // the dialog shows only the title, the stream metadata and the description.
                    trackInfoShoutcast = metadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Show track info dialog
                    showDialog(DIALOG_TRACK_INFO);

                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    /**
     * Produces "radio_event" by lowercasing "Radio" at runtime.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * The pause button is shown only when the caller reports playing and the service also holds
     * this activity's playlist; otherwise the play button is shown. Both buttons are looked up
     * lazily because the controls come from a ViewStub and may be missing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Toggle play/pause button
        boolean playPauseMode = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playPauseMode) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playPauseMode) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds an empty playlist shell with the same path, modes and id as onCreate and publishes it
     * as the manager's current playlist before starting the EXPAND action. The resource array ids
     * tell the manager what to expand, and SAVE_AFTER_EXPANDING has it save the JSON file
     * afterwards. Progress stays visible until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast
     * calls hideRefreshAction.
     */
    private void loadPlaylistFromResources() {
        // Load playlist from resources in background
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86501.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio86501_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio86501/radio_playlist_24";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio86501_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86501_track_files);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86501_track_titles);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86501_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86501_track_types);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86501_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show refresh progress
        showRefreshAction();
    }


    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls back
     * to the saved row. Pending autoplay runs only when both a playlist and a service exist. The
     * chosen track starts only if the service is stopped, or paused on a different playlist, so a
     * paused track from this same list is not restarted. The pending request is consumed either
     * way.
     */
    private void refreshPlaylistList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86501);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Player settings live in a fixed-name private preferences file, separate from the activity's
     * own getPreferences file, which holds the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        SharedPreferences audioPrefs = getSharedPreferences("net.mivorio.dev260045.app439106.AudioActivity", MODE_PRIVATE);
        return audioPrefs;
    }


    /**
     * -1 means no ringtone request is waiting. Otherwise it holds one of the REQUEST_SET_* codes
     * while a permission dialog or the settings screen is open.
     */
    private int pendingRequestCode = -1;

    /**
     * Holds the track index passed into the ringtone flow, or -1, and is read back when a
     * permission result arrives.
     */
    private int pendingPermissionType = -1;

    /**
     * Reads "listIndex", defaulting to row 0, from the activity's own preferences, which
     * saveListPosition writes.
     */
    private void restoreScrollPosition() {
        // Get index of previously visible list item
        int listIndex = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first row that is fully visible; -1, returned when no row is fully visible, is
     * stored as 0. The playlist's player state name and current index are written in the same
     * commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * True whenever the bound service holds a playlist that isSameAs this one, whether it is
     * playing, paused or stopped. Most UI updates and every broadcast in AudioServiceReceiver are
     * gated on this.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before API 23 there is no separate write-settings grant, so this always returns true there.
     */
    private boolean canWriteSettings() {
        // Starting API 23 (Marshmallow) we need to ask for permission to WRITE SETTINGS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }


    /**
     * Defaults to true when no TelephonyManager is available, and only PHONE_TYPE_NONE makes it
     * false. The result hides the ringtone context-menu entry and blocks setting a call ringtone.
     */
    private boolean hasTelephony() {
        // Return FALSE for devices with no telephony.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }


    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY_MILLISEC = 86400000L;


    /**
     * Null until onCreateOptionsMenu finds the Refresh item, and set back to null when the menu
     * drops that item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a request to show refresh progress made before the menu existed. onCreateOptionsMenu
     * acts on it, and it is saved in the instance state so it survives recreation.
     */
    private boolean progressWhenReady;

    /**
     * Set when the playlist is expandable; it decides whether the Refresh item stays in the
     * options menu.
     */
    private boolean needRefreshAction;

    /**
     * Refresh progress is shown by expanding the Refresh item's action view. When the item does
     * not exist yet, the request is stored and replayed once onCreateOptionsMenu runs.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            // Tell refresh MenuItem to start progress action
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // Refresh menu item not in menu (yet?), so set flag to use progress when menu is ready
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            // Tell Refresh MenuItem to end progress action
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * True while the track info dialog should be shown. OK and cancel clear it, it is saved across
     * recreation, and when it is set, onCreate asks for the saved playlist with a maximum age of
     * 0.
     */
    boolean showingTrackInfo;

    /**
     * Can be replaced by the service's own instance in onServiceConnected or by the manager's
     * loaded playlist in PlaylistManagerReceiver, so writes to its fields may also change the list
     * the service is playing.
     */
    private Playlist playlist;

    private CacheLoader pendingSession;

    /**
     * Does nothing unless the service holds this playlist. The title is fetched from the service
     * only when the cached title view is null, which is the case after onStop or playTrack. A
     * position of -1 shows "0:00". While playing, it starts the once-a-second progressUpdater
     * loop.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                } else {
                    setCurrentTimeText("0:00");
                }

                // Keep updating the time while playing
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Toggle play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    /**
     * Publishes the current playlist to the manager, then starts the SAVE action for the JSON
     * file. The PLAYLIST_SAVED broadcast that follows falls through PlaylistManagerReceiver
     * without any action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86501.PlaylistManager.action.SAVE", null, this, Radio86501_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86501_playlist.json");
        Radio86501_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the service while trying to keep the service on the same
     * track. If the service is on a different playlist (isSameAs false) and the content differs,
     * it returns without touching the service. Otherwise the service's index is kept if it still
     * points at the service's current item; if not, the item is looked up in the new list, first
     * as an object and then by uri. For example, a service playing item X at index 3, where X sits
     * at index 5 in the new list, gets index 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // A list with the same items needs no index transfer; only its player state is
                // refreshed below.
                if (!servicePlaylist.hasSameContent(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the track the service is on within the new playlist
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
                    // An index of -1 or one outside the new list is not applied, and the new list
                    // keeps whatever current index it already had.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state onto the new list, and saveListPosition
                // later persists that state by name.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Requests that track 0 start once both a playlist and a service are available. It is consumed
     * in the same places as autoPlayTrack, and autoPlayTrack takes priority over it.
     */
    private boolean pendingAutoPlay;

    private Toast toast = null;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;

    /**
     * True when the resource arrays must be expanded by the playlist manager. It decides whether
     * onCreate loads asynchronously, whether onStop saves, and whether onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * Overwritten by applyThemeColor, which onCreate calls with -1 and onToolbarSwatchReady calls
     * again later.
     */
    private int primaryColor = -536870913;

    /**
     * Derived from primaryColor through the toolbar theme's secondary text color; when the theme
     * attribute is missing, it equals primaryColor.
     */
    private int secondaryColor = -536870913;

    /**
     * -1 means derive the color from the toolbar theme's text color; if that theme attribute is
     * missing (resource id 0), primaryColor keeps its previous value. Because opaque white is -1
     * as an ARGB int, passing white also takes the derive path. The play, pause and stop icons are
     * tinted with SRC_IN, which keeps each icon's shape and replaces its color, and the title and
     * time texts get the same color.
     */
    private void applyThemeColor(int color) {
        // Apply color to UI elements

        if (color == -1) {
            // No color provided, so derive it from the toolbar theme.
            int toolbarResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarResId));
                primaryColor = color;
            }
        } else {
            // Use provided color.
            primaryColor = color;
        }

        // Derive secondary color from the toolbar theme.
        secondaryColor = primaryColor;
        int toolbarResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarResId), primaryColor);
        }

        // Set colors for controls
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // Tint the image
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            // Tint the image
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        TextView textView1 = (TextView)findViewById(R.id.time_current);
        if (textView1 != null) {
            textView1.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            // Tint the image
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and, for a call ringtone only, that the device
     * has telephony. Each failure shows a long toast. On success it starts SetRingtoneService with
     * the item, the playlist folder and the ringtone type. SetRingtoneReceiver is registered for
     * that service's result broadcasts.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        // Set audio file as ringtone
        boolean canWriteExternalStorage = isExternalStorageMounted();
        if (canWriteExternalStorage) {
            // Figure out which ringtone is selected
            AudioItem selectedItem = null;

            // Find currently selected AudioItem
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    selectedItem = playlist.getItem(trackIndex);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            // Start service to set the ringtone.
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    // Can't set ringtone from Live stream
                    String ringtoneName = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, ringtoneName, Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Can't set ringtone on Wifi-only device.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorText = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm. The
     * callers here pass only those three RingtoneManager constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }


    /**
     * The control views are looked up lazily and cached. onStop clears trackTitleView and seekBar
     * so they are looked up again, and playTrack clears trackTitleView so the next
     * updatePlaybackUi refreshes the title from the service.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    private TextView trackTitleView;

    private TextView currentTimeView;

    private SeekBar seekBar;


    /**
     * Looks the view up on first use because the time text belongs to the inflated controls stub
     * and may be absent.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * The playlist index is set before the item is looked up, so it changes even when the method
     * then returns without playing. The item is read through the adapter at the same position.
     * When a service exists, the playlist is handed over and a PLAY intent with TRACK_INDEX is
     * started. startService keeps the service running after unbinding, and the same intent is used
     * to bind when no binding exists yet. Without a service, nothing plays.
     */
    private void playTrack(int index) {
        // Set current track
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the AudioItem we'll be playing
        AudioItem item = null;
        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
        if (listAdapter != null) {
            item = (AudioItem) listAdapter.getItem(index);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            // Service started. Hit it with Intent, bind, then update UI.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setRestoreState(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi take the title from
            // the service instead of leaving the old one.
            trackTitleView = null;
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and restored
     * with the instance state.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * seekBar is assigned only here, so the progress loop and the receivers update the seekbar
     * only after this has run once since onStop.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The time view is made visible after the timer stops, so it is not left hidden partway
     * through a blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * serviceBound is set in onServiceConnected. bindingPending stops onStart from issuing a
     * second bind while one is still in progress, and both are cleared together only in onStop
     * when a binding exists.
     */
    private boolean serviceBound = false;

    private boolean bindingPending = false;

    /**
     * Gets the service through the binder's reference, refreshes the UI, and starts blinking if
     * this playlist is paused. It then reconciles playlists: if the service already holds a
     * non-empty list that isSameAs this one, the activity adopts the service's instance so both
     * share one object; if the service's list is null or empty, it receives this one. A different
     * non-empty list is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).reference.get();
            serviceBound = true;

            // Update UI
            updatePlaybackUi();

            // Update blink timer based on current state
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Initialize service with current playlist if needed.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Current playlist matches the service playlist,
                        // so switch to the service's instance.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        // Update adapter with currently active playlist.
                        AudioListAdapter listAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (listAdapter != null) {
                            listAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);
                }

                // Play requested track
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private AudioService audioService;

    private boolean cacheBound;

    /**
     * Once bound, the cache service is pointed at "audio_cache.dat" and merges this screen's own
     * cache file into it. A CacheSyncTask is then started to reconcile the playlist with the cache
     * records; onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).reference.get();
            cacheBound = true;

            // Set up cache files
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio86501_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio86501.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingSession = null;
        }
    };

    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Each tick flips the time text between visible and invisible. It is started when playback
     * pauses and stopped when playback resumes, prepares or stops.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Toggle blink status
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the thread that built the activity.
     * The track-info callbacks use it to reach the UI from background tasks.
     */
    private final Handler handler = new Handler();

    private Radio86501.CacheSyncTask cacheSyncTask;

    private View trackInfoView;

    int trackInfoScrollY;

    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * The item whose info is being fetched. It is set before showDialog(DIALOG_GET_TRACK_INFO) and
     * saved as a parcelable, so after recreation onPrepareDialog starts the lookup again.
     * Completion, cancel, failure and onDestroy clear it.
     */
    AudioItem pendingItem;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Reads the service position once a second and stops repeating when the service is not
     * playing. It uses the seekbar when one has been looked up and otherwise updates only the time
     * text. A position of -1 shows "0:00"; ProgressBar clamps the -1 passed to setProgress to 0.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update seekbar position and current time text
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }

                    // Repeat while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // Update current time text only
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // Repeat while playing
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Negative positions are ignored. A valid click starts that row through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        // Validate click
        if (position < 0) {
            return;
        }

        // Play clicked track
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position, and its group id names the action that
     * onContextItemSelected runs. A null item gets the generic header and no track-info or cache
     * entries, but the ringtone, notification, alarm and share entries can still be added.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            CharSequence itemTitle = null;
            if (item != null) {
                itemTitle = item.title;
                menu.setHeaderTitle(itemTitle);
                menu.add(MENU_GROUP_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
                // The cache actions that onContextItemSelected handles, offered by the item's
                // cache record.
                addCacheMenuItems(menu, position, item, audioCacheService, MENU_GROUP_CANCEL_CACHE, MENU_GROUP_CACHE, MENU_GROUP_CACHE_AND_PLAY, MENU_GROUP_UNCACHE, MENU_GROUP_RESET_TRACK);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_RINGTONE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_RINGTONE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio86501_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The checker is static, so every instance of this activity shares it.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * resultCode is not used; the write-settings permission is read again through
     * canWriteSettings. If it is granted and a request is pending, the flow continues to the
     * storage check; if not, the pending pair is cleared. Every result still reaches super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPermissionType != -1) {
                        checkStoragePermissionAndSetRingtone(pendingRequestCode, pendingPermissionType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                }
                break;
            default:
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and sends PLAY with the playlist's current index.
     * That index can be -1 when no track is selected, and it is 0 when there is no playlist. Pause
     * and stop send the matching service actions and do nothing without a service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {
                // Check if we're currently playing. If so, use service prev. function.
                // If not, just go to the previous playlist track.
                if (isPlaylistPlaying()) {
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

            } else if (viewId == R.id.next) {
                // Check if we're currently playing. If so, use service next function.
                // If not, just go to the next playlist track.
                if (isPlaylistPlaying()) {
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

            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Cycle through repeat modes
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Returns true for every group handled below, even when its checks fail and nothing happens.
     * Items with id -1 and unknown groups go to super.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Check if item was selected by the user (versus an accelerator key)
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Only records the item and shows the progress dialog; onPrepareDialog starts the
                // lookup that matches the item's type.
                case MENU_GROUP_TRACKINFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Show get audio dialog
                            pendingItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;

                // A ringtone change first needs the write-settings permission and then storage
                // access; each missing step opens its own prompt before setRingtone runs.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSetRingtone(REQUEST_SET_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsAndSetRingtone(REQUEST_SET_RINGTONE, itemId);
                        }
                    }
                    break;

                case MENU_GROUP_RINGTONE_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSetRingtone(REQUEST_SET_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsAndSetRingtone(REQUEST_SET_NOTIFICATION, itemId);
                        }
                    }
                    break;

                case MENU_GROUP_RINGTONE_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSetRingtone(REQUEST_SET_ALARM, itemId);
                        } else {
                            requestWriteSettingsAndSetRingtone(REQUEST_SET_ALARM, itemId);
                        }
                    }
                    break;

                // Shares a single row through a plain-text ACTION_SEND intent, falling back to the
                // station name when the description is empty.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlaying = describeNowPlaying(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, StationNameResolver.getStationName(this, themeIndex));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;

                // Builds a PLAY PendingIntent for the cache service to fire once the download
                // finishes. It carries the track index, playlist id, manager action prefix,
                // optional title and a nested PendingIntent that reloads the saved playlist JSON.
                // Both PendingIntents get fresh request codes from IdGenerator, because
                // PendingIntents that differ only in extras count as the same one and would
                // otherwise share the first one's extras.
                case MENU_GROUP_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.nextId();
                            String trackTitle = audioItem.title;

                            // Intent that plays the track once it is downloaded
                            Intent playIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX", Radio86501_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Radio86501_PlaylistManager.createLoadIntent(this, "Radio86501_playlist.json");
                            playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the autoplay extras is sent through the application
                                // context.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Live streams and items that are not downloadable are skipped without a message.
                case MENU_GROUP_CACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCacheService.download(audioItem.uri);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; with no binding, nothing happens.
                case MENU_GROUP_CANCEL_CACHE:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                case MENU_GROUP_PLAY_PLAYING:
                case MENU_GROUP_PLAY_STOPPED:
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Acts only when the service holds this playlist and the chosen row is its current
                // track, so pausing or stopping another row does nothing.
                case MENU_GROUP_PAUSE_PLAYING:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case MENU_GROUP_STOP_PLAYING:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // For the current track of the playing list, the player is released and the saved
                // progress is reset to 0. For any other row, only the progress is reset, and only
                // with a bound cache service. For example, row 4 that is not current, with the
                // cache bound, gets progress 0 and the list is redrawn.
                case MENU_GROUP_RESET_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                            audioService.playerType = 3;
                            audioService.setRestoreState(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            // Not the current track.
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                            changed = true;
                        }

                        // Force list to refresh.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // A bound cache service deletes the cached file directly; otherwise a DELETE
                // intent is sent.
                case MENU_GROUP_UNCACHE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.delete(audioItem.uri);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up toolbar
        setToolbarTitle(R.string.Radio86501_activity_title);

        // Inflate and initialize controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up buttons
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

        // Configure the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change the list's own
        // size, which saves a layout pass.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Determine which station we're streaming
        if (themeIndex == -1) {
            themeIndex = StationNameResolver.getDefaultStationId(this);
        }

        // Restore activity state
        boolean isBrowsingPlaylist = false;
        // A saved pendingItem means a lookup was interrupted; isBrowsingPlaylist then makes the
        // saved playlist be requested with a maximum age of 0.
        if (savedInstanceState != null) {
            // Restore track info state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // Track info retrieval was in progress.
                isBrowsingPlaylist = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore refresh and playlist flags
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check intent for instructions.
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Create playlist to be used.
        // If playlist is not currently loaded, expand using resources and save resulting playlist.
        if (!Radio86501_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio86501_track_types, R.array.Radio86501_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Need to load playlist from storage to make sure we retain any changes.
                // Only use playlist if less than one day old.
                long maxAgeMS = (showingTrackInfo || isBrowsingPlaylist) ? 0 : DAY_MILLISEC;

                loadPlaylist(maxAgeMS);
            } else {
                // Playlist uses static resource, so don't bother with saving, etc.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio86501/radio_playlist_24";
                builder = builder.fromResources(this, R.array.Radio86501_track_files, R.array.Radio86501_track_titles, R.array.Radio86501_track_descriptions, R.array.Radio86501_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                playlist = builder.build();

                // Place playlist into UI
                refreshPlaylistList();
            }
        } else {
            // Check playlist status
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio86501_track_types, R.array.Radio86501_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Show progress if the playlist is still being expanded.
            if (Radio86501_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set up media player
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once here and is -1 until then.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes the controls use the toolbar theme's colors until onToolbarSwatchReady supplies
        // a real swatch.
        applyThemeColor(-1);
    }

    /**
     * The track-info view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position. The progress dialog's cancel listener acts
     * only while a task exists: it cancels the task, clears pendingItem and removes the dialog, so
     * the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflate the dialog's view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Build the dialog.
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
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

            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            // Cancel task and dismiss dialog
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * The Share item is kept only when shareMenuEnabled is set, and the Refresh item only when
     * needRefreshAction is set. Creating the menu also replays a progress request that was
     * deferred because the item did not exist yet.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Set up share button if needed
        if (shareMenuEnabled) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the Share item
            menu.removeItem(R.id.share);
        }

        // Set up Refresh menu item if supported
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                // Menu just created, so turn on the progress action now that the MenuItem is ready.
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Set up ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference; unbinding happens earlier, in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle items leave processed false, so super.onOptionsItemSelected also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean processed = false;

        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }
            // The list position is saved first, so refreshPlaylistList can scroll back to it after
            // the PLAYLIST_EXPANDED broadcast.
            case R.id.refresh: {
                // Fire intent to expand playlist using available files.
                // Update UI once completed.
                saveListPosition();

                loadPlaylistFromResources();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            }
            // The service's now-playing text is used unless it is empty or equals the no_track
            // placeholder, and a link item's uri is appended. Without a current service track, the
            // playlist's current item is described instead. If both give nothing, the station name
            // chosen by themeIndex is shared.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Get current track details for share.
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 &&
                            !trackText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackText);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        // Add stream url if playing internet radio.
                        if (item.isLink()) {
                            if (nowPlaying.length() > 0) {
                                // Separate title/artist from stream url
                                nowPlaying += " ";
                            }
                            nowPlaying += item.uri;
                        }
                    }
                } else {
                    // Check playlist
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Get current audio item
                        AudioItem item = playlist.getCurrentItem();
                        nowPlaying = describeNowPlaying(item);
                    }
                }
                if (nowPlaying.length() == 0) {
                    // We aren't playing anything or the current selected item is not set.
                    // Use default message.
                    nowPlaying = getString(R.string.listening_to, StationNameResolver.getStationName(this, themeIndex));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(share);

                processed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
        }

        return processed || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saving the list position here lets restoreScrollPosition bring back the same row when the
     * list is rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save where we are in the list
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * The lookup that is running; dialog cancel and onDestroy cancel it, and showTrackInfo clears
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * For the info dialog, each of the five sections shows its heading, divider and text only when
     * its value is non-empty. For the progress dialog, the lookup is chosen by item type: a live
     * stream queries its server unless its URL matches the last failed one, an asset is opened
     * from the app's assets, and anything else is read as a file or URL.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    // Show track info
                    TextView textView1 = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView1 != null) {
                        // An empty or null title shows the track_has_no_title string.
                        String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        textView1.setText(titleText);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    boolean visible = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (visible) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoArtist);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView1 = (TextView) trackInfoView.findViewById(R.id.album_text);
                    visible = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (visible) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView1 != null) {
                            textView1.setText(trackInfoAlbum);
                            textView1.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView1 != null) {
                            textView1.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.year_text);
                    visible = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (visible) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoYear);
                            textView2.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView1 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    visible = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (visible) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView1 != null) {
                            textView1.setText(trackInfoShoutcast);
                            textView1.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView1 != null) {
                            textView1.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView2 = (TextView) trackInfoView.findViewById(R.id.description_text);
                    visible = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (visible) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView2 != null) {
                            textView2.setText(trackInfoDescription);
                            textView2.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting the scroll lets the dialog lay out first, so the saved
                                // position can be reached.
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
                        if (textView2 != null) {
                            textView2.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GET_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A URL equal to lastBadHtml goes straight to empty station info without
                        // another network request.
                        if (hasChangedHtml(item.uri)) {
                            // Get info on the stream from its server.
                            pendingItem = item;
                            Radio86501SourceCallback trackInfoCallback = new Radio86501SourceCallback(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(trackInfoCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // URL is the same as the last one that failed.
                            // Just show empty station info.
                            showTrackInfo(item, StationInfo.empty());
                        }
                    } else {
                        // Get track info from media metadata.
                        pendingItem = item;
                        Radio86501TrackInfoCallback trackInfoCallback = new Radio86501TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            // Track is in the assets folder, so get AssetFileDescriptor.
                            // Retrieved in background task.
                            AssetInfoTask assetTask = new AssetInfoTask(trackInfoCallback);
                            trackInfoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder is prefixed when it is non-empty; folder
                                // "sounds" and uri "a.mp3" give "sounds/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;

                                // Let user try another track
                                if (handler != null) {
                                    handler.post(new Radio86501TrackInfoUpdater(this, item));
                                }
                            }
                        } else {
                            // Track is a file or URL.
                            // Retrieved in background task.
                            UrlInfoTask urlTask = new UrlInfoTask(trackInfoCallback);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio86501TrackInfoErrorNotifier(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean processed = super.onPrepareOptionsMenu(menu);

        return processed;
    }

    /**
     * The track index comes from pendingPermissionType, and a denied permission does nothing. The
     * pending pair is cleared for every request code, including codes this class does not own.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    /**
     * Runs only for expandable playlists. A manager status of EXPANDED triggers a new expansion,
     * and SAVED reloads the file with a one-day limit; any other status leaves the playlist as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Check to see if we need to expand or reload the playlist
        if (playlistExpandable) {
            AdManager.resetContentAd();
            PlaylistStatus playlistStatus = Radio86501_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DAY_MILLISEC);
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
     * Marks that the activity is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys here must match the ones onCreate reads, including "LastBad7Html". The scroll
     * position is read from the live view only while the info dialog is showing; otherwise
     * trackInfoScrollY keeps its previous value.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save info on item being retrieved
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Save info on last "bad" URL
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Save track info displaying flag
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            // Save track info ScrollView scroll position
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        // Save currently displayed track info
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Save refresh and playlist flags
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to the playback service with a START intent and the player-type extra, setting
     * bindingPending before the call so a repeated onStart does not bind again. It also binds the
     * cache service. The three receivers are registered with LocalBroadcastManager, so they get
     * only broadcasts sent inside this app's process.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get audio preferences
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Bind or start audio service
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent serviceIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Check and set up receivers, if needed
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.Radio86501.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86501.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86501.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update UI
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters the receivers, drops the cached views and hides the
     * refresh progress. The fields are reset so the next onStart binds and registers again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist if it isn't saved yet.
        if (playlistExpandable) {
            if (!Radio86501_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Clear any pending cacheSync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from audio service, if needed
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister receivers, if needed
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

        // Clear controls
        trackTitleView = null;
        seekBar = null;

        // Hide progress indicator
        hideRefreshAction();
    }

    /**
     * A toolbar color of -1 leaves the controls background unchanged. primaryColor goes to
     * applyThemeColor, where -1 again means derive the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(primaryColor);
    }

    /**
     * A null URL returns false, which makes onPrepareDialog show empty station info for it. For
     * example, with lastBadHtml set to X, asking about X also returns false.
     */
    private boolean hasChangedHtml(String url) {
        // True if the URL differs from the last one whose info could not be read.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * True only with a bound cache service and a non-empty name whose file exists in the cache
     * directory.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getDirectory(), fileName).exists();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * volatile makes a write from another thread visible to the UI thread that reads the field
     * here.
     */
    volatile String lastBadHtml;

    /**
     * Context-menu group ids; onContextItemSelected switches on them, so each must be unique among
     * the groups.
     */
    private static final int MENU_GROUP_RINGTONE = 1;

    private static final int MENU_GROUP_RINGTONE_NOTIFICATION = 2;

    private static final int MENU_GROUP_RINGTONE_ALARM = 3;

    private static final int MENU_GROUP_SHARE = 4;

    private static final int MENU_GROUP_TRACKINFO = 6;

    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;

    private static final int MENU_GROUP_CACHE = 12;

    private static final int MENU_GROUP_CANCEL_CACHE = 13;

    private static final int MENU_GROUP_PLAY_PLAYING = 14;

    private static final int MENU_GROUP_PLAY_STOPPED = 15;

    private static final int MENU_GROUP_PAUSE_PLAYING = 16;

    private static final int MENU_GROUP_STOP_PLAYING = 17;

    private static final int MENU_GROUP_RESET_TRACK = 18;

    private static final int MENU_GROUP_UNCACHE = 19;

    /**
     * Runs on a background thread, reading the activity's playlist and services, and reconciles
     * each playlist item's cache record with the files on disk and the service's playback state.
     * It returns a Boolean saying whether any record changed, and onPostExecute redraws the list
     * only in that case. The loops check isCancelled between items, so cancelling in onStop stops
     * them early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio86501 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean contentChanged = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean wifiAvailable = NetworkState.isCachingEnabled();
                boolean downloadAllowed = NetworkState.isPreCachingEnabled();
                if (activity.audioService != null) {
                    // Playlist service available, so verify what files are cached, playing, etc.
                    boolean playlistRunning = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistRunning ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    contentChanged = false;
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A record marked cached loses that mark when caching is off or
                                // its file is gone. A DOWNLOADED record not yet marked cached is
                                // completed if its file exists and caching is on, and otherwise
                                // reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(wifiAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(url, false);
                                        contentChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    contentChanged = true;
                                }

                                // Resume queued downloads, stop items that are no longer playing
                                CacheItem.CacheState itemCacheState = cacheItem.state;
                                // Queued downloads resume only when pre-caching is allowed.
                                // Records left in PLAYING or STREAMING for a track that is no
                                // longer the service's current one are set to STOPPED.
                                if (downloadAllowed && itemCacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((itemCacheState == CacheItem.CacheState.PLAYING || itemCacheState == CacheItem.CacheState.STREAMING)
                                        && (!playlistRunning || !isCurrent)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    contentChanged = true;
                                }
                            }

                            // Mark the current track's playing state
                            if (playlistRunning && isCurrent) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setState(url, newState);
                                contentChanged = true;
                            }
                        }
                    }
                } else {
                    // No playlist service, so just verify what files are cached.
                    int playlistSize = activity.playlist.size();
                    contentChanged = false;
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (wifiAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                contentChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return contentChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task does not touch the list, even if it had reported changes.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean contentChanged = (Boolean) result;
            if (!isCancelled() && contentChanged && activity.recyclerView != null) {
                // Update adapter if something changed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Every broadcast is dropped unless the service holds this playlist. STATE_CHANGED converts
     * the state name with Enum.valueOf, which throws for a name that is not a PlaybackState. After
     * each state change the whole list is redrawn so the current-track indicators follow.
     */
    @SuppressWarnings("All")
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                // Ignore broadcasts while this playlist isn't the one being played.
                return;
            } else if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
                switch (audioState) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Update player toggle
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Reset time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears the title line unless it already shows the no_track text.
                    case Stopped:
                        // Reset timer and seekbar
                        resetProgress();

                        // Update player toggle
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear status line
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            String trackText = "";
                            setTrackTitle(trackText);
                        }
                        break;
                    // Playing goes through updatePlaybackUi, which also restarts the once-a-second
                    // progress loop.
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
                // Update any current track indicators.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Update seekbar position and current time text
                    int currentPos = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPos);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                } else {
                    // Update current time text only
                    int currentPos = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentPos));
                }
            } else if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                } else {
                    // Clear the text if playback is stopped and a non-default status is shown.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                titleText = "";
                            }
                        }
                    }
                }
                setTrackTitle(titleText);
            } else if (!"net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action)) {
                // Display any error messages from audio service
                String error = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }


    @SuppressWarnings("All")
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Loaded and expanded playlists replace the activity's list, and each takes the repeat and
     * shuffle modes captured just before. Only the loaded case saves the list and refreshes
     * playback UI and blinking. PLAYLIST_NOT_LOADED falls back to expanding from resources, and an
     * ERROR broadcast with ERROR_EXPANDING status ends the refresh progress.
     */
    @SuppressWarnings("All")
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app439106.Radio86501.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Set up playlist and refresh current item.
                boolean previousPlaylistIsPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // getShuffleMode runs before the assignment, so it returns the previous list's
                // shuffle mode and that mode carries over to the new list.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio86501_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Match the service to the UI.
                    syncServicePlaylist(playlist);

                    // Place playlist into UI
                    refreshPlaylistList();

                    // Save playlist
                    savePlaylist();

                    // Reset the playlist in service if currently playing
                    if (previousPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update UI
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app439106.Radio86501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Trigger refresh of playlist using resources
                loadPlaylistFromResources();

            } else if ("net.mivorio.dev260045.app439106.Radio86501.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Reset playlist, refresh UI
                boolean previousPlaylistIsPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio86501_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Match the service to the UI.
                    syncServicePlaylist(playlist);

                    // Place playlist into UI
                    refreshPlaylistList();

                    // Reset the playlist in service if currently playing
                    if (previousPlaylistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();

            } else if (!"net.mivorio.dev260045.app439106.Radio86501.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app439106.Radio86501.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Stop the refresh progress if expanding failed.
                String status = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws for a status name that is not a PlaylistStatus; only
                    // ERROR_EXPANDING leads to any action.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    @SuppressWarnings("All")
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app439106.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
