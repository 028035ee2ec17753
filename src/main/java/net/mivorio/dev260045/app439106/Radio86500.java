/*
 * Shows a list of radio stations in a RecyclerView and drives playback of them through a bound
 * AudioService, with a second binding to AudioCacheService for download and cache actions. The
 * playlist is either built at once from resource arrays or, when expandable, requested from
 * Radio86500_PlaylistManager; the result comes back as local broadcasts that
 * PlaylistManagerReceiver applies and hands to the player through syncServicePlaylist. Player
 * broadcasts arrive in AudioServiceReceiver and update the play/pause buttons, the seek bar, the
 * elapsed time and the title line. Row context menus start background track-info fetches behind a
 * progress dialog, cache actions, sharing, or sound settings through SetRingtoneService after
 * permission checks. onStart binds both services and registers the receivers, onStop saves,
 * unbinds and unregisters them, and the fields playlist, audioService, pendingTrackInfoItem and
 * the pending request pair hold the state those callbacks share.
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
 * The activity is its own row-click, row-context-menu and button-click listener; setupList passes
 * it three times to AudioListAdapter, and onCreate attaches it to the play, pause and stop
 * buttons.
 */
public class Radio86500 extends MivorioActivity implements AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, View.OnClickListener {

    /**
     * One file name is given to every load, expand and save intent and to createLoadIntent, so all
     * of them read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio86500_playlist.json";
    /**
     * Extra key for the list index sent with each play command; playTrack, the play button and the
     * cache-and-play intent all put the position under it.
     */
    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev260045.app439106.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev260045.app439106.extra.PLAYER_TYPE";
    /**
     * Tag written to audioService.playerType and to the EXTRA_PLAYER_TYPE extra each time this
     * screen hands a playlist or a play command to the service.
     */
    private static final int PLAYER_TYPE = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume or
     * drop the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids: onContextItemSelected switches on the group, while the item id of
     * every entry carries the list position it was created for.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_ITEM = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_RESUME_TRACK = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_CACHE_ITEM = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    /**
     * Request code for the WRITE_EXTERNAL_STORAGE permission when setting a ringtone
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 1;

    /**
     * Request code for the WRITE_EXTERNAL_STORAGE permission when setting a notification sound
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION = 2;

    /**
     * Request code for the WRITE_EXTERNAL_STORAGE permission when setting an alarm sound
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS_FOR_ALARM = 3;

    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio86500_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        // The base class runs its delayed work first, then the content ad is loaded into the
        // layout slot reserved for it.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Created in onCreate; the adapter is read back from recyclerView by playTrack, the receivers
     * and CacheSyncTask, so these must exist before any of them run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set only by onCreateOptionsMenu when the refresh action is kept; while it is null,
     * showRefreshItem records startProgressWhenReady instead of expanding it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred "show refresh progress" request for when the options menu is built; it is saved and
     * restored so a rotation during an expand keeps the progress shown.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; true whenever the playlist is
     * expandable, and saved across recreation.
     */
    private boolean needRefreshAction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be obtained here because onStart registers the three receivers through it and
        // onStop unregisters them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio86500_activity_title);

        // The stub is swapped for the radio_controls layout; an inflated id of -1 (View.NO_ID)
        // leaves the inflated view with the id from its own layout, which applyToolbarColors and
        // onToolbarSwatchReady look up.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is found lazily and only gets a listener when the inflated layout contains
        // it, so a layout without one of them still works.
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

        // The list view is used without a null check here and in later code, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks "not resolved yet"; the resolved value later feeds the station name used as
        // fallback share text.
        if (defaultIconRes == -1) {
            defaultIconRes = StationNameResolver.getDefaultStationId(this);
        }

        // Becomes true when a track-info fetch was in flight at save time; together with
        // showingTrackInfo it decides whether a fresh playlist load may reuse a stored file.
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote; the key strings here must match the ones used
        // there exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackInfoItem != null);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title text is reapplied so the controls show the same line after a
            // rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The auto-play index is read only on a fresh start; after recreation autoPlayTrackIndex
        // keeps its field default of -1, so the same track is not started twice.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is idle this screen picks its own source; while it is loading or
        // expanding, the result will arrive later as a broadcast to PlaylistManagerReceiver.
        if (!Radio86500_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio86500_track_types, R.array.Radio86500_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours: a stored file up to a day old may be reused, unless the
                // info dialog is open or an info fetch is pending, in which case 0 is passed.
                long maxAgeMillis = (!showingTrackInfo) && (!gettingTrackInfo) ? 86400000L : 0L;
                requestPlaylistLoad(maxAgeMillis);
            }
            else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown immediately, with repeat off and the shuffle mode taken from
                // currentPlaylistMode.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio86500/radio_playlist_23";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio86500_track_files,
                        R.array.Radio86500_track_titles, R.array.Radio86500_track_descriptions,
                        R.array.Radio86500_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = currentPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                setupList();
            }
        }
        else {
            // On a fresh start the flags are computed again; after recreation the restored values
            // of needRefreshAction and playlistExpandable are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio86500_track_types, R.array.Radio86500_track_files);
            }

            // An expand in progress shows the refresh progress; if the menu is not built yet,
            // showRefreshItem only records that it should start later.
            if (Radio86500_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current display rotation is stored in lastRotation; the display may be null, in
        // which case the field keeps -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColors read the text color from the toolbar theme instead
        // of a palette value.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:

                // The inflated view is kept in a field because onPrepareDialog fills its children
                // and onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // Both OK and cancel clear the flag, so onPrepareDialog stops
                                // filling the view and the saved state no longer records an open
                                // dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, since neither info task reports progress; the dialog only marks
                // that a fetch is running.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling the progress dialog interrupts the running task, forgets the
                        // pending item and removes dialog 3, so the next showDialog(3) creates a
                        // fresh one and onPrepareDialog starts a new fetch.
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
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is really meant to be open and its view
                // exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // A null or empty title shows the "no title" string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                // Each section has a heading, a divider line and a text; all three are shown
                // together when the value is non-empty and all three are hidden otherwise.
                // Example: trackInfoArtist "" hides the whole artist section.
                View artistHeadingText = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineText = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistLineText != null) {
                        artistLineText.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistLineText != null) {
                        artistLineText.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Same show-or-hide rule for the album section.
                View albumHeadingText = trackInfoView.findViewById(R.id.album_heading);
                View albumLineText = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingText != null) {
                        albumHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (albumLineText != null) {
                        albumLineText.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingText != null) {
                        albumHeadingText.setVisibility(View.GONE);
                    }
                    if (albumLineText != null) {
                        albumLineText.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Same rule for the year section; setTrackInfo sets it to "", so it stays hidden
                // for station info.
                View yearHeadingText = trackInfoView.findViewById(R.id.year_heading);
                View yearLineText = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingText != null) {
                        yearHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (yearLineText != null) {
                        yearLineText.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingText != null) {
                        yearHeadingText.setVisibility(View.GONE);
                    }
                    if (yearLineText != null) {
                        yearLineText.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // The shoutcast section holds the station status lines that setTrackInfo builds;
                // an empty string hides it.
                View sourceHeadingText = trackInfoView.findViewById(R.id.shoutcast_heading);
                View sourceLineText = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (sourceHeadingText != null) {
                        sourceHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (sourceLineText != null) {
                        sourceLineText.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (sourceHeadingText != null) {
                        sourceHeadingText.setVisibility(View.GONE);
                    }
                    if (sourceLineText != null) {
                        sourceLineText.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingText = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineText = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                // The description is the only section that restores a scroll position, because its
                // text is the one that may exceed the dialog height.
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingText != null) {
                        descriptionHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineText != null) {
                        descriptionLineText.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the view has been laid out;
                            // trackInfoScrollY is 0 for fresh info and the saved offset after a
                            // rotation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingText != null) {
                        descriptionHeadingText.setVisibility(View.GONE);
                    }
                    if (descriptionLineText != null) {
                        descriptionLineText.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // A local copy is taken so the callbacks below keep the item even after the field
                // is cleared by cancel, success or failure.
                final AudioItem pendingTrackInfoItem_ = pendingTrackInfoItem;
                if (pendingTrackInfoItem_ != null) {
                    // Live streams use a stream info task on the uri; file items use a tag reader
                    // below.
                    if (pendingTrackInfoItem_.type.isLiveStream()) {
                        // A null uri, or the same uri that failed last time (lastBadHtml), skips
                        // the network and shows the dialog at once with empty station info.
                        if (!hasNewStatus(pendingTrackInfoItem_.uri)) {
                            showTrackInfo(pendingTrackInfoItem_, StationInfo.empty());
                            break;
                        }

                        this.pendingTrackInfoItem = pendingTrackInfoItem_;

                        StreamInfoTask.DownloadListener callback = new Radio86500StreamInfoListener(this, pendingTrackInfoItem_);

                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        // Kept in trackInfoTask so cancelling the progress dialog or destroying
                        // the activity can stop it.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(pendingTrackInfoItem_.uri);
                        break;
                    }

                    this.pendingTrackInfoItem = pendingTrackInfoItem_;

                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            // The file's tags, or none, fill the info; only the empty marker (the
                            // file could not be read) takes the failure path below.
                            if (trackInfo != TrackInfo.empty()) {
                                new Radio86500TrackInfoCallback(Radio86500.this, pendingTrackInfoItem_).onTrackInfo(trackInfo);
                                return;
                            }
                            // Failure path: the task and pending item are cleared first so a later
                            // request starts cleanly, then UI work is posted to the handler.
                            final AudioItem item = pendingTrackInfoItem_;
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler == null) {
                                return;
                            }

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The progress dialog is removed, the failing uri is stored in
                                    // lastBadHtml for hasNewStatus to compare against, and an
                                    // error toast is shown.
                                    removeDialog(3);
                                    String message = getString(R.string.error_getting_track_info);
                                    if ((item != null) && (item.uri != null)) {
                                        lastBadHtml = item.uri;
                                    }
                                    showToast(message);
                                }
                            });
                        }
                    };

                    // Bundled items are read from assets through a file descriptor; anything else
                    // is read by UrlInfoTask from its uri.
                    if (pendingTrackInfoItem_.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String webName = pendingTrackInfoItem_.uri;
                            String webFolder = playlist != null ? playlist.folder : null;
                            // Asset path is the playlist folder plus "/" plus the item uri, or the
                            // uri alone when the folder is null or empty. Example: folder "radio",
                            // uri "a.mp3" gives "radio/a.mp3".
                            String assetName = ((webFolder != null) && (!"".equals(webFolder))) ? webFolder + "/" + webName : webName;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, which sends control to the catch below.
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(afd);
                        }
                        catch (IOException ioex) {
                            ioex.printStackTrace();

                            // Mirrors the callback failure path: state is cleared now, and the
                            // dialog removal, lastBadHtml update and toast are posted.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String message = getString(R.string.error_getting_track_info);
                                        if (pendingTrackInfoItem_.uri != null) {
                                            lastBadHtml = pendingTrackInfoItem_.uri;
                                        }
                                        showToast(message);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        UrlInfoTask task = new UrlInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(pendingTrackInfoItem_.uri);
                    }
                }
                else if (handler != null) {
                    handler.post(new Radio86500TrackInfoErrorTask(this));
                }

                break;
        }
    }

    /**
     * Volatile because it is written from posted runnables and read by hasNewStatus; saved and
     * restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager; it gates saving in onStop and reloading in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to play the first track once both the playlist and the service are ready; setupList
     * and onServiceConnected clear it after acting on it.
     */
    private boolean autoPlayPending;

    /**
     * One Toast is reused, so a new message replaces the text of the one on screen instead of
     * queueing another; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Radio86500.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * False for a null value or for the last uri that failed. Example: lastBadHtml "x" and status
     * "x" gives false, so the stream fetch is skipped.
     */
    private boolean hasNewStatus(String status) {
        return (status != null) && !status.equals(lastBadHtml);
    }

    /**
     * Content of the track-info dialog, filled by setTrackInfo or the info callbacks and saved and
     * restored with the instance state so a rotation shows the same dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null means a fetch is in progress, and it is saved as
     * a parcelable so onCreate knows a fetch was interrupted.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Used by the info listeners: the task state is cleared at once, then on the main thread the
     * progress dialog is replaced by the info dialog with its scroll reset to the top.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                setTrackInfo(item, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                hasNewStatus(item.uri);
            }
        });
    }

    /**
     * With real station info the title becomes the item title, two line separators and the stream
     * title, e.g. "Jazz" + sep + sep + "Song"; the shoutcast section gets the status, listener,
     * peak, max and bitrate lines.
     */
    private void setTrackInfo(AudioItem item, StationInfo info) {
        String description;
        // StationInfo.empty() is compared by reference, so only that marker instance, like null,
        // takes the title-only branch.
        if ((info != null) && (info != StationInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (info.getTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + info.getTitle() : item.title;
            // A status of 0 selects the offline string, any other value the online one.
            description = getString((info.status != 0) ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            description = "";
        }
        trackInfoShoutcast = description;
        // Artist, album and year are set to "" so onPrepareDialog hides those sections for station
        // info; the description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Requests a playlist load from the playlist manager.
     *
     * @param maxAge milliseconds max age allowed for local playlist file
     */
    private void requestPlaylistLoad(long maxAge) {
        // Explicit intent to the manager service; the result arrives as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86500.PlaylistManager.action.LOAD", null, Radio86500.this, Radio86500_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // no feedback is shown
            }
            else if ("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR".equals(action)) {
                // no feedback is shown
            }
        }
    }

    /**
     * Registered in onStart for the player's five broadcast actions; every broadcast is ignored
     * while the player is not playing this screen's playlist, so another list's playback leaves
     * these controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must be the name of a PlaybackState constant; valueOf throws for a
                // null or unknown name.
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button, stops any blinking and resets the bar and
                    // time to zero before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:
                        // Stopped resets progress and shows play; the title is cleared unless it
                        // already shows the "no track" text.
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // Playing lets updateNowPlaying refresh the time and start the one-second
                        // progress polling.
                        updateNowPlaying();

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        break;

                    case Paused:
                        // Paused shows play and makes the elapsed time blink until playback
                        // resumes or stops.
                        updatePlayPauseButtons(false);

                        startBlinking();

                        break;

                    default:
                        break;
                }

                // Each state change redraws all rows, since a row's look may depend on the player
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position extra defaults to 0 when missing; the time text is updated even
                    // when no seek bar exists.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string; with the player stopped and the title
                // showing something else, the title is blanked. Example: stopped, title "Song A",
                // new text "Song B" gives "".
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(action)) {
                // ignore
            }
            else if ("net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action)) {
                // An error message from the player replaces the title line; a null message leaves
                // it unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the manager's five broadcast actions; it is registered in onStart and unregistered
     * in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app439106.Radio86500.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True only when the player is bound and holds no playlist or one that isSameAs
                // the current one. Traces: unbound gives false; player list null gives true;
                // player list different gives false.
                boolean playerServiceHadNullPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    playerServiceHadNullPlaylist = false;
                }
                // Repeat is always reset to OFF and shuffle carried over from the list being
                // replaced, before that list is overwritten.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist loaded = Radio86500_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The loaded list replaces the current one, is handed to the player, shown,
                    // and written back through the manager.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupList();
                    savePlaylist();

                    // The flag can be true only with a bound player, so audioService is non-null
                    // here.
                    if (playerServiceHadNullPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    updateNowPlaying();

                    // A player already paused on this list gets its blinking time back after the
                    // new list is shown.
                    if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app439106.Radio86500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // unexpected, but whatever, try to expand
                loadExpandedPlaylist();
            }
            else if ("net.mivorio.dev260045.app439106.Radio86500.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list but without saving here, since the expand
                // intent asks the manager to save; the refresh progress stops even when no list
                // came back.
                boolean playerServiceHadNullPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    playerServiceHadNullPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlaylistMode();
                Playlist expanded = Radio86500_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupList();

                    if (playerServiceHadNullPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                hideRefreshItem();
            }
            else if ("net.mivorio.dev260045.app439106.Radio86500.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing
            }
            else if ("net.mivorio.dev260045.app439106.Radio86500.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, or valueOf throws; only an
                // expand error changes the screen, by stopping the refresh progress.
                String statusCode = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A player with no playlist simply receives the new one. Otherwise, when the player holds
        // a different list, it must isSameAs the new one or the player keeps its own list
        // untouched.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service already holds a list with this activity's items, index lookup
                // is skipped and only the playback state is copied.
                if (!currentPlaylist.hasSameContent(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The player's current index is kept if it still points at the item being
                    // played; otherwise that item is looked up in the new list, first as an item
                    // and then by uri. Example: index 3 holds a different item, the playing uri is
                    // at 5 in the new list, so index 5 is selected.
                    int currentItemIndex = currentPlaylist.getCurrentIndex();
                    if ((currentItemIndex == -1) || !AudioItem.same(currentPlaylist.getItem(currentItemIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentItemIndex = newPlaylist.indexOf(currentItem);
                            if (currentItemIndex == -1) {
                                currentItemIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            currentItemIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentItemIndex)) {
                        newPlaylist.setCurrentIndex(currentItemIndex);
                    }
                }
                // The player state is copied even on the same-content path, so the adapter shows
                // the right playback state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * The manager is given a fresh empty playlist with the path, modes and id before the expand
     * intent starts; the resource array ids tell it where to read the stations from.
     */
    private void loadExpandedPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86500.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio86500_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio86500/radio_playlist_23";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio86500_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86500_track_files);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86500_track_titles);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86500_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86500_track_types);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh progress stays shown until PLAYLIST_EXPANDED or an expand error broadcast
        // hides it.
        showRefreshItem();
    }

    /**
     * The adapter is created once and later only given the new playlist, so the view keeps its
     * adapter across reloads.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86500));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved first-visible row is restored on each call, so a reload does not jump to the
        // top.
        restoreScrollPosition();

        // Auto play needs both a list and a bound player; when the player is not bound yet,
        // onServiceConnected performs it later.
        if ((playlist != null) && (audioService != null)) {
            boolean playlistMatch;
            if (autoPlayTrackIndex >= 0) {
                playlistMatch = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only if the player is stopped, or paused on a different list.
                // Example: paused on this same list gives false, so nothing starts, yet the index
                // is still cleared.
                boolean playWhenReady = audioService.isStopped() || (audioService.isPaused() && !playlistMatch);
                if (playWhenReady) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending) {
                playlistMatch = playlist.isSameAs(audioService.getPlaylist());
                boolean playWhenReady = audioService.isStopped() || (audioService.isPaused() && !playlistMatch);
                if (playWhenReady) {
                    playTrack(0);
                }
            }
            else {
                // With no auto-play request autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onItemClick(int clickedPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (clickedPosition < 0) {
            return;
        }

        playTrack(clickedPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private SharedPreferences getPrefs() {
        // Named preference file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from the
        // activity preferences that hold the list scroll state.
        return getSharedPreferences("net.mivorio.dev260045.app439106.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shuffle mode comes from this screen's list first, then from the player, then defaults to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private static Playlist.RepeatMode currentRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * The mode is applied to both this list and the player's list, then persisted with commit,
     * which writes synchronously; a null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the player through its setter and to this list directly, then is
     * persisted the same way as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void restoreScrollPosition() {
        // Activity-private preferences; a missing "listIndex" scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListState() {
        SharedPreferences prefs;

        if (layoutManager != null) {
            // The first fully visible row is stored; NO_POSITION (-1), as with an empty list, is
            // saved as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // Assumes playerState is non-null whenever a playlist exists.
                        editor.putString("playerState", playlist.playerState.name());
                        // Player state and current index are stored alongside the scroll position
                        // whenever a playlist exists.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * bindPending stops onStart from binding again while a bind is outstanding; onStop clears both
     * flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the running service, read here into audioService.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.reference.get();
            serviceBound = true;

            updateNowPlaying();

            if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            // Reconciles the two lists: a non-empty player list that isSameAs this one is adopted,
            // so both share one instance and its state; a null or empty player list receives this
            // one; a different non-empty list is left playing.
            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setRestoreState(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setRestoreState(false);
                }

                // Unlike setupList, auto play here starts regardless of the player's current
                // state.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * On connect the cache service is pointed at its main file and merged with this screen's file,
     * then CacheSyncTask reconciles the records with this playlist in the background.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.reference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio86500_cache.dat");

            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio86500.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Disconnecting also drops cacheInfo.
            cacheInfo = null;
        }
    };

    private boolean isPlaylistPlaying() {
        // Means "the service is playing from this same list", judged by isSameAs, not by object
        // identity.
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Also read by CacheSyncTask on its background thread through the activity reference.
     */
    private Playlist playlist;
    private CacheLoader cacheInfo;

    /**
     * The playlist is handed to the manager before the intent starts, so the save writes this
     * exact instance.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86500.PlaylistManager.action.SAVE", null, Radio86500.this, Radio86500_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio86500_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Set in onServiceConnected and cleared in onDestroy; most callers check it for null because
     * the bind completes asynchronously.
     */
    private AudioService audioService;
    int defaultIconRes = -1;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Refreshed from the podcast preferences each time the screen starts.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private Toast toast = null;

    /**
     * Toolbar colors, replaced by applyToolbarColors and onToolbarSwatchReady.
     */
    private int toolbarTextColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private int toolbarSwatchColor;

    /**
     * These flags gate both adding the context menu entries and handling them; only their initial
     * values are set in this class.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Views found lazily; onStop clears trackTitleView and seekBar so they are looked up again
     * after a restart.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;

    private boolean blinkState = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread where
     * dialogs and views may be changed.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the player each second and reschedules itself only while playing, so pausing or
     * stopping ends the loop; a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Without a seek bar the loop is scheduled on the time view instead.
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Each tick toggles the elapsed-time view between visible and invisible, producing the blink
     * shown while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }

    });

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The time view is made visible again, so a stop in mid-blink never leaves it hidden.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar if needed, sets it to 0 and the time text to "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private int lastRotation = -1;
    private int autoPlayTrackIndex = -1;

    /**
     * With -1 the text color is read from the toolbar theme, and if that theme attribute is 0 the
     * previous color is kept; the accent is the theme's secondary text color, or the text color
     * when there is no theme.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
                this.toolbarTextColor = textColor;
            }
        }
        else {
            this.toolbarTextColor = textColor;
        }

        this.toolbarAccentColor = this.toolbarTextColor;

        int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.toolbarAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), this.toolbarTextColor);
        }

        // Play, pause and stop icons are tinted with the text color, and the title and time text
        // take the same color.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int paletteSwatchColor, int textColor) {
        // -1 means no palette swatch: the controls background keeps its color while the text
        // colors are still applied.
        if (paletteSwatchColor != -1) {
            toolbarSwatchColor = paletteSwatchColor;

            LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(textColor);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing this screen's list; exactly one of play and pause is
        // visible.
        boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void updateNowPlaying() {
        // Nothing is updated while the player is unbound or playing another list.
        if ((audioService == null) || !isPlaylistPlaying()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {
            // The title is refreshed only when the view is not cached; playTrack clears the cache
            // so a new track's text is applied.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int seekPosition = audioService.getPosition();
            setCurrentTimeText((seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00");

            if (audioService.isPlaying() && (currentTimeView != null)) {
                // Starts the one-second polling; progressUpdater keeps itself going while playback
                // continues.
                currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
        else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The list cursor is moved first; the item comes from the adapter, and nothing is sent unless
     * both the item and the player exist.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem clickedItem = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;
        if ((clickedItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setRestoreState(false);

            // The play command goes to the service's own class with the track index; if the player
            // is not bound yet, the same intent is used to bind.
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio86500.this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);

            trackTitleView = null;

            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
                // The cache actions that onContextItemSelected handles, offered by the item's
                // cache record.
                addCacheMenuItems(menu, position, item, audioCacheService, MENU_GROUP_CANCEL_DOWNLOAD, MENU_GROUP_CACHE_ITEM, MENU_GROUP_CACHE_AND_PLAY, MENU_GROUP_DELETE_FROM_CACHE, MENU_GROUP_RESET_CACHE_ITEM);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, since a device without a phone has no
            // ringtone to set.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands over this list and starts its current index, or index 0 when there is no
        // list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the player only while it plays this list; otherwise only the
            // list cursor moves and the rows redraw, and with no list a toast is shown.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the new
            // mode.
            if (currentPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, starting from OFF
            // when there is no list.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);

                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);

                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);

                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;

            case R.id.refresh:
                // The scroll state is saved before expanding, so the rebuilt list opens at the
                // same rows.
                saveListState();
                loadExpandedPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                // Share text uses the player's now-playing line, plus the uri when the item is a
                // link; without a current track it describes the selected list item instead.
                String text = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String currentTrack = audioService.getNowPlayingText();
                    if ((currentTrack != null) && (currentTrack.length() > 0) &&
                            !currentTrack.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTrack);
                    }

                    AudioItem currentAudio = audioService.getCurrentItem();
                    if ((currentAudio != null) && currentAudio.isLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentAudio.uri;
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        text = describeNowPlaying(selectedItem);
                    }
                }

                // An empty text falls back to "listening to" plus the default station name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNameResolver.getStationName(this, defaultIconRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio86500.this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is forced onto the toolbar with its icon; otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh action is kept only for expandable lists, and a progress request recorded
        // earlier is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_GROUP_INFO:
                if (playlist != null) {
                    AudioItem clickedItem = playlist.getItem(position);
                    if (clickedItem != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog reads
                        // it to start the fetch.
                        pendingTrackInfoItem = clickedItem;
                        showDialog(3);
                    }
                }
                break;

            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    // On Android M and later the write-settings grant is needed first; without it
                    // the user is sent through the settings screen and onActivityResult resumes
                    // the request.
                    if (canWriteSettings()) {
                        requestSetSound(PERMISSION_REQUEST_WRITE_SETTINGS_FOR_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_SETTINGS_FOR_RINGTONE, position);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(PERMISSION_REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION, position);
                    }
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetSound(PERMISSION_REQUEST_WRITE_SETTINGS_FOR_ALARM, position);
                    }
                    else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_SETTINGS_FOR_ALARM, position);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String text = describeNowPlaying(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNameResolver.getStationName(this, defaultIconRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case MENU_GROUP_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams can be cached and played.
                    if ((cacheItem != null) && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        // A new request code keeps this PendingIntent distinct from earlier ones,
                        // so an older download's auto-play intent is not replaced.
                        int requestCode = IdGenerator.nextId();
                        Playlist listInstance = playlist;
                        String trackTitle = cacheItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.PLAY",
                                null, Radio86500.this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
                        if (listInstance != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID", listInstance.playlistId);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX", Radio86500_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", trackTitle);
                        }

                        // Build Loader intent
                        Intent loadIntent = Radio86500_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // The play intent carries a PendingIntent for reloading this playlist,
                        // with its own new request code.
                        playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent,
                                0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(cacheItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", cacheItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_GROUP_CACHE_ITEM:
                if (playlist != null) {
                    AudioItem fetchItem = playlist.getItem(position);
                    if ((fetchItem != null) && fetchItem.isDownloadable() && !fetchItem.type.isLiveStream()) {
                        // Downloads without auto play, through the bound service or, if unbound,
                        // through a DOWNLOAD intent.
                        if (audioCacheService == null) {
                            Intent fetchIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            fetchIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", fetchItem.uri);
                            fetchIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
                            startService(fetchIntent);
                        }
                        else {
                            audioCacheService.download(fetchItem.uri);
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; while unbound the entry does nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;

            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_RESUME_TRACK:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE_TRACK:
                // Pause and stop act only when the player plays this list and the position is its
                // current item.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setRestoreState(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_GROUP_STOP_TRACK:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setRestoreState(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_GROUP_RESET_CACHE_ITEM:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    // For the track now playing, the player is released before its saved progress
                    // is set to 0; for other items only the progress is reset, which needs the
                    // cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setRestoreState(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    // Rows redraw only when a reset actually happened.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_GROUP_DELETE_FROM_CACHE:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem != null) {
                        // Deletes through the bound service, or through a DELETE intent while
                        // unbound.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.delete(deleteItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above consumes the event.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the write-settings screen returns, a still-pending request resumes if the grant
        // was given; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
                    requestSetSound(pendingRequestCode, pendingRequestType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionGranted;
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS_FOR_RINGTONE:
                // An empty result array, as when the request is interrupted, counts as denied.
                permissionGranted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permissionGranted) {
                    // pendingRequestType holds the list position saved by requestSetSound.
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case PERMISSION_REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION:
                permissionGranted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permissionGranted) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case PERMISSION_REQUEST_WRITE_SETTINGS_FOR_ALARM:
                permissionGranted = (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permissionGranted) {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending pair is cleared after every result, including request codes this class does
        // not handle.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Which sound is being set (one of the three permission request codes) and the list position;
     * -1 in both means nothing pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    private void requestSetSound(final int whichDefault, int position) {
        pendingRequestCode = whichDefault;
        pendingRequestType = position;

        // Storage permission is checked before any sound is written; both pending fields are
        // stored first so the permission callbacks can finish the request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // determine if a rationale should be shown
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show rationale
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // reset pending request code and position
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request the permission
                                        ActivityCompat.requestPermissions(Radio86500.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // reset pending request code and position
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        }
                );
                return;
            }

            // permission was not granted yet, request it
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, whichDefault);
            return;
        }

        // permission granted, save it
        switch (whichDefault) {
            case PERMISSION_REQUEST_WRITE_SETTINGS_FOR_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_REQUEST_WRITE_SETTINGS_FOR_NOTIFICATION:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_REQUEST_WRITE_SETTINGS_FOR_ALARM:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // reset pending request code and position
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    private void requestWriteSettingsPermission(final int whichDefault, int position) {
        pendingRequestCode = whichDefault;
        pendingRequestType = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any button other than the positive one falls through to the negative
                        // case and clears the pending request.
                        switch (which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                // reset pending request code and position
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // open the system screen that grants the permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app439106"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // reset pending request code and position
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                }
        );
    }

    /**
     * One listener serves both yes and no and tells them apart by the button code.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Mounted external storage is checked first; live streams are refused, and a ringtone is
     * refused on a device without telephony.
     */
    private void setRingtone(int position, int whichDefault) {
        if (!isExternalStorageReady()) {
            String typeName = getRingtoneTypeName(whichDefault);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem clickedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (clickedItem != null) {
                if (clickedItem.type.isLiveStream()) {
                    Toast.makeText(Radio86500.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(whichDefault)), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && (whichDefault == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(Radio86500.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    // The item, the playlist folder and the RingtoneManager type go to
                    // SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
                    Intent intent = new Intent(Radio86500.this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM", clickedItem);
                    intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE", whichDefault);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(Radio86500.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Radio86500.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Static with an explicit activity so CacheSyncTask can call it; false when the cache service
     * is unbound or the path is null or empty.
     */
    private static boolean isCachedFile(Radio86500 activity, String path) {
        return (activity.audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(activity.audioCacheService.getDirectory(), path).exists();
    }

    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            // Expanding the refresh action view shows the progress; before the menu exists only
            // the deferred flag is set.
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            // the menu is not created yet, start the progress once it is
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            // The deferred flag is cleared even when the menu is missing, so a later menu build
            // does not start progress.
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void setTrackTitle(String text) {
        // The text is remembered in statusText so onSaveInstanceState can restore it and the
        // receivers can compare with it.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private boolean hasTelephony() {
        // Without a TelephonyManager the device is assumed to have telephony; otherwise
        // PHONE_TYPE_NONE means none.
        boolean telephonyAvailable = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            telephonyAvailable = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return telephonyAvailable;
    }

    private String getRingtoneTypeName(int whichDefault) {
        switch (whichDefault) {
            default:
                // Only the three RingtoneManager types have names; any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + whichDefault);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    private boolean canWriteSettings() {
        // Below Android M there is no separate grant, so writing is always allowed.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.System.canWrite(this)) ? false : true;
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts. Example: title "Song", artist
     * "A", year "1999" gives "Song (A, 1999)", and a link appends its uri.
     */
    private String describeNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String nowPlayingTrack = item.title;
            if ((nowPlayingTrack != null) && (nowPlayingTrack.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = true;
                if ((artist == null) || (artist.length() <= 0)) {
                    haveArtist = false;
                }

                boolean haveAlbum = true;
                if ((album == null) || (album.length() <= 0)) {
                    haveAlbum = false;
                }

                boolean haveYear = true;
                if ((year == null) || (year.length() <= 0)) {
                    haveYear = false;
                }

                if (haveArtist || haveAlbum || haveYear) {
                    String details = nowPlayingTrack + " (";
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += ", " + album;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        details += album;
                        if (haveYear) {
                            details += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        details += year;
                    }

                    nowPlayingTrack = details + ")";
                }

                if (item.isLink()) {
                    if (nowPlayingTrack.length() > 0) {
                        nowPlayingTrack += " ";
                    }
                    nowPlayingTrack += item.uri;
                }
                nowPlaying = nowPlayingTrack;
            }
            else {
                // An item without a title is described by its uri alone; the result is always
                // wrapped in the "listening to" string.
                String itemUrl = item.uri;
                if ((itemUrl != null) && itemUrl.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public void onPause() {
        super.onPause();

        // List position and player state are saved each time the screen leaves the foreground.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed lists reload on restart: an expanded status triggers a new expand, a
        // saved one a load allowing a file up to 24 hours old.
        if (playlistExpandable) {
            AdManager.resetContentAd();
            PlaylistStatus status = Radio86500_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // reload the playlist
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Binds the player with a START intent tagged with this screen's player type, unless a
        // bind is active or pending.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when not already held, so onStart never registers the
        // same receiver twice; onStop unregisters and clears each.
        if (audioServiceReceiver == null) {
            IntentFilter localFilter11 = new IntentFilter("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED");
            localFilter11.addAction("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED");
            localFilter11.addAction("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED");
            localFilter11.addAction("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED");
            localFilter11.addAction("net.mivorio.dev260045.app439106.broadcast.ERROR");
            localFilter11.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, localFilter11);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter localFilter12 = new IntentFilter("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET");
            localFilter12.addAction("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR");
            localFilter12.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, localFilter12);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app439106.Radio86500.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app439106.Radio86500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app439106.Radio86500.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app439106.Radio86500.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app439106.Radio86500.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Brings the time, title and buttons up to date, since broadcasts sent while stopped were
        // not received.
        updateNowPlaying();
    }

    /**
     * Set when the activity is retained across a configuration change and cleared in onPause.
     */
    private boolean retainingConfig;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys mirror the ones read in onCreate; the pending item is written only when a fetch is
        // running.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the view only while the dialog is open; otherwise no
        // offset is written and the restore reads 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

    private LocalBroadcastManager localBroadcastManager;
    private String statusText;

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // A manager-backed list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio86500_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The cache task is cancelled before unbinding, so it stops walking the list while the
        // service goes away.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);

            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start finds them again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled and references are cleared before the base class tears
        // down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    private CacheSyncTask cacheTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Background pass that reconciles each cache record with the files on disk and with the
     * player's current item; it reads the activity's fields through activity from the worker
     * thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio86500 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                // Both settings are read once per pass; with caching off, every cached record is
                // marked incomplete below.
                boolean wifiAllowed = NetworkState.isCachingEnabled();
                boolean cellAllowed = NetworkState.isPreCachingEnabled();
                if (activity.audioService != null) {
                    // player service has a playlist
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {

                        // Cancellation is checked before each item, so onStop ends the pass early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String playlistUri = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(playlistUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(playlistUri);
                                // A record marked cached whose file is missing, or with caching
                                // off, is marked incomplete.
                                if (cacheItem.cached) {
                                    if (!wifiAllowed || !Radio86500.isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(playlistUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!wifiAllowed || !Radio86500.isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setState(playlistUri, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        activity.audioCacheService.setComplete(playlistUri, true);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when pre-caching is allowed, but
                                // only downloadable non-live ones.
                                if (cellAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(playlistItem.uri);
                                    }
                                }
                                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        (!playlistPlaying || !isCurrentItem)) {
                                    activity.audioCacheService.setState(playlistUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item takes STREAMING or PLAYING from the player, or
                            // PAUSED when paused.
                            if (playlistPlaying && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(playlistUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setState(playlistUri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(playlistUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // player service is not connected
                    int trackCount = activity.playlist.size();

                    for (int i = 0; i < trackCount; i++) {

                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String playlistUri = playlistItem.uri;
                            if (activity.audioCacheService.contains(playlistUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(playlistUri);
                                if (cacheItem.cached) {
                                    if (!wifiAllowed || !Radio86500.isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(playlistUri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (!wifiAllowed || !Radio86500.isCachedFile(activity, cacheItem.fileName)) {
                                        activity.audioCacheService.setState(playlistUri, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        activity.audioCacheService.setComplete(playlistUri, true);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // The Boolean result tells onPostExecute whether any record changed.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task does nothing; otherwise the rows redraw only when a record changed.
            if (!isCancelled()) {
                boolean changed = (Boolean)result;
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
