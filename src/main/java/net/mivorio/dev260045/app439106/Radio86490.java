/*
 * Shows a radio playlist as a list with play, pause and stop controls, and drives two bound
 * services: an audio playback service and an audio cache service. The playlist is either built at
 * once from resource arrays or loaded and expanded by a playlist manager service, whose results
 * come back as local broadcasts. PlaylistManagerReceiver installs each result and passes it to the
 * playback service. Playback state, position and now-playing text come back as broadcasts to
 * AudioServiceReceiver, which acts only while the service holds this activity's playlist. onStart
 * binds both services and registers the receivers, and onStop saves, unbinds and unregisters them.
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
 * List rows report taps and long-presses to this activity as plain track indexes through the two
 * adapter listener interfaces, and the control buttons report through View.OnClickListener.
 */
public class Radio86490 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;


	// persistent instance values
	private Playlist playlist;
	/**
	 * Replaced from PodcastPreferences in every onStart, so the STREAM default only holds before
	 * the first start.
	 */
	private PlayerType sourceType = PlayerType.STREAM;

	// data
	private boolean playlistExpandable;

	// various state
	private boolean retainedInstance;
	/**
	 * Ringtone kind (1 ringtone, 2 notification, 3 alarm) waiting on a permission answer. The same
	 * numbers are the context menu group ids and the storage permission request codes. -1 means
	 * nothing is pending, and every finishing or declining path resets it together with the track
	 * index below.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Track index that goes with pendingPermissionType across the permission dialogs and the
	 * system write-settings screen; -1 when nothing is pending.
	 */
	private int pendingPermissionTrack = -1;
	/**
	 * When set, track 0 is played once the service connects or the playlist view refreshes;
	 * onCreate clears it, and each consumer resets it after use.
	 */
	private boolean autoPlayPending;

	/**
	 * String resource used to name the station in share text when a track gives no description;
	 * filled in onCreate from StationNameResolver's default while still -1.
	 */
	int emptyTextId = -1;

	/**
	 * The trackInfo fields hold the contents of the track info dialog (id 2). showTrackInfo fills
	 * them, and instance state saves and restores them so the dialog survives recreation.
	 * onPrepareDialog hides the row of any field that is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's description; taken from the live view when state is saved
	 * and applied again after the next layout pass.
	 */
	int trackInfoScrollY;

	/**
	 * Track whose info is being fetched. The context menu sets it before showDialog(3),
	 * onPrepareDialog reads it, and completion or cancellation clears it. A restored non-null
	 * value keeps the expandable playlist load from using the 24-hour age limit.
	 */
	AudioItem pendingTrackItem;
	/**
	 * True while the track info dialog is shown; the dialog's OK and cancel listeners clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The running info fetch. It is kept so the progress dialog's cancel and onDestroy can stop
	 * it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Live stream uri compared in isDifferentHtml; a stream whose uri equals it skips the network
	 * fetch and shows the info at once with empty station data.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the options menu keeps the refresh action; set for expandable playlists and kept
	 * across recreation.
	 */
	private boolean needsRefresh;
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner start asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can replay it.
	 */
	private boolean refreshSpinning;

	// toolbar
	private int toolbarColor;

	private static boolean initialized = true;
	private Toast toast = null;
	private CacheLoader pendingLoad;
	/**
	 * Static helper that isParentReachable asks about reaching the parent screen.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	/**
	 * Placeholder colours until applyToolbarTheme replaces them from the toolbar theme or a
	 * palette swatch.
	 */
	private int accentColor = 0xdfffffff;
	private int accentDarkColor = 0xdfffffff;

	/**
	 * Taken from the binder in onServiceConnected and set to null in onDestroy. Most methods check
	 * it for null, because binding is asynchronous and the connection may not have arrived yet.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set when a bind is issued, so onStart does not bind a second time while the first connection
	 * is still pending; onStop resets it after unbinding.
	 */
	private boolean bindRequested = false;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * These flags gate both the context menu entries and their handlers. Ringtone, notification
	 * and alarm start false, so those entries are not offered unless the flags change.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	/**
	 * Blink phase flipped by the blinkTimer runnable on every tick.
	 */
	private boolean timeVisible = false;
	/**
	 * Last text put in the title view. It is saved across recreation and compared with the
	 * no_track string to decide whether a stop should blank the title.
	 */
	private String statusText;

	private BlinkTimer blinkTimer;
	/**
	 * Posts dialog and info work onto the main thread from callbacks that may arrive elsewhere.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Screen rotation recorded when the activity is created.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; played once both service and
	 * playlist are ready, then reset to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog and searched by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Request code for returning from the system write-settings screen; kept apart from the
	 * ringtone type codes 1 to 3 used for storage permission requests.
	 */
	private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;

	// constructor
	public Radio86490()
	{
		// Each tick flips the current-time view. With timeVisible starting false, the first tick
		// hides the view and the next shows it again. The null check covers ticks that come before
		// the view has been looked up.
		blinkTimer = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if (timeCurrentView != null)
				{
					timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
					timeVisible = !timeVisible;
				}
			}
		});

	}

	/**
	 * Builds share text of the form title (artist, album, year), keeping only the parts that are
	 * not empty. For example, title "Song", no artist, album "A" and year "1999" give "Song (A,
	 * 1999)". The result is always passed through the listening_to string resource.
	 */
	private String buildTrackDescription(AudioItem item)
	{
		String description = "";
		if (item != null)
		{

			String name = item.title;
			if (name != null && name.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesised part appears only when at least one of artist, album or year
				// has text; otherwise the bare title is used.
				if (hasArtist || hasAlbum || hasYear)
				{
					description = name + " (";
					if (hasArtist)
					{
						description += artist;
						if (hasAlbum)
							description += ", " + album;
						if (hasYear)
							description += ", " + year;
					}
					else if (hasAlbum)
					{
						description += album;
						if (hasYear)
							description += ", " + year;
					}
					else if (hasYear)
						description += year;
					description += ")";
				}
				else
					description = name;

				// Link items also carry their uri, placed after the title part with a single space
				// between.
				if (item.isLink())
				{
					if (description.length() > 0)
						description += " ";
					description += item.uri;
				}
			}
			else
			{
				// With no title, the uri alone is the description; when both are empty the
				// description stays empty before formatting.
				String url = item.uri;
				if (url != null && url.length() > 0)
					description = item.uri;
			}
		}
		description = getString(R.string.listening_to, description);
		return description;
	}

	/**
	 * Handles the manager service's outcome broadcasts for loading, expanding, saving and errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app439106.Radio86490.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before this.playlist is replaced: true when the service has no
				// playlist or holds the same playlist as this activity, so the service keeps
				// following this screen.
				final boolean needSync;

				if (audioService == null)
					needSync = false;
				else
				{
					final Playlist playlist = audioService.getPlaylist();
					needSync = playlist == null ||
							playlist.isSameAs(Radio86490.this.playlist);
				}

				// Repeat is forced to OFF, and shuffle keeps the mode already in use (this
				// playlist's, else the service's, else SEQUENTIAL), so a loaded file cannot change
				// them.
				final Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

				final Playlist loadedPlaylist = Radio86490_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					// The service gets the new playlist first, with its current track carried
					// over; then the list is redrawn and the playlist is written back through the
					// manager.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();

					if (needSync)
					{
						// needSync is true only when audioService was non-null, so this call
						// cannot reach a null service.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();

					if (audioService != null)
					{
						// A paused track on this playlist starts the time display blinking, as in
						// the Paused broadcast case.
						if (isPlaylistActive() &&
								audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTimer != null)
								blinkTimer.start();
						}
					}
				}
			}
			else if ("net.mivorio.dev260045.app439106.Radio86490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("net.mivorio.dev260045.app439106.Radio86490.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same install steps as a load, but no save here, because expandPlaylist asks the
				// manager to save after expanding. The spinner stops whether or not a playlist
				// came back.
				final boolean needSync;

				if (audioService == null)
					needSync = false;
				else
				{
					final Playlist playlist = audioService.getPlaylist();
					needSync = playlist == null ||
							playlist.isSameAs(Radio86490.this.playlist);
				}

				final Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode savedShuffleMode = getPlaylistMode();

				final Playlist loadedPlaylist = Radio86490_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (needSync)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();
			}
			else if ("net.mivorio.dev260045.app439106.Radio86490.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app439106.Radio86490.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra names a PlaylistStatus constant. valueOf throws on an unknown
				// name, and only ERROR_EXPANDING has an effect here (it stops the spinner).
				final String status = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track. The content
	 * check uses the playlist field, which callers have already set to newPlaylist. When content
	 * differs and the service is on another playlist, it returns without handing anything over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			Playlist.isDebugEnabled();
			if (!servicePlaylist.hasSameContent(playlist))
			{
				if (!servicePlaylist.isSameAs(newPlaylist))
					return;

				// carry the current track over into the new playlist
				int trackIndex = servicePlaylist.getCurrentIndex();
				// The service playlist's index is used only while it still points at the item the
				// service reports as current. Otherwise the item is looked up in newPlaylist,
				// first by identity and then by uri. For example, index 4 pointing at a different
				// item, with the current item found at 2, gives index 2.
				if (trackIndex == -1 || !AudioItem.same(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						trackIndex = newPlaylist.indexOf(currentItem);
						if (trackIndex == -1)
							trackIndex = newPlaylist.indexOfUri(currentItem.uri);
					}
					else
						trackIndex = -1;
				}
				// An index of -1 (nothing found, or no current item) leaves newPlaylist's own
				// index unchanged.
				if (newPlaylist.isValidIndex(trackIndex))
					newPlaylist.setCurrentIndex(trackIndex);
			}
			// Copies the service's player state so rows drawn from newPlaylist show the real
			// playback state.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * Needs storage permission before setting a ringtone. When it is missing, the request is made
	 * (after a rationale dialog if the platform asks for one) using the ringtone type as request
	 * code, and the pending fields stay set for onRequestPermissionsResult. When it is granted,
	 * the ringtone is applied at once and the pending fields are cleared.
	 */
	private void setRingtoneWithPermission(int ringtoneType, final int trackIndex)
	{
		pendingPermissionType = ringtoneType;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// permission not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The request reads pendingPermissionType at click time, so the
								// code it sends matches the ringtone kind recorded above.
								ActivityCompat.requestPermissions(Radio86490.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				};

				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				};

				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						buttonListener,
						cancelListener);
			}
			else
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			return;
		}

		// Types 1 to 3 map to the RingtoneManager kinds; any other value does nothing, but the
		// pending fields are still cleared.
		switch (ringtoneType)
		{
			case 1:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR".equals(action))
			{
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

	/**
	 * Handles playback broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			// Broadcasts are dropped unless the service holds this activity's playlist, so
			// playback started from another screen does not change these controls.
			if (!isPlaylistActive())
				return;

			if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateName = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or names no PlaybackState.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// Preparing shows the service's text and the pause button, stops any blinking
					// while leaving the time visible, and resets the position to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkTimer != null)
						{
							if (timeCurrentView != null)
							{
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (blinkTimer != null)
						{
							if (timeCurrentView != null)
							{
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Paused shows the play button and starts the time display blinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					case Stopped:
						// seekBar is nulled in onStop, so it is looked up again here before being
						// reset.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);

						if (blinkTimer != null)
						{
							if (timeCurrentView != null)
							{
								blinkTimer.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// The title is blanked on stop unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					default:
						break;
				}

				// Rows are redrawn so each one reflects the new playback state; recyclerView is
				// set in onCreate before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// Position extra, defaulting to 0, used as the seek bar progress and formatted
					// by TimeFormatter.
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else
				{
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text becomes no_track. While stopped, any title other than no_track is
				// blanked instead; for example, a stopped service with statusText "Station" gives
				// "".
				String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
					nowPlayingText = "";
				setTrackTitle(nowPlayingText);
			}
			else if ("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action))
			{
				final String message = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}

		}
	}

	/**
	 * The binder holds a reference to the service instance. Once connected, the current track is
	 * shown and the playlist is handed over.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.reference.get();
			serviceBound = true;

			updateNowPlaying();

			if (audioService != null)
			{
				if (isPlaylistActive() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			// Decides which playlist wins. A service with no playlist, or an empty one, takes this
			// activity's playlist. A service holding the same playlist has its instance adopted
			// here, so activity and service share one index and state. Any other playlist on the
			// service is left alone.
			if (playlist == null || audioService == null)
				return;

			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist == null || servicePlaylist.size() == 0)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setRestoreState(false);
			}
			else if (playlist.isSameAs(servicePlaylist))
			{
				playlist = servicePlaylist;
				audioService.playerType = 3;
				audioService.setRestoreState(false);

				AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
				if (audioListAdapter != null)
					audioListAdapter.setPlaylist(servicePlaylist);
			}

			// A specific auto-play track takes priority over the generic play-first-track request;
			// both are cleared once used.
			if (autoPlayTrack >= 0)
			{
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				playTrack(0);
				autoPlayPending = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * On each connection the cache service gets its current file, merges entries from a second
	 * file, and then starts a background pass over the playlist's cache records. onStop cancels
	 * that pass.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.reference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio86490_cache.dat");

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.radio = Radio86490.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			pendingLoad = null;
		}
	};

	/**
	 * Builds "radio_event" by lower-casing the type name.
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int trackIndex)
	{
		if (trackIndex < 0)
			return;

		playTrack(trackIndex);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist to trackIndex and takes the item from the adapter. Nothing plays unless
	 * the adapter returns an item and the service is connected. The play intent goes through
	 * startService so playback continues beyond the binding.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		AudioItem trackToPlay = null;
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			trackToPlay = (AudioItem) adapter.getItem(trackIndex);
		}

		if (trackToPlay != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setRestoreState(false);

				Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", trackIndex);
				startService(startIntent);
				// updateNowPlaying sets the title only when this reference is null, so clearing it
				// makes the next update refresh the title.
				trackTitleView = null;

				if (!serviceBound)
				{
					bindRequested = true;
					bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updateNowPlaying();
			}
		}
	}

	/**
	 * Expands the refresh item's action view to show progress. If the menu has not been created
	 * yet, the request is remembered and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

		// remember to start it once the menu item exists
		refreshSpinning = (refreshMenuItem == null);
	}

	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * The menu item's group id names the action and its item id carries the track index;
	 * onContextItemSelected decodes both. Group 6 is track info.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
				// The cache actions that onContextItemSelected handles, offered by the item's cache
				// record.
				addCacheMenuItems(menu, trackIndex, audioItem, audioCacheService, 13, 12, 11, 19, 18);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// Ringtone needs telephony as well as the flag, whereas notification and alarm sounds
			// need only their flags.
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Steps run in order: the controls stub is inflated, the buttons are wired, the list is set up
	 * and saved state is restored. Then the playlist comes from the manager service or is built at
	 * once from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio86490_activity_title);

		final ViewStub controlView = (ViewStub) findViewById(R.id.music_controls);
		if (controlView != null)
		{
			controlView.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout, so later lookups of
			// R.id.music_controls find it.
			controlView.setInflatedId(View.NO_ID);
			final View inflatedView = controlView.inflate();
			if (inflatedView == null)
				controlView.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);

		recyclerView.setLayoutManager(layoutManager);

		if (emptyTextId == -1)
			emptyTextId = StationNameResolver.getDefaultStationId(this);

		boolean eventualShowingTrackInfo = false;

		// A restored pending info item means the info dialog will come back, so
		// eventualShowingTrackInfo is set even when the dialog was not yet visible.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			eventualShowingTrackInfo = showingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				eventualShowingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreating the activity after
		// rotation does not play the track again.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// While the manager service is idle, the playlist is fetched now. Otherwise results arrive
		// through the receivers registered in onStart.
		if (!Radio86490_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio86490_track_types,
					R.array.Radio86490_track_files);
			if (playlistExpandable)
			{
				needsRefresh = true;
				// The 24-hour limit is 1000 × 60 × 60 × 24 = 86,400,000 ms.
				loadPlaylist(showingTrackInfo ||
						eventualShowingTrackInfo
								? 0 // data is already loaded, or will be loaded from Html so no danger of needing expandion
								: 1000L * 60 * 60 * 24); // try load from external storage with 24-hour limit on age
				// if we get PLAYLIST_NOT_LOADED
				// then an expandPlaylist will occur
			}
			else
			{
				// A non-expandable playlist is built at once from the four resource arrays, with
				// the same path, modes and id that expandPlaylist uses.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio86490/radio_playlist_29";
				builder = builder.fromResources(this, R.array.Radio86490_track_files,
						R.array.Radio86490_track_titles,
						R.array.Radio86490_track_descriptions,
						R.array.Radio86490_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = this.getClass().getName();

				playlist = builder.build();

				refreshPlaylistView();
			}
		}
		else
		{
			// Flags are recomputed only on a fresh start; on recreation the restored values stay.
			if (savedInstanceState == null)
			{
				playlistExpandable = needsRefresh = Playlist.isExpandable(this,
						R.array.Radio86490_track_types,
						R.array.Radio86490_track_files);
			}

			if (Radio86490_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 asks for colours from the toolbar theme rather than from a palette swatch.
		applyToolbarTheme(-1);
	}

	/**
	 * Preferences file for the shuffle and repeat modes, separate from the activity-private
	 * preferences that hold list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("net.mivorio.dev260045.app439106.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The share action is pinned to the toolbar when enabled. The refresh item is kept only when
	 * needsRefresh is set, and a spinner requested earlier is started on it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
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
			menu.removeItem(R.id.share);

		if (needsRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// The share text prefers the service's now-playing text (when not no_track), with the
			// item's uri added for links. Otherwise it describes this playlist's current item, and
			// finally it falls back to the station name.
			case R.id.share:
			{
				String message = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 &&
							!trackName.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, trackName);
					}
					// else - just name of radio

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isLink())
					{
						if (message.length() > 0)
							message += " ";
						message += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					message = buildTrackDescription(playlist.getCurrentItem());

				if (message.length() == 0)
					message = getString(R.string.listening_to,
							StationNameResolver.getStationName(this, emptyTextId));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(shareIntent);

				handled = true;
				break;
			}

			// The scroll position is saved before expanding; refreshPlaylistView restores it when
			// the expanded list arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// The shuffle items leave handled false, so they are also passed to the superclass.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
		}

		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Playback buttons send the service its own action strings by startService. Play also hands
	 * over this playlist and sends its current index, or 0 when there is no playlist.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		final int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				startIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				startIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
				startService(startIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// Previous and next move the service when it is playing this playlist. Otherwise only
			// this playlist's cursor moves and the rows are redrawn.
			if (isPlaylistActive())
			{
				final Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
			else if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isPlaylistActive())
			{
				final Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(startIntent);
			}
			else if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			final Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, showing a toast for each
			// new mode.
			final Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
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
	 * Shuffle mode comes from this playlist, else from the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return (mode);
	}

	/**
	 * The adapter is created once and later only given the new playlist, and the saved scroll
	 * position is restored. Auto-play runs only when the service is stopped, or paused on another
	 * playlist. autoPlayTrack is used up even when it did not play.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86490));
		else
		{
			AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if (audioListAdapter != null)
				audioListAdapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist == null || audioService == null)
			return;

		if (autoPlayTrack >= 0)
		{
			boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
			// only start when stopped, or when paused on another playlist
			if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
				playTrack(autoPlayTrack);

			autoPlayTrack = -1;
		}
		else
		{
			if (!autoPlayPending)
				return;

			boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
			// && binds tighter than ||, so a paused service counts only when it is paused on a
			// different playlist.
			if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
				playTrack(0);
		}
		autoPlayPending = false;
	}

	/**
	 * The first fully visible row (0 when none, which the layout manager reports as -1) is written
	 * to activity-private preferences with a synchronous commit, together with the playlist's
	 * player state and current track.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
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

	private void restoreListPosition()
	{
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

	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();

		retainedInstance = false;
	}

	@Override
	public void onResume()
	{

		super.onResume();
	}

	/**
	 * The manager's last status decides what happens: EXPANDED re-expands and SAVED reloads with
	 * the 24-hour limit. Any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.resetContentAd();
			PlaylistStatus status = Radio86490_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(1000L * 60 * 60 * 24); // 24-hour limit
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read from the live view so a recreated dialog can scroll back
	 * to it.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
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

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the playback service with a START intent unless a bind is pending. It also binds the
	 * cache service and registers the three local receivers, each once, and they stay until onStop
	 * removes them.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		sourceType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			final Intent startIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			final IntentFilter broadcastFilter = new IntentFilter("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("net.mivorio.dev260045.app439106.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
		}

		if (setRingtoneReceiver == null)
		{
			final IntentFilter broadcastFilter = new IntentFilter("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
		}

		if (playlistManagerReceiver == null)
		{
			final IntentFilter broadcastFilter = new IntentFilter("net.mivorio.dev260045.app439106.Radio86490.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction("net.mivorio.dev260045.app439106.Radio86490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction("net.mivorio.dev260045.app439106.Radio86490.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction("net.mivorio.dev260045.app439106.Radio86490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction("net.mivorio.dev260045.app439106.Radio86490.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
		}

		updateNowPlaying();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
	 * the cache pass, unbinds both services and unregisters the receivers. View references are
	 * cleared so they are looked up again on the next start.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Radio86490_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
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
		stopRefreshSpinner();
	}

	/**
	 * Cancels any running info fetch and drops the service reference before the activity goes
	 * away.
	 */
	@Override
	public void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A vibrant swatch of -1 means none was found; the controls then keep their current
	 * background.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantSwatch, int accentSwatch)
	{
		if (vibrantSwatch != -1)
		{
			toolbarColor = vibrantSwatch;
			LinearLayout playerButtonsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playerButtonsLayout != null)
			{
				playerButtonsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(accentSwatch);
	}

	/**
	 * Accent colour comes from the toolbar theme's text colour when accentSwatch is -1, otherwise
	 * from the swatch. The dark accent is the theme's secondary text colour worked out from that
	 * accent. Both are applied to the controls.
	 */
	private void applyToolbarTheme(int accentSwatch)
	{
		if (accentSwatch == -1)
		{
			final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
		}
		else
			accentColor = accentSwatch;

		accentDarkColor = accentColor;
		final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			accentDarkColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);

		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null)
			playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(accentColor);
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(accentColor);

		ImageView imgStop = (ImageView) findViewById(R.id.stop);
		if (imgStop != null)
			imgStop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * One Toast is reused, so a new message replaces the one showing rather than queueing behind
	 * it.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Returning from the write-settings screen starts the ringtone flow again with the
			// saved track, which may still ask for storage permission; a refusal clears the
			// pending fields.
			case MY_PERMISSIONS_REQUEST_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingPermissionType != -1 &&
							pendingPermissionTrack != -1)
						setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings permission, so writing counts as
	 * allowed.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Records the pending ringtone request, then offers to open the system write-settings screen
	 * for this package; the answer comes back in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int contextMenuId, int trackIndex)
	{
		this.pendingPermissionType = contextMenuId;
		this.pendingPermissionTrack = trackIndex;

		final DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app439106"));
						startActivityForResult(intent, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		};

		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		};

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				buttonListener,
				cancelListener);

	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String prompt, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.yes, buttonListener)
				.setNegativeButton(android.R.string.no, buttonListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Request codes 1 to 3 are the ringtone types, and other codes go to the superclass. The
	 * pending fields are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFromTrack(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * The playlist is handed to the manager through its static setter before the service starts,
	 * since the intent carries only the file name.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("net.mivorio.dev260045.app439106.Radio86490.PlaylistManager.action.SAVE", null, this, Radio86490_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86490_playlist.json");
		Radio86490_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Asks the manager to load the saved file if it is no older than maxAgeMillis; 0 is passed
	 * while track info is showing. The outcome arrives as a LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("net.mivorio.dev260045.app439106.Radio86490.PlaylistManager.action.LOAD", null, this, Radio86490_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86490_playlist.json");
		loadIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Seeds the manager with an empty playlist that has the same path, modes and id as a
	 * resource-built one. The intent carries the resource array ids and asks for a save after
	 * expanding, and the refresh spinner starts.
	 */
	private void expandPlaylist()
	{
		final Intent refreshIntent = new Intent(
				"net.mivorio.dev260045.app439106.Radio86490.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Radio86490_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio86490/radio_playlist_29";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();

		Radio86490_PlaylistManager.setCurrentPlaylist(builder.build());

		refreshIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio86490_track_files);
		refreshIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio86490_track_titles);
		refreshIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio86490_track_descriptions);
		refreshIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio86490_track_types);
		refreshIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86490_playlist.json");
		refreshIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(refreshIntent);

		startRefreshSpinner();
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
			return true;
		return false;
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid item, not a live
	 * stream, and telephony for the ringtone kind. Only then does SetRingtoneService receive the
	 * item, the playlist folder and the type.
	 */
	private void setRingtoneFromTrack(int track, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem selectedItem = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
				if (selectedItem != null)
				{
					if (selectedItem.type.isLiveStream())
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					else
					{
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM", selectedItem);
						setRingtoneIntent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE counts as
	 * absent.
	 */
	private boolean hasTelephony()
	{
		final TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * TYPE_ALL and any unknown value throw IllegalArgumentException; the shown callers pass only
	 * the alarm, notification and ringtone kinds.
	 */
	private String getRingtoneTypeName(int type)
	{
		final int resId;
		switch (type)
		{
			case RingtoneManager.TYPE_ALL:
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
		}
		return getString(resId);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * The text is stored even when the view is missing, so it can be saved and shown again later.
	 */
	private void setTrackTitle(String name)
	{
		statusText = name;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(name);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio86490_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Exactly one of play and pause is visible, and playing counts only while the service holds
	 * this playlist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlaylistActive();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Refreshes the title, time and buttons from the service, but only while it holds this
	 * playlist. When it is playing, progressRunnable is scheduled 1000 ms later to start the
	 * per-second updates.
	 */
	private void updateNowPlaying()
	{
		if (audioService != null)
		{
			if (isPlaylistActive())
			{
				if (audioService.hasCurrentTrack())
				{
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
						setCurrentTimeText("0:00");

					if (audioService.isPlaying())
					{
						if (timeCurrentView != null)
							timeCurrentView.postDelayed(progressRunnable, 1000L);
					}
				}
				else
					setCurrentTimeText("0:00");
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeText);
	}

	/**
	 * Moves the seek bar and time text to the service's position, then posts itself again after
	 * 1000 ms for as long as the service is playing. The chain stops by itself once playback
	 * stops.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// each time we run, check for the audio service
			if (audioService != null)
			{
				// does the controller have the SeekBar object
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				}
				else
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					else
						setCurrentTimeText("0:00");

					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Central test used by the receivers and controls: the service is connected, this activity has
	 * a playlist, and the service holds the same one.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * True only when the cache service is connected, the name is not empty and the file exists in
	 * the cache directory.
	 */
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getDirectory(), fileName).exists();
	}

	/**
	 * Runs after the cache service connects and reconciles each playlist item's cache record with
	 * the files on disk and the current playback. The radio field must be set before execute. It
	 * returns whether any record changed, so the list is redrawn only then.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio86490 radio;

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			Playlist playlist = radio.playlist;
			boolean hasChanged = false;

			if (playlist != null && radio.audioCacheService != null)
			{
				boolean isOnline = NetworkState.isCachingEnabled();
				boolean canDownload = NetworkState.isPreCachingEnabled();

				if (radio.audioService != null)
				{
					final boolean isPlaylistActive = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					final AudioItem playingItem = isPlaylistActive ? radio.audioService.getCurrentItem() : AudioItem.empty();

					int count = radio.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							final String url = item.uri;
							final boolean isPlayingItem = item.isSameTrack(playingItem);

							// A record marked cached loses that mark when caching is off or its
							// file is missing. A DOWNLOADED record that is not cached is marked
							// complete if its file exists, and reset to NONE if not.
							if (radio.audioCacheService.contains(url))
							{
								CacheItem cacheItem = radio.audioCacheService.getItem(url);
								if (cacheItem.cached)
								{
									if (!(isOnline && radio.cacheFileExists(cacheItem.fileName)))
									{
										radio.audioCacheService.setComplete(url, false);
										hasChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (isOnline && radio.cacheFileExists(cacheItem.fileName))
										radio.audioCacheService.setComplete(url, true);
									else
										radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
									hasChanged = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded only when pre-caching is enabled and
								// the item is downloadable and not a live stream. A PLAYING or
								// STREAMING record is set to STOPPED unless it belongs to the item
								// this playlist is playing.
								if (canDownload &&
										state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										radio.audioCacheService.download(item.uri);
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!isPlaylistActive || !isPlayingItem))
								{
									radio.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
									hasChanged = true;
								}
							}

							// The playing item's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. Any other state leaves it
							// unchanged and does not count as a change.
							if (isPlaylistActive && isPlayingItem)
							{
								if (radio.audioService.isPlaying())
								{
									if (radio.audioService.isStreaming())
										radio.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
									else
										radio.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
								}
								else if (radio.audioService.isPaused())
									radio.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
								else
									continue;
								hasChanged = true;
							}
						}
					}
				}
				else
				{
					// Without the playback service only the cached and downloaded checks run; no
					// downloads start and no play states are set.
					int count = radio.playlist.size();
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;

						AudioItem item = radio.playlist.getItem(i);
						if (item != null)
						{
							final String url = item.uri;

							if (radio.audioCacheService.contains(url))
							{
								CacheItem cacheItem = radio.audioCacheService.getItem(url);
								if (cacheItem.cached)
								{
									if (!(isOnline && radio.cacheFileExists(cacheItem.fileName)))
									{
										radio.audioCacheService.setComplete(url, false);
									}
									else
										continue;
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (isOnline && radio.cacheFileExists(cacheItem.fileName))
									{
										radio.audioCacheService.setComplete(url, true);
									}
									else
										radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
								}

								hasChanged = true;
							}
						}
					}
				}
			}
			else if (radio.playlist != null)
			{
				AudioCacheService service = radio.audioCacheService;
			}

			return hasChanged;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object o)
		{
			final Boolean hasChanged = (Boolean) o;
			// Redraws the list only for a pass that finished without being cancelled and changed
			// at least one record.
			if (!isCancelled() && hasChanged)
			{
				if (radio.recyclerView != null)
				{
					RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();// not necessarily an audio list adapter?
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * Dialog 2 fills the track info view, showing the heading, line and text of each section only
	 * when its text is not empty. Dialog 3 starts fetching info for pendingTrackItem, using a task
	 * chosen by track kind.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// 2: track info dialog
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{

				final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
					titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll runs after the newly filled text has been laid
							// out; scrolling earlier would be clamped to the old content height.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		// 3: progress dialog while the track info is fetched
		else if (id == 3)
		{
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null)
			{
				// A live stream is fetched with StreamInfoTask unless its uri equals lastBadHtml;
				// in that case the info is shown at once with empty station data.
				if (trackItem.type.isLiveStream())
				{
					if (isDifferentHtml(trackItem.uri))
					{
						pendingTrackItem = trackItem;

						final StreamInfoTask.DownloadListener listener = new Radio86490$15(this, trackItem);
						StreamInfoTask task = new StreamInfoTask(listener);
						pendingTask = task;
						task.execute(new String[]{trackItem.uri});
					}
					else
						showTrackInfo(trackItem, StationInfo.empty());
				}
				else
				{
					pendingTrackItem = trackItem;
					final TrackInfoCallback listener = new Radio86490$16(this, trackItem);

					// Assets are opened from the APK's assets with the playlist folder as prefix,
					// for example folder "tracks" and uri "a.mp3" give "tracks/a.mp3". Other
					// tracks are fetched by url.
					if (trackItem.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						pendingTask = task;

						try
						{
							String filename = trackItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								filename = folder + "/" + filename;
							AssetFileDescriptor fileDescriptor = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[]{fileDescriptor});
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the pending state is cleared and
							// the outcome is posted to the UI thread with the failed track.
							e.printStackTrace();
							pendingTask = null;
							pendingTrackItem = null;

							if (uiHandler != null)
							{
								uiHandler.post(new Radio86490$17(this, trackItem));
							}
						}
					}
					else
					{
						UrlInfoTask task = new UrlInfoTask(listener);
						pendingTask = task;

						task.execute(new String[]{trackItem.uri});
					}
				}
			}
			else
			{
				// With no pending track, dialog 3 has nothing to fetch, and a runnable is posted
				// to the UI thread instead.
				if (uiHandler != null)
				{
					uiHandler.post(new Radio86490$18(this));
				}
			}
		}
	}

	/**
	 * A null uri counts as not different, so no stream fetch starts for it.
	 */
	private boolean isDifferentHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 3)
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling stops the fetch and removes dialog 3. The next showDialog(3) then
					// creates it again, which runs onPrepareDialog and starts a new fetch.
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrackItem = null;

						removeDialog(3);
					}
				}
			};
			progressDialog.setOnCancelListener(cancelListener);
			return progressDialog;
		}
		else if (id == 2)
		{
			LayoutInflater inflater = LayoutInflater.from(this);

			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// fields.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
					showingTrackInfo = false;
				}
			};

			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			};

			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, clickListener)
					.setOnCancelListener(cancelListener)
					.create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Clears the pending fetch at once, then posts the rest to the UI thread. There it closes the
	 * progress dialog, fills the info fields and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem trackItem, final StationInfo stationInfo)
	{
		pendingTask = null;
		pendingTrackItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					// StationInfo.empty() is compared by identity, so only that exact placeholder
					// selects the plain-title branch.
					if (stationInfo != null && stationInfo != StationInfo.empty())
					{
						String property = System.getProperty("line.separator");

						// With a station title, the dialog title becomes the track title, two line
						// separators, then the station title.
						trackInfoTitle = stationInfo.getTitle().length() > 0
								? trackItem.title + property + property + stationInfo.getTitle()
								: trackItem.title;

						StringBuilder description = new StringBuilder();
						description.append(getString(stationInfo.status != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline));
						description.append(property);
						description.append(getString(R.string.metadata_current_listeners,
								stationInfo.currentListeners, stationInfo.uniqueListeners));
						description.append(property);
						description.append(getString(R.string.metadata_peak_listeners, stationInfo.peakListeners));
						description.append(property);
						description.append(getString(R.string.metadata_max_listeners, stationInfo.maxListeners));
						description.append(property);
						description.append(getString(R.string.metadata_bitrate, stationInfo.bitrate));

						trackInfoShoutcast = description.toString();
					}
					else
					{
						trackInfoTitle = trackItem.title;
						trackInfoShoutcast = "";
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = trackItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isDifferentHtml(trackItem.uri);
				}
			});
		}
	}

	/**
	 * Sets the mode on both this playlist and the service's, and stores its name under
	 * PLAYLIST_MODE. A toast is shown only when a message is given; menu callers pass null.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message)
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

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Repeat mode reaches the service through its setter rather than through the service playlist,
	 * then is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track index and the group id the action, as built in
		// onCreateItemContextMenu.
		int trackIndex = item.getItemId();
		// Items without a track index go to the superclass.
		if (trackIndex == RecyclerView.NO_POSITION)
			return super.onContextItemSelected(item);

		boolean handled = true;

		switch (item.getGroupId())
		{
			case 6: // track info
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						pendingTrackItem = track;
						showDialog(3);
					}
				}
				break;

			// Ringtone, notification and alarm first need write-settings access on API 23 and
			// later, then storage permission in setRingtoneWithPermission.
			case 1: // ringtone
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(1, trackIndex);
					else
						requestWriteSettingsPermission(1, trackIndex);
				}
				break;
			case 2: // notification sound
				if (notificationAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(2, trackIndex);
					else
						requestWriteSettingsPermission(2, trackIndex);
				}
				break;
			case 3: // alarm sound
				if (alarmAllowed)
				{
					if (canWriteSettings())
						setRingtoneWithPermission(3, trackIndex);
					else
						requestWriteSettingsPermission(3, trackIndex);
				}
				break;
			case 4: // share
				if (shareAllowed)
				{
					Intent shareIntent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							String message = buildTrackDescription(audioItem);
							if (message.length() == 0)
								message = getString(R.string.listening_to,
										StationNameResolver.getStationName(this, emptyTextId));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			case 11: // download, then play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code from IdGenerator, so the
						// system does not merge it with another one built from an equal intent.
						final int currentRequestCode = IdGenerator.nextId();
						final Playlist currentPlaylist = playlist;

						String title = audioItem.title;

						// The play intent is wrapped in a PendingIntent for the cache service to
						// send when the download finishes. It carries the track index, the
						// playlist id, the manager's action prefix, the title and a pending load
						// intent for reloading the playlist.
						Intent controlIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.PLAY",
								null, this, AudioService.class);
						controlIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", trackIndex);
						controlIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
						{
							controlIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						controlIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX",
								Radio86490_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							controlIntent.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", title);
						Intent loadIntent = Radio86490_PlaylistManager.createLoadIntent(this, "Radio86490_playlist.json");
						controlIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, currentRequestCode,
								controlIntent, 0);

						if (pendingIntent != null)
						{
							// A connected cache service is called directly; otherwise the same
							// request goes to it as a service intent.
							if (audioCacheService != null)
								audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
							else
							{
								Intent downloadIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
					}
				}
				break;

			case 12: // download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() &&
							!audioItem.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							Intent downloadIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
							audioCacheService.download(audioItem.uri);
					}
				}
				break;
			case 13: // cancel download
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			case 14:
			case 15: // play
				playTrack(trackIndex);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service holds this playlist and trackIndex is its
			// current track.
			case 16: // pause the current track
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrent(trackIndex))
				{
					audioService.playerType = 3;
					audioService.setRestoreState(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17: // stop the current track
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrent(trackIndex))
				{
					audioService.playerType = 3;
					audioService.setRestoreState(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18: // stop download
				if (audioService != null && playlist != null)
				{
					boolean needsUpdate = false;
					// For the current track, the player is released before its download progress
					// is reset; for any other track only the progress is reset, and the rows are
					// then redrawn.
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrent(trackIndex))
					{
						audioService.playerType = 3;
						audioService.setRestoreState(false);
						audioService.releasePlayer();
						if (audioCacheService != null)
							audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
						needsUpdate = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
						needsUpdate = true;
					}
					if (needsUpdate)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case 19: // delete cached file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Without a connected cache service, the delete is sent as a service
						// intent carrying the item's uri.
						if (audioCacheService == null)
						{
							Intent deleteIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else
							audioCacheService.delete(audioItem.uri);
					}
				}
				break;

			default:
				handled = super.onContextItemSelected(item);
				break;
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent screen class names come from a string array resource.
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return classNames;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}
}
