/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloaded copies of the tracks. The playlist is either
 * built directly from resource arrays or, when it is expandable, loaded, expanded and saved by
 * Radio86469_PlaylistManager; each request is a started-service intent, and the answer comes back
 * as a local broadcast to PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop saves the playlist and undoes all of it. When the player service connects,
 * its playlist and the activity's playlist are reconciled, and a pending auto-play is carried out.
 * Context-menu groups send row actions to ringtone setting (behind the write-settings and
 * storage-permission flows), sharing, the track-info dialogs and the cache operations.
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
import android.graphics.Color;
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

public class Radio86469 extends MivorioActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable delegates
	 * to it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Playlist path given to the builder both when the playlist is built from resources in
	 * onCreate and when expandPlaylist seeds the default playlist.
	 */
	private static final String PLAYLIST_ID = "Radio86469/radio_playlist_12";
	/**
	 * One file name is used for every playlist manager request (load, expand, save) and for the
	 * reload intent bundled with download-and-play requests, so all of them read and write the
	 * same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio86469_playlist.json";
	/**
	 * Name of the SharedPreferences file that stores PLAYLIST_MODE and REPEAT_MODE. The list
	 * scroll position goes instead to the activity-private getPreferences store.
	 */
	private static final String PREFERENCES_FILE = "net.mivorio.dev260045.app439106.AudioActivity";
	private static final String ACTION_PLAYLIST_LOADED =
			"net.mivorio.dev260045.app439106.Radio86469.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Action of the success broadcast that SetRingtoneReceiver listens for. onStart registers it
	 * together with the service's error action.
	 */
	private static String ACTION_RINGTONE_SET =
			"net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET";
	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev260045.app439106.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev260045.app439106.extra.PLAYER_TYPE";
	private static final String SET_RINGTONE_SERVICE_EXTRA_AUDIO_ITEM =
			"net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM";
	private static final String SET_RINGTONE_SERVICE_EXTRA_AUDIO_FOLDER =
			"net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER";
	private static final String SET_RINGTONE_SERVICE_EXTRA_RINGTONE_TYPE =
			"net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE";
	/**
	 * These three values also serve as the context-menu group ids for the ringtone, notification
	 * and alarm items. applyWithStoragePermission switches on the literals 1, 2 and 3, so all of
	 * them must stay in step.
	 */
	private static final int SET_RINGTONE_PERMISSION_REQUEST_CODE = 1;
	private static final int SET_NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
	private static final int SET_ALARM_PERMISSION_REQUEST_CODE = 3;
	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult checks for it before resuming the pending action.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
	/**
	 * Written into audioService.playerType and sent as EXTRA_PLAYER_TYPE each time this activity
	 * hands its playlist to the player or asks it to play.
	 */
	private static final int PLAYER_TYPE_RADIO = 3;
	private static final String ACTIVITY_TITLE = "Radio";

	/**
	 * -1 means "not yet chosen". onCreate replaces it with the default station id, which the share
	 * paths use for their fallback text.
	 */
	int themeIndex = -1;  // Set in onCreate.
	/**
	 * Keys for the instance-state Bundle: onSaveInstanceState writes them and onCreate reads them
	 * back. STATE_LIST_INDEX and the two keys after it go instead to the activity's private
	 * preferences.
	 */
	private static final String STATE_TRACK_INFO_DIALOG = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_ITEM = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_START_PROGRESS_ON_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_LIST_INDEX = "listIndex";
	private static final String STATE_PLAYER_STATE = "playerState";
	private static final String STATE_CURRENT_TRACK = "currentTrack";
	/**
	 * Ids of managed dialogs shown with showDialog. onCreateDialog builds each one once and
	 * onPrepareDialog refreshes it every time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	/**
	 * Last text passed to setTrackTitle. It is kept across recreation and compared with the
	 * no_track string when playback stops.
	 */
	private String statusText;
	private int controlsBackgroundColor;
	private Playlist playlist;
	private CacheLoader pendingCacheTask;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * These two fields carry a ringtone request through the asynchronous permission and settings
	 * flows. pendingPermissionType actually holds the track index, because the context-menu item
	 * id is the row position. -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting value only; applyToolbarColor overwrites it with the toolbar theme's text color or
	 * with the swatch color.
	 */
	private int foregroundColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * serviceBound becomes true once the player connection is up; serviceBinding is set before
	 * bindService is called. Checking both in onStart keeps a second bind from starting while one
	 * is already under way. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private boolean cacheServiceBound;
	private LocalBroadcastManager broadcastManager;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean optionsShareAllowed = true;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Flipped on each blinkTimer tick so the elapsed-time text alternates between visible and
	 * invisible while playback is paused.
	 */
	private boolean timeBlinkOn = false;
	private final Handler handler = new Handler();
	private View trackInfoView;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track to start automatically, taken from the launch intent only on a fresh start. Whichever
	 * runs once both the playlist and the service exist, either playerConnection or refreshList,
	 * uses it and then resets it to -1.
	 */
	private int autoPlayIndex = -1;
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI compared by hasNewBadHtml to decide whether a live stream's station info should be
	 * fetched. It is kept across recreation through the saved state.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once the playlist and the service are both ready. onCreate
	 * always starts it at false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
	 * change, and reset in onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private CacheSyncTask cacheSyncTask;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that the refresh spinner was requested before the options menu existed, so
	 * onCreateOptionsMenu can start it later.
	 */
	private boolean startProgressOnReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item at all. It is only set for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be visible. onPrepareDialog fills the dialog
	 * only when this is set, and OK or cancel clears it.
	 */
	boolean showingTrackInfo;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is expected to be a ServiceBinder. audioService can still come out null
			// from reference.get(), and every use below is guarded against that.
			ServiceBinder b = (ServiceBinder) binder;
			audioService = (AudioService) b.reference.get();
			serviceBound = true;
			// Refreshes title, time and buttons straight away. It only acts when the service
			// already holds this playlist, so it runs again later when broadcasts or a playlist
			// load arrive.
			updatePlaybackUi();

			// If the service is paused on this playlist, the elapsed-time blink restarts so the
			// paused look survives recreation.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A non-empty service playlist that matches ours is adopted as the activity's own
				// instance, so the current index and player state are shared with the service. A
				// different non-empty playlist is left in the service untouched. An empty or
				// missing service playlist is replaced with ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE_RADIO;
						audioService.setRestoreState(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;
					audioService.setRestoreState(false);
				}

				// An explicit auto-play index takes priority over the generic pending auto-play of
				// track 0. Both flags are cleared so a later reconnect does not start playback
				// again.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	private AudioCacheService cacheService;
	/**
	 * On connection, selects the shared cache file, merges in this activity's own cache file, and
	 * then starts a CacheSyncTask to reconcile the cache records with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ServiceBinder b = (ServiceBinder) binder;
			cacheService = (AudioCacheService) b.reference.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadAndMerge("Radio86469_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio86469.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// The sync task and the context-menu actions check cacheService for null; after a
			// disconnect they fall back to intents or do nothing.
			pendingCacheTask = null;
		}
	};

	/**
	 * Builds the share text for an item: the title with the available artist, album and year in
	 * parentheses, and the stream URI appended for live streams. With no title, only the URI is
	 * used. For example, title "Song", artist "A", no album and year "1999" gives "Song (A,
	 * 1999)", which is then formatted through the listening_to string.
	 */
	private String buildListeningText(AudioItem item) {
		String result = "";

		if (item != null) {
			String itemTitle = item.title;

			if (itemTitle != null && itemTitle.length() > 0) {
				String itemArtist = item.artist;
				String itemAlbum = item.album;
				String itemYear = item.year;
				boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
				boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
				boolean hasYear = itemYear != null && itemYear.length() > 0;

				// Parentheses are added only when at least one detail exists, so a bare title
				// never ends with "()".
				if (hasArtist || hasAlbum || hasYear) {
					String song = itemTitle + " (";

					if (hasArtist) {
						song += itemArtist;

						if (hasAlbum) {
							song += ", " + itemAlbum;
						}

						if (hasYear) {
							song += ", " + itemYear;
						}
					} else if (hasAlbum) {
						song += itemAlbum;

						if (hasYear) {
							song += ", " + itemYear;
						}
					} else if (hasYear) {
						song += itemYear;
					}

					song += ")";
					itemTitle = song;
				}

				// For live streams the URI is appended after a space so the recipient can open the
				// stream.
				if (item.type.isLiveStream()) {
					// Playing item is a live stream.
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}

					itemTitle += item.uri;
				}

				result = itemTitle;
			} else {
				String uri = item.uri;

				if (uri != null && uri.length() > 0) {
					result = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, result);
	}

	/**
	 * Runs the ringtone action for the track index once external-storage write permission is held.
	 * When the permission is already granted it acts at once and clears the pending fields.
	 * Otherwise the pending fields stay set so onRequestPermissionsResult can finish the job, and
	 * a rationale dialog is shown first when the platform asks for one.
	 */
	private void applyWithStoragePermission(int requestCode, int permissionType) {
		pendingRequestCode = requestCode;
		pendingPermissionType = permissionType;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Permission has already been granted
			switch (requestCode) {
				// The case labels are the values of the three *_PERMISSION_REQUEST_CODE constants.
				case 1:
					setAsSound(permissionType, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(permissionType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(permissionType, RingtoneManager.TYPE_ALARM);
					break;
			}

			// The request is finished, so the pending fields are cleared; a later settings or
			// permission result then cannot repeat it.
			pendingRequestCode = -1;
			pendingPermissionType = -1;
		} else {
			// After an earlier denial, the user sees an explanation before the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// The request uses the stored code so onRequestPermissionsResult can
							// tell which sound type to set.
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio86469.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							// Declining clears the pending request; later permission results then
							// find nothing to finish.
							default:
								pendingRequestCode = -1;
								pendingPermissionType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionType = -1;
					}
				});
			} else {
				// Request the permission. The result will be received in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
	}

	/**
	 * Asks the playlist manager to load the stored playlist if it is no older than maxAgeMillis. 0
	 * forces a reload, and 86400000 ms is 24 hours. The result comes back as PLAYLIST_LOADED, or
	 * as PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent playlistManagerIntent = new Intent(
				"net.mivorio.dev260045.app439106.Radio86469.PlaylistManager.action.LOAD", null, this,
				Radio86469_PlaylistManager.class);
		playlistManagerIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		playlistManagerIntent.putExtra(
				"net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(playlistManagerIntent);
	}

	/**
	 * Yes/no dialog that passes one click listener to both buttons. Callers tell the buttons apart
	 * by checking for BUTTON_POSITIVE. The cancel listener covers back presses and touches outside
	 * the dialog.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Fills the track-info fields from the item and the optional station details, then shows the
	 * info dialog in place of the progress dialog. The task and pending item are cleared first so
	 * onSaveInstanceState no longer records a fetch in progress. The work is posted to the
	 * handler, which was created with the activity, so the dialog calls run on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final StationInfo station) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GET_TRACK_INFO);

					String shoutcast;

					// StationInfo.empty() is compared by identity, so only that shared instance,
					// or null, counts as "no station data". When a station has a title, the dialog
					// title becomes the track title, a blank line, then the station title.
					if (station != null && station != StationInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						trackInfoTitle =
								(station.getTitle().length() > 0 ? item.title + lineSeparator + lineSeparator
								+ station.getTitle() : item.title);

						shoutcast =
								getString(station.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
								+ getString(
										R.string.metadata_current_listeners, station.currentListeners, station.uniqueListeners) + lineSeparator
								+ getString(R.string.metadata_peak_listeners, station.peakListeners) + lineSeparator
								+ getString(R.string.metadata_max_listeners, station.maxListeners) + lineSeparator
								+ getString(R.string.metadata_bitrate, station.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					// Artist, album and year are cleared so onPrepareDialog hides those sections.
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the shuffle mode to the activity's playlist and to the service's playlist, then
	 * stores it under PLAYLIST_MODE. Because getPlaylistMode reads the activity's playlist first,
	 * the shuffle indicator's next toggle sees the new value.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist;

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode, for repeat: the service gets the mode through its setter,
	 * the local playlist directly, and the name is stored under REPEAT_MODE. A null or empty
	 * message means no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * True when the URI is non-null and differs from lastBadHtml. While lastBadHtml is null, any
	 * non-null URI counts as new.
	 */
	private boolean hasNewBadHtml(String uri) {
		boolean result = uri != null && !uri.equals(lastBadHtml);

		return result;
	}

	/**
	 * One Toast is created and then reused, so a new message replaces the text on screen instead
	 * of queuing another toast.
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
	 * Stores the pending action and asks for confirmation. On yes, it opens the system screen that
	 * lets this package write settings. The answer arrives in onActivityResult under
	 * WRITE_SETTINGS_PERMISSION_REQUEST_CODE, which continues into applyWithStoragePermission if
	 * the permission was granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int item) {
		pendingRequestCode = requestCode;
		pendingPermissionType = item;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "net.mivorio.dev260045.app439106"));
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
						break;

					default:
						pendingRequestCode = -1;
						pendingPermissionType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		});
	}

	/**
	 * Background pass that brings each playlist item's cache record in line with the files on disk
	 * and with the player's current state. It returns a Boolean that is true when any record was
	 * changed, and onPostExecute then redraws the list. The activity field must be set before
	 * execute; the cache connection does this, and onStop cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio86469 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			if (activity.playlist != null && activity.cacheService != null) {
				// When caching is disabled, isCached is always false below, so pinned items lose
				// their pinning and downloaded ones go back to NONE.
				boolean canCache = NetworkState.isCachingEnabled();
				boolean canQueue = NetworkState.isPreCachingEnabled();

				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist =
							activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds a different playlist, an empty item stands in as the
					// current one, so no row counts as current.
					AudioItem currentItem = isPlayingThisPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					// The loop checks isCancelled before each item so cancel(true) in onStop ends
					// the pass early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							// Cache records are keyed by the track URI.
							String cacheItemId = item.uri; // Use the Uri
							boolean isCurrentitem = item.isSameTrack(currentItem);

							if (activity.cacheService.contains(cacheItemId)) {
								CacheItem cacheItem = activity.cacheService.getItem(cacheItemId);

								// A pinned record whose file is missing, or which caching no
								// longer allows, is unpinned.
								if (cacheItem.cached) {
									// Pinned
									boolean isCached =
											canCache && activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0 && new File(
													activity.cacheService.getDirectory(), cacheItem.fileName).exists();

									if (!isCached) {
										// Pinned but no longer present, so disable pinning.
										activity.cacheService.setComplete(cacheItemId, false);
										changed = true;
									}
								} else {
									// A downloaded but unpinned record is pinned if its file is
									// present and reset to NONE if it is not. Either way it counts
									// as a change.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean isCached =
												canCache && activity.cacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& new File(activity.cacheService.getDirectory(),
														cacheItem.fileName).exists();

										if (isCached) {
											// Downloaded but not pinned.
											activity.cacheService.setComplete(cacheItemId, true);
										} else {
											// Not present; set state to NONE.
											activity.cacheService.setState(cacheItemId,
													CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;

								// Queued records start downloading only when pre-caching is
								// enabled, and never for live streams or items that cannot be
								// downloaded.
								if (canQueue && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										// Queued, so start download.
										activity.cacheService.download(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									if (!isPlayingThisPlaylist || !isCurrentitem) {
										activity.cacheService.setState(cacheItemId, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// For the current track, the record is set to STREAMING, PLAYING or
							// PAUSED to match the service. A track that is neither playing nor
							// paused leaves its record unchanged.
							if (isPlayingThisPlaylist && isCurrentitem) {
								CacheItem.CacheState state = null;

								// Current item. Check state.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}

									activity.cacheService.setState(cacheItemId, state);
									changed = true;
								} else {
									if (activity.audioService.isPaused()) {
										state = CacheItem.CacheState.PAUSED;
										activity.cacheService.setState(cacheItemId, state);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// audioService is not available. Just sync cache with the playlist.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String cacheItemId = item.uri; // Use the Uri

							if (activity.cacheService.contains(cacheItemId)) {
								CacheItem cacheItem = activity.cacheService.getItem(cacheItemId);

								if (cacheItem.cached) {
									// Pinned
									boolean isCached =
											canCache && activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0 && new File(
													activity.cacheService.getDirectory(), cacheItem.fileName).exists();

									if (!isCached) {
										// Not present, so disable pinning.
										activity.cacheService.setComplete(cacheItemId, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean isCached =
												canCache && activity.cacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& new File(
														activity.cacheService.getDirectory(), cacheItem.fileName).exists();

										if (isCached) {
											// Downloaded but not pinned.
											activity.cacheService.setComplete(cacheItemId, true);
										} else {
											// Not present; set state to NONE.
											activity.cacheService.setState(cacheItemId,
													CacheItem.CacheState.NONE);
										}

										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			// Stays false when either the playlist or the cache service is missing, so the list is
			// not redrawn.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Runs on the main thread. A cancelled or unchanged pass does not touch the adapter.
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Looks up the time view on first use and keeps it. A missing view means the text is dropped.
	 */
	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Sets the toolbar-derived colors and tints the play, pause and stop icons and the title and
	 * time texts. WHITE is read as "no color supplied": the text color of the toolbar theme is
	 * used instead, and if that theme attribute is missing foregroundColor keeps its previous
	 * value. accentColor is the theme's secondary text color when available, otherwise the
	 * foreground color.
	 */
	private void applyToolbarColor(int controlsColor) {
		if (controlsColor == Color.WHITE) {
			int darkThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			if (darkThemeResId != 0) {
				controlsColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, darkThemeResId));
				foregroundColor = controlsColor;
			}
		} else {
			foregroundColor = controlsColor;
		}

		accentColor = foregroundColor;

		int darkThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

		if (darkThemeResId != 0) {
			accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, darkThemeResId), foregroundColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);

		if (playView != null) {
			playView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);

		if (pauseView != null) {
			pauseView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);

		if (textView != null) {
			textView.setTextColor(foregroundColor);
		}

		textView = (TextView) findViewById(R.id.time_current);

		if (textView != null) {
			textView.setTextColor(foregroundColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);

		if (stopView != null) {
			stopView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order: external storage is mounted, a playlist exists, the index is valid, and
	 * the item is not a live stream. It also refuses the ringtone type on devices without phone
	 * service, while notification and alarm sounds are still allowed there. If all checks pass,
	 * SetRingtoneService gets the item, the playlist folder and the type; its answer is broadcast
	 * to SetRingtoneReceiver.
	 */
	private void setAsSound(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;

				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast toast = Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG);
						toast.show();
					} else {
						boolean notPhoneService = !hasPhoneService();

						if (notPhoneService && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG);
							toast.show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra(SET_RINGTONE_SERVICE_EXTRA_AUDIO_ITEM, audioItem);
							intent.putExtra(SET_RINGTONE_SERVICE_EXTRA_AUDIO_FOLDER,
									playlist.folder);
							intent.putExtra(SET_RINGTONE_SERVICE_EXTRA_RINGTONE_TYPE, ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG);
					toast.show();
				}
			} else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			Toast toast = Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * statusText is updated even when the view is missing, so onSaveInstanceState still keeps the
	 * latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Marks the index as current, then plays it through the service using the item from the
	 * adapter. Nothing is sent unless both the item and the service exist. trackTitleView is
	 * cleared because updatePlaybackUi only rewrites the title when that field is null, so the new
	 * now-playing text gets shown. If the service is not bound, the same intent is used to bind
	 * it.
	 */
	private void playTrack(int i) {
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = (AudioItem) ((AudioListAdapter) adapter).getItem(i);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_RADIO;
			audioService.setRestoreState(false);

			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, i);
			startService(intent);
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Returns the localized name used in error toasts. Any type other than the three
	 * RingtoneManager constants throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				return getString(R.string.ringtone);
			}

			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}

			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Lower-cases the activity title, so the result is "radio_event".
	 */
	private static String buildEventName() {
		String activityName = ACTIVITY_TITLE.toLowerCase();

		return activityName + "_event";
	}

	/**
	 * Seeds the manager with an empty default playlist that has the current shuffle mode and
	 * repeat off. It then asks the manager to expand it from the four resource arrays, and to save
	 * the result to the playlist file. The refresh spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent playlistManagerIntent = new Intent(
				"net.mivorio.dev260045.app439106.Radio86469.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio86469_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = PLAYLIST_ID;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Playlist defaultPlaylist = builder.build();
		Radio86469_PlaylistManager.setCurrentPlaylist(defaultPlaylist);

		playlistManagerIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio86469_track_files);
		playlistManagerIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio86469_track_titles);
		playlistManagerIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio86469_track_descriptions);
		playlistManagerIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio86469_track_types);

		playlistManagerIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
		playlistManagerIntent.putExtra(
			"net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistManagerIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and later only gives it the new playlist, then scrolls
	 * to the saved position. Auto-play runs only when the service is stopped, or is paused on a
	 * different playlist, so a track already going is not interrupted. For example, with
	 * autoPlayIndex 2 and the service paused on this same playlist, nothing plays, but the index
	 * still resets to -1.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio86469);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			boolean samePlaylist = false;

			if (autoPlayIndex >= 0) {
				samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayIndex);
				}

				autoPlayIndex = -1;
			} else {
				// With no auto-play pending there is nothing more to do.
				if (!pendingAutoPlay) {
					return;
				}

				samePlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}

			pendingAutoPlay = false;
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes, such as a click with no adapter position, are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * MODE_PRIVATE keeps the file readable only by this app.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * Shuffle mode used when building playlists: the playlist's, else the service's, else
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode result = null;

		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Scrolls to the first row saved by saveListState, or to the top when nothing is saved.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null) {
			int listIndex = preferences.getInt(STATE_LIST_INDEX, 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Saves the first fully visible row; -1, meaning no row is fully visible, becomes 0. The
	 * playlist's player state and current index are written under the same preferences.
	 */
	private void saveListState() {
		int listIndex = 0;

		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null) {
					editor.putInt(STATE_LIST_INDEX, listIndex);

					if (playlist != null) {
						editor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service exists and holds a playlist that isSameAs this activity's one.
	 * Most UI updates depend on this.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Play sends the playlist's current index, or 0 without a playlist, together with the radio
	 * player type. Pause and stop go to the service whatever it is playing. Prev and next go to
	 * the service only when it holds this playlist; otherwise they move the local cursor and
	 * redraw the list.
	 */
	@Override
	public void onClick(View view) {
		int id;

		if (view != null) {
			id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_RADIO;

					Intent intent =
							new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX,
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
					startService(intent);

					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(
							audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast toast = Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle, starting from the mode getPlaylistMode
				// reports.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Without a playlist the mode
				// is read as OFF, so the next step is ONE_TRACK.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio86469_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		// Top-level activity...
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// The superclass decides navigation with this result; the check uses the shared static
		// checker and the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A WHITE inset color leaves the controls background unchanged. The value color always goes to
	 * applyToolbarColor, which handles WHITE on its own.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchInsetColor, int swatchValueColor) {
		if (swatchInsetColor != Color.WHITE) {
			controlsBackgroundColor = swatchInsetColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

			if (controls != null) {
				controls.setBackgroundColor(controlsBackgroundColor);
			}
		}

		applyToolbarColor(swatchValueColor);
	}

	/**
	 * Builds the controls, restores the saved dialog and progress state, takes auto-play only from
	 * a fresh launch, and then decides where the playlist comes from. An expandable playlist is
	 * loaded asynchronously unless the manager is already busy; a fixed one is built from
	 * resources and shown immediately.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio86469_activity_title);

		// The stub is replaced by the radio controls. Setting NO_ID as the inflated id keeps the
		// id from the inflated layout instead of applying one from the stub; if inflation returns
		// nothing, the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = StationNameResolver.getDefaultStationId(this);
		}

		boolean trackInfoDialog = false;

		// Track-info fields, status text and refresh flags come back from the Bundle. A saved
		// pending item means a track-info fetch was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_TRACK_INFO_DIALOG);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_TRACK_INFO_ITEM);

			if (pendingTrackInfoItem != null) {
				trackInfoDialog = true;
			}

			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLLY, 0);

			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);

			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressOnReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_ON_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();

		// Auto-play is read only when there is no saved state, so recreating the activity does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		pendingAutoPlay = false;

		// The playlist manager is not loading this playlist yet. An expandable playlist is loaded
		// asynchronously, and a fixed playlist is built right here from resources.
		if (!Radio86469_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio86469_track_types, R.array.Radio86469_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the playlist, forcing a reload while track info is pending.
				long maxPlaylistAgeMillis = showingTrackInfo || trackInfoDialog ? 0L : 86400000L;
				loadPlaylist(maxPlaylistAgeMillis);
			} else {
				// Non-expandable. Go ahead and generate.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same settings as expandPlaylist, but the tracks are filled in directly from the
				// resource arrays.
				builder.path = PLAYLIST_ID;
				builder = builder.fromResources(this, R.array.Radio86469_track_files,
						R.array.Radio86469_track_titles, R.array.Radio86469_track_descriptions,
						R.array.Radio86469_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();

				refreshList();
			}
		} else {
			// While the manager is busy, the expandable flag is only computed on a fresh start,
			// because recreation already restored it.
			if (savedInstanceState == null) {
				playlistExpandable =
						Playlist.isExpandable(this, R.array.Radio86469_track_types, R.array.Radio86469_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Restarts the spinner for an expansion already under way; the spinner waits for the
			// menu through startProgressOnReady if needed.
			if (Radio86469_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		Display display =
				((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		// WHITE tells applyToolbarColor to take the colors from the toolbar theme until a swatch
		// arrives.
		applyToolbarColor(Color.WHITE);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Binds the player with the START action and the radio player type unless it is already bound
	 * or binding, and binds the cache service. Each receiver is registered only while its field is
	 * null; onStop nulls them, so they are registered again on every start. The final
	 * updatePlaybackUi does nothing until the service is connected.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceIntentFilter =
					new IntentFilter("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction("net.mivorio.dev260045.app439106.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			// Register with our Broadcast Manager.
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						audioServiceIntentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneServiceIntentFilter =
					new IntentFilter(ACTION_RINGTONE_SET);
			setRingtoneServiceIntentFilter.addAction(
					"net.mivorio.dev260045.app439106.SetRingtoneService.ERROR");
			setRingtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			// Register with our Broadcast Manager.
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver,
						setRingtoneServiceIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerIntentFilter =
					new IntentFilter(ACTION_PLAYLIST_LOADED);
			playlistManagerIntentFilter.addAction(
					"net.mivorio.dev260045.app439106.Radio86469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction(
					"net.mivorio.dev260045.app439106.Radio86469.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction(
					"net.mivorio.dev260045.app439106.Radio86469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction(
					"net.mivorio.dev260045.app439106.Radio86469.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			// Register with our Broadcast Manager.
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
						playlistManagerIntentFilter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// The list position is saved on every pause, so restoreListPosition sees the latest value
		// even if the process is killed.
		super.onPause();
		saveListState();
		configChanging = false;
	}

	/**
	 * Coming back to a stopped activity, an expandable playlist is refreshed based on the
	 * manager's last status: EXPANDED starts a new expansion, SAVED reloads if the stored copy is
	 * under 24 hours old. Other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resetContentAd();

			PlaylistStatus status =
					Radio86469_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
	 * the cache sync, unbinds both services and unregisters all three receivers. The cached title
	 * and seek views are dropped so the next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Radio86469_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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

		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Share is pinned to the action bar with its icon when allowed, and removed otherwise. The
	 * refresh item exists only when needRefreshAction is set; if its spinner was requested before
	 * the menu existed, it starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (optionsShareAllowed) {
			MenuItem optionsShareItem = menu.findItem(R.id.share);

			if (optionsShareItem != null) {
				optionsShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (optionsShareItem != null) {
					optionsShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					optionsShareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressOnReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);

				// The cache actions that onContextItemSelected handles, offered by the item's
				// cache record.
				addCacheMenuItems(menu, position, item, cacheService, 13, 12, 11, 19, 18);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices with phone service, matching the check
			// in setAsSound.
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The group id selects the action and the item id is the track index. An item id of -1, or an
	 * unknown group, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId != -1) {
			int group = item.getGroupId();

			switch (group) {
				case 1: {
					// Writing a system sound needs write-settings permission first, then storage
					// permission. Without the first, the settings flow runs and continues into the
					// storage flow afterwards.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							applyWithStoragePermission(SET_RINGTONE_PERMISSION_REQUEST_CODE, itemId);
						} else {
							requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST_CODE,
									itemId);
						}
					}

					return true;
				}

				case 2: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							applyWithStoragePermission(
									SET_NOTIFICATION_PERMISSION_REQUEST_CODE, itemId);
						} else {
							requestWriteSettingsPermission(
									SET_NOTIFICATION_PERMISSION_REQUEST_CODE, itemId);
						}
					}

					return true;
				}

				case 3: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							applyWithStoragePermission(SET_ALARM_PERMISSION_REQUEST_CODE, itemId);
						} else {
							requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST_CODE,
									itemId);
						}
					}

					return true;
				}

				case 4: {
					// Shares the row's listening text as plain text, with the station name as
					// fallback text. Missing playlists or items produce an error toast instead.
					if (shareAllowed) {
						Intent shareIntent = null;

						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);

							if (audioItem != null) {
								String listeningText = buildListeningText(audioItem);

								if (listeningText.length() == 0) {
									listeningText = getString(R.string.listening_to,
											StationNameResolver.getStationName(this, themeIndex));
								}

								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
							} else {
								Toast toast = Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG);
								toast.show();
							}
						} else {
							Toast toast = Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG);
							toast.show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}

					return true;
				}

				case 6: {
					// Only records the item and shows the progress dialog; onPrepareDialog starts
					// the actual fetch.
					if (this.playlist != null) {
						AudioItem item2 = this.playlist.getItem(itemId);

						if (item2 != null) {
							pendingTrackInfoItem = item2;
							showDialog(DIALOG_GET_TRACK_INFO);
						}
					}

					return true;
				}

				case 11: { // Download
					// Downloads the track and plays it when the download finishes. The play
					// request goes inside a PendingIntent, with the track index, the playlist id,
					// the manager prefix, an optional title, and a nested PendingIntent that
					// reloads the playlist file. Both use fresh request codes from IdGenerator so
					// their PendingIntents stay distinct. Without a bound cache service, the same
					// request is sent as a DOWNLOAD intent.
					if (this.playlist != null) {
						AudioItem item2 = this.playlist.getItem(itemId);

						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
							int requestCode = IdGenerator.nextId();
							Playlist thisPlaylist = this.playlist;
							String pageTitle = item2.title;
							Intent playIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
							playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_RADIO);

							if (thisPlaylist != null) {
								playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID",
										thisPlaylist.id);
							}

							playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX",
									Radio86469_PlaylistManager.getActionPrefix());

							if (pageTitle != null && !pageTitle.isEmpty()) {
								playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", pageTitle);
							}

							Intent playlistLoadIntent = Radio86469_PlaylistManager.createLoadIntent(
									this, PLAYLIST_FILENAME);
							playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(),
										playlistLoadIntent, 0));

							PendingIntent pendingPlayIntent =
									PendingIntent.getService(this, requestCode, playIntent, 0);

							if (pendingPlayIntent != null) {
								if (cacheService != null) {
									cacheService.startDownload(item2.uri, false,
										true, pendingPlayIntent);
								} else {
									Intent intent = new Intent(
											"net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", item2.uri);
									intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
									intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT",
											pendingPlayIntent);
									startService(intent);
								}

								buildEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}

					return true;
				}

				case 12: { // Pin
					// Pinning downloads the track without auto-play, directly or through a
					// DOWNLOAD intent when the cache service is not bound.
					if (this.playlist != null) {
						AudioItem item2 = this.playlist.getItem(itemId);

						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(item2.uri);
							} else {
								Intent intent =
										new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI",
										item2.uri);
								intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}

					return true;
				}

				case 13: { // Unpin
					// Unpinning cancels the download and needs a bound cache service; otherwise it
					// does nothing.
					if (this.playlist != null && cacheService != null) {
						AudioItem item2 = this.playlist.getItem(itemId);

						if (item2 != null) {
							cacheService.cancelDownload(item2.uri);
						}
					}

					return true;
				}

				case 14:
				case 15: { // Begin playback
					playTrack(itemId);
					buildEventName();
					getActivityTitleForAnalytics();
					return true;
				}

				case 16: { // Pause
					// Pause and stop apply only when the service holds this playlist and the row
					// is its current track.
					if (audioService != null && this.playlist != null) {
						boolean isPlayingThisPlaylist = (this.playlist.isSameAs(
									audioService.getPlaylist())) && this.playlist.isCurrent(itemId);

						if (isPlayingThisPlaylist) {
							audioService.playerType = PLAYER_TYPE_RADIO;
							audioService.setRestoreState(false);
							Intent intent =
									new Intent(audioService.getPauseAction(),
											null, this, audioService.getClass());
							startService(intent);
						}
					}

					return true;
				}

				case 17: { // Stop playback
					if (audioService != null && this.playlist != null) {
						boolean isPlayingThisPlaylist = (this.playlist.isSameAs(
									audioService.getPlaylist())) && this.playlist.isCurrent(itemId);

						if (isPlayingThisPlaylist) {
							audioService.playerType = PLAYER_TYPE_RADIO;
							audioService.setRestoreState(false);
							Intent intent =
									new Intent(audioService.getStopAction(),
											null, this, audioService.getClass());
							startService(intent);
						}
					}

					return true;
				}

				case 18: { // Delete
					boolean firePropertyChange = false;

					// If the row is playing, the player is released first so its file can be
					// removed. In every case with a bound cache service, the saved progress for
					// the URI is reset to 0 and the list redrawn.
					if (audioService != null && this.playlist != null) {
						boolean isPlayingThisPlaylist = (this.playlist.isSameAs(
									audioService.getPlaylist())) && this.playlist.isCurrent(itemId);

						if (isPlayingThisPlaylist) {
							// Stop so we can dispose of the file.
							audioService.playerType = PLAYER_TYPE_RADIO;
							audioService.setRestoreState(false);
							audioService.releasePlayer();

							if (cacheService != null) {
								cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
							}

							firePropertyChange = true;
						} else {
							if (cacheService != null) {
								cacheService.setProgress(this.playlist.getItemUri(itemId), 0);
								firePropertyChange = true;
							}
						}

						if (firePropertyChange) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					return true;
				}

				case 19: { // Delete cached file
					// Deletes the cached file, directly or through a DELETE intent to the cache
					// service.
					if (this.playlist != null) {
						AudioItem item2 = this.playlist.getItem(itemId);

						if (item2 != null) {
							if (cacheService != null) {
								cacheService.delete(item2.uri);
							} else {
								Intent intent =
										new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI",
										item2.uri);
								startService(intent);
							}
						}
					}

					return true;
				}

				default:
					return super.onContextItemSelected(item);
			}
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Expands the refresh item's action view as a progress indicator. If the menu has not been
	 * created yet, the request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressOnReady = false;
		} else {
			startProgressOnReady = true;
		}
	}

	/**
	 * Always clears the deferred request, so a menu created later does not start a spinner that is
	 * no longer wanted.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressOnReady = false;
	}

	/**
	 * Handled items set result to true. The shuffle items and repeat items with no playlist leave
	 * it false, so the superclass also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			// The list position is saved before the expansion replaces the playlist, so
			// refreshList can scroll back to it.
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				result = true;
			}

			break;

			case R.id.goto_current_track: {
				result = true;
				Toast toast = Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG);
				toast.show();
			}

			break;

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}

			break;

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}

			break;

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
			}

			break;

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
			}

			break;

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
			}

			break;

			// Uses the service's now-playing text unless it is the no_track placeholder, and
			// appends the stream URI for a live item. Without a current service track it uses the
			// playlist's current item, and with neither, the station name.
			case R.id.share: {
				String listeningText = "";
				Intent shareIntent = null;

				if ((audioService != null) && (audioService.hasCurrentTrack())) {
					String itemTitle = audioService.getNowPlayingText();

					if (itemTitle != null && itemTitle.length() > 0) {
						if (!itemTitle.equals(getString(R.string.no_track))) {
							listeningText =
									getString(R.string.listening_to, itemTitle);
						}
					}

					AudioItem playItem = audioService.getCurrentItem();

					if (playItem != null && playItem.type.isLiveStream()) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}

						listeningText += playItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						listeningText = buildListeningText(playlist.getCurrentItem());
					}
				}

				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to,
							StationNameResolver.getStationName(this, themeIndex));
				}

				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(shareIntent);
				result = true;
			} break;

			case R.id.stop: {
				if (audioService != null) {
					Intent intent =
							new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				result = true;
			} break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Before API 23 apps need no runtime approval to write settings, so the check always passes
	 * there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	/**
	 * An empty grantResults array means the request was cancelled, and nothing is set. Every path,
	 * including unknown codes passed to the superclass, clears the pending fields.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_PERMISSION_REQUEST_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case SET_NOTIFICATION_PERMISSION_REQUEST_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setAsSound(pendingPermissionType,
							RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case SET_ALARM_PERMISSION_REQUEST_CODE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	/**
	 * Returning from the write-settings screen: if the permission is now granted, the stored
	 * request moves on to the storage-permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingPermissionType != -1) {
					applyWithStoragePermission(pendingRequestCode, pendingPermissionType);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The track-info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill
	 * it and onSaveInstanceState can read its scroll offset. Cancelling the progress dialog
	 * cancels the running fetch and removes the dialog so it is rebuilt fresh next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			case DIALOG_GET_TRACK_INFO: {
				ProgressDialog pDialog = new ProgressDialog(this);
				dialog = pDialog;
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(Radio86469.DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	/**
	 * Called on every showDialog, including the automatic re-show after recreation. For track info
	 * it fills five title/heading/line/text sections and hides the ones that are empty. For the
	 * progress dialog it starts the fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);

		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Nothing is filled unless showingTrackInfo is set; showTrackInfo sets it just
				// before showing.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View view = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					view = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Show at saved scroll position.
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// The scroll is posted so it happens after layout, when the text
								// height is known.
								scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					} else {
						if (view != null) {
							view.setVisibility(View.GONE);
						}

						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}

						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				break;
			}

			case DIALOG_GET_TRACK_INFO: {
				AudioItem item = pendingTrackInfoItem;

				if (item != null) {
					// A live stream gets a station-info fetch only when hasNewBadHtml approves its
					// URI; otherwise the dialog shows the item with empty station data.
					if (item.type.isLiveStream()) {
						if (hasNewBadHtml(item.uri)) {
							pendingTrackInfoItem = item;

							StreamInfoTask.DownloadListener callback = new Radio86469$15(this, item);
							StreamInfoTask task = new StreamInfoTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, StationInfo.empty());
						}
					} else {
						pendingTrackInfoItem = item;

						TrackInfoCallback callback = new Radio86469$16(this, item);

						// An asset is opened inside the playlist's folder. For example, folder
						// "radio" and uri "a.mp3" open "radio/a.mp3". If opening fails, the fetch
						// state is cleared and a follow-up is posted to the handler.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;

							try {
								String fileName = item.uri;
								String subFolder = this.playlist != null ? this.playlist.folder : null;
								if (subFolder != null && !"".equals(subFolder)) {
									fileName = subFolder + "/" + fileName;
								}

								AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
								task.execute(assetFileDescriptor);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;

								if (handler != null) {
									handler.post(new Radio86469$17(this, item));
								}
							}
						} else {
							UrlInfoTask task = new UrlInfoTask(callback);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// No pending item, for example when the dialog is re-shown after the fetch was
					// cancelled, leads to a posted follow-up instead of a fetch.
					if (handler != null) {
						handler.post(new Radio86469$18(this));
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Runs during a configuration change, before the activity is destroyed, so configChanging
		// marks that this stop is part of a recreation.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing; otherwise the last
	 * stored value is written again.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable(STATE_TRACK_INFO_ITEM, pendingTrackInfoItem);
		}

		savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(STATE_TRACK_INFO_DIALOG, showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(STATE_TRACK_INFO_SCROLLY, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(STATE_START_PROGRESS_ON_ACTION_READY, startProgressOnReady);
		savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(Radio86469.STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * A running info task is cancelled so its callback does not reach a destroyed activity.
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

	/**
	 * A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Devices without telephony report PHONE_TYPE_NONE.
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The intent carries only the file name; the playlist itself goes to the manager through its
	 * static current-playlist slot, so that must be set before the service starts.
	 */
	private void savePlaylist() {
		Intent playlistManagerIntent = new Intent(
				"net.mivorio.dev260045.app439106.Radio86469.PlaylistManager.action.SAVE", null, this,
				Radio86469_PlaylistManager.class);
		playlistManagerIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);

		Radio86469_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistManagerIntent);
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Acts only when the service holds this playlist. The title is rewritten only when
	 * trackTitleView is null, which happens after playTrack or onStop. A position of -1 shows
	 * "0:00". While playing, progressUpdater is scheduled one second ahead.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// A track has been requested.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();

				setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition)
						: "0:00");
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

	/**
	 * Exactly one of play and pause is visible. Pause shows only while playing this playlist, so
	 * another playlist's playback leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();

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

	/**
	 * Brings the service's playlist in line with a freshly loaded playlist and hands it to the service.
	 */
	private void mergeServicePlaylist(Playlist loadedPlaylist) {
		// At both call sites playlist already refers to loadedPlaylist, so this compares the
		// service's playlist with the newly loaded one.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();

				// When the content differs and the service's playlist isSameAs the loaded one, the
				// current index is carried over. The service's index is kept if its item matches
				// the service's current item; otherwise that item is searched for in the loaded
				// list, first as an item, then by URI. For example, a stale index 4 whose row no
				// longer matches, with the current track at row 2, becomes 2.
				if (!servicePlaylist.hasSameContent(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}

					int currentIndex = servicePlaylist.getCurrentIndex();

					if (currentIndex == -1
							|| !AudioItem.same(
									servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							currentIndex = loadedPlaylist.indexOf(currentItem);

							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The loaded playlist takes on the player's state so rows show the right playing
				// or paused marker.
				loadedPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = PLAYER_TYPE_RADIO;
		}
	}

	/**
	 * Each tick toggles the time view between invisible and visible. It is started on pause and
	 * stopped on prepare, play and stop, and those stop paths make the view visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
				@Override
				public void run() {
					if (timeCurrentView != null) {
						int visibility = View.INVISIBLE;

						if (timeBlinkOn) {
							visibility = View.VISIBLE;
						}

						timeCurrentView.setVisibility(visibility);
						timeBlinkOn = !timeBlinkOn;
					}
				}
			});
	/**
	 * Updates the seek bar, if one has been found, and the time text from the service position,
	 * with -1 shown as "0:00". It posts itself again every 1000 ms only while the service is
	 * playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000); // Check every second.
					}
				} else {
					int seekPosition = audioService.getPosition();

					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000); // Check every second.
					}
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Both the success action and the error action are recognised; neither changes the UI.
			if (Radio86469.ACTION_RINGTONE_SET.equals(action)) {
			} else if ("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast while the service is playing some other playlist. STATE_CHANGED
	 * carries the state name, and a missing or unknown name makes valueOf throw.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

				switch (AudioService.PlaybackState.valueOf(playbackState)) {
					// Preparing shows the new now-playing title and the pause button, stops the
					// blink and resets progress to zero.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						break;
					}

					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}

						break;
					}

					// The seek bar is looked up lazily here. The title is cleared unless it
					// already shows the no_track placeholder.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}

					default:
						break;
				}

				// Every state change redraws the list so each row's play marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra reads as 0 and displays "0:00".
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track string. While stopped, a non-placeholder status
				// makes the incoming text blank, so a stopped player does not keep showing an old
				// title. For example, text "Song" with state Stopped and status "Old" displays "".
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					title = "";
				}

				setTrackTitle(title);
			} else if ("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");

				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's answers. A load or an expansion replaces the activity's
	 * playlist, repeat is reset to OFF and the current shuffle mode is kept, and the result is
	 * merged into the service and redrawn. NOT_LOADED starts an expansion, and an ERROR_EXPANDING
	 * status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (Radio86469.ACTION_PLAYLIST_LOADED.equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// yet or holds the old one, false without a service. getPlaylistMode also runs
				// before the swap, so it reads the old playlist's shuffle mode.
				boolean samePlaylist = audioService == null ? false
						: (audioService.getPlaylist() == null) ? true
								: audioService.getPlaylist().isSameAs(playlist);
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio86469_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshList();
					// The freshly loaded playlist is saved back, while PLAYLIST_EXPANDED skips
					// this because the expand request already asked the manager to save.
					savePlaylist();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}

					updatePlaybackUi();

					// After a load, the paused blink restarts if the service is paused on this
					// playlist.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("net.mivorio.dev260045.app439106.Radio86469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app439106.Radio86469.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean samePlaylist = audioService == null ? false
						: (audioService.getPlaylist() == null) ? true
								: audioService.getPlaylist().isSameAs(playlist);
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio86469_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeServicePlaylist(playlist);
					refreshList();

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_RADIO;
					}
				}

				// The spinner is hidden even when no playlist came back.
				hideRefreshAction();
			} else if ("net.mivorio.dev260045.app439106.Radio86469.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("net.mivorio.dev260045.app439106.Radio86469.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusResult =
						intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");

				if (statusResult != null) {
					// A STATUS string that is not a PlaylistStatus name makes valueOf throw.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusResult);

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
}
