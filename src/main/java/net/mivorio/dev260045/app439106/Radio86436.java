/*
 * Runs a radio station list screen: it builds or loads a playlist of stations, shows it in a
 * RecyclerView, and forwards play, pause, stop, skip and cache actions to an AudioService and an
 * AudioCacheService through service bindings and started-service intents. onStart binds both
 * services and registers three local broadcast receivers, and onStop unbinds and unregisters them
 * again, so bindings and receivers exist only between those two calls. Loading, expanding and
 * saving the playlist go through Radio86436_PlaylistManager, and its broadcasts install the new
 * list, hand it to the audio service and refresh the adapter. Long-press actions set a track as a
 * ringtone, notification or alarm sound after a write-settings and storage-permission chain, share
 * it, manage its cached copy, or fetch track information through managed dialogs 2 and 3.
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
 * Registers itself as the click handler of the control buttons and as the item-click and
 * context-menu listener of AudioListAdapter, so row taps, long-press menus and control taps all
 * land in this class and work on the shared instance fields below.
 */
public class Radio86436
    extends MivorioActivity
    implements View.OnClickListener,
               AudioListAdapter.ItemClickListener,
               AudioListAdapter.ContextMenuListener
{
    private static boolean sKeepPlaying = true;

    /**
     * One static checker shared by all instances; isParentReachable is its only caller here.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    private int toolbarColor;

    /**
     * Last text given to setTitleText, kept even when the title view is missing; it survives
     * recreation under the StatusText key and is compared with the no_track string when playback
     * stops or the now-playing text changes.
     */
    private String                        statusText;
    /**
     * Assigned from the binder in audioConnection and cleared only in onDestroy, so it can still
     * hold a value while serviceBound is false; callers check it for null because it stays null
     * until the first connection completes.
     */
    private AudioService                  audioService;
    private AudioServiceReceiver          audioServiceReceiver;
    /**
     * True from cacheConnection's connect until onStop unbinds or the service disconnects; onStart
     * binds the cache service only while it is false.
     */
    private boolean                       cacheBound;
    /**
     * The bound cache service; cache actions in the context menu call it directly when it is set
     * and fall back to started-service intents when it is null.
     */
    private AudioCacheService             audioCacheService;
    private SetRingtoneReceiver           setRingtoneReceiver;
    private PlaylistManagerReceiver       playlistManagerReceiver;
    /**
     * Obtained in onCreate before onStart needs it; all three receivers are registered and
     * unregistered through it, so they only see broadcasts sent within this process.
     */
    private LocalBroadcastManager         broadcastManager;
    /**
     * A new check task is created on each cache-service connection, and onStop cancels and drops
     * it.
     */
    private PlaybackCacheTask             cacheTask;

    // Views for track info dialog.
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view; onSaveInstanceState reads it from
     * the view and onPrepareDialog reapplies it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * These strings feed dialog 2: onPrepareDialog hides the heading, rule and text of any section
     * whose string is null or empty, and all of them are saved and restored through the instance
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Station status text built by showTrackInfo as five lines joined by the platform line
     * separator, or empty when no station details arrived.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The track for which we're fetching information, or null.
    AudioItem trackInfoItem;
    // Task to load the information from a stream, an asset or a URL.
    TrackInfoTask trackInfoTask;

    /**
     * A uri that isNewBadHtml compares against: a live-stream info request for exactly this uri
     * skips the stream query and shows empty station details at once. Saved and restored under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable accepts the track resource arrays; it routes the playlist
     * through the manager instead of building it directly, makes onStop save it and lets onRestart
     * reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played as soon as both the playlist and the service exist; onCreate
     * resets it and each place that acts on it clears it, so one request starts at most one
     * playback.
     */
    private boolean autoPlayPending;
    /**
     * Set true when a non-configuration instance is handed out and reset to false in onPause.
     */
    private boolean retainedState;

    protected RecyclerView            recyclerView;
    protected LinearLayoutManager     layoutManager;
    /**
     * The refresh menu item, or null before the menu exists and whenever needRefreshAction was
     * false; the spinner is shown by expanding its action view.
     */
    private MenuItem                  refreshItem;
    /**
     * True while a spinner start is still waiting for the menu item; onCreateOptionsMenu starts
     * the spinner when it finds it set, and it survives recreation as
     * StartProgressWhenActionReady.
     */
    private boolean                   refreshSpinning;
    /**
     * Keeps the refresh entry in the options menu; it is set whenever the playlist is expandable.
     */
    private boolean                   needRefreshAction;
    /**
     * True while dialog 2 should be on screen; onPrepareDialog fills the dialog only when it is
     * set, the dialog's OK and cancel clear it, and onCreate forces an immediate playlist reload
     * when it was set before recreation.
     */
    boolean                           showingTrackInfo;

    /**
     * The list this screen shows; it may be swapped for the service's own instance on connection
     * or for a list loaded or expanded by the playlist manager, and code across the class treats
     * null as no playlist yet.
     */
    private Playlist    playlist;

    private CacheLoader              trackInfoReceiver;

    private SeekBar     seekBar;
    private TextView    timeCurrentView;
    private TextView    trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Station id used for the fallback share text; onCreate replaces -1 with StationNameResolver's
     * default.
     */
    int startTrackIndex = -1;

    // Pending permission request; negative for "not pending."
    private int pendingPermissionType  = -1;
    /**
     * Both fields go back to -1 when the permission flow finishes, is refused or is cancelled;
     * onActivityResult resumes the flow only when both are set.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so each new message replaces the text of the same toast
     * object.
     */
    private Toast toast = null;

    /**
     * Starting values kept until applyToolbarColors assigns colors from the theme or the toolbar
     * swatch.
     */
    private int playIconColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * True from audioConnection's connect until onStop unbinds or the service disconnects; onStop
     * unbinds only when it is set.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind already requested so onStart does not bind a second time while the connection
     * is pending; playTrack sets it as well, and onStop clears it with serviceBound.
     */
    private boolean serviceBinding = false;

    /**
     * Each capability flag gates both its context-menu entry and the matching handler in
     * onContextItemSelected, so a false flag hides the entry and also ignores a selection of it.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;

    // Blink state of the elapsed time while paused.
    private boolean timeVisible = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so the runnables posted
     * by showTrackInfo and onPrepareDialog run where dialogs may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    // Track to play on activity start, or -1 to do nothing.
    private int autoPlayTrack = -1;

    /**
     * On connection the service and the activity settle on one shared playlist, the now-playing UI
     * is refreshed and any queued automatic playback starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service arrives through the binder's reference; the null checks below cover a
            // reference that yields nothing.
            audioService = (AudioService)((ServiceBinder)service).reference.get();
            serviceBound = true;
            updateNowPlayingUi();
            // When the service is already paused on this same playlist, the elapsed time starts
            // blinking at once, as the Paused broadcast would do.
            if (audioService != null &&
                isPlaylistCurrent() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
                startTimeBlink();
            // The service adopts this list only when it has none or an empty one; if it holds a
            // non-empty list that isSameAs this one, the activity takes the service's instance
            // instead so both sides share the current index and state. A non-empty, different list
            // is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null ||
                    newPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);
                }
                else
                {
                    if (playlist.isSameAs(newPlaylist))
                    {
                        // The adapter is repointed too, so the rows read the same instance the
                        // service uses.
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(newPlaylist);
                    }
                }
                // An explicit AutoPlayTrack from the launch intent wins over autoPlayPending; both
                // are cleared so a later reconnection does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each connection to the cache service sets its record files and starts a fresh
     * PlaybackCacheTask that reconciles cache records with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
            cacheBound = true;
            // Set cache filenames.
            audioCacheService.setCurrentFile("audio_cache.dat");
            // Both file names are set before the check task is started below, so the task runs
            // against these records.
            audioCacheService.loadAndMerge("Radio86436_cache.dat");

            // The task reaches the activity through its activity field, which has to be assigned
            // before execute.
            cacheTask = new PlaybackCacheTask();
            cacheTask.activity = Radio86436.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clears the cache flag and the receiver; audioCacheService itself keeps its value.
            cacheBound = false;
            trackInfoReceiver = null;
        }
    };

    /**
     * Each tick flips timeVisible and shows or hides the time view; startTimeBlink and
     * stopTimeBlink run it, and stopping forces the view visible so it is not left hidden halfway
     * through a blink.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time text, and reposts itself one second
     * later only while the service is playing, so the loop ends on its own after a pause or stop;
     * updateNowPlayingUi starts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Reposting through a view's postDelayed keeps the runnable on the UI thread.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    // Without a seek bar only the time text changes, and the repost goes through
                    // the time view instead.
                    int position = audioService.getPosition();
                    if (position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for one item. With a title, the set fields follow in brackets in artist,
     * album, year order, then the uri for link items; for example title Jazz, no artist, album
     * Live, year 1999 gives Jazz (Live, 1999), and a year alone gives Jazz (1999).
     */
    private String describeItem(AudioItem toDescribe)
    {
        String description = "";

        if (toDescribe != null)
        {
            String title = toDescribe.title;
            if (title != null &&
                title.length() > 0)
            {
                description = title;
                // Other fields might be on, or off, independently.
                String artist = toDescribe.artist;
                String album = toDescribe.album;
                String year = toDescribe.year;
                boolean isSetArtist = (artist != null && artist.length() > 0);
                boolean isSetAlbum  = (album  != null && album.length() > 0);
                boolean isSetYear   = (year   != null && year.length() > 0);
                // The bracket is added only when at least one of the three fields is non-empty, so
                // a bare title stays bare.
                if (isSetArtist ||
                    isSetAlbum ||
                    isSetYear)
                {
                    description += " (";

                    if (isSetArtist)
                    {
                        description += artist;
                        if (isSetAlbum)
                            description += (", " + album);
                        if (isSetYear)
                            description += (", " + year);
                    }
                    else
                    if (isSetAlbum)
                    {
                        description += album;
                        if (isSetYear)
                            description += (", " + year);
                    }
                    else
                    if (isSetYear)
                        description += year;

                    description += ")";
                }
                // Link items add their uri after one space, so the shared text carries the stream
                // address.
                if (toDescribe.isLink())
                {
                    if (description.length() > 0)
                        description += " ";
                    description += toDescribe.uri;
                }
            }
            else
            {
                // Without a title, artist, album and year are ignored and the uri stands alone; a
                // null item, or an empty title and uri, leaves the description empty.
                String uri = toDescribe.uri;
                if (uri != null &&
                    uri.length() > 0)
                    description = toDescribe.uri;
            }
        }

        // The description always passes through the listening_to format, so the result carries
        // that resource's surrounding words even when the description is empty.
        description = getString(R.string.listening_to, description);

        return description;
    }

    /**
     * Second step of the set-as-sound flow, after write-settings access. Types 1, 2 and 3 mean
     * ringtone, notification and alarm; the type doubles as the permission request code so
     * onRequestPermissionsResult knows which sound to set, while the track index waits in
     * pendingPermissionTrack.
     */
    private void requestRingtonePermission(int permissionType, int trackIndex)
    {
        // Save parameters to replay automatically if all goes well.
        pendingPermissionType = permissionType;
        pendingPermissionTrack = trackIndex;

        // With storage access already granted, the sound is set at once and the pending pair is
        // cleared without any prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            // Type 3 maps to 4 because RingtoneManager.TYPE_ALARM is 4, while TYPE_RINGTONE and
            // TYPE_NOTIFICATION are 1 and 2.
            switch (permissionType)
            {
              case 1:
                setRingtoneFromTrack(trackIndex, 1);
                break;
              case 2:
                setRingtoneFromTrack(trackIndex, 2);
                break;
              case 3:
                setRingtoneFromTrack(trackIndex, 4);
                break;
              default:
                break;
            }

            // Permission request consumed.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;

            return;
        }

        // After an earlier refusal the user first sees why the access is needed; yes asks the
        // system again, while no or cancel drops the pending request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            // Explain why the permission is needed before asking again.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                              new DialogInterface.OnClickListener()
                              {
                                  @Override
                                  public final void onClick(DialogInterface dialog, int which)
                                  {
                                      switch (which)
                                      {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // The request code is the pending type, 1 to 3, which
                                            // onRequestPermissionsResult maps back to a
                                            // RingtoneManager type.
                                            ActivityCompat.requestPermissions(Radio86436.this,
                                                                              new String[]{
                                                                                  Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                              },
                                                                              pendingPermissionType);
                                            break;
                                        default:
                                            // Permission request consumed.
                                            pendingPermissionType = -1;
                                            pendingPermissionTrack = -1;
                                            break;
                                      }
                                  }
                              },
                              new DialogInterface.OnCancelListener()
                              {
                                  @Override
                                  public final void onCancel(DialogInterface dialog)
                                  {
                                      // Permission request consumed.
                                      pendingPermissionType = -1;
                                      pendingPermissionTrack = -1;
                                  }
                              });
        }
        else
        {
            // No explanation is due, so the system prompt appears directly with the same
            // request-code scheme.
            ActivityCompat.requestPermissions(this,
                                              new String[]
                                              {
                                                  Manifest.permission.WRITE_EXTERNAL_STORAGE
                                              },
                                              pendingPermissionType);
        }
    }

    /**
     * Sends a LOAD intent to Radio86436_PlaylistManager for Radio86436_playlist.json with an age
     * limit in milliseconds; callers pass 0 or 24 * 60 * 60 * 1000 = 86,400,000.
     * PlaylistManagerReceiver reacts to the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        // Intent that will start a playlist (re)load.
        Intent loadIntent = new Intent("net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.action.LOAD",
                                       null,
                                       this,
                                       Radio86436_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME",
                            "Radio86436_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            (long)maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument:
     * BUTTON_POSITIVE for yes, anything else for no. Dismissal by back or an outside touch goes to
     * the separate cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, onClickListener)
            .setNegativeButton(android.R.string.no, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Fills the info fields for an item and shows dialog 2 in place of progress dialog 3. The task
     * and item are cleared first, on the calling thread, so a later cancel of the progress dialog
     * finds nothing to cancel; the dialog work itself is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final StationInfo stationInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    String shoutcastDescription;
                    // No station details, either null or the StationInfo.empty() value compared by
                    // reference, leaves the title as it is and the station text empty, which hides
                    // that section.
                    if (stationInfo == null ||
                        stationInfo == StationInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        shoutcastDescription = "";
                    }
                    else
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        String title = stationInfo.getTitle();
                        // A station title is appended after a blank line, for example Jazz, an
                        // empty line, then the station title.
                        if (title.length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + stationInfo.getTitle();
                        else
                            trackInfoTitle = item.title;
                        // Five lines: online or offline from a nonzero status, current and unique
                        // listeners, peak, maximum and bitrate, each filled into its string
                        // resource.
                        shoutcastDescription =
                            getString(stationInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, stationInfo.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, stationInfo.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, stationInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcastDescription;

                    // These sections are emptied so onPrepareDialog hides them; this path fills
                    // only the title, the station text and the description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    // New content starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, stores the
     * enum name under PLAYLIST_MODE in the audio preferences and shows the message if there is
     * one; menu entries pass null to stay silent, the indicator button passes text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }
        if (message != null &&
            message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern for repeat mode, except that the service is updated through setRepeatMode
     * rather than by writing its playlist's field; the mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null &&
            message.length() > 0)
            showToast(message);
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml; with lastBadHtml null, any
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String uri)
    {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is bound, the name is non-empty and it names an existing
     * file in the service's directory; an empty name or an unbound service gives false without
     * touching the file system.
     */
    private boolean cacheFileExists(String fileName)
    {
        return audioCacheService != null &&
               fileName != null &&
               fileName.length() > 0 &&
               new File(audioCacheService.getDirectory(), fileName).exists();
    }

    /**
     * The time view is looked up on first use and then kept; onStop does not clear it.
     */
    private void setTimeText(String timeText)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeText);
    }

    private void updatePlayPauseButtons(boolean playStateChanged)
    {
        // The pause button shows only when the caller says playback is on and the service is on
        // this very playlist; otherwise the play button shows. For example, a service playing
        // another list leaves the play button visible here.
        boolean playing = (playStateChanged && isPlaylistCurrent());
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * First step of the set-as-sound flow when writing system settings needs a grant: remembers
     * the request and, on yes, opens the system screen for this app with request code 50 so
     * onActivityResult can resume the flow.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex)
    {
        // Save parameters to replay automatically if all goes well.
        pendingPermissionType = permissionType;
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public final void onClick(DialogInterface dialog, int which)
                              {
                                  switch (which)
                                  {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                        // The package: URI names this app's package so the
                                        // settings screen opens on its entry.
                                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app439106"));
                                        startActivityForResult(intent, 50);
                                        break;
                                    default:
                                        // Permission request consumed.
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public final void onCancel(DialogInterface dialog)
                              {
                                  // Permission request consumed.
                                  pendingPermissionType = -1;
                                  pendingPermissionTrack = -1;
                              }
                          });
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast is created once and reused.
     */
    private void showToast(String text)
    {
        if (text != null &&
            text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Tints the playback controls and texts. A swatch of -1 means take the color from the toolbar
     * theme; if the theme attribute is missing, playIconColor keeps its previous value.
     * toolbarTextColor becomes the theme's secondary text color, with playIconColor as the
     * fallback handed to getSecondaryTextColor.
     */
    private void applyToolbarColors(int swatchColor)
    {
        if (swatchColor == -1)
        {
            // Compute the color from the toolbar theme.
            int style = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (style != 0)
            {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, style));
                playIconColor = swatchColor;
            }
        }
        else
            playIconColor = swatchColor;
        toolbarTextColor = playIconColor;
        int style = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (style != 0)
            toolbarTextColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, style), playIconColor);

        // SRC_IN keeps each icon's shape and alpha while replacing its color with playIconColor.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(playIconColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(playIconColor, PorterDuff.Mode.SRC_IN);

        TextView v = (TextView)findViewById(R.id.track_title);
        if (v != null)
            v.setTextColor(playIconColor);

        v = (TextView)findViewById(R.id.time_current);
        if (v != null)
            v.setTextColor(playIconColor);

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null)
            imageView.setColorFilter(playIconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index names an
     * item, the item is not a live stream, and a ringtone is not being set on a device without
     * telephony; each failure shows a toast and stops. Otherwise SetRingtoneService receives the
     * item, the playlist folder and the type, which must be 1, 2 or 4 for getRingtoneTypeName.
     */
    private void setRingtoneFromTrack(int trackIndex, int ringtoneType)
    {
        // Assumes permissions already settled.

        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem toSet = null;
                if (playlist.isValidIndex(trackIndex))
                    toSet = playlist.getItem(trackIndex);
                if (toSet != null)
                {
                    // Live streams are refused, naming the requested sound type in the message.
                    if (toSet.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                             .show();
                        return;
                    }

                    // Ringtones can't be set on devices without a phone.
                    if (!isPhoneDevice() &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                             .show();
                        return;
                    }

                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                    serviceIntent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM",
                                           toSet);
                    serviceIntent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER",
                                           playlist.folder);
                    serviceIntent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE",
                                           ringtoneType);
                    startService(serviceIntent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                 .show();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTitleText(String titleText)
    {
        statusText = titleText;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    /**
     * Starts a track through the audio service. The item comes from the adapter; a null item or a
     * missing service leaves only the playlist's index changed. The service gets this playlist
     * before the PLAY intent, so the TRACK_INDEX extra refers to this list.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem)adapter.getItem(trackIndex);
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setRestoreState(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(),
                                                  null,
                                                  this,
                                                  audioService.getClass());
                serviceIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX",
                                       trackIndex);
                startService(serviceIntent);

                // Dropping the cached title view makes updateNowPlayingUi, which writes the title
                // only while that view is null, show the new now-playing text.
                trackTitleView = null;

                // If the service is not bound, the same intent is used to bind and the connection
                // callback refreshes the UI; otherwise the UI is refreshed right away.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateNowPlayingUi();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value, for example 3, throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resultId;
        switch (type)
        {
          case RingtoneManager.TYPE_RINGTONE:
            resultId = R.string.ringtone;
            break;
          case RingtoneManager.TYPE_NOTIFICATION:
            resultId = R.string.notification_sound;
            break;
          case RingtoneManager.TYPE_ALARM:
            resultId = R.string.alarm_sound;
            break;
          default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resultId);
    }

    /**
     * Returns the fixed event name radio_event.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() +
               "_event";
    }

    /**
     * Asks Radio86436_PlaylistManager to rebuild the playlist from the track resource arrays. A
     * skeleton playlist with this screen's path, modes and id becomes the manager's current
     * playlist first; the EXPAND intent then carries the array ids, the file name and a
     * save-after-expanding flag.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.action.EXPAND",
                                         null,
                                         getApplicationContext(),
                                         Radio86436_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio86436/radio_playlist_3";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name as id matches the playlist built in onCreate.
        playlistBuilder.id = getClass().getName();
        Radio86436_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        expandIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID",
                              R.array.Radio86436_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID",
                              R.array.Radio86436_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                              R.array.Radio86436_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                              R.array.Radio86436_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME",
                              "Radio86436_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                              true);
        startService(expandIntent);
        // The spinner started here is stopped by the PLAYLIST_EXPANDED broadcast or by an ERROR
        // broadcast with ERROR_EXPANDING status.
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list, restores the scroll position and then honours any pending
     * automatic playback. The adapter is created once, with this activity as all three listeners,
     * and afterwards only receives the new playlist.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86436));
        else
        {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        // Auto-play needs both the playlist and the service; otherwise the pending values stay for
        // the service connection to consume.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter, so this reads stopped, or paused on a different playlist. A
                // service that is playing, or paused on this same list, is left alone, yet
                // autoPlayTrack is still cleared so it is not retried.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // Nothing pending: return without touching the flag.
                if (!autoPlayPending)
                    return;
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent)
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * A fixed, app-private preferences file for audio modes, separate from the per-activity
     * preferences that hold the scroll position.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("net.mivorio.dev260045.app439106.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by saveScrollPosition, or to row 0 when none was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is completely visible, for example one tall row cut at both edges; 0
            // is stored then.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
                firstVisible = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null)
                    {
                        // The playlist's player state and current index are stored alongside the
                        // scroll index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Acts only when the time view is known; stopping also forces the view visible so a blink does
     * not leave it hidden.
     */
    private void stopTimeBlink()
    {
        if (timeBlinker != null && timeCurrentView != null)
        {
            timeBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service exists, a playlist exists and the service's list isSameAs this
     * one; receivers and controls use it to leave another screen's session alone.
     */
    private boolean isPlaylistCurrent()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 write-settings access needs no user grant, so true; from 23 on it depends on
     * the grant that Settings.System.canWrite reports.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE gives false, which blocks
     * setting a ringtone.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the spinner. Without the item,
     * refreshSpinning stays true so onCreateOptionsMenu starts the spinner later; with the item,
     * the flag ends false because nothing is left waiting.
     */
    private void startRefreshAnimation()
    {
        boolean pending;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else
            // Start it once the menu item exists.
            pending = true;
        refreshSpinning = pending;
    }

    /**
     * Collapses the action view when the item exists and clears the waiting flag either way.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        refreshSpinning = false;
    }

    private void startTimeBlink()
    {
        if (timeBlinker != null)
            timeBlinker.start();
    }

    /**
     * Brings title, elapsed time and buttons in line with the service, but only when the service
     * is using this screen's playlist.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlaylistCurrent())
        {
            if (audioService.hasCurrentTrack())
            {
                // The title is written only when the cached view is null, which playTrack and
                // onStop arrange by clearing it.
                if (trackTitleView == null)
                    setTitleText(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Starts the once-per-second progress loop; progressUpdater keeps reposting itself
                // while playback continues.
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
            else
                setTimeText("0:00");
            // Passing isPlaying makes the pause button appear only while playback is on.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sends a SAVE intent for Radio86436_playlist.json; setCurrentPlaylist runs before
     * startService so the playlist is in place when the intent is sent.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.action.SAVE",
                                       null,
                                       this,
                                       Radio86436_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME",
                            "Radio86436_playlist.json");
        Radio86436_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Hands the new playlist to the audio service, keeping the service's current track if it is the same list.
    private void syncServicePlaylist(Playlist newList)
    {
        // Callers assign playlist = newList just before calling, so playlist and newList are the
        // same object here.
        if (audioService != null &&
            newList != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null)
            {
                Playlist.isDebugEnabled();
                // When the content differs, the new list is handed over only if it isSameAs the
                // service's list, and a different list leaves the service untouched; when the
                // content is the same, the index work is skipped.
                if (!audioPlaylist.hasSameContent(playlist))
                {
                    if (!audioPlaylist.isSameAs(newList))
                        return;
                    // The service's current index is kept if it still points at the item being
                    // played; otherwise the item is looked up in the new list, first by equality
                    // and then by uri, giving -1 if absent.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                        !AudioItem.same(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newList.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = newList.indexOfUri(currentItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newList.isValidIndex(trackIndex))
                        newList.setCurrentIndex(trackIndex);
                }
                // The service's playback state is copied onto the new list before the handover.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu: each entry's group id names the action and its item id carries
     * the row position, which onContextItemSelected reads back. Group 6 is track info, the cache
     * entries use groups 13, 12, 11, 19 and 18, and groups 1 to 4 are ringtone, notification,
     * alarm and share, each gated by its capability flag.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null &&
            playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6,
                         position,
                         0,
                         R.string.audio_context_menu_track_info);
                // The cache actions that onContextItemSelected handles, offered by the item's
                // cache record.
                addCacheMenuItems(menu, position, audioItem, audioCacheService, 13, 12, 11, 19, 18);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a telephony device, matching the check in
            // setRingtoneFromTrack.
            if (canSetRingtone &&
                isPhoneDevice())
                menu.add(1,
                         position,
                         0,
                         R.string.audio_context_menu_ringtone);
            if (canSetNotification)
                menu.add(2,
                         position,
                         0,
                         R.string.audio_context_menu_notification_sound);
            if (canSetAlarm)
                menu.add(3,
                         position,
                         0,
                         R.string.audio_context_menu_alarm_sound);
            if (canShare)
                menu.add(4,
                         position,
                         0,
                         R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio86436_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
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
        return helper.isReachable(this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access is now granted, the saved type and track move on to the storage-permission step;
     * otherwise the pending pair is dropped. Every result is still passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Continue with the pending ringtone request now that settings can be written.
                if (pendingPermissionType != -1 &&
                    pendingPermissionTrack != -1)
                    requestRingtonePermission(pendingPermissionType,
                                              pendingPermissionTrack);
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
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
     * Handles the control buttons. Play, pause and stop go to the service as started-service
     * intents; previous and next go to the service only when it is using this playlist, and
     * otherwise move the local current index and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
              case R.id.play:
                if (audioService != null)
                {
                    // The service is pointed at this playlist before playing, so Play switches the
                    // service to this screen's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                                                   null,
                                                   this,
                                                   audioService.getClass());
                    // Use track from Playlist if it exists.
                    int track = (playlist != null ?
                                 playlist.getCurrentIndex() :
                                 0);
                    // Without a playlist, index 0 is sent; with one, its current index, which is
                    // -1 when none has been chosen.
                    playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX",
                                        track);
                    playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE",
                                        3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
              case R.id.pause:
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                break;
              case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                break;
              case R.id.prev:
                // isPlaylistCurrent being true also means audioService is non-null here.
                if (isPlaylistCurrent())
                    startService(new Intent(audioService.getPreviousAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        // Only the local index moves; the service is not asked to play.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
              case R.id.next:
                if (isPlaylistCurrent())
                    startService(new Intent(audioService.getNextAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
              // SEQUENTIAL switches to SHUFFLE; any other mode switches to SEQUENTIAL.
              case R.id.indicator_shuffle:
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
              case R.id.indicator_repeat:
                Playlist.RepeatMode newRepeatMode;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a missing playlist
                // treated as OFF.
                Playlist.RepeatMode currentRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (currentRepeatMode)
                {
                  case OFF:
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode,
                                  getString(R.string.repeating_current_song));
                    break;
                  case ONE_TRACK:
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode,
                                  getString(R.string.repeating_all_songs));
                    break;
                  case ALL_TRACKS:
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode,
                                  getString(R.string.repeat_is_off));
                    break;
                  default:
                    break;
                }
                break;
              default:
                break;
            }
        }
    }

    /**
     * Decodes entries built by onCreateItemContextMenu: the item id is the row position and the
     * group id picks the action. An item id of -1 or an unknown group goes to the superclass; each
     * handled group returns true even when its guards skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);

        AudioItem trackItem;
        switch (item.getGroupId())
        {
          // Sound entries check write-settings access first; the storage-permission step is taken
          // only once that access is present.
          case 1:
            if (canSetRingtone)
            {
                if (canWriteSettings())
                    requestRingtonePermission(1, position);
                else
                    requestWriteSettingsPermission(1, position);
            }
            break;
          case 2:
            if (canSetNotification)
            {
                if (canWriteSettings())
                    requestRingtonePermission(2, position);
                else
                    requestWriteSettingsPermission(2, position);
            }
            break;
          case 3:
            if (canSetAlarm)
            {
                if (canWriteSettings())
                    requestRingtonePermission(3, position);
                else
                    requestWriteSettingsPermission(3, position);
            }
            break;
          case 4:
            if (canShare)
            {
                int errorResourceId = 0;
                Intent intent = null;
                if (playlist != null)
                {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null)
                    {
                        // describeItem wraps its result in the listening_to format.
                        String text = describeItem(trackItem);
                        if (text.length() == 0)
                            text = getString(R.string.listening_to, StationNameResolver.getStationName(Radio86436.this, startTrackIndex));

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else
                        errorResourceId = R.string.error_could_not_get_selected_item;
                }
                else
                    errorResourceId = R.string.error_no_playlist;
                if (intent != null)
                    startActivity(intent);
                else
                if (errorResourceId != 0)
                    Toast.makeText(this, errorResourceId, Toast.LENGTH_LONG).show();
            }
            break;
          // Stores the item and shows progress dialog 3; onPrepareDialog then starts the matching
          // info task.
          case 6:
            if (playlist != null)
            {
                trackItem = playlist.getItem(position);
                if (trackItem != null)
                {
                    trackInfoItem = trackItem;
                    showDialog(3);
                }
            }
            break;
          // Download, then play when finished: a PLAY intent for this row and playlist is wrapped
          // in a PendingIntent and handed to the cache service. Live streams and non-downloadable
          // items are skipped.
          case 11:
            // Download into the cache and play when done.
            if (playlist != null)
            {
                AudioItem toDownload = playlist.getItem(position);
                if (toDownload != null &&
                    toDownload.isDownloadable() &&
                    !toDownload.type.isLiveStream())
                {
                    // A fresh request code per download keeps each PendingIntent distinct: with
                    // flag 0, an equal intent under the same code would return the existing
                    // PendingIntent with its old extras.
                    final int REQUEST_ID = IdGenerator.nextId();
                    Playlist currentPlaylist = this.playlist;
                    String itemName = toDownload.title;

                    Intent playIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.PLAY",
                                                   null,
                                                   Radio86436.this,
                                                   AudioService.class);
                    playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", position);
                    playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null)
                        playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                    // The manager's action prefix and, when non-empty, the item title travel as
                    // extras next to the playlist id.
                    playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX", Radio86436_PlaylistManager.getActionPrefix());
                    if (itemName != null &&
                        !itemName.isEmpty())
                        playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", itemName);

                    // The load intent for Radio86436_playlist.json is wrapped in its own
                    // PendingIntent, again with a fresh request code, and nested inside the play
                    // intent.
                    Intent loadIntent = Radio86436_PlaylistManager.createLoadIntent(this, "Radio86436_playlist.json");
                    playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                                 IdGenerator.nextId(),
                                                                 loadIntent,
                                                                 0));

                    PendingIntent pendingPlayIntent = PendingIntent.getService(Radio86436.this, REQUEST_ID, playIntent, 0);
                    if (pendingPlayIntent != null)
                    {
                        // A bound cache service receives the pending intent directly; otherwise
                        // the same request goes out as a DOWNLOAD intent with AUTOPLAY true.
                        if (audioCacheService != null)
                            audioCacheService.startDownload(toDownload.uri,
                                                              false,
                                                              true,
                                                              pendingPlayIntent);
                        else
                        {
                            Intent serviceIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD",
                                                              null,
                                                              getApplicationContext(),
                                                              AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", toDownload.uri);
                            serviceIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY",
                                                   true);
                            serviceIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT",
                                                   pendingPlayIntent);
                            startService(serviceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    else
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            }
            break;
          // Same download without the play intent: download(uri) when bound, or a DOWNLOAD intent
          // with AUTOPLAY false.
          case 12:
            // Download into the cache without playing.
            if (playlist != null)
            {
                AudioItem toDownload = playlist.getItem(position);
                if (toDownload != null &&
                    toDownload.isDownloadable() &&
                    !toDownload.type.isLiveStream())
                {
                    if (audioCacheService == null)
                    {
                        Intent serviceIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD",
                                                          null,
                                                          this.getApplicationContext(),
                                                          AudioCacheService.class);
                        serviceIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI",
                                               toDownload.uri);
                        serviceIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY",
                                               false);
                        startService(serviceIntent);
                    }
                    else
                        audioCacheService.download(toDownload.uri);
                }
            }
            break;
          // Cancelling needs the bound cache service; without it the entry does nothing.
          case 13:
            if (playlist != null &&
                audioCacheService != null)
            {
                AudioItem toCancel = playlist.getItem(position);
                if (toCancel != null)
                    audioCacheService.cancelDownload(toCancel.uri);
            }
            break;
          // Both groups start the track just as a row tap does.
          case 14:
          case 15:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
          // Pause and stop act only when the service is using this playlist and the row is its
          // current track, so the entry on any other row does nothing.
          case 16:
            if (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrent(position))
            {
                audioService.playerType = 3;
                audioService.setRestoreState(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                null,
                                                Radio86436.this,
                                                audioService.getClass());
                startService(pauseIntent);
            }
            break;
          case 17:
            if (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrent(position))
            {
                audioService.playerType = 3;
                audioService.setRestoreState(false);
                Intent stopIntent = new Intent(audioService.getStopAction(),
                                               null,
                                               Radio86436.this,
                                               audioService.getClass());
                startService(stopIntent);
            }
            break;
          // Retry: for the current track the player is released and the cached progress set to 0;
          // for any other row only the progress is reset, which needs the bound cache service. The
          // list is redrawn whenever something was reset.
          case 18:
            {
                boolean retry = false;
                if (audioService != null &&
                    playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrent(position))
                    {
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        audioService.releasePlayer();

                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);

                        retry = true;
                    }
                    else
                    if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        retry = true;
                    }

                    if (retry)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
          // Deletes the cached copy directly when bound, otherwise through a DELETE intent to the
          // cache service.
          case 19:
            if (playlist != null)
            {
                AudioItem toDelete = playlist.getItem(position);
                if (toDelete != null)
                {
                    if (audioCacheService != null)
                        audioCacheService.delete(toDelete.uri);
                    else
                    {
                        Intent serviceIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE",
                                                          null,
                                                          this.getApplicationContext(),
                                                          AudioCacheService.class);
                        serviceIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", toDelete.uri);
                        startService(serviceIntent);
                    }
                }
            }
            break;
          default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets up views, restores saved state and gets a playlist. With the playlist manager idle, an
     * expandable playlist is loaded through it and any other is built from the track resource
     * arrays at once; with the manager busy, only the flags are set and the spinner runs while
     * expanding. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio86436_activity_title);

        // Inflate the playback controls.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the ids inside the inflated controls layout, so the play, pause and stop
            // lookups below find them.
            viewStub.setInflatedId(View.NO_ID);
            View infView = viewStub.inflate();
            if (infView == null)
                viewStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // R.layout.audio_main must contain R.id.recycler, since recyclerView is used here and in
        // several methods without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the initial -1 is replaced.
        if (startTrackIndex == -1)
            startTrackIndex = StationNameResolver.getDefaultStationId(this);

        boolean gettingTrackInfo;
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // Keys must match onSaveInstanceState exactly, including the LastBad7Html spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved info item means a lookup was under way, so it counts as getting track info
            // when choosing the reload age below.
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                                                         0);
            // Restoring the title through setTitleText also writes it back into the view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            gettingTrackInfo = false;

        Intent intent = getIntent();
        // The launch extra is read only on a fresh start, so recreation does not repeat the
        // auto-play request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification",
                                   false);
        }

        // Pending auto-play is always reset here.
        autoPlayPending = false;

        if (!Radio86436_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(Radio86436.this,
                                                            R.array.Radio86436_track_types,
                                                            R.array.Radio86436_track_files);

            if (playlistExpandable)
            {
                // An age of 0 forces a reload when track info was shown or being fetched;
                // otherwise a saved list up to 24 hours old, 86,400,000 ms, is accepted.
                needRefreshAction = true;

                // Reload if older than 24 hours, or always while track info is involved.
                startPlaylistLoad(showingTrackInfo || gettingTrackInfo
                                  ? 0
                                  : 24 * 60 * 60 * 1000);
            }
            else
            {
                // Create the playlist and update the activity for it.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // Built straight from the track resource arrays with the same path, modes and id
                // that expandPlaylist uses, then bound to the list at once.
                String baseFilename = "Radio86436" + "/" + "radio_playlist_3";
                playlistBuilder.path = baseFilename;
                playlistBuilder = playlistBuilder.fromResources(this,
                                                            R.array.Radio86436_track_files,
                                                            R.array.Radio86436_track_titles,
                                                            R.array.Radio86436_track_descriptions,
                                                            R.array.Radio86436_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // While the manager is busy, the expandability flags are computed only on a fresh
            // start; after recreation the restored values stand.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(Radio86436.this, R.array.Radio86436_track_types, R.array.Radio86436_track_files);

            // The spinner runs only for an expansion in progress, not for a plain load.
            if (Radio86436_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Map hardware volume keys.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad repeats this load into the same layout.
        AdManager.loadContentAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Apply colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Creates the managed dialogs: 2 shows track info and 3 shows progress while it is fetched.
     * The Activity keeps each created dialog and calls onPrepareDialog before every show, so
     * content is filled there; removeDialog discards one so the next show builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
          case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // fields and the scroll view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                       {
                           @Override
                           public final void onClick(DialogInterface dialogInterface, int i)
                           {
                               // Closing by OK or by cancel clears the flag, so the dialog is
                               // neither refilled nor forces a reload after recreation.
                               showingTrackInfo = false;
                           }
                       })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                       {
                           @Override
                           public final void onCancel(DialogInterface dialogInterface)
                           {
                               showingTrackInfo = false;
                           }
                       })
                    .create();
            }
            break;
          case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels a running task with interruption,
                        // clears the item so it is not resumed after recreation, and removes
                        // dialog 3 so the next request builds a new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            // Stored item won't be processed, so clear it.
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
            }
            break;
          default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu, pins share as an icon or removes it, and keeps the refresh entry
     * only when needRefreshAction is set. A spinner requested before the menu existed starts here,
     * once refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
                startRefreshAnimation();
        }
        else
        {
            // refreshItem is cleared when the entry is removed, so later start and stop calls have
            // no item to act on.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info task, forgets its item and drops the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled entries return true; the shuffle entries and unknown ids return false so the
     * superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled items return true.
        boolean refresh = false;
        int itemId = item.getItemId();
        switch (itemId)
        {
          case R.id.goto_current_track:
            Toast.makeText(Radio86436.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            refresh = true;
            break;
          case R.id.refresh:
            // Save scroll position of list before the playlist changes.
            saveScrollPosition();

            // The scroll position is saved first so restoreScrollPosition can return to it after
            // the expanded list is bound.
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            refresh = true;
            break;
          case R.id.repeat_mode_all:
            if (playlist != null)
            {
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(newRepeatMode, null);
                refresh = true;
            }
            break;
          case R.id.repeat_mode_off:
            if (playlist != null)
            {
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(newRepeatMode, null);
                refresh = true;
            }
            break;
          case R.id.repeat_mode_single:
            if (playlist != null)
            {
                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(newRepeatMode, null);
                refresh = true;
            }
            break;
          // Share text comes from the service's now-playing text when it has a track, skipping the
          // no_track string, plus the uri of link items; otherwise from the playlist's current
          // item via describeItem; and if still empty, from the station name.
          case R.id.share:
            String text = "";
            if (audioService != null &&
                audioService.hasCurrentTrack())
            {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null &&
                    nowPlayingText.length() > 0 &&
                    !nowPlayingText.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, nowPlayingText);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null &&
                    currentItem.isLink())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += currentItem.uri;
                }
            }
            else
            if (playlist != null &&
                playlist.getCurrentIndex() != -1)
            {
                AudioItem selected = playlist.getCurrentItem();
                text = describeItem(selected);
            }

            // The fallback names the station given by startTrackIndex, the default station id from
            // onCreate.
            if (text.length() == 0)
                text = getString(R.string.listening_to, StationNameResolver.getStationName(Radio86436.this, startTrackIndex));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

            refresh = true;
            break;
          // Shuffle entries change the mode silently, with a null message.
          case R.id.shuffle_mode_off:
            Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(newShuffleMode, null);
            refresh = false;
            break;
          case R.id.shuffle_mode_on:
            newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(newShuffleMode, null);
            refresh = false;
            break;
          case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            refresh = true;
            break;
          default:
            refresh = false;
            break;
        }

        return refresh || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and the playlist's state on every pause and clears retainedState.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveScrollPosition();
        retainedState = false;
    }

    /**
     * Dialog 2 takes its text from the trackInfo fields; dialog 3 starts a lookup for
     * trackInfoItem chosen by the kind of item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
          // Filled only while showingTrackInfo is set; each field below shows its heading, rule
          // and text together, or hides all three when its string is null or empty.
          case 2:
            if (showingTrackInfo &&
                trackInfoView != null)
            {
                TextView v;

                // Track title.
                v = (TextView)trackInfoView.findViewById(R.id.title_text);
                // An empty title shows the track_has_no_title string instead.
                if (v != null)
                    v.setText(trackInfoTitle != null &&
                              trackInfoTitle.length() > 0 ?
                              trackInfoTitle :
                              getString(R.string.track_has_no_title));

                // Artist field.
                final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistRuleView = trackInfoView.findViewById(R.id.artist_line);
                v = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistRuleView != null)
                        artistRuleView.setVisibility(View.VISIBLE);
                    if (v != null)
                    {
                        v.setText(trackInfoArtist);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistRuleView != null)
                        artistRuleView.setVisibility(View.GONE);
                    if (v != null)
                        v.setVisibility(View.GONE);
                }

                // Album field.
                final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View albumRuleView = trackInfoView.findViewById(R.id.album_line);
                v = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumRuleView != null)
                        albumRuleView.setVisibility(View.VISIBLE);
                    if (v != null)
                    {
                        v.setText(trackInfoAlbum);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumRuleView != null)
                        albumRuleView.setVisibility(View.GONE);
                    if (v != null)
                        v.setVisibility(View.GONE);
                }

                // Year field.
                final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                final View yearRuleView = trackInfoView.findViewById(R.id.year_line);
                v = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearRuleView != null)
                        yearRuleView.setVisibility(View.VISIBLE);
                    if (v != null)
                    {
                        v.setText(trackInfoYear);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearRuleView != null)
                        yearRuleView.setVisibility(View.GONE);
                    if (v != null)
                        v.setVisibility(View.GONE);
                }

                // Shoutcast description
                final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastRuleView = trackInfoView.findViewById(R.id.shoutcast_line);
                v = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastRuleView != null)
                        shoutcastRuleView.setVisibility(View.VISIBLE);
                    if (v != null)
                    {
                        v.setText(trackInfoShoutcast);
                        v.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastRuleView != null)
                        shoutcastRuleView.setVisibility(View.GONE);
                    if (v != null)
                        v.setVisibility(View.GONE);
                }

                // Description field.
                final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionRuleView = trackInfoView.findViewById(R.id.description_line);
                v = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionRuleView != null)
                        descriptionRuleView.setVisibility(View.VISIBLE);
                    if (v != null)
                    {
                        v.setText(trackInfoDescription);
                        v.setVisibility(View.VISIBLE);

                        // Restore scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // scrollTo is posted so it runs after the dialog has been laid out,
                        // restoring the saved trackInfoScrollY.
                        if (scrollView != null)
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionRuleView != null)
                        descriptionRuleView.setVisibility(View.GONE);
                    if (v != null)
                        v.setVisibility(View.GONE);
                }
            }
            break;
          case 3:
            {
                // The item is copied from the field; the tasks and callbacks below work on this
                // copy.
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    // Live streams are queried by uri with StreamInfoTask unless the uri equals
                    // lastBadHtml, in which case empty station details are shown at once.
                    if (item.type.isLiveStream())
                    {
                        if (isNewBadHtml(item.uri))
                        {
                            trackInfoItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio86436$15(this, item));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else
                            showTrackInfo(item, StationInfo.empty());
                    }
                    else
                    {
                        trackInfoItem = item;
                        // Assets and URLs share one callback, Radio86436$16.
                        TrackInfoCallback consumer = new Radio86436$16(this, item);

                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(consumer);
                            trackInfoTask = assetInfoTask;
                            try
                            {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset path: folder radio and uri a.mp3 give radio/a.mp3; a null
                                // or empty folder leaves the uri alone.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened, the task and item are cleared
                                // and Radio86436$17 is posted with the item.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                    handler.post(new Radio86436$17(this, item));
                            }
                        }
                        else
                        {
                            // Every other non-live item is fetched by uri with UrlInfoTask.
                            UrlInfoTask urlInfoTask = new UrlInfoTask(consumer);
                            trackInfoTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                    if (handler != null)
                        handler.post(new Radio86436$18(this));
            }
            break;
          default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pending types set by requestRingtonePermission and map to the
     * RingtoneManager ringtone, notification and alarm types; a grant sets that sound for
     * pendingPermissionTrack, while a denial or an empty result sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
          case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            break;
          case 2:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            break;
          case 3:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            break;
          default:
            // Other request codes go to the superclass, and the pending pair below is cleared for
            // them too.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // The pending permission request is finished either way.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * For expandable playlists only: resets the content ad, then re-expands if the manager reports
     * EXPANDED, or loads with a 24-hour age limit if it reports SAVED; other states do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resetContentAd();
            PlaylistStatus status = Radio86436_PlaylistManager.getStatus(Radio86436.this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(24 * 60 * 60 * 1000);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that state is being retained across a configuration change; onPause clears it.
        retainedState = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog texts, flags and title under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        // Scroll position in dialog.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise the key is
        // left out and onCreate falls back to 0.
        if (showingTrackInfo &&
            trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three local receivers, each only when not already
     * done, then refreshes the now-playing UI; onStop undoes each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while one is pending; the START intent carries
        // PLAYER_TYPE 3.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent startIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.START",
                                            null,
                                            this,
                                            AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Covers service state, now-playing text, position, track-change and error broadcasts.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app439106.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver,
                                                  filter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Uses whatever service reference is held; after a restart that is the one kept from
        // before onStop until the new connection replaces it.
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache check, unbinds both services, unregisters the receivers, drops cached views and stops
     * the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable &&
            !Radio86436_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Cached views are dropped so they are looked up again; clearing trackTitleView also lets
        // the next updateNowPlayingUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A panel color of -1 is ignored; any other value colors the music_controls container. The
     * title text color goes to applyToolbarColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int panelColor, int titleTextColor)
    {
        if (panelColor != -1)
        {
            toolbarColor = panelColor;
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null)
                view.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(titleTextColor);
    }

    /**
     * Empty override.
     */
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
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService;
     * onReceive only compares the action and changes no state.
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.mivorio.dev260045.app439106.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results: LOADED and EXPANDED install the new list, NOT_LOADED falls
     * back to expanding from resources, SAVED is passed over, and ERROR with ERROR_EXPANDING
     * status stops the spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // keepGoing is decided before playlist is replaced: the service gets the new list when
            // it has none or its list isSameAs the old one.
            if ("net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Only hand the new list to the service if it isn't playing a different playlist.
                boolean keepGoing = (audioService != null &&
                                     (audioService.getPlaylist() == null ||
                                      audioService.getPlaylist().isSameAs(playlist)));

                // Repeat resets to OFF, while getShuffleMode runs before the swap and so carries
                // the old playlist's shuffle mode over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Radio86436_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A freshly loaded list is written back at once.
                    savePlaylist();
                    if (keepGoing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null &&
                        isPlaylistCurrent() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                        startTimeBlink();
                }
                return;
            }
            // No saved list could be loaded, so the list is expanded from the resource arrays
            // instead.
            if ("net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            // Same install steps as LOADED but without a save, since the expand request already
            // set SAVE_AFTER_EXPANDING, and the spinner is stopped.
            if ("net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean keepGoing = (audioService != null &&
                                     (audioService.getPlaylist() == null ||
                                      audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Radio86436_PlaylistManager.getCurrentPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (keepGoing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
                return;
            }
            // In effect only the ERROR action gets here; its STATUS extra must name a
            // PlaylistStatus constant for valueOf.
            if (!"net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                "net.mivorio.dev260045.app439106.Radio86436.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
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
     * onReceive has an empty body.
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns audio service broadcasts into UI updates, but only when the service is using this
     * screen's playlist.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Ignore updates if not the playlist in use.
            if (!isPlaylistCurrent())
                return;

            if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE",
                                   0);

                // The STATE extra must name a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                  // Preparing shows the pause button, stops the blink and resets the time to 0:00.
                  case Preparing:
                    if (audioService != null)
                        setTitleText(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;
                  // Stopped resets the seek bar, shows play and clears the title unless it already
                  // reads no_track.
                  case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();

                    // Clear the current track title unless it is "no track".
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                        setTitleText("");
                    break;
                  // Playing refreshes the UI, which starts the progress loop, and stops the blink.
                  case Playing:
                    updateNowPlayingUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;
                  // Paused shows play and starts the blink.
                  case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;
                  default:
                    break;
                }

                // Rows are redrawn after every state change so their play indicators follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position changes move the seek bar when one is known and always update the time
                // text.
                if (seekBar != null)
                {
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION",
                                                     0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else
                {
                    int seekPos = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION",
                                                     0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            }
            else
            if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty or missing text becomes no_track; non-empty text is blanked while the
                // service is stopped and the title is not already no_track.
                String text =
                    intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");
                if (text != null &&
                    text.length() != 0)
                {
                    if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                    text = getString(R.string.no_track);
                setTitleText(text);
            }
            else
            if (!"net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(action) &&
                "net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action))
            {
                // Only ERROR reaches here, as TRACK_CHANGED is excluded; a non-null message
                // replaces the title.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTitleText(errorMessage);
            }
        }
    }

    // Checks the cache state of every playlist track against the files and the player.
    final class PlaybackCacheTask
        extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute; doInBackground reads the activity's playlist and
         * services through it.
         */
        Radio86436 activity;

        /**
         * Walks the playlist on a background thread. Completed cache records stay complete only
         * when isMobile holds and the file exists, and DOWNLOADED records become complete or NONE
         * by the same test. With the audio service known, queued items download when isWifi holds,
         * stale PLAYING or STREAMING marks become STOPPED and the current track gets its play
         * state. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean isModded = false;
            if (playlist != null &&
                activity.audioCacheService != null)
            {
                // isMobile comes from isCachingEnabled and isWifi from isPreCachingEnabled.
                boolean isMobile = NetworkState.isCachingEnabled();
                boolean isWifi = NetworkState.isPreCachingEnabled();

                if (activity.audioService != null)
                {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Off the current playlist isCurrentPlaylist is false, so no row gets a play
                    // state below and every PLAYING or STREAMING record becomes STOPPED.
                    AudioItem currentTrackItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistCount = activity.playlist.size();
                    isModded = false;
                    // The loop checks isCancelled on each step, so the cancel in onStop ends it
                    // early.
                    for (int index = 0; index < playlistCount && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentTrackItem);

                        if (activity.audioCacheService.contains(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // For example, with isMobile false every completed record is marked
                            // incomplete, even when its file is still present.
                            if (cacheItem.cached)
                            {
                                // A downloaded flag is cleared unless caching is on and
                                // the file still exists.
                                if (!(isMobile &&
                                      activity.cacheFileExists(cacheItem.fileName)))
                                {
                                    // isModded makes onPostExecute redraw the list.
                                    activity.audioCacheService.setComplete(uri, false);
                                    isModded = true;
                                }
                            }
                            else
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (isMobile &&
                                    activity.cacheFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setComplete(uri, true);
                                else
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                isModded = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            // A queued item downloads only when isWifi holds; live streams and
                            // non-downloadable items stay queued.
                            if (isWifi &&
                                status == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() &&
                                    !item.type.isLiveStream())
                                    activity.audioCacheService.download(item.uri);
                            }
                            else
                            if ((status == CacheItem.CacheState.PLAYING ||
                                 status == CacheItem.CacheState.STREAMING) &&
                                (!isCurrentPlaylist ||
                                 !isCurrentItem))
                            {
                                // A PLAYING or STREAMING mark on any row other than the service's
                                // current track is reset to STOPPED.
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                isModded = true;
                            }
                        }

                        // The current track's state follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, unchanged otherwise.
                        if (isCurrentPlaylist &&
                            isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                isModded = true;
                            }
                            else
                            if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                isModded = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only completed and DOWNLOADED records are
                    // reconciled; queued downloads and play states are left alone.
                    int playlistCount = activity.playlist.size();
                    isModded = false;
                    for (int index = 0; index < playlistCount && !isCancelled(); index++)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.audioCacheService.contains(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached)
                            {
                                if (isMobile &&
                                    activity.cacheFileExists(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setComplete(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (isMobile &&
                                    activity.cacheFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setComplete(uri, true);
                                else
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                            // Reached only when a record was changed, since each unchanged case
                            // continues above.
                            isModded = true;
                        }
                    }
                }
            }
            else
            if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return isModded;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; redraws the list only when the task was not cancelled,
         * something changed and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is the Boolean from doInBackground, unboxed in the test below.
            Boolean modified = (Boolean)result;
            if (!isCancelled() &&
                modified &&
                activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
